/*
 * Binds date-grouped document messages to a sticky-header grid. Each inner list is one section,
 * titled from the sectionHeader of its first message, and each item shows the file name, sent date
 * and readable size. setData swaps in new sections and refreshes all of them, and taps on an item
 * go to the listener if one is set.
 */
package com.ralvaza.kamapp.chat.media.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.utils.Utils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GroupedDocumentsAdapter extends StickyHeaderGridAdapter {

    private List<List<Message>> documentList;
    private OnDocumentClickListener listener;

    public GroupedDocumentsAdapter(List<List<Message>> documentList) {
        this.documentList = documentList;
    }

    public void setListener(OnDocumentClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the whole section list; notifyAllSectionsDataSetChanged makes the grid rebind every
     * header and item, so an empty list clears the view.
     */
    public void setData(List<List<Message>> documentList) {
        this.documentList = documentList;
        notifyAllSectionsDataSetChanged();
    }

    @Override
    public int getSectionCount() {
        return documentList.size();
    }

    @Override
    public int getSectionItemCount(int section) {
        return documentList.get(section).size();
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
        return new DocumentHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_header, parent, false));
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
        return new DocumentItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_file, parent, false));
    }

    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int section) {
        DocumentHeaderViewHolder headerViewHolder = (DocumentHeaderViewHolder) viewHolder;
        // Every message in a section carries the same sectionHeader, so the first one stands for
        // the section; this needs each section to hold at least one message.
        String headerString = getHeaderString(documentList.get(section).get(0).sectionHeader);
        if (headerString != null)
            headerViewHolder.tvHeaderTitle.setText(headerString.toUpperCase());
    }

    @Override
    public void onBindItemViewHolder(ItemViewHolder viewHolder, int section, int position) {
        DocumentItemViewHolder itemViewHolder = (DocumentItemViewHolder) viewHolder;
        final Message message = documentList.get(section).get(position);
        // Messages without file data are skipped, and the holder is left unchanged.
        if (message == null || message.file == null) {
            return;
        }

        itemViewHolder.tvFileName.setText(message.file.file.name);
        // created is read as epoch milliseconds and shown as day/month/year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        String dateString = dateFormat.format(new Date(message.created));
        itemViewHolder.tvFileDate.setText(dateString);
        itemViewHolder.tvFileName.setText(message.file.file.name);

        // The size falls back to "-" when the conversion to long throws NumberFormatException;
        // otherwise Utils.readableFileSize formats the byte count.
        String fileSize = "-";
        try {
            fileSize = Utils.readableFileSize(Long.valueOf(message.file.file.size));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        itemViewHolder.tvFileSize.setText(fileSize);
        itemViewHolder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDocumentMessageClick(message);
            }
        });
    }

    // 15 marks the current month, smaller values are month indexes, larger ones are years
    private String getHeaderString(int month) {
        if (month == 15)
            return KamappApplication.getAppContext().getString(R.string.recent);
        // Keys 0 to 11 index DateFormatSymbols.getMonths() for the default locale, so key 4 gives
        // the fifth month's name; any key from 13 up, such as a year, is printed as its number.
        if (month < 13)
            return DateFormatSymbols.getInstance(Locale.getDefault()).getMonths()[month];
        else
            return String.valueOf(month);
    }

    /**
     * Receives the tapped message; taps do nothing while no listener is set.
     */
    public interface OnDocumentClickListener {
        void onDocumentMessageClick(Message message);
    }

    public static class DocumentHeaderViewHolder extends HeaderViewHolder {
        TextView tvHeaderTitle;

        public DocumentHeaderViewHolder(View itemView) {
            super(itemView);
            tvHeaderTitle = (TextView) itemView.findViewById(R.id.tvHeaderTitle);
        }
    }

    public static class DocumentItemViewHolder extends ItemViewHolder {
        ImageView ivFileIcon;
        TextView tvFileName;
        TextView tvFileSize;
        TextView tvFileDate;

        public DocumentItemViewHolder(View itemView) {
            super(itemView);
            ivFileIcon = (ImageView) itemView.findViewById(R.id.ivFileIcon);
            tvFileName = (TextView) itemView.findViewById(R.id.tvFileName);
            tvFileSize = (TextView) itemView.findViewById(R.id.tvFileSize);
            tvFileDate = (TextView) itemView.findViewById(R.id.tvFileDate);
        }
    }
}
