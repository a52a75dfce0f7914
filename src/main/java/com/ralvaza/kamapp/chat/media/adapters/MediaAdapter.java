/*
 * Shows chat media messages as a flat RecyclerView list that can end in a "more" tile replacing
 * the last message. Each holder binds itself through bindItem, which onBindViewHolder calls for
 * every position. Media rows choose video, audio or image handling and a thumbnail source by file
 * availability. Counting, view typing, ids and binding all read one list reference, which setData
 * swaps before refreshing everything. Taps go to an optional listener, either with a position and
 * thumbnail or as a request for more.
 */
package com.ralvaza.kamapp.chat.media.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.BaseViewHolder> {

    private List<Message> mediaList;
    private OnMediaClickListener listener;
    /**
     * When true and the list has more than 4 entries, the last position shows the "more" tile
     * instead of a message.
     */
    private boolean showMoreItem = false;

    public MediaAdapter(List<Message> mediaList, boolean showMoreItem) {
        this.mediaList = mediaList;
        this.showMoreItem = showMoreItem;
    }

    public void setListener(OnMediaClickListener listener) {
        this.listener = listener;
    }

    public void setData(List<Message> mediaList) {
        this.mediaList = mediaList;
        notifyDataSetChanged();
    }

    public List<Message> getData() {
        return mediaList;
    }

    @Override
    public int getItemViewType(int position) {
        // Layout ids double as view type ids. With 5 messages and showMoreItem set, positions 0–3
        // are media cells and position 4 is the tile, so the fifth message is not drawn; with 4 or
        // fewer messages, every position is a media cell.
        if (showMoreItem && position == mediaList.size() - 1 && mediaList.size() > 4)
            return R.layout.item_media_more;
        else
            return R.layout.item_media;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Must match the values returned by getItemViewType.
        if (viewType == R.layout.item_media_more)
            return new MoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_more, parent, false));
        else
            return new MediaViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        // Hands binding to the holder, so each row type decides what it needs.
        holder.bindItem(position);
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty adapter rather than an exception.
        return mediaList != null ? mediaList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // RecyclerView consults this only when stable ids are enabled; two messages with equal
        // hash codes would then share an id.
        return mediaList.get(position).hashCode();
    }


    /**
     * A non-static inner class, so it reads the adapter's current mediaList and listener directly.
     */
    class MediaViewHolder extends BaseViewHolder {

        ImageView ivThumbnail;
        ImageView ivMediaType;
        TextView tvDuration;

        public MediaViewHolder(View itemView) {
            super(itemView);
            ivThumbnail = (ImageView) itemView.findViewById(R.id.ivThumbnail);
            ivMediaType = (ImageView) itemView.findViewById(R.id.ivMediaType);
            tvDuration = (TextView) itemView.findViewById(R.id.tvDuration);
        }

        @Override
        public void bindItem(int position) {
            super.bindItem(position);

            final Message message = mediaList.get(position);

            // Cancels any Glide load started for the previous message bound to this recycled row,
            // so a late image cannot land here.
            Glide.with(itemView.getContext()).clear(ivThumbnail);

            // Reset because the row may be recycled from a video or audio message; the branches
            // below show these again where needed.
            ivMediaType.setVisibility(View.GONE);
            tvDuration.setVisibility(View.GONE);

            // The message id gives each thumbnail a distinct transition name, so the view passed
            // on a tap can act as a shared-element target.
            ViewCompat.setTransitionName(ivThumbnail, message._id);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onMediaMessageClick(getAdapterPosition(), ivThumbnail);
                }
            });

            if (checkIsVideo(message)) {
                ivMediaType.setVisibility(View.VISIBLE);
                // The label appears only with file metadata; otherwise it stays hidden from the
                // reset above.
                if (message.file != null && message.file.file != null) {
                    tvDuration.setVisibility(View.VISIBLE);
                    // Whole minutes and remaining seconds, zero-padded: 125 gives "02:05", and
                    // 3725 gives "62:05".
                    String duration = String.format(Locale.getDefault(),
                            "%02d:%02d",
                            (int)(message.file.file.duration / 60),
                            (int)(message.file.file.duration % 60));
                    tvDuration.setText(duration);
                }
                ivMediaType.setImageResource(R.drawable.ic_video_white);

                // Tries a local thumbnail path, then a cached file named after the thumb, then a
                // download by thumb id, and otherwise leaves the view cleared.
                if (!TextUtils.isEmpty(message.localThumbPath))
                    UtilsImage.setFileImage(new File(message.localThumbPath), ivThumbnail, null);
                else if (message.file != null && message.file.thumb != null) {
                    File file = new File(Utils.getImageCacheFolderPath() + "/" + message.file.thumb.name);
                    if (file.exists())
                        UtilsImage.setFileImage(file, ivThumbnail, null);
                    else
                        UtilsImage.setImage(Utils.getFileUrlFromId(message.file.thumb.id), ivThumbnail, true, null);
                }
                else
                    Glide.with(itemView.getContext()).clear(ivThumbnail);
            } else if (checkIsAudio(message)) {
                ivMediaType.setVisibility(View.GONE);
                if (message.file != null && message.file.file != null) {
                    tvDuration.setVisibility(View.VISIBLE);
                    String duration = String.format(Locale.getDefault(),
                            "%02d:%02d",
                            (int)(message.file.file.duration / 60),
                            (int)(message.file.file.duration % 60));
                    tvDuration.setText(duration);
                }
                // Audio has no picture, so a fixed drawable is shown.
                Glide.with(itemView.getContext()).load(R.drawable.audio_missed_call).into(ivThumbnail);
            } else {

                // Expected path of a downloaded image: the file id directly followed by the file
                // name.
                File file = (message.file != null && message.file.file != null) ? new File(Utils.getImageFolderPath() + "/" + message.file.file.id + message.file.file.name) : null;

                // Without metadata the image comes from localPath, or failing that from the
                // decrypted message text; with metadata the order is the downloaded file, the
                // thumb URL, the full file URL, then an empty view.
                if (message.file == null) {
                    if (!TextUtils.isEmpty(message.localPath))
                        UtilsImage.setFileImage(new File(message.localPath), ivThumbnail, null);
                    else
                        UtilsImage.setImage(message.getDecryptedMessage(), ivThumbnail, true, null);
                }
                else if (file != null && file.exists())
                    UtilsImage.setFileImage(file, ivThumbnail, null);
                else if (message.file.thumb != null)
                    UtilsImage.setImage(Utils.getFileUrlFromId(message.file.thumb.id), ivThumbnail, true, null);
                else if (message.file.file != null)
                    UtilsImage.setImage(Utils.getFileUrlFromId(message.file.file.id), ivThumbnail, true, null);
                else
                    Glide.with(itemView.getContext()).clear(ivThumbnail);
            }

        }
    }

    /**
     * The tile has no message data to bind; it only forwards taps.
     */
    class MoreViewHolder extends BaseViewHolder {

        public MoreViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindItem(int position) {
            super.bindItem(position);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onMoreMessageClick();
                }
            });
        }
    }

    /**
     * A non-empty localPath alone decides the result, and mimeType is used only when there is no
     * local path.
     */
    private boolean checkIsVideo(Message message) {
        if (!TextUtils.isEmpty(message.localPath))
            return Utils.isPathVideo(message.localPath);
        if (message.file != null && message.file.file != null)
            return Utils.isMimeTypeVideo(message.file.file.mimeType);
        return false;
    }

    /**
     * Uses the same precedence as checkIsVideo; a message that is neither video nor audio is drawn
     * as an image.
     */
    private boolean checkIsAudio(Message message) {
        if (!TextUtils.isEmpty(message.localPath))
            return Utils.isPathAudio(message.localPath);
        if (message.file != null && message.file.file != null)
            return Utils.isMimeTypeAudio(message.file.file.mimeType);
        return false;
    }

    /**
     * The default bindItem does nothing, so subclasses call super and then bind their own views.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder implements Binder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindItem(int position) {
        }
    }

    public interface Binder {

        void bindItem(int position);
    }

    /**
     * onMediaMessageClick receives the row position and thumbnail; onMoreMessageClick is sent by
     * the tile.
     */
    public interface OnMediaClickListener {
        void onMediaMessageClick(int position, ImageView imageView);
        void onMoreMessageClick();
    }

}
