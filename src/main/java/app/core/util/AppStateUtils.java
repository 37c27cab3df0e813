/*
 * Looks a package up among the running processes by its exact process name, then reports whether
 * it has a process and whether that process is in the foreground. Both public checks share find.
 */
package app.core.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Process checks through ActivityManager. Since Android 5.1 it lists only this app's own
 * processes, so another package then reads as neither running nor open.
 */
public class AppStateUtils {

    /** True when a process of the package is in the foreground. */
    public static boolean isAppOpening(Context context, String packageName) {
        ActivityManager.RunningAppProcessInfo process = find(context, packageName);
        // Any other importance, such as visible or service, counts as not open.
        return process != null && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public static boolean isAppRunning(Context context, String packageName) {
        return find(context, packageName) != null;
    }

    /**
     * Returns the first process whose name equals the package name exactly, so a process such as
     * "pkg:remote" does not count. A null list from ActivityManager is treated as no processes.
     */
    private static ActivityManager.RunningAppProcessInfo find(Context context, String packageName) {
        List<ActivityManager.RunningAppProcessInfo> processes =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (processes == null) return null;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(packageName)) return process;
        }
        return null;
    }
}
