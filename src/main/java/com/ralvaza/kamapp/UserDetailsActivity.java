/*
 * Shows a profile screen for one other user: header avatar, title and online or last-seen
 * subtitle, about text, phone number, a strip of locally stored media from the shared chat, a mute
 * switch, a block toggle, and menu actions that hand off to the system contacts app. It starts
 * from either a full UserModel or a chat User. For the chat User, or a model with no description,
 * getUserDetails fetches the profile and then runs afterHasUser, which fills the views, wires the
 * buttons and derives chatIdDB. Media can only load once chatIdDB exists. shownMessages and the
 * static MediaPreviewActivity.currentPosition tie a tapped thumbnail to the preview screen and to
 * the return transition. The phonebook lookup in resolveDisplayName sets the title and decides
 * which menu group is visible.
 */
package com.ralvaza.kamapp;

import android.app.Activity;
import android.app.SharedElementCallback;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.appbar.SubtitleCollapsingToolbarLayout;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.chat.media.AvatarPreviewActivity;
import com.ralvaza.kamapp.chat.media.MediaActivity;
import com.ralvaza.kamapp.chat.media.adapters.MediaAdapter;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.database.tables.MessageJsonDB;
import com.ralvaza.kamapp.dialogs.BasicDialog;
import com.ralvaza.kamapp.gallery.MediaPreviewActivity;
import com.ralvaza.kamapp.managers.socket.SocketManager;
import com.ralvaza.kamapp.models.Attributes;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.User;
import com.ralvaza.kamapp.models.UserDataModel;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.Toaster;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsCalls;
import com.ralvaza.kamapp.utils.UtilsImage;
import com.ralvaza.kamapp.utils.UtilsUserApis;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Response;

public class UserDetailsActivity extends BaseActivity {

    private TextView tvUserDesc, tvPhoneNumber, tvMediaNumber;
    private RecyclerView rvAttachments;
    /**
     * Holds the chat's media messages as returned by the database. onResume passes this same list
     * to setMediaData, which removes entries in place, so after the first resume it holds only
     * messages whose files exist.
     */
    private List<Message> mediaMessages;
    /**
     * The filtered list most recently passed to setMediaData. Thumbnail click positions index into
     * this list, and the adapter shows at most its first 14 entries.
     */
    private List<Message> shownMessages;
    private MediaAdapter mediaAdapter;
    private SwitchCompat scDisturb;
    private ProgressBar pbForMute;

    private UserModel userModel;
    private ImageView ivToolbar;
    private SubtitleCollapsingToolbarLayout collapsingToolbar;

    /**
     * Mirrors whether the user was in UserSingleton.blockedUsers when afterHasUser ran. After that
     * it flips only when a block or unblock request succeeds, and it chooses which action the next
     * click sends.
     */
    private boolean isBlocked = false;
    private TextView tvBlock;
    private RelativeLayout rlBlock, rlAttachments;
    private LinearLayout llAttachmentsRoot;
    private ImageButton btnChat, btnVideoCall, btnAudioCall;

    /**
     * The local room id for the chat with this user. It stays null until afterHasUser runs, and
     * getMediaMessages does nothing while it is null.
     */
    private String chatIdDB;

    private Menu menu;
    private String displayName;
    /**
     * -1 means online and -2 means blank, either unknown or hidden by privacy. Any other value is
     * formatted as a last-seen time, with 0 formatted as the current time.
     */
    private long lastSeenTimestamp = 0;
    /**
     * Set by resolveDisplayName. It chooses between the "known" and "unknown" menu groups in
     * setMenuOptions.
     */
    private boolean isInPhonebook = false;

