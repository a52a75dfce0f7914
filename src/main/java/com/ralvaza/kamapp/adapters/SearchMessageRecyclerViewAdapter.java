/*
 * Shows message search results in a RecyclerView, choosing a row layout from each message's type
 * and, for file messages, from the file's MIME type. getItemViewType returns a layout resource id,
 * and onCreateViewHolder inflates that same id and picks the matching holder class. Every holder
 * extends BaseViewHolder, which fills the shared header (name, avatar, date, sender) and stores
 * the bound message in itemModel before the subclass adds its own content. Clicks are passed to an
 * optional OnItemClickedListener, and all audio rows share one AudioCellManage created by the
 * first audio holder.
 */
package com.ralvaza.kamapp.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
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
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.utils.AudioCellManage;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;
import com.ralvaza.kamapp.view.roundimage.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class SearchMessageRecyclerViewAdapter extends RecyclerView.Adapter<SearchMessageRecyclerViewAdapter.BaseViewHolder>{

    /**
     * The list handed to the constructor is kept as is, not copied; setData, addData, removeObject
     * and removeAllData all change it in place.
     */
    private List<Message> data;
    private Context context;
    /**
     * May be null; every click handler checks it before calling, so rows work without a listener
     * and clicks are then ignored.
     */
    private OnItemClickedListener onItemClickedListener;
    /**
     * Created lazily by the first AudioViewHolder and then shared by every audio row of this
     * adapter.
     */
    private AudioCellManage audioCellManage;


    public SearchMessageRecyclerViewAdapter(List<Message> data, Context context)
    {
        this.data=data;
        this.context=context;
    }

    public void setListener(OnItemClickedListener onItemClickedListener)
    {
        this.onItemClickedListener=onItemClickedListener;
    }

    /**
     * Replaces the contents rather than the list reference, so a list passed to the constructor
     * stays the live backing list; a full refresh follows because old and new rows can't be
     * matched.
     */
    public void setData(List<Message> data)
    {
        if(this.data==null)
            this.data=new ArrayList<>();
        this.data.clear();
        this.data.addAll(data);
        notifyDataSetChanged();
    }



    /**
     * Appends and announces only the new range. For example, with 10 rows and 5 new messages,
     * start is 10 and rows 10 to 14 are reported as inserted, so existing rows aren't rebound.
     */
    public void addData(List<Message> data)
    {
        if(this.data==null)
            this.data=new ArrayList<>();
        int start=this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(start,data.size());
    }

    /**
     * List.remove(Object) drops the first element equal to the argument and does nothing if there
     * is none; the full refresh runs either way.
     */
    public void removeObject(Message object)
    {
        data.remove(object);
        notifyDataSetChanged();
    }

    public void removeAllData()
    {
        data.clear();
        notifyDataSetChanged();
    }

    public Message getItem(int position)
    {
        return data.get(position);
    }

    /**
     * The layout resource id doubles as the view type, so onCreateViewHolder can inflate it
     * directly. An unlisted type keeps the default text layout. A type 2 message whose file is
     * null, or has a MIME type that is neither image nor audio, gets the generic file layout.
     */
    @Override
    public int getItemViewType(int position) {
        Message item=getItem(position);
        int layout=R.layout.item_search_message;

        // message types: 1 text, 2 file, 3 location, 4 contact, 5 sticker
        switch (item.type)
        {
            case 1:
                layout=R.layout.item_search_message;
                break;
            case 2:
                layout=R.layout.item_search_message_file;
                if(item.file!=null&&Utils.isMimeTypeImage(item.file.file.mimeType))
                {
                    layout=R.layout.item_search_message_image;
                }
                else if(item.file!=null&&Utils.isMimeTypeAudio(item.file.file.mimeType))
                {
                    layout=R.layout.item_search_message_audio;
                }
                break;
            case 3:
                layout=R.layout.item_search_message_location;
                break;
            case 4:
                // Contact cards reuse the file row; FileViewHolder tells them apart by type and
                // shows vCard fields instead of file details.
                layout=R.layout.item_search_message_file;
                break;
            case 5:
                layout=R.layout.item_search_message_stickers;
                break;
        }
        return layout;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType is always one of the layout ids from getItemViewType, so it can be inflated as
        // is.
        View v = LayoutInflater.from(context).inflate(viewType, parent, false);

        if(viewType==R.layout.item_search_message)
        {
            return new TextViewHolder(v);
        }
        if(viewType==R.layout.item_search_message_image)
        {
            return new ImageViewHolder(v);
        }
        if(viewType==R.layout.item_search_message_location)
        {
            return new LocationViewHolder(v);
        }
        if(viewType==R.layout.item_search_message_audio)
        {
            return new AudioViewHolder(v);
        }
        if(viewType==R.layout.item_search_message_file)
        {
            return new FileViewHolder(v);
        }
        if(viewType==R.layout.item_search_message_stickers)
        {
            return new StickerViewHolder(v);
        }
        // Fallback for a view type that matches no branch above.
        return new TextViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Dispatches through the holder's own bindItem override, so each row type binds itself.
        holder.bindItem(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Callbacks for the three click targets: the "view in chat" text of media rows, the whole row,
     * and the forward text.
     */
    public interface OnItemClickedListener
    {
        void onIconClicked(Message message);
        void onItemClicked(Message message);
        void onForward(Message message);
    }

    /**
     * Fields are looked up once per inflated view and reused as RecyclerView recycles the holder;
     * itemModel is replaced on every bind.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder implements Binder{

        TextView name,created;
        ImageView userAvatar;
        RelativeLayout parentView;
        TextView tvForward;
        Message itemModel;
        TextView tvMessgaeFrom;

        public BaseViewHolder(View itemView) {
            super(itemView);
            name=(TextView)itemView.findViewById(R.id.nameOfUser);
            created=(TextView)itemView.findViewById(R.id.tvMessageCreated);
            parentView=(RelativeLayout)itemView.findViewById(R.id.parentView);
            userAvatar=(ImageView)itemView.findViewById(R.id.avatar);
            tvForward=(TextView)itemView.findViewById(R.id.tvForward);
            tvMessgaeFrom=(TextView) itemView.findViewById(R.id.tvMessageRoomOrGroup);
        }

        @Override
        public void bindItem(final int position) {
            // Clears the recycled avatar first so a previous row's picture isn't shown while the
            // new one loads.
            userAvatar.setImageDrawable(null);
            itemModel=data.get(position);

            // Formats the creation time as day.month.year followed by the literal word "in" and a
            // 24-hour time, then prefixes the localized "created" label.
            String date=Utils.getDate(itemModel.created,"d.M.yyyy. 'in' HH:mm");
            date=created.getResources().getString(R.string.created_)+" "+date;

            created.setText(date);

            // The title source is picked in priority order: group, then room, then the target
            // user, then the sender. Groups and rooms get the group placeholder icon, and users
            // get the contact icon.
            if(itemModel.group!=null) {
                name.setText(itemModel.group.name);
                UtilsImage.setImage(Utils.getGroupUrl(itemModel.group), userAvatar,true,null,null,R.drawable.ic_avatar_group);
            } else if(itemModel.room!=null) {
                name.setText(itemModel.room.name);
                UtilsImage.setImage(Utils.getRoomUrl(itemModel.room), userAvatar,true,null,null,R.drawable.ic_avatar_group);
            } else if(itemModel.userModelTarget!=null) {
                name.setText(itemModel.userModelTarget.name);

                // When the user's profile picture shouldn't be shown, the placeholder is set
                // directly and no image is requested.
                if(itemModel.userModelTarget.shouldShowProfilePicture())
                {
                    UtilsImage.setImage(Utils.getAvatarUrl(itemModel.userModelTarget), userAvatar,true,null,null,R.drawable.ic_avatar_contact);
                }
                else
                {
                    userAvatar.setImageResource(R.drawable.ic_avatar_contact);
                }
            } else if (itemModel.user!=null)
            {
                name.setText(itemModel.getUser().name);

                if(itemModel.getUser().shouldShowProfilePicture())
                {
                    UtilsImage.setImage(Utils.getAvatarUrl(itemModel.getUser()), userAvatar,true,null,null,R.drawable.ic_avatar_contact);
                }
                else
                {
                    userAvatar.setImageResource(R.drawable.ic_avatar_contact);
                }
            }

            // The sender line is reset to empty when there is no user, so a recycled row doesn't
            // keep the previous sender.
            if(itemModel.user!=null) {
                tvMessgaeFrom.setText(context.getString(R.string.from)+": "+itemModel.getUser().name);
            } else {
                tvMessgaeFrom.setText("");
            }
            // The listeners read the itemModel field when clicked, not a copy taken now, so they
            // always report the message currently bound to this holder.
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onItemClickedListener!=null)
                        onItemClickedListener.onItemClicked(itemModel);
                }
            });
            tvForward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onItemClickedListener!=null)
                        onItemClickedListener.onForward(itemModel);
                }
            });
        }
    }

    public class TextViewHolder extends BaseViewHolder{


        TextView message;
        public TextViewHolder(View itemView) {
            super(itemView);
            message=(TextView) itemView.findViewById(R.id.tvMessage);
        }

        @Override
        public void bindItem(int position) {
            // Must run first: it sets itemModel, which the next line reads.
            super.bindItem(position);
            message.setText(itemModel.getDecryptedMessage());
        }
    }

    public class ImageViewHolder extends BaseViewHolder
    {
        RoundedImageView imageIV;
        ProgressBar pbLoadingImage;
        TextView tvViewInChat;
        public ImageViewHolder(View itemView) {
            super(itemView);
            imageIV=(RoundedImageView)itemView.findViewById(R.id.image);
            // The corner radius and a 1 dp gray border are set once per holder. applyDimension
            // converts dp to pixels, so on a display with density 2.0 the border is 2 px.
            imageIV.setCornerRadius(context.getResources().getDimension(R.dimen.corners_for_bubble));
            float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
            imageIV.setBorderWidth(strokeWidth);
            imageIV.setBorderColor(ContextCompat.getColor(context,R.color.gray_favorite_cell_border));
            pbLoadingImage=(ProgressBar)itemView.findViewById(R.id.pbLoadingImage);
            // The "view in chat" text uses the tvPinnedLocation id in every layout that has it.
            tvViewInChat=(TextView)itemView.findViewById(R.id.tvPinnedLocation);
        }

        @Override
        public void bindItem(int position) {
            super.bindItem(position);

            // Loads the picture by its file id, and pbLoadingImage is passed along as the loading
            // indicator.
            UtilsImage.setImage(Utils.getFileUrlFromId(itemModel.file.file.id), imageIV,true,pbLoadingImage);

            tvViewInChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onItemClickedListener!=null)
                        onItemClickedListener.onIconClicked(itemModel);
                }
            });
        }
    }

    public class LocationViewHolder extends BaseViewHolder
    {
        RoundedImageView imageIV;
        ProgressBar pbLoadingImage;
        TextView tvViewInChat;
        public LocationViewHolder(View itemView) {
            super(itemView);
            imageIV=(RoundedImageView)itemView.findViewById(R.id.image);
            imageIV.setCornerRadius(context.getResources().getDimension(R.dimen.corners_for_bubble));
            float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
            imageIV.setBorderWidth(strokeWidth);
            imageIV.setBorderColor(ContextCompat.getColor(context,R.color.gray_favorite_cell_border));
            pbLoadingImage=(ProgressBar)itemView.findViewById(R.id.pbLoadingImage);
            tvViewInChat=(TextView)itemView.findViewById(R.id.tvPinnedLocation);
        }

        @Override
        public void bindItem(int position) {
            super.bindItem(position);
            // Builds a static map image request centred on the message's latitude and longitude,
            // with zoom 14 and a 300x300 size.
            String url = "http://maps.google.com/maps/api/staticmap?center=" + itemModel.location.lat + "," + itemModel.location.lng + "&zoom=14&size=300x300&sensor=false";
            UtilsImage.setImage(url,imageIV,true,pbLoadingImage);

            tvViewInChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onItemClickedListener!=null)
                        onItemClickedListener.onIconClicked(itemModel);
                }
            });
        }
    }

    public class FileViewHolder extends BaseViewHolder
    {

        TextView title;
        ImageView fileIcon;
        TextView tvViewInChat;
        public FileViewHolder(View itemView) {
            super(itemView);
            fileIcon=(ImageView)itemView.findViewById(R.id.fileIcon);
            title=(TextView)itemView.findViewById(R.id.title);
            tvViewInChat=(TextView)itemView.findViewById(R.id.tvPinnedLocation);
        }

        @Override
        public void bindItem(int position) {
            super.bindItem(position);

            // Defaults to the generic file icon with an empty title, which is also what a type 2
            // message without a file shows; clearing the title keeps a recycled row from showing
            // old text.
            int imgRes = R.drawable.ic_favorite_file;
            title.setText("");
            // type 2 is a file message, type 4 a contact card
            if(itemModel.type==2&&itemModel.file!=null)
            {
                String text="";
                // Shows the file name on the first line and a human-readable size on the second;
                // Long.valueOf turns the stored size into the long that readableFileSize takes.
                text+=itemModel.file.file.name + "\n" + Utils.readableFileSize(Long.valueOf(itemModel.file.file.size));
                title.setText(text);

                // Videos only change the icon; the title stays name and size.
                if(Utils.isMimeTypeVideo(itemModel.file.file.mimeType))
                    imgRes=R.drawable.ic_favorite_play_video;
            }
            else if(itemModel.type==4)
            {
                // The parser gets the vCard text from message and a localized fallback name. The
                // result's first two entries are always printed, and the third goes on its own
                // line only when not empty. For example, name, phone and an empty email give two
                // lines.
                String[] data=VCardParser.getNameAndFirstPhoneAndFirstEmail(itemModel.message,context.getString(R.string.no_name));
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(data[0]);
                stringBuilder.append("\n");
                stringBuilder.append(data[1]);
                if(!TextUtils.isEmpty(data[2])) {
                    stringBuilder.append("\n");
                    stringBuilder.append(data[2]);
                }
                title.setText(stringBuilder.toString());
                imgRes = R.drawable.ic_favorite_contact;
            }
            fileIcon.setImageResource(imgRes);

            tvViewInChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onItemClickedListener!=null)
                        onItemClickedListener.onIconClicked(itemModel);
                }
            });
        }
    }

    public class AudioViewHolder extends BaseViewHolder{
        SeekBar sbAudioProgress;
        ImageButton playPause;
        TextView tvViewInChat;
        Chronometer chronometer;
        public AudioViewHolder(View itemView) {
            super(itemView);
            sbAudioProgress=(SeekBar)itemView.findViewById(R.id.sbAudio);
            playPause=(ImageButton)itemView.findViewById(R.id.icPlayPauseButton);
            chronometer=(Chronometer)itemView.findViewById(R.id.cTimeOfAudio);
            // Padding is removed so the progress track spans the full width of its view.
            sbAudioProgress.setPadding(0, 0, 0, 0);

            // The tint is applied only on builds below 21.
            if(Utils.isBuildBelow(21))
            {
                sbAudioProgress.getProgressDrawable().setColorFilter(ContextCompat.getColor(context,R.color.gray_light_color), PorterDuff.Mode.SRC_IN);
            }

            if(audioCellManage==null)
                audioCellManage=new AudioCellManage();

            tvViewInChat=(TextView)itemView.findViewById(R.id.tvPinnedLocation);
        }

        @Override
        public void bindItem(int position) {
            super.bindItem(position);
            // Resets first because the holder is recycled: the controls may still show another
            // message's playback state before the new file is attached.
            audioCellManage.resetVoiceControls(playPause,sbAudioProgress,chronometer,context);
            audioCellManage.setVoiceControls(itemModel.file,playPause,sbAudioProgress,chronometer);

            tvViewInChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onItemClickedListener!=null)
                        onItemClickedListener.onIconClicked(itemModel);
                }
            });
        }
    }

    public class StickerViewHolder extends BaseViewHolder
    {
        RoundedImageView imageIV;
        ProgressBar pbLoadingImage;
        public StickerViewHolder(View itemView) {
            super(itemView);
            imageIV=(RoundedImageView)itemView.findViewById(R.id.image);
            imageIV.setCornerRadius(context.getResources().getDimension(R.dimen.corners_for_bubble));
            float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
            imageIV.setBorderWidth(strokeWidth);
            imageIV.setBorderColor(ContextCompat.getColor(context,R.color.gray_favorite_cell_border));
            pbLoadingImage=(ProgressBar)itemView.findViewById(R.id.pbLoadingImage);
        }

        @Override
        public void bindItem(int position) {
            super.bindItem(position);

            // For stickers, message holds either a full URL, used as is, or a value that
            // getUrlForStickers turns into a URL. The "http" prefix test also matches https
            // addresses.
            String url=itemModel.message;

            if(url.startsWith("http"))
            {
                UtilsImage.setImage(url, imageIV, true, pbLoadingImage);
            }
            else
            {
                UtilsImage.setImage(Utils.getUrlForStickers(url), imageIV, true, pbLoadingImage);
            }
        }
    }

    /**
     * Each holder class implements bindItem, and overrides call super.bindItem first so the shared
     * header and itemModel are set before their own fields.
     */
    public interface Binder
    {
        public void bindItem(int position);
    }
}
