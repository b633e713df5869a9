/*
 * Holds fixed resource ID tables in two groups. The first is four ten-entry scene arrays: portrait
 * background, landscape background, preview image and sound. The second is six four-entry
 * track-control arrays: play button, lock, volume text, seek bar, title and ambient sound. Within
 * each group, index i refers to the same scene or track, so any entry must be added, removed or
 * reordered in every array of its group together. The getters return the arrays themselves, so a
 * write into a returned array is seen by every later caller.
 */
package it.mm.android.relaxbeach;

public class MediaResources {

    /**
     * Portrait backgrounds; index i matches landscapeBackgrounds, previewImages and soundResources
     * at the same index.
     */
    private static final int[] backgroundImages = new int[] {
            R.drawable.sfondo_mare_tramonto,
            R.drawable.sfondo_fondale,
            R.drawable.sfondo_maratea_cicale,
            R.drawable.sfondo_delfini,
            R.drawable.sfondo_onde,
            R.drawable.sfondo_maratea,
            R.drawable.sfondo_barriera,
            R.drawable.sfondo_santo_domingo,
            R.drawable.sfondo_tropicale,
            R.drawable.sfondo_mare_musica
    };

    private static final int[] landscapeBackgrounds = new int[] {
            R.drawable.sfondo_mare_tramonto_landscape,
            R.drawable.sfondo_fondale_landscape,
            R.drawable.sfondo_maratea_cicale_landscape,
            R.drawable.sfondo_delfini_landscape,
            R.drawable.sfondo_onde_landscape,
            R.drawable.sfondo_maratea_landscape,
            R.drawable.sfondo_barriera_landscape,
            R.drawable.sfondo_santo_domingo_landscape,
            R.drawable.sfondo_tropicale_landscape,
            R.drawable.sfondo_mare_musica_landscape
    };

    /**
     * Boxed Integer rather than int because PreviewAdapter takes its images as an Integer[].
     */
    private static final Integer[] previewImages = new Integer[] {
            R.drawable.sfondo_mare_tramonto_preview,
            R.drawable.sfondo_fondale_preview,
            R.drawable.sfondo_maratea_cicale_preview,
            R.drawable.sfondo_delfini_preview,
            R.drawable.sfondo_onde_preview,
            R.drawable.sfondo_maratea_preview,
            R.drawable.sfondo_barriera_preview,
            R.drawable.sfondo_santo_domingo_preview,
            R.drawable.sfondo_tropicale_preview,
            R.drawable.sfondo_mare_musica_preview
    };

    /**
     * Ten sound resources. PlaybackConstants derives maxProgress from this array's length, so
     * changing the count changes that value.
     */
    private static final int[] soundResources = new int[] {
            R.raw.mare_tramonto,
            R.raw.bolle,
            R.raw.cicala_gabbiano,
            R.raw.delfini,
            R.raw.mare_gabbiani,
            R.raw.mare_mosso,
            R.raw.sub,
            R.raw.mare,
            R.raw.gabbiani_mare,
            R.raw.mare_musica
    };

    /**
     * Play buttons. MusicButtonsManager uses each ID as the key for that track's views, and index
     * i pairs with the lock, volume, seek bar, title and ambient sound arrays at i.
     */
    private static final int[] playButtonIds = new int[] {
            R.id.btnMusic1,
            R.id.btnMusic2,
            R.id.btnMusic3,
            R.id.btnMusic4,
    };

    private static final int[] lockButtonIds = new int[] {
            R.id.lockBtnMusic1,
            R.id.lockBtnMusic2,
            R.id.lockBtnMusic3,
            R.id.lockBtnMusic4,
    };

    private static final int[] volumeButtonIds = new int[] {
            R.id.volBtnMusic1,
            R.id.volBtnMusic2,
            R.id.volBtnMusic3,
            R.id.volBtnMusic4,
    };

    private static final int[] seekBarIds = new int[] {
            R.id.barBtnMusic1,
            R.id.barBtnMusic2,
            R.id.barBtnMusic3,
            R.id.barBtnMusic4
    };

    private static final int[] titleIds = new int[] {
            R.id.titleBtnMusic1,
            R.id.titleBtnMusic2,
            R.id.titleBtnMusic3,
            R.id.titleBtnMusic4
    };

    /**
     * Sound played for play button i; it has four entries to match the four buttons.
     */
    private static final int[] ambientSoundIds = new int[] {
            R.raw.stress_relief,
            R.raw.orizzonti,
            R.raw.island_paradise,
            R.raw.crystal_waters
    };

    public static int[] getSeekBarIds() {
        return seekBarIds;
    }

    public static int[] getPlayButtonIds() {
        return playButtonIds;
    }

    public static int[] getLockButtonIds() {
        return lockButtonIds;
    }

    public static int[] getAmbientSoundIds() {
        return ambientSoundIds;
    }

    public static int[] getTitleIds() {
        return titleIds;
    }

    public static int[] getVolumeButtonIds() {
        return volumeButtonIds;
    }

    public static int[] getBackgroundImages() {
        return backgroundImages;
    }

    public static int[] getLandscapeBackgrounds() {
        return landscapeBackgrounds;
    }

    public static Integer[] getPreviewImages() {
        return previewImages;
    }

    public static int[] getSoundIds() {
        return soundResources;
    }
}
