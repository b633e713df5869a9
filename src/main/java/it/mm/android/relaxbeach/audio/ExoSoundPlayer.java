/*
 * Plays one raw WAV resource in an endless loop through ExoPlayer, keeping the integer volume
 * level and handing the player its curved gain from VolumeCurve. The constructor opens a
 * RawResourceDataSource, wraps it in a factory that hands out that same instance, builds a
 * progressive WAV source inside a LoopingMediaSource and prepares the player. play and pause only
 * toggle playWhenReady, and stop releases the player. Setup failures are reported to the tracker
 * instead of being thrown.
 */
package it.mm.android.relaxbeach.audio;

import android.content.Context;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.wav.WavExtractor;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import it.mm.android.relaxbeach.MainActivity;
import it.mm.android.relaxbeach.RelaxApplication;

public class ExoSoundPlayer implements SoundPlayer {

    private SimpleExoPlayer exoPlayer;
    private int volume;
    private RawResourceDataSource dataSource;

    public ExoSoundPlayer(Context context, int resId, int volume, boolean paused){
        this.volume = volume;

        exoPlayer = new SimpleExoPlayer.Builder(context).build();
        try {
            DataSpec raw = new DataSpec(RawResourceDataSource.buildRawResourceUri(resId));
            dataSource = new RawResourceDataSource(RelaxApplication.getContext());
            // The source is opened before the media source is built, and the URI passed to the
            // media source is read back from it.
            dataSource.open(raw);
            DataSource.Factory factory = new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    // Every request gets this single already-opened source instead of a new one.
                    return dataSource;
                }
            };
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(factory, WavExtractor.FACTORY).createMediaSource(dataSource.getUri());
            exoPlayer.prepare(new LoopingMediaSource(mediaSource));
            // The level goes through the log curve, so 50 becomes a gain of about 0.15.
            exoPlayer.setVolume(VolumeCurve.logVolume(volume));
            if(!paused) {
                play();
            }
        } catch (Exception e) {
            MainActivity.tracker.trackEvent("errors_mp", "Exception on creation SimpleExoPlayer: " + e.getMessage());
        }
    }

    @Override
    public void setVolume(int value) {
        volume = value;
        exoPlayer.setVolume(VolumeCurve.logVolume(volume));
    }

    @Override
    public int getVolume(){
        return volume;
    }

    @Override
    public void pause() {
        exoPlayer.setPlayWhenReady(false);
    }

    @Override
    public void stop() {
        exoPlayer.stop();
        exoPlayer.release();
    }

    @Override
    public void play() {
        exoPlayer.setPlayWhenReady(true);
    }
}
