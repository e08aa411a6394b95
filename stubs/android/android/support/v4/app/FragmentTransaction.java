// Stand-in for android.support.v4.app.FragmentTransaction: hands each call on to the framework
// android.app.FragmentTransaction.
package android.support.v4.app;

import android.content.res.Resources;

/**
 * Unlike the abstract support class, this is a concrete wrapper: each call acts on the framework
 * transaction at once.
 */
public class FragmentTransaction {

    public static final int TRANSIT_NONE = android.app.FragmentTransaction.TRANSIT_NONE;

    public final Resources resources;
    public final android.app.FragmentTransaction transaction;

    public FragmentTransaction(Resources resources, android.app.FragmentTransaction transaction) {
        this.resources = resources;
        this.transaction = transaction;
    }

    public FragmentTransaction setTransition(int transit) {
        transaction.setTransition(transit);
        return this;
    }

    /**
     * The framework transaction plays only animator resources; view animations (res/anim), which
     * the support library also played, are left out.
     */
    public FragmentTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
        transaction.setCustomAnimations(animator(enter), animator(exit), animator(popEnter), animator(popExit));
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        transaction.add(containerViewId, fragment);
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    public int commitAllowingStateLoss() {
        return transaction.commitAllowingStateLoss();
    }

    private int animator(int id) {
        return id != 0 && "animator".equals(resources.getResourceTypeName(id)) ? id : 0;
    }
}
