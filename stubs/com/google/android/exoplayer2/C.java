// Stand-in for ExoPlayer 2.10's com.google.android.exoplayer2.C: the constants this SDK uses.
package com.google.android.exoplayer2;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int ENCODING_PCM_16BIT = 2;

    private C() {
    }
}
