package com.dorbefen.locationmanager.coroutines

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

/**
 * Resumes a continuation with an exception only while it is still active, so a callback that
 * arrives after cancellation is dropped instead of throwing.
 */
object ContinuationResumer {
    fun <T> resumeWithError(e: Throwable, cont: CancellableContinuation<T>) {
        if (cont.isActive) cont.resumeWithException(e)
    }

    fun <T> resumeWithException(e: Throwable, cont: CancellableContinuation<T>) = resumeWithError(e, cont)
}
