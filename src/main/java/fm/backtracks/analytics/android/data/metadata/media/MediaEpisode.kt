/*
 * An episode's title, number and type, carried in MediaData.
 */
package fm.backtracks.analytics.android.data.metadata.media

data class MediaEpisode(val title: String, val number: Int, val type: EpisodeType) {
    enum class EpisodeType {
        Serial
    }
}
