/*
 * Builds the details screen of a group chat room from the RoomModel and admin flag passed in the
 * intent: the toolbar shows the room name, creator subtitle and avatar, and the body shows the
 * description, a mute switch, the server's member list and a horizontal strip of media messages
 * from the local database. Only messages whose files still exist on disk are listed. Name and
 * description edits come back from EnterTextActivity through onActivityResult and go to
 * updateRoom, which uploads a compressed image first when imagePath is set. After a successful
 * save, the room is replaced and broadcast as UPDATE_ROOM_NOTIFICATION, which this activity's own
 * receiver also handles. The static MediaPreviewActivity.currentPosition is shared by the media
 * click handler, the exit transition mapping and scrollToPosition, and each network call repeats
 * itself when a new token arrives.
 */
package com.ralvaza.kamapp;

import android.app.Activity;
import android.app.SharedElementCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.appbar.SubtitleCollapsingToolbarLayout;
import com.ralvaza.kamapp.adapters.UsersRecyclerViewAdapter;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.api.retrofit.UploadFileHelper;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.chat.media.AvatarPreviewActivity;
import com.ralvaza.kamapp.chat.media.MediaActivity;
import com.ralvaza.kamapp.chat.media.adapters.MediaAdapter;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.database.tables.MessageJsonDB;
import com.ralvaza.kamapp.database.tables.RecentJsonDB;
import com.ralvaza.kamapp.dialogs.BasicDialog;
import com.ralvaza.kamapp.dialogs.CustomDialog;
import com.ralvaza.kamapp.dialogs.UploadFileDialog;
import com.ralvaza.kamapp.gallery.ImageEditHelper;
import com.ralvaza.kamapp.gallery.MediaPreviewActivity;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.GroupMembersModel;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.RoomDataModel;
import com.ralvaza.kamapp.models.RoomModel;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.models.post_models.AddUserToRoomModel;
import com.ralvaza.kamapp.models.post_models.RoomIdModel;
import com.ralvaza.kamapp.settings.EnterTextActivity;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.Toaster;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;
import com.ralvaza.kamapp.utils.UtilsUserApis;
import com.ralvaza.kamapp.view.CustomTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Response;

public class GroupDetailsActivity extends BaseActivity
{
    /**
     * Request codes passed to EnterTextActivity and matched in onActivityResult, to tell whether
     * the returned text is the new name or the new description.
     */
    private static final int REQUEST_CODE_GROUP_DESCRIPTION = 43280;
    private static final int REQUEST_CODE_GROUP_NAME = 43283;

    /**
     * Current room. It is replaced by getRoomDetails, afterSuccess and the update receiver, and
     * the click lambdas read this field when they run rather than a captured copy.
     */
    private RoomModel roomModel;
    /**
     * Key into the local message database, derived from the room in onCreate; getMediaMessages
     * does nothing while it is null.
     */
    private String chatIdDB;
    /**
     * The room owner's id, handed to the member adapter.
     */
    private String adminUserId;
    /**
     * Taken from the IS_ADMIN extra; it shows the add-members menu item and adds the remove option
     * to the member dialog.
     */
    private boolean isAdmin;

    private SubtitleCollapsingToolbarLayout collapsingToolbar;
    private RecyclerView rvAttachments;
    private RecyclerView rvGroupMembers;
    private ImageView ivToolbar;
    private RelativeLayout rlLeaveGroup;
    private RelativeLayout rlAttachments;
    private RelativeLayout rlDescription;
    private TextView tvMediaNumber;
    private LinearLayout llAttachmentsRoot;
    private CustomTextView tvGroupMembers;
    private CustomTextView tvDescription;
    private SwitchCompat switchMute;
    private ProgressBar pbForMute;
    private LinearLayoutManager layoutManager;
    private MediaAdapter mediaAdapter;
    /**
     * mediaMessages holds a copy of the database result so onResume can filter it again;
     * shownMessages is the last filtered list, which the media click handler indexes by position.
     */
    private List<Message> mediaMessages;
    private List<Message> shownMessages;

