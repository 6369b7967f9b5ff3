/*
 * Installs an uncaught-exception handler that logs a fatal Java exception, wraps it in a
 * CrashReport and sends it by intent to a crash-report service in the same app, then ends the
 * process. init finds the current process name and loads the optional native crash library unless
 * the name ends in :lbcore, :lbmain or :lebian.base. It installs nothing when no service resolves
 * or when it runs inside that service's own process. Static helpers build a text report from
 * system properties and package data, read hidden system properties through reflection, and choose
 * a writable debug directory.
 */
package com.galtenor.lbsdk.debug;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LBSdkCrashHandlerManager implements UncaughtExceptionHandler {

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static LBSdkCrashHandlerManager instance;
    private Context context = null;
    private String processName = null;
    /**
     * Set on the first crash so that a second uncaught exception arriving during handling is not
     * reported again.
     */
    private boolean handlingCrash = false;
    /**
     * The previous handlers are saved here, but uncaughtException never calls them; it always ends
     * the process itself.
     */
    private UncaughtExceptionHandler defaultHandler = null;
    private UncaughtExceptionHandler threadHandler = null;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Set only after System.loadLibrary succeeds; the native methods are called only while it is
     * true.
     */
    private static boolean nativeLoaded = false;
    private static Method propertyGetter;

    static {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            propertyGetter = systemProperties.getDeclaredMethod("get", String.class, String.class);
            propertyGetter.setAccessible(true);
        } catch (Exception e) {
            propertyGetter = null;
        }
    }

    /**
     * The stack trace is appended after a newline, so it appears in the same log entry as the
     * message.
     */
    private static int logError(String tag, String what, Throwable error) {
        return Log.e(tag, what + '\n' + Log.getStackTraceString(error));
    }

    public static LBSdkCrashHandlerManager getInstance() {
        synchronized (LBSdkCrashHandlerManager.class) {
            if (instance == null) {
                instance = new LBSdkCrashHandlerManager();
            }
            return instance;
        }
    }

    /**
     * Prefers the app-specific external files directory and falls back to a private internal
     * directory of the same type name. It returns null when neither can be created and written.
     */
    public static File getDebugDir(Context context, String type) {
        File dir = context.getExternalFilesDir(type);
        if (dir != null) {
            dir.mkdirs();
        }
        if (dir == null || !dir.exists() || !dir.canWrite()) {
            dir = context.getDir(type, Context.MODE_PRIVATE);
            if (dir != null) {
                dir.mkdirs();
            }
        }
        if (dir == null || !dir.exists() || !dir.canWrite()) {
            dir = null;
        }
        return dir;
    }

    /**
     * Scans the running app processes for a matching pid and returns null when none matches.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> apps = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo app : apps) {
            if (app != null && app.pid == pid) {
                return app.processName;
            }
        }
        return null;
    }

    /**
     * Builds a plain-text report with a system section and an exception section. Each property
     * that cannot be read appears as "unknown".
     */
    public static String buildReport(String processName, PackageInfo packageInfo, CrashReport report) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, false);
        Date now = new Date();
        pw.println("---------------------------------------- SYSTEM INFO -----------------------------------");
        pw.print("\n\n");
        pw.println("CrashTime:" + dateFormat.format(now));
        pw.println("dalvik.vm.checkjni:" + getSystemProperty("dalvik.vm.checkjni", "unknown"));
        pw.println("debug.checkjni:" + getSystemProperty("debug.checkjni", "unknown"));
        pw.println("debug.assert:" + getSystemProperty("debug.assert", "unknown"));
        pw.println("debug.jni.logging:" + getSystemProperty("debug.jni.logging", "unknown"));
        pw.println("gsm.version.baseband:" + getSystemProperty("gsm.version.baseband", "unknown"));
        pw.println("ro.bootloader:" + getSystemProperty("ro.bootloader", "unknown"));
        pw.println("ro.board.platform:" + getSystemProperty("ro.board.platform", "unknown"));
        pw.println("ro.boot.hardware:" + getSystemProperty("ro.boot.hardware", "unknown"));
        pw.println("ro.build.display.id:" + getSystemProperty("ro.build.display.id", "unknown"));
        pw.println("ro.build.description:" + getSystemProperty("ro.build.description", "unknown"));
        pw.println("ro.build.fingerprint:" + getSystemProperty("ro.build.fingerprint", "unknown"));
        pw.println("ro.build.host:" + getSystemProperty("ro.build.host", "unknown"));
        pw.println("ro.build.id:" + getSystemProperty("ro.build.id", "unknown"));
        pw.println("ro.build.tags:" + getSystemProperty("ro.build.tags", "unknown"));
        pw.println("ro.build.type:" + getSystemProperty("ro.build.type", "unknown"));
        pw.println("ro.build.user:" + getSystemProperty("ro.build.user", "unknown"));
        pw.println("ro.build.date:" + getSystemProperty("ro.build.date", "unknown"));
        pw.println("ro.build.flavor:" + getSystemProperty("ro.build.flavor", "unknown"));
        pw.println("ro.build.version.codename:" + getSystemProperty("ro.build.version.codename", "unknown"));
        pw.println("ro.build.version.incremental:" + getSystemProperty("ro.build.version.incremental", "unknown"));
        pw.println("ro.build.version.release:" + getSystemProperty("ro.build.version.release", "unknown"));
        pw.println("ro.build.version.sdk:" + getSystemProperty("ro.build.version.sdk", "unknown"));
        pw.println("ro.debuggable:" + getSystemProperty("ro.debuggable", "unknown"));
        pw.println("ro.hardware:" + getSystemProperty("ro.hardware", "unknown"));
        pw.println("ro.kernel.android.checkjni:" + getSystemProperty("ro.kernel.android.checkjni", "unknown"));
        pw.println("ro.product.board:" + getSystemProperty("ro.product.board", "unknown"));
        pw.println("ro.product.brand:" + getSystemProperty("ro.product.brand", "unknown"));
        pw.println("ro.product.cpu.abi:" + getSystemProperty("ro.product.cpu.abi", "unknown"));
        pw.println("ro.product.cpu.abi2:" + getSystemProperty("ro.product.cpu.abi2", "unknown"));
        pw.println("ro.product.cpu.abilist32:" + getSystemProperty("ro.product.cpu.abilist32", "unknown"));
        pw.println("ro.product.cpu.abilist64:" + getSystemProperty("ro.product.cpu.abilist64", "unknown"));
        pw.println("ro.product.device:" + getSystemProperty("ro.product.device", "unknown"));
        pw.println("ro.product.manufacturer:" + getSystemProperty("ro.product.manufacturer", "unknown"));
        pw.println("ro.product.model:" + getSystemProperty("ro.product.model", "unknown"));
        pw.println("ro.product.name:" + getSystemProperty("ro.product.name", "unknown"));

        pw.println("ro.cm.version:" + getSystemProperty("ro.cm.version", "unknown"));
        pw.println("ro.cm.display.version:" + getSystemProperty("ro.cm.display.version", "unknown"));
        pw.println("ro.cm.releasetype:" + getSystemProperty("ro.cm.releasetype", "unknown"));

        pw.print("\n\n");
        pw.println("---------------------------------------- EXCEPTION -----------------------------------");
        pw.print("\n\n");
        pw.println("packageName:" + packageInfo.packageName);
        pw.println("processName:" + processName);
        pw.println("VersionCode:" + packageInfo.versionCode);
        pw.println("VersionName:" + packageInfo.versionName);
        // The application flags are printed in hex; for example, a value of 70 prints as "0x46".
        pw.println("AppFlags:0x" + Integer.toHexString(packageInfo.applicationInfo.flags));
        pw.println("exceptionClassName:" + report.exceptionClassName);
        pw.println("exceptionMessage:" + report.exceptionMessage);
        pw.println("throwFileName:" + report.throwFileName);
        pw.println("throwClassName:" + report.throwClassName);
        pw.println("throwMethodName:" + report.throwMethodName);
        pw.println("throwMethodName:" + report.throwMethodName);
        pw.println("throwLineNumber:" + report.throwLineNumber);
        pw.println("stackTrace:\n" + report.stackTrace);
        pw.print("\n");
        return sw.toString();
    }

    /**
     * Returns defaultValue when the reflective lookup is unavailable or the call fails.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        String value;
        try {
            value = (String) propertyGetter.invoke(null, key, defaultValue);
        } catch (Exception e) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * For Java crashes the tombstone path is the throw file name from the report. For native
     * crashes with the library loaded, a log is captured into lbsdk_logs, and the path is null if
     * that directory is unusable. The intent targets this app's package, so only its own service
     * can receive it.
     */
    private void reportCrash(CrashReport report) {
        String tombstonePath = null;
        if (report.crashType == CrashReport.JAVA) {
            tombstonePath = report.throwFileName;
        } else if (report.crashType == CrashReport.NATIVE && nativeLoaded) {
            File dir = getDebugDir(context, "lbsdk_logs");
            if (dir != null) {
                tombstonePath = nativeDbgCaptureLog(Process.myPid(), "system:main", dir.getAbsolutePath());
            }
        }
        Intent intent = new Intent("com.galtenor.lbsdk.debug.action.CRASH_REPORT");
        intent.setPackage(context.getPackageName());
        intent.putExtra("extra.crashreport.arg.processname", processName);
        intent.putExtra("extra.crashreport.arg.report", report);
        intent.putExtra("extra.crashreport.arg.tombstone", tombstonePath);
        context.startService(intent);
    }

    private native void nativeDbgClientInit(String filePrefix, String tombstoneDir, String logcatDefs);

    private native String nativeDbgCaptureLog(int pid, String logcatDefs, String logDir);

    /**
     * A null context throws IllegalArgumentException before any state is set.
     */
    public void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException(String.format("Invalid context %s", context));
        }
        this.context = context;
        processName = getProcessName(context, Process.myPid());

        // If the process name cannot be found, the native library is not loaded.
        if (processName != null
                && !(processName.endsWith(":lbcore")
                || processName.endsWith(":lbmain")
                || processName.endsWith(":lebian.base"))) {
            try {
                // the native handler library is optional
                System.loadLibrary("lbcrashhandler");
                nativeLoaded = true;
            } catch (Throwable e) {

            }
        }

        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent("com.galtenor.lbsdk.debug.action.CRASH_REPORT");
        intent.setPackage(this.context.getPackageName());
        // If no crash-report service resolves in this package, init returns without installing any
        // handler.
        ResolveInfo resolveInfo = pm.resolveService(intent, 0);
        if (resolveInfo != null && resolveInfo.serviceInfo != null) {
            // The service's own process is skipped, so a crash there does not report to itself.
            if (TextUtils.equals(resolveInfo.serviceInfo.processName, processName)) {
                // ignore the capture service process
                return;
            }
            if (nativeLoaded) {
                File nativeTombstonesDir = getDebugDir(context, "lbsdk_tombstones");
                if (nativeTombstonesDir != null) {
                    nativeDbgClientInit(null, nativeTombstonesDir.getAbsolutePath(), null);
                }
            }
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            // The instanceof checks stop a second init call from replacing this handler with
            // itself.
            if (!(defaultHandler instanceof LBSdkCrashHandlerManager)) {
                Thread.setDefaultUncaughtExceptionHandler(this);
            }
            // The current thread's own handler is also set, since a thread's handler takes
            // precedence over the default one.
            threadHandler = Thread.currentThread().getUncaughtExceptionHandler();
            if (!(threadHandler instanceof LBSdkCrashHandlerManager))
                Thread.currentThread().setUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable e) {
        try {
            if (!handlingCrash) {
                handlingCrash = true;
                int pid = Process.myPid();
                StringBuilder title = new StringBuilder();
                title.append("FATAL EXCEPTION: ").append(thread.getName()).append('\n');
                String processName = getProcessName(context, pid);
                if (processName != null) {
                    title.append("Process: ").append(processName).append(", ");
                }
                title.append("PID: ").append(pid);
                logError("DEBUG   ", title.toString(), e);

                CrashReport report = new CrashReport(e);
                reportCrash(report);
            }
        } catch (Throwable t) {
            try {
                logError("DEBUG   ", "Error reporting crash", t);
            } catch (Throwable ignored) {
            }
        } finally {
            // Runs in every case, so the process always ends with exit code 10 and the saved
            // handlers are never reached.
            Process.killProcess(Process.myPid());
            System.exit(10);
        }
    }
}
