/*
 * Small process and preference helpers for the library. Preferences wraps one SharedPreferences
 * file and writes synchronously. isForeground and getTopActivity read ActivityManager state.
 * killGameProcesses walks the running processes of the app's package and kills them, keeping the
 * library's own processes, and keeping the caller alive until every other target is gone.
 */
package com.galtenor.lbsdk.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import java.util.List;

public class BaseUtil {

    /**
     * The SharedPreferences of one name. Values are String or boolean.
     */
    public static class Preferences {
        private final SharedPreferences sp;

        public Preferences(Context context, String name) {
            sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        /**
         * Reads through getAll, so a value of any stored type comes back as its boxed object; a
         * missing key gives defValue.
         */
        public Object get(String key, Object defValue) {
            Object value = sp.getAll().get(key);
            return value != null ? value : defValue;
        }

        public void put(String key, Object value) {
            // A value that is neither Boolean nor String fails the String cast with
            // ClassCastException.
            if (value instanceof Boolean) {
                // commit writes synchronously, so a following get in the same process sees the
                // value.
                sp.edit().putBoolean(key, (Boolean) value).commit();
            } else {
                sp.edit().putString(key, (String) value).commit();
            }
        }

        public void remove(String key) {
            sp.edit().remove(key).commit();
        }
    }

    private static ActivityManager activityManager(Context context) {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public static boolean isForeground(Context context) {
        List<ActivityManager.RunningAppProcessInfo> apps = activityManager(context).getRunningAppProcesses();
        if (apps != null) {
            for (ActivityManager.RunningAppProcessInfo app : apps) {
                // Only the process named exactly as the package counts; a process such as
                // "pkg:game" never matches. The first match decides, and no match gives false.
                if (app.processName.equals(context.getPackageName())) {
                    return app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /**
     * Class name of the running task's top activity, or null when there is none.
     */
    public static String getTopActivity(Context context) {
        // Asks for at most one task, the one on top.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager(context).getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return null;
        }
        return tasks.get(0).topActivity.getClassName();
    }

    /**
     * Kills every running process of this app except the library's own (the suffixes that
     * LBSdkCrashHandlerManager.init lists). The calling process goes last.
     */
    public static void killGameProcesses(Context context) {
        List<ActivityManager.RunningAppProcessInfo> apps = activityManager(context).getRunningAppProcesses();
        boolean killSelf = false;
        for (ActivityManager.RunningAppProcessInfo app : apps) {
            String name = app.processName;
            // Skips processes of other packages and those ending in the three library suffixes.
            // Example: with pkg, pkg:game and pkg:lbcore running, pkg:game is killed and
            // pkg:lbcore is kept.
            if (!name.startsWith(context.getPackageName()) || name.endsWith(":lbcore")
                    || name.endsWith(":lbmain") || name.endsWith(":lebian.base")) {
                continue;
            }
            // The calling process is only marked here, because killing it inside the loop would
            // end the loop before the remaining processes are killed.
            if (app.pid == Process.myPid()) {
                killSelf = true;
            } else {
                Process.killProcess(app.pid);
            }
        }
        if (killSelf) {
            Process.killProcess(Process.myPid());
        }
    }
}
