/** Stand-in for Play Billing library 1.x: a purchase, read from its JSON. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {

    private final String sku;
    private final String signature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        // Keeps only productId; the library's Purchase also exposes order id, token and original
        // JSON.
        this.sku = new JSONObject(jsonPurchaseInfo).optString("productId");
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    /** Result of BillingClient.queryPurchases. */
    public static class PurchasesResult {

        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
