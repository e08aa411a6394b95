/*
 * Holds the latest coupon pop-up response in one shared instance. requestCoupon posts the device
 * parameters, with the login token as the mtoken header, to POPUP_URL. When the request finishes,
 * the callback records the token. On success it stores the parsed model and opens the NewCoupon
 * dialog; otherwise it stores an empty model.
 */
package com.mivaria.operate.coupon;

import android.text.TextUtils;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.Request;

import java.util.Objects;

public class CouponProvider {
    /**
     * Set only in the callback, so requests started before the first one finishes are not skipped.
     */
    public boolean loaded;
    public CouponModel model;
    public String lastToken;

    public CouponModel getModel() {
        return model;
    }

    public static CouponProvider getInstance() {
        return INSTANCE;
    }

    public void requestCoupon() {
        // Captured by the callback, so lastToken records the token this request was actually sent
        // with.
        final String token = OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken();
        // Skip once loaded when the token is empty or has not changed
        if (loaded) {
            if (TextUtils.isEmpty(token) || Objects.equals(lastToken, token)) {
                return;
            }
        }

        final ChainedMap<String, String> map = OperateProvider.getInstance().getDeviceParams();
        Request.post().api(POPUP_URL).header("mtoken", token).body(map).execute(CouponModel.class, new AlListener<CouponModel>() {
            @Override
            public void onFinished(AlResult<CouponModel> result) {
                loaded = true;
                lastToken = token;
                if (result.success()) {
                    CouponProvider.this.model = result.data();

                    NewCoupon.show();
                } else {
                    // The empty model's newCoupon stays null and no dialog is shown.
                    model = new CouponModel();
                }
            }
        });
    }

    public static final String POPUP_URL = ApiProvider.baseUrl + "coupon-popup";

    /**
     * Created eagerly and returned by getInstance.
     */
    public static final CouponProvider INSTANCE = new CouponProvider();
}
