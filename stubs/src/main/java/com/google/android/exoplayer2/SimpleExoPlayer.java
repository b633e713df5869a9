/** Stand-in for ExoPlayer 2.x: keeps the player state; it plays nothing. */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.source.MediaSource;

public class SimpleExoPlayer implements Player {

    private final Context context;
    private MediaSource mediaSource;
    private float volume = 1f;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private boolean released;

    private SimpleExoPlayer(Context context) {
        this.context = context;
    }

    /** Keeps the source; nothing is decoded, so the player is ready at once. */
    public void prepare(MediaSource mediaSource) {
        if (released) {
            return;
        }
        this.mediaSource = mediaSource;
        playbackState = STATE_READY;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void stop() {
        mediaSource = null;
        playbackState = STATE_IDLE;
    }

    @Override
    public void release() {
        mediaSource = null;
        playWhenReady = false;
        playbackState = STATE_IDLE;
        released = true;
    }

    public static final class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(context);
        }
    }
}
