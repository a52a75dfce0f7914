/*
 * Shows the link messages of one chat room as date-grouped sections and filters them by a search
 * query. The room id comes in through the fragment arguments. onCreateView asks MessageJsonDB for
 * messages of the link type, and the callback stores the full result in linkList before passing it
 * to setAdapterData. setAdapterData groups messages via formatData, builds the adapter and layout
 * manager on the first non-empty load, and after that only swaps the data. search, called by
 * MediaActivity, fills activeLinkList from linkList and sends it through the same setAdapterData
 * path.
 */
package com.ralvaza.kamapp.chat.media;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.base.BaseFragment;
import com.ralvaza.kamapp.chat.media.adapters.GroupedLinksAdapter;
import com.ralvaza.kamapp.chat.media.adapters.StickyHeaderGridLayoutManager;
import com.ralvaza.kamapp.database.tables.MessageJsonDB;
import com.ralvaza.kamapp.models.Message;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class LinksFragment extends BaseFragment {

    private RecyclerView rvLinks;
    private GroupedLinksAdapter linksAdapter;
    private TextView noLinksLabel;
    /**
     * Full result of the last database load. It stays null until the callback runs, and search
     * filters from it.
     */
    private List<Message> linkList;
    /**
     * Filtered subset shown while searching; the same list is cleared and refilled on every query
     * rather than replaced.
     */
    private List<Message> activeLinkList;
    private String roomDBId;

    /**
     * Stores the room id under the ROOM_DB_ID key that onCreate reads back; a null id makes
     * getLinkMessages skip the query.
     */
    public static LinksFragment newInstance(String roomDBId) {
        LinksFragment linksFragment = new LinksFragment();
        Bundle args = new Bundle();
        args.putSerializable("ROOM_DB_ID", roomDBId);
        linksFragment.setArguments(args);
        return linksFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            roomDBId = args.getString("ROOM_DB_ID");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_links, container, false);
        rvLinks = rootView.findViewById(R.id.rvLinks);
        noLinksLabel = rootView.findViewById(R.id.noLinksLabel);
        // A new view needs its own adapter and layout manager.
        linksAdapter = null;

        // The load is asynchronous, so the list appears only when the database callback calls
        // setAdapterData.
        getLinkMessages();
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isFragmentVisible_) {
        super.setUserVisibleHint(isFragmentVisible_);
        // Once the first load has finished, each visibility change redraws the full list rather
        // than the filtered one, so an earlier search result is replaced.
        if (this.linkList != null) {
            setAdapterData(linkList);
        }
    }

    private void getLinkMessages() {

        // Without a room id nothing is loaded, linkList stays null and the no-links label is left
        // as the layout sets it.
        if (roomDBId == null) {
            return;
        }

        // 9 is the link message type
        MessageJsonDB.getMessagesByType(roomDBId, 9,
                new MessageJsonDB.OnDatabaseFinish() {
                    @Override
                    public void onGetMessages(ArrayList<Message> links) {
                        // Keeps the unfiltered result so that search and setUserVisibleHint can
                        // rebuild the view from it.
                        linkList = links;
                        setAdapterData(links);
                    }
                });
    }

    /**
     * set Adapter data
     *
     * @param linkList the entire list of links
     */
    private void setAdapterData(List<Message> linkList) {

        // An empty list shows the label and empties any existing adapter; no adapter is created
        // for an empty first load, so the RecyclerView has none until data arrives.
        if (linkList.size() == 0) {
            noLinksLabel.setVisibility(View.VISIBLE);
            if (linksAdapter != null) {
                linksAdapter.setData(new ArrayList<>());
            }
        } else {

            List<List<Message>> linksYearSections = formatData(linkList);

            noLinksLabel.setVisibility(View.GONE);
            // The first non-empty load builds the adapter with its click listener and sets the
            // layout manager; later loads only pass new sections to the same adapter.
            if (linksAdapter == null) {
                linksAdapter = new GroupedLinksAdapter(linksYearSections);
                linksAdapter.setListener(new GroupedLinksAdapter.OnLinkClickListener() {
                    @Override
                    public void onLinkMessageClick(Message message) {
                        // A link without parsed link data has no url to open, so the click is
                        // ignored.
                        if (message.attributes.linkData == null) {
                            return;
                        }
                        // ACTION_VIEW lets the system choose an app that can handle the parsed
                        // url.
                        Intent openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(message.attributes.linkData.url));
                        try {
                            startActivity(openUrl);
                        } catch (ActivityNotFoundException e) {
                            // No app can open this url.
                        }
                    }
                });
                StickyHeaderGridLayoutManager layoutManager = new StickyHeaderGridLayoutManager(1);
                rvLinks.setLayoutManager(layoutManager);
                rvLinks.setAdapter(linksAdapter);
            } else {
                linksAdapter.setData(linksYearSections);
            }
        }
    }

    /**
     * group data by months and years
     *
     * @param linkList list of messages (links)
     * @return linksYearSections
     */
    private List<List<Message>> formatData(List<Message> linkList) {

        TreeMap<Integer, List<Message>> linkMonthsTreeMap;
        TreeMap<Integer, List<Message>> linkYearsTreeMap;
        List<List<Message>> linksYearSections = new ArrayList<>();

        // Reverse order puts the largest key first: month keys descend from 15 down to 0, and year
        // keys from the latest year down.
        linkMonthsTreeMap = new TreeMap<>(Collections.reverseOrder());
        linkYearsTreeMap = new TreeMap<>(Collections.reverseOrder());

        // The current month and year decide which of the three buckets each message goes into.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentYear = calendar.get(Calendar.YEAR);

        for (Message link : linkList) {

            Calendar linkCalendar = Calendar.getInstance();
            linkCalendar.setTimeInMillis(link.created);

            int linkMonth = linkCalendar.get(Calendar.MONTH);
            int linkYear = linkCalendar.get(Calendar.YEAR);

            // A message from any other year is grouped only by its year, whatever its month. For
            // example, a message from the previous year lands under that year's key, not under a
            // month.
            if (linkYear != currentYear) {
                if (!linkYearsTreeMap.containsKey(linkYear)) {
                    linkYearsTreeMap.put(linkYear, new ArrayList<>());
                }
                // sectionHeader stores the bucket key on the message itself, so each call
                // overwrites this field on every message in the list.
                link.sectionHeader = linkYear;
                List<Message> yearLinks = linkYearsTreeMap.get(linkYear);
                yearLinks.add(link);
            } else if (linkMonth == currentMonth) {
                // 15 is the section key of the current month, sorted above all other months
                if (!linkMonthsTreeMap.containsKey(15)) {
                    linkMonthsTreeMap.put(15, new ArrayList<>());
                }
                link.sectionHeader = 15;
                List<Message> monthLinks = linkMonthsTreeMap.get(15);
                monthLinks.add(link);
            } else {
                // Calendar.MONTH is zero-based. With the current month at 4, a message from this
                // February gets key 1, and the sections come out as 15, 3, 2, 1, 0 and then the
                // years.
                if (!linkMonthsTreeMap.containsKey(linkMonth)) {
                    linkMonthsTreeMap.put(linkMonth, new ArrayList<>());
                }
                link.sectionHeader = linkMonth;
                List<Message> monthLinks = linkMonthsTreeMap.get(linkMonth);
                monthLinks.add(link);
            }

        }

        // Month sections of the current year come first, followed by the year sections; each inner
        // list keeps the order of linkList.
        for (int month : linkMonthsTreeMap.keySet()) {
            linksYearSections.add(linkMonthsTreeMap.get(month));
        }

        for (int year : linkYearsTreeMap.keySet()) {
            linksYearSections.add(linkYearsTreeMap.get(year));
        }

        return linksYearSections;
    }

    /**
     * used to filter links
     *
     * @param query search query
     */
    public void search(String query) {

        // A query is ignored unless this fragment is the pager's current page in MediaActivity, so
        // typing on another tab leaves this list unchanged.
        if (getActivity() == null || !(getActivity() instanceof MediaActivity) ||
                !((MediaActivity) getActivity()).isFragmentActive(this)) {
            return;
        }

        // An empty query restores the full list by copying linkList into activeLinkList, or shows
        // an empty list if nothing has loaded yet.
        if (query.length() < 1) {
            if (activeLinkList == null) {
                activeLinkList = new ArrayList<>();
            }
            activeLinkList.clear();
            activeLinkList.addAll(linkList == null ? new ArrayList<>() : linkList);
            setAdapterData(activeLinkList);
        } else {
            if (activeLinkList == null) {
                activeLinkList = new ArrayList<>();
            }

            // Before the first load finishes, linkList is set to an empty list here; the database
            // callback replaces it later.
            if (linkList == null) {
                linkList = new ArrayList<>();
            }
            activeLinkList.clear();
            for (Message link : linkList) {
                // Matching is a case-insensitive substring test, first on the decrypted text and
                // then on the host, site name, title and url of the link data; each message is
                // added at most once.
                if (link.getDecryptedMessage().toLowerCase().contains(query.toLowerCase())) {
                    activeLinkList.add(link);
                } else if (link.attributes.linkData != null) {
                    if (link.attributes.linkData.host.toLowerCase().contains(query.toLowerCase()) ||
                            link.attributes.linkData.siteName.toLowerCase().contains(query.toLowerCase()) ||
                            link.attributes.linkData.title.toLowerCase().contains(query.toLowerCase()) ||
                            link.attributes.linkData.url.toLowerCase().contains(query.toLowerCase())) {
                        activeLinkList.add(link);
                    }

                }
            }
            setAdapterData(activeLinkList);
        }
    }
}
