/*
 * Wires the four track buttons and their volume seek bars to the sounds service and keeps their
 * on/off look in step with playback. The constructor reads each track's views by index from
 * MediaResources' parallel ID arrays and groups them into a PlayerViews keyed by the play button
 * ID. It also maps each seek bar ID back to that button ID. A click toggles its track, and turning
 * one on first turns every other active one off, so at most one of these tracks is active. Audio
 * focus is requested only when the service has no players. Seek bar moves set that player's volume
 * live, and the last dragged value is kept as globalVolume.
 */
package it.mm.android.relaxbeach;

import android.content.res.Resources;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import it.mm.android.relaxbeach.audio.PlayerViews;

public class MusicButtonsManager {

    private static int[] buttonIds = MediaResources.getPlayButtonIds();
    private static int[] lockButtonIds = MediaResources.getLockButtonIds();
    private static int[] volumeButtonIds = MediaResources.getVolumeButtonIds();
    private static int[] seekBarIds = MediaResources.getSeekBarIds();
    private static int[] soundIds = MediaResources.getAmbientSoundIds();
    private static int[] titleIds = MediaResources.getTitleIds();

    private MainActivity activity;
    private Resources resources;
    /**
     * Set when a click activates a track, and cleared when a click deactivates one or
     * stopAllTracks runs.
     */
    private boolean hasActiveTrack = false;
    /**
     * Read once from the saved music volume when the manager is built; after that, only
     * onStopTrackingTouch changes it.
     */
    private int globalVolume = MainActivity.settings.getMusicVolume();
    /**
     * Keyed by play button ID, which is also the clicked view's ID, with that track's views as the
     * value.
     */
    private SparseArray<PlayerViews> trackViews;
    /**
     * Maps a seek bar's view ID to the play button ID that keys trackViews.
     */
    private SparseIntArray seekBarToTrackId;
    public View.OnClickListener buttonClickListener;
    public SeekBar.OnSeekBarChangeListener seekBarChangeListener;
    private Toast toast;

