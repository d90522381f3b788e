package fm.backtracks.analytics.android.data

import java.util.Date
import java.util.Objects

data class Event(
    val id: String,
    val opaId: String,
    val json: String,
    var uploaded: Boolean = false,
    val trackerId: String,
    val writeKey: String? = null,
    val uploadUrl: String? = null,
    val requestHeaders: Map<String, String>? = null,
    val gZipEnabled: Boolean = false,
    var stored: Boolean,
    val creationDate: Date = Date(System.currentTimeMillis())
) {
    /**
     * Identity is id, trackerId, uploadUrl and opaId only, so flags like uploaded or stored never
     * affect equality or the hash code.
     */
    override fun equals(other: Any?): Boolean {
        val otherEvent = other as? Event
        return if (otherEvent != null) {
            id == otherEvent.id && trackerId == otherEvent.trackerId && uploadUrl == otherEvent.uploadUrl && opaId == otherEvent.opaId
        } else {
            // Non-Event values fall back to reference equality, which is false for them.
            super.equals(other)
        }
    }

    override fun hashCode(): Int = Objects.hash(id, trackerId, uploadUrl, opaId)
}
