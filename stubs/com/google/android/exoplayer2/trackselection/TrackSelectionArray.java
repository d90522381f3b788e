// Stand-in for ExoPlayer 2.10's TrackSelectionArray: only used as a type here.
package com.google.android.exoplayer2.trackselection;

/**
 * Holds no selections, unlike ExoPlayer's, which wraps an array of them.
 */
public final class TrackSelectionArray {
}
