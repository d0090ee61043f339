/*
 * Shared Robolectric helpers: finding views by their text, clicking the single button with a given
 * label, and recording which sound URIs start playing.
 */
package jp.dorrano.crossingsafetyalert

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The text views of the activity whose text contains [text]. */
fun Activity.viewsWithText(text: String): List<TextView> =
    ArrayList<View>().also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
        .filterIsInstance<TextView>()

/**
 * single() fails if no button or more than one button contains the label.
 */
fun Activity.click(label: String) = viewsWithText(label).filterIsInstance<Button>().single().performClick()

/** Gives the notification stream a volume, so that ringtones play, and returns the URIs that start playing. */
fun startedSounds(context: Context): () -> List<DataSource> {
    // Sets the notification stream volume to 5 so that ringtones on that stream are started.
    context.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
    val players = mutableListOf<ShadowMediaPlayer>()
    // Giving every data source default media info lets playback proceed for any URI.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
    ShadowMediaPlayer.setCreateListener { _, player -> players += player }
    // The returned function filters at the time it is called, so it should be called after the
    // alert has played.
    return { players.filter { it.state == ShadowMediaPlayer.State.STARTED }.map { it.dataSource } }
}

fun Context.dataSource(uri: Uri): DataSource = DataSource.toDataSource(this, uri)
