/*
 * Wraps a native compressor object through JNI, and construction creates it and keeps its handle
 * in nativeHandle.
 */
package fm.backtracks.analytics.android.compressor

class Compressor {

    external fun createSimpleComp(): Long
    var nativeHandle: Long
    external fun setCompSampleRate(handle: Long, sampleRate: Double)
    external fun setCompRatio(handle: Long, ratio: Double)
    external fun setCompThresh(handle: Long, threshold: Double)
    external fun initCompRuntime(handle: Long)
    /**
     * Returns one Double for the whole sample array rather than a processed array.
     */
    external fun processComp(handle: Long, values: DoubleArray): Double
    external fun destroyComp(handle: Long)

    init {
        nativeHandle = createSimpleComp()
    }

}
