/*
 * Presents the core background-location adapter and its stored configuration as one Kotlin object
 * that holds only an application context. Every adapter call first fetches the adapter via
 * `BackgroundGeolocation.getInstance(context)`. The suspend methods turn the adapter's callbacks
 * into coroutine results: success resumes the continuation, and failure resumes it through
 * `ContinuationResumer.resumeWithError` with a `RuntimeException`. The `on*` methods and
 * `watchPosition` wrap each core event in its Kotlin event type before calling the caller's
 * lambda. They return an `EventSubscription` built around a lambda that undoes that registration.
 * `ready` edits the stored configuration, then hands control to the adapter, so the adapter sees
 * the edited values.
 */
package com.dorbefen.locationmanager.kotlin

import android.app.Activity
import android.content.Context
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.coroutines.ContinuationResumer
import com.dorbefen.locationmanager.event.EventManager
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent
import com.dorbefen.locationmanager.event.PowerSaveModeChangeEvent
import com.dorbefen.locationmanager.http.HttpResponse
import com.dorbefen.locationmanager.kotlin.config.AuthorizationStrategy
import com.dorbefen.locationmanager.kotlin.config.Config
import com.dorbefen.locationmanager.kotlin.config.ConfigEditor
import com.dorbefen.locationmanager.kotlin.config.TrackingMode
import com.dorbefen.locationmanager.kotlin.events.ActivityChangeEvent
import com.dorbefen.locationmanager.kotlin.events.AuthorizationEvent
import com.dorbefen.locationmanager.kotlin.events.ConnectivityChangeEvent
import com.dorbefen.locationmanager.kotlin.events.EnabledChangeEvent
import com.dorbefen.locationmanager.kotlin.events.GeofenceEvent
import com.dorbefen.locationmanager.kotlin.events.GeofencesChangeEvent
import com.dorbefen.locationmanager.kotlin.events.HeartbeatEvent
import com.dorbefen.locationmanager.kotlin.events.HttpEvent
import com.dorbefen.locationmanager.kotlin.events.LocationEvent
import com.dorbefen.locationmanager.kotlin.events.PowerSaveChangeEvent
import com.dorbefen.locationmanager.kotlin.events.ProviderChangeEvent
import com.dorbefen.locationmanager.kotlin.events.ScheduleEvent
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest
import com.dorbefen.locationmanager.location.TSWatchPositionRequest
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume
import com.dorbefen.locationmanager.event.ActivityChangeEvent as CoreActivityChangeEvent
import com.dorbefen.locationmanager.event.AuthorizationEvent as CoreAuthorizationEvent
import com.dorbefen.locationmanager.event.ConnectivityChangeEvent as CoreConnectivityChangeEvent
import com.dorbefen.locationmanager.event.GeofenceEvent as CoreGeofenceEvent
import com.dorbefen.locationmanager.event.GeofencesChangeEvent as CoreGeofencesChangeEvent
import com.dorbefen.locationmanager.event.HeartbeatEvent as CoreHeartbeatEvent
import com.dorbefen.locationmanager.event.LocationEvent as CoreLocationEvent
import com.dorbefen.locationmanager.scheduler.ScheduleEvent as CoreScheduleEvent

/**
 * Public entry point for the bggeo Kotlin API.
 *
 * Call [init] before accessing [instance]:
 *
 * ```
 * BGGeo.init(context)
 * BGGeo.instance.onLocation { event ->
 *     // handle event
 * }
 * ```
 *
 */
class BGGeo private constructor(private val context: Context) {
    /**
     * These helpers are built once per `BGGeo` from the same application context, so each `init`
     * call creates a fresh set along with the new instance.
     */
    val config = Config(context)
    val logger = Logger(context)
    val geofences = GeofenceManager(context)
    val sensors = Sensors(context)
    val app = App(context)
    val store = DataStore(context)
    val authorization = Authorization(context)
    /**
     * The getter looks the adapter up on every access instead of caching it in a field.
     */
    private val adapter: BackgroundGeolocation
        get() = BackgroundGeolocation.getInstance(context)

    val deviceSettings = DeviceSettings(context)

