/*
 * Reports whether an activity class name is the top activity of any running task, ignoring case.
 */
package com.library.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ActivityUtils {
    
    public static boolean isRunning(Context ctx, String activityName) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every task the system will return; the loop below stops at
        // the first match.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        boolean isActivityFound = false;
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (activityName.equalsIgnoreCase(task.topActivity.getClassName())){
                isActivityFound = true;
                break;
            }
        }
        return isActivityFound;
    }
}
