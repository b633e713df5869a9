/*
 * Checks, under Robolectric, how the main activity drives sound players and volumes. It covers the
 * ocean sound tied to the pager page, the four-track ambient music panel, audio focus and the
 * device music stream. Players are read from the sound service's SparseArray keyed by sound
 * resource id, so a key tells which sound plays and the size tells how many. Focus answers and
 * stream volumes come from Robolectric's AudioManager shadow. Saved volumes are read from the
 * default SharedPreferences only after the activity is destroyed, since they are written at exit.
 */
package it.mm.android.relaxbeach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import it.mm.android.relaxbeach.audio.ExoSoundPlayer;
import it.mm.android.relaxbeach.audio.SoundPlayer;
import it.mm.android.relaxbeach.viewpager.InfiniteViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Ocean page sound and volume, the ambient music panel, the device volume. */
@RunWith(RobolectricTestRunner.class)
public class OceanMusicVolumeTest {

    /**
     * Ocean sound ids by page; entry i is the key of page i's player.
     */
    private static final int[] SEA = MediaResources.getSoundIds();
    /**
     * Ambient track ids; entry i belongs to the i-th button in TRACK_BUTTONS.
     */
    private static final int[] MUSIC = MediaResources.getAmbientSoundIds();
    private static final int[] TRACK_BUTTONS = {R.id.btnMusic1, R.id.btnMusic2, R.id.btnMusic3, R.id.btnMusic4};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start() {
        controller = AppTestSupport.start();
        activity = controller.get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        AppTestSupport.idle();
    }

    private static SparseArray<SoundPlayer> players() {
        return MainActivity.soundsService.getPlayers();
    }

