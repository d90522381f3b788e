// Stand-in for androidx.media2 1.0's MediaItem: a playable item and its metadata.
package androidx.media2.common;

import androidx.annotation.Nullable;

public class MediaItem {
    @Nullable private final MediaMetadata metadata;

    MediaItem(@Nullable MediaMetadata metadata) {
        this.metadata = metadata;
    }

    @Nullable
    public MediaMetadata getMetadata() {
        return metadata;
    }

    public static final class Builder {
        @Nullable private MediaMetadata metadata;

        public Builder setMetadata(@Nullable MediaMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(metadata);
        }
    }
}
