/** Stand-in for ExoPlayer 2.x: recognizes WAV files (RIFF....WAVE header). */
package com.google.android.exoplayer2.extractor.wav;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;

public final class WavExtractor implements Extractor {

    public static final ExtractorsFactory FACTORY = () -> new Extractor[] {new WavExtractor()};

    @Override
    public boolean sniff(byte[] header) {
        return header != null && header.length >= 12
                && header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F'
                && header[8] == 'W' && header[9] == 'A' && header[10] == 'V' && header[11] == 'E';
    }
}
