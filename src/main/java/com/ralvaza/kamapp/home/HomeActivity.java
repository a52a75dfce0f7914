/*
 * Hosts the home screen, a three-page pager of chats, status and calls fragments under a toolbar
 * that switches between a default menu, a search bar and a multi-select menu. On creation it syncs
 * contacts, opens the socket, opens a chat from push-notification data, registers the push token
 * and builds the pager. On each resume it refreshes the user details and checks the app version.
 * Page changes set activeFragment and activeMenuLayout, which drive the floating buttons and the
 * menu inflated after invalidateOptionsMenu. Chats fragment callbacks fill selectedChats, and the
 * pin, mute, archive and delete actions read that list, write to the server or local tables,
 * broadcast UPDATE_RECENT and then clear the selection.
 */
package com.ralvaza.kamapp.home;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralvaza.kamapp.AddGroupMembersActivity;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.SelectContactActivity;
import com.ralvaza.kamapp.StartCallActivity;
import com.ralvaza.kamapp.adapters.SearchAdapter;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponseNoNewToken;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.call.webrtc.apprtc.CallActivity;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.contacts.ContactsService;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.database.tables.MessageJsonDB;
import com.ralvaza.kamapp.database.tables.RecentJsonDB;
import com.ralvaza.kamapp.dialogs.BasicDialog;
import com.ralvaza.kamapp.dialogs.MediaSelectDialog;
import com.ralvaza.kamapp.dialogs.PermissionRequestDialog;
import com.ralvaza.kamapp.gallery.GalleryActivity;
import com.ralvaza.kamapp.home.adapters.HomePagerAdapter;
import com.ralvaza.kamapp.home.fragments.CallsFragment;
import com.ralvaza.kamapp.home.fragments.ChatsFragment;
import com.ralvaza.kamapp.home.fragments.StatusFragment;
import com.ralvaza.kamapp.managers.NetworkConnectivityManager;
import com.ralvaza.kamapp.managers.socket.SocketManager;
import com.ralvaza.kamapp.models.AppVersion;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.ChatsModel;
import com.ralvaza.kamapp.models.NotificationModel;
import com.ralvaza.kamapp.models.UserDataModel;
import com.ralvaza.kamapp.models.post_models.DeleteChatsPostModel;
import com.ralvaza.kamapp.models.post_models.JustPushTokenModel;
import com.ralvaza.kamapp.models.post_models.MuteChatsPostModel;
import com.ralvaza.kamapp.models.post_models.PinChatsPostModel;
import com.ralvaza.kamapp.notifications.NotificationActionReceiver;
import com.ralvaza.kamapp.qrcode.BarcodeCaptureActivity;
import com.ralvaza.kamapp.settings.SettingsActivity;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.status.NewMediaStatusActivity;
import com.ralvaza.kamapp.status.NewTextStatusActivity;
import com.ralvaza.kamapp.status.StatusPrivacyActivity;
import com.ralvaza.kamapp.utils.AnimationUtils;
import com.ralvaza.kamapp.utils.AutoDownloadManager;
import com.ralvaza.kamapp.utils.ErrorReporting;
import com.ralvaza.kamapp.utils.PermissionUtils;
import com.ralvaza.kamapp.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Implements the chats fragment's click and selection callbacks and the status fragment's
 * new-status callback. The fragments report to this activity, which owns the toolbar, the menu and
 * the selection state they share.
 */
public class HomeActivity extends BaseActivity implements ChatsFragment.OnChatClickListener, StatusFragment.OnStatusListener {

    /**
     * Codes for the page on screen. checkPermissions and onFabSecondaryClick branch on them, and
     * after its default of chats, activeFragment is changed only in setActiveFragment.
     */
    private static final int ACTIVE_FRAGMENT_CHATS = 1;
    private static final int ACTIVE_FRAGMENT_STATUS = 2;
    private static final int ACTIVE_FRAGMENT_CALLS = 3;

    private Toolbar toolbar;
    private Toolbar searchToolbar;
    private TabLayout tlPagerTabStrip;
    private ViewPager vpHomePager;
    private HomePagerAdapter pagerAdapter;
    /**
     * Search item in the search toolbar's menu. It is null when the layout has no search toolbar,
     * and showSearch and hideSearch use it without a check.
     */
    private MenuItem searchMenuItem;
    private AutoCompleteTextView txtSearch;
    /**
     * Menu of the separate search toolbar, distinct from menu, which holds the main toolbar's
     * items inflated from activeMenuLayout.
     */
    private Menu searchMenu;
    /**
     * Set in onCreateOptionsMenu. onMultipleSelectActivated, onMultipleSelectDeactivated and
     * refreshMenuIconState use it without a null check, so they expect the options menu to exist
     * already.
     */
    private Menu menu;
    private RelativeLayout rlToolbars;
    private AppBarLayout appBarLayout;
    private FloatingActionButton fabNew;
    private FloatingActionButton fabSecondary;

    /**
     * True while the search toolbar is shown. Back press, page change, chat click and
     * search-result click each close search when it is set.
     */
    private boolean isSearchVisible = false;
    private int activeFragment = ACTIVE_FRAGMENT_CHATS;
    /**
     * Mirrors the visibility of fabSecondary, so show and hide are only called when this flag says
     * the state changes.
     */
    private boolean isSecondaryButtonVisible = false;

    /**
     * Menu resource that onCreateOptionsMenu inflates. setActiveFragment changes it and then
     * invalidates the menu so the new layout takes effect.
     */
    private int activeMenuLayout = R.menu.menu_home_chats;

    /**
     * Chats picked in multi-select mode, in selection order; an empty list means multi-select is
     * off. The pin and mute success callbacks iterate this list when the response arrives, not a
     * copy taken when the request was made.
     */
    private ArrayList<ChatsModel> selectedChats = new ArrayList<>();

    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy.
     */
    private NetworkConnectivityManager networkChangedReceiver = new NetworkConnectivityManager();
    private NotificationActionReceiver notificationActionReceiver = new NotificationActionReceiver();

    //region Activity lifecycle

