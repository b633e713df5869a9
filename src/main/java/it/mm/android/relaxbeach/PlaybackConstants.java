/*
 * Derives a maximum progress from the sound count: 50 × 10 × 2 = 1000.
 */
package it.mm.android.relaxbeach;

public class PlaybackConstants {
    public static final int maxProgress = 50 * MediaResources.getSoundIds().length * 2;
}
