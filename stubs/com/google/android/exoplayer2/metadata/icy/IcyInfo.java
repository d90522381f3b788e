// Stand-in for ExoPlayer 2.10's IcyInfo: the ICY title and URL of a stream.
package com.google.android.exoplayer2.metadata.icy;

import androidx.annotation.Nullable;
import com.google.android.exoplayer2.metadata.Metadata;

public final class IcyInfo implements Metadata.Entry {
    @Nullable public final String title;
    @Nullable public final String url;

    public IcyInfo(@Nullable String title, @Nullable String url) {
        this.title = title;
        this.url = url;
    }

    @Override
    public String toString() {
        return "ICY: title=\"" + title + "\", url=\"" + url + "\"";
    }
}
