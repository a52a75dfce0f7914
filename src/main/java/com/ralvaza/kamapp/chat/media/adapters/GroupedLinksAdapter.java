/*
 * Binds date-grouped link messages to a sticky-header grid, with sections taken from the outer
 * list and headers from each section's first sectionHeader. Each item shows the link preview data
 * stored in the message attributes, an image or a placeholder, and the decrypted message text.
 * Taps go to the listener.
 */
package com.ralvaza.kamapp.chat.media.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.utils.UtilsImage;
import com.ralvaza.kamapp.view.roundimage.RoundedImageView;

import java.text.DateFormatSymbols;
import java.util.List;
import java.util.Locale;

public class GroupedLinksAdapter extends StickyHeaderGridAdapter {

    private List<List<Message>> linkList;
    private OnLinkClickListener listener;

    public GroupedLinksAdapter(List<List<Message>> linkList) {
        this.linkList = linkList;
    }

    public void setListener(OnLinkClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces all sections and makes the grid rebind every header and item.
     */
    public void setData(List<List<Message>> linkList) {
        this.linkList = linkList;
        notifyAllSectionsDataSetChanged();
    }

    @Override
    public int getSectionCount() {
        return linkList.size();
    }

    @Override
    public int getSectionItemCount(int section) {
        return linkList.get(section).size();
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
        return new LinkHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_header, parent, false));
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
        return new LinkItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_link, parent, false));
    }

    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int section) {
        LinkHeaderViewHolder headerViewHolder = (LinkHeaderViewHolder) viewHolder;
        // Needs a non-empty section, since the title comes from its first message's key.
        String headerString = getHeaderString(linkList.get(section).get(0).sectionHeader);
        if (headerString != null)
            headerViewHolder.tvHeaderTitle.setText(headerString.toUpperCase());
    }

    @Override
    public void onBindItemViewHolder(ItemViewHolder viewHolder, int section, int position) {
        LinkItemViewHolder itemViewHolder = (LinkItemViewHolder) viewHolder;
        // The message and its attributes must be non-null; only linkData may be missing.
        final Message link = linkList.get(section).get(position);

        // The image is cleared first so a recycled holder never shows the previous link's image
        // while the new one loads or when this link has no preview.
        itemViewHolder.linkImgView.setImageDrawable(null);
        // Without link data, the text views and click listener are cleared before returning.
        if (link.attributes.linkData == null) {
            itemViewHolder.linkTitle.setText(null);
            itemViewHolder.linkDescription.setText(null);
            itemViewHolder.linkHost.setText(null);
            itemViewHolder.linkText.setText(null);
            // Removing the listener keeps a recycled row from opening the link that was bound to
            // it before.
            itemViewHolder.itemView.setOnClickListener(null);
            return;
        }

        // Without an image URL the row shows a placeholder drawable instead of staying blank.
        if (link.attributes.linkData.imageUrl != null) {
            UtilsImage.setImage(link.attributes.linkData.imageUrl, itemViewHolder.linkImgView, true, null, null, -1);
        } else {
            itemViewHolder.linkImgView.setImageDrawable(itemViewHolder.itemView.getResources().getDrawable(R.drawable.rectangle_link_item_image_placeholder));
        }

        // TextUtils.isEmpty covers both null and "", so either kind of missing title falls back to
        // the site name.
        if (TextUtils.isEmpty(link.attributes.linkData.title))
            itemViewHolder.linkTitle.setText(link.attributes.linkData.siteName);
        else
            itemViewHolder.linkTitle.setText(link.attributes.linkData.title);
        itemViewHolder.linkDescription.setText(link.attributes.linkData.desc);
        itemViewHolder.linkHost.setText(link.attributes.linkData.host);
        // The body text is the message's decrypted text, not a field of the preview data.
        itemViewHolder.linkText.setText(link.getDecryptedMessage());

        // The listener field is read at click time, so a listener set after binding still receives
        // taps.
        itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLinkMessageClick(link);
                }
            }
        });
    }

    // 15 marks the current month, smaller values are month indexes, larger ones are years
    private String getHeaderString(int month) {
        if (month == 15)
            return KamappApplication.getAppContext().getString(R.string.recent);
        // Keys 0 to 11 index the default locale's month names, so 0 gives the first month;
        // formatData only produces 0 to 11, 15 and year numbers.
        if (month < 13)
            return DateFormatSymbols.getInstance(Locale.getDefault()).getMonths()[month];
        else
            return String.valueOf(month);
    }

    /**
     * Receives the tapped link message.
     */
    public interface OnLinkClickListener {
        void onLinkMessageClick(Message message);
    }

    public static class LinkHeaderViewHolder extends HeaderViewHolder {
        TextView tvHeaderTitle;

        public LinkHeaderViewHolder(View itemView) {
            super(itemView);
            tvHeaderTitle = (TextView) itemView.findViewById(R.id.tvHeaderTitle);
        }
    }

    public static class LinkItemViewHolder extends ItemViewHolder {
        RoundedImageView linkImgView;
        TextView linkTitle;
        TextView linkDescription;
        TextView linkHost;
        TextView linkText;

        public LinkItemViewHolder(View itemView) {
            super(itemView);
            linkImgView = (RoundedImageView) itemView.findViewById(R.id.linkImgView);
            // The corner radius is set once per holder, since holders are reused across binds.
            linkImgView.setCornerRadius(10.0F);
            linkTitle = (TextView) itemView.findViewById(R.id.linkTitle);
            linkDescription = (TextView) itemView.findViewById(R.id.linkDescription);
            linkHost = (TextView) itemView.findViewById(R.id.linkHost);
            linkText = (TextView) itemView.findViewById(R.id.linkText);
        }
    }
}
