/*
 * Keeps one process-wide floating coupon view and shows or hides it for an activity. The lazily
 * created instance registers itself with OperateProvider as an observer when constructed, so a
 * logout status pushed through that observable dismisses the view. show builds the view on first
 * use, while showIfEnabled only redisplays a view that show already created. Both of those and
 * dismissOnActivity hop to the activity's UI thread, whereas dismiss runs on the caller's thread.
 * Every view call is wrapped so its exceptions are logged rather than thrown.
 */
package com.mivaria.operate.coupon.couppop;

import android.app.Activity;

import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * 悬浮球管理（单例）
 */
public class CouponFloat implements Observer {

    /**
     * Created on the UI thread by the first show call and kept for later shows and dismisses; null
     * until then.
     */
    public CouponFloatView floatView;

    public static CouponFloat instance;

    public static CouponFloat getInstance() {
        if (instance == null) {
            instance = new CouponFloat();
        }
        return instance;
    }

    public CouponFloat() {
        OperateProvider.getInstance().addObserver(this);
    }

    public void show(final Activity activity, final JSONObject args) {
        // A null args skips the post entirely, so no view is created.
        if (null != args) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (null == floatView) {
                            floatView = new CouponFloatView();
                        }
                        floatView.show(activity, args);
                    } catch (Throwable e) {
                        AlLog.e(e, "exception: %s", e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserProvider.LoginStatus) {
            UserProvider.LoginStatus status = (UserProvider.LoginStatus) arg;
            // Only logout triggers an action; any other login status or non-status argument is
            // ignored.
            if (status == UserProvider.LoginStatus.onLogout) {
                dismiss();
            }
        }
    }

    public void dismiss() {
        try {
            if (floatView != null) {
                floatView.dismiss();
            }
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }
    }

    public void showIfEnabled(final Activity activity, final JSONObject args) {
        if (null != args) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (floatView == null) {
                            // Without a prior show there is no view, so nothing appears even when
                            // enabled.
                            return;
                        }
                        if (CouponFloatView.enabled) {
                            floatView.show(activity, args);
                        }
                    } catch (Throwable e) {
                        AlLog.e(e, "exception: %s", e.getMessage());
                    }
                }
            });
        }
    }

    public void dismissOnActivity(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (floatView != null) {
                        floatView.dismiss();
                    }
                } catch (Throwable e) {
                    AlLog.e(e, " exception: %s", e.getMessage());
                }
            }
        });
    }
}
