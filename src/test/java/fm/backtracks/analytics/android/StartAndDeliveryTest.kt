/*
 * Checks starting the SDK and delivering its events against the shared stub receiver. Every test
 * starts the app again through startApp and then reads the HTTP requests that arrive. The config
 * gives two trackers, gzip and plain, whose paths, headers, encodings and filters the assertions
 * compare. The other tests call prepareEvent, addTracker and upload directly.
 */
package fm.backtracks.analytics.android

import android.util.Base64
import fm.backtracks.analytics.android.data.Event
import fm.backtracks.analytics.android.tracker.Tracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAndDeliveryTest {

    @Before
    fun quietReceiver() {
        // The receiver is shared by all tests, so requests left over from an earlier test are
        // cleared here before this test looks at its own.
        receiver.drain(300)
    }

    @Test
    fun startInstallsANewSdkWithTheAppsConfiguration() {
        val first = startApp()
        val analytics = startApp()
        // Each start installs a new instance instead of reusing the old one.
        assertNotSame(first, analytics)
        assertEquals("TestApp", analytics.configuration.appName)
        // The trackers keep the order in which the config file lists them.
        assertEquals(listOf("gzip", "plain"), analytics.configuration.trackers.map { it.id })
        assertEquals("/plain", analytics.configuration.trackers[1].uploadPath)
    }

    @Test
    fun eachTrackerGetsTheEventFilteredWithItsHeadersAuthAndEncoding() {
        startApp().track("custom.event", mapOf("title" to "Episode", "volume" to 0.5), mapOf("campaign" to "spring"))
        // Keyed by path, because each tracker posts to its own path exactly once.
        val byPath = receiver.drain().associateBy { it.path }
        assertEquals(setOf("/gz", "/plain"), byPath.keys)

        // Include map wins over the exclude map; a nested key map filters the nested map
        val gzip = byPath.getValue("/gz")
        assertEquals("gzip", gzip.header("Content-Encoding"))
        assertEquals("Basic " + base64("gzip-key:"), gzip.header("Authorization"))
        // The event has no time key, so its include map must also apply at the top level.
        assertEquals(setOf("name", "props", "customAnalyticsData"), gzip.event.keys().asSequence().toSet())
        assertEquals(setOf("title", "appId"), gzip.event.getJSONObject("props").keys().asSequence().toSet())
        assertEquals("spring", gzip.event.getJSONObject("customAnalyticsData").getString("campaign"))

        // Exclude map drops whole keys and nested keys; custom data is left out when not wanted
        val plain = byPath.getValue("/plain")
        assertNull(plain.header("Content-Encoding"))
        assertEquals("tests", plain.header("X-Client"))
        assertEquals("Basic " + base64("plain-key:"), plain.header("Authorization"))
        assertEquals(setOf("name", "props"), plain.event.keys().asSequence().toSet())
        assertEquals(setOf("title", "appName", "appId"), plain.event.getJSONObject("props").keys().asSequence().toSet())
        assertEquals("custom.event", plain.event.getString("name"))
    }

    @Test
    fun trackerDropsEventsWhenCollectionIsOffOrTheEventIsExcluded() {
        // The positional arguments are the id, the upload path and the write key.
        val tracker = Tracker(
            "rules", "events", "key",
            requestHeaders = emptyMap(),
            includedPropertyKeyMap = null,
            eventExclusionStrategy = object : Tracker.EventExclusionStrategy {
                override fun shouldExclude(eventName: String, data: Map<String, Any?>) = eventName == "media.seeked"
            }
        )
        val event = mapOf("name" to "media.play", "props" to mapOf("volume" to 1))
        // With no include map and no matching exclusion rule, the event comes back unchanged.
        assertEquals(event, tracker.prepareEvent(event))
        assertNull(tracker.prepareEvent(event + ("name" to "media.seeked")))
        tracker.dataCollectionEnabled = false
        // Once collection is turned off, every event is dropped, including ones the exclusion rule
        // would let through.
        assertNull(tracker.prepareEvent(event))
    }

    @Test
    fun addTrackerReplacesAnEqualTrackerAndABlankWriteKeyFails() {
        val analytics = startApp()
        // Uses the id of the configured gzip tracker, so it replaces that tracker: there are still
        // two requests, but the new key is used.
        analytics.addTracker(Tracker("gzip", "gz", "new-key", "opa-1", enableGZip = false, requestHeaders = emptyMap(), includedPropertyKeyMap = null))
        analytics.track("custom.event", emptyMap(), null)
        val requests = receiver.drain()
        assertEquals(listOf("/gz", "/plain"), requests.map { it.path }.sorted())
        assertEquals("Basic " + base64("new-key:"), requests.first { it.path == "/gz" }.header("Authorization"))

        assertThrows(IllegalStateException::class.java) {
            // A write key of only whitespace fails when the Tracker is built.
            Tracker("blank", null, " ", requestHeaders = emptyMap(), includedPropertyKeyMap = null)
        }
    }

    @Test
    fun anEventIsUploadedOnlyWhenTheServerTakesIt() {
        val analytics = startApp()
        val taken = Event("1", "", "{}", trackerId = "t", writeKey = "k", uploadUrl = "http://127.0.0.1:${receiver.port}/x", stored = false)
        // Called directly rather than through track, so it runs on the test thread and uploaded
        // can be checked right away.
        analytics.upload(taken)
        assertTrue(taken.uploaded)

        val refused = taken.copy(uploadUrl = "http://127.0.0.1:1/x", uploaded = false)
        // The connection to port 1 fails, and upload catches the IOException, so uploaded stays
        // false.
        analytics.upload(refused)
        assertFalse(refused.uploaded)
    }

    /**
     * Encodes the same way upload does, so the Authorization headers can be compared exactly.
     */
    private fun base64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)
}
