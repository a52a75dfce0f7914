/*
 * Turns a shared URI or text into chat messages for chats picked from the recent list. Both start
 * helpers pass the share type plus either a URI or a text. onCreate reads these and fills the list
 * asynchronously. Each tap toggles a chat in selectedChats, which every later send step reads.
 * onSend branches on the type. Text is sent at once. A file is copied, uploaded, then sent. Images
 * and videos are uploaded from the editor's result in onActivityResult. Every successful path ends
 * in onSent, which finishes the screen.
 */
package com.ralvaza.kamapp.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.chat.adapters.ForwardMessageRecyclerViewAdapter;
import com.ralvaza.kamapp.chat.utils.ChatHelper;
import com.ralvaza.kamapp.chat.utils.MessageHelper;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.database.tables.RecentJsonDB;
import com.ralvaza.kamapp.gallery.MediaEditorActivity;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.models.ChatsModel;
import com.ralvaza.kamapp.models.UploadFileResult;
import com.ralvaza.kamapp.utils.Toaster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Target picker for content shared into the app (type 1 image, 2 video, 3 file, 4 text). The
 * chosen chats get the text, or the file once it is uploaded; images and videos go through
 * MediaEditorActivity first. Closing this screen broadcasts "destroyShare", which also closes the
 * Share*Activity that started it (MediaEditorActivity does the same).
 */
public class ShareExternalActivity extends BaseActivity {

    /**
     * Share type codes, read back from the SHARED_TYPE extra; they are not the upload type codes
     * passed to uploadAndSend.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_FILE = 3;
    public static final int TYPE_TEXT = 4;

    /**
     * Request code that marks the editor's result in onActivityResult.
     */
    private static final int REQUEST_EDIT_MEDIA = 1;

    private RecyclerView rvChats;
    private TextView tvSelectedChats;
    /**
     * Chats in tap order, with no duplicates; it is read again when an upload finishes, so it
     * holds the selection at that moment rather than when sending began.
     */
    private final List<ChatsModel> selectedChats = new ArrayList<>();
    private MessageHelper messageHelper;
    private int type;
    private Uri sharedUri;
    private String sharedText;

    /**
     * For media or files: only SHARED_URI is set, so sharedText stays null in onCreate.
     */
    public static void start(Activity activity, Uri uri, int type) {
        Intent intent = new Intent(activity, ShareExternalActivity.class);
        intent.putExtra("SHARED_URI", uri);
        intent.putExtra("SHARED_TYPE", type);
        activity.startActivity(intent);
    }

