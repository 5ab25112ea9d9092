/*
 * Callback receiving the integer status a reporting task ends with.
 */
package com.jalsano.jalsano.interfaces;

public interface ReportingTaskCompletionHandler {
    void reportingTaskHandler(Integer status);
}
