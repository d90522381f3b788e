// Stand-in for androidx.media2 1.0's TimedMetaData: metadata bytes met at a point of the media.
package androidx.media2.player;

public class TimedMetaData {
    private final byte[] metaData;

    /**
     * Holds no timestamp, unlike the media2 class, whose getTimestamp gives the time of the
     * metadata.
     */
    public TimedMetaData(byte[] metaData) {
        this.metaData = metaData;
    }

    public byte[] getMetaData() {
        return metaData;
    }
}
