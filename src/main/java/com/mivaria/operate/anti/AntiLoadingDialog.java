/*
 * Shows a progress dialog with the entity's message and dim level. When the entity gives a nonzero
 * duration, the constructor starts a TimeMachine countdown for it. Once elapsed seconds reach the
 * duration, the countdown stops itself and reports OK to the listener; a zero duration starts
 * nothing, so the listener is never called. Dismissal waits 800 ms and also stops the countdown.
 */
package com.mivaria.operate.anti;

import android.app.Activity;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mivaria.operate.anti.entity.LoadingEntity;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.progress.CircleProgressController;

class AntiLoadingDialog extends ProgressDialog {

    public TimeMachine timeMachine;
    public TimeMachine.AbsoluteConditionTask conditionTask;
    public final LoadingEntity entity;
    public ImageView progressView;

    public AntiLoadingDialog(Activity activity, LoadingEntity entity, AlListener<Void> listener) {
        super(activity, entity.message);
        this.entity = entity;
        startCountdown(listener);
    }

    @Override
    public void dismiss() {
        new Handler().postDelayed(() -> {
            stopCountdown();
            AntiLoadingDialog.super.dismiss();
        }, 800L);
    }

    @Override
    public void initViews() {
        progressView = findViewById(Res.id("thee_id_iv_cpb"));
        setDimAmount(entity.dimAmount);
    }

    /**
     * Nulling both fields makes repeated calls, one from the tick and one from dismiss, do
     * nothing.
     */
    public final void stopCountdown() {
        if (timeMachine != null && conditionTask != null) {
            timeMachine.stop();
            timeMachine.removeTimeObserver(conditionTask);
            timeMachine = null;
            conditionTask = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The progress drawable is reapplied on every focus change, whether focus is gained or
        // lost.
        CircleProgressController.apply(progressView, Res.getColor(Res.color("thee_color_progress")), 0);
    }

    public final void setDimAmount(float dimAmount) {
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.dimAmount = dimAmount;
        window.setAttributes(wl);
    }

    public final void startCountdown(final AlListener<Void> listener) {
        // The guard stops a second call from starting another TimeMachine while one exists.
        if (timeMachine != null || entity.durationSec == 0) {
            return;
        }
        timeMachine = new TimeMachine(1);
        conditionTask = new TimeMachine.AbsoluteConditionTask(entity.durationSec) {
            @Override
            public void onTick(boolean reversed, long now, long sleepSec, long timeMachineRunningTimes) {
                if (sleepSec >= threshold) {
                    stopCountdown();
                    listener.onFinished(AlResult.OK);
                }
            }
        };
        timeMachine.addTimeObserver(conditionTask);
        timeMachine.start();
    }
}
