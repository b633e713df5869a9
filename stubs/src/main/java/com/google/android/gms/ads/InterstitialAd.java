/** Stand-in for Google Mobile Ads: a full-screen ad that loads at once and is closed at once when shown. */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Ignoring the unit id and request, a load succeeds on the main looper whenever a network is
 * connected, and show posts opened then closed at once.
 */
public final class InterstitialAd {

    private final Context context;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final boolean connected = AdLoads.isNetworkConnected(context);
        AdLoads.post(new Runnable() {
            @Override
            public void run() {
                loaded = connected;
                if (adListener == null) {
                    return;
                }
                if (connected) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the ad if loaded; the stand-in's user closes it at once. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        AdLoads.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdOpened();
                }
            }
        });
        AdLoads.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }
        });
    }
}
