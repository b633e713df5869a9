/*
 * Wraps the app's default SharedPreferences with typed getters and setters, each tied to one fixed
 * key. Each getter supplies its own default when the key is absent. Each setter writes through the
 * single editor created in the constructor and then calls apply. Because of this, a read right
 * after a write sees the new value while the disk write finishes later.
 */
package it.mm.android.relaxbeach;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore {

    /**
     * This one editor is reused for every write, and each setter calls apply after its single put.
     */
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;

    public PreferenceStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();
    }

    /**
     * A stored 0 means the timestamp was never set, so it counts as expired. Otherwise, with
     * timestamp T, the result is true for any current time up to and including T + 86400000, and
     * false after that.
     */
    private boolean isWithinLastDay(long timestamp) {
        if(timestamp == 0) return false;
        long timeNow = System.currentTimeMillis();

        // 86400000 ms in a day
        return !(timeNow > timestamp + 86400000);
    }

    /**
     * Expects milliseconds, because hasFavoritesReward compares the value against
     * System.currentTimeMillis().
     */
    protected void setFavoritesRewardTimestamp(long timestamp) {
        prefsEditor.putLong("timestamp_reward_favorites", timestamp);
        prefsEditor.apply();
    }

    @Deprecated
    protected void putLongValue(String key, long value) {
        prefsEditor.putLong(key, value);
        prefsEditor.apply();
    }

    protected int getMusicVolume() {
        return prefs.getInt("musicVolume", 75);
    }

    protected int getOceanVolume() {
        return prefs.getInt("oceanVolume", 50);
    }

    /**
     * Defaults differ by key. Personalised ads, rating alerts and the duration timer default to
     * true, while the other flags default to false.
     */
    protected boolean isAdPersonalized() {
        return prefs.getBoolean("is_ad_personalized", true);
    }

    protected boolean isAlertRatingEnabled() {
        return prefs.getBoolean("is_alert_rating_enabled", true);
    }

    protected boolean isDurationTimer() {
        return prefs.getBoolean("is_duration_timer", true);
    }

    protected boolean isEuropeanUser() {
        return prefs.getBoolean("is_european_user", false);
    }

    public boolean isMsgPowerSavingShown() {
        return prefs.getBoolean("is_msg_power_saving_shown", false);
    }

    public boolean isNightMode() {
        return prefs.getBoolean("is_night_mode", false);
    }

    public boolean isPowerSavingEnabled() {
        return prefs.getBoolean("is_power_saving_enabled", false);
    }

    public boolean isPremium() {
        return prefs.getBoolean("is_premium", false);
    }

    /**
     * The timer is stored as total minutes and split here, so 135 gives {2, 15} and an absent key
     * gives {0, 0}.
     */
    protected int[] getTimerHoursAndMinutes() {
        int[] result = new int[2];

        int mins = prefs.getInt("timer_minutes", 0);
        result[0] = mins / 60;
        result[1] = mins % 60;
        return result;
    }

    protected int getDefFadeOut() {
        return prefs.getInt("defFadeOut", 20000);
    }

    /**
     * True only if a reward timestamp was stored and no more than a day has passed since it, as
     * checked by isWithinLastDay.
     */
    public boolean hasFavoritesReward() {
        long timestamp = prefs.getLong("timestamp_reward_favorites", 0L);
        return isWithinLastDay(timestamp);
    }

    protected void setDefFadeOut(int defFadeOut) {
        prefsEditor.putInt("defFadeOut", defFadeOut);
        prefsEditor.apply();
    }

    /**
     * Takes total minutes, which getTimerHoursAndMinutes splits back into hours and minutes.
     */
    protected void setTimerMinutes(int timerMin) {
        prefsEditor.putInt("timer_minutes", timerMin);
        prefsEditor.apply();
    }

    protected void setAdPersonalized(boolean isAdPersonalized) {
        prefsEditor.putBoolean("is_ad_personalized", isAdPersonalized);
        prefsEditor.apply();
    }

    protected void setAlertRatingEnabled(boolean isAlertRatingEnabled) {
        prefsEditor.putBoolean("is_alert_rating_enabled", isAlertRatingEnabled);
        prefsEditor.apply();
    }

    protected void setDurationTimer(boolean isDurationTimer) {
        prefsEditor.putBoolean("is_duration_timer", isDurationTimer);
        prefsEditor.apply();
    }

    protected void setEuropeanUser(boolean isEuropeanUser) {
        prefsEditor.putBoolean("is_european_user", isEuropeanUser);
        prefsEditor.apply();
    }

    protected void setMsgPowerSavingShown(boolean isMsgShown) {
        prefsEditor.putBoolean("is_msg_power_saving_shown", isMsgShown);
        prefsEditor.apply();
    }

    protected void setMusicVolume(int musicVolume) {
        prefsEditor.putInt("musicVolume", musicVolume);
        prefsEditor.apply();
    }

    protected void setNightMode(boolean isNightMode) {
        prefsEditor.putBoolean("is_night_mode", isNightMode);
        prefsEditor.apply();
    }

    protected void setOceanVolume(int oceanVolume) {
        prefsEditor.putInt("oceanVolume", oceanVolume);
        prefsEditor.apply();
    }

    protected void setPowerSavingEnabled(boolean isPwSavingEnabled) {
        prefsEditor.putBoolean("is_power_saving_enabled", isPwSavingEnabled);
        prefsEditor.apply();
    }

    public void setPremium(boolean isPremium) {
        prefsEditor.putBoolean("is_premium", isPremium);
        prefsEditor.apply();
    }
}