    /**
     * Builds a new snapshot on every read: most fields come from the stored `TSConfig`, while the
     * odometer comes from the adapter and is widened to `Double`. `trackingMode` is converted with
     * `toInt()` before `TrackingMode.fromValue` maps it.
     */
    val state: State
        get() {
            val c = TSConfig.getInstance(context)
            return State(
                enabled = c.enabled,
                isMoving = c.isMoving,
                trackingMode = TrackingMode.fromValue(c.trackingMode.toInt()),
                odometer = adapter.odometer.toDouble(),
                odometerError = c.odometerError,
                schedulerEnabled = c.schedulerEnabled,
                didDeviceReboot = c.didDeviceReboot(),
                isFirstBoot = c.isFirstBoot
            )
        }

    /**
     * Forwards the moving/stationary flag straight to the adapter; nothing is returned or awaited.
     */
    fun changePace(isMoving: Boolean) {
        adapter.changePace(isMoving)
    }

    /**
     * Defaults are a timeout of 30, desired accuracy 0.0, maximum age 0, 3 samples, and the
     * location persisted. Only `extras` is optional, and when it is null no extras are set on the
     * builder.
     */
    suspend fun getCurrentPosition(
        timeout: Int = 30,
        desiredAccuracy: Double = 0.0,
        maximumAge: Long = 0L,
        samples: Int = 3,
        persist: Boolean = true,
        extras: Map<String, Any>? = null
    ): LocationEvent = suspendCancellableCoroutine { cont ->
        val builder = TSCurrentPositionRequest.Builder(context)
            .setTimeout(timeout)
            .setDesiredAccuracy(desiredAccuracy)
            .setMaximumAge(maximumAge)
            .setSamples(samples)
            .setPersist(persist) as TSCurrentPositionRequest.Builder
        // The map is turned into an org.json `JSONObject`, so its values must be types that
        // `JSONObject` can wrap.
        extras?.let { builder.setExtras(JSONObject(it)) }
        // The Kotlin `LocationEvent` wraps the core event. An error code becomes part of the
        // exception message, so code 5 gives "getCurrentPosition error: 5" and a null code gives
        // "getCurrentPosition error: null".
        val request = (builder.setCallback(object : TSLocationCallback {
            override fun onLocation(event: CoreLocationEvent) {
                cont.resume(LocationEvent(event))
            }
            override fun onError(errorCode: Int?) {
                ContinuationResumer.resumeWithError(
                    RuntimeException("getCurrentPosition error: $errorCode"),
                    cont
                )
            }
        }) as TSCurrentPositionRequest.Builder).build()
        // The request is submitted only after the callback is attached, and the coroutine stays
        // suspended until one of the two callback methods resumes it.
        adapter.getCurrentPosition(request)
    }

    /**
     * `block` configures the stored settings through a `ConfigEditor`. Whether it runs depends on
     * first boot and `reset`, as traced below. The call returns only after the adapter reports
     * ready or fails.
     */
    suspend fun ready(
        reset: Boolean = true,
        token: TransistorToken? = null,
        block: (ConfigEditor.() -> Unit)
    ) {
        suspendCancellableCoroutine<Unit> { cont ->
            val existing = TSConfig.getInstance(context)
            // There are three cases. On first boot, `block` is applied to the existing config
            // without a reset. After first boot with `reset` true (the default), the config is
            // reset and then `block` is applied. After first boot with `reset` false, `block` is
            // skipped and the stored config stays as it was.
            if (existing.isFirstBoot) {
                config.edit(block)
            } else if (reset) {
                // Resetting before the edit means `block` starts from reset values, not from what
                // a previous run stored.
                existing.reset()
                config.edit(block)
            }

            // Apply a TransistorToken (if supplied) after [block]; its http/authorization
            // values override those set by [block].
            if (token != null) {
                // This runs in all three branches above, including when `block` was skipped. The
                // strategy is always set to JWT, and the refresh payload always comes from
                // `TransistorToken.REFRESH_PAYLOAD`, not from the token.
                config.edit {
                    http.url = token.apiUrl
                    authorization.strategy = AuthorizationStrategy.JWT
                    authorization.accessToken = token.accessToken
                    authorization.refreshToken = token.refreshToken
                    authorization.refreshUrl = token.refreshUrl
                    authorization.refreshPayload = TransistorToken.REFRESH_PAYLOAD
                    authorization.expires = token.expires
                }
            }

            // The adapter is told to become ready only after the configuration edits above have
            // been issued.
            adapter.ready(object : TSCallback {
                override fun onSuccess() {
                    cont.resume(Unit)
                }
                override fun onFailure(error: String?) {
                    // A null error message falls back to "ready failed".
                    ContinuationResumer.resumeWithError(RuntimeException(error ?: "ready failed"), cont)
                }
            })
        }
    }

