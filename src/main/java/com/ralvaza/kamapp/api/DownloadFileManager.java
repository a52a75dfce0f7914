/*
 * Downloads server files through Retrofit into local files, reporting to an OnDownloadListener or,
 * for images, handing a decoded Bitmap to an OnDownloadBitmapListener. Each download method
 * enqueues an asynchronous call that carries the user's base URL and the headers from
 * NetworkUtils.getHeaders. On success the body is written to disk on AsyncTask's thread pool, or
 * passed to Utils helpers, and the listener-taking methods report HTTP errors and network failures
 * as success false. A lazily created singleton tracks, per chat id, the messages being downloaded.
 * DownloadProgressHolder lets a caller keep one ChatHelper.UploadProgress object while changing
 * which listener receives its progress.
 */
package com.ralvaza.kamapp.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.api.retrofit.interfaces.FileRetrofitInterface;
import com.ralvaza.kamapp.chat.utils.ChatHelper;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

//متد مخصوص ذخیره فایل دانلود شده
public class DownloadFileManager {
    /**
     * Callbacks for a single download. In this class onResponse always gets the target path, even
     * when success is false. Some callbacks are invoked here; others only by Utils.copyStream or
     * Utils.downloadFileParallel, which are given the listener.
     */
    public interface OnDownloadListener {
        void onStart();

        void onSetMax(int value);

        void onCancelDownload();

        void onProgress(int value);

        void onResponse(boolean success, String filePath);

        void onFinishDownload();
    }

    /**
     * Messages being downloaded, grouped by chat id. The map stays null until the first
     * addMessageWithChatId, so the readers below check for null first.
     */
    private HashMap<String, List<Message>> downloadingMessages;
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static DownloadFileManager singleton;

    /**
     * Gets the decoded image, or null when the call fails, the status is not successful, or
     * BitmapFactory cannot decode the bytes.
     */
    public interface OnDownloadBitmapListener {
        void onDownloadBitmap(Bitmap bitmap);
    }

    /**
     * Turns the file id into a download URL with Utils.getFileUrlFromId and leaves every callback
     * to downloadFileByUrl.
     */
    public static void downloadFileById(Context context, String fileId, final File file, final OnDownloadListener downloadListener) {
        downloadFileByUrl(context, Utils.getFileUrlFromId(fileId), file, downloadListener);
    }