    /**
     * Puts the room and admin flag under the ROOM and IS_ADMIN keys that onCreate reads back.
     */
    public static void startActivity(Activity context, RoomModel roomModel, boolean isAdmin) {
        Intent intent = new Intent(context, GroupDetailsActivity.class);
        intent.putExtra("ROOM", roomModel);
        intent.putExtra("IS_ADMIN", isAdmin);

        if (context instanceof BaseActivity) {
            context.startActivity(intent);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_details);

        Toolbar toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ivToolbar           = findViewById(R.id.ivToolbar);
        collapsingToolbar   = findViewById(R.id.collapsingToolbar);
        rlLeaveGroup        = findViewById(R.id.rlLeaveGroup);
        rlAttachments       = findViewById(R.id.rlAttachments);
        rlDescription       = findViewById(R.id.rlDescription);
        tvMediaNumber       = findViewById(R.id.tvMediaNumber);
        llAttachmentsRoot   = findViewById(R.id.llAttachmentsRoot);
        rvAttachments       = findViewById(R.id.rvAttachments);
        rvGroupMembers      = findViewById(R.id.rvGroupMembers);
        tvGroupMembers      = findViewById(R.id.tvGroupMembers);
        tvDescription       = findViewById(R.id.tvDescription);
        switchMute          = findViewById(R.id.dnd_switch);
        pbForMute           = findViewById(R.id.pbForMute);

        // Without a ROOM extra, only an error dialog is shown and the rest of the setup is
        // skipped.
        if (getIntent().hasExtra("ROOM")) {
            roomModel = getIntent().getParcelableExtra("ROOM");
            isAdmin = getIntent().getBooleanExtra("IS_ADMIN", false);
            chatIdDB = Utils.generateRoomIdWithRoom(roomModel);
            adminUserId = roomModel.owner;

            // Full details are fetched only when both description and avatar are absent; a room
            // carrying either one is used as received.
            if (roomModel.description == null && roomModel.avatar == null) {
                getRoomDetails();
            }
        } else {
            BasicDialog.startOneButtonDialog(getActivity(), getString(R.string.error), getString(R.string.no_group_model));
            return;
        }

        // Unregistered in onDestroy. The receiver also gets the broadcast that afterSuccess sends
        // after this screen's own saves.
        LocalBroadcastManager.getInstance(this).registerReceiver(onUpdateRoomReceiver, new IntentFilter("UPDATE_ROOM_NOTIFICATION"));

        rlAttachments.setOnClickListener(view -> MediaActivity.start(GroupDetailsActivity.this, null, roomModel));

        rlLeaveGroup.setOnClickListener(v -> leaveRoom());

        // Each run of newlines becomes exactly one blank line: "a\nb" and "a\n\n\nb" both become
        // "a\n\nb". Edited descriptions get the same rewrite in onActivityResult.
        if (!TextUtils.isEmpty(roomModel.description)) {
            roomModel.description = roomModel.description.replaceAll("\n+", "\n\n");
        }
        tvDescription.setText(roomModel.description);

        // Opens the editor with the current description; the edited text returns under
        // REQUEST_CODE_GROUP_DESCRIPTION.
        rlDescription.setOnClickListener(v ->
            EnterTextActivity.start(
                    this,
                    getString(R.string.enter_description),
                    roomModel.description, -1,
                    REQUEST_CODE_GROUP_DESCRIPTION)
        );

        // The initial state is set before the listener is attached, so showing the saved state
        // sends no mute request.
        if (UserSingleton.getInstance().mutedUsers.contains(roomModel._id)){
            switchMute.setChecked(true);
        } else {
            switchMute.setChecked(false);
        }
        switchMute.setOnCheckedChangeListener(onMuteChanged);

        // The room URL is the default and is replaced by the avatar picture's server name when the
        // room carries one.
        String avatarUrl = Utils.getRoomUrl(roomModel);
        if (roomModel.avatar != null && roomModel.avatar.picture != null) {
            avatarUrl = Utils.getRoomUrl(roomModel.avatar.picture.nameOnServer);
        }
        // The toolbar click action depends on how the load ends: a preview on success, a centered
        // toast on failure. Returning false in both cases lets Glide continue its usual handling
        // of the result.
        UtilsImage.setImage(avatarUrl, ivToolbar, true, null, new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                collapsingToolbar.setOnClickListener(view ->
                    Toaster.with(getActivity())
                            .text(R.string.no_group_photo)
                            .gravity(Gravity.CENTER)
                            .popup()
                );
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                collapsingToolbar.setOnClickListener(view -> AvatarPreviewActivity.start(GroupDetailsActivity.this, roomModel));
                return false;
            }
        }, R.drawable.img_avatar_group_1);

        layoutManager = new LinearLayoutManager(getActivity());
        rvGroupMembers.setLayoutManager(layoutManager);
        rvGroupMembers.setNestedScrollingEnabled(false);
        // The adapter starts empty and is filled by resolveGroupMembersDisplayName once
        // loadMembers succeeds.
        UsersRecyclerViewAdapter adapter = new UsersRecyclerViewAdapter(getActivity(), new ArrayList<>(), adminUserId);
        adapter.setListener(new UsersRecyclerViewAdapter.OnItemClickedListener() {
            @Override
            public void onAddMembersClick() {
                onMenuAddMembers();
            }

            @Override
            public void onItemClicked(UserModel userModel) {
                onRoomMemberClick(userModel);
            }

            @Override
            public void onItemLongClicked(UserModel userModel) {
                onRoomMemberClick(userModel);
            }
        });
        rvGroupMembers.setAdapter(adapter);
        // Before the members load, numberOfMembers is still -1, so this count comes from
        // roomModel.users.
        setGroupMembersCount();

        // Horizontal strip with transparent separators; its adapter is attached later by
        // setMediaData.
        LinearLayoutManager rvAttachmentsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, rvAttachmentsLayoutManager.getOrientation());
        itemDecoration.setDrawable(
                Objects.requireNonNull(ContextCompat.getDrawable(this, R.drawable.separator_horizontal_trans))
        );

        rvAttachments.setNestedScrollingEnabled(false);
        rvAttachments.addItemDecoration(itemDecoration);
        rvAttachments.setLayoutManager(rvAttachmentsLayoutManager);

        collapsingToolbar.setScrimAnimationDuration(200);
        collapsingToolbar.setTitleEnabled(true);

        collapsingToolbar.setCollapsedTitleTextColor(getResources().getColor(R.color.white));
        collapsingToolbar.setExpandedTitleTextColor(getResources().getColor(R.color.white));

        // Subtitle color
        collapsingToolbar.setCollapsedSubtitleTextColor(getResources().getColor(R.color.white));
        collapsingToolbar.setExpandedSubtitleTextColor(getResources().getColor(R.color.white));

        collapsingToolbar.setTitle(roomModel.name);
        collapsingToolbar.setSubtitle(getGroupSubtitle());

        // Both calls finish asynchronously: members come from the server and media from the local
        // database.
        loadMembers();
        getMediaMessages();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            prepareTransitions();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // mediaMessages stays null until the database callback runs. Filtering again drops files
        // removed while the screen was away, and the strip scrolls to the item last opened in the
        // preview. setMediaData removes entries from the list it is given, so this call narrows
        // mediaMessages itself.
        if (rvAttachments != null && mediaMessages != null) {
            setMediaData(mediaMessages);
            scrollToPosition();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onUpdateRoomReceiver);
        super.onDestroy();
    }

    /**
     * On success the room is replaced by the server's copy and the avatar is reloaded from the
     * room URL; on try-again or a new token the whole request is sent again.
     */
    private void getRoomDetails() {
        RetrofitClient.room()
                .getRoomDetails(roomModel._id, NetworkUtils.getHeaders(getActivity()))
                .enqueue(new CustomResponse<RoomDataModel>(getActivity(), true, true) {
                    @Override
                    public void onCustomSuccess(Call<RoomDataModel> call, Response<RoomDataModel> response) {
                        super.onCustomSuccess(call, response);
                        roomModel = response.body().data.room;
                        UtilsImage.setImage(Utils.getRoomUrl(roomModel), ivToolbar, true);
                    }

                    @Override
                    public void onTryAgain(Call<RoomDataModel> call, Response<RoomDataModel> response) {
                        super.onTryAgain(call, response);
                        getRoomDetails();
                    }

                    @Override
                    public void onNewToken() {
                        getRoomDetails();
                    }
                });
    }

    /**
     * The result is copied into mediaMessages before filtering, so setMediaData removes entries
     * from the callback's list and not from the copy.
     */
    private void getMediaMessages() {
        if (chatIdDB == null) {
            return;
        }
        MessageJsonDB.getMediaMessages(chatIdDB, list -> {
            mediaMessages = new ArrayList<>(list);
            setMediaData(list);
        });
    }

    /**
     * Filters in place through the iterator, so entries can be removed during the traversal. An
     * entry is dropped when it has no file info, or when its file is missing from the folder
     * chosen by MIME type: the image folder, the video folder, or otherwise the audio folder.
     */
    private void setMediaData(List<Message> messages) {
        Iterator<Message> messageIterator = messages.iterator();
        while (messageIterator.hasNext()) {
            Message message = messageIterator.next();

            if (message.file != null && message.file.file != null) {
                boolean messageFileExists;
                if (Utils.isMimeTypeImage(message.file.file.mimeType)) {
                    messageFileExists = new File(Utils.getImageFolderPath() + "/" + message.file.file.name).exists();
                } else if (Utils.isMimeTypeVideo(message.file.file.mimeType)) {
                    messageFileExists = new File(Utils.getVideoFolderPath() + "/" + message.file.file.name).exists();
                } else {
                    messageFileExists = new File(Utils.getAudioFolderPath() + "/" + message.file.file.name).exists();
                }

                if (!messageFileExists) {
                    messageIterator.remove();
                }
            } else {
                messageIterator.remove();
            }
        }

        // The whole attachments section is hidden when nothing is left.
        if (messages.size() == 0){
            llAttachmentsRoot.setVisibility(View.GONE);
        } else {
            // Caps the strip: 10 messages show 10, 15 show 14 and 40 show 14. The count text still
            // shows the full filtered size, for example 40.
            int finalIndex = messages.size() < 15 ? messages.size() : 14;
            // Click positions are resolved against this list.
            shownMessages = messages;

            // The first call creates the adapter and its listener; later calls, such as the one
            // from onResume, only swap the data.
            if (mediaAdapter == null) {
                mediaAdapter = new MediaAdapter(messages.subList(0, finalIndex), true);
                mediaAdapter.setListener(new MediaAdapter.OnMediaClickListener() {
                    @Override
                    public void onMediaMessageClick(int position, ImageView thumbnail) {
                        // Stored in the static shared with the preview screen, so the exit
                        // transition and scrollToPosition target the same item when the user comes
                        // back.
                        MediaPreviewActivity.currentPosition = position;
                        MediaPreviewActivity.startFromDetails(
                                GroupDetailsActivity.this,
                                thumbnail,
                                null,
                                roomModel,
                                shownMessages.get(position),
                                position
                        );
                    }

                    @Override
                    public void onMoreMessageClick() {
                        MediaActivity.start(GroupDetailsActivity.this, null, roomModel);
                    }
                });
                rvAttachments.setAdapter(mediaAdapter);
            } else {
                // When the adapter already exists, it gets a copy of the capped part of the
                // filtered list.
                mediaAdapter.setData(new ArrayList<>(messages.subList(0, finalIndex)));
            }

            // Shows the full number of remaining media messages, not the capped number.
            tvMediaNumber.setText(String.valueOf(messages.size()));
        }
    }

    /**
     * On return from the preview, maps the first shared element name to the thumbnail in the view
     * holder at currentPosition, so the animation lands on the item the preview ended on. If that
     * holder is not laid out or no names are given, the mapping is left unchanged.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void prepareTransitions() {
        setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                RecyclerView.ViewHolder selectedViewHolder = rvAttachments.findViewHolderForAdapterPosition(MediaPreviewActivity.currentPosition);
                if (selectedViewHolder == null || selectedViewHolder.itemView == null || names == null || names.isEmpty()) {
                    return;
                }
                // Map the first shared element name to the child ImageView.
                sharedElements.put(names.get(0), selectedViewHolder.itemView.findViewById(R.id.ivThumbnail));
            }
        });
    }

    private void scrollToPosition() {
        // Waits for the strip's next layout. The listener removes itself so it runs only once, and
        // the scroll is posted so it runs after the current layout pass.
        rvAttachments.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                rvAttachments.removeOnLayoutChangeListener(this);
                final RecyclerView.LayoutManager layoutManager = rvAttachments.getLayoutManager();
                View viewAtPosition = layoutManager.findViewByPosition(MediaPreviewActivity.currentPosition);
                // Scroll to position if the view for the current position is null (not currently part of
                // layout manager children), or it's not completely visible.
                if (viewAtPosition == null
                        || layoutManager.isViewPartiallyVisible(viewAtPosition, false, true)) {
                    rvAttachments.post(() -> layoutManager.scrollToPosition(MediaPreviewActivity.currentPosition));
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_group_details, menu);
        // The add-members item is shown to admins only.
        if (isAdmin){
            menu.findItem(R.id.menuAddMembers).setVisible(true);
        } else {
            menu.findItem(R.id.menuAddMembers).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.menuAddMembers:
                onMenuAddMembers();
                return true;

            // Opens the name editor with the current name; the edited text returns under
            // REQUEST_CODE_GROUP_NAME.
            case R.id.menuEdit:
                EnterTextActivity.start(
                        this, getString(R.string.enter_group_name),
                        roomModel.name,
                        -1,
                        REQUEST_CODE_GROUP_NAME);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void onMenuAddMembers() {
        // Member list source, in order: the adapter's data once an adapter is set (onCreate always
        // sets one), then roomModel.userModels, then an empty list. It is copied into a new
        // ArrayList before being handed to the next screen.
        List<UserModel> list = rvGroupMembers.getAdapter() != null ? ((UsersRecyclerViewAdapter) rvGroupMembers.getAdapter()).getData() : roomModel.userModels != null ? roomModel.userModels : new ArrayList<>();
        AddGroupMembersActivity.start(GroupDetailsActivity.this,roomModel,new ArrayList<>(list));
    }

    private void loadMembers() {
        // Requests all members. On success, names are resolved and the count switches from the
        // room's users to the size of the server list; a null list leaves both unchanged.
        // Try-again and a new token send the request again.
        RetrofitClient.room().getRoomMembers(roomModel._id, "all",NetworkUtils.getHeaders(getActivity())).enqueue(new CustomResponse<GroupMembersModel>(getActivity(), true, false) {
            @Override
            public void onCustomSuccess(Call<GroupMembersModel> call, Response<GroupMembersModel> response) {
                super.onCustomSuccess(call, response);

                GroupMembersModel baseModel = response.body();

                if (baseModel.data.list != null) {
                    resolveGroupMembersDisplayName(baseModel.data.list);
                    numberOfMembers = baseModel.data.list.size();
                    setGroupMembersCount();
                }
            }

            @Override
            public void onCustomFailed(Call<GroupMembersModel> call, Response<GroupMembersModel> response) {
                super.onCustomFailed(call, response);
            }

            @Override
            public void onTryAgain(Call<GroupMembersModel> call, Response<GroupMembersModel> response) {
                super.onTryAgain(call, response);
                loadMembers();
            }

            @Override
            public void onNewToken() {
                loadMembers();
            }
        });
    }

    /**
     * -1 means the server count is not known yet, and setGroupMembersCount then falls back to the
     * room's users.
     */
    private int numberOfMembers = -1;
    /**
     * Path of a picked image. A non-null value makes updateRoom upload it; afterSuccess clears it.
     */
    private String imagePath = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 only stores the returned path; the upload happens at the next name or
        // description save.
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("PATH_OF_PHOTO_INTENT")) {
                imagePath = data.getStringExtra("PATH_OF_PHOTO_INTENT");
            }
        } else if (requestCode == REQUEST_CODE_GROUP_NAME) {
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("STRING_INPUT")) {
                String result = data.getStringExtra("STRING_INPUT");
                // The title changes at once, before the server confirms the save.
                collapsingToolbar.setTitle(result);

                // The name is saved together with the current description, and the description
                // branch below saves with the current name.
                updateRoom(result, roomModel.description, false);
            }
        } else if (requestCode == REQUEST_CODE_GROUP_DESCRIPTION) {
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("STRING_INPUT")) {
                String result = data.getStringExtra("STRING_INPUT").replaceAll("\n+", "\n\n");
                tvDescription.setText(result);

                updateRoom(roomModel.name, result, false);
            }
        }
    }

    /**
     * Chooses the upload path only when an image path is pending.
     */
    private void updateRoom(String roomName,String roomDescription, final boolean toClose) {
        if (imagePath == null) {
            updateWithoutImage(roomName, roomDescription, toClose);
        } else {
            uploadImage(roomName, roomDescription, toClose);
        }
    }

    /**
     * Progress is shown here and hidden in the success callback; a new token repeats the whole
     * call.
     */
    private void updateWithoutImage(String roomName,String roomDescription, final boolean toClose) {
        showProgress();
        RetrofitClient.room().updateRoom(roomModel._id, roomName, roomDescription, NetworkUtils.getHeaders(getActivity())).enqueue(new CustomResponse<RoomDataModel>(getActivity(), true, true) {
            @Override
            public void onCustomSuccess(Call<RoomDataModel> call, Response<RoomDataModel> response) {
                super.onCustomSuccess(call, response);
                RoomDataModel baseModel = response.body();
                afterSuccess(baseModel.data.room, toClose);
                GroupDetailsActivity.this.hideProgress();
            }

            @Override
            public void onNewToken() {
                updateWithoutImage(roomName, roomDescription, toClose);
            }
        });
    }


    /**
     * Takes the server's room, deletes the local image file and clears imagePath so later saves do
     * not upload it again, then broadcasts the room. The receiver registered in onCreate gets this
     * broadcast too and reloads members and avatar, loading the avatar from the room URL because
     * no IMAGE extra is sent. Every call in this class passes toClose as false.
     */
    private void afterSuccess(RoomModel roomModel, boolean toClose) {
        this.roomModel = roomModel;

        if (imagePath != null) {
            new File(imagePath).delete();
        }
        imagePath = null;
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("UPDATE_ROOM_NOTIFICATION").putExtra("ROOM", this.roomModel));

        if (toClose) {
            finish();
        }
    }

    /**
     * Compresses first, then uploads the compressed file as multipart JPEG together with the name,
     * description and room id. New-token and try-again paths call uploadImage again, so
     * compression is repeated as well.
     */
    private void uploadImage(String roomName, String roomDescription, final boolean toClose) {
        ImageEditHelper.compressImage(imagePath, new ImageEditHelper.CompressImageListener() {
            @Override
            public void onFinish(String newFilePath) {
                // Compression failed: nothing to upload.
                if (newFilePath == null) return;
                UploadFileDialog dialog = UploadFileDialog.startDialog(getActivity());
                // The dialog's maximum is the compressed file size in bytes, and upload progress
                // feeds setCurrent.
                dialog.setMax((int) new File(newFilePath).length());

                RetrofitClient.file().updateRoomApi(UploadFileHelper.getMultipart(newFilePath, "image/jpeg", new UploadFileHelper.UploadProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        dialog.setCurrent(progress);
                    }

                    @Override
                    public void fileFinish() {
                        // Marks the upload as finished only while the progress bar is not hidden.
                        if (dialog.progressPb.getVisibility() != View.INVISIBLE) {
                            dialog.fileUploaded();
                        }
                    }
                }), roomName, roomDescription, roomModel._id, NetworkUtils.getHeaders(getActivity())).enqueue(new CustomResponse<RoomDataModel>(getActivity(), true, true) {
                    @Override
                    public void onCustomSuccess(Call<RoomDataModel> call, Response<RoomDataModel> response) {
                        super.onCustomSuccess(call, response);
                        // The dialog is dismissed on both success and failure.
                        dialog.dismiss();

                        afterSuccess(response.body().data.room, toClose);
                    }

                    @Override
                    public void onCustomFailed(Call<RoomDataModel> call, Response<RoomDataModel> response) {
                        super.onCustomFailed(call, response);
                        dialog.dismiss();
                    }

                    @Override
                    public void onNewToken() {
                        uploadImage(roomName, roomDescription, toClose);
                    }

                    @Override
                    public void onTryAgain(Call<RoomDataModel> call, Response<RoomDataModel> response) {
                        super.onTryAgain(call, response);
                        uploadImage(roomName, roomDescription, toClose);
                    }
                });
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onError() {

            }
        });
    }


    private void leaveRoom() {
        // The inherited flag is cleared before showProgress is called.
        doNotShowProgressNow = false;
        showProgress();

        RoomIdModel body = new RoomIdModel(roomModel._id);
        RetrofitClient.room().leaveRoom(body, NetworkUtils.getHeaders(getActivity())).enqueue(new CustomResponse<BaseModel>(getActivity(), true, true) {
            @Override
            public void onCustomSuccess(Call<BaseModel> call, Response<BaseModel> response) {
                super.onCustomSuccess(call, response);
                GroupDetailsActivity.this.hideProgress();

                // On success, removes the room's recent entry, tells the recents list to refresh,
                // and opens HomeActivity.
                RecentJsonDB.leaveRecent(roomModel._id, null);
                LocalBroadcastManager.getInstance(GroupDetailsActivity.this.getActivity()).sendBroadcast(new Intent("REFRESHED_RECENT_FROM_PUSH_IN_BACKGROUND"));
                HomeActivity.startActivity(GroupDetailsActivity.this);
            }

            @Override
            public void onNewToken() {
                leaveRoom();
            }
        });
    }

    /**
     * Tapping your own entry does nothing. Other members get a dialog with message and view
     * options, plus a remove option for admins. Choosing message starts the chat and then finishes
     * this screen; clicks and long clicks both lead here.
     */
    private void onRoomMemberClick(UserModel userModel) {
        if (UserSingleton.userIsMe(userModel)) {
            return;
        }

        CustomDialog customDialog = new CustomDialog(this, null);
        customDialog.addTextAndClickListener(false, String.format(getString(R.string.message_user), userModel.name), dialog -> {
            ChatActivity.startChatActivityWithTargetUser(this, userModel, null, null, false, null);
            finish();
        });
        customDialog.addTextAndClickListener(false, String.format(getString(R.string.view_user), userModel.name), dialog -> UserDetailsActivity.startActivity(this, userModel));
        if (isAdmin) {
            customDialog.addTextAndClickListener(false, String.format(getString(R.string.remove_user), userModel.name), dialog -> removeUserFromGroup(userModel._id));
        }
    }

    /**
     * Sends a list with a single id. Members are reloaded only when the response has a body, but
     * the broadcast is sent in both cases.
     */
    private void removeUserFromGroup(String userId) {
        ArrayList<String> userIdArrayList = new ArrayList<>();
        userIdArrayList.add(userId);
        AddUserToRoomModel model = new AddUserToRoomModel(roomModel._id, userIdArrayList);

        RetrofitClient.room().removeFromRoom(model, NetworkUtils.getHeaders(getActivity())).enqueue(new CustomResponse<RoomDataModel>(getActivity(), true, false) {
            @Override
            public void onCustomSuccess(Call<RoomDataModel> call, Response<RoomDataModel> response) {
                super.onCustomSuccess(call, response);
                if (response.body() != null) {
                    loadMembers();
                }
                LocalBroadcastManager.getInstance(GroupDetailsActivity.this.getActivity()).sendBroadcast(new Intent("UPDATE_USER_IN_ROOM_NOTIFICATION"));
                GroupDetailsActivity.this.hideProgress();
            }

            @Override
            public void onNewToken() {
                removeUserFromGroup(userId);
            }
        });
    }


    /**
     * Returns the "created by" string followed by the owner name and the formatted creation date,
     * or an empty string when the room or its owner model is missing.
     */
    private String getGroupSubtitle() {
        if (roomModel != null) {
            if (roomModel.ownerModel != null)
                return String.format(getString(R.string.created_by) + " %s, %s", roomModel.ownerModel.name, Utils.getDate(roomModel.created));
        }
        return "";
    }

    /**
     * Order of preference: the server count, then the size of roomModel.users, otherwise blank
     * text.
     */
    private void setGroupMembersCount() {
        if (numberOfMembers != -1) {
            tvGroupMembers.setText(String.format(getString(R.string.no_of_participants), numberOfMembers));
        } else {
            if (roomModel != null && roomModel.users != null) {
                tvGroupMembers.setText(String.format(getString(R.string.no_of_participants), roomModel.users.size()));
            } else {
                tvGroupMembers.setText("");
            }
        }
    }

    /**
     * Your own entry gets the "you" string. Other members get their contact's display name, or
     * their phone number when no contact matches. The lookup callback writes through the captured
     * index into the same list whose objects are then given to the adapter.
     */
    private void resolveGroupMembersDisplayName(List<UserModel> userModels) {
        if (userModels == null) {
            return;
        }

        int index = 0;

        for (UserModel memberModel : userModels) {
            if (UserSingleton.userIsMe(memberModel)) {
                memberModel.displayName = getString(R.string.you);
            } else {
                int finalIndex = index;
                ContactsSingleton.getInstance().getContactWithFormattedNumber(memberModel.phoneNumber, contactModel -> {
                    if (contactModel != null) {
                        userModels.get(finalIndex).displayName = contactModel.displayName;

                    } else {
                        userModels.get(finalIndex).displayName = userModels.get(finalIndex).phoneNumber;
                    }
                });
            }
            index++;
        }

        if (rvGroupMembers.getAdapter() != null) {
            ((UsersRecyclerViewAdapter)rvGroupMembers.getAdapter()).setData(userModels);
        }
    }

    /**
     * The new checked state picks "mute" or "unmute" for this room id.
     */
    private CompoundButton.OnCheckedChangeListener onMuteChanged = (compoundButton, b) -> {
        // Hides the switch behind a spinner while the request runs. The switch is shown again when
        // the request ends.
        switchMute.setVisibility(View.INVISIBLE);
        pbForMute.setVisibility(View.VISIBLE);
        String method = "unmute";
        if(b){
            method = "mute";
        }
        UtilsUserApis.muteUser(method, roomModel._id, 1, getActivity(), new UtilsUserApis.ApiEnd() {
            @Override
            public void success() {
                switchMute.setVisibility(View.VISIBLE);
                pbForMute.setVisibility(View.GONE);
            }

            @Override
            public void error() {
                // The listener is detached while the switch is reverted, so setChecked(!b) sends
                // no second request; it is reattached afterwards.
                switchMute.setOnCheckedChangeListener(null);
                switchMute.setChecked(!b);
                switchMute.setOnCheckedChangeListener(GroupDetailsActivity.this.onMuteChanged);
                switchMute.setVisibility(View.VISIBLE);
                pbForMute.setVisibility(View.GONE);
            }
        });
    };

    /**
     * Ignores broadcasts for other rooms. For a matching room it takes the new model and reloads
     * the members. The avatar comes from the IMAGE path when that file exists, and from the room
     * URL otherwise.
     */
    private BroadcastReceiver onUpdateRoomReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("ROOM")) {
                RoomModel model = intent.getParcelableExtra("ROOM");
                if (roomModel._id.equals(model._id)) {
                    String avatarPath = intent.getStringExtra("IMAGE");
                    roomModel = model;
                    loadMembers();
                    String avatarUrl = Utils.getRoomUrl(roomModel);
                    if (!TextUtils.isEmpty(avatarPath)) {
                        File file = new File(avatarPath);
                        if (file.exists()) {
                            UtilsImage.setFileImage(file, ivToolbar, null);
                        } else {
                            UtilsImage.setImage(avatarUrl, ivToolbar, true);
                        }
                    } else {
                        UtilsImage.setImage(avatarUrl, ivToolbar, true);
                    }
                }
            }
        }
    };
}
