// Stand-in for ExoPlayer 2.10's AudioAttributes: only used as a type here.
package com.google.android.exoplayer2.audio;

public final class AudioAttributes {
}
