/*
 * Confirmation dialog shown before downloading or upgrading the vending app, with its texts taken
 * from the cached static download model. The negative button dismisses the dialog and reports a
 * cancel event. The positive button reports a download or upgrade event, dismisses the dialog and
 * starts the projection's download. bindViews fills in the tips text and an optional logo card. A
 * click on a labelled link in either text calls onFinished, which opens the link in a full-screen
 * HTML page. Showing the dialog also reports a show event.
 */
package com.mivaria.operate.action;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.component.HtmlJsFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

class VendingAppDownloadDialog extends ActionDialog implements AlListener<String> {

    /**
     * Text for the content area. An empty value falls back to the download tips in bindViews.
     */
    public final String tips;

    public final VendingAppDownloadModel getDownloadModel() {
        return VendingAppDownload.getCachedModel();
    }

    public VendingAppDownloadDialog(final Activity activity, final UrlProjection projection, final boolean isUpgrade) {
        // Requires a non-null cached model. parse always creates both sub-models, but a title or
        // button name can still be null or empty when the JSON lacked it.
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_box_download_dialog_layout"))
                .width(Res.dimen("thee_dialog_width_medium"))
                .cancelable(true)
                .title((isUpgrade ? VendingAppDownload.getCachedModel().upgradeModel.title : VendingAppDownload.getCachedModel().downloadModel.title))
                .negativeButton(isUpgrade ? VendingAppDownload.getCachedModel().upgradeModel.firstButtonName : VendingAppDownload.getCachedModel().downloadModel.firstButtonName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The static event id must be set before reportEvent, which is called with
                        // no arguments.
                        EventId.EventAttribute.eventId = Res.getString(Res.string("thee_ope_event_id_update_click_cancel"));
                        EventReport.reportEvent();
                    }
                })
                .positiveButton(isUpgrade ? VendingAppDownload.getCachedModel().upgradeModel.secondButtonName : VendingAppDownload.getCachedModel().downloadModel.secondButtonName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isUpgrade) {
                            EventId.EventAttribute.eventId = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_click_download"));
                        } else {
                            EventId.EventAttribute.eventId = Res.getString(Res.string("thee_ope_event_id_update_click_immediately"));
                        }
                        EventReport.reportEvent();
                        dialog.dismiss();
                        try {
                            // If starting the download throws, the user sees a parameter-error
                            // toast instead of the running toast.
                            projection.download();
                            ActivityExt.toast(Res.string("thee_download_toast_running"));
                        } catch (Throwable t) {
                            AlLog.e(t, " exception: %s", t.getMessage());
                            ActivityExt.toast(Res.string("thee_download_error_parameter"));
                        }
                    }
                }));
        tips = isUpgrade ? getDownloadModel().upgradeModel.tips : getDownloadModel().downloadModel.tips;
        setOwnerActivity(activity);
    }

    /**
     * The caller supplies the title and buttons through the builder. Layout, width and cancelable
     * are always overridden here.
     */
    public VendingAppDownloadDialog(Activity activity, AbsDialog.Builder builder, String tips) {
        super(activity, builder
                .layout(Res.layout("thee_ope_box_download_dialog_layout"))
                .width(Res.dimen("thee_dialog_width_medium"))
                .cancelable(true));
        this.tips = tips;
        setOwnerActivity(activity);
    }

    @Override
    public void bindViews() {
        AlignTextView contentTextV = (AlignTextView) findViewById(Res.id("thee_ope_box_download_dialog_content"));
        // Empty tips fall back to the download tips, even for an upgrade dialog.
        contentTextV.setAlignText(TextUtils.isEmpty(this.tips) ? getDownloadModel().downloadModel.tips : this.tips,
                Res.color("thee_ope_color_de000000"),
                2f,
                14);
        // Labelled-link clicks in this view, and in the card text below, come back to onFinished
        // with the link in result.data().
        contentTextV.setOnALabelClick(this);
        // The card row is made visible only when AlText.nonEmpty accepts both the logo URL and the
        // card text. Otherwise it keeps its layout default.
        if (AlText.nonEmpty(getDownloadModel().logoUrl, getDownloadModel().cardInfo)) {
            setViewVisible(Res.id("thee_ope_box_download_dialog_card_ll"), true);
            NetworkImageView net_lv = (NetworkImageView) findViewById(Res.id("thee_ope_box_download_dialog_NetIv"));
            NetworkImageLoader.newInstance(3)
                    .url(getDownloadModel().logoUrl)
                    .extraHeaders("referer", "https://sdk.example")
                    .defaultImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                    .errorImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                    .into(net_lv);
            AlignTextView card_contentTextV = (AlignTextView) findViewById(Res.id("thee_ope_box_download_dialog_card_content"));
            card_contentTextV.setAlignText(getDownloadModel().cardInfo,
                    Res.color("thee_ope_color_bind_skip"),
                    2f,
                    11);
            card_contentTextV.setOnALabelClick(this);
        }

    }

    @Override
    public void onFinished(AlResult<String> result) {
        String title_str = null;
        // Everything after the "&android-custom-title=" marker becomes the title, including any
        // parameters that follow it. For example, "x?a=1&android-custom-title=Help" gives title
        // "Help", url "x?a=1" and navigation 0. Without the marker, title is null, navigation is 1
        // and the url is unchanged.
        if (result.data().contains("&android-custom-title=")) {
            String temp = result.data().substring(result.data().indexOf("&android-custom-title="));
            title_str = temp.replace("&android-custom-title=", "");
        }
        HtmlFragment.Creator().clazz(HtmlJsFullScreenFragment.class)
                .navigation(title_str == null ? 1 : 0)
                .title(title_str)
                .url(title_str == null ? result.data() : result.data().replace("&android-custom-title=" + title_str, ""))
                .start(getOwnerActivity(), OperateActivity.class);
    }

    @Override
    public void show() {
        super.show();
        // The show event is reported only after the dialog has actually been shown.
        EventReport.reportShow();
    }

    public static void placeholder(int gameId, String releaseBranch) {

    }
}