    /**
     * Sends the full model under TARGET_USER. onCreate uses it right away and fetches from the
     * server only if its description is null.
     */
    public static void startActivity(Activity context, UserModel userModel) {
        Intent intent = new Intent(context, UserDetailsActivity.class);
        intent.putExtra("TARGET_USER", userModel);
        if (context instanceof BaseActivity) {
            context.startActivity(intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Sends a chat User under TARGET_USER_FROM_CHAT. onCreate reads only its userID and always
     * loads the profile from the server before anything is shown.
     */
    public static void startActivity(Activity context, User user) {
        Intent intent = new Intent(context, UserDetailsActivity.class);
        intent.putExtra("TARGET_USER_FROM_CHAT", user);
        if (context instanceof BaseActivity) {
            context.startActivity(intent);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);
        Toolbar toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tvUserDesc = findViewById(R.id.tvDescription);
        tvPhoneNumber = findViewById(R.id.tvPhoneNumber);
        rvAttachments = findViewById(R.id.rvAttachments);
        scDisturb = findViewById(R.id.dnd_switch);
        pbForMute = findViewById(R.id.pbForMute);
        ivToolbar = findViewById(R.id.ivToolbar);
        collapsingToolbar = findViewById(R.id.collapsingToolbar);
        tvBlock = findViewById(R.id.tvBlock);
        rlBlock = findViewById(R.id.rlBlock);
        btnChat = findViewById(R.id.ibMessage);
        btnVideoCall = findViewById(R.id.ibVideoCall);
        btnAudioCall = findViewById(R.id.ibVoiceCall);
        rlAttachments = findViewById(R.id.rlAttachments);
        tvMediaNumber = findViewById(R.id.tvMediaNumber);
        llAttachmentsRoot = findViewById(R.id.llAttachmentsRoot);


        // A TARGET_USER model with a null description is treated as partial. The fetch starts, but
        // afterHasUser still runs now with the partial data, and it runs again when the fetch
        // returns.
        if (getIntent().hasExtra("TARGET_USER")) {
            userModel = getIntent().getParcelableExtra("TARGET_USER");
            if (userModel.description == null) {
                getUserDetails(userModel._id);
            }

            afterHasUser();
        } else if (getIntent().hasExtra("TARGET_USER_FROM_CHAT")) {
            User user = getIntent().getParcelableExtra("TARGET_USER_FROM_CHAT");
            // userModel stays null on this path until the request succeeds, so onResume skips
            // resolveDisplayName and getMediaMessages returns early below.
            getUserDetails(user.userID);
        } else {
            // The return skips the list setup and transitions. The activity stays open behind the
            // dialog, and onResume still runs but finds userModel and mediaMessages null.
            BasicDialog.startOneButtonDialog(getActivity(), getString(R.string.error), getString(R.string.no_user_model));
            return;
        }

        // Lays out the thumbnails as a horizontal strip. The transparent separator drawable spaces
        // the items apart.
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, manager.getOrientation());
        itemDecoration.setDrawable(Objects.requireNonNull(ContextCompat.getDrawable(this, R.drawable.separator_horizontal_trans)));
        rvAttachments.setNestedScrollingEnabled(false);
        rvAttachments.addItemDecoration(itemDecoration);
        rvAttachments.setLayoutManager(manager);

        // Loads media only on the TARGET_USER path, where afterHasUser has already set chatIdDB.
        // On the chat path the success callback of getUserDetails triggers this load instead.
        getMediaMessages();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            prepareTransitions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Filters the list again on every resume, so files deleted while away drop out. It then
        // scrolls to the thumbnail last opened in the preview so the return transition can find
        // it. On the first resume the list is usually still null because the database callback has
        // not arrived.
        if (rvAttachments != null && mediaMessages != null) {
            setMediaData(mediaMessages);
            scrollToPosition();
        }
        // Runs the lookup again so a contact added or edited in the contacts app changes the title
        // and menu.
        if (userModel != null)
            resolveDisplayName(userModel);
    }

    /**
     * Can run twice for the same screen, once with a partial model and once with the fetched one.
     * Each run replaces the click listeners and starts another online-status request and name
     * lookup.
     */
    private void afterHasUser() {

        if (userModel.shouldShowAbout()) {
            tvUserDesc.setText(userModel.description);
            tvUserDesc.setVisibility(View.VISIBLE);
        } else {
            tvUserDesc.setVisibility(View.GONE);
        }

        tvPhoneNumber.setText(userModel.phoneNumber);

        collapsingToolbar.setScrimAnimationDuration(200);
        collapsingToolbar.setTitleEnabled(true);
        collapsingToolbar.setCollapsedTitleTextColor(getResources().getColor(R.color.white));
        collapsingToolbar.setExpandedTitleTextColor(getResources().getColor(R.color.white));
        collapsingToolbar.setCollapsedSubtitleTextColor(getResources().getColor(R.color.white));
        collapsingToolbar.setExpandedSubtitleTextColor(getResources().getColor(R.color.white));

        // The socket reply arrives asynchronously and ends in setUserOnlineStatus, which updates
        // the subtitle.
        getUserOnlineStatus(userModel._id);

        resolveDisplayName(userModel);

        // The room id is built from this user's model together with the signed-in user's created
        // value and _id. The media query and contact sharing both use this id.
        chatIdDB = Utils.generateRoomIdWithMe(userModel, UserSingleton.getInstance().getUser().created,
                UserSingleton.getInstance().getUser()._id);

        rlAttachments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaActivity.start(UserDetailsActivity.this, userModel, null);
            }
        });

        btnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatActivity.startChatActivityWithTargetUser(UserDetailsActivity.this, userModel, null, null, false, null);
                // Closes this screen after opening the chat, so going back from the chat skips the
                // profile.
                finish();
            }
        });

        btnAudioCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UtilsCalls.startOutgoingCall(getActivity(), userModel, false);
            }
        });

        btnVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UtilsCalls.startOutgoingCall(getActivity(), userModel, true);
            }
        });

        // Uses the uploaded picture's server name when the whole avatar chain is present.
        // Otherwise it falls back to the URL that Utils builds from the whole model.
        String url = (userModel.avatar != null && userModel.avatar.picture != null && userModel.avatar.picture.nameOnServer != null) ?
                Utils.getAvatarUrl(userModel.avatar.picture.nameOnServer) : Utils.getAvatarUrl(userModel);
        if (userModel.shouldShowProfilePicture()) {
            // The header click action depends on the load result: a loaded image opens the avatar
            // preview, and a failed load shows a toast. Both callbacks return false, so Glide
            // still delivers the result or error drawable to the view.
            UtilsImage.setImage(url, ivToolbar, true, null, new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    collapsingToolbar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Toaster.with(getActivity()).text(R.string.no_profile_photo).gravity(Gravity.CENTER).popup();
                        }
                    });
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    collapsingToolbar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AvatarPreviewActivity.start(UserDetailsActivity.this, userModel);
                        }
                    });
                    return false;
                }
            }, R.drawable.img_avatar_contact);
        } else {
            // When the picture is hidden, only the placeholder is shown and no header click
            // listener is set.
            ivToolbar.setImageResource(R.drawable.img_avatar_contact);
        }

        // The initial state is set before onMuteChanged is attached on the first pass, so showing
        // the stored mute value does not send a mute request.
        if (UserSingleton.getInstance().mutedUsers.contains(userModel._id)) {
            scDisturb.setChecked(true);
        } else {
            scDisturb.setChecked(false);
        }
        scDisturb.setOnCheckedChangeListener(onMuteChanged);

        if (UserSingleton.getInstance().blockedUsers.contains(userModel._id)) {
            tvBlock.setText(getString(R.string.unblock));
            isBlocked = true;
        } else {
            tvBlock.setText(getString(R.string.block));
            isBlocked = false;
        }
        rlBlock.setOnClickListener(onBlockClicked);

    }


    private void getMediaMessages() {
        if (chatIdDB == null)
            return;

        // The callback receives the database list. The unfiltered copy is kept before setMediaData
        // removes entries from the original.
        MessageJsonDB.getMediaMessages(chatIdDB, new MessageJsonDB.OnDatabaseFinish() {
            @Override
            public void onGetMessages(ArrayList<Message> messages) {

                mediaMessages = new ArrayList<>(messages);
                setMediaData(messages);

            }
        });
    }

    /**
     * Removes, in place, every message with no file info or whose local file is missing. The
     * folder is chosen by MIME type, and anything not image or video is looked up in the audio
     * folder. For example, 20 messages with 3 lacking file info and 2 files deleted leave 15. The
     * strip then shows 14 and the counter shows 15.
     */
    private void setMediaData(List<Message> messages) {
        Iterator<Message> messageIterator = messages.iterator();
        while (messageIterator.hasNext()) {
            Message message = messageIterator.next();
            if (message.file == null || message.file.file == null) {
                messageIterator.remove();
            } else {
                File file;
                if (Utils.isMimeTypeImage(message.file.file.mimeType)) {
                    file = new File(Utils.getImageFolderPath() + "/" + message.file.file.name);
                } else if (Utils.isMimeTypeVideo(message.file.file.mimeType)) {
                    file = new File(Utils.getVideoFolderPath() + "/" + message.file.file.name);
                } else {
                    file = new File(Utils.getAudioFolderPath() + "/" + message.file.file.name);
                }

                if (!file.exists()) {
                    messageIterator.remove();
                }
            }
        }

        // When nothing survives the filter, the whole attachments section is hidden. The adapter
        // and counter keep whatever they held before.
        if (messages.size() == 0) {
            llAttachmentsRoot.setVisibility(View.GONE);
        } else {
            // Caps the strip at 14 thumbnails. A list of exactly 15 or more still shows only 14.
            int total = (messages.size() < 15) ? messages.size() : 14;
            shownMessages = messages;

            if (mediaAdapter == null) {
                // The first adapter gets a subList view backed by the filtered list itself. Later
                // updates pass a separate copy instead.
                mediaAdapter = new MediaAdapter(messages.subList(0, total), true);
                mediaAdapter.setListener(new MediaAdapter.OnMediaClickListener() {
                    @Override
                    public void onMediaMessageClick(int position, ImageView imageView) {
                        // The stored position is read back by prepareTransitions and
                        // scrollToPosition. They use it to find the same thumbnail when returning
                        // from the preview.
                        MediaPreviewActivity.currentPosition = position;
                        // The position indexes the filtered list last passed to the adapter.
                        // The same position is stored statically so the return
                        // transition and scrollToPosition can find the thumbnail.
                        MediaPreviewActivity.startFromDetails(UserDetailsActivity.this, imageView, userModel, null, shownMessages.get(position), position);
                    }

                    @Override
                    public void onMoreMessageClick() {
                        MediaActivity.start(UserDetailsActivity.this, userModel, null);
                    }
                });

                rvAttachments.setAdapter(mediaAdapter);
            } else
                mediaAdapter.setData(new ArrayList<>(messages.subList(0, total)));

            // Shows the full filtered count, not the capped number of thumbnails.
            tvMediaNumber.setText(String.valueOf(messages.size()));
        }
    }

    /**
     * Loads the profile by id. onTryAgain and onNewToken both send the same request again for the
     * same id, with no limit on the number of attempts.
     */
    private void getUserDetails(String userId) {
        RetrofitClient.users().getUserDetail(userId, NetworkUtils.getHeaders(getActivity())).enqueue(new CustomResponse<UserDataModel>(getActivity(), true, true) {
            @Override
            public void onCustomSuccess(Call<UserDataModel> call, Response<UserDataModel> response) {
                super.onCustomSuccess(call, response);
                UserDataModel userModel = response.body();
                UserModel previous = UserDetailsActivity.this.userModel;

                // Replaces the model with the server's copy, so afterHasUser below fills the views
                // from the fetched data.
                UserDetailsActivity.this.userModel = userModel.data.user;

                // Keep the locally known name when a user was already present
                if (previous != null)
                    UserDetailsActivity.this.userModel.name = previous.name;

                afterHasUser();
                // A null list means media never loaded, as on the chat path where chatIdDB was
                // null in onCreate. The load now has the room id it needs.
                if (mediaMessages == null)
                    getMediaMessages();
            }

            @Override
            public void onTryAgain(Call<UserDataModel> call, Response<UserDataModel> response) {
                super.onTryAgain(call, response);

                getUserDetails(userId);
            }

            @Override
            public void onNewToken() {
                getUserDetails(userId);
            }
        });
    }

    /**
     * Adjusts the exit transition toward the preview so the first shared-element name maps to the
     * thumbnail ImageView at the stored position. When that row is not laid out, the default
     * mapping is left unchanged.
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

                sharedElements.put(names.get(0), selectedViewHolder.itemView.findViewById(R.id.ivThumbnail));
            }
        });
    }

    /**
     * Waits for the next layout pass, then runs once by removing itself, so repeated resumes do
     * not stack listeners.
     */
    private void scrollToPosition() {
        rvAttachments.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                rvAttachments.removeOnLayoutChangeListener(this);
                final RecyclerView.LayoutManager layoutManager = rvAttachments.getLayoutManager();
                View viewAtPosition = layoutManager.findViewByPosition(MediaPreviewActivity.currentPosition);
                // Scroll to position if the view for the current position is null (not currently part of
                // layout manager children), or it's not completely visible.
                if (viewAtPosition == null || layoutManager.isViewPartiallyVisible(viewAtPosition, false, true)) {
                    rvAttachments.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posting defers the scroll until after the current layout pass
                            // finishes.
                            layoutManager.scrollToPosition(MediaPreviewActivity.currentPosition);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends "mute" or "unmute" according to the new switch state. A progress bar replaces the
     * switch until the request ends.
     */
    private CompoundButton.OnCheckedChangeListener onMuteChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton b, boolean isChecked) {
            scDisturb.setVisibility(View.INVISIBLE);
            pbForMute.setVisibility(View.VISIBLE);
            // The switch is hidden while the request runs so it cannot be toggled again. It is
            // shown again in success() and error().
            UtilsUserApis.muteUser(isChecked ? "mute" : "unmute", userModel._id, 1, getActivity(), new UtilsUserApis.ApiEnd() {
                @Override
                public void error() {
                    // Detaching the listener before reverting keeps the revert from firing a
                    // second request.
                    scDisturb.setOnCheckedChangeListener(null);
                    scDisturb.setChecked(!isChecked);
                    // Reattaches the listener so later user toggles send requests again.
                    scDisturb.setOnCheckedChangeListener(UserDetailsActivity.this.onMuteChanged);
                    scDisturb.setVisibility(View.VISIBLE);
                    pbForMute.setVisibility(View.GONE);
                }

                @Override
                public void success() {
                    scDisturb.setVisibility(View.VISIBLE);
                    pbForMute.setVisibility(View.GONE);
                }
            });
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_user_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Keeps the menu so updateOptionsMenu can set group visibility again after the asynchronous
     * name lookup finishes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;
        setMenuOptions();
        return super.onPrepareOptionsMenu(menu);
    }

    private void updateOptionsMenu() {
        // Before the menu exists this does nothing. onPrepareOptionsMenu applies the current
        // isInPhonebook value once the menu is created.
        if (menu != null) onPrepareOptionsMenu(menu);
    }

    /**
     * Exactly one of the two groups is visible at a time. Known contacts get edit, view and share,
     * and unknown numbers get the add options, depending on how the menu resource assigns items to
     * groups.
     */
    private void setMenuOptions() {
        if (isInPhonebook) {
            menu.setGroupVisible(R.id.groupUserKnown, true);
            menu.setGroupVisible(R.id.groupUserUnknown, false);
        } else {
            menu.setGroupVisible(R.id.groupUserKnown,false);
            menu.setGroupVisible(R.id.groupUserUnknown, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menuVerifySecurityCode:

                break;
            case R.id.menuShare:
                onShareContact();
                break;
            case R.id.menuEdit:
                onEditContact();
                break;
            case R.id.menuViewInAddressBook:
                onViewContact();
                break;
            case R.id.menuAddToContacts:
                onAddToContacts();
                break;
            case R.id.menuAddToExistingContact:
                onAddToExistingContact();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Every listed item other than home is reported as handled.
        return true;
    }

    private void onAddToContacts() {
        // Opens the system new-contact form, prefilled with the profile name and phone number.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, userModel.name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, userModel.phoneNumber);
        startActivity(intent);
    }

    private void onAddToExistingContact() {
        // INSERT_OR_EDIT lets the user pick an existing contact or create one. The name and phone
        // are prefilled either way.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, userModel.name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, userModel.phoneNumber);
        startActivity(intent);
    }

    private void onShareContact() {
        // The local contact is found by server id. Without it there is no lookup key to export a
        // vCard from, so an error dialog is shown instead.
        ContactsSingleton.getInstance().getContactFromServerId(userModel._id, new ContactsSingleton.GetContact() {
            @Override
            public void getContact(ContactModel contactModel) {
                if (contactModel != null) {
                    try {
                        AssetFileDescriptor fd;
                        Uri uri;
                        // Reads the contact's vCard through its lookup key and builds the message
                        // body from the bytes as a string.
                        uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, contactModel.lookUpKey);
                        fd = getContentResolver().openAssetFileDescriptor(uri, "r");
                        byte[] buf = Utils.readBytes(fd.createInputStream());
                        String encoded = new String(buf);

                        Message message = new Message();
                        message.attributes = new Attributes();
                        message.attributes.hasApp = true;

                        // The same room id that afterHasUser derives is computed again here, and
                        // the signed-in user's chat model is built for that room.
                        String room = Utils.generateRoomIdWithMe(userModel, UserSingleton.getInstance().getUser().created,
                                UserSingleton.getInstance().getUser()._id);

                        message.fillMessageForSend(UserSingleton.getInstance().generateChatUserModel(room), encoded,
                                4, null, null);

                        // open forward activity
                        ForwardMessagesActivity.start(UserDetailsActivity.this, message);
                    } catch (IOException e) {
                        // A read failure is only logged, so the user sees nothing and the forward
                        // screen does not open.
                        e.printStackTrace();
                    }
                } else {
                    BasicDialog.startOneButtonDialog(getActivity(), getString(R.string.error_contact_title), getString(R.string.error_contact_fetching));
                }
            }
        });
    }

    private void onEditContact() {
        ContactsSingleton.getInstance().getContactFromServerId(userModel._id, new ContactsSingleton.GetContact() {
            @Override
            public void getContact(ContactModel contactModel) {
                if (contactModel != null) {
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    // The lookup URI is built from both the contact id and the lookup key, so the
                    // contacts app can still find the contact if its id changes.
                    Uri uri = ContactsContract.Contacts.getLookupUri(contactModel.contactId, contactModel.lookUpKey);
                    intent.setDataAndType(uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                    startActivity(intent);
                } else {
                    BasicDialog.startOneButtonDialog(getActivity(), getString(R.string.error_contact_title), getString(R.string.error_contact_not_found));
                }
            }
        });
    }

    private void onViewContact() {
        ContactsSingleton.getInstance().getContactFromServerId(userModel._id, new ContactsSingleton.GetContact() {
            @Override
            public void getContact(ContactModel contactModel) {
                if (contactModel != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = ContactsContract.Contacts.getLookupUri(contactModel.contactId, contactModel.lookUpKey);
                    intent.setDataAndType(uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                    startActivity(intent);
                } else {
                    BasicDialog.startOneButtonDialog(getActivity(), getString(R.string.error_contact_title), getString(R.string.error_contact_fetching));
                }
            }
        });
    }

    private View.OnClickListener onBlockClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The action follows isBlocked, and the flag and label flip only in success. On error
            // both stay unchanged.
            UtilsUserApis.blockUser(isBlocked ? "unblock" : "block", userModel._id, getActivity(), new UtilsUserApis.ApiEnd() {
                @Override
                public void success() {
                    isBlocked = !isBlocked;
                    if (isBlocked) {
                        tvBlock.setText(getString(R.string.unblock));
                    } else {
                        tvBlock.setText(getString(R.string.block));
                    }
                }

                @Override
                public void error() {

                }
            });
        }
    };

    private void getUserOnlineStatus(String userId) {
        // The first callback argument is read as a number. A missing or null argument is stored as
        // -2, which leaves the subtitle blank.
        SocketManager.getInstance().emitEnterpriseMessageWithCallback("onlineStatus", userId, args -> {
            if (args.length > 0 && args[0] != null)
                lastSeenTimestamp = ((Number) args[0]).longValue();
            else
                lastSeenTimestamp = -2;

            // The socket callback may not arrive on the main thread. setUserOnlineStatus switches
            // to it before touching views.
            setUserOnlineStatus();
        });
    }

    private void setUserOnlineStatus() {
        // When last seen is hidden for this user, every value except online (-1) becomes -2. An
        // online user is still shown as online.
        if (!userModel.shouldShowLastSeen(userModel._id) && lastSeenTimestamp != -1) lastSeenTimestamp = -2;
        runOnUiThread(() -> {
            if (lastSeenTimestamp == -1) {
                collapsingToolbar.setSubtitle(getString(R.string.online_now));
            } else if (lastSeenTimestamp == -2) {
                collapsingToolbar.setSubtitle("");
            } else {
                long now = System.currentTimeMillis();
                String formattedTime;
                // A value of 0 is formatted as zero time ago, since now is passed as both times.
                if (lastSeenTimestamp == 0) {
                    formattedTime = String.format(getString(R.string.last_seen),
                            DateUtils.getRelativeTimeSpanString(now, now, 1000L, DateUtils.FORMAT_ABBREV_RELATIVE).toString());
                } else {
                    formattedTime = String.format(getString(R.string.last_seen),
                            DateUtils.getRelativeTimeSpanString(lastSeenTimestamp, now, 1000L, DateUtils.FORMAT_ABBREV_RELATIVE).toString());
                }
                // Anything within 5000 ms of now is shown as "just now". For example, a timestamp
                // 3000 ms old shows "just now", while one 120000 ms old shows an abbreviated
                // relative span with one-second resolution.
                if ((now - lastSeenTimestamp) <= 5000) {
                    formattedTime = String.format(getString(R.string.last_seen), getString(R.string.just_now));
                }
                collapsingToolbar.setSubtitle(formattedTime);
            }
        });
    }

    /**
     * Looks the phone number up in the device phonebook. A match gives the contact's display name;
     * otherwise the title is the raw phone number, not the server name. Either way the menu is
     * refreshed to match.
     */
    private void resolveDisplayName(UserModel userModel) {
        if (userModel == null) return;

        ContactsSingleton.getInstance().getContactWithFormattedNumber(userModel.phoneNumber,
                new ContactsSingleton.GetContact() {
                    @Override
                    public void getContact(ContactModel contactFound) {
                        if (contactFound != null) {
                            isInPhonebook = true;
                            displayName = contactFound.displayName;
                        } else {
                            isInPhonebook = false;
                            displayName = userModel.phoneNumber;
                        }
                        collapsingToolbar.setTitle(displayName);
                        updateOptionsMenu();
                    }
                });
    }
}
