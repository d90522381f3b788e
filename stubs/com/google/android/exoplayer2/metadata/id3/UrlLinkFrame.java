// Stand-in for ExoPlayer 2.10's UrlLinkFrame: an ID3 URL link frame (W...).
package com.google.android.exoplayer2.metadata.id3;

/**
 * Unlike ExoPlayer's UrlLinkFrame, this stub has no description field.
 */
public final class UrlLinkFrame extends Id3Frame {
    public final String url;

    public UrlLinkFrame(String id, String url) {
        super(id);
        this.url = url;
    }

    @Override
    public String toString() {
        return id + ": url=" + url;
    }
}
