/** Stand-in for Google Mobile Ads: the rewarded video ad handed out by MobileAds; loads and plays at once. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Loading ignores the unit id and request and succeeds on the main looper whenever a network is
 * connected; show then fires every playback event in one posted run, with a fixed reward of one,
 * and pause and resume do nothing.
 */
final class RewardedVideoAdImpl implements RewardedVideoAd {

    private final Context context;
    private RewardedVideoAdListener listener;
    private boolean loaded;

    RewardedVideoAdImpl(Context context) {
        this.context = context;
    }

    @Override
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd(String adUnitId, AdRequest request) {
        final boolean connected = AdLoads.isNetworkConnected(context);
        AdLoads.post(new Runnable() {
            @Override
            public void run() {
                loaded = connected;
                if (listener == null) {
                    return;
                }
                if (connected) {
                    listener.onRewardedVideoAdLoaded();
                } else {
                    listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                }
            }
        });
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /** Plays the video at once: opened, started, completed, rewarded (one "reward"), closed. */
    @Override
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        final RewardedVideoAdListener l = listener;
        AdLoads.post(new Runnable() {
            @Override
            public void run() {
                if (l == null) {
                    return;
                }
                l.onRewardedVideoAdOpened();
                l.onRewardedVideoStarted();
                l.onRewardedVideoCompleted();
                l.onRewarded(new RewardItem() {
                    @Override
                    public String getType() {
                        return "reward";
                    }

                    @Override
                    public int getAmount() {
                        return 1;
                    }
                });
                l.onRewardedVideoAdClosed();
            }
        });
    }

    @Override
    public void pause(Context context) {
    }

    @Override
    public void resume(Context context) {
    }

    @Override
    public void destroy(Context context) {
        listener = null;
        loaded = false;
    }
}
