package com.mivaria.operate.component;

import android.app.Activity;
import android.view.ViewGroup;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlDialog;

/**
 * An HTML page in a dialog over the whole screen, with a bar showing the builder's title; used
 * when the page keeps the game's orientation, so no activity is needed.
 */
public class HtmlFullScreenDialog extends HtmlDialog {

    public HtmlFullScreenDialog(Activity activity, String url, Builder builder) {
        // It uses the same layout as the full-screen fragment, so a page looks alike in a dialog
        // or in the activity.
        super(activity, url, 0, builder
                .layout(Res.layout("thee_ope_support_fragment_html"))
                .theme(Res.style("thee.Operate.Theme.Dialog.Fullscreen"))
                .width(ViewGroup.LayoutParams.MATCH_PARENT));
        setOwnerActivity(activity);
    }

    @Override
    public void setupDialog() {
        super.setupDialog();
        // The size is set after super.setupDialog(), so the dialog covers the whole screen both
        // ways.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
