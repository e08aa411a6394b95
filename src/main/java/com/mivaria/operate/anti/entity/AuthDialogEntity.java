/*
 * A response model for the anti-addiction authentication dialog. isSuccess accepts a payload only
 * when code is 200 and result is non-empty, and parse copies the fields of the result object. Each
 * nested holder (links, buttons, switch-account buttons, law content) is created on every parse,
 * even when its key is absent, so the holder references are non-null afterwards. Nested types for
 * the switch-account button and the law content are declared here.
 */
package com.mivaria.operate.anti.entity;

import android.text.TextUtils;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 防沉迷弹窗信息
 */
public class AuthDialogEntity implements ResponseModel {

    /**
     * true only when only_first is the integer 1. Any other value, or a missing key, gives false.
     */
    public boolean onlyFirst;
    public String id;
    public String childFunc;
    public String title;
    public String funcName;
    public String content;
    public int errTipsIcon;
    public String errTips;
    public int type;

    /**
     * Stays at 0.6 unless the response supplies a non-empty transparency string.
     */
    public float transparency = 0.6f; // 弹窗背景透明度
    public ButtonEntity closeButton; // 关闭按钮
    public LinkEntity authLink; // 认证链接
    public LinkEntity link; // 链接
    public ButtonEntity btnLink;
    public int sort;
    public ButtonEntity buttons;
    public String tips;
    public String idcardPlaceholder; // 身份证输入框默认提示
    public String namePlaceholder; // 姓名输入框默认提示
    public String labelName; // 姓名label
    public String labelIdcard; // 身份证label
    public String nameExample; // 姓名格式示例
    public String idcardExample; // 身份证格式示例
    /**
     * Both input limits are 0 when the response omits them.
     */
    public int inputIdcardLimit;
    public int inputNameLimit;
    public SwitchAccountButtonBean switchAccountButton; // 切换账号
    public SwitchAccountButtonBean paySwitchAccountButton; // 切换账号-支付
    public LawContentEntity lawContent; // 防沉迷弹窗提示信息

    @Override
    public boolean isSuccess(int code, JSONObject jsonObject) {
        return new JSONLint()
                .same(200, "code")
                .notEmpty("result")
                .on(jsonObject);
    }

    @Override
    public void parse(JSONObject result) {
        this.onlyFirst = result.optInt("only_first") == 1;
        // For org.json, optString with no fallback also returns an empty string for a missing key,
        // so missing text fields become empty strings.
        this.id = result.optString("id");
        this.childFunc = result.optString("child_func");
        this.title = result.optString("title");
        this.funcName = result.optString("funcname");
        this.content = result.optString("content");
        this.tips = result.optString("tips", "");
        this.idcardPlaceholder = result.optString("input_idcard_placeholder", "");
        this.namePlaceholder = result.optString("input_name_placeholder", "");
        this.labelName = result.optString("label_name", "");
        this.labelIdcard = result.optString("label_idcard", "");
        this.nameExample = result.optString("name_example", "");
        this.idcardExample = result.optString("idcard_example", "");
        this.sort = result.optInt("sort", 0);
        this.type = result.optInt("type", 0);
        this.errTipsIcon = result.optInt("err_tips_icon", 0);
        this.inputNameLimit = result.optInt("input_name_limit", 0);
        this.inputIdcardLimit = result.optInt("input_idcard_limit", 0);
        this.errTips = result.optString("err_tips", "");

        String transparencyStr = result.optString("transparency");
        if (!TextUtils.isEmpty(transparencyStr)) {
            // A non-numeric string makes parseFloat throw NumberFormatException, which aborts
            // parse before the nested holders below are created. For example, "0.8" sets the
            // transparency to 0.8.
            this.transparency = Float.parseFloat(transparencyStr);
        }

        link = new LinkEntity();
        JSONObject jsonObject = result.optJSONObject("link");
        if (jsonObject != null) {
            link.parseLink(jsonObject);
        }

        authLink = new LinkEntity();
        JSONObject authLinkObj = result.optJSONObject("aut_link");
        if (authLinkObj != null) {
            authLink.parseLink(authLinkObj);
        }

        closeButton = new ButtonEntity();
        JSONObject closeButtonObj = result.optJSONObject("close_button");
        if (closeButtonObj != null) {
            closeButton.parseJson(closeButtonObj);
        }

        btnLink = new ButtonEntity();
        JSONObject btnLinkObj = result.optJSONObject("btn_link");
        if (btnLinkObj != null) {
            btnLink.parseJson(btnLinkObj);
        }

        buttons = new ButtonEntity();
        JSONArray jsonArray = result.optJSONArray("buttons");
        if (jsonArray != null) {
            // Only the first element of buttons is parsed. An empty array makes optJSONObject(0)
            // return null, which is then passed to ButtonEntity.parseJson.
            buttons.parseJson(jsonArray.optJSONObject(0));
        }

        switchAccountButton = new SwitchAccountButtonBean();
        JSONObject switchAccountButtonObj = result.optJSONObject("switch_account_button");
        if (switchAccountButtonObj != null) {
            switchAccountButton.parseJson(switchAccountButtonObj);
        }

        paySwitchAccountButton = new SwitchAccountButtonBean();
        JSONObject paySwitchAccountButtonObj = result.optJSONObject("pay_switch_account_button");
        if (paySwitchAccountButtonObj != null) {
            paySwitchAccountButton.parseJson(paySwitchAccountButtonObj);
        }

        lawContent = new LawContentEntity();
        JSONObject lawContentObj = result.optJSONObject("law_content");
        if (lawContentObj != null) {
            LawContentEntity.fillLawContent(lawContent, lawContentObj);
        }
    }

    /**
     * Adds a show flag to a button. When the object is null, both the inherited fields and show
     * keep their defaults.
     */
    public static class SwitchAccountButtonBean extends ButtonEntity {
        public boolean show; // 是否显示切换账号按钮

        @Override
        public void parseJson(JSONObject jsonObject) {
            if (jsonObject == null) {
                return;
            }
            super.parseJson(jsonObject);
            // optBoolean gives false when show is missing.
            this.show = jsonObject.optBoolean("show");
        }
    }

    public static class LawContentEntity {
        public String content; // 防沉迷弹窗提示信息
        public String title; // 标题
        public String url; // 链接
        public String linkText; // 防沉迷弹窗链接文案

        /**
         * A static wrapper that delegates to parseLawContent on the given instance.
         */
        public static void fillLawContent(LawContentEntity lawContentEntity, JSONObject lawContentObj) {
            lawContentEntity.parseLawContent(lawContentObj);
        }

        public final void parseLawContent(JSONObject jsonObject) {
            if (jsonObject == null) {
                return;
            }
            // Missing keys become empty strings. linkText is read from link_txt.
            content = jsonObject.optString("content", "");
            title = jsonObject.optString("title", "");
            url = jsonObject.optString("url", "");
            linkText = jsonObject.optString("link_txt", "");
        }
    }
}
