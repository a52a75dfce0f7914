/*
 * Plays one status video inside a preview that runs on a timer from the base fragment, and keeps
 * that timer in step with playback. newInstance stores the Status in the fragment arguments and
 * onCreate reads it back. onCreateView then inflates the layout, shows the caption when there is
 * text and gives the player its source. The player prepares asynchronously, so a resume requested
 * before preparation only sets startWhenVideoPrepared. The prepared listener then sets the preview
 * duration from the video length and starts the timer if such a request is pending.
 */
package com.ralvaza.kamapp.status.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.status.models.Status;
import com.ralvaza.kamapp.utils.Utils;

import java.io.File;

import timber.log.Timber;

public class StatusPreviewVideoFragment extends StatusPreviewBaseFragment {
    private Status status;
    private VideoView videoView;
    private ProgressBar pbLoadingVideo;

    /**
     * isVideoPrepared turns true once the prepared callback fires and gates the timer and player
     * calls. startWhenVideoPrepared remembers a resume asked for before that, so the callback can
     * carry it out.
     */
    private boolean isVideoPrepared = false, startWhenVideoPrepared = false;

    public static StatusPreviewVideoFragment newInstance(Status status) {
        StatusPreviewVideoFragment fragment = new StatusPreviewVideoFragment();
        Bundle bundle = new Bundle();
        // The key must match the one read in onCreate. The Status is Parcelable, so it survives
        // fragment recreation along with the arguments.
        bundle.putParcelable("STATUS_MODEL", status);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = getArguments().getParcelable("STATUS_MODEL");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status_preview_video, container, false);
        pbLoadingVideo = view.findViewById(R.id.pbLoadingVideo);

        RelativeLayout rlCaptionLayout = view.findViewById(R.id.rlCaption);
        TextView tvCaption = view.findViewById(R.id.tvCaption);
        if (!TextUtils.isEmpty(status.text)) {
            tvCaption.setText(status.text);
            rlCaptionLayout.setVisibility(View.VISIBLE);
        }
        videoView = view.findViewById(R.id.videoView);
        // Null controls remove the player's built-in playback controls, so playback is driven only
        // through the timer methods below.
        videoView.setControls(null);
        setUpVideoPlayer();
        return view;
    }

    private void setUpVideoPlayer() {
        videoView.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                pbLoadingVideo.setVisibility(View.GONE);
                isVideoPrepared = true;
                setPreviewDuration(videoView.getDuration());
                // Resumes only if a resume was requested before preparation and the base timer is
                // not already running.
                if (startWhenVideoPrepared && !isTimerRunning()) {
                    resumeTimer();
                }
                Timber.w("VIDEO PREPARED");
            }
        });

        videoView.setOnCompletionListener(() -> Timber.w("VIDEO COMPLETED"));

        // The source is chosen in this order: a file named by fileId in the status folder, then an
        // existing file at localPath, otherwise the URL built from fileId. For example, a status
        // with no copy in the folder but a surviving localPath plays from localPath.
        File defaultFile = new File(Utils.getStatusFolderPath() + "/" + status.fileId);
        if (defaultFile.exists()) {
            videoView.setVideoPath(defaultFile.getAbsolutePath());
        } else {
            if (!TextUtils.isEmpty(status.localPath)) {
                File videoFile = new File(status.localPath);
                if (videoFile.exists()) {
                    videoView.setVideoPath(videoFile.getAbsolutePath());
                } else {
                    videoView.setVideoURI(Uri.parse(Utils.getFileUrlFromId(status.fileId)));
                }
            } else {
                videoView.setVideoURI(Uri.parse(Utils.getFileUrlFromId(status.fileId)));
            }
        }
        videoView.requestFocus();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before preparation, visibility changes do nothing here, and no deferred start is
        // recorded.
        if (isVideoPrepared) {
            if (isVisibleToUser)
                resumeTimer();
            else
                pauseTimer();
        }
    }

    @Override
    public void pauseTimer() {
        super.pauseTimer();
        // When the player is not playing, any pending start request is cleared, so a later
        // prepared callback will not start playback after this pause.
        if (videoView != null && videoView.isPlaying())
            videoView.pause();
        else
            startWhenVideoPrepared = false;
    }

    @Override
    public void resumeTimer() {
        if (isVideoPrepared) {
            super.resumeTimer();
            if (videoView != null)
                videoView.start();
        } else {
            // Deferred start: the prepared listener calls resumeTimer when it sees this flag.
            startWhenVideoPrepared = true;
        }
    }

    @Override
    public void stopTimer() {
        super.stopTimer();
        // The player is paused only once prepared, while the base timer is stopped in every case.
        if (isVideoPrepared)
            videoView.pause();
    }
}
