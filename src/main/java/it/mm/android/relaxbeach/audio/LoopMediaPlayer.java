/*
 * Loops a raw sound with no gap by using two MediaPlayer instances. The current one plays while a
 * second copy of the same resource is prepared and chained with setNextMediaPlayer, so the
 * platform switches to it when the current one ends. On completion the finished player is
 * released, the queued one becomes current and a fresh next player is prepared, so the pair keeps
 * rolling. The level and its curved gain live in fields so each newly created player gets the
 * latest volume. Errors go to the tracker instead of being thrown.
 */
package it.mm.android.relaxbeach.audio;

import android.content.Context;
import android.media.MediaPlayer;

import it.mm.android.relaxbeach.MainActivity;
import it.mm.android.relaxbeach.RelaxApplication;

public class LoopMediaPlayer implements SoundPlayer {

    /**
     * The queued copy that takes over when currentPlayer finishes; it is null before the first
     * prepareNextPlayer call and after stop.
     */
    private MediaPlayer nextPlayer = null;
    /**
     * Set on currentPlayer only after its successor is prepared and chained, so at that point
     * nextPlayer has already started; it becomes current and a new successor is built.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.release();
            currentPlayer = nextPlayer;
            prepareNextPlayer();
        }
    };
    private Context context;
    private int volumeLevel;
    private int resourceId;
    /**
     * Cached logVolume result, read by the prepared listeners, so a player created later still
     * uses the latest level.
     */
    private float volumeGain;
    private MediaPlayer currentPlayer;

    public LoopMediaPlayer(int resourceId, final int volumeLevel, final boolean paused) {
        this.context = RelaxApplication.getContext();
        this.resourceId = resourceId;
        this.volumeLevel = volumeLevel;
        this.volumeGain = VolumeCurve.logVolume(volumeLevel);

        // MediaPlayer.create prepares the player and posts the prepared event to this thread's
        // looper, so the listener set right after it sets volume, start and the next player.
        this.currentPlayer = MediaPlayer.create(context, resourceId);

        if(this.currentPlayer!=null) {
            // prepareNextPlayer runs even when start fails or the sound starts paused, so the loop
            // chain is in place once play is called.
            this.currentPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    try {
                        currentPlayer.setVolume(volumeGain, volumeGain);
                        if (!paused) {
                            currentPlayer.start();
                        }
                    } catch (Exception e) {
                        MainActivity.tracker.trackEvent("errors_mp", "Exception on start: " + e.getMessage());
                    }
                    prepareNextPlayer();
                }
            });
        }else{
            MainActivity.tracker.trackEvent("errors_mp", "Current player is null");
        }
    }

    /**
     * Creates another player for the same resource; its prepared listener chains it after
     * whichever player is current at that moment and only then registers the completion listener
     * that advances the pair.
     */
    private void prepareNextPlayer() {
        nextPlayer = MediaPlayer.create(context, resourceId);
        if(this.nextPlayer!=null) {
            this.nextPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    try {
                        nextPlayer.setVolume(volumeGain, volumeGain);
                        currentPlayer.setNextMediaPlayer(nextPlayer);
                        currentPlayer.setOnCompletionListener(completionListener);
                    } catch (Exception e) {
                        MainActivity.tracker.trackEvent("errors_mp", "Exception on createNextMediaPlayer: " + e.getMessage());
                    }
                }
            });
        }else{
            MainActivity.tracker.trackEvent("errors_mp", "Next player is null");
        }
    }

    /**
     * Both players are updated so the queued copy already plays at the new level when it takes
     * over.
     */
    @Override
    public void setVolume(int volume) {
        this.volumeLevel = volume;
        this.volumeGain = VolumeCurve.logVolume(volume);
        try {
            if (currentPlayer != null) {
                currentPlayer.setVolume(volumeGain, volumeGain);
            }
            if (nextPlayer != null) {
                nextPlayer.setVolume(volumeGain, volumeGain);
            }
        }catch(Exception e) {
            MainActivity.tracker.trackEvent("errors_mp", "Exception on update volume: " + e.getMessage());
        }
    }

    @Override
    public int getVolume() {
        return volumeLevel;
    }

    @Override
    public void pause() {
        try {
            // The isPlaying check makes a repeated pause a no-op.
            if(currentPlayer!=null && currentPlayer.isPlaying()){
                currentPlayer.pause();
            }
        }catch(Exception e) {
            MainActivity.tracker.trackEvent("errors_mp", "Exception on pause: " + e.getMessage());
        }
    }

    @Override
    public void stop() {
        // Both players are released and their fields nulled, so later pause, play and setVolume
        // calls do nothing.
        try {
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer.release();
                currentPlayer = null;
            }
            if (nextPlayer != null) {
                nextPlayer.release();
                nextPlayer = null;
            }
        }catch(Exception e) {
            MainActivity.tracker.trackEvent("errors_mp", "Exception on stop: " + e.getMessage());
        }
    }

    @Override
    public void play() {
        try {
            // Calling play while already playing does nothing because of the isPlaying check.
            if(currentPlayer!=null && !currentPlayer.isPlaying()){
                currentPlayer.start();
            }
        }catch(Exception e) {
            MainActivity.tracker.trackEvent("errors_mp", "Exception on play: " + e.getMessage());
        }
    }
}