    /**
     * Delegates to the adapter. Listeners registered by `onAuthorization` are added to
     * `EventManager` directly rather than through the adapter.
     */
    fun removeListeners() {
        adapter.removeListeners()
    }

    /**
     * Same as `setOdometer(0.0)`: it suspends until the adapter delivers a location and returns
     * that event.
     */
    suspend fun resetOdometer(): LocationEvent = setOdometer(0.0)

    /**
     * The activity is passed to the adapter; `BGGeo` itself keeps only the application context.
     */
    fun setActivity(activity: Activity) {
        adapter.setActivity(activity)
    }

    /**
     * Suspends until the adapter answers the odometer change with a location. An error code is
     * placed in the exception message, for example "setOdometer error: 3".
     */
    suspend fun setOdometer(value: Double): LocationEvent = suspendCancellableCoroutine { cont ->
        adapter.setOdometer(value, object : TSLocationCallback {
            override fun onLocation(event: CoreLocationEvent) {
                cont.resume(LocationEvent(event))
            }
            override fun onError(errorCode: Int?) {
                ContinuationResumer.resumeWithError(
                    RuntimeException("setOdometer error: $errorCode"),
                    cont
                )
            }
        })
    }

    /**
     * Suspends until the adapter's start callback fires. A null failure message becomes "start
     * failed".
     */
    suspend fun start() {
        suspendCancellableCoroutine<Unit> { cont ->
            adapter.start(object : TSCallback {
                override fun onSuccess() {
                    cont.resume(Unit)
                }
                override fun onFailure(error: String?) {
                    ContinuationResumer.resumeWithError(RuntimeException(error ?: "start failed"), cont)
                }
            })
        }
    }

    /**
     * Same bridging as `start`, with "startGeofences failed" as the fallback message.
     */
    suspend fun startGeofences() {
        suspendCancellableCoroutine<Unit> { cont ->
            adapter.startGeofences(object : TSCallback {
                override fun onSuccess() {
                    cont.resume(Unit)
                }
                override fun onFailure(error: String?) {
                    ContinuationResumer.resumeWithError(RuntimeException(error ?: "startGeofences failed"), cont)
                }
            })
        }
    }

    /**
     * Returns the adapter's `Boolean` result directly; unlike `start`, this call does not suspend.
     */
    fun startSchedule(): Boolean = adapter.startSchedule()

    /**
     * Same bridging as `start`, with "stop failed" as the fallback message.
     */
    suspend fun stop() {
        suspendCancellableCoroutine<Unit> { cont ->
            adapter.stop(object : TSCallback {
                override fun onSuccess() {
                    cont.resume(Unit)
                }
                override fun onFailure(error: String?) {
                    ContinuationResumer.resumeWithError(RuntimeException(error ?: "stop failed"), cont)
                }
            })
        }
    }

    /**
     * Forwards to the adapter with no result or callback.
     */
    fun stopSchedule() {
        adapter.stopSchedule()
    }

    /**
     * The adapter returns a closeable registration, and the subscription's lambda closes it. Most
     * of the other `on*` methods below follow the same pattern.
     */
    fun onActivityChange(callback: (ActivityChangeEvent) -> Unit): EventSubscription {
        val closeable = adapter.onActivityChange { event -> emitActivityChange(callback, event) }
        return EventSubscription { closeable.close() }
    }

    /**
     * Unlike the other listeners, this one registers with `EventManager` under the key
     * "authorization". Removal passes the same `coreListener` object, which is why it is kept in a
     * local and captured by the subscription.
     */
    fun onAuthorization(callback: (AuthorizationEvent) -> Unit): EventSubscription {
        val em = EventManager.getInstance(context)
        val coreListener = EventManager.EventListener<CoreAuthorizationEvent> { event ->
            emitAuthorization(callback, event)
        }
        em.addListener("authorization", coreListener)
        return EventSubscription {
            em.removeListener("authorization", coreListener)
        }
    }

