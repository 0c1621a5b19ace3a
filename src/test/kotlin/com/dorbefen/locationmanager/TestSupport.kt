package com.dorbefen.locationmanager

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem
import java.time.Duration

/** The device's part in the tests: fixes fed to the LocationManager, the main looper run. */
object Device {
    val context: Context get() = RuntimeEnvironment.getApplication()
    private var clock = 0L

    /** The wall clock the library reads, which moves with the looper clock. */
    fun now(): Long = ShadowSystem.currentTimeMillis()

    /** A fix [seconds] after the first, at a point [north] metres north of 0,0. */
    fun fix(north: Double, seconds: Long, accuracy: Float = 5f, speed: Float? = null): Location {
        if (clock == 0L) clock = now()
        return Location(LocationManager.GPS_PROVIDER).apply {
            latitude = north / 111_195.0
            longitude = 0.0
            this.accuracy = accuracy
            speed?.let { this.speed = it }
            time = clock + seconds * 1000
            elapsedRealtimeNanos = (clock + seconds * 1000) * 1_000_000
        }
    }

    fun feed(vararg fixes: Location) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (f in fixes) {
            shadowOf(lm).simulateLocation(f)
            idle()
        }
    }

    /** Play Services' part: the result sent through the PendingIntent of the request, while there is one. */
    fun activity(type: Int, confidence: Int) {
        val request = PendingIntent.getBroadcast(context, 0,
            Intent(BackgroundGeolocation.ACTION_ACTIVITY_RESULT).setPackage(context.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE) ?: return
        val result = Intent()
        SafeParcelableSerializer.serializeToIntentExtra(
            ActivityRecognitionResult(DetectedActivity(type, confidence), now(), SystemClock.elapsedRealtime()), result,
            "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT")
        request.send(context, 0, result)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun reset() {
        clock = 0L
    }
}
