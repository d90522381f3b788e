@file:JvmName("PlayerDataCollectorKt")

package fm.backtracks.analytics.android.tracker.binding

/**
 * Fixed gain value shared within this module only.
 */
internal const val LOUDNESS_ENHANCER_GAIN = 1000
