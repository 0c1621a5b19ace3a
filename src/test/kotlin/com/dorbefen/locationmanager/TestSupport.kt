package com.dorbefen.locationmanager

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem
import java.time.Duration

/** The device's part in the tests: fixes fed to the LocationManager, the main looper run. */
object Device {
    val context: Context get() = RuntimeEnvironment.getApplication()
    private var clock = 0L

    /** A fix [seconds] after the first, at a point [north] metres north of 0,0. */
    /** The wall clock the library reads, which moves with the looper clock. */
    fun now(): Long = ShadowSystem.currentTimeMillis()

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

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun reset() {
        clock = 0L
    }
}
