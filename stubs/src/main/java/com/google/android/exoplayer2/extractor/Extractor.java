/**
 * Stand-in for ExoPlayer 2.x: a container format extractor.
 * Simplification: the real sniff takes an ExtractorInput; here it takes the header bytes.
 */
package com.google.android.exoplayer2.extractor;

public interface Extractor {

    boolean sniff(byte[] header);
}
