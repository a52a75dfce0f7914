/*
 * Hosts three swipeable tabs for one chat (media, documents and links) under a main toolbar that
 * can give way to a search toolbar. onCreate derives the database chat id from either the user
 * extra or the room extra, then builds the pager, whose three fragments all receive that id.
 * Search text flows from the SearchView listener through getActiveFragment to the search method of
 * the documents or links fragment, and the media tab hides the search action. isSearchVisible is
 * shared by showSearch, hideSearch, the collapse listener and onBackPressed, so a back press or a
 * page change closes search first.
 */
package com.ralvaza.kamapp.chat.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.base.BaseActivity;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.models.RoomModel;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.AnimationUtils;
import com.ralvaza.kamapp.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MediaActivity extends BaseActivity {

    /**
     * Set by showSearch and cleared by hideSearch, the collapse listener and handleHideSearch.
     */
    private boolean isSearchVisible = false;

    private RoomModel roomModel;
    private UserModel userModel;
    private Toolbar toolbar;
    private Toolbar searchToolbar;
    private RelativeLayout rlToolbars;
    private MediaViewPagerAdapter pagerAdapter;
    private ViewPager vpMedia;
    private TabLayout tabLayout;
    private Menu searchMenu;
    private MenuItem searchMenuItem;
    private AutoCompleteTextView txtSearch;
    private Menu menu;
    private String chatIdDB;
    /**
     * Starts at the media tab, matching the pager's first page, and is updated by
     * setActiveFragment.
     */
    private int activeFragment = ACTIVE_FRAGMENT_MEDIA;

    private static final int ACTIVE_FRAGMENT_MEDIA = 1;
    private static final int ACTIVE_FRAGMENT_DOCUMENTS = 2;
    private static final int ACTIVE_FRAGMENT_LINKS = 3;

    /**
     * Either model may be null. onCreate uses the user when it is present, falls back to the room,
     * and finishes when neither is given.
     */
    public static void start(Activity context, UserModel userModel, RoomModel roomModel) {
        Intent intent = new Intent(context, MediaActivity.class);
        intent.putExtra("USER", userModel);
        intent.putExtra("ROOM", roomModel);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);

        toolbar = findViewById(R.id.tToolbar);
        setSupportActionBar(toolbar);
        setSearchToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Keeps the keyboard hidden on start; the focus listener in initSearchView opens it when
        // the search field is focused.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        userModel = getIntent().getParcelableExtra("USER");
        roomModel = getIntent().getParcelableExtra("ROOM");
        if (userModel != null) {
            // A one-to-one chat id is built from the other user together with the signed-in user's
            // creation time and id.
            chatIdDB = Utils.generateRoomIdWithMe(userModel, UserSingleton.getInstance().getUser().created, UserSingleton.getInstance().getUser()._id);
            setUserTitle(userModel);
        } else if (roomModel != null) {
            chatIdDB = Utils.generateRoomIdWithRoom(roomModel);
            getSupportActionBar().setTitle(roomModel.name);
        } else {
            // finish() only schedules the close, so the lines below still run and the fragments
            // receive a null chat id.
            finish();
        }

        vpMedia = findViewById(R.id.vpMedia);
        tabLayout = findViewById(R.id.tlPagerTabStrip);
        rlToolbars = findViewById(R.id.rlToolbars);
        initViewPager();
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
    public boolean onCreateOptionsMenu(Menu menuArg) {
        getMenuInflater().inflate(R.menu.menu_search_action, menuArg);
        menu = menuArg;
        // On first creation the media page is current, so the search action starts hidden;
        // setActiveFragment toggles it as pages change.
        if (getActiveFragment() instanceof MediaFragment) {
            menu.findItem(R.id.menuSearch).setVisible(false);
        }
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
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initViewPager() {
        List<Fragment> pagerFragments = new ArrayList<>();
        // This order fixes tab positions 0, 1 and 2, which getPageTitle maps to the media,
        // documents and links titles.
        pagerFragments.add(MediaFragment.newInstance(userModel, roomModel, chatIdDB));
        pagerFragments.add(DocumentsFragment.newInstance(chatIdDB));
        pagerFragments.add(LinksFragment.newInstance(chatIdDB));

        pagerAdapter = new MediaViewPagerAdapter(getSupportFragmentManager(), pagerFragments);
        vpMedia.setAdapter(pagerAdapter);
        // With three pages, a limit of 2 keeps every page alive from any selected page, so
        // fragments keep their loaded data while swiping.
        vpMedia.setOffscreenPageLimit(2);
        vpMedia.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Search is closed before switching, so the search toolbar never stays open across
                // tabs.
                if (isSearchVisible) {
                    hideSearch();
                }
                // Updates the visibility of the search action for the newly selected page.
                setActiveFragment(pagerAdapter.getItem(position));

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabLayout.setupWithViewPager(vpMedia);
    }

    private void showSearch() {
        isSearchVisible = true;
        ((AppBarLayout.LayoutParams) rlToolbars.getLayoutParams()).setScrollFlags(0);
        if (searchMenu != null) {
            MenuItem searchView = searchMenu.findItem(R.id.menuSearchView);
            searchView.getActionView().requestFocus();
        }
        // Expanding fires the expand listener, which moves focus to the text field.
        searchMenuItem.expandActionView();
        // The animated reveal runs only on Lollipop and newer; older versions just make the search
        // toolbar visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AnimationUtils.circleReveal(searchToolbar, 1, true, true);
        } else {
            searchToolbar.setVisibility(View.VISIBLE);
        }
    }

    private void hideSearch() {
        // Collapsing fires onMenuItemActionCollapse, which hides the search toolbar and restores
        // the scroll flags.
        searchMenuItem.collapseActionView();
        isSearchVisible = false;
    }

    private void handleHideSearch() {
        ((AppBarLayout.LayoutParams) rlToolbars.getLayoutParams()).setScrollFlags(
                AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                        | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        isSearchVisible = false;
    }

    public void setSearchToolbar() {
        searchToolbar = (Toolbar) findViewById(R.id.searchToolbar);
        if (searchToolbar != null) {
            searchToolbar.inflateMenu(R.menu.menu_search);
            searchMenu = searchToolbar.getMenu();

            searchToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSearch();
                }
            });

            searchMenuItem = searchMenu.findItem(R.id.menuSearchView);
            // The item is expanded once during setup so its SearchView is ready before showSearch
            // is first used.
            searchMenuItem.expandActionView();
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    if (txtSearch != null) {
                        txtSearch.requestFocus();
                    }
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        AnimationUtils.circleReveal(MediaActivity.this.searchToolbar, 1, true, false);
                    } else {
                        MediaActivity.this.searchToolbar.setVisibility(View.GONE);
                    }
                    // Back presses reach the default behaviour again once this flag is false.
                    isSearchVisible = false;
                    handleHideSearch();
                    return true;
                }
            });
            // initSearchView reads searchMenu, so it runs only when the search toolbar exists.
            initSearchView();
        }
    }

    public void initSearchView() {
        // The close button, text field and plate inside the SearchView are looked up by their
        // appcompat ids so they can be restyled.
        final SearchView searchView = (SearchView) searchMenu.findItem(R.id.menuSearchView).getActionView();
        searchView.setSubmitButtonEnabled(false);

        ImageView txtClearSearch = searchView.findViewById(R.id.search_close_btn);
        txtClearSearch.setImageResource(R.drawable.ic_close_gray_24);

        txtSearch = searchView.findViewById(R.id.search_src_text);
        txtSearch.setHint(getString(R.string.search_hint));
        txtSearch.setHintTextColor(Color.DKGRAY);
        txtSearch.setTextColor(getResources().getColor(R.color.black));
        txtSearch.setTextSize(16);

        View searchPlate = searchView.findViewById(R.id.search_plate);
        txtSearch.clearFocus();
        searchPlate.setBackgroundColor(getResources().getColor(R.color.trans));

        //change the search cursor color of the autoCompleteTextView
        try {
            // Sets TextView's private cursor drawable field by reflection; any exception is
            // printed and the default cursor stays.
            Field mCursorTextView = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorTextView.setAccessible(true);
            mCursorTextView.set(txtSearch, R.drawable.search_cursor);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting searches with the same text as typing does, then drops focus from the
                // field.
                callSearch(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each text change filters again, so the active list updates while the user types.
                callSearch(newText);
                return true;
            }

            public void callSearch(String query) {

                // Only the documents and links fragments have a search method; on the media page
                // the query does nothing.
                Fragment fragment = getActiveFragment();
                if (fragment instanceof DocumentsFragment) {
                    ((DocumentsFragment) fragment).search(query);
                } else if (fragment instanceof LinksFragment) {
                    ((LinksFragment) fragment).search(query);
                }
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Opens the keyboard whenever the search field gains focus, because the window was
                // set to keep it hidden on start.
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(v, 0);
                    }
                }
            }
        });
    }

    private void setUserTitle(UserModel user) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        // Without a display name, the title comes from the contact lookup callback and falls back
        // to the phone number; the chosen name is also stored on the passed user model.
        if (!TextUtils.isEmpty(user.displayName)) {
            actionBar.setTitle(user.displayName);
        } else {
            ContactsSingleton.getInstance().getContactFromServerId(user._id,
                    new ContactsSingleton.GetContact() {
                        @Override
                        public void getContact(ContactModel contactModel) {
                            if (contactModel != null) {
                                user.displayName = contactModel.displayName;
                                actionBar.setTitle(contactModel.displayName);
                            } else {
                                user.displayName = user.phoneNumber;
                                actionBar.setTitle(user.phoneNumber);
                            }
                        }
                    });
        }
    }

    private class MediaViewPagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> pagerFragments;

        MediaViewPagerAdapter(FragmentManager fm, List<Fragment> pagerFragments) {
            super(fm);
            this.pagerFragments = pagerFragments;
        }

        @Override
        public Fragment getItem(int position) {
            return pagerFragments.get(position);
        }

        @Override
        public int getCount() {
            return pagerFragments.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {

            // Titles follow the fragment order set in initViewPager; any position beyond 2 gets an
            // empty title.
            if (position == 0) return getString(R.string.media).toUpperCase();
            else if (position == 1) return getString(R.string.documents).toUpperCase();
            else if (position == 2) return getString(R.string.links).toUpperCase();

            return "";
        }
    }

    private void setActiveFragment(Fragment fragment) {
        if (fragment != null) {
            // Only the media page hides the search action; the documents and links pages show it.
            if (fragment instanceof MediaFragment) {
                activeFragment = ACTIVE_FRAGMENT_MEDIA;
                menu.findItem(R.id.menuSearch).setVisible(false);
            } else if (fragment instanceof DocumentsFragment) {
                activeFragment = ACTIVE_FRAGMENT_DOCUMENTS;
                menu.findItem(R.id.menuSearch).setVisible(true);
            } else if (fragment instanceof LinksFragment) {
                activeFragment = ACTIVE_FRAGMENT_LINKS;
                menu.findItem(R.id.menuSearch).setVisible(true);
            }
        }
    }

    /**
     * @return the active fragment
     */
    private Fragment getActiveFragment() {
        if (pagerAdapter != null) {
            // instantiateItem returns the fragment the adapter already holds for the current
            // position, so this is the page the user sees.
            return (Fragment) pagerAdapter.instantiateItem(vpMedia, vpMedia.getCurrentItem());
        }
        return null;
    }

    /**
     * @param fragment fragment to compare
     * @return true if fragment is the active one
     */
    public boolean isFragmentActive(Fragment fragment) {
        // Compares against the instance the pager shows and needs the pager to be set up already.
        return this.pagerAdapter.instantiateItem(vpMedia, vpMedia.getCurrentItem()).equals(fragment);
    }
}
