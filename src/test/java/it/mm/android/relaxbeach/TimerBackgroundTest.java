/*
 * Robolectric tests that drive MainActivity through its views, the timer dialog, the toolbar menu,
 * notification actions, broadcasts and the audio-focus listener. They then check the static state
 * MainActivity exposes (settings, soundsService, serviceBound) and the sound players. Each test
 * must call start() first, because it stores the controller and activity that every helper and
 * tearDown use. Timer time passes by advancing the main looper's clock with idleFor, while volume
 * fades are also sampled against real time with Thread.sleep. Private player fields of
 * ExoSoundPlayer and LoopMediaPlayer are read by reflection.
 */
package it.mm.android.relaxbeach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.exoplayer2.SimpleExoPlayer;

import it.mm.android.relaxbeach.audio.ExoSoundPlayer;
import it.mm.android.relaxbeach.audio.LoopMediaPlayer;
import it.mm.android.relaxbeach.audio.SoundPlayer;
import it.mm.android.relaxbeach.audio.SoundsService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Sleep timer (job 3) and playing in the background (job 5). */
@RunWith(RobolectricTestRunner.class)
public class TimerBackgroundTest {

    /**
     * Set by start(); tearDown calls pause, stop and destroy on it, so a test without start()
     * fails there on null.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Captured when JUnit builds the instance, before the test changes it, so tearDown can restore
     * it after clockTimerCancelAndZero switches to UTC.
     */
    private final TimeZone zone = TimeZone.getDefault();

