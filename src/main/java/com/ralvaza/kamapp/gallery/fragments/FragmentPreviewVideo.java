/*
 * Plays one video in an ExoMedia VideoView with custom controls that also carry the message
 * caption. The source is either an explicit path or a message's attachment. For a message, the
 * local copy in the video folder is played only when its length equals the message's recorded
 * size. Otherwise the video streams from a URL built from the file id, while downloadFile writes
 * the local copy for later. A single tap toggles the controls. Playback stops when the page is no
 * longer visible to the user and starts in startPreview, and on completion the video rewinds and
 * pauses.
 */
package com.ralvaza.kamapp.gallery.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.listener.VideoControlsSeekListener;
import com.devbrackets.android.exomedia.ui.widget.VideoControls;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.ralvaza.kamapp.KamappApplication;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.api.DownloadFileManager;
import com.ralvaza.kamapp.gallery.views.VideoControlsView;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.utils.Utils;
import com.ralvaza.kamapp.utils.UtilsImage;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

/**
 * Video preview.
 */
public class FragmentPreviewVideo extends BaseMediaPagerFragment {

    /**
     * Assigned in onCreateView, so it is null until the view exists; setUserVisibleHint and
     * startPreview check for that.
     */
    private VideoView videoView;
    protected Message message;
    /**
     * Set only when streaming; setUpVideoPlayer prefers it over filePath.
     */
    private String videoUrl;
    /**
     * Set only when a usable local file was found.
     */
    private String filePath;

    /**
     * Builds an instance that plays a message's attachment.
     */
    public static FragmentPreviewVideo newInstance(Message message) {
        FragmentPreviewVideo f = new FragmentPreviewVideo();

        Bundle args = new Bundle();
        args.putParcelable("MESSAGE", message);
        f.setArguments(args);

        return f;
    }

    /**
     * Builds an instance from a path alone; it has no size check, no download and no caption.
     */
    public static FragmentPreviewVideo newInstance(String videoPath) {
        FragmentPreviewVideo f = new FragmentPreviewVideo();

        Bundle args = new Bundle();
        args.putString("VIDEO", videoPath);
        f.setArguments(args);

        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_preview_video, container, false);

        videoView = (VideoView) content.findViewById(R.id.videoView);

        videoView.setControls(new VideoControlsView(getActivity()));
        final VideoControls videoControls = videoView.getVideoControlsCore() instanceof VideoControls ? (VideoControls) videoView.getVideoControlsCore() : null;
        if (videoControls != null) {
            videoControls.setSeekListener(new VideoControlsSeekListener() {
                @Override
                public boolean onSeekStarted() {
                    return false;
                }

                @Override
                public boolean onSeekEnded(long seekTime) {
                    return false;
                }
            });
        }

        // The arguments are read here, so they are read again each time the view is re-created.
        message = (Message) getArguments().getParcelable("MESSAGE");
        String videoPath = getArguments().getString("VIDEO");

        File file = null;
        // An explicit path takes precedence over the message.
        if (videoPath != null) file = new File(videoPath);
        else if (message != null) file = fileInFolder(Utils.getVideoFolderPath(), message.file.file.name);

        // Files of 10 bytes or fewer count as missing, and a message's copy counts only at its
        // full size. downloadFile writes into the file as it downloads, so an empty, partial or
        // interrupted copy sends playback back to the remote URL and is downloaded again.
        if (file != null && file.exists() && file.length() > 10
                && (message == null || String.valueOf(file.length()).equals(message.file.file.size))) {
            filePath = file.getAbsolutePath();
        } else if (message != null) {
            // Streams remotely now, while the download fills the local file for later opens.
            videoUrl = Utils.getFileUrlFromId(message.file.file.id);
            downloadFile(message);
        }

        // Must run after filePath or videoUrl is chosen, since it selects the source from them.
        setUpVideoPlayer();

