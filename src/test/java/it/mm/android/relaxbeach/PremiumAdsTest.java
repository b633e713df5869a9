/*
 * Runs the main activity under Robolectric with two extra shadows to check premium purchase, the
 * premium dialog, the alternate-installer path and the ad flows: consent, banner, interstitial and
 * rewarded video. ShadowInterstitial records each interstitial request in a static field, and
 * ShadowStore answers product queries from a static list; both are reset before each test. Ad
 * personalisation is read from a request's AdMob network extras, where no "npa" value means
 * personalised and "1" means not. Network loss is simulated through the ConnectivityManager
 * shadow, and retry timing is checked by advancing the main looper's clock.
 */
package it.mm.android.relaxbeach;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.*;
import com.google.ads.consent.*;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.*;
import com.google.android.material.navigation.NavigationView;

import it.mm.android.relaxbeach.billing.BillingHelper;
import it.mm.android.relaxbeach.billing.PremiumManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Premium (billing, premium dialog, Amazon) and ads (consent, interstitial, rewarded video). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PremiumAdsTest.ShadowInterstitial.class, PremiumAdsTest.ShadowStore.class})
public class PremiumAdsTest {

    /** Keeps the last interstitial request (the stand-in drops it), then loads as the stand-in does. */
    @Implements(InterstitialAd.class)
    public static class ShadowInterstitial {
        /**
         * Static, so it is shared by every activity in a test; reset clears it, and it stays null
         * while no interstitial load is requested.
         */
        static AdRequest last;
        @RealObject InterstitialAd real;

        @Implementation
        public void loadAd(AdRequest request) {
            last = request;
            // The @Direct reflector call runs the original loadAd, so loading and its callbacks
            // still take place.
            reflector(Loader.class, real).loadAd(request);
        }

        @ForType(InterstitialAd.class)
        interface Loader {
            @Direct void loadAd(AdRequest request);
        }
    }

    /** The stand-in store, answering the product query with the products set here. */
    @Implements(className = "com.android.billingclient.api.BillingClientImpl")
    public static class ShadowStore {
        /**
         * Returned for every product query; tests replace the whole list rather than add to it.
         */
        static List<SkuDetails> products = new ArrayList<>();

