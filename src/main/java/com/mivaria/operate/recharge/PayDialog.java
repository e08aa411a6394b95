/*
 * Hosts the web payment page for a running recharge and bridges it to native payment. The page
 * calls payNativeApi to read the order, start a channel payment and open a retain dialog. Channel
 * and inquiry results flow into the shared ApiRecharge status and back to the JavaScript callbacks
 * the page named in pay. A payment left processing arms an activity-resume hook that queries the
 * final state. resultCode records the last queried outcome and decides whether back presses and
 * retain dialogs still go to the page. Every way of closing the dialog runs one dismiss listener,
 * which ends the recharge and notifies the caller.
 */
package com.mivaria.operate.recharge;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.channel.AbsPayImpl;
import com.mivaria.operate.recharge.inquiry.Inquiry;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlDialog;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.component.webview.AlWebView;

import java.math.BigDecimal;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONStringer;

public class PayDialog extends HtmlDialog implements Observer {
    public static final int MAX_MONEY = 50000;
    public static final int NO_RESULT = -1;
    public static final String BACK_PRESSED_EVENT = "e_back_pressed";
    /**
     * Shared singleton; every dialog reads and writes the same recharge order and status.
     */
    public static final ApiRecharge recharge = ApiRecharge.getInstance();

    public final Activity activity;
    public final TheeOrder order;
    public final PayNativeApi payNativeApi;

    /**
     * Only queryPayResult changes it; once it leaves -1, back no longer goes to the page and
     * showRetainDialog does nothing.
     */
    public int resultCode = NO_RESULT;    // 查询到的充值结果代码，-1表示尚无结果
    public ActivityLifecycle lifecycleCallback;
    public PayRetainDialog retainDialog;
    public boolean inquiring;      // 支付查询调用中
    public BasicJsInterface jsInterface;

