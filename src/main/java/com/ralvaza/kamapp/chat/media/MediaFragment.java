/*
 * Lists one chat room's media messages in a three-column grid with sticky headers, grouped by
 * date. newInstance packs the room id, user and room into arguments that onCreate reads back.
 * onCreateView finds the views and requests the room's media messages from MessageJsonDB. The
 * callback keeps the flat list and passes it to setAdapterData, which uses formatData to drop
 * messages without a file on disk and split the rest into month and year sections, then builds
 * GroupedMediaAdapter or gives it the new sections. onResume regroups the kept list, and a tap
 * opens MediaPreviewActivity at that message.
 */
package com.ralvaza.kamapp.chat.media;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.base.BaseFragment;
import com.ralvaza.kamapp.chat.media.adapters.GroupedMediaAdapter;
import com.ralvaza.kamapp.chat.media.adapters.PauseOnFlingRecycleScrollListener;
import com.ralvaza.kamapp.chat.media.adapters.StickyHeaderGridLayoutManager;
import com.ralvaza.kamapp.database.tables.MessageJsonDB;
import com.ralvaza.kamapp.gallery.MediaPreviewActivity;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.models.RoomModel;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class MediaFragment extends BaseFragment {
    private RecyclerView rvMedia;
    private TextView noMediaLabel;
    private UserModel userModel;
    private String roomDBId;
    private RoomModel roomModel;

    private GroupedMediaAdapter mediaAdapter;
    /**
     * Flat list from the last load; formatData removes entries from it in place, so it keeps only
     * messages whose files existed at the last grouping.
     */
    private List<Message> mediaList;

    public static MediaFragment newInstance(UserModel user, RoomModel room, String roomDBId) {
        MediaFragment fragment = new MediaFragment();
        Bundle args = new Bundle();
        // The id is stored with putSerializable and read in onCreate with getString, which returns
        // it because the stored value is a String.
        args.putSerializable("ROOM_DB_ID", roomDBId);
        args.putParcelable("USER", user);
        args.putParcelable("ROOM", room);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments all three fields stay null, and getMediaMessages then returns without
        // loading anything.
        if (args != null) {
            roomDBId = args.getString("ROOM_DB_ID");
            userModel = args.getParcelable("USER");
            roomModel = args.getParcelable("ROOM");
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media, container, false);
        noMediaLabel = view.findViewById(R.id.noMediaLabel);
        rvMedia = (RecyclerView) view.findViewById(R.id.rvMedia);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            prepareTransitions();
        scrollToPosition();

        getMediaMessages();
        return view;
    }

    private void getMediaMessages() {
        if (roomDBId == null)
            return;
        MessageJsonDB.getMediaMessages(roomDBId, new MessageJsonDB.OnDatabaseFinish() {
            @Override
            public void onGetMessages(ArrayList<Message> messages) {
                mediaList = messages;
                setAdapterData(messages);
            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null until the first load arrives. Regrouping runs formatData again, which rechecks
        // every file on disk, so media deleted while the fragment was paused leave the grid.
        if (mediaList != null) {
            setAdapterData(mediaList);
            scrollToPosition();
        }
    }

    private void setAdapterData(List<Message> messages) {
        List<List<Message>> mediaList = formatData(messages);
        // An empty result still goes to an existing adapter so sections from an earlier load
        // disappear; with no adapter yet only the empty-state label shows.
        if (mediaList.size() == 0) {
            noMediaLabel.setVisibility(View.VISIBLE);
            if (mediaAdapter != null)
                mediaAdapter.setData(mediaList);
            return;
        } else {
            noMediaLabel.setVisibility(View.GONE);
        }
        this.mediaList = messages;
        // The layout manager and scroll listener are attached only when the current RecyclerView
        // has no adapter yet, so later updates don't stack further listeners.
        if (mediaAdapter == null || rvMedia.getAdapter() == null) {
            mediaAdapter = new GroupedMediaAdapter(mediaList);
            mediaAdapter.setListener(new GroupedMediaAdapter.OnMediaClickListener() {
                @Override
                public void onMediaMessageClick(int currentPosition, Message message,
                                                ImageView view) {
                    MediaPreviewActivity.currentPosition = currentPosition;
                    MediaPreviewActivity.startFromDetails(getActivity(), null, userModel, roomModel, message, currentPosition);
                }
            });
            StickyHeaderGridLayoutManager layoutManager = new StickyHeaderGridLayoutManager(3);
            rvMedia.setLayoutManager(layoutManager);

            // The listener gets this fragment's Glide request manager so image loading can react
            // to flings.
            rvMedia.addOnScrollListener(new PauseOnFlingRecycleScrollListener(Glide.with(this)));

            rvMedia.setAdapter(mediaAdapter);
        } else
            mediaAdapter.setData(mediaList);

    }

    /**
     * Two passes over the given list: first it removes, from that list itself, messages without
     * file data or whose file is missing from the folder picked by MIME type (image, video,
     * otherwise audio); then it groups the rest, writing each message's section key into
     * sectionHeader, which the adapter reads to title the section.
     */
    private List<List<Message>> formatData(List<Message> mediaList) {
        Iterator<Message> iterator = mediaList.iterator();
        while (iterator.hasNext()) {
            Message message = iterator.next();
            if (message.file == null || message.file.file == null) {
                iterator.remove();
                continue;
            }
            File testFile;
            if (Utils.isMimeTypeImage(message.file.file.mimeType))
                testFile = new File(Utils.getImageFolderPath() + "/" + message.file.file.name);
            else if (Utils.isMimeTypeVideo(message.file.file.mimeType))
                testFile = new File(Utils.getVideoFolderPath() + "/" + message.file.file.name);
            else
                testFile = new File(Utils.getAudioFolderPath() + "/" + message.file.file.name);
            if (!testFile.exists()) {
                iterator.remove();
            }
        }

        List<List<Message>> dateRangeList = new ArrayList<>();
        // Both maps sort keys in descending order, so the recent key 15 comes first and months run
        // newest first.
        TreeMap<Integer, List<Message>> months = new TreeMap<>(Collections.reverseOrder());
        TreeMap<Integer, List<Message>> years = new TreeMap<>(Collections.reverseOrder());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        int currentMonth = cal.get(Calendar.MONTH);
        int currentYear = cal.get(Calendar.YEAR);
        for (Message message : mediaList) {
            Calendar messageCal = Calendar.getInstance();
            messageCal.setTimeInMillis(message.created);
            int month = messageCal.get(Calendar.MONTH);
            int year = messageCal.get(Calendar.YEAR);
            // The year is checked first, so the month tests below only apply within the current
            // year; the same month of an earlier year goes to that year's section.
            if (year != currentYear) {
                if (!years.containsKey(year))
                    years.put(year, new ArrayList<Message>());
                message.sectionHeader = year;
                years.get(year).add(message);
                continue;
            }
            // 15 is the section key for the current month ("recent")
            if (month == currentMonth) {
                if (!months.containsKey(15))
                    months.put(15, new ArrayList<Message>());
                message.sectionHeader = 15;
                months.get(15).add(message);
                continue;
            }

            // Other current-year months keep the 0-based Calendar.MONTH value as key. For example,
            // keys 15, 4 and 1 come out in that order.
            if (!months.containsKey(month))
                months.put(month, new ArrayList<Message>());
            message.sectionHeader = month;
            months.get(month).add(message);
        }

        // Month sections are added before year sections, so past years follow this year's months,
        // newest year first. A section is created only when a message is added to it, so none is
        // empty.
        List<Message> mediaByDate = null;
        for (Integer month : months.keySet()) {
            mediaByDate = months.get(month);
            dateRangeList.add(mediaByDate);
        }
        for (Integer year : years.keySet()) {
            mediaByDate = years.get(year);
            dateRangeList.add(mediaByDate);
        }
        return dateRangeList;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void prepareTransitions() {
    }

    private void scrollToPosition() {
    }

}
