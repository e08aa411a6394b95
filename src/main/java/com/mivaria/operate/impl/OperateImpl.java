/*
 * Dispatches host calls by method name to the GameTool singleton. "newImplNative" returns the
 * created native API. "destroyImpl" tears down speedup and the clicker, then returns a newly
 * created native API. The remaining names, including unknown ones, which are only logged, return
 * the string "{}".
 */
package com.mivaria.operate.impl;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.support.AlLog;

public class OperateImpl implements IOperate {

    @Override
    public Object invoke(Args args) {
        AlLog.v("[DLLImpl %s] invoke method: %s, game activity: %s",
                DLLImplApk.singleton().getVersionSymbol(),
                args, DLLImplApk.singleton().getProvider().gameActivity()
        );

        String method = args.method();
        switch (method) {
            case "initImpl":
                GameTool.getInstance().initTool(args.activity(), args.callback());
                break;
            case "newImplNative":
                return GameTool.getInstance().createNativeApi(args);
            case "destroyClicker":
                GameTool.getInstance().stopClicker();
                break;
            case "destroyImpl":
                GameTool.getInstance().destroySpeedupAndClicker(args.activity());
                return GameTool.getInstance().createNativeApi(args);
            default:
                AlLog.v("[DLLImpl] method '%s' not support", method);
                break;
        }
        // The empty JSON object is the common reply for calls that produce no value.
        return "{}";
    }
}
