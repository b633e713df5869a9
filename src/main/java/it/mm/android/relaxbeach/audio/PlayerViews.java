/*
 * Plain holder that pairs one sound row's icon, seek bar, title, volume label and lock views with
 * the row's sound id, an active flag and a progress value. Callers set and read the state through
 * the accessors; nothing here changes a view or keeps the state in step with the views.
 */
package it.mm.android.relaxbeach.audio;

import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Holds the views of one sound row plus its state; soundId is the raw sound the row plays, given at
 * construction.
 */
public class PlayerViews {

    //views
    private ImageView iconView;
    private SeekBar seekBar;
    private TextView titleText;
    private TextView volumeText;
    private ImageView lockView;

    /**
     * True while the row's track is playing.
     */
    private boolean active = false;
    /**
     * Kept apart from the seek bar's own position; only setProgress changes it.
     */
    private int progress;
    private int soundId;

    public PlayerViews(ImageView iconView, SeekBar seekBar, TextView titleText, TextView volumeText, ImageView lockView, int soundId){
        this.iconView = iconView;
        this.seekBar = seekBar;
        this.titleText = titleText;
        this.volumeText = volumeText;
        this.lockView = lockView;
        this.soundId = soundId;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public ImageView getIconView(){
        return iconView;
    }

    public int getSoundId(){
        return soundId;
    }

    public ImageView getLockView() {
        return lockView;
    }

    public TextView getTitleText() {
        return titleText;
    }

    public TextView getVolumeText() {
        return volumeText;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Only stores the flag; the row's icon and player are left to the caller.
     */
    public void setActive(boolean value){
        this.active = value;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
