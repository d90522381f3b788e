/*
 * A station's details within MediaData; its enum type is sent by name.
 */
package fm.backtracks.analytics.android.data.metadata.media

data class MediaStation(
    val name: String,
    val callSign: String,
    val frequency: Float,
    val band: String,
    val type: StationType,
    val market: String,
    val logoUrl: String?
) {
    enum class StationType {
        Internet
    }
}
