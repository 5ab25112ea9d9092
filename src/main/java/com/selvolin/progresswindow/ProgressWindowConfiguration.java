/*
 * Holds the two colours a progress window is drawn with.
 */
package com.selvolin.progresswindow;

import android.support.annotation.ColorInt;

public class ProgressWindowConfiguration {

    @ColorInt public int progressColor;
    @ColorInt public int backgroundColor;

}
