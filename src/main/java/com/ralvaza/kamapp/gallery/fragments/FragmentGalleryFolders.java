/*
 * Builds the list of media folders shown in a two-column grid from the device's image and video
 * media store rows. onCreate reads the content kind from the arguments and scans images, videos or
 * both into galleryFolders and the flat file lists. It then puts aggregate folders at the front.
 * onCreateView later hands that same galleryFolders list to the adapter, so the scan must finish
 * before the view is created. Folder taps are forwarded by display name to the hosting
 * GalleryActivity when it implements the listener interface.
 */
package com.ralvaza.kamapp.gallery.fragments;

import android.content.Context;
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

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.base.BaseFragment;
import com.ralvaza.kamapp.gallery.GalleryActivity;
import com.ralvaza.kamapp.gallery.adapters.GalleryFoldersAdapter;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.gallery.models.GalleryFolder;
import com.ralvaza.kamapp.gallery.views.GalleryRecyclerDecorator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FragmentGalleryFolders extends BaseFragment {
	
	/**
	 * Implemented by the host activity; it receives the display name the adapter reports for the
	 * tapped folder.
	 */
	public interface OnGalleryFolderInteractionListener {
		void onFolderClick(String folderName);
	}
	
	/**
	 * Selects which media the scan covers: IMAGE, VIDEO, or any other value (including null when
	 * no arguments were set), which means both.
	 */
	private GalleryActivity.GalleryContent galleryContent;
	/**
	 * Stays null when the host is not a GalleryActivity or does not implement the interface;
	 * folder clicks are then ignored.
	 */
	private OnGalleryFolderInteractionListener listener;
	private RecyclerView rvGalleryFolders;
	private GalleryFoldersAdapter foldersAdapter;
	private boolean singleFlag = false;
	
	/**
	 * Holds per-bucket folders in scan order, with aggregate folders inserted at the front, and is
	 * handed to the adapter in initAdapter.
	 */
	private List<GalleryFolder> galleryFolders = new ArrayList<>();
	/**
	 * Flat lists of every existing file, newest first, that back the aggregate folders.
	 */
	private List<GalleryFile> imageFilesList = new ArrayList<>();
	private List<GalleryFile> videoFilesList = new ArrayList<>();
	
	/**
	 * The newest row's file from each query, used as the aggregate folder's cover; it stays null
	 * when the query returns no rows.
	 */
	private GalleryFile latestImage;
	private GalleryFile latestVideo;
	
	/**
	 * Column order matters: the scan reads index 0 as bucket name, 1 as file path, 2 as id and 3
	 * as date added.
	 */
	private final String[] imagesProjection = new String[]{
			MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
			MediaStore.Images.Media.DATA,
			MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DATE_ADDED
	};
	private final String[] videosProjection = new String[]{
			MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
			MediaStore.Video.Media.DATA,
			MediaStore.Video.Media._ID,
			MediaStore.Video.Media.DATE_ADDED
	};
	
	/**
	 * Arguments are read back in onCreate; this variant leaves the single-image flag at its
	 * default of false.
	 */
	public static FragmentGalleryFolders newInstance(GalleryActivity.GalleryContent galleryContent) {
		Bundle args = new Bundle();
		args.putSerializable("galleryContent", galleryContent);
		FragmentGalleryFolders fragment = new FragmentGalleryFolders();
		fragment.setArguments(args);
		return fragment;
	}
	
	public static FragmentGalleryFolders newInstance(GalleryActivity.GalleryContent galleryContent, boolean singleImageFlag) {
		Bundle args = new Bundle();
		args.putSerializable("galleryContent", galleryContent);
		args.putBoolean("singleImageFlag", singleImageFlag);
		FragmentGalleryFolders fragment = new FragmentGalleryFolders();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getArguments();
		if (bundle != null) {
			galleryContent = (GalleryActivity.GalleryContent) bundle.get("galleryContent");
			singleFlag = bundle.getBoolean("singleImageFlag", false);
		}
		
		// Mixed mode scans images before videos, and getVideoFolders relies on that order to find
		// its own folder when an image bucket shares the name.
		if (galleryContent == GalleryActivity.GalleryContent.IMAGE) {
			getImageFolders();
		} else if (galleryContent == GalleryActivity.GalleryContent.VIDEO) {
			getVideoFolders();
		} else { // Displays all Images and Videos mixed
			getImageFolders();
			getVideoFolders();
		}
		
		// Must run after the scans, since it captures latestImage, latestVideo and the file lists
		// they filled.
		addAggregateFolders();
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gallery_folders, container, false);
		rvGalleryFolders = view.findViewById(R.id.rvGalleryFolders);
		initAdapter();
		return view;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A failed cast is caught and only logged, so a GalleryActivity without the interface
		// leaves listener null.
		if (context instanceof GalleryActivity) {
			try {
				listener = (OnGalleryFolderInteractionListener) context;
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void initAdapter() {
		rvGalleryFolders.addItemDecoration(new GalleryRecyclerDecorator(3, 2));
		final GridLayoutManager rvLayoutManager = new GridLayoutManager(getActivity(), 2);
		rvGalleryFolders.setLayoutManager(rvLayoutManager);
		
		foldersAdapter = new GalleryFoldersAdapter(galleryFolders, new GalleryFoldersAdapter.OnInteractListener() {
			@Override
			public void onFolderClicked(String displayName) {
				if (listener != null) {
					listener.onFolderClick(displayName);
				}
			}
		});
		rvGalleryFolders.setAdapter(foldersAdapter);
	}
	
	private void getImageFolders() {
		Cursor cursor = null;
		try {
			// The query sorts by DATE_ADDED ascending and the loop walks from the last row back,
			// so rows arrive newest first. The first file seen for each bucket is therefore its
			// newest one and becomes latestFile.
			cursor = getActivity().getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imagesProjection, null, null,
					MediaStore.Images.Media.DATE_ADDED
			);
			
			if (cursor != null) {
				// Holds the bucket names already turned into folders during this scan only.
				// Because it is local, an image bucket and a video bucket with the same name get
				// separate folders.
				HashSet<String> albumSet = new HashSet<>();
				if (cursor.moveToLast()) {
					do {
						// Stops early on interrupt and keeps whatever folders were built so far;
						// the finally block still closes the cursor. Thread.interrupted also
						// clears the flag.
						if (Thread.interrupted()) {
							return;
						}
						
						final String displayName = cursor.getString(cursor.getColumnIndex(imagesProjection[0]));
						final String imagePath = cursor.getString(cursor.getColumnIndex(imagesProjection[1]));
						final String id = cursor.getString(cursor.getColumnIndex(imagesProjection[2]));
						final String dateAddedStr = cursor.getString(cursor.getColumnIndex(imagesProjection[3]));
						// Stays -1 when the date is missing or not a number, since Long.parseLong
						// throws NumberFormatException for null as well.
						long dateAdded = -1;
						try {
							dateAdded = Long.parseLong(dateAddedStr);
						} catch (NumberFormatException ignore) {
						}
						
						File file = new File(imagePath);
						
						if (imageFilesList == null) {
							imageFilesList = new ArrayList<>();
						}
						
						// Rows whose file is gone from disk are left out of both the folders and
						// the flat list.
						if (file.exists()) {
							if (!albumSet.contains(displayName)) {
								GalleryFolder galleryFolder = new GalleryFolder();
								galleryFolder.files = new ArrayList<>();
								GalleryFile latestFile = new GalleryFile(imagePath, GalleryFile.Type.IMAGE, id, dateAdded);
								galleryFolder.files.add(latestFile);
								galleryFolder.latestFile = latestFile;
								galleryFolder.name = displayName;
								galleryFolders.add(galleryFolder);
								imageFilesList.add(latestFile);
								albumSet.add(displayName);
							} else {
								GalleryFile galleryFile = new GalleryFile(imagePath, GalleryFile.Type.IMAGE, id, dateAdded);
								imageFilesList.add(galleryFile);
								// Adds the file to every folder with this name; during the image
								// scan only image folders exist yet, because images are scanned
								// first.
								for (GalleryFolder galleryFolder : galleryFolders) {
									if (galleryFolder.name.equals(displayName)) {
										if (galleryFolder.files == null) {
											galleryFolder.files = new ArrayList<>();
										}
										galleryFolder.files.add(galleryFile);
									}
								}
							}
						}
						
						// Taken from the first row visited, before and regardless of the existence
						// check above.
						if (latestImage == null) {
							latestImage = new GalleryFile(imagePath, GalleryFile.Type.IMAGE, id, dateAdded);
						}
					} while (cursor.moveToPrevious());
				}
			}
		} catch (Exception e) {
			// Any failure, including a null activity, is only logged and leaves the lists as
			// filled so far.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	private void getVideoFolders() {
		Cursor cursor = null;
		try {
			cursor = getActivity().getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videosProjection, null, null,
					MediaStore.Video.Media.DATE_ADDED
			);
			
			if (cursor != null) {
				HashSet<String> albumSet = new HashSet<>();
				if (cursor.moveToLast()) {
					do {
						if (Thread.interrupted()) {
							return;
						}
						
						final String displayName = cursor.getString(cursor.getColumnIndex(videosProjection[0]));
						final String videoPath = cursor.getString(cursor.getColumnIndex(videosProjection[1]));
						final String id = cursor.getString(cursor.getColumnIndex(videosProjection[2]));
						final String dateAddedStr = cursor.getString(cursor.getColumnIndex(videosProjection[3]));
						long dateAdded = -1;
						try {
							dateAdded = Long.parseLong(dateAddedStr);
						} catch (NumberFormatException ignore) {
						}
						
						if (videoFilesList == null) {
							videoFilesList = new ArrayList<>();
						}
						
						final File currentVideo = new File(videoPath);
						if (currentVideo.exists()) {
							// A new bucket's first row is its newest video; the folder list, its
							// cover and the flat list each get their own GalleryFile instance for
							// it.
							if (!albumSet.contains(displayName)) {
								GalleryFolder galleryFolder = new GalleryFolder();
								galleryFolder.files = new ArrayList<>();
								GalleryFile latestFile = new GalleryFile(videoPath, GalleryFile.Type.VIDEO, id, dateAdded);
								galleryFolder.files.add(new GalleryFile(videoPath, GalleryFile.Type.VIDEO, id, dateAdded));
								galleryFolder.latestFile = new GalleryFile(videoPath, GalleryFile.Type.VIDEO, id, dateAdded);
								galleryFolder.name = displayName;
								galleryFolders.add(galleryFolder);
								videoFilesList.add(latestFile);
								albumSet.add(displayName);
							} else {
								GalleryFile galleryFile = new GalleryFile(videoPath, GalleryFile.Type.VIDEO, id, dateAdded);
								videoFilesList.add(galleryFile);
								// Video folders are added after image folders, so the last match
								// by name is the video folder.
								for (int i = galleryFolders.size() - 1; i >= 0; i--) {
									GalleryFolder galleryFolder = galleryFolders.get(i);
									if (galleryFolder.name.equals(displayName)) {
										if (galleryFolder.files == null) {
											galleryFolder.files = new ArrayList<>();
										}
										galleryFolder.files.add(galleryFile);
										break;
									}
								}
							}
						}
						if (latestVideo == null) {
							latestVideo = new GalleryFile(videoPath, GalleryFile.Type.VIDEO, id, dateAdded);
						}
					} while (cursor.moveToPrevious());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	private void addAggregateFolders() {
		if (galleryContent == GalleryActivity.GalleryContent.IMAGE) {
			// Inserted at index 0 so the aggregate folder comes before all bucket folders.
			galleryFolders.add(0, new GalleryFolder(getString(R.string.all_images), latestImage, imageFilesList));
		} else if (galleryContent == GalleryActivity.GalleryContent.VIDEO) {
			galleryFolders.add(0, new GalleryFolder(getString(R.string.all_videos), latestVideo, videoFilesList));
		} else {
			galleryFolders.add(0, new GalleryFolder(getString(R.string.all_images), latestImage, imageFilesList));
			// Inserted last at index 0, so in mixed mode the order is all videos, then all images,
			// then the buckets.
			galleryFolders.add(0, new GalleryFolder(getString(R.string.all_videos), latestVideo, videoFilesList));
		}
	}
}
