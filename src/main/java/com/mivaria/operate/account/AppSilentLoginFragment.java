/*
 * Hosts the silent login through the vending app, with no loading dialog. onCreate applies the
 * notch window setup, checks that the SDK options and the app context are ready, and then lets
 * AppSilentLoginHandler launch the vending route; onActivityResult passes the answer back to the
 * same handler. If the state is broken, it restores the context, reports failure code 5 to Login
 * and finishes.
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

public class AppSilentLoginFragment extends MediatorFragment {

    public final AppSilentLoginHandler silentLoginHandler = new AppSilentLoginHandler() ;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        silentLoginHandler.handleSilentResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 刘海屏适配
        NotchScreenCompat.applyActivityWindow(getActivity());

        TheeOptions options = TheeOperate.getOptions();
        if (options == null
                || !OperateProvider.getInstance().isAppContextReady()) {
            if (getActivity() != null) {
                restoreContext(getActivity(), options);

                Login.getInstance().onAuthResult(new AlResult<Void>(5, false,
                        Res.string("thee_error_broken_state")));
                finishSelf();
            } else {
                // Only logged; with no activity nothing is restored and Login is not notified.
                AlLog.v("AppLoginFragment onCreate getContext is null");
            }
            return;
        }

        silentLoginHandler.startSilentAuth(this) ;
    }

}
