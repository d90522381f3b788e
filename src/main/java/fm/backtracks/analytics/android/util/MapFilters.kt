package fm.backtracks.analytics.android.util

/**
 * Keeps only the keys named in keyMap. A key whose keyMap value is a Map keeps, of its own map value,
 * only what that nested key map names; any other keyMap value (or null) keeps the whole key.
 */
fun Map<String, Any>.includeOnly(keyMap: Map<String, Any?>): Map<String, Any> =
    keyMap.keys.filter { containsKey(it) }.associateWith { key ->
        val value = getValue(key)
        val nestedKeys = keyMap[key]
        // Nesting applies only when both sides are maps; otherwise the value is kept whole.
        // Example: {"props": {"title": null}} keeps props with only title.
        if (nestedKeys is Map<*, *> && value is Map<*, *>) value.asEventMap().includeOnly(nestedKeys.asKeyMap()) else value
    }

/**
 * Drops the keys named in keyMap. A key whose keyMap value is a Map drops, of its own map value,
 * only what that nested key map names; any other keyMap value (or null) drops the whole key.
 */
fun Map<String, Any>.exclude(keyMap: Map<String, Any?>): Map<String, Any> =
    mapNotNull { (key, value) ->
        val nestedKeys = keyMap[key]
        when {
            // Keys that keyMap does not name pass through unchanged.
            !keyMap.containsKey(key) -> key to value
            nestedKeys is Map<*, *> && value is Map<*, *> -> key to value.asEventMap().exclude(nestedKeys.asKeyMap())
            else -> null
        }
    }.toMap()

@Suppress("UNCHECKED_CAST")
private fun Map<*, *>.asEventMap() = this as Map<String, Any>

@Suppress("UNCHECKED_CAST")
private fun Map<*, *>.asKeyMap() = this as Map<String, Any?>
