/*
 * Model of the login-configuration reply requested by LoginBeforeHandle.fetchLoginConfig. Every
 * string field defaults to empty, so missing sections of the reply leave empty values rather than
 * null. Login.showQuickLogin, for example, treats an empty onekeyEntry as no one-key entry
 * configured.
 */
package com.mivaria.operate.account;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class LoginConfigEntity implements ResponseModel {
    public String quickEntry = "";
    public String phoneEntry = "";
    public String onekeyEntry = "";
    public String protocol = "";
    public String help = "";
    public String tips = "";
    public String cmccTips = "";
    public String cuccTips = "";
    public String ctccTips = "";
    public String cmccProtocol = "";
    public String cuccProtocol = "";
    public String ctccProtocol = "";
    public boolean isOperatorOnekey;
    public AcceptProtocolDialogEntity acceptProtocol;
    /**
     * 配置强制弹出一键登录弹窗
     */
    public boolean quickForce = false;
    /**
     * 登录配置的排序
     */
    public List<String> enterSort = new ArrayList<>();

    @Override
    public boolean isSuccess(int statusCode, JSONObject response) {
        return new JSONLint().same(0, "code").notEmpty("result").on(response);
    }

    @Override
    public void parse(JSONObject response) {
        JSONObject enter = response.optJSONObject("enter");
        if (enter != null) {
            quickEntry = enter.optString("quick", "");
            phoneEntry = enter.optString("phone", "");
            onekeyEntry = enter.optString("onekey", "");
        }
        protocol = response.optString("protocol", "");
        help = response.optString("help", "");
        tips = response.optString("tips", "");
        JSONObject onekeyTips = response.optJSONObject("onekey_tips");
        if (onekeyTips != null) {
            cmccTips = onekeyTips.optString("cmcc", "");
            cuccTips = onekeyTips.optString("cucc", "");
            ctccTips = onekeyTips.optString("ctcc", "");
        }
        JSONObject onekeyProtocol = response.optJSONObject("onekey_protocol");
        if (onekeyProtocol != null) {
            cmccProtocol = onekeyProtocol.optString("cmcc", "");
            cuccProtocol = onekeyProtocol.optString("cucc", "");
            ctccProtocol = onekeyProtocol.optString("ctcc", "");
        }
        // A missing "onekey_type" counts as "operator"; any other value sets the flag to false.
        isOperatorOnekey = response.optString("onekey_type", "operator").equals("operator");

        //隐私协议弹窗
        JSONObject acceptProtocolObject = response.optJSONObject("accept_protocol");
        // Constructed on every parse, so acceptProtocol is non-null afterwards even when the reply
        // has no "accept_protocol" object.
        acceptProtocol = new AcceptProtocolDialogEntity(acceptProtocolObject);

        //强制弹出一键登录
        quickForce = response.optBoolean("quick_force");

        // 添加入口排序
        JSONArray enterSortArray = response.optJSONArray("enter_sort");
        // Entries are appended to the list created with the object; a missing or empty array adds
        // nothing.
        if (enterSortArray != null && enterSortArray.length() > 0) {
            for (int i=0;i<enterSortArray.length();i++){
                enterSort.add(enterSortArray.optString(i));
            }
        }
    }

    public static class AcceptProtocolDialogEntity {

        public String title = "";
        public String tips = "";
        public String buttonName = "";

        /**
         * Only the first button's name is kept; an empty or missing buttons array leaves
         * buttonName empty.
         */
        public AcceptProtocolDialogEntity(JSONObject acceptProtocolObject) {
            if (acceptProtocolObject != null) {
                title = acceptProtocolObject.optString("title", "");
                tips = acceptProtocolObject.optString("tips", "");
                JSONArray arrayButtons = acceptProtocolObject.optJSONArray("buttons");
                if (arrayButtons != null) {
                    JSONObject firstButton = arrayButtons.optJSONObject(0);
                    if (firstButton != null) {
                        buttonName = firstButton.optString("name");
                    }
                }
            }
        }
    }
}
