/*
 * Shows a contact list in a RecyclerView, with optional extra rows: a new-contact row at the top,
 * and invite-friends and contact-help rows at the bottom. setData rebuilds the backing list and
 * inserts a null entry for each enabled extra row. getItemViewType maps each position to a layout
 * resource id, onCreateViewHolder inflates the matching holder, and each holder's bindItem wires
 * its views and forwards taps to the one listener. The show flags must be set before setData,
 * because the placeholders are inserted there while getItemViewType reads the flags as they are
 * now.
 */
package com.ralvaza.kamapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.call.webrtc.apprtc.CallActivity;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;

import java.util.ArrayList;
import java.util.List;

public class ContactsRecyclerViewAdapter extends RecyclerView.Adapter<ContactsRecyclerViewAdapter.BaseViewHolder> {

    /**
     * Each flag that is true adds one null placeholder in setData and reserves a fixed position
     * (first, second-to-last or last) in getItemViewType.
     */
    private boolean showNewContact = false;
    private boolean showInviteFriend = false;
    private boolean showContactHelp = false;

    /**
     * Holds the caller's list itself, as passed to the constructor, so setData and removeData
     * clear and refill that same list in place; getItemCount and ContactViewHolder read it
     * directly.
     */
    private List<ContactModel> data;
    private Context context;
    private OnItemClickedListener onItemClickedListener;

    public ContactsRecyclerViewAdapter(List<ContactModel> data, Context context) {
        this.data = data;
        this.context = context;
    }

    public void setListener(OnItemClickedListener listener) {
        onItemClickedListener = listener;
    }

    public void setShowNewContact(boolean showNewContact) {
        this.showNewContact = showNewContact;
    }

    public void setShowInviteFriend(boolean showInviteFriend) {
        this.showInviteFriend = showInviteFriend;
    }

    public void setShowContactHelp(boolean showContactHelp) {
        this.showContactHelp = showContactHelp;
    }

    /**
     * With all three flags on and three contacts, the list becomes [null, c1, c2, c3, null, null],
     * so getItemCount returns 6.
     */
    public void setData(List<ContactModel> data) {
        if (this.data == null) this.data = new ArrayList<>();
        this.data.clear();
        // null entries are placeholders for the extra (non-contact) rows
        if(showNewContact) this.data.add(null);
        this.data.addAll(data);
        if(showInviteFriend) this.data.add(null);
        if(showContactHelp) this.data.add(null);
        notifyDataSetChanged();
    }

    /**
     * Empties the list, placeholders included, so no extra rows remain until setData runs again.
     */
    public void removeData() {
        if (this.data == null) this.data = new ArrayList<>();
        this.data.clear();
        notifyDataSetChanged();
    }

    public List<ContactModel> getData() {
        return data;
    }

