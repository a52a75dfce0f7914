/*
 * Backs a RecyclerView contact picker: a list of ContactModel rows with optional action rows
 * around it, new group and new contact at the top and invite friends and contact help at the
 * bottom. The show flags work in two places. setData inserts a null slot for each enabled action
 * row, and getItemViewType uses the same flags with the position to pick a layout id, which
 * onCreateViewHolder turns into a matching holder. Set the flags before setData, because changing
 * one afterwards leaves the null slots and the view types out of step. Clicks go to one
 * OnItemClickedListener, and tapping a contact flips its isSelected in place.
 */
package com.ralvaza.kamapp.adapters;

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
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;

import java.util.ArrayList;
import java.util.List;

public class SelectContactRecyclerAdapter extends RecyclerView.Adapter<SelectContactRecyclerAdapter.BaseViewHolder> {

    /**
     * Shared list that setData clears and refills in place, so a list passed to the constructor is
     * changed by it. Null entries mark action rows.
     */
    private List<ContactModel> data;
    /**
     * May stay null. Every click handler checks it, and a contact's selection only toggles while
     * it is set.
     */
    private OnItemClickedListener onItemClickedListener;
    private Context context;
    /**
     * Each show flag both adds a null slot in setData and claims a position in getItemViewType. No
     * setter refreshes the list on its own.
     */
    private boolean showNewGroup = false;
    private boolean showNewContact = false;
    private boolean showDescription = false;
    private boolean showInviteFriend = false;
    private boolean showContactHelp = false;
    /**
     * When true the added badge is never shown, though isSelected is still flipped on tap.
     */
    private boolean singleSelect = false;

    public void setListener(OnItemClickedListener onItemClickedListener) {
        this.onItemClickedListener = onItemClickedListener;
    }

    public SelectContactRecyclerAdapter(List<ContactModel> data, Context context) {
        this.data = data;
        this.context = context;
    }

    public void setShowDescription(boolean showDescription) {
        this.showDescription = showDescription;
    }

    public void setShowNewGroup(boolean showNewGroup) {
        this.showNewGroup = showNewGroup;
    }

