/*
 * Previews one audio file with ExoPlayer, showing a play/pause button, a seek bar in whole seconds
 * and current and total time labels. The file comes either from an explicit path argument or from
 * a message's attachment name under the app's audio folder. The player is only built when that
 * file exists and is over 10 bytes; otherwise the screen stays inert. A player state listener and
 * a self-rescheduling handler task keep the seek bar and labels in step while playing. The player
 * is paused when the page is hidden and released with the view.
 */
package com.ralvaza.kamapp.gallery.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.models.Message;
import com.ralvaza.kamapp.utils.Utils;

import java.io.File;
import java.util.Formatter;
import java.util.Locale;

public class FragmentPreviewAudio extends BaseMediaPagerFragment {
	
	private SimpleExoPlayer exoPlayer;
	private SeekBar seekPlayerProgress;
	private TextView txtCurrentTime;
	private TextView txtEndTime;
	private Handler handler;
	private ImageButton btnPlay;
	/**
	 * Mirrors the requested play state; the progress loop keeps running only while it is true.
	 */
	private boolean isPlaying = false;
	
	protected Message message;
	
	/**
	 * On READY it refreshes the progress display. On ENDED it flips the button back to play and
	 * rewinds, so the next tap starts from the beginning.
	 */
	private Player.EventListener eventListener = new Player.DefaultEventListener() {
		
		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
			super.onPlayerStateChanged(playWhenReady, playbackState);
			
			Log.i("", "onPlayerStateChanged: playWhenReady = " + String.valueOf(playWhenReady)
					+ " playbackState = " + playbackState);
			switch (playbackState) {
				case Player.STATE_IDLE:
					Log.i("", "ExoPlayer idle!");
					break;
				case Player.STATE_BUFFERING:
					Log.i("", "Playback buffering!");
					break;
				case Player.STATE_READY:
					long position = exoPlayer.getCurrentPosition();
					Log.i("", "ExoPlayer ready! pos: " + position
							+ " max: " + stringForTime((int) exoPlayer.getDuration()));
					setProgress();
					break;
				case Player.STATE_ENDED:
					Log.i("", "Playback ended!");
					setPlayPause(false);
					exoPlayer.seekTo(0);
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Each instance gets only one of the two arguments; onCreateView prefers the path when it is
	 * present.
	 */
	public static FragmentPreviewAudio newInstance(Message message) {
		FragmentPreviewAudio aud = new FragmentPreviewAudio();
		Bundle bundle = new Bundle();
		bundle.putParcelable("MESSAGE", message);
		aud.setArguments(bundle);
		return aud;
	}
	
	public static FragmentPreviewAudio newInstance(String audioFilePath) {
		FragmentPreviewAudio aud = new FragmentPreviewAudio();
		Bundle bundle = new Bundle();
		bundle.putString("AUDIO", audioFilePath);
		aud.setArguments(bundle);
		return aud;
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_preview_audio, container, false);
		btnPlay = view.findViewById(R.id.btnPlay);
		seekPlayerProgress = view.findViewById(R.id.mediacontroller_progress);
		txtCurrentTime = view.findViewById(R.id.time_current);
		txtEndTime = view.findViewById(R.id.player_end_time);
		
		// Reads both keys; the one that was not set comes back null.
		message = getArguments().getParcelable("MESSAGE");
		String audioFile = getArguments().getString("AUDIO");
		
		File audFile = null;
		
		if (audioFile != null) {
			audFile = new File(audioFile);
		} else if (message != null) {
			audFile = new File(Utils.getAudioFolderPath() + "/" + message.file.file.name);
		}
		
		// When this check fails, exoPlayer stays null and the button gets no click listener, so
		// setPlayPause and setUserVisibleHint do nothing.
		if (audFile != null && audFile.exists() && audFile.length() > 10) {
			prepareExoPlayerFromFileUri(Uri.fromFile(audFile));
			initSeekBar();
			btnPlay.requestFocus();
			btnPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setPlayPause(!isPlaying);
				}
			});
		}
		return view;
	}
	
	private void prepareExoPlayerFromFileUri(Uri uri) {
		exoPlayer = ExoPlayerFactory.newSimpleInstance(getActivity(), new DefaultTrackSelector(), new DefaultLoadControl());
		exoPlayer.addListener(eventListener);
		
		final DataSpec dataSpec = new DataSpec(uri);
		final FileDataSource fileDataSource = new FileDataSource();
		try {
			// Opened once only so getUri can report the resolved URI for the media source. It is
			// closed again before the player opens it itself.
			fileDataSource.open(dataSpec);
		} catch (FileDataSource.FileDataSourceException e) {
			e.printStackTrace();
		}
		
		// Returns the same FileDataSource instance on every call rather than a new one.
		DataSource.Factory factory = new DataSource.Factory() {
			@Override
			public DataSource createDataSource() {
				return fileDataSource;
			}
		};
		
		final ExtractorMediaSource mediaSource = new ExtractorMediaSource.Factory(factory)
				.createMediaSource(fileDataSource.getUri());
		try {
			fileDataSource.close();
		} catch (FileDataSource.FileDataSourceException e) {
			e.printStackTrace();
		}
		// Starts loading; playback waits until setPlayPause sets playWhenReady.
		exoPlayer.prepare(mediaSource);
	}
	
	private void setPlayPause(boolean play) {
		// No-op when the file check in onCreateView failed or the view was destroyed.
		if (exoPlayer == null) {
			return;
		}
		isPlaying = play;
		exoPlayer.setPlayWhenReady(play);
		
		if (!isPlaying) {
			btnPlay.setImageResource(android.R.drawable.ic_media_play);
		} else {
			// Starting play also starts the one-second progress loop.
			setProgress();
			btnPlay.setImageResource(android.R.drawable.ic_media_pause);
		}
	}
	
	private String stringForTime(int timeMs) {
		StringBuilder mFormatBuilder = new StringBuilder();
		Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
		// Example: 3,725,000 ms gives 3725 s, which is 1 h, 2 min and 5 s, shown as "1:02:05".
		// 65,000 ms gives "01:05", with the hours field dropped when it is zero.
		int totalSeconds = timeMs / 1000;
		
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		
		mFormatBuilder.setLength(0);
		return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : mFormatter.format("%02d:%02d", minutes, seconds).toString();
	}
	
	// function for update song progress
	private void setProgress() {
		seekPlayerProgress.setProgress(0);
		// The seek bar works in whole seconds, so max and progress are millisecond values divided
		// by 1000.
		seekPlayerProgress.setMax((int) exoPlayer.getDuration() / 1000);
		txtCurrentTime.setText(stringForTime((int) exoPlayer.getCurrentPosition()));
		txtEndTime.setText(stringForTime((int) exoPlayer.getDuration()));
		
		// Updating progress bar
		if (handler == null) {
			// Created lazily on the first call and bound to the calling thread's looper.
			handler = new Handler();
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The loop ends by not rescheduling once playback is paused or the player is
				// released.
				if ((exoPlayer != null) && isPlaying) {
					seekPlayerProgress.setMax((int) exoPlayer.getDuration() / 1000);
					// Displaying time completed playing
					int currentPosition = (int) exoPlayer.getCurrentPosition() / 1000;
					seekPlayerProgress.setProgress(currentPosition);
					txtCurrentTime.setText(stringForTime((int) exoPlayer.getCurrentPosition()));
					txtEndTime.setText(stringForTime((int) exoPlayer.getDuration()));
					// Running this again after 1000 milliseconds
					handler.postDelayed(this, 1000);
				}
			}
		});
	}
	
	private void initSeekBar() {
		seekPlayerProgress.requestFocus();
		seekPlayerProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser) {
					// We're not interested in programmatically generated changes to
					// the progress bar's position.
					return;
				}
				// Progress is in seconds, while ExoPlayer seeks in milliseconds.
				exoPlayer.seekTo(progress * 1000);
			}
		});
		seekPlayerProgress.setMax(0);
		seekPlayerProgress.setMax((int) exoPlayer.getDuration() / 1000);
	}
	
	@Override
	public String getFileId() {
		// Returns null for previews opened from a plain path.
		return (message != null) ? message._id : null;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (exoPlayer != null) {
			// Pauses when the pager moves away; becoming visible again does not resume playback.
			if (!isVisibleToUser) {
				setPlayPause(false);
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared first so a runnable already running stops rescheduling; queued ones are then
		// removed.
		isPlaying = false;
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		if (exoPlayer != null) {
			exoPlayer.release();
			// Nulled so later setPlayPause or visibility calls become no-ops.
			exoPlayer = null;
		}
	}
}
