// Stand-in for android.support.v4.app.DialogFragment. It must be a support Fragment, so it cannot
// extend the framework android.app.DialogFragment; it repeats that class's way in a few lines: the
// fragment's view goes into a Dialog when shown through show(), and removing the fragment dismisses
// it.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

public class DialogFragment extends Fragment implements DialogInterface.OnDismissListener {

    public static final int STYLE_NORMAL = 0;

    public int theme;
    /**
     * Only show() sets this, so a fragment added by a plain transaction gets no dialog; the
     * support class shows one unless the fragment is added to a container.
     */
    public boolean showsDialog;
    public Dialog dialog;

    /**
     * Only STYLE_NORMAL is used, so only the theme is kept.
     */
    public void setStyle(int style, int theme) {
        this.theme = theme;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), theme);
    }

    public void show(FragmentManager manager, String tag) {
        showsDialog = true;
        manager.manager.beginTransaction().add(this, tag).commit();
    }

    /**
     * Dismisses the dialog, which removes the fragment.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        } else if (isAdded()) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        if (!showsDialog) {
            return super.onGetLayoutInflater(savedInstanceState);
        }
        dialog = onCreateDialog(savedInstanceState);
        return dialog.getLayoutInflater();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (dialog != null) {
            if (getView() != null) {
                dialog.setContentView(getView());
            }
            dialog.setOwnerActivity(getActivity());
            dialog.setOnDismissListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (dialog != null) {
            dialog.hide();
        }
    }

    /**
     * The dialog is cleared first, so its dismiss callback does not remove the fragment again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dialog != null) {
            Dialog d = dialog;
            dialog = null;
            d.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface d) {
        if (dialog != null && isAdded()) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
