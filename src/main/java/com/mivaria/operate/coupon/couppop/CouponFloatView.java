package com.mivaria.operate.coupon.couppop;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

/**
 * The coupon float: a small label at the right edge of the game window. The user center page opens
 * it ("openCoupPop") with args {@code {"text": label, "url": page}}; a tap closes it and opens the
 * page in the user center. "addCoupon" refreshes it only while it is up ({@link #enabled}).
 */
public class CouponFloatView {
    /**
     * True while a float is showing.
     */
    public static boolean enabled;

    public View view;

    public void show(final Activity activity, JSONObject args) {
        // A float belongs to one activity's window; another activity gets a new one.
        if (view == null || view.getContext() != activity) {
            dismiss();
            // The view is inflated without a parent, so its layout params come from the addView
            // call below.
            view = LayoutInflater.from(activity).inflate(Res.layout("thee_ope_coupon_float_view"), null);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.END | Gravity.CENTER_VERTICAL));
        }
        ((TextView) view.findViewById(Res.id("thee_ope_id_tv_coupon_float"))).setText(args.optString("text"));
        // optString gives "" for a missing url, and then a tap only closes the float.
        final String url = args.optString("url");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The float is removed first, so it does not sit over the user center page.
                dismiss();
                if (!TextUtils.isEmpty(url)) {
                    new UserCenterDialog(activity, url).show();
                }
            }
        });
        // This flag is static, so it is shared by every CouponFloatView instance.
        enabled = true;
    }

    public void dismiss() {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
        enabled = false;
    }
}
