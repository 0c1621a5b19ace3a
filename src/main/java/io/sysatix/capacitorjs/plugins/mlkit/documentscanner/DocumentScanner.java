package io.sysatix.capacitorjs.plugins.mlkit.documentscanner;

/**
 * Keeps the latest state of the Google document-scanner module install for its caller.
 */
public class DocumentScanner {

    private int moduleInstallState = -1;
    private Integer moduleInstallProgress;

    /**
     * @param state    install state of the update.
     * @param progress download progress in percent, or null when the update carries none.
     */
    public void handleGoogleDocumentScannerModuleInstallProgress(int state, Integer progress) {
        moduleInstallState = state;
        moduleInstallProgress = progress;
    }

    public int getModuleInstallState() {
        return moduleInstallState;
    }

    public Integer getModuleInstallProgress() {
        return moduleInstallProgress;
    }
}
