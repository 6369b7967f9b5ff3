/*
 * Answers package questions through the context's PackageManager and returns the PackageManager
 * install codes held below. installPackage only checks that a package is known, giving success or
 * INSTALL_FAILED_INVALID_URI. enablePackage writes the enabled state and confirms it by reading it
 * back.
 */
package com.galtenor.lbsdk;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Install and enable state of packages, through the PackageManager. Results use the
 * PackageManager install codes: 1 on success, a negative code on failure.
 */
public class PackageStateHelper {

    public static final int INSTALL_SUCCEEDED = 1;
    public static final int INSTALL_FAILED_INVALID_URI = -3;
    public static final int INSTALL_FAILED_INTERNAL_ERROR = -110;

    private final PackageManager pm;

    private PackageStateHelper(Context context) {
        pm = context.getPackageManager();
    }

    /**
     * Builds a new helper on every call; nothing is cached between calls.
     */
    public static PackageStateHelper getInstance(Context context) {
        return new PackageStateHelper(context);
    }

    /**
     * Succeeds when the package is known to the PackageManager.
     */
    public int installPackage(int userId, String pkgName, int flags) {
        try {
            // Flags 0 ask for no extra info; only whether the lookup throws decides the result.
            pm.getPackageInfo(pkgName, 0);
            return INSTALL_SUCCEEDED;
        } catch (PackageManager.NameNotFoundException e) {
            return INSTALL_FAILED_INVALID_URI;
        }
    }

    /**
     * Sets the package enabled and succeeds when it reads back enabled.
     */
    public int enablePackage(int userId, String pkgName, int flags) {
        try {
            pm.setApplicationEnabledSetting(pkgName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, flags);
            // Any other read-back state, such as COMPONENT_ENABLED_STATE_DEFAULT, gives
            // INSTALL_FAILED_INTERNAL_ERROR.
            return pm.getApplicationEnabledSetting(pkgName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    ? INSTALL_SUCCEEDED : INSTALL_FAILED_INTERNAL_ERROR;
        } catch (IllegalArgumentException e) {
            // Thrown for a package name the PackageManager does not know.
            return INSTALL_FAILED_INVALID_URI;
        }
    }
}
