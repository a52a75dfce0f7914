/*
 * Members arrive as the "MEMBERS" extra written by start and read in onCreate, which shows their
 * count and names. The photo dialog opens the gallery or the camera with request codes 1 and 2,
 * and onActivityResult keeps the one picked path in imagePath. The button calls createGroup, which
 * checks the name and then either sends the request at once or first compresses the photo,
 * depending on imagePath. Both requests share roomResponse. Its success opens the chat and closes
 * this screen, while a retry or a fresh token runs createGroup again from the start.
 */
package com.ralvaza.kamapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.api.retrofit.UploadFileHelper;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.dialogs.BasicDialog;
import com.ralvaza.kamapp.dialogs.CustomDialog;
import com.ralvaza.kamapp.gallery.GalleryActivity;
import com.ralvaza.kamapp.gallery.ImageEditHelper;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.models.RoomDataModel;
import com.ralvaza.kamapp.models.RoomModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Last step of a new group: its name and an optional photo, then api/v2/room/new with the picked
 * members (with the photo as the file part when one was chosen), and into the new group's chat.
 */
public class NewGroupActivity extends BaseActivity {

    private ArrayList<ContactModel> members;
    private EditText etGroupName;
    private ImageView ivGroupAvatar;
    private ProgressBar pbGroupAvatar;
    private String imagePath;

