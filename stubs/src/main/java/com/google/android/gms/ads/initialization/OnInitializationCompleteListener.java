/** Stand-in for Google Mobile Ads: called when MobileAds.initialize has finished. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus status);
}
