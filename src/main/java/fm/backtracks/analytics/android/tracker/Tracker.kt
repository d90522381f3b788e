package fm.backtracks.analytics.android.tracker

import androidx.annotation.Keep
import fm.backtracks.analytics.android.log.Logger
import fm.backtracks.analytics.android.util.exclude
import fm.backtracks.analytics.android.util.includeOnly
import java.util.Objects

class Tracker(

    // A unique Identifier
    val id: String,

    // Normalised to start with "/"
    uploadPath: String?,

    // Required; must not be blank
    val writeKey: String,

    val opaIdentifier: String? = null,

    // If this is set to false, no events will be recorded
    var dataCollectionEnabled: Boolean = true,

    // If this is set to false, the system will filter out any custom data
    val includeCustomDataFromBinding: Boolean = true,

    // If set to true, this will submit GZipped data
    val enableGZip: Boolean = true,

    // Custom headers for requests
    val requestHeaders: Map<String, String>,

    // Inclusive filter
    val includedPropertyKeyMap: Map<String, Any?>?,

    // Exclusive filter
    val excludedPropertyKeyMap: Map<String, Any?>? = null,

    // Event exclusion
    val eventExclusionStrategy: EventExclusionStrategy? = null
) {

    val uploadPath = uploadPath?.let {
        if (it.startsWith("/")) it else "/$it"
    }

    companion object {
        init {
            // Loads the native compressor library as soon as Tracker is first used, so the native
            // calls can resolve.
            System.loadLibrary("native-compressor")
        }
    }

    init {
        // Fails construction rather than creating a tracker that cannot authenticate uploads.
        if (writeKey.isBlank()) throw IllegalStateException("writeKey is required")
    }

    /**
     * Returns null when the event must be dropped, otherwise the filtered map.
     */
    internal fun prepareEvent(eventMap: Map<String, Any>) = if (dataCollectionEnabled.not()) {
        Logger.getInstance()
            .debug("[Tracker]: Data collection disabled in $id, ignoring event $eventMap")
        null
    } else {
        if (eventExclusionStrategy?.shouldExclude(
                (eventMap["name"] as String),
                eventMap
            ) == true
        ) {
            Logger.getInstance()
                .debug("[Tracker]: Event is excluded for $id, ignoring event $eventMap")
            null
        } else {
            (if (!includeCustomDataFromBinding && eventMap.containsKey("customAnalyticsData")) {
                eventMap.minus("customAnalyticsData")
            } else {
                eventMap
            }).let { validEvent ->
                when {
                    // The include filter takes precedence; the exclude filter applies only when no
                    // include filter is set.
                    includedPropertyKeyMap != null -> validEvent.includeOnly(includedPropertyKeyMap)
                    excludedPropertyKeyMap != null -> validEvent.exclude(excludedPropertyKeyMap)
                    else -> validEvent
                }
            }
        }
    }

    @Keep
    interface EventExclusionStrategy {
        fun shouldExclude(eventName: String, data: Map<String, Any?>): Boolean
    }

    /**
     * Trackers with the same id, upload path and opaIdentifier are equal even if their keys or
     * filters differ. hashCode is built from the same three.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? Tracker)?.let {
            (it.id == id && it.uploadPath == uploadPath && opaIdentifier == it.opaIdentifier)
        } ?: super.equals(other)
    }

    override fun hashCode(): Int = Objects.hash(id, uploadPath, opaIdentifier)
}
