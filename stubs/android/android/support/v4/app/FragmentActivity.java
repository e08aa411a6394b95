// Stand-in for android.support.v4.app.FragmentActivity: the framework Activity and its
// android.app.FragmentManager do the work.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    /**
     * This returns a new wrapper on each call, unlike the support class, which keeps one manager.
     */
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(this, getFragmentManager());
    }
}
