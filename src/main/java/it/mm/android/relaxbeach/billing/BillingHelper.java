package it.mm.android.relaxbeach.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import it.mm.android.relaxbeach.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the Play Billing client: connects on creation, reports the purchases the store knows
 * about, queries product details and launches the purchase flow. Results go to a
 * BillingUpdatesListener.
 */
public class BillingHelper {

    /**
     * What the app hears from billing.
     */
    public interface BillingUpdatesListener {

        /**
         * The connection to the store is ready; product details can be queried.
         */
        void onBillingClientSetupFinished();

        /**
         * The purchases owned (after setup) or just made (after a purchase flow).
         */
        void onPurchasesUpdated(List<Purchase> purchases);

        /**
         * A BillingClient.BillingResponse code other than OK (and other than USER_CANCELED for a
         * purchase flow).
         */
        void onBillingError(int responseCode);
    }

    private final Activity activity;
    private final BillingUpdatesListener listener;
    private final BillingClient billingClient;
    private int connectionResponseCode = -1;
    /**
     * Set by destroy(): answers arriving afterwards are dropped, so they cannot reach a closed
     * activity.
     */
    private boolean destroyed = false;

    public BillingHelper(Activity activity, BillingUpdatesListener listener) {
        this.activity = activity;
        this.listener = listener;

        billingClient = BillingClient.newBuilder(activity)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                        if (destroyed) {
                            return;
                        }
                        if (responseCode == BillingClient.BillingResponse.OK) {
                            listener.onPurchasesUpdated(
                                    purchases != null ? purchases : new ArrayList<Purchase>());
                        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                            MainActivity.tracker.trackEvent("billing", "purchase_canceled");
                        } else {
                            MainActivity.tracker.trackEvent("billing", "purchase_error_" + responseCode);
                            listener.onBillingError(responseCode);
                        }
                    }
                })
                .build();

        startServiceConnection();
    }

    private void startServiceConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (destroyed) {
                    return;
                }
                connectionResponseCode = responseCode;
                if (responseCode == BillingClient.BillingResponse.OK) {
                    listener.onBillingClientSetupFinished();
                    queryPurchases();
                } else {
                    MainActivity.tracker.trackEvent("billing", "setup_error_" + responseCode);
                    listener.onBillingError(responseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                MainActivity.tracker.trackEvent("billing", "service_disconnected");
            }
        });
    }

    /**
     * Asks the store for the products already bought.
     */
    private void queryPurchases() {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
            List<Purchase> purchases = result.getPurchasesList();
            listener.onPurchasesUpdated(purchases != null ? purchases : new ArrayList<Purchase>());
        } else {
            MainActivity.tracker.trackEvent("billing", "query_purchases_error_" + result.getResponseCode());
            listener.onBillingError(result.getResponseCode());
        }
    }

    /**
     * The code the connection setup finished with, or -1 until it has finished.
     */
    public int getConnectionResponseCode() {
        return connectionResponseCode;
    }

    /**
     * Asks the store for the details (price, title) of the given products of type itemType
     * (BillingClient.SkuType).
     */
    public void querySkuDetailsAsync(String itemType, List<String> skuList,
                                     SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(itemType)
                .build();
        billingClient.querySkuDetailsAsync(params, listener);
    }

    /**
     * Opens the store's purchase screen. The result arrives in the purchases listener; a flow that
     * cannot start is reported to onBillingError.
     */
    public void launchPurchaseFlow(SkuDetails skuDetails) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        int responseCode = billingClient.launchBillingFlow(activity, params);
        if (responseCode != BillingClient.BillingResponse.OK) {
            MainActivity.tracker.trackEvent("billing", "launch_error_" + responseCode);
            listener.onBillingError(responseCode);
        }
    }

    /**
     * Ends the connection; later answers from the store are ignored.
     */
    public void destroy() {
        destroyed = true;
        billingClient.endConnection();
    }
}