    public void setShowNewContact(boolean showNewContact) {
        this.showNewContact = showNewContact;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    public void setShowInviteFriend(boolean showInviteFriend) {
        this.showInviteFriend = showInviteFriend;
    }

    public void setShowContactHelp(boolean showContactHelp) {
        this.showContactHelp = showContactHelp;
    }

    /**
     * Rebuilds the rows in order: header slots, then every given contact, then footer slots.
     * Example: new contact and contact help on with 2 contacts gives [null, c1, c2, null]. A null
     * data list is first replaced with a new ArrayList.
     */
    public void setData(List<ContactModel> contactModelList) {
        if (data == null) {
            data = new ArrayList<>();
        }
        data.clear();
        // null entries are placeholders for the header and footer rows
        if (showNewGroup) {
            data.add(null);
        }
        if (showNewContact) {
            data.add(null);
        }
        // contactModelList must not be null, since addAll would throw on it.
        data.addAll(contactModelList);
        if (showInviteFriend) {
            data.add(null);
        }
        if (showContactHelp) {
            data.add(null);
        }
        // Full refresh, because the row count and the view types can all change at once.
        notifyDataSetChanged();
    }

    /**
     * Returns the live list with its null action slots, so callers walking it must skip nulls.
     */
    public List<ContactModel> getData() {
        return data;
    }

    /**
     * Layout ids double as view type ids, and onCreateViewHolder maps them back. Example: new
     * group, new contact and invite friends on, with 3 contacts, gives 6 rows: 0 new group, 1 new
     * contact, 2–4 contacts, 5 invite friends. Position 0 and 1 are treated as headers only when
     * those header rows are shown; otherwise they fall through to the footer checks.
     */
    @Override
    public int getItemViewType(int position) {
        // Position 0 is a header only if at least one header row is shown. New group takes it when
        // both are on.
        if (position == 0 && (showNewGroup || showNewContact)) {
            if (showNewGroup) {
                return R.layout.item_new_group;
            } else if (showNewContact) {
                return R.layout.item_new_contact;
            } else {
                return R.layout.item_users_select;
            }
        }
        // Position 1 is new contact only when both headers are on. With one header, that header
        // sits alone at 0.
        if (position == 1 && showNewGroup && showNewContact) {
            if (showNewGroup && showNewContact) {
                return R.layout.item_new_contact;
            } else {
                return R.layout.item_users_select;
            }
        }
        // The last position goes to contact help when shown, else to invite friends. With neither,
        // it is an ordinary contact.
        if (position == getItemCount() - 1) {
            if (showContactHelp) {
                return R.layout.item_contacts_help;
            } else if (showInviteFriend) {
                return R.layout.item_invite_friends;
            } else {
                return R.layout.item_users_select;
            }
        }
        // The second to last is invite friends only when both footers are on, since contact help
        // then holds the last row.
        if (position == getItemCount() - 2) {
            if (showContactHelp && showInviteFriend) {
                return R.layout.item_invite_friends;
            } else {
                return R.layout.item_users_select;
            }
        }
        return R.layout.item_users_select;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType values are the layout ids from getItemViewType, so each one inflates the layout
        // it names. Any other id gets a contact row.
        if (viewType == R.layout.item_new_group) {
            return new NewGroupViewHolder(LayoutInflater.from(context).inflate(R.layout.item_new_group, parent, false));
        }
        if (viewType == R.layout.item_new_contact) {
            return new NewContactViewHolder(LayoutInflater.from(context).inflate(R.layout.item_new_contact, parent, false));
        }
        if (viewType == R.layout.item_invite_friends) {
            return new InviteFriendsViewHolder(LayoutInflater.from(context).inflate(R.layout.item_invite_friends, parent, false));
        }
        if (viewType == R.layout.item_contacts_help) {
            return new ContactHelpViewHolder(LayoutInflater.from(context).inflate(R.layout.item_contacts_help, parent, false));
        }
        return new SelectContactRecyclerAdapter.UserViewHolder(LayoutInflater.from(context).inflate(R.layout.item_users_select, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        holder.bindItem(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Contract for holders that fill themselves from an adapter position, which they use to read
     * data.
     */
    public interface Binder {
        void bindItem(int position);
    }

    /**
     * The default bindItem does nothing. Row holders override it and call it first.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder implements UsersRecyclerViewAdapter.Binder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindItem(int position) {

        }
    }

    class NewGroupViewHolder extends BaseViewHolder {

        View separator;

        NewGroupViewHolder(View itemView) {
            super(itemView);
            this.separator = itemView.findViewById(R.id.separator);
        }

        @Override
        public void bindItem(int position) {
            super.bindItem(position);
            // With a new contact row directly below, the separator under new group is hidden.
            if (showNewContact) {
                this.separator.setVisibility(View.GONE);
            }
            if (showNewGroup) {
                // The listener is attached on every bind, and only while the flag is on.
                itemView.setOnClickListener(v -> {
                    if (onItemClickedListener != null) {
                        onItemClickedListener.onNewGroupClicked();
                    }
                });
            }
        }
    }

    class NewContactViewHolder extends BaseViewHolder {

        View separator;

        NewContactViewHolder(View itemView) {
            super(itemView);
            this.separator = itemView.findViewById(R.id.separator);
        }

        @Override
        public void bindItem(int position) {
            super.bindItem(position);
            if (showNewContact) {
                itemView.setOnClickListener(v -> {
                    if (onItemClickedListener != null) {
                        onItemClickedListener.onNewContactClicked();
                    }
                });
            }
        }
    }

    class InviteFriendsViewHolder extends BaseViewHolder {

        InviteFriendsViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindItem(int position) {
            super.bindItem(position);
            if (showInviteFriend) {
                itemView.setOnClickListener(v -> {
                    if (onItemClickedListener != null) {
                        onItemClickedListener.onInviteFriendClicked();
                    }
                });
            }
        }
    }

    class ContactHelpViewHolder extends BaseViewHolder {

        ContactHelpViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindItem(int position) {
            super.bindItem(position);
            if (showContactHelp) {
                itemView.setOnClickListener(v -> {
                    if (onItemClickedListener != null) {
                        onItemClickedListener.onContactHelpClicked();
                    }
                });
            }
        }
    }

    class UserViewHolder extends BaseViewHolder {

        TextView name;
        TextView desc;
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
        public void bindItem(int position) {
            super.bindItem(position);

            // Action slots hold null in data, so a holder bound there returns before touching any
            // view.
            ContactModel model = data.get(position);

            if (model == null) {
                return;
            }

            this.name.setText(model.displayName);
            this.name.setTextColor(itemView.getResources().getColor(R.color.black));

            // userFromServer is used without a check, so each non-null contact must carry one.
            this.desc.setText(model.userFromServer.description);

            // Shows the spinner and clears the old image before loading, so a recycled row does
            // not show another contact's avatar meanwhile. ic_avatar_contact is passed as the
            // fallback.
            if (model.userFromServer.shouldShowProfilePicture()) {
                progressForAvatar.setVisibility(View.VISIBLE);
                avatar.setImageDrawable(null);
                UtilsImage.setImage(Utils.getAvatarUrl(model.userFromServer), avatar, true, progressForAvatar, null, R.drawable.ic_avatar_contact);
            } else {
                progressForAvatar.setVisibility(View.GONE);
                avatar.setImageResource(R.drawable.ic_avatar_contact);
            }

            // Reset on each bind from the stored selection, since a recycled row may still show a
            // previous contact's badge.
            addedBadge.setVisibility(model.isSelected && !singleSelect ? View.VISIBLE : View.GONE);

            // The lambda captures this bind's model, so a tap changes that ContactModel inside
            // data. Example: an unselected contact with singleSelect off becomes selected, its
            // badge shows, then onItemClicked receives it.
            parentView.setOnClickListener(v -> {
                if (onItemClickedListener != null) {
                    model.isSelected = !model.isSelected;
                    addedBadge.setVisibility(model.isSelected && !singleSelect ? View.VISIBLE : View.GONE);
                    onItemClickedListener.onItemClicked(model);
                }
            });

            // Visibility follows showDescription only, whatever text was set above.
            if (showDescription) {
                this.desc.setVisibility(View.VISIBLE);
            } else {
                this.desc.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One callback per row kind. onItemClicked gets the contact after its isSelected has been
     * flipped.
     */
    public interface OnItemClickedListener {
        void onItemClicked(ContactModel model);

        void onNewGroupClicked();

        void onNewContactClicked();

        void onInviteFriendClicked();

        void onContactHelpClicked();
    }
}
