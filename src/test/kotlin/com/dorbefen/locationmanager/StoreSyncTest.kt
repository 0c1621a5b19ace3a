/*
 * Covers the location store and its HTTP sync against the stub TrackerServer. setUp obtains a JWT
 * pair from the server and points BGGeo at the server's locations and refresh URLs with autoSync
 * off. It also records every onHttp and onAuthorization event. Each test inserts or generates
 * records, calls sync or enables autoSync, then checks the store count, the bodies and headers the
 * server received, and the events emitted. The authorization tests rely on the server refusing
 * unknown access tokens and on the library refreshing, storing the new token and retrying.
 */
package com.dorbefen.locationmanager

import com.dorbefen.locationmanager.Device.feed
import com.dorbefen.locationmanager.Device.fix
import com.dorbefen.locationmanager.kotlin.BGGeo
import com.dorbefen.locationmanager.kotlin.Geofence
import stubs.TrackerServer
import com.dorbefen.locationmanager.kotlin.TransistorAuthorizationService
import com.dorbefen.locationmanager.kotlin.config.AuthorizationStrategy
import com.dorbefen.locationmanager.kotlin.config.HttpMethod
import com.dorbefen.locationmanager.kotlin.config.LocationsOrderDirection
import com.dorbefen.locationmanager.kotlin.config.PersistMode
import com.dorbefen.locationmanager.kotlin.events.AuthorizationEvent
import com.dorbefen.locationmanager.kotlin.events.HttpEvent
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class StoreSyncTest {
    private lateinit var bg: BGGeo
    private val server = TrackerServer(0)
    /**
     * Synchronized lists, so handlers running on another thread can append while the test reads
     * them.
     */
    private val http: MutableList<HttpEvent> = Collections.synchronizedList(mutableListOf())
    private val auth: MutableList<AuthorizationEvent> = Collections.synchronizedList(mutableListOf())

    /**
     * Builds the smallest map insert accepts, a coords map with latitude and longitude; north is
     * divided by 111_195.0, so record(5.0) gives a latitude of about 4.5e-5.
     */
    private fun record(north: Double) = mapOf("coords" to mapOf("latitude" to north / 111_195.0, "longitude" to 0.0))

    @Before
    fun setUp() = runBlocking {
        Device.reset()
        BGGeo.init(Device.context)
        bg = BGGeo.instance
        // The tokens are issued before ready, so the access and refresh tokens placed in the
        // config are ones the server accepts.
        val tokens = JSONObject(server.issue())
        bg.ready {
            http.url = server.url() + "/api/locations"
            // With autoSync off, records stay in the store until a test calls sync, which keeps
            // the counts below predictable.
            http.autoSync = false
            authorization.strategy = AuthorizationStrategy.JWT
            authorization.accessToken = tokens.getString("access_token")
            authorization.refreshToken = tokens.getString("refresh_token")
            authorization.refreshUrl = server.url() + "/api/refresh_token"
            authorization.refreshPayload = mapOf("refresh_token" to "{refreshToken}")
        }
        bg.onHttp { http += it }
        bg.onAuthorization { auth += it }
        // The trailing Unit makes the block's value Unit, so setUp compiles to the void method
        // JUnit requires.
        Unit
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun storeKeepsQueriesAndDestroysRecords() = runBlocking {
        bg.config.persistence.setExtras(mapOf("device" to "d1"))
        bg.start()
        feed(fix(0.0, 0))
        bg.changePace(true)
        feed(fix(100.0, 10), fix(200.0, 20))
        assertEquals(4, bg.store.count) // two motion changes, two locations
        val all = bg.store.all()
        assertEquals("motionchange", all.first()["event"])
        assertEquals("d1", (all.last()["extras"] as JSONObject).getString("device"))
        // Changing the order direction affects the next all() call: DESC returns the same four
        // records in reverse.
        bg.config.persistence.setLocationsOrderDirection(LocationsOrderDirection.DESC)
        assertEquals(all.reversed().map { it["uuid"] }, bg.store.all().map { it["uuid"] })

        // insert returns the new record's uuid, which destroy takes later; the extras map is
        // stored alongside the coords.
        val uuid = bg.store.insert(record(5.0) + ("extras" to mapOf("note" to "manual")))
        assertEquals(5, bg.store.count)
        // A map without coords is rejected with this message.
        assertEquals("Invalid location: coords with latitude and longitude are required",
            runCatching { bg.store.insert(mapOf("odometer" to 1)) }.exceptionOrNull()!!.message)
        bg.store.destroy(uuid)
        assertEquals(4, bg.store.count)
        bg.store.destroyAll()
        assertEquals(0, bg.store.count)
        bg.store.insert(record(1.0))
        // count is read right after destroyAllAsync, so the test needs the deletion to have
        // finished by then.
        bg.store.destroyAllAsync()
        assertEquals(0, bg.store.count)
    }

    @Test
    fun persistModeAndPruningLimits() = runBlocking {
        // NONE stores nothing and GEOFENCE stores only geofence records, so plain fixes are
        // dropped until LOCATION is set; the fix at 300 is the one record kept.
        bg.config.persistence.setPersistMode(PersistMode.NONE)
        bg.start()
        feed(fix(0.0, 0))
        bg.changePace(true)
        feed(fix(100.0, 10))
        assertEquals(0, bg.store.count)
        bg.config.persistence.setPersistMode(PersistMode.GEOFENCE)
        feed(fix(200.0, 20))
        assertEquals(0, bg.store.count)
        bg.config.persistence.setPersistMode(PersistMode.LOCATION)
        feed(fix(300.0, 30))
        assertEquals(1, bg.store.count)

        bg.config.persistence.setMaxRecordsToPersist(2)
        // With a limit of 2, the store would hold the earlier location plus three inserts, but
        // only the last two inserts remain: the oldest rows are removed first.
        val uuids = (1..3).map { bg.store.insert(record(it.toDouble())) }
        assertEquals(uuids.drop(1), bg.store.all().map { it["uuid"] })

        // -1 lifts the count limit so only the age limit applies: after two days with
        // maxDaysToPersist at 1, every earlier record is pruned and only the fresh insert is left.
        bg.config.persistence.setMaxRecordsToPersist(-1)
        bg.config.persistence.setMaxDaysToPersist(1)
        Device.advance(2 * 86_400)
        val fresh = bg.store.insert(record(9.0))
        assertEquals(listOf(fresh), bg.store.all().map { it["uuid"] })
    }

    @Test
    fun syncPostsEachRecordWithParamsHeadersAndRootProperty() = runBlocking {
        bg.config.edit {
            // params are merged into the top level of each body and the record itself goes under
            // rootProperty, as the body checks below show.
            http.method = HttpMethod.PUT; http.params = mapOf("device" to "x"); http.headers = mapOf("X-Key" to "k")
            http.rootProperty = "data"
        }
        val uuids = (1..3).map { bg.store.insert(record(it.toDouble())) }
        val synced = bg.store.sync()
        // sync returns the records it sent in insertion order and empties the store; with
        // batchSync off, each record goes in its own request.
        assertEquals(uuids, synced.map { it["uuid"] })
        assertEquals(0, bg.store.count)
        assertEquals(3, server.locations.size)
        val body = JSONObject(server.locations[0])
        assertEquals("x", body.getString("device"))
        assertEquals(uuids[0], body.getJSONObject("data").getString("uuid"))
        assertEquals("PUT", server.methods[0])
        // The header was sent as X-Key, and the server's map holds it under X-key.
        assertEquals("k", server.locationHeaders[0]["X-key"]!![0])
        assertEquals(listOf(200, 200, 200), http.map { it.statusCode })
        assertTrue(http.all { it.isSuccess && it.responseText.contains("success") })
    }

    @Test
    fun batchSyncSendsUpToMaxBatchSizeARequest() = runBlocking {
        bg.config.edit { http.batchSync = true; http.maxBatchSize = 2 }
        repeat(5) { bg.store.insert(record(it.toDouble())) }
        assertEquals(5, bg.store.sync().size)
        // With batchSync on and maxBatchSize 2, five records go out as batches of 2, 2 and 1, each
        // as an array under "location".
        assertEquals(listOf(2, 2, 1), server.locations.map { JSONObject(it).getJSONArray("location").length() })
    }

    @Test
    fun aRefusedRequestKeepsTheRecordsAndFailsTheSync() = runBlocking {
        bg.config.http.url = server.url() + "/api/nowhere"
        bg.store.insert(record(1.0))
        // The 404 path makes sync throw, the record stays in the store, and a single HTTP event
        // reports the status.
        assertTrue(runCatching { bg.store.sync() }.exceptionOrNull()!!.message!!.startsWith("HTTP 404"))
        assertEquals(1, bg.store.count)
        assertEquals(listOf(404), http.map { it.statusCode })
    }

    @Test
    fun autoSyncPostsOnceThresholdRecordsWait() = runBlocking {
        bg.config.edit { http.autoSync = true; http.autoSyncThreshold = 2 }
        bg.start()
        feed(fix(0.0, 0))
        // One waiting record is below the threshold of 2, so nothing has been posted after the
        // pause.
        Thread.sleep(300)
        assertEquals(0, server.locations.size)
        bg.changePace(true)
        feed(fix(100.0, 10))
        // Posting happens off the test thread, so the test polls for up to five seconds until the
        // three separate posts arrive.
        val deadline = System.nanoTime() + 5_000_000_000
        while (server.locations.size < 3 && System.nanoTime() < deadline) Thread.sleep(20)
        assertEquals(3, server.locations.size) // motionchange (stationary), motionchange (moving), location
    }

    @Test
    fun geofenceRecordsAutoSyncInGeofencesOnlyTracking() = runBlocking {
        bg.config.edit { http.autoSync = true; http.autoSyncThreshold = 1 }
        // The shop is centred on the first fix, so feeding that fix yields a geofence record, and
        // a threshold of 1 posts it at once.
        bg.geofences.add(Geofence("shop", 0.0, 0.0, 100f))
        bg.startGeofences()
        feed(fix(0.0, 0))
        val deadline = System.nanoTime() + 5_000_000_000
        while (server.locations.size < 1 && System.nanoTime() < deadline) Thread.sleep(20)
        // A single record is posted as an object under "location", unlike the arrays of the batch
        // test.
        assertEquals("geofence", JSONObject(server.locations.single()).getJSONObject("location").getString("event"))
    }

    @Test
    fun aRefusedTokenIsRefreshedStoredAndTheRequestRetried() = runBlocking {
        // The server does not know "stale", so the first attempt is refused; the library refreshes
        // with the configured refresh token, stores the returned access token in the config and
        // retries.
        bg.config.authorization.accessToken = "stale"
        bg.store.insert(record(1.0))
        assertEquals(1, bg.store.sync().size)
        assertEquals(1, auth.size)
        assertTrue(auth[0].isSuccess)
        assertEquals(200, auth[0].statusCode)
        assertEquals(bg.config.authorization.accessToken, auth[0].response!!["access_token"])
        // Index 0 already carries the new bearer token, so the refused attempt is not among the
        // location requests the server records.
        assertTrue(server.accessTokens.containsKey(bg.config.authorization.accessToken))
        assertEquals("Bearer " + bg.config.authorization.accessToken,
            server.locationHeaders[0]["Authorization"]!![0])

        // An expiry already past refreshes before the request.
        bg.config.authorization.expires = Device.now() - 1
        bg.store.insert(record(2.0))
        bg.store.sync()
        assertEquals(2, auth.size)
        // Only one HTTP event per sync appears, both 200: the refused attempt in the first sync
        // emits none, and the early refresh in the second avoids a refusal.
        assertEquals(listOf(200, 200), http.map { it.statusCode })
    }

    @Test
    fun aFailedRefreshFiresTheErrorAndFailsTheSync() = runBlocking {
        bg.config.authorization.accessToken = "stale"
        // A refresh token the server rejects makes the refresh fail with 401; sync then throws and
        // the record stays in the store.
        bg.config.authorization.refreshToken = "bogus"
        bg.store.insert(record(1.0))
        assertEquals("Token refresh failed", runCatching { bg.store.sync() }.exceptionOrNull()!!.message)
        assertFalse(auth[0].isSuccess)
        assertEquals(401, auth[0].statusCode)
        assertTrue(auth[0].error!!.contains("401"))
        assertEquals(1, bg.store.count)
    }

    @Test
    fun tokenServiceRegistersOnceAndReadyUsesTheToken() = runBlocking {
        // findOrCreateToken registers org and user with the server and derives the locations and
        // refresh URLs from the base URL it is given.
        val token = TransistorAuthorizationService.findOrCreateToken(Device.context, "org", "user", server.url())
        assertEquals(server.url() + "/api/locations", token.apiUrl)
        assertEquals(server.url() + "/api/refresh_token", token.refreshUrl)
        assertEquals(token.accessToken, token.toDictionary()["accessToken"])
        // A second call returns an equal token without registering again.
        assertEquals(token, TransistorAuthorizationService.findOrCreateToken(Device.context, "org", "user", server.url()))
        assertEquals(1, server.registrations.size)
        assertEquals("org", JSONObject(server.registrations[0]).getString("org"))
        // hasToken is queried with the bare host, not the full server URL.
        assertTrue(TransistorAuthorizationService.hasToken(Device.context, "127.0.0.1"))

        // ready with a token takes its credentials; clearing the server's tokens then forces the
        // same refresh-and-retry path as in the earlier test.
        bg.ready(token = token) { }
        server.accessTokens.clear() // the server refuses the token: the library refreshes it
        bg.store.insert(record(1.0))
        assertEquals(1, bg.store.sync().size)
        assertEquals(1, server.locations.size)
        assertTrue(auth.single().isSuccess)

        TransistorAuthorizationService.destroyToken(Device.context, server.url())
        assertFalse(TransistorAuthorizationService.hasToken(Device.context, "127.0.0.1"))
        TransistorAuthorizationService.destroyToken(Device.context, null) // the default dashboard url
    }
}
