package com.mivaria.operate.component;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

/**
 * One image over the whole screen, fetched with the page it came from as referer; a tap closes
 * it.
 */
public class FullscreenImgDialog extends AbsDialog {
    public final String pageUrl;
    public final String imageUrl;

    public FullscreenImgDialog(Activity activity, String pageUrl, String imageUrl) {
        super(activity, new Builder()
                .layout(Res.layout("thee_ope_fullscreen_img_dialog"))
                .theme(Res.style("thee.Operate.Theme.Dialog.Fullscreen"))
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .cancelable(true));
        setOwnerActivity(activity);
        this.pageUrl = pageUrl;
        this.imageUrl = imageUrl;
    }

    @Override
    public void setupDialog() {
        super.setupDialog();
        // This size is set after super.setupDialog(), so it is the one that stays. The builder
        // gives only the width.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void initViews() {
        NetworkImageView image = (NetworkImageView) findViewById(Res.id("thee_ope_id_iv_fullscreen_img"));
        // The referer is never null: with no page it is sent as "".
        NetworkImageLoader.newInstance(NetworkImageLoader.DoubleCache)
                .url(imageUrl)
                .extraHeaders("referer", pageUrl == null ? "" : pageUrl)
                .errorImageResId(Res.drawable("thee_ope_fullscreen_img_error"))
                .into(image);
        // Any tap on the root closes the dialog, and cancelable(true) lets back close it too.
        findViewById(Res.id("thee_ope_id_fullscreen_img_root")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
