/*
 * Shows a grid of gallery files with a thumbnail, a video marker for non-image files and a
 * selection overlay. Selection is kept in each GalleryFile's isSelected flag. Taps toggle it only
 * while multi-select is on, and long presses always toggle it. Each change is forwarded to
 * OnInteractListener so the owner can track the selected set and push it back through
 * checkSelected.
 */
package com.ralvaza.kamapp.gallery.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.gallery.GalleryActivity;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.view.CustomTextView;

import java.io.File;
import java.util.List;

public class GalleryFilesAdapter extends RecyclerView.Adapter<GalleryFilesAdapter.FileViewHolder> {

    private List<GalleryFile> fileList;
    private String galleryCacheFolderPath;
    private boolean isMultiSelectOn = false;

    private OnInteractListener listener;

    public GalleryFilesAdapter(List<GalleryFile> fileList, OnInteractListener listener) {
        this.fileList = fileList;
        this.listener = listener;
        galleryCacheFolderPath = GalleryActivity.getGalleryCachePath();
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_file, parent, false);
        return new FileViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
        holder.bind(position);
    }

    /**
     * Only changes behavior for later taps. No rows are redrawn.
     */
    public void setMultiSelectOn(boolean multiSelectOn) {
        isMultiSelectOn = multiSelectOn;
    }

    /**
     * Sets isSelected on every file to whether its _id appears in selectedFiles. An empty list
     * clears all flags. The inner loop stops at the first match and otherwise leaves the flag
     * false. The whole list is then redrawn.
     */
    public void checkSelected(List<GalleryFile> selectedFiles) {
        for (GalleryFile galleryFile : fileList) {
            if (selectedFiles.size() == 0) {
                galleryFile.isSelected = false;
            }
            for (GalleryFile selectedFile : selectedFiles) {
                if (selectedFile._id.equals(galleryFile._id)) {
                    galleryFile.isSelected = true;
                    break;
                } else {
                    galleryFile.isSelected = false;
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return fileList.size();
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {
        public CustomTextView tvName;
        public ImageView ivThumbnail, ivVideoIndicator, ivSelectedOverlay;

        public FileViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            ivThumbnail = itemView.findViewById(R.id.ivThumbnail);
            ivVideoIndicator = itemView.findViewById(R.id.ivVideoIndicator);
            ivSelectedOverlay = itemView.findViewById(R.id.ivSelectedOverlay);
        }

        public void bind(int position) {
            // Clears the recycled view so an earlier row's image is not shown while Glide loads.
            ivThumbnail.setImageBitmap(null);
            GalleryFile galleryFile = fileList.get(position);
            if (galleryFile.fileType == GalleryFile.Type.IMAGE) {
                ivVideoIndicator.setVisibility(View.GONE);
                Glide.with(itemView.getContext()).load(new File(galleryFile.path)).into(ivThumbnail);
            } else {
                ivVideoIndicator.setVisibility(View.VISIBLE);
                // Only non-image files get a gray placeholder while loading. Both branches load
                // from the file path.
                RequestOptions requestOptions = new RequestOptions()
                        .placeholder(R.drawable.square_gray);
                Glide.with(itemView.getContext()).load(new File(galleryFile.path)).apply(requestOptions).into(ivThumbnail);
            }
            if (galleryFile.isSelected) {
                ivSelectedOverlay.setVisibility(View.VISIBLE);
            } else {
                ivSelectedOverlay.setVisibility(View.GONE);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isMultiSelectOn) {
                        // The GalleryFile captured at bind time is toggled, and the row is redrawn
                        // at its current adapter position.
                        galleryFile.isSelected = !galleryFile.isSelected;
                        notifyItemChanged(FileViewHolder.this.getAdapterPosition());
                    }
                    // The listener is called on every tap, whether or not multi-select is on.
                    if (listener != null) {
                        listener.onFileClicked(galleryFile);
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press toggles selection even when multi-select is off. It reports the
                    // event as handled only when a listener is set.
                    galleryFile.isSelected = !galleryFile.isSelected;
                    notifyItemChanged(FileViewHolder.this.getAdapterPosition());
                    if (listener != null) {
                        listener.onFileLongClicked(galleryFile);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    public interface OnInteractListener {
        void onFileClicked(GalleryFile galleryFile);

        void onFileLongClicked(GalleryFile galleryFile);
    }
}
