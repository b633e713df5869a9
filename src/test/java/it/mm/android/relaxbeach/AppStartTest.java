/*
 * Starts the app through AppTestSupport and checks the state that MainActivity exposes through its
 * static fields and views, then tears the activity down and checks that the service is unbound
 * again. The fixed w360dp-h640dp screen gives the decor view a real size for the bitmap, and
 * native graphics mode makes drawing it produce pixels.
 */
package it.mm.android.relaxbeach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import it.mm.android.relaxbeach.viewpager.InfiniteViewPager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: RelaxApplication and MainActivity come up with the service bound, the pager on its
 * first sea page, the toolbar and the closed drawer. The main screen is drawn to
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStartTest {

    @Test
    public void startShowsFirstSeaPageWithServiceBound() throws Exception {
        ActivityController<MainActivity> controller = AppTestSupport.start();
        MainActivity activity = controller.get();

        assertTrue(MainActivity.serviceBound);
        assertNotNull(MainActivity.soundsService);
        assertNotNull(activity.getSupportActionBar());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(android.view.Gravity.START));

        InfiniteViewPager pager = activity.findViewById(R.id.viewPager);
        // The test takes the page count as 10. With 1000 loops the pager has 10000 positions,
        // InfiniteViewPager starts at 5000 - 5000 % 10 = 5000, and 5000 % 10 is page 0.
        assertEquals(0, pager.getCurrentItem() % 10);
        String firstTitle = activity.getResources().getStringArray(R.array.ocean_title_array)[0];
        assertEquals(firstTitle, shownTitle(pager));

        View root = activity.getWindow().getDecorView();
        // createBitmap needs a non-zero width and height, which the fixed screen qualifiers give
        // the decor view after setup.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);

        // serviceBound must fall back to false somewhere along the pause, stop and destroy path.
        controller.pause().stop().destroy();
        assertFalse(MainActivity.serviceBound);
    }

    /** The title of the page the pager shows now. */
    static String shownTitle(InfiniteViewPager pager) {
        // Pages kept offscreen are children too. The page shown is the one whose left edge sits at
        // the pager's scroll offset, and null comes back when no page lines up.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return ((TextView) page.findViewById(R.id.tvTitle)).getText().toString();
            }
        }
        return null;
    }
}
