package com.ralvaza.kamapp.home.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.models.ChatsModel;
import com.ralvaza.kamapp.models.SendTyping;
import com.ralvaza.kamapp.singletons.UserSingleton;
import com.ralvaza.kamapp.utils.GroupsAvatarManage;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;

import java.util.ArrayList;
import java.util.List;

public class RecentRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnItemClickedListener onItemClickedListener;

    private View viewPlaceholder;
    private Context context;
    private List<ChatsModel> data;

    private boolean isMultiSelectOn = false;
    private boolean canActivateMultiSelect = true;

    public RecentRecyclerViewAdapter(List<ChatsModel> data, Context context) {
        this.data = data;
        this.context = context;
    }

    public void setListener(OnItemClickedListener listener) {
        this.onItemClickedListener = listener;
    }

    public void setViewPlaceholder(View viewPlaceholder) {
        this.viewPlaceholder = viewPlaceholder;
    }

    public void setMultiSelectOn(boolean multiSelectOn) {
        this.isMultiSelectOn = multiSelectOn;
    }

    public void setCanActivateMultiSelect(boolean canActivateMultiSelect) {
        this.canActivateMultiSelect = canActivateMultiSelect;
    }

    public void checkSelected(List<ChatsModel> selectedChats, boolean notifyChanged) {
        if (data == null) return;
        for (ChatsModel model : data) {
            if (model == null) continue;
            if (selectedChats.size() == 0)
                model.isSelected = false;
            else
                for (ChatsModel m : selectedChats) {
                    if (m._id.equals(model._id)) {
                        model.isSelected = true;
                        break;
                    } else model.isSelected = false;
                }
        }
        if (notifyChanged) notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<ChatsModel> data, boolean notifyDataSetChanged) {
        if (this.data == null) this.data = new ArrayList<>();
        this.data = data;

        if (viewPlaceholder != null) {
            if (this.data.size() == 0)
                viewPlaceholder.setVisibility(View.VISIBLE);
            else
                viewPlaceholder.setVisibility(View.GONE);
        }
        if (notifyDataSetChanged)
            notifyDataSetChanged();
    }

    public void addData(List<ChatsModel> data) {
        if (this.data == null) this.data = new ArrayList<>();


        int start = this.data.size();
        this.data.addAll(this.data.size() - 2, data);
        notifyItemRangeInserted(start, start + data.size());

        if (viewPlaceholder != null) {
            if (this.data.size() == 0)
                viewPlaceholder.setVisibility(View.VISIBLE);
            else
                viewPlaceholder.setVisibility(View.GONE);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void removeModel(ChatsModel model) {
        data.remove(model);
        notifyDataSetChanged();

        if (viewPlaceholder != null) {
            if (data.size() == 0)
                viewPlaceholder.setVisibility(View.VISIBLE);
            else
                viewPlaceholder.setVisibility(View.GONE);
        }
    }

    public void itemChanged(ChatsModel model) {
        if (data == null || model == null) return;
        int index = data.indexOf(model);
        notifyItemChanged(index);
    }


    public void setTyping(final SendTyping typing) {
        String recentRoomId = typing.roomID;
        for (ChatsModel model : data) {
            if (model == null) continue;
            if (recentRoomId.equals(Utils.generateRoomIdWithRecentModel(model))) {
                if (typing.type == 1) {
                    if (!model.typingList.contains(typing))
                        model.typingList.add(typing);
                } else {
                    model.typingList.remove(typing);
                }
                itemChanged(model);
                break;
            }
        }
    }

    public void setTyping(List<SendTyping> typingList, boolean notifyChanged) {
        for (SendTyping typing : typingList) {
            String recentRoomId = typing.roomID;
            for (ChatsModel model : data) {
                if (model == null) continue;
                if (recentRoomId.equals(Utils.generateRoomIdWithRecentModel(model))) {
                    if (typing.type == 1) {
                        if (!model.typingList.contains(typing))
                            model.typingList.add(typing);
                    } else {
                        model.typingList.remove(typing);
                    }
                    break;
                }
            }
        }
        if (notifyChanged) {
            notifyDataSetChanged();
        }
    }

    public void typing(ChatsModel model, TextView lastMessage) {
        if (model.chatType == 1) {
            lastMessage.setText(Utils.generateTypingString(model.typingList.get(0), context));
        } else {
            lastMessage.setText(Utils.generateTypingString(model.typingList, context));
        }
    }

    public List<ChatsModel> getData() {
        return data;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void clearData() {
        this.data.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        int type = data.get(position).chatType;
        @LayoutRes int layoutRoId = R.layout.item_recent_private;
        switch (type) {
            case 1:
                layoutRoId = R.layout.item_recent_private;
                break;
            case 2:
                layoutRoId = R.layout.item_recent_group;
                break;
            case 3:
                layoutRoId = R.layout.item_recent_room;
                break;
        }
        return layoutRoId;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(viewType, parent, false);

        if (viewType == R.layout.item_recent_private) {
            return new PrivateChatViewHolder(view);
        } else if (viewType == R.layout.item_recent_group) {
            return new GroupChatViewHolder(view);
        } else if (viewType == R.layout.item_recent_room) {
            return new RoomChatViewHolder(view);
        } else return new PrivateChatViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BaseViewHolder)
            ((BaseViewHolder) holder).bindItem(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    public interface Binder {
        void bindItem(int position);
    }

    public ChatsModel getItem(int index) {
        return data.get(index);
    }

    public class BaseViewHolder extends RecyclerView.ViewHolder implements Binder {

        ChatsModel model;
        View parentView;
        View separatorView;
        TextView name;
        TextView lastMessage;
        TextView unreadLabel;
        TextView lastMessageDate;
        ImageView ivMessageStatus;
        ImageView ivMessageMediaType;
        View selectedBadge;
        ImageView ivPinned;
        ImageView ivMuted;

        public BaseViewHolder(View itemView) {
            super(itemView);
            this.parentView = itemView.findViewById(R.id.parentView);
            this.separatorView = itemView.findViewById(R.id.viewRecentSeparator);
            this.name = itemView.findViewById(R.id.name);
            this.lastMessage = itemView.findViewById(R.id.lastMessage);
            this.lastMessageDate = itemView.findViewById(R.id.dateOfMessage);
            this.unreadLabel = itemView.findViewById(R.id.unreadLabel);
            this.ivMessageStatus = itemView.findViewById(R.id.ivMessageStatus);
            this.ivMessageMediaType = itemView.findViewById(R.id.ivMessageMediaType);
            this.selectedBadge = itemView.findViewById(R.id.selectedBadge);
            this.ivPinned = itemView.findViewById(R.id.ivPinned);
            this.ivMuted = itemView.findViewById(R.id.ivMuted);

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (canActivateMultiSelect) {
                        model.isSelected = !model.isSelected;
                        notifyDataSetChanged();

                        if (onItemClickedListener != null) {
                            onItemClickedListener.onLongItemClicked(model);
                            return true;
                        }
                    }
                    return false;
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isMultiSelectOn) {
                        model.isSelected = !model.isSelected;
                        notifyDataSetChanged();
                    }

                    if (onItemClickedListener != null) {
                        onItemClickedListener.onItemClicked(model);
                    }
                }
            });
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void bindItem(int position) {
            this.model = data.get(position);

            unreadLabel.setVisibility(View.GONE);
            ivMessageStatus.setVisibility(View.GONE);

            if (model.unreadCount > 0) {
                name.setTypeface(null, Typeface.BOLD); // change typeFace to bold

                if (model.typingList.size() > 0) {
                    lastMessage.setTypeface(null, Typeface.NORMAL);
                    lastMessage.setSelected(false);
                    lastMessage.setTextColor(ContextCompat.getColor(context, R.color.default_color_dark));
                } else {
                    lastMessage.setTypeface(null, Typeface.BOLD);
                    lastMessage.setSelected(true);
                    lastMessage.setTextColor(ContextCompat.getColor(context, R.color.selected_black_unselected_best_gray));
                }

                unreadLabel.setVisibility(View.VISIBLE); // show unread badge

                if (model.unreadCount > 99) {
                    unreadLabel.setText("99+");
                } else {
                    unreadLabel.setText(String.valueOf(model.unreadCount));
                }

            } else {
                name.setTypeface(null, Typeface.NORMAL);
                lastMessage.setTypeface(null, Typeface.NORMAL);
                lastMessage.setSelected(false);
                if (model.typingList.size() > 0) {
                    lastMessage.setTextColor(ContextCompat.getColor(context, R.color.default_color_dark));
                } else {
                    lastMessage.setTextColor(ContextCompat.getColor(context, R.color.selected_black_unselected_best_gray));
                }

                if (model.lastUpdateUser != null) {
                    if (UserSingleton.userIsMe(model.lastUpdateUser) && model.lastMessage != null && model.lastMessage.deleted == 0 && model.lastMessage.type != 7) {
                        ivMessageStatus.setVisibility(View.VISIBLE);
                        if (model.lastMessage.seen) {
                            if (model.user != null && !model.user.shouldShowReadReceipt(model.lastMessage.created)) {
                                ivMessageStatus.setImageResource(R.drawable.chat_delivered_icon);
                            } else {
                                ivMessageStatus.setImageResource(R.drawable.chat_seen_icon);
                            }
                        } else {
                            if (model.lastMessage.delivered) {
                                ivMessageStatus.setImageResource(R.drawable.chat_delivered_icon);
                            } else {
                                ivMessageStatus.setImageResource(R.drawable.chat_sent_icon);
                            }
                        }
                    } else
                        ivMessageStatus.setVisibility(View.GONE);
                } else
                    ivMessageStatus.setVisibility(View.GONE);
            }

            ivPinned.setVisibility(model.pinned ? View.VISIBLE : View.GONE);


            @DrawableRes int mediaIcon;
            if ((mediaIcon = model.getLastMessageIcon()) != -1) {
                ivMessageMediaType.setImageResource(mediaIcon);
                ivMessageMediaType.setVisibility(View.VISIBLE);
            } else ivMessageMediaType.setVisibility(View.GONE);

            if (model.lastMessage != null) {
                if (model.lastMessage.deleted == 0) {
                    lastMessage.setTypeface(null, Typeface.NORMAL);
                } else {
                    lastMessage.setTypeface(null, Typeface.ITALIC);
                }
            } else {
                lastMessage.setTypeface(null, Typeface.NORMAL);
            }


            if (model.isSelected) {
                selectedBadge.setVisibility(View.VISIBLE);
                parentView.setBackgroundColor(context.getResources().getColor(R.color.selected_item_background));
            } else {
                selectedBadge.setVisibility(View.GONE);
                parentView.setBackgroundColor(Color.WHITE);
            }

            if (model.typingList.size() > 0) {
                // show typing
                RecentRecyclerViewAdapter.this.typing(model, lastMessage);
            } else {
                if (model.lastMessage != null) {
                    String message = model.generateLastMessageText();
                    lastMessage.setText(message);
                } else {
                    lastMessage.setText("");
                }
            }

            if (model.lastMessage != null) {
                lastMessageDate.setText(Utils.getDateWithMinHoursAndYesterday(model.lastMessage.created, "dd/MM/yy", lastMessageDate.getResources()));
            } else {
                ivMessageStatus.setVisibility(View.GONE);
            }
        }
    }

    public class PrivateChatViewHolder extends BaseViewHolder {

        ImageView avatar;
        ProgressBar pbAvatar;
        View onlineStatus;

        public PrivateChatViewHolder(View itemView) {
            super(itemView);
            this.avatar = itemView.findViewById(R.id.avatar);
            this.pbAvatar = itemView.findViewById(R.id.avatarProgressBar);
            this.onlineStatus = itemView.findViewById(R.id.viewOnlineStatus);
        }

        @Override
        public void bindItem(int position) {
            super.bindItem(position);
            avatar.setImageDrawable(null);
            pbAvatar.setVisibility(View.VISIBLE);
            onlineStatus.setVisibility(View.GONE);
            if (model.user != null) {
                if (model.contact == null) {
                    ContactModel contactModel = ContactsSingleton.getInstance().getContactFromServerId(model.user._id);
                    String title;
                    if (contactModel != null) {
                        model.contact = contactModel;
                        title = model.contact.displayName;
                    } else {
                        title = model.user.phoneNumber;
                    }
                    name.setText(title);
                } else {
                    name.setText(model.contact.displayName);
                }

                ivMuted.setVisibility(UserSingleton.getInstance().mutedUsers.contains(model.user._id) ? View.VISIBLE : View.GONE);

                if (model.lastMessage == null) {
                    lastMessage.setText(model.user.description);
                    lastMessageDate.setText("");
                }

                String avatarUrl = Utils.getAvatarUrl(model.user);
                if (avatarUrl.length() > 0 && model.user.shouldShowProfilePicture()) {
                    UtilsImage.setImage(avatarUrl, avatar, true, pbAvatar, new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                            pbAvatar.setVisibility(View.GONE);
                            if (PrivateChatViewHolder.this.model.user.onlineStatus == 1) {
                                onlineStatus.setVisibility(View.VISIBLE);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            pbAvatar.setVisibility(View.GONE);
                            if (PrivateChatViewHolder.this.model.user.onlineStatus == 1) {
                                onlineStatus.setVisibility(View.VISIBLE);
                            }
                            return false;
                        }
                    });
                } else {
                    pbAvatar.setVisibility(View.GONE);
                    avatar.setImageResource(R.drawable.ic_avatar_contact);
                    if (model.user.onlineStatus == 1) {
                        onlineStatus.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                name.setText("");
                lastMessage.setText("");
                avatar.setImageResource(R.drawable.ic_avatar_contact);
                pbAvatar.setVisibility(View.GONE);
                lastMessageDate.setText("");
                onlineStatus.setVisibility(View.GONE);
            }
        }
    }

    public class GroupChatViewHolder extends BaseViewHolder {

        RelativeLayout groupAvatarRl;
        GroupsAvatarManage groupAvatarManage;

        public GroupChatViewHolder(View itemView) {
            super(itemView);
            this.groupAvatarRl = itemView.findViewById(R.id.rlAvatarGroup);
            this.groupAvatarManage = new GroupsAvatarManage();
            groupAvatarManage.setViews(groupAvatarRl, groupAvatarRl.getContext());
        }

        @Override
        public void bindItem(int position) {
            super.bindItem(position);
            groupAvatarManage.resetViews();
            if (model.group != null) {
                name.setText(model.group.name);
                if (model.lastMessage == null) {
                    lastMessage.setText(model.group.description);
                    lastMessageDate.setText("");
                }
                groupAvatarManage.setGroupsAvatar(model.group);
            } else {
                name.setText("");
                lastMessage.setText("");
                groupAvatarManage.resetViews();
                lastMessageDate.setText("");
            }
        }
    }

    public class RoomChatViewHolder extends BaseViewHolder {

        ImageView avatar;
        ProgressBar pbAvatar;

        public RoomChatViewHolder(View itemView) {
            super(itemView);
            this.avatar = itemView.findViewById(R.id.avatar);
            this.pbAvatar = itemView.findViewById(R.id.avatarProgressBar);
        }

        @Override
        public void bindItem(int position) {
            super.bindItem(position);
            avatar.setImageDrawable(null);
            pbAvatar.setVisibility(View.VISIBLE);
            if (model.room != null) {
                name.setText(model.room.name);

                if (model.lastMessage == null) {
                    lastMessage.setText(model.room.description);
                    lastMessageDate.setText("");
                }

                ivMuted.setVisibility(UserSingleton.getInstance().mutedUsers.contains(model.room._id) ? View.VISIBLE : View.GONE);

                String roomUrl = Utils.getRoomUrl(model.room);

                if (roomUrl.length() > 0) {
                    UtilsImage.setImage(roomUrl, avatar, true, pbAvatar);
                } else {
                    pbAvatar.setVisibility(View.GONE);
                    avatar.setImageResource(R.drawable.ic_avatar_group);
                }
            } else {
                name.setText("");
                lastMessage.setText("");
                avatar.setImageResource(R.drawable.ic_avatar_group);
                pbAvatar.setVisibility(View.GONE);
                lastMessageDate.setText("");
            }
        }
    }


    public interface OnItemClickedListener {
        void onItemClicked(ChatsModel model);

        void onLongItemClicked(ChatsModel model);
    }
}
