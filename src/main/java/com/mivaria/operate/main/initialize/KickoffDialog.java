/*
 * A confirm dialog telling the user that the session was ended, with a button that counts down and
 * then confirms on its own. showKickoff builds a UiModel from the server JSON, closes open login
 * prompts, and shows at most one dialog at a time, tracked by the static showing flag. initViews
 * starts a Counter on the positive button. The Counter calls handleConfirm when it reaches zero,
 * as does a tap on the button. handleConfirm resets the account if the user is logged in and
 * dismisses the dialog, which stops the counter and clears showing.
 */
package com.mivaria.operate.main.initialize;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.TextView;

import com.mivaria.operate.account.AccountsSelectorCloseDialog;
import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.LoginCloseDialog;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;

import org.json.JSONObject;

class KickoffDialog extends ConfirmDialog {
    public final UiModel uiModel;

    public static class UiModel {
        public final String title;
        public final String buttonText;
        public final String buttonAction;
        public final int countdown;
        public final String countdownText;

        public UiModel(JSONObject data) {
            title = data.optString("text");
            // Without a "button" object all four button fields use local defaults: a login-again
            // label, action "login", a 10-second countdown and the resource format.
            JSONObject btn = data.optJSONObject("button");
            if (btn != null) {
                buttonText = btn.optString("text");
                buttonAction = btn.optString("func");
                countdown = btn.optInt("countdown", 10);
                // The countdown text is passed to String.format with the remaining seconds as its
                // only argument, so it must contain one integer placeholder.
                countdownText = btn.optString("countdown_text", Res.getString(Res.string("thee_ope_init_kickoff_action_fmt")));
            } else {
                buttonText = Res.getString(Res.string("thee_ope_account_login_again"));
                buttonAction = "login";
                countdown = 10;
                countdownText = Res.getString(Res.string("thee_ope_init_kickoff_action_fmt"));
            }
        }

        @Override
        public String toString() {
            return "UiModel{" +
                    "title='" + title + '\'' +
                    ", btnText='" + buttonText + '\'' +
                    ", btnAction='" + buttonAction + '\'' +
                    ", countdown=" + countdown +
                    "', countdown_text=" + countdownText +
                    '}';
        }
    }

    public Counter counter;

    public KickoffDialog(Activity owner, UiModel uiModel) {
        super(owner, new Builder().title(uiModel.title));
        setOwnerActivity(owner);

        builder.positiveButton(uiModel.buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                handleConfirm(KickoffDialog.this);
            }
        });

        this.uiModel = uiModel;
    }

    /**
     * Static and checked inside the synchronized showKickoff, so repeated kick replies do not
     * stack dialogs. The dismiss listener clears it.
     */
    public static boolean showing = false;

    @Override
    public void dismiss() {
        // Removes the countdown ticks still queued, so a dismissed dialog does not call
        // handleConfirm again.
        counter.stop();

        super.dismiss();
    }

    @Override
    public void initViews() {
        super.initViews();

        TextView tvPositive = findViewById(Res.id("thee_id_tv_positive"));
        // Created here rather than in the constructor because the positive button's TextView only
        // exists once the views are set up.
        counter = new Counter(tvPositive);
        counter.start();
    }

    public class Counter {
        public int remaining;
        public final TextView textView;

        public Counter(TextView textView) {
            this.textView = textView;
            this.remaining = uiModel.countdown;
        }

        public void start() {
            // Example: with countdown 10 the button shows 10 at once, then 9 through 1 at
            // one-second steps. On the tenth tick remaining reaches 0 and handleConfirm runs.
            textView.setText(String.format(uiModel.countdownText, remaining));
            textView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    remaining--;
                    if (remaining > 0) {
                        textView.setText(String.format(uiModel.countdownText, remaining));
                        textView.postDelayed(this, 1000);
                    } else if (remaining == 0) {
                        handleConfirm(KickoffDialog.this);
                    }
                }
            }, 1000);
        }

        public void stop() {
            // getHandler returns null once the view is detached, and then there is nothing to
            // remove.
            Handler hnd = textView.getHandler();
            if (hnd != null) {
                hnd.removeCallbacksAndMessages(null);
            }
        }
    }

    public final void handleConfirm(AbsDialog dlg) {
        if (ApiAccount.isLoggedIn()) {
            ApiAccount.reset();
            Activity gameActivity = OperateProvider.getInstance().getActivity();
            UserCenterNewHandler.hideUserCenter(gameActivity);
        } else {
            AlLog.v("Not login now, so ignore it...");
        }

        // The isShowing check keeps the countdown path from dismissing a dialog that is already
        // gone.
        if (isShowing()) {
            dismiss();
        }
    }

    public static void dismissLoginPrompts(Activity act) {
        LoginCloseDialog.sendCloseBroadcast(act);
        AccountsSelectorCloseDialog.sendCloseBroadcast(act);
    }

    public static synchronized void showKickoff(JSONObject data) {
        Activity act = OperateProvider.getInstance().getActivity();
        // Does nothing when the game activity is unusable or a kick-off dialog is already up.
        if (!AlChecker.isActivityValid(act) || KickoffDialog.showing) {
            return;
        }

        UiModel uiModel = new UiModel(data);
        final KickoffDialog dlg = new KickoffDialog(act, uiModel);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                KickoffDialog.showing = false;
            }
        });
        // Closing the login prompts before showing keeps them from staying open over or under the
        // kick-off notice.
        dismissLoginPrompts(act);
        dlg.show();
        KickoffDialog.showing = true;
    }
}