    /**
     * The extra key must match the one read back in onCreate.
     */
    public static void start(Activity activity, ArrayList<ContactModel> members) {
        Intent intent = new Intent(activity, NewGroupActivity.class);
        intent.putParcelableArrayListExtra("MEMBERS", members);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_group);
        Toolbar toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.new_group_title);

        members = getIntent().getParcelableArrayListExtra("MEMBERS");
        // A missing extra gives an empty list, so the screen shows zero participants and
        // membersJson sends "[]".
        if (members == null) members = new ArrayList<>();

        etGroupName = findViewById(R.id.etGroupName);
        ivGroupAvatar = findViewById(R.id.ivGroupAvatar);
        pbGroupAvatar = findViewById(R.id.pbGroupAvatar);
        // The avatar and its label open the same dialog, so either one sets the photo.
        ivGroupAvatar.setOnClickListener(v -> openPhotoDialog());
        findViewById(R.id.labelAddPhoto).setOnClickListener(v -> openPhotoDialog());

        TextView tvGroupMembers = findViewById(R.id.tvGroupMembers);
        // A separator goes only between names. For example, members Ann, Bob and Cy give a count
        // of 3 and then "Ann, Bob, Cy" on the next line.
        StringBuilder names = new StringBuilder();
        for (ContactModel member : members) {
            if (names.length() > 0) names.append(", ");
            names.append(member.displayName);
        }
        tvGroupMembers.setText(String.format(getString(R.string.no_of_participants), String.valueOf(members.size())) + "\n" + names);

        FloatingActionButton fabCreateGroup = findViewById(R.id.fabCreateGroup);
        fabCreateGroup.setOnClickListener(v -> createGroup());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Request codes 1 (gallery) and 2 (camera) match the branches in onActivityResult.
     */
    private void openPhotoDialog() {
        CustomDialog customDialog = CustomDialog.startDialog(getActivity(), getString(R.string.choose_gallery_or_camera));
        customDialog.addTextAndClickListener(true, getString(R.string.gallery),
                ContextCompat.getColor(getActivity(), R.color.best_gray), new CustomDialog.OnItemClickedListener() {
                    @Override
                    public void onClicked(Dialog dialog) {
                        GalleryActivity.startSingleImageGalleryActivity(getActivity(), false, 1);
                    }
                });
        customDialog.addTextAndClickListener(true, getString(R.string.camera),
                ContextCompat.getColor(getActivity(), R.color.best_gray), new CustomDialog.OnItemClickedListener() {
                    @Override
                    public void onClicked(Dialog dialog) {
                        GalleryActivity.startPhotoRecord(getActivity(), false, 2);
                    }
                });
        customDialog.addTextAndClickListener(false, getString(R.string.cancel),
                ContextCompat.getColor(getActivity(), R.color.red_color), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result leaves imagePath and the preview as they were.
        if (resultCode != RESULT_OK || data == null) return;
        // The gallery returns "selectedMedia", the camera "PATHS_TO_UPLOAD"; one picture only.
        String key = requestCode == 1 ? "selectedMedia" : requestCode == 2 ? "PATHS_TO_UPLOAD" : null;
        if (key == null || !data.hasExtra(key)) return;
        ArrayList<GalleryFile> paths = data.getParcelableArrayListExtra(key);
        // Only a single returned file is taken. An empty list or several files leave the earlier
        // choice in place.
        if (paths != null && paths.size() == 1) {
            imagePath = paths.get(0).path;
            // The preview shows the picked file itself; compression happens only when the group is
            // created.
            ivGroupAvatar.setImageURI(android.net.Uri.fromFile(new File(imagePath)));
        }
    }

    /**
     * The users part is a JSON array of the members' server ids, e.g. ["id1","id2"].
     */
    static String membersJson(List<ContactModel> members) {
        List<String> ids = new ArrayList<>();
        for (ContactModel member : members) {
            // Members without a server user or without an id are skipped. So of three picked
            // contacts, if one has no id, two ids are sent.
            if (member.userFromServer != null && member.userFromServer._id != null) {
                ids.add(member.userFromServer._id);
            }
        }
        return new Gson().toJson(ids);
    }

    private void createGroup() {
        final String name = etGroupName.getText().toString().trim();
        // The name is trimmed first, so a name of only spaces counts as empty and no request is
        // made.
        if (TextUtils.isEmpty(name)) {
            BasicDialog.startOneButtonDialog(getActivity(), getString(R.string.error), getString(R.string.group_name_cant_be_empty));
            return;
        }
        // With no photo the request goes out at once, and the progress dialog stays up until
        // roomResponse hides it.
        if (TextUtils.isEmpty(imagePath)) {
            showProgress();
            RetrofitClient.room().createNewRoom(name, false, membersJson(members), NetworkUtils.getHeaders(getActivity()))
                    .enqueue(roomResponse(name));
        } else {
            // The avatar spinner covers the compression; the progress dialog starts only once a
            // compressed file exists.
            pbGroupAvatar.setVisibility(View.VISIBLE);
            ImageEditHelper.compressImage(imagePath, new ImageEditHelper.CompressImageListener() {
                @Override
                public void onFinish(String newFilePath) {
                    if (newFilePath == null) {
                        // Compression failed; onError ran on the worker thread.
                        pbGroupAvatar.setVisibility(View.GONE);
                        return;
                    }
                    showProgress();
                    // The compressed file, not the picked one, becomes the file part, sent as
                    // image/jpeg along with the same name and member ids as the plain request.
                    RetrofitClient.file().roomImageUpload(UploadFileHelper.getMultipart(newFilePath, "image/jpeg", new UploadFileHelper.UploadProgressListener() {
                        @Override
                        public void onProgress(int progress) {
                        }

                        @Override
                        public void fileFinish() {
                        }
                    }), name, "false", membersJson(members), NetworkUtils.getHeaders(getActivity())).enqueue(roomResponse(name));
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onError() {
                }
            });
        }
    }

    private CustomResponse<RoomDataModel> roomResponse(final String name) {
        // Both flags are true. As CustomResponseHelper shows, a failed reply then brings up an
        // error dialog with a try-again button, which leads to onTryAgain below.
        return new CustomResponse<RoomDataModel>(getActivity(), true, true) {
            @Override
            public void onCustomSuccess(Call<RoomDataModel> call, Response<RoomDataModel> response) {
                super.onCustomSuccess(call, response);
                hideProgress();
                pbGroupAvatar.setVisibility(View.GONE);
                // The chat opens on the room taken from the reply body's data, so the new group's
                // chat starts with the server's own record.
                RoomModel room = response.body().data.room;
                // The lists of chats and groups reload, as on the socket's new_room.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("NEW_ROOM"));
                ChatActivity.startChatActivityWithRoomModel(getActivity(), room, null, null, false, null);
                // Finishing after starting the chat takes this form off the back stack, so going
                // back from the chat does not return to it.
                finish();
            }

            @Override
            public void onCustomFailed(Call<RoomDataModel> call, Response<RoomDataModel> response) {
                super.onCustomFailed(call, response);
                hideProgress();
                // Each failure path hides both the progress dialog and the avatar spinner, so the
                // form can be sent again.
                pbGroupAvatar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<RoomDataModel> call, Throwable t) {
                super.onFailure(call, t);
                hideProgress();
                pbGroupAvatar.setVisibility(View.GONE);
            }

            @Override
            public void onTryAgain(Call<RoomDataModel> call, Response<RoomDataModel> response) {
                super.onTryAgain(call, response);
                // The retry goes through createGroup, so the name is checked again and a chosen
                // photo is compressed again before the request is rebuilt.
                createGroup();
            }

            @Override
            public void onNewToken() {
                // Runs after BaseActivity.reLogin succeeds on an invalid token. The whole request
                // is built anew, headers included, instead of replaying the failed call.
                createGroup();
            }
        };
    }
}
