/*
 * Shows a searchable list of contacts supplied by ContactsSingleton and opens a chat or a user
 * action for the one picked. onCreateView attaches an empty adapter and calls getContacts, whose
 * callback later fills allData with every contact and activeData with the rows on screen. Each
 * edit of the search field rebuilds activeData from allData with a case-insensitive substring
 * match and pushes it to the adapter. Touching the list hides the keyboard, and refreshData clears
 * the search field and asks the singleton to sync contacts.
 */
package com.ralvaza.kamapp.home.fragments;

import android.os.Bundle;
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
import com.ralvaza.kamapp.adapters.ContactsRecyclerViewAdapter;
import com.ralvaza.kamapp.base.BaseFragment;
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsItemClick;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends BaseFragment {

  private EditText etSearchUser;
  private ProgressBar loadingUsersFragment;

  /**
   * Full contact set from the latest load; null until the first load or the first search edit
   * creates it.
   */
  private List<ContactModel> allData;
  /**
   * Rows the adapter shows, rebuilt from allData on every load and every change of the search
   * text.
   */
  private List<ContactModel> activeData;

  private RecyclerView rvUsers;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_users, container, false);
    rvUsers = view.findViewById(R.id.rvUsers);
    etSearchUser = view.findViewById(R.id.etSearchUsers);
    loadingUsersFragment = view.findViewById(R.id.loadingUsersFragment);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    rvUsers.setLayoutManager(layoutManager);
    // The adapter starts empty because contacts arrive asynchronously through getContacts.
    rvUsers.setAdapter(new ContactsRecyclerViewAdapter(new ArrayList<>(), getActivity()));
    ((ContactsRecyclerViewAdapter) rvUsers.getAdapter()).setListener(onItemClickedListener);
    etSearchUser.addTextChangedListener(searchUsersTextWatcher);
    rvUsers.setOnTouchListener(onListTouch);
    getContacts();
    return view;
  }

  private ContactsRecyclerViewAdapter.OnItemClickedListener onItemClickedListener = new ContactsRecyclerViewAdapter.OnItemClickedListener() {
    @Override
    public void onItemClicked(ContactModel contactModel) {
      // Writes the contact's display name onto the attached server user before opening the chat;
      // the change stays on the model held in allData.
      contactModel.userFromServer.name = contactModel.displayName;
      ChatActivity.startChatActivityWithTargetUser(getActivity(), contactModel.userFromServer, null, null, false, null);
    }

    @Override
    public void onItemLongClicked(ContactModel contactModel) {
      contactModel.userFromServer.name = contactModel.displayName;
      // Same name copy as a tap, but the user goes to UtilsItemClick instead of opening a chat.
      UtilsItemClick.onItemUserClick(contactModel.userFromServer, getActivity());
    }

    @Override
    public void onInviteFriendClicked() {

    }

    @Override
    public void onNewContactClicked() {

    }

    @Override
    public void onContactHelpClicked() {

    }
  };

  private TextWatcher searchUsersTextWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
      String query = editable.toString();
      // An empty query shows every contact; copying into activeData keeps it a separate list from
      // allData.
      if (query.length() < 1) {
        if (activeData == null) {
          activeData = new ArrayList<>();
        }
        activeData.clear();
        activeData.addAll(allData == null ? new ArrayList<>() : allData);
        ((ContactsRecyclerViewAdapter) rvUsers.getAdapter()).setData(activeData);
      } else {
        if (activeData == null) {
          activeData = new ArrayList<>();
        }
        // A non-empty query can arrive before any load, so allData is created empty and the filter
        // then yields no rows.
        if (allData == null) {
          allData = new ArrayList<>();
        }
        activeData.clear();
        // The else-if chain adds each contact at most once. For example, the query "An" lowercases
        // to "an" and matches the display name "Dana" on the first test.
        for (ContactModel contactModel : allData) {
          if (contactModel.displayName.toLowerCase().contains(query.toLowerCase())) {
            activeData.add(contactModel);
          } else if (contactModel.favoritesNumbersInString.toLowerCase().contains(query.toLowerCase())) {
            activeData.add(contactModel);
          } else if (contactModel.userFromServer.name.toLowerCase().contains(query.toLowerCase())) {
            activeData.add(contactModel);
          }
        }
        ((ContactsRecyclerViewAdapter) rvUsers.getAdapter()).setData(activeData);
      }
    }
  };

  private View.OnTouchListener onListTouch = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
      // Only the initial press hides the keyboard; returning false lets the RecyclerView still
      // scroll and handle item clicks.
      if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
        Utils.hideKeyboard(etSearchUser, getActivity());
      }
      return false;
    }
  };

  /**
   * Android recreates fragments through a public no-argument constructor, so this one must stay.
   */
  public ContactsFragment() {

  }

  public static ContactsFragment newInstance() {
    ContactsFragment contactsFragment = new ContactsFragment();
    return contactsFragment;
  }

  /**
   * The callback refills allData in place, treating a null list as empty, then makes activeData a
   * fresh copy holding all contacts.
   */
  private void getContacts() {
    ContactsSingleton.getInstance().getFavoritesWithListener(new ContactsSingleton.GetContacts() {
      @Override
      public void getContacts(List<ContactModel> list) {

        // Update All Data
        if (allData != null) {
          allData.clear();
        } else {
          allData = new ArrayList<>();
        }
        allData.addAll(list == null ? new ArrayList<>() : list);

        // Update Active Data
        activeData = new ArrayList<>();
        activeData.addAll(allData);


        // The view is updated only when onCreateView has already bound the widgets, for example
        // when refreshAllData is called earlier.
        if (loadingUsersFragment != null) {
          loadingUsersFragment.setVisibility(View.GONE);
          ((ContactsRecyclerViewAdapter) rvUsers.getAdapter()).setData(activeData);
        }
      }
    });
  }

  public void refreshAllData() {
    getContacts();
  }

  public void refreshData() {
    // Clearing the text fires the watcher, which resets activeData to the full allData before the
    // sync starts.
    etSearchUser.setText("");
    showProgress();
    ContactsSingleton.getInstance().getContacts(new ContactsSingleton.SyncFinished() {
      @Override
      public void onFinish() {
        hideProgress();
      }
    });
  }
}
