/*
 * Request body that streams a file in 2048-byte chunks and tells an optional listener each time
 * the whole-number percentage sent rises. The content type comes from the constructor argument and
 * the length from the file's current size.
 */
package com.ralvaza.kamapp.api.retrofit;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class ProgressRequestBody extends RequestBody {

    private File mFile;
    private String contentType;
    private ProgressRequestBody.UploadCallbacks mListener;

    /**
     * Kept across writeTo calls, so if the body is written a second time only percentages above
     * the highest one already reported are sent.
     */
    private int progressPct = 0;
    private static final int DEFAULT_BUFFER_SIZE = 2048;

    public interface UploadCallbacks {
        void onProgressUpdate(int percentage,long totalSent);
    }

    public ProgressRequestBody(final File file,String contentType, final  ProgressRequestBody.UploadCallbacks listener) {
        mFile = file;
        mListener = listener;
        this.contentType = contentType;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(contentType);
    }

    @Override
    public long contentLength() {
        return mFile.length();
    }

    @Override
    public void writeTo(@NonNull BufferedSink sink) {
        long fileLength = mFile.length();
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        try (FileInputStream in = new FileInputStream(mFile)) {
            long totalSent = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                totalSent += read;
                sink.write(buffer, 0, read);
                // report only when the whole percentage increases
                int progress = (int) (100 * totalSent / fileLength);
                if (progress > progressPct) {
                    progressPct = progress;
                    if (mListener != null) {
                        mListener.onProgressUpdate(progress, totalSent);
                    }
                }
            }
        } catch (Exception e) {e.printStackTrace(); ProgressRequestBody.<RuntimeException>rethrow(e);}
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