        //Set caption:
        if (message != null && !TextUtils.isEmpty(message.message) && videoView.getVideoControlsCore() != null && videoView.getVideoControlsCore() instanceof VideoControlsView) {
            ((VideoControlsView) videoView.getVideoControlsCore()).setCaption(message.getDecryptedMessage());
        }

        return content;
    }

    @Override
    public String getFileId() {
        if (message != null) {
            return message._id;
        }

        return null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stops the video when this page is hidden, so only the visible page keeps playing.
        if (videoView != null && !isVisibleToUser) {
            videoView.stopPlayback();
        }
    }

    private void setUpVideoPlayer() {
        videoView.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                Timber.w("VIDEO PREPARED");

            }
        });
        videoView.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion() {
                // handle video completion

                boolean restartedVideo = videoView.restart();
                if (restartedVideo) {
                    videoView.pause();
                }

                Timber.w("VIDEO COMPLETED");
            }
        });

        // Returning true consumes every touch, so taps reach only gestureDetector.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, @NonNull MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // A remote URL wins over a local path when both are present.
        if (!TextUtils.isEmpty(videoUrl)) {
            Uri videoUri = Uri.parse(videoUrl);
            videoView.setVideoURI(videoUri);
        } else if (filePath != null) {
            videoView.setVideoPath(new File(filePath).getAbsolutePath());
        }

        videoView.requestFocus();
    }

    /**
     * onSingleTapConfirmed fires only after a double tap is ruled out, so the controls toggle
     * after a short delay.
     */
    final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onClickVideoPlayPause();
            return true;
        }
    });


    /**
     * Despite its name, this toggles only the controls' visibility and leaves playback untouched.
     */
    private void onClickVideoPlayPause() {
        if (videoView.getVideoControlsCore() != null) {
            if (!videoView.getVideoControlsCore().isVisible()) videoView.getVideoControlsCore().show();
            else videoView.getVideoControlsCore().hide(false);
        }
    }

    /**
     * Returns the file with the given name directly inside the given folder.
     */
    private static File fileInFolder(String folder, String name) {
        return new File(folder, new File(name).getName());
    }

    /**
     * Download Video.
     */
    protected void downloadFile(final Message message) {
        // The same file that onCreateView checked, so a finished download passes the size check on
        // the next open.
        final File videoFile = fileInFolder(Utils.getVideoFolderPath(), message.file.file.name);
        // Creates an empty file for the download to write into; if creation fails, the exists
        // check below skips the download and the error is only printed.
        if (!videoFile.exists()) {
            try {
                videoFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (videoFile.exists()) {
            DownloadFileManager.downloadFileMessageInBackground(KamappApplication.getAppContext(), message, videoFile, new DownloadFileManager.OnDownloadListener() {
                @Override
                public void onStart() {
                    // The message is tracked under its room while the download runs and removed
                    // when it finishes.
                    DownloadFileManager.getInstance().addMessageWithChatId(message, message.roomID);
                }

                @Override
                public void onFinishDownload() {
                    DownloadFileManager.getInstance().removeMessageWithChatId(message, message.roomID);
                    // The video is added to the gallery only after the whole download finishes.
                    UtilsImage.galleryAddFile(KamappApplication.getAppContext(), videoFile);
                }

                @Override
                public void onSetMax(int maxPosition) {
                }

                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onCancelDownload() {
                }

                @Override
                public void onResponse(boolean success, String msg) {
                    if (success) {
                        Timber.e("DOWNLOAD RESPONSE DONE" + message.file.file.id + " TO PATH " + videoFile.getPath());
                    } else
                        Timber.e("DOWNLOAD RESPONSE FAILED" + message.file.file.id + " TO PATH " + videoFile.getPath());
                }
            });
        }
    }

    @Override
    public void startPreview() {
        super.startPreview();
        // Calls start only when the video is not already playing, and does nothing before the view
        // is created.
        if (videoView != null && !videoView.isPlaying()) {
            videoView.start();
        }
    }
}
