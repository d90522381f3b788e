// Stand-in for ExoPlayer 2.10's ExoPlaybackException: a playback error reported to listeners.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }
}
