package com.ralvaza.kamapp.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies a picked document's stream into the temp folder under its display name, off the main
 * thread, then reports the copy's path and the name (an empty path when the copy failed).
 */
public class BuildTempFileAsync extends AsyncTask<InputStream, Void, String> {

    private final Activity activity;
    private final String fileName;
    private final OnTempFileCreatedListener listener;

    public interface OnTempFileCreatedListener {
        void onTempFileCreated(String filePath, String fileName);
    }

    public BuildTempFileAsync(Activity activity, String fileName, OnTempFileCreatedListener listener) {
        this.activity = activity;
        this.fileName = TextUtils.isEmpty(fileName) ? "file_" + System.currentTimeMillis() : fileName;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(InputStream... inputStreams) {
        if (inputStreams.length == 0 || inputStreams[0] == null) return "";
        File file = Utils.getTempFile(activity, fileName);
        try {
            Utils.copyStream(inputStreams[0], new FileOutputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return file.length() > 0 ? file.getAbsolutePath() : "";
    }

    @Override
    protected void onPostExecute(String path) {
        if (listener != null) listener.onTempFileCreated(path, fileName);
    }
}
