/*
 * Sends a report in the background as a multipart request built with FileUploader. The URL is
 * built once in the constructor from the app_id string resource. doInBackground adds every
 * non-null parameter as a form field, adds the picture part only when the path names a readable
 * file, and sends with finish. onPostExecute passes the result code to the handler.
 */
package com.jalsano.jalsano;

import android.content.Context;
import android.os.AsyncTask;

import com.jalsano.jalsano.interfaces.ReportingTaskCompletionHandler;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts a report as multipart, with its picture when imagePath names a readable file. The handler
 * gets 2 on success and 1 on failure, on the main thread.
 */
public class ReportingTask extends AsyncTask<Void, Void, Integer> {

    public static final int SUCCESS = 2;
    public static final int FAILURE = 1;

    private final String url;
    private final HashMap<String, String> params;
    private final ReportingTaskCompletionHandler handler;
    private final String imagePath;

    /**
     * The context is used only here to read the app id; it is not kept.
     */
    public ReportingTask(Context context, HashMap<String, String> params, ReportingTaskCompletionHandler handler, String imagePath) {
        // Same business page as ProjectAddActivity's create_project
        this.url = "https://www.backend.example//business_pages/" + context.getString(R.string.app_id) + "/create_report";
        this.params = params;
        this.handler = handler;
        this.imagePath = imagePath;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            FileUploader multipart = new FileUploader(url, "UTF-8");
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Null values are skipped, so an unset field such as a missing city is left out
                // instead of being sent.
                if (param.getValue() != null) {
                    multipart.addFormField(param.getKey(), param.getValue());
                }
            }
            if (imagePath != null && !imagePath.isEmpty()) {
                File picture = new File(imagePath);
                // An unreadable or missing file is skipped, and the report is still sent without a
                // picture.
                if (picture.canRead()) {
                    multipart.addFilePart("report[picture]", picture);
                }
            }
            // An IOException at any step, from opening the request to finish, turns into FAILURE.
            multipart.finish();
            return SUCCESS;
        } catch (IOException e) {
            e.printStackTrace();
            return FAILURE;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        handler.reportingTaskHandler(result);
    }
}
