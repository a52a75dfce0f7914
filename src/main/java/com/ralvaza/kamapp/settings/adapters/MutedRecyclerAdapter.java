/*
 * Shows muted users, rooms and groups together in one RecyclerView, using the same row layout as
 * the blocked list. Items are held as plain Objects and sorted by type only at bind time, where
 * each type supplies its own name, description, image URL and default drawable. The list is
 * changed through setData, addData, clearData and removeItem, each of which notifies the
 * RecyclerView. A tap or long press is passed on with the raw item.
 */
package com.ralvaza.kamapp.settings.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.models.GroupModel;
import com.ralvaza.kamapp.models.RoomModel;
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;

import java.util.ArrayList;
import java.util.List;

public class MutedRecyclerAdapter extends RecyclerView.Adapter<MutedRecyclerAdapter.ViewHolder> {

    /**
     * Holds UserModel, RoomModel and GroupModel items side by side. getData returns this live
     * list, and clearData, removeItem and getItemCount need it to be non-null.
     */
    private List<Object> data;
    private Context context;
    private OnItemClickedListener onItemClickedListener;

    public MutedRecyclerAdapter(List<Object> data, Context context) {
        this.data = data;
        this.context = context;
    }

    public void setListener(OnItemClickedListener onItemClickedListener) {
        this.onItemClickedListener = onItemClickedListener;
    }

    /**
     * Refills the same list object and rebinds all rows. A null argument makes addAll throw.
     */
    public void setData(List<Object> data) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void addData(List<Object> data) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        // The insert notice starts at the old size. With 4 items and 2 added, positions 4 and 5
        // are announced.
        int sizeOfList = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(sizeOfList, data.size());
    }

    public void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    public void removeItem(Object item) {
        // List.remove(Object) drops the first equal element or nothing at all, and every row is
        // rebound either way.
        data.remove(item);
        notifyDataSetChanged();
    }

    public List<Object> getData() {
        return data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_blocked_muted, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Object item = data.get(position);
        // An item that is none of the three models keeps these defaults, with the contact drawable
        // as its default picture.
        String name = "", desc = "", imageUrl = "";
        int placeHolder = R.drawable.ic_avatar_contact;
        // Only users can opt out of showing a picture. Rooms and groups always load theirs.
        boolean isUser = item instanceof UserModel;

        if (item instanceof UserModel) {
            UserModel user = (UserModel) item;
            name = user.name;
            desc = user.description;
            imageUrl = Utils.getAvatarUrl(user);
        } else if (item instanceof RoomModel) {
            RoomModel room = (RoomModel) item;
            name = room.name;
            desc = room.description;
            imageUrl = Utils.getRoomUrl(room);
            placeHolder = R.drawable.ic_avatar_group;
        } else if (item instanceof GroupModel) {
            GroupModel group = (GroupModel) item;
            name = group.name;
            desc = group.description;
            imageUrl = Utils.getGroupUrl(group);
            placeHolder = R.drawable.ic_avatar_group;
        }

        holder.name.setText(name);
        holder.desc.setText(desc);
        // Clearing the drawable and showing the progress bar before the load keeps a recycled row
        // from showing the last item's image.
        if (!isUser || ((UserModel)item).shouldShowProfilePicture()) {
            holder.progressForAvatar.setVisibility(View.VISIBLE);
            holder.avatar.setImageDrawable(null);
            UtilsImage.setImage(imageUrl, holder.avatar, true,
                    holder.progressForAvatar, null, placeHolder);

        } else {
            // Reached only for a user whose picture is hidden, so the contact drawable is set
            // directly.
            holder.avatar.setImageResource(R.drawable.ic_avatar_contact);
        }

        // Set again on each bind to capture the item now at this position. Taps are dropped while
        // no listener is set.
        holder.parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickedListener != null) {
                    onItemClickedListener.onItemClicked(item);
                }
            }
        });

        holder.parentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onItemClickedListener != null) {
                    onItemClickedListener.onItemLongClicked(item);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView name, desc;
        ProgressBar progressForAvatar;
        ImageView avatar;
        RelativeLayout parentView;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.nameOfUser);
            desc = itemView.findViewById(R.id.descOfUser);
            progressForAvatar = itemView.findViewById(R.id.avatarProgressBar);
            avatar = itemView.findViewById(R.id.avatar);
            parentView = itemView.findViewById(R.id.parentView);
        }

    }

    /**
     * Both callbacks get the item as an Object, so the receiver must check its type.
     */
    public interface OnItemClickedListener {

        void onItemClicked(Object item);

        void onItemLongClicked(Object item);

    }
}
