/*
 * Drives the tracking library end to end under Robolectric: each test configures `BGGeo`,
 * subscribes listeners that collect events into lists, then plays the device's part through
 * `Device`, feeding GPS fixes, activity results and looper time, and checks the events, `state`
 * and `store` that result. Fixes are placed by metres north, so 100 m is a latitude of 100 / 111
 * 195 degrees, and distances and odometer values can be checked in metres. Listeners see events
 * only after `Device` runs the main looper, which `feed`, `activity` and `advance` do for each
 * step.
 */
package com.dorbefen.locationmanager

import com.dorbefen.locationmanager.Device.activity
import com.dorbefen.locationmanager.Device.advance
import com.dorbefen.locationmanager.Device.feed
import com.dorbefen.locationmanager.Device.fix
import com.dorbefen.locationmanager.coroutines.FilterPolicy
import com.dorbefen.locationmanager.kotlin.BGGeo
import com.dorbefen.locationmanager.kotlin.config.TrackingMode
import com.dorbefen.locationmanager.kotlin.events.LocationEvent
import com.dorbefen.locationmanager.location.Odometer
import com.google.android.gms.location.DetectedActivity
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private lateinit var bg: BGGeo

    /**
     * Runs before every test: `Device.reset()` clears the fix clock so each test's fix times count
     * from its own first fix, then the library is initialised and made ready before any call.
     */
    @Before
    fun setUp() = runBlocking {
        Device.reset()
        BGGeo.init(Device.context)
        bg = BGGeo.instance
        bg.ready { }
    }

    @Test
    fun startChangePaceAndStop() = runBlocking {
        val enabled = mutableListOf<Boolean>()
        val motion = mutableListOf<LocationEvent>()
        val locations = mutableListOf<LocationEvent>()
        bg.onEnabledChange { enabled += it.enabled }
        bg.onMotionChange { motion += it }
        bg.onLocation { locations += it }

        bg.start()
        assertTrue(bg.state.enabled)
        assertEquals(TrackingMode.LOCATION, bg.state.trackingMode)
        assertEquals(listOf(true), enabled)
        feed(fix(0.0, 0))
        // The first fix of a session produces a stationary motion change, which is not also
        // delivered to `onLocation`.
        assertEquals(1, motion.size)
        assertFalse(motion[0].isMoving)
        assertEquals("motionchange", motion[0].event_)
        assertTrue(locations.isEmpty())

        bg.changePace(true)
        assertTrue(bg.state.isMoving)
        assertTrue(motion[1].isMoving)
        feed(fix(100.0, 10), fix(200.0, 20))
        assertEquals(2, locations.size)
        val last = locations.last()
        assertTrue(last.isMoving)
        // Two moving fixes, 100 m apart, give about 200 m, the distance from the motion-change fix
        // at 0 m to the one at 200 m.
        assertEquals(200.0, last.odometer, 2.0)
        assertNotNull(last.uuid)
        // Timestamps are ISO-8601 in UTC with milliseconds, such as 2024-01-01T00:00:00.000Z.
        assertTrue(last.timestamp.matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z""")))
        assertNotNull(last.battery)
        assertNotNull(last.activity?.type)
        assertEquals(200.0 / 111_195.0, last.coords!!.latitude, 1e-9)
        assertEquals(200.0, bg.state.odometer, 2.0)

        bg.changePace(false)
        assertFalse(motion.last().isMoving)
        feed(fix(210.0, 30)) // within stationaryRadius: still stationary, not recorded
        assertEquals(2, locations.size)

        bg.stop()
        assertEquals(listOf(true, false), enabled)
        assertFalse(bg.state.enabled)
        // While stopped, neither a pace change nor a fix adds a location.
        bg.changePace(true)
        feed(fix(400.0, 40))
        assertEquals(2, locations.size)

        // A new session's motion change comes from its own first fix, not the last one of the previous.
        bg.start()
        bg.changePace(true)
        // Still 3: neither the pace change made while stopped nor this one, made before the new
        // session has a fix, has produced a motion change yet.
        assertEquals(3, motion.size)
        feed(fix(500.0, 50))
        assertEquals(500.0 / 111_195.0, motion.last().coords!!.latitude, 1e-9)
    }

    @Test
    fun motionFollowsDistanceActivityAndStopTimeout() = runBlocking {
        // `stopTimeout = 2` is traced below as 120 s: no stop after 119 s, a stop after 121 s;
        // `motionTriggerDelay` is in ms, so 30 s.
        bg.config.edit { geolocation.stationaryRadius = 50; geolocation.stopTimeout = 2; activity.motionTriggerDelay = 30_000 }
        val motion = mutableListOf<LocationEvent>()
        bg.onMotionChange { motion += it }
        bg.start()
        feed(fix(0.0, 0))
        advance(10)
        feed(fix(40.0, 10)) // within stationaryRadius
        assertEquals(listOf(false), motion.map { it.isMoving })
        advance(10)
        feed(fix(100.0, 20)) // beyond it: moving, and the wait for a stop begins here
        assertEquals(listOf(false, true), motion.map { it.isMoving })
        advance(60)
        // 130 m is 30 m from 100 m, inside the 50 m radius, so the wait that began at 100 m goes
        // on.
        feed(fix(130.0, 80)) // within the radius of where the wait began
        advance(20)
        // 200 m is 100 m from 100 m, so the wait starts again from this fix at second 100.
        feed(fix(200.0, 100)) // beyond it: the wait restarts
        advance(119)
        assertEquals(2, motion.size)
        advance(2)
        assertFalse(motion.last().isMoving)
        assertEquals(200.0 / 111_195.0, motion.last().coords!!.latitude, 1e-9)

        // A triggering activity engages moving after motionTriggerDelay; still meanwhile cancels it.
        activity(DetectedActivity.WALKING, 90)
        advance(10)
        activity(DetectedActivity.STILL, 90)
        advance(30)
        assertEquals(3, motion.size)
        activity(DetectedActivity.WALKING, 90)
        advance(29)
        assertEquals(3, motion.size)
        advance(2)
        assertTrue(motion.last().isMoving)

        // stopOnStationary: the stop ends tracking.
        bg.config.activity.stopOnStationary = true
        // 121 s passes the 120 s stop timeout, so the stop fires and, with `stopOnStationary`,
        // also disables tracking.
        advance(121)
        assertFalse(motion.last().isMoving)
        assertFalse(bg.state.enabled)

        bg.config.activity.disableStopDetection = true
        bg.start()
        feed(fix(300.0, 400))
        bg.changePace(true)
        // With stop detection off, even 600 s of no fixes leaves the state moving.
        advance(600)
        assertTrue(bg.state.isMoving)
    }

    @Test
    fun fixesTheTrackingFilterRejectsAreNotRecorded() = runBlocking {
        bg.config.edit { geolocation.filter.trackingAccuracyThreshold = 20.0 }
        val locations = mutableListOf<LocationEvent>()
        bg.onLocation { locations += it }
        bg.start()
        feed(fix(0.0, 0))
        bg.changePace(true)
        // With a 20 m threshold the 50 m fix is dropped and only the 8 m fix is delivered.
        feed(fix(100.0, 10, accuracy = 50f), fix(200.0, 20, accuracy = 8f))
        assertEquals(listOf(8f), locations.map { it.coords!!.accuracy })
        assertEquals(3, bg.store.count) // two motion changes and the accurate fix
        // The odometer measures from the last accepted fix, not from the rejected one.
        assertEquals(200.0, bg.state.odometer, 2.0)
    }

    @Test
    fun conservativePolicyRejectsAJumpFasterThanTheImpliedSpeed() = runBlocking {
        // The 2040 m fix is 2000 m in 10 s from the 40 m one, 200 m/s, above the 20 m/s limit, so
        // it is dropped; the 60 m fix is 20 m in 20 s from the last accepted one at 40 m, so it
        // passes.
        bg.config.edit { geolocation.filter.policy = FilterPolicy.Conservative; geolocation.filter.maxImpliedSpeed = 20.0 }
        val locations = mutableListOf<LocationEvent>()
        bg.onLocation { locations += it }
        bg.start()
        feed(fix(0.0, 0))
        bg.changePace(true)
        feed(fix(20.0, 10), fix(40.0, 20), fix(2040.0, 30), fix(60.0, 40))
        assertEquals(listOf(20.0, 40.0, 60.0), locations.map { Math.round(it.coords!!.latitude * 111_195.0).toDouble() })
    }

    @Test
    fun getCurrentPositionTakesTheBestSampleAndTimesOut() = runBlocking {
        val samples = mutableListOf<LocationEvent>()
        bg.onLocation { samples += it }
        // Waits for two fixes and gives back the more accurate one; `yield()` lets the request
        // start before fixes are fed.
        val pending = async { bg.getCurrentPosition(timeout = 10, samples = 2, extras = mapOf("trip" to "a")) }
        yield()
        feed(fix(0.0, 0, accuracy = 30f), fix(50.0, 5, accuracy = 8f))
        val position = pending.await()
        assertEquals(8f, position.coords!!.accuracy)
        assertEquals("a", position.extras!!["trip"])
        // Only the result is stored; the 30 m fix reaches `onLocation` marked as a sample.
        assertEquals(1, bg.store.count)
        assertEquals(listOf(30f), samples.map { it.coords!!.accuracy })
        assertTrue(samples.single().isSample && !position.isSample)

        // A fix younger than maximumAge comes back at once.
        assertEquals(8f, bg.getCurrentPosition(maximumAge = 3_600_000, persist = false).coords!!.accuracy)

        // With a 1 s timeout and 2 s of looper time, the call fails with code 408.
        val late = async { runCatching { bg.getCurrentPosition(timeout = 1) } }
        yield()
        Device.advance(2)
        assertEquals("getCurrentPosition error: 408", late.await().exceptionOrNull()!!.message)
    }

    @Test
    fun watchPositionDeliversUntilClosed() = runBlocking {
        val fixes = mutableListOf<LocationEvent>()
        val errors = mutableListOf<Int>()
        val watch = bg.watchPosition(interval = 1000, timeout = 60, success = { fixes += it }, failure = { errors += it })
        feed(fix(0.0, 0), fix(20.0, 2))
        assertEquals(2, fixes.size)
        watch.close()
        feed(fix(40.0, 4))
        assertEquals(2, fixes.size)
        // Watched fixes go to the callback only; none is stored.
        assertEquals(0, bg.store.count)
        assertTrue(errors.isEmpty())
    }

    @Test
    fun setAndResetOdometer() = runBlocking {
        bg.start()
        feed(fix(0.0, 0))
        // Setting the odometer returns a location carrying the new value, 500 m; a further 100 m
        // brings it to about 600 m.
        assertEquals(500.0, bg.setOdometer(500.0).odometer, 0.0)
        assertEquals(500.0, bg.state.odometer, 0.0)
        bg.changePace(true)
        feed(fix(100.0, 10))
        assertEquals(600.0, bg.state.odometer, 2.0)
        assertEquals(0.0, bg.resetOdometer().odometer, 0.0)
        assertEquals(0.0, bg.state.odometer, 0.0)
    }

    @Test
    fun closingASubscriptionStopsOnlyThatListener() = runBlocking {
        val first = mutableListOf<Boolean>()
        val second = mutableListOf<Boolean>()
        val subscription = bg.onEnabledChange { first += it.enabled }
        bg.onEnabledChange { second += it.enabled }
        // Closing the first subscription leaves the second; `removeListeners()` then drops the
        // rest, so stopping adds nothing.
        subscription.close()
        bg.start()
        assertEquals(emptyList<Boolean>(), first)
        assertEquals(listOf(true), second)
        bg.removeListeners()
        bg.stop()
        assertEquals(listOf(true), second)
    }

    @Test
    fun kalmanDebugRecordsItsHistoryAndTheOdometerExportsItsRow() = runBlocking {
        // With the Kalman filter on, the odometer is smoothed, so 200 m of fixes gives a value
        // between 0 and 200 m.
        bg.config.edit { geolocation.filter.odometerUseKalmanFilter = true; geolocation.filter.kalmanDebug = true }
        bg.start()
        feed(fix(0.0, 0))
        bg.changePace(true)
        feed(fix(100.0, 10), fix(200.0, 20))
        val kalman = Odometer.getInstance(Device.context).filter.kalmanFilter
        val history = kalman.historyMaps
        // The motion-change fix (no distance yet) and the two moving ones.
        assertEquals(3, history.size)
        // The second entry's measurement is the 100 m step between the fixes at 0 m and 100 m.
        assertEquals(100.0, history[1]["measurement"] as Double, 2.0)
        assertTrue(bg.state.odometer > 0 && bg.state.odometer < 200.0)
        val csv = File.createTempFile("kalman", ".csv")
        assertTrue(kalman.exportCsv(csv.path))
        // Four lines: one more than the three history entries.
        assertEquals(4, csv.readLines().size)
        val row = Odometer.getInstance(Device.context).exportDiagnosticsCsvRow().lines()
        // In the diagnostics row, column 0 is the current odometer and column 2 the latitude of
        // the last fix, at 200 m.
        assertEquals(bg.state.odometer, row[1].split(",")[0].toDouble(), 0.01)
        assertEquals(200.0 / 111_195.0, row[1].split(",")[2].toDouble(), 1e-9)
    }
}
