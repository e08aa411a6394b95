/*
 * A response model for the sync dialog. isSuccess requires code 200 and a non-empty result. parse
 * fills the contact link, the first confirm button, the manual-input button link, the
 * switch-account button, the law content, the titles, and both channels' names and logos.
 * SyncDialog reads these fields directly in onCreate, and parse creates each nested holder even
 * when its key is absent.
 */
package com.mivaria.operate.anti.entity;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 认证信息同步
 */
public class SyncEntity implements ResponseModel {
    public String tip;
    public String title;
    public String id;
    public String internalLogo;
    public String internalName;
    public String thirdPartyLogo;
    public String thirdPartyName;
    public LinkEntity link; // 客服链接
    public ButtonEntity buttons;
    public ButtonEntity buttonLink;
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
        this.link = new LinkEntity();
        JSONObject jsonObject = result.optJSONObject("link");
        if (jsonObject != null) {
            link.parseLink(jsonObject);
        }

        buttons = new ButtonEntity();
        JSONArray jsonArray = result.optJSONArray("buttons");
        // Only the first element of buttons is kept. SyncDialog shows its name on the confirm
        // button.
        if (jsonArray != null) {
            buttons.parseJson(jsonArray.optJSONObject(0));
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

        // buttonLink, read from btn_link, supplies the text of the manual-input link in
        // SyncDialog.
        buttonLink = new ButtonEntity();
        JSONObject btnLinkObj = result.optJSONObject("btn_link");
        if (btnLinkObj != null) {
            buttonLink.parseJson(btnLinkObj);
        }
        
        title = result.optString("title");
        tip = result.optString("tip");
        id = result.optString("id");
        
        // The internal channel's logo and name come from keys with a numeric prefix. The
        // third-party fields come from third_party_logo and third_party_name. Missing keys give
        // empty strings.
        internalLogo = result.optString("3387logo");
        internalName = result.optString("3387name");
        thirdPartyLogo = result.optString("third_party_logo");
        thirdPartyName = result.optString("third_party_name");
    }

    /**
     * show is read only when the object is non-null, and it is false when the key is missing.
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
         * On a null object the fields stay null. Otherwise missing keys become empty strings, and
         * linkText comes from link_txt.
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
