/*
 * Backs a selectable contact list for adding people to a group, where each row shows a contact's
 * name, an optional description, an avatar, and a badge when the contact is selected. Contacts
 * whose server _id matches an entry in currentMembers are drawn greyed out with an "already added"
 * note and ignore taps. A tap on any other row flips the contact's isSelected flag and reports the
 * contact to the listener. When showNewGroup is set before setData, a null entry goes first and is
 * bound as an empty row with the default avatar and no click handler.
 */
package com.ralvaza.kamapp.adapters;

import android.content.Context;
import android.graphics.Typeface;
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
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;

import java.util.ArrayList;
import java.util.List;

public class AddGroupMembersRecyclerAdapter extends RecyclerView.Adapter<AddGroupMembersRecyclerAdapter.BaseViewHolder>  {

    /**
     * Rows in display order, possibly with a null placeholder at index 0. The constructor keeps
     * the caller's list object itself, so later clear calls empty that same list.
     */
    private List<ContactModel> data;
    private boolean showNewGroup = false;
    private boolean showDescription = false;
    private Context context;
    private OnItemClickedListener onItemClickedListener;
    /**
     * Members already in the group, matched by _id in isActiveMember. When this is null, no
     * contact counts as a member.
     */
    private List<UserModel> currentMembers;


    public AddGroupMembersRecyclerAdapter(List<ContactModel> data, Context context) {
        this.data = data;
        this.context = context;
    }

    public void setListener(OnItemClickedListener onItemClickedListener) {
        this.onItemClickedListener = onItemClickedListener;
    }

    public void setCurrentMembers(List<UserModel> currentMembers) {
        this.currentMembers = currentMembers;
    }

    public void setShowDescription(boolean showDescription) {
        this.showDescription = showDescription;
    }

    public void setShowNewGroup(boolean showNewGroup) {
        this.showNewGroup = showNewGroup;
    }

    /**
     * Replaces every row and redraws the whole list. showNewGroup is read here, so it must be set
     * before this call. For example, with the flag set and three contacts passed in, getItemCount
     * becomes 4 and position 0 holds null.
     */
    public void setData(List<ContactModel> data) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        this.data.clear();
        if (showNewGroup) {
            this.data.add(null);
        }
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Appends rows without a placeholder and notifies only the new range. For example, with 4 rows
     * present and 2 added, positions 4 and 5 are reported as inserted.
     */
    public void addData(List<ContactModel> data) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        int start = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(start, data.size());
    }

    public void removeData() {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        this.data.clear();
        notifyDataSetChanged();
    }

    public List<ContactModel> getData() {
        return data;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new UserViewHolder(LayoutInflater.from(context).inflate(R.layout.item_users_select, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        holder.bindItem(position);
    }

    /**
     * Scans currentMembers in order, comparing each member's _id with the contact's server _id.
     * Each member's _id must be non-null because equals is called on it. Callers pass only
     * non-null contacts.
     */
    private boolean isActiveMember(ContactModel userFromServer) {
        if (this.currentMembers != null) {
            for (UserModel member : this.currentMembers) {
                if (member._id.equals(userFromServer.userFromServer._id)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Finds the row with ContactModel.equals, clears its flag, and rebinds only that position so
     * its badge hides. A contact that is not in the list is ignored.
     */
    public void unSelectItem(ContactModel contactModel) {
        int idx = data.indexOf(contactModel);
        if (idx != -1) {
            data.get(idx).isSelected = false;
            this.notifyItemChanged(idx);
        }
    }

    public interface Binder {
        void bindItem(int position);
    }

    public class BaseViewHolder extends RecyclerView.ViewHolder implements UsersRecyclerViewAdapter.Binder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindItem(int position) {

        }
    }

    class UserViewHolder extends BaseViewHolder {

        TextView name, desc;
        ProgressBar progressForAvatar;
        ImageView avatar;
        RelativeLayout parentView;
        ImageView addedBadge;

        UserViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.nameOfUser);
            desc = itemView.findViewById(R.id.descOfUser);
            progressForAvatar = itemView.findViewById(R.id.avatarProgressBar);
            avatar = itemView.findViewById(R.id.avatar);
            parentView = itemView.findViewById(R.id.parentView);
            addedBadge = itemView.findViewById(R.id.addedBadge);
        }

        @Override
        public void bindItem(final int position) {
            super.bindItem(position);
            // Non-null contacts must carry userFromServer, which is read below without a null
            // check.
            final ContactModel user = data.get(position);
            // Placeholder row: each view it touches is reset because the holder may be recycled
            // from a contact row. Dropping the click listener stops the placeholder from toggling
            // anything.
            if (user == null) {
                name.setText(null);
                desc.setText(null);
                progressForAvatar.setVisibility(View.GONE);
                avatar.setImageResource(R.drawable.ic_avatar_contact);
                addedBadge.setVisibility(View.GONE);
                parentView.setOnClickListener(null);
                return;
            }
            name.setText(user.displayName);
            // Both branches set text color, text and typeface, so a recycled row never keeps the
            // other branch's styling.
            if (isActiveMember(user)) {
                name.setTextColor(itemView.getResources().getColor(R.color.gray_light_color));
                desc.setText(itemView.getResources().getString(R.string.already_added));
                desc.setTypeface(desc.getTypeface(), Typeface.ITALIC);
            } else {
                name.setTextColor(itemView.getResources().getColor(R.color.black));
                desc.setText(user.userFromServer.description);
                desc.setTypeface(Typeface.create(desc.getTypeface(), Typeface.NORMAL));
            }

            if (user.userFromServer.shouldShowProfilePicture()) {
                // Clearing the drawable first keeps a recycled row from showing the previous
                // contact's picture while the new one loads.
                progressForAvatar.setVisibility(View.VISIBLE);
                avatar.setImageDrawable(null);
                UtilsImage.setImage(Utils.getAvatarUrl(user.userFromServer), avatar, true, progressForAvatar, null, R.drawable.ic_avatar_contact);
            } else {
                avatar.setImageResource(R.drawable.ic_avatar_contact);
            }
            addedBadge.setVisibility(user.isSelected ? View.VISIBLE : View.GONE);

            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection changes only when a listener is set and the contact is not already
                    // a member. The flag is stored on the model, so later rebinds show the same
                    // badge state.
                    if (onItemClickedListener != null) {
                        if (!isActiveMember(user)) {
                            user.isSelected = !user.isSelected;
                            addedBadge.setVisibility(user.isSelected ? View.VISIBLE : View.GONE);

                            onItemClickedListener.onItemClicked(user);
                        }
                    }
                }
            });

            if (showDescription) {
                desc.setVisibility(View.VISIBLE);
            } else {
                desc.setVisibility(View.GONE);
            }
        }
    }

    public interface OnItemClickedListener {
        void onItemClicked(ContactModel user);
    }
}
