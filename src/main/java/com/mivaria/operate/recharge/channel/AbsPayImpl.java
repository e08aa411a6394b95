package com.mivaria.operate.recharge.channel;

import android.app.Activity;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;

/**
 * A pay channel. The channels are outside code, found by name: channel "wallet" is the class
 * {@code <CHANNEL_PACKAGE>.WalletPay}. {@link #pay} runs on the UI thread and calls the listener
 * once: code 0 paid, 2 processing (the SDK then asks the back end on the next resume), any other
 * code not paid; the message is text for the pay page.
 */
public abstract class AbsPayImpl {
    public static final String CHANNEL_PACKAGE = "com.mivaria.stub.pay";

    public abstract void pay(Activity activity, OrderModel order, AlListener<PayStatus> listener);

    /**
     * The channel's implementation, or null for an unknown channel. Only letters, digits and "_"
     * make a channel name, so a page cannot name a class outside the channel package.
     */
    public static AbsPayImpl forChannel(String channel) {
        // This also rejects an empty name, so the charAt(0) below cannot fail.
        if (channel == null || !channel.matches("[A-Za-z0-9_]+")) {
            return null;
        }
        // Only the first letter is raised: channel "wallet" gives WalletPay, and "Wallet" gives
        // the same class.
        String name = CHANNEL_PACKAGE + "." + Character.toUpperCase(channel.charAt(0)) + channel.substring(1) + "Pay";
        try {
            // The class must extend AbsPayImpl and have a no-argument constructor. Otherwise the
            // exception below makes this return null.
            return Class.forName(name).asSubclass(AbsPayImpl.class).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            AlLog.v("[Pay] no channel %s: %s", channel, e);
            return null;
        }
    }
}
