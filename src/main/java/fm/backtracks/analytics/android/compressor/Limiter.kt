/*
 * Wraps a native limiter through JNI, where init creates it and stores the handle in nativeHandle,
 * and every external method takes that handle as its first argument.
 */
package fm.backtracks.analytics.android.compressor

class Limiter {

    external fun createSimpleLimiter(): Long
    var nativeHandle: Long
    external fun setLimiterSampleRate(handle: Long, sampleRate: Double)
    external fun setLimiterThresh(handle: Long, thresh: Double)
    external fun setLimiterAttack(handle: Long, attack: Double)
    external fun setLimiterRelease(handle: Long, release: Double)
    external fun initLimiterRuntime(handle: Long)
    /**
     * Returns one Double for the whole sample array.
     */
    external fun processLimiter(handle: Long, values: DoubleArray): Double
    external fun destroyLimiter(handle: Long)

    init {
        nativeHandle = createSimpleLimiter()
    }

}
