/*
 * Displays chat media messages in a sticky-header grid, with one section per inner list of
 * groupedMedia and a header taken from that section's first message. Each cell first decides
 * whether its message is a video, an audio file or otherwise an image. It then picks a thumbnail
 * source in order: a local file, the image cache, and finally a remote URL built from a file id.
 * Every count and bind call reads the nested list, so it should only be swapped through setData,
 * which refreshes all sections. Taps go to an optional listener with a position over media cells
 * only, the message and its thumbnail view.
 */
package com.ralvaza.kamapp.chat.media.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;

import java.io.File;
import java.text.DateFormatSymbols;
import java.util.List;
import java.util.Locale;

public class GroupedMediaAdapter extends StickyHeaderGridAdapter {

    /**
     * The outer list holds the sections and each inner list the cells of one section; it must be
     * non-null, and each inner list non-empty because the header reads its first element.
     */
    private List<List<Message>> groupedMedia;
    /**
     * Optional; taps do nothing while it is null.
     */
    private OnMediaClickListener listener;

    public GroupedMediaAdapter(List<List<Message>> groupedMedia) {
        this.groupedMedia = groupedMedia;
    }

    public void setListener(OnMediaClickListener listener) {
        this.listener = listener;
    }

    public void setData(List<List<Message>> groupedMedia) {
        this.groupedMedia = groupedMedia;
        // Replacing the reference without this call would leave the grid using the old section and
        // item counts.
        notifyAllSectionsDataSetChanged();
    }

    @Override
    public int getSectionCount() {
        return groupedMedia.size();
    }