    private MainActivity start() {
        controller = AppTestSupport.start();
        return activity = controller.get();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        // Stops any fade a test left running before the activity is torn down.
        if (MainActivity.soundsService != null) {
            MainActivity.soundsService.cancelFade();
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void durationTimerFadesThenReleasesAndCloses() throws Exception {
        start();
        click(R.id.btnPlay);
        // Duration mode, 0 h 1 min, so a 60-second countdown shown as HH:MM:SS.
        setTimer(true, 0, 1);

        TextView tvTimer = activity.findViewById(R.id.tvTimer);
        assertEquals(View.VISIBLE, tvTimer.getVisibility());
        assertEquals("00:01:00", tvTimer.getText().toString());
        assertTrue(MainActivity.settings.isDurationTimer());
        assertArrayEquals(new int[] {0, 1}, MainActivity.settings.getTimerHoursAndMinutes());

        // At 30 of 60 s no fade has begun; at 41 s it is running, so the fade starts with between
        // 30 and 19 seconds left.
        idleFor(30);
        assertEquals("00:00:30", tvTimer.getText().toString());
        assertFalse(MainActivity.soundsService.isFading());
        idleFor(11);
        assertTrue(MainActivity.soundsService.isFading());
        assertTrue(volumeDrops(ocean()));

        // 61 s in total is past the 60-second timer, by which time the activity finishes and
        // unbinds.
        idleFor(20);
        assertTrue(activity.isFinishing());
        assertFalse(MainActivity.serviceBound);
    }

    @Test
    public void clockTimerCancelAndZero() throws Exception {
        start();
        click(R.id.btnPlay);
        TextView tvTimer = activity.findViewById(R.id.tvTimer);

        // A clock time already passed today counts down to the same time tomorrow.
        // In UTC no daylight-saving change can make that day 22 or 24 hours long.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Calendar now = Calendar.getInstance();
        // (h + 23) % 24 is one hour before now, wrapping 0 to 23; e.g. at 14:37 the picker gets
        // 13:37, already passed, so the countdown is 23 hours.
        int hour = (now.get(Calendar.HOUR_OF_DAY) + 23) % 24;
        int minute = now.get(Calendar.MINUTE);
        setTimer(false, hour, minute);
        assertEquals("23:00:00", tvTimer.getText().toString());
        assertFalse(MainActivity.settings.isDurationTimer());
        assertArrayEquals(new int[] {hour, minute}, MainActivity.settings.getTimerHoursAndMinutes());

        // A second tap cancels the timer; the next tap opens the dialog again.
        click(R.id.btnTimer);
        // A whole day of looper time then passes without finishing, showing no timer remains
        // scheduled.
        assertEquals(View.GONE, tvTimer.getVisibility());
        idleFor(24 * 3600);
        assertFalse(activity.isFinishing());

        // Cancelling during the fade stops the fade too.
        setTimer(true, 0, 1);
        // 45 s of a 60 s timer is past the 41 s point where the first test saw fading.
        idleFor(45);
        assertTrue(MainActivity.soundsService.isFading());
        click(R.id.btnTimer);
        assertFalse(MainActivity.soundsService.isFading());
        // Real time passes after reading the volume; an unchanged value shows the cancelled fade
        // no longer lowers it.
        int volume = ocean().getVolume();
        Thread.sleep(1000);
        assertEquals(volume, ocean().getVolume());
        // 60 s more is past the old deadline, yet the activity stays open.
        idleFor(60);
        assertFalse(activity.isFinishing());

        // 00:00 starts nothing and keeps the saved mode and minutes.
        setTimer(false, 0, 0);
        // No countdown shows, and settings keep duration mode with 0 h 1 min from the earlier
        // setTimer(true, 0, 1).
        assertEquals(View.GONE, tvTimer.getVisibility());
        assertTrue(MainActivity.settings.isDurationTimer());
        assertArrayEquals(new int[] {0, 1}, MainActivity.settings.getTimerHoursAndMinutes());
        // With nothing running, the timer button opens the dialog instead of cancelling.
        click(R.id.btnTimer);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void notificationAndMenuControlPlaybackInBackground() throws Exception {
        start();
        SoundsService service = MainActivity.soundsService;
        // Nothing has played yet, so the service has not gone to the foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());
        click(R.id.btnPlay);
        // Without power saving the player is an ExoSoundPlayer, which playing() requires.
        assertTrue(ocean() instanceof ExoSoundPlayer);

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals("default", n.getChannelId());
        assertNotNull(activity.getSystemService(android.app.NotificationManager.class)
                .getNotificationChannel("default"));
        // Index 0 is play/pause and index 1 is stop, as used below.
        assertEquals(2, n.actions.length);
        MenuItem item = menuItem();
        assertTrue(item.isVisible());

        // Notification play/pause: pauses, then resumes.
        send(n.actions[0]);
        assertTrue(service.isPaused());
        assertFalse(playing(ocean()));
        // The notification is rebuilt on pause, so it is fetched again; its first action is now
        // labelled play.
        n = shadowOf(service).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.label_action_play), n.actions[0].title.toString());
        send(n.actions[0]);
        assertFalse(service.isPaused());
        assertTrue(playing(ocean()));

        // Top menu pause/play.
        activity.onOptionsItemSelected(item);
        assertTrue(service.isPaused());
        activity.onOptionsItemSelected(item);
        assertFalse(service.isPaused());
        assertTrue(playing(ocean()));

        // Headphones unplugged pause.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppTestSupport.idle();
        assertTrue(service.isPaused());
        assertFalse(playing(ocean()));

        // Notification stop: releases and finishes.
        send(shadowOf(service).getLastForegroundNotification().actions[1]);
        assertTrue(activity.isFinishing());
        assertFalse(MainActivity.serviceBound);
    }

    @Test
    public void audioFocusPowerSavingAndStoppedNotification() throws Exception {
        start();
        SoundsService service = MainActivity.soundsService;
        click(R.id.btnPlay);
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Listener from the focus request made when playback started.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(am).getLastAudioFocusRequest().listener;

        // Transient loss pauses and blocks the play button; gain resumes and unblocks it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(playing(ocean()));
        // A play tap while focus is lost is refused with a toast and leaves the one player in
        // place.
        click(R.id.btnPlay);
        assertEquals(activity.getString(R.string.error_focus), ShadowToast.getTextOfLatestToast());
        assertEquals(1, service.getPlayers().size());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing(ocean()));
        assertFalse(activity.isAudioFocusLost());

        // Stopping the last sound drops the notification and hides the menu item.
        click(R.id.btnPlay);
        assertEquals(0, service.getPlayers().size());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(menuItem().isVisible());

        // Power saving plays through LoopMediaPlayer: once prepared, the player starts and the
        // next one is ready for the gapless loop.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        MainActivity.settings.setPowerSavingEnabled(true);
        click(R.id.btnPlay);
        assertTrue(ocean() instanceof LoopMediaPlayer);
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(loopPlayer("currentPlayer")).getState());
        assertNotNull(loopPlayer("nextPlayer"));
    }

    // ---- helpers ----

    private void click(int id) {
        activity.findViewById(id).performClick();
        AppTestSupport.idle();
    }

    private void setTimer(boolean byDuration, int hour, int minute) {
        // This opens the dialog only while no timer runs; with one running, the tap cancels it
        // instead.
        click(R.id.btnTimer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The mode is chosen before the picker is set.
        dialog.findViewById(byDuration ? R.id.tvDuration : R.id.tvStopTime).performClick();
        TimePicker picker = dialog.findViewById(R.id.timerPicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    private static void idleFor(int seconds) {
        // Advances the main looper's clock, running the tasks that fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static SoundPlayer ocean() {
        // First entry of the service's players; each test plays one sound through btnPlay.
        return MainActivity.soundsService.getPlayers().valueAt(0);
    }

    private static boolean volumeDrops(SoundPlayer p) throws InterruptedException {
        int start = p.getVolume();
        // Polls up to 40 times 100 ms (about 4 s of real time), idling each round, until the
        // volume falls below its first reading.
        for (int i = 0; i < 40 && p.getVolume() >= start; i++) {
            Thread.sleep(100);
            AppTestSupport.idle();
        }
        return p.getVolume() < start;
    }

    private static boolean playing(SoundPlayer p) throws Exception {
        // Play-when-ready stands for playing; p must be an ExoSoundPlayer or f.get throws.
        Field f = ExoSoundPlayer.class.getDeclaredField("exoPlayer");
        f.setAccessible(true);
        return ((SimpleExoPlayer) f.get(p)).getPlayWhenReady();
    }

    private static MediaPlayer loopPlayer(String name) throws Exception {
        // name is a private MediaPlayer field of LoopMediaPlayer, such as currentPlayer or
        // nextPlayer.
        Field f = LoopMediaPlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        return (MediaPlayer) f.get(ocean());
    }

    private MenuItem menuItem() {
        // Invalidating and idling rebuilds the menu so the item's visibility matches the current
        // state.
        activity.invalidateOptionsMenu();
        AppTestSupport.idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_pause_play);
    }

    private void send(Notification.Action action) {
        // Sends the intent that Robolectric's shadow saved inside the PendingIntent as a
        // broadcast, rather than firing the PendingIntent.
        activity.sendBroadcast(shadowOf(action.actionIntent).getSavedIntent());
        AppTestSupport.idle();
    }
}
