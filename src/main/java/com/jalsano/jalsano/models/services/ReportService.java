/*
 * Turns a Report into trimmed form fields keyed like "report[addr]", plus "reportType" and an
 * optional sender email, and hands them with the image path and the caller's handler to a new
 * ReportingTask that it starts. When building the fields fails, the handler is called right away
 * with ReportingTask.FAILURE and no task is created.
 */
package com.jalsano.jalsano.models.services;

import android.content.Context;
import android.util.Log;

import com.jalsano.jalsano.ReportingTask;
import com.jalsano.jalsano.interfaces.ReportingTaskCompletionHandler;
import com.jalsano.jalsano.models.commons.Report;

import java.util.HashMap;

public class ReportService {

    private Context context;

    public ReportService(Context context) {
        this.context = context;
    }

    public void sendReport(Report report, ReportingTaskCompletionHandler handler) {
        HashMap<String, String> params = new HashMap<>();
        try {
            // A null field throws on trim(): the report is not sent and the handler gets a failure.
            params.put("report[addr]", report.getAddress().trim());
            params.put("report[zip]", report.getZipCode().trim());
            params.put("report[city]", report.getCity().trim());
            params.put("report[sender_firstname]", report.getFirstname().trim());
            params.put("report[sender_lastname]", report.getLastname().trim());
            params.put("report[reportCat]", report.getCategory().trim());
            params.put("report[desc]", report.getDescription().trim());
            // The type and email are added untrimmed.
            params.put("reportType", report.getType());
            // An email that is null or empty leaves the sender_email key out entirely.
            if (report.getEmail()!=null && !report.getEmail().equals("")) {
                params.put("report[sender_email]", report.getEmail());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            handler.reportingTaskHandler(ReportingTask.FAILURE);
            return;
        }
        // If reading the image path throws, the empty path is kept and the report is still sent.
        String imagePath = "";
        try {
            imagePath = report.getImagePath();
        } catch (Exception e) {
            Log.e(e.getMessage(),"imagePath");
        }
        ReportingTask reporting = new ReportingTask(this.context, params, handler, imagePath);
        reporting.execute(null, null, null);
    }

}
