/*
 * A single fragment-hosting activity that is configured entirely through intent extras. The nested
 * Launcher writes the layout, theme, orientation, entry fragment class name and an argument bundle
 * into an Intent and starts the activity. onCreate reads them back with readIntentExtras, builds
 * the named fragment by reflection, gives it the bundle and places it in the container view of the
 * chosen layout. addFragment and replaceFragment later swap fragments in that same container,
 * using the animations from AlContext options. Back presses and finish are forwarded to a visible
 * AbsFragment, and missing extras or a fragment that cannot be built end in abortActivity.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Reflect;
import com.mivaria.operate.support.Res;

import java.io.Serializable;
import java.util.List;

/**
 * Activity.
 */
public abstract class AbsActivity extends FragmentActivity {

    /**
     * Intent extra keys written by Launcher and read by readIntentExtras; both sides use these
     * same constants.
     */
    public static final String KEY_ACTIVITY_LAYOUT =
            "AbsActivity.KEY_ACTIVITY_LAYOUT";
    public static final String KEY_ACTIVITY_THEME =
            "AbsActivity.KEY_ACTIVITY_THEME";
    public static final String KEY_SCREEN_ORIENTATION =
            "AbsActivity.KEY_SCREEN_ORIENTATION";
    public static final String KEY_ENTRY_FRAGMENT =
            "AbsActivity.KEY_ENTRY_FRAGMENT";
    public static final String KEY_PASSTHROUGH_ARGS =
            "AbsActivity.KEY_PASSTHROUGH_ARGS";

    /**
     * Filled by readIntentExtras, falling back to the library's support activity layout when the
     * extra is absent.
     */
    public int layout;
    /**
     * Zero means no override, since onCreate calls setTheme only when this is non-zero.
     */
    public int theme;
    /**
     * -1 is the sentinel for leaving the orientation unchanged; readIntentExtras uses the same
     * default when the extra is missing.
     */
    public int orientation = -1;
    /**
     * Fully qualified class name of the entry fragment; a null or empty value makes
     * readIntentExtras return false, which aborts the activity.
     */
    public String fragmentName;
    public Bundle args;

    /**
     * Override point for building the entry fragment; onCreate treats a null result as failure and
     * aborts.
     */
    public Fragment createFragment(String name) {
        return Reflect.newInstance(name, Fragment.class);
    }

    @Override
    public void finish() {
        // super.finish runs first because overridePendingTransition must follow finish() to
        // replace the exit animation.
        super.finish();

        AlContext.Options op = AlContext.options();
        if (op != null) {
            overridePendingTransition(op.finishInAnim, op.finishOutAnim);
        }
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            // Only the first matching AbsFragment is notified: a visible one, or any AbsFragment
            // when it is the only fragment in the manager, whether visible or not.
            if (fragment instanceof AbsFragment && (fragment.isVisible() || fragments.size() == 1)) {
                ((AbsFragment) fragment).onActivityFinish();
                return;
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Visible AbsFragments are asked in manager order; the first to return true consumes the
        // press, otherwise the default back handling runs.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof AbsFragment && fragment.isVisible()) {
                if (((AbsFragment) fragment).onBackPressed()) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras must be read before anything else uses the fields; on failure the activity
        // finishes without ever setting a content view.
        if (!readIntentExtras()) {
            abortActivity();
            return;
        }

        AlLog.v("AbsActivity args: %s, %s, %s", fragmentName, String.valueOf(args),
                orientation);

        if (orientation != -1) {
            setRequestedOrientation(orientation);
        }

        Fragment fragment = createFragment(fragmentName);
        if (fragment == null) {
            abortActivity();
            return;
        }

        // The bundle passed through by the Launcher becomes the fragment's arguments, which is
        // how, for example, HtmlFragment receives its URL and navigation style.
        fragment.setArguments(args);

        // The theme is applied before setContentView so that the layout inflates with it.
        if (theme != 0) {
            setTheme(theme);
        }

        if (AlContext.options().compatNotchScreen) {
            NotchScreenCompat.supportActivity(this);
        }

        setContentView(layout);

        // The container is looked up by resource name, so any custom layout passed in the extras
        // must contain that id; commitAllowingStateLoss lets the commit go through even after
        // state has been saved.
        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(Res.id("thee_ope_fragment_container"),
                        fragment).commitAllowingStateLoss();
    }

    /**
     * Returns false when the app context is not initialised, there is no intent, or no entry
     * fragment name; every other extra has a default, e.g. a missing orientation becomes -1 and a
     * missing theme falls back to AlContext.activityTheme().
     */
    public final boolean readIntentExtras() {
        if (AlContext.appContext() == null) {
            return false;
        }

        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }

        this.layout = intent.getIntExtra(KEY_ACTIVITY_LAYOUT,
                Res.layout("thee_ope_support_activity"));
        this.theme = intent.getIntExtra(KEY_ACTIVITY_THEME, AlContext.activityTheme());
        this.fragmentName = intent.getStringExtra(KEY_ENTRY_FRAGMENT);
        this.args = intent.getBundleExtra(KEY_PASSTHROUGH_ARGS);
        this.orientation = intent.getIntExtra(KEY_SCREEN_ORIENTATION, -1);

        return !TextUtils.isEmpty(fragmentName);
    }

