/*
 * Bridges an install notice to VersionManager: onInstalled hands the scheduler's context to
 * VersionManager and then runs processPendingUpdate.
 */
package com.galtenor.lbsdk.base;

import android.content.Context;

/**
 * Runs the library's follow-up work. After an install is recorded, the pending update is
 * processed so that the "installed" marker is promoted.
 */
public class TaskScheduler {

    private final Context appContext;

    private TaskScheduler(Context context) {
        this.appContext = context;
    }

    public static TaskScheduler getInstance(Context context) {
        return new TaskScheduler(context);
    }

    public void onInstalled() {
        VersionManager vm = VersionManager.getInstance();
        // The context is set first so that processPendingUpdate runs against this scheduler's
        // context.
        vm.setContext(appContext);
        vm.processPendingUpdate();
    }
}
