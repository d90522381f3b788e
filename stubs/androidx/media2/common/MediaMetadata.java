// Stand-in for androidx.media2 1.0's MediaMetadata: the keys this SDK reads, and a Builder to fill it.
package androidx.media2.common;

import androidx.annotation.Nullable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class MediaMetadata {
    public static final String METADATA_KEY_TITLE = "android.media.metadata.TITLE";
    public static final String METADATA_KEY_ARTIST = "android.media.metadata.ARTIST";
    public static final String METADATA_KEY_DURATION = "android.media.metadata.DURATION";
    public static final String METADATA_KEY_ALBUM = "android.media.metadata.ALBUM";
    public static final String METADATA_KEY_AUTHOR = "android.media.metadata.AUTHOR";
    public static final String METADATA_KEY_GENRE = "android.media.metadata.GENRE";
    public static final String METADATA_KEY_ALBUM_ARTIST = "android.media.metadata.ALBUM_ARTIST";
    public static final String METADATA_KEY_DISPLAY_TITLE = "android.media.metadata.DISPLAY_TITLE";
    public static final String METADATA_KEY_MEDIA_ID = "android.media.metadata.MEDIA_ID";
    public static final String METADATA_KEY_MEDIA_URI = "android.media.metadata.MEDIA_URI";

    private final Map<String, Object> values;

    MediaMetadata(Map<String, Object> values) {
        this.values = values;
    }

    @Nullable
    public String getMediaId() {
        return getString(METADATA_KEY_MEDIA_ID);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    @Nullable
    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        Object value = values.get(key);
        return value instanceof Long ? (Long) value : 0;
    }

    public static final class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        /**
         * Any key takes any value type here. The media2 Builder throws IllegalArgumentException
         * when a key it types otherwise, such as the duration key, is given a string.
         */
        public Builder putString(String key, @Nullable String value) {
            values.put(key, value);
            return this;
        }

        public Builder putLong(String key, long value) {
            values.put(key, value);
            return this;
        }

        public MediaMetadata build() {
            return new MediaMetadata(new LinkedHashMap<>(values));
        }
    }
}
