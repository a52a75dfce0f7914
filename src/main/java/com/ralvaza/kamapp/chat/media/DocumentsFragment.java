/*
 * Lists the document messages of one chat room, grouped under sticky date headers, and filters
 * them by a search query. The room's database id comes in through the fragment arguments.
 * onCreateView asks MessageJsonDB for messages of type 5, and the result is kept as documentsList.
 * setAdapterData turns a list into sections through formatData and either builds the adapter with
 * its layout manager or swaps in the new data. search fills activeDocumentsList with the matches
 * and sends it through the same path. Tapping a document opens the local file through a
 * FileProvider URI.
 */
package com.ralvaza.kamapp.chat.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.base.BaseFragment;
import com.ralvaza.kamapp.chat.media.adapters.GroupedDocumentsAdapter;
import com.ralvaza.kamapp.chat.media.adapters.StickyHeaderGridLayoutManager;
import com.ralvaza.kamapp.database.tables.MessageJsonDB;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DocumentsFragment extends BaseFragment {
    private RecyclerView rvDocuments;
    private GroupedDocumentsAdapter documentsAdapter;
    private TextView noDocumentsLabel;
    private String roomDBId;

    /**
     * documentsList is the full set loaded from the database. activeDocumentsList is a separate
     * list reused for search results, so filtering never changes the full set.
     */
    private List<Message> documentsList;
    private List<Message> activeDocumentsList;

    public static DocumentsFragment newInstance(String roomDBId) {
        DocumentsFragment documentsFragment = new DocumentsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ROOM_DB_ID", roomDBId);
        documentsFragment.setArguments(bundle);
        return documentsFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if(bundle != null) {
            roomDBId = bundle.getString("ROOM_DB_ID");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_documents, container, false);

        rvDocuments = view.findViewById(R.id.rvDocuments);
        noDocumentsLabel = view.findViewById(R.id.noDocumentsLabel);

        // The load starts only once the views exist, because the callback writes to rvDocuments
        // and noDocumentsLabel.
        getDocumentMessages();

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Passing the full list here also replaces any search results that were on screen.
        if(documentsList != null)           // Set data if already loaded
            setAdapterData(documentsList);
    }

    private void getDocumentMessages() {
        if(roomDBId == null)
            return;

        // 5 is the document message type
        MessageJsonDB.getMessagesByType(roomDBId, 5, new MessageJsonDB.OnDatabaseFinish() {
            @Override
            public void onGetMessages(ArrayList<Message> messages) {
                // Saved so that later visibility changes and searches can work without reading the
                // database again.
                documentsList = messages;
                setAdapterData(messages);
            }
        });
    }

    private void setAdapterData(List<Message> messages) {
        List<List<Message>> gridItems;

        // With no messages, the label is shown and an existing adapter is emptied. The
        // RecyclerView keeps its adapter.
        if(messages.size() == 0) {
            noDocumentsLabel.setVisibility(View.VISIBLE);

            if(documentsAdapter != null)
                documentsAdapter.setData(new ArrayList<List<Message>>());
        }
        else {
            gridItems = formatData(messages);

            noDocumentsLabel.setVisibility(View.GONE);

            // A new adapter and layout manager are set when none exists or the RecyclerView holds
            // a different adapter. Otherwise, only the sections are replaced.
            if(documentsAdapter == null || rvDocuments.getAdapter() != documentsAdapter) {
                documentsAdapter = new GroupedDocumentsAdapter(gridItems);
                documentsAdapter.setListener(new GroupedDocumentsAdapter.OnDocumentClickListener() {
                    @Override
                    public void onDocumentMessageClick(Message message) {
                        openDocument(getActivity(), message);
                    }
                });

                StickyHeaderGridLayoutManager manager = new StickyHeaderGridLayoutManager(1);
                rvDocuments.setLayoutManager(manager);
                rvDocuments.setAdapter(documentsAdapter);
            }
            else {
                documentsAdapter.setData(gridItems);
            }
        }
    }

    /**
     * Opens the document where the chat keeps it, the documents folder under its file name, e.g.
     * ".../Documents/report.pdf", as a content URI that the viewing app is allowed to read.
     */
    public static void openDocument(Context context, Message message) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Only the last path segment of the stored file name is used. String.valueOf turns a null
        // name into the text "null" rather than throwing.
        File file = new File(Utils.getDocumentsFolderPath(), new File(String.valueOf(message.file.file.name)).getName());
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        // The wildcard MIME type lets the system offer any app that can view files.
        intent.setDataAndType(uri,"*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Builds one list per section: months of the current year first, then earlier years, each in
     * descending order. For example, in March of the current year, messages from March, January,
     * last December and two years ago fall under keys 15, 0, the previous year and the year before
     * it. The resulting order is 15, 0, then the two years, newest first.
     */
    private List<List<Message>> formatData(List<Message> messages) {
        List<List<Message>> items = new ArrayList<List<Message>>();

        // Calendar.MONTH values are 0–11, so key 15 sorts ahead of every real month in this
        // reversed map.
        Map<Integer, List<Message>> monthItems = new TreeMap<Integer, List<Message>>(Collections.<Integer>reverseOrder());
        Map<Integer, List<Message>> yearItems = new TreeMap<Integer, List<Message>>(Collections.<Integer>reverseOrder());

        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        int month = today.get(Calendar.MONTH);
        int year = today.get(Calendar.YEAR);

        for(Message message: messages) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(message.created);

            int itemMonth = calendar.get(Calendar.MONTH);
            int itemYear = calendar.get(Calendar.YEAR);

            // The year is compared first, so a message from this same month in an earlier year
            // goes under its year, not under 15.
            if(itemYear != year) {
                if(!yearItems.containsKey(itemYear))
                    yearItems.put(itemYear, new ArrayList<Message>());

                // sectionHeader records on each message which section it belongs to, using the
                // same key.
                message.sectionHeader = itemYear;
                yearItems.get(itemYear).add(message);
            }
            else {
                // Section 15 groups the current month
                if(itemMonth == month) {
                    if(!monthItems.containsKey(15))
                        monthItems.put(15, new ArrayList<Message>());

                    message.sectionHeader = 15;
                    monthItems.get(15).add(message);
                }
                else {
                    if(!monthItems.containsKey(itemMonth))
                        monthItems.put(itemMonth, new ArrayList<Message>());

                    message.sectionHeader = itemMonth;
                    monthItems.get(itemMonth).add(message);
                }
            }
        }

        // Month sections are added before year sections, so the current year always comes first.
        for(Integer key: monthItems.keySet()) {
            items.add(monthItems.get(key));
        }

        for(Integer key: yearItems.keySet()) {
            items.add(yearItems.get(key));
        }

        return items;
    }

    public void search(String query) {
        // Searches are ignored unless this fragment is the active page of a MediaActivity.
        if(getActivity() == null || !(getActivity() instanceof MediaActivity) || !((MediaActivity) getActivity()).isFragmentActive(this))
            return;

        // An empty query shows the full set again, copied into activeDocumentsList.
        if(query.length() < 1) {
            if(activeDocumentsList == null)
                activeDocumentsList = new ArrayList<Message>();

            activeDocumentsList.clear();
            activeDocumentsList.addAll(documentsList == null ? new ArrayList<Message>() : documentsList);

            setAdapterData(activeDocumentsList);
        }
        else {
            if(activeDocumentsList == null)
                activeDocumentsList = new ArrayList<Message>();

            if(documentsList == null)
                documentsList = new ArrayList<Message>();

            activeDocumentsList.clear();

            for(Message message: documentsList) {
                // Matching ignores case and checks the decrypted message text first, then the
                // attached file's name.
                if(message.getDecryptedMessage().toLowerCase().contains(query.toLowerCase()))
                    activeDocumentsList.add(message);
                else if(message.file != null && message.file.file.name.toLowerCase().contains(query.toLowerCase()))
                    activeDocumentsList.add(message);
            }

            setAdapterData(activeDocumentsList);
        }
    }
}
