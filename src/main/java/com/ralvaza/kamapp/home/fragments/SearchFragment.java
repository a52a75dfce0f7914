/*
 * Runs a search screen in which the first non-empty query starts three asynchronous database
 * searches (recent chats, contacts, messages), and later queries only re-filter the cached
 * results. Each search callback records its list and sets its done flag, and checkSearchDone waits
 * until all three flags are set before it merges and filters the lists. It then drops contacts
 * that already have a one-to-one chat, concatenates chats, contacts and messages in that order,
 * and keeps models whose search string contains the query, ignoring case. An empty query clears
 * currentQuery, so the next query goes to the database again.
 */
package com.ralvaza.kamapp.home.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.adapters.SearchAdapter;
import com.ralvaza.kamapp.adapters.SearchAdapter.SearchableModel;
import com.ralvaza.kamapp.base.BaseFragment;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.database.tables.ContactsJsonDB;
import com.ralvaza.kamapp.database.tables.MessageJsonDB;
import com.ralvaza.kamapp.database.tables.RecentJsonDB;
import com.ralvaza.kamapp.models.ChatsModel;
import com.ralvaza.kamapp.models.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public class SearchFragment extends BaseFragment {

    private RecyclerView rvMessages;
    private ProgressBar pbSearch;
    private String currentQuery;

    /**
     * Last list each database search returned; the wildcard types let the callbacks assign their
     * typed lists directly.
     */
    private List<? extends SearchableModel> messageResults = new ArrayList<>();
    private List<? extends SearchableModel> contactsResults = new ArrayList<>();
    private List<? extends SearchableModel> chatsResults = new ArrayList<>();
    /**
     * Merged chats, contacts and messages from the last completed search; the cache that later
     * queries are filtered against.
     */
    private List<SearchableModel> searchResults;
    private List<SearchableModel> filteredResults;

    private SearchAdapter searchAdapter;
    private SearchAdapter.OnItemClickedListener searchListener;

    /**
     * Per-source completion flags; checkSearchDone acts only when all three are true and then
     * resets them to false.
     */
    private boolean messageSearchDone = false;
    private boolean contactsSearchDone = false;
    private boolean chatsSearchDone = false;

    /**
     * Identifies the latest database search, so callbacks of an older search are ignored.
     */
    private int searchId;
    /**
     * True from newSearch until the merge in checkSearchDone, so filterExisting does not filter
     * incomplete lists.
     */
    private boolean searchPending = false;

    /**
     * Start time of the current search or filter, used only for the elapsed-time debug logs.
     */
    private long tempTimer;

    public SearchFragment() {
    }

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_messages, container, false);

        rvMessages = (RecyclerView) view.findViewById(R.id.rvMessages);
        pbSearch = (ProgressBar) view.findViewById(R.id.pbSearch);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvMessages.setLayoutManager(layoutManager);

        searchAdapter = new SearchAdapter(new ArrayList<>(), getActivity());
        searchAdapter.setListener(searchListener);
        rvMessages.setAdapter(searchAdapter);

        // Hides the soft keyboard when the list is touched; returning false leaves scrolling and
        // item clicks to the RecyclerView.
        rvMessages.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });

        return view;
    }

    /**
     * May be called before onCreateView; the stored listener is then applied when the adapter is
     * created.
     */
    public void setSearchListener(SearchAdapter.OnItemClickedListener searchListener) {
        if (searchAdapter != null) {
            searchAdapter.setListener(searchListener);
        }
        this.searchListener = searchListener;
    }

    /**
     * Must be called after onCreateView, because a non-empty query touches pbSearch.
     */
    public void newQuery(String query) {
        if (TextUtils.isEmpty(query)) {
            if (searchResults != null) {
                searchResults.clear();
            }

            currentQuery = null;

            return;
        }

        pbSearch.setVisibility(View.VISIBLE);

        // Only the first query after a reset hits the database; any later query, even one that
        // does not extend the old text (for example "an" then "bo"), filters the results cached
        // from the first query.
        if (TextUtils.isEmpty(currentQuery)) {
            // start a new search to the DB
            newSearch(query);
        } else {
            // filter the existing results
            filterExisting(query);
        }

        // Set after the search or filter starts, so a callback still pending filters with this
        // newest text.
        currentQuery = query;
    }

    private void newSearch(String query) {
        tempTimer = System.currentTimeMillis();

        Timber.d("DB START");

        // Each callback captures this id; bumping it makes callbacks from an earlier search return
        // without touching state.
        searchId++;
        searchPending = true;
        messageSearchDone = false;
        contactsSearchDone = false;
        chatsSearchDone = false;

        searchChats(query);
        searchContacts(query);
        searchMessages(query);
    }

    private void filterExisting(String query) {
        tempTimer = System.currentTimeMillis();

        Timber.d("FILTER START");

        // A pending database search filters by the latest query when it returns.
        if (searchPending) {
            return;
        }

        // start a check so it treats like it just got done
        messageSearchDone = true;
        contactsSearchDone = true;
        chatsSearchDone = true;

        checkSearchDone(query);
    }

    private void searchChats(final String query) {
        final int id = searchId;
        RecentJsonDB.searchRecent(query, new RecentJsonDB.OnDatabaseFinish() {
            @Override
            public void onAllGetRecent(List<ChatsModel> chatsModels) {
                Timber.d("CHATS DONE: %s", (System.currentTimeMillis() - tempTimer));

                if (id != searchId) {
                    return;
                }

                chatsSearchDone = true;
                chatsResults = chatsModels;

                // Uses the latest typed query when one exists, falling back to the query this
                // search started with if currentQuery was cleared meanwhile.
                checkSearchDone(currentQuery != null ? currentQuery : query);
            }
        });
    }

    private void searchContacts(final String query) {
        final int id = searchId;
        // Only the contacts search gets its query wrapped in % on both sides; chats and messages
        // receive the raw text.
        ContactsJsonDB.searchContactsAsync("%" + query + "%", new ContactsJsonDB.OnGetContacts() {
            @Override
            public void onGetContacts(List<ContactModel> contacts) {
                Timber.d("CONTACTS DONE: %s", (System.currentTimeMillis() - tempTimer));

                if (id != searchId) {
                    return;
                }

                contactsSearchDone = true;
                contactsResults = contacts;

                checkSearchDone(currentQuery != null ? currentQuery : query);
            }
        });
    }

    private void searchMessages(final String query) {
        final int id = searchId;
        MessageJsonDB.searchMessagesAsync(query, new MessageJsonDB.OnDatabaseFinish() {
            @Override
            public void onGetMessages(ArrayList<Message> messages) {
                Timber.d("MESSAGES DONE: %s", (System.currentTimeMillis() - tempTimer));

                if (id != searchId) {
                    return;
                }

                messageSearchDone = true;
                messageResults = messages;

                checkSearchDone(currentQuery != null ? currentQuery : query);
            }
        });
    }

    /**
     * Runs once per completed search or filter. For example, with contacts [A, B] and a roomless
     * chat whose user _id equals B's userFromServer._id, B is removed and the list becomes that
     * chat, A, then the messages.
     */
    private void checkSearchDone(String query) {
        if (messageSearchDone && chatsSearchDone && contactsSearchDone) {
            Timber.d("PARSE START: %s", (System.currentTimeMillis() - tempTimer));

            // clear out all the contacts that have a chat already outstanding
            Iterator<? extends SearchableModel> contactsIterator = contactsResults.iterator();

            while (contactsIterator.hasNext()) {
                // The casts rely on contactsResults holding ContactModel and chatsResults holding
                // ChatsModel, as assigned by the two callbacks.
                ContactModel contact = (ContactModel) contactsIterator.next();

                Iterator<? extends SearchableModel> chatsIterator = chatsResults.iterator();

                while (chatsIterator.hasNext()) {
                    ChatsModel chat = (ChatsModel) chatsIterator.next();

                    // Only one-to-one chats (no room, with a user) can hide a contact, and only
                    // contacts with a server user can be matched.
                    if (chat.room != null || chat.user == null || contact.userFromServer == null) {
                        continue;
                    }

                    if (chat.user._id.equals(contact.userFromServer._id)) {
                        // Removing through the iterator keeps the outer loop valid; break stops
                        // after the first matching chat.
                        contactsIterator.remove();

                        break;
                    }


                }
            }

            // Resetting the flags means a new search needs all three callbacks again, and clearing
            // searchPending lets later queries filter these results.
            messageSearchDone = false;
            chatsSearchDone = false;
            contactsSearchDone = false;
            searchPending = false;

            if (searchResults == null) {
                searchResults = new ArrayList<>();
            } else {
                searchResults.clear();
            }

            if (filteredResults == null) {
                filteredResults = new ArrayList<>();
            } else {
                filteredResults.clear();
            }

            // Order here fixes display order: chats first, then contacts, then messages.
            searchResults.addAll(chatsResults);
            searchResults.addAll(contactsResults);
            searchResults.addAll(messageResults);

            // An empty query shows the whole merged list unfiltered.
            if (query.length() < 1) { // blank query
                if (filteredResults == null) {
                    filteredResults = new ArrayList<>();
                }

                filteredResults.clear();
                filteredResults.addAll(searchResults == null ? new ArrayList<SearchableModel>() : searchResults);

                SearchAdapter searchAdapter = (SearchAdapter) rvMessages.getAdapter();
                searchAdapter.setData(filteredResults);
            } else {
                if (filteredResults == null) {
                    filteredResults = new ArrayList<>();
                }

                if (searchResults == null) {
                    searchResults = new ArrayList<>();
                }

                filteredResults.clear();

                for (SearchableModel model : searchResults) {
                    String searchString = model.getSearchString();

                    // Case-insensitive substring match, so "Ana" keeps a model whose search string
                    // is "ana smith".
                    if (searchString.toLowerCase().contains(query.toLowerCase())) {
                        filteredResults.add(model);
                    }
                }

                Timber.d("PARSE DONE: %s", (System.currentTimeMillis() - tempTimer));

                SearchAdapter searchAdapter = (SearchAdapter) rvMessages.getAdapter();
                searchAdapter.setData(filteredResults);
            }

            // Hidden only after a full merge, so it stays visible while any of the three searches
            // is outstanding.
            pbSearch.setVisibility(View.GONE);
        }
    }
}
