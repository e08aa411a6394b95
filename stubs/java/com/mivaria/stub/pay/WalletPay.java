// Stand-in for an outside pay channel, channel name "wallet", that AbsPayImpl.forChannel loads by
// name. It is billing code that no registry serves. No money moves and no payment app is opened:
// every order is answered "not paid" (code 3), unless a test's own call to answer(orderId, code)
// set that order's answer (0 paid, 2 processing).
package com.mivaria.stub.pay;

import android.app.Activity;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.channel.AbsPayImpl;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WalletPay extends AbsPayImpl {
    public static final int NOT_PAID = 3;

    /** Order id -> the code set by a test. */
    public static final Map<String, Integer> answers = new ConcurrentHashMap<>();

    public static void answer(String orderId, int code) {
        answers.put(orderId, code);
    }

    public static void clear() {
        answers.clear();
    }

    @Override
    public void pay(Activity activity, OrderModel order, AlListener<PayStatus> listener) {
        Integer code = answers.get(order.getOrderId());
        int c = code == null ? NOT_PAID : code;
        String message = c == 0 ? "Paid" : c == 2 ? "Payment in progress" : "Not paid";
        listener.onFinished(new AlResult<PayStatus>(c, c == 0 || c == 2, message, new PayStatus(c).setDetails(message)));
    }
}
