package it.mm.android.relaxbeach;

/**
 * Delayed reload posted by InterstitialAdListener after a failed load; it reuses that listener's
 * activity and personalizableAd flag.
 */
class RetryLoadTask implements Runnable {

    private final InterstitialAdListener listener;

    RetryLoadTask(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.mainActivity.requestInterstitial(listener.personalizableAd);
    }
}
