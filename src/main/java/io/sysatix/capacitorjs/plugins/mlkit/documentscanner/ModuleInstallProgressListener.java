/*
 * Forwards each Google Play services module install update to the DocumentScanner as its install
 * state plus a whole download percentage. isTerminateState tells callers when no more updates are
 * expected.
 */
package io.sysatix.capacitorjs.plugins.mlkit.documentscanner;

import com.google.android.gms.common.moduleinstall.InstallStatusListener;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;

public class ModuleInstallProgressListener implements InstallStatusListener {

    private final DocumentScanner implementation;

    public ModuleInstallProgressListener(DocumentScanner implementation) {
        this.implementation = implementation;
    }

    @Override
    public void onInstallStatusUpdated(ModuleInstallStatusUpdate update) {
        ModuleInstallStatusUpdate.ProgressInfo progressInfo = update.getProgressInfo();

        // Left null when the update carries no progress info, so the scanner can tell "unknown"
        // apart from zero percent.
        Integer progress = null;
        int installState = update.getInstallState();

        if (progressInfo != null) {
            long bytesDownloaded = progressInfo.getBytesDownloaded();
            long totalBytes = progressInfo.getTotalBytesToDownload();
            // The percentage is truncated toward zero, so 250 of 1000 bytes gives 25; a zero total
            // reports 0 rather than dividing by zero.
            progress = totalBytes > 0
                ? (int) (bytesDownloaded * 100.0 / totalBytes)
                : 0;
        }

        implementation.handleGoogleDocumentScannerModuleInstallProgress(installState, progress);
    }

    // Install states after which no further updates are expected
    public static boolean isTerminateState(int state) {
        return (
            state == ModuleInstallStatusUpdate.InstallState.STATE_CANCELED ||
            state == ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED ||
            state == ModuleInstallStatusUpdate.InstallState.STATE_FAILED
        );
    }
}
