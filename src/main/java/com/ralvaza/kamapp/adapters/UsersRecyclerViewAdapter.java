/*
 * Backs a RecyclerView of UserModel members, with an add-members row on top when isAdmin holds.
 * The three-argument constructor fixes isAdmin once. setData then puts a null at index 0 for that
 * row, getItemViewType maps position 0 to the add layout, and getData hides the slot from callers.
 * Member rows show a name, an optional description, an avatar, an online dot and an admin label.
 * Taps and long presses go to one OnItemClickedListener.
 */
package com.ralvaza.kamapp.adapters;

import android.content.Context;
import android.text.TextUtils;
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
import com.ralvaza.kamapp.models.UserModel;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;

import java.util.ArrayList;
import java.util.List;

public class UsersRecyclerViewAdapter extends RecyclerView.Adapter<UsersRecyclerViewAdapter.BaseViewHolder> {

    private List<UserModel> data;
    private OnItemClickedListener onItemClickedListener;
    private Context context;
    /**
     * Set only by the three-argument constructor. The two-argument one leaves it false and
     * adminUserId null, so no add row or admin label appears.
     */
    private boolean isAdmin;
    private String adminUserId;

    public void setListener(OnItemClickedListener onItemClickedListener) {
        this.onItemClickedListener = onItemClickedListener;
    }

    public UsersRecyclerViewAdapter(List<UserModel> data, Context context) {
        this.data = data;
        this.context = context;
    }

    public UsersRecyclerViewAdapter(Context context, List<UserModel> data, String adminUserId) {
        this.data = data;
        this.context = context;
        this.adminUserId = adminUserId;
        // Decided once from UserSingleton.userIsMe. Later setData calls rely on it for the
        // placeholder.
        this.isAdmin = UserSingleton.userIsMe(adminUserId);
    }

    /**
     * Example: for an admin, 3 users give [null, u1, u2, u3], four rows.
     */
    public void setData(List<UserModel> userList) {
        if (data == null) {
            data = new ArrayList<>();
        }
        data.clear();
        // null entry is the placeholder for the "add members" row
        if (isAdmin) {
            data.add(null);
        }
        data.addAll(userList);
        notifyDataSetChanged();
    }

    /**
     * Appends after whatever is there, including the placeholder, and announces only the new
     * range. Example: 4 existing rows plus 2 users notify an insertion at positions 4 and 5. No
     * placeholder is added here.
     */
    public void addData(List<UserModel> userList) {
        if (data == null) {
            data = new ArrayList<>();
        }
        int size = data.size();
        data.addAll(userList);
        notifyItemRangeInserted(size, userList.size());
    }

    /**
     * Also removes the placeholder, so the add row stays gone until setData runs again.
     */
    public void removeData() {
        if (data == null) {
            data = new ArrayList<>();
        }
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * For an admin, returns a subList view from index 1, which skips the slot setData put first.
     * As a view it is backed by data, so changes through it reach the adapter's list.
     */
    public List<UserModel> getData() {
        if (isAdmin && data.size() > 0) {
            return data.subList(1, data.size());
        }
        return data;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 differs, and only for an admin, matching the null setData put there.
        if (isAdmin) {
            if (position == 0) {
                return R.layout.item_users_add;
            }
        }
        return R.layout.item_users;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == R.layout.item_users_add) {
            return new AddMembersViewHolder(LayoutInflater.from(context).inflate(R.layout.item_users_add, parent, false));
        }
        return new UserViewHolder(LayoutInflater.from(context).inflate(R.layout.item_users, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        holder.bindItem(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public interface Binder {
        void bindItem(int position);
    }

    /**
     * The default does nothing. Subclasses call it before binding their own views.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder implements Binder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindItem(int position) {

        }
    }

    class AddMembersViewHolder extends BaseViewHolder {

        AddMembersViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindItem(int position) {
            super.bindItem(position);
            // Reattached on every bind. It fires onAddMembersClick only when a listener is set.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickedListener != null) {
                        onItemClickedListener.onAddMembersClick();
                    }
                }
            });
        }
    }

    class UserViewHolder extends BaseViewHolder {

        TextView name;
        TextView desc;
        ProgressBar progressForAvatar;
        ImageView avatar;
        RelativeLayout parentView;
        View viewOnlineStatus;
        TextView tvAdmin;

        UserViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.nameOfUser);
            desc = itemView.findViewById(R.id.descOfUser);

            progressForAvatar = itemView.findViewById(R.id.avatarProgressBar);
            avatar = itemView.findViewById(R.id.avatar);
            parentView = itemView.findViewById(R.id.parentView);
            viewOnlineStatus = itemView.findViewById(R.id.viewOnlineStatus);
            tvAdmin = itemView.findViewById(R.id.tvAdmin);
        }

        @Override
        public void bindItem(int position) {
            super.bindItem(position);

            // Null marks the add-members slot. Returning leaves the views as they are.
            UserModel user = data.get(position);

            if (user == null) {
                return;
            }

            // Falls back to name when displayName is null or empty, as TextUtils.isEmpty treats
            // both.
            if (!TextUtils.isEmpty(user.displayName)) {
                this.name.setText(user.displayName);
            } else {
                this.name.setText(user.name);
            }

            // The text is set in both branches, so a recycled row holds this user's description
            // even while hidden.
            if (user.shouldShowAbout()) {
                this.desc.setText(user.description);
                this.desc.setVisibility(View.VISIBLE);
            } else {
                this.desc.setText(user.description);
                this.desc.setVisibility(View.GONE);
            }

            if (user.shouldShowProfilePicture()) {
                progressForAvatar.setVisibility(View.VISIBLE);
                avatar.setImageDrawable(null);
                UtilsImage.setImage(Utils.getAvatarUrl(user), avatar, true, progressForAvatar, null, R.drawable.ic_avatar_contact);
            } else {
                progressForAvatar.setVisibility(View.GONE);
                avatar.setImageResource(R.drawable.ic_avatar_contact);
            }

            // Only the value 1 shows the dot. Any other onlineStatus hides it.
            if (user.onlineStatus == 1) {
                viewOnlineStatus.setVisibility(View.VISIBLE);
            } else {
                viewOnlineStatus.setVisibility(View.GONE);
            }

            // The label marks the row whose _id equals adminUserId. A null or empty adminUserId
            // hides it on every row.
            if (!TextUtils.isEmpty(adminUserId) && adminUserId.equals(user._id)) {
                tvAdmin.setVisibility(View.VISIBLE);
            } else {
                tvAdmin.setVisibility(View.GONE);
            }

            // Handlers are set on every bind and capture this user, so a recycled row reports the
            // user it now shows.
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickedListener != null) {
                        onItemClickedListener.onItemClicked(user);
                    }
                }
            });

            parentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (onItemClickedListener != null) {
                        onItemClickedListener.onItemLongClicked(user);
                    }
                    // Returning true consumes the long press, so lifting the finger does not also
                    // deliver onItemClicked.
                    return true;
                }
            });
        }
    }

    /**
     * onAddMembersClick comes from the top row. The other two carry the member that was pressed.
     */
    public interface OnItemClickedListener {
        void onItemClicked(UserModel model);

        void onItemLongClicked(UserModel model);

        void onAddMembersClick();
    }
}
