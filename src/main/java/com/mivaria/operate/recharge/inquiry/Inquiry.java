package com.mivaria.operate.recharge.inquiry;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import org.json.JSONObject;

/**
 * Asks the back end how an order stands once the pay channel left it open. The listener gets the
 * order's status as the code (0 paid, 2 still processing, any other not paid) with the server's
 * message. A failed request gives its own code and message, 3 in place of 0 or 2.
 */
public class Inquiry {
    public static final String INQUIRY_URL = ApiProvider.baseUrl + "pay-query";

    public final String orderId;
    public final String channel;
    public final AlListener<Void> listener;

    public Inquiry(String orderId, String channel, AlListener<Void> listener) {
        this.orderId = orderId;
        this.channel = channel;
        this.listener = listener;
    }

    public void start() {
        OperateProvider provider = OperateProvider.getInstance();
        // The device params plus the order id and channel, posted as the form body with the user's
        // token in the MTOKEN header.
        ChainedMap<String, String> params = provider.getDeviceParams().chain("order_id", orderId).chain("channel", channel);
        Request.post().api(INQUIRY_URL)
                .header("MTOKEN", provider.getUserProvider().getLoginEntity().getToken())
                .body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        AlLog.v("[Pay] inquiry %s: %s", orderId, result);
                        JSONObject json = result.data() == null ? null : result.data().json;
                        // A transport failure, a nonzero server code or a body without JSON all
                        // count as a failed request.
                        if (!result.success() || result.code() != 0 || json == null) {
                            // A failed request must never read as paid (0) or processing (2), so
                            // those codes become 3. Other error codes pass through as they are.
                            int code = result.code() == 0 || result.code() == 2 ? 3 : result.code();
                            listener.onFinished(new AlResult<Void>(code, false, result.message()));
                            return;
                        }
                        // A body without a status counts as not paid (3).
                        int status = json.optInt("status", 3);
                        // Success is true for both paid and still processing. The message falls
                        // back to the request's own.
                        listener.onFinished(new AlResult<Void>(status, status == 0 || status == 2,
                                json.optString("message", result.message())));
                    }
                });
    }
}
