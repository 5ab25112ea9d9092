package com.jalsano.jalsano;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
    private static final int MEGABYTE = 1048576;

    /**
     * Downloads a file from a URL. On a failure the file is deleted, so no partial file is left.
     * @param fileURL HTTP URL of the file to be downloaded
     * @param file local file to be written to
     */
    public static void downloadFile(String fileURL, File file) {
        try {
            URL url = new URL(fileURL);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.connect();

            // Closing the input stream also releases the connection
            try (InputStream inputStream = urlConnection.getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(file)) {
                int bytesRead;
                byte[] buffer = new byte[MEGABYTE];
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        }
    }
}
