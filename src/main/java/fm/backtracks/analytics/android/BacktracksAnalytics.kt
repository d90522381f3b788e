/*
 * Builds each event map once, then gives every tracker its own filtered copy and queues one upload
 * per accepted copy on a single background thread, so uploads run one at a time in the order they
 * were tracked. The trackers list is shared between addTracker and track and is locked on itself.
 * The bind methods wrap a player so its callbacks come back through track, and the companion holds
 * the one instance that getInstance returns.
 */
package fm.backtracks.analytics.android

import android.content.Context
import android.media.MediaPlayer
import android.util.Base64
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.audio.AudioProcessor
import fm.backtracks.analytics.android.data.Event
import fm.backtracks.analytics.android.log.Logger
import fm.backtracks.analytics.android.tracker.Tracker
import fm.backtracks.analytics.android.tracker.binding.MediaPlayerBinding
import fm.backtracks.analytics.android.tracker.binding.MediaPlayerBindingInternal
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream

/**
 * The SDK: each tracked event is filtered by every tracker and sent, off the main thread, to that
 * tracker's endpoint under the configuration's baseUrl.
 */
class BacktracksAnalytics(context: Context, val configuration: Configuration) : Analytics {

    /**
     * A private copy, so addTracker never changes configuration.trackers; it is also the lock for
     * every read and write of the list.
     */
    private val trackers = configuration.trackers.toMutableList()
    /**
     * One worker thread: track returns at once, and a slow or failing upload delays the ones
     * queued after it.
     */
    private val uploads = Executors.newSingleThreadExecutor()

    init {
        // Logger is one shared object, so the most recently built SDK decides whether debug lines
        // are written.
        Logger.getInstance().debug = configuration.debug
    }

    /**
     * Adds a tracker made in code; one equal to it (Tracker.equals) is replaced.
     */
    fun addTracker(tracker: Tracker) {
        synchronized(trackers) {
            // Removing before adding keeps one tracker per equal value, so a later add replaces an
            // earlier one rather than duplicating it.
            trackers.removeAll { it == tracker }
            trackers.add(tracker)
        }
    }

    override fun track(eventName: String, properties: Map<String, Any>, customAnalyticsData: Map<String, Any>?) {
        // A new formatter for each call, because SimpleDateFormat must not be shared between
        // threads; the time is UTC to the millisecond, with a literal Z.
        val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
        // In props, appName and appId come last in the plus, so they replace any same-named keys
        // the caller passed.
        val eventMap = mutableMapOf(
            "name" to eventName,
            "props" to properties + mapOf("appName" to configuration.appName, "appId" to configuration.appId),
            "time" to time
        )
        customAnalyticsData?.let { eventMap["customAnalyticsData"] = it }
        // The trackers are copied under the lock and then iterated unlocked, so addTracker on
        // another thread cannot disturb the loop; a null from prepareEvent skips that tracker
        // only.
        synchronized(trackers) { trackers.toList() }.forEach { tracker ->
            val prepared = tracker.prepareEvent(eventMap) ?: return@forEach
            val event = Event(
                id = UUID.randomUUID().toString(),
                opaId = tracker.opaIdentifier ?: "",
                json = JSONObject(prepared).toString(),
                trackerId = tracker.id,
                writeKey = tracker.writeKey,
                uploadUrl = configuration.baseUrl?.let { it.trimEnd('/') + (tracker.uploadPath ?: "") },
                requestHeaders = tracker.requestHeaders,
                gZipEnabled = tracker.enableGZip,
                stored = false
            )
            uploads.execute { upload(event) }
        }
    }

    /**
     * POSTs the event's JSON to its upload URL; a 2xx answer marks it uploaded.
     */
    internal fun upload(event: Event) {
        // With no upload URL, which happens when baseUrl is null, no request is made and uploaded
        // is left unchanged.
        val url = event.uploadUrl ?: return
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // Basic auth with the write key as user and an empty password; NO_WRAP keeps the
            // encoded value on one header line.
            val credentials = Base64.encodeToString("${event.writeKey}:".toByteArray(), Base64.NO_WRAP)
            connection.setRequestProperty("Authorization", "Basic $credentials")
            // These are set after the defaults, so a tracker header with the same name replaces
            // Content-Type or Authorization.
            event.requestHeaders?.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val body = event.json.toByteArray()
            if (event.gZipEnabled) {
                connection.setRequestProperty("Content-Encoding", "gzip")
                // Closing the gzip stream writes the gzip trailer before the response is read.
                GZIPOutputStream(connection.outputStream).use { it.write(body) }
            } else {
                connection.outputStream.use { it.write(body) }
            }
            // Reading responseCode sends the request; anything outside 200 to 299 leaves the event
            // marked not uploaded.
            event.uploaded = connection.responseCode in 200..299
            connection.disconnect()
            Logger.getInstance().debug("Event ${event.id} sent to $url, uploaded: ${event.uploaded}")
        } catch (e: IOException) {
            // A failed connection or write is only logged, and uploaded keeps whatever value it
            // had before.
            Logger.getInstance().error("Failed to send event ${event.id} to $url", e)
        }
    }

    /**
     * Each bind gives the binding this SDK as its Analytics, so the player's events go through
     * track and every tracker.
     */
    fun bind(
        exoPlayer: ExoPlayer,
        updateMetaData: Boolean = false,
        filePath: String? = null,
        vararg audioProcessors: AudioProcessor
    ): MediaPlayerBinding = MediaPlayerBindingInternal(this, exoPlayer, updateMetaData, filePath, *audioProcessors)

    fun bind(mediaPlayer: MediaPlayer, updateMetaData: Boolean = false, filePath: String? = null): MediaPlayerBinding =
        MediaPlayerBindingInternal(this, mediaPlayer, updateMetaData, filePath)

    fun bind(
        media2Player: androidx.media2.player.MediaPlayer,
        updateMetaData: Boolean = false,
        filePath: String? = null
    ): MediaPlayerBinding = MediaPlayerBindingInternal(this, media2Player, updateMetaData, filePath)

    companion object {
        // Volatile, so an instance installed on one thread is seen by every other thread that
        // calls getInstance.
        @Volatile
        private var instance: BacktracksAnalytics? = null

        /**
         * The shared instance, installed when the SDK starts.
         */
        @JvmStatic
        fun getInstance(): BacktracksAnalytics =
            instance ?: throw IllegalStateException("The SDK has not been started: InitProvider installs it at process start")

        @JvmStatic
        fun setInstance(analytics: BacktracksAnalytics) {
            instance = analytics
        }
    }
}
