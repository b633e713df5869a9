/** Stand-in for ExoPlayer 2.x: a source of media for the player (marker only here). */
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
