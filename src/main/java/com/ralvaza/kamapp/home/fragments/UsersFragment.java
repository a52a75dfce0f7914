/*
 * Shows a paged list of users in a RecyclerView, with a search box that queries the server once
 * typing pauses. onCreateView wires up the adapter, scroll listener and text watcher, then either
 * shows the cached plain list or fetches it from the server. Scrolling to the bottom loads the
 * next page of either the plain list or the search results, depending on whether the search box
 * has text. Plain-list results are mirrored into backUpUsersWhenSearch, so clearing the search
 * brings them back without a request, and refreshAllData resets paging and reloads page 1.
 */
package com.ralvaza.kamapp.home.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.adapters.UsersRecyclerViewAdapter;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.base.BaseFragment;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.models.UserListDataModel;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsItemClick;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class UsersFragment extends BaseFragment {

    private RecyclerView rvUsers;
    private EditText etSearchUser;
    private ProgressBar pbLoadingUsers, loadingUsersFragment;

    /**
     * Page number of the plain list; it is incremented before a next-page request and decremented
     * again if that request fails.
     */
    private int currentPage = 1;
    /**
     * Page number of the search results, reset to 1 whenever a new (non-paginated) search starts.
     */
    private int currentPageSearch = 1;

    /**
     * Debounces typing: each edit cancels the pending search runnable and posts a new one.
     */
    private Handler handlerForSearchTyping = new Handler();

    /**
     * Every plain-list user loaded so far; it outlives the view, so a recreated view or an emptied
     * search box can show them again without a request.
     */
    private List<UserModel> backUpUsersWhenSearch = new ArrayList<>();

    private LinearLayoutManager layoutManager;

    public static UsersFragment newInstance() {
        UsersFragment fragment = new UsersFragment();
        return fragment;
    }

    public UsersFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_users, container, false);

        rvUsers = (RecyclerView) fragmentView.findViewById(R.id.rvUsers);
        etSearchUser = (EditText) fragmentView.findViewById(R.id.etSearchUsers);
        pbLoadingUsers = (ProgressBar) fragmentView.findViewById(R.id.pbLoadingUsers);
        loadingUsersFragment = (ProgressBar) fragmentView.findViewById(R.id.loadingUsersFragment);

        layoutManager = new LinearLayoutManager(getActivity());
        rvUsers.setLayoutManager(layoutManager);
        rvUsers.setAdapter(new UsersRecyclerViewAdapter(new ArrayList<UserModel>(), getActivity()));
        rvUsers.addOnScrollListener(onUsersScrollListener);
        ((UsersRecyclerViewAdapter) rvUsers.getAdapter()).setListener(onItemClickedListener);

        // With users already cached from an earlier view, they are shown and the full-screen
        // spinner is hidden instead of refetching.
        if (backUpUsersWhenSearch != null && backUpUsersWhenSearch.size() > 0) {
            ((UsersRecyclerViewAdapter) rvUsers.getAdapter()).setData(backUpUsersWhenSearch);
            loadingUsersFragment.setVisibility(View.GONE);
        } else {
            currentPage = 1;
            getUsers(false);
        }

        etSearchUser.addTextChangedListener(searchUsersTextWatcher);
        rvUsers.setOnTouchListener(onListTouch);

        return fragmentView;
    }

    private UsersRecyclerViewAdapter.OnItemClickedListener onItemClickedListener = new UsersRecyclerViewAdapter.OnItemClickedListener() {
        @Override
        public void onItemClicked(UserModel userModel) {
            ChatActivity.startChatActivityWithTargetUser(getActivity(), userModel, null, null, false,null);
        }

        @Override
        public void onItemLongClicked(UserModel userModel) {
            UtilsItemClick.onItemUserClick(userModel, getActivity());
        }

        @Override
        public void onAddMembersClick() {

        }
    };

    // TextWatcher for search users...
    int timeDelayed = 500;
    /**
     * Searching waits timeDelayed (500 ms) after the last edit; typing "a" then "ab" quickly
     * cancels the runnable posted for "a", so only one search for "ab" is sent.
     */
    private TextWatcher searchUsersTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            handlerForSearchTyping.removeCallbacksAndMessages(null);
            //noinspection Convert2Lambda
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The field is read when the delay expires, not from s, so the search uses
                    // whatever text is in the box at that moment.
                    if (etSearchUser.getText().toString().length() == 0) {
                        if (backUpUsersWhenSearch.size() > 0) {
                            ((UsersRecyclerViewAdapter) rvUsers.getAdapter()).setData(backUpUsersWhenSearch);
                        } else {
                            // With nothing cached, the plain list is fetched again instead of
                            // restored.
                            getUsers(false);
                        }
                    } else {
                        searchUsers(etSearchUser.getText().toString(), false);
                    }
                }
            };
            handlerForSearchTyping.postDelayed(runnable, timeDelayed);
        }
    };

    private View.OnTouchListener onListTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the initial touch hides the keyboard, and returning false leaves scrolling and
            // item clicks to the RecyclerView.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Utils.hideKeyboard(etSearchUser, getActivity());
            }
            return false;
        }
    };

    /**
     * Set when scrolling starts a page request and cleared when a paginated request succeeds or
     * fails, so the scroll listener does not start a second one meanwhile.
     */
    private boolean pagingInProgress = false;
    /**
     * Set once a plain-list page comes back shorter than the previous one; while true, scrolling
     * triggers no paging of either list until refreshAllData clears it.
     */
    private boolean noMoreUsers = false;
    /**
     * Size of the most recent plain-list page, used to detect a short final page.
     */
    int lastItemCount;
    int visibleItemCount;
    int totalItemCount;
    int pastVisibleItems;
    private RecyclerView.OnScrollListener onUsersScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (noMoreUsers) {
                return;
            }

            if (dy > 0) { //check for scroll down
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                if (!pagingInProgress) {
                    // The end is reached when first visible position plus visible child count
                    // covers the total; e.g. 20 items, first visible 14, 6 children: 14 + 6 = 20
                    // >= 20, so the next page loads.
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        pagingInProgress = true;
                        pbLoadingUsers.setVisibility(View.VISIBLE);

                        // Non-empty search text pages through search results; otherwise the plain
                        // list is paged.
                        if (etSearchUser.getText().toString().length() > 0) {
                            searchUsers(etSearchUser.getText().toString(), true);
                        } else {
                            getUsers(true);
                        }
                    }
                }
            }
        }
    };

    /**
     * With nextUser true the next page is appended and CustomResponse's loading flags are on; with
     * false the current page replaces the adapter data and the cache.
     */
    private void getUsers(final boolean nextUser) {
        boolean showLoading = false;
        if (nextUser) {
            showLoading = true;
            currentPage++;
        }
        RetrofitClient.users().getUsersList(currentPage, NetworkUtils.getHeaders(getActivity())).enqueue(new CustomResponse<UserListDataModel>(getActivity(), showLoading, showLoading) {
            @Override
            public void onCustomSuccess(Call<UserListDataModel> call, Response<UserListDataModel> response) {
                super.onCustomSuccess(call, response);
                loadingUsersFragment.setVisibility(View.GONE);
                UserListDataModel apiResponse = response.body();

                // Appended pages are also added to the cache, so it holds every plain-list page
                // fetched so far.
                if (nextUser) {
                    ((UsersRecyclerViewAdapter) rvUsers.getAdapter()).addData(apiResponse.data.list);
                    backUpUsersWhenSearch.addAll(apiResponse.data.list);

                    // A page shorter than the one before marks the end: pages of 20, 20, then 7
                    // set noMoreUsers, while a page of the same size keeps paging open.
                    if (lastItemCount > apiResponse.data.list.size()) {
                        noMoreUsers = true;
                    } else {
                        lastItemCount = apiResponse.data.list.size();
                    }

                    pagingInProgress = false;
                    pbLoadingUsers.setVisibility(View.GONE);
                } else {
                    ((UsersRecyclerViewAdapter) rvUsers.getAdapter()).setData(apiResponse.data.list);
                    // A replacing load resets both the page size used for end detection and the
                    // cache to just this page.
                    lastItemCount = apiResponse.data.list.size();
                    backUpUsersWhenSearch.clear();
                    backUpUsersWhenSearch.addAll(apiResponse.data.list);
                }
            }

            @Override
            public void onCustomFailed(Call<UserListDataModel> call, Response<UserListDataModel> response) {
                super.onCustomFailed(call, response);
                loadingUsersFragment.setVisibility(View.GONE);

                if (nextUser) {
                    // The increment is rolled back so the next scroll asks for the same page
                    // again.
                    currentPage--;
                    pagingInProgress = false;
                    pbLoadingUsers.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTryAgain(Call<UserListDataModel> call, Response<UserListDataModel> response) {
                super.onTryAgain(call, response);
                if (nextUser) {
                    pbLoadingUsers.setVisibility(View.VISIBLE);
                }
                // Retrying calls getUsers again with the same flag.
                getUsers(nextUser);
            }

            @Override
            public void onNewToken() {
                // A new token makes HomeActivity reload all of its data instead of retrying this
                // single call.
                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).reloadAllData();
                }
            }
        });
    }

    /**
     * With pagination true the next search page is appended; with false the search restarts at
     * page 1 and replaces the adapter data. Search results are never written into the cache.
     */
    private void searchUsers(final String searchWord, final boolean pagination) {
        if (pagination) {
            currentPageSearch++;
        } else {
            currentPageSearch = 1;
        }

        // Loading flags are always on here, unlike in getUsers, where they are on only for
        // next-page loads.
        RetrofitClient.users().searchUsersList(currentPageSearch, searchWord, NetworkUtils.getHeaders(getActivity())).enqueue(new CustomResponse<UserListDataModel>(getActivity(), true, true) {
            @Override
            public void onCustomSuccess(Call<UserListDataModel> call, Response<UserListDataModel> response) {
                super.onCustomSuccess(call, response);
                UserListDataModel apiResponse = response.body();

                if (pagination) {
                    ((UsersRecyclerViewAdapter) rvUsers.getAdapter()).addData(apiResponse.data.list);
                    pagingInProgress = false;
                    pbLoadingUsers.setVisibility(View.GONE);
                } else {
                    ((UsersRecyclerViewAdapter) rvUsers.getAdapter()).setData(apiResponse.data.list);
                }
            }

            @Override
            public void onCustomFailed(Call<UserListDataModel> call, Response<UserListDataModel> response) {
                super.onCustomFailed(call, response);
                if (pagination) {
                    // The increment is rolled back so the same search page can be requested again.
                    currentPageSearch--;
                    pagingInProgress = false;
                    pbLoadingUsers.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTryAgain(Call<UserListDataModel> call, Response<UserListDataModel> response) {
                super.onTryAgain(call, response);
                if (pagination) {
                    pbLoadingUsers.setVisibility(View.VISIBLE);
                }
                searchUsers(searchWord, pagination);
            }

            @Override
            public void onNewToken() {
                // After a new token the same search is simply sent again.
                searchUsers(searchWord, pagination);
            }
        });
    }

    /**
     * Clears the end-of-list flag and reloads page 1, which also replaces the cache; the search
     * page counter is left unchanged.
     */
    public void refreshAllData() {
        currentPage = 1;
        noMoreUsers = false;
        getUsers(false);
    }
}
