/*
 * Sends user statuses (text, image or video) to the server from a bound Android service. It keeps
 * a local row in StatusDB for each status and broadcasts every state change through
 * StatusStateBroadcastReceiver. Text statuses are posted at once. Image and video statuses enter a
 * queue whose head is compressed, copied to a sending folder and uploaded; then a status post
 * carrying the server file ids is sent. The head stays in the queue while it is worked on, and
 * isProcessingStatus keeps a second head from starting until popAndCheckQueue removes it.
 * Compression and upload failures store the row with status 2 and a local path, and resendStatus
 * later retries such a row outside the queue.
 */
package com.ralvaza.kamapp.status;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.CustomResponseNoNewToken;
import com.ralvaza.kamapp.api.retrofit.ProgressRequestBody;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.database.tables.StatusDB;
import com.ralvaza.kamapp.gallery.ImageEditHelper;
import com.ralvaza.kamapp.gallery.VideoEditHelper;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.FileModel;
import com.ralvaza.kamapp.models.UploadFileResult;
import com.ralvaza.kamapp.models.UploadMultipleFilesResult;
import com.ralvaza.kamapp.status.models.Status;
import com.ralvaza.kamapp.status.models.StatusDeletePost;
import com.ralvaza.kamapp.status.models.StatusPost;
import com.ralvaza.kamapp.status.models.StatusPostResponse;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.io.FilenameUtils;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Clients bind through MyBinder and call the public send, resend and delete methods. The queue and
 * its flag live only in instance fields, so a recreated service starts with an empty queue.
 */
public class StatusUploadService extends Service {

    /**
     * Progress callback handed to image uploads. It is built in onCreate, so it is null until the
     * service has been created.
     */
    private UploadProgress mainUploadListener;
    /**
     * Every client gets this same binder instance from onBind and onRebind.
     */
    private final IBinder mBinder = new MyBinder();

    /**
     * The same id names the API 26+ channel and is set on the builder, so the two must stay equal.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "Status upload";
    /**
     * With one fixed id, each notify replaces the single upload notification and each cancel in
     * sendStatus removes it.
     */
    private static final int NOTIFICATION_ID = 12345678;
    private NotificationManager mNotificationManager;

    // Media statuses wait here and are prepared and uploaded one at a time
    private final ArrayBlockingQueue<StatusBundle> statusUploadQueue = new ArrayBlockingQueue<>(100);
    /**
     * True from the moment checkSendingQueue starts a head until popAndCheckQueue clears it. While
     * it is set, newly queued statuses only wait.
     */
    private boolean isProcessingStatus = false;;

    /**
     * Local binder: getService hands the caller this very service instance, so its public methods
     * are called directly.
     */
    public class MyBinder extends Binder {
        public StatusUploadService getService() {
            return StatusUploadService.this;
        }
    }

    /**
     * Runs on the looper of a dedicated HandlerThread; onDestroy drops pending messages and quits
     * that looper.
     */
    private Handler mServiceHandler;

    @Override
    public void onCreate() {
        Timber.w("SERVICE CREATE");
        // The thread must be started first, because getLooper returns null for a thread that is
        // not alive.
        HandlerThread handlerThread = new HandlerThread(StatusUploadService.class.getSimpleName());
        handlerThread.start();

        mServiceHandler = new Handler(handlerThread.getLooper());
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The path and percentage are ignored. Each progress tick only re-posts the same
        // notification, and only while serviceIsRunningInForeground reports true, which is checked
        // again on every tick.
        mainUploadListener = (path, progress) -> {
            if (serviceIsRunningInForeground(getApplicationContext())) {
                mNotificationManager.notify(NOTIFICATION_ID, getNotification());
            }
        };

        // Channels exist only from API 26; earlier versions take vibration, sound and priority
        // from the notification builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            // A pattern with a single zero entry means no vibration even though vibration is
            // enabled, and setSound(null, null) removes the tone.
            notificationChannel.setVibrationPattern(new long[]{0L});
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.w("SERVICE START");
        // START_STICKY asks the system to recreate the service after it is killed and to call
        // onStartCommand again with a null intent. Nothing here reads the intent.
        return START_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Timber.w("SERVICE CONFIG CHANGE");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Timber.w("SERVICE BIND");
        // Binding takes the service out of the foreground and removes its notification, so
        // progress ticks stop re-posting it from then on.
        stopForeground(true);
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Timber.w("SERVICE REBIND");
        // A rebind does the same, so a client returning also clears the foreground notification.
        stopForeground(true);
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Timber.w("SERVICE DESTROY");
        // Pending messages are dropped before quitSafely so nothing queued on the worker thread
        // runs after destruction. Network calls already enqueued are not cancelled here.
        mServiceHandler.removeCallbacksAndMessages(null);
        mServiceHandler.getLooper().quitSafely();
    }