    public MusicButtonsManager(final MainActivity mainActivity) {

        buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String trackName = resources.getResourceEntryName(v.getId());
                MainActivity.tracker.trackEvent("buttons", trackName);
                try {
                    // While focus is lost, a click changes nothing and only shows the focus error.
                    // Any previous toast is cancelled first, so repeated clicks don't queue
                    // toasts.
                    if (mainActivity.isAudioFocusLost()) {
                        if(toast != null) toast.cancel();
                        toast = Toast.makeText(mainActivity, R.string.error_focus, Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }

                    // A view that was not registered in the constructor gets null here, and the
                    // exception that follows is reported as a service error.
                    PlayerViews playerViews = trackViews.get(v.getId());

                        if (playerViews.isActive()) {
                            deactivateTrack(playerViews);
                            hasActiveTrack = false;
                            // Focus is given back only once the service reports no remaining
                            // players.
                            if (MainActivity.soundsService.getPlayers().size() == 0) mainActivity.abandonAudioFocus();
                        } else {
                            //Ottieni le tracce attive e poi, se non ce ne sono, chiedi il focus
                            boolean focusGained = true;
                            // Focus is requested only when nothing is playing; if a player is
                            // still running, the focus already held is kept.
                            if (MainActivity.soundsService.getPlayers().size() == 0) {
                                focusGained = mainActivity.requestAudioFocus();
                            }
                            if (focusGained) {
                                // Every active track is switched off first, so clicking a second
                                // button swaps tracks instead of mixing them. The clicked track is
                                // inactive, so the loop skips it.
                                deactivateTracks(trackViews, buttonIds);
                                activateTrack(playerViews);
                                hasActiveTrack = true;
                            } else {
                                if(toast != null) toast.cancel();
                                toast = Toast.makeText(mainActivity, R.string.error_focus, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    mainActivity.invalidateOptionsMenu();
                }
                catch (Exception ex) {
                    showServiceError(ex);
                }
            }
        };

        seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            // State kept between callbacks: onStartTrackingTouch and onProgressChanged fill it,
            // and onStopTrackingTouch reads it.
            PlayerViews playerViews;
            TextView volumeText;
            int soundId;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // Changes can come from any seek bar, and keys or accessibility actions change
                    // it before onStartTrackingTouch runs, so the track is looked up each time.
                    int trackId = seekBarToTrackId.get(seekBar.getId());
                    playerViews = trackViews.get(trackId);
                    soundId = playerViews.getSoundId();
                    volumeText = playerViews.getVolumeText();

                    // The volume is applied on every change, including mid-drag, so the sound
                    // follows the thumb live.
                    MainActivity.soundsService.setPlayerVolume(soundId, progress);

                    // Programmatic changes, such as setProgress in activateTrack or showOnState,
                    // also store the new progress in PlayerViews. User changes only update the
                    // label here, and their progress is stored when the drag ends.
                    if (!fromUser) playerViews.setProgress(seekBar.getProgress());
                    else volumeText.setText(String.valueOf(progress));
                }
                catch (Exception ex) {
                    showServiceError(ex);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                int trackId = seekBarToTrackId.get(seekBar.getId());
                playerViews = trackViews.get(trackId);
                soundId = playerViews.getSoundId();
                volumeText = playerViews.getVolumeText();
            }

            // Relies on onStartTrackingTouch or onProgressChanged having already set playerViews
            // for this seek bar.
            public void onStopTrackingTouch(SeekBar seekBar) {
                playerViews.setProgress(seekBar.getProgress());
                // The last dragged volume becomes globalVolume, which getGlobalVolume returns.
                globalVolume = seekBar.getProgress();
            }
        };

        // These fields are assigned after the listeners are created but before either can fire,
        // because the views receive the listeners only in the loop below.
        activity = mainActivity;
        resources = activity.getResources();
        trackViews = new SparseArray<>(buttonIds.length);
        seekBarToTrackId = new SparseIntArray(buttonIds.length);
        // Index i ties together the i-th entry of every ID array, so each array must have at least
        // buttonIds.length entries.
        for(int i = 0; i< buttonIds.length; i++) {

            ImageView button = activity.findViewById(buttonIds[i]);
            button.setOnClickListener(buttonClickListener);
            SeekBar seekBar = activity.findViewById(seekBarIds[i]);
            // Seek bar progress is the track volume in the range 0 to 100, shown as plain text in
            // volumeText.
            seekBar.setMax(100);
            seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
            TextView titleText = activity.findViewById(titleIds[i]);
            TextView volumeText = activity.findViewById(volumeButtonIds[i]);
            ImageView lockButton = activity.findViewById(lockButtonIds[i]);
            PlayerViews playerViews = new PlayerViews(button, seekBar, titleText,
                    volumeText, lockButton, soundIds[i]);
            trackViews.put(buttonIds[i], playerViews);
            seekBarToTrackId.put(seekBarIds[i], buttonIds[i]);
        }
    }

