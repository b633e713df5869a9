package it.mm.android.relaxbeach.viewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager for a LoopPagerAdapter. It starts in the middle of the repeated pages, so the user
 * can swipe both ways, and setCurrentItem takes a page index rather than a pager position.
 */
public class InfiniteViewPager extends ViewPager {

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The pager starts at a multiple of the real count in the middle, so the first page shown is
     * page 0.
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        int middle = adapter.getCount() / 2;
        super.setCurrentItem(middle - middle % getRealCount(), false);
    }

    /**
     * Shows page item % realCount, moving within the current block of pages: with 10 pages and
     * the pager at position 5003, page 7 is position 5007 and page 1 is position 5001.
     */
    @Override
    public void setCurrentItem(int item) {
        int realCount = getRealCount();
        int current = getCurrentItem();
        int page = ((item % realCount) + realCount) % realCount;
        super.setCurrentItem(current - current % realCount + page);
    }

    private int getRealCount() {
        return ((LoopPagerAdapter) getAdapter()).getRealCount();
    }
}
