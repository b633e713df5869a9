/*
 * Picks the player implementation: a true loop flag builds the two-MediaPlayer loop, otherwise the
 * ExoPlayer one, and each choice is logged to the tracker first.
 */
package it.mm.android.relaxbeach.audio;

import android.content.Context;

import it.mm.android.relaxbeach.MainActivity;

public class PlayerFactory {

    public static SoundPlayer create(Context context, boolean loop, int sound, int volume, boolean paused){
        if(loop){
            MainActivity.tracker.trackEvent("player_v2","LoopMediaPlayer");
            return new LoopMediaPlayer(sound, volume, paused);
        }else{
            MainActivity.tracker.trackEvent("player_v2","MyExoPlayer");
            return new ExoSoundPlayer(context, sound, volume, paused);
        }
    }
}
