/*
 * Drives an in-app update dialog through three states: checking the version, downloading (a full
 * APK or a patch), and installing. Each state is an inner class whose enter() rewrites the shared
 * views, and runState() switches between them. The version check replaces model with the server
 * result, and later states read sizes and version from it. Download and install progress arrive
 * through UpgradeProgress callbacks. A static flag set when the install state is built tells
 * onWindowFocusChanged to redraw the downloaded-size text. When the update is forced, the dialog
 * cannot be cancelled and backing out exits the app.
 */
package com.mivaria.operate.main.upgrade;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.component.progress.CircleProgressController;

import java.util.Locale;

class UpgradeDialog extends AbsDialog {
    /**
     * A second back press within this window exits. With presses at t=0 and t=1500 ms the app
     * exits; with presses at t=0 and t=2500 ms the hint is shown again.
     */
    public static final long BACK_PRESS_INTERVAL_MS = 2000;

    /**
     * Replaced by the version-check result, so every state entered after the check reads the
     * refreshed sizes, version name and patch data.
     */
    public UpgradeModel model;
    /**
     * A single counter shared by the download and install callbacks. This class never resets it.
     */
    public final RetryPolicy retryPolicy = new RetryPolicy();
    public long lastBackPressTime = 0;
    /**
     * Static, so it outlives this dialog instance. Constructing PendingInstall sets it to true,
     * and nothing in this class sets it back to false.
     */
    public static boolean showDownloadedSize = false;

    public interface State {
        void enter();
    }

    /**
     * Cancelability comes from the model, so a forced update ignores outside taps and cancel. The
     * owner activity is stored because ConfirmDialog and VendingAppAction receive it later.
     */
    public UpgradeDialog(Activity activity, UpgradeModel model) {
        super(activity, new Builder()
                .cancelable(!model.isForceUpdate())
                .width(Res.dimen("thee_dialog_width_medium"))
                .layout(Res.layout("thee_ope_upgrade_dialog_native")));
        setOwnerActivity(activity);
        this.model = model;
    }

