/*
 * Reacts to interstitial ad callbacks by changing MainActivity state. Closing an ad restores the
 * device volume and requests the next interstitial. Opening one lowers the volume and counts the
 * show. A failed load increments a failure counter held on the activity and schedules a delayed
 * RetryLoadTask, up to a cap. A successful load reports how many failures came before it and then
 * resets that counter.
 */
package it.mm.android.relaxbeach;

import android.os.Handler;

import com.google.android.gms.ads.AdListener;

/**
 * Relays interstitial lifecycle events to MainActivity and retries failed loads. The
 * personalizableAd choice is passed through unchanged to every reload.
 */
class InterstitialAdListener extends AdListener {
    final MainActivity mainActivity;
    final boolean personalizableAd;

    InterstitialAdListener(MainActivity mainActivity, boolean personalizableAd) {
        this.mainActivity = mainActivity;
        this.personalizableAd = personalizableAd;
    }

    @Override
    public void onAdClicked() { super.onAdClicked(); }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        mainActivity.restoreDeviceVolume(mainActivity);
        mainActivity.requestInterstitial(personalizableAd);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        mainActivity.interstitialFailures++;
        MainActivity.tracker.trackEvent("interstitial", "failure_code_" + errorCode);
        // Up to 90 consecutive failures each schedule a retry 20000 ms later. On the 91st failure,
        // the pending retry is cancelled and a final event is sent, so retries stop until another
        // interstitial request is made.
        if (mainActivity.interstitialFailures <= 90) {
            // A new Handler replaces any earlier one on the activity, so the else branch can only
            // cancel the most recently posted task.
            mainActivity.handler = new Handler();
            mainActivity.handlerTask = new RetryLoadTask(this);
            mainActivity.handler.postDelayed(mainActivity.handlerTask, 20000);
        } else {
            if (mainActivity.handler != null && mainActivity.handlerTask != null)
                mainActivity.handler.removeCallbacks(mainActivity.handlerTask);
            MainActivity.tracker.trackEvent("interstitial", "max_interstitial_failure");
        }
    }

    @Override
    public void onAdImpression() { super.onAdImpression(); }

    @Override
    public void onAdLeftApplication() { super.onAdLeftApplication(); }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        MainActivity.tracker.trackEvent("interstitial", "interstitial_loaded_after_" + mainActivity.interstitialFailures);
        // The counter is reset only after it is reported, so the event carries the number of
        // failures before this load.
        mainActivity.interstitialFailures = 0;
    }

    @Override
    public void onAdOpened() {
        super.onAdOpened();
        mainActivity.reduceDeviceVolume(mainActivity);
        mainActivity.interstitialCount++;
    }
}
