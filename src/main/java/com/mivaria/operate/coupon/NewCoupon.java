/*
 * Opens the auto-layout coupon dialog and reports each coupon's exposure once per showing. show
 * clears the reported positions and opens a NewCouponDialog on the provider's activity with the
 * stored newCoupon model. The dialog adds a two-part title and a capped-height container to
 * CouponDialog's bindings. It fills a GridView with CouponViewHolder cells, and every getView call
 * passes through reportExposure, which uses the static position list to skip repeats.
 */
package com.mivaria.operate.coupon;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.adapter.AlAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewCoupon {
    // Positions whose exposure has already been reported in the dialog shown last
    public static List<Integer> reportedPositions = new ArrayList<>();

    public static void reportExposure(int position, CouponModel.CouponDialogModel.CouponItemModel m) {
        // Positions are compared, not coupon ids, and the lookup is a linear scan of the list.
        if (!reportedPositions.contains(position)) {
            try {
                // Type 1 and type 2 pick their own resource strings; any other value, including 3,
                // keeps this default.
                String type = Res.getString(Res.string("thee_ope_event_id_coupon_pop_universal_coupon"));
                switch(m.type){
                    case 1:
                        type = Res.getString(Res.string("thee_ope_event_id_coupon_pop_game_coupon"));
                        break;
                    case 2:
                        type = Res.getString(Res.string("thee_ope_event_id_coupon_pop_648_coupon"));
                        break;
                }

                JSONObject json = new JSONObject();
                json.put("coupon_id", m.id);
                json.put("coupon_name", m.name);
                json.put("coupon_money", m.quota);
                json.put("coupon_type", type);
                // Taken from the shared static attribute, whatever value it last held.
                json.put("coupon_way", EventId.EventAttribute.couponWay);
                json.put("coupon_page", Res.getString(Res.string("thee_ope_event_id_coupon_pop_coupon_dialog")));

                EventReport.reportEventWithParams("exposure_coupon_dialog", json.toString());

                // A position is marked only after a successful report, so after a JSONException
                // the next getView call tries again.
                reportedPositions.add(position);
            } catch (JSONException e) {
                AlLog.e(e, "this is a coupon exposure exception: %s", e.getMessage());
            }
        }
    }

    /**
     * Adds a two-part title read from a title array in config.
     */
    public static class NewCouponModel extends CouponModel.CouponDialogModel {
        public String titleLeft;
        public String titleRight;

        @Override
        public void parse(JSONObject o) {
            super.parse(o);
            if (config != null) {
                JSONArray titles = config.optJSONArray("title");
                // The return only skips the titles, since super has already parsed everything
                // else. A string title leaves both halves null.
                if(titles == null)return;
                // optString gives "" for a missing index, so a one-element array leaves titleRight
                // empty.
                titleLeft = titles.optString(0);
                titleRight = titles.optString(1);
            }
        }
    }

    public static void show() {
        // Cleared before each new dialog so that every showing reports its exposures again.
        reportedPositions.clear();
        // Needs a successful model; CouponProvider calls this only from its success branch.
        new NewCouponDialog(OperateProvider.getInstance().getActivity(), CouponProvider.getInstance().getModel().newCoupon).show();
    }



    public static class NewCouponDialog extends CouponDialog {
        public final NewCouponModel newModel;

        /**
         * Private, so only show creates this dialog.
         */
        private NewCouponDialog(Activity activity, NewCouponModel model) {
            super(activity, new Builder().width(Res.dimen("thee_operate_vip_new_dialog_width")).layout(Res.layout("thee_ope_coupon_new_dialog_auto")), model);
            this.newModel = model;
        }

        @Override
        public void bindViews() {
            super.bindViews();
            setViewText(Res.id("thee_ope_id_tv_coupon_dialog_title_left"), newModel.titleLeft);
            setViewText(Res.id("thee_ope_id_tv_coupon_dialog_title_right"), newModel.titleRight);

            setGradientText(Res.id("thee_ope_id_tv_coupon_dialog_title_right"),Res.color("thee_ope_coupon_title_new_auto_start"),Res.color("thee_ope_coupon_title_new_auto_end"));

            // Used without null checks, so the thee_ope_coupon_new_dialog_auto layout must contain
            // both views.
            CouponExpandedLayout fl = findViewById(Res.id("thee_ope_coupon_new_fl"));
            fl.setMaxHeight(Res.getDimen(Res.dimen("thee_ope_coupon_new_auto_max_height")));

            GridView view = findViewById(Res.id("thee_ope_coupon_new_gv_list"));

            // Three or more items switch to the _more item layout and three columns; with one or
            // two items the grid keeps its layout's column count.
            boolean needScroll = newModel.items.size() > 2;

            String layout = "thee_ope_coupon_new_item";
            if(needScroll)layout = "thee_ope_coupon_new_item_more";
            AlAdapter<CouponModel.CouponDialogModel.CouponItemModel> adapter = new AlAdapter<CouponModel.CouponDialogModel.CouponItemModel>(view, newModel.items, CouponViewHolder.class, Res.layout(layout)) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    // Reported before the view is built, each time the grid asks for a position;
                    // reportExposure's list stops repeats.
                    reportExposure(position, getItem(position));
                    return super.getView(position, convertView, parent);
                }
            };
            if(needScroll)view.setNumColumns(3);

            view.setAdapter(adapter);
        }
    }
}
