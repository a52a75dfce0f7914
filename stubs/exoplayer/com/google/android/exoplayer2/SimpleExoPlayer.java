/*
 * Stand-in for com.google.android.exoplayer2.SimpleExoPlayer (ExoPlayer 2.8/2.9; only later, incompatible
 * versions are served): a player is a renderer, so this one hands on to Android's MediaPlayer and\n * reports the ExoPlayer states (buffering while preparing, ready, ended) to its listeners.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer {
    private final Context context;
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private boolean playWhenReady;
    private int state = Player.STATE_IDLE;

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(ExtractorMediaSource mediaSource) {
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            setState(Player.STATE_READY);
            if (playWhenReady) {
                mp.start();
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> setState(Player.STATE_ENDED));
        // Errors are only logged and drop the state to STATE_IDLE; ExoPlayer also reports them
        // through onPlayerError, which this stub's listeners lack.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.w("SimpleExoPlayer", "playback error " + what + "/" + extra);
            setState(Player.STATE_IDLE);
            return true;
        });
        try {
            mediaPlayer.setDataSource(context, mediaSource.getUri());
            setState(Player.STATE_BUFFERING);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.w("SimpleExoPlayer", "cannot open " + mediaSource.getUri(), e);
            setState(Player.STATE_IDLE);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        // While idle or buffering the value is only stored and no listener is told; ExoPlayer
        // reports every playWhenReady change at once.
        if (mediaPlayer == null || state == Player.STATE_IDLE || state == Player.STATE_BUFFERING) {
            return;
        }
        if (playWhenReady) {
            // Once ended, this rewinds and plays again, whereas ExoPlayer stays ended until it is
            // seeked.
            if (state == Player.STATE_ENDED) {
                mediaPlayer.seekTo(0);
                state = Player.STATE_READY;
            }
            mediaPlayer.start();
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        notifyListeners();
    }

    public void seekTo(long positionMs) {
        if (mediaPlayer != null && state != Player.STATE_IDLE && state != Player.STATE_BUFFERING) {
            mediaPlayer.seekTo((int) positionMs);
            if (state == Player.STATE_ENDED) {
                setState(Player.STATE_READY);
            }
        }
    }

    public long getCurrentPosition() {
        return mediaPlayer != null && state != Player.STATE_IDLE ? mediaPlayer.getCurrentPosition() : 0;
    }

    /** -9223372036854775807 (C.TIME_UNSET) until the duration is known. */
    public long getDuration() {
        if (mediaPlayer == null || state == Player.STATE_IDLE || state == Player.STATE_BUFFERING) {
            return -9223372036854775807L;
        }
        return mediaPlayer.getDuration();
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        state = Player.STATE_IDLE;
    }

    private void setState(int newState) {
        state = newState;
        notifyListeners();
    }

    private void notifyListeners() {
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
