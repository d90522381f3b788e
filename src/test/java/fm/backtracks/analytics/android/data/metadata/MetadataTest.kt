/*
 * Tests how ID3 frames, ICY info and media2 item metadata become a binding's MediaData. The
 * helpers build raw ID3v2 tags byte by byte. text gives a frame body with its encoding byte and
 * terminator, size writes a four-byte length, and id3 joins frames under a tag header. decode runs
 * such a tag through ExoPlayer's Id3Decoder, so the same bytes can reach an ExoPlayer track
 * format, a media2 timed-metadata event or a file on disk. awaitMediaData polls a binding when the
 * metadata is read on another thread.
 */
package fm.backtracks.analytics.android.data.metadata

import androidx.media2.common.MediaItem
import androidx.media2.common.MediaMetadata
import androidx.media2.player.TimedMetaData
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.metadata.id3.Id3Decoder
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame
import com.google.android.exoplayer2.metadata.id3.UrlLinkFrame
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.source.TrackGroupArray
import fm.backtracks.analytics.android.data.metadata.media.MediaData
import fm.backtracks.analytics.android.data.metadata.media.MediaEpisode
import fm.backtracks.analytics.android.data.metadata.media.MediaSeries
import fm.backtracks.analytics.android.drain
import fm.backtracks.analytics.android.event
import fm.backtracks.analytics.android.receiver
import fm.backtracks.analytics.android.startApp
import fm.backtracks.analytics.android.tracker.binding.ExoPlayerDataCollector
import fm.backtracks.analytics.android.tracker.binding.MediaPlayerBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.Charset

@RunWith(RobolectricTestRunner::class)
class MetadataTest {

    /**
     * The list index is the ID3 text encoding byte, so charsets[3] is UTF-8. Java's UTF-16 encoder
     * writes a byte-order mark, as encoding 1 expects. text ends encodings 1 and 2 with two zero
     * bytes and the others with one.
     */
    private val charsets = listOf(Charsets.ISO_8859_1, Charsets.UTF_16, Charsets.UTF_16BE, Charsets.UTF_8)

    /** A text frame's content: encoding byte, the text, its terminator. */
    private fun text(encoding: Int, value: String) = byteArrayOf(encoding.toByte()) +
        value.toByteArray(charsets[encoding]) + ByteArray(if (encoding == 1 || encoding == 2) 2 else 1)

    /**
     * Most significant byte first. Sync-safe sizes carry 7 bits per byte, so no byte has its top
     * bit set. For n = 200 the sync-safe form is 00 00 01 48 and the plain form 00 00 00 C8.
     * Sync-safe sizes from 2^28 up lose their high bits.
     */
    private fun size(n: Int, syncSafe: Boolean) = if (syncSafe) {
        ByteArray(4) { (n shr (7 * (3 - it)) and 0x7f).toByte() }
    } else {
        ByteArray(4) { (n shr (8 * (3 - it)) and 0xff).toByte() }
    }

    /** An ID3v2 tag of this major version holding the frames, each an id and its content. */
    private fun id3(version: Int, vararg frames: Pair<String, ByteArray>): ByteArray {
        val body = ByteArrayOutputStream()
        for ((id, content) in frames) {
            // Each frame header is the four-character id, then the content size, then two zero
            // flag bytes. The size is sync-safe only for version 4 and plain for version 3.
            body.write(id.toByteArray(Charsets.ISO_8859_1) + size(content.size, version == 4) + ByteArray(2) + content)
        }
        // The ten-byte tag header: "ID3", the major version, a zero revision byte, a zero flags
        // byte, then the body size, which is always written sync-safe here.
        return "ID3".toByteArray() + byteArrayOf(version.toByte(), 0, 0) + size(body.size(), true) + body.toByteArray()
    }

    /**
     * Id3Decoder returns null for bytes it cannot read as a tag, hence the !! where a decoded tag
     * is required.
     */
    private fun decode(tag: ByteArray) = Id3Decoder().decode(tag, tag.size)

