/** Stand-in for Google Mobile Ads: the reward granted by a rewarded video. */
package com.google.android.gms.ads.reward;

public interface RewardItem {

    String getType();

    int getAmount();
}