    @Override
    public void onBackPressed() {
        // Only forced updates need the double press; otherwise the normal back handling dismisses
        // the dialog.
        if (model.isForceUpdate()) {
            long currentTimeMillis = System.currentTimeMillis();
            // lastBackPressTime starts at 0, so the first press always falls outside the window
            // and only shows the hint.
            if (currentTimeMillis - lastBackPressTime < BACK_PRESS_INTERVAL_MS) {
                dismiss();
                // Dismiss runs first, then the provider's current activity is passed to exit.
                ApiMain.exit(OperateProvider.getInstance().getActivity());
            } else {
                ActivityExt.toast(Res.string("thee_ope_upd_force_hint"));
                lastBackPressTime = currentTimeMillis;
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs on every focus gain and loss, so the circle progress is reapplied whenever it is
     * visible.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ImageView circleProgress = findViewById(Res.id("thee_id_iv_cpb"));
        if (circleProgress != null && circleProgress.getVisibility() == View.VISIBLE) {
            CircleProgressController.apply(circleProgress);
        }
        // After PendingInstall has been created, every focus change rewrites the state line with
        // the downloaded-size text.
        if (showDownloadedSize) {
            int color = Res.getColor(Res.color("thee_ope_color_ff4f5b"));
            // Bytes to megabytes with one decimal: 52428800 / 1048576 = 50.0, giving "50.0M".
            String text = formatText("%.1fM", model.getFileSize() / (1024f * 1024f));
            setViewText(Res.id("thee_ope_upd_tv_state"),
                    AlText.spanFormat(Res.string("thee_ope_upd_fmt_apk_size_downloaded"),
                            new Pair[]{Pair.create(text, new CharacterStyle[]{new ForegroundColorSpan(color)}),
                                    Pair.create(Res.getString(Res.string("thee_ope_upd_fmt_downloaded")),
                                            new CharacterStyle[]{new ForegroundColorSpan(color)})}));
        }
    }

    /**
     * The positive container is always inflated. The negative button and divider exist only for
     * optional updates, so a forced dialog has one button with a single-button background.
     */
    @Override
    public void initActions() {
        setCanceledOnTouchOutside(false);
        inflateStub(Res.id("thee_id_stub_positive_container"));
        if (!model.isForceUpdate()) {
            inflateStub(Res.id("thee_id_stub_negative_container"));
            inflateStub(Res.id("thee_id_stub_vertical_divider"));
            final TextView textView = findViewById(Res.id("thee_id_tv_negative"));
            textView.setText(Res.string("thee_ope_upd_action_next_time"));
            textView.setOnClickListener(new OnPreventMultipleClickListener() {
                @Override
                public void OnPreventMultipleClick(View view) {
                    // EventAttribute.action is static and read by reportClick, so it has to be
                    // assigned before the report call.
                    EventId.EventAttribute.action = textView.getText().toString();
                    EventReport.reportClick();
                    dismiss();
                    // Dismissing does not stop the transfer by itself; showPaused pauses any
                    // running download.
                    showPaused();
                }
            });
        } else {
            findViewById(Res.id("thee_id_tv_positive")).setBackgroundResource(Res.drawable("thee_ope_support_dialog_btn_single_bg"));
        }
    }

    @Override
    public void initViews() {
        // The external-update entry is shown only when the model allows it. Tapping it opens the
        // store detail page through VendingAppAction.
        View upgradeBox = findViewById(Res.id("thee_ope_id_ll_box_upgrade"));
        upgradeBox.setVisibility(model.isExternalUpdateEnabled() ? View.VISIBLE : View.GONE);
        upgradeBox.setOnClickListener(new OnPreventMultipleClickListener() {
            public void OnPreventMultipleClick(View view) {
                EventId.EventAttribute.action = Res.getString(Res.string("thee_ope_event_id_update_click_goto_update"));
                EventId.EventAttribute.source = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_update_dialog"));
                new VendingAppAction().setExternalTrace(Res.string("thee_ope_upd_check_external_update_trace")).openGameDetail().launchOrDownload(getOwnerActivity());
                EventReport.reportClick();
            }
        });
        ((TextView) findViewById(Res.id("thee_ope_upd_tv_message"))).setText(Html.fromHtml(model.getDescription().replaceAll("\r\n", "<br/>")));
        // Every dialog opens in the checking state, whatever the model already says about the
        // download.
        runState(new CheckingVersion());
    }

    /**
     * There is no exit hook, so each state's enter() must set every view it depends on.
     */
    public final void runState(State state) {
        state.enter();
    }

    /**
     * Shows the positive button again, relabelled as continue, and hides pause. Its listener stays
     * unchanged, so a tap resumes through positiveClickListener.
     */
    public final void showPaused() {
        ApiUpgrade.pauseDownload();
        setViewTextRes(Res.id("thee_id_tv_positive"), Res.string("thee_ope_upd_action_continue_download"));
        setButtonsVisible(false);
    }
    /**
     * The positive and pause buttons get the same listener. That is why positiveClickListener
     * branches on the clicked view's id.
     */
    public final void setButtonsAction(int resId, View.OnClickListener onClickListener) {
        TextView btnPositive = findViewById(Res.id("thee_id_tv_positive"));
        btnPositive.setEnabled(true);
        btnPositive.setText(resId);
        btnPositive.setOnClickListener(onClickListener);
        TextView btnPause = findViewById(Res.id("thee_id_tv_pause"));
        btnPause.setEnabled(true);
        btnPause.setOnClickListener(onClickListener);
    }

    /**
     * Exactly one of the two buttons is visible: true shows pause while work runs, false shows the
     * positive action.
     */
    public final void setButtonsVisible(boolean inProgress) {
        setViewVisible(Res.id("thee_id_tv_positive"), !inProgress);
        setViewVisible(Res.id("thee_id_tv_pause"), inProgress);
    }

    public class CheckingVersion implements State {
        private CheckingVersion() {
        }

        public void enter() {
            // Before the check, the state line shows only the model's file size.
            setViewVisible(Res.id("thee_ope_upd_ll_container_info"), true);
            int color = Res.getColor(Res.color("thee_ope_color_ff4f5b"));
            String text = formatText("%.1fM", model.getFileSize() / (1024f * 1024f));
            setViewText(Res.id("thee_ope_upd_tv_state"),
                    AlText.spanFormat(Res.string("thee_ope_upd_fmt_apk_size"),
                            new Pair[]{Pair.create(text, new CharacterStyle[]{new ForegroundColorSpan(color)})}));
            setViewVisible(Res.id("thee_ope_upd_ll_container_progress"), false);
            setTitle(Res.getString(Res.string("thee_ope_upd_title"), model.getVersionName()));
            setButtonsAction(Res.string("thee_ope_upd_now"), new OnPreventMultipleClickListener() {
                public void OnPreventMultipleClick(View view) {
                    EventId.EventAttribute.action = ((TextView) view).getText().toString();
                    EventReport.reportClick();
                    checkVersion();
                }
            });
        }

        /**
         * Without a network it only toasts and the dialog stays as it is.
         */
        public final void checkVersion() {
            if (!Device.noAvailableNetwork()) {
                UpgradeProgress<UpgradeInfo> callback = new UpgradeProgress<UpgradeInfo>() {
                    public void onStart() {
                        // While checking, the positive button is swapped for pause and the
                        // negative button is relabelled cancel.
                        setButtonsVisible(true);
                        setViewTextRes(Res.id("thee_ope_upd_tv_state"), Res.string("thee_ope_upd_check_state"));
                        setViewTextRes(Res.id("thee_id_tv_negative"), Res.string("thee_action_cancel"));
                    }

                    public void onResult(int code, String message, UpgradeInfo upgradeInfo) {
                        // Code 0 means success, and any other code is treated as a failure.
                        if (code == 0) {
                            // The result must be an UpgradeModel for this cast to succeed. From
                            // here on every state reads the new model.
                            model = (UpgradeModel) upgradeInfo;
                            // An APK that is already downloaded skips straight to install, without
                            // auto-install; otherwise the download state starts.
                            runState(model.isDownloaded() ? new PendingInstall(false) : new PendingDownload());
                            return;
                        }
                        ActivityExt.toast(message);
                        // On failure the positive button keeps the check listener, so "retry" runs
                        // checkVersion again.
                        setViewTextRes(Res.id("thee_id_tv_positive"), Res.string("thee_action_retry"));
                        setButtonsVisible(false);
                    }
                };
                ApiUpgrade.checkVersion(callback);
                return;
            }
            ActivityExt.toast(Res.string("thee_network_error_network_retry"));
        }
    }

    public class PendingDownload implements State {
        private PendingDownload() {
        }

        /**
         * Resets the title, info and labels, then starts the download. On mobile data the user
         * must confirm first.
         */
        public void enter() {
            setTitle(Res.getString(Res.string("thee_ope_upd_title"), model.getVersionName()));
            setViewVisible(Res.id("thee_ope_upd_ll_container_info"), true);
            setViewVisible(Res.id("thee_ope_upd_ll_container_progress"), false);
            TextView textView = findViewById(Res.id("thee_ope_upd_tv_state"));
            textView.setText(buildSizeText());
            setViewTextRes(Res.id("thee_id_tv_negative"), Res.string("thee_ope_upd_action_next_time"));
            setButtonsVisible(false);
            // If the user cancels the mobile-data prompt, this continue button starts the download
            // later through positiveClickListener.
            setButtonsAction(Res.string("thee_ope_upd_action_continue_download"), positiveClickListener);
            if (Device.networkTypeIsMobile()) {
                new ConfirmDialog(getOwnerActivity(), new Builder()
                        .title(Res.string("thee_ope_warning"))
                        .negativeButton(Res.string("thee_action_cancel"), new OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).positiveButton(Res.string("thee_action_goon"), new OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                startDownload();
                            }
                        }), Res.string("thee_ope_upd_traffic_tip")).show();
            } else {
                startDownload();
            }
        }

        /**
         * With a patch, the patch size is shown next to the full APK size struck through. For
         * example, an APK of 104857600 bytes and a patch of 12582912 bytes show "12.0M" and a
         * struck-through "100.0M".
         */
        public final CharSequence buildSizeText() {
            String text = formatText("%.1fM", model.getApkSize() / (1024f * 1024f));
            int color = Res.getColor(Res.color("thee_ope_color_ff4f5b"));
            if (model.hasPatch()) {
                String text2 = formatText("%.1fM", model.getPatchSize() / (1024f * 1024f));
                return AlText.spanFormat(Res.string("thee_ope_upd_fmt_patch_size"),
                        new Pair[]{Pair.create(text2, new CharacterStyle[]{new ForegroundColorSpan(color)}),
                                Pair.create(text, new CharacterStyle[]{new ForegroundColorSpan(color),
                                        new StrikethroughSpan()})});
            }
            return AlText.spanFormat(Res.string("thee_ope_upd_fmt_apk_size"),
                    new Pair[]{Pair.create(text, new CharacterStyle[]{new ForegroundColorSpan(color)})});
        }

    }

