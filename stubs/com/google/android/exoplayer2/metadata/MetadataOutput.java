// Stand-in for ExoPlayer 2.10's MetadataOutput: receives metadata as it is played.
package com.google.android.exoplayer2.metadata;

public interface MetadataOutput {
    void onMetadata(Metadata metadata);
}