    /**
     * The fragment is stacked on top of the current one and recorded in the back stack under its
     * class name, so a back press pops it using finishInAnim and finishOutAnim as the pop
     * animations.
     */
    public final void addFragment(Fragment fragment) {
        AlContext.Options op = AlContext.options();

        FragmentTransaction transact = getSupportFragmentManager().beginTransaction();
        transact.setCustomAnimations(op.startInAnim, op.startOutAnim, op.finishInAnim, op.finishOutAnim);
        transact.addToBackStack(fragment.getClass().getName());
        transact.add(Res.id("thee_ope_fragment_container"), fragment).commitAllowingStateLoss();
    }

    /**
     * With add false no back stack entry is recorded, so back cannot return to the replaced
     * fragment.
     */
    public final void replaceFragment(Fragment fragment, boolean add) {
        AlContext.Options op = AlContext.options();

        FragmentTransaction transact = getSupportFragmentManager().beginTransaction();
        transact.setCustomAnimations(op.startInAnim, op.startOutAnim, op.finishInAnim, op.finishOutAnim);
        if (add) {
            transact.addToBackStack(fragment.getClass().getName());
        }
        transact.replace(Res.id("thee_ope_fragment_container"), fragment).commitAllowingStateLoss();
    }

    /**
     * Calls super.finish directly, bypassing this class's finish, so there is no exit animation
     * override and no fragment notification; the toast is skipped when no app context exists.
     */
    public void abortActivity() {
        if (AlContext.appContext() != null) {
            ActivityExt.toast(Res.string("thee_error_broken_state"));
        }
        super.finish();
    }

    public static Launcher Launcher(Activity activity, Class<? extends AbsActivity> clazz) {
        return new Launcher(activity, clazz);
    }

    /**
     * Collects extras into one Intent; the argument bundle is held apart and only attached in
     * start, so args() replaces anything earlier arg() calls added.
     */
    public static final class Launcher {

        public final Activity activity;
        public final Intent intent;
        public Bundle args;

        public Launcher(Activity activity, Class<? extends AbsActivity> clazz) {
            this.activity = activity;
            // A fresh bundle lets arg() be called without calling args() first.
            this.args = new Bundle();
            this.intent = new Intent(activity, clazz);
        }

        public Launcher theme(int theme) {
            intent.putExtra(KEY_ACTIVITY_THEME, theme);
            return this;
        }

        public Launcher layout(int layout) {
            intent.putExtra(KEY_ACTIVITY_LAYOUT, layout);
            return this;
        }

        public Launcher fragment(Class<? extends AbsFragment> clazz) {
            intent.putExtra(KEY_ENTRY_FRAGMENT, clazz.getName());
            return this;
        }

        /**
         * Later arg() calls write into the bundle passed here.
         */
        public Launcher args(Bundle args) {
            this.args = args;
            return this;
        }

        public Launcher orientation(int orientation) {
            intent.putExtra(KEY_SCREEN_ORIENTATION, orientation);
            return this;
        }

        public Launcher arg(String key, String val) {
            args.putString(key, val);
            return this;
        }

        public Launcher arg(String key, Integer val) {
            args.putInt(key, val);
            return this;
        }

        public Launcher arg(String key, Boolean val) {
            args.putBoolean(key, val);
            return this;
        }

        public Launcher arg(String key, Serializable val) {
            args.putSerializable(key, val);
            return this;
        }

        /**
         * Does nothing when the activity fails the validity check; the bundle is attached at this
         * point, so every arg() call made before start is included.
         */
        public void start() {
            if (!AlChecker.isActivityValid(activity)) {
                return;
            }
            intent.putExtra(KEY_PASSTHROUGH_ARGS, args);
            ActivityExt.start(activity, intent);
        }
    }
}
