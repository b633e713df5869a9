/*
 * Bound service that owns every active sound player, keyed by sound resource id, and keeps a
 * foreground media notification while any player exists. Clients get the instance through
 * LocalBinder and call the add, remove, replace, volume and pause methods. The notification starts
 * with the first player, is rebuilt on each pause or resume so its button shows play or pause, and
 * goes away when the last player is removed or the service is destroyed. The paused flag is passed
 * to each new player so it starts silent while paused. startFade lowers every player's volume by
 * one per timer tick on the main thread.
 */
package it.mm.android.relaxbeach.audio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import it.mm.android.relaxbeach.MainActivity;
import it.mm.android.relaxbeach.R;

import java.util.Timer;
import java.util.TimerTask;

public class SoundsService extends Service {

    private final IBinder binder = new LocalBinder();
    private Timer timer;
    /**
     * Passed to each new player as its start-paused argument and read when the notification picks
     * its play or pause button.
     */
    private boolean paused;
    /**
     * Keyed by sound resource id; set to null in onDestroy, which is why several methods check for
     * null.
     */
    private SparseArray<SoundPlayer> players = new SparseArray<>();
    /**
     * Set by startFade and cleared only by cancelFade when a timer exists.
     */
    private boolean fading = false;

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when a client binds again.
        return false;
    }

    /**
     * Gives the loudest level among the players, or 0 when there are none; startFade uses it to
     * size the ticks.
     */
    private int getMaxVolume() {
        int max = 0;
        if (players != null && players.size() != 0) {
            for (int i = 0; i < players.size(); i++) {
                if (players.get(players.keyAt(i)).getVolume() > max) {
                    max = players.get(players.keyAt(i)).getVolume();
                }
            }
        }
        return max;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        // The timer is stopped before the players are stopped and cleared, so no queued tick works
        // on them afterward.
        cancelFade();

        if (players != null && players.size() != 0) {
            for (int i = 0; i < players.size(); i++) {
                players.get(players.keyAt(i)).stop();
            }
            players.clear();
            players = null;
        }

        stopForegroundNotification();

        super.onDestroy();
    }

    private boolean isHuaweiLegacy() {
        int currentapiVersion = Build.VERSION.SDK_INT;
        boolean hw = false;
        //5.0.1-5.0.2-5.1-5.1.1
        if (currentapiVersion == Build.VERSION_CODES.LOLLIPOP_MR1 || currentapiVersion == Build.VERSION_CODES.LOLLIPOP) {
            if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                hw = true;
            }
        }

        return hw;
    }

    private void showNotification() {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        // setPackage limits the broadcast to this app's own receivers.
        Intent playPauseIntent = new Intent().setPackage(getPackageName());
        // The action strings must match what MainActivity.NotificationReceiver checks; request codes 1
        // and 2 keep the two broadcasts apart.
        playPauseIntent.setAction("pausePlayRelaxSea");
        PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(this, 1, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopRelaxSeaIntent = new Intent().setPackage(getPackageName());
        stopRelaxSeaIntent.setAction("stopRelaxSea");
        PendingIntent stopRelaxSeaPendingIntent = PendingIntent.getBroadcast(this, 2, stopRelaxSeaIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int playpauseIcon;
        int playpauseLabel;
        // The button shows the action the user can take next: play while paused, pause while
        // playing.
        if(isPaused()){
            playpauseIcon = R.drawable.ic_play;
            playpauseLabel = R.string.label_action_play;
        }else{
            playpauseIcon = R.drawable.ic_pause;
            playpauseLabel = R.string.label_action_pause;
        }
        String playpauseLabelString = getText(playpauseLabel).toString();
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_notification_large))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getText(R.string.notification_title))
                .setContentText(getText(R.string.notification_text))
                .setTicker(getText(R.string.notification_ticker))
                .setColor(ContextCompat.getColor(this, R.color.notificationBackground))
                .setColorized(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .addAction(playpauseIcon, playpauseLabelString, playPausePendingIntent)
                .addAction(R.drawable.ic_stop, getText(R.string.label_action_stop), stopRelaxSeaPendingIntent);

        if (!isHuaweiLegacy()) {
            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            // The compact view shows action 0, play or pause, and action 1, stop.
            mediaStyle.setShowActionsInCompactView(0, 1);
            notification.setStyle(mediaStyle);
        }

        // Using the same id 1 each time replaces the shown notification instead of adding another.
        startForeground(1, notification.build());
    }

    private void stopForegroundNotification() {
        stopForeground(true);
    }

    /**
     * Each tick lowers every level by one, so ticks are spaced so the loudest player reaches 0
     * after the given time: 60000 ms with a loudest level of 60 gives a tick every 1000 ms.
     * Quieter players reach 0 sooner and stay there. With 50 ms and a level of 60 the integer
     * division gives 0, so 1 ms is used. Nothing is scheduled when every level is 0 or
     * milliseconds is not positive, yet fading is still set to true.
     */
    public void startFade(int milliseconds) {
        fading = true;
        if (milliseconds > 0) {

            // The true argument makes the timer thread a daemon, so it does not keep the process
            // alive.
            timer = new Timer(true);
            final Handler mainHandler = new Handler(Looper.getMainLooper());

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Players are added and removed on the main thread, so each step runs there.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            changeVolume(-1);
                        }
                    });
                }
            };

            int maxVolume = getMaxVolume();

            if (maxVolume > 0) {
                int duration = milliseconds / maxVolume;

                if (duration == 0) duration = 1;

                timer.schedule(task, duration, duration);
            }
        }
    }

    /**
     * Posted to the main thread by the timer; exceptions are swallowed so a failing player cannot
     * stop the fade.
     */
    private void changeVolume(int offset) {
        try {
            if (players != null && players.size() > 0) {
                for (int i = 0; i < players.size(); i++) {
                    int volume = players.get(players.keyAt(i)).getVolume() + offset;
                    // Clamped at 0, so players already silent stay at 0 while the timer keeps
                    // ticking.
                    if (volume < 0) {
                        volume = 0;
                    }
                    players.get(players.keyAt(i)).setVolume(volume);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Cancel and purge drop both the timer and any tasks still queued on it.
     */
    public void cancelFade() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
            fading = false;
        }
    }

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        public SoundsService getService() {
            // Return this instance so clients can call public methods
            return SoundsService.this;
        }
    }

    public void addPlayer(int sound, int volume) {
        // With power saving enabled the loop flag is true, so the MediaPlayer loop is used;
        // otherwise ExoPlayer.
        SoundPlayer player = PlayerFactory.create(getApplicationContext(), MainActivity.settings.isPowerSavingEnabled(), sound, volume, paused);
        // The first player puts the service in the foreground with its notification.
        if (players.size() == 0) {
            players.append(sound, player);
            showNotification();
        } else {
            players.append(sound, player);
        }

    }

    public void removePlayer(int sound) {
        if (players.get(sound) != null) {
            players.get(sound).stop();
        }
        players.remove(sound);

        // Once the last player is gone the foreground notification is removed.
        if (players.size() == 0) {
            stopForegroundNotification();
        }
    }

    /**
     * Does nothing when oldSound has no player; the count stays the same, so the notification is
     * left as it is.
     */
    public void replacePlayer(int oldSound, int newSound, int volume) {
        if (players.get(oldSound) != null) {
            players.get(oldSound).stop();
            players.remove(oldSound);
            SoundPlayer player = PlayerFactory.create(getApplicationContext(), MainActivity.settings.isPowerSavingEnabled(), newSound, volume, paused);
            players.append(newSound, player);
        }
    }

    /**
     * Returns the service's own array, so changes made by the caller affect the service.
     */
    public SparseArray<SoundPlayer> getPlayers() {
        return players;
    }

    public void setPlayerVolume(int sound, int volume) {
        if (players != null && players.size() != 0) {
            if (players.get(sound) != null) {
                players.get(sound).setVolume(volume);
            }
        }
    }

    public boolean isFading() {
        return fading;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * With changeStatus false the players pause but the paused flag stays false, so the rebuilt
     * notification still shows the pause button.
     */
    public void pausePlayers(boolean changeStatus) {
        for (int i = 0; i < players.size(); i++) {
            players.get(players.keyAt(i)).pause();
        }

        if (changeStatus) {
            paused = true;
        }
        showNotification();
    }

    /**
     * With changeStatus false the players resume but the paused flag is kept.
     */
    public void resumePlayers(boolean changeStatus) {
        for (int i = 0; i < players.size(); i++) {
            players.get(players.keyAt(i)).play();
        }

        if (changeStatus) {
            paused = false;
        }
        showNotification();
    }

    /**
     * Changes only the flag; running players are neither paused nor resumed.
     */
    public void setPaused(boolean value) {
        paused = value;
    }
}
