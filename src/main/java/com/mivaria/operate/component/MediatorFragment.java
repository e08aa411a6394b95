package com.mivaria.operate.component;

import android.app.Activity;

import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.main.initialize.Initializer;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.app.AbsFragment;

/**
 * A fragment with no view that starts another app for a result and relays it; its host
 * activity goes away with it.
 */
public class MediatorFragment extends AbsFragment {

    /**
     * After the process was recreated the SDK context is gone: set it up again from the options,
     * or, without them, just enough of it for resources and messages.
     */
    public void restoreContext(Activity activity, TheeOptions options) {
        // With options present, the full context is set up again.
        if (options != null) {
            Initializer.configureContext(activity, options);
        } else if (AlContext.appContext() == null) {
            AlContext.init(new AlContext.Options(activity.getApplicationContext()));
        }
    }

    /**
     * This finishes the whole host activity, not just the fragment, because the host exists only
     * for this fragment.
     */
    public void finishSelf() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