    /** Whether the stand-in player under the sound player was told to play. */
    private static boolean playing(SoundPlayer player) {
        // Reflection on the private exoPlayer field fails if that field is renamed in
        // ExoSoundPlayer.
        return ReflectionHelpers.<SimpleExoPlayer>getField(player, "exoPlayer").getPlayWhenReady();
    }

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
    }

    /** A user drag of the slider: start touch, move, release. */
    private static void drag(SeekBar bar, int progress) {
        // The listener comes from the shadow, as SeekBar offers no getter. A plain setProgress, as
        // used for the ocean slider, never calls onStartTrackingTouch or onStopTrackingTouch.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        l.onStopTrackingTouch(bar);
    }

    @Test
    public void oceanSoundFollowsPageAndVolumesAreSavedAtExit() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the activity reads 40 when it starts.
        prefs.edit().putInt("oceanVolume", 40).commit();
        start();
        InfiniteViewPager pager = (InfiniteViewPager) view(R.id.viewPager);
        SeekBar oceanBar = (SeekBar) view(R.id.sbVolumeOcean);

        // A swipe while stopped only changes the page's sound.
        pager.setCurrentItem(2);
        AppTestSupport.idle();
        // No player exists before play is tapped, whatever page is shown.
        assertEquals(0, players().size());

        click(R.id.btnPlay);
        assertEquals(1, players().size());
        SoundPlayer player = players().get(SEA[2]);
        assertTrue(player instanceof ExoSoundPlayer);
        assertTrue(playing(player));
        // The new player and the ocean slider both start from the saved 40.
        assertEquals(40, player.getVolume());
        assertEquals(View.VISIBLE, oceanBar.getVisibility());
        assertEquals(40, oceanBar.getProgress());

        // A direct setProgress reaches the player at once, without any drag.
        oceanBar.setProgress(60);
        assertEquals(60, player.getVolume());

        // Swipe while playing: the new page's sound replaces the old one at the slider's volume.
        pager.setCurrentItem(5);
        AppTestSupport.idle();
        assertEquals(1, players().size());
        assertNull(players().get(SEA[2]));
        // The old page's player is gone from the map and the new one keeps the slider's 60.
        assertEquals(60, players().get(SEA[5]).getVolume());
        oceanBar.setProgress(30);
        assertEquals(30, players().get(SEA[5]).getVolume());

        click(R.id.btnPlay);
        // Stopping removes the player and hides the ocean slider.
        assertEquals(0, players().size());
        assertEquals(View.GONE, oceanBar.getVisibility());

        // The music slider's last drag is the music volume saved at exit.
        click(R.id.btnMusic);
        drag((SeekBar) view(R.id.barBtnMusic3), 20);

        // Destroying writes the volumes; the null keeps tearDown from destroying again.
        controller.pause().stop().destroy();
        controller = null;
        // The saved ocean volume is the last slider value, 30, although the sound was stopped.
        assertEquals(30, prefs.getInt("oceanVolume", -1));
        assertEquals(20, prefs.getInt("musicVolume", -1));
    }

    @Test
    public void musicPanelPlaysOneTrackAtATime() {
        start();
        click(R.id.btnMusic);
        assertEquals(View.VISIBLE, view(R.id.ivCloseSecondaryButtons).getVisibility());
        for (int id : TRACK_BUTTONS) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }

        click(R.id.btnMusic1);
        assertEquals(1, players().size());
        assertTrue(players().get(MUSIC[0]) instanceof ExoSoundPlayer);
        assertTrue(playing(players().get(MUSIC[0])));
        // A track starts at volume 75, with its own slider shown.
        assertEquals(75, players().get(MUSIC[0]).getVolume());
        assertEquals(View.VISIBLE, view(R.id.barBtnMusic1).getVisibility());

        // Another track stops the first one.
        click(R.id.btnMusic4);
        assertEquals(1, players().size());
        assertNotNull(players().get(MUSIC[3]));
        // Track 4 replaces track 1 in the map, and track 1's slider is hidden.
        assertEquals(View.GONE, view(R.id.barBtnMusic1).getVisibility());

        ((SeekBar) view(R.id.barBtnMusic4)).setProgress(33);
        assertEquals(33, players().get(MUSIC[3]).getVolume());

        // Second tap stops it and gives the focus back.
        click(R.id.btnMusic4);
        assertEquals(0, players().size());
        // The shadow recorded a focus listener being abandoned.
        assertNotNull(audio().getLastAbandonedAudioFocusListener());

        // The panel closes with the close icon and reopens with the music button.
        click(R.id.ivCloseSecondaryButtons);
        assertEquals(View.GONE, view(R.id.ivCloseSecondaryButtons).getVisibility());
        for (int id : TRACK_BUTTONS) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
        click(R.id.btnMusic);
        assertEquals(View.VISIBLE, view(R.id.btnMusic2).getVisibility());
        // The music button alone toggles the panel: open, then closed.
        click(R.id.btnMusic);
        assertEquals(View.GONE, view(R.id.btnMusic2).getVisibility());

        // The ocean never played: its saved volume is kept at exit.
        controller.pause().stop().destroy();
        controller = null;
        // Exit writes 50 for the ocean without any ocean sound having played.
        assertEquals(50, PreferenceManager.getDefaultSharedPreferences(activity).getInt("oceanVolume", -1));
    }

    @Test
    public void refusedFocusStartsNothingUnlessAlreadyHeld() {
        start();
        String focusError = activity.getString(R.string.error_focus);
        click(R.id.btnMusic);

        // The shadow applies this answer to the next focus request.
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        click(R.id.btnMusic2);
        assertEquals(focusError, ShadowToast.getTextOfLatestToast());
        assertEquals(0, players().size());
        // A refused request starts no player and leaves the track's slider hidden.
        assertEquals(View.GONE, view(R.id.barBtnMusic2).getVisibility());

        // Reset so that the next assert sees a toast raised by the play tap, not the earlier one.
        ShadowToast.reset();
        click(R.id.btnPlay);
        assertEquals(focusError, ShadowToast.getTextOfLatestToast());
        assertEquals(0, players().size());

        // Focus granted: the next tap plays (the refused tap left the state unchanged).
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        click(R.id.btnPlay);
        assertEquals(1, players().size());

        // Focus is asked only for the first sound: with the ocean playing a track starts anyway.
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        click(R.id.btnMusic2);
        // The ocean and the track share the map, so both players count.
        assertEquals(2, players().size());
        assertNotNull(players().get(MUSIC[1]));
    }

    @Test
    public void deviceVolumeFollowsSliderAndKeysWithinRange() {
        start();
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        SeekBar device = (SeekBar) view(R.id.sbVolumeDevice);
        TextView label = (TextView) view(R.id.txtVolumeDevice);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max, device.getMax());
        // At least three levels are needed so that 2, 3 and back to 2 stay clear of both ends.
        assertTrue(max > 2);

        // The slider writes the music stream volume directly.
        device.setProgress(2);
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        // onKeyDown returns true for the volume keys, and each key moves the stream by one step: 2
        // to 3, then back to 2.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down));
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Top end: up stays at max, down leaves it.
        device.setProgress(max);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up);
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The label shows the stream level as a number.
        assertEquals(String.valueOf(max), label.getText().toString());
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down);
        assertEquals(max - 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Bottom end: down stays at 0, up leaves it.
        device.setProgress(0);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down);
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("0", label.getText().toString());
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up);
        assertEquals(1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The slider follows a change made by a key, here to 1.
        assertEquals(1, device.getProgress());
    }
}
