/*
 * Exercises geofence handling end to end on Robolectric. Each test gets a fresh BGGeo whose
 * onGeofence handler appends into events, adds fences through bg.geofences, and starts monitoring.
 * It then pushes synthetic fixes with Device.feed and checks the transitions that were recorded.
 * fence places every geofence on the zero meridian and tags it with a "zone" extra equal to its
 * identifier, so assertions can match extras back to their fence. actions flattens the events into
 * "identifier:ACTION" strings so a whole sequence compares in one assertion.
 */
package com.dorbefen.locationmanager

import com.dorbefen.locationmanager.Device.feed
import com.dorbefen.locationmanager.Device.fix
import com.dorbefen.locationmanager.kotlin.BGGeo
import com.dorbefen.locationmanager.kotlin.Geofence
import com.dorbefen.locationmanager.kotlin.config.TrackingMode
import com.dorbefen.locationmanager.kotlin.events.GeofenceEvent
import com.dorbefen.locationmanager.kotlin.events.GeofencesChangeEvent
import com.dorbefen.locationmanager.kotlin.events.LocationEvent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeofenceTest {
    private lateinit var bg: BGGeo
    /**
     * JUnit builds a new instance for each test, so this list starts empty every time; setUp
     * registers the handler that fills it.
     */
    private val events = mutableListOf<GeofenceEvent>()

    /**
     * north is divided by 111_195.0 to give the latitude, so fence("work", 5000.0) sits at about
     * 0.04497; the same division appears in the latitude assertion below.
     */
    private fun fence(id: String, north: Double, radius: Float = 100f, entry: Boolean = true, exit: Boolean = true,
                      dwell: Boolean = false, delay: Int = 0) =
        Geofence(id, north / 111_195.0, 0.0, radius, entry, exit, dwell, delay, mapOf("zone" to id))

    private fun actions() = events.map { it.identifier + ":" + it.action }

    @Before
    fun setUp() {
        // Keeping runBlocking inside a block body makes setUp return Unit whatever the last call
        // inside yields, so it compiles to the void method JUnit expects.
        runBlocking {
            Device.reset()
            BGGeo.init(Device.context)
            bg = BGGeo.instance
            bg.ready { }
            bg.onGeofence { events += it }
        }
    }

    @Test
    fun managerStoresReplacesAndRemoves() = runBlocking {
        val geofences = bg.geofences
        geofences.add(fence("home", 0.0))
        geofences.addAll(listOf(fence("work", 5000.0, dwell = true, delay = 60000), fence("gym", 9000.0)))
        assertTrue(geofences.exists("work"))
        val work = geofences.get("work")
        assertEquals(5000.0 / 111_195.0, work.latitude, 1e-12)
        assertTrue(work.notifyOnDwell)
        assertEquals(60000, work.loiteringDelay)
        assertEquals(mapOf("zone" to "work"), work.extras)
        // Adding an existing identifier replaces that entry: the radius becomes 250 instead of 100
        // and the manager still holds three fences.
        geofences.add(fence("work", 6000.0, radius = 250f))
        assertEquals(250f, geofences.get("work").radius)
        // getAll returns the fences sorted by identifier, not in insertion order, since they were
        // added as home, work, gym.
        assertEquals(listOf("gym", "home", "work"), geofences.getAll().map { it.identifier })

        // Each invalid fence is paired with the word its error message must contain: an empty
        // identifier, a zero radius, latitude 91 and longitude 181.
        for ((bad, reason) in listOf(
            fence("", 0.0) to "identifier", fence("r", 0.0, radius = 0f) to "radius",
            Geofence("lat", 91.0, 0.0, 10f) to "latitude", Geofence("lng", 0.0, 181.0, 10f) to "longitude"
        )) {
            // Only the message text is checked, so any exception type passes as long as its
            // message names the rejected property.
            assertTrue(runCatching { geofences.add(bad) }.exceptionOrNull()!!.message!!.contains(reason))
        }
        assertEquals("Geofence not found: nope", runCatching { geofences.get("nope") }.exceptionOrNull()!!.message)
        // Removing an unknown identifier fails rather than doing nothing.
        assertTrue(runCatching { geofences.remove("nope") }.isFailure)

        geofences.remove("gym")
        assertFalse(geofences.exists("gym"))
        geofences.removeAll(listOf("home"))
        assertEquals(listOf("work"), geofences.getAll().map { it.identifier })
        // Without arguments removeAll clears every fence, while removeAll with a list removes only
        // the listed identifiers.
        geofences.removeAll()
        assertTrue(geofences.getAll().isEmpty())
    }

    @Test
    fun startGeofencesMonitorsEntryAndExitWithoutTracking() = runBlocking {
        val locations = mutableListOf<LocationEvent>()
        bg.onLocation { locations += it }
        bg.geofences.add(fence("shop", 1000.0))
        bg.startGeofences()
        assertEquals(TrackingMode.GEOFENCE, bg.state.trackingMode)
        assertTrue(bg.state.enabled)
        // The shop is centred at 1000 with radius 100, so the fix at 0 is outside, the fixes at
        // 950 and 1020 are inside and the one at 1300 is outside again: one ENTER and one EXIT.
        feed(fix(0.0, 0), fix(950.0, 60), fix(1020.0, 70), fix(1300.0, 80))
        assertEquals(listOf("shop:ENTER", "shop:EXIT"), actions())
        // Geofence-only mode delivers no onLocation events, yet each transition still carries its
        // location, with the geofence details attached under location.geofence.
        assertTrue(locations.isEmpty())
        val enter = events[0]
        assertEquals(100f, enter.radius)
        assertEquals(mapOf("zone" to "shop"), enter.extras)
        assertEquals("ENTER", enter.location.geofence!!.action)
        assertEquals("shop", enter.location.geofence!!.identifier)
        assertEquals(mapOf("zone" to "shop"), enter.location.geofence!!.extras)
        // Both transitions are persisted as store records whose event field is "geofence".
        assertEquals(2, bg.store.count)
        assertEquals("geofence", bg.store.all()[0]["event"])
    }

    @Test
    fun startMonitorsGeofencesTooAndDwellFollowsTheLoiteringDelay() = runBlocking {
        bg.geofences.add(fence("park", 0.0, dwell = true, delay = 20000))
        bg.start()
        // The fence is centred at 0 and the first fixes are inside it, so ENTER fires; DWELL needs
        // the 20000 loitering delay to run and arrives only with the fix at time 30.
        feed(fix(0.0, 0), fix(20.0, 10))
        assertEquals(listOf("park:ENTER"), actions())
        feed(fix(40.0, 30))
        assertEquals(listOf("park:ENTER", "park:DWELL"), actions())
        // A further fix inside the fence adds nothing, so DWELL fires once for this stay.
        feed(fix(60.0, 40))
        assertEquals(2, events.size)
    }

    @Test
    fun notifyFlagsOffFireNothing() = runBlocking {
        // With both notify flags off the fence still exists, but passing through its centre at 500
        // fires no events.
        bg.geofences.add(fence("quiet", 500.0, entry = false, exit = false))
        bg.startGeofences()
        feed(fix(0.0, 0), fix(500.0, 60), fix(1000.0, 120))
        assertTrue(events.isEmpty())
    }

    @Test
    fun proximityChangesAreReported() = runBlocking {
        val changes = mutableListOf<GeofencesChangeEvent>()
        bg.onGeofencesChange { changes += it }
        // The proximity radius is set before monitoring starts. "far" at 1800 is beyond 1000 from
        // the fix at 0 and within it from the fix at 1000 (800 away), so it appears in on once and
        // in off once the device returns to 0.
        bg.config.geolocation.geofenceProximityRadius = 1000
        bg.geofences.add(fence("far", 1800.0))
        bg.startGeofences()
        feed(fix(0.0, 0))
        assertTrue(changes.isEmpty())
        feed(fix(1000.0, 60))
        assertEquals(listOf("far"), changes.single().on.map { it.identifier })
        feed(fix(0.0, 120))
        // on holds geofence objects while off holds plain identifiers, which is why only the on
        // side is mapped.
        assertEquals(listOf("far"), changes[1].off)
        // Geofences added or removed near the device are reported too.
        bg.geofences.add(fence("near", 200.0))
        assertEquals(listOf("near"), changes[2].on.map { it.identifier })
        bg.geofences.remove("near")
        assertEquals(listOf("near"), changes[3].off)
    }
}
