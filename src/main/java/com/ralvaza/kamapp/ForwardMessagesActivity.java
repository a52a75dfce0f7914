/*
 * Lets the user pick one or more recent chats and forwards a set of messages or a single status to
 * them. One of the start overloads packs the payload into intent extras, and onCreate reads them,
 * builds the list and fills it first from the local recent-chats store. Scrolling to the end
 * fetches further pages of chat history from the server, which are appended to the adapter and to
 * allData and saved locally. The search toolbar filters allData into activeData by user or room
 * name. Tapping rows toggles selectedChats, which the floating button hands to MessageHelper
 * before the screen finishes.
 */
package com.ralvaza.kamapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.chat.adapters.ForwardMessageRecyclerViewAdapter;
import com.ralvaza.kamapp.chat.utils.MessageHelper;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.database.tables.RecentJsonDB;
import com.ralvaza.kamapp.models.ChatsDataModel;
import com.ralvaza.kamapp.models.ChatsModel;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.status.models.Status;
import com.ralvaza.kamapp.utils.AnimationUtils;
import com.ralvaza.kamapp.utils.Toaster;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import retrofit2.Call;
import retrofit2.Response;

public class ForwardMessagesActivity extends BaseActivity {

    /**
     * Filtered list shown while a query is typed; it is cleared and refilled on every query rather
     * than replaced.
     */
    private List<ChatsModel> activeData;
    /**
     * Every chat loaded so far, from the database and from later pages; search always filters from
     * this list, and it stays null until the database callback runs.
     */
    private List<ChatsModel> allData;
    private RecyclerView rvChats;
    private Toolbar toolbar;
    /**
     * Decides whether back and the home button close the search toolbar or leave the screen.
     */
    private boolean isSearchVisible = false;
    private Toolbar searchToolbar;
    private Menu searchMenu;
    private MenuItem searchMenuItem;
    private AutoCompleteTextView txtSearch;
    private boolean startedFromChat = false;
    private TextView tvSelectedChats;
    /**
     * Created on the first tap; its order is the tap order, which is both the order of names in
     * tvSelectedChats and the order handed to MessageHelper.
     */
    private List<ChatsModel> selectedChats;
    private FloatingActionButton fabForwardMessages;
    private MessageHelper messageHelper;
    /**
     * Filled by the two message overloads of start; when it is non-empty it takes precedence over
     * forwardedStatuses in onForwardMessages.
     */
    private List<Message> forwardedMessages;

    /**
     * Incremented before each paging request and decremented if that request fails, so the same
     * page is asked for again on the next scroll; the first scroll-triggered request asks for page
     * 2.
     */
    private int currentPage = 1;
    /**
     * Set by the scroll listener before a request and cleared in every success or failure
     * callback, so only one page request runs at a time.
     */
    private boolean pagingInProgress = false;
    /**
     * Copied from the server's loadNextPage flag; once false, scrolling stops requesting pages.
     */
    private boolean hasNextPage = true;

    private LinearLayoutManager layoutManager;
    /**
     * Scratch values for the scroll listener, overwritten on each check.
     */
    int visibleItemCount;
    int totalItemCount;
    int pastVisibleItems;

    /**
     * Filled only by the Status overload of start, and only its first element is ever forwarded.
     */
    private List<Status> forwardedStatuses;

    /**
     * FROM_CHAT is added only when the caller is a ChatActivity; the messages travel under the
     * MESSAGE extra.
     */
    public static void start(Activity activity, ArrayList<Message> data) {
        Intent intent = new Intent(activity, ForwardMessagesActivity.class);
        if (activity instanceof ChatActivity) {
            intent.putExtra("FROM_CHAT", true);
        }
        intent.putParcelableArrayListExtra("MESSAGE", data);
        activity.startActivity(intent);
    }

    /**
     * Wraps the single message in a one-element list so onCreate reads the same MESSAGE extra for
     * both message overloads.
     */
    public static void start(Activity activity, Message data) {
        Intent intent = new Intent(activity, ForwardMessagesActivity.class);
        if (activity instanceof ChatActivity) {
            intent.putExtra("FROM_CHAT", true);
        }
        ArrayList<Message> messages = new ArrayList<>();
        messages.add(data);
        intent.putParcelableArrayListExtra("MESSAGE", messages);
        activity.startActivity(intent);
    }

