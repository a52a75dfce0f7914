/*
 * Shows search results of three kinds (chats, contacts and messages) in one RecyclerView, using
 * the same row layout for every item and showing a section title above the first result of each
 * kind. setData copies the results into the adapter's list and records where each kind first
 * appears. The view holder's bindItem compares its position with those three indices to decide
 * whether a header is shown. Tapping a row first informs the optional listener and then opens the
 * chat screen that matches the item's type. Items of any other type still bind, but they get no
 * header and open nothing.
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
import com.ralvaza.kamapp.chat.ChatActivity;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.models.ChatsModel;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.BaseViewHolder> {

    public interface OnItemClickedListener {
        void onItemClicked(SearchableModel item);
    }

    public interface Binder {
        void bindItem(int position);
    }

    public interface SearchableModel {
        String getName();

        String getDescription();

        long getTime();

        String getAvatarUrl();

        int getDefaultAvatarDrawable();

        int getMessageStatusDrawable();

        int getMediaIconDrawable();

        String getSearchString();
    }

    private List<SearchableModel> data;
    private Context context;
    private OnItemClickedListener onItemClickedListener;

    /**
     * A value of -1 means no item of that kind was found. Because adapter positions are never
     * negative, -1 never equals a bound position, so that section shows no header.
     */
    private int chatsHeaderIndex = -1;
    private int contactsHeaderIndex = -1;
    private int messagesHeaderIndex = -1;

    public SearchAdapter(List<SearchableModel> data, Context context) {
        this.data = data;
        this.context = context;
    }

    public void setListener(OnItemClickedListener listener) {
        this.onItemClickedListener = listener;
    }

    /**
     * The results are copied into the adapter's existing list instead of replacing the reference,
     * so a list handed to the constructor is cleared and refilled in place. All three header
     * indices are reset before the scan so that positions from earlier results are not kept.
     */
    public void setData(List<SearchableModel> data) {
        if (this.data == null) this.data = new ArrayList<>();
        this.data.clear();
        this.data.addAll(data);
        chatsHeaderIndex = -1;
        contactsHeaderIndex = -1;
        messagesHeaderIndex = -1;

        // The first item of each kind shows the section header
        for (SearchableModel model : data) {
            // The == -1 test keeps only the first match of each kind. For example, with [chat,
            // chat, contact, message] the indices become 0, 2 and 3. The indexOf calls search the
            // argument list, which has the same order as the adapter's copy.
            if (model instanceof ChatsModel && chatsHeaderIndex == -1) {
                chatsHeaderIndex = data.indexOf(model);
            } else if (model instanceof ContactModel && contactsHeaderIndex == -1) {
                contactsHeaderIndex = data.indexOf(model);
            } else if (model instanceof Message && messagesHeaderIndex == -1) {
                messagesHeaderIndex = data.indexOf(model);
            }
        }

        // A full refresh is used because any row's header can change when the results change.
        this.notifyDataSetChanged();
    }

    public SearchableModel getItem(int position) {
        return data.get(position);
    }

    /**
     * Empties the list in place, so getItemCount returns zero and no rows are bound.
     */
    public void removeAllData() {
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    @NonNull
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // viewType is a layout resource id supplied by getItemViewType. Since every row uses the
        // same layout, any holder can show any item.
        View view = LayoutInflater.from(this.context).inflate(viewType, viewGroup, false);
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder baseViewHolder, int i) {
        baseViewHolder.bindItem(i);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.item_search_message_new;
    }

    public class BaseViewHolder extends RecyclerView.ViewHolder implements Binder {
        TextView tvName, tvDescription, tvHeader, tvTime;
        ImageView ivAvatar, ivMessageStatus, ivMediaIcon;
        ProgressBar pbLoadAvatar;
        RelativeLayout rlAvatar;
        /**
         * Holds the item bound most recently, so the click listener acts on this row's current
         * item after recycling.
         */
        SearchableModel itemModel;

        public BaseViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.name);
            tvDescription = itemView.findViewById(R.id.lastMessage);
            tvHeader = itemView.findViewById(R.id.tvHeaderTitle);
            tvTime = itemView.findViewById(R.id.dateOfMessage);
            ivAvatar = itemView.findViewById(R.id.avatar);
            ivMessageStatus = itemView.findViewById(R.id.ivMessageStatus);
            ivMediaIcon = itemView.findViewById(R.id.ivMessageMediaType);
            pbLoadAvatar = itemView.findViewById(R.id.avatarProgressBar);
            rlAvatar = itemView.findViewById(R.id.relativeForAvatar);
        }

        @Override
        public void bindItem(final int position) {
            // Reassigned on every bind because a holder is reused for different positions.
            itemModel = data.get(position);

            tvName.setText(itemModel.getName());

            // Every view's visibility is set in both branches, because a recycled row would
            // otherwise keep the state of the item it showed before.
            if (position == chatsHeaderIndex) {
                tvHeader.setText(tvHeader.getContext().getString(R.string.chats));
                tvHeader.setVisibility(View.VISIBLE);
            } else if (position == contactsHeaderIndex) {
                tvHeader.setText(tvHeader.getContext().getString(R.string.other_contacts));
                tvHeader.setVisibility(View.VISIBLE);
            } else if (position == messagesHeaderIndex) {
                tvHeader.setText(tvHeader.getContext().getString(R.string.messages));
                tvHeader.setVisibility(View.VISIBLE);
            } else {
                tvHeader.setVisibility(View.GONE);
            }

            String message = itemModel.getDescription();
            if (!TextUtils.isEmpty(message)) {
                tvDescription.setText(message);
                tvDescription.setVisibility(View.VISIBLE);
            } else {
                tvDescription.setVisibility(View.GONE);
            }

            // A time of zero or less hides the time view. A formatted date that comes back empty
            // hides it too.
            if (itemModel.getTime() > 0) {
                String date = Utils.getDateWithMinHoursAndYesterday(itemModel.getTime(), "dd/MM/yy", itemView.getResources());
                if (!TextUtils.isEmpty(date)) {
                    tvTime.setText(date);
                    tvTime.setVisibility(View.VISIBLE);
                } else {
                    tvTime.setVisibility(View.GONE);
                }
            } else {
                tvTime.setVisibility(View.GONE);
            }

            // An item with an avatar URL has its image loaded, with a progress bar and the item's
            // default drawable passed to the loader. Chats and contacts without a URL show their
            // default drawable. Messages without a URL hide the whole avatar area.
            String avatarUrl = itemModel.getAvatarUrl();
            if (!TextUtils.isEmpty(avatarUrl)) {
                UtilsImage.setImage(avatarUrl, ivAvatar, true, pbLoadAvatar, null, itemModel.getDefaultAvatarDrawable());
                rlAvatar.setVisibility(View.VISIBLE);
            } else if (itemModel instanceof ChatsModel || itemModel instanceof ContactModel) {
                ivAvatar.setImageResource(itemModel.getDefaultAvatarDrawable());
                rlAvatar.setVisibility(View.VISIBLE);
            } else {
                rlAvatar.setVisibility(View.GONE);
            }

            // -1 means the item has no status icon. The status icon and the media icon are shown
            // only for chats; for all other types they are hidden.
            int messageStatusDrawable = itemModel.getMessageStatusDrawable();
            if (itemModel instanceof ChatsModel && messageStatusDrawable != -1) {
                ivMessageStatus.setImageResource(messageStatusDrawable);
                ivMessageStatus.setVisibility(View.VISIBLE);
            } else {
                ivMessageStatus.setVisibility(View.GONE);
            }

            int mediaIconDrawable = itemModel.getMediaIconDrawable();
            if (itemModel instanceof ChatsModel && mediaIconDrawable != -1) {
                ivMediaIcon.setImageResource(mediaIconDrawable);
                ivMediaIcon.setVisibility(View.VISIBLE);
            } else {
                ivMediaIcon.setVisibility(View.GONE);
            }

            // A new listener is set on every bind and replaces the one from the previous item
            // shown in this row.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickedListener != null)
                        onItemClickedListener.onItemClicked(itemModel);
                    // The listener is called before navigation, and only when one is set. A chat
                    // opens from its recent model and a contact opens with its server user. A
                    // message opens at its _id: inside its room when room is not null, otherwise
                    // with the message's user.
                    if (itemModel instanceof ChatsModel) {
                        ChatActivity.startChatActivityWithRecentModel(itemView.getContext(), (ChatsModel) itemModel, null, null, false);
                    } else if (itemModel instanceof ContactModel) {
                        ChatActivity.startChatActivityWithTargetUser(itemView.getContext(), ((ContactModel) itemModel).userFromServer, null, null, false, null);
                    } else if (itemModel instanceof Message) {
                        Message message = ((Message) itemModel);
                        if (message.room != null) {
                            ChatActivity.startChatActivityWithRoomModel(itemView.getContext(), message.room, null, message._id, false, null);
                        } else {
                            ChatActivity.startChatActivityWithTargetUser(itemView.getContext(), message.getUser(), null, message._id, false, null);
                        }
                    }
                }
            });
        }
    }
}