    /**
     * Builds the ongoing "sending status" notification with an empty content text; tapping it
     * opens HomeActivity.
     */
    private Notification getNotification() {
        Intent intent = new Intent(this, HomeActivity.class);

        PendingIntent pendingIntent;
        int intentFlag = 0;
        pendingIntent = PendingIntent.getActivity(this, 0, intent, intentFlag);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentText("")
                .setContentTitle(getString(R.string.sending_status))
                .setOngoing(true)
                .setVibrate(new long[]{0L})
                .setSound(null)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setSmallIcon(R.drawable.kamapp_logo_white)
                .setWhen(System.currentTimeMillis());

        // On API 26+ this id must match the channel created in onCreate; older versions use the
        // priority, vibrate and sound set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }

        return builder.build();
    }


    /**
     * Text statuses skip the queue. A type 3 placeholder row is saved and the post goes out at
     * once, carrying the placeholder's localFileId so a failed post can find its row.
     */
    public void sendTextStatus(String statusText, int textBackGround, int textColor) {
        Status placeholderStatus = addPlaceholderStatus(3, statusText, textBackGround, textColor);
        sendStatus(new StatusPost(3, statusText, textBackGround, textColor, placeholderStatus.localFileId));
    }

    /**
     * Null files and files without a type are dropped silently. Videos get a type 2 placeholder
     * and images a type 1 placeholder, both with a null local path. Any other type creates no row
     * and joins no queue, though checkSendingQueue still runs.
     */
    public void sendMediaStatus(GalleryFile statusFile) {
        if (statusFile == null || statusFile.fileType == null) {
            return;
        }

        Status placeholderStatus = null;
        if (statusFile.fileType == GalleryFile.Type.VIDEO) {
            placeholderStatus = addPlaceholderStatus(2, statusFile.description, null);
        }else if (statusFile.fileType == GalleryFile.Type.IMAGE) {
            placeholderStatus = addPlaceholderStatus(1, statusFile.description, null);
        }
        if (placeholderStatus != null) {
            Timber.d("ADD STATUS TO QUEUE %s", statusFile.path);
            // ArrayBlockingQueue.add throws IllegalStateException when all 100 slots are taken,
            // and by then the placeholder row has already been saved.
            statusUploadQueue.add(new StatusBundle(placeholderStatus, statusFile));
        }
        checkSendingQueue();
    }

    /**
     * Starts work on the head without removing it; the head remains the status in progress until
     * popAndCheckQueue or popIfHead removes it. Only video and image bundles are ever queued, so
     * one of the two branches below always runs.
     */
    private void checkSendingQueue() {
        if (isProcessingStatus || statusUploadQueue.size() == 0) {
            return;
        }

        // The flag is set before the asynchronous prepare call, so a sendMediaStatus that arrives
        // meanwhile only enqueues.
        isProcessingStatus = true;
        Timber.d("PROCESS STATUS %s", statusUploadQueue.peek().statusFile.path);
        StatusBundle statusBundle = statusUploadQueue.peek();

        if (statusBundle.statusFile.fileType == GalleryFile.Type.VIDEO) {
            prepareVideoUpload(statusBundle.statusFile, statusBundle.placeholderStatus);
        }else if (statusBundle.statusFile.fileType == GalleryFile.Type.IMAGE) {
            prepareImageUpload(statusBundle.statusFile, statusBundle.placeholderStatus);
        }
    }

