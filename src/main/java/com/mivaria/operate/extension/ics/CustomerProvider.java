/*
 * Fetches the customer-service configuration and opens the matching web page. fetchConfig posts
 * the request, stores the parsed CustomerModel and calls its listener only on success. preload
 * fills the model early. openService fetches again when the model is missing or the user token
 * changed, then launchPage builds the page from the stored model.
 */
package com.mivaria.operate.extension.ics;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.LoginEntity;
import com.mivaria.operate.account.UserInfoEntity;
import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.network.Request;

import java.util.HashMap;

public class CustomerProvider {
    public static final String CONF_API = ApiProvider.baseUrl + "conf";
    public static final CustomerProvider INSTANCE = new CustomerProvider();
    /**
     * Token current at the last successful fetch made by openService; it is null until then, so
     * the first openService always fetches, even after preload.
     */
    public String lastToken;

    public static CustomerProvider getInstance() {
        return INSTANCE;
    }

    public CustomerModel model;

    public CustomerModel getModel() {
        return model;
    }

    public void preload() {
        fetchConfig(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
            }
        });
    }

    public void openService(final Activity activity) {
        UserInfoEntity userInfo = OperateProvider.getInstance().getUserProvider().getUserInfo();
        final String token = userInfo != null ? userInfo.getToken() : "";
        // lastToken is updated only inside the callback, which runs only after a successful fetch,
        // so after a failed fetch the next open fetches again.
        if (model == null || !token.equals(lastToken)) {
            fetchConfig(new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    launchPage(activity);
                    lastToken = token;
                }
            });
        } else {
            launchPage(activity);
        }
    }

    /**
     * Needs a non-null model. kf-enabled configs open CustomerServiceFragment54 and all others
     * FeedbackFragment; an empty configured title falls back to the string resource for that page
     * type.
     */
    public final void launchPage(Activity activity) {
        HtmlFragment.Creator()
                .clazz(model.kfEnabled ? CustomerServiceFragment54.class : FeedbackFragment.class)
                .title(TextUtils.isEmpty(model.title) ? Res.getString(Res.string(model.kfEnabled
                        ? "thee_ope_customer_title_54" : "thee_ope_customer_title_feedback"))
                        : model.title)
                .navigation(model.navigation)
                .url(model.enterUrl)
                .start(activity, OperateActivity.class);
    }

    public final void fetchConfig(final AlListener<Void> listener) {
        HashMap<String, String> deviceParams = OperateProvider.getInstance().getDeviceParams();
        deviceParams.put("func", "customer");
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        UserInfoEntity userInfo = userProvider.getUserInfo();
        if (userInfo != null) {
            deviceParams.put("token", userInfo.getToken());
        }
        LoginEntity user = userProvider.getLoginEntity();
        // Without a login the MTOKEN header is empty; the token body field is added only when user
        // info exists.
        String token = user != null ? user.getToken() : "";
        Request.post().api(CONF_API).header("MTOKEN", token).body(deviceParams)
                .execute(CustomerModel.class, new AlListener<CustomerModel>() {
                    @Override
                    public void onFinished(AlResult<CustomerModel> result) {
                        if (result.success()) {
                            model = result.data();
                            listener.onFinished(AlResult.OK);
                        } else {
                            ActivityExt.toast(result.message());
                        }
                    }
                });
    }

}
