/*
 * Mutable result record for a recharge, shared through ApiRecharge. Chained setters update code,
 * details and tip. isSuccess counts codes 0 and 2 as success, so a payment that is still
 * processing reports success to the caller. lastCode follows every setCode, but setTipAndLastCode
 * can change it alone.
 */
package com.mivaria.operate.recharge;

import android.text.TextUtils;

import com.mivaria.operate.support.Res;

import java.util.Locale;

public class PayStatus {
    public static final int STATUS_NOT_SET = 11;
    
    public int code;
    public int subCode;
    public String details;
    public String tip;
    public int lastCode;
    public String inquiryUrl;

    public PayStatus(int code) {
        // Goes through setCode, so lastCode starts equal to code.
        setCode(code);
    }

    public PayStatus setCode(int code) {
        this.code = code;
        lastCode = code;
        return this;
    }

    public PayStatus setDetailsRes(int resId) {
        details = Res.getString(resId);
        return this;
    }

    public PayStatus setDetails(String details) {
        this.details = details;
        return this;
    }

    public PayStatus setTipRes(int resId) {
        tip = Res.getString(resId);
        return this;
    }

    public PayStatus setTip(String tip) {
        this.tip = tip;
        return this;
    }

    public boolean isSuccess() {
        return code == 0 || code == 2;
    }

    @Override
    public String toString() {
        return "PayStatus{" +
                "code=" + code +
                ", details='" + details + '\'' +
                ", tip='" + tip + '\'' +
                ", inquiryUrl='" + inquiryUrl + '\'' +
                '}';
    }

    public void setInquiryUrl(String inquiryUrl) {
        this.inquiryUrl = inquiryUrl;
    }

    public String getInquiryUrl() {
        // Without a stored URL, it builds one from the current order id, so it needs a running
        // recharge with an order. Locale.US keeps the formatting the same on every device locale.
        if (!TextUtils.isEmpty(inquiryUrl)) {
            return inquiryUrl;
        }
        String orderId = ApiRecharge.getInstance().getOrder().getOrderId();
        return String.format(Locale.US, "%s?ac=display&porder=%s", "https://pay.example/", orderId);
    }

    public PayStatus setTipAndLastCode(int resId, int lastCode) {
        tip = Res.getString(resId);
        this.lastCode = lastCode;
        return this;
    }
}