    /** Waits for metadata read off the player's thread. */
    private fun MediaPlayerBinding.awaitMediaData(until: (MediaData?) -> Boolean): MediaData? {
        val deadline = System.currentTimeMillis() + 5_000
        // Rechecks every 10 ms for up to five seconds. It returns mediaData as it stands even on
        // timeout, so a timeout fails the caller's assertion rather than throwing here.
        while (!until(mediaData) && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return mediaData
    }

    @Test
    fun readMetadataFallsBackAndOverridesAsFramesCome() {
        fun read(vararg entries: Metadata.Entry) = ExoPlayerDataCollector.readMetadata(Metadata(*entries))

        // The expected artist: TEXT over TCOM, TCOM when it is alone, and TPE1 over TEXT. In each
        // pair the winning frame comes second.
        assertEquals("Writer", read(TextInformationFrame("TCOM", "Composer"), TextInformationFrame("TEXT", "Writer")).artist)
        assertEquals("Composer", read(TextInformationFrame("TCOM", "Composer")).artist)
        assertEquals("Host", read(TextInformationFrame("TEXT", "Writer"), TextInformationFrame("TPE1", "Host")).artist)

        val data = read(
            TextInformationFrame("TIT2", "Title"),
            TextInformationFrame("TRCK", "3"),
            TextInformationFrame("TALB", "Series"),
            TextInformationFrame("TRSN", "Station"),
            TextInformationFrame("TLEN", "125900"),
            TextInformationFrame("WPUB", "https://text.test/"),
            UrlLinkFrame("WPUB", "https://url.test/")
        )
        // A bare TRCK number is expected as the episode number, with the Serial episode type.
        assertEquals(MediaEpisode("Title", 3, MediaEpisode.EpisodeType.Serial), data.episode)
        assertEquals(MediaSeries("Series"), data.series)
        assertEquals("Station", data.station?.name)
        // TLEN is in milliseconds. 125900 is expected as 125, so the fraction of a second is
        // dropped, not rounded; rounding would give 126.
        assertEquals(125L, data.duration)
        // Two WPUB frames arrive, and the one from the UrlLinkFrame is expected, not the
        // TextInformationFrame that uses the same id.
        assertEquals("https://url.test/", data.publisherUrl)

        // A track count makes TRCK no plain number; ICY info overrides the ID3 title
        val stream = read(TextInformationFrame("TIT2", "Title"), TextInformationFrame("TRCK", "3/12"), IcyInfo("Live", "https://art.test/"))
        assertNull(stream.episode)
        assertEquals("Live", stream.title)
        // The expected artwork URL is the second IcyInfo argument.
        assertEquals("https://art.test/", stream.artworkUrl)
    }

    @Test
    fun exoPlayerMetadataBecomesTheBindingsMediaData() {
        // Empties what earlier tests left at the receiver, so the drain at the end sees this
        // test's requests.
        receiver.drain(300)
        val player = SimpleExoPlayer()
        val binding = startApp().bind(player, true)
        val id3 = decode(id3(4, "TIT2" to text(3, "From the track"), "TPE1" to text(0, "Host")))!!
        // The decoded tag travels in the track group's second Format, after one that carries none,
        // and its TIT2 is expected as the title.
        player.setTrackGroups(TrackGroupArray(TrackGroup(Format(null), Format(id3))))
        assertEquals("From the track", binding.awaitMediaData { it != null }?.title)

        // ICY metadata that arrives later is expected to replace the title taken from the track's
        // ID3 tag.
        player.outputMetadata(Metadata(IcyInfo("Live now", null)))
        assertEquals("Live now", binding.awaitMediaData { it?.title == "Live now" }?.title)
        player.playWhenReady = true

        // The media.play request on the /gz path must carry the ICY title that was set before
        // play.
        val play = receiver.drain().first { it.path == "/gz" && it.event.getString("name") == "media.play" }.event
        assertEquals("Live now", play.getJSONObject("props").getString("title"))
    }

    @Test
    fun media2ItemMetadataIsCompletedByItsId3Tags() {
        val player = androidx.media2.player.MediaPlayer(RuntimeEnvironment.getApplication()).apply { setDuration(1_800_000) }
        val binding = startApp().bind(player, true)
        val item = MediaItem.Builder().setMetadata(
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Item title")
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, "item-1")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 1_000_000)
                .build()
        ).build()

        // get() waits until the callbacks posted to the binding's executor have run, so mediaData
        // can be read at once without polling.
        player.setMediaItem(item).get()
        // With the player reporting 1,800,000 ms, its duration is expected over the item's
        // 1,000,000 ms, giving 1,800 s.
        assertEquals(MediaData(null, "Item title", null, null, null, duration = 1_800L, mediaId = "item-1"), binding.mediaData)
        // A player that doesn't know the duration yet leaves the item's own
        val unprepared = androidx.media2.player.MediaPlayer(RuntimeEnvironment.getApplication())
        val unpreparedBinding = startApp().bind(unprepared, true)
        unprepared.setMediaItem(item).get()
        assertEquals(1_000L, unpreparedBinding.mediaData?.duration)

        val tag = id3(3, "TIT2" to text(0, "Tag title"), "TPE1" to text(1, "Host"), "TALB" to text(0, "Series"))
        // The tag mixes encodings: ISO-8859-1 for TIT2 and TALB, and UTF-16 with a byte-order mark
        // for TPE1.
        player.notifyTimedMetaData(TimedMetaData(tag)).get()
        val completed = binding.mediaData!!
        // The tag only fills in what the item lacked. The item's title stays over the tag's TIT2,
        // while artist and series come from TPE1 and TALB.
        assertEquals("Item title", completed.title)
        assertEquals("Host", completed.artist)
        assertEquals(MediaSeries("Series"), completed.series)
        assertEquals(1_000L, completed.duration)
    }

    @Test
    fun aFilesLeadingId3TagIsReadAtBindTime() {
        val file = File.createTempFile("episode", ".mp3").apply {
            writeBytes(id3(3, "TIT2" to text(0, "From the file")) + ByteArray(64) { 0x55 })
            deleteOnExit()
        }
        // No awaitMediaData here: with true as the second argument, the file's tag is expected to
        // be read before bind returns. With false, no metadata is expected.
        val binding = startApp().bind(SimpleExoPlayer(), true, file.path)
        assertEquals("From the file", binding.mediaData?.title)
        assertNull(startApp().bind(SimpleExoPlayer(), false, file.path).mediaData)
    }
}
