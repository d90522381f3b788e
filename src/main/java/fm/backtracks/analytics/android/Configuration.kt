package fm.backtracks.analytics.android

import android.content.Context
import fm.backtracks.analytics.android.tracker.Tracker
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's settings for the SDK: who it is, where events are sent (baseUrl; none sends nothing),
 * whether debug lines are logged, and its trackers.
 */
class Configuration(
    val appName: String,
    val appId: String,
    val baseUrl: String?,
    val debug: Boolean,
    val trackers: List<Tracker> = emptyList()
) {
    companion object {
        /**
         * Reads the app's asset fileName, a JSON object of the fields above; a tracker's optional
         * keys take Tracker's defaults. Throws when the file is missing or malformed.
         */
        @JvmStatic
        fun createFromFile(context: Context, fileName: String): Configuration {
            // appName, appId, and each tracker's id and writeKey are required; the other keys are
            // optional.
            val json = JSONObject(context.assets.open(fileName).bufferedReader().use { it.readText() })
            val trackers = json.optJSONArray("trackers") ?: JSONArray()
            return Configuration(
                json.getString("appName"),
                json.getString("appId"),
                if (json.isNull("baseUrl")) null else json.getString("baseUrl"),
                json.optBoolean("debug", false),
                (0 until trackers.length()).map { trackerFrom(trackers.getJSONObject(it)) }
            )
        }

        private fun trackerFrom(json: JSONObject) = Tracker(
            id = json.getString("id"),
            uploadPath = if (json.isNull("uploadPath")) null else json.getString("uploadPath"),
            writeKey = json.getString("writeKey"),
            opaIdentifier = if (json.isNull("opaIdentifier")) null else json.getString("opaIdentifier"),
            dataCollectionEnabled = json.optBoolean("dataCollectionEnabled", true),
            includeCustomDataFromBinding = json.optBoolean("includeCustomDataFromBinding", true),
            enableGZip = json.optBoolean("enableGZip", true),
            requestHeaders = json.optJSONObject("requestHeaders")?.let { headers ->
                headers.keys().asSequence().associateWith { headers.getString(it) }
            } ?: emptyMap(),
            includedPropertyKeyMap = json.optJSONObject("includedPropertyKeyMap")?.toKeyMap(),
            excludedPropertyKeyMap = json.optJSONObject("excludedPropertyKeyMap")?.toKeyMap()
        )

        /**
         * Nested objects become nested key maps. A JSON null becomes null, which keeps or drops
         * the whole key in the map filters.
         */
        private fun JSONObject.toKeyMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
            when (val value = opt(key)) {
                is JSONObject -> value.toKeyMap()
                // JSONObject.NULL is a marker object, not null, so it is mapped here.
                JSONObject.NULL -> null
                else -> value
            }
        }
    }
}
