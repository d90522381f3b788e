package fm.backtracks.analytics.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Runs in an app without BTSDKConfig.json, and again in one with a malformed file (see pom.xml).
 */
@RunWith(RobolectricTestRunner::class)
class FallbackConfigTest {

    @Test
    fun startFallsBackToTheDemoConfiguration() {
        // With no usable file, start still succeeds: the demo name, the package as id, and no
        // baseUrl, so nothing is sent.
        val configuration = startApp().configuration
        assertEquals("Demo", configuration.appName)
        assertEquals(RuntimeEnvironment.getApplication().packageName, configuration.appId)
        assertNull(configuration.baseUrl)
        assertTrue(configuration.trackers.isEmpty())
    }
}
