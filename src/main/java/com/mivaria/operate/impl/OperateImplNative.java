/*
 * Bridges JavaScript calls into the game tools. invoke takes a JSON string with "name", optional
 * "args" and optional "callbacks", runs the matching speedup, floater or clicker action against
 * the current game activity, and returns the result object as a JSON string. Query methods put
 * their answers into that result. Action methods leave it empty and hand the callback names and
 * the host callback to the component doing the work. invokeCallBack builds a {"methodName",
 * "args"} object and passes it to the same host callback.
 */
package com.mivaria.operate.impl;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.floater.Floater;
import com.mivaria.operate.impl.floater.FloaterConfig;
import com.mivaria.operate.support.AlLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperateImplNative implements IOperateNative {
    /**
     * The host callback given at construction; it is passed to the speedup and clicker actions and
     * used by invokeCallBack.
     */
    private final IOperate.Callback mCallback;

    public OperateImplNative(IOperate.Callback mCallback) {
        this.mCallback = mCallback;
    }

    @Override
    public String name() {
        return "gameToolNativeApi";
    }

    /**
     * The annotation lets JavaScript in a WebView call this method once the object is added there
     * as an interface.
     */
    @JavascriptInterface
    @Override
    public String invoke(String params) {
        String versionSymbol = DLLImplApk.singleton().getVersionSymbol();
        JSONObject result = new JSONObject();
        // 获取游戏当前的activity
        Activity activity = DLLImplApk.singleton().getProvider().gameActivity();

        Floater floater = GameTool.getInstance().getFloater();
        try {
            // A body that is not valid JSON throws here; the catch below then lets the method
            // return "{}" with nothing run.
            JSONObject requestParams = new JSONObject(params);
            // Both objects are null when absent; some cases below check args for null and others
            // pass the value through as it is.
            JSONObject argsObject = requestParams.optJSONObject("args");
            // optString yields "" when "name" is missing, which falls to the default case.
            String method = requestParams.optString("name");
            AlLog.v("[GT-%s] invoke native method: %s", versionSymbol, requestParams);

            JSONObject callbackObject = requestParams.optJSONObject("callbacks");
            switch (method) {
                case "exitSpeedupMinimalMode":
                    GameTool.getInstance().getSpeedup().exitMinimalMode(activity, callbackObject, mCallback);
                    break;
                case "enterSpeedupMinimalMode":
                    GameTool.getInstance().getSpeedup().enterMinimalMode(activity, callbackObject, mCallback);
                    break;
                // These two names are accepted but do nothing, so they return "{}".
                case "showGuide":
                    break;
                case "openCoupPop":
                    break;
                case "setSpeedupRate":
                    GameTool.getInstance().getSpeedup().setSpeedupRate(activity, callbackObject, argsObject, mCallback);
                    break;
                case "getSpeedupRate":
                    // The four values come from the loaded speedup config, not from the speedup
                    // engine itself.
                    result.put("SpeedupRate", GameTool.getInstance().getProvider().getConf().speedupConfig.speedupRate);
                    result.put("Speedup", GameTool.getInstance().getProvider().getConf().speedupConfig.speedup);
                    result.put("SpeedDown", GameTool.getInstance().getProvider().getConf().speedupConfig.speedDown);
                    result.put("isSpeedUp", GameTool.getInstance().getProvider().getConf().speedupConfig.isSpeedUp);
                    break;
                case "isSpeedupMinimalMode":
                    result.put("isSpeedupMinimalMode", GameTool.getInstance().getProvider().getConf().speedupConfig.minimalMode);
                    break;
                case "isSpeedupRunning":
                    result.put("isSpeedupRunning", GameTool.getInstance().getProvider().getConf().speedupConfig.running);
                    break;
                case "startSpeedup":
                    GameTool.getInstance().getSpeedup().startSpeedup(activity, callbackObject, argsObject, mCallback);
                    break;
                case "stopSpeedup":
                    GameTool.getInstance().getSpeedup().stopSpeedup(activity, callbackObject, mCallback);
                    break;
                // The single-value queries below all answer under the key "result".
                case "isFloatWindowEnable":
                    result.put("result", floater.isUserEnabled());
                    break;
                case "isFloatWindowRunning":
                    result.put("result", floater.isScheduled());
                    break;
                case "startFloatWindow":
                    floater.setEnabled(true);
                    break;
                // Stopping both disables and releases the floater, whereas starting only sets the
                // enabled flag.
                case "stopFloatWindow":
                    floater.setEnabled(false);
                    floater.release();
                    break;
                case "hasAlertPermission":
                    result.put("result", Floater.hasPermission(activity));
                    break;
                case "requestAlertPermission":
                    result.put("result", Floater.trackPermissionCheck(activity));
                    break;
                case "isBeforeExecuting":
                    result.put("result", GameTool.getInstance().getClicker().isBeforeExecuting());
                    break;
                case "getClickerConfig":
                    GameTool.getInstance().getClicker().loadConfig(argsObject, callbackObject, mCallback);
                    break;
                case "getClickerScheme":
                    result.put("result", GameTool.getInstance().getClicker().getClickerScheme());
                    break;
                case "enterClickEdit":
                    GameTool.getInstance().getClicker().startClickEdit(true);
                    break;
                case "enterRecordEdit":
                    GameTool.getInstance().getClicker().startRecordEdit(true);
                    break;
                case "enterClickExecute":
                    // If args exists but lacks "schemeId", optInt yields 0, which is treated as a
                    // real id, because only -1 means no stored scheme.
                    if (argsObject != null)
                        GameTool.getInstance().getClicker().startClickExecute(argsObject.optInt("schemeId"), false);
                    break;
                case "enterRecordExecute":
                    if (argsObject != null)
                        GameTool.getInstance().getClicker().startRecordExecute(argsObject.optInt("schemeId"));
                    break;
                case "enterPreview":
                    GameTool.getInstance().getClicker().enterPreview(argsObject);
                    break;
                case "saveScheme":
                    GameTool.getInstance().getClicker().saveScheme(argsObject, callbackObject, mCallback);
                    break;
                case "deleteScheme":
                    if (argsObject != null)
                        GameTool.getInstance().getClicker().deleteScheme(argsObject.optInt("schemeId"), callbackObject, mCallback);
                    break;
                case "isExecuting":
                    result.put("result", GameTool.getInstance().getClicker().isExecuting());
                    break;
                case "isModifyClicker":
                    result.put("result", GameTool.getInstance().getClicker().isModifyClicker());
                    break;
                //JS 端调用游戏终止脚本
                case "exitClicker":
                    // Without args the clicker exits without reset, so the held scheme is kept.
                    if (argsObject != null) {
                        GameTool.getInstance().getClicker().exitClicker(argsObject.optBoolean("exit"));
                    } else {
                        GameTool.getInstance().getClicker().exitClicker(false);
                    }
                    break;
                // 获取引擎
                case "getGameEngine":
                    // Falls back to UNKNOWN when no config or no floater config is held.
                    if (GameTool.getInstance().getProvider().getConf() != null && GameTool.getInstance().getProvider().getConf().floaterConfig != null) {
                        result.put("result", GameTool.getInstance().getProvider().getConf().floaterConfig.parseEngineType());
                    } else {
                        result.put("result", FloaterConfig.EngineType.UNKNOWN);
                    }
                    break;
                // 获取游戏工具功能配置开关
                case "getGameToolSwitch":
                    // Each switch combines a config flag with a runtime check; both the speedup
                    // switch and the float switch also require speedup to be available.
                    GameToolConf gameToolConf = GameTool.getInstance().getProvider().getConf();
                    result.put("SpeedupSwitch", gameToolConf.speedupConfig.enable && GameTool.getInstance().getSpeedup().isAvailable());
                    result.put("ClickerSwitch", gameToolConf.clickerConfig.enable);
                    result.put("FloatSwitch", gameToolConf.floaterConfig.switched && GameTool.getInstance().getSpeedup().isAvailable());
                    break;
                default:
                    // Unsupported names are printed to standard output and return "{}".
                    System.out.println("method not support");
                    break;
            }
        } catch (JSONException e) {
            // Any values already put before the exception stay in the result returned below.
            AlLog.v("[GT] method '%s' not support", name());
            e.printStackTrace();
        }

        String value = result.toString();
        AlLog.v("[GT-%s] end invoke method: %s", versionSymbol, value);
        return value;
    }

    /**
     * Puts the arguments in order into a JSON array; a null varargs array gives an empty list. For
     * example, invokeCallBack("onDone", 1, "x") sends {"methodName":"onDone","args":[1,"x"]}. Any
     * failure, including one thrown by the callback, is printed and not rethrown.
     */
    public void invokeCallBack(String methodName, Object... args) {
        try {
            JSONObject params = new JSONObject();
            params.put("methodName", methodName);
            JSONArray jsonArray = new JSONArray();
            if (args != null) {
                for (Object object : args) {
                    jsonArray.put(object);
                }
            }
            params.put("args", jsonArray);
            mCallback.onResult(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
