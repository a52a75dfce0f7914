/*
 * Lets the user pick contacts either for a new group or to add to an existing room. Favorite
 * contacts load from ContactsSingleton into allData, the search box filters them into activeData
 * for the main list, and tapping a row toggles it in addedMembers, mirrored in a horizontal strip
 * whose delete badge unselects the row again. The floating button then either hands the selection
 * to NewGroupActivity or posts the selected user ids to the room API and broadcasts the updated
 * room. Which path runs depends on whether the launching intent carried the room and member
 * extras.
 */
package com.ralvaza.kamapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralvaza.kamapp.adapters.AddGroupMembersRecyclerAdapter;
import com.ralvaza.kamapp.adapters.AddedGroupMembersRecyclerAdapter;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.models.RoomDataModel;
import com.ralvaza.kamapp.models.RoomModel;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.models.post_models.AddUserToRoomModel;
import com.ralvaza.kamapp.utils.AnimationUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class AddGroupMembersActivity extends BaseActivity {

    //Search Menu
    private boolean isSearchVisible = false;
    private Menu searchMenu;
    private MenuItem searchMenuItem;

    private LinearLayoutManager layoutManager;
    private AutoCompleteTextView txtSearch;

    //UI
    private Toolbar toolbar;
    private Toolbar searchToolbar;
    private FloatingActionButton fabAddMembers;

    private RecyclerView rvUsers;
    private RecyclerView rvAddedUsers;
    private ProgressBar loadingUsersFragment;

    //data
    private List<ContactModel> addedMembers;
    /**
     * Filtered copy of allData shown in rvUsers; each search rebuilds it, so allData itself is
     * never narrowed.
     */
    private List<ContactModel> activeData;
    /**
     * Full contact list from the latest contacts callback; the same list object is cleared and
     * refilled on later callbacks.
     */
    private List<ContactModel> allData;
    /**
     * Members already in the room, read from the GROUP_MEMBERS extra; rows whose server id matches
     * one of these cannot be toggled. It is null on the new-group path until the first tap
     * replaces it with an empty list.
     */
    private List<UserModel> currentMembers;
    private RoomModel roomModel;
    /**
     * True only when neither the ROOM nor the GROUP_MEMBERS extra was supplied; it picks the
     * new-group branch of the floating button.
     */
    private boolean isNewRoom;

    //listeners
    private AddGroupMembersRecyclerAdapter.OnItemClickedListener onItemClickedListener = new AddGroupMembersRecyclerAdapter.OnItemClickedListener() {
        @Override
        public void onItemClicked(ContactModel user) {

            // Created lazily on the first tap; the branches below keep this list and the strip
            // adapter in step.
            if (addedMembers == null) addedMembers = new ArrayList<>();

            // Gives the new-group path an empty list so that isAlreadyAMember can loop over it.
            if (currentMembers == null) currentMembers = new ArrayList<>();

            if (rvAddedUsers.getAdapter() != null) {
                // Existing members are ignored. Any other tap toggles: a selected contact leaves
                // both the strip and the list, and an unselected one joins both.
                if (!isAlreadyAMember(user)) {
                    if (addedMembers.contains(user)) {
                        ((AddedGroupMembersRecyclerAdapter) rvAddedUsers.getAdapter()).removeItem(user);
                        addedMembers.remove(user);

                        // Hides the strip once the last selection is dropped.
                        if (addedMembers.size() == 0)
                            rvAddedUsers.setVisibility(View.GONE);
                    } else {
                        // New picks go to the front of the strip and the strip scrolls back to
                        // position 0 so the newest pick is in view.
                        rvAddedUsers.setVisibility(View.VISIBLE);
                        ((AddedGroupMembersRecyclerAdapter) rvAddedUsers.getAdapter()).addItemToStart(user);
                        rvAddedUsers.getLayoutManager().scrollToPosition(0);
                        addedMembers.add(user);
                    }
                }
            }
        }
    };

    private AddedGroupMembersRecyclerAdapter.OnItemClickedAb onAddedRecyclerItemRemove = new AddedGroupMembersRecyclerAdapter.OnItemClickedAb() {
        @Override
        public void onUserRemove(ContactModel user) {
            super.onUserRemove(user);
            // Runs when a delete badge in the strip is tapped; clearing the matching row's
            // selection keeps the main list in step with addedMembers.
            if (addedMembers.contains(user)) {
                addedMembers.remove(user);
                if (rvUsers.getAdapter() != null) {
                    ((AddGroupMembersRecyclerAdapter) rvUsers.getAdapter()).unSelectItem(user);
                }
            }
        }
    };

    /**
     * Opens the screen for an existing room. onCreate reads both extras back under the same keys,
     * and their presence turns off the new-group flow.
     */
    public static void start(Activity activity, RoomModel roomModel, ArrayList<UserModel> userModels) {
        Intent intent = new Intent(activity, AddGroupMembersActivity.class);
        intent.putExtra("ROOM", roomModel);
        intent.putParcelableArrayListExtra("GROUP_MEMBERS", userModels);
        activity.startActivity(intent);
    }

    /**
     * Opens the screen with no extras, so onCreate sets isNewRoom and the button leads to
     * NewGroupActivity.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, AddGroupMembersActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group_members);

        toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        // Must run before the menu is used: showSearch and hideSearch rely on searchMenu and
        // searchMenuItem, which are found here.
        setSearchToolbar();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.add_participants));
        // Keeps the keyboard closed when the screen opens; it appears only when the search field
        // gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        currentMembers = getIntent().getParcelableArrayListExtra("GROUP_MEMBERS");
        roomModel = getIntent().getParcelableExtra("ROOM");
        isNewRoom = roomModel == null && currentMembers == null;

        loadingUsersFragment = findViewById(R.id.loadingUsersFragment);

        fabAddMembers = findViewById(R.id.fabAddMembers);
        fabAddMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The new-group path needs at least one pick and passes a copy of the list. The
                // existing-room path posts the picks, and addUsersToGroup returns early on a null
                // or empty list.
                if (isNewRoom) {
                    if (addedMembers == null || addedMembers.size() < 1) return;
                    NewGroupActivity.start(AddGroupMembersActivity.this, new ArrayList<>(addedMembers));
                } else {
                    if (roomModel == null) return;
                    addUsersToGroup(addedMembers);
                }

            }
        });

        layoutManager = new LinearLayoutManager(getActivity());
        rvUsers = (RecyclerView) findViewById(R.id.rvUsers);
        rvUsers.setLayoutManager(layoutManager);
        // The adapter starts empty; getContacts fills it through setData once contacts arrive.
        rvUsers.setAdapter(new AddGroupMembersRecyclerAdapter(new ArrayList<>(), getActivity()));
        ((AddGroupMembersRecyclerAdapter) rvUsers.getAdapter()).setListener(onItemClickedListener);
        ((AddGroupMembersRecyclerAdapter) rvUsers.getAdapter()).setCurrentMembers(currentMembers);
        ((AddGroupMembersRecyclerAdapter) rvUsers.getAdapter()).setShowDescription(true);

        rvAddedUsers = (RecyclerView) findViewById(R.id.rvAddedUsers);
        // Horizontal strip of picked contacts, each shown with a delete badge, using stable ids.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvAddedUsers.setLayoutManager(linearLayoutManager);
        AddedGroupMembersRecyclerAdapter addedGroupMembersRecyclerAdapter = new AddedGroupMembersRecyclerAdapter(this, onAddedRecyclerItemRemove);
        addedGroupMembersRecyclerAdapter.setHasStableIds(true);
        addedGroupMembersRecyclerAdapter.setShowDeleteBadge(true);
        rvAddedUsers.setAdapter(addedGroupMembersRecyclerAdapter);

        getContacts();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search and leaves the screen only when no search is showing.
        if (isSearchVisible) {
            hideSearch();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menuSearch:
                showSearch();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getContacts() {
        ContactsSingleton.getInstance().getFavoritesWithListener(new ContactsSingleton.GetContacts() {
            @Override
            public void getContacts(List<ContactModel> contactModels) {
                // Reusing the list makes repeated callbacks replace its contents rather than
                // append to them; a null result counts as empty.
                if (allData != null) {
                    allData.clear();
                } else {
                    allData = new ArrayList<>();
                }
                allData.addAll(contactModels != null ? contactModels : new ArrayList<>());

                // activeData gets its own list so that later filtering never alters allData.
                activeData = new ArrayList<>();
                activeData.addAll(allData);

                // The list is filled only while the progress view reference exists; the view is
                // hidden at the same moment.
                if (loadingUsersFragment != null) {
                    loadingUsersFragment.setVisibility(View.GONE);
                    ((AddGroupMembersRecyclerAdapter) rvUsers.getAdapter()).setData(activeData);
                }
            }
        });
    }

    private void showSearch() {
        isSearchVisible = true;
        // Focuses the SearchView before expanding so that typing goes straight into it.
        if (searchMenu != null) {
            searchMenu.findItem(R.id.menuSearchView).getActionView().requestFocus();
        }
        searchMenuItem.expandActionView();

        // circleReveal is used on API 21 and above; older versions simply show the toolbar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AnimationUtils.circleReveal(searchToolbar, 1, true, true);
        } else {
            searchToolbar.setVisibility(View.VISIBLE);
        }
    }

    private void hideSearch() {
        // Collapsing fires onMenuItemActionCollapse, which hides searchToolbar and also clears the
        // flag.
        searchMenuItem.collapseActionView();
        isSearchVisible = false;
    }

    public void setSearchToolbar() {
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
            searchMenuItem = searchMenu.findItem(R.id.menuSearchView);
            // Expanded once during setup, before the expand listener is attached, so this first
            // expand does not run that listener.
            searchMenuItem.expandActionView();
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    if (txtSearch != null) {
                        txtSearch.requestFocus();
                    }
                    return true; // Return true to expand action view
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Hides the search toolbar with the reverse reveal on API 21 and above, or
                    // instantly on older versions, whichever way the collapse was triggered.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        AnimationUtils.circleReveal(searchToolbar, 1, true, false);
                    } else searchToolbar.setVisibility(View.GONE);
                    isSearchVisible = false;
                    return true; // Return true to collapse action view
                }
            });

            initSearchView();
        }
    }

    public void initSearchView() {
        // Styles the SearchView's inner views, found by id: the close icon, the hint and text
        // colours and size, and a transparent plate behind the text.
        final SearchView searchView = (SearchView) searchMenu.findItem(R.id.menuSearchView).getActionView();
        searchView.setSubmitButtonEnabled(false);

        ImageView closeIcon = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeIcon.setImageResource(R.drawable.ic_close_gray_24);

        txtSearch = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        txtSearch.setHint(getString(R.string.search_hint));
        txtSearch.setHintTextColor(Color.DKGRAY);
        txtSearch.setTextColor(getResources().getColor(R.color.black));
        txtSearch.setTextSize(16f);
        txtSearch.clearFocus();

        View v = searchView.findViewById(R.id.search_plate);
        v.setBackgroundColor(getResources().getColor(R.color.trans));

        // Sets the cursor drawable by reflection on TextView's private field. If the field is
        // missing or not accessible, the exception is only printed and the default cursor stays.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(txtSearch, R.drawable.search_cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting filters the same way as typing and also drops focus from the
                // SearchView.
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
                // An empty query restores the full list.
                if (query.length() < 1) {
                    if (activeData == null) activeData = new ArrayList<>();
                    activeData.clear();// Clear the display list
                    activeData.addAll(allData != null ? allData : new ArrayList<>()); // display all data in list
                    ((AddGroupMembersRecyclerAdapter) rvUsers.getAdapter()).setData(activeData); // notify adapter
                } else {
                    if (activeData == null) activeData = new ArrayList<>();

                    if (allData == null) allData = new ArrayList<>();

                    activeData.clear();
                    // Runs a case-insensitive substring match on the display name, then on the
                    // favorite numbers, then on the server user name. The else-if chain adds each
                    // contact at most once. Example: the query "AN" becomes "an", and the display
                    // name "Ana" becomes "ana", so it matches on the first test.
                    for (ContactModel contactModel : allData) {
                        if (contactModel.displayName.toLowerCase().contains(query.toLowerCase())) {
                            activeData.add(contactModel);
                        } else if (contactModel.favoritesNumbersInString.toLowerCase().contains(query.toLowerCase())) {
                            activeData.add(contactModel);
                        } else if (contactModel.userFromServer != null && contactModel.userFromServer.name != null && contactModel.userFromServer.name.toLowerCase().contains(query.toLowerCase())) {
                            activeData.add(contactModel);
                        }
                    }
                    ((AddGroupMembersRecyclerAdapter) rvUsers.getAdapter()).setData(activeData); // notify adapter
                }
            }
        });


        // Shows the soft keyboard whenever the query field gains focus; losing focus leaves it as
        // it is.
        searchView.setOnQueryTextFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (b) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null)
                                imm.showSoftInput(view, 0);
                        }
                    }
                }
        );
    }

    /**
     * Compares the contact's server user id with each current member's id; an empty currentMembers
     * gives false.
     */
    private boolean isAlreadyAMember(ContactModel contactModel) {
        for (UserModel userModel : currentMembers) {
            if (userModel._id.equals(contactModel.userFromServer._id)) {
                return true;
            }
        }
        return false;
    }

    //APi Calls
    private void addUsersToGroup(List<ContactModel> contactModels) {
        // Maps each picked contact to its server user id, one id per contact and in order.
        if (contactModels == null || contactModels.size() == 0) return;
        ArrayList<String> userIds = new ArrayList<>();
        for (ContactModel contactModel : contactModels) {
            userIds.add(contactModel.userFromServer._id);
        }

        showProgress();
        AddUserToRoomModel addUserToRoomModel = new AddUserToRoomModel(roomModel._id, userIds);
        RetrofitClient.room().addToRoom(addUserToRoomModel, NetworkUtils.getHeaders(getActivity())).enqueue(new CustomResponse<RoomDataModel>(getActivity(), true, true) {
            @Override
            public void onCustomSuccess(Call<RoomDataModel> call, Response<RoomDataModel> response) {
                super.onCustomSuccess(call, response);
                // A missing body or missing data only hides the progress view and keeps the screen
                // open, so the picks are still there for another try.
                if (response.body() == null || response.body().data == null) {
                    hideProgress();
                    return;
                }

                // On success the updated room is broadcast locally under UPDATE_ROOM_NOTIFICATION,
                // then the screen closes.
                Intent intent = new Intent("UPDATE_ROOM_NOTIFICATION");
                intent.putExtra("ROOM", response.body().data.room);

                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                hideProgress();
                finish();
            }

            @Override
            public void onNewToken() {
                addUsersToGroup(contactModels);
            }
        });
    }

}
