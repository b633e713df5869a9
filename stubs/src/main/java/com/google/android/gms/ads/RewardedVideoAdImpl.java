/** Stand-in for Google Mobile Ads: the rewarded video ad handed out by MobileAds; loads and plays at once. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

final class RewardedVideoAdImpl implements RewardedVideoAd {

    private static final String REWARD_TYPE = "reward";
    private static final int REWARD_AMOUNT = 1;

    private final Context context;
    private RewardedVideoAdListener listener;
    private String adUnitId;
    private boolean loaded;
    private boolean paused;

    RewardedVideoAdImpl(Context context) {
        this.context = context;
    }

    @Override
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public RewardedVideoAdListener getRewardedVideoAdListener() {
        return listener;
    }

    @Override
    public void loadAd(String adUnitId, AdRequest request) {
        this.adUnitId = adUnitId;
        final boolean connected = AdLoads.isNetworkConnected(context);
        AdLoads.post(new Runnable() {
            @Override
            public void run() {
                loaded = connected;
                RewardedVideoAdListener l = listener;
                if (l == null) {
                    return;
                }
                if (connected) {
                    l.onRewardedVideoAdLoaded();
                } else {
                    l.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                }
            }
        });
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /** Plays the video at once: opened, started, completed, rewarded, closed. */
    @Override
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        final RewardItem item = new RewardItem() {
            @Override
            public String getType() {
                return REWARD_TYPE;
            }

            @Override
            public int getAmount() {
                return REWARD_AMOUNT;
            }
        };
        AdLoads.post(new Runnable() {
            @Override
            public void run() {
                RewardedVideoAdListener l = listener;
                if (l != null) {
                    l.onRewardedVideoAdOpened();
                }
            }
        });
        AdLoads.post(new Runnable() {
            @Override
            public void run() {
                RewardedVideoAdListener l = listener;
                if (l != null) {
                    l.onRewardedVideoStarted();
                }
            }
        });
        AdLoads.post(new Runnable() {
            @Override
            public void run() {
                RewardedVideoAdListener l = listener;
                if (l != null) {
                    l.onRewardedVideoCompleted();
                }
            }
        });
        AdLoads.post(new Runnable() {
            @Override
            public void run() {
                RewardedVideoAdListener l = listener;
                if (l != null) {
                    l.onRewarded(item);
                }
            }
        });
        AdLoads.post(new Runnable() {
            @Override
            public void run() {
                RewardedVideoAdListener l = listener;
                if (l != null) {
                    l.onRewardedVideoAdClosed();
                }
            }
        });
    }

    @Override
    public void pause(Context context) {
        paused = true;
    }

    @Override
    public void resume(Context context) {
        paused = false;
    }

    @Override
    public void destroy(Context context) {
        listener = null;
        loaded = false;
    }
}
