/*
 * Wraps a file path into a multipart form part named "file" whose body reports upload progress to
 * the given listener.
 */
package com.ralvaza.kamapp.api.retrofit;

import java.io.File;

import okhttp3.MultipartBody;

public class UploadFileHelper {

    public static MultipartBody.Part getMultipart(String filePath,String contentType,final UploadProgressListener listener) {
        File file = new File(filePath);
        ProgressRequestBody fileBody = new ProgressRequestBody(file, contentType, new ProgressRequestBody.UploadCallbacks() {
            @Override
            public void onProgressUpdate(int percentage, long totalSent) {
                // Passes the byte count sent so far, narrowed to int, not the percentage. The
                // listener must be non-null, or the first update throws NullPointerException.
                listener.onProgress((int) totalSent);
                // Fires once the upload reports 100 percent.
                if (percentage >= 100) {
                    listener.fileFinish();
                }
            }
        });
        MultipartBody.Part multiPart = MultipartBody.Part.createFormData("file", file.getName(), fileBody);

        return multiPart;
    }

    public interface UploadProgressListener {
        void onProgress(int progress);

        void fileFinish();
    }
}
