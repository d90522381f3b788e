// Stand-in for ExoPlayer 2.10's Timeline: only used as a type here.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
