/** Stand-in for ExoPlayer 2.x: a source of bytes. */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    /** Opens the source and returns its length in bytes. */
    long open(DataSpec dataSpec) throws IOException;

    Uri getUri();

    interface Factory {

        DataSource createDataSource();
    }
}
