/*
 * Checks how `ModuleInstallProgressListener` passes Play Services module-install updates on to a
 * `DocumentScanner`, storing the install state and a percent progress or null, and which install
 * states it treats as terminal.
 */
package io.sysatix

import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate
import io.sysatix.capacitorjs.plugins.mlkit.documentscanner.DocumentScanner
import io.sysatix.capacitorjs.plugins.mlkit.documentscanner.ModuleInstallProgressListener
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModuleInstallProgressListenerTest {
    @Test
    fun updatesReachTheScannerWithTheirProgress() {
        val scanner = DocumentScanner()
        val listener = ModuleInstallProgressListener(scanner)
        // 512 of 2048 bytes downloaded gives a progress of 25.
        listener.onInstallStatusUpdated(ModuleInstallStatusUpdate(1, ModuleInstallStatusUpdate.InstallState.STATE_DOWNLOADING, 512L, 2048L, 0))
        assertEquals(ModuleInstallStatusUpdate.InstallState.STATE_DOWNLOADING, scanner.moduleInstallState)
        assertEquals(25, scanner.moduleInstallProgress)
        // No progress info: the progress is unknown.
        listener.onInstallStatusUpdated(ModuleInstallStatusUpdate(1, ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED, null, null, 0))
        assertEquals(ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED, scanner.moduleInstallState)
        assertNull(scanner.moduleInstallProgress)
    }

    @Test
    fun onlyTerminalStatesTerminate() {
        // Scans state codes 0 to 10 and keeps those counted as terminal; the expected list is
        // sorted because the filter yields them in ascending order.
        val terminal = (0..10).filter { ModuleInstallProgressListener.isTerminateState(it) }
        assertEquals(listOf(
            ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED,
            ModuleInstallStatusUpdate.InstallState.STATE_CANCELED,
            ModuleInstallStatusUpdate.InstallState.STATE_FAILED
        ).sorted(), terminal)
    }
}
