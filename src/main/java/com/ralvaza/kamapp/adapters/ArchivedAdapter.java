package com.ralvaza.kamapp.adapters;

import android.content.Context;

import com.ralvaza.kamapp.home.adapters.RecentRecyclerViewAdapter;
import com.ralvaza.kamapp.models.ChatsModel;

import java.util.List;

/**
 * The archived chats list: the recent chats list's rows and selection, redrawn on every change.
 */
public class ArchivedAdapter extends RecentRecyclerViewAdapter {

    public interface OnItemClickedListener extends RecentRecyclerViewAdapter.OnItemClickedListener {
    }

    public ArchivedAdapter(List<ChatsModel> data, Context context) {
        super(data, context);
    }

    public void setData(List<ChatsModel> data) {
        setData(data, true);
    }

    public void checkSelected(List<ChatsModel> selectedChats) {
        checkSelected(selectedChats, true);
    }
}
