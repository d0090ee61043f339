/*
 * Opens アラート音設定 from MainActivity and checks the round trip through the ringtone picker. pick
 * clicks the pick button, verifies that the picker intent preselects the stored sound, and
 * delivers a canned result back to the activity. The tests then read AlertSoundPreferences, the
 * label, and the sound that starts playing.
 */
package jp.dorrano.crossingsafetyalert

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SoundSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the URI the picker result hands back in the tests.
     */
    private val chosen = Uri.parse("content://media/internal/audio/media/7")

    private fun openSettings(): SoundSettingsActivity {
        val main = Robolectric.setupActivity(MainActivity::class.java)
        main.click("アラート音設定")
        // The settings screen is built from the intent MainActivity actually sent, so the button's
        // target is exercised too.
        return Robolectric.buildActivity(SoundSettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun pick(settings: Activity, resultCode: Int, result: Intent?) {
        settings.click("アラート音を選ぶ")
        // Peeking leaves the intent in the queue, and it is reused as the key for receiveResult.
        val picker = shadowOf(settings).peekNextStartedActivityForResult().intent
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.action)
        @Suppress("DEPRECATION")
        assertEquals(AlertSoundPreferences.selectedUri(app), picker.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI))
        shadowOf(settings).receiveResult(picker, resultCode, result)
        // Idling runs any work the result handling posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun `a sound picked from アラート音設定 is saved, shown, and played at the next alert`() {
        val settings = openSettings()
        // Players must be recorded before AlertSoundPlayer creates one.
        val sounds = startedSounds(app)
        pick(settings, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen))

        assertEquals(chosen, AlertSoundPreferences.selectedUri(app))
        // The label shows the stored URI, so the chosen one must appear on screen.
        assertEquals(1, settings.viewsWithText(chosen.toString()).size)
        AlertSoundPlayer().play(app)
        assertEquals(listOf(app.dataSource(chosen)), sounds())
    }

    @Test
    fun `the default button puts the default notification sound back`() {
        AlertSoundPreferences.save(app, chosen)
        val settings = openSettings()
        settings.click("標準の通知音に戻す")

        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, AlertSoundPreferences.selectedUri(app))
        assertEquals(1, settings.viewsWithText(Settings.System.DEFAULT_NOTIFICATION_URI.toString()).size)
    }

    @Test
    fun `a cancelled picker keeps the stored sound`() {
        AlertSoundPreferences.save(app, chosen)
        // A cancelled picker returns no data, which onActivityResult must ignore.
        pick(openSettings(), Activity.RESULT_CANCELED, null)

        assertEquals(chosen, AlertSoundPreferences.selectedUri(app))
    }
}
