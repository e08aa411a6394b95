/*
 * Classifies anti-addiction result codes for the dialog and controller. Codes 100 and 200 count as
 * success; 100, 200, 201 and 202 as accepted; 203 as needing real-name verification; and a failed
 * request or codes 401 to 403 as an error.
 */
package com.mivaria.operate.anti;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.anti.entity.AntiEntity;
import com.mivaria.operate.support.AlResult;

public class AgaHandle {

    public static void clearAccount() {
        // Only dismisses the account progress indicator; no account data is touched here.
        ApiAccount.dismissProgress();
    }

    /**
     * 防沉迷请求成功
     */
    public static boolean isSuccessCode(AlResult<AntiEntity> result) {
        int code = result.code();
        return code == 100 || code == 200;
    }

    /**
     * 是否是防沉迷错误的返回码
     */
    public static boolean isErrorCode(AlResult<AntiEntity> result) {
        int code = result.code();
        return !result.success() || code == 401 || code == 402 || code == 403;
    }

    /**
     * 是否是防沉迷放行的返回码
     */
    public static boolean isAcceptedCode(AlResult<AntiEntity> result) {
        int code = result.code();
        return code == 100 || code == 200 || code == 201 || code == 202;
    }

    /**
     * 是否需要实名校验
     */
    public static boolean isVerifyRequired(AlResult<AntiEntity> result) {
        int code = result.code();
        return code == 203;
    }
}
