/*
 * Parses the coupon pop-up response into the models the dialogs display. isSuccess checks the
 * body's code against 0 and its result field through JSONLint. parse then builds a NewCouponModel
 * from the whole body. CouponDialogModel reads the header fields from a config object and one
 * CouponItemModel from each entry of a list array.
 */
package com.mivaria.operate.coupon;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class CouponModel implements ResponseModel {
    public NewCoupon.NewCouponModel newCoupon;

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        // Checks the JSON body only; the HTTP code argument is not consulted.
        return new JSONLint().same(0, "code").notEmpty("result").on(body);
    }

    @Override
    public void parse(JSONObject o) {
        // The whole body object is passed, so config and list are read from its top level and not
        // from inside result.
        newCoupon = new NewCoupon.NewCouponModel();
        newCoupon.parse(o);
    }
    public static class CouponDialogModel {
        public String title;
        /**
         * parse only appends to this list, so parsing twice into one instance would duplicate the
         * items.
         */
        public ArrayList<CouponModel.CouponDialogModel.CouponItemModel> items = new ArrayList<>();

        public JSONObject config;

        public String buttonName;
        /**
         * buttonFunc and tipsFunc start as "" so that, without buttons or tips, handleFunc matches
         * no case.
         */
        public String buttonFunc = "";
        public String buttonUrl;
        public boolean hasBtnX;
        public int btnType;
        public String tipsName;
        public String tipsCouponMoney;
        public String tipsFunc = "";
        public String tipsUrl;


        public void parse(JSONObject o) {
            // Without a config object, every header field keeps its default, but the list below is
            // still parsed.
            config = o.optJSONObject("config");
            if (config != null) {
                title = config.optString("title");

                JSONArray button = config.optJSONArray("buttons");
                if (button != null && button.optJSONObject(0) != null) {
                    // Only the first button is used; an empty array or a first element that is
                    // not an object leaves the button fields as they are.
                    JSONObject buttonOb = button.optJSONObject(0);
                    buttonName = buttonOb.optString("name");
                    buttonFunc = buttonOb.optString("func");
                    buttonUrl = buttonOb.optString("url");
                }

                // Only the presence of a btn_x object matters; its contents are ignored.
                hasBtnX = config.optJSONObject("btn_x") != null;
                // optInt falls back to 0 when btn_type is missing or not numeric.
                btnType = config.optInt("btn_type");

                JSONObject tips = config.optJSONObject("tips");
                if (tips != null) {
                    tipsName = tips.optString("name");
                    tipsFunc = tips.optString("func");
                    tipsUrl = tips.optString("url");
                }

                // Read from config itself, not from the tips object.
                tipsCouponMoney = config.optString("tips_coupon_money");
            }

            JSONArray list = o.optJSONArray("list");

            if (list != null) {
                // Each array element becomes one item, in array order.
                for (int i = 0; i < list.length(); i++) {
                    CouponModel.CouponDialogModel.CouponItemModel m = new CouponModel.CouponDialogModel.CouponItemModel();
                    m.parse(list.optJSONObject(i));
                    items.add(m);
                }
            }
        }

        public static class CouponItemModel {
            public int id;
            public int type;
            public int quota;
            public String name;
            public String minRechargeTxt;
            public String expireTimeTxt;
            public int iconType;
            public String iconTitle;
            public String button;
            public int status;
            public String checkFalseMsg;

            public void parse(JSONObject jsonObject) {
                // optInt and optString give 0 or "" for missing keys, so absent fields never stay
                // null.
                this.id = jsonObject.optInt("id");
                this.type = jsonObject.optInt("type");
                this.quota = jsonObject.optInt("quota");
                this.name = jsonObject.optString("name");
                this.minRechargeTxt = jsonObject.optString("min_recharge_txt");;
                this.expireTimeTxt = jsonObject.optString("expire_time_txt");
                this.iconType = jsonObject.optInt("icon_type");
                this.iconTitle = jsonObject.optString("icon_title");
                this.button = jsonObject.optString("button");
                this.status = jsonObject.optInt("status");
                this.checkFalseMsg = jsonObject.optString("check_false_msg");
            }
        }
    }

    public CouponModel() {
    }
}
