/*
 * Wraps a native compressor object through JNI with an extra window setting, and the constructor
 * stores its handle, which every external method receives explicitly as an argument.
 */
package fm.backtracks.analytics.android.compressor

class CompressorRms {

    external fun createSimpleCompRms(): Long
    var nativeHandle: Long
    external fun setCompRmsSampleRate(handle: Long, sampleRate: Double)
    external fun setCompRmsRatio(handle: Long, ratio: Double)
    external fun setCompRmsThresh(handle: Long, threshold: Double)
    external fun setCompRmsWindow(handle: Long, window: Double)
    external fun initCompRmsRuntime(handle: Long)
    external fun destroyCompRms(handle: Long)

    init {
        nativeHandle = createSimpleCompRms()
    }

}
