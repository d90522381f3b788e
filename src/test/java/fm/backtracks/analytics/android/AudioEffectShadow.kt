package fm.backtracks.analytics.android

import android.media.audiofx.AudioEffect
import android.os.Parcel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioEffect

/**
 * Robolectric's ShadowAudioEffect with SDK 35's form of native_setup, so that the audio effects an
 * app creates (a LoudnessEnhancer) are kept and can be read back. Named in robolectric.properties.
 */
@Implements(AudioEffect::class)
class AudioEffectShadow : ShadowAudioEffect() {
    /**
     * Forwards to the shadow's older native_setup and ignores the device and attribution
     * arguments, so the effect is still recorded.
     */
    @Suppress("FunctionName", "UNUSED_PARAMETER")
    @Implementation
    fun native_setup(
        audioEffect: Any, type: String, uuid: String, priority: Int, audioSession: Int, deviceType: Int,
        deviceAddress: String?, id: IntArray, desc: Array<Any?>, attributionSource: Parcel?, probe: Boolean
    ): Int = native_setup(audioEffect, type, uuid, priority, audioSession, id, desc, null)
}
