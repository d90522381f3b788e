package fm.backtracks.analytics.android.log

import android.util.Log

/**
 * The SDK's log, written through android.util.Log. Debug lines are written only while debug is on,
 * which the configuration sets when the SDK starts.
 */
class Logger private constructor() {

    /**
     * Set from the configuration at each start. info and error ignore it.
     */
    var debug = false

    fun debug(message: String, extra: Any? = null) {
        if (!debug) return
        // A Throwable is passed to Log.d as such, so its stack trace is kept. Any other extra is
        // appended as text.
        if (extra is Throwable) {
            Log.d(TAG, message, extra)
        } else {
            Log.d(TAG, if (extra == null) message else "$message $extra")
        }
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun error(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
    }

    companion object {
        private const val TAG = "BacktracksAnalytics"
        /**
         * One logger for the whole process.
         */
        private val instance = Logger()

        @JvmStatic
        fun getInstance() = instance
    }
}
