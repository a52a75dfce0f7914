/*
 * Shows the avatar of a user or of a room full screen and lets the owner replace it or anyone
 * share it. A static start method passes the model as a "USER" or "ROOM" extra. From it, onCreate
 * resolves the image URL, the title and whether editing is allowed, then adds a preview fragment
 * and rebuilds the menu. Edit opens a gallery-or-camera dialog. The picked file path comes back
 * through onActivityResult, where a room image is uploaded through Retrofit with a progress dialog
 * and a user's image goes to UtilsUserApis. Share loads the image as a file through Glide and
 * hands it to other apps through a FileProvider URI.
 */
package com.ralvaza.kamapp.chat.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.api.retrofit.UploadFileHelper;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.dialogs.CustomDialog;
import com.ralvaza.kamapp.dialogs.UploadFileDialog;
import com.ralvaza.kamapp.gallery.GalleryActivity;
import com.ralvaza.kamapp.gallery.fragments.FragmentPreviewImage;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.models.RoomDataModel;
import com.ralvaza.kamapp.models.RoomModel;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsUserApis;

import java.io.File;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class AvatarPreviewActivity extends BaseActivity {
    /**
     * At most one of userModel and roomModel is set from the intent. imagePath holds the local
     * file last picked and takes priority over imageUrl when sharing.
     */
    private UserModel userModel;
    private RoomModel roomModel;
    private String imageUrl;
    private String imagePath;

    private boolean canEdit;

    /**
     * Each starter puts in only one model extra. onCreate checks "USER" before "ROOM".
     */
    public static void start(Activity activity, UserModel userModel) {
        Intent intent = new Intent(activity, AvatarPreviewActivity.class);
        intent.putExtra("USER", userModel);
        activity.startActivity(intent);
    }

    public static void start(Activity activity, RoomModel roomModel) {
        Intent intent = new Intent(activity, AvatarPreviewActivity.class);
        intent.putExtra("ROOM", roomModel);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_preview);

        final Toolbar toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        userModel = getIntent().getParcelableExtra("USER");
        roomModel = getIntent().getParcelableExtra("ROOM");

        // If both models are missing, imageUrl stays null, so no preview fragment is added and
        // Share returns early.
        imageUrl = null;

        if(userModel != null) {
            // A picture name already known on the server is preferred. Otherwise the URL is
            // derived from the model itself.
            if(userModel.avatar != null && userModel.avatar.picture != null && userModel.avatar.picture.nameOnServer != null) {
                imageUrl = Utils.getAvatarUrl(userModel.avatar.picture.nameOnServer);
            }
            else {
                imageUrl = Utils.getAvatarUrl(userModel);
            }

            // Editing is offered only when the shown user is the signed-in user, or when that user
            // owns the room.
            canEdit = UserSingleton.userIsMe(userModel);
            getSupportActionBar().setTitle(userModel.name);
        }
        else if(roomModel != null) {
            // Unlike the user branch, nameOnServer is not checked for null here.
            if(roomModel.avatar != null && roomModel.avatar.picture != null) {
                imageUrl = Utils.getRoomUrl(roomModel.avatar.picture.nameOnServer);
            }
            else {
                imageUrl = Utils.getRoomUrl(roomModel);
            }

            canEdit = UserSingleton.userIsMe(roomModel.owner);
            getSupportActionBar().setTitle(roomModel.name);
        }

        if(imageUrl != null) {
            setSingleImagePreviewFragment();
        }
    }

    private void setSingleImagePreviewFragment() {
        FragmentPreviewImage previewImage = FragmentPreviewImage.newInstance(imageUrl, null);
        getSupportFragmentManager().beginTransaction().add(R.id.flPreviewContent, previewImage).commit();

        // The menu is rebuilt so that onCreateOptionsMenu reads the canEdit value set in onCreate.
        this.invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_avatar_preview, menu);

        menu.findItem(R.id.menuEdit).setVisible(canEdit);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menuEdit:
                onMenuEdit();

                return true;
            case R.id.menuShare:
                onMenuShare();

                return true;
            case android.R.id.home:
                onBackPressed();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onMenuEdit() {
        showCameraGalleryDialog();
    }

    private void showCameraGalleryDialog() {
        final CustomDialog dialog = CustomDialog.startDialog(getActivity(), getString(R.string.choose_gallery_or_camera));

        dialog.addTextAndClickListener(true, getString(R.string.gallery), ContextCompat.getColor(getActivity(), R.color.best_gray), new CustomDialog.OnItemClickedListener() {
            @Override
            public void onClicked(Dialog dialog) {
                // Request code 1 marks a gallery pick and 2 a camera capture. onActivityResult
                // tells the results apart by these codes.
                GalleryActivity.startSingleImageGalleryActivity(AvatarPreviewActivity.this.getActivity(), false, 1);
            }
        });

        dialog.addTextAndClickListener(true, getString(R.string.camera), ContextCompat.getColor(getActivity(), R.color.best_gray), new CustomDialog.OnItemClickedListener() {
            @Override
            public void onClicked(Dialog dialog) {
                GalleryActivity.startPhotoRecord(AvatarPreviewActivity.this.getActivity(), false, 2);
            }
        });

        // Cancel has no listener and only closes the dialog.
        dialog.addTextAndClickListener(false, getString(R.string.cancel), ContextCompat.getColor(getActivity(), R.color.red_color), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 3 is expected to carry the single photo path under "PATH_OF_PHOTO_INTENT".
        if(requestCode == 3) {
            if(resultCode == RESULT_OK) {
                if(data != null && data.hasExtra("PATH_OF_PHOTO_INTENT")) {
                    // The result is forwarded to the preview fragment in the content frame so it
                    // can react to the new picture. This assumes the fragment was added, which
                    // happens only when imageUrl was resolved.
                    getSupportFragmentManager().findFragmentById(R.id.flPreviewContent).onActivityResult(requestCode, resultCode, data);

                    imagePath = data.getStringExtra("PATH_OF_PHOTO_INTENT");

                    // A room's picture is uploaded with the room's name, description and id, the
                    // user's own with the user's name and description.
                    if (roomModel != null) uploadImage(roomModel.name, roomModel.description); else UtilsUserApis.updateAvatar(getActivity(), imagePath);
                }
            }
        }
        else if(requestCode == 1) {
            if(resultCode == RESULT_OK) {
                // A gallery result carries a list of files. It is acted on only when exactly one
                // file was chosen; any other count is ignored.
                if(data != null && data.hasExtra("selectedMedia")) {
                    ArrayList<GalleryFile> galleryFiles = data.getParcelableArrayListExtra("selectedMedia");

                    if(galleryFiles != null && galleryFiles.size() == 1) {
                        imagePath = galleryFiles.get(0).path;

                        if (roomModel != null) uploadImage(roomModel.name, roomModel.description); else UtilsUserApis.updateAvatar(getActivity(), imagePath);

                        getSupportFragmentManager().findFragmentById(R.id.flPreviewContent).onActivityResult(requestCode, resultCode, data);
                    }
                }
            }
        }
        else if(requestCode == 2) {
            if(resultCode == RESULT_OK) {
                // A camera result uses the "PATHS_TO_UPLOAD" key but goes through the same
                // single-file rule as the gallery branch.
                if(data != null && data.hasExtra("PATHS_TO_UPLOAD")) {
                    ArrayList<GalleryFile> galleryFiles = data.getParcelableArrayListExtra("PATHS_TO_UPLOAD");

                    if(galleryFiles != null && galleryFiles.size() == 1) {
                        imagePath = galleryFiles.get(0).path;

                        if (roomModel != null) uploadImage(roomModel.name, roomModel.description); else UtilsUserApis.updateAvatar(getActivity(), imagePath);

                        getSupportFragmentManager().findFragmentById(R.id.flPreviewContent).onActivityResult(requestCode, resultCode, data);
                    }
                }
            }
        }
    }

    /**
     * Sends the picked image, the room's name, description and _id, and the auth headers to the
     * room update endpoint. The upload reports byte progress to the dialog as it goes.
     */
    private void uploadImage(final String roomName, final String roomDescription) {
        final UploadFileDialog dialog = UploadFileDialog.startDialog(getActivity());
        // The progress maximum is the file size in bytes, cast to int.
        dialog.setMax((int) new File(imagePath).length());

        RetrofitClient.file().updateRoomApi(UploadFileHelper.getMultipart(imagePath, "image/jpeg", new UploadFileHelper.UploadProgressListener() {
            @Override
            public void onProgress(int current) {
                dialog.setCurrent(current);
            }

            @Override
            public void fileFinish() {
                // The dialog is switched to its uploaded state only while its progress bar is
                // still showing.
                if(dialog.progressPb.getVisibility() != View.INVISIBLE) {
                    dialog.fileUploaded();
                }
            }
        }), roomName, roomDescription, roomModel._id, NetworkUtils.getHeaders(getActivity()))
                .enqueue(new CustomResponse<RoomDataModel>(getActivity(), true, true) {
                    @Override
                    public void onCustomSuccess(Call<RoomDataModel> call, Response<RoomDataModel> response) {
                        super.onCustomSuccess(call, response);

                        dialog.dismiss();

                        // On success, a local broadcast carries the room and the new local image
                        // path, so registered screens can refresh without a new download.
                        Intent intent = new Intent("UPDATE_ROOM_NOTIFICATION");
                        intent.putExtra("ROOM", AvatarPreviewActivity.this.roomModel);
                        intent.putExtra("IMAGE", AvatarPreviewActivity.this.imagePath);
                        LocalBroadcastManager.getInstance(AvatarPreviewActivity.this.getActivity()).sendBroadcast(intent);
                    }

                    @Override
                    public void onCustomFailed(Call<RoomDataModel> call, Response<RoomDataModel> response) {
                        super.onCustomFailed(call, response);

                        dialog.dismiss();
                    }

                    @Override
                    public void onNewToken() {
                        // Each retry, after a refreshed token or a try-again, runs the whole
                        // upload again. That opens a new progress dialog and rebuilds the
                        // multipart body from the current imagePath.
                        AvatarPreviewActivity.this.uploadImage(roomName, roomDescription);
                    }

                    @Override
                    public void onTryAgain(Call<RoomDataModel> call, Response<RoomDataModel> response) {
                        super.onTryAgain(call, response);

                        AvatarPreviewActivity.this.uploadImage(roomName, roomDescription);
                    }
                });
    }

    private void onMenuShare() {
        if (TextUtils.isEmpty(imageUrl))
            return;
        // The shown picture's file: the one picked here, or the download in Glide's cache.
        Glide.with(this).asFile().load(imagePath != null ? imagePath : imageUrl).into(new CustomTarget<File>() {
            @Override
            public void onResourceReady(@NonNull File file, @Nullable Transition<? super File> transition) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("image/*");
                // The URI is built with the app's "<package>.provider" authority, which must match
                // the FileProvider declared for the app.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getPackageName() + ".provider", file));
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }
}
