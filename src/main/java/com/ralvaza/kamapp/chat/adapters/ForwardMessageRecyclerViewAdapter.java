/*
 * Lists chats, each tied to a user or a room, as choices for forwarding a message. Each tap flips
 * the chat's isSelected flag and reports the chat to an optional listener. The flag lives on the
 * model, so the badge and background match it again on every rebind. For chatType 1 the shown name
 * comes from the contacts list by phone number and is written back into the model. Avatars load
 * through UtilsImage with a per-row spinner.
 */
package com.ralvaza.kamapp.chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.models.ChatsModel;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;

import java.util.ArrayList;
import java.util.List;

public class ForwardMessageRecyclerViewAdapter extends RecyclerView.Adapter<ForwardMessageRecyclerViewAdapter.ViewHolder> {

    private Context context;

    /**
     * The same list object the caller passed in. setData and addData change it in place, so the
     * caller's list changes too.
     */
    private List<ChatsModel> data;

    private OnItemClickedListener onItemClickedListener;

    public ForwardMessageRecyclerViewAdapter(List<ChatsModel> data, Context context) {

        this.data = data;

        this.context = context;
    }

    public void setListener(OnItemClickedListener onItemClickedListener) {
        this.onItemClickedListener = onItemClickedListener;
    }

    /**
     * Replaces the current items with the given list.
     */
    public void setData(List<ChatsModel> newData) {
        // Creates a list only when the constructor was given null. Otherwise the existing list is
        // emptied and refilled.
        if (data == null) data = new ArrayList<>();

        data.clear();
        data.addAll(newData);

        notifyDataSetChanged();
    }

    public void addData(List<ChatsModel> newData) {

        if (data == null) data = new ArrayList<>();

        // The old size is the index of the first new row. For example, 5 items plus 3 new ones
        // give notifyItemRangeInserted(5, 3).
        int oldSize = data.size();
        data.addAll(newData);
        notifyItemRangeInserted(oldSize, newData.size());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_forward_chat, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

        final ChatsModel model = this.data.get(position);

        // Recomputed on every bind: the contact's name if the number is in the contacts list, else
        // the raw phone number.
        if (model.chatType == 1 && model.user != null) {

            ContactModel cm = ContactsSingleton.getInstance().getContactWithFormattedNumber(model.user.phoneNumber);

            if (cm != null) {
                model.user.displayName = cm.displayName;
            } else {
                model.user.displayName = model.user.phoneNumber;
            }
        }

        // A user takes priority over a room when both are set.
        if (model.user != null) {
            holder.name.setText(model.user.displayName);
            holder.desc.setText(model.user.description);
        } else if (model.room != null) {
            holder.name.setText(model.room.name);
            holder.desc.setText(model.room.description);
        }

        // Clears the old image and shows the spinner first, so a recycled row does not keep the
        // previous chat's avatar while the new one loads.
        holder.progressForAvatar.setVisibility(View.VISIBLE);
        holder.avatar.setImageDrawable(null);
        if (model.chatType == 1) {
            String avatarUrl = Utils.getAvatarUrl(model.user.avatar);

            // When the user's picture should not be shown, the spinner is hidden and a generic
            // contact icon is used instead.
            if (model.user.shouldShowProfilePicture()) {

                UtilsImage.setImage(avatarUrl,
                        holder.avatar,
                        true,
                        holder.progressForAvatar,
                        null,
                        Utils.getDefaultAvatar(model.chatType));
            } else {
                holder.progressForAvatar.setVisibility(View.GONE);
                holder.avatar.setImageResource(R.drawable.ic_avatar_contact);
            }
        } else if (model.chatType == 3) {

            UtilsImage.setImage(Utils.getRoomUrl(model.room.avatar),
                    holder.avatar,
                    true,
                    holder.progressForAvatar,
                    null,
                    Utils.getDefaultAvatar(model.chatType));
        }


        // Set on every bind from the model, so a recycled row shows this chat's selection state
        // rather than the last one it held.
        holder.addedBadge.setVisibility(model.isSelected ? View.VISIBLE : View.GONE);

        holder.itemView.setBackgroundColor(
                model.isSelected ? holder.itemView.getResources().getColor(R.color.light_light_gray)
                        : holder.itemView.getResources().getColor(R.color.white));

        // The listener runs before the flag flips, so it sees the selection state from before the
        // tap.
        holder.parentView.setOnClickListener(view -> {

            if (onItemClickedListener != null)
                onItemClickedListener.onItemClicked(model);

            model.isSelected = !model.isSelected;

            holder.addedBadge.setVisibility(model.isSelected ? View.VISIBLE : View.GONE);

            holder.itemView.setBackgroundColor(
                    model.isSelected ? holder.itemView.getResources().getColor(R.color.light_light_gray)
                            : holder.itemView.getResources().getColor(R.color.white));
        });

    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }


    /**
     * Holds the row's views, looked up once by id when the row is inflated.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView desc;
        ProgressBar progressForAvatar;
        ImageView avatar;
        RelativeLayout parentView;
        ImageView addedBadge;

        ViewHolder(View inflate) {
            super(inflate);

            this.name = inflate.findViewById(R.id.nameOfUser);
            this.desc = inflate.findViewById(R.id.descOfUser);
            this.progressForAvatar = inflate.findViewById(R.id.avatarProgressBar);
            this.avatar = inflate.findViewById(R.id.avatar);
            this.parentView = inflate.findViewById(R.id.parentView);
            this.addedBadge = inflate.findViewById(R.id.addedBadge);
        }
    }

    /**
     * Receives the tapped chat on every tap, whether the tap selects or deselects it.
     */
    public interface OnItemClickedListener {
        void onItemClicked(ChatsModel model);
    }
}
