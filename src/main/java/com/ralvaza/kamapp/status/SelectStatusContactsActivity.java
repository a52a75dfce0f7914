/*
 * Lets the user pick contacts to share a status with (include mode) or hide it from (exclude
 * mode), then saves that choice to the server as the privacy configuration. The ids passed in the
 * intent become the live selection list, which contact clicks and select-all change in place and
 * which is marked on the favourites once they load. A search toolbar filters allData into
 * activeData, the list the adapter shows. The floating button writes the list and a status code
 * into PrivacyConfiguration, sends it, and finishes with RESULT_OK only if the server accepts it.
 */
package com.ralvaza.kamapp.status;

import android.app.Activity;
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
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponseNoNewToken;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.configuration.PrivacyConfiguration;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.models.BaseModel;
import com.ralvaza.kamapp.models.post_models.PrivacySettingsModel;
import com.ralvaza.kamapp.status.adapters.SelectStatusContactsAdapter;
import com.ralvaza.kamapp.utils.AnimationUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class SelectStatusContactsActivity extends BaseActivity {
    /**
     * Mode values carried in STATUS_CONTACTS_FLAG; any other value, such as the -1 default, leaves
     * the title and subtitle unset.
     */
    private static final int INCLUDE_FLAG = 1;
    private static final int EXCLUDE_FLAG = 2;

    private Toolbar toolbar;
    private Toolbar searchToolbar;
    private Menu searchMenu;
    /**
     * The id list from the intent, changed in place and handed to privacyConfiguration.users when
     * the user confirms.
     */
    private ArrayList<String> selectedContacts;
    private int statusContactsFlag;
    private RecyclerView rvUsers;
    /**
     * allData holds every favourite contact; activeData is the subset matching the current search
     * and is what the adapter displays.
     */
    private List<ContactModel> allData;
    private List<ContactModel> activeData;
    private boolean isSearchVisible = false;
    private AutoCompleteTextView txtSearch;
    private MenuItem searchMenuItem;
    private PrivacyConfiguration privacyConfiguration;

    public static void startExclude(Activity activity, ArrayList<String> selectedContacts, int requestCode) {
        Intent intent = new Intent(activity, SelectStatusContactsActivity.class);
        intent.putExtra("SELECTED_CONTACTS", selectedContacts);
        intent.putExtra("STATUS_CONTACTS_FLAG", EXCLUDE_FLAG);
        intent.putExtra("REQUEST_CODE", requestCode);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startInclude(Activity activity, ArrayList<String> selectedContacts, int requestCode) {
        Intent intent = new Intent(activity, SelectStatusContactsActivity.class);
        intent.putExtra("SELECTED_CONTACTS", selectedContacts);
        intent.putExtra("STATUS_CONTACTS_FLAG", INCLUDE_FLAG);
        intent.putExtra("REQUEST_CODE", requestCode);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_status_contacts);

        toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(this.toolbar);
        setSearchToolbar();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.select_contact));

        // Keeps the keyboard closed on entry; it opens only when the search field gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        selectedContacts = getIntent().getStringArrayListExtra("SELECTED_CONTACTS");
        statusContactsFlag = getIntent().getIntExtra("STATUS_CONTACTS_FLAG", -1);

        privacyConfiguration = PrivacyConfiguration.getPrivacyConfiguration();

        FloatingActionButton fabAddPrivacy = findViewById(R.id.fabPrimary);
        fabAddPrivacy.setOnClickListener(v -> {
            // Status code: 1 when no contact is selected, 3 for an include list, 2 for an exclude
            // list; e.g. three ids in exclude mode give status 2.
            privacyConfiguration.users = selectedContacts;
            if (selectedContacts.size() == 0) {
                privacyConfiguration.status = 1;
            } else {
                privacyConfiguration.status = statusContactsFlag == INCLUDE_FLAG ? 3 : 2;
            }
            updatePrivacySettings();
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvUsers = findViewById(R.id.rvUsers);
        rvUsers.setLayoutManager(linearLayoutManager);
        // The adapter is told the mode so it can show the list as an include or an exclude
        // selection.
        SelectStatusContactsAdapter selectContactsAdapter = new SelectStatusContactsAdapter(getActivity(), statusContactsFlag == INCLUDE_FLAG);
        selectContactsAdapter.setListener(contactModel -> onContactClick(contactModel));
        rvUsers.setAdapter(selectContactsAdapter);

        setTitle();
        getContacts();
    }

    private void onContactClick(ContactModel contactModel) {
        // Reads the model's isSelected as the new state; the contains check keeps an id from being
        // added twice.
        if (contactModel.isSelected) {
            if (!selectedContacts.contains(contactModel.userFromServer._id)) {
                selectedContacts.add(contactModel.userFromServer._id);
            }
        } else {
            selectedContacts.remove(contactModel.userFromServer._id);
        }

        setSubtitle();
    }

    private void passCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void passOk() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search; only a second back cancels the screen.
        if (isSearchVisible) {
            hideSearch();
        } else {
            passCancel();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_status_contacts, menu);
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
            case R.id.menuSelectAll:
                onMenuSelectAll();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Toggles the visible contacts: if every one in activeData is selected, all are cleared,
     * otherwise all are selected; e.g. 2 of 3 selected gives 3 of 3.
     */
    private void onMenuSelectAll() {
        if (null == activeData) {
            return;
        }
        boolean allSelected = true;

        for (ContactModel cm : activeData) {
            if (!cm.isSelected) {
                allSelected = false;
            }
        }

        // The list is cleared as a whole, so ids of contacts hidden by the current search filter
        // are dropped from the selection as well.
        selectedContacts.clear();
        for (ContactModel cm : activeData) {
            cm.isSelected = !allSelected;
            if (!allSelected) {
                selectedContacts.add(cm.userFromServer._id);
            }
        }
        ((SelectStatusContactsAdapter) rvUsers.getAdapter()).setData(activeData);

        setSubtitle();
    }

    private void showSearch() {
        isSearchVisible = true;
        if (null != searchMenu) {
            searchMenu.findItem(R.id.menuSearchView).getActionView().requestFocus();
        }
        searchMenuItem.expandActionView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the search toolbar is shown by a circular reveal animation; older
            // versions simply make it visible.
            AnimationUtils.circleReveal(searchToolbar, 1, true, true);
        } else {
            searchToolbar.setVisibility(View.VISIBLE);
        }
    }

    private void hideSearch() {
        searchMenuItem.collapseActionView();
        isSearchVisible = false;
    }

    public void setSearchToolbar() {
        searchToolbar = findViewById(R.id.searchToolbar);

        if (null != searchToolbar) {
            searchToolbar.inflateMenu(R.menu.menu_search);
            searchMenu = searchToolbar.getMenu();

            // The toolbar's navigation icon closes the search the same way back does.
            searchToolbar.setNavigationOnClickListener(v -> hideSearch());

            searchMenuItem = searchMenu.findItem(R.id.menuSearchView);

            searchMenuItem.expandActionView();
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    if (null != txtSearch) {
                        txtSearch.requestFocus();
                    }
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing hides the search toolbar with the reverse animation, and clears
                    // the visible flag so back no longer targets the search.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        AnimationUtils.circleReveal(searchToolbar, 1, true, false);
                    } else {
                        searchToolbar.setVisibility(View.GONE);
                    }
                    isSearchVisible = false;
                    return true;
                }
            });

            // Needs searchMenu, which the lines above set, so it cannot run before the menu is
            // inflated.
            initSearchView();
        }
    }

    private void setTitle() {
        if (null == selectedContacts || selectedContacts.size() == 0) {
            setToolbarTitle(null);
        }
        if (statusContactsFlag == INCLUDE_FLAG) {
            setToolbarTitle(getString(R.string.share_status_with));
        } else if (statusContactsFlag == EXCLUDE_FLAG) {
            setToolbarTitle(getString(R.string.hide_status_from));
        }
    }

    private void setSubtitle() {
        if (null == selectedContacts || selectedContacts.size() == 0) {
            setToolbarSubtitle(null);
        }
        if (statusContactsFlag == INCLUDE_FLAG) {
            setToolbarSubtitle(String.format(getString(R.string.selected_x), selectedContacts.size()));
        } else if (statusContactsFlag == EXCLUDE_FLAG) {
            setToolbarSubtitle(String.format(getString(R.string.excluded_x), selectedContacts.size()));
        }
    }

    public void initSearchView() {
        final SearchView searchView = (SearchView) searchMenu.findItem(R.id.menuSearchView).getActionView();

        searchView.setSubmitButtonEnabled(false);

        // search_close_btn, search_src_text and search_plate are the appcompat SearchView's
        // internal view ids, restyled here to match the toolbar.
        ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
        closeButton.setImageResource(R.drawable.ic_close_gray_24);

        txtSearch = searchView.findViewById(R.id.search_src_text);
        txtSearch.setHint(getString(R.string.search_hint));
        txtSearch.setHintTextColor(Color.DKGRAY);
        txtSearch.setTextColor(getResources().getColor(R.color.black));
        txtSearch.setTextSize(16f);
        txtSearch.clearFocus();

        searchView.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.trans));

        // Sets TextView's private cursor drawable field by reflection; if the field is missing or
        // blocked, the exception is printed and the default cursor stays.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(txtSearch, R.drawable.search_cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Callbacks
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
                // An empty query restores the full list; activeData is refilled in place rather
                // than replaced.
                if (query.length() < 1) {
                    if (null == activeData) {
                        activeData = new ArrayList<>();
                    }
                    activeData.clear();
                    activeData.addAll(allData == null ? new ArrayList<>() : allData);
                    ((SelectStatusContactsAdapter) rvUsers.getAdapter()).setData(activeData);
                } else {
                    if (null == activeData) {
                        activeData = new ArrayList<>();
                    }
                    if (null == allData) {
                        allData = new ArrayList<>();
                    }
                    activeData.clear();

                    // Case-insensitive match on display name, then favourite numbers, then server
                    // name; the else-if chain adds each contact at most once.
                    for (ContactModel any : allData) {
                        if (any.displayName.toLowerCase().contains(query.toLowerCase())) {
                            activeData.add(any);
                        } else if (any.favoritesNumbersInString.toLowerCase().contains(query.toLowerCase())) {
                            activeData.add(any);
                        } else if (any.userFromServer.name != null && any.userFromServer.name.toLowerCase().contains(query.toLowerCase())) {
                            activeData.add(any);
                        }
                    }

                    ((SelectStatusContactsAdapter) rvUsers.getAdapter()).setData(activeData);
                }
            }
        });

        searchView.setOnQueryTextFocusChangeListener((v, queryTextFocused) -> {
            if (queryTextFocused) {
                InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (null != mgr) {
                    // Opens the keyboard whenever the query field gains focus, since the window
                    // was set to keep it hidden.
                    mgr.showSoftInput((v), 0);
                }
            }
        });
    }

    private void getContacts() {
        // When the favourites arrive, both lists are rebuilt and each contact whose server id is
        // in selectedContacts is marked selected, so earlier choices show as ticked.
        ContactsSingleton.getInstance().getFavoritesWithListener(contacts -> {
            if (null != allData) allData.clear();
            else allData = new ArrayList<>();

            allData.addAll(contacts != null ? contacts : new ArrayList<>());

            activeData = new ArrayList<>();

            activeData.addAll(allData);

            for (ContactModel cm : allData) {
                for (String selected : selectedContacts) {
                    if (selected.equals(cm.userFromServer._id)) {
                        cm.isSelected = true;
                        break;
                    }
                }
            }

            ((SelectStatusContactsAdapter) rvUsers.getAdapter()).setData(activeData);

            setSubtitle();
        });
    }

    private void updatePrivacySettings() {
        PrivacySettingsModel privacySettingsModel = new PrivacySettingsModel(privacyConfiguration);

        RetrofitClient.profile().updatePrivacySettings(privacySettingsModel, NetworkUtils.getHeaders(getActivity())).enqueue(new CustomResponseNoNewToken<BaseModel>(getActivity(), false, false) {
            @Override
            public void onCustomSuccess(Call<BaseModel> call, Response<BaseModel> response) {
                super.onCustomSuccess(call, response);
                // Stores the configuration locally only after the server accepts it, then returns
                // RESULT_OK.
                privacyConfiguration.setPrivacyConfiguration();
                passOk();
            }

            @Override
            public void onCustomFailed(Call<BaseModel> call, Response<BaseModel> response) {
                super.onCustomFailed(call, response);
                // A server rejection and a network failure both end the screen with
                // RESULT_CANCELED, without saving locally.
                passCancel();
            }

            @Override
            public void onFailure(Call<BaseModel> call, Throwable t) {
                super.onFailure(call, t);
                passCancel();
            }
        });
    }
}