    @Override
    public int getItemViewType(int position) {
        // Checked first, so position 0 is the new-contact row even when no contacts and no other
        // rows exist.
        if(showNewContact && position == 0){
            return R.layout.item_new_contact;
        }
        else if((showInviteFriend && !showContactHelp && position == getItemCount() - 1) || (showInviteFriend && showContactHelp && position == getItemCount() - 2)){
            return R.layout.item_invite_friends;
        }
        else if(showContactHelp && position == getItemCount() - 1 ){
            return R.layout.item_contacts_help;
        }

        return R.layout.item_contacts;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than the three extra-row layouts falls through to a plain contact holder.
        if(viewType == R.layout.item_new_contact){
            return  new NewContactViewHolder(LayoutInflater.from(context).inflate(R.layout.item_new_contact, parent, false));
        }
        else if(viewType == R.layout.item_invite_friends){
            return new InviteFriendsViewHolder(LayoutInflater.from(context).inflate(R.layout.item_invite_friends, parent, false));
        }
        else if(viewType == R.layout.item_contacts_help){
            return new ContactHelpViewHolder(LayoutInflater.from(context).inflate(R.layout.item_contacts_help, parent, false));
        }

        return new ContactViewHolder(LayoutInflater.from(context).inflate(R.layout.item_contacts, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        // Each holder type overrides bindItem, so binding dispatches to the right row logic
        // without casts.
        holder.bindItem(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    /**
     * The empty bindItem gives every subclass a common super call and lets onBindViewHolder work
     * on the base type.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder implements Binder {

        public BaseViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindItem(int position) {

        }
    }

    class ContactViewHolder extends BaseViewHolder {

        TextView name;
        TextView desc;
        ProgressBar progressForAvatar;
        ImageView avatar;
        RelativeLayout parentView;
        View viewOnlineStatus;
        ImageButton btnAudioCall;
        ImageButton btnVideoCall;

        ContactViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.nameOfUser);
            desc = itemView.findViewById(R.id.descOfUser);
            progressForAvatar = itemView.findViewById(R.id.avatarProgressBar);
            avatar = itemView.findViewById(R.id.avatar);
            parentView = itemView.findViewById(R.id.parentView);
            viewOnlineStatus = itemView.findViewById(R.id.viewOnlineStatus);
            btnAudioCall = (ImageButton) itemView.findViewById(R.id.btnAudioCall);
            btnVideoCall = (ImageButton) itemView.findViewById(R.id.btnVideoCall);
        }

        @Override
        public void bindItem(int position) {
            super.bindItem(position);
            // Non-null only because this holder is created only for positions that getItemViewType
            // does not treat as extra rows. If the flags change without a new setData, this could
            // land on a null placeholder.
            final ContactModel user = data.get(position);
            name.setText(user.displayName);
            desc.setText(user.userFromServer.description);

            // The old drawable is cleared and the spinner shown so that a recycled row doesn't
            // keep showing the previous contact's picture while the new one loads. The spinner and
            // fallback drawable are handed to UtilsImage.setImage.
            if (user.userFromServer.shouldShowProfilePicture()) {
                progressForAvatar.setVisibility(View.VISIBLE);
                avatar.setImageDrawable(null);
                UtilsImage.setImage(Utils.getAvatarUrl(user.userFromServer), avatar,true, progressForAvatar, null, R.drawable.ic_avatar_contact);
            } else {
                avatar.setImageResource(R.drawable.ic_avatar_contact);
            }

            // Only the value 1 shows the indicator. Every other value explicitly hides it, which
            // is needed because recycled views may still have it visible.
            if(user.userFromServer.onlineStatus == 1)viewOnlineStatus.setVisibility(View.VISIBLE);
            else viewOnlineStatus.setVisibility(View.GONE);

            // Listeners are replaced on every bind so that they capture this row's user and not
            // the one the view was last bound to.
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onItemClickedListener != null)onItemClickedListener.onItemClicked(user);
                }
            });

            parentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A missing listener means the long press is ignored and not consumed.
                    if(onItemClickedListener != null) onItemClickedListener.onItemLongClicked(user);
                    // The long press is consumed when a listener is set, so lifting the finger
                    // afterwards does not also deliver the regular click.
                    return onItemClickedListener != null;
                }
            });

            btnAudioCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The call starts only when the adapter was built with an Activity context;
                    // otherwise the tap does nothing. The audio button passes false and the video
                    // button passes true.
                    if(context instanceof Activity) CallActivity.startOutgoingCall((Activity) context, user.userFromServer, false);
                }
            });

            btnVideoCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(context instanceof Activity) CallActivity.startOutgoingCall((Activity) context, user.userFromServer, true);
                }
            });
        }
    }

    class NewContactViewHolder extends BaseViewHolder {

        View separator;

        NewContactViewHolder(View itemView) {
            super(itemView);
            separator = itemView.findViewById(R.id.separator);
        }

        @Override
        public void bindItem(int position) {
            super.bindItem(position);

            // The listener is attached only while the flag is set. A holder bound while the flag
            // was off keeps no click handler.
            if(showNewContact) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(onItemClickedListener != null)onItemClickedListener.onNewContactClicked();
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

            // Same pattern as the new-contact row: the click is forwarded only while the invite
            // row is enabled.
            if(showInviteFriend) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(onItemClickedListener != null)onItemClickedListener.onInviteFriendClicked();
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

            // The help row forwards its click only while the help flag is on.
            if(showContactHelp) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(onItemClickedListener != null)onItemClickedListener.onContactHelpClicked();
                    }
                });
            }
        }
    }

    /**
     * The common binding contract that lets onBindViewHolder call every row type through
     * BaseViewHolder.
     */
    public interface Binder {
        void bindItem(int position);
    }

    /**
     * Every callback is guarded by a null check on the listener, so the adapter works with no
     * listener set; only the long-press return value depends on its presence.
     */
    public interface OnItemClickedListener {
        void onItemLongClicked(ContactModel user);
        void onItemClicked(ContactModel user);
        void onNewContactClicked();
        void onInviteFriendClicked();
        void onContactHelpClicked();
    }
}
