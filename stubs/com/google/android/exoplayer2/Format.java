// Stand-in for ExoPlayer 2.10's Format: only the metadata a track format carries.
package com.google.android.exoplayer2;

import androidx.annotation.Nullable;
import com.google.android.exoplayer2.metadata.Metadata;

public final class Format {
    @Nullable public final Metadata metadata;

    public Format(@Nullable Metadata metadata) {
        this.metadata = metadata;
    }
}