    fun onConnectivityChange(callback: (ConnectivityChangeEvent) -> Unit): EventSubscription {
        val closeable = adapter.onConnectivityChange { event -> emitConnectivityChange(callback, event) }
        return EventSubscription { closeable.close() }
    }

    /**
     * The adapter reports only a `Boolean`, which is wrapped into an `EnabledChangeEvent`.
     */
    fun onEnabledChange(callback: (EnabledChangeEvent) -> Unit): EventSubscription {
        val closeable = adapter.onEnabledChange { enabled -> emitEnabledChange(callback, enabled) }
        return EventSubscription { closeable.close() }
    }

    fun onGeofence(callback: (GeofenceEvent) -> Unit): EventSubscription {
        val closeable = adapter.onGeofence { event -> emitGeofence(callback, event) }
        return EventSubscription { closeable.close() }
    }

    fun onGeofencesChange(callback: (GeofencesChangeEvent) -> Unit): EventSubscription {
        val closeable = adapter.onGeofencesChange { event -> emitGeofencesChange(callback, event) }
        return EventSubscription { closeable.close() }
    }

    fun onHeartbeat(callback: (HeartbeatEvent) -> Unit): EventSubscription {
        val closeable = adapter.onHeartbeat { event -> emitHeartbeat(callback, event) }
        return EventSubscription { closeable.close() }
    }

    fun onHttp(callback: (HttpEvent) -> Unit): EventSubscription {
        val closeable = adapter.onHttp { event -> emitHttp(callback, event) }
        return EventSubscription { closeable.close() }
    }

    /**
     * `onError` is empty, so only successful locations reach `callback` and error codes are
     * dropped.
     */
    fun onLocation(callback: (LocationEvent) -> Unit): EventSubscription {
        val closeable = adapter.onLocation(object : TSLocationCallback {
            override fun onLocation(event: CoreLocationEvent) {
                callback(LocationEvent(event))
            }
            override fun onError(errorCode: Int?) {}
        })
        return EventSubscription { closeable.close() }
    }

    /**
     * Built the same way as `onLocation`: motion-change locations are wrapped, and errors are
     * dropped.
     */
    fun onMotionChange(callback: (LocationEvent) -> Unit): EventSubscription {
        val closeable = adapter.onMotionChange(object : TSLocationCallback {
            override fun onLocation(event: CoreLocationEvent) {
                callback(LocationEvent(event))
            }
            override fun onError(errorCode: Int?) {}
        })
        return EventSubscription { closeable.close() }
    }

    /**
     * The action string is passed to `callback` unchanged.
     */
    fun onNotificationAction(callback: (String) -> Unit): EventSubscription {
        val closeable = adapter.onNotificationAction { action -> emitNotificationAction(callback, action) }
        return EventSubscription { closeable.close() }
    }

    /**
     * The adapter gives a nullable `Boolean`. It is wrapped first in the core
     * `PowerSaveModeChangeEvent` and then in the Kotlin `PowerSaveChangeEvent`.
     */
    fun onPowerSaveChange(callback: (PowerSaveChangeEvent) -> Unit): EventSubscription {
        val closeable = adapter.onPowerSaveChange { powerSaveMode -> emitPowerSaveChange(callback, powerSaveMode) }
        return EventSubscription { closeable.close() }
    }

    /**
     * Maps to the adapter's `onLocationProviderChange` registration.
     */
    fun onProviderChange(callback: (ProviderChangeEvent) -> Unit): EventSubscription {
        val closeable = adapter.onLocationProviderChange { event -> emitProviderChange(callback, event) }
        return EventSubscription { closeable.close() }
    }

    fun onSchedule(callback: (ScheduleEvent) -> Unit): EventSubscription {
        val closeable = adapter.onSchedule { event -> emitSchedule(callback, event) }
        return EventSubscription { closeable.close() }
    }