    /**
     * Uses the STATUS_LIST extra instead of MESSAGE, so onCreate finds forwardedMessages null and
     * falls through to the status branch when forwarding.
     */
    public static void start(Activity activity, Status data) {
        Intent intent = new Intent(activity, ForwardMessagesActivity.class);
        if (activity instanceof ChatActivity) {
            intent.putExtra("FROM_CHAT", true);
        }
        ArrayList<Status> statuses = new ArrayList<>();
        statuses.add(data);
        intent.putParcelableArrayListExtra("STATUS_LIST", statuses);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward_messages);
        toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        setSearchToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.forward_to);
        // Keeps the keyboard hidden on entry; the search view's focus listener opens it explicitly
        // when the query field gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        startedFromChat = getIntent().getBooleanExtra("FROM_CHAT", false);

        messageHelper = new MessageHelper(this, sendMessageListener);

        // Either extra is null when the other kind of start was used; onForwardMessages checks
        // both with CollectionUtils.isNotEmpty, which accepts null.
        forwardedMessages = getIntent().getParcelableArrayListExtra("MESSAGE");
        forwardedStatuses = getIntent().getParcelableArrayListExtra("STATUS_LIST");

        tvSelectedChats = findViewById(R.id.tvSelectedChats);

        fabForwardMessages = findViewById(R.id.fabForwardMessages);
        fabForwardMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onForwardMessages();
            }
        });

        layoutManager = new LinearLayoutManager(getActivity());
        rvChats = findViewById(R.id.rvUsers);
        rvChats.setLayoutManager(layoutManager);
        // The adapter starts empty and is filled asynchronously by getDataFromDb below; the scroll
        // listener can page from the server only after rows exist.
        rvChats.setAdapter(new ForwardMessageRecyclerViewAdapter(new ArrayList<>(), getActivity()));
        rvChats.addOnScrollListener(onChatsScrollListener);
        ((ForwardMessageRecyclerViewAdapter) rvChats.getAdapter()).setListener(onItemClickedListener);

        getDataFromDb();
    }

    @Override
    public void onBackPressed() {
        // An open search is closed first, so a second back press is needed to leave the screen.
        if (isSearchVisible)
            hideSearch();
        else
            super.onBackPressed();
    }

    /**
     * Loads recent chats from the local store, sorts them newest first and shows them; the sorted
     * list also becomes allData, which later pages are appended to.
     */
    private void getDataFromDb() {
        RecentJsonDB.getAllRecentAsync(new RecentJsonDB.OnDatabaseFinish() {
            @Override
            public void onAllGetRecent(List<ChatsModel> data) {
                Collections.sort(data, new ContactModel.SortByDescendingTimeComparator());
                ((ForwardMessageRecyclerViewAdapter) rvChats.getAdapter()).setData(data);
                allData = data;
            }
        });
    }

    /**
     * With paging true the page number is advanced before the request; retries from onTryAgain and
     * onNewToken pass false, so they re-request the current page without advancing again.
     */
    private void getDataFromApi(final boolean paging) {
        if (paging)
            currentPage++;

        RetrofitClient.room().getUserHistory(currentPage, NetworkUtils.getHeaders(getActivity())).enqueue(new CustomResponse<ChatsDataModel>(getActivity(), false, false) {
            @Override
            public void onCustomSuccess(Call<ChatsDataModel> call, Response<ChatsDataModel> response) {
                super.onCustomSuccess(call, response);

                ChatsDataModel chatsDataModel = response.body();
                // Taken before filtering, so it follows the server even when every row of the page
                // is dropped below.
                ForwardMessagesActivity.this.hasNextPage = chatsDataModel.data.loadNextPage;
                // Drop archived chats that have no activity after being archived
                Iterator<ChatsModel> iterator = chatsDataModel.data.list.iterator();
                while(iterator.hasNext()){
                    ChatsModel chatsModel = iterator.next();
                    if(chatsModel.archivedTimestamp > 0){
                        // Example: archivedTimestamp 500 with a last message created at 400 is
                        // dropped; a last message at 600 keeps it. Chats without a last message
                        // compare the room's creation time instead.
                        if(chatsModel.lastMessage != null && chatsModel.lastMessage.created < chatsModel.archivedTimestamp)
                            iterator.remove();
                        else if(chatsModel.lastMessage == null && chatsModel.room != null && chatsModel.room.created < chatsModel.archivedTimestamp)
                            iterator.remove();
                    }
                }
                // Cleared even when filtering left nothing, so the next scroll can still ask for
                // the following page.
                pagingInProgress = false;
                // An empty page leaves the adapter, allData and the local store untouched.
                if (chatsDataModel.data.list.size() > 0) {
                    ((ForwardMessageRecyclerViewAdapter) rvChats.getAdapter()).addData(chatsDataModel.data.list);
                    allData.addAll(chatsDataModel.data.list);
                    // Storing the page locally lets the next getDataFromDb show these chats
                    // without paging again.
                    RecentJsonDB.addRecentList(chatsDataModel.data.list, null);
                }
            }

            @Override
            public void onCustomFailed(Call<ChatsDataModel> call, Response<ChatsDataModel> response) {
                super.onCustomFailed(call, response);
                pagingInProgress = false;
                // Rolls back the increment made at the start so the failed page is requested
                // again.
                if (paging)
                    currentPage--;
            }

            @Override
            public void onFailure(Call<ChatsDataModel> call, Throwable t) {
                super.onFailure(call, t);
                pagingInProgress = false;
                if (paging)
                    currentPage--;
            }

            @Override
            public void onTryAgain(Call<ChatsDataModel> call, Response<ChatsDataModel> response) {
                super.onTryAgain(call, response);
                // Passes false so the retry asks for the same page instead of moving one further.
                getDataFromApi(false);
            }

            @Override
            public void onNewToken() {
                getDataFromApi(false);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the action-bar menu whose menuSearch item opens the separate search toolbar.
        getMenuInflater().inflate(R.menu.menu_search_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuSearch:
                showSearch();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks search as open, focuses the search action view, expands it and reveals the search
     * toolbar, with a reveal animation on Lollipop and newer and a plain visibility change on
     * older versions.
     */
    private void showSearch() {
        isSearchVisible = true;
        if (searchMenu != null) {
            MenuItem item = searchMenu.findItem(R.id.menuSearchView);
            View view = item.getActionView();
            view.requestFocus();
        }

        searchMenuItem.expandActionView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AnimationUtils.circleReveal(searchToolbar, 1, true, true);
        } else {
            searchToolbar.setVisibility(View.VISIBLE);
        }
    }

    private void hideSearch() {
        // Collapsing fires onMenuItemActionCollapse, which hides the search toolbar and also
        // clears the flag.
        searchMenuItem.collapseActionView();
        isSearchVisible = false;
    }

    /**
     * All search wiring happens only when the layout contains searchToolbar; the search menu and
     * the SearchView inside it come from that toolbar, not from the action bar.
     */
    public void setSearchToolbar() {
        searchToolbar = findViewById(R.id.searchToolbar);
        if (searchToolbar != null) {
            searchToolbar.inflateMenu(R.menu.menu_search);
            searchMenu = searchToolbar.getMenu();
            searchToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Collapsing hides the search toolbar, clears the query and resets the flag.
                    hideSearch();
                }
            });
            searchMenuItem = searchMenu.findItem(R.id.menuSearchView);
            searchMenuItem.expandActionView();
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    // txtSearch is still null until initSearchView has run at the end of this
                    // setup.
                    if (txtSearch != null)
                        txtSearch.requestFocus();
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        AnimationUtils.circleReveal(searchToolbar, 1, true, false);
                    } else {
                        searchToolbar.setVisibility(View.GONE);
                    }
                    isSearchVisible = false;
                    return true;
                }
            });
            // Needs searchMenu, which is assigned above.
            initSearchView();
        }
    }

    /**
     * Restyles the internal close button, text field and plate of the AndroidX SearchView by their
     * library ids, then wires live filtering and keyboard display.
     */
    public void initSearchView() {
        MenuItem searchViewItem = searchMenu.findItem(R.id.menuSearchView);
        final SearchView searchView = (SearchView) searchViewItem.getActionView();
        searchView.setSubmitButtonEnabled(false);
        ImageView closeButtonImage = searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
        closeButtonImage.setImageResource(R.drawable.ic_close_gray_24);
        txtSearch = ((AutoCompleteTextView) searchView.findViewById(androidx.appcompat.R.id.search_src_text));
        txtSearch.setHint(getString(R.string.search_hint));
        txtSearch.setHintTextColor(Color.DKGRAY);
        txtSearch.setTextColor(getResources().getColor(R.color.black));
        txtSearch.setTextSize(16f);
        txtSearch.clearFocus();
        searchView.findViewById(androidx.appcompat.R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.trans));
        // Custom cursor drawable set through the hidden TextView field
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(txtSearch, R.drawable.search_cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both submit and every text change run the same filter, so the list updates as the user
        // types.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                callSearch(s);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                callSearch(s);
                return true;
            }

            public void callSearch(String query) {
                // An empty query restores the full allData list.
                if (query.length() < 1) {
                    if (activeData == null)
                        activeData = new ArrayList<>();
                    activeData.clear();
                    activeData.addAll(allData != null ? allData : new ArrayList<ChatsModel>());
                    ((ForwardMessageRecyclerViewAdapter) rvChats.getAdapter()).setData(activeData);
                } else {
                    if (activeData == null)
                        activeData = new ArrayList<>();
                    if (allData == null)
                        allData = new ArrayList<>();
                    activeData.clear();
                    // Matching is a case-insensitive substring test, for example query "plan"
                    // matches room name "Team Planning"; a user's displayName is used when
                    // present, otherwise the room name, and chats with neither never match.
                    for (ChatsModel chatsModel : allData) {
                        if (chatsModel.user != null && !TextUtils.isEmpty(chatsModel.user.displayName)) {
                            if (chatsModel.user.displayName.toLowerCase().contains(query.toLowerCase())) {
                                activeData.add(chatsModel);
                            }
                        } else if (chatsModel.room != null && !TextUtils.isEmpty(chatsModel.room.name)) {
                            if (chatsModel.room.name.toLowerCase().contains(query.toLowerCase())) {
                                activeData.add(chatsModel);
                            }
                        }
                    }
                    ((ForwardMessageRecyclerViewAdapter) rvChats.getAdapter()).setData(activeData);
                }
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Shows the keyboard only when the query field gains focus, because the window
                // hides it by default.
                if (b) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.showSoftInput(view, 0);
                }
            }
        });
    }

    /**
     * Requests the next page once the last row is visible: for example with 10 visible rows, first
     * visible position 40 and 50 items, 10 + 40 >= 50 triggers a request.
     */
    private RecyclerView.OnScrollListener onChatsScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Pages load only while the server reports more and no request is in flight.
            // pagingInProgress goes back to false when the request succeeds or fails.
            if (hasNextPage && !pagingInProgress) {
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                    pagingInProgress = true;
                    getDataFromApi(true);
                }
            }
        }
    };

    /**
     * Builds a comma-separated list of the selected chats' user display names, or room names for
     * chats without a user, and clears the label when nothing is selected.
     */
    private void setSelectedString() {
        if (selectedChats == null || selectedChats.size() < 1) {
            tvSelectedChats.setText("");
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (ChatsModel model : selectedChats) {
            // The separator is added only once something is already in the builder, so the first
            // name has no leading comma.
            if (!TextUtils.isEmpty(sb)) {
                sb.append(", ");
            }

            if (model.user != null)
                sb.append(model.user.displayName);
            else if (model.room != null)
                sb.append(model.room.name);
        }

        tvSelectedChats.setText(sb.toString());
    }

    /**
     * Does nothing without a selection; otherwise it forwards the messages, or else the first
     * status, then opens the chat for a single target or shows a toast for several, and finally
     * asks MessageHelper to finish the activity.
     */
    private void onForwardMessages() {
        if (selectedChats == null || selectedChats.size() < 1) {
            return;
        }

        if (CollectionUtils.isNotEmpty(forwardedMessages)) {
            messageHelper.forwardMultipleMessages(forwardedMessages, selectedChats);
        } else if (CollectionUtils.isNotEmpty(forwardedStatuses)) {
            messageHelper.forwardStatus(forwardedStatuses.get(0), selectedChats);
        }

        if (selectedChats.size() == 1) {
            ChatActivity.startChatActivityWithRecentModel(getActivity(), selectedChats.get(0), null, null, false);
        } else {
            Toaster.with(getActivity()).text(R.string.sending_messages)
                    .duration(Toast.LENGTH_LONG).gravity(Gravity.CENTER).popup();
        }
        messageHelper.finishActivity();
    }

    private ForwardMessageRecyclerViewAdapter.OnItemClickedListener onItemClickedListener = new ForwardMessageRecyclerViewAdapter.OnItemClickedListener() {
        @Override
        public void onItemClicked(ChatsModel model) {
            if (selectedChats == null) {
                selectedChats = new ArrayList<>();
            }

            // Toggles membership; contains and remove use ChatsModel.equals, so a second tap on
            // the same row deselects it.
            if (selectedChats.contains(model)) {
                selectedChats.remove(model);
            } else {
                selectedChats.add(model);
            }

            setSelectedString();
        }
    };

    /**
     * Given to MessageHelper in onCreate as its send callback.
     */
    MessageHelper.OnSendMessageListener sendMessageListener = new MessageHelper.OnSendMessageListener() {
        @Override
        public void onSendMessageApiSuccess(Message message) {

        }

        @Override
        public void onSendMessageSocketSuccess(Message message) {

        }

        @Override
        public void onSendMessageFailure(Message message) {

        }

        @Override
        public void onSendMessagesApiSuccess(List<Message> messages) {

        }

        @Override
        public void onSendMessagesSocketSuccess(List<Message> messages) {

        }

        @Override
        public void onSendMessagesFailure(List<Message> messages) {

        }
    };
}
