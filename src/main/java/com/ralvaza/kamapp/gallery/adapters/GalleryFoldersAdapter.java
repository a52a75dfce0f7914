/*
 * Shows gallery folders as rows with a name, a file count and a thumbnail of the folder's latest
 * file, and reports taps by folder name. Image thumbnails load straight from the file. Video
 * thumbnails are read from a gallery cache file named by the file's _id, and on a cache miss they
 * are decoded through Glide and written to that cache file for later binds.
 */
package com.ralvaza.kamapp.gallery.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.gallery.GalleryActivity;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.gallery.models.GalleryFolder;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.view.CustomTextView;

import java.io.File;
import java.util.List;

public class GalleryFoldersAdapter extends RecyclerView.Adapter<GalleryFoldersAdapter.FolderViewHolder> {

    private List<GalleryFolder> galleryFolders;

    private OnInteractListener listener;

    public GalleryFoldersAdapter(List<GalleryFolder> galleryFolders, OnInteractListener listener) {
        this.galleryFolders = galleryFolders;
        this.listener = listener;
    }

    @NonNull
    @Override
    public FolderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_folder, parent, false);
        return new FolderViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull FolderViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return galleryFolders.size();
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {
        public CustomTextView tvName, tvNumberOfFiles;
        public ImageView ivThumbnail;

        public FolderViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvNumberOfFiles = itemView.findViewById(R.id.tvNumberOfFiles);
            ivThumbnail = itemView.findViewById(R.id.ivThumbnail);
        }

        public void bind(int position) {
            // The name is captured for the click listener, so a tap reports the folder this row
            // was bound to.
            final String folderName = galleryFolders.get(position).name;
            tvName.setText(folderName);
            if (galleryFolders != null && galleryFolders.get(position) != null) {
                // Shows the number of files, or an empty label when the list is null.
                if (galleryFolders.get(position).files != null)
                    tvNumberOfFiles.setText(String.valueOf(galleryFolders.get(position).files.size()));
                else
                    tvNumberOfFiles.setText("");
                if (galleryFolders.get(position).latestFile != null) {
                    if (galleryFolders.get(position).latestFile.fileType == GalleryFile.Type.IMAGE) {
                        Glide.with(itemView).load(new File(galleryFolders.get(position).latestFile.path)).into(ivThumbnail);
                    } else {
                        final String galleryCachePath = GalleryActivity.getGalleryCachePath();
                        if (galleryCachePath != null) {
                            // The cache file is named by the latest file's _id inside the gallery
                            // cache folder.
                            final String galleryCacheFilePath = galleryCachePath + "/" + galleryFolders.get(position).latestFile._id;
                            File galleryFile = new File(galleryCacheFilePath);
                            if (galleryFile.exists()) {
                                Glide.with(itemView).load(galleryFile).into(ivThumbnail);
                            } else {
                                // Loaded as a Bitmap so onResourceReady receives a bitmap that can
                                // be saved to the cache path.
                                Glide.with(itemView.getContext()).asBitmap().load(new File(galleryFolders.get(position).latestFile.path)).listener(new RequestListener<Bitmap>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                        // Writes the decoded frame to the cache so the next bind
                                        // takes the exists() branch. Returning false still lets
                                        // Glide set the image into the view.
                                        Utils.saveBitmapToFile(resource, galleryCacheFilePath);
                                        return false;
                                    }
                                }).into(ivThumbnail);
                            }
                        }
                    }
                } else {
                    // Clears any image left on the recycled view when the folder has no latest
                    // file.
                    Glide.with(itemView).clear(ivThumbnail);
                }
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onFolderClicked(folderName);
                    }
                }
            });
        }
    }

    public interface OnInteractListener {
        void onFolderClicked(String folderName);
    }
}
