/** Stand-in for Play Billing library 1.x: connection state callbacks. */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
