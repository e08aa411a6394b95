/*
 * Hosts the vending-app OAuth login. onCreate checks that the SDK options and the app context are
 * ready, shows a loading dialog and has AppLoginHandler start the vending activity.
 * onActivityResult then hands the result, together with that dialog, back to the same handler.
 * When the state is broken, it restores the context, reports failure code 5 to Login and finishes
 * without launching anything.
 */
package com.mivaria.operate.account;

import android.content.Intent;
import android.os.Bundle;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.MediatorFragment;
import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;

@SuppressWarnings("deprecation")
public class AppLoginFragment extends MediatorFragment {

    public static final String KEY_ACTION_OAUTH = "LoginRelayFragment.KEY_ACTION_OAUTH";
    public ProgressDialog progressDialog;
    /**
     * One handler per fragment; it both sends the launch and parses the result, matching on its
     * REQUEST_CODE.
     */
    public final AppLoginHandler loginHandler = new AppLoginHandler();

    public final OperateProvider getOperateProvider() {
        return OperateProvider.getInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dialog created in onCreate is passed along so that the handler can dismiss it or
        // hand it to the token login.
        loginHandler.handleOauthResult(getActivity(), progressDialog, requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 刘海屏适配
        NotchScreenCompat.applyActivityWindow(getActivity());

        TheeOptions options = TheeOperate.getOptions();
        if (options == null
                || !getOperateProvider().isAppContextReady()) {
            if (getActivity() != null) {
                restoreContext(getActivity(), options);
                Login.getInstance().onAuthResult(new AlResult<Void>(5, false,
                        Res.string("thee_error_broken_state")));
                finishSelf();
            } else {
                // With no activity nothing can be restored or finished, so the failure is only
                // logged and Login gets no result.
                AlLog.v("AppLoginFragment onCreate getContext is null");
            }
            return;
        }
        // The dialog stays up until handleOauthResult dismisses it on a cancelled or faulty
        // result, or passes it to loginByApp on success.
        progressDialog = ProgressDialog.show(getOperateProvider().getActivity(), Res.string("thee_ope_loading"));
        Bundle arguments = new Bundle();
        String action = arguments.getString(KEY_ACTION_OAUTH, "com.ssbq.vending.action.OAUTH");
        loginHandler.startVendingAppOauth(this, action);
    }
}