    /**
     * Handles taps on both the positive and pause buttons. The positive branch repeats
     * PendingDownload's network and mobile-data checks, while the pause branch pauses.
     */
    public final OnPreventMultipleClickListener positiveClickListener = new OnPreventMultipleClickListener() {
        @Override
        public void OnPreventMultipleClick(View view) {
            if (view.getId() == Res.id("thee_id_tv_positive")) {
                EventId.EventAttribute.action = ((TextView) view).getText().toString();
                if (!Device.noAvailableNetwork()) {
                    if (Device.networkTypeIsMobile()) {
                        new ConfirmDialog(getOwnerActivity(), new Builder()
                                .title(Res.string("thee_ope_warning"))
                                .negativeButton(Res.string("thee_action_cancel"), new OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).positiveButton(Res.string("thee_action_goon"), new OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        startDownload();
                                    }
                                }), Res.string("thee_ope_upd_traffic_tip")).show();
                    } else {
                        startDownload();
                    }
                } else {
                    ActivityExt.toast(Res.string("thee_network_error_network_retry"));
                }
            } else if (view.getId() == Res.id("thee_id_tv_pause")) {
                EventId.EventAttribute.action = ((TextView) view).getText().toString();
                showPaused();
            }
            // Reported for either branch, using the action text set just above.
            EventReport.reportClick();
        }
    };

    /**
     * The download request is issued before the UI switches to the progress view and the pause
     * button.
     */
    public final void startDownload() {
        ApiUpgrade.download(model, downloadCallback);
        setViewVisible(Res.id("thee_ope_upd_ll_container_progress"), true);
        setButtonsVisible(true);
        setViewTextRes(Res.id("thee_id_tv_negative"), Res.string("thee_action_cancel"));
    }

    /**
     * Receives download progress and the final status for the one download path this dialog uses.
     */
    public final UpgradeProgress<Void> downloadCallback = new UpgradeProgress<Void>() {
        // Created only on the first progress report; later reports only update its byte count.
        public ProgressController progressController;

        @Override
        public void onStart() {
            setViewVisible(Res.id("thee_ope_upd_ll_container_info"), false);
        }

        @Override
        public void onProgress(long... progress) {
            if (progressController == null) {
                // progress[0] is the bytes downloaded so far and progress[1] is the total,
                // matching the controller's constructor.
                progressController = new ProgressController(progress[0], progress[1]);
                progressController.startUpdates();
            }
            progressController.setDownloadedBytes(progress[0]);
        }

        @Override
        public void onResult(int statusCode, String statusMessage, Void ignore) {
            // Codes 0 and -1 both count as completion and move to install with auto-install on;
            // any other code is a failure.
            if (statusCode != 0 && statusCode != -1) {
                setButtonsVisible(false);
                ActivityExt.toast(statusMessage);

                // canRetry uses <=, so counts 0 through 5 re-arm the real retry, which is six
                // retries. After the count reaches 6, the retry button only shows the exceeded
                // toast.
                if (retryPolicy.canRetry()) {
                    retryPolicy.incrementRetry();
                    setButtonsAction(Res.string("thee_action_retry"), positiveClickListener);
                } else {
                    setButtonsAction(Res.string("thee_action_retry"), new OnPreventMultipleClickListener() {
                        public void OnPreventMultipleClick(View view) {
                            EventId.EventAttribute.action = ((TextView) view).getText().toString();
                            EventReport.reportClick();
                            ActivityExt.toast(Res.string("thee_ope_upd_retry_exceed"));
                        }
                    });
                }
            } else {
                runState(new PendingInstall(true));
            }
        }
    };

    public static class RetryPolicy {
        public static final int MAX_RETRIES = 5;

        public int retryCount;

        private RetryPolicy() {
        }

        public boolean canRetry() {
            // With MAX_RETRIES 5, this stays true up to and including a count of 5.
            return retryCount <= MAX_RETRIES;
        }

        public void incrementRetry() {
            retryCount++;
        }
    }

    /**
     * Restarts installation with the same callback. It is wired to "install now" once the install
     * stage is reached or after an install failure.
     */
    public final OnPreventMultipleClickListener retryClickListener = new OnPreventMultipleClickListener() {
        @Override
        public void OnPreventMultipleClick(View view) {
            EventId.EventAttribute.action = ((TextView) view).getText().toString();
            EventReport.reportClick();
            ApiUpgrade.install(model, installCallback);
        }
    };

    /**
     * Reports install progress by stage and the final result.
     */
    public final UpgradeProgress<Void> installCallback = new UpgradeProgress<Void>() {

        @Override
        public void onStart() {
            setViewTextRes(Res.id("thee_ope_upd_tv_state"), Res.string("thee_ope_upd_install_state_preparing"));
        }

        @Override
        public void onProgress(long... progress) {
            // progress[0] carries a stage constant from ApiUpgrade, not a byte count.
            long stage = progress[0];
            if (stage == ApiUpgrade.STAGE_MERGE) {
                setViewTextRes(Res.id("thee_ope_upd_tv_state"), Res.string("thee_ope_upd_state_merge"));
            } else if (stage == ApiUpgrade.STAGE_INSTALL) {
                // At the install stage the state text is cleared and the user is given an "install
                // now" button that can start installation again.
                setButtonsVisible(false);
                setViewText(Res.id("thee_ope_upd_tv_state"), "");
                setButtonsAction(Res.string("thee_ope_upd_install_now"), retryClickListener);
            }
        }

        @Override
        public void onResult(int code, String message, Void ignore) {
            // A non-zero code is a failure. It reads the shared retry count but never advances it,
            // so only download failures can use up the retries.
            if (code != 0) {
                ActivityExt.toast(message);
                if (retryPolicy.canRetry()) {
                    setButtonsVisible(false);
                    setButtonsAction(Res.string("thee_ope_upd_install_now"), retryClickListener);
                }
            }
        }
    };

    public class PendingInstall implements State {
        public final boolean autoInstall;

        /**
         * The constructor sets the static flag even before enter() runs. autoInstall is true only
         * when arriving from a finished download.
         */
        public PendingInstall(boolean autoInstall) {
            this.autoInstall = autoInstall;
            setShowDownloadedSize(true);
        }

        @Override
        public void enter() {
            setTitle(Res.getString(Res.string("thee_ope_upd_install_title"), model.getVersionName()));
            setViewVisible(Res.id("thee_ope_upd_ll_container_info"), true);
            setViewVisible(Res.id("thee_ope_upd_ll_container_progress"), false);
            setViewTextRes(Res.id("thee_id_tv_negative"), Res.string("thee_ope_upd_action_next_time"));

            TextView textView = findViewById(Res.id("thee_ope_upd_tv_state"));
            String text = formatText("%.1fM", model.getFileSize() / (1024f * 1024f));
            int color = Res.getColor(Res.color("thee_ope_color_ff4f5b"));
            textView.setText(AlText.spanFormat(Res.string("thee_ope_upd_fmt_apk_size_downloaded"),
                    new Pair[]{Pair.create(text, new CharacterStyle[]{new ForegroundColorSpan(color)}),
                            Pair.create(Res.getString(Res.string("thee_ope_upd_fmt_downloaded")),
                                    new CharacterStyle[]{new ForegroundColorSpan(color)})}));

            setButtonsVisible(false);

            // When the APK was already downloaded before the check, installation waits for this
            // button.
            setButtonsAction(Res.string("thee_ope_upd_install_now"), new OnPreventMultipleClickListener() {
                @Override
                public void OnPreventMultipleClick(View view) {
                    EventId.EventAttribute.action = ((TextView) view).getText().toString();
                    EventReport.reportClick();
                    ApiUpgrade.install(model, installCallback);
                }
            });

            if (autoInstall) {
                // Installation is posted to the main looper 1000 ms after enter() returns, once
                // the view updates above are in place.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ApiUpgrade.install(model, installCallback);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Uses the default locale, so decimal separators follow it; for example, a comma locale gives
     * "12,5M".
     */
    public final String formatText(String format, Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }

    /**
     * 下载进度
     */
    public class ProgressController {
        /**
         * formatSpeed's 614.4 divisor is tied to this 600 ms period, so changing one requires
         * changing the other.
         */
        public static final int UPDATE_INTERVAL_MS = 600;

        /**
         * Stored as a float so the progress ratio in refreshViews uses floating-point division.
         */
        public final float totalBytes;
        public final ProgressBar progressBar;
        public final TextView speedView;
        public final TextView sizeView;
        public long downloadedBytes;
        /**
         * Byte count at the previous refresh, used as the baseline for speed.
         */
        public long lastBytes;

        public ProgressController(long downloadedBytes, float totalBytes) {
            this.totalBytes = totalBytes;
            speedView = findViewById(Res.id("thee_ope_upd_tv_speed"));
            sizeView = findViewById(Res.id("thee_ope_upd_tv_completed_size"));
            progressBar = findViewById(Res.id("thee_ope_upd_progress"));
            this.lastBytes = downloadedBytes;
            this.downloadedBytes = downloadedBytes;
        }

        /**
         * The first refresh is posted with no delay, then it reposts every 600 ms on speedView's
         * handler until the downloaded bytes reach the total.
         */
        public void startUpdates() {
            speedView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshViews();

                    // Updated after the refresh, so each speed reading covers one interval.
                    lastBytes = downloadedBytes;
                    if (downloadedBytes < totalBytes) {
                        speedView.postDelayed(this, UPDATE_INTERVAL_MS);
                    }
                }
            }, 0);
        }

        /**
         * For 31457280 of 104857600 bytes, this shows "30.0M / 100.0M" and sets the progress bar
         * to 30.
         */
        public final void refreshViews() {
            speedView.setText(formatSpeed());
            sizeView.setText(formatText("%.1fM / %.1fM", downloadedBytes / (1024f * 1024f), totalBytes / (1024f * 1024f)));
            progressBar.setProgress((int) (downloadedBytes / totalBytes * 100f));
        }

        public void setDownloadedBytes(long downloadedBytes) {
            this.downloadedBytes = downloadedBytes;
            // On completion it refreshes immediately, so 100% appears without waiting up to 600 ms
            // for the next periodic tick.
            if (downloadedBytes == totalBytes) {
                refreshViews();
            }
        }

        public final String formatSpeed() {
            // bytes per 600 ms interval to KB/s (1024 * 0.6 = 614.4)
            float downloadedKbs = (downloadedBytes - lastBytes) / 614.4f;
            // For example, a delta of 1228800 bytes gives 2000 KB/s, which is at least 1024, so it
            // shows "2.0 M/S".
            if (downloadedKbs < 1024) {
                return formatText("%.1f KB/S", downloadedKbs);
            } else {
                return formatText("%.1f M/S", downloadedKbs / 1024f);
            }
        }
    }

    /**
     * Assigns the static flag and returns the new value.
     */
    public static boolean setShowDownloadedSize(boolean show) {
        return showDownloadedSize = show;
    }
}
