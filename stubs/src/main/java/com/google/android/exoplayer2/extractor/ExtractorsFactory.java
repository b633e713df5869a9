/** Stand-in for ExoPlayer 2.x: creates the extractors to try on a stream. */
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {

    Extractor[] createExtractors();
}
