/*
 * Tests, under Robolectric, the device-facing parts of BGGeo: permission requests through
 * PermissionActivity, the battery-optimization and power-manager settings screens, sensor
 * detection, background-task wake locks and tone playback. setUp initializes and readies the
 * singleton before each test. Permission tests start a suspending request in async and yield so
 * that it launches the permission activity. They then drive that activity by hand through
 * answerPermissionRequest and await the result. Settings tests register resolvable intents with
 * the shadow package manager so that the screens become available.
 */
package com.dorbefen.locationmanager

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.ToneGenerator
import android.os.PowerManager
import android.provider.Settings
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.PermissionActivity
import com.dorbefen.locationmanager.kotlin.AccuracyAuthorization
import com.dorbefen.locationmanager.kotlin.BGGeo
import com.dorbefen.locationmanager.kotlin.PermissionStatus
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private lateinit var bg: BGGeo
    /**
     * Both are getters, so they read Device.context on each use. app casts it to Application,
     * which works only while Device.context is the application object.
     */
    private val context get() = Device.context
    private val app get() = shadowOf(Device.context as android.app.Application)

    @Before
    fun setUp() {
        runBlocking {
            BGGeo.init(context)
            bg = BGGeo.instance
            // ready with an empty block changes no settings, so each test starts from a readied
            // instance with default config.
            bg.ready { }
        }
    }

    /** Plays the system: the started permission activity asks, the test answers with [grant]. */
    private fun answerPermissionRequest(started: Intent, vararg grant: String): Array<String> {
        // setup drives the activity through create, start and resume with the intent the library
        // launched, so the activity makes its permission request as it would on a device.
        val activity = Robolectric.buildActivity(PermissionActivity::class.java, started).setup().get()
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        app.grantPermissions(*grant)
        // Results use 0 for PERMISSION_GRANTED and -1 for PERMISSION_DENIED. Asking for fine and
        // coarse while granting only fine gives [0, -1], and an empty grant gives -1 for every
        // entry.
        activity.onRequestPermissionsResult(PermissionActivity.REQUEST_CODE, asked,
            IntArray(asked.size) { if (asked[it] in grant) 0 else -1 })
        return asked
    }

    @Test
    fun requestPermissionAsksThroughTheCoreActivity() = runBlocking {
        // Under runBlocking the async body runs on the same thread, so the request starts only
        // when yield suspends the test. It then launches the permission activity and suspends,
        // waiting for the answer.
        val pending = async { bg.authorization.requestPermission() }
        yield()
        val started = app.nextStartedActivity
        assertEquals(PermissionActivity::class.java.name, started.component!!.className)
        val asked = answerPermissionRequest(started, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), asked.toList())
        // Fine and coarse without background location give WHEN_IN_USE.
        assertEquals(PermissionStatus.WHEN_IN_USE, pending.await())
        app.grantPermissions(ACCESS_BACKGROUND_LOCATION)
        app.clearNextStartedActivities()
        // With background location already granted, the request returns ALWAYS without launching
        // an activity, as the null check below confirms.
        assertEquals(PermissionStatus.ALWAYS, bg.authorization.requestPermission())
        assertNull(app.nextStartedActivity)
        assertEquals(PermissionStatus.ALWAYS.value, bg.authorization.state.getStatus())
    }

    @Test
    fun aRefusedPermissionReturnsDeniedAndSetActivityStartsFromIt() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Once an activity is set, the permission activity is launched from it, so the intent is
        // taken from that activity's shadow instead of the application's.
        bg.setActivity(activity)
        val pending = async { bg.authorization.requestPermission() }
        yield()
        // Nothing is granted, so every result is -1 and the request resolves to DENIED.
        answerPermissionRequest(shadowOf(activity).nextStartedActivity)
        assertEquals(PermissionStatus.DENIED, pending.await())
    }

    @Test
    fun temporaryFullAccuracy() = runBlocking {
        // Coarse alone means reduced accuracy. The full-accuracy request then asks for fine
        // location and nothing else, as the next assertion shows.
        app.grantPermissions(ACCESS_COARSE_LOCATION)
        val refused = async { bg.authorization.requestTemporaryFullAccuracy("navigation") }
        yield()
        assertEquals(listOf(ACCESS_FINE_LOCATION), answerPermissionRequest(app.nextStartedActivity).toList())
        assertEquals(AccuracyAuthorization.REDUCED, refused.await())
        val granted = async { bg.authorization.requestTemporaryFullAccuracy("navigation") }
        yield()
        answerPermissionRequest(app.nextStartedActivity, ACCESS_FINE_LOCATION)
        assertEquals(AccuracyAuthorization.FULL, granted.await())
        // With fine location held, the call returns FULL directly even with a null purpose. No
        // permission answer is given, so it does not wait on the permission activity.
        assertEquals(AccuracyAuthorization.FULL, bg.authorization.requestTemporaryFullAccuracy(null))
    }

    @Test
    fun batteryOptimizationScreen() {
        val settings = bg.deviceSettings
        assertFalse(settings.isIgnoringBatteryOptimizations)
        shadowOf(context.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .setIgnoringBatteryOptimizations(context.packageName, true)
        assertTrue(settings.isIgnoringBatteryOptimizations)

        // While nothing resolves the settings intent, the request is null and show returns false.
        // Registering a ResolveInfo below makes both succeed.
        assertNull(settings.requestIgnoreBatteryOptimizations())
        assertFalse(settings.showIgnoreBatteryOptimizations())
        val screen = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        shadowOf(context.packageManager).addResolveInfoForIntent(screen, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Battery" }
        })
        val request = settings.requestIgnoreBatteryOptimizations()!!
        assertEquals("IGNORE_BATTERY_OPTIMIZATIONS", request.action)
        // seen stays false until show launches the screen. Afterwards the same request reports
        // seen as true and a positive lastSeenAt.
        assertFalse(request.seen)
        assertTrue(settings.showIgnoreBatteryOptimizations())
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, app.nextStartedActivity.action)
        assertTrue(settings.requestIgnoreBatteryOptimizations()!!.seen)
        assertTrue(settings.requestIgnoreBatteryOptimizations()!!.lastSeenAt > 0)
    }

    @Test
    fun powerManagerScreenOnlyWhereAMakerProvidesOne() {
        val settings = bg.deviceSettings
        assertNull(settings.requestPowerManager())
        assertFalse(settings.showPowerManager())
        // This component is a manufacturer-specific settings screen. Until it resolves, no
        // power-manager request exists.
        val component = ComponentName("com.huawei.systemmanager",
            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent().setComponent(component), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = component.packageName; name = component.className }
        })
        assertEquals("POWER_MANAGER", settings.requestPowerManager()!!.action)
        assertTrue(settings.showPowerManager())
        // The launched intent targets exactly that component.
        assertEquals(component, app.nextStartedActivity.component)
        assertTrue(settings.requestPowerManager()!!.seen)
    }

    @Test
    fun sensorsAreThoseTheSensorManagerHas() {
        val sensorManager = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        sensorManager.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        sensorManager.addSensor(ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION))
        // The shadow sensor manager reports only the sensors added to it, so the gyroscope and
        // magnetometer read as absent.
        assertTrue(bg.sensors.hasAccelerometer)
        assertFalse(bg.sensors.hasGyroscope)
        assertFalse(bg.sensors.hasMagnetometer)
        assertTrue(bg.sensors.hasSignificantMotion)
    }

    @Test
    fun backgroundTasksHoldAWakeLockUntilStoppedOrTimedOut() {
        val ids = mutableListOf<Int>()
        // Each start passes its task id to the callback, and ids count up from 1 in start order.
        // Each task takes its own wake lock, which is fetched right after its start.
        bg.app.startBackgroundTask { ids += it }
        val first = ShadowPowerManager.getLatestWakeLock()
        bg.app.startBackgroundTask { ids += it }
        val second = ShadowPowerManager.getLatestWakeLock()
        assertEquals(listOf(1, 2), ids)
        assertTrue(first.isHeld && second.isHeld)
        // Stopping task 1 releases its own lock and leaves task 2's lock held.
        bg.app.stopBackgroundTask(1)
        assertFalse(first.isHeld)
        assertTrue(second.isHeld)
        // Advancing by BACKGROUND_TASK_TIMEOUT / 1000 + 1 moves past the timeout, so task 2's lock
        // is released with no stop call.
        Device.advance(BackgroundGeolocation.BACKGROUND_TASK_TIMEOUT / 1000 + 1)
        assertFalse(second.isHeld)
    }

    @Test
    fun playSoundPlaysTheTone() {
        bg.logger.playSound(ToneGenerator.TONE_PROP_BEEP)
        // The tone type passed to playSound is the last tone the shadow tone generator recorded.
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().last().type())
    }
}
