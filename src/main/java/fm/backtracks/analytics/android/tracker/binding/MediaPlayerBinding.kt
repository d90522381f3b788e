package fm.backtracks.analytics.android.tracker.binding

import fm.backtracks.analytics.android.data.metadata.media.MediaData

/**
 * A player bound to the SDK: each of its callbacks is tracked as a media event.
 */
interface MediaPlayerBinding {

    // Voice boost, smart speed and the player hooks
    val dataCollector: PlayerDataCollector

    // Carried by every later event
    var mediaData: MediaData?

    // Sent with every later event as customAnalyticsData
    var customAnalyticsData: Map<String, Any>?

    fun release()

    /**
     * Each key is the event name that trackers see and match when they exclude events.
     */
    enum class MediaPlayerEvents(val key: String) {
        MediaPlayerInit("media.init"),
        MediaReady("media.ready"),
        MediaPlay("media.play"),
        MediaPause("media.pause"),
        MediaPlaying("media.playing"),
        MediaEnded("media.ended"),
        MediaPlayerReleased("media.release"),
        MediaSeeked("media.seeked"),
        MediaRateChange("media.ratechange"),
        MediaLoaded("media.loadeddata"),
        MediaCanPlay("media.canplay"),
        MediaCanPlayThrough("media.canplaythrough"),
        MediaStreamEvent("media.stream"),
        MediaPlaybackCompletionUpdate("media.progress")
    }
}
