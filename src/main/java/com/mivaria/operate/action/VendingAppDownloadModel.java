/*
 * Plain data holder for the vending app download configuration, filled by parse from server JSON.
 * Because optString returns "" for a missing key, the top-level strings are never null after
 * parse. BaseModel carries the title, tips and two button labels for the download and upgrade
 * dialogs.
 */
package com.mivaria.operate.action;

import org.json.JSONArray;
import org.json.JSONObject;

public class VendingAppDownloadModel {
    public static class BaseModel {
        public String title;
        public String tips;
        public String firstButtonName;
        public String secondButtonName;

        public BaseModel(JSONObject data) {
            // A null object leaves all four fields null. A missing key inside a present object
            // gives "".
            if (data == null)
                return;
            title = data.optString("title");
            tips = data.optString("tips");
            JSONArray buntons = data.optJSONArray("buttons");
            if (null != buntons) {
                // Button 0 fills the first name and button 1 fills the second. A shorter array, or
                // a non-object entry, leaves that name null.
                JSONObject jsonObject = buntons.optJSONObject(0);
                if (null != jsonObject) {
                    firstButtonName = jsonObject.optString("name");
                }
                jsonObject = buntons.optJSONObject(1);
                if (null != jsonObject) {
                    secondButtonName = jsonObject.optString("name");
                }
            }
        }
    }

    public BaseModel upgradeModel;
    public BaseModel downloadModel;

    public String apkDownloadUrl;

    public String logoUrl;
    public String cardInfo;

    //Mini all URL
    public String miniDefault;//默认版
    public String miniWelfare;//福利版
    public String miniChat;  //聊天版

    /**
     * data must be non-null, which updateModel checks before calling. Both sub-models are always
     * constructed, even when "download" or "upgrade" is absent, so the dialog can dereference
     * them.
     */
    public void parse(JSONObject data) {
        apkDownloadUrl = data.optString("apk_download_url");
        logoUrl = data.optString("logo");
        cardInfo = data.optString("card");
        JSONObject miniVersions = data.optJSONObject("mini_versions");
        // Without "mini_versions", the three mini fields stay null rather than "".
        if (miniVersions!=null) {
            miniDefault = miniVersions.optString("default");
            miniWelfare = miniVersions.optString("welfare");
            miniChat = miniVersions.optString("chat");
        }
        downloadModel = new BaseModel(data.optJSONObject("download"));
        upgradeModel = new BaseModel(data.optJSONObject("upgrade"));
    }
}