    /**
     * Logs the exception message under the errors category and replaces any toast still showing
     * with the no-service message.
     */
    private void showServiceError(Exception ex) {
        MainActivity.tracker.trackEvent("errors", "no_service_running: " + ex.getMessage());
        if(toast != null) toast.cancel();
        toast = Toast.makeText(activity, R.string.error_no_service, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * A track whose stored progress is 0, because it was never set or was dragged to 0, starts at
     * the saved music volume; otherwise it resumes at its stored progress. The player is then
     * added at the seek bar's progress, which showOnState has just set to that same value.
     */
    private void activateTrack(PlayerViews views) {
        int volume = MainActivity.settings.getMusicVolume();
        if(views.getProgress() == 0) {
            views.getVolumeText().setText(String.valueOf(volume));
            views.getSeekBar().setProgress(volume);
            views.setProgress(volume);
        }
        showOnState(views.getIconView(), views.getSeekBar(), views.getVolumeText(), views.getProgress());
        views.setActive(true);
        MainActivity.soundsService.addPlayer(views.getSoundId(), views.getSeekBar().getProgress());
    }

    /**
     * Switches off only the tracks currently marked active and removes each one's player from the
     * service.
     */
    private void deactivateTracks(SparseArray<PlayerViews> trackViews, int[] buttonIds) {
        for (int id: buttonIds) {
            PlayerViews viewsToDeactivate = trackViews.get(id);
            if (viewsToDeactivate.isActive()) {
                showOffState(viewsToDeactivate.getIconView(), viewsToDeactivate.getSeekBar(), viewsToDeactivate.getVolumeText());
                viewsToDeactivate.setActive(false);
                MainActivity.soundsService.removePlayer(viewsToDeactivate.getSoundId());
            }
        }
    }

    /**
     * Switches off one track without checking isActive, and removes its player from the service.
     */
    private void deactivateTrack(PlayerViews playerViews) {
        showOffState(playerViews.getIconView(), playerViews.getSeekBar(), playerViews.getVolumeText());
        playerViews.setActive(false);
        MainActivity.soundsService.removePlayer(playerViews.getSoundId());
    }

    public int getGlobalVolume() {
        return globalVolume;
    }

    /**
     * Hides every track's controls, but leaves the lock icon of the first track (i == 0) as it is.
     */
    public void hideAllControls() {
        for (int i = 0; i< buttonIds.length; i++) {
            trackViews.get(buttonIds[i]).getIconView().setVisibility(View.GONE);
            trackViews.get(buttonIds[i]).getVolumeText().setVisibility(View.GONE);
            if (i > 0) trackViews.get(buttonIds[i]).getLockView().setVisibility(View.GONE);
            trackViews.get(buttonIds[i]).getTitleText().setVisibility(View.GONE);
            trackViews.get(buttonIds[i]).getSeekBar().setVisibility(View.GONE);
        }
    }

    /**
     * Turns a view ID name into its resource ID and hides that track's lock icon. A name that
     * resolves to no play button ID is ignored, because the lookup returns null.
     */
    public void hideTrackById(String id) {
        int trackId = resources.getIdentifier(id, "id", activity.getPackageName());
        if(trackViews.get(trackId) != null) trackViews.get(trackId).getLockView().setVisibility(View.GONE);
    }

    public boolean isActive() {
        return hasActiveTrack;
    }

    /**
     * A null seek bar or volume text is allowed; in that case only the icon is restyled.
     */
    public void showOffState(ImageView button, SeekBar seekBar, TextView volumeText) {
        button.setColorFilter(ContextCompat.getColor(activity, R.color.btnOff));
        button.setBackground(ContextCompat.getDrawable(activity, R.drawable.shape_buttons_off));

        if (seekBar != null)
            seekBar.setVisibility(View.GONE);
        if (volumeText != null)
            volumeText.setVisibility(View.GONE);
    }

    /**
     * Night mode picks the alternate on-colour for the icon. Setting the seek bar progress here,
     * when the value changes, fires onProgressChanged with fromUser false, which sets the player
     * volume and stores the progress.
     */
    public void showOnState(
            ImageView iconView, SeekBar seekBar, TextView volumeText, int progress) {

        iconView.setColorFilter(ContextCompat.getColor(activity,
                MainActivity.settings.isNightMode() ? R.color.nm_btnOn : R.color.btnOn));
        iconView.setBackground(ContextCompat.getDrawable(activity,
                R.drawable.shape_buttons_on));

        if (seekBar != null) {
            seekBar.setProgress(progress);
            seekBar.setVisibility(View.VISIBLE);
        }
        if (volumeText != null) {
            volumeText.setText(String.valueOf(progress));
            volumeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores icons and titles for all tracks, but volume text and seek bar only for active ones,
     * matching what showOffState hid. Lock icons are not restored here.
     */
    public void showAllControls() {
        for(int i = 0; i< buttonIds.length; i++) {
            trackViews.get(buttonIds[i]).getIconView().setVisibility(View.VISIBLE);
            trackViews.get(buttonIds[i]).getTitleText().setVisibility(View.VISIBLE);

            if(trackViews.get(buttonIds[i]).isActive()) {
                trackViews.get(buttonIds[i]).getVolumeText().setVisibility(View.VISIBLE);
                trackViews.get(buttonIds[i]).getSeekBar().setVisibility(View.VISIBLE);
            }
        }
    }

    public void stopAllTracks() {
        // Skips the loop when no track has been switched on.
        if(hasActiveTrack) {
            deactivateTracks(trackViews, buttonIds);
            hasActiveTrack = false;
        }
    }
}