    /**
     * Removes the finished head and starts the next one. With an empty queue it only clears the
     * flag, so a later sendMediaStatus can start work again.
     */
    private void popAndCheckQueue() {
        if (statusUploadQueue.size() == 0) {
            isProcessingStatus = false;
            return;
        }
        Timber.d("REMOVE STATUS FROM QUEUE %s", statusUploadQueue.peek().statusFile.path);
        statusUploadQueue.remove();
        // The flag must be cleared before checkSendingQueue, which returns early while it is set.
        isProcessingStatus = false;
        checkSendingQueue();
    }

    /**
     * Pops only when the head's placeholder is this very Status object, compared by reference. A
     * video was already popped after its copy, and a status resent by a client was not queued by
     * that call. In those cases the head is a different object and stays in place.
     */
    private void popIfHead(Status status) {
        StatusBundle head = statusUploadQueue.peek();
        if (head != null && head.placeholderStatus == status) {
            popAndCheckQueue();
        }
    }

    /**
     * Compression failed: the row is marked failed, to be resent from the original file, and the
     * next status in the queue goes on.
     */
    private void compressFailed(Status placeholderStatus, GalleryFile statusFile) {
        // Status 2 is the failure value this class stores, and the failed broadcast reports it.
        placeholderStatus.status = 2;
        placeholderStatus.localPath = statusFile.path;
        StatusDB.addStatus(placeholderStatus, status -> {
            StatusStateBroadcastReceiver.sendStatusSendingFailed(getBaseContext(), status);
        });
        // The row save runs with a callback, but the queue moves on without waiting for it.
        popAndCheckQueue();
    }

    /**
     * Deletes one status on the server, then its local row. The row is removed only after server
     * success; on failure this class neither removes the row nor sends a broadcast.
     */
    public void deleteStatus(Status status) {
        if (status == null) {
            return;
        }
        // The endpoint takes a list, so the single status is wrapped, and the same list is later
        // handed to StatusDB for removal.
        List<Status> deleteStatusList = new ArrayList<>();
        deleteStatusList.add(status);
        StatusDeletePost statusDeletePost = new StatusDeletePost(deleteStatusList);
        RetrofitClient.users().deleteStatusList(statusDeletePost, NetworkUtils.getHeaders(getBaseContext())).enqueue(new CustomResponseNoNewToken<BaseModel>(getBaseContext(), false, false) {
            @Override
            public void onCustomSuccess(Call<BaseModel> call, Response<BaseModel> response) {
                super.onCustomSuccess(call, response);
                StatusDB.removeStatusList(deleteStatusList, () -> StatusStateBroadcastReceiver.sendStatusRefresh(getBaseContext()));
            }

            @Override
            public void onCustomFailed(Call<BaseModel> call, Response<BaseModel> response) {
                super.onCustomFailed(call, response);
            }
        });
    }

    /**
     * Retries a status directly, outside the queue and without touching isProcessingStatus. Text
     * rows are saved with status 1 and re-posted from the stored fields. Video and image rows
     * re-upload the files at localPath (plus localThumbPath for video), and their status 1 is set
     * only on the object until a later save. Other types change only the field.
     */
    public void resendStatus(Status status) {
        if (status == null) {
            return;
        }

        status.status = 1;
        if (status.type == 3) {
            StatusDB.addStatus(status, updatedStatus -> {
                sendStatus(new StatusPost(status));
            });
        }else if (status.type == 2) {
            uploadVideo(status.localPath, status.localThumbPath, status);
        }else if (status.type == 1) {
            uploadImage(status.localPath, status);
        }
    }

