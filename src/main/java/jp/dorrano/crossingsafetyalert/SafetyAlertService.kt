/*
 * Runs as a foreground service that follows the device's location and, when a crossing lies ahead
 * within 200 meters, plays an alert sound and speaks a Japanese warning. onCreate fills the
 * database through importBundledCsvIfNeeded, starts text-to-speech and creates the notification
 * channel. onStartCommand then posts the ongoing notification and subscribes to GPS and network
 * fixes, or stops if the import failed or fine location permission is missing. Each fix goes
 * through onLocationChanged, which works out a heading, keeps crossings in a forward cone and
 * throttles repeats through lastAnnouncements.
 */
package jp.dorrano.crossingsafetyalert

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.speech.tts.TextToSpeech
import java.util.Locale

class SafetyAlertService : Service(), LocationListener, TextToSpeech.OnInitListener {
    companion object {
        private const val CHANNEL_ID = "crossing_alert_monitoring"
        private const val NOTIFICATION_ID = 41
        const val ACTION_START = "jp.dorrano.crossingsafetyalert.START"
        private const val LOCATION_INTERVAL_MS = 2_000L
        /**
         * A crossing that was announced at t=0 can be announced again no earlier than t=90000 ms.
         */
        private const val ANNOUNCEMENT_COOLDOWN_MS = 90_000L
        private const val ALERT_DISTANCE_METERS = 200.0
        private const val SCHOOL_PROXIMITY_METERS = 150.0
        /**
         * A crossing counts as ahead when angleDifference between the heading and the bearing to
         * it is at most 70.
         */
        private const val FORWARD_CONE_DEGREES = 70.0
    }

    private lateinit var locationManager: LocationManager
    private lateinit var database: SafetyDatabaseHelper
    private val alertSound = AlertSoundPlayer()
    private var speech: TextToSpeech? = null
    private var previousLocation: Location? = null
    /**
     * Maps a crossing id to the epoch milliseconds of its last announcement.
     */
    private val lastAnnouncements = mutableMapOf<String, Long>()
    /**
     * Becomes false only when the import throws IllegalArgumentException, and onStartCommand then
     * stops the service.
     */
    private var dataReady = true

    override fun onCreate() {
        super.onCreate()
        database = SafetyDatabaseHelper(this)
        try {
            database.importBundledCsvIfNeeded()
        } catch (_: IllegalArgumentException) {
            dataReady = false
        }
        speech = TextToSpeech(this, this)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before either early return, so a started foreground service always posts its
        // notification before stopSelf.
        startForeground(NOTIFICATION_ID, notification())
        if (!dataReady) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            stopSelf()
            return START_NOT_STICKY
        }

        try {
            // Both providers report to this same listener, so a fix from either one drives
            // onLocationChanged.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                LOCATION_INTERVAL_MS,
                5f,
                this,
            )
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                LOCATION_INTERVAL_MS,
                5f,
                this,
            )
        } catch (_: IllegalArgumentException) {
            // Thrown when a provider does not exist on this device.
        }
        // Asks the system to recreate the service if it is killed while monitoring.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onLocationChanged(location: Location) {
        // Prefers the fix's own bearing. Otherwise it uses the bearing from the previous fix, but
        // only after at least 5 m of movement, so small jitter gives no heading.
        val bearing = when {
            location.hasBearing() -> location.bearing
            previousLocation != null && previousLocation!!.distanceTo(location) >= 5f ->
                previousLocation!!.bearingTo(location)
            else -> null
        }
        // Stored before the heading check, so a fix without a heading still serves as the base for
        // the next one.
        previousLocation = location
        bearing ?: return

        // Candidates come from the database within 200 m, are narrowed to those ahead, and the
        // closest by distanceMeters is kept.
        val nearest = database.crossingsNear(
            latitude = location.latitude,
            longitude = location.longitude,
            radiusMeters = ALERT_DISTANCE_METERS,
        ).asSequence()
            .filter { it.isAhead(location, bearing) }
            .minByOrNull {
                distanceMeters(location.latitude, location.longitude, it.latitude, it.longitude)
            } ?: return
        val now = System.currentTimeMillis()
        // With no entry the last time counts as 0, so a crossing's first announcement is never
        // throttled.
        if (now - (lastAnnouncements[nearest.id] ?: 0L) < ANNOUNCEMENT_COOLDOWN_MS) return
        lastAnnouncements[nearest.id] = now

        // The school search is centered on the crossing, not on the device.
        val school = database.schoolExistsNear(
            latitude = nearest.latitude,
            longitude = nearest.longitude,
            radiusMeters = SCHOOL_PROXIMITY_METERS,
        )
        val message = if (school) {
            "この先、学校付近の横断歩道です。歩行者に注意してください"
        } else {
            "この先、信号のない横断歩道があります。歩行者に注意してください"
        }
        alertSound.play(this)
        // QUEUE_FLUSH drops any speech still playing, and the crossing id serves as the utterance
        // id.
        speech?.speak(message, TextToSpeech.QUEUE_FLUSH, null, nearest.id)
    }

    private fun Crossing.isAhead(origin: Location, travelBearing: Float): Boolean {
        // A throwaway Location is built only so that bearingTo can measure the direction to the
        // crossing.
        val target = Location("crossing").apply {
            latitude = this@isAhead.latitude
            longitude = this@isAhead.longitude
        }
        return angleDifference(travelBearing, origin.bearingTo(target)) <= FORWARD_CONE_DEGREES
    }

    override fun onDestroy() {
        // Updates are removed first so that no fix reaches onLocationChanged after the database is
        // closed.
        locationManager.removeUpdates(this)
        stopForeground(STOP_FOREGROUND_REMOVE)
        speech?.stop()
        speech?.shutdown()
        alertSound.release()
        database.close()
        super.onDestroy()
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            speech?.language = Locale.JAPAN
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit

    private fun createChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "横断アラート監視中",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                // The channel makes no sound, vibration or light, so audible alerts come only from
                // alertSound and speech.
                setSound(null, null)
                enableVibration(false)
                enableLights(false)
                setShowBadge(true)
            },
        )
    }

    /**
     * The ongoing notification that startForeground shows while monitoring.
     */
    private fun notification(): Notification =
        Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_crossing_alert)
            .setContentTitle("横断歩道注意")
            .setContentText("周辺の横断歩道・学校を確認しています")
            .setSubText("横断アラート監視中")
            .setColor(Color.RED)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOngoing(true)
            .build()
}
