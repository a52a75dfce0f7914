/*
 * Lists the archived chats read from RecentJsonDB and lets the user open one or, after a long
 * press, select several to un-archive or delete. The list is reloaded on each onResume and after
 * each bulk action; the first load creates the adapter and later loads only swap its data.
 * selectedChats and isMultiSelectOn are shared by the adapter's click callbacks, the menu handlers
 * and onMultipleSelectDeactivated, which also relies on the options menu and the adapter already
 * existing. Menu actions change local storage first, and deletion then notifies the server with a
 * comma-separated list of chat ids.
 */
package com.ralvaza.kamapp.settings;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.adapters.ArchivedAdapter;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponseNoNewToken;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.database.tables.MessageJsonDB;
import com.ralvaza.kamapp.database.tables.RecentJsonDB;
import com.ralvaza.kamapp.dialogs.BasicDialog;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.ChatsModel;
import com.ralvaza.kamapp.models.post_models.DeleteChatsPostModel;
import com.ralvaza.kamapp.utils.AnimationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class ArchivedChatsActivity extends BaseActivity {

    public static void startActivity(Activity activity) {
        activity.startActivity(new Intent(activity, ArchivedChatsActivity.class));
    }

    private RecyclerView rvArchived;
    private ArchivedAdapter archivedAdapter;

    //multi select options
    private Menu menu;
    private Toolbar toolbar;
    /**
     * Chats the user has marked while multi-select is on. The item listener adds and removes
     * entries, and the list is cleared when multi-select ends.
     */
    private List<ChatsModel> selectedChats = new ArrayList<>();
    //Has multi select activated?
    private boolean isMultiSelectOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archived_chats);

        //Set toolbar as ActionBar
        toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(R.string.archived_chats);

        rvArchived = findViewById(R.id.rvArchived);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvArchived.setLayoutManager(layoutManager);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading here means changes made in a chat opened from this screen show up when the
        // user comes back.
        showFromDatabase();
    }

    private void showFromDatabase() {
        RecentJsonDB.getArchivedChats(new RecentJsonDB.OnDatabaseFinish() {
            @Override
            public void onAllGetRecent(List<ChatsModel> recents) {
                // Only the first result builds the adapter and attaches the listener, and any
                // current selection is re-applied to it. Later results only replace the adapter's
                // data.
                if (archivedAdapter == null) {
                    //Set new adapter
                    archivedAdapter = new ArchivedAdapter(recents, ArchivedChatsActivity.this);
                    archivedAdapter.setListener(onItemClickedListener);
                    rvArchived.setAdapter(archivedAdapter);

                    if (selectedChats != null) {
                        archivedAdapter.checkSelected(selectedChats);
                    }

                } else {
                    archivedAdapter.setData(recents);
                }

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_archived_chats, menu);
        this.menu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The up arrow first leaves multi-select mode and only closes the screen when that
                // mode is already off.
                if (isMultiSelectOn) {
                    onMultipleSelectDeactivated();
                } else {
                    onBackPressed();
                }
                return true;

            case R.id.menuUnArchiveChat:
                onMenuUnarchiveChats();
                return true;
            case R.id.menuDeleteChats:
                onMenuDeleteChats();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*
    Menu clicks
     */
    private void onMenuUnarchiveChats() {

        // Each selected chat gets archivedTimestamp set to -1 before the whole list is written
        // back through addRecentList.
        for (ChatsModel chat : selectedChats) {
            chat.archivedTimestamp = -1L;
        }

        //Save unarchived chats in database
        RecentJsonDB.addRecentList(selectedChats, new RecentJsonDB.OnDatabaseFinish() {
            @Override
            public void onAllGetRecent(List<ChatsModel> list) {

                //Notify listeners that recent chats changed
                Intent i = new Intent("UPDATE_RECENT");
                // The UPDATE_RECENT local broadcast lets other screens reload their recent-chat
                // lists. After it, the selection is cleared and this list is reloaded from the
                // database.
                LocalBroadcastManager.getInstance(ArchivedChatsActivity.this).sendBroadcast(i);

                onMultipleSelectDeactivated();
                showFromDatabase();
            }
        });
    }

    private void onMenuMarkAsUnread() {

    }

    private void onMenuPinChats() {

    }

    private void onMenuMuteChats() {

    }

    private void onMenuDeleteChats() {

        // Returning on an empty selection also guarantees that the id string built below has a
        // trailing comma to strip.
        if (selectedChats == null || selectedChats.size() < 1) {
            return;
        }

        // With one chat selected, the prompt names its user, or its room when there is no user.
        // Two or more chats get a count prompt; for example, 3 selected formats the number 3 with
        // Locale.US digits.
        BasicDialog dialog = BasicDialog.startTwoButtonDialog(ArchivedChatsActivity.this, "",
                selectedChats.size() == 1 ?
                        selectedChats.get(0).user != null ?
                                String.format(getString(R.string.delete_private_chat_prompt), selectedChats.get(0).user.name) :
                                String.format(getString(R.string.delete_group_chat_prompt), selectedChats.get(0).room.name)
                        : String.format(Locale.US, getString(R.string.delete_multiple_chats_prompt), selectedChats.size()));

        dialog.setButtonsText(getString(R.string.cancel), getString(R.string.delete));
        dialog.setTwoButtonListener(new BasicDialog.TwoButtonDialogListener() {
            @Override
            public void onOkClicked(final BasicDialog dialog) {
                StringBuilder chatIdsForServerBuilder = new StringBuilder();

                // Local messages and the recent entry for each chat are removed right away,
                // without waiting for the server call.
                for (ChatsModel model : selectedChats) {
                    chatIdsForServerBuilder.append(getChatId(model)).append(",");

                    MessageJsonDB.removeAllMessagesFromRoomAsync(getChatId(model), null);
                    RecentJsonDB.removeRecent(model, null);
                }
                // Drops the final comma: ids a and b build a,b, and become a,b.
                String chatIdsForServerString = chatIdsForServerBuilder.substring(0, chatIdsForServerBuilder.length() - 1);

                //Call API
                RetrofitClient.users()
                        .deleteChatsForMe(new DeleteChatsPostModel(chatIdsForServerString), NetworkUtils.getHeaders(getActivity()))
                        .enqueue(new CustomResponseNoNewToken<BaseModel>(null, false, false) {
                            @Override
                            public void onCustomSuccess(Call<BaseModel> call, Response<BaseModel> response) {
                                super.onCustomSuccess(call, response);
                                // Only a successful server reply leaves multi-select and reloads
                                // the list. The dialog itself closes as soon as the call is
                                // queued.
                                onMultipleSelectDeactivated();
                                showFromDatabase();
                            }
                        });

                dialog.dismiss();
            }

            @Override
            public void onCancelClicked(BasicDialog dialog) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Shows the selection menu group and fades the toolbar from default_color to
     * default_color_light over 200 ms, tinting the status bar on each frame. It needs
     * onCreateOptionsMenu to have set menu.
     */
    private void onMultipleSelectActivated() {
        //Show Multi Select Menu
        menu.setGroupVisible(R.id.groupChatsSelected, true);

        //Animate Toolbar Color
        AnimationUtils.crossfadeViewBackground(toolbar,
                ContextCompat.getColor(this, R.color.default_color),
                ContextCompat.getColor(this, R.color.default_color_light),
                200,
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator colorAnimator) {
                        // The status bar follows each animation frame only on Lollipop and later,
                        // where Window.setStatusBarColor exists.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            setStatusBarColor((Integer) colorAnimator.getAnimatedValue());
                        }
                    }
                });
    }

    private void onMultipleSelectDeactivated() {
        // Pushes the emptied selection to the adapter only when there was a selection to clear.
        // Multi-select is turned off on the adapter in either case.
        if (selectedChats != null && selectedChats.size() > 0) {
            selectedChats.clear();

            archivedAdapter.checkSelected(selectedChats);
        }

        isMultiSelectOn = false;
        archivedAdapter.setMultiSelectOn(isMultiSelectOn);

        //Hide Multi Select Menu
        menu.setGroupVisible(R.id.groupChatsSelected, false);

        setToolbarTitleString(getString(R.string.archived_chats));

        //Animate Toolbar Color
        AnimationUtils.crossfadeViewBackground(toolbar,
                ContextCompat.getColor(this, R.color.default_color_light),
                ContextCompat.getColor(this, R.color.default_color),
                200,
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator colorAnimator) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            setStatusBarColor((Integer) colorAnimator.getAnimatedValue());
                        }
                    }
                });
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarColor(int colorInt) {
        Window window = getWindow();
        // Clearing FLAG_TRANSLUCENT_STATUS and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what
        // lets setStatusBarColor take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(colorInt);
    }

    private void setToolbarTitleString(String title) {
        ActionBar actionBar = getSupportActionBar();
        // Returns without changing anything when no action bar is set.
        if (actionBar == null) {
            return;
        }

        actionBar.setTitle(title);
    }

    private ArchivedAdapter.OnItemClickedListener onItemClickedListener = new ArchivedAdapter.OnItemClickedListener() {
        @Override
        public void onItemClicked(ChatsModel chat) {

            // chat.isSelected is read as the chat's state after the tap: true adds the chat to
            // selectedChats, false removes it.
            if (isMultiSelectOn) {
                if (chat.isSelected) {
                    selectedChats.add(chat);
                } else {
                    selectedChats.remove(chat);

                    // Unselecting the last chat ends multi-select, which also restores the title
                    // and the toolbar colour.
                    if (selectedChats.size() == 0) {
                        isMultiSelectOn = false;
                        archivedAdapter.setMultiSelectOn(isMultiSelectOn);
                        onMultipleSelectDeactivated();
                    }
                }

                // A full refresh redraws every row after the selection changes.
                if (rvArchived.getAdapter() != null) {
                    rvArchived.getAdapter().notifyDataSetChanged();
                }
            } else {
                //Start chat
                ChatActivity.startChatActivityWithRecentModel(ArchivedChatsActivity.this, chat, null, null, false);
            }
        }

        @Override
        public void onLongItemClicked(ChatsModel chat) {
            // A long press always turns multi-select on. Only the first one, made while nothing is
            // selected yet, shows the menu group and starts the toolbar fade.
            isMultiSelectOn = true;
            archivedAdapter.setMultiSelectOn(isMultiSelectOn);

            if (selectedChats.size() == 0) {
                onMultipleSelectActivated();
            }

            if (isMultiSelectOn) {
                if (chat.isSelected) {
                    selectedChats.add(chat);
                } else {
                    selectedChats.remove(chat);
                }
            }
        }
    };

    // Chat type 1 is a private chat, 3 is a group room
    private String getChatId(ChatsModel chat) {
        // Returns the user id for a private chat and the room id for a group room. Any other type,
        // or a missing user or room, gives an empty string.
        if (chat.chatType == 1 && chat.user != null) {
            return chat.user._id;
        } else if (chat.chatType == 3 && chat.room != null) {
            return chat.room._id;
        } else {
            return "";
        }
    }
}
