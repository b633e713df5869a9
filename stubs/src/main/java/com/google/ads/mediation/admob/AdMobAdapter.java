/** Stand-in for Google Mobile Ads' AdMob adapter: used only as the key class of network extras. */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
