/*
 * Drives MainActivity's drawer, top menu, settings dialog and back handling, then checks the
 * dialogs, toasts, started intents and saved settings that result. Each test builds the app with
 * AppTestSupport. The helpers select drawer items, wait for the drawer to close, press buttons on
 * the latest dialog and pop started intents, so each check reads the newest dialog or intent.
 * tearDown destroys any activity still running, and tests that destroy their own set the
 * controller to null first.
 */
package it.mm.android.relaxbeach;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Drawer and top menu, settings dialog, exit (jobs 8, 9, 12). */
@RunWith(RobolectricTestRunner.class)
public class DrawerSettingsExitTest {

    private static final String PKG = "it.mm.android.relaxbeach";
    private ActivityController<MainActivity> c;
    private MainActivity a;

    private void start() {
        c = AppTestSupport.start();
        a = c.get();
    }

    @After
    public void tearDown() {
        // c is null when a test has already destroyed its activity, so nothing is destroyed twice.
        if (c != null) c.pause().stop().destroy();
    }

    /** Opens the drawer, selects the drawer item, checks the drawer closed. */
    private void nav(int id) {
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so it reports open after a single settle.
        drawer.openDrawer(Gravity.START, false);
        settle();
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        NavigationView nv = a.findViewById(R.id.nav_view);
        // The item goes straight to the activity's listener instead of being tapped in the
        // NavigationView.
        a.onNavigationItemSelected(nv.getMenu().findItem(id));
        assertClosed(drawer);
    }

    /** Robolectric draws no frames: runs the drawer's per-frame scroll step as drawing would. */
    private static void assertClosed(DrawerLayout drawer) {
        // The drawer gets at most 60 rounds of 16 ms, about one second of looper time, before it
        // must report closed.
        for (int i = 0; i < 60 && drawer.isDrawerOpen(Gravity.START); i++) {
            settle();
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    private static void settle() {
        // 16 ms is about one frame at 60 frames per second.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
    }

    private AlertDialog dialog() {
        // Casts to the androidx AlertDialog, so a dialog of another type fails here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private boolean shows(int text) {
        java.util.ArrayList<View> out = new java.util.ArrayList<>();
        // Searches every view in the latest dialog's window, so the string counts wherever it
        // appears in the dialog.
        dialog().getWindow().getDecorView().findViewsWithText(out, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return !out.isEmpty();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        // Runs the work posted by the click before the next check.
        AppTestSupport.idle();
    }

    private Intent next() {
        // Pops the next recorded start, or returns null when none is left, so each call uses up
        // one intent.
        return shadowOf(a).getNextStartedActivity();
    }

    private static Intent inner(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void drawerAndTopMenuItems() {
        start();
        nav(R.id.nav_info);
        assertTrue(dialog().isShowing() && shows(R.string.attributions_text));

        nav(R.id.nav_contact);
        press(DialogInterface.BUTTON_POSITIVE);
        // With no app for ACTION_SEND, the contact flow only shows a toast and starts nothing.
        assertEquals(a.getString(R.string.error_no_client_email), ShadowToast.getTextOfLatestToast());
        assertNull(next());
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "Mail";
        // Registers a mail app for text/plain sends so that the second try can resolve.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        nav(R.id.nav_contact);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent send = next();
        // The send may come bare or wrapped in a chooser, and both are accepted.
        if (Intent.ACTION_CHOOSER.equals(send.getAction())) send = inner(send);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(a.getString(R.string.label_object_mail), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Android Version: "));

        nav(R.id.nav_rating);
        assertEquals("market://details?id=" + PKG, next().getDataString());
        nav(R.id.nav_other_apps);
        assertEquals("market://search?q=pub:ExampleDeveloper", next().getDataString());
        nav(R.id.nav_sharing);
        String text = inner(next()).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith(" https://play.google.com/store/apps/details?id=" + PKG));

        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(R.id.action_relaxing_apps)));
        AppTestSupport.idle();
        // The Rainy Day button opens that app's store page.
        dialog().findViewById(R.id.btnRainyDay).performClick();
        assertEquals("market://details?id=it.mm.android.rainyday", next().getDataString());
    }

    @Test
    public void storeLinksForAmazonAndMissingStore() {
        start();
        // Naming the Amazon Appstore as installer makes AmazonStore.isAmazonUser true, so the
        // rating, other-apps and sharing links switch to Amazon URLs.
        a.getPackageManager().setInstallerPackageName(PKG, "com.amazon.venezia");
        nav(R.id.nav_rating);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + PKG, next().getDataString());
        nav(R.id.nav_other_apps);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + PKG + "&showAll=1", next().getDataString());
        nav(R.id.nav_sharing);
        assertTrue(inner(next()).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith(" http://www.amazon.com/gp/mas/dl/android?p=" + PKG));

        // Robolectric now throws ActivityNotFoundException for intents that nothing resolves, so
        // the store links end in the no-store toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String noStore = a.getString(R.string.error_app_store_not_found);
        for (int id : new int[] {R.id.nav_rating, R.id.nav_other_apps}) {
            // Resetting means the toast checked is the one this item raised, not one left over
            // from before.
            ShadowToast.reset();
            nav(id);
            assertEquals(noStore, ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_relaxing_apps));
        dialog().findViewById(R.id.btnWhiteNoise).performClick();
        assertEquals(noStore, ShadowToast.getTextOfLatestToast());
    }

