/** Stand-in for ExoPlayer 2.x: a container format extractor (nothing is decoded here). */
package com.google.android.exoplayer2.extractor;

public interface Extractor {
}
