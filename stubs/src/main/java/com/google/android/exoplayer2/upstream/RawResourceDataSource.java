/** Stand-in for ExoPlayer 2.x: reads an app raw resource given as rawresource:///<id>. */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class RawResourceDataSource implements DataSource {

    private static final String RAW_RESOURCE_SCHEME = "rawresource";

    /** ExoPlayer's C.RESULT_END_OF_INPUT. */
    private static final int END_OF_INPUT = -1;

    public static class RawResourceDataSourceException extends IOException {

        private static final long serialVersionUID = 1L;

        public RawResourceDataSourceException(String message) {
            super(message);
        }
    }

    private final Context context;
    private Uri uri;
    private AssetFileDescriptor assetFileDescriptor;
    private InputStream inputStream;
    private long bytesRemaining;

    public RawResourceDataSource(Context context) {
        this.context = context;
    }

    public static Uri buildRawResourceUri(int rawResourceId) {
        return Uri.parse(RAW_RESOURCE_SCHEME + ":///" + rawResourceId);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        Uri target = dataSpec.uri;
        String idText = target == null ? null : target.getLastPathSegment();
        if (idText == null) {
            throw new RawResourceDataSourceException("Resource identifier must be an integer: " + target);
        }
        int id;
        try {
            id = Integer.parseInt(idText);
        } catch (NumberFormatException e) {
            RawResourceDataSourceException error =
                    new RawResourceDataSourceException("Resource identifier must be an integer: " + target);
            error.initCause(e);
            throw error;
        }
        AssetFileDescriptor fd;
        try {
            fd = context.getResources().openRawResourceFd(id);
        } catch (Resources.NotFoundException e) {
            RawResourceDataSourceException error =
                    new RawResourceDataSourceException("Resource not found: " + target);
            error.initCause(e);
            throw error;
        }
        if (fd == null) {
            throw new RawResourceDataSourceException("Resource is compressed: " + target);
        }
        assetFileDescriptor = fd;
        inputStream = fd.createInputStream();
        uri = target;
        bytesRemaining = fd.getLength();
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (inputStream == null) {
            throw new RawResourceDataSourceException("Not opened");
        }
        if (readLength == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return END_OF_INPUT;
        }
        int toRead = readLength;
        if (bytesRemaining != AssetFileDescriptor.UNKNOWN_LENGTH && bytesRemaining < toRead) {
            toRead = (int) bytesRemaining;
        }
        int read = inputStream.read(buffer, offset, toRead);
        if (read == -1) {
            return END_OF_INPUT;
        }
        if (bytesRemaining != AssetFileDescriptor.UNKNOWN_LENGTH) {
            bytesRemaining -= read;
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        uri = null;
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } finally {
            inputStream = null;
            try {
                if (assetFileDescriptor != null) {
                    assetFileDescriptor.close();
                }
            } finally {
                assetFileDescriptor = null;
            }
        }
    }
}
