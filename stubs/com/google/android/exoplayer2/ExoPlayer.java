// Stand-in for ExoPlayer 2.10's ExoPlayer interface: a Player.
package com.google.android.exoplayer2;

public interface ExoPlayer extends Player {
}
