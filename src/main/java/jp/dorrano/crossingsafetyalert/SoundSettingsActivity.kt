package jp.dorrano.crossingsafetyalert

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Lets the user choose the alert sound through the system ringtone picker, limited to notification
 * sounds with the current choice preselected, or reset it to the default notification sound. A
 * picked URI comes back through onActivityResult and is saved in AlertSoundPreferences. After each
 * change, showCurrent reads the value back from the preferences, so the label always shows what is
 * stored rather than what was clicked.
 */
class SoundSettingsActivity : Activity() {
    /**
     * This is set in onCreate before the first showCurrent call, which reads it.
     */
    private lateinit var current: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "アラート音設定"
        current = TextView(this).apply { textSize = 18f }
        val pick = Button(this).apply {
            text = "アラート音を選ぶ"
            setOnClickListener {
                this@SoundSettingsActivity.startActivityForResult(
                    Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                        .putExtra(
                            RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                            AlertSoundPreferences.selectedUri(this@SoundSettingsActivity),
                        ),
                    REQUEST_PICK_SOUND,
                )
            }
        }
        val useDefault = Button(this).apply {
            text = "標準の通知音に戻す"
            setOnClickListener {
                AlertSoundPreferences.useDefault(this@SoundSettingsActivity)
                showCurrent()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 24 dp to pixels; at a density of 2.0 that gives 48 px.
            val padding = (24 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            addView(current)
            addView(pick)
            addView(useDefault)
        })
        showCurrent()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker, or its silent choice, leaves the stored sound as it is.
        @Suppress("DEPRECATION")
        val picked = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        // Only the result of the request made by the pick button, returned with RESULT_OK, is
        // stored.
        if (requestCode != REQUEST_PICK_SOUND || resultCode != RESULT_OK || picked == null) return
        AlertSoundPreferences.save(this, picked)
        showCurrent()
    }

    private fun showCurrent() {
        current.text = "現在のアラート音：" + AlertSoundPreferences.selectedUri(this)
    }

    private companion object {
        /**
         * onActivityResult matches results against this code.
         */
        const val REQUEST_PICK_SOUND = 1002
    }
}
