package fm.backtracks.analytics.android

import android.content.ContentProvider
import android.content.pm.PackageManager
import fm.backtracks.analytics.receiver.CollectionReceiver
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/**
 * What Android does at process start: each provider of the manifest is created with the app as its
 * context. Returns the SDK that InitProvider installed.
 */
fun startApp(): BacktracksAnalytics {
    val app = RuntimeEnvironment.getApplication()
    // Each run makes new providers, so InitProvider installs a new SDK every time.
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
        (Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(app, it)
    }
    // Throws if no provider installed an SDK.
    return BacktracksAnalytics.getInstance()
}

// The stub collection server at the port of src/test/assets/BTSDKConfig.json, one for all tests
val receiver by lazy { CollectionReceiver(18431) }

/** What the receiver gets until nothing more arrives for quietMs. */
fun CollectionReceiver.drain(quietMs: Long = 1500): List<CollectionReceiver.Request> =
    generateSequence { next(quietMs) }.toList()

/**
 * Parses the body anew on each read.
 */
val CollectionReceiver.Request.event get() = JSONObject(json)

/** An Analytics that keeps what is tracked, in order. */
class Recorder : Analytics {
    // Reads see a snapshot, even while track adds events from another thread.
    val events = java.util.concurrent.CopyOnWriteArrayList<Pair<String, Map<String, Any>>>()
    val names get() = events.map { it.first }

    override fun track(eventName: String, properties: Map<String, Any>, customAnalyticsData: Map<String, Any>?) {
        // customAnalyticsData is not kept.
        events += eventName to properties
    }
}

/** Lets the main looper, and the clock with it, run on. */
fun play(seconds: Long) = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds))
