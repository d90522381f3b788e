/*
 * Tests that a binding tracks each supported player, ExoPlayer, the platform MediaPlayer and
 * media2's MediaPlayer, from bind to release. The tests drive the player by hand and call play(n)
 * to advance n seconds between steps. They then check the media.* event names in order with
 * media.progress filtered out, plus progress counts and props worked out from the seconds played.
 * Some tests read requests from the shared receiver, keeping the /plain path for names and /gz for
 * props. Others build a MediaPlayerBindingInternal on a Recorder and read its names and events
 * directly. quietReceiver empties the receiver before each test.
 */
package fm.backtracks.analytics.android.tracker.binding

import android.media.MediaPlayer
import androidx.media2.common.SessionPlayer
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import fm.backtracks.analytics.android.Recorder
import fm.backtracks.analytics.android.data.metadata.media.MediaData
import fm.backtracks.analytics.android.drain
import fm.backtracks.analytics.android.event
import fm.backtracks.analytics.android.play
import fm.backtracks.analytics.android.receiver
import fm.backtracks.analytics.android.startApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlayerBindingTest {

    @Before
    fun quietReceiver() {
        receiver.drain(300)
    }

    /** The names of the events the receiver got, as one tracker saw them. */
    private fun receivedNames() = receiver.drain().filter { it.path == "/plain" }.map { it.event.getString("name") }

    private fun readyPlayer(durationMs: Long) = SimpleExoPlayer().apply {
        setDuration(durationMs)
        setPlaybackState(Player.STATE_READY)
    }

    @Test
    fun exoPlayerIsTrackedFromBindToRelease() {
        val player = readyPlayer(200_000)
        val binding = startApp().bind(player)
        // Media data and custom analytics data are set before playback, and both are expected in
        // the props of the /gz media.play.
        binding.mediaData = MediaData("Artist", "Title", null, null, null)
        binding.customAnalyticsData = mapOf("show" to "weekly")
        player.playWhenReady = true
        play(10)
        player.playWhenReady = false
        player.seekTo(98_000)
        player.playWhenReady = true
        play(102)
        player.setPlaybackState(Player.STATE_ENDED)
        binding.release()

        val requests = receiver.drain()
        val names = requests.filter { it.path == "/plain" }.map { it.event.getString("name") }
        // The 11 expected below come from 10 s + 102 s = 112 s, which is 56 % of 200 s. That
        // passes the 5 % marks up to 55 %, which makes eleven. The range skipped by the seek from
        // 10 s to 98 s is not counted.
        assertEquals(
            listOf(
                "media.init", "media.play", "media.playing", "media.pause", "media.seeked", "media.ready",
                "media.play", "media.playing", "media.stream", "media.ended", "media.release"
            ),
            names.filter { it != "media.progress" }
        )
        // 112 s of 200 s played: one progress event for each 5 % reached
        assertEquals(11, names.count { it == "media.progress" })
        val play = requests.first { it.path == "/gz" && it.event.getString("name") == "media.play" }.event
        assertEquals("Title", play.getJSONObject("props").getString("title"))
        assertEquals("weekly", play.getJSONObject("customAnalyticsData").getString("show"))
    }

    @Test
    fun plainExoPlayerIsTrackedThroughItsListenersAndHasNoMediaPlayerHook() {
        val engine = SimpleExoPlayer().apply { setPlaybackState(Player.STATE_READY) }
        val recorder = Recorder()
        // The delegating object exposes engine only as an ExoPlayer, not as a SimpleExoPlayer.
        // Calls made on engine are still expected to show up as events.
        val binding = MediaPlayerBindingInternal(recorder, object : ExoPlayer by engine {})
        engine.playWhenReady = true
        engine.seekTo(5_000)

        assertEquals(listOf("media.init", "media.play", "media.playing", "media.seeked", "media.ready"), recorder.names.take(5))
        // Without AnalyticsListener's seek start the seek has no known start
        assertEquals(JSONObject.NULL, recorder.events.first { it.first == "media.seeked" }.second["from"])
        // No MediaPlayer hook exists for an ExoPlayer binding, and reading it throws
        // NotImplementedError.
        assertThrows(NotImplementedError::class.java) { binding.dataCollector.mediaPlayerHook }
        // Its media has no known duration
        assertEquals(C.TIME_UNSET, binding.dataCollector.duration)
    }

    @Test
    fun exoPlayerComparesWhatIsBufferedWithThePositionInSeconds() {
        val player = readyPlayer(600_000)
        val recorder = Recorder()
        MediaPlayerBindingInternal(recorder, player)
        player.playWhenReady = true
        play(30)
        fun loadEvents() = recorder.names.filter { it.startsWith("media.can") }

        // Loading starts with less buffered than the position, and stops less than a second past it
        player.setLoading(true, 10_000)
        player.setLoading(false, 30_400)
        assertEquals(emptyList<String>(), loadEvents())
        // Here loading starts 0.4 s past the 30 s position and ends 60 s past it, so media.canplay
        // and media.canplaythrough are both expected.
        player.setLoading(true, 30_400)
        player.setLoading(false, 90_000)
        assertEquals(listOf("media.canplay", "media.canplaythrough"), loadEvents())
    }

    @Test
    fun mediaPlayerPlayingAudioCountsFromPlayAndTheAppsListenersStillHearIt() {
        // Audio only: no MEDIA_INFO_VIDEO_RENDERING_START, so the app's onPlay() starts the count
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("episode.mp3"), ShadowMediaPlayer.MediaInfo(200_000, 0))
        val player = MediaPlayer().apply { setDataSource("episode.mp3") }
        val binding = startApp().bind(player)
        val heard = mutableListOf<String>()
        // The app's own listeners go through the hook rather than onto the player. Both are
        // expected to hear their events even though the binding watches the same player.
        val onPrepared = MediaPlayer.OnPreparedListener { heard += "prepared" }
        val onCompletion = MediaPlayer.OnCompletionListener { heard += "completed" }
        binding.dataCollector.mediaPlayerHook.setOnPreparedListener(onPrepared)
        binding.dataCollector.mediaPlayerHook.setOnCompletionListener(onCompletion)
        // The app reports play, pause and seek itself through this helper. Each helper call is
        // paired with the player call next to it, and onSeek comes before seekTo.
        val app = binding.dataCollector.playerDataOverrideHelper

        player.prepare()
        play(0)
        player.start()
        app.onPlay()
        play(70)
        player.pause()
        app.onPaused()
        app.onSeek()
        player.seekTo(100_000)
        play(1)
        player.start()
        app.onPlay()
        play(100)
        binding.release()

        assertEquals(listOf("prepared", "completed"), heard)
        val events = receiver.drain().filter { it.path == "/plain" }.map { it.event }
        val names = events.map { it.getString("name") }
        assertEquals(
            listOf(
                "media.init", "media.ready", "media.play", "media.stream", "media.pause", "media.seeked",
                "media.play", "media.ended", "media.release"
            ),
            names.filter { it != "media.progress" }
        )
        // Progress from the first 70 s must be reported before the seek.
        assertTrue(names.indexOf("media.progress") < names.indexOf("media.seeked"))
        // 70 s played before the pause, then 100 s from the seek to the end, counted to the last
        // one-second update before it, at 199 s
        fun totalAt(name: String) = events.first { it.getString("name") == name }.getJSONObject("props").getInt("totalProgress")
        assertEquals(70, totalAt("media.pause"))
        // 70 s before the pause plus 99 s from the 100 s seek to the 199 s update give 169.
        assertEquals(169, totalAt("media.ended"))
    }

    @Test
    fun media2PlayerIsTrackedThroughItsExecutor() {
        val player = androidx.media2.player.MediaPlayer(RuntimeEnvironment.getApplication()).apply { setDuration(200_000) }
        val binding = startApp().bind(player)
        val completed = mutableListOf<Boolean>()
        // The app's callback is registered through the hook and must still get onPlaybackCompleted
        // once.
        binding.dataCollector.mediaPlayer2Hook.setPlayerCallback(object : androidx.media2.player.MediaPlayer.PlayerCallback() {
            override fun onPlaybackCompleted(player: SessionPlayer) {
                completed += true
            }
        })

        // Each get() waits until the callbacks posted to the binding's executor have run, so each
        // event lands before the next step.
        player.prepare().get()
        player.setBufferingState(SessionPlayer.BUFFERING_STATE_BUFFERING_AND_PLAYABLE, 50_000).get()
        // A playable state at 50 s and then a complete one at 200 s are expected to give
        // media.canplay and media.loadeddata before play.
        player.setBufferingState(SessionPlayer.BUFFERING_STATE_COMPLETE, 200_000).get()
        player.play().get()
        play(70)
        // Playable again 0.5 s past the position, then 0.9 s past it: nothing more to play through
        player.setBufferingState(SessionPlayer.BUFFERING_STATE_BUFFERING_AND_PLAYABLE, 70_500).get()
        player.setBufferingState(SessionPlayer.BUFFERING_STATE_BUFFERING_AND_PLAYABLE, 70_900).get()
        player.pause().get()
        // As with the platform player, the app reports the seek before seekTo.
        binding.dataCollector.playerDataOverrideHelper.onSeek()
        player.seekTo(100_000).get()
        player.play().get()
        play(100)
        // complete() reports playback completion and then pauses the player. media.ended is
        // expected, followed by media.release.
        player.complete().get()
        binding.release()

        assertEquals(listOf(true), completed)
        assertEquals(
            listOf(
                "media.init", "media.ready", "media.canplay", "media.loadeddata", "media.play", "media.playing", "media.stream",
                "media.canplay", "media.pause", "media.seeked", "media.play", "media.playing", "media.ended", "media.release"
            ),
            receivedNames().filter { it != "media.progress" }
        )
    }

    @Test
    fun onlyPlayedRangesCountAcrossPauseAndSeek() {
        val player = readyPlayer(100_000)
        val recorder = Recorder()
        MediaPlayerBindingInternal(recorder, player)
        player.playWhenReady = true
        play(4)
        player.playWhenReady = false
        player.seekTo(50_000)
        player.playWhenReady = true
        play(1)

        // 4 s before the pause and 1 s after the seek reach the first 5 % of 100 s
        val progress = recorder.events.single { it.first == "media.progress" }.second
        assertEquals(5, progress["totalProgress"])
        // totalProgress counts seconds played, 4 + 1 = 5, which is 5 % of 100 s. currentTime is
        // the 50 s seek target plus the 1 s played after it. The 4 s to 50 s range skipped by the
        // seek is not counted.
        assertEquals(51L, progress["currentTime"])
    }
}
