/*
 * Reshapes 16-bit PCM audio in an ExoPlayer pipeline by passing each frame through a native
 * compressor and limiter, or by copying input through unchanged while disabled. configure must run
 * first. It pushes the sample rate and fixed settings into each native object, initialises them,
 * and records the channel count that queueInput uses to step through frames. release destroys the
 * native objects, after which configure throws, so a new instance is needed.
 */
package fm.backtracks.analytics.android.processor

import androidx.annotation.Keep
import com.google.android.exoplayer2.audio.BaseAudioProcessor
import fm.backtracks.analytics.android.compressor.Compressor
import fm.backtracks.analytics.android.compressor.CompressorRms
import fm.backtracks.analytics.android.compressor.Limiter
import java.nio.ByteBuffer

@Keep
class VoiceBoostAudioProcessor : BaseAudioProcessor() {

    private var compressor = Compressor()
    private var compressorRms = CompressorRms()
    private var limiter = Limiter()
    /**
     * Read at the start of every queueInput call, so toggling it switches between pass-through and
     * processing from the next buffer on.
     */
    var enabled: Boolean = false
    var boundToPlayer = false
    /**
     * Set only by release and checked by configure, so destroyed native handles are never set up
     * again.
     */
    private var released = false

    /**
     * Copying with put moves the input position to its limit, which marks the input as consumed;
     * empty input produces no new output.
     */
    private fun noopProcess(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        if (remaining != 0) {
            replaceOutputBuffer(remaining).put(inputBuffer).flip()
        }
    }

    override fun configure(sampleRateHz: Int, channelCount: Int, encoding: Int): Boolean {
        if (released) throw IllegalStateException("This VoiceBoostAudioProcessor has already been released. You must construct a new one")

        compressor.apply {
            setCompSampleRate(compressor.nativeHandle, sampleRateHz.toDouble())
            setCompRatio(compressor.nativeHandle, 0.2)
            setCompThresh(compressor.nativeHandle, -30.0)
            initCompRuntime(compressor.nativeHandle)
        }
        compressorRms.apply {
            setCompRmsSampleRate(compressorRms.nativeHandle, sampleRateHz.toDouble())
            setCompRmsRatio(compressorRms.nativeHandle, 0.3333333333333333)
            setCompRmsThresh(compressorRms.nativeHandle, -20.0)
            setCompRmsWindow(compressorRms.nativeHandle, 350.0)
            initCompRmsRuntime(compressorRms.nativeHandle)
        }
        limiter.apply {
            setLimiterSampleRate(limiter.nativeHandle, sampleRateHz.toDouble())
            setLimiterThresh(limiter.nativeHandle, -0.4)
            setLimiterAttack(limiter.nativeHandle, 1.0)
            setLimiterRelease(limiter.nativeHandle, 10.0)
            initLimiterRuntime(limiter.nativeHandle)
        }
        super.channelCount = channelCount
        boundToPlayer = true

        return super.setInputFormat(sampleRateHz, channelCount, encoding)
    }

    fun release() {
        compressor.destroyComp(compressor.nativeHandle)
        compressorRms.destroyCompRms(compressorRms.nativeHandle)
        limiter.destroyLimiter(limiter.nativeHandle)
        released = true
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        if (!enabled) {
            noopProcess(inputBuffer)
            return
        }

        var compMax = 1.0
        var limiterMax = 1.0
        val cIn = 8.0
        val limTarget = 12.0
        val cMakeup = -1.0

        var position = inputBuffer.position()
        val limit = inputBuffer.limit()
        // Only whole frames are processed. For stereo input of 4098 bytes this gives 4098 / 4 =
        // 1024 frames and a 4096-byte output.
        val frameCount = (limit - position) / (2 * super.channelCount)
        val outputSize = frameCount * super.channelCount * 2

        val outputBuffer = replaceOutputBuffer(outputSize)

        val buffer = ShortArray(2)
        val sample = DoubleArray(2)

        // For mono input both slots read the same sample
        val secondChannel = if (super.channelCount == 1) 0 else 1

        while (position + 2 * super.channelCount <= limit) {
            buffer[0] = inputBuffer.getShort(position)
            // For mono this reads the same offset again, so both slots hold one sample and only
            // slot 0 is written back.
            buffer[1] = inputBuffer.getShort(position + secondChannel * 2)

            sample[0] = buffer[0] / 32767.0
            sample[1] = buffer[1] / 32767.0

            sample[0] *= cIn
            sample[1] *= cIn

            val compGain = compressor.processComp(compressor.nativeHandle, sample)
            sample[0] *= limTarget
            sample[1] *= limTarget

            // The same sample array goes to both native calls, so any in-place change made by the
            // compressor reaches the limiter after the extra gain.
            val limiterGain = limiter.processLimiter(limiter.nativeHandle, sample)

            sample[0] *= cMakeup
            sample[1] *= cMakeup

            // Clamping before conversion keeps values inside short range: 0.99 * 32767 truncates
            // to 32439, so toShort never wraps.
            if (sample[0] > 0.99) sample[0] = 0.99
            else if (sample[0] < -0.99) sample[0] = -0.99
            if (sample[1] > 0.99) sample[1] = 0.99
            else if (sample[1] < -0.99) sample[1] = -0.99

            if (compGain < compMax) compMax = compGain
            if (limiterGain < limiterMax) limiterMax = limiterGain

            outputBuffer.putShort((sample[0] * 32767.0).toInt().toShort())
            // Mono writes one short per frame, which matches outputSize.
            if (secondChannel > 0) {
                outputBuffer.putShort((sample[1] * 32767.0).toInt().toShort())
            }


            position += super.channelCount * 2
        }

        // Any partial trailing frame, such as the 2 leftover bytes in the 4098-byte case, is
        // marked consumed and dropped.
        inputBuffer.position(limit)
        outputBuffer.flip()
    }
}
