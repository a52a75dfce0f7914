/*
 * Shows the user's rooms from a paged server endpoint, with endless scrolling and a debounced
 * search. getGroups pages through the unfiltered list with currentPage, and searchGroups pages
 * through results for a query with currentPageSearch. Both share pagingInProgress and the bottom
 * spinner pbLoadingGroups, and the scroll listener picks between them by whether currentQuery is
 * empty. backUpGroupsWhenSearch keeps the unfiltered rooms loaded so far, so clearing a search can
 * restore them without a request. Local broadcasts, received only between onResume and onPause,
 * reload the list from page one.
 */
package com.ralvaza.kamapp.home.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.base.BaseFragment;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.home.adapters.GroupsRecyclerViewAdapter;
import com.ralvaza.kamapp.models.RoomListDataModel;
import com.ralvaza.kamapp.models.RoomModel;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class GroupsFragment extends BaseFragment {
  public static final String TAG = "GROUPS";
  private RecyclerView rvGroups;
  private ProgressBar pbLoadingGroups, loadingGroupsFragment;
  private TextView noGroupsLabel;

  /**
   * Page counters are 1-based and advance only when a next-page request is made.
   */
  private int currentPage = 1;
  private int currentPageSearch = 1;
  private String currentQuery;

  /**
   * Unfiltered rooms loaded so far: replaced by a first-page load and extended by each next page;
   * search results never go here.
   */
  private List<RoomModel> backUpGroupsWhenSearch = new ArrayList<>();
  /**
   * The no-argument Handler binds to the Looper of the thread that constructs the fragment; search
   * posts its debounced runnable here.
   */
  private Handler handlerForSearchTyping = new Handler();

  private GroupsRecyclerViewAdapter.OnItemClickedListener onItemClickedListener = new GroupsRecyclerViewAdapter.OnItemClickedListener() {
    @Override
    public void onItemClicked(RoomModel roomModel) {
      ChatActivity.startChatActivityWithRoomModel(getActivity(), roomModel, null, null, false, null);
    }
  };

  public static GroupsFragment newInstance() {
    return new GroupsFragment();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_groups, container, false);
    rvGroups = view.findViewById(R.id.rvGroups);
    pbLoadingGroups = view.findViewById(R.id.pbLoadingGroups);
    loadingGroupsFragment = view.findViewById(R.id.loadingGroupsFragment);
    noGroupsLabel = view.findViewById(R.id.noGroupsLabel);
    // Kept in a field because the scroll listener reads its child and item counts.
    layoutManager = new LinearLayoutManager(getActivity());
    rvGroups.setLayoutManager(layoutManager);
    rvGroups.setAdapter(new GroupsRecyclerViewAdapter(new ArrayList<>(), getActivity()));
    ((GroupsRecyclerViewAdapter) rvGroups.getAdapter()).setListener(onItemClickedListener);
    rvGroups.addOnScrollListener(onGroupsScrollListener);
    getGroups(false);
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Each receiver registered here is unregistered in onPause, so broadcasts sent while the
    // fragment is paused are not delivered to it.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(removedFromGroupReceiver,
        new IntentFilter("REMOVED_FROM_GROUP"));
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(removedFromRoomReceiver,
        new IntentFilter("REMOVED_FROM_ROOM"));
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newRoomReceiver,
        new IntentFilter("NEW_ROOM"));
  }

  @Override
  public void onPause() {
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(removedFromGroupReceiver);
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(removedFromRoomReceiver);
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newRoomReceiver);
    super.onPause();
  }

  private void getGroups(boolean nextPage) {
    if (nextPage) {
      currentPage++;
    }
    RetrofitClient.room().getUserRooms(currentPage, null, NetworkUtils.getHeaders(getActivity())).enqueue(new CustomResponse<RoomListDataModel>(getActivity(), nextPage, nextPage) {
      @Override
      public void onCustomSuccess(Call<RoomListDataModel> call, Response<RoomListDataModel> response) {
        super.onCustomSuccess(call, response);
        loadingGroupsFragment.setVisibility(View.GONE);
        RoomListDataModel roomListDataModel = response.body();
        // The empty label shows when there is no body, no data, or an empty list.
        if (roomListDataModel == null
            || roomListDataModel.data == null
            || roomListDataModel.data.list.size() <= 0) {
          noGroupsLabel.setVisibility(View.VISIBLE);
        } else {
          noGroupsLabel.setVisibility(View.GONE);
        }

        // Nothing to show without a body; just end the paging state
        if (roomListDataModel == null || roomListDataModel.data == null) {
          pagingInProgress = false;
          pbLoadingGroups.setVisibility(View.GONE);
          return;
        }

        // A next page appends to both the adapter and the backup, while a first-page load replaces
        // both.
        if (nextPage) {
          ((GroupsRecyclerViewAdapter) rvGroups.getAdapter()).addData(roomListDataModel.data.list);
          backUpGroupsWhenSearch.addAll(roomListDataModel.data.list);
          // End detection example: page one returns 20 rooms, so lastItemCount is 20. Page two
          // also returns 20 and paging continues. Page three returns 7, and since 20 > 7
          // noMoreGroups becomes true, which stops the scroll listener from requesting more pages.
          if (lastItemCount > roomListDataModel.data.list.size()) {
            noMoreGroups = true;
          } else {
            lastItemCount = roomListDataModel.data.list.size();
          }
          pagingInProgress = false;
          pbLoadingGroups.setVisibility(View.GONE);
        } else {
          ((GroupsRecyclerViewAdapter) rvGroups.getAdapter()).setData(roomListDataModel.data.list);
          lastItemCount = roomListDataModel.data.list.size();
          backUpGroupsWhenSearch.clear();
          backUpGroupsWhenSearch.addAll(roomListDataModel.data.list);
        }
      }

      @Override
      public void onCustomFailed(Call<RoomListDataModel> call, Response<RoomListDataModel> response) {
        super.onCustomFailed(call, response);
        loadingGroupsFragment.setVisibility(View.GONE);
        // Undoes the increment made for this next-page request and frees the paging state so a
        // later scroll can ask for the page again.
        if (nextPage) {
          currentPage--;
          pagingInProgress = false;
          pbLoadingGroups.setVisibility(View.GONE);
        }
      }

      @Override
      public void onTryAgain(Call<RoomListDataModel> call, Response<RoomListDataModel> response) {
        super.onTryAgain(call, response);
        if (nextPage) {
          pagingInProgress = true;
          pbLoadingGroups.setVisibility(View.VISIBLE);
        }
        // Repeats the request with the same flag; for a next page this increments currentPage
        // again inside getGroups.
        getGroups(nextPage);
      }

      @Override
      public void onNewToken() {
        // A new token triggers a reload through the host, but only when the host is HomeActivity.
        if (getActivity() instanceof HomeActivity) {
          ((HomeActivity) getActivity()).reloadAllData();
        }
      }
    });
  }

  /**
   * Size of the most recent page, compared with the next page's size to detect the end of the
   * list.
   */
  int lastItemCount;
  private LinearLayoutManager layoutManager;
  int visibleItemCount, totalItemCount, pastVisibleItems;
  private boolean pagingInProgress = false;
  private boolean noMoreGroups = false;

  private RecyclerView.OnScrollListener onGroupsScrollListener = new RecyclerView.OnScrollListener() {
    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
      // Upward scrolls (dy <= 0) never request more rooms.
      if (noMoreGroups) return;
      if (dy > 0) {

        visibleItemCount = layoutManager.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

        if (!pagingInProgress) {
          // Loads when the last item is in view. For example, 5 visible children starting at
          // position 15 of 20 items gives 5 + 15 >= 20. Setting pagingInProgress first stops later
          // scroll events from sending duplicate requests.
          if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
            pagingInProgress = true;
            pbLoadingGroups.setVisibility(View.VISIBLE);
            // With an active query, the scroll pages through search results instead of the plain
            // list.
            if (!TextUtils.isEmpty(currentQuery)) {
              searchGroups(currentQuery, true);
            } else {
              getGroups(true);
            }
          }
        }
      }
    }
  };

  /**
   * A first search call resets to page one and replaces the adapter contents; next-page calls
   * append and leave the backup untouched.
   */
  private void searchGroups(String query, boolean nextGroups) {
    if (nextGroups) {
      currentPageSearch++;
    } else {
      currentPageSearch = 1;
    }
    RetrofitClient.room().getUserRooms(currentPageSearch, query, NetworkUtils.getHeaders(getActivity())).enqueue(new CustomResponse<RoomListDataModel>(getActivity(), true, true) {
      @Override
      public void onCustomSuccess(Call<RoomListDataModel> call, Response<RoomListDataModel> response) {
        super.onCustomSuccess(call, response);
        RoomListDataModel roomListDataModel = response.body();
        if (roomListDataModel == null || roomListDataModel.data == null) {
          pagingInProgress = false;
          pbLoadingGroups.setVisibility(View.GONE);
          return;
        }
        if (nextGroups) {
          ((GroupsRecyclerViewAdapter) rvGroups.getAdapter()).addData(roomListDataModel.data.list);
          pagingInProgress = false;
          pbLoadingGroups.setVisibility(View.GONE);
        } else {
          ((GroupsRecyclerViewAdapter) rvGroups.getAdapter()).setData(roomListDataModel.data.list);
        }

      }

      @Override
      public void onCustomFailed(Call<RoomListDataModel> call, Response<RoomListDataModel> response) {
        if (nextGroups) {
          // Undoes the page increment of a failed next-page search so the same page is asked for
          // next time.
          currentPageSearch--;
          pagingInProgress = false;
          pbLoadingGroups.setVisibility(View.GONE);
        }
      }

      @Override
      public void onTryAgain(Call<RoomListDataModel> call, Response<RoomListDataModel> response) {
        super.onTryAgain(call, response);
        if (nextGroups) {
          pbLoadingGroups.setVisibility(View.VISIBLE);
        }
        searchGroups(query, nextGroups);
      }

      @Override
      public void onNewToken() {
        // A new token simply reruns the same search request.
        searchGroups(query, nextGroups);
      }
    });
  }

  /**
   * Debounce delay in milliseconds between the last search call and the request.
   */
  int timeDelayed = 500;

  /**
   * The query is stored at once so scroll paging uses it. Pending runnables are cancelled so that
   * only the last call within the delay runs, and nothing is scheduled unless HomeActivity reports
   * this fragment as active.
   */
  public void search(String query) {
    currentQuery = query;
    handlerForSearchTyping.removeCallbacksAndMessages(null);
    if (getActivity() != null
            && getActivity() instanceof HomeActivity
            && ((HomeActivity) getActivity()).isFragmentActive(this)) {
      handlerForSearchTyping.postDelayed(new Runnable() {
        @Override
        public void run() {
          // An empty query restores the backup list if it holds rooms, otherwise it reloads page
          // one from the server.
          if (query.length() == 0) {
            if (backUpGroupsWhenSearch.size() > 0) {
              ((GroupsRecyclerViewAdapter) rvGroups.getAdapter()).setData(backUpGroupsWhenSearch);
            } else {
              getGroups(false);
            }
          } else {
            searchGroups(query, false);
          }

        }
      }, timeDelayed);

    }
  }

  private BroadcastReceiver removedFromGroupReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      refreshAllData();
    }
  };

  private BroadcastReceiver removedFromRoomReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle bundle = intent.getExtras();
      String roomId = (String) bundle.get("ROOM_ID");
      // Acts only when the broadcast carries a ROOM_ID value.
      if (roomId != null)
        removedGroup(roomId);
    }
  };

  private BroadcastReceiver newRoomReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      newGroup();
    }
  };

  /**
   * Resets paging and the end flag before requesting page one, which replaces the adapter contents
   * and the backup.
   */
  public void refreshAllData() {
    currentPage = 1;
    noMoreGroups = false;
    getGroups(false);
  }

  /**
   * Reloads from page one in the same way as refreshAllData rather than removing a single row.
   */
  public void removedGroup(String roomId) {
    currentPage = 1;
    noMoreGroups = false;
    getGroups(false);
  }

  public void newGroup() {
    currentPage = 1;
    noMoreGroups = false;
    getGroups(false);
  }

}