    /**
     * Uses the shared RetrofitClient.file() interface, while the message variants below build a
     * new Retrofit client for each call.
     */
    public static void downloadFileByUrl(Context context, String downloadUrl, final File file, final OnDownloadListener downloadListener) {
        Call<ResponseBody> call = RetrofitClient.file().downloadFile(downloadUrl, UserSingleton.getInstance().getBaseUrl(), NetworkUtils.getHeaders(context));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            @SuppressLint("StaticFieldLeak")
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // On a non-successful status a warning is logged and the listener gets false.
                if (response.isSuccessful()) {
                    // Retrofit on Android delivers callbacks on the main thread, so the body is
                    // written on a background AsyncTask. THREAD_POOL_EXECUTOR lets several
                    // downloads write at the same time instead of queuing on AsyncTask's serial
                    // default.
                    new AsyncTask<Void, Void, String>() {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            if (downloadListener != null) {
                                downloadListener.onStart();
                            }
                        }

                        @Override
                        protected String doInBackground(Void... voids) {

                            if (downloadListener != null) {
                                // Runs on the background thread before any bytes are copied.
                                // OkHttp reports -1 when the length is unknown, and a length above
                                // Integer.MAX_VALUE wraps when cast to int.
                                downloadListener.onSetMax((int) response.body().contentLength());
                            }
                            long fileSize = response.body().contentLength();
                            InputStream inputStream = response.body().byteStream();
                            FileOutputStream outputStream = null;
                            try {
                                // Opening the stream creates or truncates the target file. If it
                                // cannot be opened, the body is closed to release the connection,
                                // and null makes onPostExecute report failure.
                                outputStream = new FileOutputStream(file);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                response.body().close();
                                return null;
                            }

                            // The expected size and the listener are handed to Utils.copyStream;
                            // any progress reporting during the copy happens there.
                            Utils.copyStream(inputStream, outputStream, fileSize, downloadListener);

                            return file.getAbsolutePath();
                        }

                        @Override
                        protected void onPostExecute(String filePath) {
                            super.onPostExecute(filePath);
                            if (downloadListener != null) {
                                // Success depends only on doInBackground returning a non-null
                                // path, so a completed copy counts as success.
                                downloadListener.onResponse(filePath != null, file.getAbsolutePath());
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                } else {
                    Timber.w("server contact failed");
                    if (downloadListener != null) {
                        downloadListener.onResponse(false, file.getAbsolutePath());
                    }
                }
            }

            // Network failures are reported to the listener as false.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (downloadListener != null) {
                    downloadListener.onResponse(false, file.getAbsolutePath());
                }
            }
        });

    }

    /* دانلود فایل به صورت بک گراند
     */
    public static void downloadFileMessageInBackground(Context context, String fileId, final File tempFile, final OnDownloadListener downloadListener) {
        // Writes in two stages: the body goes into a uniquely named file in
        // Utils.getTempFolderPath(), and that file is then copied to tempFile. Only onResponse is
        // called; this variant sends no onStart, onSetMax or onProgress.
        String url = Utils.getFileUrlFromId(fileId);
        RetrofitClient.getNewInstanceOfRetrofitClient().create(FileRetrofitInterface.class).downloadFile(url, UserSingleton.getInstance().getBaseUrl(),
                NetworkUtils.getHeaders(context)).enqueue(new Callback<ResponseBody>() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull final Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... voids) {
                            // The name is the current millisecond count followed by 16 random
                            // characters, so two downloads started in the same millisecond still
                            // get different intermediate files.
                            String temp = Utils.getTempFolderPath() + "/" + System.currentTimeMillis() + Utils.generateRandomString(16);
                            try {
                                Utils.copyStream(response.body().byteStream(), new FileOutputStream(temp));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                response.body().close();
                                return null;
                            }
                            // If the intermediate file cannot be opened for reading, or tempFile
                            // cannot be opened for writing, null makes onPostExecute report false.
                            try {
                                Utils.copyStream(new FileInputStream(temp), new FileOutputStream(tempFile.getPath()));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                return null;
                            }
                            return tempFile.getPath();
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);
                            if (downloadListener != null) {
                                // Reports tempFile's path; doInBackground returns null when a
                                // copy failed.
                                downloadListener.onResponse(s != null, tempFile.getPath());
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {
                    if (downloadListener != null) {
                        downloadListener.onResponse(false, tempFile.getPath());
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                if (downloadListener != null) {
                    downloadListener.onResponse(false, tempFile.getPath());
                }
            }
        });
    }

    /**
     * Keeps the Call on message.retrofitCall so code holding the message can reach the running
     * request. Writing goes straight into file through Utils.downloadFileParallel, with the
     * caller's listener wrapped.
     */
    public static void downloadFileMessageInBackground(Context context, final Message message, final File file, final OnDownloadListener downloadListener) {
        String url = Utils.getFileUrlFromId(message.file.file.id);
        message.retrofitCall = RetrofitClient.getNewInstanceOfRetrofitClient().create(FileRetrofitInterface.class).downloadFile(url, UserSingleton.getInstance().getBaseUrl(), NetworkUtils.getHeaders(context));
        message.retrofitCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // Unlike the AsyncTask variants, the content length and streams are read on the
                // Retrofit callback thread. The actual writing is left to downloadFileParallel.
                if (response.isSuccessful()) {
                    long contentLength = response.body().contentLength();
                    InputStream inputStream = response.body().byteStream();
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(file.getPath());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        if (downloadListener != null) {
                            downloadListener.onResponse(false, file.getPath());
                        }
                        return;
                    }
                    // The wrapper forwards each callback with a null check. It adds two things: it
                    // deletes the file on cancel and turns byte counts into percentages.
                    Utils.downloadFileParallel(inputStream, outputStream, contentLength, new OnDownloadListener() {
                        @Override
                        public void onStart() {
                            if (downloadListener != null) {
                                downloadListener.onStart();
                            }
                        }

                        @Override
                        public void onSetMax(int value) {
                            if (downloadListener != null) {
                                downloadListener.onSetMax(value);
                            }
                        }

                        @Override
                        public void onCancelDownload() {
                            if (downloadListener != null) {
                                downloadListener.onCancelDownload();
                            }
                            // Deleting on cancel means no partly written file is left at the path.
                            file.delete();
                        }

                        @Override
                        public void onProgress(int value) {
                            // Turns a byte count into a percentage of the content length: 512000
                            // of 2048000 bytes gives 25. Float arithmetic keeps value * 100 from
                            // overflowing int on large files.
                            int progress = (int) ((float) value * 100f / response.body().contentLength());
                            if (downloadListener != null) {
                                downloadListener.onProgress(progress);
                            }
                        }

                        @Override
                        public void onResponse(boolean success, String filePath) {
                            if (downloadListener != null) {
                                downloadListener.onResponse(success, filePath);
                            }
                        }

                        @Override
                        public void onFinishDownload() {
                            if (downloadListener != null) {
                                downloadListener.onFinishDownload();
                            }
                        }
                    });

                } else {
                    if (downloadListener != null) {
                        downloadListener.onResponse(false, file.getPath());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (downloadListener != null) {
                    downloadListener.onResponse(false, file.getPath());
                }
            }
        });
    }


    /**
     * Has no listener. fileId is passed unchanged as the URL argument. The body goes to a
     * TEMP-prefixed temp file, which is copied to file and then deleted. An error status or
     * onFailure does nothing, and the path returned by doInBackground is not read.
     */
    public static void downloadFileInBackground(Context cntx, final String fileId, final File file) {
        final File tempFile = Utils.getTempFile(cntx, "TEMP" + System.currentTimeMillis());
        RetrofitClient.getNewInstanceOfRetrofitClient().create(FileRetrofitInterface.class).downloadFile(fileId, UserSingleton.getInstance().getBaseUrl(),
                NetworkUtils.getHeaders(cntx)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... voids) {
                            try {
                                Utils.copyStream(response.body().byteStream(), new FileOutputStream(tempFile.getPath()));
                                Utils.copyStream(new FileInputStream(tempFile), new FileOutputStream(file));
                                // The temp file is deleted only when both copies opened their
                                // streams. On FileNotFoundException it is left in place.
                                tempFile.delete();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            return file.getPath();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Runs on the Retrofit callback thread: it writes the body to a temp file with
     * Utils.copyFileAsync, decodes that file with BitmapFactory, hands over the result and deletes
     * the file. The listener is called without a null check, so callers must pass one.
     */
    public static void downloadFileInBackground(final Context ctx, String fileId, final OnDownloadBitmapListener listener) {
        RetrofitClient.getNewInstanceOfRetrofitClient().create(FileRetrofitInterface.class).downloadFile(fileId, UserSingleton.getInstance().getBaseUrl(),
                NetworkUtils.getHeaders(ctx)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    File tempFile = Utils.getTempFile(ctx, "TEMP" + System.currentTimeMillis());
                    Utils.copyFileAsync(response.body().byteStream(), tempFile);
                    Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getPath());
                    listener.onDownloadBitmap(bitmap);
                    tempFile.delete();
                } else {
                    listener.onDownloadBitmap(null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onDownloadBitmap(null);
            }
        });
    }

    /**
     * Lazy creation: the first call builds the instance, and later calls return the same object.
     */
    public static DownloadFileManager getInstance() {
        if (singleton == null) {
            singleton = new DownloadFileManager();
        }
        return singleton;
    }

    /**
     * Creates the map and the chat's list on demand and appends without checking for duplicates,
     * so adding the same message twice lists it twice. The put is only needed for a newly created
     * list.
     */
    public void addMessageWithChatId(Message message, String chatId) {
        if (downloadingMessages == null) {
            downloadingMessages = new HashMap<>();
        }
        List<Message> messages = downloadingMessages.get(chatId);
        if (messages == null) {
            messages = new ArrayList<>();
        }

        messages.add(message);
        downloadingMessages.put(chatId, messages);
    }

    /**
     * chatId must already have a list; otherwise get returns null and the remove call throws
     * NullPointerException. List.remove drops only the first equal message, and an emptied list
     * stays in the map.
     */
    public void removeMessageWithChatId(Message message, String chatId) {
        if (downloadingMessages == null) {
            return;
        }
        List<Message> messages = downloadingMessages.get(chatId);
        messages.remove(message);
        downloadingMessages.put(chatId, messages);
    }

    /**
     * Returns null both before anything is tracked and for an unknown chat id. The returned list
     * is the stored one, so changes to it change the tracked set.
     */
    public List<Message> getMessagesForChatId(String chatId) {
        if (downloadingMessages == null) {
            return null;
        }
        return downloadingMessages.get(chatId);
    }

    /**
     * A non-static inner class, so each instance needs an enclosing DownloadFileManager, for
     * example one from getInstance(). It gives empty defaults for every callback except
     * onCancelDownload, which subclasses must still implement.
     */
    public abstract class DownloadHolderAbstractInterface implements OnDownloadListener {

        @Override
        public void onStart() {

        }

        @Override
        public void onSetMax(int value) {

        }

        @Override
        public void onProgress(int value) {
        }

        @Override
        public void onFinishDownload() {
        }

        @Override
        public void onResponse(boolean success, String filePath) {

        }
    }

    /**
     * mainUploadListener keeps the same object after initListener, while changeUploadListener only
     * swaps the target. Whoever holds mainUploadListener therefore keeps sending progress to the
     * newest listener.
     */
    public static class DownloadProgressHolder {
        public ChatHelper.UploadProgress mainUploadListener;
        public DownloadHolderAbstractInterface downloadListenerForChanged;

        public DownloadProgressHolder() {

        }

        /**
         * mainUploadListener is null until this runs. Each call replaces it with a new object, so
         * anyone holding the old one no longer reaches this holder's current listener through it.
         */
        public void initListener(DownloadHolderAbstractInterface downloadListenerForChanged) {
            this.downloadListenerForChanged = downloadListenerForChanged;
            mainUploadListener = new ChatHelper.UploadProgress() {
                @Override
                public void onProgress(int progress) {
                    // Reads the field on every progress event instead of capturing the parameter;
                    // this is what makes changeUploadListener take effect.
                    if (DownloadProgressHolder.this.downloadListenerForChanged != null) {
                        DownloadProgressHolder.this.downloadListenerForChanged.onProgress(progress);
                    }
                }
            };
        }

        /**
         * Changes only the forwarding target. If initListener has not been called,
         * mainUploadListener is still null.
         */
        public void changeUploadListener(DownloadHolderAbstractInterface downloadListenerForChanged) {
            this.downloadListenerForChanged = downloadListenerForChanged;
        }
    }
}