    @Override
    public int getSectionItemCount(int section) {
        return groupedMedia.get(section).size();
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_header, parent, false);
        return new MediaHeaderViewHolder(view);
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media, parent, false);
        return new MediaItemViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder baseHolder, int section) {
        MediaHeaderViewHolder holder = (MediaHeaderViewHolder) baseHolder;
        // All messages in a section are expected to share one sectionHeader, so the first one
        // stands for the whole section.
        String header = getHeaderString(groupedMedia.get(section).get(0).sectionHeader);
        if (header != null)
            holder.tvHeaderTitle.setText(header.toUpperCase());
    }

    @Override
    public void onBindItemViewHolder(ItemViewHolder baseHolder, final int section, final int position) {

        final MediaItemViewHolder holder = (MediaItemViewHolder) baseHolder;
        final Message media = groupedMedia.get(section).get(position);

        // Holders are recycled, so a Glide load started for an earlier message could otherwise
        // finish into this view and show the wrong picture.
        Glide.with(holder.itemView.getContext()).clear(holder.ivThumbnail);

        // Reset to hidden because a recycled cell may still show the icon and duration of its last
        // message; the branches below show them again where needed.
        holder.ivMediaType.setVisibility(View.GONE);
        holder.tvDuration.setVisibility(View.GONE);

        // The message id gives each thumbnail a distinct transition name, so the view handed to
        // the listener can serve as a shared-element target.
        ViewCompat.setTransitionName(holder.ivThumbnail, media._id);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value from getSectionItemPosition is reduced by section + 1, which removes
                // one header row for each section up to and including this one; for example,
                // section 2 with a returned 10 yields 7.
                if (listener != null)
                    listener.onMediaMessageClick(
                            getSectionItemPosition(section, position) - section - 1,
                            media,
                            holder.ivThumbnail
                    );
            }
        });

        if (checkIsVideo(media)) {
            holder.ivMediaType.setVisibility(View.VISIBLE);
            // The duration label is shown only when file metadata exists; a video known only by
            // its local path shows just the icon.
            holder.tvDuration.setVisibility(media.file != null && media.file.file != null ? View.VISIBLE : View.GONE);
            if (media.file != null && media.file.file != null) {
                // Gives whole minutes and the remaining seconds, zero-padded: a duration of 125
                // gives "02:05", and 3725 gives "62:05" because minutes are never folded into
                // hours.
                String duration = String.format(Locale.getDefault(),
                        "%02d:%02d",
                        (int)(media.file.file.duration / 60),
                        (int)(media.file.file.duration % 60));
                holder.tvDuration.setText(duration);
            }
            holder.ivMediaType.setImageResource(R.drawable.ic_video_white);
            // Sources are tried in order: a local thumbnail path, then a cached file named after
            // the thumb, then a download by thumb id; if none applies, the view is left cleared.
            if (!TextUtils.isEmpty(media.localThumbPath))
                UtilsImage.setFileImage(new File(media.localThumbPath), holder.ivThumbnail, null);
            else if (media.file != null && media.file.thumb != null) {
                File file = new File(Utils.getImageCacheFolderPath() + "/" + media.file.thumb.name);
                if (file.exists())
                    UtilsImage.setFileImage(file, holder.ivThumbnail, null);
                else
                    UtilsImage.setImage(Utils.getFileUrlFromId(media.file.thumb.id), holder.ivThumbnail, true, null);
            } else
                Glide.with(holder.itemView.getContext()).clear(holder.ivThumbnail);
        } else if (checkIsAudio(media)) {
            holder.ivMediaType.setVisibility(View.GONE);
            holder.tvDuration.setVisibility(media.file != null && media.file.file != null ? View.VISIBLE : View.GONE);
            if (media.file != null && media.file.file != null) {
                String duration = String.format(Locale.getDefault(),
                        "%02d:%02d",
                        (int)(media.file.file.duration / 60),
                        (int)(media.file.file.duration % 60));
                holder.tvDuration.setText(duration);
            }
            // Audio has no picture of its own, so a fixed drawable fills the thumbnail.
            Glide.with(holder.itemView.getContext()).load(R.drawable.audio_missed_call).into(holder.ivThumbnail);
        } else {

            // Expected path of an already downloaded image, named by the file id followed directly
            // by the file name with no separator.
            File file = (media.file != null && media.file.file != null) ? new File(Utils.getImageFolderPath() + "/" + media.file.file.id + media.file.file.name) : null;

            // Without file metadata the image comes from localPath if set, and otherwise from the
            // decrypted message text passed as the image source. With metadata the order is the
            // downloaded file, then the thumb URL, then the full file URL, then an empty view.
            if (media.file == null) {
                if (!TextUtils.isEmpty(media.localPath))
                    UtilsImage.setFileImage(new File(media.localPath), holder.ivThumbnail, null);
                else
                    UtilsImage.setImage(media.getDecryptedMessage(), holder.ivThumbnail, true, null);
            }
            else if (file != null && file.exists())
                UtilsImage.setFileImage(file, holder.ivThumbnail, null);
            else if (media.file.thumb != null)
                UtilsImage.setImage(Utils.getFileUrlFromId(media.file.thumb.id), holder.ivThumbnail, true, null);
            else if (media.file.file != null)
                UtilsImage.setImage(Utils.getFileUrlFromId(media.file.file.id), holder.ivThumbnail, true, null);
            else
                Glide.with(holder.itemView.getContext()).clear(holder.ivThumbnail);
        }
    }

    private boolean checkIsVideo(Message message) {
        // A non-empty localPath decides on its own: if it is not a video path the result is false,
        // even when mimeType would say video. A message with neither source is never treated as
        // video.
        if (!TextUtils.isEmpty(message.localPath))
            return Utils.isPathVideo(message.localPath);
        if (message.file != null && message.file.file != null)
            return Utils.isMimeTypeVideo(message.file.file.mimeType);
        return false;
    }

    /**
     * Uses the same precedence as checkIsVideo; a message that is neither video nor audio falls
     * through to the image branch.
     */
    private boolean checkIsAudio(Message message) {
        if (!TextUtils.isEmpty(message.localPath))
            return Utils.isPathAudio(message.localPath);
        if (message.file != null && message.file.file != null)
            return Utils.isMimeTypeAudio(message.file.file.mimeType);
        return false;
    }

    /**
     * Header cell that holds only the section title.
     */
    public static class MediaHeaderViewHolder extends HeaderViewHolder {

        TextView tvHeaderTitle;

        public MediaHeaderViewHolder(View itemView) {
            super(itemView);
            tvHeaderTitle = (TextView) itemView.findViewById(R.id.tvHeaderTitle);
        }

    }

    /**
     * Grid cell made of a thumbnail, a media-type icon overlay and a duration label.
     */
    public static class MediaItemViewHolder extends ItemViewHolder {

        ImageView ivThumbnail;
        ImageView ivMediaType;
        TextView tvDuration;

        public MediaItemViewHolder(View itemView) {
            super(itemView);
            ivThumbnail = (ImageView) itemView.findViewById(R.id.ivThumbnail);
            ivMediaType = (ImageView) itemView.findViewById(R.id.ivMediaType);
            tvDuration = (TextView) itemView.findViewById(R.id.tvDuration);
        }

    }

    // 15 marks the recent section, values below 13 are month indexes, anything else is shown as is
    private String getHeaderString(int sectionHeader) {
        if (sectionHeader == 15)
            return KamappApplication.getAppContext().getString(R.string.recent);
        // getMonths() is indexed from zero, so 0 maps to the first month name.
        if (sectionHeader < 13)
            return DateFormatSymbols.getInstance(Locale.getDefault()).getMonths()[sectionHeader];
        // For example, 14 is shown as "14".
        return String.valueOf(sectionHeader);
    }

    /**
     * Receives the position over media cells, the tapped message and its thumbnail for a
     * shared-element transition.
     */
    public interface OnMediaClickListener {
        void onMediaMessageClick(int position, Message model, ImageView imageView);
    }

}
