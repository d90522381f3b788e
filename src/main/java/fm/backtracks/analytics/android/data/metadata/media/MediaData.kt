package fm.backtracks.analytics.android.data.metadata.media

/**
 * What is known of the media being played; every later event carries its non-null fields.
 */
data class MediaData(
    val artist: String?,
    val title: String?,
    val publisher: String?,
    val publisherUrl: String?,
    val description: String?,
    val series: MediaSeries? = null,
    val season: String? = null,
    val episode: MediaEpisode? = null,
    val station: MediaStation? = null,
    val advertisements: List<Any> = emptyList(),
    val duration: Long? = null,
    val mediaUri: String? = null,
    val mediaId: String? = null,
    val genre: String? = null,
    val artworkUrl: String? = null,
    val netType: String? = null,
    val streamExtension: String? = null
) {
    /**
     * A copy in which each field that is null or empty (an empty text, an empty list, a zero
     * duration) takes the value of other.
     */
    fun safeCopy(other: MediaData) = MediaData(
        artist.or(other.artist),
        title.or(other.title),
        publisher.or(other.publisher),
        publisherUrl.or(other.publisherUrl),
        description.or(other.description),
        series.or(other.series),
        season.or(other.season),
        episode.or(other.episode),
        station.or(other.station),
        advertisements.or(other.advertisements) ?: advertisements,
        duration.or(other.duration),
        mediaUri.or(other.mediaUri),
        mediaId.or(other.mediaId),
        genre.or(other.genre),
        artworkUrl.or(other.artworkUrl),
        netType.or(other.netType),
        streamExtension.or(other.streamExtension)
    )

    /**
     * "Empty" means null, "", 0L or an empty collection. When both sides are empty, this side's
     * value is kept. Example: a duration of 0 against a null stays 0.
     */
    private fun <T> T?.or(other: T?): T? =
        if (this == null || this == "" || this == 0L || (this is Collection<*> && isEmpty())) other ?: this else this
}
