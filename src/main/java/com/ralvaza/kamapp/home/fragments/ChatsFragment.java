/*
 * Shows the user's recent chats, first from the local RecentJsonDB and then from the room API,
 * whose results are written back to the database before the list is redrawn. onResume registers
 * local broadcast receivers that reload from the database or the API when pushes, typing events,
 * room changes or contact updates arrive. onPause unregisters all of them but
 * refreshRecentFromDbReceiver, which stays registered until onDestroy. Scrolling to the end
 * requests the next page while the server reports one. A long click starts multi-select, mirrored
 * to the host through OnChatClickListener, and typing a search query swaps in a child
 * SearchFragment after a short debounce.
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

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.adapters.SearchAdapter;
import com.ralvaza.kamapp.api.NetworkUtils;
import com.ralvaza.kamapp.api.retrofit.CustomResponse;
import com.ralvaza.kamapp.api.retrofit.RetrofitClient;
import com.ralvaza.kamapp.base.BaseFragment;
import com.ralvaza.kamapp.database.tables.RecentJsonDB;
import com.ralvaza.kamapp.home.HomeActivity;
import com.ralvaza.kamapp.home.adapters.RecentRecyclerViewAdapter;
import com.ralvaza.kamapp.models.ChatsDataModel;
import com.ralvaza.kamapp.models.ChatsModel;
import com.ralvaza.kamapp.models.SendTyping;
import com.ralvaza.kamapp.utils.BadgeUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ChatsFragment extends BaseFragment {

  public static final String TAG = "CHATS";

  /**
   * Created lazily by showSearchFragment and set back to null by hideSearchFragment, so a non-null
   * value means a search fragment has been added.
   */
  private SearchFragment searchFragment;

  public boolean isSearchOpened = false;
  /**
   * Debounces search queries: each search call clears its pending posts before posting the new
   * one.
   */
  private Handler handlerForSearchTyping = new Handler();

  /**
   * While true, getRecentFromApi requests a full page instead of an incremental update; cleared
   * after the first successful response and set again by newRoom.
   */
  private boolean getFirstTime = true;
  /**
   * Copied from the server's loadNextPage on every successful response; the scroll listener does
   * nothing while it is false.
   */
  private boolean hasNextPage = false;
  /**
   * Page number starting at 1; raised before a next-page request and lowered again if that request
   * fails, so it names the last page loaded.
   */
  private int currentPage = 1;
  public TextView noChatsLabel;

  private boolean isMultiSelectOn = false;
  /**
   * Chats the adapter reported as selected; once clicks empty it, multi-select is switched off.
   */
  private List<ChatsModel> selectedChats = new ArrayList<>();

  public static ChatsFragment newInstance() {
    return new ChatsFragment();
  }

  public RecyclerView rvChats;
  private LinearLayoutManager layoutManager;
  private RecentRecyclerViewAdapter chatsAdapter;
  public ProgressBar loadingChatsFragment;
  /**
   * Scroll metrics refreshed by onRecentScrollListener on each downward scroll.
   */
  int visibleItemCount;
  int totalItemCount;
  int pastVisibleItems;
  public ProgressBar pbLoadingChats;

  @Override
  @Nullable
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_chats, container, false);

    // These views are set only here, which is why later callbacks check rvChats, chatsAdapter and
    // loadingChatsFragment for null.
    rvChats = (RecyclerView) view.findViewById(R.id.rvChats);
    pbLoadingChats = (ProgressBar) view.findViewById(R.id.pbLoadingChats);
    loadingChatsFragment = (ProgressBar) view.findViewById(R.id.loadingChatsFragment);
    noChatsLabel = (TextView) view.findViewById(R.id.noChatsLabel);

    layoutManager = new LinearLayoutManager(getActivity());
    rvChats.setLayoutManager(layoutManager);
    rvChats.setHasFixedSize(true);

    // The adapter starts empty and shows noChatsLabel as its placeholder; data arrives through
    // getRecentFromDB and getRecentFromApi.
    chatsAdapter = new RecentRecyclerViewAdapter(new ArrayList<>(), getActivity());
    chatsAdapter.setViewPlaceholder(noChatsLabel);
    rvChats.setAdapter(chatsAdapter);
    rvChats.addOnScrollListener(onRecentScrollListener);
    chatsAdapter.setListener(onItemClickedListener);
    chatsAdapter.setListener(onItemClickedListener);
    chatsAdapter.setMultiSelectOn(isMultiSelectOn);

    return view;
  }

  @Override public void onResume() {
    super.onResume();

    // Receivers are registered on every resume, and the closing refreshAllData(false) reloads from
    // the database and the API so the list catches up after a pause.
    LocalBroadcastManager.getInstance(getActivity())
        .registerReceiver(updateRecentFromPushReceiver,
            new IntentFilter("REFRESHED_RECENT_FROM_PUSH_IN_BACKGROUND"));

    LocalBroadcastManager.getInstance(getActivity())
        .registerReceiver(undeliveredMessagesSentFromNetworkManagerReceiver,
            new IntentFilter("UNDELIVERED_MESSAGES_SENT_FROM_CONNECTIVITY_RECEIVER"));

    LocalBroadcastManager.getInstance(getActivity())
        .registerReceiver(typingBroadcastReceiver, new IntentFilter("TYPING_RECEIVED"));

    LocalBroadcastManager.getInstance(getActivity())
        .registerReceiver(updatedMessagesReceiver, new IntentFilter("MESSAGE_UPDATED"));

    LocalBroadcastManager.getInstance(getActivity())
        .registerReceiver(removedFromGroupReceiver, new IntentFilter("REMOVED_FROM_GROUP"));

    LocalBroadcastManager.getInstance(getActivity())
        .registerReceiver(removedFromRoomReceiver, new IntentFilter("REMOVED_FROM_ROOM"));

    LocalBroadcastManager.getInstance(getActivity())
        .registerReceiver(newRoomReceiver, new IntentFilter("NEW_ROOM"));

    LocalBroadcastManager.getInstance(getActivity())
        .registerReceiver(contactUpdatedReceiver, new IntentFilter("CONTACT_UPDATED"));

    LocalBroadcastManager.getInstance(getActivity())
        .registerReceiver(updateRecentReceiver, new IntentFilter("UPDATE_RECENT"));

    LocalBroadcastManager.getInstance(getActivity())
        .registerReceiver(refreshRecentFromDbReceiver, new IntentFilter("REFRESH_RECENT_FROM_DB"));

    refreshAllData(false);
  }

  @Override public void onPause() {
    // Every receiver from onResume is removed here except refreshRecentFromDbReceiver, which is
    // removed in onDestroy, so database refresh broadcasts still reload the list while paused.
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateRecentFromPushReceiver);
    LocalBroadcastManager.getInstance(getActivity())
        .unregisterReceiver(undeliveredMessagesSentFromNetworkManagerReceiver);
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(typingBroadcastReceiver);
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updatedMessagesReceiver);
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(removedFromGroupReceiver);
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(removedFromRoomReceiver);
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newRoomReceiver);
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contactUpdatedReceiver);
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateRecentReceiver);
    super.onPause();
  }

  @Override public void onDestroy() {
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshRecentFromDbReceiver);
    super.onDestroy();
  }

  /**
   * Set in onAttach only when the host is a HomeActivity; while it is null, chat clicks are
   * ignored.
   */
  private OnChatClickListener chatClickListener;

  public interface OnChatClickListener {
    void onChatLongClick(ChatsModel chat);

    void onChatClick(ChatsModel chat);

    void onSearchClick(SearchAdapter.SearchableModel searchableModel);

    void onChatAdded(ChatsModel chatsModel);

    void onChatRemoved(ChatsModel chatsModel);
  }

  private RecentRecyclerViewAdapter.OnItemClickedListener onItemClickedListener =
      new RecentRecyclerViewAdapter.OnItemClickedListener() {
        // room.isSelected is read as the chat's new state. In multi-select, selected chats are
        // added and reported through onChatAdded and deselected ones are removed and reported
        // through onChatRemoved; otherwise the click opens the chat through onChatClick.
        @Override public void onItemClicked(ChatsModel room) {
          if (chatClickListener != null) {
            if (isMultiSelectOn) {
              if (room.isSelected) {
                selectedChats.add(room);
                chatClickListener.onChatAdded(room);
              } else {
                selectedChats.remove(room);
                chatClickListener.onChatRemoved(room);
                // Deselecting the last chat ends multi-select: after a long click on A, a click on
                // B and then clicks deselecting A and B, the size reaches 0 here.
                if (selectedChats.size() == 0) {
                  isMultiSelectOn = false;
                  chatsAdapter.setMultiSelectOn(isMultiSelectOn);
                }
              }
            } else {
              chatClickListener.onChatClick(room);
            }
          }
        }

        // A long click always turns multi-select on, even when no listener is attached, then
        // records the chat like a normal multi-select click.
        @Override public void onLongItemClicked(ChatsModel room) {
          isMultiSelectOn = true;
          chatsAdapter.setMultiSelectOn(isMultiSelectOn);

          if (chatClickListener != null && isMultiSelectOn) {
            if (room.isSelected) {
              selectedChats.add(room);
              chatClickListener.onChatAdded(room);
            } else {
              selectedChats.remove(room);
              chatClickListener.onChatRemoved(room);
            }
          }
        }
      };

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    // Only a HomeActivity host is cast to OnChatClickListener; any other host leaves
    // chatClickListener null.
    if (context instanceof HomeActivity) {
      chatClickListener = (OnChatClickListener) context;
    }
  }

  @Override public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // Leaving the page clears the selection and closes any open search; returning re-enables
    // multi-select unless search is open, because showSearchFragment disabled it.
    if (!isVisibleToUser) {
      unselectAllChats();
      if (isSearchOpened) {
        hideSearchFragment();
      }
    } else {
      if (!isSearchOpened) setCanActivateMultiSelect(true);
    }
  }

  private void getRecentFromDB() {
    // The load runs asynchronously. The adapter gets the stored list and then the current
    // selection is reapplied, so selected chats stay marked after a reload.
    RecentJsonDB.getAllRecentAsync(list -> {
      if (rvChats != null && chatsAdapter != null) {
        chatsAdapter.setData(list, selectedChats == null);
        if (selectedChats != null) chatsAdapter.checkSelected(selectedChats, true);
      }
      // The first-load spinner is hidden here only when the database held at least one chat;
      // otherwise it stays until an API success hides it.
      if (loadingChatsFragment != null && list.size() > 0) {
        loadingChatsFragment.setVisibility(View.GONE);
      }
    });
  }

  /**
   * Chooses between a full page and an incremental request. On first load, with an empty list,
   * with a null first item, or when paging, getUserHistory(currentPage) is called; for example,
   * scrolling from page 1 calls getUserHistory(2). Otherwise updateUserHistory is passed the
   * lastUpdate of the first adapter item.
   */
  private void getRecentFromApi(boolean isNextPage, boolean isFromRefreshAllData) {
    if (isNextPage) {
      // Raised before the request and lowered again in onCustomFailed and onFailure.
      currentPage++;
    }

    Call<ChatsDataModel> getRecentCall;

    // after the first load, only changes since the newest known chat are fetched
    if (getFirstTime || chatsAdapter == null || chatsAdapter.getItemCount() == 0
        || chatsAdapter.getData().get(0) == null || isNextPage) {
      getRecentCall = RetrofitClient.room()
          .getUserHistory(currentPage, NetworkUtils.getHeaders(getActivity()));
    } else {
      getRecentCall = RetrofitClient.room()
          .updateUserHistory(((ChatsModel) chatsAdapter.getData().get(0)).lastUpdate,
              NetworkUtils.getHeaders(getActivity()));
    }

    getRecentCall.enqueue(new CustomResponse<ChatsDataModel>(getActivity(), isNextPage, isNextPage) {
      @Override public void onCustomSuccess(			Call<ChatsDataModel> call,	Response<ChatsDataModel> response) {
        super.onCustomSuccess(call, response);

        ChatsDataModel model = response.body();
        // Refreshed on every success, including incremental updates, so it follows the server's
        // latest answer.
        hasNextPage = model.data.loadNextPage;

        if (loadingChatsFragment != null) {
          loadingChatsFragment.setVisibility(View.GONE);
        }

        if (isNextPage) {
          // Only a next-page response clears pagingInProgress, which lets the scroll listener
          // request another page.
          pagingInProgress = false;
          pbLoadingChats.setVisibility(View.GONE);
        }

        if (model.data.list.size() > 0) {
          // Returned chats are merged into the database, and the list from the callback is shown.
          // Typing indicators from typingList and the current selection are then reapplied, and
          // call logs are told to refresh. An empty response skips the database write and leaves
          // the list unchanged.
          RecentJsonDB.addRecentList(model.data.list, list -> {
            LocalBroadcastManager.getInstance(KamappApplication.getAppContext())
                    .sendBroadcast(new Intent("REFRESH_CALL_LOGS"));
            chatsAdapter.setData(list, false);
            chatsAdapter.setTyping(typingList, false);
            chatsAdapter.checkSelected(selectedChats, true);
          });
        }

        // From now on refreshes use the incremental update while the adapter has a first item.
        getFirstTime = false;
        int unreadCount = (int) model.data.totalUnreadCount;
        // Negative counts are clamped, so -3 sets the badge to 0.
        BadgeUtils.setUnreadBadgeTo(unreadCount < 0 ? 0 : unreadCount);

        if (isFromRefreshAllData) {
          hideProgress();
        }
      }

      @Override public void onCustomFailed(Call<ChatsDataModel> call, Response<ChatsDataModel> response) {
        super.onCustomFailed(call, response);
        // A failed next-page request rolls the page back, from 3 to 2 for example, and clears the
        // paging flag so the next scroll to the end retries it.
        if (isNextPage) {
          currentPage--;
          pagingInProgress = false;
          pbLoadingChats.setVisibility(View.GONE);
        }
      }

      @Override public void onFailure(Call<ChatsDataModel> call, Throwable t) {
        super.onFailure(call, t);
        if (isNextPage) {
          currentPage--;
          pagingInProgress = false;
          pbLoadingChats.setVisibility(View.GONE);
        }
      }

      // Shows the paging spinner again for a next-page call and re-issues getRecentFromApi with
      // the same arguments.
      @Override public void onTryAgain(Call<ChatsDataModel> call,	Response<ChatsDataModel> response) {
        super.onTryAgain(call, response);
        if (isNextPage) {
          pbLoadingChats.setVisibility(View.VISIBLE);
        }
        getRecentFromApi(isNextPage, isFromRefreshAllData);
      }

      // On a new token the host reloads all data instead of this call being retried.
      @Override public void onNewToken() {
        if (getActivity() instanceof HomeActivity) {
          ((HomeActivity) getActivity()).reloadAllData();
        }
      }
    });
  }

  /**
   * SEARCH
   */

  private SearchAdapter.OnItemClickedListener searchListener =
      new SearchAdapter.OnItemClickedListener() {
        // The chosen search result goes to the host, and then the search view is closed.
        @Override public void onItemClicked(SearchAdapter.SearchableModel contact) {
          if (chatClickListener != null) {
            chatClickListener.onSearchClick(contact);
          }
          hideSearchFragment();
        }
      };

  public void search(String query) {
    // Acts only while this fragment is the active page of HomeActivity; other calls are ignored.
    if (getActivity() != null
        && getActivity() instanceof HomeActivity
        && ((HomeActivity) getActivity()).isFragmentActive(this)) {
      // Cancelling the pending post means only the last query typed within timeDelayed reaches
      // SearchFragment: with "a" and then "ab" 100 ms apart, only "ab" is sent, 200 ms after it
      // was typed.
      handlerForSearchTyping.removeCallbacksAndMessages(null);

      // An empty or null query closes search instead of running it.
      if (TextUtils.isEmpty(query)) {
        hideSearchFragment();
      } else {
        showSearchFragment();
        handlerForSearchTyping.postDelayed(() -> {
          // The search fragment may have been hidden and nulled during the delay.
          if (searchFragment != null) {
            searchFragment.newQuery(query);
          }
        }, timeDelayed);
      }
    }
  }

  /**
   * Debounce delay in milliseconds for search queries.
   */
  int timeDelayed = 200;

  /**
   * Reuses the existing instance and replaces the content of rootLayout with it on each call;
   * multi-select activation stays off while search is shown.
   */
  private void showSearchFragment() {
    if (searchFragment == null) {
      searchFragment = SearchFragment.newInstance();
      searchFragment.setSearchListener(searchListener);
    }

    getChildFragmentManager().beginTransaction()
        .replace(R.id.rootLayout, searchFragment, searchFragment.getClass().getName())
        .commit();

    setCanActivateMultiSelect(false);

    isSearchOpened = true;
  }

  /**
   * Removes and drops the instance so the next search builds a new one; the flag is cleared even
   * when nothing was attached. Multi-select is re-enabled later through setUserVisibleHint.
   */
  private void hideSearchFragment() {
    if (searchFragment != null) {
      getChildFragmentManager().beginTransaction().remove(searchFragment).commit();
      searchFragment = null;
    }

    isSearchOpened = false;
  }

  /**
   * PAGING
   */

  private boolean pagingInProgress = false;

  private RecyclerView.OnScrollListener onRecentScrollListener = new RecyclerView.OnScrollListener() {
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      if (!hasNextPage) return;

      if (dy > 0) {
        visibleItemCount = layoutManager.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

        if (!pagingInProgress && (visibleItemCount + pastVisibleItems >= totalItemCount)) {

          pagingInProgress = true;
          pbLoadingChats.setVisibility(View.VISIBLE);
          getRecentFromApi(true, false);
        }
      }
    }
  };

  /**
   * BROADCAST RECEIVER'S
   */

  private BroadcastReceiver updateRecentFromPushReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      refreshAllFromPushReceiver();
    }
  };

  private BroadcastReceiver undeliveredMessagesSentFromNetworkManagerReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          refreshAllData(false);
        }
      };

  private BroadcastReceiver updatedMessagesReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      refreshAllData(false);
    }
  };

  private BroadcastReceiver removedFromGroupReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      // The ids are removed from the database and the list is then reloaded from it.
      ArrayList<String> groupToRemove = intent.getStringArrayListExtra("GROUP");
      removedGroups(groupToRemove);
    }
  };

  private BroadcastReceiver removedFromRoomReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A missing ROOM_ID is ignored.
      String group = (String) intent.getExtras().get("ROOM_ID");
      if (group != null) {
        removedRoom(group);
      }
    }
  };

  private BroadcastReceiver newRoomReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      newRoom();
    }
  };

  private BroadcastReceiver contactUpdatedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Contact updates pass true, so refreshAllData also calls hideProgress.
      refreshAllData(true);
    }
  };

  private BroadcastReceiver refreshRecentFromDbReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      getRecentFromDB();
    }
  };

  /**
   * Chats currently typing, kept so indicators can be reapplied after the adapter receives new
   * data.
   */
  private List<SendTyping> typingList = new ArrayList<>();

  private BroadcastReceiver typingBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      SendTyping model = intent.getParcelableExtra("TYPING");

      // type 0 stops typing, type 1 starts it
      if (typingList.contains(model)) {
        if (model.type == 0) {
          typingList.remove(model);
        }
      } else {
        if (model.type == 1) {
          typingList.add(model);
        }
      }

      chatsAdapter.setTyping(model);
    }
  };

  private BroadcastReceiver updateRecentReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      refreshAllData(true);
    }
  };

  /**
   * REFRESH
   */

  public void refreshAllData(boolean isFromRefreshAllData) {
    // The database is read first for immediate content and the API is then queried; with true,
    // hideProgress is called here and again after a successful response.
    getRecentFromDB();

    if (isFromRefreshAllData) {
      hideProgress();
    }

    getRecentFromApi(false, isFromRefreshAllData);
  }

  public void removedGroups(ArrayList<String> groupIdsToRemove) {
    // Only the database changes here; the list is then reloaded from it without an API call.
    RecentJsonDB.removeRecentByChatIds(groupIdsToRemove, this::getRecentFromDB);
  }

  public void removedRoom(String roomId) {
    RecentJsonDB.leaveRecent(roomId, this::getRecentFromDB);
  }

  /**
   * Resets paging and forces a full first-page request instead of an incremental update.
   */
  public void newRoom() {
    getFirstTime = true;
    currentPage = 1;
    getRecentFromApi(false, false);
  }

  public void refreshAllFromPushReceiver() {
    // Push refreshes only re-read the database.
    getRecentFromDB();
  }

  public void unselectAllChats() {
    // Does nothing before the adapter exists; otherwise ends multi-select and clears every mark in
    // the adapter.
    if (selectedChats == null || chatsAdapter == null) return;

    isMultiSelectOn = false;
    chatsAdapter.setMultiSelectOn(isMultiSelectOn);

    selectedChats.clear();
    chatsAdapter.checkSelected(selectedChats, true);
  }

  public void setCanActivateMultiSelect(final boolean can) {
    // Calls before onCreateView are ignored.
    if (chatsAdapter == null) return;
    chatsAdapter.setCanActivateMultiSelect(can);
  }
}
