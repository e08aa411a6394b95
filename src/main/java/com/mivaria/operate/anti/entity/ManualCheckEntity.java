/*
 * A response model for the manual verification dialog. It is validated by the same code-200,
 * non-empty-result rule and filled by parse. The first buttons entry goes into a
 * ManualCheckButtonEntity, which keeps popup_id and url. There is no input placeholder, label,
 * limit or payment switch-account data. Every nested holder is created on each parse, even when
 * its JSON key is absent.
 */
package com.mivaria.operate.anti.entity;

import android.text.TextUtils;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 手动校验
 */
public class ManualCheckEntity implements ResponseModel {
    public boolean onlyFirst;
    public String id;
    public String childFunc;
    public String funcName;
    public String content;
    public String errTips;
    public int errTipsIcon;

    public float transparency = 0.6f; // 弹窗背景透明度
    public ButtonEntity closeButton; // 关闭按钮
    public ManualCheckButtonEntity manualCheckButton; // 校验按钮
    public LinkEntity authLink; // 认证链接
    public LinkEntity link; // 链接
    public int sort;
    public String title;
    public int type;
    public String tips;
    public SwitchAccountButtonBean switchAccountButton; // 切换账号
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
        // true only when only_first is the integer 1.
        this.onlyFirst = result.optInt("only_first") == 1;
        this.id = result.optString("id");
        this.childFunc = result.optString("child_func");
        this.title = result.optString("title");
        this.funcName = result.optString("funcname");
        this.content = result.optString("content");
        this.tips = result.optString("tips", "");
        this.sort = result.optInt("sort", 0);
        this.type = result.optInt("type", 0);
        this.errTipsIcon = result.optInt("err_tips_icon", 0);
        this.errTips = result.optString("err_tips", "");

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

        String transparencyStr = result.optString("transparency");
        if (!TextUtils.isEmpty(transparencyStr)) {
            // A non-numeric string throws NumberFormatException and stops parse before the nested
            // holders below are created.
            this.transparency = Float.parseFloat(transparencyStr);
        }

        closeButton = new ButtonEntity();
        JSONObject closeButtonObj = result.optJSONObject("close_button");
        if (closeButtonObj != null) {
            closeButton.parseJson(closeButtonObj);
        }

        // The holder is created before the array is checked, so manualCheckButton is never null
        // after a complete parse. An empty array passes null, and parseButton then leaves every
        // field null.
        manualCheckButton = new ManualCheckButtonEntity();
        JSONArray jsonArray = result.optJSONArray("buttons");
        if (jsonArray != null) {
            manualCheckButton.parseButton(jsonArray.optJSONObject(0));
        }

        switchAccountButton = new SwitchAccountButtonBean();
        JSONObject switchAccountButtonObj = result.optJSONObject("switch_account_button");
        if (switchAccountButtonObj != null) {
            switchAccountButton.parseJson(switchAccountButtonObj);
        }

        lawContent = new LawContentEntity();
        JSONObject lawContentObj = result.optJSONObject("law_content");
        if (lawContentObj != null) {
            LawContentEntity.fillLawContent(lawContent, lawContentObj);
        }
    }


    public static class ManualCheckButtonEntity {
        public String name; // 按钮标题
        public String func; // 按钮功能
        public String popupId; // 弹窗id
        public String url; // 链接
        /**
         * On a null object every field stays null. Otherwise a missing key becomes an empty
         * string.
         */
        public void parseButton(JSONObject buttonObj) {
            if (buttonObj == null) {
                return;
            }

            name = buttonObj.optString("name");
            func = buttonObj.optString("func");
            popupId = buttonObj.optString("popup_id", "");
            url = buttonObj.optString("url", "");
        }
    }


    /**
     * show is read only when the object is non-null, and it defaults to false when the key is
     * missing.
     */
    public static class SwitchAccountButtonBean extends ButtonEntity {
        public boolean show; // 是否显示切换账号按钮

        @Override
        public void parseJson(JSONObject jsonObject) {
            if (jsonObject == null) {
                return;
            }
            super.parseJson(jsonObject);
            this.show = jsonObject.optBoolean("show");
        }
    }

    public static class LawContentEntity {
        public String content; // 防沉迷弹窗提示信息
        public String title; // 标题
        public String linkText; // 防沉迷弹窗链接文案
        public String url; // 链接

        public static void fillLawContent(LawContentEntity lawContentEntity, JSONObject lawContentObj) {
            lawContentEntity.parseLawContent(lawContentObj);
        }

        /**
         * Missing keys become empty strings. linkText comes from link_txt.
         */
        public final void parseLawContent(JSONObject jsonObject) {
            if (jsonObject == null) {
                return;
            }
            content = jsonObject.optString("content", "");
            title = jsonObject.optString("title", "");
            url = jsonObject.optString("url", "");
            linkText = jsonObject.optString("link_txt", "");
        }
    }
}
