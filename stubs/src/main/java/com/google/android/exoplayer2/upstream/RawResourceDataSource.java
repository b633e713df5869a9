/** Stand-in for ExoPlayer 2.x: opens an app raw resource given as rawresource:///<id>. */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;

import java.io.IOException;

/**
 * Opens the resource named by the uri's last segment just to learn its length and, unlike
 * ExoPlayer, never checks the uri scheme.
 */
public final class RawResourceDataSource implements DataSource {

    private final Context context;
    private Uri uri;

    public RawResourceDataSource(Context context) {
        this.context = context;
    }

    public static Uri buildRawResourceUri(int rawResourceId) {
        return Uri.parse("rawresource:///" + rawResourceId);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        try (AssetFileDescriptor fd = context.getResources()
                .openRawResourceFd(Integer.parseInt(dataSpec.uri.getLastPathSegment()))) {
            uri = dataSpec.uri;
            return fd.getLength();
        } catch (NumberFormatException | Resources.NotFoundException e) {
            throw new IOException("No raw resource at " + dataSpec.uri, e);
        }
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
