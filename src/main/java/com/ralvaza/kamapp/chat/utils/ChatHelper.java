/*
 * Sends local files to the file endpoint as multipart requests and reacts to the server's answer
 * through listener interfaces. The caller chooses a numeric type, and resolveContentType maps it
 * to a content type. Depending on the variant, a finished upload copies the file into a local
 * media folder named after the server's file name, shows a progress dialog, or only reports the
 * result. Failures usually copy the file into the temp folder and report that path. The two
 * getFile methods turn a picker Intent into a local path, then either hand that path back or
 * upload it. Most callbacks enqueue the same call again when CustomResponse reports onNewToken or
 * onTryAgain.
 */
package com.ralvaza.kamapp.chat.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.ProgressRequestBody;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.api.retrofit.interfaces.FileRetrofitInterface;
import com.ralvaza.kamapp.dialogs.NotifyDialog;
import com.ralvaza.kamapp.dialogs.UploadFileDialog;
import com.ralvaza.kamapp.models.FileModel;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.UploadFileResult;
import com.ralvaza.kamapp.models.UploadMultipleFilesResult;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.BuildTempFileAsync;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ChatHelper {

    /**
     * Listener for the instance uploads. onResponseError and onCanceled receive a path: in the
     * Message-aware upload it is the temp copy made after a failure, while uploadFileWithDialog
     * passes the original path.
     */
    public interface ResponseUpload{
        void onResponseWithData(UploadFileResult result);
        void onResponseError(String pathOriginal);
        void onCanceled(String filePath);
    }

    /**
     * Listener used only by the static uploads; despite its name, onProgress there receives the
     * number of bytes sent so far, not a percentage.
     */
    public interface ResponseUploadWithProgress{
        void onResponseWithData(UploadFileResult result);
        void onResponseError(String pathOriginal);
        void onProgress(int percentage);
    }

    /**
     * Listener for uploadVideo; onResponseWithData gets the video's FileModel with its thumb
     * already set to the uploaded preview file.
     */
    public interface ResponseUploadMulti{
        void onResponseWithData(FileModel result);
        void onResponseError(String pathOriginal);
        void onCanceled(String filePath);
    }

    public interface UploadProgress{
        void onProgress(int percentage);
    }

    /**
     * Receives the resolved local path only on success; when no file can be resolved, an error
     * dialog is shown instead and onPath is not called.
     */
    public interface PathSelected{
        void onPath(String path);
    }

    /**
     * Passes null original and scaled paths to the dialog-based overload, so that flow deletes no
     * extra files after the upload.
     */
    public void uploadFile(int type, String pathForUpload, Activity activity, ResponseUpload listener){
        uploadFile(type, pathForUpload, null, null, activity, listener);
    }

    /**
     * Passes a null Message, so the call is not registered with UploadFileManager.
     */
    public void uploadFile(int type, String pathForUpload, Activity activity, UploadProgress progressListener, ResponseUpload listener){
        uploadFile(null, type, pathForUpload, activity, progressListener, listener);
    }

    /**
     * Uploads one file without a dialog. On success, the file is copied asynchronously into a
     * folder picked from type and extension, and the listener then gets the response on the UI
     * thread. On an error response or a transport failure, the file is copied into the temp
     * folder, and onCanceled or onResponseError receives that temp path.
     */
    public void uploadFile(Message message, int type, String pathForUpload, Activity activity, UploadProgress progressListener, ResponseUpload listener){
        String contentType = resolveContentType(pathForUpload, type);

        File file = new File(pathForUpload);
        // A missing file only shows a dialog, and only while the activity is alive; the listener
        // is never called, so callers get no callback for this case.
        if(!file.exists()){
            if(activity != null && !activity.isFinishing()){
                NotifyDialog.startInfo(activity, activity.getString(R.string.no_file), activity.getString(R.string.no_such_file));
            }
            return;
        }
        ProgressRequestBody requestFile = new ProgressRequestBody(file, contentType, new ProgressRequestBody.UploadCallbacks() {
            @Override
            public void onProgressUpdate(int percentage, long current) {
                // Progress is optional here; the percentage from ProgressRequestBody is dropped
                // when no listener is given.
                if(progressListener != null){
                    progressListener.onProgress(percentage);
                }
            }
        });

        // The part is sent under the form field "file" with the local file name; the server's
        // answer supplies the name used for the local copy.
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        Call<UploadFileResult> request = RetrofitClient.file().uploadFile(body, NetworkUtils.getHeaders(activity));

        // Storing the Call on the message and registering it under message.roomID keeps the
        // running request reachable through UploadFileManager; a canceled call later shows up as
        // call.isCanceled() in the failure callbacks.
        if(message != null) {
            message.retrofitCall = request;
            UploadFileManager.getInstance().addMessageWithChatId(message, message.roomID);
        }

        request.enqueue(new CustomResponse<UploadFileResult>(activity, false, false){
            @Override
            public void onCustomSuccess(Call<UploadFileResult> call, Response<UploadFileResult> response) {
                super.onCustomSuccess(call, response);

                File moveTo;
                // localFileName keeps only the last path segment of the server name, so the copy
                // always lands directly in the chosen folder.
                String uploadedName = localFileName(response.body().data.file.name);
                // Type is tested before extension, and the branches are checked in order: type 5
                // always goes to the image cache folder. A type 2 upload whose path
                // Utils.isPathImage accepts falls into the image branch before the video test. A
                // type 3 path that matches none of the checks goes to the documents folder.
                if(type == 5){
                    moveTo = new File(Utils.getImageCacheFolderPath()+"/" + uploadedName);
                }else if(type == 4 || Utils.isPathImage(pathForUpload)){
                    moveTo = new File(Utils.getImageFolderPath()+"/" + uploadedName);
                }else if(type == 2 || Utils.isPathVideo(pathForUpload)){
                    moveTo = new File(Utils.getVideoFolderPath()+"/" + uploadedName);
                }else if(type == 1 || Utils.isPathAudio(pathForUpload)){
                    moveTo = new File(Utils.getAudioFolderPath()+"/" + uploadedName);
                }else{
                    moveTo = new File(Utils.getDocumentsFolderPath()+"/" + uploadedName);
                }
                // Effectively final copy so the anonymous copy listener can pass it to
                // galleryAddFile.
                final File finalFile = moveTo;

                // copy the uploaded file into its media folder
                Utils.copyFileAsync(new File(pathForUpload), moveTo, new Utils.CopyFileListenerAbs(){
                    @Override
                    public void onFinish(String path) {
                        super.onFinish(path);

                        // Only types 2 and 4 are announced to the media scanner; an image sent as
                        // type 3 is copied into the image folder but not scanned.
                        if(type == 2 || type == 4){
                            galleryAddFile(activity, finalFile);
                        }

                        // remove old file
                        if(pathForUpload.contains("Kamapp")){
                            // The source is deleted only when its path contains "Kamapp", so files
                            // picked from elsewhere are left where they were.
                            File old = new File(pathForUpload);
                            old.delete();
                        }

                        if(response.body() != null && listener != null){
                            // Posting through runOnUiThread delivers the result on the main
                            // thread, whatever thread the copy listener runs on.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onResponseWithData(response.body());
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancel() {
                        // A canceled local copy is still reported as a successful upload, because
                        // the server has already accepted the file; only the local media copy is
                        // affected.
                        super.onCancel();

                        // remove old file
                        if(pathForUpload.contains("Kamapp")){
                            File old = new File(pathForUpload);
                            old.delete();
                        }

                        if(response.body() != null && listener != null){
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onResponseWithData(response.body());
                                }
                            });
                        }
                    }
                });

            }

            @Override
            public void onCustomFailed(Call<UploadFileResult> call, Response<UploadFileResult> response) {
                super.onCustomFailed(call, response);

                String dirToSaveTempFile = Utils.getTempFolderPath();
                // The temp name is the current time in milliseconds plus the source extension; for
                // example, report.pdf at millis 123456 becomes <temp folder>/123456.pdf.
                String tempPath = dirToSaveTempFile+"/"+System.currentTimeMillis()+"."+Utils.getFileExt(pathForUpload);

                try (FileInputStream fis = new FileInputStream(pathForUpload);
                     FileOutputStream fileOutputStream = new FileOutputStream(tempPath)) {
                    Utils.copyStream(fis, fileOutputStream);
                    // The source is deleted only after copyStream returns. If opening or copying
                    // throws, the source stays, yet the listener is still given tempPath.
                    new File(pathForUpload).delete();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                if(listener != null) {
                    // isCanceled separates a call canceled through the stored Call from a real
                    // server error; both get the same temp-copy handling.
                    if (call.isCanceled()) {
                        listener.onCanceled(tempPath);
                    } else {
                        listener.onResponseError(tempPath);
                    }
                }
            }

            @Override
            public void onFailure(Call<UploadFileResult> call, Throwable t) {
                super.onFailure(call, t);

                String dirToSaveTempFile = Utils.getTempFolderPath();
                // Transport failures go through the same temp-copy steps as error responses, so
                // the listener sees one kind of path in both cases.
                String tempPath = dirToSaveTempFile+"/"+System.currentTimeMillis()+"."+Utils.getFileExt(pathForUpload);

                try (FileInputStream fis = new FileInputStream(pathForUpload);
                     FileOutputStream fileOutputStream = new FileOutputStream(tempPath)) {
                    Utils.copyStream(fis, fileOutputStream);
                    new File(pathForUpload).delete();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                if(listener != null) {
                    if (call.isCanceled()) {
                        listener.onCanceled(tempPath);
                    } else {
                        listener.onResponseError(tempPath);
                    }
                }
            }

            @Override
            public void onNewToken() {
                // The retry goes through the five-argument overload, so the new call has a null
                // Message and is not attached to the original message or to UploadFileManager.
                uploadFile(type, pathForUpload, activity, progressListener, listener);
            }
        });
    }


    /**
     * Picks the type from the extension, checking image, then video, then audio. The fallback,
     * type 3, makes resolveContentType ask Utils.getMimeType.
     */
    public void uploadFileForResend(String path, Activity activity, UploadProgress progressListener, ResponseUpload listener) {
        int type;
        if (Utils.isPathImage(path)) {
            type = 4;
        } else if(Utils.isPathVideo(path)){
            type = 2;
        } else if(Utils.isPathAudio(path)){
            type = 1;
        } else {
            type = 3;
        }

        uploadFile(type, path, activity, progressListener, listener);
    }


    /**
     * Sends the video and its preview in one request, as parts file1 and file2. The code expects
     * back a list of exactly two FileModels in that order. Any other size, or null data, ends the
     * success path silently, with no listener call.
     */
    public void uploadVideo(String videoPath, String previewPath, Context context, ResponseUploadMulti listener) {
        File videoFile = new File(videoPath);
        // Content types here are fixed to video/mp4 and image/jpeg, whatever the actual file
        // extensions are.
        RequestBody videoRequestFile = RequestBody.create(MediaType.parse("video/mp4"), videoFile);
        File previewFile = new File(previewPath);
        RequestBody previewRequestFile = RequestBody.create(MediaType.parse("image/jpeg"), previewFile);
        MultipartBody.Part videoMultiPart = MultipartBody.Part.createFormData("file1", videoFile.getName(), videoRequestFile);
        MultipartBody.Part previewMultiPart = MultipartBody.Part.createFormData("file2", previewFile.getName(), previewRequestFile);
        List<MultipartBody.Part> multipartBodies = new ArrayList<>();
        multipartBodies.add(videoMultiPart);
        multipartBodies.add(previewMultiPart);

        RetrofitClient.file().uploadMultipleFiles(multipartBodies, NetworkUtils.getHeaders(context)).enqueue(new CustomResponse<UploadMultipleFilesResult>(context, false, false) {
            @Override
            public void onCustomSuccess(Call<UploadMultipleFilesResult> call, Response<UploadMultipleFilesResult> response) {
                super.onCustomSuccess(call, response);
                if(response.body().data != null && response.body().data.size() == 2){
                    // Index 1 is read as the preview and index 0 as the video, matching the order
                    // the parts were added.
                    FileModel previewModel = response.body().data.get(1);
                    FileModel videoModel = response.body().data.get(0);
                    videoModel.thumb = previewModel.file;
                    // The destination uses the server's video name under the video folder; for
                    // example, a server name of clips/v1.mp4 gives <video folder>/v1.mp4.
                    String pathForMove = Utils.getVideoFolderPath() + "/" +localFileName(videoModel.file.name);
                    // copy file from temp to needed folder
                    UtilsFile.moveOrCopyFile(videoPath, pathForMove, true, new Utils.CopyFileListenerAbs(){
                        @Override
                        public void onFinish(String path) {
                            super.onFinish(path);
                            // remove old file
                            if(videoPath.contains("Kamapp")){
                                // Same "Kamapp" substring rule as the single-file upload for
                                // removing the source after the move.
                                File old = new File(videoPath);
                                old.delete();
                            }

                            if(response.body() != null && listener != null){
                                // Unlike uploadFile, the listener is called directly from the copy
                                // listener, not posted to the UI thread.
                                listener.onResponseWithData(videoModel);
                            }
                        }

                        @Override
                        public void onCancel() {
                            // A canceled move is still reported as success with the uploaded video
                            // model.
                            super.onCancel();
                            // remove old file
                            if(videoPath.contains("Kamapp")){
                                File old = new File(videoPath);
                                old.delete();
                            }
                            if(response.body() != null && listener != null){
                                listener.onResponseWithData(videoModel);
                            }
                        }
                    });
                }
            }

            @Override
            public void onCustomFailed(Call<UploadMultipleFilesResult> call, Response<UploadMultipleFilesResult> response) {
                super.onCustomFailed(call, response);

                // No temp copy is made here; error and cancel callbacks receive the original
                // videoPath, which is left in place.
                if(listener != null) {
                    if (call.isCanceled()) {
                        listener.onCanceled(videoPath);
                    } else {
                        listener.onResponseError(videoPath);
                    }
                }
            }

            @Override
            public void onFailure(Call<UploadMultipleFilesResult> call, Throwable t) {
                super.onFailure(call, t);
                if(listener != null) {
                    if (call.isCanceled()) {
                        listener.onCanceled(videoPath);
                    } else {
                        listener.onResponseError(videoPath);
                    }
                }
            }

            @Override
            public void onNewToken() {
                // Restarts the whole two-part upload with the same paths after the token refresh.
                uploadVideo(videoPath, previewPath, context, listener);
            }
        });
    }

    /**
     * Resolves a picker result into a local path. Content URIs on KitKat and later are copied into
     * a temp file by BuildTempFileAsync, and the result arrives later. Older versions read the
     * DATA column directly, and file URIs are used as they are. Schemes other than "content" and
     * "file" produce no callback and no dialog.
     */
    public void getFile(Intent data, Activity activity, PathSelected listener){
        String fileName = null;
        Uri uri = data.getData();

        if(uri == null){
            // A result with no URI is treated as a missing file, which shows the file_not_found
            // dialog.
            onFileSelected(Activity.RESULT_CANCELED, null, null, activity, listener);
            return;
        }

        if (uri.getScheme().equals("content")) {
            final String[] projection;
            // From KitKat on, only the display name is queried, because the path comes from the
            // temp copy rather than the DATA column.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                projection = new String[]{
                        OpenableColumns.DISPLAY_NAME};
            } else {
                projection = new String[]{
                        MediaStore.Files.FileColumns.DATA,
                        OpenableColumns.DISPLAY_NAME};
            }

            ContentResolver contentResolver = activity.getContentResolver();
            Cursor cursor = contentResolver.query(uri, projection, null, null, null);
            // A missing or empty cursor is reported as a file that was not found.
            if(cursor == null || !cursor.moveToFirst()){
                if(cursor != null){
                    cursor.close();
                }
                onFileSelected(Activity.RESULT_CANCELED, null, null, activity, listener);
                return;
            }
            // getColumnIndex gives -1 for a column not in the projection; dataColumn is read only
            // on the pre-KitKat branch, where DATA was requested.
            int dataColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            int columnForName = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

            // The display name becomes the temp file's name and must be non-empty for the
            // synchronous success path.
            fileName = cursor.getString(columnForName);
            String filePath = "";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    BuildTempFileAsync.OnTempFileCreatedListener fileCreatedListener = new BuildTempFileAsync.OnTempFileCreatedListener() {
                        @Override
                        public void onTempFileCreated(String filePath, String fileName) {
                            // An empty temp path from BuildTempFileAsync counts as a failed
                            // selection and leads to the error dialog.
                            if(TextUtils.isEmpty(filePath)){
                                onFileSelected(Activity.RESULT_CANCELED, null, null, activity, listener);
                            } else {
                                onFileSelected(Activity.RESULT_OK, fileName, filePath, activity, listener);
                            }
                        }
                    };
                    // The cursor is closed and the method returns at once; the outcome reaches the
                    // listener only through onTempFileCreated.
                    new BuildTempFileAsync(activity, fileName, fileCreatedListener).execute(activity.getContentResolver().openInputStream(uri));
                    cursor.close();
                    return;

                } catch (FileNotFoundException e) {
                    // When openInputStream fails, filePath stays "" and execution falls through,
                    // so the empty-path check below reports a missing file.
                    e.printStackTrace();
                }
            } else {
                filePath = cursor.getString(dataColumn);
            }
            cursor.close();

            // Both name and path must be non-empty; for example, a row with a display name but an
            // empty DATA value leads to the error dialog.
            if(TextUtils.isEmpty(fileName) || TextUtils.isEmpty(filePath)){
                onFileSelected(Activity.RESULT_CANCELED, null, null, activity, listener);
            } else {
                onFileSelected(Activity.RESULT_OK, fileName, filePath, activity, listener);
            }
        } else if (uri.getScheme().equals("file")) {
            String path = uri.toString();
            // URI.create keeps the file URI's percent-encoding, and new File(URI) decodes it into
            // a plain filesystem path.
            File file = new File(URI.create(path));
            fileName = file.getName();
            String filePath = file.getAbsolutePath();

            if(TextUtils.isEmpty(fileName) || TextUtils.isEmpty(filePath)){
                onFileSelected(Activity.RESULT_CANCELED, null, null, activity, listener);
            } else {
                onFileSelected(Activity.RESULT_OK, fileName, filePath, activity, listener);
            }
        }
    }

    /**
     * fileName is not used here; only filePath reaches the listener. Every non-OK result shows the
     * file_not_found message through error code 3.
     */
    private void onFileSelected(int resultCode, String fileName, String filePath, Activity activity, PathSelected listener) {
        if (resultCode == Activity.RESULT_OK) {
            listener.onPath(filePath);
        } else {
            showUploadErrorDialog(3, activity);
        }
    }


    /**
     * Dialog-based upload. The progress dialog's maximum is the request length in bytes, and its
     * current value is the byte count sent. On success, the file is copied into the image folder
     * whatever the type, and pathOriginal and pathScaled are deleted. On an error response, an
     * error dialog appears, a temp copy is made and its path is reported. A transport failure only
     * closes the dialog and calls no listener.
     */
    public void uploadFile(int type, String pathForUpload, String pathOriginal, String pathScaled, Activity activity, ResponseUpload listener){
        final UploadFileDialog dialog = UploadFileDialog.startDialog(activity);

        String contentType = resolveContentType(pathForUpload, type);

        File file = new File(pathForUpload);
        ProgressRequestBody requestFile = new ProgressRequestBody(file, contentType, new ProgressRequestBody.UploadCallbacks() {
            @Override
            public void onProgressUpdate(int percentage, long current) {
                dialog.setCurrent((int) current);
            }
        });
        // Max and current are both byte counts cast to int, so the dialog's fraction matches the
        // bytes sent.
        dialog.setMax((int) requestFile.contentLength());
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

        RetrofitClient.file().uploadFile(body, NetworkUtils.getHeaders(activity)).enqueue(new CustomResponse<UploadFileResult>(activity, true, true){
            @Override
            public void onCustomSuccess(Call<UploadFileResult> call, Response<UploadFileResult> response) {
                super.onCustomSuccess(call, response);
                // The dialog is dismissed before the synchronous copy, so the copy runs with no
                // dialog showing.
                dialog.dismiss();

                // copy file to the image folder
                File moveTo = new File(Utils.getImageFolderPath()+"/" + localFileName(response.body().data.file.name));
                // The copy runs on the callback thread before the listener is called, so the image
                // folder already holds the file when onResponseWithData runs.
                try {
                    FileInputStream fis = new FileInputStream(pathForUpload);
                    FileOutputStream fileOutputStream = new FileOutputStream(moveTo);
                    Utils.copyStream(fis, fileOutputStream);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }

                // delete files
                if(pathOriginal != null){
                    // Only the original and scaled paths are deleted; pathForUpload itself is kept
                    // unless it equals one of them.
                    new File(pathOriginal).delete();
                }

                if(pathScaled != null){
                    new File(pathScaled).delete();
                }

                if(response.body() != null && listener != null){
                    listener.onResponseWithData(response.body());
                }
            }

            @Override
            public void onCustomFailed(Call<UploadFileResult> call, Response<UploadFileResult> response) {
                super.onCustomFailed(call, response);
                dialog.dismiss();
                // Code 2 shows the generic unknown-error message before the temp copy is made.
                showUploadErrorDialog(2, activity);

                // copy the file to the temp folder
                String dirToSaveTempFile = Utils.getTempFolderPath();
                // Same millisecond naming as the Message-aware upload; the source keeps its
                // extension in the temp copy.
                String tempPath = dirToSaveTempFile+"/"+ System.currentTimeMillis()+"."+Utils.getFileExt(pathForUpload);

                try {
                    FileInputStream fis = new FileInputStream(pathForUpload);
                    FileOutputStream fileOutputStream = new FileOutputStream(tempPath);
                    Utils.copyStream(fis, fileOutputStream);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }

                // delete files
                if(pathOriginal != null){
                    new File(pathOriginal).delete();
                }

                if(pathScaled != null){
                    new File(pathScaled).delete();
                }

                if(listener != null) {
                    // The listener gets the temp path, which outlives the deletion of the original
                    // and scaled files above.
                    listener.onResponseError(tempPath);
                }
            }

            @Override
            public void onFailure(Call<UploadFileResult> call, Throwable t) {
                super.onFailure(call, t);
                // Only the dialog is closed here; the listener gets no failure callback for
                // transport errors in this flow.
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
            }

            @Override
            public void onTryAgain(Call<UploadFileResult> call, Response<UploadFileResult> response) {
                super.onTryAgain(call, response);
                // A retry opens a new dialog and repeats the whole upload with the same paths.
                uploadFile(type, pathForUpload, pathOriginal, pathScaled, activity, listener);
            }

            @Override
            public void onNewToken() {
                uploadFile(type, pathForUpload, pathOriginal, pathScaled, activity, listener);
            }
        });
    }

    /**
     * Same selection flow as the PathSelected variant. A selected file is uploaded as type 3.
     */
    public void getFile(Intent data, Activity activity, ResponseUpload listener){
        String fileName = null;
        Uri uri = data.getData();

        if(uri == null){
            onFileSelected(Activity.RESULT_CANCELED, null, null, activity, listener);
            return;
        }

        if (uri.getScheme().equals("content")) {
            final String[] projection;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                projection = new String[]{
                        OpenableColumns.DISPLAY_NAME};
            } else {
                projection = new String[]{
                        MediaStore.Files.FileColumns.DATA,
                        OpenableColumns.DISPLAY_NAME};
            }

            ContentResolver contentResolver = activity.getContentResolver();
            Cursor cursor = contentResolver.query(uri, projection, null, null, null);
            // Moves to the single row for the picked item before any column is read.
            cursor.moveToFirst();
            int dataColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            int columnForName = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

            fileName = cursor.getString(columnForName);
            String filePath = "";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    BuildTempFileAsync.OnTempFileCreatedListener fileCreatedListener = new BuildTempFileAsync.OnTempFileCreatedListener() {
                        @Override
                        public void onTempFileCreated(String filePath, String fileName) {
                            if(TextUtils.isEmpty(filePath)){
                                onFileSelected(Activity.RESULT_CANCELED, null, null, activity, listener);
                            } else {
                                onFileSelected(Activity.RESULT_OK, fileName, filePath, activity, listener);
                            }
                        }
                    };
                    // As in the PathSelected variant, the upload starts only after the temp copy
                    // exists, from within onTempFileCreated.
                    new BuildTempFileAsync(activity, fileName, fileCreatedListener).execute(activity.getContentResolver().openInputStream(uri));
                    cursor.close();
                    return;

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                filePath = cursor.getString(dataColumn);
            }
            cursor.close();

            if(TextUtils.isEmpty(fileName) || TextUtils.isEmpty(filePath)){
                onFileSelected(Activity.RESULT_CANCELED, null, null, activity, listener);
            } else {
                onFileSelected(Activity.RESULT_OK, fileName, filePath, activity, listener);
            }
        } else if (uri.getScheme().equals("file")) {
            String path = uri.toString();
            File file = new File(URI.create(path));
            fileName = file.getName();
            String filePath = file.getAbsolutePath();

            if(TextUtils.isEmpty(fileName) || TextUtils.isEmpty(filePath)){
                onFileSelected(Activity.RESULT_CANCELED, null, null, activity, listener);
            } else {
                onFileSelected(Activity.RESULT_OK, fileName, filePath, activity, listener);
            }
        }
    }

    /**
     * A successful selection is uploaded as type 3 through the four-argument overload, so it runs
     * the dialog flow with no extra files to delete, and the copy lands in the image folder.
     */
    private void onFileSelected(int resultCode, String fileName, String filePath, Activity activity, ResponseUpload listener) {
        if (resultCode == Activity.RESULT_OK) {
            uploadFile(3, filePath, activity, listener);
        } else {
            showUploadErrorDialog(3, activity);
        }
    }

    /**
     * Chooses the MIME type from the extension alone, with no type parameter. The success path
     * only reports the response; it makes no local copy and deletes no file. Error responses
     * report the original path back.
     */
    public void uploadFileWithDialog(String pathForUpload, Activity activity, ResponseUpload listener){
        String mimeType;
        if(Utils.isPathImage(pathForUpload)){
            // Inside the image branch, .png, .heif and .heic get their own types and every other
            // image extension gets image/jpeg; for example, photo.webp gives image/jpeg if
            // Utils.isPathImage accepts it.
            if(pathForUpload.endsWith(".png")){
                mimeType = "image/png";
            } else if(pathForUpload.endsWith(".heif")){
                mimeType = "image/heif";
            } else if(pathForUpload.endsWith(".heic")){
                mimeType = "image/heic";
            } else {
                mimeType = "image/jpeg";
            }
        } else if(Utils.isPathVideo(pathForUpload)){
            mimeType = "video/mp4";
        } else if(Utils.isPathAudio(pathForUpload)){
            mimeType = "audio/wav";
        } else {
            mimeType = Utils.getMimeType(pathForUpload);
            // An empty result from Utils.getMimeType falls back to application/octet-stream, so
            // the request always carries a content type.
            if(TextUtils.isEmpty(mimeType)){
                mimeType = "application/octet-stream";
            }
        }

        final UploadFileDialog dialog = UploadFileDialog.startDialog(activity);

        File file = new File(pathForUpload);
        ProgressRequestBody requestFile = new ProgressRequestBody(file, mimeType, new ProgressRequestBody.UploadCallbacks() {
            @Override
            public void onProgressUpdate(int percentage, long current) {
                dialog.setCurrent((int) current);
            }
        });
        // The dialog is sized in bytes, matching the byte counts passed to setCurrent.
        dialog.setMax((int) requestFile.contentLength());
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

        RetrofitClient.file().uploadFile(body, NetworkUtils.getHeaders(activity)).enqueue(new CustomResponse<UploadFileResult>(activity, true, true){
            @Override
            public void onCustomSuccess(Call<UploadFileResult> call, Response<UploadFileResult> response) {
                super.onCustomSuccess(call, response);
                dialog.dismiss();

                if(response.body() != null && listener != null){
                    listener.onResponseWithData(response.body());
                }
            }

            @Override
            public void onCustomFailed(Call<UploadFileResult> call, Response<UploadFileResult> response) {
                super.onCustomFailed(call, response);
                dialog.dismiss();
                if(listener != null) {
                    listener.onResponseError(pathForUpload);
                }
            }

            @Override
            public void onFailure(Call<UploadFileResult> call, Throwable t) {
                super.onFailure(call, t);
                // As in the other dialog flow, a transport failure only closes the dialog and
                // calls no listener.
                dialog.dismiss();
            }

            @Override
            public void onTryAgain(Call<UploadFileResult> call, Response<UploadFileResult> response) {
                super.onTryAgain(call, response);
                uploadFileWithDialog(pathForUpload, activity, listener);
            }

            @Override
            public void onNewToken() {
                uploadFileWithDialog(pathForUpload, activity, listener);
            }
        });
    }

    /**
     * Static entry that turns the numeric type into a content type through resolveContentType
     * before delegating.
     */
    public static void uploadFile(String pathForUpload, int type, ResponseUploadWithProgress listener, Context context){
        String contentType = resolveContentType(pathForUpload, type);

        uploadFile(pathForUpload, contentType, listener, context);
    }

    /**
     * Static upload that needs only a Context. It builds a new Retrofit client on every call, with
     * the base URL from UserSingleton, and reports success or failure to the listener with the
     * original path.
     */
    public static void uploadFile(String pathForUpload, String contentType, ResponseUploadWithProgress listener, Context context){

        File file = new File(pathForUpload);
        ProgressRequestBody requestFile = new ProgressRequestBody(file, contentType, new ProgressRequestBody.UploadCallbacks() {
            @Override
            public void onProgressUpdate(int percentage, long current) {
                // current is the byte count, not the percentage, so listeners receive bytes sent.
                listener.onProgress((int) current);
            }
        });
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

        // Retrofit tries converters in the order they are added; the scalars converter handles
        // only strings and primitives, so UploadFileResult is parsed by Gson.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(UserSingleton.getInstance().getBaseUrl())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        FileRetrofitInterface client = retrofit.create(FileRetrofitInterface.class);
        client.uploadFile(body, NetworkUtils.getHeaders(context)).enqueue(new CustomResponse<UploadFileResult>(context, true, true){
            @Override
            public void onCustomSuccess(Call<UploadFileResult> call, Response<UploadFileResult> response) {
                super.onCustomSuccess(call, response);
                if(response.body() != null && listener != null){
                    listener.onResponseWithData(response.body());
                }
            }

            @Override
            public void onCustomFailed(Call<UploadFileResult> call, Response<UploadFileResult> response) {
                super.onCustomFailed(call, response);
                if(listener != null) {
                    listener.onResponseError(pathForUpload);
                }
            }

            @Override
            public void onFailure(Call<UploadFileResult> call, Throwable t) {
                super.onFailure(call, t);
                // Unlike the instance dialog flows, transport failures here also reach the
                // listener, with the original path, since no temp copy is made.
                if(listener != null) {
                    listener.onResponseError(pathForUpload);
                }
            }

            @Override
            public void onTryAgain(Call<UploadFileResult> call, Response<UploadFileResult> response) {
                super.onTryAgain(call, response);
                // Retries reuse the resolved content type, so the type-to-MIME mapping is not
                // repeated.
                uploadFile(pathForUpload, contentType, listener, context);
            }

            @Override
            public void onNewToken() {
                uploadFile(pathForUpload, contentType, listener, context);
            }
        });
    }

    /**
     * Maps a code to a message: 3 gives file_not_found, 1 gives no_internet_connection, and 2 or
     * any other value gives error_unknown. Callers in this class pass only 2 and 3.
     */
    private static void showUploadErrorDialog(int type, Activity activity){
        String message = activity.getResources().getString(R.string.error_unknown);
        if(type == 3){
            message = activity.getResources().getString(R.string.file_not_found);
        } else if(type == 1){
            message = activity.getResources().getString(R.string.no_internet_connection);
        } else if(type == 2){
            message = activity.getResources().getString(R.string.error_unknown);
        }
        NotifyDialog.startInfo(activity, activity.getString(R.string.error), message);
    }

    /**
     * Broadcasts a media-scan request for the file's file URI, so the system media index can pick
     * up the new copy.
     */
    private void galleryAddFile(Context context, File file) {
        Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Turns backslashes into slashes, then keeps the last segment. For example, "a\\b/c.jpg"
     * becomes "c.jpg". An empty name, "." or ".." gets a "_" prefix, giving "_", "_." or "_..", so
     * the result never names the folder or its parent.
     */
    private static String localFileName(String name) {
        String base = new File(name.replace('\\', '/')).getName();
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            return "_" + base;
        }
        return base;
    }

    /**
     * Types 4 and 5 pick an image type from the extension, 2 gives video/mp4, 1 gives audio/wav,
     * and 3 asks Utils.getMimeType. Any other type, or an empty lookup, keeps
     * application/octet-stream. For example, type 5 with a.heif gives image/heif, and type 4 with
     * a.gif gives image/jpeg.
     */
    private static String resolveContentType(String path, int type) {
        String contentType = "application/octet-stream";
        if (type == 4 || type == 5) {
            if (path.endsWith(".png")) {
                contentType = "image/png";
            } else if(path.endsWith(".heif")){
                contentType = "image/heif";
            } else if(path.endsWith(".heic")){
                contentType = "image/heic";
            } else {
                contentType = "image/jpeg";
            }
        } else if (type == 2) {
            contentType = "video/mp4";
        }  else if (type == 1) {
            contentType = "audio/wav";
        } else if (type == 3){
            String mime = Utils.getMimeType(path);
            if (!TextUtils.isEmpty(mime)) {
                contentType = mime;
            }
        }
        return contentType;
    }
}
