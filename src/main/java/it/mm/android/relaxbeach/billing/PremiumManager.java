package it.mm.android.relaxbeach.billing;

import com.android.billingclient.api.Purchase;

import it.mm.android.relaxbeach.MainActivity;

import java.util.List;

/**
 * Knows whether the premium upgrade was bought, and switches MainActivity between the premium
 * (no ads) and the free setup as billing answers.
 */
public class PremiumManager {

    public static final String PREMIUM_SKU = "it.mm.android.relaxbeach.premium";

    private final MainActivity activity;
    private boolean premiumPurchased = false;
    /**
     * True once a purchase check has answered.
     */
    private boolean purchasesChecked = false;
    /**
     * True once the free setup (premium menu item, consent, ads) has run; it runs at most once.
     */
    private boolean freeSetupDone = false;

    private final BillingHelper.BillingUpdatesListener billingListener =
            new BillingHelper.BillingUpdatesListener() {

        @Override
        public void onBillingClientSetupFinished() {
            activity.queryBilling();
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            purchasesChecked = true;

            boolean premium = false;
            for (Purchase purchase : purchases) {
                if (PREMIUM_SKU.equals(purchase.getSku())) {
                    premium = true;
                }
            }
            premiumPurchased = premium;
            MainActivity.settings.setPremium(premium);

            if (premium) {
                MainActivity.tracker.trackEvent("user_status", "premium");
                activity.hidePremiumMenuItem();
                activity.destroyBannerAd();
            } else {
                MainActivity.tracker.trackEvent("user_status", "free");
                startFreeSetup();
            }
        }

        @Override
        public void onBillingError(int responseCode) {
            activity.updateBillingError(responseCode);
            // No purchase check has answered: the user is not known to be premium, so the app
            // starts as free (ads included).
            if (!purchasesChecked) {
                startFreeSetup();
            }
        }
    };

    public PremiumManager(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The listener to give to BillingHelper.
     */
    public BillingHelper.BillingUpdatesListener getBillingListener() {
        return billingListener;
    }

    /**
     * True only after a purchase check found the premium product.
     */
    public boolean isPremiumPurchased() {
        return premiumPurchased;
    }

    private void startFreeSetup() {
        if (freeSetupDone) {
            return;
        }
        freeSetupDone = true;
        activity.showPremiumMenuItem();
        activity.requestConsent();
        activity.initializeAds();
        activity.setupRewardedVideoAd();
    }
}