    /**
     * For text: only SHARED_TEXT is set, so sharedUri stays null in onCreate.
     */
    public static void start(Activity activity, String text, int type) {
        Intent intent = new Intent(activity, ShareExternalActivity.class);
        intent.putExtra("SHARED_TEXT", text);
        intent.putExtra("SHARED_TYPE", type);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward_messages);
        Toolbar toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.share_to);

        // A missing type falls back to text, so the send goes through the default branch of
        // onSend.
        type = getIntent().getIntExtra("SHARED_TYPE", TYPE_TEXT);
        sharedUri = getIntent().getParcelableExtra("SHARED_URI");
        sharedText = getIntent().getStringExtra("SHARED_TEXT");
        messageHelper = new MessageHelper(this, null);

        tvSelectedChats = findViewById(R.id.tvSelectedChats);
        findViewById(R.id.fabForwardMessages).setOnClickListener(v -> onSend());

        rvChats = findViewById(R.id.rvUsers);
        rvChats.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty; the async database callback below fills it.
        ForwardMessageRecyclerViewAdapter adapter = new ForwardMessageRecyclerViewAdapter(new ArrayList<>(), this);
        adapter.setListener(this::onChatClicked);
        rvChats.setAdapter(adapter);

        RecentJsonDB.getAllRecentAsync(new RecentJsonDB.OnDatabaseFinish() {
            @Override
            public void onAllGetRecent(List<ChatsModel> data) {
                // Sorted with ContactModel's descending-time comparator before the adapter gets
                // the list.
                Collections.sort(data, new ContactModel.SortByDescendingTimeComparator());
                ((ForwardMessageRecyclerViewAdapter) rvChats.getAdapter()).setData(data);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Sent on every destroy, including back and up, and before super.onDestroy.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("destroyShare"));
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onChatClicked(ChatsModel model) {
        // Tapping toggles the chat; the chosen names are listed in the order they were tapped.
        if (selectedChats.contains(model)) {
            selectedChats.remove(model);
        } else {
            selectedChats.add(model);
        }
        StringBuilder sb = new StringBuilder();
        for (ChatsModel chat : selectedChats) {
            // The separator goes before every entry after the first. A chat with neither a user
            // nor a room adds only the separator.
            if (sb.length() > 0) sb.append(", ");
            if (chat.user != null) sb.append(chat.user.displayName);
            else if (chat.room != null) sb.append(chat.room.name);
        }
        tvSelectedChats.setText(sb.toString());
    }

    private void onSend() {
        // With no chat chosen, the button does nothing.
        if (selectedChats.isEmpty()) return;
        switch (type) {
            case TYPE_IMAGE:
                // The upload happens later, when the editor returns its files to onActivityResult
                // under REQUEST_EDIT_MEDIA.
                MediaEditorActivity.startWithSingleImage(this, sharedUri, REQUEST_EDIT_MEDIA);
                break;
            case TYPE_VIDEO:
                MediaEditorActivity.startWithSingleVideo(this, sharedUri, REQUEST_EDIT_MEDIA);
                break;
            case TYPE_FILE:
                // The content is copied to a temp file first, then uploaded as a document.
                new ChatHelper().getFile(new Intent().setData(sharedUri), this, path -> {
                    // An empty or null path ends the flow silently, and the screen stays open.
                    if (!TextUtils.isEmpty(path)) uploadAndSend(path, 3, "");
                });
                break;
            default:
                // Also handles any unknown type. Empty text returns without finishing the screen.
                if (TextUtils.isEmpty(sharedText)) return;
                for (ChatsModel chat : selectedChats) {
                    messageHelper.sendTextMessage(sharedText, chat.getRoomId());
                }
                onSent();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other requests, cancelled edits and missing data are ignored.
        if (requestCode != REQUEST_EDIT_MEDIA || resultCode != RESULT_OK || data == null) return;
        ArrayList<GalleryFile> files = data.getParcelableArrayListExtra("PATHS_TO_UPLOAD");
        if (files == null) return;
        for (GalleryFile file : files) {
            // Each returned file is uploaded on its own. A video share passes upload type 2 and
            // anything else passes 4. A missing description becomes an empty caption.
            uploadAndSend(file.path, type == TYPE_VIDEO ? 2 : 4, file.description == null ? "" : file.description);
        }
    }

    /**
     * Uploads the file once and sends it to every chosen chat.
     */
    private void uploadAndSend(String path, int uploadType, final String caption) {
        // One upload produces one result, whose data is sent to every selected chat, so the file
        // is not uploaded once per chat.
        new ChatHelper().uploadFile(uploadType, path, this, null, new ChatHelper.ResponseUpload() {
            @Override
            public void onResponseWithData(UploadFileResult result) {
                for (ChatsModel chat : selectedChats) {
                    messageHelper.sendFile(result.data, caption, chat.getRoomId());
                }
                onSent();
            }

            @Override
            public void onResponseError(String pathOriginal) {
                // On failure only a toast is shown. The screen and the selection stay, so the user
                // can press send again.
                Toaster.with(ShareExternalActivity.this).text(R.string.response_code_file_upload_failed).duration(Toast.LENGTH_LONG).gravity(Gravity.CENTER).popup();
            }

            @Override
            public void onCanceled(String filePath) {
            }
        });
    }

    /**
     * A single target opens that chat; several only show a toast. The screen closes in both cases.
     */
    private void onSent() {
        // For example, one selected chat opens that chat; three selected chats show the "sending"
        // toast instead.
        if (selectedChats.size() == 1) {
            ChatActivity.startChatActivityWithRecentModel(this, selectedChats.get(0), null, null, false);
        } else {
            Toaster.with(this).text(R.string.sending_messages).duration(Toast.LENGTH_LONG).gravity(Gravity.CENTER).popup();
        }
        finish();
    }
}
