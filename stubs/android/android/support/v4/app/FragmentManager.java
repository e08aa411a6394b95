// Stand-in for android.support.v4.app.FragmentManager: a view of the framework
// android.app.FragmentManager of the activity.
package android.support.v4.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {

    public final Context context;
    public final android.app.FragmentManager manager;

    public FragmentManager(Context context, android.app.FragmentManager manager) {
        this.context = context;
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(context.getResources(), manager.beginTransaction());
    }

    /**
     * The fragments currently added that are support fragments.
     */
    public List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        for (android.app.Fragment fragment : manager.getFragments()) {
            if (fragment instanceof Fragment) {
                fragments.add((Fragment) fragment);
            }
        }
        return fragments;
    }
}
