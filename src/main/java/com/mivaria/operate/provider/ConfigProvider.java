/*
 * Loads a ConfigModel from the server on a background executor, delivers the outcome to a listener
 * on the main thread, and keeps the loaded model in the config field. loadConfig creates a fresh
 * Worker and starts a request. On success the model is stored and passed on. A network failure
 * opens a dialog offering retry or quit, and any other failure opens a dialog with only a quit
 * button. The listener hears about a failure only when the user taps quit. Retries go back through
 * requestConfig on the same worker and are limited to one every five seconds through
 * lastRetryTime.
 */
package com.mivaria.operate.provider;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.component.NetworkErrorDialog;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.network.Request;

import java.util.Map;

public class ConfigProvider {
    /**
     * Wall-clock milliseconds of the last accepted retry tap; it starts at 0, so the first retry
     * tap passes the five-second check.
     */
    public long lastRetryTime;

    public ConfigModel config;
    /**
     * Replaced on every loadConfig call, so a new load drops any model the previous worker had
     * cached; requestConfig reuses the current one.
     */
    public Worker worker;

    /**
     * Must run before requestConfig, because worker stays null until it is set here.
     */
    public void loadConfig(final Activity activity, final AlListener<ConfigModel> listener) {
        worker = new Worker();
        requestConfig(activity, listener);
    }

    /**
     * Each call replaces the worker's listener with this wrapper, so only the latest caller's
     * listener is reached.
     */
    public final void requestConfig(final Activity activity, final AlListener<ConfigModel> listener) {
        worker.fetch(new AlListener<ConfigModel>() {
            @Override
            public void onFinished(AlResult<ConfigModel> result) {
                // Runs on the main thread because Worker posts its result through mainHandler,
                // which is why dialogs can be shown from here.
                if (result.success()) {
                    config = result.data();
                    listener.onFinished(result);
                } else {
                    if (result.isNetworkError()) {
                        showNetworkErrorDialog(activity, listener, result);
                    } else {
                        showErrorDialog(activity, listener, result);
                    }
                }
            }
        });
    }

    public final void showErrorDialog(final Activity activity, final AlListener<ConfigModel> listener, final AlResult<?> result) {
        ConfirmDialog dialog = new ConfirmDialog(
                activity,
                new AbsDialog.Builder()
                        .title(result.message())
                        .positiveButton(Res.string("thee_ope_quit_game"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The dialog is dismissed first, then the failing result is
                                // rewrapped as an AlResult<ConfigModel> so the typed listener
                                // receives the original code and message.
                                listener.onFinished(new AlResult<ConfigModel>(result));
                            }
                        }));

        dialog.show();
    }

    public final void showNetworkErrorDialog(final Activity activity, final AlListener<ConfigModel> listener,
                                             final AlResult<?> result) {
        AbsDialog.Builder builder = new AbsDialog.Builder();

        builder
                .positiveButton(Res.string("thee_ope_retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        final long now = System.currentTimeMillis();
                        // Example: the last retry was at 7000 ms and the tap comes at 10000 ms;
                        // the gap of 3000 is not above 5000, so a toast shows and the dialog stays
                        // open.
                        if (now - lastRetryTime > 5000L) {
                            lastRetryTime = now;
                            // A failed retry shows a new dialog, so this one closes now. The
                            // listener hears a successful retry, or the failure when the quit
                            // button of a failed retry's dialog is tapped.
                            dialog.dismiss();
                            requestConfig(activity, listener);
                        } else {
                            ActivityExt.toast(Res.string("thee_ope_init_retry_to_much"));
                        }
                    }
                })
                .negativeButton(Res.string("thee_ope_quit_game"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports this dialog's own failure; each failed retry builds a new dialog
                        // carrying its newer result.
                        listener.onFinished(new AlResult<ConfigModel>(result));
                    }
                })
        ;

        new NetworkErrorDialog(activity, builder).show();
    }

    /**
     * Runs the config request off the main thread and posts the outcome to the main looper. The
     * request is sent only while no model is cached; once config is set, later runs report success
     * without a request.
     */
    public static class Worker implements Runnable {
        /**
         * Built once when the class loads, from ApiProvider.baseUrl as it is at that moment.
         */
        public static final String CONFIG_URL = ApiProvider.baseUrl + "conf";
        public final Handler mainHandler = new Handler(Looper.getMainLooper());
        public ConfigModel config;
        public final Request request;
        public AlListener<ConfigModel> listener;

        public Worker() {
            // The same Request object is reused by every run; run replaces its body each time.
            request = Request.post().api(CONFIG_URL);
        }

        @Override
        public void run() {
            // Params are rebuilt on each run, so a retry sends the current device and user info.
            ChainedMap<String, String> params = OperateProvider.getInstance().getDeviceParams();
            if (config == null) {
                request.body(params);
                AlResult<ConfigModel> result = request.execute(ConfigModel.class);
                if (!result.success()) {
                    // Reports first, then notifies; reportFailure itself skips network errors.
                    reportFailure(params, result);
                    notifyFailure(result);
                    return;
                } else {
                    config = result.data();
                }
            }
            notifySuccess();
        }

        /**
         * The listener lives in a field that the posted runnables read when they run, so if fetch
         * is called again before an earlier run finishes, both outcomes reach the newest listener.
         */
        public void fetch(AlListener<ConfigModel> listener) {
            this.listener = listener;
            AlContext.executor().submit(this);
        }

        public final void notifyFailure(final AlResult<?> result) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinished(new AlResult<ConfigModel>(result));
                }
            });
        }

        public final void notifySuccess() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Success always carries the cached config, whether it was just fetched or
                    // fetched by an earlier run.
                    listener.onFinished(new AlResult<ConfigModel>(AlResult.OK, config));
                }
            });
        }

        public final void reportFailure(Map<String, String> params, AlResult<?> result) {
            // Only non-network failures are reported, tagged "init.config" with the request
            // params, code and message.
            if (result != null && !result.isNetworkError()) {
                new OpeExpReport().functionId("init.config").params(params).code(result.code()).message(result.message()).report();
            }
        }
    }
}
