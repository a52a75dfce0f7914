/*
 * Shows a list of users in a RecyclerView, each row with name, description and avatar, and passes
 * taps on a row to one OnItemClickedListener. The owner changes the backing list through setData,
 * addData, clearData and removeItem, and each of them notifies the RecyclerView so that rows are
 * rebound. onCreateViewHolder inflates item_blocked_muted, ViewHolder caches its views, and
 * onBindViewHolder fills them from the user at that position.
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
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;

import java.util.ArrayList;
import java.util.List;

public class BlockedRecyclerAdapter extends RecyclerView.Adapter<BlockedRecyclerAdapter.ViewHolder> {

    /**
     * Backing list shared with the RecyclerView. getData returns this same list, so outside
     * changes need a notify call afterwards. clearData, removeItem and getItemCount need it to be
     * non-null.
     */
    private List<UserModel> data;
    private Context context;
    private OnItemClickedListener onItemClickedListener;

    public BlockedRecyclerAdapter(List<UserModel> data, Context context) {
        this.data = data;
        this.context = context;
    }

    public void setListener(OnItemClickedListener onItemClickedListener) {
        this.onItemClickedListener = onItemClickedListener;
    }

    /**
     * Refills the same list object instead of swapping the reference, then rebinds every row. A
     * null argument makes addAll throw.
     */
    public void setData(List<UserModel> data) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void addData(List<UserModel> data) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        // The old size is the first new position. With 5 rows and 3 new users, positions 5 to 7
        // are announced as inserted, so only those rows are bound.
        int sizeOfList = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(sizeOfList, data.size());
    }

    public void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    public void removeItem(UserModel user) {
        // Drops the first element equal to user, or nothing if none matches. Every row is rebound
        // either way.
        data.remove(user);
        notifyDataSetChanged();
    }

    public List<UserModel> getData() {
        return data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_blocked_muted, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final UserModel user = data.get(position);

        holder.name.setText(user.name);
        holder.desc.setText(user.description);
        // The progress bar is shown and the old drawable cleared before the load starts, so a
        // recycled row does not show the previous user's picture meanwhile.
        if (user.shouldShowProfilePicture()) {
            holder.progressForAvatar.setVisibility(View.VISIBLE);
            holder.avatar.setImageDrawable(null);
            UtilsImage.setImage(Utils.getAvatarUrl(user), holder.avatar, true,
                    holder.progressForAvatar, null, R.drawable.ic_avatar_contact);
        } else {
            // Users whose picture is hidden get the contact drawable at once, with no load.
            holder.avatar.setImageResource(R.drawable.ic_avatar_contact);
        }

        // Set again on every bind so the listener captures the user now at this position. While no
        // listener is set, taps do nothing.
        holder.parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickedListener != null) {
                    onItemClickedListener.onItemClicked(user);
                }
            }
        });

        holder.parentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onItemClickedListener != null) {
                    onItemClickedListener.onItemLongClicked(user);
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

        /**
         * Finds each view once by id. The layout must supply parentView as a RelativeLayout, or
         * this assignment fails with a cast error.
         */
        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.nameOfUser);
            desc = itemView.findViewById(R.id.descOfUser);
            progressForAvatar = itemView.findViewById(R.id.avatarProgressBar);
            avatar = itemView.findViewById(R.id.avatar);
            parentView = itemView.findViewById(R.id.parentView);
        }

    }

    public interface OnItemClickedListener {

        void onItemClicked(UserModel user);

        void onItemLongClicked(UserModel user);

    }
}
