// Stand-in for ExoPlayer 2.10's TextInformationFrame: an ID3 text frame (T...).
package com.google.android.exoplayer2.metadata.id3;

public final class TextInformationFrame extends Id3Frame {
    public final String value;

    /**
     * Takes no description, unlike ExoPlayer's, which gives its TXXX frames one.
     */
    public TextInformationFrame(String id, String value) {
        super(id);
        this.value = value;
    }

    @Override
    public String toString() {
        return id + ": value=" + value;
    }
}
