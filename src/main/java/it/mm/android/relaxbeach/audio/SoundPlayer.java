/*
 * Common controls shared by the ExoPlayer and MediaPlayer loop players.
 */
package it.mm.android.relaxbeach.audio;

public interface SoundPlayer {

    void setVolume(int volume);
    int getVolume();
    void pause();
    void stop();
    void play();
}
