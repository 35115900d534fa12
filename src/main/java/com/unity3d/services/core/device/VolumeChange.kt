/*
 * Reports the music-stream volume whenever anything under the system settings URI changes, by
 * reading the volume inside a content observer's callback.
 */
package com.unity3d.services.core.device

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.provider.Settings

class VolumeChange(private val context: Context) {
    /** Calls [listener] with the music volume on each settings change. */
    fun registerListener(listener: (Int) -> Unit) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Passing true also matches descendant URIs, and each call adds another observer that is
        // never removed here.
        context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, object : ContentObserver(null) {
            // The change event itself carries no volume, so the current music volume is read at
            // the time of each change.
            override fun onChange(selfChange: Boolean) = listener(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
        })
    }
}