        @Implementation
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            // Answers synchronously, inside the call, with response code 0 and the current list.
            listener.onSkuDetailsResponse(0, products);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    // Captured before any test drops the network, so it can be put back later.
    private final NetworkInfo online = cm.getActiveNetworkInfo();
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void reset() {
        ShadowInterstitial.last = null;
        ShadowStore.products = new ArrayList<>();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void premiumPurchaseRemovesPremiumItemBannerAndInterstitials() throws Exception {
        start();
        assertTrue(premiumItem().isVisible());
        // Consent yes makes both the banner and the interstitial requests personalised.
        latest().findViewById(R.id.btnYes).performClick();
        AppTestSupport.idle();
        assertNull(npa(bannerRequest()));
        assertNull(npa(ShadowInterstitial.last));
        View ads = a.findViewById(R.id.adContainerView);
        assertEquals(View.VISIBLE, ads.getVisibility());

        // The purchase turns on premium, hides the premium menu item and the banner container.
        MainActivity.premiumManager.getBillingListener().onPurchasesUpdated(Collections.singletonList(
                new Purchase("{\"productId\":\"" + PremiumManager.PREMIUM_SKU + "\"}", "sig")));
        assertTrue(MainActivity.settings.isPremium());
        assertFalse(premiumItem().isVisible());
        assertEquals(View.GONE, ads.getVisibility());
        // Three swipes show a free user an interstitial (see the interstitial test); here the
        // count stays 0.
        swipe(3);
        assertEquals(0, a.interstitialCount);
        assertFavouritesOpen();
    }

    @Test
    public void premiumDialogShowsPriceErrorLineAndBuys() throws Exception {
        start();
        AlertDialog dialog = openPremiumDialog();
        // With no products, the price reads "-", there is no error line, and buying reports that
        // the upgrade is not available.
        assertEquals("-", text(dialog, R.id.price));
        assertEquals(View.GONE, dialog.findViewById(R.id.errorMessage).getVisibility());
        dialog.getButton(BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals(a.getString(R.string.label_upgrade_not_available), message());

        BillingHelper.BillingUpdatesListener billing = MainActivity.premiumManager.getBillingListener();
        String conn = a.getText(R.string.label_error_conn_title) + ": " + a.getText(R.string.label_error_conn_msg);
        String setup = a.getString(R.string.label_error_billing_setup);
        // Billing codes paired with the line the dialog shows: -3, 2 and 6 give the connection
        // line, -2 and 3 the setup line, and 4 hides it. The dialog is reopened each time so it
        // reflects the latest error.
        int[] codes = {-3, 2, 6, -2, 3, 4};
        String[] lines = {conn, conn, conn, setup, setup, null};
        for (int i = 0; i < codes.length; i++) {
            billing.onBillingError(codes[i]);
            TextView error = openPremiumDialog().findViewById(R.id.errorMessage);
            assertEquals(lines[i] == null ? View.GONE : View.VISIBLE, error.getVisibility());
            if (lines[i] != null) {
                assertEquals(lines[i], error.getText().toString());
            }
        }

        // A store that has the product: its price shows, and buying launches the flow, whose
        // refusal by the stand-in (ITEM_UNAVAILABLE, 4) clears the error line.
        ShadowStore.products = Arrays.asList(sku(PremiumManager.PREMIUM_SKU, "1,99 €"), sku("other", "9"));
        // Setup finishing triggers the product query, which ShadowStore answers, so the premium
        // product's price is picked out of the two products.
        billing.onBillingClientSetupFinished();
        // Error 2 is set first, so a hidden line after buying shows that the refused purchase flow
        // cleared it.
        billing.onBillingError(2);
        dialog = openPremiumDialog();
        assertEquals("1,99 €", text(dialog, R.id.price));
        dialog.getButton(BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // Buying opens no new dialog; the premium dialog stays the latest.
        assertSame(dialog, latest());
        assertEquals(View.GONE, openPremiumDialog().findViewById(R.id.errorMessage).getVisibility());
    }

    @Test
    public void amazonUserGetsNoBillingNoConsentNoAds() {
        // Set before start, because the activity checks the installer at launch.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        MainActivity.premiumManager = null; // left by an earlier test's activity
        start();
        // No billing manager, no consent dialog, no interstitial request and no banner for this
        // installer.
        assertNull(MainActivity.premiumManager);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowInterstitial.last);
        assertEquals(View.GONE, a.findViewById(R.id.adContainerView).getVisibility());
        assertFalse(premiumItem().isVisible());
        assertFavouritesOpen();
    }

    @Test
    public void consentNoLoadsNonPersonalisedAdsAndExplains() throws Exception {
        start();
        AlertDialog consent = latest();
        consent.findViewById(R.id.btnNo).performClick();
        AppTestSupport.idle();
        assertFalse(consent.isShowing());
        // Consent no marks both requests non-personalised with "1", explains this in a message,
        // and stores the status in both places.
        assertEquals("1", npa(bannerRequest()));
        assertEquals("1", npa(ShadowInterstitial.last));
        assertEquals(a.getString(R.string.btn_consent_no_msg), message());
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        assertFalse(MainActivity.settings.isAdPersonalized());
    }

    @Test
    public void storedConsentLoadsMatchingAdsWithoutDialog() throws Exception {
        for (ConsentStatus status : new ConsentStatus[] {ConsentStatus.NON_PERSONALIZED, ConsentStatus.PERSONALIZED}) {
            ConsentInformation.getInstance(app).setConsentStatus(status);
            // Reset on each pass because the loop starts two activities in one test.
            ShadowInterstitial.last = null;
            start();
            assertNull(ShadowDialog.getLatestDialog());
            String expected = status == ConsentStatus.PERSONALIZED ? null : "1";
            assertEquals(expected, npa(bannerRequest()));
            assertEquals(expected, npa(ShadowInterstitial.last));
            // Destroyed and nulled so that the next start and tearDown do not act on it.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    @Test
    public void interstitialOnThirdSwipeFirstListPickAndOnceOnMusicClose() {
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        start();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // A known volume of 10, so the lowering while the ad shows can be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        swipe(2);
        assertEquals(0, a.interstitialCount);
        ViewPager pager = a.findViewById(R.id.viewPager);
        // The third swipe is done by hand, stepping the looper one task at a time (at most 100) to
        // stop just as the interstitial shows, before idling would finish and restore the volume.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        for (int i = 0; i < 100 && a.interstitialCount == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(1, a.interstitialCount);
        // While the interstitial shows, the music stream is at 4; after the remaining tasks run it
        // is back to 10.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        AppTestSupport.idle();
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        swipe(3);
        // Three more swipes raise nothing, so the count stays 1.
        assertEquals(1, a.interstitialCount);

        // The first list pick raises the count to 2, and the second pick leaves it at 2.
        for (int expected : new int[] {2, 2}) {
            a.findViewById(R.id.btnListPreviewSounds).performClick();
            ListView list = latest().findViewById(R.id.list_sounds);
            // performItemClick accepts a null view; only the position matters here.
            list.performItemClick(null, 1, 1);
            AppTestSupport.idle();
            assertEquals(expected, a.interstitialCount);
        }

        for (int i = 0; i < 2; i++) { // track 1 plays on: a second close shows none
            // The first pass opens the panel, starts track 1 and closes the panel, which raises
            // the count to 3.
            a.findViewById(R.id.btnMusic).performClick();
            if (i == 0) {
                a.findViewById(R.id.btnMusic1).performClick();
            }
            a.findViewById(R.id.btnMusic).performClick();
            AppTestSupport.idle();
            assertEquals(3, a.interstitialCount);
        }
    }

    @Test
    public void interstitialRetriesEvery20sUpTo90FailuresAndLoadResetsCount() {
        // Offline before start, so the consent fetch and the first interstitial load both fail.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        assertNull(ShadowDialog.getLatestDialog()); // consent info cannot be fetched offline
        assertEquals(1, a.interstitialFailures);
        // Retries come every 20 s: after 19 s the count is still 1, and after 20 s it is 2.
        idleFor(Duration.ofSeconds(19));
        assertEquals(1, a.interstitialFailures);
        idleFor(Duration.ofSeconds(1));
        assertEquals(2, a.interstitialFailures);
        shadowOf(cm).setActiveNetworkInfo(online);
        // The next retry, now online, loads and resets the failure count to 0.
        idleFor(Duration.ofSeconds(20));
        assertEquals(0, a.interstitialFailures);

        // Two swipes online; the third, offline, shows the ad, and its reload fails.
        swipe(2);
        shadowOf(cm).setActiveNetworkInfo(null);
        swipe(1); // shown; the reload after closing fails
        assertEquals(1, a.interstitialCount);
        assertEquals(1, a.interstitialFailures);
        // 40 minutes leave room for 120 retries at 20 s each, yet the count stops at 91, so
        // retrying ends there.
        idleFor(Duration.ofMinutes(40));
        assertEquals(91, a.interstitialFailures);
        shadowOf(cm).setActiveNetworkInfo(online);
        // Five minutes back online bring no new attempt, so the count stays at 91.
        idleFor(Duration.ofMinutes(5));
        assertEquals(91, a.interstitialFailures);
    }

    @Test
    public void rewardedVideoUnlocksFavouritesOrReportsLoadError() {
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        start();
        // Dropped after start, so only the video load sees the network loss.
        shadowOf(cm).setActiveNetworkInfo(null);
        watchVideo();
        assertEquals(a.getString(R.string.label_reward_error), message());
        assertFalse(MainActivity.settings.hasFavoritesReward());

        shadowOf(cm).setActiveNetworkInfo(online);
        watchVideo();
        assertEquals(a.getString(R.string.label_reward_success), message());
        assertTrue(MainActivity.settings.hasFavoritesReward());
        assertFavouritesOpen();
    }

    private void start() {
        controller = AppTestSupport.start();
        a = controller.get();
    }

    /** The favourites button of a free user: the premium alert; its "watch video" button. */
    private void watchVideo() {
        a.findViewById(R.id.btnListPreviewFavoriteSounds).performClick();
        latest().getButton(BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    private void assertFavouritesOpen() {
        // A non-null list view means the favourites dialog opened rather than the premium alert.
        a.findViewById(R.id.btnListPreviewFavoriteSounds).performClick();
        assertNotNull(latest().findViewById(R.id.list_sounds));
    }

    private AlertDialog openPremiumDialog() {
        // Calls the navigation handler directly with the premium item, then idles so the dialog is
        // built.
        a.onNavigationItemSelected(premiumItem());
        AppTestSupport.idle();
        return latest();
    }

    private MenuItem premiumItem() {
        return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_premium);
    }

    private void swipe(int times) {
        ViewPager pager = a.findViewById(R.id.viewPager);
        for (int i = 0; i < times; i++) {
            // One position per step, idling after each so the activity's page-change work runs
            // before the next swipe.
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            AppTestSupport.idle();
        }
    }

    private AdRequest bannerRequest() throws Exception {
        FrameLayout container = a.findViewById(R.id.adContainerView);
        // Reads the AdView's private lastRequest field by reflection; this fails if the field does
        // not exist.
        Field request = AdView.class.getDeclaredField("lastRequest");
        request.setAccessible(true);
        // The container's last child is taken as the banner whose request is read.
        return (AdRequest) request.get(container.getChildAt(container.getChildCount() - 1));
    }

    private static String npa(AdRequest request) {
        assertNotNull(request);
        // A missing AdMob extras bundle or a missing "npa" both give null, meaning personalised.
        return request.getNetworkExtrasBundle(AdMobAdapter.class) == null
                ? null : request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa");
    }

    private static SkuDetails sku(String id, String price) throws Exception {
        // Builds product details from JSON holding only the product id and the price.
        return new SkuDetails("{\"productId\":\"" + id + "\",\"price\":\"" + price + "\"}");
    }

    private static AlertDialog latest() {
        // Does not check that the dialog is showing, and returns null when no dialog was created,
        // which the tests use to assert that none appeared.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return text(latest(), android.R.id.message);
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void idleFor(Duration duration) {
        // Advances the main looper's clock by the duration, running each task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
