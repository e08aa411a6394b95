/*
 * Keeps the one recharge that is in flight as shared state. startRecharge records the order and
 * listener, validates them through PayChecker and opens the payment dialog. The result then
 * reaches the listener once, through either notifyResult (called by finishRecharge when the dialog
 * closes) or deliverResult (called when a check fails). Both paths lower inProgress, so a second
 * startRecharge is refused only while one is still running. The paid flag outlives each recharge
 * until resetPaid clears it.
 */
package com.mivaria.operate.recharge;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

public class ApiRecharge {
    /**
     * -1 is the code the pay dialog stores when a channel payment starts. -2 marks a dialog that
     * is open but has no payment result recorded yet.
     */
    public static final int STATUS_UNSET = -1;
    public static final int STATUS_PROCESSING = -2;
    public static final ApiRecharge INSTANCE = new ApiRecharge();

    public boolean inProgress;
    public PayStatus status;
    public TheeListener listener;
    public OrderModel order;
    public boolean paid;

    public static ApiRecharge getInstance() {
        return INSTANCE;
    }

    public void startRecharge(Activity activity, TheeOrder order, TheeListener listener) {
        AlLog.v("*****************: %s, %s", inProgress, order);
        if (listener == null) {
            AlLog.e("Demo SDK: recharge callback CANNOT be null!");
            return;
        }
        if (inProgress) {
            // The refusal, code 5, goes to the new listener; the running recharge keeps its own
            // order and listener.
            listener.onResult(false, 5, Res.getString(Res.string("thee_ope_pay_error_repeat_call")));
            return;
        }
        this.order = new OrderModel(order);
        this.listener = listener;
        // inProgress is raised before validation, so a failing check, which reports through
        // deliverResult, finds a running recharge and lowers it again; in that case no dialog
        // opens.
        inProgress = true;

        if (new PayChecker().check(order, activity)) {
            status = new PayStatus(STATUS_PROCESSING)
                    .setDetailsRes(Res.string("thee_ope_pay_status_processing_details"))
                    .setTipRes(Res.string("thee_ope_pay_status_processing_tips"));
            PayDialog.showPayDialog(activity, OperateProvider.getInstance().getConfigModel().payConfig.url, order);
        }
    }

    public void finishRecharge() {
        if (inProgress) {
            // Closing the dialog while the status is still the initial processing one, and before
            // any payment gave the order an id, counts as a cancel with code 1.
            if (status.code == STATUS_PROCESSING && TextUtils.isEmpty(order.getOrderId())) {
                status = new PayStatus(1).setDetailsRes(Res.string("thee_ope_pay_status_cancelled_details"));
            }
            notifyResult();
            inProgress = false;
            // Cleared after notifying, so canRecharge turns false and late pay or inquiry results
            // in the dialog are dropped.
            status = null;
            order = null;
        }
    }

    public boolean isPaid() {
        return paid;
    }

    public boolean canRecharge() {
        return OperateProvider.getInstance().isAppContextReady() && order != null && ApiAccount.isLoggedIn();
    }
    
    public synchronized void notifyResult() {
        AlLog.v("*****************>>>>>: %s, %s, %s, %s", inProgress, order, status, listener == null);
        if (!inProgress) {
            return;
        }
        // Failed results reset the order model. Successes, codes 0 and 2 by PayStatus.isSuccess,
        // set paid and store the channel that the payment page can read back next time.
        if (!status.isSuccess()) {
            getOrder().reset();
        }

        if (status.isSuccess()) {
            paid = true;
            PayPref.saveMemoChannel(order.getChannel());
        }

        if (listener != null) {
            listener.onResult(status.isSuccess(), status.code, status.details);
            // Nulled after one call, so the listener never fires twice for one recharge.
            listener = null;
        }
        inProgress = false;
    }

    public OrderModel getOrder() {
        return order;
    }

    public PayStatus getStatus() {
        // With no status, this returns a new code-9 status on each call, so setters called on it
        // change no stored state.
        return status == null
                ? new PayStatus(9).setDetailsRes(Res.string("thee_ope_pay_status_failed_details_null"))
                : status;
    }

    /**
     * Reports a result that the stored status does not carry; PayChecker uses it. Like
     * notifyResult, it fires once and ends the recharge, but it leaves order and status in place.
     */
    public synchronized void deliverResult(AlResult<Void> result) {
        AlLog.v("+++++++++++++++++>>>>>: %s, %s, %s", inProgress, order, result, listener == null);
        if (!inProgress) {
            return;
        }
        if (listener != null) {
            listener.onResult(result.success(), result.code(), result.message());
            listener = null;
        }
        inProgress = false;
    }

    public void resetPaid() {
        paid = false;
    }
}
