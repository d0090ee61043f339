/*
 * Drives the app end to end under Robolectric: the 開始する permission flow in MainActivity, starting
 * SafetyAlertService, then feeding it simulated location fixes and checking what it speaks and
 * plays. fix builds a Location a given distance north of a bundled crossing. drive advances the
 * main looper before each fix and returns everything the last TextToSpeech instance has spoken.
 * Because that list only grows, a later drive call also returns speech from earlier fixes.
 */
package jp.dorrano.crossingsafetyalert

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This shadow both simulates fixes and exposes the registered listeners that the tests count.
     */
    private val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * The order matters because the first test compares it with the order of the activity's
     * request.
     */
    private val permissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS,
    )

    /** Starts the service as Android does, with the intent that 開始する sent. */
    private fun startService(intent: Intent = Intent(app, SafetyAlertService::class.java)) =
        Robolectric.buildService(SafetyAlertService::class.java, intent).create().startCommand(0, 1)

    /** Gives the fixes to the service and returns what it has spoken. */
    private fun drive(vararg fixes: Location): List<String> {
        for (fix in fixes) {
            // The service asks for a fix each 2 s at the most.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // Stamping the fix with the current simulated clock makes its time match the looper
            // time just advanced.
            fix.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            locationManager.simulateLocation(fix)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The list is cumulative for this instance, so a second drive call returns what was spoken
        // during the first.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
    }

    /** A fix [metersNorth] north of the bundled [crossing], 100 m south of it at -100. */
    private fun fix(
        metersNorth: Double,
        bearing: Float? = null,
        provider: String = LocationManager.GPS_PROVIDER,
        crossing: Crossing = Crossing("C003", 35.70300, 139.59850),
    ) = Location(provider).apply {
        // With 111,195 m per degree of latitude, metersNorth = -100 puts the fix at 35.70300 -
        // 0.00089932 ≈ 35.70210, 100 m south of C003.
        latitude = crossing.latitude + metersNorth / 111_195.0
        longitude = crossing.longitude
        // When no bearing is given, the Location has none, so the service must work out a heading
        // from movement.
        bearing?.let { this.bearing = it }
    }

    @Test
    fun `開始する asks for the permissions, and once fine location is granted starts the service`() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        activity.click("開始する")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(permissions.toList(), request.requestedPermissions.toList())
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(app).grantPermissions(*permissions)
        // IntArray(3) is all zeros, which is PERMISSION_GRANTED for all three permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3))

        val started = shadowOf(app).nextStartedService
        assertEquals(SafetyAlertService.ACTION_START, started.action)
        assertEquals(SafetyAlertService::class.java.name, started.component!!.className)
        assertEquals(1, activity.viewsWithText("横断アラートを開始しました。").size)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun `a refused location permission starts nothing and says so`() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        activity.click("開始する")
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(3) { PackageManager.PERMISSION_DENIED },
        )

        assertNull(shadowOf(app).nextStartedService)
        assertEquals(1, activity.viewsWithText("位置情報の許可が必要です。").size)
    }

    @Test
    fun `a refused notification permission still starts the service once, without asking again`() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        activity.click("開始する")
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(
            PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_DENIED,
        ))

        assertEquals(SafetyAlertService.ACTION_START, shadowOf(app).nextStartedService.action)
        // The same request object shows that no second permission request was made.
        assertSame(request, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun `the started service alerts with the chosen sound and speech ahead of a crossing`() {
        shadowOf(app).grantPermissions(*permissions)
        Robolectric.setupActivity(MainActivity::class.java).click("開始する")
        // Sound recording must be set up before the alert so that the player created for it is
        // captured.
        val sounds = startedSounds(app)
        val service = startService(shadowOf(app).nextStartedService)

        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(R.drawable.ic_stat_crossing_alert, notification.smallIcon.resId)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // The channel has no sound of its own, so the only alert sound is the player that sounds()
        // checks.
        assertNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId).sound)
        assertEquals(1, locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
        assertEquals(1, locationManager.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size)

        // A fix 100 m south of C003 heading north (bearing 0) has the crossing ahead.
        assertEquals(listOf("この先、信号のない横断歩道があります。歩行者に注意してください"), drive(fix(-100.0, bearing = 0f)))
        assertEquals(listOf(app.dataSource(Settings.System.DEFAULT_NOTIFICATION_URI)), sounds())

        service.destroy()
        // destroy must unregister both providers and shut down speech.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty())
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown)
    }

    @Test
    fun `停止 stops the service and says so`() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        activity.click("停止")

        assertEquals(SafetyAlertService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(1, activity.viewsWithText("横断アラートを停止しました。").size)
    }

    @Test
    fun `without fine location the service stops itself`() {
        // No permission is granted in this test, so the service stops itself on start.
        assertTrue(shadowOf(startService().get()).isStoppedBySelf)
    }

    @Test
    fun `a crossing behind stays silent, and one ahead is announced once in 90 s`() {
        shadowOf(app).grantPermissions(*permissions)
        startService()

        // Heading south, bearing 180, from 100 m south of C003 puts the crossing behind.
        assertEquals(emptyList<String>(), drive(fix(-100.0, bearing = 180f)))
        // Two more fixes with the crossing ahead produce only one announcement in the cumulative
        // list.
        assertEquals(1, drive(fix(-90.0, bearing = 0f), fix(-80.0, bearing = 0f)).size)
    }

    @Test
    fun `a school within 150 m of the crossing gives the school message`() {
        shadowOf(app).grantPermissions(*permissions)
        startService()
        // Crossing C001 lies 86 m from 中央小学校.
        val nearC001 = fix(-60.0, bearing = 0f, crossing = Crossing("C001", 35.70010, 139.60010))

        assertEquals(listOf("この先、学校付近の横断歩道です。歩行者に注意してください"), drive(nearC001))
    }

    @Test
    fun `without a bearing, heading comes only after 5 m of travel`() {
        shadowOf(app).grantPermissions(*permissions)
        startService()

        // The network fix 3 m on passes the 5 m that the GPS request asks for.
        assertEquals(emptyList<String>(), drive(fix(-100.0), fix(-97.0, provider = LocationManager.NETWORK_PROVIDER)))
        // The GPS fix from -100 to -90 covers 10 m, enough for a heading, so the crossing is
        // announced.
        assertEquals(1, drive(fix(-90.0)).size)
    }
}
