/*
 * AutoCloseable handle whose first close runs the cancel action; later closes do nothing. Identity
 * equality keeps each handle distinct when storeIn adds it to a set.
 */
package com.dorbefen.locationmanager.kotlin

class EventSubscription internal constructor(private val cancel: () -> Unit) : AutoCloseable {
    @Volatile private var closed = false

    override fun close() {
        if (!closed) {
            closed = true
            cancel()
        }
    }

    override fun hashCode(): Int = System.identityHashCode(this)
    override fun equals(other: Any?): Boolean = this === other

    fun storeIn(set: MutableSet<EventSubscription>): EventSubscription {
        set.add(this)
        return this
    }
}
