/*
 * Builds the start screen in code, runs importBundledCsvIfNeeded on creation and shows its
 * summary, then starts or stops SafetyAlertService on button presses. Starting first checks
 * location permissions and, from API 33, notification permission. Missing ones are requested, and
 * onRequestPermissionsResult re-enters startAlerts with askMissing false, so the service starts
 * once fine location is granted without a second request. A successful start sends the task to the
 * background.
 */
package jp.dorrano.crossingsafetyalert

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class MainActivity : Activity() {
    /**
     * Set in onCreate before any listener can fire; start, stop and the import all write their
     * result here.
     */
    private lateinit var status: TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.app_name)
        status = TextView(this).apply { textSize = 18f }
        val start = Button(this).apply {
            text = "開始する"
            setOnClickListener { startAlerts() }
        }
        val stop = Button(this).apply {
            text = "停止"
            setOnClickListener {
                stopService(Intent(this@MainActivity, SafetyAlertService::class.java))
                status.text = "横断アラートを停止しました。"
            }
        }
        val soundSettings = Button(this).apply {
            text = "アラート音設定"
            setOnClickListener { startActivity(Intent(this@MainActivity, SoundSettingsActivity::class.java)) }
        }
        val notice = TextView(this).apply {
            text = "本アプリは安全運転補助を目的としたものです。実際の道路標識・交通規制・警察等の指示を優先してください。"
            textSize = 14f
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 24 dp to pixels with the screen density; for example, density 2.0 gives 48
            // px.
            val padding = (24 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            addView(ImageView(context).apply {
                setImageResource(R.drawable.app_icon_reference)
                contentDescription = "子どもの安全アラート"
                layoutParams = LinearLayout.LayoutParams(
                    (96 * resources.displayMetrics.density).toInt(),
                    (96 * resources.displayMetrics.density).toInt(),
                )
            })
            addView(TextView(context).apply { text = "運転を開始しますか？"; textSize = 24f })
            addView(status)
            addView(start)
            addView(stop)
            addView(soundSettings)
            addView(notice)
        })

        val database = SafetyDatabaseHelper(this)
        // An IllegalArgumentException from the import replaces the summary with a message to check
        // the CSV format, and finally closes the helper on every path.
        val report = try {
            database.importBundledCsvIfNeeded().summary()
        } catch (e: IllegalArgumentException) {
            "CSV形式を確認してください。地点データは取り込まれていません。"
        } finally {
            database.close()
        }
        status.text = "開始するを押すと、位置情報を端末内で照合して音声通知します。位置情報・通行履歴は保存しません。\n" + report
    }

    private fun startAlerts(askMissing: Boolean = true) {
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= 33) permissions += Manifest.permission.POST_NOTIFICATIONS
        val missing = permissions.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // This returns right after the request; onRequestPermissionsResult calls startAlerts again
        // once the user answers, without asking a second time.
        if (askMissing && missing.isNotEmpty()) return requestPermissions(missing.toTypedArray(), REQUEST_PERMISSIONS)
        // startForegroundService obliges the service to call startForeground soon after it starts.
        startForegroundService(Intent(this, SafetyAlertService::class.java).setAction(SafetyAlertService.ACTION_START))
        status.text = "横断アラートを開始しました。"
        // Puts the whole task behind other apps without finishing the activity.
        moveTaskToBack(true)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, results)
        // Only fine location decides here: if it is granted, the service starts even when coarse
        // or notification permission was refused; otherwise the status asks for location
        // permission.
        if (requestCode == REQUEST_PERMISSIONS && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) startAlerts(askMissing = false) else if (requestCode == REQUEST_PERMISSIONS) status.text = "位置情報の許可が必要です。"
    }

    private companion object {
        const val REQUEST_PERMISSIONS = 1001
    }
}
