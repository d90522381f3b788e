/*
 * A series title, which MediaData carries as a nested map.
 */
package fm.backtracks.analytics.android.data.metadata.media

data class MediaSeries(val title: String)
