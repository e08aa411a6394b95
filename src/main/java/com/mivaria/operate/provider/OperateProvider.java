/*
 * A single shared hub that owns the SDK's providers and controllers and runs the start-up sequence
 * for a game activity. initFab records the activity and initializes the crypt provider. In its
 * callback it initializes device info, loads the server config, applies config-driven settings
 * (notch compatibility, instant messaging, statistics timing) and reports the outcome to the
 * caller. Other code reaches the user, device, config and DLL state through the getters here. The
 * enabled flag shortens the device info sent to the server, and setting it false also triggers DLL
 * pre-initialization.
 */
package com.mivaria.operate.provider;

import android.app.Activity;
import android.content.Context;

import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.account.UserTemporarilyProvider;
import com.mivaria.operate.anti.AntiController;
import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.dll.AppStateCallback;
import com.mivaria.operate.dll.AppStateListener;
import com.mivaria.operate.dll.DLLHelper;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.im.InstantMessage;
import com.mivaria.operate.provider.security.TheeCryptProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.data.ResultListenerIS;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Observer;

public class OperateProvider {
    /**
     * Evaluates to "operate".
     */
    public static final String moduleName = "com.mivaria.operate".replace("com.mivaria.", "");

    /**
     * Created eagerly together with all the provider fields below; getInstance always returns this
     * one object.
     */
    public static final OperateProvider instance = new OperateProvider();

    public static OperateProvider getInstance() {
        return instance;
    }

    public static String getSdkVersion() {
        return "1.4.0".replace("-SNAPSHOT", "") + ".183";
    }

    public FabController getFabController() {
        return FabController.getInstance();
    }

    public UserProvider getUserProvider() {
        return userProvider;
    }

    public UserTemporarilyProvider getTemporaryUserProvider() {
        return temporaryUserProvider;
    }

    public AntiController getAntiController() {
        return antiController;
    }

    public final TheeCryptProvider cryptProvider = new TheeCryptProvider();
    public final ConfigProvider configProvider = new ConfigProvider();
    public final DeviceProvider deviceProvider = new DeviceProvider();
    public final NotchScreenCompat notchCompat = new NotchScreenCompat();

    public final UserProvider userProvider = new UserProvider();
    public final UserTemporarilyProvider temporaryUserProvider = new UserTemporarilyProvider();
    public final AntiController antiController = new AntiController();

    public final InstantMessage instantMessage = new InstantMessage();

    public final DLLHelper dllHelper = new DLLHelper();

    /**
     * Held weakly, so this long-lived singleton does not keep the activity alive; getActivity
     * returns null once it is collected.
     */
    public WeakReference<Activity> activityRef;
    public boolean started;

    /**
     * While true, DeviceProvider leaves the hardware and network fields out of the device JSON.
     */
    public boolean enabled = true;

    public AppStateCallback appStateCallback;

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isAppContextReady() {
        return AlContext.appContext() != null;
    }

    public InstantMessage getInstantMessage() {
        return instantMessage;
    }

    public void addObserver(Observer observer) {
        // Observers are registered on userProvider, so they receive its notifications.
        userProvider.addObserver(observer);
    }

    public void removeObserver(Observer observer) {
        userProvider.deleteObserver(observer);
    }

    public void addUserListener(TheeDataListener<TheeUser> listener) {
        userProvider.addListener(listener);
    }

    public void setVendingIds(String ids) {
        deviceProvider.setVendingIds(ids);
    }

    public TheeCryptProvider getCryptProvider() {
        return cryptProvider;
    }

    public ConfigModel getConfigModel() {
        // Null until a config load has succeeded.
        return configProvider.config;
    }

    public Map<String, String> getVendingIdsMap() {
        return deviceProvider.getVendingIdsMap();
    }

    public Activity getActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    public String getVendingId() {
        return deviceProvider.getVendingId();
    }

    public ChainedMap<String, String> getParams(String uid) {
        return deviceProvider.buildParamsWithUid(uid);
    }

    public ChainedMap<String, String> getDeviceParams() {
        return deviceProvider.buildCurrentParams();
    }

    public String getCurrentUserInfo() {
        return deviceProvider.buildCurrentUserInfo();
    }

    public String getDeviceModel() {
        return deviceProvider.getDeviceModel();
    }

    public String getDeviceUdid() {
        return deviceProvider.getUdid();
    }

