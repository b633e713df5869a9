/*
 * Drives the main activity under Robolectric to check the sound lists, the favourite toggles and
 * the erasing of favourites. Each test starts the activity through AppTestSupport and acts on
 * views or navigation items. It then runs queued work with AppTestSupport.idle and asserts on the
 * latest dialog, the pager page or a toast. Premium comes from feeding a purchase to the billing
 * listener. Rewarded and alternate-installer users are set up through the shared settings and the
 * package manager before a restart. The helpers share the controller field, so stop must run
 * before another start.
 */
package it.mm.android.relaxbeach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;

import it.mm.android.relaxbeach.viewpager.InfiniteViewPager;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 7: the sound lists and the favourites (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class ListsFavoritesTest {

    /**
     * Null while no activity runs; stop clears it so tearDown never destroys the same activity
     * twice.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity a;
    /**
     * Titles by page index, the reference that every list row and pager page is matched against.
     */
    private final String[] titles = RuntimeEnvironment.getApplication().getResources()
            .getStringArray(R.array.ocean_title_array);

    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void listsJumpToPageAndFirstPickShowsInterstitial() {
        start();
        // A new user answers the consent dialog, so the interstitial loads.
        latest().findViewById(R.id.btnYes).performClick();
        AppTestSupport.idle();

        // The preview grid lists all ten pages in page order, so row i must show the title and
        // preview image of page i.
        a.findViewById(R.id.btnListPreviewSounds).performClick();
        AlertDialog grid = latest();
        ListView lv = grid.findViewById(R.id.list_sounds);
        assertEquals(10, lv.getAdapter().getCount());
        for (int i = 0; i < 10; i++) {
            assertRow(lv, i, i);
        }
        // Picking row 3 moves the pager to page 3 and closes the grid; as the first pick it shows
        // one interstitial.
        lv.performItemClick(row(lv, 3), 3, 3);
        AppTestSupport.idle();
        assertEquals(3, page());
        assertFalse(grid.isShowing());
        assertEquals(1, a.interstitialCount);

        // The navigation list holds the same ten pages, as plain text rows of titles.
        nav(R.id.nav_ocean_sounds);
        AlertDialog list = latest();
        lv = list.findViewById(R.id.list_sounds);
        assertEquals(10, lv.getAdapter().getCount());
        for (int i = 0; i < 10; i++) {
            assertEquals(titles[i], ((TextView) row(lv, i)).getText().toString());
        }
        lv.performItemClick(row(lv, 7), 7, 7);
        AppTestSupport.idle();
        assertEquals(7, page());
        assertFalse(list.isShowing());
        // The interstitial is ready again, but only the first pick from either list asks for it.
        assertEquals(1, a.interstitialCount);
    }

    @Test
    public void premiumFavouritesPersistListAndErase() throws Exception {
        start();
        // Premium is granted before toggling, because a free user's toggle only opens the premium
        // alert.
        premium();
        toggleOn(5);
        toggleOn(2);
        toggleOn(8);
        assertTrue(starOn());
        // Page 8 is still shown, so this switches 8 off again, leaving 5 and 2 stored.
        star().performClick();
        assertFalse(starOn());

        // The restart brings back the last page shown, 8; premium is fed again before the
        // favourites are opened.
        restart();
        assertEquals(8, page());
        premium();
        a.findViewById(R.id.btnListPreviewFavoriteSounds).performClick();
        AlertDialog grid = latest();
        ListView lv = grid.findViewById(R.id.list_sounds);
        // Only 2 and 5 remain, listed by page number rather than in toggle order (5 was toggled
        // before 2).
        assertEquals(2, lv.getAdapter().getCount());
        assertRow(lv, 0, 2);
        assertRow(lv, 1, 5);
        lv.performItemClick(row(lv, 1), 1, 1);
        assertEquals(5, page());
        assertFalse(grid.isShowing());

        nav(R.id.nav_favorite_ocean_sounds);
        AlertDialog list = latest();
        lv = list.findViewById(R.id.list_sounds);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals(titles[2], ((TextView) row(lv, 0)).getText().toString());
        assertEquals(titles[5], ((TextView) row(lv, 1)).getText().toString());
        lv.performItemClick(row(lv, 0), 0, 0);
        assertEquals(2, page());
        assertFalse(list.isShowing());

        // Page 2 is a stored favourite, so its star stays on until the erase.
        assertTrue(starOn());
        erase();
        assertEquals(a.getString(R.string.toast_erase_done), ShadowToast.getTextOfLatestToast());
        assertFalse(starOn());
        // A second erase finds nothing stored and shows the no-sounds toast instead of the done
        // toast.
        erase();
        assertEquals(a.getString(R.string.toast_erase_no_sounds), ShadowToast.getTextOfLatestToast());

        // After the erase, both favourites views show the empty message with the list hidden.
        a.findViewById(R.id.btnListPreviewFavoriteSounds).performClick();
        assertEmpty(latest());
        nav(R.id.nav_favorite_ocean_sounds);
        assertEmpty(latest());
    }

    @Test
    public void freeUsersGetPremiumAlertAndNoRestore() {
        start();
        // Each of the four favourites actions gives a free user the same premium alert.
        show(4);
        star().performClick();
        assertPremiumAlert();
        a.findViewById(R.id.btnListPreviewFavoriteSounds).performClick();
        assertPremiumAlert();
        nav(R.id.nav_favorite_ocean_sounds);
        assertPremiumAlert();
        nav(R.id.nav_delete_favorites);
        assertPremiumAlert();

        // A free user's restart does not restore the page: it opens on 0, not on 4.
        restart();
        assertEquals(0, page());
        show(6);

        // A reward older than a day no longer counts.
        MainActivity.settings.setFavoritesRewardTimestamp(System.currentTimeMillis() - 86400001L);
        // One millisecond past a day (86 400 000 ms) leaves the user free, so the page is 0 again
        // and the toggle gives the alert.
        restart();
        assertEquals(0, page());
        show(6);
        star().performClick();
        assertPremiumAlert();
    }

    @Test
    public void rewardAndAmazonUsersGetFavouritesAndRestore() {
        start();
        show(6);
        star().performClick();
        assertPremiumAlert();

        // A fresh reward timestamp grants favourites, so this restart restores page 6.
        MainActivity.settings.setFavoritesRewardTimestamp(System.currentTimeMillis());
        restart();
        assertEquals(6, page());
        // The free user's toggle stored nothing.
        a.findViewById(R.id.btnListPreviewFavoriteSounds).performClick();
        assertEmpty(latest());
        // Now that the reward counts, toggling 6 is stored; page 3 is then shown so the next
        // restart can restore it.
        toggleOn(6);
        show(3);

        // With the reward cleared, the installer name set here is what keeps the page and
        // favourite 6 across the restart.
        MainActivity.settings.setFavoritesRewardTimestamp(0);
        a.getPackageManager().setInstallerPackageName(a.getPackageName(), "com.amazon.venezia");
        restart();
        assertEquals(3, page());
        a.findViewById(R.id.btnListPreviewFavoriteSounds).performClick();
        ListView lv = latest().findViewById(R.id.list_sounds);
        assertEquals(1, lv.getAdapter().getCount());
        assertRow(lv, 0, 6);
        toggleOn(3);
    }

    private void start() {
        controller = AppTestSupport.start();
        a = controller.get();
    }

    private void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private void restart() {
        stop();
        start();
    }

    /**
     * Delivers a purchase whose JSON names the premium product to the billing listener, then idles
     * so the UI reacts.
     */
    private void premium() throws Exception {
        MainActivity.premiumManager.getBillingListener().onPurchasesUpdated(Collections.singletonList(
                new Purchase("{\"productId\":\"it.mm.android.relaxbeach.premium\"}", "sig")));
        AppTestSupport.idle();
    }

    private InfiniteViewPager pager() {
        return a.findViewById(R.id.viewPager);
    }

    /**
     * Reduces the pager position modulo 10 to a page index, e.g. position 23 gives page 3.
     */
    private int page() {
        return pager().getCurrentItem() % 10;
    }

    private void show(int page) {
        pager().setCurrentItem(page);
        // Idling before the assert lets the pager settle, so the check sees the final page.
        AppTestSupport.idle();
        assertEquals(page, page());
    }

    /**
     * Asserts that the star ends up on, so the page must not already be a favourite, or the click
     * would switch it off and fail.
     */
    private void toggleOn(int page) {
        show(page);
        star().performClick();
        assertTrue(starOn());
    }

    /** Whether the toggle of the page shown shows the "favourite" image. */
    private boolean starOn() {
        return shadowOf(star().getDrawable()).getCreatedFromResId() == R.drawable.ic_favorite_on;
    }

    /** The favourite toggle of the page shown. */
    private ImageView star() {
        // The pager holds views for several pages and the child index does not tell which, so the
        // view is found by matching the current page's title.
        InfiniteViewPager p = pager();
        for (int i = 0; i < p.getChildCount(); i++) {
            View v = p.getChildAt(i);
            if (titles[page()].equals(((TextView) v.findViewById(R.id.tvTitle)).getText().toString())) {
                return v.findViewById(R.id.btnFavorite);
            }
        }
        // Reached when no child shows the current page's title.
        throw new AssertionError("page not found");
    }

    private void erase() {
        nav(R.id.nav_delete_favorites);
        // The positive button confirms the erase dialog.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    private void nav(int id) {
        NavigationView nv = a.findViewById(R.id.nav_view);
        // Calls the activity's navigation handler directly with the menu item, without opening the
        // drawer.
        a.onNavigationItemSelected(nv.getMenu().findItem(id));
    }

    private static AlertDialog latest() {
        // ShadowDialog returns the most recently created dialog; the assert rejects one that was
        // already closed.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static View row(ListView lv, int i) {
        // A null convertView makes the adapter build a fresh row on each call, independent of what
        // the ListView has laid out.
        return lv.getAdapter().getView(i, null, lv);
    }

    private void assertRow(ListView lv, int i, int page) {
        View r = row(lv, i);
        assertEquals(titles[page], ((TextView) r.findViewById(R.id.tvPreview)).getText().toString());
        ImageView iv = r.findViewById(R.id.ivPreview);
        // The preview image is checked by the resource id its drawable was created from, taken
        // from MediaResources by page.
        assertEquals((int) MediaResources.getPreviewImages()[page],
                shadowOf(iv.getDrawable()).getCreatedFromResId());
    }

    private void assertEmpty(AlertDialog d) {
        TextView msg = d.findViewById(R.id.list_message);
        assertEquals(View.VISIBLE, msg.getVisibility());
        assertEquals(a.getString(R.string.alert_select_no_title), msg.getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.list_sounds).getVisibility());
    }

    /**
     * Checks the alert's message, built from the premium and reward labels, and its watch-video
     * button, then dismisses it so it is no longer open during later steps.
     */
    private void assertPremiumAlert() {
        AlertDialog d = latest();
        TextView msg = d.findViewById(android.R.id.message);
        assertEquals(a.getString(R.string.label_premium) + a.getString(R.string.label_reward),
                msg.getText().toString());
        assertEquals(a.getString(R.string.label_watch_video),
                d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        d.dismiss();
    }
}