    public static void startActivity(Activity activity) {
        // Plain launch with no extras, so onCreate skips the push-notification branch.
        Intent intent = new Intent(activity, HomeActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        setSearchToolbar();

        vpHomePager = findViewById(R.id.vpHomePager);
        tlPagerTabStrip = findViewById(R.id.tlPagerTabStrip);
        appBarLayout = findViewById(R.id.appBarLayout);
        rlToolbars = findViewById(R.id.rlToolbars);

        fabNew = findViewById(R.id.fabNew);
        // The main button's action depends on the current page. checkPermissions gets the needed
        // permissions first, then opens the contact picker, the call starter or the media chooser.
        fabNew.setOnClickListener(view -> checkPermissions());

        fabSecondary = findViewById(R.id.fabSecondary);
        fabSecondary.setScaleType(ImageView.ScaleType.CENTER);
        fabSecondary.setOnClickListener(view -> onFabSecondaryClick());

        AutoDownloadManager.setDefaultsIfUnset();

        // Time of the last full contact sync in milliseconds, compared below with the current
        // time.
        long lastTimeFullContactSync = KamappApplication.getEnterpriseSharedPreferences().getCustomLong("LAST_TIME_FULL_CONTACT_SYNCED_TIMESTAMP");
        // 86400000 ms is 24 hours. A sync 25 hours ago runs a full contact fetch. A sync 3 hours
        // ago takes the getContactsFromLastTimestamp branch, whose finish callback runs the
        // favorites steps.
        if (System.currentTimeMillis() - lastTimeFullContactSync > 86400000) {
            ContactsSingleton.getInstance().getContacts(null);
        } else {
            ContactsSingleton.getInstance().getContactsFromLastTimestamp(new ContactsSingleton.SyncFinished() {
                @Override
                public void onFinish() {
                    // Favorites are uploaded only when the FIRST_TIME_CONTACT_UPDATE key exists
                    // and holds false; a missing key skips the upload. Favorite data is fetched
                    // from the server in either case once the sync finishes.
                    if (KamappApplication.getEnterpriseSharedPreferences().hasPreferences("FIRST_TIME_CONTACT_UPDATE") && !KamappApplication.getEnterpriseSharedPreferences().getCustomBoolean("FIRST_TIME_CONTACT_UPDATE")) {
                        ContactsSingleton.getInstance().getFavoritesWithListener(new ContactsSingleton.GetContacts() {
                            @Override
                            public void getContacts(List<ContactModel> contacts) {
                                ContactsSingleton.getInstance().updateContactOnServer(contacts, getActivity(), null);
                            }
                        });
                    }
                    ContactsSingleton.getInstance().getFavoriteDataFromServer(getActivity());
                }
            });
        }

        // The contacts service starts here only when both contact permissions are already granted.
        // Otherwise onContactsPermissionGranted starts it after the user grants them.
        if (PermissionUtils.hasPermissions(getActivity(), Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {
            ContactsService.startService(getActivity());
        }

        // The signed-in user must be set before this activity opens, because getUser()._id is
        // dereferenced here and again in checkForUserDetails.
        Timber.d("MY USER ID: %s", UserSingleton.getInstance().getUser()._id);

        // The socket manager is initialised before the enterprise socket is connected.
        SocketManager.getInstance().initSocketManager();
        SocketManager.getInstance().connectToEnterpriseSocket();

        // PUSH_DATA from a notification tap is ignored when the activity is relaunched from
        // recents, so an old notification does not reopen its chat. The extra is removed after
        // handling so this intent is not acted on again.
        if (getIntent().hasExtra("PUSH_DATA")) {
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                final NotificationModel model = (NotificationModel) getIntent().getSerializableExtra("PUSH_DATA");
                // Room data takes priority over a sender. Room chats open with the room model,
                // otherwise the chat with the sending user opens; with neither, nothing opens.
                if (model.room != null) {
                    getRoomDetailAndStartChat(model);
                } else if (model.from != null) {
                    getUserDetailAndStartChat(model);
                }
                getIntent().removeExtra("PUSH_DATA");
            }
        }

        // With no stored token, a new one is fetched from Firebase and registered. With a stored
        // token but no PUSH_TOKEN_INITIALIZED key, the server never confirmed it, so it is sent
        // again.
        String token = KamappApplication.getEnterpriseSharedPreferences().getPushToken();
        if (TextUtils.isEmpty(token)) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(task -> {
                        // A failed token fetch is ignored, and no token is registered on this
                        // pass.
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // Get new Instance ID token
                        String newToken = task.getResult().getToken();
                        registerPushToken(newToken);
                    });
        } else if (!KamappApplication.getEnterpriseSharedPreferences().hasPreferences("PUSH_TOKEN_INITIALIZED")) {
            // Update token if it was not updated properly
            registerPushToken(token);
        }

        // Registration errors are caught and ignored. onDestroy likewise catches the
        // IllegalArgumentException that unregisterReceiver throws for a receiver that is not
        // registered.
        try {
            this.registerReceiver(networkChangedReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            this.registerReceiver(notificationActionReceiver, new IntentFilter("com.ralvaza.kamapp.NOTIFICATION_ACTION"));
        } catch (Exception ex) {

        }

        // The pager is built last. Until then pagerAdapter is null, so getActiveFragment and
        // getChatsFragment return null.
        initViewPager();
    }

    /**
     * When the base activity reports that the application resumed and a call is flagged as
     * ongoing, the call screen is opened again.
     */
    @Override
    protected void onApplicationResumed() {
        super.onApplicationResumed();
        if (UserSingleton.getInstance().isInCall) {
            Intent intent = new Intent(HomeActivity.this, CallActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Runs each time the screen comes back. It keeps the soft keyboard hidden by default and
     * starts two independent requests: one refreshes the user details and push token, the other
     * checks whether an app update is required.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        checkForUserDetails();
        checkAppVersion();
    }

    /**
     * Receivers are released before super.onDestroy. Both share one try, so if the first
     * unregister throws, the second is skipped.
     */
    @Override
    protected void onDestroy() {
        try {
            this.unregisterReceiver(networkChangedReceiver);
            this.unregisterReceiver(notificationActionReceiver);
        } catch (IllegalArgumentException ex) {

        }
        super.onDestroy();
    }

    /**
     * Back closes in layers: an open search first, then an active multi-selection, and only then
     * the activity itself.
     */
    @Override
    public void onBackPressed() {
        if (isSearchVisible) {
            hideSearch();
        } else {
            if (selectedChats != null && selectedChats.size() > 0) {
                onMultipleSelectTabDeactivate();
            } else {
                super.onBackPressed();
            }
        }
    }
    //endregion

    //region Toolbar menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(activeMenuLayout, menu);
        // The inflated menu is kept so the multi-select methods can toggle its groups and icons.
        // It is replaced each time invalidateOptionsMenu makes AppCompat call this method again.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every handled item returns true to consume the event, and unknown ids go to the superclass.
     * The up arrow is enabled by onMultipleSelectActivated, and tapping it clears the selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menuKamAppWeb:
                BarcodeCaptureActivity.start(this);
                return true;

            case R.id.menuFavorites:
                FavoritesActivity.start(this);
                return true;

            case R.id.menuNewGroup:
                AddGroupMembersActivity.start(this);
                return true;

            case R.id.menuStatusPrivacy:
                StatusPrivacyActivity.start(this);
                return true;

            case R.id.menuClearCalls:
                // Logs are cleared only when the current page is the calls fragment. On other
                // pages the item does nothing but is still consumed.
                Fragment fragment = getActiveFragment();
                if (fragment instanceof CallsFragment) {
                    ((CallsFragment) fragment).clearAllLogs();
                }
                return true;

            case R.id.menuSearch:
                showSearch();
                return true;

            case R.id.menuArchiveChat:
                onMenuArchiveChats();
                return true;

            case R.id.menuDeleteChats:
                onMenuDeleteChats();
                return true;

            case R.id.menuPinChats:
                onMenuPinChats();
                return true;

            case R.id.menuMuteNotifications:
                onMenuMuteChats();
                return true;

            case R.id.menuSettings:
                SettingsActivity.start(this);
                return true;

            case android.R.id.home:
                onMultipleSelectTabDeactivate();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pins or unpins the whole selection as one batch. If every selected chat is already pinned,
     * the request sends 0 and the success callback unpins them all; otherwise it sends 1 and pins
     * them all. For example, one pinned and one unpinned chat gives false, so both get pinned.
     */
    private void onMenuPinChats() {
        StringBuilder items = new StringBuilder();
        boolean areAllSelectedPinned = true;
        for (ChatsModel model : selectedChats) {
            if (!model.pinned) {
                areAllSelectedPinned = false;
            }

            // Each id is followed by a comma, and the last comma is trimmed below. Ids a and b
            // give "a,b,", then "a,b"; an empty builder gives an empty string, which avoids a
            // negative substring end.
            items.append(Utils.getIdFromRecentModel(model)).append(",");
        }

        String allItems = items.length() != 0 ? items.substring(0, items.length() - 1) : "";

        // Copied into a final local so the anonymous callback can read the decision made before
        // the request.
        final boolean finalAllSelectedPinned = areAllSelectedPinned;
        RetrofitClient.users().pinChats(new PinChatsPostModel(areAllSelectedPinned ? 0 : 1, allItems), NetworkUtils.getHeaders(getActivity())).enqueue(new CustomResponseNoNewToken<BaseModel>(null, false, false) {
            @Override
            public void onCustomSuccess(Call<BaseModel> call, Response<BaseModel> response) {
                super.onCustomSuccess(call, response);
                // Local models change only after a successful response, and are then saved to the
                // recent table. The broadcast and deselection wait for that save callback, so
                // listeners reload rows that are already updated.
                for (ChatsModel model : selectedChats) {
                    model.pinned = !finalAllSelectedPinned;
                }
                RecentJsonDB.updateChatsPinned(selectedChats, new RecentJsonDB.OnDatabaseFinish() {
                    @Override
                    public void onAllGetRecent(List<ChatsModel> recentModels) {
                        LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(new Intent("UPDATE_RECENT"));
                        onMultipleSelectTabDeactivate();
                    }
                });
            }
        });
    }

    /**
     * Uses the same all-or-nothing rule as pinning, checked against the in-memory mutedUsers list:
     * the user id for private chats, else the room id. If every selected chat is muted, it sends
     * unmute, otherwise mute. A chat with neither a user nor a room does not affect the decision
     * but still adds its id to the request.
     */
    private void onMenuMuteChats() {
        StringBuilder items = new StringBuilder();
        boolean areAllMuted = true;
        for (ChatsModel model : selectedChats) {
            if (model.user != null) {
                if (!UserSingleton.getInstance().mutedUsers.contains(model.user._id)) {
                    areAllMuted = false;
                }
            } else if (model.room != null) {
                if (!UserSingleton.getInstance().mutedUsers.contains(model.room._id)) {
                    areAllMuted = false;
                }
            }

            items.append(Utils.getIdFromRecentModel(model)).append(",");
        }

        String muteType = "mute";
        if (areAllMuted) {
            muteType = "unmute";
        }

        String allItems = items.length() != 0 ? items.substring(0, items.length() - 1) : "";

        final boolean finalAllSelectedMuted = areAllMuted;
        RetrofitClient.users().muteChats(new MuteChatsPostModel(muteType, allItems), NetworkUtils.getHeaders(getActivity())).enqueue(new CustomResponseNoNewToken<BaseModel>(null, false, false) {
            @Override
            public void onCustomSuccess(Call<BaseModel> call, Response<BaseModel> response) {
                super.onCustomSuccess(call, response);

                // On success, mutedUsers follows the choice made before the request. Unmute
                // removes each id; mute adds each id once, skipping ids already present so the
                // list gets no duplicates. Chats with neither a user nor a room are skipped.
                for (ChatsModel model : selectedChats) {
                    String userId;
                    if (model.user != null) {
                        userId = model.user._id;
                    } else if (model.room != null) {
                        userId = model.room._id;
                    } else {
                        continue;
                    }

                    if (finalAllSelectedMuted) {
                        UserSingleton.getInstance().mutedUsers.remove(userId);
                    } else {
                        if (!UserSingleton.getInstance().mutedUsers.contains(userId))
                            UserSingleton.getInstance().mutedUsers.add(userId);
                    }
                }
                // Unlike pinning, no database write is awaited, so the broadcast and deselection
                // follow straight after the in-memory update.
                LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(new Intent("UPDATE_RECENT"));
                onMultipleSelectTabDeactivate();
            }
        });
    }

    /**
     * Archiving is local only. Every selected chat gets the same archivedTimestamp, the current
     * time in milliseconds, and the list is written back through addRecentList with no server
     * call. Deselection waits for the write callback.
     */
    private void onMenuArchiveChats() {
        long now = (System.currentTimeMillis());
        for (ChatsModel model : selectedChats) {
            model.archivedTimestamp = now;
        }

        RecentJsonDB.addRecentList(selectedChats, recentModels -> {
            LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(new Intent("UPDATE_RECENT"));
            onMultipleSelectTabDeactivate();
        });
    }

    /**
     * With one chat, the prompt names the user for a private chat, or else the room, so a single
     * chat without a user must have a room. With several chats, the prompt shows their count,
     * formatted with Locale.US. An empty selection shows no dialog.
     */
    private void onMenuDeleteChats() {
        if (selectedChats != null && selectedChats.size() >= 1) {
            BasicDialog dialog = BasicDialog.startTwoButtonDialog(this, "", selectedChats.size() == 1 ? (selectedChats.get(0).user != null ? String.format(getString(R.string.delete_private_chat_prompt), selectedChats.get(0).user.name) : String.format(getString(R.string.delete_group_chat_prompt), selectedChats.get(0).room.name)) : String.format(Locale.US, getString(R.string.delete_multiple_chats_prompt), selectedChats.size()));
            dialog.setButtonsText(getString(R.string.cancel), getString(R.string.delete));
            dialog.setTwoButtonListener(new BasicDialog.TwoButtonDialogListener() {
                @Override
                public void onOkClicked(BasicDialog okDialog) {
                    // On confirm, each chat's local messages and recent entry are removed at once,
                    // before the server request. The broadcast and deselection follow only a
                    // successful response, and the dialog closes as soon as the request is queued.
                    StringBuilder ids = new StringBuilder();
                    for (ChatsModel model : selectedChats) {
                        ids.append(getChatId(model)).append(",");
                        MessageJsonDB.removeAllMessagesFromRoomAsync(getChatId(model), null);
                        RecentJsonDB.removeRecent(model, null);
                    }

                    // Drops the trailing comma; "x,y," of length 4 becomes "x,y". Math.max keeps
                    // the end index at 0 when nothing was appended, so the result is empty rather
                    // than an exception.
                    String finalIds = ids.substring(0, Math.max(0, ids.length() - 1));

                    RetrofitClient.users().deleteChatsForMe(new DeleteChatsPostModel(finalIds), NetworkUtils.getHeaders(getActivity())).enqueue(new CustomResponseNoNewToken<BaseModel>(null, false, false) {
                        @Override
                        public void onCustomSuccess(Call<BaseModel> call, Response<BaseModel> response) {
                            super.onCustomSuccess(call, response);
                            LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(new Intent("UPDATE_RECENT"));
                            onMultipleSelectTabDeactivate();
                        }
                    });

                    okDialog.dismiss();
                }

                @Override
                public void onCancelClicked(BasicDialog dialog) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    //endregion

    //region Search functionality

    public void setSearchToolbar() {
        // The search toolbar is optional in the layout. Without it none of the setup below runs,
        // and searchMenuItem and txtSearch stay null.
        searchToolbar = findViewById(R.id.searchToolbar);
        if (searchToolbar != null) {
            searchToolbar.inflateMenu(R.menu.menu_search);
            searchMenu = searchToolbar.getMenu();
            searchToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collapsing hides the search toolbar, clears the query and resets the flag.
                    hideSearch();
                }
            });

            // This item's action view is the SearchView that initSearchView styles and wires.
            searchMenuItem = searchMenu.findItem(R.id.menuSearchView);

            // Expanded once during setup, before the expand listener is attached, so this first
            // expansion does not run the listener.
            searchMenuItem.expandActionView();
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    if (txtSearch != null) {
                        txtSearch.requestFocus();
                    }
                    return true;
                }

                // Both hideSearch and the navigation button collapse the item, and so end up here.
                // The search toolbar is animated away, or simply hidden before Lollipop, and
                // handleHideSearch restores the tabs and scrolling.
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        AnimationUtils.circleReveal(searchToolbar, 1, true, false);

                    } else {
                        searchToolbar.setVisibility(View.GONE);
                    }
                    isSearchVisible = false;
                    handleHideSearch();

                    return true;
                }
            });

            initSearchView();
        }
    }

