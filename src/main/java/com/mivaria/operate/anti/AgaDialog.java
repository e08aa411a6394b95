/*
 * Shows a server-described anti-addiction notice with title, content, an optional detail link, up
 * to two buttons and a remaining-time panel, and can run a live countdown inside it. Text holding
 * %before_start% is rendered from a seconds count through formatTemplate, and startCountdown
 * re-renders it on each tick of a TimeMachine. When the countdown passes its threshold, onConfirm
 * asks the anti controller to refresh status and, unless the result is an error, dismisses the
 * dialog and resumes the flow. The TimeMachine and its task live in shared fields that
 * stopCountdown tears down, both on expiry and on dismissal.
 */
package com.mivaria.operate.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.anti.entity.AgaDialogEntity;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;

public class AgaDialog extends ActionDialog implements AlListener<String> {

    public final CharSequence negativeText;
    public final CharSequence positiveText;
    public String titleText;
    public final String contentText;
    public final String linkUrl;
    public final View.OnClickListener detailClickListener;
    public final float dimAmount;
    /**
     * Seconds left before the countdown fires; startCountdown takes it as the task threshold.
     */
    public long currentSec;
    /**
     * Compared with currentSec to choose the tip: a currentSec at or above it means the user is
     * inside the restricted period.
     */
    public long totalSec;

    public String titleTimeFormat;
    public String contentTimeFormat;
    public String finishedText;
    public String runningText;
    public String timerFormat;

    public TimeMachine timeMachine;
    public TimeMachine.AbsoluteConditionTask conditionTask;