    public PayDialog(Activity activity, String url, TheeOrder order, AbsDialog.Builder builder) {
        super(activity, url, 2, builder);
        this.payNativeApi = new PayNativeApi();
        this.order = order;
        this.activity = activity;

        // This is the single teardown path for back, JS dismiss, leaveNow and login changes. It
        // closes the retain dialog, drops the resume hook, lets finishRecharge deliver the result
        // and clear state, then undoes the floating-button source added in showPayDialog and the
        // observer added below.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (retainDialog != null) {
                    retainDialog.dismiss();
                    retainDialog = null;
                }
                unregisterLifecycle();
                recharge.finishRecharge();
                OperateProvider.getInstance().getFabController().removeShowSource(FabController.ShowSource.PAY_DIALOG);
                OperateProvider.getInstance().removeObserver(PayDialog.this);
            }
        });
        setCanceledOnTouchOutside(false);
        // Any notification from the provider counts as a login status change; see update.
        OperateProvider.getInstance().addObserver(this);
    }

    public void registerLifecycle() {
        final Activity activity = this.activity;
        // Registered at most once per dialog. It fires for every resumed activity, but queries
        // only when the resumed one is this dialog's activity and no code 0 has been seen.
        // Returning from a payment left processing therefore queries again on each resume until
        // success arrives.
        if (lifecycleCallback == null) {
            lifecycleCallback = new ActivityLifecycle() {
                @Override
                public void onActivityResumed(Activity activity) {
                    super.onActivityResumed(activity);
                    if (PayDialog.this.activity == activity) {
                        if (resultCode != 0) {
                            queryPayResult(activity);
                        }
                    }
                }
            };
            activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallback);
        }
    }

    public void unregisterLifecycle() {
        if (lifecycleCallback != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallback);
        }
    }

    @Override
    public void onBackPressed() {
        // While the page shows its error view, back closes the dialog at once. Otherwise the page
        // gets the back event only if the bridge exists and no result code is known yet.
        View errorViewContainer = findViewById(Res.id("thee_webview_error_view_container"));
        // 如果嵌套页面错误，则按下返回键直接关闭dialog
        if (errorViewContainer == null || errorViewContainer.getVisibility() != View.VISIBLE) {
            // 如果命中返回键拦截，则调用由h5去处理按下返回键事件，否则直接关闭dialog
            if (jsInterface != null && resultCode == NO_RESULT) {
                jsInterface.handleEvent(BACK_PRESSED_EVENT);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void show() {
        super.show();

        Window window = getWindow();
        if (window != null) {
            if (TheeOperate.getOptions().isPortrait()) {
                // Portrait uses full width and three quarters of the height at the bottom: a
                // 1920-pixel-high screen gives 1440. Landscape uses half the width at full height
                // on the end side: a 2400-pixel-wide screen gives 1200.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, Res.screenHeight() * 3 / 4);
                window.setGravity(Gravity.BOTTOM);
            } else {
                window.setLayout(Res.screenWidth() / 2, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setGravity(Gravity.END);
            }
        }
    }

    public static void showPayDialog(Activity activity, String url, TheeOrder order) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .cancelable(true)
                .transition(Res.style("Thee.Operate.Pay.Dialog.Anim"))
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .layout(Res.layout("thee_ope_pay_order_dialog"));
        // The constructor adds the observer and the dismiss listener; the floating-button source
        // added next is removed by that listener.
        PayDialog payDialog = new PayDialog(activity, url, order, builder);
        payDialog.show();
        OperateProvider.getInstance().getFabController().addShowSource(FabController.ShowSource.PAY_DIALOG);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Marks the status aborted with code 5 before dismissing, so the dismiss path reports
        // failure to the caller and resets the order.
        recharge.getStatus().setCode(5).setDetailsRes(Res.string("thee_ope_pay_status_abort_login_status_changed"));
        dismiss();
    }

    @Override
    public void setupWebView() {
        // The wrapper view is looked up before the superclass setup runs; jsInterface is built
        // once and reused if the web view is set up again.
        webView = (AlWebView) findViewById(Res.id("thee_webview_parent"));
        webView.setProgressStyle(1);

        super.setupWebView();

        if (jsInterface == null) {
            jsInterface = new BasicJsInterface(activity, webView);
        }
        // The page sees two objects, named "basicNativeApi" and "payNativeApi".
        addJsInterface(jsInterface, "basicNativeApi");
        addJsInterface(payNativeApi, PayNativeApi.exposedName);
    }

    /**
     * 供H5支付页面调用的原生接口
     */
    public class PayNativeApi {
        /**
         * JavascriptInterface methods are called on a WebView background thread, so the ones below
         * that touch views or dialog state post their work to the UI thread.
         */
        static final String exposedName = "payNativeApi";

        /**
         * Names of JavaScript functions given by the page in pay; they stay null until the first
         * pay call, and no result reaches the page before then.
         */
        String payCallback;
        String inquiryCallback;

        /**
         * @return 上一次支付使用的渠道值
         */
        @JavascriptInterface
        public String memoChannel() {
            return PayPref.getMemoChannel();
        }

        /**
         * 充值dialog关闭函数
         */
        @JavascriptInterface
        public void dismiss() {
            PayDialog.this.dismiss();
        }

        @JavascriptInterface
        public String order() throws JSONException {
            JSONStringer stringer = new JSONStringer();
            // Drops a trailing zero fraction: 12.0 prints as "12.0" and becomes "12", while 12.5
            // stays "12.5".
            BigDecimal decimal = new BigDecimal(String.valueOf(order.money()));
            stringer.object()
                    .key("money").value(String.valueOf(decimal).replaceAll(".0+$", ""))
                    .key("commodity").value(order.commodity())
                    .endObject();
            return stringer.toString();
        }

        @JavascriptInterface
        public void clearHistory() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The history belongs to the inner WebView found by id inside the wrapper
                    // view.
                    WebView webView = PayDialog.this.webView.findViewById(Res.id("thee_native_webview"));
                    if (webView != null) {
                        webView.clearHistory();
                    }
                }
            });
        }

        /**
         * 调起支付的h5接口
         *
         * @param paperJson 支付参数
         * @param payCb     付款结果回调函数名称
         * @param inquiryCb 查询结果回调函数名称
         */
        @JavascriptInterface
        public void pay(final String paperJson, final String payCb, final String inquiryCb) {
            AlLog.v("receive js pay request: %s, %s", paperJson, payCb, inquiryCb);
            final Activity activity = PayDialog.this.activity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Parses the page's payment parameters into the shared order model, so
                    // channel, amount and order id for this recharge all come from there.
                    final OrderModel orderModel = recharge.getOrder();
                    orderModel.parse(paperJson);
                    AlLog.v("parse js pay request: %s", orderModel);
                    if (orderModel.isValid()) {
                        // 验证下限额错误
                        int res = checkAmountLimit(orderModel);
                        // An amount over the limit only shows a toast; no callback reaches the
                        // page, which may call pay again.
                        if (res != 0) {
                            ActivityExt.toast(res);
                            return;
                        }
                        // -1 moves the status off the initial processing code, so closing the
                        // dialog from here on reports a failure rather than a cancel.
                        recharge.getStatus().setCode(-1);
                        payCallback = payCb;
                        inquiryCallback = inquiryCb;
                        // The retain dialog's own dismiss listener clears the field.
                        if (retainDialog != null) {
                            retainDialog.dismiss();
                        }
                        AbsPayImpl impl = AbsPayImpl.forChannel(orderModel.getChannel());
                        if (impl != null) {
                            impl.pay(activity, orderModel, new AlListener<PayStatus>() {
                                @Override
                                public void onFinished(AlResult<PayStatus> result) {
                                    // The result goes to the page first, then into the shared
                                    // status, which reaches the caller when the dialog closes.
                                    PayNativeApi.this.onPayResult(result);
                                    recharge.getStatus().setCode(result.code()).setDetails(result.message());
                                    // Code 2 means still processing; the resume hook will query
                                    // the final state when the user returns.
                                    if (result.code() == 2) {
                                        // 处理中的订单需要在onResume中查询最终状态
                                        registerLifecycle();
                                    }
                                }
                            });
                        } else {
                            // No implementation for the parsed channel: code 3 goes into the
                            // status and to the page.
                            recharge.getStatus().setCode(3).setDetailsRes(Res.string("thee_ope_pay_status_failed_details_no_channel"));
                            PayNativeApi.this.onPayResult(false, 3, Res.getString(Res.string("thee_ope_pay_status_failed_details_no_channel")));
                        }
                    } else {
                        // An invalid parsed order is reported only to the page; the shared status
                        // keeps its code.
                        PayNativeApi.this.onPayResult(false, 3, Res.getString(Res.string("thee_ope_pay_status_failed_details_order_broke")));
                    }
                }
            });
        }

        @JavascriptInterface
        public void showRetainDialog(final String html) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlLog.v("[Pay] show retain dialog: %s， blank?", html);
                    // Shown only before any result code exists and with non-empty content. The
                    // dialog is built once and reused, because goonPay only hides it.
                    if (resultCode == NO_RESULT && !TextUtils.isEmpty(html)) {
                        if (retainDialog == null) {
                            retainDialog = new PayRetainDialog(activity, html);
                        }
                        retainDialog.show();
                    }
                }
            });
        }

        private void onPayResult(AlResult<?> result) {
            onPayResult(result.success(), result.code(), result.message());
        }

        private void onPayResult(boolean success, int momentCode, String momentMsg) {
            onResult(payCallback, success, momentCode, momentMsg);
        }

        private void onInquiryResult(boolean success, int momentCode, String momentMsg) {
            onResult(inquiryCallback, success, momentCode, momentMsg);
        }

        private void onResult(String callback, boolean success, int momentCode, String momentMsg) {
            // Sends to the page only if a callback name exists, the recharge can still run (app
            // ready, order present, user logged in) and the web view exists. Once finishRecharge
            // clears the order, late results are dropped. The payload holds success, code, message
            // and the current order id.
            if (callback != null && recharge.canRecharge() && PayDialog.this.webView != null) {
                JSONStringer stringer = new JSONStringer();
                try {
                    String result = stringer.object()
                            .key("success").value(success)
                            .key("code").value(momentCode)
                            .key("message").value(momentMsg)
                            .key("orderId").value(recharge.getOrder().getOrderId())
                            .endObject().toString();
                    PayDialog.this.webView.invokeJsMethod(callback, result);
                } catch (JSONException ignore) {
                    // It will never happen
                }
            }
        }
    }

    public final void queryPayResult(Activity activity) {
        // 防多次调用
        if (inquiring || !recharge.canRecharge()) return;

        // inquiring stays true until the listener runs, so resumes during a query start no second
        // one.
        inquiring = true;

        final ProgressDialog dialog = ProgressDialog.show(activity, Res.string("thee_ope_pay_inquiring"));
        AlListener<Void> listener = new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                AlLog.v("///////*******: %s", result);
                // 0 stores success, 2 stores processing and keeps the resume hook querying, any
                // other code is sent to the page as a failure with the server message. Each case
                // also updates the shared status.
                int code = result.code();
                if (recharge.canRecharge()) {
                    recharge.getStatus().setCode(code).setDetails(result.message());
                    if (code == 0) {
                        resultCode = 0;
                        payNativeApi.onInquiryResult(true, 0, Res.getString(Res.string("thee_ope_pay_status_success_subject")));
                    } else if (code != 2) {
                        resultCode = code;
                        payNativeApi.onInquiryResult(false, code, result.message());
                    } else {
                        resultCode = 2;
                        payNativeApi.onInquiryResult(true, 2, Res.getString(Res.string("thee_ope_pay_status_processing_subject")));
                    }
                } else {
                    // When the recharge can no longer run, resultCode becomes 3 and the page gets
                    // the broken-state text.
                    resultCode = 3;
                    payNativeApi.onInquiryResult(true, 3, Res.getString(Res.string("thee_error_broken_state")));
                }
                // The progress dialog and the inquiring flag are released on every path through
                // the listener.
                dialog.dismiss();
                inquiring = false;
            }
        };
        // Uses the order id and channel that the earlier pay call parsed into the order model.
        Inquiry inquiry = new Inquiry(recharge.getOrder().getOrderId(), recharge.getOrder().getChannel(), listener);
        inquiry.start();
    }

    /**
     * Second web page, shown over the payment page when the page calls showRetainDialog;
     * PayDialog.retainDialog holds it.
     */
    public class PayRetainDialog extends HtmlDialog {
        public PayRetainDialog(Activity activity, String url) {
            super(activity, url, 2, new AbsDialog.Builder()
                    .cancelable(true)
                    .theme(Res.style("thee.Operate.Pay.Retain.Dialog"))
                    .width(Res.dimen("thee_dialog_width_large"))
                    .transition(Res.style("Thee.Operate.Pay.Dialog.Anim"))
                    .layout(Res.layout("thee_ope_pay_retain_dialog")));
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clears PayDialog.retainDialog so the next showRetainDialog builds a fresh
                    // one.
                    if (retainDialog != null) {
                        retainDialog.dismiss();
                        retainDialog = null;
                    }
                }
            });
            setCanceledOnTouchOutside(false);
        }

        @Override
        public void setupWebView() {
            webView = (AlWebView) findViewById(Res.id("thee_webview_parent"));
            webView.setProgressStyle(1);
            // Both the wrapper and the inner WebView get a transparent background and a software
            // layer.
            webView.setBackgroundColor(0);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            WebView nativeWebView = webView.findViewById(Res.id("thee_native_webview"));
            nativeWebView.setBackgroundColor(0);
            nativeWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            super.setupWebView();
            addJsInterface(new BasicJsInterface(PayDialog.this.activity, webView), "basicNativeApi");
            addJsInterface(new PayRetainNativeApi(), PayRetainNativeApi.exposedName);
        }

        @Override
        public void onBackPressed() {
            View errorViewContainer = findViewById(Res.id("thee_webview_error_view_container"));
            // 网络错误之后也需要放行
            if (errorViewContainer != null && errorViewContainer.getVisibility() == View.VISIBLE) {
                super.onBackPressed();
                PayDialog.this.dismiss();
            } else {
                super.onBackPressed();
            }
        }

        @Override
        public void show() {
            super.show();

            Window dialogWindow = getWindow();
            if (dialogWindow != null) {
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                if (TheeOperate.getOptions().isPortrait()) {
                    // Portrait sets only the height to four fifths of the screen. Landscape sets
                    // both: a 2400 by 1080 screen gives 1920 by 864.
                    lp.height = Res.screenHeight() * 4 / 5;
                    dialogWindow.setAttributes(lp);
                } else {
                    lp.width = Res.screenWidth() * 4 / 5;
                    lp.height = Res.screenHeight() * 4 / 5;
                    dialogWindow.setAttributes(lp);
                }
            }
        }
    }

    /**
     * Actions the retain page can call, exposed under "payRetainNativeApi".
     */
    public class PayRetainNativeApi {
        static final String exposedName = "payRetainNativeApi";

        @JavascriptInterface
        public void goonPay() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (retainDialog != null && retainDialog.isShowing()) {
                        // Hidden, not dismissed, so the instance stays in retainDialog and
                        // showRetainDialog can show it again.
                        retainDialog.hide();
                    }
                }
            });
        }

        @JavascriptInterface
        public void leaveNow() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (retainDialog != null && retainDialog.isShowing()) {
                        retainDialog.hide();
                    }
                    // The pay dialog's dismiss listener then dismisses and clears the retain
                    // dialog and ends the recharge.
                    PayDialog.this.dismiss();
                }
            });
        }
    }

    public final int checkAmountLimit(OrderModel order) {
        // Returns the error string's resource id, or 0 when allowed; 50000 itself passes and
        // anything above fails.
        if (order.getMoney() > MAX_MONEY) {
            return Res.string("thee_ope_pay_error_money_exceed_limit_up");
        }
        return 0;
    }
}
