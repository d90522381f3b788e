package fm.backtracks.analytics.example

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import fm.backtracks.analytics.android.BacktracksAnalytics
import fm.backtracks.analytics.android.processor.VoiceBoostAudioProcessor
import fm.backtracks.analytics.receiver.CollectionReceiver
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * An app that ships the SDK, run under Robolectric: the app's BTSDKConfig.json asset names the
 * collection server, which the stub receiver stands in for. It plays an ExoPlayer with voice boost,
 * pauses, seeks and plays on, then prints what the receiver got.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    @Test
    fun run() {
        // What Android does at process start: create each provider of the manifest, with the app as
        // its context; the SDK's InitProvider starts the SDK
        val app = RuntimeEnvironment.getApplication()
        // providers is null when the manifest declares none; then nothing starts the SDK and
        // getInstance below throws.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            (Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(app, it)
        }
        val analytics = BacktracksAnalytics.getInstance()
        // The receiver listens on the port of baseUrl, so the SDK's uploads reach it.
        val baseUrl = Uri.parse(analytics.configuration.baseUrl ?: error("BTSDKConfig.json names no baseUrl"))

        CollectionReceiver(baseUrl.port).use { receiver ->
            val voiceBoost = VoiceBoostAudioProcessor()
            val player = SimpleExoPlayer()
            val binding = analytics.bind(player, false, null, voiceBoost)
            // The player's audio sink configures its processors for the media's PCM
            voiceBoost.configure(44100, 2, C.ENCODING_PCM_16BIT)
            binding.dataCollector.voiceBoostEnabled = true

            // Times are in milliseconds: a ten-minute medium, and a seek to its middle.
            player.setDuration(600_000)
            player.setPlaybackState(Player.STATE_READY)
            player.setPlayWhenReady(true)
            // idleFor moves the looper's clock on 40 seconds, so the one-second progress updates
            // run in that time.
            play(Duration.ofSeconds(40))
            player.setPlayWhenReady(false)
            player.seekTo(300_000)
            player.setPlayWhenReady(true)
            play(Duration.ofSeconds(40))
            // Release comes before reading, so the events it causes are sent before the receiver
            // is drained.
            binding.release()

            // The first wait is longer because uploads run on the SDK's own thread. Reading ends
            // after 2 seconds with nothing new.
            var request = receiver.next(5_000)
            while (request != null) {
                println(request)
                request = receiver.next(2_000)
            }
        }
    }

    private fun play(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)
}
