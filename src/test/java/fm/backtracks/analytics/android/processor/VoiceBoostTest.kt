/*
 * Tests the voice boost and smart speed switches on a binding's data collector for ExoPlayer, the
 * platform MediaPlayer and media2's MediaPlayer. For ExoPlayer, the boost runs through a
 * VoiceBoostAudioProcessor passed to bind. The test feeds that processor synthetic tones from tone
 * and measures the output with peak. For the two MediaPlayers, the boost is checked through the
 * LoudnessEnhancer that Robolectric's ShadowAudioEffect records, whether voice boost is set before
 * or after the player is ready. The test also expects errors when no processor is bound, when one
 * is added during playback, or after release.
 */
package fm.backtracks.analytics.android.processor

import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import androidx.media2.common.SessionPlayer
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import fm.backtracks.analytics.android.play
import fm.backtracks.analytics.android.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class VoiceBoostTest {

    /** A 440 Hz tone of 16-bit PCM at 44.1 kHz, the same in every channel, then extraBytes of a partial frame. */
    private fun tone(channels: Int, amplitude: Double, frames: Int, extraBytes: Int = 0): ByteBuffer {
        // Two bytes per sample for each channel, plus the partial-frame bytes: 4410 stereo frames
        // with one extra byte take 17,641 bytes.
        val pcm = ByteBuffer.allocateDirect(frames * channels * 2 + extraBytes).order(ByteOrder.nativeOrder())
        for (i in 0 until frames) {
            // The samples follow a sine scaled to full 16-bit scale. For amplitude 0.01 the peak
            // is at most 327, from 0.01 × 32767 truncated.
            val sample = (amplitude * Short.MAX_VALUE * sin(2 * PI * 440 * i / 44100)).toInt().toShort()
            repeat(channels) { pcm.putShort(sample) }
        }
        repeat(extraBytes) { pcm.put(0) }
        // flip() readies the buffer for reading from its start. The cast is needed where flip is
        // declared to return Buffer.
        return pcm.flip() as ByteBuffer
    }

    /**
     * Reads shorts in the buffer's own byte order until none remain, so measuring consumes the
     * buffer and each buffer can be measured once.
     */
    private fun ByteBuffer.peak() = generateSequence { if (hasRemaining()) abs(short.toInt()) else null }.max()

    @Test
    fun voiceBoostLiftsQuietSpeechKeepsLoudBelowFullScaleAndOffCopies() {
        // Each channel count gets a new app, processor and binding, so nothing carries over
        // between the stereo and mono runs.
        for (channels in listOf(2, 1)) {
            val analytics = startApp()
            val processor = VoiceBoostAudioProcessor()
            val binding = analytics.bind(SimpleExoPlayer(), false, null, processor)
            // As the player's audio sink does
            processor.configure(44100, channels, C.ENCODING_PCM_16BIT)
            binding.dataCollector.voiceBoostEnabled = true

            val quiet = tone(channels, 0.01, 4410, extraBytes = 1)
            processor.queueInput(quiet)
            assertFalse(quiet.hasRemaining())
            val boosted = processor.output
            // The trailing odd byte is consumed but not output. For stereo, 4410 frames give 4410
            // × 2 × 2 = 17,640 bytes.
            assertEquals(4410 * channels * 2, boosted.remaining())
            // The boosted peak must exceed four times the input's full-scale fraction, about 1,311
            // against an input peak of about 327.
            assertTrue(boosted.peak() > 4 * 0.01 * Short.MAX_VALUE)

            processor.queueInput(tone(channels, 0.9, 4410))
            // A 0.9 tone peaks near 29,490. After boosting, it must stay below 32,767, the
            // full-scale value.
            assertTrue(processor.output.peak() < Short.MAX_VALUE)

            binding.dataCollector.voiceBoostEnabled = false
            val speech = tone(channels, 0.5, 100)
            // The processor gets a duplicate, so speech keeps its own position. ByteBuffer
            // equality compares the remaining bytes, so with the boost off the output must match
            // the input byte for byte.
            processor.queueInput(speech.duplicate())
            assertEquals(speech, processor.output)
        }
    }

    @Test
    fun voiceBoostNeedsItsProcessorBoundAndUnreleased() {
        val withoutProcessor = startApp().bind(SimpleExoPlayer())
        // With no processor passed to bind, enabling voice boost is expected to throw
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { withoutProcessor.dataCollector.voiceBoostEnabled = true }

        // Playing, a processor the player was not built with is refused
        val playing = SimpleExoPlayer().apply { setPlaybackState(Player.STATE_READY) }
        val processor = VoiceBoostAudioProcessor()
        val binding = startApp().bind(playing, false, null, processor)
        playing.playWhenReady = true
        assertThrows(IllegalStateException::class.java) { binding.dataCollector.voiceBoostEnabled = true }

        binding.release()
        // After release, the processor is expected to refuse configuration.
        assertThrows(IllegalStateException::class.java) { processor.configure(44100, 2, C.ENCODING_PCM_16BIT) }
    }

    @Test
    fun smartSpeedSkipsSilence() {
        val player = SimpleExoPlayer()
        startApp().bind(player).dataCollector.smartSpeedEnabled = true
        assertTrue(player.playbackParameters.skipSilence)
    }

    @Test
    fun loudnessEnhancerFollowsVoiceBoostOnAPreparedMediaPlayer() {
        // Registers a 60,000 ms source with no preparation delay, so prepare() completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("talk.mp3"), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val player = MediaPlayer().apply { setDataSource("talk.mp3") }
        val binding = startApp().bind(player)
        player.prepare()
        play(0)
        // Voice boost is enabled after the player is prepared. The expected effect is a
        // LoudnessEnhancer on the player's own audio session, enabled, with a target gain of 1000.
        binding.dataCollector.voiceBoostEnabled = true

        val enhancer = ShadowAudioEffect.getAudioEffects().single() as LoudnessEnhancer
        assertEquals(player.audioSessionId, Shadow.extract<ShadowAudioEffect>(enhancer).audioSession)
        assertEquals(1000f, enhancer.targetGain, 0f)
        assertTrue(enhancer.enabled)

        binding.release()
        // Release is expected to leave no audio effect registered.
        assertTrue(ShadowAudioEffect.getAudioEffects().isEmpty())
    }

    @Test
    fun voiceBoostEnabledBeforeTheMediaPlayersAreReadyIsAppliedOnceTheyAre() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("talk.mp3"), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val player = MediaPlayer().apply { setDataSource("talk.mp3") }
        // Voice boost is enabled while the player is still unprepared. The enhancer is expected to
        // appear only once the player becomes ready.
        startApp().bind(player).dataCollector.voiceBoostEnabled = true
        player.prepare()
        play(0)
        val media2 = androidx.media2.player.MediaPlayer(RuntimeEnvironment.getApplication())
        startApp().bind(media2).dataCollector.voiceBoostEnabled = true
        media2.prepare().get()
        // For media2, a playable buffering state follows prepare before the enhancer check.
        media2.setBufferingState(SessionPlayer.BUFFERING_STATE_BUFFERING_AND_PLAYABLE, 10_000).get()

        val enhancers = ShadowAudioEffect.getAudioEffects().map { it as LoudnessEnhancer }
        // Effects are expected in the order the players became ready: the platform player's
        // session first, then media2's.
        assertEquals(
            listOf(player.audioSessionId, media2.audioSessionId),
            enhancers.map { Shadow.extract<ShadowAudioEffect>(it).audioSession }
        )
        assertTrue(enhancers.all { it.enabled && it.targetGain == 1000f })
    }
}
