/*
 * Validates a recharge request before the pay dialog opens. check runs the steps in a fixed order
 * (activity, login, order, SDK state, pay URL) and stops at the first failure. Each failing step
 * reports its own reason straight to the recharge listener through ApiRecharge.deliverResult,
 * which also ends the recharge in progress, so the caller only has to skip opening the dialog.
 */
package com.mivaria.operate.recharge;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import java.math.BigDecimal;

class PayChecker {
    public static final float MIN_MONEY = 0f;

    public boolean check(TheeOrder order, Activity activity) {
        return checkActivityValid(activity) && checkUserValid() && checkOrder(order)
                && checkSdkState() && checkChannelConfig();
    }

    public final boolean checkSdkState() {
        if (!OperateProvider.getInstance().isAppContextReady()) {
            reportErrorCode(Res.string("thee_error_broken_state"));
            return false;
        }
        return true;
    }

    public final boolean checkUserValid() {
        if (!ApiAccount.isLoggedIn()) {
            // A user who is not logged in is reported with code 7; every other failure in this
            // class uses code 5.
            ApiRecharge.getInstance().deliverResult(new AlResult<Void>(7,
                    false, Res.string("thee_ope_user_invalid")));
            return false;
        }
        return true;
    }

    public final boolean checkActivityValid(Activity activity) {
        if (!AlChecker.isActivityValid(activity)) {
            reportErrorMessage("Activity invalid, ignore recharge call this time");
            return false;
        }
        return true;
    }

    public final boolean checkOrder(TheeOrder order) {
        double money = order.money();
        // Only negative amounts fail here, and zero passes; the upper bound of 50000 is checked
        // later by the pay dialog against the parsed order.
        if (money < MIN_MONEY) {
            reportErrorCode(Res.string("thee_ope_pay_error_money_exceed_limit_low"));
            return false;
        }
        // Counts fraction digits through the decimal string: a value printed as 12.5 passes, while
        // 12.345 leaves "345" after the dot, three digits, and fails.
        String moneyStr = String.valueOf(new BigDecimal(String.valueOf(money)));
        int index = moneyStr.indexOf(".");
        if (index != -1 && moneyStr.substring(index + 1).length() > 2) {
            reportErrorCode(Res.string("thee_ope_pay_error_money_long_decimals"));
            return false;
        }
        String commodity = order.commodity();
        // Each character counts as two against a budget of 64, so 32 characters pass (64) and 33
        // fail (66); a null or empty commodity skips the check.
        if (!TextUtils.isEmpty(commodity) && commodity.length() * 2 > 64) {
            reportErrorCode(Res.string("thee_ope_pay_error_commodity_length_exceed"));
            return false;
        }
        return true;
    }

    public final boolean checkChannelConfig() {
        // The dialog loads this configured URL, so an empty one stops the recharge before any
        // dialog opens.
        if (TextUtils.isEmpty(OperateProvider.getInstance().getConfigModel().payConfig.url)) {
            reportErrorCode(Res.string("thee_ope_pay_status_failed_details_e_data"));
            return false;
        }
        return true;
    }

    /**
     * Passes a string resource id, while reportErrorMessage passes literal text; both use code 5.
     */
    public final void reportErrorCode(int errorRes) {
        ApiRecharge.getInstance().deliverResult(new AlResult<Void>(5, false, errorRes));
    }

    public final void reportErrorMessage(String message) {
        ApiRecharge.getInstance().deliverResult(new AlResult<Void>(5, false, message));
    }
}