    /**
     * Defaults are an interval of 1000, a timeout of 60, and no persistence. `success` receives
     * every wrapped location, and `failure` receives an integer error code.
     */
    fun watchPosition(
        interval: Long = 1000L,
        timeout: Int = 60,
        persist: Boolean = false,
        extras: Map<String, Any>? = null,
        success: (LocationEvent) -> Unit,
        failure: (Int) -> Unit
    ): EventSubscription {
        // As in `getCurrentPosition`, the chained builder is cast back to the concrete builder
        // type, and `setCallback`'s result is cast again before `build()`.
        val builder = TSWatchPositionRequest.Builder(context)
            .setInterval(interval)
            .setTimeout(timeout)
            .setPersist(persist) as TSWatchPositionRequest.Builder
        extras?.let { builder.setExtras(JSONObject(it)) }
        val request = (builder.setCallback(object : TSLocationCallback {
            override fun onLocation(event: CoreLocationEvent) {
                success(LocationEvent(event))
            }
            override fun onError(errorCode: Int?) {
                // A null error code is reported as -1, so the caller's `failure` always gets an
                // `Int`.
                failure(errorCode ?: -1)
            }
        }) as TSWatchPositionRequest.Builder).build()

        adapter.watchPosition(request)

        // Closing the subscription asks the adapter to stop watching. Both outcomes of that stop
        // request are ignored, so the caller learns nothing about whether it succeeded.
        return EventSubscription {
            adapter.stopWatchPosition(object : TSCallback {
                override fun onSuccess() {}
                override fun onFailure(error: String?) {}
            })
        }
    }

    companion object {

        @Volatile private var sharedInstance: BGGeo? = null

        /**
         * Initialize the singleton with the application context of [context].
         * Each call replaces the current instance.
         */
        fun init(context: Context) {
            // Only the application context is kept, so the singleton does not hold on to an
            // `Activity` or other short-lived context passed in.
            val appContext = context.applicationContext
            sharedInstance = BGGeo(appContext)
        }

        /**
         * Throws `IllegalStateException` through Kotlin's `error()` when `init` has not stored an
         * instance yet.
         */
        val instance: BGGeo
            get() = sharedInstance ?: error(
                "BGGeo.init(context) must be called before accessing BGGeo.instance"
            )

        /**
         * These helpers convert a core event into its Kotlin wrapper and pass it to the caller's
         * listener. The registration methods above route events through them.
         */
        private fun emitActivityChange(listener: (ActivityChangeEvent) -> Unit, event: CoreActivityChangeEvent) {
            listener(ActivityChangeEvent(event))
        }

        private fun emitAuthorization(listener: (AuthorizationEvent) -> Unit, event: CoreAuthorizationEvent) {
            listener(AuthorizationEvent(event))
        }

        private fun emitConnectivityChange(listener: (ConnectivityChangeEvent) -> Unit, event: CoreConnectivityChangeEvent) {
            listener(ConnectivityChangeEvent(event))
        }

        private fun emitEnabledChange(listener: (EnabledChangeEvent) -> Unit, enabled: Boolean) {
            listener(EnabledChangeEvent(enabled))
        }

        private fun emitGeofence(listener: (GeofenceEvent) -> Unit, event: CoreGeofenceEvent) {
            listener(GeofenceEvent(event))
        }

        private fun emitGeofencesChange(listener: (GeofencesChangeEvent) -> Unit, event: CoreGeofencesChangeEvent) {
            listener(GeofencesChangeEvent(event))
        }

        private fun emitHeartbeat(listener: (HeartbeatEvent) -> Unit, event: CoreHeartbeatEvent) {
            listener(HeartbeatEvent(event))
        }

        private fun emitHttp(listener: (HttpEvent) -> Unit, event: HttpResponse) {
            listener(HttpEvent(event))
        }

        private fun emitNotificationAction(listener: (String) -> Unit, action: String) {
            listener(action)
        }

        /**
         * The nullable flag is passed through unchanged, so a null from the adapter reaches the
         * core event as null.
         */
        private fun emitPowerSaveChange(listener: (PowerSaveChangeEvent) -> Unit, powerSaveMode: Boolean?) {
            listener(PowerSaveChangeEvent(PowerSaveModeChangeEvent(powerSaveMode)))
        }

        private fun emitProviderChange(listener: (ProviderChangeEvent) -> Unit, event: LocationProviderChangeEvent) {
            listener(ProviderChangeEvent(event))
        }

        /**
         * Only `event.state` is passed on, so other data on the core schedule event is not
         * forwarded.
         */
        private fun emitSchedule(listener: (ScheduleEvent) -> Unit, event: CoreScheduleEvent) {
            listener(ScheduleEvent(event.state))
        }

    }
}
