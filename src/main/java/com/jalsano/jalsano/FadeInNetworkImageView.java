/*
 * NetworkImageView variant that fades in each loaded bitmap instead of showing it at once.
 * setImageBitmap puts a transparent layer and the bitmap into a TransitionDrawable and runs a
 * crossfade. The three constructors only pass through to the parent, so the view can be built in
 * code or from XML.
 */
package com.jalsano.jalsano;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class FadeInNetworkImageView extends NetworkImageView {

    /**
     * Duration of the crossfade in milliseconds.
     */
    private static final int FADE_IN_TIME_MS = 1200;

    public FadeInNetworkImageView(Context context) {
        super(context);
    }

    public FadeInNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadeInNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {

        //  fade from transparent to the loaded bitmap
        final TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                new ColorDrawable(getResources().getColor(android.R.color.transparent)),
                new BitmapDrawable(getResources(), bm)
        });
        setImageDrawable(td);
        // The transition goes from the first layer to the second, so every new bitmap restarts the
        // fade from transparent.
        td.startTransition(FADE_IN_TIME_MS);

    }
}
