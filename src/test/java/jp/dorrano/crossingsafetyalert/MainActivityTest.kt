/*
 * Launches MainActivity and checks what its screen shows: the title, the icon found by its content
 * description, a status text ending in the summary of the bundled data import, the three buttons,
 * and the notice.
 */
package jp.dorrano.crossingsafetyalert

import android.view.View
import android.widget.Button
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app: `mvn test -Dtest=MainActivityTest` launches MainActivity as the launcher does. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun `the main screen shows its icon, title, the bundled data summary, buttons and notice`() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)

        assertEquals("横断歩道セーフティアラート", activity.title)
        val icon = ArrayList<View>().also {
            // The icon has no text, so it is found by its content description instead.
            activity.window.decorView.findViewsWithText(it, "子どもの安全アラート", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        }.single() as ImageView
        assertEquals(R.drawable.app_icon_reference, shadowOf(icon.drawable).createdFromResId)
        val status = activity.viewsWithText("位置情報・通行履歴は保存しません。").single().text
        // The summary reflects importing the bundled CSV files: 5 crossings, 2 schools, and no
        // coordinate errors or malformed rows.
        assertTrue(status.endsWith("\nデータv1：横断歩道 5 件、学校 2 件、座標エラー 0 件、不正行 0 件"))
        for (label in listOf("開始する", "停止", "アラート音設定")) {
            // Filtering to Button keeps a status text that happens to contain the label from being
            // counted.
            assertEquals(1, activity.viewsWithText(label).filterIsInstance<Button>().size)
        }
        assertEquals(1, activity.viewsWithText("実際の道路標識・交通規制・警察等の指示を優先してください。").size)
    }
}
