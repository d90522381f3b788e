// Stand-in for ExoPlayer 2.10's IcyHeaders: the ICY headers of a stream, only used as a type here.
package com.google.android.exoplayer2.metadata.icy;

import com.google.android.exoplayer2.metadata.Metadata;

public final class IcyHeaders implements Metadata.Entry {
}