    /**
     * Styles the SearchView's inner widgets, found by the appcompat ids search_close_btn,
     * search_src_text and search_plate. It forwards every query change or submit to the page on
     * screen. Needs searchMenu, so it runs only from setSearchToolbar after the search menu is
     * inflated.
     */
    public void initSearchView() {

        final SearchView searchView = (SearchView) searchMenu.findItem(R.id.menuSearchView).getActionView();

        searchView.setSubmitButtonEnabled(false);

        ImageView closeBtn = searchView.findViewById(R.id.search_close_btn);
        closeBtn.setImageResource(R.drawable.ic_close_gray_24);

        txtSearch = searchView.findViewById(R.id.search_src_text);
        txtSearch.setHint(getString(R.string.search_hint));
        txtSearch.setHintTextColor(Color.DKGRAY);
        txtSearch.setTextColor(getResources().getColor(R.color.black));
        txtSearch.setTextSize(16);
        // The field starts unfocused, and the expand listener and showSearch request focus later.
        txtSearch.clearFocus();

        View searchPlate = searchView.findViewById(R.id.search_plate);
        searchPlate.setBackgroundColor(getResources().getColor(R.color.trans));

        try {
            // mCursorDrawableRes is a private TextView field, reached through reflection. If the
            // field is missing or cannot be set, the exception is printed and the cursor keeps its
            // default look.
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(txtSearch, R.drawable.search_cursor); // Sets a custom cursor drawable through reflection
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Typing and submitting both search at once; submitting also clears focus from the field.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                callSearch(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                callSearch(newText);
                return true;
            }

            // Only the chats and status pages support searching. On the calls page, queries go
            // nowhere.
            public void callSearch(String query) {
                Fragment fragment = getActiveFragment();
                if (fragment instanceof ChatsFragment) {
                    ((ChatsFragment) fragment).search(query);
                } else if (fragment instanceof StatusFragment) {
                    ((StatusFragment) fragment).search(query);
                }
            }

        });

