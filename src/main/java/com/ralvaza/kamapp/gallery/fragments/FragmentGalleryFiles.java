/*
 * Lists device images and/or videos from one MediaStore bucket, or from all buckets, in a
 * three-column grid and reports selections to the hosting GalleryActivity. onCreate reads the
 * arguments and picks which media types to query from galleryContent and from whether the folder
 * name matches the localized "all images" or "all videos" label. It then queries MediaStore
 * synchronously and sorts filesList by GalleryFile's natural order. onCreateView builds the grid
 * and adapter over that same list and marks preselected items. Clicks are reported as single picks
 * or as add/remove, depending on singleFlag and the multi-select mode; a long click turns
 * multi-select on, and a cancelled editor result can reset it.
 */
package com.ralvaza.kamapp.gallery.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.base.BaseFragment;
import com.ralvaza.kamapp.chat.media.adapters.PauseOnFlingRecycleScrollListener;
import com.ralvaza.kamapp.gallery.GalleryActivity;
import com.ralvaza.kamapp.gallery.GalleryConst;
import com.ralvaza.kamapp.gallery.adapters.GalleryFilesAdapter;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.gallery.views.GalleryRecyclerDecorator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentGalleryFiles extends BaseFragment {

    private GalleryFilesAdapter filesAdapter;
    private RecyclerView rvGalleryFiles;
    /**
     * On when more than one item arrives preselected or after a long click; off again when the
     * selection empties or the editor returns a single file.
     */
    private boolean isMultiSelectOn = false;
    private boolean isAllImagesFolder = false;
    private boolean isAllVideosFolder = false;
    /**
     * Filled in onCreate before the adapter exists; the adapter is built over this same list.
     */
    private List<GalleryFile> filesList = new ArrayList<>();
    /**
     * Replaced by the argument list in onCreate, which may be null if that key is absent.
     */
    private List<GalleryFile> selectedMedia = new ArrayList<>();
    private String folderName;

    private OnGalleryFileInteractionListener listener;
    private GalleryActivity.GalleryContent galleryContent;
    /**
     * When true, every click is a single pick and long clicks are ignored.
     */
    private boolean singleFlag;

    public static FragmentGalleryFiles newInstance(GalleryActivity.GalleryContent galleryContent, String folderName, ArrayList<GalleryFile> selectedMedia, boolean singleImageFlag) {
        Bundle args = new Bundle();
        args.putSerializable("galleryContent", galleryContent);
        args.putSerializable("folderName", folderName);
        args.putParcelableArrayList("selectedMedia", selectedMedia);
        args.putBoolean("singleImageFlag", singleImageFlag);
        FragmentGalleryFiles fragment = new FragmentGalleryFiles();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            galleryContent = (GalleryActivity.GalleryContent) bundle.get("galleryContent");
            folderName = bundle.getString("folderName");
            singleFlag = bundle.getBoolean("singleImageFlag");
            selectedMedia = bundle.getParcelableArrayList("selectedMedia");
        }

        // A single preselected item keeps plain click mode; two or more start in multi-select.
        if (selectedMedia != null && selectedMedia.size() > 1)
            isMultiSelectOn = true;

        // Compared with localized strings, so a real bucket with the same name as the label is
        // treated as the "all" folder.
        if (folderName != null) {
            if (folderName.equals(getString(R.string.all_images)))
                isAllImagesFolder = true;
            else if (folderName.equals(getString(R.string.all_videos)))
                isAllVideosFolder = true;
        }

        // IMAGE content or the all-images folder loads images only; VIDEO content or the
        // all-videos folder loads videos only; anything else loads both, filtered by bucket name.
        if (galleryContent == GalleryActivity.GalleryContent.IMAGE || isAllImagesFolder) //Get only image files
            getImageFiles();
        else if (galleryContent == GalleryActivity.GalleryContent.VIDEO || isAllVideosFolder) { //Get only video files
            getVideoFiles();
        } else { //Get both image and video files
            getImageFiles();
            getVideoFiles();
        }
        // Sorting after both queries interleaves images and videos by GalleryFile's natural
        // ordering.
        Collections.sort(filesList);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gallery_files, container, false);
        rvGalleryFiles = rootView.findViewById(R.id.rvGalleryFiles);
        initAdapter();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof GalleryActivity) {
            try {
                listener = (OnGalleryFileInteractionListener) context;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    private void initAdapter() {
        rvGalleryFiles.addItemDecoration(new GalleryRecyclerDecorator(3, 3));
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        rvGalleryFiles.setLayoutManager(layoutManager);
        rvGalleryFiles.addOnScrollListener(new PauseOnFlingRecycleScrollListener(Glide.with(this)));
        filesAdapter = new GalleryFilesAdapter(filesList, new GalleryFilesAdapter.OnInteractListener() {
            @Override
            public void onFileClicked(GalleryFile file) {
                // Without a host listener, clicks do nothing.
                if (listener == null)
                    return;
                if (singleFlag) {
                    listener.onSingleFileClicked(file);
                } else if (isMultiSelectOn) {
                    if (file.isSelected) {
                        listener.onFileAdded(file);
                    } else {
                        listener.onFileRemoved(file);
                        // Leaves multi-select once the selectedMedia list is empty after a
                        // removal.
                        if (selectedMedia.size() == 0) {
                            isMultiSelectOn = false;
                            filesAdapter.setMultiSelectOn(isMultiSelectOn);
                        }
                    }
                } else {
                    listener.onSingleFileClicked(file);
                }
            }

            @Override
            public void onFileLongClicked(GalleryFile file) {
                if (singleFlag)
                    return;

                // A long click always enters multi-select unless singleFlag is set, so the check
                // below always passes its second condition.
                isMultiSelectOn = true;
                filesAdapter.setMultiSelectOn(isMultiSelectOn);

                if (listener != null && isMultiSelectOn) {
                    if (file.isSelected) {
                        listener.onFileAdded(file);
                    } else {
                        listener.onFileRemoved(file);
                    }
                }
            }
        });
        // Preselected items are marked before the adapter is attached.
        if (selectedMedia != null)
            filesAdapter.checkSelected(selectedMedia);
        filesAdapter.setMultiSelectOn(isMultiSelectOn);
        rvGalleryFiles.setAdapter(filesAdapter);
    }

    /**
     * Read by index below: 0 path, 1 id, 2 date added, 3 width, 4 height.
     */
    private final String imagesProjection[] = {
            MediaStore.MediaColumns.DATA,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT
    };
    /**
     * The "?" placeholder is bound to folderName as a selection argument.
     */
    private final String imagesSelection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?";

    private void getImageFiles() {

        // Rows come sorted ascending by DATE_ADDED; the all-images folder passes null selection
        // and arguments, so every image is returned.
        Cursor imagesCursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                imagesProjection,
                isAllImagesFolder ? null : imagesSelection,
                isAllImagesFolder ? null : new String[]{folderName},
                MediaStore.MediaColumns.DATE_ADDED);

        if (imagesCursor != null) {
            List<GalleryFile> imagesFiles = new ArrayList<>(imagesCursor.getCount());

            // Walking from last to first yields the newest images first.
            if (imagesCursor.moveToLast()) {
                do {
                    // Thread.interrupted() also clears the flag; on interrupt the method returns
                    // without adding any rows read so far.
                    if (Thread.interrupted()) {
                        return;
                    }
                    String data = imagesCursor.getString(imagesCursor.getColumnIndex(imagesProjection[0]));
                    String imageId = imagesCursor.getString(imagesCursor.getColumnIndex(imagesProjection[1]));
                    String dateAddedSeconds = imagesCursor.getString(imagesCursor.getColumnIndex(imagesProjection[2]));
                    String widthString = imagesCursor.getString(imagesCursor.getColumnIndex(imagesProjection[3]));
                    String heightString = imagesCursor.getString(imagesCursor.getColumnIndex(imagesProjection[4]));

                    if (data != null) {
                        // Missing or unparseable dimensions fall back to 1.
                        int width = 1;
                        if (widthString != null) {
                            try {
                                width = Integer.parseInt(widthString);
                            } catch (NumberFormatException ignored) {

                            }
                        }

                        int height = 1;
                        if (heightString != null) {
                            try {
                                height = Integer.parseInt(heightString);
                            } catch (NumberFormatException ignored) {

                            }
                        }

                        File file = new File(data);
                        // Rows whose file no longer exists on disk are skipped; the video loop
                        // makes no such check.
                        if (file.exists()) {
                            // Long.parseLong throws NumberFormatException for null as well, so a
                            // missing date stays -1.
                            long dateAddedSecondsLong = -1;
                            try {
                                dateAddedSecondsLong = Long.parseLong(dateAddedSeconds);
                            } catch (NumberFormatException ignored) {
                            }
                            // Images get duration -1.
                            imagesFiles.add(new GalleryFile(data, GalleryFile.Type.IMAGE, imageId, -1, width, height, dateAddedSecondsLong));
                        }
                    }
                } while (imagesCursor.moveToPrevious());
            }
            imagesCursor.close();
            filesList.addAll(imagesFiles);
        }
    }

    /**
     * Read by index below: 0 path, 1 id, 2 duration, 3 width, 4 height, 5 date added, 6
     * resolution.
     */
    private final String videosProjection[] = new String[]{
            MediaStore.MediaColumns.DATA,
            MediaStore.Video.Media._ID,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.Video.Media.RESOLUTION
    };
    private final String videosSelection = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " =?";

    private void getVideoFiles() {
        Cursor videosCursor = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                videosProjection,
                isAllVideosFolder ? null : videosSelection,
                isAllVideosFolder ? null : new String[]{folderName},
                MediaStore.MediaColumns.DATE_ADDED);

        if (videosCursor != null) {
            List<GalleryFile> videoFiles = new ArrayList<>(videosCursor.getCount());

            if (videosCursor.moveToLast()) {
                do {
                    if (Thread.interrupted()) {
                        return;
                    }
                    String data = videosCursor.getString(videosCursor.getColumnIndex(videosProjection[0]));
                    String videoId = videosCursor.getString(videosCursor.getColumnIndex(videosProjection[1]));
                    String videoDuration = videosCursor.getString(videosCursor.getColumnIndex(videosProjection[2]));
                    String widthString = videosCursor.getString(videosCursor.getColumnIndex(videosProjection[3]));
                    String heightString = videosCursor.getString(videosCursor.getColumnIndex(videosProjection[4]));
                    String dateAddedSeconds = videosCursor.getString(videosCursor.getColumnIndex(videosProjection[5]));
                    String resolution = videosCursor.getString(videosCursor.getColumnIndex(videosProjection[6]));

                    // Fall back to the "WIDTHxHEIGHT" resolution column for missing dimensions
                    if (resolution != null && (widthString == null || heightString == null)) {
                        // For example, "1920x1080" gives width "1920" and height "1080"; both
                        // values are replaced even when only one was missing, and a string that
                        // does not split into exactly two parts is ignored.
                        String[] parts = resolution.split("x");
                        if (parts.length == 2) {
                            if (parts[0] != null)
                                widthString = parts[0];
                            if (parts[1] != null)
                                heightString = parts[1];
                        }
                    }

                    // A null duration parses as "0"; an unparseable one also stays 0.
                    long mVideoDuration = 0;
                    try {
                        mVideoDuration = Long.parseLong(videoDuration == null ? "0" : videoDuration);
                    } catch (NumberFormatException ignored) {
                    }

                    long dateAddedSecondsLong = -1;
                    try {
                        dateAddedSecondsLong = Long.parseLong(dateAddedSeconds);
                    } catch (NumberFormatException ignored) {
                    }

                    int width = 1;
                    if (widthString != null) {
                        try {
                            width = Integer.parseInt(widthString);
                        } catch (NumberFormatException ignored) {

                        }
                    }

                    int height = 1;
                    if (heightString != null) {
                        try {
                            height = Integer.parseInt(heightString);
                        } catch (NumberFormatException ignored) {

                        }
                    }

                    // Rows without a path are skipped, as in the image loop.
                    if (data != null)
                        videoFiles.add(new GalleryFile(data, GalleryFile.Type.VIDEO, videoId, mVideoDuration, width, height, dateAddedSecondsLong));
                } while (videosCursor.moveToPrevious());
            }
            videosCursor.close();
            filesList.addAll(videoFiles);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled editor (EDIT_SELECTED_MEDIA_REQUEST_CODE) is handled here.
        // Everything else goes to super.
        if (requestCode == GalleryConst.EDIT_SELECTED_MEDIA_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
            if (data != null) {
                ArrayList<GalleryFile> mSelectedFiles = data.getParcelableArrayListExtra("selectedMedia");
                boolean addMore = data.getBooleanExtra("addMore", false);
                if (mSelectedFiles != null && filesAdapter != null) {
                    // One returned file with no request to add more means a single edit was
                    // cancelled: the selection is cleared and plain click mode returns.
                    if (!addMore && mSelectedFiles.size() == 1) {
                        isMultiSelectOn = false;
                        mSelectedFiles.clear();
                    } else {
                        isMultiSelectOn = true;
                    }
                    // The host receives the possibly cleared list before the adapter re-marks its
                    // items from it.
                    if (listener != null)
                        listener.onDataChanged(mSelectedFiles);
                    filesAdapter.setMultiSelectOn(isMultiSelectOn);
                    filesAdapter.checkSelected(mSelectedFiles);
                }
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Implemented by the host; onAttach casts only when the context is a GalleryActivity.
     */
    public interface OnGalleryFileInteractionListener {
        void onFileAdded(GalleryFile file);

        void onFileRemoved(GalleryFile file);

        void onSingleFileClicked(GalleryFile file);

        void onDataChanged(List<GalleryFile> selectedFiles);
    }

}
