/** Stand-in for ExoPlayer 2.x: the extractor of WAV files, the format of the app's sounds. */
package com.google.android.exoplayer2.extractor.wav;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;

public final class WavExtractor implements Extractor {

    public static final ExtractorsFactory FACTORY = () -> new Extractor[] {new WavExtractor()};
}
