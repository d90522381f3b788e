/*
 * Turns player callbacks into tracked events, each of which carries the current player state, any
 * known media data and any extra values. Play and playing open a time range at the current
 * position. Pause, end, release and seek close it into timeRanges. While a range is open, a
 * self-reposting runnable on the main looper calls the subclass's updatePlaybackProgress once a
 * second. Media data can come from the file's ID3 tag at construction and later from collector
 * updates, and both are used only when updateMetaData is set.
 */
package fm.backtracks.analytics.android.tracker.binding

import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.metadata.id3.Id3Decoder
import fm.backtracks.analytics.android.Analytics
import fm.backtracks.analytics.android.data.metadata.media.MediaData
import fm.backtracks.analytics.android.data.metadata.media.PlayerData
import fm.backtracks.analytics.android.log.Logger
import fm.backtracks.analytics.android.tracker.binding.MediaPlayerBinding.MediaPlayerEvents
import java.io.IOException
import java.io.RandomAccessFile
import java.lang.reflect.Modifier

/**
 * Turns the collector's callbacks into tracked events and records the played time ranges. While a
 * range is open, updatePlaybackProgress runs every second on the main looper.
 */
abstract class BaseMediaPlayerBinding(
    private val analytics: Analytics,
    final override val dataCollector: PlayerDataCollector,
    private val updateMetaData: Boolean,
    filePath: String?
) : MediaPlayerBinding, PlayerDataCollector.DataCollectorCallback {

    /**
     * Read again for each event, so each event shows the player as it is at that moment.
     */
    abstract val playerData: PlayerData

    abstract fun updatePlaybackProgress(currentTime: Long, duration: Long)

    override var mediaData: MediaData? = null
    override var customAnalyticsData: Map<String, Any>? = null

    // Closed ranges, in the order they were played
    protected val timeRanges = mutableListOf<TimeRange>()
    protected var currentTimeRange: TimeRange? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * It reposts itself only while a range is open; closeRange also removes it, so no update runs
     * after a pause, seek, end or release.
     */
    private val progressUpdate = object : Runnable {
        override fun run() {
            if (currentTimeRange == null) return
            updatePlaybackProgress(dataCollector.currentTime, dataCollector.duration)
            handler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    init {
        if (updateMetaData && filePath != null) {
            // Only a tag that was read replaces mediaData; a missing or unreadable tag leaves it
            // null.
            readId3Tag(filePath)?.let { mediaData = it }
        }
        // From here on, the collector delivers its callbacks to this binding.
        dataCollector.callback = this
    }

    override fun release() {
        dataCollector.release()
    }

    protected fun trackEvent(key: String, extra: Map<String, Any> = emptyMap()) {
        // Later maps win on shared keys: extra replaces media data, and media data replaces player
        // data.
        val props = playerData.toJsonMap() + (mediaData?.toJsonMap() ?: emptyMap()) + extra
        analytics.track(key, props, customAnalyticsData)
    }

    private fun openRange(time: Long) {
        // Play followed by playing opens only one range and schedules only one progress update.
        if (currentTimeRange == null) {
            currentTimeRange = TimeRange(time, time)
            handler.postDelayed(progressUpdate, PROGRESS_INTERVAL_MS)
        }
    }

    private fun closeRange(time: Long?) {
        currentTimeRange?.let { range ->
            timeRanges.add(range.copy(end = time ?: range.end))
            currentTimeRange = null
            handler.removeCallbacks(progressUpdate)
        }
    }

    override fun onPlayerInit() = trackEvent(MediaPlayerEvents.MediaPlayerInit.key)

    override fun onPlayerReady() = trackEvent(MediaPlayerEvents.MediaReady.key)

    override fun onPlayClicked() {
        openRange(dataCollector.currentTime)
        trackEvent(MediaPlayerEvents.MediaPlay.key)
    }

    override fun onPauseClicked() {
        closeRange(dataCollector.currentTime)
        trackEvent(MediaPlayerEvents.MediaPause.key)
    }

    override fun onPlaying() {
        openRange(dataCollector.currentTime)
        trackEvent(MediaPlayerEvents.MediaPlaying.key)
    }

    override fun onPlaybackComplete() {
        closeRange(dataCollector.currentTime)
        trackEvent(MediaPlayerEvents.MediaEnded.key)
    }

    override fun onPlayerReleased() {
        closeRange(dataCollector.currentTime)
        trackEvent(MediaPlayerEvents.MediaPlayerReleased.key)
    }

    override fun onSeeked(from: Long?, to: Long) {
        // A seek closes the range at its starting point; a new range opens only on the next play
        // or playing callback.
        closeRange(from)
        // An unknown start is sent as JSON null, since the map cannot hold a Kotlin null.
        trackEvent(MediaPlayerEvents.MediaSeeked.key, mapOf("from" to (from ?: JSON_NULL), "to" to to))
    }

    override fun onPlaybackRateChanged(rate: Float) = trackEvent(MediaPlayerEvents.MediaRateChange.key)

    override fun onMetadataUpdate(mediaData: MediaData) {
        // Without updateMetaData, collector updates are ignored and mediaData keeps its current
        // value.
        if (updateMetaData) this.mediaData = mediaData
    }

    override fun onMediaLoaded() = trackEvent(MediaPlayerEvents.MediaLoaded.key)

    override fun onReadyToPlayAt(time: Long) = trackEvent(MediaPlayerEvents.MediaCanPlay.key)

    override fun onReadyToPlayThrough(time: Long) = trackEvent(MediaPlayerEvents.MediaCanPlayThrough.key)

    private companion object {
        const val PROGRESS_INTERVAL_MS = 1000L
        val JSON_NULL: Any = org.json.JSONObject.NULL

        /**
         * The ID3 tag at the start of the file, read as ExoPlayer's metadata is; null when there is
         * none or the file can't be read.
         */
        fun readId3Tag(filePath: String): MediaData? = try {
            // A file shorter than the 10-byte header fails readFully with an IOException, so the
            // result is null.
            RandomAccessFile(filePath, "r").use { file ->
                val header = ByteArray(10).also { file.readFully(it) }
                if (String(header, 0, 3, Charsets.ISO_8859_1) != "ID3") return@use null
                // The size is syncsafe, 7 bits per byte: bytes 00 00 02 01 give 2 shl 7 or 1,
                // which is 257, so the tag is 267 bytes including the header.
                val tagSize = (6..9).fold(0) { size, i -> (size shl 7) or (header[i].toInt() and 0x7f) }
                // The size is capped at the file length, so a size larger than the file does not
                // make readFully fail.
                val tag = ByteArray(minOf(10L + tagSize, file.length()).toInt())
                file.seek(0)
                file.readFully(tag)
                Id3Decoder().decode(tag, tag.size)?.let { ExoPlayerDataCollector.readMetadata(it) }
            }
        } catch (e: IOException) {
            Logger.getInstance().error("Failed to read the ID3 tag of $filePath", e)
            null
        }

        /**
         * A data class's non-null fields as JSON-ready values: nested data classes as maps, enums
         * by name, lists as lists.
         */
        fun Any.toJsonMap(): Map<String, Any> = javaClass.declaredFields
            .filterNot { Modifier.isStatic(it.modifiers) }
            .mapNotNull { field ->
                field.isAccessible = true
                // isAccessible lets private fields be read; null fields are left out and static
                // fields were filtered out above, so companion constants are not sent.
                field.get(this)?.let { field.name to it.toJsonValue() }
            }.toMap()

        // Null list items are dropped, and any other object is treated as a data class and turned
        // into a nested map.
        fun Any.toJsonValue(): Any = when (this) {
            is String, is Number, is Boolean -> this
            is Enum<*> -> name
            is List<*> -> mapNotNull { it?.toJsonValue() }
            else -> toJsonMap()
        }
    }
}
