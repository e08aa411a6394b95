/*
 * Holds one shared set of game tools: a config provider, the clicker, the speedup and the floater.
 * It starts them from a loaded config. initTool asks the provider to load the config. Only when a
 * non-null config arrives does it start the floater and apply the speedup settings, then report 0
 * to the caller; a null config reports 3 and starts nothing. applySpeedupConfig reads the config
 * through the provider instead of taking it as a parameter, so it acts on whatever config the
 * provider holds when it runs.
 */
package com.mivaria.operate.impl;

import android.app.Activity;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.WebClient.WebEngineConf;
import com.mivaria.operate.impl.clicker.ClickerController;
import com.mivaria.operate.impl.floater.Floater;
import com.mivaria.operate.impl.floater.FloaterConfig;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.speedup.Speedup;
import com.mivaria.operate.impl.speedup.SpeedupConfig;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

public class GameTool {
    /**
     * Created eagerly; getInstance returns this same object, so every caller shares the tool
     * fields below.
     */
    public static final GameTool instance = new GameTool();

    public final GameToolProvider provider = new GameToolProvider();
    public final ClickerController clicker = new ClickerController();
    public final Speedup speedup = new Speedup();
    public final Floater floater = new Floater();

    /**
     * Null until createNativeApi runs; each call to that method replaces it with a new instance.
     */
    public OperateImplNative nativeApi;

    public static GameTool getInstance() {
        return instance;
    }

    public ClickerController getClicker() {
        return clicker;
    }

    public GameToolProvider getProvider() {
        return provider;
    }

    public Speedup getSpeedup() {
        return speedup;
    }

    public Floater getFloater() {
        return floater;
    }

    public OperateImplNative getNativeApi() {
        return nativeApi;
    }

    public final void startFloater(Activity activity, FloaterConfig config) {
        floater.init(activity, config);
        // The handler only logs the error with its message and does not pass it on to the caller.
        floater.setExceptionHandler(throwable -> AlLog.e(throwable, "[GT] floater exception: %s", throwable.getMessage()));
    }

    public final void applySpeedupConfig(Activity activity) {
        SpeedupConfig speedupConfig = GameTool.getInstance().getProvider().getConf().speedupConfig;
        // With speedup disabled, only the web engine's speedup flag is cleared, and the running
        // and minimal-mode settings are ignored.
        if (speedupConfig.enable) {
            if (speedup.canSpeedup(activity)) {
                if (speedupConfig.running) {
                    // The shared static event action is set to the start-up string before
                    // autoStart runs.
                    ImplEventId.EventAttribute.action = DLLRes.getString(Res.string("thee_ope_event_str_start_up"));
                    speedup.autoStart(activity);
                }

                // Minimal mode is applied whether or not speedup is running, with null callback
                // objects because no script asked for it.
                if (speedupConfig.minimalMode) {
                    speedup.enterMinimalMode(activity, null, null);
                }
            }
        } else {
            WebEngineConf.getInstance().setIsWebSpeedUp(false);
        }
    }

    public void initTool(Activity activity, IOperate.Callback callback) {
        // The caller's callback fires from inside the load callback, so if loading is
        // asynchronous, initTool returns before the result is known.
        provider.load(new GameToolProvider.Callback() {
            @Override
            public void onLoaded(GameToolConf conf) {
                if (conf != null) {
                    startFloater(activity, conf.floaterConfig);
                    applySpeedupConfig(activity);
                    callback.onResult(0);
                } else {
                    callback.onResult(3);
                }
            }
        });
    }

    public void stopClicker() {
        clicker.exitClicker(true);
    }

    /**
     * Speedup is torn down first, then the clicker exits with reset, which also drops the held
     * scheme.
     */
    public void destroySpeedupAndClicker(Activity activity) {
        speedup.destroy(activity);
        clicker.exitClicker(true);
    }

    public OperateImplNative createNativeApi(IOperate.Args args) {
        nativeApi = new OperateImplNative(args.callback());
        return nativeApi;
    }
}
