/*
 * On process start, stores the application context in a static field for getContext. It then
 * installs a ViewPump interceptor that gives inflated text views a default font from assets, which
 * a fontPath attribute on a view can override. Finally, on API 26 and later, it registers a
 * low-importance notification channel with the ID "default".
 */
package it.mm.android.relaxbeach;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class RelaxApplication extends MultiDexApplication {

    /**
     * Null until onCreate runs, so getContext returns null before then.
     */
    private static Context context;

    private void createNotificationChannel() {
        // Crea il canale di notifica solo per l'API 26+ perché
        // NotificationChannel è una classe nuova non in support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getApplicationContext().getString(R.string.channel_name);
            // Notifications posted on API 26+ need this channel ID, "default", to be shown.
            NotificationChannel notificationChannel = new NotificationChannel("default", name,
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Crea il canale di notifica
            if(notificationManager != null) notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        ViewPump.Builder configurationBuilder = ViewPump.builder();
        configurationBuilder.addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder().setDefaultFontPath("fonts/Avalon.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()));
        ViewPump.init(configurationBuilder.build());
        createNotificationChannel();
    }
}
