/*
 * Shows chat media full screen, either one image or video given by file path, or every media
 * message of a room loaded from the local message store into a swipeable pager. The static
 * launchers pack extras; onCreate reads them and picks the single-fragment path or
 * getMediaMessages, which fills mediaMessageList, picks the start page and then calls
 * initViewPager. Page changes update the toolbar title, subtitle, the static currentPosition and
 * the menu layout. The menu actions (favorite, forward, share, delete, open externally, rotate)
 * all act on the message at currentPosition, and file actions locate the local copy through
 * resolveMediaFile.
 */
package com.ralvaza.kamapp.gallery;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ralvaza.kamapp.ForwardMessagesActivity;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.chat.media.MediaActivity;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.database.tables.MessageJsonDB;
import com.ralvaza.kamapp.dialogs.BasicDialog;
import com.ralvaza.kamapp.gallery.adapters.MediaPreviewPagerAdapter;
import com.ralvaza.kamapp.gallery.fragments.BaseMediaPagerFragment;
import com.ralvaza.kamapp.gallery.fragments.FragmentPreviewImage;
import com.ralvaza.kamapp.gallery.fragments.FragmentPreviewVideo;
import com.ralvaza.kamapp.managers.socket.SocketManager;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.RoomModel;
import com.ralvaza.kamapp.models.User;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.models.post_models.JustMessageIdModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.EmitJsonCreator;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsFile;
import com.ralvaza.kamapp.view.CustomViewPager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class MediaPreviewActivity extends BaseActivity implements FragmentPreviewImage.OnImageZoomChangeListener {

    /**
     * Set to true by getMediaMessages only when the launching message is found in the loaded list;
     * while false, the file-not-found dialog is shown.
     */
    boolean foundStartMessage = false;
    /**
     * Menu resource inflated by onCreateOptionsMenu; every place that changes it calls
     * invalidateOptionsMenu so the menu is rebuilt with the new layout.
     */
    private int activeMenuLayout = R.menu.menu_media_preview_image;
    private String imagePath;
    private String videoPath;
    private String audioPath;
    private String transitionName;
    /**
     * Last menu passed to onPrepareOptionsMenu, null until the first prepare; setMenuFavoriteIcon
     * returns early on null.
     */
    private Menu menu;
    /**
     * Index of the first page shown, taken from the intent (default 0) and replaced by the index
     * of the launching message once the room's media list is loaded.
     */
    private int startPosition;
    private RoomModel roomModel;
    private UserModel userModel;
    private Message message;
    private User activeUser;
    private List<Message> mediaMessageList;
    private CustomViewPager vpMediaPreview;
    private MediaPreviewPagerAdapter previewMediaPagerAdapter;
    /**
     * Static, so it is shared by every instance of this screen; all menu actions use it as the
     * index into mediaMessageList, and initViewPager, onPageSelected and onResume keep it in step
     * with the pager.
     */
    public static int currentPosition;

    /**
     * Passes the start index together with user, room and message; when a shared view is given,
     * its transition name travels as TRANSITION_NAME and the launch animates that view into the
     * new screen.
     */
    public static void startFromDetails(Activity activity, View sharedViewTransition, UserModel userModel, RoomModel roomModel, Message message, int itemPosition) {
        Intent intent = new Intent(activity, MediaPreviewActivity.class);
        intent.putExtra("startPosition", itemPosition);
        intent.putExtra("USER", userModel);
        intent.putExtra("ROOM", roomModel);
        intent.putExtra("message", message);
        if (sharedViewTransition != null) {
            String transitionName = ViewCompat.getTransitionName(sharedViewTransition);
            intent.putExtra("TRANSITION_NAME",transitionName);
            ActivityOptionsCompat options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                            activity,
                            sharedViewTransition,
                            transitionName);

            activity.startActivity(intent, options.toBundle());
        } else
            activity.startActivity(intent);
    }

    /**
     * Launches without a shared-element animation by passing a null view to the overload below.
     */
    public static void startFromChat(Activity activity, UserModel userModel, RoomModel roomModel, Message message) {
        startFromChat(activity, null, userModel, roomModel, message);
    }

    /**
     * Same extras as startFromDetails minus the start index, so onCreate begins at 0 until
     * getMediaMessages finds the message's position.
     */
    public static void startFromChat(Activity activity, View sharedViewTransition, UserModel userModel, RoomModel roomModel, Message message) {
        Intent intent = new Intent(activity, MediaPreviewActivity.class);
        intent.putExtra("USER", userModel);
        intent.putExtra("ROOM", roomModel);
        intent.putExtra("message", message);

        if (sharedViewTransition != null) {
            String transitionName = ViewCompat.getTransitionName(sharedViewTransition);
            intent.putExtra("TRANSITION_NAME",transitionName);

            ActivityOptionsCompat options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                            activity,
                            sharedViewTransition,
                            transitionName);

            activity.startActivity(intent, options.toBundle());
        } else
            activity.startActivity(intent);
    }

    /**
     * Only the IMAGE extra is set, so onCreate shows this single file and skips the database
     * lookup and the pager.
     */
    public static void startForSingleImage(Activity activity, String imagePath) {
        Intent intent = new Intent(activity, MediaPreviewActivity.class);
        intent.putExtra("IMAGE", imagePath);
        activity.startActivity(intent);
    }

    /**
     * Only the VIDEO extra is set; onCreate checks it after IMAGE, so a single video fragment is
     * shown.
     */
    public static void startForSingleVideo(Activity activity, String videoPath) {
        Intent intent = new Intent(activity, MediaPreviewActivity.class);
        intent.putExtra("VIDEO", videoPath);
        activity.startActivity(intent);
    }

    @Deprecated
    public static void startForSingleAudio(Activity activity, String audioPath) {
        // Only the AUDIO extra is set; onCreate checks it after IMAGE and VIDEO.
        Intent intent = new Intent(activity, MediaPreviewActivity.class);
        intent.putExtra("AUDIO", audioPath);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_preview);
        Toolbar toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // All extras are read up front; a list passed as mediaList is later replaced by the
        // database result in getMediaMessages.
        message = getIntent().getParcelableExtra("message");
        userModel = getIntent().getParcelableExtra("USER");
        roomModel = getIntent().getParcelableExtra("ROOM");
        mediaMessageList = getIntent().getParcelableArrayListExtra("mediaList");
        startPosition = getIntent().getIntExtra("startPosition", 0);
        imagePath = getIntent().getStringExtra("IMAGE");
        videoPath = getIntent().getStringExtra("VIDEO");
        audioPath = getIntent().getStringExtra("AUDIO");
        transitionName = getIntent().getStringExtra("TRANSITION_NAME");

        // Precedence is IMAGE, then VIDEO, then AUDIO; only when none is present does the screen
        // load the room's media messages.
        if (imagePath != null) {
            setSingleImagePreviewFragment();
        } else if (videoPath != null) {
            setSingleVideoPreviewFragment();
        } else if (audioPath != null) {
            setSingleAudioPreviewFragment();
        } else {
            getMediaMessages();
        }

        // The room id comes from the room when one was passed, otherwise from the user combined
        // with the signed-in user's created value and id; activeUser, built from it, supplies the
        // sender id that sendDeleteMessage emits.
        String roomId = null;
        if (roomModel != null)
            roomId = Utils.generateRoomIdWithRoom(roomModel);
        else if (userModel != null)
            roomId = Utils.generateRoomIdWithMe(userModel, UserSingleton.getInstance().getUser().created, UserSingleton.getInstance().getUser()._id);
        if (!TextUtils.isEmpty(roomId))
            activeUser = UserSingleton.getInstance().generateChatUserModel(roomId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the pager's page on return, because currentPosition is static and another
        // instance of this screen may have overwritten it meanwhile.
        if (vpMediaPreview != null)
            currentPosition = vpMediaPreview.getCurrentItem();
    }

    /**
     * Runs from the getMediaMessages callback after mediaMessageList is assigned, since the
     * adapter and the title code read that list.
     */
    private void initViewPager() {
        previewMediaPagerAdapter = new MediaPreviewPagerAdapter(getSupportFragmentManager(), mediaMessageList);
        vpMediaPreview = findViewById(R.id.vpMediaPreview);
        // Keeps two pages on each side of the current one alive, so neighbouring previews are not
        // rebuilt on every swipe.
        vpMediaPreview.setOffscreenPageLimit(2);
        vpMediaPreview.setAdapter(previewMediaPagerAdapter);
        // The start page is set before the listener below is attached, so onPageSelected does not
        // fire for it; title, subtitle and currentPosition are set by hand here instead.
        vpMediaPreview.setCurrentItem(startPosition);
        // Passing true makes the pager draw pages from last to first, so the page on the left is
        // drawn over the scaled-down page coming in from the right.
        vpMediaPreview.setPageTransformer(true, new DepthPageTransformer());
        vpMediaPreview.requestTransparentRegion(vpMediaPreview);
        currentPosition = startPosition;
        // Starts playback or loading on the page that is visible first, which onPageSelected would
        // otherwise do.
        if (previewMediaPagerAdapter.getCurrentFragment() != null)
            previewMediaPagerAdapter.getCurrentFragment().startPreview();

        if (mediaMessageList != null && mediaMessageList.size() > 0) {
            // This indexes with startPosition, so startPosition must be inside the list. When the
            // start message was not found it keeps the intent value, or 0 when that is past the end.
            setTitle(mediaMessageList.get(startPosition));
            setSubTitle(mediaMessageList.get(startPosition).created);
        }
        vpMediaPreview.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Image and video pages switch the menu layout; any other mime type keeps the
                // layout of the previous page.
                if (Utils.isMimeTypeImage(previewMediaPagerAdapter.getMessageAtPosition(position).file.file.mimeType))
                    activeMenuLayout = R.menu.menu_media_preview_image;
                else if (Utils.isMimeTypeVideo(previewMediaPagerAdapter.getMessageAtPosition(position).file.file.mimeType))
                    activeMenuLayout = R.menu.menu_media_preview_video;

                if(previewMediaPagerAdapter.getCurrentFragment() != null)
                    previewMediaPagerAdapter.getCurrentFragment().startPreview();
                setTitle(mediaMessageList.get(position));
                setSubTitle(mediaMessageList.get(position).created);
                // currentPosition is updated before invalidateOptionsMenu, so onPrepareOptionsMenu
                // sets the star icon for the newly selected message.
                currentPosition = position;
                invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void setSingleAudioPreviewFragment() {
    }

    private void setSingleImagePreviewFragment() {
        // The transition name is passed on so the fragment's view can take part in the
        // shared-element animation from the caller.
        FragmentPreviewImage fragmentPreviewImage = FragmentPreviewImage.newInstance(imagePath, transitionName);
        getSupportFragmentManager().beginTransaction().add(R.id.rlPreviewContent, fragmentPreviewImage).commit();
        // The menu layout is fixed for this single file and the menu rebuilt to match.
        activeMenuLayout = R.menu.menu_media_preview_image;
        invalidateOptionsMenu();
    }

    private void setSingleVideoPreviewFragment() {
        // The video fragment goes into the same container the image fragment uses, and the video
        // menu is selected.
        FragmentPreviewVideo fragmentPreviewVideo = FragmentPreviewVideo.newInstance(videoPath);
        getSupportFragmentManager().beginTransaction().add(R.id.rlPreviewContent, fragmentPreviewVideo).commit();
        activeMenuLayout = R.menu.menu_media_preview_video;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates whichever layout was last chosen, so invalidateOptionsMenu is the way to switch
        // between image, video and empty menus.
        inflater.inflate(activeMenuLayout, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the menu so getMediaMessages can set the star icon, then refreshes the icon for
        // currentPosition on every prepare.
        this.menu = menu;
        setMenuFavoriteIcon(menu, currentPosition);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the event; home acts as back, and unknown ids
        // go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menuFavorite:
                onMenuFavorite(item);
                return true;
            case R.id.menuForward:
                onMenuForward();
                return true;
            case R.id.menuAllMedia:
                onMenuAllMedia();
                return true;
            case R.id.menuShare:
                onMenuShare();
                return true;
            case R.id.menuDelete:
                onMenuDelete();
                return true;
            case R.id.menuViewInGallery:
                onMenuViewInGallery();
                return true;
            case R.id.menuRotateLeft:
                onMenuRotateLeft();
                return true;
            case R.id.menuRotateRight:
                onMenuRotateRight();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private int getMenuLayout() {
        // Chooses by the mime type of the start message: no messages gives the empty menu, image
        // or video give their menus, and audio or any other type falls through to the image menu.
        // For example, a video at startPosition returns the video layout.
        if (mediaMessageList == null || mediaMessageList.size() < 1)
            return R.menu.menu_empty;
        else if (Utils.isMimeTypeImage(mediaMessageList.get(startPosition).file.file.mimeType)) {
            return R.menu.menu_media_preview_image;
        } else if (Utils.isMimeTypeVideo(mediaMessageList.get(startPosition).file.file.mimeType)) {
            return R.menu.menu_media_preview_video;
        } else if (Utils.isMimeTypeAudio(mediaMessageList.get(startPosition).file.file.mimeType)) {
        }
        return R.menu.menu_media_preview_image;
    }

    private void onMenuFavorite(MenuItem menuItemFavorite) {
        Call call;
        // The message is captured before the request, so the success callback flips the flag on
        // the same object even if the user swipes meanwhile.
        Message favoriteMessage = mediaMessageList.get(currentPosition);
        JustMessageIdModel justMessageIdModel = new JustMessageIdModel(mediaMessageList.get(currentPosition)._id);
        // A flag of 1 means already favorite, so the request removes it; any other value adds it.
        if (mediaMessageList.get(currentPosition).isFavorite == 1) {
            call = RetrofitClient.message().removeFromFavorites(justMessageIdModel, NetworkUtils.getHeaders(getActivity()));
        } else
            call = RetrofitClient.message().addToFavorite(justMessageIdModel, NetworkUtils.getHeaders(getActivity()));
        call.enqueue(new CustomResponse<BaseModel>(getActivity(), false, false) {
            @Override
            public void onCustomSuccess(Call<BaseModel> call, Response<BaseModel> response) {
                super.onCustomSuccess(call, response);
                // The local flag and the star icon change only after the server reports success;
                // failures leave both as they were.
                if (favoriteMessage.isFavorite == 1) {
                    menuItemFavorite.setIcon(R.drawable.ic_star_empty_white_24);
                    favoriteMessage.isFavorite = 0;
                } else {
                    menuItemFavorite.setIcon(R.drawable.ic_star_full_white_24);
                    favoriteMessage.isFavorite = 1;
                }
                // Writes the updated message back into its room's local store so the favorite
                // state survives reopening.
                MessageJsonDB.addMessage(favoriteMessage.roomID, favoriteMessage);
            }

            @Override
            public void onFailure(Call<BaseModel> call, Throwable t) {
                super.onFailure(call, t);
            }

            @Override
            public void onCustomFailed(Call<BaseModel> call, Response<BaseModel> response) {
                super.onCustomFailed(call, response);
            }

            @Override
            public void onNewToken() {
                // When the request reports a renewed token, the whole action is issued again from
                // the start.
                onMenuFavorite(menuItemFavorite);
            }
        });
    }

    private void onMenuForward() {
        // In single-file mode no adapter exists, so forwarding does nothing.
        if (previewMediaPagerAdapter == null)
            return;
        Message sharedMessage = previewMediaPagerAdapter.getMessageAtPosition(currentPosition);
        // Builds a fresh message holding only file, type, text and location, so id, room, sender
        // and favorite state of the original are not forwarded.
        Message tmpMessage = new Message();
        tmpMessage.file = sharedMessage.file;
        tmpMessage.type = sharedMessage.type;
        // The decrypted text is copied so the forwarded message carries readable content.
        tmpMessage.message = sharedMessage.getDecryptedMessage();
        tmpMessage.location = sharedMessage.location;
        ForwardMessagesActivity.start(MediaPreviewActivity.this, tmpMessage);
    }

    private void onMenuAllMedia() {
        // Opens the room's media overview; on Lollipop and later this screen also closes with its
        // exit transition.
        MediaActivity.start(this, userModel, roomModel);
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP)
            finishAfterTransition();
    }

    private void onMenuShare() {
        // Returns without sharing when there is no list or the current message has no file.
        if (mediaMessageList == null || mediaMessageList.get(currentPosition) == null || mediaMessageList.get(currentPosition).file == null)
            return;
        Message message = mediaMessageList.get(currentPosition);
        Intent shareIntent = new Intent();
        // The lower-cased extension is written back into the message's file name, so the path
        // lookup below and later actions use that form.
        message.file.file.name = UtilsFile.extensionToLowerCase(message.file.file.name);
        shareIntent.setAction(Intent.ACTION_SEND);

        File file = null;
        if (Utils.isMimeTypeImage(message.file.file.mimeType)) {
            shareIntent.setType("image/*");
            file = resolveMediaFile(Utils.getImageFolderPath(), message.file.file.name);
            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.photo_from), UserSingleton.getInstance().getUser().name));
        } else if (Utils.isMimeTypeVideo(message.file.file.mimeType)) {
            shareIntent.setType("video/mp4");
            file = resolveMediaFile(Utils.getVideoFolderPath(), message.file.file.name);
            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.video_from), UserSingleton.getInstance().getUser().name));
        } else if (Utils.isMimeTypeAudio(message.file.file.mimeType)) {
            shareIntent.setType("audio/wav");
            file = resolveMediaFile(Utils.getAudioFolderPath(), message.file.file.name);
            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.audio_from), UserSingleton.getInstance().getUser().name));
        } else {
            // For an unknown type no file is resolved, so the chooser gets only the action and the
            // wildcard type.
            shareIntent.setType("*/*");
        }

        // The authority must equal the FileProvider authority declared for this package, or
        // getUriForFile cannot build the content URI.
        String applicationId = getPackageName() + ".provider";
        // The stream is attached only when the local copy resolved inside its media folder and
        // exists; otherwise only the caption text is shared.
        if (file != null && file.exists()) {
            Uri imageUri = FileProvider.getUriForFile(getActivity(), applicationId, file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        }

        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
    }

    private void onMenuDelete() {
        // The sender of the message gets three choices (for everyone, for me, cancel); anyone else
        // gets only delete-for-me and cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.delete_message));

        Message message = mediaMessageList.get(currentPosition);
        if (UserSingleton.userIsMe(message.getUser())) {
            builder.setPositiveButton(getString(R.string.delete_message_for_all), (dialog, which) -> {
                // A message without a server id has only a local copy, so it is removed by its
                // local id; otherwise the deletion is sent to everyone through the socket.
                if (message._id == null)
                    MessageJsonDB.removeMessageByLocalIdAsync(message.localID, null);
                else
                    sendDeleteMessage(message._id);
                // The local file and the pager page are removed after the database request has
                // been started.
                deleteFile();
                dialog.dismiss();
            });

            builder.setNegativeButton(getString(R.string.delete_message_for_me), (dialog, which) -> {
                if (message._id == null)
                    MessageJsonDB.removeMessageByLocalIdAsync(message.localID, null);
                else
                    MessageJsonDB.deleteMessageLocallyByIdAsync(message._id, null);
                deleteFile();
                dialog.dismiss();
            });

            builder.setNeutralButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        } else {
            builder.setPositiveButton(getString(R.string.delete_message_for_me), (dialog, which) -> {
                if (message._id == null)
                    MessageJsonDB.removeMessageByLocalIdAsync(message.localID, null);
                else
                    MessageJsonDB.deleteMessageLocallyByIdAsync(message._id, null);
                deleteFile();
                dialog.dismiss();
            });

            builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        }

        builder.create().show();
    }

    private void deleteFile() {
        File file = null;
        // Picks the media folder by mime type; a message of any other type resolves no file, so
        // nothing is deleted and its page stays.
        if (Utils.isMimeTypeImage(mediaMessageList.get(currentPosition).file.file.mimeType)) {
            file = resolveMediaFile(Utils.getImageFolderPath(), mediaMessageList.get(currentPosition).file.file.name);
        } else if (Utils.isMimeTypeVideo(mediaMessageList.get(currentPosition).file.file.mimeType)) {
            file = resolveMediaFile(Utils.getVideoFolderPath(), mediaMessageList.get(currentPosition).file.file.name);
        } else if (Utils.isMimeTypeAudio(mediaMessageList.get(currentPosition).file.file.mimeType)) {
            file = resolveMediaFile(Utils.getAudioFolderPath(), mediaMessageList.get(currentPosition).file.file.name);
        }

        // The page is removed only when the file was really deleted, so a missing local copy
        // leaves the pager unchanged; after the last page goes, the screen closes on Lollipop and
        // later.
        if (file != null && file.delete()) {
            previewMediaPagerAdapter.deleteItemAtPosition(currentPosition);
            if (previewMediaPagerAdapter.getCount() == 0)
                if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP)
                    finishAfterTransition();
        }
    }

    private static File resolveMediaFile(String folderPath, String name) {
        // Both paths are made canonical so that names containing ".." or links are judged by where
        // they really point.
        File file = new File(folderPath + "/" + name);
        try {
            String basePath = new File(folderPath + "/").getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator stops a sibling folder with the same prefix from matching,
            // e.g. base /m/Images would otherwise accept /m/ImagesOld/a.jpg.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            // The file must lie strictly inside the folder: with folder /m/Images, name "../a.jpg"
            // becomes /m/a.jpg and yields null, and name "." becomes the folder itself and also
            // yields null.
            if (filePath.startsWith(prefix) && filePath.length() > prefix.length())
                return file;
        } catch (IOException e) {
            // A failure to resolve canonical paths is treated as no file, which every caller
            // checks for.
            return null;
        }
        return null;
    }

    protected void sendDeleteMessage(String messageID) {
        // Emits the delete over the socket with the chat user's id and the message id, then marks
        // the message deleted locally without waiting for any reply.
        JSONObject json = EmitJsonCreator.createEmitDeleteMessage(activeUser.userID, messageID);
        SocketManager.getInstance().emitEnterpriseMessage("deleteMessage", json);
        MessageJsonDB.updateDeletedMessageByIdAsync(messageID, null);

    }

    private void onMenuViewInGallery() {
        try {
            Intent intent = new Intent();
            // Opens the local copy in another app through a content URI with read permission
            // granted to the receiving app.
            intent.setAction(android.content.Intent.ACTION_VIEW);
            Message message = mediaMessageList.get(currentPosition);
            // The extension is lower-cased first because the FileProvider derives the URI's mime
            // type from the file extension.
            message.file.file.name = UtilsFile.extensionToLowerCase(message.file.file.name);
            File file = null;
            if (Utils.isMimeTypeImage(message.file.file.mimeType)) {
                intent.setType("image/*");
                file = resolveMediaFile(Utils.getImageFolderPath(), message.file.file.name);
            } else if (Utils.isMimeTypeVideo(message.file.file.mimeType)) {
                intent.setType("video/*");
                file = resolveMediaFile(Utils.getVideoFolderPath(), message.file.file.name);
            } else if (Utils.isMimeTypeAudio(message.file.file.mimeType)) {
                intent.setType("audio/*");
                file = resolveMediaFile(Utils.getAudioFolderPath(), message.file.file.name);
            } else
                intent.setType("*/*");

            // Unknown types and names that do not resolve inside their media folder end here
            // without any feedback.
            if (file == null)
                return;
            String applicationId = getPackageName() + ".provider";
            Uri imageUri = FileProvider.getUriForFile(getActivity(), applicationId, file);
            // Intent.setData clears the type set above, so the receiving app is matched on the
            // content URI and the type the provider reports for it.
            intent.setData(imageUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached when no installed app can open this kind of file.
            BasicDialog.startOneButtonDialog(this, getString(R.string.error), getString(R.string.error_no_app_for_file));
        }
    }

    private void onMenuRotateLeft() {
        // Rotation applies only to image pages; on a video page the action is ignored.
        BaseMediaPagerFragment currentFragment = previewMediaPagerAdapter.getCurrentFragment();
        if (currentFragment instanceof FragmentPreviewImage){
            ((FragmentPreviewImage) currentFragment).rotateImageLeft();
        }
    }

    private void onMenuRotateRight() {
        BaseMediaPagerFragment currentFragment = previewMediaPagerAdapter.getCurrentFragment();
        if (currentFragment instanceof FragmentPreviewImage){
            ((FragmentPreviewImage) currentFragment).rotateImageRight();
        }
    }

    //extra methods
    private void setTitle(Message message) {
        // Title is "you" for the signed-in user's own messages or any message with a local id;
        // otherwise a contact lookup sets the contact's name, or the chat user's phone number when
        // no contact matches, and caches it on the message's user.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
            return;
        if (UserSingleton.userIsMe(message.getUser()) || !TextUtils.isEmpty(message.localID))
            actionBar.setTitle(getString(R.string.you));
        else {
            ContactsSingleton.getInstance().getContactFromServerId(message.getUser()._id, contact -> {
                if (contact != null) {
                    message.getUser().displayName = contact.displayName;
                    actionBar.setTitle(contact.displayName);
                }
                else if (userModel != null) {
                    message.getUser().displayName = userModel.phoneNumber;
                    actionBar.setTitle(userModel.phoneNumber);
                }
            });
        }
    }

    private void setSubTitle(long created) {
        // The created value is read as epoch milliseconds and formatted in the device's locale and
        // time zone.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
            return;
        // HH is a 24-hour clock, so 14:05 shows as 14:05.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy, HH:mm", Locale.getDefault());
        actionBar.setSubtitle(sdf.format(new Date(created)));
    }

    private void getMediaMessages() {
        // Without a launching message nothing is loaded and no pager is built.
        if (message == null)
            return;
        // Loads every media message of the launching message's room; the rest of setup happens
        // inside this callback.
        MessageJsonDB.getMediaMessages(message.roomID, mediaMsgList -> {
            Iterator iterator = mediaMsgList.iterator();
            while (iterator.hasNext()) {
                Message mMessage = (Message) iterator.next();
                // Entries without file details are dropped, because the menu and pager code read
                // file.file.mimeType on every message.
                if (mMessage.file == null || mMessage.file.file == null)
                    iterator.remove();
            }

            for (int i = 0; i < mediaMsgList.size(); i++) {
                // Compares with Message.equals and does not stop at the first hit, so with
                // duplicates the last match becomes the start page.
                if (mediaMsgList.get(i) != null && mediaMsgList.get(i).equals(message)) {
                    foundStartMessage = true;
                    startPosition = i;
                }
            }
            if (mediaMsgList.size() < 1) {
                // With no media left, a dialog tells the user and closes the screen once
                // dismissed; the setup below still runs in every case.
                BasicDialog.startOneButtonDialog(this, getString(R.string.no_media_messages), null)
                        .setOneButtonListener(customDialog -> {
                            customDialog.dismiss();
                            finish();
                        });
            } else if (!foundStartMessage) {
                if (startPosition >= mediaMsgList.size())
                    startPosition = 0;
                // The launching message is not among the loaded media, so the user is told the
                // file was not found and the screen closes on dismissal.
                BasicDialog.startOneButtonDialog(this, getString(R.string.file_not_found), null)
                        .setOneButtonListener(customDialog -> {
                            customDialog.dismiss();
                            finish();
                        });
            }
            // The list is assigned before getMenuLayout and initViewPager, both of which read it.
            mediaMessageList = mediaMsgList;
            activeMenuLayout = getMenuLayout();
            invalidateOptionsMenu();
            // The menu may still be null here; the invalidate above leads to onPrepareOptionsMenu,
            // which sets the icon again.
            setMenuFavoriteIcon(menu, startPosition);
            initViewPager();
        });
    }

    private void setMenuFavoriteIcon(Menu menu, int position) {
        if (menu == null || mediaMessageList == null || mediaMessageList.size() < 1)
            return;

        MenuItem menuFavorite = menu.findItem(R.id.menuFavorite);
        // A flag of 1 shows the filled star; any other value shows the empty one.
        int iconResId = mediaMessageList.get(position).isFavorite == 1 ? R.drawable.ic_star_full_white_24 : R.drawable.ic_star_empty_white_24;
        menuFavorite.setIcon(iconResId);
    }

    @Override
    public void onZoomStateChange(boolean isZoom) {
        // Paging is turned off while the image is zoomed so that panning does not swipe to another
        // page.
        if (vpMediaPreview != null)
            vpMediaPreview.setPagingEnabled(!isZoom);
    }

    private void prepareSharedElementTransition() {
        // Registers, on Lollipop and later, a callback that ties the returning shared-element
        // animation to the photo view of the page now showing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setEnterSharedElementCallback(new android.app.SharedElementCallback() {
                @Override
                public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                    // Locate the fragment view for the current position.
                    Fragment fragment = (Fragment) vpMediaPreview.getAdapter().instantiateItem(vpMediaPreview, currentPosition);
                    View view = fragment.getView();
                    // When that fragment has no view yet, the mapping is left unchanged.
                    if (view == null) {
                        return;
                    }

                    String transitionName = names.get(0);
                    // Only the first requested transition name is mapped, to the photo view.
                    sharedElements.put(transitionName, view.findViewById(R.id.photoView));
                }
            });
        }
    }

    class DepthPageTransformer implements ViewPager.PageTransformer {
        /**
         * Smallest scale of a page entering from the right, reached at position 1.
         */
        private static final float MIN_SCALE = 0.75f;

        public void transformPage(@NonNull View view, float position) {
            // Position is the page's offset from the centre in page widths: 0 is centred, -1 one
            // page to the left, 1 one page to the right.
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // A page leaving to the left keeps its normal look and simply slides away.
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);
            } else if (position <= 1) { // (0,1]
                // The incoming page stays in place while it fades in and grows; at position 0.5
                // alpha is 0.5, scale is 0.75 + 0.25 × 0.5 = 0.875, and translation is minus half
                // the page width, cancelling the pager's own scroll.
                view.setAlpha(1 - position);
                view.setTranslationX(pageWidth * -position);
                float scale = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scale);
                view.setScaleY(scale);
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }


}
