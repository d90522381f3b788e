// Stand-in for ExoPlayer 2.10's DecoderCounters: only used as a type here.
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
}
