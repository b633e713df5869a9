/*
 * Builds the view for each sound page and keeps its favourite icon in step with FavoritesManager.
 * instantiateItem fills the background, the title and the icon from one index and connects the
 * icon to the premium gate. setPrimaryItem records the page on screen and redraws its icon. When
 * the adapter is wrapped in LoopPagerAdapter, positions arrive here already reduced to page
 * indexes, so they index the arrays directly.
 */
package it.mm.android.relaxbeach.viewpager;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import it.mm.android.relaxbeach.MainActivity;
import it.mm.android.relaxbeach.R;
import it.mm.android.relaxbeach.favorites.FavoritesManager;

/**
 * The pages of the sounds: a background image, the sound's title and the favourite toggle.
 * Backgrounds and titles are matched by page index.
 */
public class SoundPagerAdapter extends PagerAdapter {

    private final Activity activity;
    private final int[] backgrounds;
    private final String[] titles;
    private final FavoritesManager favoritesManager;

    public SoundPagerAdapter(Activity activity, int[] backgrounds, String[] titles,
                             FavoritesManager favoritesManager) {
        this.activity = activity;
        this.backgrounds = backgrounds;
        this.titles = titles;
        this.favoritesManager = favoritesManager;
    }

    @Override
    public int getCount() {
        // The page count comes from backgrounds alone, so titles must have at least as many
        // entries or titles[position] throws ArrayIndexOutOfBoundsException.
        return backgrounds.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // With attachToRoot false the call returns the page itself rather than the container; the
        // page is added by hand below and returned as the key.
        View page = activity.getLayoutInflater().inflate(R.layout.page_sound, container, false);

        ImageView background = page.findViewById(R.id.ivBackground);
        TextView title = page.findViewById(R.id.tvTitle);
        final ImageView favoriteButton = page.findViewById(R.id.btnFavorite);

        background.setImageResource(backgrounds[position]);
        title.setText(titles[position]);
        // The title strip takes the night-mode colour only when the page is built; pages already
        // built keep their colour until they are built again.
        title.setBackgroundResource(MainActivity.settings.isNightMode()
                ? R.color.nm_titleBackground : R.color.titleBackground);
        showFavoriteState(favoriteButton, favoritesManager.isFavorite(position));

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same gate as the favourites menu: premium, rewarded or Amazon users only.
                if ((MainActivity.premiumManager != null && MainActivity.premiumManager.isPremiumPurchased())
                        || MainActivity.settings.hasFavoritesReward()
                        || MainActivity.amazonStore.isAmazonUser()) {
                    // premiumManager is checked for null, so without one only the reward or an
                    // Amazon install lets the user change favourites.
                    favoritesManager.toggleFavorite(position);
                    // The state is read back rather than negated, because toggleFavorite does
                    // nothing while the database is closed, and then the icon stays as it was.
                    // Adding page 3 logs "favorites: add_3".
                    boolean favorite = favoritesManager.isFavorite(position);
                    MainActivity.tracker.trackEvent("favorites", (favorite ? "add_" : "remove_") + position);
                    showFavoriteState(favoriteButton, favorite);
                } else {
                    MainActivity.showPremiumAlert(activity,
                            activity.getText(R.string.label_premium).toString(), 2, null);
                }
            }
        });

        // ViewPager hands this returned page back to destroyItem, setPrimaryItem and
        // isViewFromObject.
        container.addView(page);
        return page;
    }

    /**
     * Saves the page shown as the last position. The favourite toggle is refreshed too; the menu's
     * Delete favourites asks the pager for a new layout, which calls this for the page on screen.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        favoritesManager.setLastPosition(position);
        // object is the view returned by instantiateItem, so the cast and the lookup find this
        // page's own toggle.
        showFavoriteState(((View) object).findViewById(R.id.btnFavorite),
                favoritesManager.isFavorite(position));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    private static void showFavoriteState(ImageView favoriteButton, boolean favorite) {
        favoriteButton.setImageResource(favorite ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
    }
}
