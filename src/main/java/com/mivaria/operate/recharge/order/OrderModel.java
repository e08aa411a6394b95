package com.mivaria.operate.recharge.order;

import android.text.TextUtils;

import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.support.AlLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The order of the running recharge: the game's amount and commodity, then what the H5 pay page
 * hands to {@code payNativeApi.pay}, a JSON "paper" of the order it created:
 * {@code {"order_id":"..","channel":"..","money":"12.5", ..}}.
 */
public class OrderModel {
    public final double gameMoney;
    public final String commodity;

    public String orderId = "";
    public String channel = "";
    public double money;

    public OrderModel(TheeOrder order) {
        this.gameMoney = order.money();
        this.commodity = order.commodity();
        // Until a paper is parsed, the amount is the game's own.
        this.money = gameMoney;
    }

    /**
     * Reads the page's paper; a paper that is not JSON leaves the order without id, so it is not
     * valid. The amount is the paper's "money", or the game's when the paper has none.
     */
    public void parse(String paperJson) {
        // The previous paper is cleared first, so a failed parse never leaves an older order id
        // looking valid.
        reset();
        try {
            JSONObject paper = new JSONObject(paperJson);
            orderId = paper.optString("order_id");
            channel = paper.optString("channel");
            // The string "12.5" gives 12.5. A missing or non-numeric value keeps the game's
            // amount.
            money = paper.optDouble("money", gameMoney);
        } catch (JSONException | NullPointerException e) {
            AlLog.e(e, "[Pay] bad order paper: %s", paperJson);
        }
    }

    /**
     * An order id, a channel and a positive amount.
     */
    public boolean isValid() {
        // Zero, negative and NaN amounts all fail the money > 0 test.
        return !TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(channel) && money > 0;
    }

    /**
     * Forgets what the page sent; the game's amount and commodity stay.
     */
    public void reset() {
        orderId = "";
        channel = "";
        money = gameMoney;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getChannel() {
        return channel;
    }

    public double getMoney() {
        return money;
    }

    @Override
    public String toString() {
        return "OrderModel{orderId='" + orderId + "', channel='" + channel + "', money=" + money
                + ", commodity='" + commodity + "'}";
    }
}