    private Switch sw(int id) {
        return dialog().findViewById(id);
    }

    private Spinner fade() {
        return dialog().findViewById(R.id.spinner_fade_out);
    }

    @Test
    public void settingsCloseKeepsChanges() {
        start();
        MainActivity.settings.setEuropeanUser(true);
        MainActivity.settings.setMsgPowerSavingShown(true);
        View play = a.findViewById(R.id.btnPlay);
        play.performClick();
        a.findViewById(R.id.btnMusic).performClick();
        a.findViewById(R.id.btnMusic1).performClick();
        AppTestSupport.idle();
        // Play, music and the first music track leave two players in the service.
        assertEquals(2, MainActivity.soundsService.getPlayers().size());

        nav(R.id.nav_settings);
        assertEquals(View.VISIBLE, sw(R.id.switch_ad_personalization).getVisibility());
        assertTrue(sw(R.id.switch_ad_personalization).isChecked());
        assertFalse(sw(R.id.switch_night_mode).isChecked() || sw(R.id.switch_power_saving).isChecked());
        // The defaults are both switches off and a fade-out of 20s, saved as 20000 ms.
        assertEquals("20s", fade().getSelectedItem());
        sw(R.id.switch_power_saving).performClick();
        // Index 3 is 60s, so the saved fade-out becomes 60000 ms.
        fade().setSelection(3);
        AppTestSupport.idle();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(MainActivity.settings.isPowerSavingEnabled());
        assertEquals(60000, MainActivity.settings.getDefFadeOut());
        // Saving with power saving on stops playback and empties the service's players.
        assertFalse(a.playing);
        assertEquals(0, MainActivity.soundsService.getPlayers().size());
        View msg = a.findViewById(R.id.tvMsgPowerSaving);
        assertEquals(View.GONE, msg.getVisibility());
        // The power-saving message appears only when play is pressed after the change.
        play.performClick();
        assertEquals(View.VISIBLE, msg.getVisibility());
        play.performClick();

        nav(R.id.nav_settings);
        sw(R.id.switch_night_mode).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.idle();
        assertTrue(MainActivity.settings.isNightMode());
        // Saving night mode recreates the activity: the old one is destroyed, the controller holds
        // the new one, and the new theme is read by reflection.
        assertTrue(a.isDestroyed() && c.get() != a);
        assertEquals(R.style.AppThemeNightMode,
                (int) ReflectionHelpers.callInstanceMethod(c.get(), "getThemeResId"));
    }

