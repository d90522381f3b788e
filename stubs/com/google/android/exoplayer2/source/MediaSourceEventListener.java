// Stand-in for ExoPlayer 2.10's MediaSourceEventListener: its load info types, used as types here.
package com.google.android.exoplayer2.source;

public interface MediaSourceEventListener {
    /**
     * Both classes are empty here; ExoPlayer's carry the load's details.
     */
    final class LoadEventInfo {
    }

    final class MediaLoadData {
    }
}