        // onResume sets the window's soft input state to always hidden, so the keyboard is shown
        // here on focus with an explicit showSoftInput call.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(v, 0);
                    }
                }
            }
        });
    }

    //endregion

    //region Listeners

    private void checkPermissions() {
        // Shared entry point for the main button, the status fragment's new-status callback and
        // the permission result handler. On chats and calls it needs contact access before opening
        // the contact picker or the call starter. On status it needs camera and storage before
        // offering gallery, photo or video. Every request uses code 11, which
        // onRequestPermissionsResult matches.
        if (isFinishing()) {
            return;
        }

        String description = getString(R.string.permission_contacts_description_connect);
        int[] drawables = new int[]{R.drawable.ic_contacts_white_48};

        if (activeFragment == ACTIVE_FRAGMENT_CHATS || activeFragment == ACTIVE_FRAGMENT_CALLS) {
            boolean hasPermissionForContacts = (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
            // Whether READ_CONTACTS was ever asked, as recorded in preferences. Together with
            // shouldShowRequestPermissionRationale, it tells a first request apart from a refusal
            // the system will not prompt for again.
            boolean askedForPermission = KamappApplication.getEnterpriseSharedPreferences().haveAskedForPermission(Manifest.permission.READ_CONTACTS);

            if (!hasPermissionForContacts) {
                boolean shouldStartSettings = false;
                String[] permissionsToRequest = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
                // Asked before with rationale false means the system prompt will not appear. The
                // dialog then gets null permissions, the settings flag, and text that adds the
                // settings hint to the page-specific description.
                if (askedForPermission && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
                    shouldStartSettings = true;
                    permissionsToRequest = null;

                    if (activeFragment == ACTIVE_FRAGMENT_CHATS) {
                        description = getString(R.string.permission_contacts_description_connect);
                    } else if (activeFragment == ACTIVE_FRAGMENT_CALLS) {
                        description = getString(R.string.permission_contacts_description_call);
                    }

                    description = description + " " + getString(R.string.permission_contacts_settings);
                } else {
                    if (activeFragment == ACTIVE_FRAGMENT_CHATS) {
                        description = getString(R.string.permission_contacts_description_connect);
                    } else if (activeFragment == ACTIVE_FRAGMENT_CALLS) {
                        description = getString(R.string.permission_contacts_description_call);
                    }
                }

                PermissionRequestDialog.requestPermissions(getActivity(), description, drawables, permissionsToRequest, 11, shouldStartSettings);
            } else {
                if (activeFragment == ACTIVE_FRAGMENT_CHATS) {
                    SelectContactActivity.start(this);
                } else if (activeFragment == ACTIVE_FRAGMENT_CALLS) {
                    StartCallActivity.start(this);
                }
            }
        } else if (activeFragment == ACTIVE_FRAGMENT_STATUS) {
            description = getString(R.string.permission_storage_camera_description);
            boolean hasPermissionForStorage = PermissionUtils.hasPermissions(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean askedForStoragePermission = PermissionUtils.haveAskedPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            boolean hasPermissionForCamera = (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
            boolean askedForCameraPermission = KamappApplication.getEnterpriseSharedPreferences().haveAskedForPermission(Manifest.permission.CAMERA);

            // Neither camera nor storage is granted, so all three permissions are requested with
            // both icons. The settings route is taken if either group is blocked.
            if (!hasPermissionForCamera && !hasPermissionForStorage) {
                boolean shouldStartSettings = false;
                String[] permissionsToRequest = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if ((askedForCameraPermission && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) || (askedForStoragePermission && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE))) {
                    shouldStartSettings = true;
                    permissionsToRequest = null;
                    description = getString(R.string.permission_storage_camera_description) + " " + getString(R.string.permission_storage_camera_settings);
                }

                drawables = new int[]{R.drawable.ic_folder_white_48, R.drawable.ic_photo_camera_white_48};
                PermissionRequestDialog.requestPermissions(getActivity(), description, drawables, permissionsToRequest, 11, shouldStartSettings);
            } else if (!hasPermissionForCamera) {
                boolean shouldStartSettings = false;
                String[] permissionsToRequest = new String[]{Manifest.permission.CAMERA};
                if (askedForCameraPermission && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    shouldStartSettings = true;
                    permissionsToRequest = null;
                    description = getString(R.string.permission_camera_description_capture) + " " + getString(R.string.permission_camera_settings);
                } else {
                    description = getString(R.string.permission_camera_description_capture);
                }

                drawables = new int[]{R.drawable.ic_photo_camera_white_48};
                PermissionRequestDialog.requestPermissions(getActivity(), description, drawables, permissionsToRequest, 11, shouldStartSettings);
            } else if (!hasPermissionForStorage) {
                boolean shouldStartSettings = false;
                String[] permissionsToRequest = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (askedForStoragePermission && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    shouldStartSettings = true;
                    permissionsToRequest = null;
                    description = getString(R.string.permission_storage_description_capture) + " " + getString(R.string.permission_storage_settings);
                } else {
                    description = getString(R.string.permission_storage_description_capture);
                }

                drawables = new int[]{R.drawable.ic_folder_white_48};
                PermissionRequestDialog.requestPermissions(getActivity(), description, drawables, permissionsToRequest, 11, shouldStartSettings);
            } else {
                // Everything is granted, so a chooser offers gallery, photo or video. The last
                // arguments, 1 and 2, are the codes onActivityResult checks to start a new media
                // status.
                MediaSelectDialog dialog = MediaSelectDialog.newInstance();
                dialog.setListener(new MediaSelectDialog.OnMediaSelectOptionSelected() {
                    @Override
                    public void onGallery() {
                        GalleryActivity.startGalleryActivity(getActivity(), GalleryActivity.GalleryContent.MIXED, null, 30, 30, 1);
                    }

                    @Override
                    public void onTakePhoto() {
                        GalleryActivity.startPhotoRecord(getActivity(), 2);
                    }

                    @Override
                    public void onRecordVideo() {
                        GalleryActivity.startVideoRecord(getActivity(), 30, 2);
                    }
                });
                dialog.show(getSupportFragmentManager(), "MediaSelectDialog");
            }
        }
    }

    /**
     * Acts only on the status page, where it opens the text status editor; on other pages a tap
     * does nothing.
     */
    private void onFabSecondaryClick() {
        if(activeFragment == ACTIVE_FRAGMENT_STATUS) {
            NewTextStatusActivity.start(this);
        }
    }

    //endregion

    //region Home fragment

    private void initViewPager() {
        // setActiveFragment finds pages by type, not position. Still, the defaults of
        // activeFragment and activeMenuLayout assume the first page is chats, because
        // onPageSelected is not called for the initial page.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(ChatsFragment.newInstance());
        fragments.add(StatusFragment.newInstance());
        fragments.add(CallsFragment.newInstance());

        pagerAdapter = new HomePagerAdapter(this, getSupportFragmentManager(), fragments);
        vpHomePager.setAdapter(pagerAdapter);

        // A limit of 2 with three pages keeps every page alive, so the chats fragment stays
        // reachable from any tab.
        vpHomePager.setOffscreenPageLimit(2);
        vpHomePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Switching pages closes search and clears any multi-selection before the new page
                // becomes active, so a selection does not carry over between tabs.
                if (isSearchVisible) {
                    hideSearch();
                }

                onMultipleSelectTabDeactivate();
                setActiveFragment(pagerAdapter.getItem(position));

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tlPagerTabStrip.setupWithViewPager(vpHomePager);
        // setupWithViewPager creates the tabs first; then each tab gets the adapter's custom view
        // for its position.
        for (int i = 0; i < tlPagerTabStrip.getTabCount(); i++) {
            TabLayout.Tab tab = tlPagerTabStrip.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(pagerAdapter.getTabView(i));
            }
        }
    }

    /**
     * Opens search. It blocks multi-select in the chats fragment, collapses the tabs, sets scroll
     * flags to 0 so the toolbar holds still, focuses and expands the search item, and reveals the
     * search toolbar, or just shows it before Lollipop.
     */
    private void showSearch() {
        isSearchVisible = true;
        setCanActivateMultiSelect(false);

        AnimationUtils.collapse(tlPagerTabStrip);
        ((AppBarLayout.LayoutParams) rlToolbars.getLayoutParams()).setScrollFlags(0);
        if (searchMenu != null) {
            searchMenu.findItem(R.id.menuSearchView).getActionView().requestFocus();
        }
        searchMenuItem.expandActionView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AnimationUtils.circleReveal(searchToolbar, 1, true, true);
        } else {
            searchToolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collapsing the item fires the collapse listener, which hides the toolbar and calls
     * handleHideSearch. The flag and multi-select state are also reset here directly.
     */
    private void hideSearch() {
        searchMenuItem.collapseActionView();
        isSearchVisible = false;
        setCanActivateMultiSelect(true);
    }

    /**
     * Reverses showSearch. It expands the tabs and puts the scroll flags back to 21 in place of
     * the 0 used during search.
     */
    private void handleHideSearch() {
        AnimationUtils.expand(tlPagerTabStrip);
        ((AppBarLayout.LayoutParams) rlToolbars.getLayoutParams()).setScrollFlags(21);
        isSearchVisible = false;
        setCanActivateMultiSelect(true);
    }

    /**
     * Opens the chat directly from the room data the notification carries, with no network call.
     * Any open pinDialog is dismissed first, and an empty MESSAGE_STRING is passed on as null.
     */
    private void getRoomDetailAndStartChat(final NotificationModel notificationModel) {
        if (pinDialog != null) pinDialog.dismiss();

        String messageString = getIntent().getStringExtra("MESSAGE_STRING");
        if (TextUtils.isEmpty(messageString)) messageString = null;
        ChatActivity.startChatActivityWithRoomModel(getActivity(), notificationModel.room.getRoomModelFromThisModel(), null, null, true, messageString);
    }

    /**
     * Same as the room case, but opens a one-to-one chat built from the notification's sender
     * data.
     */
    private void getUserDetailAndStartChat(final NotificationModel notificationModel) {
        if (pinDialog != null) pinDialog.dismiss();

        String messageString = getIntent().getStringExtra("MESSAGE_STRING");
        if (TextUtils.isEmpty(messageString)) messageString = null;
        ChatActivity.startChatActivityWithTargetUser(getActivity(), notificationModel.from.getUserModelFromThisModel(), null, null, true, messageString);
    }

    public void reloadAllData() {
    }

    /**
     * Checks with equals against the adapter's item for the current page, the same lookup
     * getActiveFragment uses.
     */
    public boolean isFragmentActive(Fragment fragment) {
        return pagerAdapter.instantiateItem(vpHomePager, vpHomePager.getCurrentItem()).equals(fragment);
    }

    /**
     * Records the page type, swaps the menu resource and the main button icon, and shows the
     * secondary button only for status. A null or unknown fragment changes none of these, but the
     * menu is still invalidated and rebuilt from the current layout.
     */
    private void setActiveFragment(Fragment fragment) {
        if (fragment != null) {
            if (fragment instanceof ChatsFragment) {
                activeFragment = ACTIVE_FRAGMENT_CHATS;

                activeMenuLayout = R.menu.menu_home_chats;
                fabNew.setImageResource(R.drawable.ic_chat_white);

                hideSecondaryButtonAnimation();

            } else if (fragment instanceof StatusFragment) {
                activeFragment = ACTIVE_FRAGMENT_STATUS;

                activeMenuLayout = R.menu.menu_home_status;
                fabNew.setImageResource(R.drawable.ic_camera_home_30);

                showSecondaryButtonAnimation();

            } else if (fragment instanceof CallsFragment) {
                activeFragment = ACTIVE_FRAGMENT_CALLS;

                activeMenuLayout = R.menu.menu_home_calls;
                fabNew.setImageResource(R.drawable.ic_call_white);

                hideSecondaryButtonAnimation();
            }
        }

        invalidateOptionsMenu();
    }

    /**
     * Hides the button only when the flag says it is visible, then clears the flag.
     */
    private void hideSecondaryButtonAnimation() {
        if (!isSecondaryButtonVisible) return;

        isSecondaryButtonVisible = false;
        fabSecondary.hide();
    }

    /**
     * Shows the button only when the flag says it is hidden, then sets the flag.
     */
    private void showSecondaryButtonAnimation() {
        if (isSecondaryButtonVisible) return;

        isSecondaryButtonVisible = true;
        fabSecondary.show();
    }

    /**
     * Returns the current page's fragment through instantiateItem, or null before initViewPager
     * has set the adapter.
     */
    private Fragment getActiveFragment() {
        if (pagerAdapter != null) {
            return (Fragment) pagerAdapter.instantiateItem(vpHomePager, vpHomePager.getCurrentItem());
        }

        return null;
    }

    /**
     * Scans every page for the chats fragment rather than assuming its position. Returns null
     * before the pager is built or when no page is a ChatsFragment.
     */
    private ChatsFragment getChatsFragment() {
        if (pagerAdapter != null) {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                Fragment fragment = (Fragment) pagerAdapter.instantiateItem(vpHomePager, i);
                if (fragment instanceof ChatsFragment) {
                    return (ChatsFragment) fragment;
                }
            }
        }

        return null;
    }

    /**
     * On each resume, stores the fetched user details in UserSingleton. It re-registers the local
     * push token when the server's pushToken string does not contain it. A null server token skips
     * this; an empty local token is contained in any string, so it never triggers registration.
     */
    public void checkForUserDetails() {
        RetrofitClient.users().getUserDetail(UserSingleton.getInstance().getUser()._id, NetworkUtils.getHeaders(KamappApplication.getAppContext())).enqueue(new CustomResponseNoNewToken<UserDataModel>(getActivity(), false, false) {
            @Override
            public void onCustomSuccess(Call<UserDataModel> call, Response<UserDataModel> response) {
                super.onCustomSuccess(call, response);

                if (response.body() != null) {
                    UserSingleton.getInstance().setUserDetails(response.body());
                    String pushKey = KamappApplication.getEnterpriseSharedPreferences().getPushToken();
                    if (response.body().data.user.pushToken != null && !response.body().data.user.pushToken.contains(pushKey))
                        registerPushToken(pushKey);
                }
            }
        });
    }

    /**
     * When the server reports that an update is needed, shows a dialog whose download button opens
     * this package's store page. The market scheme is tried first; if no activity can handle it,
     * the web page is used instead.
     */
    public void checkAppVersion() {
        RetrofitClient.kamapp().checkAppVersion(NetworkUtils.getHeaders(KamappApplication.getAppContext())).enqueue(new CustomResponseNoNewToken<AppVersion>(getActivity(), false, false) {
            @Override
            public void onCustomSuccess(Call<AppVersion> call, Response<AppVersion> response) {
                super.onCustomSuccess(call, response);

                if (response.body() != null && response.body().shouldUpdate() && getActivity() != null) {
                    new AlertDialog.Builder(getActivity()).setMessage(R.string.update_app_desc).setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String appPackageName = getPackageName();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        }
                    }).show();
                }
            }
        });
    }

    /**
     * Handles only request code 11 from checkPermissions. Denied contacts are saved to
     * preferences, and granted contacts start the sync. Camera and storage are each marked as
     * asked, and once both are granted, checkPermissions runs again to reach the media chooser.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 11) {
            boolean mediaChecked = false;
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];

                switch (permission) {
                    case Manifest.permission.READ_CONTACTS:
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            onContactsPermissionGranted();
                        } else {
                            KamappApplication.getEnterpriseSharedPreferences().setContactsPermission(false);
                        }
                        break;

                    case Manifest.permission.CAMERA:
                        KamappApplication.getEnterpriseSharedPreferences().markPermissionsAsAsked(Manifest.permission.CAMERA);
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            // mediaChecked stops one result that grants camera and storage
                            // together from calling checkPermissions twice, once from each case.
                            if (!mediaChecked && ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                mediaChecked = true;
                                checkPermissions();
                            }
                        }
                        break;

                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                        KamappApplication.getEnterpriseSharedPreferences().markPermissionsAsAsked(Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            if (!mediaChecked && ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                mediaChecked = true;
                                checkPermissions();
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Saves the granted flag, runs a full contact fetch and starts the contacts service, as
     * onCreate does when the permissions were granted beforehand.
     */
    private void onContactsPermissionGranted() {
        KamappApplication.getEnterpriseSharedPreferences().setContactsPermission(true);

        ContactsSingleton.getInstance().getContacts(null);
        ContactsService.startService(getActivity());
    }

    //endregion

    @Override
    public void onChatClick(ChatsModel model) {

        // Ignores a model with no room, group or user. Otherwise it subtracts the chat's unread
        // count from the stored BADGE_NUMBERS, clamped at zero, updates the launcher badge and
        // zeroes the chat's count before opening it. For example, a badge of 5 with 7 unread gives
        // max(0, -2) = 0.
        if (model.room != null || model.group != null || model.user != null) {

            int unreadCount = model.unreadCount;
            int badgeNumber = KamappApplication.getEnterpriseSharedPreferences().getCustomInt("BADGE_NUMBERS");
            badgeNumber = Math.max(0, badgeNumber - unreadCount);
            KamappApplication.getEnterpriseSharedPreferences().setCustomInt("BADGE_NUMBERS", badgeNumber);
            ShortcutBadger.applyCount(KamappApplication.getAppContext(), badgeNumber);
            model.unreadCount = 0;

            if (model.user != null) {
                // For a private chat with a saved contact, the contact's display name is used, or
                // the phone number if that name is empty. Without a contact, the user's display
                // name is left as it is.
                if (model.contact != null) {
                    if (!TextUtils.isEmpty(model.contact.displayName)) {
                        model.user.displayName = model.contact.displayName;
                    } else {
                        model.user.displayName = model.user.phoneNumber;
                    }
                }
            }

            ChatActivity.startChatActivityWithRecentModel(getActivity(), model, null, null, false);

            if (isSearchVisible) {
                hideSearch();
            }
        }
    }

    @Override
    public void onChatLongClick(ChatsModel model) {

    }

    /**
     * Only closes search here; searchableModel is not used.
     */
    @Override
    public void onSearchClick(SearchAdapter.SearchableModel searchableModel) {
        if (isSearchVisible) {
            hideSearch();
        }
    }

    /**
     * The first chat switches the toolbar into multi-select before it is stored. The title then
     * shows the count, for example 3 after the third pick, and the icons are refreshed for the new
     * mix.
     */
    @Override
    public void onChatAdded(ChatsModel model) {
        if (selectedChats.size() == 0) {
            onMultipleSelectActivated();
        }

        selectedChats.add(model);
        setToolbarTitleString(String.valueOf(selectedChats.size()));
        refreshMenuIconState();
    }

    /**
     * remove drops the first match found by equals. The icons are refreshed while the selection
     * menu group is still visible, and multi-select ends once the list is empty.
     */
    @Override
    public void onChatRemoved(ChatsModel model) {
        selectedChats.remove(model);
        setToolbarTitleString(String.valueOf(selectedChats.size()));
        refreshMenuIconState();

        if (selectedChats.size() == 0) {
            onMultipleSelectDeactivated();
        }
    }

    @Override
    public void onNewStatus() {
        checkPermissions();
    }

    /**
     * The pin and mute icons show what a tap will do: all pinned shows the unpin icon, and all
     * muted shows the unmute icon. This matches the batch rules in onMenuPinChats and
     * onMenuMuteChats. An empty selection counts as all pinned and all muted.
     */
    private void refreshMenuIconState() {
        boolean isAllPinned = true;
        boolean isAllMuted = true;
        for (ChatsModel model : selectedChats) {
            if (!model.pinned) {
                isAllPinned = false;
            }

            // A chat counts as unmuted when its user id, or its room id, is missing from
            // mutedUsers. A chat with neither leaves isAllMuted unchanged.
            if ((model.user != null && !UserSingleton.getInstance().mutedUsers.contains(model.user._id)) || (model.room != null && !UserSingleton.getInstance().mutedUsers.contains(model.room._id))) {
                isAllMuted = false;
            }
        }

        MenuItem pinItem = menu.findItem(R.id.menuPinChats);
        if (isAllPinned) {
            pinItem.setIcon(R.drawable.ic_upin_white_24);
        } else {
            pinItem.setIcon(R.drawable.ic_pin_white_24);
        }

        MenuItem muteItem = menu.findItem(R.id.menuMuteNotifications);
        if (isAllMuted) {
            muteItem.setIcon(R.drawable.ic_unmute_notifications_white_24);
        } else {
            muteItem.setIcon(R.drawable.ic_mute_notifications_white_24);
        }
    }

    /**
     * Leaves multi-select. With a selection, it clears the list, has the chats fragment unselect
     * its rows and resets the toolbar. With none, it only makes sure the default menu group shows,
     * and skips even that if the menu is not created yet.
     */
    private void onMultipleSelectTabDeactivate() {
        if (selectedChats != null && selectedChats.size() > 0) {
            selectedChats.clear();

            Fragment fragment = getChatsFragment();
            if (fragment instanceof ChatsFragment) {
                ((ChatsFragment) fragment).unselectAllChats();
            }

            onMultipleSelectDeactivated();
        } else {
            if (menu != null) {
                menu.setGroupVisible(R.id.groupDefault, true);
                menu.setGroupVisible(R.id.groupChatsSelected, false);
            }
        }
    }

    /**
     * Fades the app bar from default_color to default_color_light, with 200 passed as the
     * duration. Each animated colour is also copied into the status bar on Lollipop and later.
     */
    private void onMultipleSelectActivated() {
        // Update menu visibility
        menu.setGroupVisible(R.id.groupChatsSelected, true);
        menu.setGroupVisible(R.id.groupDefault, false);

        // Set toolbar back button image
        setToolbarBackButtonVisibility(true);

        // Lock toolbar in place
        setToolbarPinned(true);

        // Animate toolbar color
        AnimationUtils.crossfadeViewBackground(appBarLayout, ContextCompat.getColor(this, R.color.default_color), ContextCompat.getColor(this, R.color.default_color_light), 200, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setStatusBarColor((int) animation.getAnimatedValue());
                }
            }
        });
    }

    /**
     * Undoes onMultipleSelectActivated and resets the title from the selection count to the app
     * name. The reverse fade returns the app bar to default_color.
     */
    private void onMultipleSelectDeactivated() {
        // Update menu visibility
        menu.setGroupVisible(R.id.groupDefault, true);
        menu.setGroupVisible(R.id.groupChatsSelected, false);

        // Remove back button image from toolbar
        setToolbarBackButtonVisibility(false);

        // Make toolbar scrollable again
        setToolbarPinned(false);

        // Update tool bar title
        setToolbarTitleString(getString(R.string.kamapp));

        // Animate toolbar background reverse
        AnimationUtils.crossfadeViewBackground(appBarLayout, ContextCompat.getColor(this, R.color.default_color_light), ContextCompat.getColor(this, R.color.default_color), 200, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setStatusBarColor((int) animation.getAnimatedValue());
                }
            }
        });
    }

    /**
     * Sets visibility of back arrow icon in toolbar.
     */
    private void setToolbarBackButtonVisibility(boolean isVisible) {
        // Does nothing when no support action bar is set.
        final ActionBar ab = getSupportActionBar();
        if (ab == null) {
            return;
        }

        ab.setDisplayHomeAsUpEnabled(isVisible);
    }

    /**
     * Let's you set custom toolbar title.
     */
    private void setToolbarTitleString(String title) {
        // Does nothing when no support action bar is set. The multi-select callbacks use this
        // title to show the selection count.
        final ActionBar ab = getSupportActionBar();
        if (ab == null) {
            return;
        }

        ab.setTitle(title);
    }

    /**
     * If disabled, restores the app bar scrolling behavior. If enabled,
     * removes the behavior so the toolbar stays locked in place.
     */
    private void setToolbarPinned(boolean enabled) {
        // If the app bar's params are not CoordinatorLayout params, they are copied into new ones.
        // A null behavior stops the app bar from responding to scrolling, a fresh
        // AppBarLayout.Behavior restores it, and setLayoutParams applies the change.
        final ViewGroup.LayoutParams params = appBarLayout.getLayoutParams();
        CoordinatorLayout.LayoutParams params1;

        if (params instanceof CoordinatorLayout.LayoutParams) {
            params1 = (CoordinatorLayout.LayoutParams) params;
        } else {
            params1 = new CoordinatorLayout.LayoutParams(params);
        }
        params1.setBehavior(enabled ? null : new AppBarLayout.Behavior(this, null));
        appBarLayout.setLayoutParams(params1);
    }

    /**
     * Sets the status bar background color.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarColor(int color) {
        // The translucent-status flag is cleared and system-bar drawing is enabled so that
        // setStatusBarColor actually paints the bar.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }


    /**
     * Forwards to the chats fragment, found by type. Does nothing before the pager is built.
     */
    public void setCanActivateMultiSelect(boolean canActivate) {
        Fragment fragment = getChatsFragment();
        if (fragment instanceof ChatsFragment) {
            ((ChatsFragment) fragment).setCanActivateMultiSelect(canActivate);
        }
    }

    public void refreshMissedCallCount() {
    }

    /**
     * Returns chatId only for type 1 with a user or type 3 with a room. Every other case gives an
     * empty string, which the delete flow still appends to its id list and passes to message
     * removal.
     */
    private String getChatId(ChatsModel model){
        if(model.chatType==1 && model.user!=null){
            return model.chatId;
        } else if(model.chatType==3 && model.room!=null){
            return model.chatId;
        }

        return "";
    }

    /**
     * Sends the token to the profile endpoint. PUSH_TOKEN_INITIALIZED is set only on a successful
     * response, so onCreate sends a stored token again until the server accepts it. Unsuccessful
     * responses, failed callbacks and transport errors are all reported through ErrorReporting.
     */
    private void registerPushToken(String token) {
        JustPushTokenModel justPushTokenModel = new JustPushTokenModel(token);
        RetrofitClient.profile().savePushToken(justPushTokenModel, NetworkUtils.getHeaders(getApplicationContext())).enqueue(new CustomResponseNoNewToken<BaseModel>(null, false, false) {
            @Override
            public void onCustomSuccess(Call<BaseModel> call, Response<BaseModel> response) {
                super.onCustomSuccess(call, response);
                Timber.d("TOKEN REGISTERED");

                if (response.isSuccessful()) {
                    KamappApplication.getEnterpriseSharedPreferences().setCustomBoolean("PUSH_TOKEN_INITIALIZED", true);
                } else {
                    ErrorReporting.reportApiError(call, response);
                }
            }

            @Override
            public void onCustomFailed(Call<BaseModel> call, Response<BaseModel> response) {
                super.onCustomFailed(call, response);
                Timber.d("TOKEN REGISTERED NOT");

                ErrorReporting.reportApiError(call, response);
            }

            @Override
            public void onFailure(Call<BaseModel> call, Throwable t) {
                super.onFailure(call, t);
                ErrorReporting.reportApiError(call, t);
            }
        });
    }

    /**
     * Codes 1 and 2 match the last arguments of the gallery and capture starts in
     * checkPermissions. Code 1 reads the selectedMedia list and code 2 reads PATHS_TO_UPLOAD;
     * either list opens a new media status. A non-OK result does nothing, and other codes go to
     * the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK result is expected to carry data, which is used without a null
                // check.
                ArrayList models = data.getParcelableArrayListExtra("selectedMedia");
                NewMediaStatusActivity.start(getActivity(), models);
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                ArrayList models = data.getParcelableArrayListExtra("PATHS_TO_UPLOAD");
                NewMediaStatusActivity.start(getActivity(), models);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
