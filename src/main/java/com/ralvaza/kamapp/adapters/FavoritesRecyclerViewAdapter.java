/*
 * Shows a list of favorited chat messages, choosing a different row layout and view holder for
 * each message kind. getItemViewType returns a layout resource id, onCreateViewHolder inflates
 * that id and picks the matching holder, and onBindViewHolder hands the position to the holder's
 * bindItem. Each holder subclass first runs BaseViewHolder.bindItem to fill in the shared header,
 * name, avatar, date, sender and action links, then fills its own content. Row clicks and actions
 * go to the OnItemClickedListener set through setListener. Audio rows share one AudioCellManage
 * held by the adapter.
 */
package com.ralvaza.kamapp.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.chat.utils.VCardParser;
import com.ralvaza.kamapp.contacts.ContactModel;
import com.ralvaza.kamapp.contacts.ContactsSingleton;
import com.ralvaza.kamapp.models.FavoriteModel;
import com.ralvaza.kamapp.utils.AudioCellManage;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;
import com.ralvaza.kamapp.view.roundimage.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class FavoritesRecyclerViewAdapter extends RecyclerView.Adapter<FavoritesRecyclerViewAdapter.BaseViewHolder> {


    /**
     * Used for inflating rows, resolving strings and colors, and passed to the parser and audio
     * helpers.
     */
    private Context context;
    /**
     * Backing list that the setData, addData and removeObject methods change in place; position
     * indexes into it directly.
     */
    private List<FavoriteModel> data;

    /**
     * May be null; every click handler checks it before calling, so clicks before setListener are
     * ignored.
     */
    private OnItemClickedListener onItemClickedListener;

    /**
     * Created lazily by the first AudioViewHolder constructor and then shared by all audio rows.
     */
    private AudioCellManage audioCellManage;


    /**
     * Lets onBindViewHolder call bindItem on any holder subclass without knowing its concrete
     * type.
     */
    public interface Binder {
        void bindItem(int position);
    }

    /**
     * Receives the row tap, the "view in chat" link (onIconClicked), forward and remove actions,
     * each with the bound FavoriteModel.
     */
    public interface OnItemClickedListener {
        void onItemClicked(FavoriteModel favoriteModel);

        void onIconClicked(FavoriteModel favoriteModel);

        void onForward(FavoriteModel favoriteModel);

        void onRemoveFromFavorites(FavoriteModel favoriteModel);

    }

    public FavoritesRecyclerViewAdapter(List<FavoriteModel> data, Context context) {
        this.data = data;
        this.context = context;
    }

    public void setListener(OnItemClickedListener onItemClickedListener) {
        this.onItemClickedListener = onItemClickedListener;
    }

    /**
     * Replaces the contents rather than the list reference, so the adapter keeps its own list; a
     * null list is created first.
     */
    public void setData(List<FavoriteModel> users) {
        if (data == null)
            data = new ArrayList<>();
        data.clear();
        data.addAll(users);
        notifyDataSetChanged();
    }

    /**
     * Appends and notifies only the new range, e.g. 10 existing items plus 3 new gives
     * notifyItemRangeInserted(10, 3).
     */
    public void addData(List<FavoriteModel> chatMessages) {
        if (data == null)
            data = new ArrayList<>();
        // Taken before addAll so it points at the first inserted index.
        final int positionStart = data.size();
        data.addAll(chatMessages);
        notifyItemRangeInserted(positionStart, chatMessages.size());
    }

    /**
     * Removal is by equals on the model, followed by a full refresh instead of a single-item
     * notify.
     */
    public void removeObject(FavoriteModel object) {
        data.remove(object);
        notifyDataSetChanged();
    }

    public FavoriteModel getItem(int position) {
        return data.get(position);
    }

    /**
     * The returned value is a layout id, which doubles as the view type that onCreateViewHolder
     * inflates.
     */
    @Override
    public int getItemViewType(int position) {
        FavoriteModel favoriteModel = getItem(position);
        // message types: 1 text, 2 file, 3 location, 4 vcard, 5 sticker
        switch (favoriteModel.messageModel.type) {
            case 1:
                return R.layout.item_favorites;
            case 5:
                return R.layout.item_favorites_stickers;
            case 3:
                return R.layout.item_favorites_location;
            case 4:
                return R.layout.item_favorites_file;
            // A file message is split by MIME type: images and audio get their own layouts, and
            // anything else, including a null file, falls back to the generic file layout.
            case 2:
                if (favoriteModel.messageModel.file != null && Utils.isMimeTypeImage(favoriteModel.messageModel.file.file.mimeType))
                    return R.layout.item_favorites_image;
                else if (favoriteModel.messageModel.file != null && Utils.isMimeTypeAudio(favoriteModel.messageModel.file.file.mimeType))
                    return R.layout.item_favorites_audio;

                return R.layout.item_favorites_file;
        }
        // Any type not listed above is shown with the text layout.
        return R.layout.item_favorites;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout id from getItemViewType, so it can be inflated directly.
        View itemView = LayoutInflater.from(context).inflate(viewType, parent, false);
        if (viewType == R.layout.item_favorites)
            return new TextViewHolder(itemView);
        else if (viewType == R.layout.item_favorites_image)
            return new ImageViewHolder(itemView);
        else if (viewType == R.layout.item_favorites_location)
            return new LocationViewHolder(itemView);
        else if (viewType == R.layout.item_favorites_audio)
            return new AudioViewHolder(itemView);
        else if (viewType == R.layout.item_favorites_file)
            return new FileViewHolder(itemView);
        else if (viewType == R.layout.item_favorites_stickers)
            return new StickerViewHolder(itemView);

        // Unmatched view types fall back to the text holder.
        return new TextViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bindItem(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Holds the header views that every row layout shares, and binds the fields common to all
     * message kinds.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder implements Binder {

        TextView name;
        TextView created;
        ImageView userAvatar;
        RelativeLayout parentView;
        TextView tvForward, tvRemoveFromFavorites, tvMessgaeFrom;

        /**
         * The item bound most recently; click listeners read it when clicked, so they act on the
         * row's current item after recycling.
         */
        FavoriteModel favoriteModel;

        public BaseViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.nameOfUser);
            created = (TextView) itemView.findViewById(R.id.tvMessageCreated);

            parentView = (RelativeLayout) itemView.findViewById(R.id.parentView);
            userAvatar = (ImageView) itemView.findViewById(R.id.avatar);
            tvForward = (TextView) itemView.findViewById(R.id.tvForward);
            tvRemoveFromFavorites = (TextView) itemView.findViewById(R.id.tvRemoveFromFavorites);
            tvMessgaeFrom = (TextView) itemView.findViewById(R.id.tvMessageRoomOrGroup);
        }

        @Override
        public void bindItem(int position) {
            // Cleared first so that a recycled row does not show the previous item's avatar while
            // the new image loads.
            userAvatar.setImageDrawable(null);

            favoriteModel = data.get(position);

            // Contact lookup runs only while no contact is cached; a match is stored on the model,
            // so later binds of the same item skip it, while a miss leaves it null and the lookup
            // repeats.
            if (favoriteModel.messageModel.contactModel == null) {
                //current user from contacts
                ContactModel contactModelUser = ContactsSingleton.getInstance().getContactFromServerId(favoriteModel.messageModel.getUser()._id);
                if (contactModelUser != null) {
                    // The contact's display name replaces the sender's name on the model itself,
                    // so the sender text below uses it.
                    favoriteModel.messageModel.getUser().name = contactModelUser.displayName;
                    favoriteModel.messageModel.contactModel = contactModelUser;
                }

                //other users from contacts
                if (favoriteModel.messageModel.userModelTarget != null) {
                    ContactModel contactModel = ContactsSingleton.getInstance().getContactFromServerId(favoriteModel.messageModel.userModelTarget._id);
                    if (contactModel != null) {
                        favoriteModel.messageModel.userModelTarget.name = contactModel.displayName;
                    }
                }
            }

            //created
            String created = this.created.getResources().getString(R.string.created_) + " " + Utils.getDate(favoriteModel.messageModel.created, "d.M.yyyy. 'in' HH:mm");
            this.created.setText(created);

            //user name
            if (favoriteModel.messageModel.room != null) {
                name.setText(favoriteModel.messageModel.room.name);
                UtilsImage.setImage(Utils.getRoomUrl(favoriteModel.messageModel.room), userAvatar, true, null, null, R.drawable.ic_avatar_group);
            } else if (favoriteModel.messageModel.userModelTarget != null) {
                name.setText(favoriteModel.messageModel.userModelTarget.name);
                // When the profile picture should not be shown, the placeholder is set directly
                // and no URL is loaded.
                if (favoriteModel.messageModel.userModelTarget.shouldShowProfilePicture()) {
                    UtilsImage.setImage(Utils.getAvatarUrl(favoriteModel.messageModel.userModelTarget), userAvatar, true, null, null, R.drawable.ic_avatar_contact);
                } else {
                    userAvatar.setImageResource(R.drawable.ic_avatar_contact);
                }
            } else if (favoriteModel.messageModel.user != null) {
                name.setText(favoriteModel.messageModel.getUser().name);
                if (favoriteModel.messageModel.getUser().shouldShowProfilePicture()) {
                    UtilsImage.setImage(Utils.getAvatarUrl(favoriteModel.messageModel.getUser()), userAvatar, true, null, null, R.drawable.ic_avatar_contact);
                } else {
                    userAvatar.setImageResource(R.drawable.ic_avatar_contact);
                }
            }

            //message from
            String messageFrom = context.getString(R.string.from) + ": " + favoriteModel.messageModel.getUser().name;
            tvMessgaeFrom.setText(messageFrom);

            // Listeners are reassigned on every bind because the holder is reused for different
            // positions.
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickedListener != null) {
                        onItemClickedListener.onItemClicked(favoriteModel);
                    }
                }
            });

            tvForward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickedListener != null) {
                        onItemClickedListener.onForward(favoriteModel);
                    }
                }
            });

            tvRemoveFromFavorites.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickedListener != null) {
                        onItemClickedListener.onRemoveFromFavorites(favoriteModel);
                    }
                }
            });
        }
    }

    /**
     * Row for plain text messages.
     */
    public class TextViewHolder extends BaseViewHolder {

        TextView message;


        public TextViewHolder(View itemView) {
            super(itemView);
            message = (TextView) itemView.findViewById(R.id.tvMessage);
        }

        @Override
        public void bindItem(int position) {
            super.bindItem(position);

            // Shows the decrypted message text below the shared header.
            message.setText(favoriteModel.messageModel.getDecryptedMessage());
        }
    }


    /**
     * Row for file messages whose MIME type is an image.
     */
    public class ImageViewHolder extends BaseViewHolder {

        RoundedImageView imageIV;
        ProgressBar pbLoadingImage;
        TextView tvViewInChat;


        public ImageViewHolder(View itemView) {
            super(itemView);
            imageIV = (RoundedImageView) itemView.findViewById(R.id.image);

            imageIV.setCornerRadius(context.getResources().getDimension(R.dimen.corners_for_bubble));
            // A 1 dp border converted to pixels for the current screen, e.g. 2 px at density 2.0.
            imageIV.setBorderWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics()));
            imageIV.setBorderColor(ContextCompat.getColor(context, R.color.gray_favorite_cell_border));

            pbLoadingImage = (ProgressBar) itemView.findViewById(R.id.pbLoadingImage);
            tvViewInChat = (TextView) itemView.findViewById(R.id.tvPinnedLocation);
        }


        @Override
        public void bindItem(int position) {
            super.bindItem(position);

            // UtilsImage.setAdapterImage loads the picture from the message and uses
            // pbLoadingImage for progress.
            UtilsImage.setAdapterImage(favoriteModel.messageModel, imageIV, pbLoadingImage);

            tvViewInChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickedListener != null) {
                        onItemClickedListener.onIconClicked(favoriteModel);
                    }
                }
            });
        }
    }

    /**
     * Row for sticker messages; the image styling matches the image row, and it has no
     * view-in-chat link.
     */
    public class StickerViewHolder extends BaseViewHolder {

        RoundedImageView imageIV;
        ProgressBar pbLoadingImage;

        public StickerViewHolder(View itemView) {
            super(itemView);
            imageIV = (RoundedImageView) itemView.findViewById(R.id.image);

            imageIV.setCornerRadius(context.getResources().getDimension(R.dimen.corners_for_bubble));
            imageIV.setBorderWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics()));
            imageIV.setBorderColor(ContextCompat.getColor(context, R.color.gray_favorite_cell_border));

            pbLoadingImage = (ProgressBar) itemView.findViewById(R.id.pbLoadingImage);
        }


        @Override
        public void bindItem(int position) {
            super.bindItem(position);

            // The message body holds the sticker reference.
            String url = favoriteModel.messageModel.message;

            // A value starting with "http" is loaded as-is; anything else is turned into a URL by
            // Utils.getUrlForStickers.
            if (url.startsWith("http")) {
                UtilsImage.setImage(url, imageIV, true, pbLoadingImage);
            } else {
                UtilsImage.setImage(Utils.getUrlForStickers(url), imageIV, true, pbLoadingImage);
            }
        }
    }

    /**
     * Row for location messages, shown as a static map picture.
     */
    public class LocationViewHolder extends BaseViewHolder {

        RoundedImageView imageIV;
        ProgressBar pbLoadingImage;
        TextView tvViewInChat;


        public LocationViewHolder(View itemView) {
            super(itemView);
            imageIV = (RoundedImageView) itemView.findViewById(R.id.image);

            imageIV.setCornerRadius(context.getResources().getDimension(R.dimen.corners_for_bubble));
            imageIV.setBorderWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics()));
            imageIV.setBorderColor(ContextCompat.getColor(context, R.color.gray_favorite_cell_border));

            pbLoadingImage = (ProgressBar) itemView.findViewById(R.id.pbLoadingImage);
            tvViewInChat = (TextView) itemView.findViewById(R.id.tvPinnedLocation);
        }


        @Override
        public void bindItem(int position) {
            super.bindItem(position);

            //load image from the API
            String apiUrl = "http://maps.google.com/maps/api/staticmap?center=";
            // The map URL puts the coordinates in as "lat,lng", e.g. center=45.1,15.2 followed by
            // the zoom and size parameters.
            String latitudeLongtitude = favoriteModel.messageModel.location.lat + "," + favoriteModel.messageModel.location.lng;
            String zoom = "&zoom=14&size=300x300&sensor=false";
            String apiUrlStatic  = apiUrl + latitudeLongtitude + zoom;

            UtilsImage.setImage(apiUrlStatic,imageIV,true,pbLoadingImage);

            tvViewInChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickedListener != null) {
                        onItemClickedListener.onIconClicked(favoriteModel);
                    }
                }
            });
        }
    }

    /**
     * Row for non-image, non-audio files and for vCard messages; the link under the view id
     * tvPinnedLocation calls onIconClicked.
     */
    public class FileViewHolder extends BaseViewHolder {

        ImageView fileIcon;
        TextView title;
        TextView tvViewInChat;


        public FileViewHolder(View itemView) {
            super(itemView);
            fileIcon = (ImageView) itemView.findViewById(R.id.fileIcon);
            title = (TextView) itemView.findViewById(R.id.title);
            tvViewInChat = (TextView) itemView.findViewById(R.id.tvPinnedLocation);
        }


        @Override
        public void bindItem(int position) {
            super.bindItem(position);
            // Defaults chosen here stay in place when neither branch below matches, e.g. a file
            // message whose file is null.
            int res = R.drawable.ic_favorite_file;
            // Cleared so a recycled row does not keep the previous item's title.
            title.setText("");

            if (favoriteModel.messageModel.type == 2 && favoriteModel.messageModel.file != null) {
                // The title is the file name on one line and a readable size on the next, with the
                // size converted through Long.valueOf.
                String text = favoriteModel.messageModel.file.file.name + "\n" + Utils.readableFileSize(Long.valueOf(favoriteModel.messageModel.file.file.size));
                title.setText(text);
                // Videos get a play icon; all other files keep the generic file icon.
                if (Utils.isMimeTypeVideo(favoriteModel.messageModel.file.file.mimeType)){
                    res = R.drawable.ic_favorite_play_video;
                }
            } else if (favoriteModel.messageModel.type == 4) {
                // The parser returns a three-element array, and the no_name string is passed in as
                // its fallback text.
                String[] fileExtras = VCardParser.getNameAndFirstPhoneAndFirstEmail(favoriteModel.messageModel.message, context.getString(R.string.no_name));

                StringBuilder sb = new StringBuilder();

                // The first two elements always go on separate lines; the third is added on its
                // own line only when it is not empty, e.g. {"A", "1", ""} gives "A\n1".
                sb.append(fileExtras[0] + "\n");
                sb.append(fileExtras[1]);

                if (!TextUtils.isEmpty(fileExtras[2])) {
                    sb.append("\n");
                    sb.append(fileExtras[2]);
                }

                title.setText(sb.toString());
                res = R.drawable.ic_favorite_contact;
            }

            fileIcon.setImageResource(res);

            tvViewInChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickedListener != null) {
                        onItemClickedListener.onIconClicked(favoriteModel);
                    }
                }
            });
        }
    }

    /**
     * Row for audio files, with play/pause, seek bar and elapsed time controls driven by the
     * shared AudioCellManage.
     */
    public class AudioViewHolder extends BaseViewHolder {


        SeekBar sbAudioProgress;
        ImageButton playPause;
        Chronometer chronometer;
        TextView tvViewInChat;


        public AudioViewHolder(View itemView) {
            super(itemView);
            sbAudioProgress = (SeekBar) itemView.findViewById(R.id.sbAudio);
            playPause = (ImageButton) itemView.findViewById(R.id.icPlayPauseButton);
            chronometer = (Chronometer) itemView.findViewById(R.id.cTimeOfAudio);

            // Removes the seek bar's default padding so it lines up with the row edges.
            sbAudioProgress.setPadding(0, 0, 0, 0);

            // On builds below Lollipop the progress drawable is tinted with a color filter.
            if (Utils.isBuildBelow(Build.VERSION_CODES.LOLLIPOP))
                sbAudioProgress.getProgressDrawable().setColorFilter(ContextCompat.getColor(context, R.color.gray_light_color), PorterDuff.Mode.SRC_IN);


            if (audioCellManage == null) audioCellManage = new AudioCellManage();


            tvViewInChat = (TextView) itemView.findViewById(R.id.tvPinnedLocation);
        }


        @Override
        public void bindItem(int position) {
            super.bindItem(position);

            // Reset comes before set so that state from the item this recycled holder showed
            // before is cleared before the new file's controls are attached.
            audioCellManage.resetVoiceControls(playPause, sbAudioProgress, chronometer, context);
            audioCellManage.setVoiceControls(favoriteModel.messageModel.file, playPause, sbAudioProgress, chronometer);

            tvViewInChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickedListener != null) {
                        onItemClickedListener.onIconClicked(favoriteModel);
                    }
                }
            });
        }
    }
}
