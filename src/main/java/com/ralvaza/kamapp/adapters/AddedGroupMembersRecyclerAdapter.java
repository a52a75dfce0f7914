/*
 * Lists the contacts chosen for a group, each row showing a name and an avatar, plus a delete
 * button when showDeleteBadge is on. Pressing delete removes the row from this adapter first, then
 * reports the contact through the OnItemClickedAb callback. The exception is targetUserContact,
 * whose delete press does nothing. Row ids are stable and are taken from each contact's contactId.
 */
package com.ralvaza.kamapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;
import com.ralvaza.kamapp.view.roundimage.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class AddedGroupMembersRecyclerAdapter extends RecyclerView.Adapter<AddedGroupMembersRecyclerAdapter.BaseViewHolder> {

    private List<ContactModel> data = new ArrayList<>();
    private Context context;
    private OnItemClickedAb onItemClickedListener;
    private boolean showDeleteBadge = false;
    /**
     * Contact that the delete button cannot remove, matched with equals in the click handler. When
     * this is null, any row can be removed.
     */
    public ContactModel targetUserContact = null;

    public AddedGroupMembersRecyclerAdapter(Context context, OnItemClickedAb onItemClickedListener) {
        this.context = context;
        this.onItemClickedListener = onItemClickedListener;
        // Stable ids come from getItemId, so each contactId must be unique within the list for
        // rows to be tracked correctly.
        setHasStableIds(true);
    }

    public void setData(List<ContactModel> data) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Inserts at the top and reports a single insertion at position 0, so every existing row
     * shifts down by one.
     */
    public void addItemToStart(ContactModel contactModel) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        data.add(0, contactModel);
        notifyItemInserted(0);
    }

    public void addData(List<ContactModel> data) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        int start = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(start, data.size());
    }

    public void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    public void setShowDeleteBadge(boolean showDeleteBadge) {
        this.showDeleteBadge = showDeleteBadge;
    }

    public List<ContactModel> getData() {
        return data;
    }

    /**
     * The index is read before removal because notifyItemRemoved needs the old position.
     * remove(Object) drops the first equal element, which is the same one indexOf found.
     */
    public void removeItem(ContactModel contactModel) {
        int index = this.data.indexOf(contactModel);
        this.data.remove(contactModel);
        notifyItemRemoved(index);
    }

    @Override
    public long getItemId(int position) {
        return data.get(position).contactId;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(viewType, parent, false);
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bindItem(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public interface Binder {
        public void bindItem(int position);
    }

    /**
     * Returns the layout resource id itself, which onCreateViewHolder inflates directly. Every row
     * uses this one layout, so there is a single view type.
     */
    @Override
    public int getItemViewType(int position) {
        return R.layout.item_added_user;
    }

    public class BaseViewHolder extends RecyclerView.ViewHolder implements Binder {
        RelativeLayout parentView;
        TextView userName;
        ImageView avatar;
        ImageView deleteBadge;

        public BaseViewHolder(View itemView) {
            super(itemView);
            parentView = itemView.findViewById(R.id.parentView);
            userName = itemView.findViewById(R.id.user_name);
            avatar = (RoundImageView) itemView.findViewById(R.id.avatar_iv);
            deleteBadge = itemView.findViewById(R.id.btn_delete);
        }

        public void bindItem(int position) {
            final ContactModel item = data.get(position);
            userName.setText(item.displayName);
            // Contacts without userFromServer fall back to the default avatar.
            if (item.userFromServer != null) {
                if (item.userFromServer.shouldShowProfilePicture()) {
                    UtilsImage.setImage(Utils.getAvatarUrl(item.userFromServer), avatar, true, null, null, R.drawable.ic_avatar_contact);
                } else {
                    avatar.setImageResource(R.drawable.ic_avatar_contact);
                }
            } else {
                avatar.setImageResource(R.drawable.ic_avatar_contact);
            }
            if (AddedGroupMembersRecyclerAdapter.this.showDeleteBadge) {
                // The handler captures this row's item, so it removes that contact even if
                // positions have shifted since binding. The adapter is updated before the callback
                // runs.
                deleteBadge.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (targetUserContact != null && targetUserContact.equals(item)) {
                            return;
                        }
                        removeItem(item);
                        if (onItemClickedListener != null) {
                            onItemClickedListener.onUserRemove(item);
                        }
                    }
                });
            } else {
                // A change to showDeleteBadge applies only to rows bound afterwards, because the
                // setter does not notify the adapter.
                deleteBadge.setVisibility(View.GONE);
            }
        }
    }

    public interface OnInteractionListener {
        public void onUserRemove(ContactModel contactModel);
    }

    /**
     * Supplies an empty onUserRemove, so a subclass does not have to override it.
     */
    public static abstract class OnItemClickedAb implements OnInteractionListener {
        @Override
        public void onUserRemove(ContactModel contactModel) {

        }
    }

}
