/*
 * Shows the user's contacts in a single-select list and opens a chat with the one picked, with a
 * separate search toolbar that filters the list as the user types. onCreate builds the adapter and
 * calls getContacts, which fills allData from ContactsSingleton and hands a copy, activeData, to
 * the adapter. The search listener rebuilds activeData from allData on every query change, so
 * allData must stay the unfiltered source. isSearchVisible ties back navigation to the search
 * toolbar: while it is set, back closes the search instead of leaving. Refresh re-syncs contacts
 * and reloads the list only if the activity is still alive.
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
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.adapters.SelectContactRecyclerAdapter;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.utils.AnimationUtils;
import com.ralvaza.kamapp.utils.Toaster;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SelectContactActivity extends BaseActivity {
    private Toolbar toolbar;
    private Toolbar searchToolbar;
    private Menu searchMenu;
    private MenuItem searchMenuItem;
    /**
     * True while the search toolbar is shown; set by showSearch, cleared by both hideSearch and
     * the collapse listener, and read by onBackPressed.
     */
    private boolean isSearchVisible = false;
    private AutoCompleteTextView txtSearch;
    private RecyclerView rvUsers;
    private LinearLayoutManager layoutManager;
    /**
     * The list the adapter currently shows, either a filtered subset or a full copy of allData;
     * the search listener refills it in place.
     */
    private List<ContactModel> activeData;
    /**
     * Unfiltered contacts from the last load; getContacts clears and refills it so every filter
     * runs against the full set.
     */
    private List<ContactModel> allData;

    /**
     * Passes no extras, so the screen always opens with the full, unfiltered list.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SelectContactActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);

        toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        // Runs before the action bar is configured; it only touches the separate search toolbar
        // and sets searchMenuItem, which showSearch and hideSearch later use.
        setSearchToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.select_contact));

        // The keyboard stays closed on entry and only opens when the search field gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        layoutManager = new LinearLayoutManager(getActivity());
        rvUsers = findViewById(R.id.rvUsers);
        rvUsers.setLayoutManager(layoutManager);

        // Starts empty; getContacts fills it later through setData once the favourites arrive.
        SelectContactRecyclerAdapter selectContactRecyclerAdapter = new SelectContactRecyclerAdapter(new ArrayList<ContactModel>(), getActivity());
        selectContactRecyclerAdapter.setShowNewGroup(true);
        selectContactRecyclerAdapter.setShowNewContact(true);
        selectContactRecyclerAdapter.setShowDescription(true);
        selectContactRecyclerAdapter.setSingleSelect(true);

        selectContactRecyclerAdapter.setShowInviteFriend(true);
        selectContactRecyclerAdapter.setShowContactHelp(true);
        // Item and action clicks from the adapter are all delivered to onItemClickedListener.
        selectContactRecyclerAdapter.setListener(onItemClickedListener);


        rvUsers.setAdapter(selectContactRecyclerAdapter);

        getContacts();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search; only a second back leaves the screen.
        if (isSearchVisible) {
            hideSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_contact, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow goes through onBackPressed, so it also closes the search
                // first.
                onBackPressed();
                return true;
            case R.id.menuSearch:
                showSearch();
                return true;

            case R.id.menuRefresh:
                onMenuRefresh();
                return true;

            case R.id.menuHelp:
                onMenuHelp();
                return true;

            case R.id.menuInviteFriend:
                onMenuInviteFriend();
                return true;

            case R.id.menuContacts:
                onMenuContacts();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void onMenuInviteFriend() {
        // Shares a plain-text invite through the system chooser, built the same way as in
        // onInviteFriendClicked.
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject));

        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_message));

        startActivity(Intent.createChooser(sendIntent, getString(R.string.invite_dialog_text)));
    }

    private void onMenuContacts() {
        // Opens the device's contacts app on its contact list.
        Intent intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
        startActivity(intent);
    }

    private void onMenuRefresh() {
        // Asks the singleton to re-sync, then reloads the favourites into the list once it
        // finishes.
        ContactsSingleton.getInstance().getContacts(new ContactsSingleton.SyncFinished() {
            @Override
            public void onFinish() {
                // The sync callback can arrive after the user has left, so the list and toast are
                // skipped for a missing or finishing activity.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getContacts();
                    Toaster.with(getActivity()).text(R.string.contacts_updated).gravity(Gravity.CENTER).popup();
                }
            }
        });
    }

    private void onMenuHelp() {
        ContactsHelpActivity.start(this);
    }

    private void showSearch() {
        isSearchVisible = true;
        // Focuses the SearchView, then expands it; on Lollipop and later the toolbar is shown with
        // a circular reveal, earlier versions just make it visible.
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

    private void hideSearch() {
        // Collapsing fires onMenuItemActionCollapse, which hides the toolbar and also clears
        // isSearchVisible.
        searchMenuItem.collapseActionView();
        isSearchVisible = false;
    }

    public void setSearchToolbar() {
        searchToolbar = findViewById(R.id.searchToolbar);
        // All search wiring is skipped when the layout has no search toolbar.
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
            // Expanded before the expand listener is attached, so this first expansion does not
            // run the focus code below.
            searchMenuItem.expandActionView();
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // txtSearch stays null until initSearchView runs at the end of setup.
                    if (txtSearch != null) {
                        txtSearch.requestFocus();
                    }
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Hides the toolbar: circleReveal is called with false here versus true in
                        // showSearch; before Lollipop it is simply set to GONE.
                        AnimationUtils.circleReveal(searchToolbar, 1, true, false);
                    } else {
                        searchToolbar.setVisibility(View.GONE);
                    }
                    isSearchVisible = false;
                    return true;
                }
            });
            initSearchView();
        }
    }

    public void initSearchView() {
        // Styles the SearchView's inner parts, looked up by their appcompat ids, then attaches the
        // query and focus listeners.
        final SearchView searchView = (SearchView) searchMenu.findItem(R.id.menuSearchView).getActionView();
        searchView.setSubmitButtonEnabled(false);

        ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
        closeButton.setImageResource(R.drawable.ic_close_gray_24);

        // Kept in a field so the expand listener can give it focus.
        txtSearch = searchView.findViewById(R.id.search_src_text);
        txtSearch.setHint(getString(R.string.search_hint));
        txtSearch.setHintTextColor(Color.DKGRAY);
        txtSearch.setTextColor(getResources().getColor(R.color.black)); // Setting font colour of text in search bar
        txtSearch.setTextSize(16);
        txtSearch.clearFocus();

        searchView.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.trans));

        try {
            // Cursor drawable is only reachable through reflection on TextView's private field
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(txtSearch, R.drawable.search_cursor);
        } catch (Exception e) {
            // If the reflection fails the default cursor stays and the error is only printed.
            e.printStackTrace();
        }


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit filters the same way as a text change, then takes focus off the field.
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
                // An empty query restores the full list with setShowNewContact true; any other
                // query filters and sets it false.
                if (query.length() < 1) {
                    if (activeData == null) {
                        activeData = new ArrayList<>();
                    }
                    activeData.clear();
                    // Refills the same list object instead of making a new one, so activeData
                    // keeps its identity.
                    activeData.addAll(allData == null ? new ArrayList<ContactModel>() : allData);
                    ((SelectContactRecyclerAdapter) rvUsers.getAdapter()).setShowNewContact(true);
                    ((SelectContactRecyclerAdapter) rvUsers.getAdapter()).setData(activeData);
                } else {
                    if (activeData == null) {
                        activeData = new ArrayList<>();
                    }

                    if (allData == null) {
                        allData = new ArrayList<>();
                    }

                    activeData.clear();
                    // Case-insensitive substring match on display name, then the favourites number
                    // string, then the server user name; the else-if chain adds each contact at
                    // most once. Example: query "AN" matches displayName "Ana" even when no number
                    // contains it.
                    for (ContactModel data : allData) {
                        if (data.displayName.toLowerCase().contains(query.toLowerCase())) {
                            activeData.add(data);
                        } else if (data.favoritesNumbersInString.toLowerCase().contains(query.toLowerCase())) {
                            activeData.add(data);
                        } else if (data.userFromServer.name != null && data.userFromServer.name.toLowerCase().contains(query.toLowerCase())) {
                            activeData.add(data);
                        }
                    }
                    ((SelectContactRecyclerAdapter) rvUsers.getAdapter()).setShowNewContact(false);
                    ((SelectContactRecyclerAdapter) rvUsers.getAdapter()).setData(activeData);
                }
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Shows the keyboard each time the search field gains focus, since the window
                    // starts with it hidden.
                    final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(v, 0);
                    }
                }
            }
        });
    }

    private SelectContactRecyclerAdapter.OnItemClickedListener onItemClickedListener = new SelectContactRecyclerAdapter.OnItemClickedListener() {
        @Override
        public void onItemClicked(ContactModel contact) {
            // Opens a chat with the contact's server user and finishes this screen, so back from
            // the chat does not return here.
            ChatActivity.startChatActivityWithTargetUser(SelectContactActivity.this, contact.userFromServer, null, null, false, null);
            finish();
        }

        @Override
        public void onNewGroupClicked() {
            // Unlike picking a contact, starting a new group keeps this screen open.
            AddGroupMembersActivity.start(SelectContactActivity.this);
        }

        @Override
        public void onNewContactClicked() {
            // Opens the system new-contact editor; the list only picks up the new contact after
            // Refresh or a fresh start of this screen.
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            startActivity(intent);
        }

        @Override
        public void onInviteFriendClicked() {
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject));

            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_message));

            startActivity(Intent.createChooser(sendIntent, getString(R.string.invite_dialog_text)));
        }

        @Override
        public void onContactHelpClicked() {
            ContactsHelpActivity.start(SelectContactActivity.this);
        }
    };

    private void getContacts() {
        // Loads favourites asynchronously; the callback replaces allData's contents and gives the
        // adapter a new activeData copy.
        ContactsSingleton.getInstance().getFavoritesWithListener(new ContactsSingleton.GetContacts() {
            @Override
            public void getContacts(List<ContactModel> contacts) {
                if (allData != null) {
                    allData.clear();
                } else {
                    allData = new ArrayList<>();
                }

                // A null result is treated as an empty list.
                allData.addAll(contacts == null ? new ArrayList<ContactModel>() : contacts);

                // A new list rather than a filtered one, so the full set is shown whatever text is
                // in the search field.
                activeData = new ArrayList<>();
                activeData.addAll(allData);

                ((SelectContactRecyclerAdapter) rvUsers.getAdapter()).setData(activeData);
            }
        });
    }
}