    @Test
    public void settingsRollBackAndAdSwitchRule() throws Exception {
        start();
        PreferenceStore s = MainActivity.settings;
        s.setEuropeanUser(true);
        nav(R.id.nav_settings);
        for (int id : new int[] {R.id.switch_ad_personalization, R.id.switch_night_mode, R.id.switch_power_saving}) {
            sw(id).performClick();
        }
        fade().setSelection(0);
        AppTestSupport.idle();
        // Changes apply while the dialog is still open, so index 0 already saves 10000 ms.
        assertTrue(!s.isAdPersonalized() && s.isNightMode() && s.isPowerSavingEnabled());
        assertEquals(10000, s.getDefFadeOut());
        // Negative restores every value from before the dialog, including the fade-out of 20000
        // ms.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(s.isAdPersonalized() && !s.isNightMode() && !s.isPowerSavingEnabled());
        assertEquals(20000, s.getDefFadeOut());

        nav(R.id.nav_settings);
        sw(R.id.switch_night_mode).performClick();
        fade().setSelection(2);
        AppTestSupport.idle();
        // Cancelling rolls back the same way as Negative, so index 2 is never saved.
        dialog().cancel();
        AppTestSupport.idle();
        assertFalse(s.isNightMode());
        assertEquals(20000, s.getDefFadeOut());

        // The ad switch is hidden for a non-European user, for an Amazon install and for a premium
        // user, and shown for a European Play user without premium.
        s.setEuropeanUser(false);
        nav(R.id.nav_settings);
        assertEquals(View.GONE, sw(R.id.switch_ad_personalization).getVisibility());
        s.setEuropeanUser(true);
        a.getPackageManager().setInstallerPackageName(PKG, "com.amazon.venezia");
        nav(R.id.nav_settings);
        assertEquals(View.GONE, sw(R.id.switch_ad_personalization).getVisibility());
        a.getPackageManager().setInstallerPackageName(PKG, null);
        nav(R.id.nav_settings);
        assertEquals(View.VISIBLE, sw(R.id.switch_ad_personalization).getVisibility());
        // Calls the billing listener directly with a purchase whose productId equals PREMIUM_SKU,
        // which makes the user premium without a store connection.
        MainActivity.premiumManager.getBillingListener().onPurchasesUpdated(java.util.Collections.singletonList(
                new Purchase("{\"productId\":\"it.mm.android.relaxbeach.premium\"}", "sig")));
        AppTestSupport.idle();
        nav(R.id.nav_settings);
        assertEquals(View.GONE, sw(R.id.switch_ad_personalization).getVisibility());
    }

    @Test
    public void backClosesDrawerThenRatingPrompt() {
        start();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        settle();
        int shown = ShadowDialog.getShownDialogs().size();
        a.onBackPressed();
        assertClosed(drawer);
        // Back with the drawer open only closes the drawer: no dialog appears and the activity
        // keeps running.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertFalse(a.isFinishing());

        int[] buttons = {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE};
        for (int b : buttons) {
            // The first round reuses the activity above, and each later round starts a fresh one
            // because the round before destroyed it.
            if (b != buttons[0]) start();
            MainActivity.settings.setAlertRatingEnabled(true);
            a.onBackPressed();
            AppTestSupport.idle();
            assertTrue(shows(R.string.label_rating_message));
            press(b);
            assertTrue(a.isFinishing());
            assertFalse(MainActivity.serviceBound);
            // Only Negative keeps the prompt enabled and only Positive opens the store page, while
            // each of the three buttons finishes the activity and unbinds the service.
            assertEquals(b == DialogInterface.BUTTON_NEGATIVE, MainActivity.settings.isAlertRatingEnabled());
            Intent store = next();
            assertEquals(b == DialogInterface.BUTTON_POSITIVE ? "market://details?id=" + PKG : null,
                    store == null ? null : store.getDataString());
            c.pause().stop().destroy();
        }
        // The activity was already destroyed in the loop, so tearDown must skip it.
        c = null;
    }

    @Test
    public void backWithoutPromptReleasesOnce() {
        start();
        MainActivity.settings.setAlertRatingEnabled(false);
        SeekBar ocean = a.findViewById(R.id.sbVolumeOcean);
        ocean.setProgress(30);
        int shown = ShadowDialog.getShownDialogs().size();
        // With the prompt off, back finishes at once without a dialog, and the saved ocean volume
        // is 30.
        a.onBackPressed();
        AppTestSupport.idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(a.isFinishing());
        assertFalse(MainActivity.serviceBound);
        assertEquals(30, MainActivity.settings.getOceanVolume());
        ocean.setProgress(80);
        c.pause().stop().destroy();
        c = null;
        // Moving the bar to 80 after back leaves the saved volume at 30 through destroy, so
        // nothing later writes it again.
        assertEquals(30, MainActivity.settings.getOceanVolume());
    }
}
