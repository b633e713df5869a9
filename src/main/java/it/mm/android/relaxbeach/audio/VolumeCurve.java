/*
 * Maps an integer level to a player gain: 0 gives 0, 50 about 0.15, 99 exactly 1.
 */
package it.mm.android.relaxbeach.audio;

public class VolumeCurve {

    public static float logVolume(int value){
        return 1-(float)Math.log(100-value)/(float)Math.log(100);
    }
}
