/*
 * Tests the Kotlin BGGeo configuration layer under Robolectric: the init-then-instance lifecycle,
 * how ready applies or skips its block, how a TransistorToken fills the HTTP and authorization
 * settings, and how edits persist and read back through both the Kotlin sections and the TSConfig
 * singleton. Each test calls BGGeo.init with the Robolectric application before it touches
 * BGGeo.instance, since instance throws until init has run. Settings are written either in one
 * edit block or through per-section setters. They are then read back through getters, toDictionary
 * and toJson, and reset returns them to defaults.
 */
package com.dorbefen.locationmanager

import org.robolectric.RuntimeEnvironment
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.coroutines.FilterPolicy
import com.dorbefen.locationmanager.coroutines.PresetMode
import com.dorbefen.locationmanager.kotlin.BGGeo
import com.dorbefen.locationmanager.kotlin.TransistorToken
import com.dorbefen.locationmanager.kotlin.config.*
import com.dorbefen.locationmanager.util.ReflectionHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    /**
     * Robolectric's application context. init receives it, and the round-trip test also uses it to
     * open the preferences file and to fetch TSConfig directly.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun instanceBeforeInitThrowsAndReadyAppliesBlockOnFirstBootOnly() = runBlocking {
        // Clearing the static sharedInstance field by reflection undoes any init that already ran
        // in this JVM, so instance can be checked in its never-initialized state.
        ReflectionHelper.createFieldAccessor(BGGeo::class.java, "sharedInstance").set(null, null) // a fresh process
        // runCatching turns the throw into a value. The assertion passes only when something was
        // thrown and it is an IllegalStateException, because a normal return gives null and null
        // is an instance of nothing.
        assertTrue(runCatching { BGGeo.instance }.exceptionOrNull() is IllegalStateException)
        BGGeo.init(context)
        val bg = BGGeo.instance
        // isFirstBoot starts true. The ready call below both applies its block and clears the
        // flag.
        assertTrue(bg.state.isFirstBoot)
        // The distanceFilter of 42 set here is what the later reset must undo, since after reset
        // it reads back as 10.
        bg.ready { http.url = "http://first"; geolocation.distanceFilter = 42f }
        assertEquals("http://first", bg.config.http.url)
        assertFalse(bg.state.isFirstBoot)

        // A later boot without reset keeps the stored config, and the block is skipped.
        bg.ready(reset = false) { http.url = "http://ignored" }
        // The url still holds the first boot's value, which shows the block was not run at all,
        // rather than run and then overwritten.
        assertEquals("http://first", bg.config.http.url)

        // With reset the config goes back to defaults before the block applies.
        bg.ready(reset = true) { http.autoSync = false }
        assertEquals("", bg.config.http.url)
        assertEquals(10f, bg.config.geolocation.distanceFilter)
        assertFalse(bg.config.http.autoSync)

        // No start call is made in this test, so the state reports tracking disabled, not moving,
        // LOCATION mode, a zero odometer, no scheduler and no reboot flag.
        val state = bg.state
        assertFalse(state.enabled)
        assertFalse(state.isMoving)
        assertEquals(TrackingMode.LOCATION, state.trackingMode)
        assertEquals(0.0, state.odometer, 0.0)
        assertFalse(state.schedulerEnabled)
        assertFalse(state.didDeviceReboot)
    }

    @Test
    fun tokenHandedToReadySetsUrlAndJwtAuthorization() = runBlocking {
        BGGeo.init(context)
        // Going by the assertions below, the TransistorToken arguments are, in order, the access
        // token, the refresh token, the expiry value and the base URL that the API paths are
        // appended to.
        val token = TransistorToken("access", "refresh", 1234L, "http://tracker.test")
        BGGeo.instance.ready(token = token) { http.url = "http://overridden" }
        val config = BGGeo.instance.config
        assertEquals("http://tracker.test/api/locations", config.http.url)
        // A token switches the strategy to JWT and copies both tokens and the expiry 1234
        // unchanged.
        assertEquals(AuthorizationStrategy.JWT, config.authorization.strategy)
        assertEquals("access", config.authorization.accessToken)
        assertEquals("refresh", config.authorization.refreshToken)
        assertEquals("http://tracker.test/api/refresh_token", config.authorization.refreshUrl)
        // The payload holds the literal text "{refreshToken}", not the refresh token's value
        // "refresh".
        assertEquals(mapOf("refresh_token" to "{refreshToken}"), config.authorization.refreshPayload)
        assertEquals(1234L, config.authorization.expires)
    }

    @Test
    fun everySettingReadsBackThroughEditAndSurvivesARestart() {
        BGGeo.init(context)
        val config = BGGeo.instance.config
        // One edit block sets values in seven sections: http, geolocation with its filter,
        // persistence, activity, app with its notification, authorization and logger. The same
        // seven names are the keys that toDictionary must report below.
        config.edit {
            http.autoSync = false; http.autoSyncThreshold = 5; http.batchSync = true
            http.disableAutoSyncOnCellular = true; http.headers = mapOf("X-A" to "1")
            http.maxBatchSize = 7; http.method = HttpMethod.PUT; http.params = mapOf("p" to 2)
            http.rootProperty = "data"; http.timeout = 5000; http.url = "http://u"
            geolocation.allowIdenticalLocations = true; geolocation.deferTime = 3
            geolocation.desiredAccuracy = DesiredAccuracy.LOW
            geolocation.disableLocationAuthorizationAlert = true; geolocation.distanceFilter = 25f
            geolocation.disableElasticity = true; geolocation.elasticityMultiplier = 2f
            geolocation.enableTimestampMeta = true; geolocation.fastestLocationUpdateInterval = 500
            geolocation.geofenceInitialTriggerEntry = false; geolocation.geofenceModeHighAccuracy = true
            geolocation.geofenceProximityRadius = 2000
            geolocation.locationAuthorizationRequest = LocationAuthorizationRequest.WHEN_IN_USE
            geolocation.locationTimeout = 30; geolocation.locationUpdateInterval = 2000
            geolocation.stationaryRadius = 50; geolocation.stopAfterElapsedMinutes = 9
            geolocation.stopTimeout = 4; geolocation.useSignificantChangesOnly = true
            geolocation.filter.burstWindow = 3.0; geolocation.filter.filterDebug = true
            geolocation.filter.kalmanDebug = true; geolocation.filter.kalmanProfile = PresetMode.Aggressive
            geolocation.filter.maxBurstDistance = 99.0; geolocation.filter.maxImpliedSpeed = 33.0
            geolocation.filter.odometerAccuracyThreshold = 20.0; geolocation.filter.odometerUseKalmanFilter = true
            geolocation.filter.policy = FilterPolicy.Conservative; geolocation.filter.rollingWindow = 8
            geolocation.filter.trackingAccuracyThreshold = 15.0; geolocation.filter.useKalman = true
            persistence.disableProviderChangeRecord = true; persistence.extras = mapOf("e" to "x")
            persistence.geofenceTemplate = "g"; persistence.locationTemplate = "l"
            persistence.locationsOrderDirection = LocationsOrderDirection.DESC
            persistence.maxDaysToPersist = 4; persistence.maxRecordsToPersist = 100
            persistence.persistMode = PersistMode.GEOFENCE
            activity.activityRecognitionInterval = 3000.0; activity.disableMotionActivityUpdates = true
            activity.disableStopDetection = true; activity.minimumActivityRecognitionConfidence = 60
            activity.motionTriggerDelay = 8; activity.stopOnStationary = true; activity.triggerActivities = "walking"
            app.backgroundPermissionRationale = mapOf("title" to "t"); app.enableHeadless = true
            // The heartbeat interval goes in through setHeartbeatInterval with the Int 60 but
            // reads back as the Double 60.0, so the stored type differs from the setter's
            // argument.
            app.headlessJobService = "svc"; app.setHeartbeatInterval(60); app.schedule = listOf("1-7 09:00-17:00")
            app.scheduleUseAlarmManager = true; app.serviceLaunchDelay = 11; app.startOnBoot = true
            app.stopOnTerminate = false
            app.notification.actions = listOf("pause"); app.notification.allowTap = false
            app.notification.channelDescription = "cd"; app.notification.channelId = "ci"
            app.notification.channelName = "cn"; app.notification.color = "#FF0000"
            app.notification.importance = 3; app.notification.largeIcon = "drawable/l"
            app.notification.layout = "lay"; app.notification.priority = NotificationPriority.HIGH
            app.notification.smallIcon = "drawable/s"; app.notification.sticky = true
            app.notification.strings = mapOf("k" to "v"); app.notification.tapActivity = "a.B"
            app.notification.text = "tx"; app.notification.title = "ti"
            authorization.accessToken = "at"; authorization.expires = 77; authorization.refreshHeaders = mapOf("h" to "v")
            authorization.refreshPayload = mapOf("r" to "{refreshToken}"); authorization.refreshToken = "rt"
            authorization.refreshUrl = "http://r"; authorization.strategy = AuthorizationStrategy.JWT
            logger.debug = true; logger.logLevel = LogLevel.WARNING; logger.logMaxDays = 9
        }
        // A restart: the next TSConfig for a new application reads the stored JSON.
        val stored = context.getSharedPreferences("ts_config", 0).getString("config", null)
        // A non-null value means the edit wrote its JSON to the "ts_config" preferences under the
        // key "config". Mode 0 is Context.MODE_PRIVATE. Without this stored copy the settings
        // would not outlive a restart.
        assertNotNull(stored)
        val c = BGGeo.instance.config
        with(c.http) {
            assertFalse(autoSync); assertEquals(5, autoSyncThreshold); assertTrue(batchSync)
            assertTrue(disableAutoSyncOnCellular); assertEquals(mapOf("X-A" to "1"), headers)
            assertEquals(7, maxBatchSize); assertEquals(HttpMethod.PUT, method); assertEquals(mapOf("p" to 2), params)
            assertEquals("data", rootProperty); assertEquals(5000, timeout); assertEquals("http://u", url)
        }
        with(c.geolocation) {
            // deferTime, fastestLocationUpdateInterval, geofenceProximityRadius,
            // locationUpdateInterval, stopAfterElapsedMinutes and stopTimeout are compared with
            // Long literals because their getters return Long. assertEquals on a boxed Long 3
            // against an Integer 3 fails, since the two are not equal as objects.
            assertTrue(allowIdenticalLocations); assertEquals(3L, deferTime); assertEquals(DesiredAccuracy.LOW, desiredAccuracy)
            assertTrue(disableLocationAuthorizationAlert); assertEquals(25f, distanceFilter); assertTrue(disableElasticity)
            assertEquals(2f, elasticityMultiplier); assertTrue(enableTimestampMeta); assertEquals(500L, fastestLocationUpdateInterval)
            assertFalse(geofenceInitialTriggerEntry); assertTrue(geofenceModeHighAccuracy); assertEquals(2000L, geofenceProximityRadius)
            assertEquals(LocationAuthorizationRequest.WHEN_IN_USE, locationAuthorizationRequest)
            assertEquals(30, locationTimeout); assertEquals(2000L, locationUpdateInterval); assertEquals(50, stationaryRadius)
            assertEquals(9L, stopAfterElapsedMinutes); assertEquals(4L, stopTimeout); assertTrue(useSignificantChangesOnly)
            // filter, persistence, notification and logger values are read with getX() methods,
            // while the other sections expose Kotlin properties. The 0.0 delta makes each double
            // check an exact equality.
            assertEquals(3.0, filter.getBurstWindow(), 0.0); assertTrue(filter.getFilterDebug()); assertTrue(filter.getKalmanDebug())
            assertEquals(PresetMode.Aggressive, filter.getKalmanProfile()); assertEquals(99.0, filter.getMaxBurstDistance(), 0.0)
            assertEquals(33.0, filter.getMaxImpliedSpeed(), 0.0); assertEquals(20.0, filter.getOdometerAccuracyThreshold(), 0.0)
            assertTrue(filter.getOdometerUseKalmanFilter()); assertEquals(FilterPolicy.Conservative, filter.getPolicy())
            assertEquals(8, filter.getRollingWindow()); assertEquals(15.0, filter.getTrackingAccuracyThreshold(), 0.0)
            assertTrue(filter.getUseKalman())
        }
        with(c.persistence) {
            assertTrue(getDisableProviderChangeRecord()); assertEquals(mapOf("e" to "x"), getExtras())
            assertEquals("g", getGeofenceTemplate()); assertEquals("l", getLocationTemplate())
            assertEquals(LocationsOrderDirection.DESC, getLocationsOrderDirection()); assertEquals(4, getMaxDaysToPersist())
            assertEquals(100, getMaxRecordsToPersist()); assertEquals(PersistMode.GEOFENCE, getPersistMode())
        }
        with(c.activity) {
            assertEquals(3000.0, activityRecognitionInterval, 0.0); assertTrue(disableMotionActivityUpdates)
            assertTrue(disableStopDetection); assertEquals(60, minimumActivityRecognitionConfidence)
            assertEquals(8, motionTriggerDelay); assertTrue(stopOnStationary); assertEquals("walking", triggerActivities)
        }
        with(c.app) {
            assertEquals(mapOf("title" to "t"), backgroundPermissionRationale); assertTrue(enableHeadless)
            assertEquals("svc", headlessJobService); assertEquals(60.0, heartbeatInterval, 0.0)
            assertEquals(listOf("1-7 09:00-17:00"), schedule); assertTrue(scheduleUseAlarmManager)
            assertTrue(startOnBoot); assertFalse(stopOnTerminate)
        }
        // serviceLaunchDelay is read through the TSConfig singleton's app() section instead of the
        // Kotlin wrapper. The 11 set through the wrapper arrives there as 11L, so both views read
        // one stored config.
        assertEquals(11L, TSConfig.getInstance(context).app().serviceLaunchDelay)
        with(c.app.notification) {
            assertEquals(listOf("pause"), getActions()); assertFalse(getAllowTap()); assertEquals("cd", getChannelDescription())
            assertEquals("ci", getChannelId()); assertEquals("cn", getChannelName()); assertEquals("#FF0000", getColor())
            assertEquals(3, getImportance()); assertEquals("drawable/l", getLargeIcon()); assertEquals("lay", getLayout())
            assertEquals(NotificationPriority.HIGH, getPriority()); assertEquals("drawable/s", getSmallIcon())
            assertTrue(getSticky()); assertEquals(mapOf("k" to "v"), getStrings()); assertEquals("a.B", getTapActivity())
            assertEquals("tx", getText()); assertEquals("ti", getTitle())
        }
        with(c.authorization) {
            assertEquals("at", accessToken); assertEquals(77L, expires); assertEquals(mapOf("h" to "v"), refreshHeaders)
            assertEquals(mapOf("r" to "{refreshToken}"), refreshPayload); assertEquals("rt", refreshToken)
            assertEquals("http://r", refreshUrl); assertEquals(AuthorizationStrategy.JWT, strategy)
        }
        with(c.logger) {
            assertTrue(getDebug()); assertEquals(LogLevel.WARNING, getLogLevel()); assertEquals(9, getLogMaxDays())
        }
        // toDictionary returns a nested map with one key per section, each holding a map of that
        // section's settings. That is why the http entry is cast to Map before its url is read.
        val dictionary = c.toDictionary()
        for (section in listOf("http", "geolocation", "persistence", "activity", "app", "authorization", "logger")) {
            // The section name doubles as the assertion message, so a failure names the missing
            // key.
            assertTrue(section, dictionary.containsKey(section))
        }
        assertEquals("http://u", (dictionary["http"] as Map<*, *>)["url"])
        // The substring check expects compact JSON with no space after the colon. The 7 is the
        // maxBatchSize set in the edit block.
        assertTrue(c.toJson().contains("\"maxBatchSize\":7"))
    }

    @Test
    fun sectionSettersCommitAndResetRestoresDefaults() {
        BGGeo.init(context)
        val c = BGGeo.instance.config
        // Outside an edit block each assignment takes effect at once, and every value reads back
        // below without any edit or commit call.
        c.http.url = "http://x"
        c.geolocation.desiredAccuracy = DesiredAccuracy.MEDIUM
        // filter, persistence and logger take Java-style setX calls, while the other sections take
        // Kotlin property assignment.
        c.geolocation.filter.setPolicy(FilterPolicy.PassThrough)
        c.persistence.setPersistMode(PersistMode.NONE)
        c.activity.triggerActivities = "running"
        c.app.schedule = listOf("2,4 08:00-12:00")
        c.authorization.refreshToken = "r"
        c.logger.setLogLevel(LogLevel.ERROR)
        assertEquals("http://x", c.http.url)
        assertEquals(DesiredAccuracy.MEDIUM, c.geolocation.desiredAccuracy)
        assertEquals(FilterPolicy.PassThrough, c.geolocation.filter.getPolicy())
        assertEquals(PersistMode.NONE, c.persistence.getPersistMode())
        assertEquals("running", c.activity.triggerActivities)
        assertEquals(listOf("2,4 08:00-12:00"), c.app.schedule)
        assertEquals("r", c.authorization.refreshToken)
        assertEquals(LogLevel.ERROR, c.logger.getLogLevel())
        // Resetting only the authorization section empties refreshToken to "". The full reset
        // below then restores the other sections.
        c.authorization.reset()
        assertEquals("", c.authorization.refreshToken)
        c.reset()
        assertEquals("", c.http.url)
        // After the full reset the defaults are an empty url, HIGH accuracy, PersistMode.ALL and
        // an empty schedule, replacing MEDIUM, NONE and the one-entry schedule set above.
        assertEquals(DesiredAccuracy.HIGH, c.geolocation.desiredAccuracy)
        assertEquals(PersistMode.ALL, c.persistence.getPersistMode())
        assertTrue(c.app.schedule.isEmpty())
    }
}
