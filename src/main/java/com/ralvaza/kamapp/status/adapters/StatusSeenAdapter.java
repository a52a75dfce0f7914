/*
 * Lists the viewers of a status, each row with a name, an avatar and a formatted time. The name
 * comes from the contact attached to the StatusSeen, which is looked up through ContactsSingleton
 * by userID and cached on the model. Viewers with no known contact show their phone number and the
 * default avatar. setData replaces all rows, while updateOrAddItem changes one row at a time.
 */
package com.ralvaza.kamapp.status.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.status.models.StatusSeen;
import com.ralvaza.kamapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class StatusSeenAdapter extends RecyclerView.Adapter<StatusSeenAdapter.ViewHolder> {

    private Context context;
    private List<StatusSeen> data;

    /**
     * The list is kept by reference; setData later clears and refills this same list.
     */
    public StatusSeenAdapter(List<StatusSeen> data, Context context) {
        this.data = data;
        this.context = context;
    }

    /**
     * A null argument is ignored and the current rows stay.
     */
    public void setData(List<StatusSeen> data) {
        if (data == null) {
            return;
        }
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Found and replaced by StatusSeen.equals. Only that single position is redrawn; a new viewer
     * is appended as an inserted row.
     */
    public void updateOrAddItem(StatusSeen statusSeen) {
        if (statusSeen == null) {
            return;
        }
        if (!this.data.contains(statusSeen)) {
            this.data.add(statusSeen);
            // The new element is last, so its index is size - 1.
            notifyItemInserted(this.data.size() - 1);
            return;
        }
        int position = this.data.indexOf(statusSeen);
        if (position != -1) {
            this.data.set(this.data.indexOf(statusSeen), statusSeen);
            notifyItemChanged(position);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_my_status_seen, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.statusSeenModel = data.get(position);
        String avatarUrl = null;
        if (holder.statusSeenModel.contactModel == null) {
            // Caching the found contact on the model spares later binds the lookup; a failed
            // lookup is tried again on every bind.
            ContactModel contactModel = ContactsSingleton.getInstance().getContactFromServerId(holder.statusSeenModel.userID);
            if (contactModel != null) {
                holder.statusSeenModel.contactModel = contactModel;
                holder.tvName.setText(holder.statusSeenModel.contactModel.displayName);
                avatarUrl = Utils.getAvatarUrl(contactModel.userFromServer);
            } else {
                // Unknown viewer: the phone number takes the name's place and avatarUrl stays
                // null.
                holder.tvName.setText(holder.statusSeenModel.phoneNumber);
            }
        } else {
            holder.tvName.setText(holder.statusSeenModel.contactModel.displayName);
            avatarUrl = Utils.getAvatarUrl(holder.statusSeenModel.contactModel.userFromServer);
        }
        holder.tvTime.setText(holder.statusSeenModel.getFormattedTime());

        // The placeholder is loaded through Glide too, which replaces any request still pending on
        // a recycled avatar view.
        if (!TextUtils.isEmpty(avatarUrl)) {
            Glide.with(context).load(avatarUrl).into(holder.ivAvatar);
        } else {
            Glide.with(context).load(R.drawable.ic_avatar_contact).into(holder.ivAvatar);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTime;
        private TextView tvName;
        private ImageView ivAvatar;

        StatusSeen statusSeenModel;

        ViewHolder(View itemView) {
            super(itemView);
            tvTime = itemView.findViewById(R.id.tvTime);
            tvName = itemView.findViewById(R.id.tvName);
            ivAvatar = itemView.findViewById(R.id.ivAvatar);
        }
    }
}
