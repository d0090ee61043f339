/*
 * Keeps the alert sound URI in private shared preferences. selectedUri falls back to the system
 * default notification sound and stores it, while save and useDefault overwrite the stored value.
 */
package jp.dorrano.crossingsafetyalert

import android.content.Context
import android.net.Uri
import android.provider.Settings

object AlertSoundPreferences {
    private const val PREFERENCES = "alert_sound"
    const val KEY_ALERT_SOUND_URI = "alert_sound_uri"

    fun selectedUri(context: Context): Uri {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val fallback = Settings.System.DEFAULT_NOTIFICATION_URI.toString()
        // On the first read the default URI is written back, so later reads find a stored value;
        // apply writes it asynchronously.
        val uri = preferences.getString(KEY_ALERT_SOUND_URI, null) ?: fallback.also {
            preferences.edit().putString(KEY_ALERT_SOUND_URI, it).apply()
        }
        return Uri.parse(uri)
    }

    fun save(context: Context, uri: Uri) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ALERT_SOUND_URI, uri.toString())
            .apply()
    }

    fun useDefault(context: Context) {
        save(context, Settings.System.DEFAULT_NOTIFICATION_URI)
    }
}
