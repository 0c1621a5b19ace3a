package example

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.dorbefen.locationmanager.kotlin.BGGeo
import com.dorbefen.locationmanager.kotlin.Geofence
import com.dorbefen.locationmanager.kotlin.TransistorAuthorizationService
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem
import stubs.TrackerServer

/**
 * The library's start, run under Robolectric (the Android host) against the tracker server's
 * stand-in: the device's part feeds a walk north into a geofence, the app's part calls BGGeo.
 *
 *     mvn -q -f aar/pom.xml install && mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** The device: a fix [north] metres north of 0,0, [seconds] into the walk. */
    private fun walk(north: Double, seconds: Long) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = north / 111_195.0; longitude = 0.0; accuracy = 5f
            time = ShadowSystem.currentTimeMillis() + seconds * 1000
            elapsedRealtimeNanos = time * 1_000_000
        }
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun run() = runBlocking {
        val server = TrackerServer(0)
        val token = TransistorAuthorizationService.findOrCreateToken(context, "example-org", "walker", server.url())

        BGGeo.init(context)
        val bg = BGGeo.instance
        bg.ready(token = token) { http.autoSync = false }
        bg.onMotionChange { println("motionchange: moving=${it.isMoving} at ${it.coords?.latitude}") }
        bg.onLocation { println("location: ${"%.6f".format(it.coords?.latitude)} odometer=${"%.1f".format(it.odometer)} m") }
        bg.onGeofence { println("geofence: ${it.action} ${it.identifier}") }
        bg.onHttp { println("http: ${it.statusCode} ${it.responseText}") }
        bg.geofences.add(Geofence("office", 300 / 111_195.0, 0.0, 100f))

        bg.start()
        walk(0.0, 0)
        bg.changePace(true)
        for (step in 1..4) walk(step * 100.0, step * 20L)

        println("synced: ${bg.store.sync().size} records; the server kept ${server.locations.size}")
        println("odometer: ${"%.1f".format(bg.state.odometer)} m")
        print(bg.logger.getLog(limit = 3))
        bg.stop()
        server.close()
    }
}
