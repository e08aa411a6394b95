/*
 * Starts the SDK. init copies optional override values from a properties file into PublicSetting,
 * configures AlContext, and asks OperateProvider to load its config. On success, launch runs an
 * optional upgrade check, and startSdk may show the maintenance dialog before calling
 * onStartupReady. onStartupReady starts the StateObserver timers and waits for a login result.
 * markInitialized ends the sequence by notifying the listener saved by init. The static initState
 * and initListener carry progress between these steps, which run across several asynchronous
 * callbacks.
 */
package com.mivaria.operate.main.initialize;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.onekey.main.LoginContext;
import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.extension.ics.CustomerProvider;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.main.startup.Startup;
import com.mivaria.operate.main.upgrade.ApiUpgrade;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.crash.CrashInterceptor;
import com.mivaria.operate.support.network.AfterMiddleware;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.network.UserAgent;
import com.mivaria.operate.support.persist.PublicSetting;
import com.mivaria.operate.support.track.DefaultCommitter;
import com.mivaria.operate.support.track.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Initializer {
    public static final String apiEnvKey = "sdk_api_env"; // int.
    public static final String apiDomainKey = "sdk_api_domain"; // String. custom api domain.
    public static final String imApiEnvKey = "im_api_env"; // int.
    public static final String previewModeKey = "sdk_preview_mode"; // boolean. editor preview mode.
    public static final String fcmEnvironmentKey = "fcm_environment_key"; // int. 0: release, 1: ott, 2: testing.
    public static final String apiVersionKey = "sdk_api_version"; // String. api version.
    public static final String usernameLoginKey = "sdk_username_login"; // String. 1: enabled.
    /**
     * Read from the app's external files directory by loadExtProperties; when the file is absent,
     * every setting keeps its stored or default value.
     */
    public static final String extPropertiesFileName = "sdk_ext.properties";
    public static final String dllStrategyKey = "key_dll_strategy"; // String.
    public static final String antiHeartbeatUrlKey = "sdk_anti_heartbeat_url"; // String. replaces AntiModel.HEARTBEAT_URL.
    static {
        // Runs once when the class loads, so logging is set up before any static method here can
        // log.
        AlContext.initLog(OperateProvider.moduleName, "release");
    }

    /**
     * Stored by init and reported to by markInitialized, which then sets it to null; a config
     * failure in init reports to the listener passed in directly instead.
     */
    public static TheeListener initListener;

    public static final int STATE_UNINITIALIZED = 0; // uninitialized
    public static final int STATE_INITIALIZING = 1; // initializing
    public static final int STATE_INITIALIZED = 2; // initialized
    /**
     * Moves from UNINITIALIZED to INITIALIZING in init, then to INITIALIZED in markInitialized, or
     * back to UNINITIALIZED when the config load fails.
     */
    public static int initState = STATE_UNINITIALIZED;

    public static boolean isInitialized() {
        return initState == STATE_INITIALIZED;
    }

    /**
     * The StateObserver starts its timers once per process even if this runs again. The SDK's own
     * auto login marks initialization done on any result, since the success flag is ignored.
     */
    public static void onStartupReady() {
        new StateObserver().start();

        // A listener is added on each call, and every login result counts as success. Later
        // results hit the isInitialized guard in markInitialized, so only the first one reports.
        ApiAccount.addLoginListener((success, code, err, user) -> markInitialized());
    }

    public static void setupTracker() {
        Tracker.setCommitter(new DefaultCommitter(OperateProvider.getInstance().getConfigModel().report.trackerApi));
    }

    public static void markInitialized() {
        // Makes repeated calls from several login listeners harmless: the first call notifies the
        // listener and reports $AppStart, and later calls return here.
        if (isInitialized()) { // ignore if inited and repeat.
            return;
        }
        initState = STATE_INITIALIZED;
        // Success is always reported with code 0 and a localized message; clearing the field right
        // after lets the listener be collected.
        initListener.onResult(true, 0, Res.getString(Res.string("thee_ope_init_success")));
        initListener = null;

        EventReport.reportEvent("$AppStart");
    }

    public static void initTracking() {
        setupTracker();
    }

    public static void launch(Activity act, ConfigModel config, TheeListener listener) {
        Initializer.checkUpgrade(act, config, listener);
    }

    public static void checkUpgrade(final Activity act, final ConfigModel config, final TheeListener listener) {
        // When the upgrade check is disabled, the SDK starts at once. Otherwise every result code
        // ends in startSdk, so an upgrade failure never blocks startup.
        if (config.upgrade.isEnabled()) { // app upgrade.
            ApiUpgrade.check(result -> {
                int state = result.code();
                if (state == 0) {
                    // With code 0, startup waits until ApiUpgrade.handleResult calls back; the
                    // outcome value it passes is not inspected.
                    ApiUpgrade.handleResult(result.data(), outcome -> startSdk(act, config, listener));

                } else {
                    switch (state) {
                        case -101:
                        case 610:
                            startSdk(act, config, listener);
                            break;
                        // Any other code only adds a log line; the flow is the same as for -101
                        // and 610.
                        default: // other error.
                            AlLog.v("Quick check upgrade failed: %s", result.message());
                            startSdk(act, config, listener);
                            break;
                    }
                }
            });

        } else { // do not need check version.
            startSdk(act, config, listener);
        }
    }

    public static void startSdk(Activity act, ConfigModel config, TheeListener listener) {
        // With maintenance enabled, startup only continues once the dialog is dismissed. The
        // closable flag decides whether the user can dismiss it with back or the close icon.
        if (config.maintain.enabled) { // need to show maintenance notice.
            MaintainDialog dlg = new MaintainDialog(act);
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() { // set dismiss listener.
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onStartupReady();
                    CustomerProvider.getInstance().preload();
                }
            });
            dlg.show();
        } else { // do not need to show maintenance notice. do initialize immediately.
            onStartupReady();
            CustomerProvider.getInstance().preload();
        }

        // Runs right after the dialog is shown and does not wait for it to be dismissed, so the
        // starting flag clears even while the maintenance notice is still open.
        Startup.setStarting(false);
    }

    /**
     * Success is reported later by markInitialized. A config failure reports here with code 11 and
     * exits, and it leaves the state UNINITIALIZED.
     */
    public static void init(final Activity act, TheeOptions options, final TheeListener listener) {
        // Only a call that arrives while initializing is refused. A call after INITIALIZED goes
        // through, puts the state back to INITIALIZING, and runs the whole sequence again.
        if (initState == STATE_INITIALIZING) {
            AlLog.v(OperateProvider.moduleName + " is initializing, refuse this time!!!");
            return;
        }
        initState = STATE_INITIALIZING;
        initListener = listener;

        // Must come before configureContext, because buildUserAgent and buildHeaders read the
        // PublicSetting values this step stores.
        loadExtProperties(act.getApplicationContext());

        configureContext(act, options);

        ApiProvider.refreshHost();

        // initialize config of the module
        final OperateProvider provider = OperateProvider.getInstance();
        provider.initFab(act, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success()) {
                    // Success is not reported here. It arrives later through onStartupReady's
                    // login listener calling markInitialized.
                    Initializer.launch(act, OperateProvider.getInstance().getConfigModel(), listener);

                    initTracking();

                } else {
                    // Resetting the state lets a later init call retry. Error code 11 means that
                    // the config could not be loaded.
                    initState = STATE_UNINITIALIZED;
                    String err = Res.getString(Res.string("thee_ope_init_config_error"));
                    listener.onResult(false, 11, err);
                    ActivityExt.toast(err);
                    ApiMain.exit(provider.getActivity());
                }
            }
        });
    }

    public static UserAgent buildUserAgent() {
        // Example: a stored value of 2 gives "sampleandroid sampleOperateSDK
        // Environment:fcm_test", 1 gives the fcm_ott suffix, and 0 or any other value leaves the
        // base string unchanged.
        int environment = PublicSetting.get(fcmEnvironmentKey, 0);
        String UA = "sampleandroid sampleOperateSDK";
        if (environment == 2) {
            UA = UA + " Environment:fcm_test";
        } else if (environment == 1) {
            UA = UA + " Environment:fcm_ott";
        }
        return new UserAgent(UA);
    }

    public static void configureContext(Activity act, TheeOptions options) {
        AlLog.v("init sdk with thee options: %s", options);
        AlContext.Options ops = new AlContext.Options(act.getApplicationContext());
        ops.appId(options.getGameId())
                .sdkProgramName(OperateProvider.moduleName)
                .sdkDisplayName(Res.getString(Res.string("thee_ope_init_prompt_sdk_name")))
                .sdkVersion(OperateProvider.getSdkVersion())
                .sdkBuildType("release")
                .authority("operate")
                .userAgent(buildUserAgent())
                .userAgent(LoginContext.getInstance().getUserAgent())
                .header(buildHeaders())
                .theme(android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                .startInAnim(Res.anim("thee_ope_slide_in_right"))
                .startOutAnim(Res.anim("thee_ope_slide_out_left"))
                .finishInAnim(Res.anim("thee_ope_slide_in_left"))
                .finishOutAnim(Res.anim("thee_ope_slide_out_right"))
                .dialogAnim(Res.style("thee.Operate.Anim.Slide"))
                .compatNotchScreen(options.compatNotch())
                .uploadCrash(true);

        AlContext.init(ops);
        // Each accessor reads OperateProvider at the moment it is called, so the values follow the
        // current login and are not fixed at init time.
        AlContext.withUser(new AlContext.UserContainer() {
            @Override
            public String id() {
                return OperateProvider.getInstance().getUserProvider().getLoginEntity().getUid();
            }

            @Override
            public String token() {
                return OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken();
            }

            @Override
            public String account() {
                return OperateProvider.getInstance().getUserProvider().getUserInfo().getAccount();
            }

            @Override
            public String nick() {
                return OperateProvider.getInstance().getUserProvider().getPlatformUserInfo().getNick();
            }
        });
        AlContext.withProperty(new AlContext.PropertyContainer() {
            @Override
            public String deviceId() {
                return OperateProvider.getInstance().getDeviceUdid();
            }

            @Override
            public Activity gameActivity() {
                return OperateProvider.getInstance().getActivity();
            }
        });
        NetworkContext.addAfterMiddleware(new AfterMiddleware() {
            @Override
            public void handle(String url, Map<String, String> responseHeader, byte[] responseBody) {
                // A response whose headers include Set-MToken replaces the stored minor token;
                // responses without that header, or with null headers, are ignored.
                if (responseHeader != null && responseHeader.containsKey("Set-MToken")) { // get minor token from header.
                    String mtoken = responseHeader.get("Set-MToken");
                    OperateProvider.getInstance().getUserProvider().setMinorToken(mtoken);
                }
            }
        });
    }

    public static Map<String, String> buildHeaders() {
        int apiEnv = PublicSetting.get(apiEnvKey, 0);
        Map<String, String> headers = new HashMap<>();
        // apiEnv 1 and 2 each add a current-env header; 0 or any other value adds none, so the
        // default environment is used.
        if (apiEnv == 1) {
            headers.put("current-env", "mapi.sampleapi.example/ot");
        } else if (apiEnv == 2) {
            headers.put("current-env", "mapi.sampleapi.example/test");
        }

        if (PublicSetting.get(previewModeKey, false)) {
            headers.put("DMODE", "editor");
        }

        // The referer header is added to every request no matter which environment or mode is set.
        headers.put("referer", "https://sdk.sample.example");

        return headers;
    }

    public static void loadExtProperties(Context context) {
        File dir = context.getExternalFilesDir(null);
        File extPropFile = new File(dir, Initializer.extPropertiesFileName);
        // A missing file returns early without touching PublicSetting, so values saved by an
        // earlier run stay in place.
        if (!extPropFile.exists()) {
            return;
        }

        try (FileInputStream fis = new FileInputStream(extPropFile)) {
            Properties props = new Properties();
            props.load(fis);

            Object apiEnv = props.get(apiEnvKey);
            String apiDomain = (String) props.get(apiDomainKey);

            Object fcmEnv = props.get(fcmEnvironmentKey);

            Object imApiEnv = props.get(imApiEnvKey);

            String apiVersion = (String) props.get(apiVersionKey);
            String userNameLogin = (String) props.get(usernameLoginKey);
            String dllStrategy = (String) props.get(dllStrategyKey);
            String antiHeartbeatUrl = (String) props.get(antiHeartbeatUrlKey);
            String crashReportUrl = (String) props.get(CrashInterceptor.REPORT_URL_KEY);

            // To store these properties to PublicSetting.
            if (apiEnv != null) {
                // Properties values are strings, so the numeric keys are parsed here. Example:
                // "sdk_api_env=2" stores the int 2.
                PublicSetting.set(context, apiEnvKey, Integer.parseInt((String) apiEnv));
            }
            // Empty strings are skipped, so a blank sdk_api_domain= line does not overwrite a
            // domain stored earlier.
            if ((apiDomain != null) && (!TextUtils.isEmpty(apiDomain))) {
                PublicSetting.set(context, apiDomainKey, apiDomain);
            }
            if (fcmEnv != null) {
                PublicSetting.set(context, fcmEnvironmentKey, Integer.parseInt((String) fcmEnv));
            }
            if (imApiEnv != null) {
                PublicSetting.set(context, imApiEnvKey, Integer.parseInt((String) imApiEnv));
            }
            if (apiVersion != null) {
                PublicSetting.set(context, apiVersionKey, apiVersion);
            }
            if (userNameLogin != null && !userNameLogin.isEmpty()) {
                // Stored as a boolean: "1" gives true and any other integer gives false; an empty
                // value is skipped.
                PublicSetting.set(context, usernameLoginKey, Integer.parseInt(userNameLogin) == 1);
            }
            if (!TextUtils.isEmpty(dllStrategy)) {
                PublicSetting.set(context, dllStrategyKey, dllStrategy);
            }
            if (!TextUtils.isEmpty(antiHeartbeatUrl)) {
                PublicSetting.set(context, antiHeartbeatUrlKey, antiHeartbeatUrl);
            }
            if (!TextUtils.isEmpty(crashReportUrl)) {
                PublicSetting.set(context, CrashInterceptor.REPORT_URL_KEY, crashReportUrl);
            }
        } catch (IOException e) {
            // An exception while opening or loading the file happens before any set call, so
            // nothing is stored in that case.
            e.printStackTrace();
        }
    }
}
