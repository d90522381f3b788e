package fm.backtracks.analytics.android.data.metadata.media

/**
 * The player's state as each media event reports it.
 */
data class PlayerData(
    val playbackRate: Float,
    val volume: Float,
    val muted: Boolean,
    val loop: Boolean,
    val paused: Boolean,
    val currentTime: Long,
    val readyState: Int,
    val totalProgress: Int,
    val playbackProgress: Float
)
