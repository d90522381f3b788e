package fm.backtracks.analytics.android

/**
 * Where tracked events go.
 */
interface Analytics {
    /**
     * customAnalyticsData is null when the event has none to send.
     */
    fun track(eventName: String, properties: Map<String, Any>, customAnalyticsData: Map<String, Any>?)
}
