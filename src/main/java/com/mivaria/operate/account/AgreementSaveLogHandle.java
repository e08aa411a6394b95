/*
 * Posts a save-log request for a game agreement to the API base URL plus gameAgreement-saveLog,
 * built on the device parameters from OperateProvider, while a loading dialog covers the
 * provider's current activity. id and version are added only when non-empty, type is always put,
 * and the dialog is dismissed in the callback whatever the result.
 */
package com.mivaria.operate.account;

import android.text.TextUtils;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.network.Request;

import java.util.AbstractMap;

class AgreementSaveLogHandle {
    public static final String SAVE_LOG_URL = ApiProvider.baseUrl + "gameAgreement-saveLog";

    public static void saveLog(String id,String type,String version) {
        final ProgressDialog mLoadingView = ProgressDialog.show(OperateProvider.getInstance().getActivity(), Res.string("thee_ope_loading"));
        AbstractMap params = OperateProvider.getInstance().getDeviceParams();
        if (!TextUtils.isEmpty(id)){
            params.put("id", id);
        }
        params.put("type", type);
        if (!TextUtils.isEmpty(version)) {
            params.put("version", version);
        }
        Request.post().api(SAVE_LOG_URL).body(params).execute(result -> {
            mLoadingView.dismiss();
        });
    }
}
