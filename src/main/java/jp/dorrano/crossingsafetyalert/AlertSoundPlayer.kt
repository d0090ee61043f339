/*
 * Plays the user's chosen alert sound as a notification-event ringtone, holding one Ringtone at a
 * time that is stopped before each new play and on release.
 */
package jp.dorrano.crossingsafetyalert

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager

class AlertSoundPlayer {
    private var ringtone: Ringtone? = null

    fun play(context: Context) {
        ringtone?.stop()
        // getRingtone can return null, so the later steps are null-safe and ringtone may end up
        // null.
        val nextRingtone = RingtoneManager.getRingtone(context, AlertSoundPreferences.selectedUri(context))
        nextRingtone?.audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        nextRingtone?.play()
        ringtone = nextRingtone
    }

    fun release() {
        ringtone?.stop()
        ringtone = null
    }
}
