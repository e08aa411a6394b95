package com.mivaria.operate.support.app;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivaria.operate.support.Reflect;
import com.mivaria.operate.support.Res;

/**
 * Fragment hosted by AbsActivity, or shown as a dialog. onCreateView inflates getLayoutId() into
 * rootView and runs initViews before returning.
 */
public class AbsFragment extends DialogFragment {

    /**
     * A String, or the id of a string resource.
     */
    public static final String KEY_FRAGMENT_TITLE = "AbsFragment.KEY_FRAGMENT_TITLE";

    public View rootView;

    /**
     * 0 means no layout: the fragment has no view.
     */
    public int getLayoutId() {
        return 0;
    }

    /**
     * Reads the arguments into fields; false when they are unusable.
     */
    public boolean readArguments() {
        return true;
    }

    public void initViews() {
    }

    /**
     * True when the fragment consumed the back press.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Called when the hosting AbsActivity finishes.
     */
    public void onActivityFinish() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = getLayoutId();
        // A zero layout returns no view, so rootView stays null and initViews is never called.
        if (layoutId == 0) {
            return null;
        }
        rootView = inflater.inflate(layoutId, container, false);
        // initViews runs after rootView is set, so findViewById works inside it.
        initViews();
        return rootView;
    }

    public View findViewById(int id) {
        // Usable only after onCreateView inflated a layout; before that, or when getLayoutId() is
        // 0, rootView is null.
        return rootView.findViewById(id);
    }

    public String getFragmentTitle() {
        Bundle args = getArguments();
        Object title = args == null ? null : args.get(KEY_FRAGMENT_TITLE);
        // A title stored as an Integer is taken as a string resource id; anything else is returned
        // as a String.
        if (title instanceof Integer) {
            return Res.getString((Integer) title);
        }
        return (String) title;
    }

    /**
     * Pops the back stack entry of the fragment, or finishes the activity when there is none.
     */
    public void finishFragment() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            getActivity().finish();
        }
    }

    public static AbsFragment create(Class<? extends AbsFragment> clazz, Bundle args) {
        // Arguments are set right after construction, so subclasses read them in readArguments
        // rather than in a constructor.
        AbsFragment fragment = Reflect.newInstance(clazz.getName(), AbsFragment.class);
        fragment.setArguments(args);
        return fragment;
    }
}
