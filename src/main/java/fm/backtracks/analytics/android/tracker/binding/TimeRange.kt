package fm.backtracks.analytics.android.tracker.binding

/**
 * A span of the media that was played, in seconds.
 */
data class TimeRange(val start: Long, val end: Long) {
    /**
     * Example: start 30 and end 70 give 40. A range that has just opened has length 0.
     */
    val length: Long
        get() = end - start
}
