package com.mivaria.operate.dll;

import android.app.Activity;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.component.ActivityLifecycle;

/**
 * Counts the started activities of the app and reports when the count drops to 0 (background)
 * and rises from 0 (foreground). It registers itself on construction; the activity given is
 * counted as started, since it is the one on screen.
 */
public abstract class AppStateListener extends ActivityLifecycle {
    public int startedCount;

    public AppStateListener(Activity activity) {
        // A finishing activity is not counted, because it is leaving the screen.
        startedCount = activity.isFinishing() ? 0 : 1;
        // Registration comes after the count is set. The given activity has already started, so it
        // is counted by hand above.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    public abstract void onAppBackground();

    public abstract void onAppForeground();

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        // Only the step from 0 to 1 reports foreground.
        if (startedCount == 1) {
            AlLog.v("[AppState] foreground: %s", activity.getClass().getSimpleName());
            onAppForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // This guards against going below 0 when an uncounted activity stops. A negative count
        // would hide the next foreground.
        if (startedCount > 0) {
            startedCount--;
            if (startedCount == 0) {
                AlLog.v("[AppState] background: %s", activity.getClass().getSimpleName());
                onAppBackground();
            }
        }
    }
}