    @Override
    public String toString() {
        // Builds the full device JSON anew on each call.
        return "Device: \n" + getCurrentUserInfo() + "\n" + getUserProvider().toString();
    }

    /**
     * The listener gets a failure if the config load fails (after the user quits from the error
     * dialog), or AlResult.OK once the config-driven setup is done.
     */
    public void initFab(final Activity activity, final AlListener<Void> listener) {
        AlLog.v("[FAB] game activity: %s", activity.hashCode());
        // Done before crypt init so instant messaging records the activity right away.
        setActivity(activity);
        // code and msg are not checked here; the steps below run whenever this callback fires.
        cryptProvider.init(new ResultListenerIS() {
            @Override
            public void onResult(int code, String msg) {
                // Device info is initialized before the config load because the worker's request
                // body is built from it.
                deviceProvider.init();
                // Assigned directly rather than through setActivity, so recordActivity is not
                // called a second time.
                activityRef = new WeakReference<Activity>(activity);
                notchCompat.refreshCutout();
                configProvider.loadConfig(activity, new AlListener<ConfigModel>() {
                    @Override
                    public void onFinished(AlResult<ConfigModel> result) {
                        // On failure none of the config-driven steps below run.
                        if (!result.success()) {
                            listener.onFinished(new AlResult<Void>(result));
                            return;
                        }
                        // Notch compatibility is only ever switched on here. When the server asks
                        // for it and the local option is off, both option objects are updated and
                        // the cutout is refreshed.
                        if (!AlContext.options().compatNotchScreen) {
                            // ConfigProvider stores the model before calling this listener, so
                            // getConfigModel is already set.
                            if (OperateProvider.getInstance().getConfigModel().display.compatNotch) {
                                AlContext.options().compatNotchScreen = true;
                                TheeOperate.getOptions().setCompatNotch(true);
                                notchCompat.refreshCutout();
                            }
                        }
                        antiController.onConfigLoaded();
                        ConfigModel configModel = result.data();
                        // Instant messaging starts and observes user changes only when the config
                        // enables it.
                        if (configModel.imConfig.isEnabled()) {
                            instantMessage.startIfMainProcess(activity);
                            addObserver(instantMessage);
                        }
                        addObserver(dllHelper);
                        ConfigModel.Statistics statistics = configModel.statistics;
                        App.foregroundTick(statistics.foregroundTick);
                        // Created with the config's period but not started here; until this point
                        // getTimeMachine returns null.
                        timeMachine = new TimeMachine(statistics.period);
                        // The caller is notified before the optional DLL pre-init below.
                        listener.onFinished(AlResult.OK);
                        // Pre-initializes the DLL when the helper prefers its builtin
                        // implementation or when the SDK is disabled.
                        if (dllHelper.prefBuiltinImpl() || !enabled) {
                            dllHelper.preInit();
                        }
                    }
                });
            }
        });

        // Forwards background and foreground events to appStateCallback; events are ignored while
        // it is null.
        new AppStateListener(activity) {
            @Override
            public void onAppBackground() {
                if (appStateCallback != null) {
                    appStateCallback.onAppBackground();
                }
            }

            @Override
            public void onAppForeground() {
                if (appStateCallback != null) {
                    appStateCallback.onAppForeground();
                }
            }
        };
    }

    /**
     * Only Activity contexts count, and the same activity again is skipped, so recordActivity runs
     * only for a new activity.
     */
    public void setActivity(Context context) {
        if (context instanceof Activity) {
            if (activityRef == null || context != activityRef.get()) {
                Activity activity = (Activity) context;
                activityRef = new WeakReference<>(activity);
                instantMessage.recordActivity(activity);
            }
        }
    }

    public DLLHelper getDllHelper() {
        return dllHelper;
    }

    public NotchScreenCompat getNotchCompat() {
        return notchCompat;
    }

    public TimeMachine getTimeMachine() {
        return timeMachine;
    }

    public TimeMachine timeMachine;

    /**
     * True before initFab's config load has created the machine, and whenever it reports inactive.
     */
    public boolean isTimeMachineStopped() {
        return timeMachine == null || !timeMachine.isActive();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getChannelId() {
        return deviceProvider.getChannelId();
    }

    /**
     * Disabling pre-initializes the DLL right away; enabling again does nothing more.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            preInitDll();
        }
    }

    public final void preInitDll() {
        dllHelper.preInit();
    }

    public void setAppStateCallback(AppStateCallback appStateCallback) {
        this.appStateCallback = appStateCallback;
    }
}
