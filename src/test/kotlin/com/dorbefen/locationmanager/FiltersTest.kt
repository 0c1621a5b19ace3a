/*
 * Tests the location-filtering pipeline under Robolectric. LocationFilter's policy decisions are
 * checked on hand-built EvaluationRequests, so the filter is tested apart from the metrics engine.
 * LocationMetricsEngine is checked for distance, net distance, caps, anomalies, stationary
 * detection and its rolling window. The tests also cover a single KalmanFilter update and the
 * Odometer saving and restoring its state. request supplies the metrics directly, and filter
 * builds a LocationFilter with a given mode, policy and speed limit.
 */
package com.dorbefen.locationmanager

import com.dorbefen.locationmanager.Device.fix
import com.dorbefen.locationmanager.config.state.LocationFilterState
import com.dorbefen.locationmanager.coroutines.EvaluationRequest
import com.dorbefen.locationmanager.coroutines.FilterPolicy
import com.dorbefen.locationmanager.coroutines.FilterResult.Decision
import com.dorbefen.locationmanager.coroutines.KalmanFilter
import com.dorbefen.locationmanager.coroutines.LocationFilter
import com.dorbefen.locationmanager.coroutines.LocationFilter.TrackingMode
import com.dorbefen.locationmanager.coroutines.LocationMetricsEngine
import com.dorbefen.locationmanager.coroutines.PresetConfig
import com.dorbefen.locationmanager.coroutines.PresetMode
import com.dorbefen.locationmanager.location.Odometer
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FiltersTest {
    @Before
    fun setUp() = Device.reset()

    /**
     * Defaults are net equal to distance, cap 30, distance filter 10, dt 10 s, and the same
     * accuracy for the current and previous sample. accuracyCap 15 and speedCap 40 are the same
     * for every request.
     */
    private fun request(distance: Double, net: Double = distance, cap: Double = 30.0, df: Double = 10.0,
                        anomaly: Boolean = false, dt: Double = 10.0, accuracy: Float = 5f) = EvaluationRequest().also {
        it.location = fix(distance, 10)
        it.distance = distance; it.netDistance = net; it.cap = cap; it.distanceFilter = df
        it.anomaly = anomaly; it.dt = dt; it.accuracy = accuracy; it.previousAccuracy = accuracy
        it.accuracyCap = 15.0; it.speedCap = 40.0
    }

    /**
     * The accuracy threshold is fixed at 50, so an accuracy of 80 is rejected while the default 5
     * passes. With maxSpeed at 0 the results below are not cut to zero, so 0 leaves the
     * implied-speed limit off.
     */
    private fun filter(mode: TrackingMode, policy: FilterPolicy, maxSpeed: Double = 0.0) = LocationFilter(mode).also {
        it.policy = policy; it.maxImpliedSpeed = maxSpeed; it.accuracyThreshold = 50.0
    }

    @Test
    fun policiesAcceptCapOrReject() {
        val conservative = filter(TrackingMode.Tracking, FilterPolicy.Conservative)
        // Under Conservative an anomaly is reported with the reason "implied-speed".
        assertEquals("implied-speed", conservative.evaluate(request(20.0, anomaly = true)).reason)
        assertEquals(Decision.REJECTED, conservative.evaluate(request(50.0)).decision) // beyond 1.5 × cap
        // 40 exceeds the cap of 30 but not 1.5 × 30 = 45, so Conservative clamps it to the cap
        // instead of rejecting it.
        conservative.evaluate(request(40.0, net = 35.0)).let {
            assertEquals(Decision.ADJUSTED, it.decision); assertEquals(30.0, it.selected, 0.0); assertEquals("distance-filter-cap", it.reason)
        }
        // Adjust, given the same 40, selects 10, which is the request's distance filter.
        filter(TrackingMode.Tracking, FilterPolicy.Adjust).evaluate(request(40.0, net = 35.0)).let {
            assertEquals(Decision.ADJUSTED, it.decision); assertEquals(10.0, it.selected, 0.0)
        }
        // PassThrough accepts an anomaly but still records "implied-speed" as the reason.
        filter(TrackingMode.Tracking, FilterPolicy.PassThrough).evaluate(request(40.0, net = 35.0, anomaly = true)).let {
            assertEquals(Decision.ACCEPTED, it.decision); assertEquals("implied-speed", it.reason)
            assertEquals(15.0, it.selected, 0.0) // an anomaly is first capped at 3 × the accuracy

        }
        // The implied-speed limit applies after every policy: 100 m in 2 s at 30 m/s → 60 m.
        filter(TrackingMode.Tracking, FilterPolicy.PassThrough, maxSpeed = 30.0).evaluate(request(100.0, dt = 2.0)).let {
            assertEquals(Decision.ADJUSTED, it.decision); assertEquals(60.0, it.selected, 1e-9)
        }
    }

    @Test
    fun lowAccuracyIsRejectedAndOdometerModeUsesRawDistance() {
        val odometer = filter(TrackingMode.Odometer, FilterPolicy.Adjust)
        // An accuracy of 80 is above the 50 threshold, which gives the reason "low-accuracy".
        assertEquals("low-accuracy", odometer.evaluate(request(10.0, accuracy = 80f)).reason)
        // Odometer mode keeps the raw 40, where Tracking would use the net 30 or Adjust's distance
        // filter 10.
        assertEquals(40.0, odometer.evaluate(request(40.0, net = 30.0)).selected, 0.0)
        // An anomaly in Odometer mode is capped at max(accuracyCap, speedCap).
        assertEquals(40.0, odometer.evaluate(request(100.0, anomaly = true, accuracy = 20f)).selected, 0.0)
        val stationary = request(8.0, net = 2.0).also { it.stationary = true }
        odometer.evaluate(stationary).let {
            // A stationary request in Odometer mode counts the net 2 instead of the raw 8, with
            // the reason "stationary-drift".
            assertEquals("stationary-drift", it.reason); assertEquals(2.0, it.selected, 0.0)
        }
        // A negative net distance adds nothing, as on every other path.
        assertEquals(0.0, odometer.evaluate(request(2.0, net = -3.0).also { it.stationary = true }).selected, 0.0)
    }

    @Test
    fun filterTakesItsSettingsFromTheConfig() {
        val config = com.dorbefen.locationmanager.config.TSConfig.getInstance(Device.context)
        val editor = config.edit()
        // The policy is stored as an integer code. 9 matches no policy, and Tracking mode reads it
        // as Conservative.
        editor.geo().filter().setPolicy(9)
        editor.geo().filter().setTrackingAccuracyThreshold(12.0)
        editor.geo().filter().setOdometerAccuracyThreshold(30.0)
        editor.commit()
        // applyConfig picks the threshold by mode: Tracking takes trackingAccuracyThreshold 12 and
        // Odometer takes odometerAccuracyThreshold 30. The Odometer filter ends up with Adjust
        // even though it reads the same stored code.
        val tracking = LocationFilter(TrackingMode.Tracking).also { it.applyConfig(config) }
        assertEquals(FilterPolicy.Conservative, tracking.policy) // unknown codes
        assertEquals(12.0, tracking.accuracyThreshold, 0.0)
        val odometer = LocationFilter(TrackingMode.Odometer).also { it.applyConfig(config) }
        assertEquals(FilterPolicy.Adjust, odometer.policy)
        assertEquals(30.0, odometer.accuracyThreshold, 0.0)
    }

    @Test
    fun metricsEngineMeasuresCapsAndFlagsAnomalies() {
        val engine = LocationMetricsEngine(LocationFilterState().also { it.maxImpliedSpeed = 20.0 })
        // The third argument is the distance filter, as cap 30 = 3 × 10 shows below. The first
        // sample has no predecessor, so its distance is 0.
        val first = engine.analyze(fix(0.0, 0, accuracy = 3f), null, 10.0)
        assertEquals(0.0, first.distance, 0.0)
        val second = engine.analyze(fix(100.0, 10, accuracy = 4f), null, 10.0)
        assertEquals(second.distance - 5.0, second.netDistance, 1e-6) // accuracies 3 and 4 combine to 5
        assertEquals(30.0, second.cap, 0.0) // empty ring: 3 × distance filter
        // 100 over 10 s is 10 m/s, under the 20 m/s limit, so there is no anomaly.
        assertFalse(second.anomaly)
        assertTrue(engine.analyze(fix(400.0, 20, accuracy = 4f), null, 10.0).anomaly) // 30 m/s > 20
        // A jump beyond maxBurstDistance within the burst window is an anomaly at any speed.
        val burst = LocationMetricsEngine(LocationFilterState().also { it.maxBurstDistance = 50.0; it.burstWindow = 20.0 })
        burst.analyze(fix(0.0, 0), null, 0.0)
        // 60 exceeds maxBurstDistance 50 and arrives 10 s after the first sample, inside the 20 s
        // burst window.
        assertTrue(burst.analyze(fix(60.0, 10), null, 0.0).anomaly)
    }

    @Test
    fun metricsEngineKeepsItsNewestSamplesWhenTheWindowChanges() {
        val state = LocationFilterState()
        val engine = LocationMetricsEngine(state) // window 5
        (1..7).forEach { engine.pushSample(it.toDouble(), 0.0, 0.0) }
        // Widening to 10 keeps those five, and sample 8 then joins without evicting any of them.
        engine.applyState(state.also { it.rollingWindow = 10 })
        assertEquals(3.0 + 4 + 5 + 6 + 7, engine.ringSum, 1e-9)
        engine.pushSample(8.0, 0.0, 0.0)
        assertEquals(3.0 + 4 + 5 + 6 + 7 + 8, engine.ringSum, 1e-9)
        // Narrowing to 3 and then pushing 9 keeps only the newest three, 7, 8 and 9, and ringCount
        // drops to 3.
        engine.applyState(state.also { it.rollingWindow = 3 })
        engine.pushSample(9.0, 0.0, 0.0)
        assertEquals(7.0 + 8 + 9, engine.ringSum, 1e-9)
        assertEquals(3, engine.ringCount)
    }

    @Test
    fun metricsEngineFlagsAStationaryDevice() {
        val engine = LocationMetricsEngine(LocationFilterState())
        var last = EvaluationRequest()
        val jitter = listOf(0.0, 1.5, 0.2, 1.4, 0.1, 1.6)
        // Samples 10 s apart stay within 1.6 of the start at zero speed with accuracy 5. That
        // movement is smaller than the accuracy, so the last result is flagged stationary with a
        // score above 0.6.
        jitter.forEachIndexed { i, north -> last = engine.analyze(fix(north, i * 10L, accuracy = 5f, speed = 0f), null, 0.0) }
        assertTrue(last.stationary)
        assertTrue(last.stationaryScore > 0.6)
        val moving = LocationMetricsEngine(LocationFilterState())
        // Steps of 50 at speed 5 leave the stationary flag cleared.
        listOf(0.0, 50.0, 100.0, 150.0, 200.0).forEachIndexed { i, north ->
            last = moving.analyze(fix(north, i * 10L, speed = 5f), null, 0.0)
        }
        assertFalse(last.stationary)
    }

    @Test
    fun kalmanUpdateMovesByItsGainAndRecords() {
        val kalman = KalmanFilter(PresetConfig.forPreset(PresetMode.Default))
        // With recording on, each update appends a history map that holds its gain.
        kalman.recording = true
        // p0 = 10 + 0.25, r = 10² = 100: the estimate moves by p0 / (p0 + r) of the innovation.
        val estimate = kalman.update(50.0, 10.0)
        // The estimate starts at 0, so it equals gain × 50 = 50 × 10.25 / 110.25, about 4.65.
        assertEquals(50.0 * 10.25 / 110.25, estimate, 1e-9)
        assertEquals(1, kalman.historyMaps.size)
        assertEquals(10.25 / 110.25, kalman.historyMaps[0]["gain"] as Double, 1e-9)
        assertEquals((1 - 10.25 / 110.25) * 10.25, kalman.covariance, 1e-9) // the predicted variance shrinks by the gain
        // reset(0.0, true) leaves historyMaps empty.
        kalman.reset(0.0, true)
        assertTrue(kalman.historyMaps.isEmpty())
    }

    @Test
    fun odometerPersistsAndRestoresItsState() {
        val odometer = Odometer(Device.context)
        val engine = LocationMetricsEngine(LocationFilterState())
        // The first evaluation sets the starting point. The second adds about 100 (within 2) and
        // gives a positive error estimate.
        odometer.evaluate(fix(0.0, 0), 0, engine.analyze(fix(0.0, 0), null, 0.0))
        val step = fix(100.0, 10, accuracy = 4f)
        odometer.evaluate(step, 0, engine.analyze(step, null, 0.0))
        assertEquals(100.0, odometer.odometer, 2.0)
        assertTrue(odometer.odometerError > 0)
        // A new Odometer on the same context picks up the saved odometer, error and last location
        // through loadState.
        val restored = Odometer(Device.context)
        restored.loadState()
        assertEquals(odometer.odometer, restored.odometer, 0.01)
        assertEquals(odometer.odometerError, restored.odometerError, 0.01)
        assertEquals(step.latitude, restored.lastLocation.latitude, 0.0)
        // The restored filter's accuracySquaredSum equals odometerError squared, so the error is
        // the square root of that running sum.
        assertEquals(odometer.odometerError * odometer.odometerError, restored.filter.accuracySquaredSum, 0.01)
    }
}
