package com.ralvaza.kamapp.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.models.FileModel;

import java.io.File;
import java.io.IOException;

/**
 * Plays voice messages inside list cells, one at a time: the play button starts the cell's file
 * (the saved copy in the audio folder, else streamed from the server), the SeekBar follows and
 * seeks, the Chronometer counts; starting another cell stops the one playing.
 */
public class AudioCellManage {

    private MediaPlayer mediaPlayer;
    private ImageButton activeButton;
    private SeekBar activeSeekBar;
    private Chronometer activeChronometer;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && activeSeekBar != null) {
                activeSeekBar.setProgress(mediaPlayer.getCurrentPosition());
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Puts the cell's controls back to the stopped state; when they belong to the cell playing,
     * playback stops too (the cell is being reused for another row).
     */
    public void resetVoiceControls(ImageButton playPause, SeekBar seekBar, Chronometer chronometer, Context context) {
        if (playPause == activeButton) stop();
        playPause.setImageResource(R.drawable.ic_play_gray_36);
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(0);
        chronometer.stop();
        chronometer.setBase(SystemClock.elapsedRealtime());
    }

    public void setVoiceControls(FileModel file, ImageButton playPause, SeekBar seekBar, Chronometer chronometer) {
        playPause.setOnClickListener(v -> {
            if (playPause == activeButton) {
                stop();
            } else {
                stop();
                play(file, playPause, seekBar, chronometer);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && bar == activeSeekBar && mediaPlayer != null) {
                    mediaPlayer.seekTo(progress);
                    chronometer.setBase(SystemClock.elapsedRealtime() - progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    private void play(FileModel file, ImageButton playPause, SeekBar seekBar, Chronometer chronometer) {
        if (file == null || file.file == null) return;
        File local = new File(Utils.getAudioFolderPath(), file.file.name == null ? "" : file.file.name);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(local.isFile() ? local.getAbsolutePath() : Utils.getFileUrlFromId(file.file.id));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            player.release();
            return;
        }
        mediaPlayer = player;
        activeButton = playPause;
        activeSeekBar = seekBar;
        activeChronometer = chronometer;
        playPause.setImageResource(R.drawable.ic_pause_gray_36);
        player.setOnCompletionListener(mp -> stop());
        player.setOnErrorListener((mp, what, extra) -> {
            stop();
            return true;
        });
        // Prepared off the main thread (a streamed file is read over the network); playback
        // starts only if this cell is still the one playing.
        player.setOnPreparedListener(mp -> {
            if (mediaPlayer != mp) return;
            seekBar.setMax(mp.getDuration());
            mp.start();
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
            handler.post(progressUpdater);
        });
        player.prepareAsync();
    }

    private void stop() {
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (activeButton != null) activeButton.setImageResource(R.drawable.ic_play_gray_36);
        if (activeSeekBar != null) activeSeekBar.setProgress(0);
        if (activeChronometer != null) {
            activeChronometer.stop();
            activeChronometer.setBase(SystemClock.elapsedRealtime());
        }
        activeButton = null;
        activeSeekBar = null;
        activeChronometer = null;
    }
}
