/** Stand-in for Google Mobile Ads: a banner view; it keeps the request it was given and shows nothing. */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {

    private AdRequest lastRequest;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest request) {
        lastRequest = request;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        lastRequest = null;
    }
}
