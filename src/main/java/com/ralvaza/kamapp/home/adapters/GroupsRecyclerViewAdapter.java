/*
 * Lists group rooms as rows, each showing the name, the description and a composite avatar drawn
 * by GroupsAvatarManage. setData replaces the held rooms and redraws everything, while addData
 * appends and reports only the inserted range. Row clicks go to an optional listener with the
 * bound RoomModel.
 */
package com.ralvaza.kamapp.home.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.models.RoomModel;
import com.ralvaza.kamapp.utils.GroupsAvatarManage;

import java.util.ArrayList;
import java.util.List;

public class GroupsRecyclerViewAdapter extends RecyclerView.Adapter<GroupsRecyclerViewAdapter.ViewHolder> {

    private OnItemClickedListener onItemClickedListener;
    private List<RoomModel> data;
    private Context context;

    public GroupsRecyclerViewAdapter(List<RoomModel> data, Context context) {
        this.data = data;
        this.context = context;
    }

    public void setListener(OnItemClickedListener onItemClickedListener) {
        this.onItemClickedListener = onItemClickedListener;
    }

    public void setData(List<RoomModel> chats) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        this.data.clear();
        this.data.addAll(chats);
        notifyDataSetChanged();
    }

    /**
     * With 4 rooms held and 2 appended, the insertion is reported at start 4 with count 2.
     */
    public void addData(List<RoomModel> chats) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        int oldSize = this.data.size();
        this.data.addAll(chats);
        notifyItemRangeInserted(oldSize, chats.size());
    }

    @Override
    public GroupsRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_groups, parent, false);
        return new GroupsRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GroupsRecyclerViewAdapter.ViewHolder holder, int position) {
        RoomModel group = data.get(position);
        holder.name.setText(group.name);
        // Sets the normal style explicitly on every bind, so a reused holder never keeps a style
        // from an earlier bind.
        holder.name.setTypeface(null, Typeface.NORMAL);
        holder.desc.setText(group.description);

        // Holders are reused across positions, so the avatar helper is reset before it is filled
        // with this room's data.
        holder.groupAvatarManage.resetViews();
        holder.groupAvatarManage.setGroupsAvatar(group);

        // A new listener is made on each bind and captures the room object, so a click reports the
        // room last bound to this row even after the list shifts.
        holder.parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickedListener != null)
                    onItemClickedListener.onItemClicked(group);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Static, so the holder holds no reference to the adapter. Each holder creates its own avatar
     * helper tied to its avatar container and that view's context.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView desc;
        RelativeLayout parentView;
        GroupsAvatarManage groupAvatarManage;
        RelativeLayout groupAvatarRl;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.nameOfGroup);
            desc = itemView.findViewById(R.id.descOfGroup);
            parentView = itemView.findViewById(R.id.parentView);

            groupAvatarRl = itemView.findViewById(R.id.rlAvatarGroup);
            groupAvatarManage = new GroupsAvatarManage();
            groupAvatarManage.setViews(groupAvatarRl, groupAvatarRl.getContext());

        }
    }

    public interface OnItemClickedListener {
        public void onItemClicked(RoomModel group);
    }

}
