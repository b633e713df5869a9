package it.mm.android.relaxbeach.audio;

import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Holds the views of one sound row plus its seek state; total is the row's maximum value given at
 * construction.
 */
public class PlayerViews {

    //views
    private ImageView iconView;
    private SeekBar seekBar;
    private TextView titleText;
    private TextView timeText;
    private ImageView actionView;

    /**
     * Meant to be true while the user drags the seek bar, so progress updates from code can be
     * skipped.
     */
    private boolean seeking = false;
    private int progress;
    private int total;

    public PlayerViews(ImageView iconView, SeekBar seekBar, TextView titleText, TextView timeText, ImageView actionView, int total){
        this.iconView = iconView;
        this.seekBar = seekBar;
        this.titleText = titleText;
        this.timeText = timeText;
        this.actionView = actionView;
        this.total = total;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public ImageView getIconView(){
        return iconView;
    }

    public int getTotal(){
        return total;
    }

    public ImageView getActionView() {
        return actionView;
    }

    public TextView getTitleText() {
        return titleText;
    }

    public TextView getTimeText() {
        return timeText;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isSeeking() {
        return seeking;
    }

    public void setSeeking(boolean value){
        this.seeking = value;
    }

    /**
     * Only stores the value; the seek bar is not updated here.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }
}