    public AgaDialog(final Activity activity,
                     final AgaDialogEntity agaDialogEntity,
                     final View.OnClickListener linkListener,
                     final DialogInterface.OnClickListener negativeListener,
                     final DialogInterface.OnClickListener positiveListener) {
        // The narrower width is used when there is no content text. Each button first runs the
        // caller's listener, then sets the event login source when its action is switch_account.
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_anti_aga_dialog"))
                .width(Res.dimen(TextUtils.isEmpty(agaDialogEntity.content) ? "thee_dialog_width_normal" : "thee_dialog_width_medium"))
                .negativeButton(agaDialogEntity.getNegativeText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        negativeListener.onClick(dialog, which);

                        if (agaDialogEntity.getNegativeButton().action.equals("switch_account")) {
                            EventId.EventAttribute.loginSource = Res.getString(Res.string("thee_ope_event_id_login_fcm"));
                        }
                    }
                })
                .positiveButton(agaDialogEntity.getPositiveText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        positiveListener.onClick(dialog, which);

                        if (agaDialogEntity.getPositiveButton().action.equals("switch_account")) {
                            EventId.EventAttribute.loginSource = Res.getString(Res.string("thee_ope_event_id_login_fcm"));
                        }
                    }
                }));
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);
        this.negativeText = agaDialogEntity.getNegativeText();
        this.positiveText = agaDialogEntity.getPositiveText();
        this.titleText = agaDialogEntity.title;
        this.contentText = agaDialogEntity.content;
        this.linkUrl = agaDialogEntity.link == null ? "" : agaDialogEntity.link.text;
        this.detailClickListener = linkListener;
        this.currentSec = agaDialogEntity.currentSec;
        this.totalSec = agaDialogEntity.totalSec;
        this.titleTimeFormat = agaDialogEntity.titleTimeFormat;
        this.contentTimeFormat = agaDialogEntity.contentTimeFormat;
        this.finishedText = agaDialogEntity.finishedText;
        this.runningText = agaDialogEntity.runningText;
        this.timerFormat = agaDialogEntity.timerFormat;
        this.dimAmount = agaDialogEntity.dimAmount;

        // The account is reset only when both the global config flag and the entity's own flag are
        // set.
        if (OperateProvider.getInstance().getConfigModel().antiConfig.resetOnAga && agaDialogEntity.resetAccount) {
            ApiAccount.reset();
        }
    }

    @Override
    public void bindViews() {
        super.bindViews();

        // Each button label that has text gets its URL spans turned into clickable labels.
        if (!TextUtils.isEmpty(negativeText)) {
            linkifyView((TextView) findViewById(Res.id("thee_id_tv_negative")));
        }
        if (!TextUtils.isEmpty(positiveText)) {
            linkifyView((TextView) findViewById(Res.id("thee_id_tv_positive")));
        }
    }

    @Override
    public void dismiss() {
        // Dismissal waits 800 ms on a Handler for the calling thread. The countdown stops at that
        // point, and any Throwable from the real dismiss is swallowed.
        new Handler().postDelayed(() -> {
            stopCountdown();
            try {
                AgaDialog.super.dismiss();
            } catch (Throwable ignore) {

            }
        }, 800L);
    }

    @Override
    public void initViews() {
        // When neither button has text, the parent gets 20 dp of bottom padding.
        if (TextUtils.isEmpty(negativeText) && TextUtils.isEmpty(positiveText)) {
            findViewById(Res.id("thee_ope_id_fll_aga_parent")).setPadding(0, 0, 0, Res.dip2px(20F));
        }
        AlignTextView titleTv = findViewById(Res.id("thee_ope_id_atv_title"));
        // The placeholder is filled with currentSec formatted by titleTimeFormat; a title without
        // it is shown as given.
        titleTv.setAlignText(!TextUtils.isEmpty(titleText) && titleText.contains("%before_start%") ? titleText.replaceAll("%before_start%", formatTemplate(currentSec, titleTimeFormat)) : titleText, Res.color("thee_ope_color_666666"), 4F, 15);
        // A live countdown starts only when time is left and the placeholder is present; otherwise
        // the text stays static.
        if (currentSec > 0 && !TextUtils.isEmpty(titleText) && titleText.contains("%before_start%")) {
            startCountdown(null, titleTv, currentSec, titleText, "%before_start%");
        }
        AlignTextView contentTv = findViewById(Res.id("thee_ope_id_atv_content"));
        // Content follows the same rule as the title, rendered with the content color and size.
        contentTv.setAlignText(!TextUtils.isEmpty(contentText) && contentText.contains("%before_start%") ? contentText.replaceAll("%before_start%", formatTemplate(currentSec, titleTimeFormat)) : contentText, Res.color("thee_ope_color_888888"), 3F, 12);

        if (currentSec > 0 && !TextUtils.isEmpty(contentText) && contentText.contains("%before_start%")) {
            startCountdown(null, contentTv, currentSec, contentText, "%before_start%");
        }

        // Taps on labels inside either text are reported to onFinished.
        titleTv.setOnALabelClick(this);
        contentTv.setOnALabelClick(this);

        // The remaining-time panel is filled only when both counts are positive.
        if (currentSec > 0 && totalSec > 0) {
            TextView remaingTitle = findViewById(Res.id("thee_ope_id_tv_remaining_title"));
            TextView remainingTime = findViewById(Res.id("thee_ope_id_tv_remaining_time"));

            //当前处于防沉迷时间内
            boolean insideAnti = currentSec >= totalSec;
            // Example: currentSec 3700 and totalSec 3600 make insideAnti true, so finishedText is
            // shown first.
            String insideScopeContent = insideAnti ? finishedText : runningText;

            remaingTitle.setVisibility(TextUtils.isEmpty(insideScopeContent) ? View.GONE : View.VISIBLE);
            remaingTitle.setText(Html.fromHtml(insideScopeContent));

            boolean displayCountdown = !TextUtils.isEmpty(timerFormat);
            remainingTime.setVisibility(displayCountdown ? View.VISIBLE : View.GONE);
            if (displayCountdown) {
                remainingTime.setText(Html.fromHtml(timerFormat.contains("%before_start%") ? timerFormat.replaceAll("%before_start%", formatTemplate(currentSec, titleTimeFormat)) : timerFormat));
                // The tip view is passed to the countdown only inside the period, so a later tick
                // can switch it to runningText.
                startCountdown(insideAnti ? remaingTitle : null, remainingTime, currentSec, timerFormat, "%before_start%");
            }

            // The wrapper is hidden when neither the tip nor the timer is visible.
            boolean hideParent = remaingTitle.getVisibility() != View.VISIBLE && remainingTime.getVisibility() != View.VISIBLE;
            findViewById(Res.id("thee_ope_id_ll_remaining")).setVisibility(hideParent ? View.GONE : View.VISIBLE);
        }

        TextView linkTv = findViewById(Res.id("thee_ope_id_tv_detail"));
        // The detail row is made visible and clickable only when the entity has link text.
        if (!TextUtils.isEmpty(linkUrl)) {
            linkTv.setText(linkUrl);
            View linkWrapper = findViewById(Res.id("thee_ope_id_ll_detail"));
            linkWrapper.setVisibility(View.VISIBLE);
            linkWrapper.setOnClickListener(detailClickListener);
        }

        setDimAmount(dimAmount);
    }

    /**
     * Runs when the countdown expires. An error result (a failed request or code 401 to 403) only
     * shows its message and leaves the dialog open. Accepted codes also dismiss the account
     * progress before the dialog closes.
     */
    public final void onConfirm() {
        OperateProvider.getInstance().getAntiController().refreshStatus(true, false, result -> {
            if (AgaHandle.isErrorCode(result)) {
                ActivityExt.toast(result.message());
            } else {
                if (AgaHandle.isAcceptedCode(result)) {
                    AgaHandle.clearAccount();
                }
                AgaDialog.this.dismiss();
                OperateProvider.getInstance().getAntiController().resumeFlow();
            }
        });
    }

    public final void stopCountdown() {
        // Both fields are nulled so a later startCountdown builds a fresh TimeMachine. The guard
        // makes repeated calls, such as one from the tick and one from dismiss, do nothing.
        if (timeMachine != null && conditionTask != null) {
            timeMachine.stop();
            timeMachine.removeTimeObserver(conditionTask);
            timeMachine = null;
            conditionTask = null;
        }
    }

    @Override
    public void onFinished(AlResult<String> data) {
        // Relies on the owner activity set in the constructor.
        ALabelSupport.handleLabelClick(getOwnerActivity(), data.data());
    }

    public final void setDimAmount(float dimAmount) {
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.dimAmount = dimAmount;
        window.setAttributes(wl);
    }

    /**
     * Only labels holding URL spans are changed. The view's own click listener is cleared so taps
     * reach the span through LinkMovementMethod, and the tap highlight is made transparent.
     */
    public final void linkifyView(TextView textView) {
        CharSequence text = textView.getText();
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        URLSpan[] spans = builder.getSpans(0, text.length(), URLSpan.class);
        if (spans.length > 0) {
            for (URLSpan urlSpan : spans) {
                replaceUrlSpan(builder, urlSpan);
            }
            textView.setText(builder);
            textView.setHighlightColor(Res.getColor(android.R.color.transparent));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setOnClickListener(null);
        }
    }

    public final void replaceUrlSpan(SpannableStringBuilder builder, final URLSpan urlSpan) {
        int flags = builder.getSpanFlags(urlSpan);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ALabelSupport.handleLabelClick(getOwnerActivity(), urlSpan.getURL());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                //未点击状态
                ds.setUnderlineText(false);
            }
        };
        // The new span covers the whole text rather than just the URL's range, so a tap anywhere
        // on the label opens that URL through ALabelSupport. The original span's flags are kept.
        builder.setSpan(clickableSpan, 0, builder.length(), flags);
        builder.removeSpan(urlSpan);
    }

    /**
     * Splits seconds into days, hours within the day, minutes within the hour and seconds, then
     * substitutes the %day%, %hour%, %min% and %sec% tokens with no zero padding. Example: 90061
     * with "%day%d %hour%:%min%:%sec%" gives "1d 1:1:1". Hours never exceed 23, so a format
     * without %day% drops whole days.
     */
    public final String formatTemplate(long diff, String textFormat) {
        long day = diff / 86400;
        long hours = (diff % 86400) / 3600;
        long minute = (diff % 3600) / 60;
        long second = diff % 60;

        // An empty format yields an empty string, and a format with no token is returned
        // unchanged.
        if (TextUtils.isEmpty(textFormat)) {
            return "";
        }

        if (!textFormat.contains("%day%") && !textFormat.contains("%hour%") && !textFormat.contains("%min%") && !textFormat.contains("%sec%")) {
            return textFormat;
        }

        // After the first token found, each later token is replaced in the partly built result.
        // The result is empty only until one replacement is made, because every replacement
        // inserts digits.
        String result = "";

        //day
        if (textFormat.contains("%day%")) {
            result = textFormat.replace("%day%", String.valueOf(day));
        }
        //hour
        if (textFormat.contains("%hour%")) {
            if (result.isEmpty()) {
                result = textFormat.replace("%hour%", String.valueOf(hours));
            } else {
                result = result.replace("%hour%", String.valueOf(hours));
            }
        }
        //min
        if (textFormat.contains("%min%")) {
            if (result.isEmpty()) {
                result = textFormat.replace("%min%", String.valueOf(minute));
            } else {
                result = result.replace("%min%", String.valueOf(minute));
            }
        }
        //second
        if (textFormat.contains("%sec%")) {
            if (result.isEmpty()) {
                result = textFormat.replace("%sec%", String.valueOf(second));
            } else {
                result = result.replace("%sec%", String.valueOf(second));
            }
        }

        return result;
    }

    /**
     * Reuses any existing TimeMachine but replaces conditionTask with a new task whose threshold
     * is totalRemainingSec; the task calls onConfirm once elapsed seconds reach that threshold.
     */
    public final void startCountdown(final TextView remainingTitle, final View timeView, final long totalRemainingSec, final String textFormat, final String replaceKey) {
        if (timeMachine == null) {
            timeMachine = new TimeMachine(1);
        }
        conditionTask = new TimeMachine.AbsoluteConditionTask(totalRemainingSec) {
            @Override
            public void onTick(boolean reversed, long now, long sleepSec, long timeMachineRunningTimes) {
                AlLog.d("AbsoluteConditionTask {0} : Do task when threshold {1} sec reached, now sleepSec: {2} sec", hashCode(), threshold, sleepSec);
                // The text is still redrawn on the expiry tick, with the remaining time clamped to
                // 0.
                if (sleepSec >= threshold) {
                    stopCountdown();
                    onConfirm();
                }
                // Remaining seconds. This can go negative after the threshold, so every display
                // clamps it to 0.
                long caliSec = threshold - sleepSec;
                AlignTextView titleTv;
                TextView contentTv;
                // AlignTextView targets are the title or content and keep their template; any
                // other TextView is the remaining-time timer.
                if (timeView instanceof AlignTextView) {
                    titleTv = (AlignTextView) timeView;
                    if (textFormat.contains(replaceKey)) {
                        titleTv.setAlignText(textFormat.replaceAll(replaceKey, formatTemplate(caliSec < 0 ? 0 : caliSec, titleTimeFormat)), Res.color("thee_ope_color_666666"), 4, 14);
                    }
                } else if (timeView instanceof TextView) {
                    contentTv = (TextView) timeView;
                    //in anti period
                    if (remainingTitle != null) {
                        // Example: currentSec 3700 and totalSec 3600. At 101 s elapsed, caliSec is
                        // 3599, the tip switches to runningText, and from then on the timer shows
                        // caliSec through contentTimeFormat. Before that the timer keeps its
                        // initial text.
                        if (caliSec == totalSec - 1) {
                            //switch the tip to the running text
                            remainingTitle.setText(runningText);
                        }
                        if (caliSec < totalSec) {
                            contentTv.setText(Html.fromHtml(formatTemplate(caliSec < 0 ? 0 : caliSec, contentTimeFormat)));
                        }
                    } else {
                        if (textFormat.contains(replaceKey)) {
                            contentTv.setText(Html.fromHtml(textFormat.replaceAll(replaceKey, formatTemplate(caliSec < 0 ? 0 : caliSec, titleTimeFormat))));
                        }
                    }
                }
            }
        };
        timeMachine.addTimeObserver(conditionTask);
        timeMachine.start();
    }
}
