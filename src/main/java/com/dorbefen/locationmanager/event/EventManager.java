/*
 * Keeps listeners in a concurrent map from event name to a copy-on-write list, and fire calls each
 * listener of that name synchronously on the calling thread. getInstance holds one instance per
 * application context and replaces it when a different one arrives, which leaves the old
 * instance's listeners behind. subscribe wraps addListener and returns a Subscription whose close
 * removes that same listener. removeListeners clears every name at once. fire casts each listener
 * to the value's type without a check, so the value must match what that name's listeners expect.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one event bus of the library: listeners are kept under an event name and called, in the
 * thread that fires, with each event of that name.
 */
public class EventManager {
    public static final String LOCATION = "location";
    public static final String MOTIONCHANGE = "motionchange";
    public static final String ACTIVITYCHANGE = "activitychange";
    public static final String PROVIDERCHANGE = "providerchange";
    public static final String GEOFENCE = "geofence";
    public static final String GEOFENCESCHANGE = "geofenceschange";
    public static final String HEARTBEAT = "heartbeat";
    public static final String HTTP = "http";
    public static final String SCHEDULE = "schedule";
    public static final String CONNECTIVITYCHANGE = "connectivitychange";
    public static final String ENABLEDCHANGE = "enabledchange";
    public static final String POWERSAVECHANGE = "powersavechange";
    public static final String NOTIFICATIONACTION = "notificationaction";
    public static final String AUTHORIZATION = "authorization";

    @FunctionalInterface
    public interface EventListener<T> {
        void onEvent(T event);
    }

    /**
     * What an onX call returns: closing it removes that one listener.
     */
    public interface Subscription extends AutoCloseable {
        @Override
        void close();
    }

    private static EventManager instance;

    private final Context context;
    private final Map<String, List<EventListener<?>>> listeners = new ConcurrentHashMap<>();

    public static synchronized EventManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Contexts are compared by identity; a new instance starts with no listeners.
        if (instance == null || instance.context != appContext) instance = new EventManager(appContext);
        return instance;
    }

    private EventManager(Context context) {
        this.context = context;
    }

    public <T> void addListener(String event, EventListener<T> listener) {
        // computeIfAbsent creates one list per name. CopyOnWriteArrayList lets listeners be added
        // or removed while fire iterates, because the loop reads a snapshot. Adding the same
        // listener twice makes it run twice.
        listeners.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public <T> void removeListener(String event, EventListener<T> listener) {
        List<EventListener<?>> list = listeners.get(event);
        // List.remove drops only the first equal entry, so a listener added twice needs two
        // removals; an unknown event name is ignored.
        if (list != null) list.remove(listener);
    }

    public <T> Subscription subscribe(String event, EventListener<T> listener) {
        addListener(event, listener);
        return () -> removeListener(event, listener);
    }

    public void removeListeners() {
        listeners.clear();
    }

    @SuppressWarnings("unchecked")
    public <T> void fire(String event, T value) {
        List<EventListener<?>> list = listeners.get(event);
        if (list == null) return;
        // A listener typed for another class fails with ClassCastException when called, and an
        // exception from any listener stops the listeners after it from running.
        for (EventListener<?> listener : list) ((EventListener<T>) listener).onEvent(value);
    }
}