    /**
     * Compresses the image, copies the result into the sending folder as uploading type 4, and
     * records that copy as the row's localThumbPath before uploading it.
     */
    private void prepareImageUpload(GalleryFile statusFile, Status placeholderStatus) {
        ImageEditHelper.prepareImageForUpload(statusFile, new ImageEditHelper.PrepareImageListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onCompressError() {

            }

            @Override
            public void onFinish(GalleryFile galleryFile, String compressedFilePath) {
                // A null compressed path fails the row with the original file's path and lets the
                // queue move on.
                if (compressedFilePath == null) {
                    compressFailed(placeholderStatus, statusFile);
                    return;
                }
                UtilsFile.copyFileToSendingFolder(4, compressedFilePath, new Utils.CopyFileListenerAbs() {
                    @Override
                    public void onFinish(String newPath) {
                        super.onFinish(newPath);
                        placeholderStatus.localThumbPath = newPath;
                        StatusDB.addStatus(placeholderStatus, status -> {
                            StatusStateBroadcastReceiver.sendStatusUpdated(getBaseContext(), status);
                        });
                        // The source file is removed only if UtilsFile treats it as temporary; the
                        // upload reads the sending-folder copy instead.
                        UtilsFile.deleteFileIfTemp(galleryFile.path);
                        uploadImage(newPath, placeholderStatus);
                    }
                });
            }
        });
    }

    /**
     * Uploads one image as uploading type 4 with the service progress listener, then posts the
     * status. The head is popped only after the server answers, so an image holds the queue for
     * its whole upload.
     */
    private void uploadImage(String localFilePath, Status placeholderStatus) {
        uploadFile(4, localFilePath, getApplicationContext(), mainUploadListener, new ResponseUpload() {
            @Override
            public void onResponseWithData(UploadFileResult result) {
                Timber.w("IMAGE UPLOADED");
                // The upload reply gives separate ids for the file and its thumbnail, and both are
                // kept on the row.
                placeholderStatus.fileId = result.data.file.id;
                placeholderStatus.thumbnailId = result.data.thumb.id;

                // Sending from inside the save callback orders the post after the ids are stored.
                // The image post carries no thumbnail id.
                StatusDB.addStatus(placeholderStatus, savedStatus -> {
                    StatusPost statusPost = new StatusPost(1, result.data.file.id, placeholderStatus.text, null, placeholderStatus.localFileId);
                    sendStatus(statusPost);
                    popIfHead(placeholderStatus);
                });
            }

            @Override
            public void onResponseError(String localFilePath) {
                placeholderStatus.status = 2;
                // localPath becomes the sending-folder copy that failed, which is the path
                // resendStatus later re-uploads.
                placeholderStatus.localPath = localFilePath;

                StatusDB.addStatus(placeholderStatus, status -> {
                    StatusStateBroadcastReceiver.sendStatusSendingFailed(getBaseContext(), status);
                });
                popIfHead(placeholderStatus);
            }

            @Override
            public void onCanceled(String localFilePath) {

            }
        });
    }

    /**
     * Compresses the video and saves the thumbnail path to the row as soon as onThumb delivers it.
     * Unlike images, the queue moves to the next status once the compressed video is copied to the
     * sending folder. Its upload can therefore overlap the next status's preparation.
     */
    private void prepareVideoUpload(GalleryFile statusFile, Status placeholderStatus) {
        VideoEditHelper.prepareVideoForUpload(statusFile, new VideoEditHelper.PrepareVideoListener() {
            @Override
            public void onStart() {
                Timber.w("VIDEO COMPRESS STARTED");
            }

            @Override
            public void onCompressError() {
                Timber.w("VIDEO COMPRESS ERROR");
                compressFailed(placeholderStatus, statusFile);
            }

            @Override
            public void onThumb(String videoLocalPath, String thumbLocalPath) {
                placeholderStatus.localThumbPath = thumbLocalPath;
                StatusDB.addStatus(placeholderStatus, status -> {
                    StatusStateBroadcastReceiver.sendStatusUpdated(getBaseContext(), status);
                });
            }

            @Override
            public void onFinish(GalleryFile galleryFile, String videoFilePath, String thumbFilePath) {
                UtilsFile.copyFileToSendingFolder(2, videoFilePath, new Utils.CopyFileListenerAbs() {
                    @Override
                    public void onFinish(String newVideoFilePath) {
                        super.onFinish(newVideoFilePath);
                        // Popped before the upload starts, so the later popIfHead in uploadVideo
                        // finds another head and leaves it alone.
                        popAndCheckQueue();
                        Timber.w("VIDEO FILE COPIED");
                        UtilsFile.deleteFileIfTemp(galleryFile.path);

                        // The thumbnail uploaded is the path passed to onFinish, not the one
                        // stored from onThumb.
                        uploadVideo(newVideoFilePath, thumbFilePath, placeholderStatus);
                    }
                });
            }
        });
    }

    /**
     * Uploads video and thumbnail in one call and posts a type 2 status with both returned ids.
     * Error and cancel take the same path: the row is saved as failed, with the video path as
     * localPath.
     */
    private void uploadVideo(String videoLocalFilePath, String thumbLocalFilePath, Status placeholderStatus) {
        uploadVideoStatus(videoLocalFilePath, thumbLocalFilePath, getBaseContext(), new ResponseUploadMulti() {
            @Override
            public void onResponseWithData(FileModel fileModel) {
                Timber.w("VIDEO FILE UPLOADED");
                StatusPost statusPost = new StatusPost(2, fileModel.file.id, placeholderStatus.text, fileModel.thumb.id, placeholderStatus.localFileId);
                sendStatus(statusPost);
                popIfHead(placeholderStatus);
            }

            @Override
            public void onResponseError(String localFilePath) {
                placeholderStatus.status = 2;
                placeholderStatus.localPath = localFilePath;

                StatusDB.addStatus(placeholderStatus, status -> {
                    StatusStateBroadcastReceiver.sendStatusSendingFailed(getBaseContext(), status);
                });
                popIfHead(placeholderStatus);
            }

            @Override
            public void onCanceled(String localFilePath) {
                placeholderStatus.status = 2;
                placeholderStatus.localPath = localFilePath;

                StatusDB.addStatus(placeholderStatus, status -> {
                    StatusStateBroadcastReceiver.sendStatusSendingFailed(getBaseContext(), status);
                });
                popIfHead(placeholderStatus);
            }
        });
    }

    /**
     * Both overloads save the new row with a broadcast on completion and return the object without
     * waiting for that callback. Callers then use its localFileId right away.
     */
    private Status addPlaceholderStatus(int statusType, String statusText, int textBackground, int textColor) {
        Status placeholderStatus = Status.getPlaceholderStatus(statusType, statusText, textBackground, textColor);
        StatusDB.addStatus(placeholderStatus, status -> {
            StatusStateBroadcastReceiver.sendStatusUpdated(getBaseContext(), status);
        });
        return placeholderStatus;
    }

    /**
     * Media variant; callers in this class pass a null path, since the file has not yet been
     * copied.
     */
    private Status addPlaceholderStatus(int statusType, String statusText, String localFilePath) {
        Status placeholderStatus = Status.getPlaceholderStatus(statusType, statusText, localFilePath);
        StatusDB.addStatus(placeholderStatus, status -> {
            StatusStateBroadcastReceiver.sendStatusUpdated(getBaseContext(), status);
        });
        return placeholderStatus;
    }

    /**
     * Posts the status record and reconciles the local row with the outcome. Every outcome except
     * onTryAgain cancels the upload notification.
     */
    private void sendStatus(StatusPost statusPostModel) {
        Timber.d("SEND STATUS");
        RetrofitClient.users().addStatus(statusPostModel, NetworkUtils.getHeaders(getApplicationContext())).enqueue(new CustomResponseNoNewToken<StatusPostResponse>(getApplicationContext(), false, false) {
            @Override
            public void onCustomSuccess(Call<StatusPostResponse> call, Response<StatusPostResponse> response) {
                super.onCustomSuccess(call, response);
                mNotificationManager.cancel(NOTIFICATION_ID);

                if (response.body() != null && response.body().data != null && response.body().data.userStatus != null) {
                    // The server's copy of the status is saved with status 3, the value the
                    // success broadcast reports.
                    response.body().data.userStatus.status = 3;
                    StatusDB.addStatus(response.body().data.userStatus, status -> {
                        StatusStateBroadcastReceiver.sendStatusSendingSuccess(getBaseContext(), status);
                    });
                }
            }

            @Override
            public void onCustomFailed(Call<StatusPostResponse> call, Response<StatusPostResponse> response) {
                super.onCustomFailed(call, response);
                mNotificationManager.cancel(NOTIFICATION_ID);

                // A response that returns the status object updates the local row from it. Otherwise
                // the row is found through the localFileId carried by the post.
                if (response.body() != null && response.body().data != null && response.body().data.userStatus != null) {
                    response.body().data.userStatus.status = 2;
                    StatusDB.addStatus(response.body().data.userStatus, status -> {
                        StatusStateBroadcastReceiver.sendStatusSendingFailed(getBaseContext(), status);
                    });
                } else {
                    StatusDB.updateStatusSendingStatus(statusPostModel.localFileId, 2, status -> {
                        StatusStateBroadcastReceiver.sendStatusSendingFailed(getBaseContext(), status);
                    });
                }
            }

            @Override
            public void onFailure(Call<StatusPostResponse> call, Throwable t) {
                super.onFailure(call, t);
                mNotificationManager.cancel(NOTIFICATION_ID);
                // A transport failure has no response body, so the row is always found by the
                // post's localFileId.
                StatusDB.updateStatusSendingStatus(statusPostModel.localFileId, 2, status -> {
                    StatusStateBroadcastReceiver.sendStatusSendingFailed(getBaseContext(), status);
                });
            }

            @Override
            public void onTryAgain(Call<StatusPostResponse> call, Response<StatusPostResponse> response) {
                super.onTryAgain(call, response);
            }

        });
    }

    /**
     * Uploads one file as a multipart part named "file" and picks the MIME type from
     * uploadingType. Types 4 and 5 are images, png when the path ends in .png and jpeg otherwise.
     * Type 2 is mp4 and type 1 is wav. Any other type is guessed from the path, falling back to
     * application/octet-stream. For example, type 4 with photo.PNG gives image/jpeg, because
     * endsWith is case-sensitive.
     */
    public void uploadFile(int uploadingType, String pathForUpload, Context context, UploadProgress uploadProgress, ResponseUpload responseUpload) {
        String mimeType;
        if (uploadingType == 4 || uploadingType == 5) {
            if (pathForUpload.endsWith(".png")) {
                mimeType = "image/png";
            }else{
                mimeType = "image/jpeg";
            }
        }else if (uploadingType == 2) {
            mimeType = "video/mp4";
        }else if (uploadingType == 1) {
            mimeType = "audio/wav";
        }else{
            mimeType = Utils.getMimeType(pathForUpload);
            if (TextUtils.isEmpty(mimeType)) {
                mimeType = "application/octet-stream";
            }
        }

        File myFile = new File(pathForUpload);
        // Progress ticks are passed on with the original path; a null listener silences them, as
        // on the token retry.
        ProgressRequestBody requestFile = new ProgressRequestBody(myFile, mimeType, (percentage, progress) -> {
            if (uploadProgress != null) {
                uploadProgress.onProgress(pathForUpload, percentage);
            }
        });
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", myFile.getName(), requestFile);

        RetrofitClient.file().uploadFile(body, NetworkUtils.getHeaders(context)).enqueue(new CustomResponse<UploadFileResult>(context, false, false) {
            @Override
            public void onCustomSuccess(Call<UploadFileResult> call, Response<UploadFileResult> response) {
                super.onCustomSuccess(call, response);
                // Except for type 5, the uploaded file is moved or copied into the status folder
                // and named by the server file id, with no extension: id 42 becomes the status
                // folder plus "/42". The callback fires only afterwards, whether that copy
                // finishes or is cancelled.
                if (uploadingType != 5) {
                    String newPath = Utils.getStatusFolderPath() + "/" + response.body().data.file.id;
                    UtilsFile.moveOrCopyFile(pathForUpload, newPath, true, new Utils.CopyFileListenerAbs() {
                        @Override
                        public void onFinish(String newPath) {
                            super.onFinish(newPath);
                            // The source is deleted whenever its path contains the text Kamapp
                            // anywhere; this is a plain substring check.
                            if (pathForUpload.contains("Kamapp")) {
                                File file = new File(pathForUpload);
                                file.delete();
                            }

                            if (response.body() != null && responseUpload != null) {
                                responseUpload.onResponseWithData(response.body());
                            }
                        }
                        @Override
                        public void onCancel() {
                            super.onCancel();
                            if (pathForUpload.contains("Kamapp")) {
                                File file = new File(pathForUpload);
                                file.delete();
                            }

                            if (response.body() != null && responseUpload != null) {
                                responseUpload.onResponseWithData(response.body());
                            }
                        }
                    });
                }else{
                    // Type 5 skips the move and only does the source cleanup and the callback.
                    if (pathForUpload.contains("Kamapp")) {
                        File file = new File(pathForUpload);
                        file.delete();
                    }

                    if (response.body() != null && responseUpload != null) {
                        responseUpload.onResponseWithData(response.body());
                    }
                }
            }

            @Override
            public void onCustomFailed(Call<UploadFileResult> call, Response<UploadFileResult> response) {
                super.onCustomFailed(call, response);
                if (responseUpload != null) {
                    // A call cancelled by the client reports onCanceled and any other failure
                    // reports onResponseError. Both pass the local path so the caller can store it
                    // for a retry.
                    if (call.isCanceled()) {
                        responseUpload.onCanceled(pathForUpload);
                    }else{
                        responseUpload.onResponseError(pathForUpload);
                    }
                }
            }

            @Override
            public void onFailure(Call<UploadFileResult> call, Throwable t) {
                super.onFailure(call, t);
                if (responseUpload != null) {
                    if (call.isCanceled()) {
                        responseUpload.onCanceled(pathForUpload);
                    }else{
                        responseUpload.onResponseError(pathForUpload);
                    }
                }
            }

            @Override
            public void onNewToken() {
                // After a token refresh the upload restarts with the same path and callback but no
                // progress listener, so the notification is not re-posted during that attempt.
                uploadFile(uploadingType, pathForUpload, context, null, responseUpload);
            }
        });
    }

    /**
     * Sends the video as part file1 (video/mp4) and its thumbnail as part file2 (image/jpeg) in
     * one call, with no progress reports. The video is always moved to the status folder
     * afterwards, as there is no type switch here.
     */
    public void uploadVideoStatus(String pathForUpload, String thumbPathForUpload, Context context, ResponseUploadMulti responseUpload) {
        File myFile = new File(pathForUpload);
        RequestBody requestFile = RequestBody.create(MediaType.parse("video/mp4"), myFile);

        File thumbFile = new File(thumbPathForUpload);
        RequestBody thumbRequestFile = RequestBody.create(MediaType.parse("image/jpeg"), thumbFile);

        MultipartBody.Part videoBody = MultipartBody.Part.createFormData("file1", myFile.getName(), requestFile);
        // The thumbnail part takes the video's base name plus .jpg, so clip.mp4 gives clip.jpg
        // whatever the thumbnail file is called.
        MultipartBody.Part thumbBody = MultipartBody.Part.createFormData("file2", FilenameUtils.removeExtension(myFile.getName()) + ".jpg", thumbRequestFile);

        List<MultipartBody.Part> parts = new ArrayList<>();
        parts.add(videoBody);
        parts.add(thumbBody);

        RetrofitClient.file().uploadMultipleFiles(parts, NetworkUtils.getHeaders(context)).enqueue(new CustomResponse<UploadMultipleFilesResult>(context, false, false) {
            @Override
            public void onCustomSuccess(Call<UploadMultipleFilesResult> call, Response<UploadMultipleFilesResult> response) {
                super.onCustomSuccess(call, response);
                // Only a reply with two entries is handled, read in upload order: index 0 is the
                // video and index 1 the thumbnail. The thumbnail's file is attached to the video
                // model as its thumb.
                if (response.body().data != null && response.body().data.size() == 2) {
                    FileModel thumbFileModel = response.body().data.get(1);
                    FileModel videoFileModel = response.body().data.get(0);
                    videoFileModel.thumb = thumbFileModel.file;

                    // The video is stored under its own server id; the thumbnail file stays where
                    // it is.
                    String newPath = Utils.getStatusFolderPath() + "/" + videoFileModel.file.id;
                    UtilsFile.moveOrCopyFile(pathForUpload, newPath, true, new Utils.CopyFileListenerAbs() {
                        @Override
                        public void onFinish(String newPath) {
                            super.onFinish(newPath);
                            if (pathForUpload.contains("Kamapp")) {
                                File file = new File(pathForUpload);
                                file.delete();
                            }

                            if (response.body() != null && responseUpload != null) {
                                responseUpload.onResponseWithData(videoFileModel);
                            }
                        }
                        @Override
                        public void onCancel() {
                            super.onCancel();
                            if (pathForUpload.contains("Kamapp")) {
                                File file = new File(pathForUpload);
                                file.delete();
                            }

                            if (response.body() != null && responseUpload != null) {
                                responseUpload.onResponseWithData(videoFileModel);
                            }
                        }
                    });
                }
            }

            @Override
            public void onCustomFailed(Call<UploadMultipleFilesResult> call, Response<UploadMultipleFilesResult> response) {
                super.onCustomFailed(call, response);
                if (responseUpload != null) {
                    if (call.isCanceled()) {
                        responseUpload.onCanceled(pathForUpload);
                    }else{
                        responseUpload.onResponseError(pathForUpload);
                    }
                }
            }

            @Override
            public void onFailure(Call<UploadMultipleFilesResult> call, Throwable t) {
                super.onFailure(call, t);
                if (responseUpload != null) {
                    if (call.isCanceled()) {
                        responseUpload.onCanceled(pathForUpload);
                    }else{
                        responseUpload.onResponseError(pathForUpload);
                    }
                }
            }

            @Override
            public void onNewToken() {
                // A token refresh restarts the whole two-part upload with the same paths and
                // callback.
                uploadVideoStatus(pathForUpload, thumbPathForUpload, context, responseUpload);
            }
        });
    }

    /**
     * Scans the running services for one with this class's name and the foreground flag set. It
     * returns false when the service is not listed or is not in the foreground, and it runs on
     * every upload progress tick.
     */
    public boolean serviceIsRunningInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (getClass().getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pairs a queued placeholder row with its source file; the head bundle is the status being
     * prepared or uploaded.
     */
    private class StatusBundle {
        public StatusBundle(Status placeholderStatus, GalleryFile statusFile) {
            this.placeholderStatus = placeholderStatus;
            this.statusFile = statusFile;
        }

        public Status placeholderStatus;
        public GalleryFile statusFile;
    }




    /**
     * Receives the upload path and the percentage that ProgressRequestBody reports.
     */
    public interface UploadProgress {
        void onProgress(String localPath, int progress);
    }

    /**
     * Result callbacks for uploadFile: the parsed reply after the file has been moved, or the
     * local path on an error or a cancellation.
     */
    public interface ResponseUpload {
        void onResponseWithData(UploadFileResult result);
        void onResponseError(String localPath);
        void onCanceled(String localPath);
    }

    /**
     * The same callbacks for the two-part video upload, where the video's FileModel carries the
     * thumbnail's file as its thumb.
     */
    public interface ResponseUploadMulti {
        void onResponseWithData(FileModel fileModel);
        void onResponseError(String localPath);
        void onCanceled(String localPath);
    }

}
