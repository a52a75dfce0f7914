/*
 * Shows contacts to pick for a status audience. Each row has a name, an avatar and a round badge
 * that is checked when the contact's isSelected flag is set. isInclude only picks the badge color:
 * blue when including, red when excluding. A tap flips the flag on the ContactModel itself and
 * reports it, so the caller reads the choice back from getData or from the models it passed in.
 */
package com.ralvaza.kamapp.status.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.adapters.UsersRecyclerViewAdapter;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;

import java.util.ArrayList;
import java.util.List;

public class SelectStatusContactsAdapter extends RecyclerView.Adapter<SelectStatusContactsAdapter.BaseViewHolder> {

    private Context context;
    /**
     * Starts empty so getItemCount works before setData is called.
     */
    private List<ContactModel> data = new ArrayList<>();
    private OnItemClickedListener onItemClickedListener;
    private boolean isInclude;

    public SelectStatusContactsAdapter(Context context, boolean isInclude) {
        this.context = context;
        this.isInclude = isInclude;
    }

    public interface OnItemClickedListener {
        void onItemClicked(ContactModel contactModel);
    }

    public void setListener(OnItemClickedListener onItemClickedListener) {
        this.onItemClickedListener = onItemClickedListener;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so flag changes made by taps show up in
     * that list.
     */
    public void setData(List<ContactModel> data) {
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        this.data = data;
        notifyDataSetChanged();
    }

    public List<ContactModel> getData() {
        return data;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only one row layout exists, so viewType is ignored.
        return new UserViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_status_contacts_select, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        // Binding goes through BaseViewHolder.bindItem, which UserViewHolder overrides.
        holder.bindItem(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class UserViewHolder extends BaseViewHolder {
        private TextView name;
        private ProgressBar progressForAvatar;
        private ImageView avatar;

        private ImageView addedBadge;

        UserViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.name);
            progressForAvatar = v.findViewById(R.id.avatarProgressBar);
            avatar = v.findViewById(R.id.avatar);
            addedBadge = v.findViewById(R.id.addedBadge);
        }

        @Override
        public void bindItem(int pos) {
            super.bindItem(pos);
            ContactModel model = data.get(pos);
            if (model == null) {
                return;
            }

            name.setText(model.displayName);
            name.setTextColor(itemView.getResources().getColor(R.color.black));

            // While the remote avatar loads, the progress bar shows and the old image is cleared,
            // so a recycled row does not keep the previous contact's picture. Contacts without a
            // visible picture get the default avatar directly.
            if (model.userFromServer.shouldShowProfilePicture()) {
                progressForAvatar.setVisibility(View.VISIBLE);
                avatar.setImageDrawable(null);
                UtilsImage.setImage(Utils.getAvatarUrl(model.userFromServer), avatar, true, progressForAvatar, null, R.drawable.ic_avatar_contact);
            } else {
                avatar.setImageResource(R.drawable.ic_avatar_contact);
            }

            if (model.isSelected) {
                addedBadge.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_check_white_24));
                addedBadge.setBackground(ContextCompat.getDrawable(itemView.getContext(), isInclude ? R.drawable.circle_blue : R.drawable.circle_red));
            } else {
                addedBadge.setImageDrawable(null);
                addedBadge.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.circle_stroke));
            }

            // The listener is set again on each bind so the lambda captures this row's current
            // model. Without a listener the tap changes nothing.
            itemView.setOnClickListener(view -> {
                if (onItemClickedListener != null) {
                    model.isSelected = !model.isSelected;
                    // Redraws only this row so its badge follows the new flag.
                    notifyItemChanged(getAdapterPosition());
                    onItemClickedListener.onItemClicked(model);
                }
            });
        }
    }

    /**
     * Binds nothing itself; UserViewHolder supplies the real bindItem.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder implements UsersRecyclerViewAdapter.Binder {

        public BaseViewHolder(View v) {
            super(v);
        }

        @Override
        public void bindItem(int pos) {
        }
    }

    public interface Binder {
        void bindItem(int pos);
    }
}
