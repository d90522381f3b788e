// Stand-in for ExoPlayer 2.10's Metadata: a list of metadata entries.
package com.google.android.exoplayer2.metadata;

import java.util.Arrays;

public final class Metadata {
    /** One piece of metadata, such as an ID3 frame. */
    public interface Entry {
    }

    private final Entry[] entries;

    public Metadata(Entry... entries) {
        this.entries = entries;
    }

    public int length() {
        return entries.length;
    }

    public Entry get(int index) {
        return entries[index];
    }

    @Override
    public String toString() {
        return "entries=" + Arrays.toString(entries);
    }
}
