/*
 * Screen that lists contacts from ContactsSingleton so the user can open a chat with one, search
 * them, add a new contact, invite a friend or open contact help. onCreate builds the main toolbar
 * and a hidden search toolbar, attaches an empty adapter, then requests contacts. The callback
 * fills allData with the full list and gives the adapter a copy held in activeData. Typing in the
 * search view refills activeData from allData with the matches, and clearing the query restores
 * the full list. The isSearchVisible flag makes back presses close an open search before leaving
 * the screen.
 */
package com.ralvaza.kamapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.adapters.ContactsRecyclerViewAdapter;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.utils.AnimationUtils;
import com.ralvaza.kamapp.utils.Toaster;
import com.ralvaza.kamapp.utils.UtilsItemClick;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class StartCallActivity extends BaseActivity {
    private LinearLayoutManager layoutManager;
    private ProgressBar loadingUsersFragment;
    private RecyclerView rvUsers;

    /**
     * Rows handed to the adapter: either a copy of allData or the subset matching the current
     * query. getContacts replaces this list with a new one, while the search clears and refills it
     * in place.
     */
    private List<ContactModel> activeData;
    /**
     * Full list from the last load. Searches only read it, and getContacts clears and refills this
     * same list instead of replacing it.
     */
    private List<ContactModel> allData;

    /**
     * Menu of the search toolbar, still null if the layout has no searchToolbar, which is why
     * showSearch checks it before use.
     */
    private Menu searchMenu;
    private MenuItem searchMenuItem;
    private Toolbar toolbar;
    private Toolbar searchToolbar;
    /**
     * Set by showSearch and cleared by hideSearch and the collapse listener; onBackPressed reads
     * it.
     */
    private boolean isSearchVisible = false;
    private AutoCompleteTextView txtSearch;

    /**
     * Starts the screen with no extras; everything it shows is loaded after creation.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, StartCallActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_call);

        toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        // Must run after setContentView so findViewById can locate the search toolbar, and before
        // any menu click can reach showSearch, which uses searchMenuItem.
        setSearchToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.select_contact));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        loadingUsersFragment = findViewById(R.id.loadingUsersFragment);
        layoutManager = new LinearLayoutManager(getActivity());
        rvUsers = findViewById(R.id.rvUsers);
        rvUsers.setLayoutManager(layoutManager);
        // The adapter starts empty so the list exists before contacts arrive. The three flags
        // enable the extra new-contact, invite and help rows that onItemClickedListener answers.
        ContactsRecyclerViewAdapter adapter = new ContactsRecyclerViewAdapter(new ArrayList<ContactModel>(), getActivity());
        adapter.setShowNewContact(true);
        adapter.setShowInviteFriend(true);
        adapter.setShowContactHelp(true);
        rvUsers.setAdapter(adapter);
        ((ContactsRecyclerViewAdapter) rvUsers.getAdapter()).setListener(onItemClickedListener);

        // Loads asynchronously; the progress bar stays visible until the callback delivers data.
        getContacts();
    }

    @Override
    public void onBackPressed() {
        if (isSearchVisible) {
            hideSearch();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu_select_contact supplies the item ids handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_select_contact, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled id returns true to consume the click, and other ids go to the superclass.
        // The home arrow goes through onBackPressed, so it also closes an open search before
        // leaving.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menuRefresh:
                onMenuRefresh();
                return true;
            case R.id.menuContacts:
                onMenuContacts();
                return true;
            case R.id.menuSearch:
                showSearch();
                return true;
            case R.id.menuInviteFriend:
                onMenuInviteFriend();
                return true;
            case R.id.menuHelp:
                onMenuHelp();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onMenuInviteFriend() {
        // Plain-text share built from string resources; the chooser lets the user pick any app
        // that accepts ACTION_SEND.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.invite_subject));
        intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.invite_message));
        startActivity(Intent.createChooser(intent, getString(R.string.invite_dialog_text)));
    }

    private void onMenuContacts() {
        // Opens the system contacts list.
        startActivity(new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI));
    }

    private void onMenuRefresh() {
        // Starts a fresh sync. The callback can arrive after the screen has closed, so the list is
        // reloaded and the toast shown only while the activity exists and is not finishing.
        ContactsSingleton.getInstance().getContacts(new ContactsSingleton.SyncFinished() {
            @Override
            public void onFinish() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getContacts();
                    Toaster.with(getActivity()).text(R.string.contacts_updated).gravity(Gravity.CENTER).popup();
                }
            }
        });

    }

    private void onMenuHelp() {
        ContactsHelpActivity.start(StartCallActivity.this);
    }

    private void showSearch() {
        // The flag is set before the toolbar appears so onBackPressed treats the search as open.
        // expandActionView below fires onMenuItemActionExpand, which focuses the text field.
        isSearchVisible = true;

        if (searchMenu != null) {
            MenuItem item = searchMenu.findItem(R.id.menuSearchView);
            item.getActionView().requestFocus();
        }
        searchMenuItem.expandActionView();
        // On API 21 and later the toolbar is shown through AnimationUtils.circleReveal with a
        // final argument of true; the collapse listener passes false. Older versions only toggle
        // visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AnimationUtils.circleReveal(searchToolbar, 1, true, true);
        } else {
            searchToolbar.setVisibility(View.VISIBLE);
        }
    }

    private void hideSearch() {
        // Collapsing runs onMenuItemActionCollapse, which hides the toolbar and clears the flag as
        // well.
        searchMenuItem.collapseActionView();
        isSearchVisible = false;
    }

    public void setSearchToolbar() {
        searchToolbar = findViewById(R.id.searchToolbar);

        // Search is wired only when the layout contains the search toolbar; otherwise searchMenu
        // and searchMenuItem stay null.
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

            searchMenuItem = searchMenu.findItem(R.id.menuSearchView);
            // This expansion happens before the expand listener is attached, so it triggers
            // neither focus nor the hide logic below.
            searchMenuItem.expandActionView();
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // txtSearch stays null until initSearchView runs, which happens after this
                    // listener is attached.
                    if (txtSearch != null) {
                        txtSearch.requestFocus();
                    }
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        AnimationUtils.circleReveal(searchToolbar, 1, true, false);
                    } else {
                        searchToolbar.setVisibility(View.GONE);
                    }
                    isSearchVisible = false;
                    return true;
                }
            });
            // Depends on searchMenu having been assigned above.
            initSearchView();
        }
    }

    public void initSearchView() {
        SearchView searchView = (SearchView) searchMenu.findItem(R.id.menuSearchView).getActionView();
        searchView.setSubmitButtonEnabled(false);
        // search_close_btn, search_src_text and search_plate are the AppCompat SearchView's own
        // child ids. They are used to restyle the close icon, the text field and the field's
        // background.
        ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
        closeButton.setImageResource(R.drawable.ic_close_gray_24);

        txtSearch = searchView.findViewById(R.id.search_src_text);
        txtSearch.setHint(getString(R.string.search_hint));
        txtSearch.setHintTextColor(Color.DKGRAY);
        txtSearch.setTextColor(getResources().getColor(R.color.black));
        txtSearch.setTextSize(16);
        // The field starts unfocused; focus is requested only when the search is expanded.
        txtSearch.clearFocus();
        searchView.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.trans));

        // Swap the cursor drawable through reflection; there is no public setter on older APIs
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(txtSearch, R.drawable.search_cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every text change filters immediately, and submitting filters the same way and also
        // removes focus from the search view.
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

            public void callSearch(String query) {
                // An empty query restores the whole list and brings back the new-contact row. Any
                // other text hides that row and keeps only matching contacts.
                if (query.length() < 1) {
                    if(activeData == null){
                        activeData = new ArrayList<>();
                    }
                    activeData.clear();
                    // allData is still null if a search runs before contacts load, in which case
                    // the list is simply emptied.
                    activeData.addAll(allData == null ? new ArrayList<ContactModel>() : allData);
                    ((ContactsRecyclerViewAdapter) rvUsers.getAdapter()).setShowNewContact(true);
                    ((ContactsRecyclerViewAdapter) rvUsers.getAdapter()).setData(activeData);
                } else {
                    if(activeData == null){
                        activeData = new ArrayList<>();
                    }
                    if(allData == null){
                        allData = new ArrayList<>();
                    }
                    activeData.clear();
                    // Case-insensitive substring test against the display name, then the
                    // favorite-numbers string, then the server user name. Because of the else-if
                    // chain, each contact is added at most once. For example, the query "an"
                    // against display name "Ana" adds the contact on the first test, and the other
                    // two fields are not checked.
                    for (ContactModel activeContact : allData) {
                        if (activeContact.displayName.toLowerCase().contains(query.toLowerCase())) {
                            activeData.add(activeContact);
                        }else if(activeContact.favoritesNumbersInString.toLowerCase().contains(query.toLowerCase())){
                            activeData.add(activeContact);
                        }else if(activeContact.userFromServer.name.toLowerCase().contains(query.toLowerCase())){
                            activeData.add(activeContact);
                        }
                    }
                    ((ContactsRecyclerViewAdapter) rvUsers.getAdapter()).setShowNewContact(false);
                    ((ContactsRecyclerViewAdapter) rvUsers.getAdapter()).setData(activeData);
                }
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The window keeps the keyboard hidden on entry, so it is shown explicitly
                    // when the query field gains focus.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(v, 0);
                    }
                }
            }
        });
    }

    private void getContacts() {
        ContactsSingleton.getInstance().getFavoritesWithListener(new ContactsSingleton.GetContacts() {
            @Override
            public void getContacts(List<ContactModel> list) {
                // allData keeps the same list object across reloads, and a null result becomes an
                // empty list.
                if(allData != null){
                    allData.clear();
                }else{
                    allData = new ArrayList<>();
                }
                allData.addAll(list == null ? new ArrayList<ContactModel>():list);

                // A new list replaces activeData, so any active search filter is dropped and the
                // full list is shown again.
                activeData = new ArrayList<>();
                activeData.addAll(allData);

                // Hiding the spinner and passing data to the adapter happen together, and only
                // when loadingUsersFragment was found in the layout.
                if (loadingUsersFragment != null) {
                    loadingUsersFragment.setVisibility(View.GONE);
                    ((ContactsRecyclerViewAdapter) rvUsers.getAdapter()).setData(activeData);
                }
            }
        });
    }

    private ContactsRecyclerViewAdapter.OnItemClickedListener onItemClickedListener = new ContactsRecyclerViewAdapter.OnItemClickedListener() {
        @Override
        public void onItemClicked(ContactModel contactModel) {
            // Copies the contact's display name onto its server user before handing that user on.
            // This changes the user object held by the shared ContactModel, not a copy.
            contactModel.userFromServer.name = contactModel.displayName;
            ChatActivity.startChatActivityWithTargetUser(getActivity(), contactModel.userFromServer, null, null, false, null);
        }

        @Override
        public void onItemLongClicked(ContactModel contactModel) {
            contactModel.userFromServer.name = contactModel.displayName;
            // A long press hands the same renamed user to UtilsItemClick instead of opening a
            // chat.
            UtilsItemClick.onItemUserClick(contactModel.userFromServer, getActivity());
        }

        @Override
        public void onNewContactClicked() {
            // Opens the system screen for inserting a new contact.
            Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            startActivity(intent);
        }

        @Override
        public void onInviteFriendClicked() {
            // Builds the same share intent as the invite menu item.
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.invite_subject));
            intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.invite_message));
            startActivity(Intent.createChooser(intent, getString(R.string.invite_dialog_text)));
        }

        @Override
        public void onContactHelpClicked() {
            // Opens the same help screen as the help menu item.
            ContactsHelpActivity.start(StartCallActivity.this);
        }
    };

}
