package com.fenrovo.intelligentcabinet;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理打开的Activity: MainActivity, Main7Activity and Main10Activity add themselves in onCreate and
 * remove themselves in onDestroy; logout and the double-back exit call finishAllActivity.
 */
public class ActivityControl {

    private static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        if (activity != null && !activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every registered activity that is not already finishing, then empties the list.
     * A copy is walked, so a removeActivity during the loop does not disturb it.
     */
    public static void finishAllActivity() {
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
