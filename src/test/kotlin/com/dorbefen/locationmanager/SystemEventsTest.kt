/*
 * Drives BGGeo through Android system events on Robolectric: the simulated clock via
 * Device.advance, broadcasts for provider, connectivity and power-save changes, a boot broadcast
 * for restarts, detected activities, and the tracking notification. Schedule is tested both
 * through bg.startSchedule, with the clock moved to exact minute boundaries, and directly through
 * isActive and nextBoundary on fixed dates. Each test starts from Device.reset and a freshly
 * initialised, ready BGGeo.
 */
package com.dorbefen.locationmanager

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.PowerManager
import com.dorbefen.locationmanager.Device.activity
import com.dorbefen.locationmanager.Device.advance
import com.dorbefen.locationmanager.Device.feed
import com.dorbefen.locationmanager.Device.fix
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.BootReceiver
import com.dorbefen.locationmanager.kotlin.BGGeo
import com.dorbefen.locationmanager.kotlin.events.ActivityChangeEvent
import com.dorbefen.locationmanager.kotlin.events.HeartbeatEvent
import com.dorbefen.locationmanager.kotlin.events.ProviderChangeEvent
import com.dorbefen.locationmanager.kotlin.events.ScheduleEvent
import com.dorbefen.locationmanager.scheduler.Schedule
import com.google.android.gms.location.DetectedActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SystemEventsTest {
    private lateinit var bg: BGGeo
    private val context get() = Device.context

    @Before
    fun setUp() {
        runBlocking {
            Device.reset()
            BGGeo.init(context)
            bg = BGGeo.instance
            bg.ready { }
        }
    }

    private fun broadcast(intent: Intent) {
        // setPackage confines the broadcast to this app's receivers; Device.idle then lets the
        // queued delivery run before the assertions.
        context.sendBroadcast(intent.setPackage(context.packageName))
        Device.idle()
    }

    /** Moves the clock to 10:00 of the next day; returns that day (1 = Sunday … 7 = Saturday). */
    private fun tomorrowAtTen(): Int {
        val target = Calendar.getInstance().apply {
            timeInMillis = Device.now(); add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // advance takes seconds, so the gap in milliseconds is divided by 1000.
        advance((target.timeInMillis - Device.now()) / 1000)
        return target.get(Calendar.DAY_OF_WEEK)
    }

    @Test
    fun scheduleStartsAndStopsTrackingAtItsBoundaries() {
        assertFalse(bg.startSchedule()) // empty schedule
        val day = tomorrowAtTen()
        // "nonsense" is ignored, leaving one window from 10:01 to 10:03 on the weekday the clock
        // now shows at 10:00.
        bg.config.app.schedule = listOf("nonsense", "$day 10:01-10:03")
        val events = mutableListOf<ScheduleEvent>()
        bg.onSchedule { events += it }
        // startSchedule returns true once a valid entry exists; at 10:00 the window has not opened
        // yet, so tracking stays off and the first event reports enabled as false.
        assertTrue(bg.startSchedule())
        assertTrue(bg.state.schedulerEnabled)
        assertFalse(bg.state.enabled)
        assertEquals(false, events.last().state["enabled"])
        // 61 seconds reach 10:01:01, inside the window; 120 more reach 10:03:01, past its end,
        // giving three events in all.
        advance(61)
        assertTrue(bg.state.enabled)
        assertEquals(true, events.last().state["enabled"])
        advance(120)
        assertFalse(bg.state.enabled)
        assertEquals(3, events.size)
        bg.stopSchedule()
        assertFalse(bg.state.schedulerEnabled)
        // A week later the same weekday window comes round again, but with the scheduler stopped
        // no further event fires.
        advance(7 * 86_400)
        assertEquals(3, events.size)
    }

    @Test
    fun scheduleMatchesDaysAndTimesAcrossEntries() {
        fun at(day: Int, hour: Int, minute: Int) = Calendar.getInstance().apply {
            set(2026, Calendar.DECEMBER, 13 + day - 1, hour, minute, 0); set(Calendar.MILLISECOND, 0) // 13th: a Sunday
        }.timeInMillis
        // Days run from 1 = Sunday to 7 = Saturday: the first entry covers Monday and Wednesday,
        // the second Saturday evening, and the third uses hours past 24.
        val schedule = Schedule(listOf("2,4 08:00-12:00", "7 20:00-22:30", "1-3 25:00-26:00"))
        assertTrue(schedule.isActive(at(2, 9, 0)))
        assertTrue(schedule.isActive(at(4, 11, 59)))
        assertFalse(schedule.isActive(at(3, 9, 0)))
        // The end time is exclusive, so Monday 12:00 falls outside 08:00-12:00.
        assertFalse(schedule.isActive(at(2, 12, 0)))
        assertTrue(schedule.isActive(at(7, 22, 29)))
        assertEquals(at(2, 12, 0), schedule.nextBoundary(at(2, 9, 0)))
        // From Monday 12:00 the next boundary is Wednesday 08:00; if the 25:00 entry counted as an
        // hour early on Wednesday it would come first, so that entry adds no boundary.
        assertEquals(at(4, 8, 0), schedule.nextBoundary(at(2, 12, 0)))
        assertEquals(at(7, 20, 0), schedule.nextBoundary(at(4, 12, 0)))
        // A day of 9 and an end before the start both leave no valid entry, so the schedule is
        // empty.
        assertTrue(Schedule(listOf("9 10:00-11:00", "3 11:00-10:00")).isEmpty())
        assertTrue(Schedule(listOf("1-7 00:00-24:00")).isActive(at(5, 23, 59)))
    }

    @Test
    fun heartbeatCarriesTheLastLocationWhileTracking() = runBlocking {
        // With a 60-second interval, advancing 60 seconds produces one beat.
        bg.config.app.heartbeatInterval = 60.0
        val beats = mutableListOf<HeartbeatEvent>()
        bg.onHeartbeat { beats += it }
        bg.start()
        advance(60)
        // No fix has arrived yet, so the first beat has no location.
        assertNull(beats.single().location)
        feed(fix(0.0, 0))
        advance(60)
        assertEquals(0.0, beats[1].location!!.coords!!.latitude, 0.0)
        // Not while moving; an interval of 0 stops it.
        bg.changePace(true)
        advance(60)
        // While moving, another 60 seconds produce no beat.
        assertEquals(2, beats.size)
        bg.changePace(false)
        bg.config.app.heartbeatInterval = 0.0
        advance(180)
        assertEquals(2, beats.size)
        bg.stop()
    }

    @Test
    fun providerConnectivityAndPowerSaveChanges() = runBlocking {
        val providers = mutableListOf<ProviderChangeEvent>()
        val connectivity = mutableListOf<Boolean>()
        val powerSave = mutableListOf<Boolean>()
        bg.onProviderChange { providers += it }
        bg.onConnectivityChange { connectivity += it.isConnected }
        bg.onPowerSaveChange { powerSave += it.isPowerSaveMode() }

        bg.start()
        feed(fix(0.0, 0))
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Turning GPS off and broadcasting the provider change adds a providerchange row with gps
        // false, recorded at the last fix.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        broadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        // Recorded while tracking at the last fix, unless disableProviderChangeRecord.
        val record = bg.store.all().last()
        assertEquals("providerchange", record["event"])
        assertFalse((record["provider"] as JSONObject).getBoolean("gps"))
        val count = bg.store.count
        bg.config.persistence.setDisableProviderChangeRecord(true)
        broadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        // With disableProviderChangeRecord set, the next change adds no row, though the event
        // still reaches the handler.
        assertEquals(count, bg.store.count)
        val last = providers.last()
        assertFalse(last.getGps())
        assertEquals(2, last.getStatus()) // DENIED: no location permission yet
        assertEquals(1, last.getAccuracyAuthorization())
        assertFalse(bg.authorization.state.getGps())

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the next connectivity broadcast report a disconnected state.
        shadowOf(cm).setActiveNetworkInfo(null)
        broadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertEquals(false, connectivity.last())

        shadowOf(context.getSystemService(Context.POWER_SERVICE) as PowerManager).setIsPowerSaveMode(true)
        broadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        assertEquals(true, powerSave.last())
        assertTrue(bg.deviceSettings.isPowerSaveMode)
    }

    @Test
    fun bootResumesTrackingOnlyWithStartOnBoot() = runBlocking {
        bg.config.app.startOnBoot = true
        bg.start()
        // Each reboot: a new process (a new application context over the same storage), booted later.
        fun reboot(): BGGeo {
            context.getSharedPreferences("ts_config", Context.MODE_PRIVATE).edit().putLong("boot_time", -3_600_000).commit()
            // Overriding getApplicationContext to return the wrapper itself makes init see a new
            // application context.
            val booted = object : ContextWrapper(context) { override fun getApplicationContext() = this }
            BootReceiver().onReceive(booted, Intent(Intent.ACTION_BOOT_COMPLETED))
            // BootReceiver handles the boot first; init then replaces BGGeo.instance, which reboot
            // returns.
            BGGeo.init(booted)
            return BGGeo.instance
        }
        val resumed = reboot()
        assertTrue(resumed.state.enabled)
        assertTrue(resumed.state.didDeviceReboot)
        val motion = mutableListOf<Boolean>()
        resumed.onMotionChange { motion += it.isMoving }
        // Tracking has resumed, so the fixes at 0 and 100 switch the state to moving exactly once.
        feed(fix(0.0, 0), fix(100.0, 10))
        assertEquals(listOf(true), motion)

        // Turning startOnBoot off on the resumed instance is enough for the next reboot to leave
        // tracking disabled.
        resumed.config.app.startOnBoot = false
        assertFalse(reboot().state.enabled)
    }

    @Test
    fun trackingNotificationAndItsActions() = runBlocking {
        bg.config.edit {
            app.notification.title = "Tracking"; app.notification.text = "On the move"
            app.notification.actions = listOf("pause", "resume"); app.notification.color = "#00FF00"
            app.notification.channelId = "trips"; app.notification.sticky = true
        }
        val pressed = mutableListOf<String>()
        bg.onNotificationAction { pressed += it }
        bg.start()
        val nm = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val notification = nm.getNotification(BackgroundGeolocation.NOTIFICATION_ID)
        assertEquals("Tracking", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("On the move", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("trips", notification.channelId)
        // "#00FF00" carries no alpha, so the colour comes back fully opaque as 0xFF00FF00.
        assertEquals(0xFF00FF00.toInt(), notification.color)
        assertEquals(listOf("pause", "resume"), notification.actions.map { it.title.toString() })
        bg.config.edit { app.notification.title = "Paused" }
        // Editing the config updates the notification already posted under the same id.
        assertEquals("Paused", nm.getNotification(BackgroundGeolocation.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TITLE))
        // Sending the second action delivers its title, "resume", to onNotificationAction once the
        // queued work runs.
        notification.actions[1].actionIntent.send()
        Device.idle()
        assertEquals(listOf("resume"), pressed)
        bg.stop()
        // Stopping removes the notification.
        assertNull(nm.getNotification(BackgroundGeolocation.NOTIFICATION_ID))
    }

    @Test
    fun activityChangesAboveTheConfidenceEngageMoving() = runBlocking {
        val changes = mutableListOf<ActivityChangeEvent>()
        bg.onActivityChange { changes += it }
        bg.start()
        feed(fix(0.0, 0))
        activity(DetectedActivity.WALKING, 50) // below minimumActivityRecognitionConfidence (75)
        assertTrue(changes.isEmpty())
        // 80 clears the threshold: the change fires with the activity name in lower case, and the
        // state switches to moving.
        activity(DetectedActivity.WALKING, 80)
        assertEquals("walking", changes.single().activity)
        assertEquals(80, changes.single().confidence)
        assertTrue(bg.state.isMoving)
        activity(DetectedActivity.WALKING, 90) // no change of activity
        assertEquals(1, changes.size)
        // With motion activity updates disabled, even a new activity at 95 fires nothing; updates
        // are re-enabled before stop, so the final check shows that stop alone blocks the last
        // one.
        bg.config.activity.disableMotionActivityUpdates = true
        activity(DetectedActivity.IN_VEHICLE, 95)
        assertEquals(1, changes.size)
        bg.config.activity.disableMotionActivityUpdates = false
        bg.stop() // removes the request
        activity(DetectedActivity.ON_FOOT, 95)
        assertEquals(1, changes.size)
    }

    @Test
    fun anActivityOutsideTriggerActivitiesDoesNotEngageMoving() = runBlocking {
        // Only in_vehicle may engage moving: running at 90 is ignored, while in_vehicle at 90
        // engages it.
        bg.config.activity.triggerActivities = "in_vehicle"
        bg.start()
        activity(DetectedActivity.RUNNING, 90)
        assertFalse(bg.state.isMoving)
        activity(DetectedActivity.IN_VEHICLE, 90)
        assertTrue(bg.state.isMoving)
    }
}
