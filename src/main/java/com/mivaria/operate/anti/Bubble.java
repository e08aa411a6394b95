/*
 * Builds a bubble banner from a BubbleEntity: it inflates the bubble layout, renders the content
 * text with an optional trailing link, and applies show timing, width, navigation-bar offset and
 * animation. Link clicks inside the text go to the caller's listener through the label click hook.
 * The method only configures the banner and returns it, so the caller decides when to show it.
 */
package com.mivaria.operate.anti;

import android.app.Activity;
import android.view.View;

import com.mivaria.operate.anti.entity.BubbleEntity;
import com.mivaria.operate.anti.entity.LinkEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.component.BannerNotification;
import com.mivaria.operate.component.VirtualKey;
import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.Res;

/**
 * 气泡banner
 */
class Bubble {
    /**
     * 构造气泡banner
     * 气泡的内容
     * 气泡的单独点击事件
     * 气泡的显示时间
     */
    public static BannerNotification createBubbleBanner(final Activity activity, BubbleEntity entity, AlListener<String> listener) {

        final BannerNotification banner = BannerNotification.create();

        View view = AlContext.inflate(Res.layout("thee_ope_anti_banner_bubble"));
        banner.setContentView(view);

        //气泡内容
        AlignTextView atvContent = view.findViewById(Res.id("thee_ope_id_atv_content"));
        // When the layout has no content view, the banner is returned with its content view set
        // but with no text, timing, width or offset applied.
        if (atvContent != null) {
            atvContent.setOnALabelClick(listener);

            LinkEntity entityLink = entity.link;
            // The anchor is appended only when both url and name are non-empty. It uses the
            // customonclick: scheme so that the label click listener receives it. For example,
            // content "A", url "u" and name "N" give "A", two spaces, then an orange anchor to
            // customonclick:u showing "N".
            String message = (AlText.nonEmpty(entityLink.url, entityLink.name))
                    ? entity.content + "  <a href='customonclick:" + entityLink.url + "' style='color:#ffa92d'>" + entityLink.name + "</a>"
                    : entity.content;

            atvContent.setAlignText(message, Res.color("thee_ope_color_ffffff"), 2.5f, 13);

            //气泡显示时间
            long duration = entity.duration;//显示的秒数
            // duration is in seconds and is multiplied into milliseconds here, so 5 becomes 5000.
            // showDelay is passed through unchanged.
            banner.setShowTime(entity.showDelay, duration * 1000);

            //宽度
            int width = activity.getResources().getDimensionPixelOffset(Res.dimen("thee_ope_banner_width"));
            //竖屏且无刘海时不避让导航栏
            boolean portraitMode = TheeOperate.getOptions().isPortrait() && NotchScreenCompat.getCutoutWidth() == 0;
            // The offset is zero only in portrait with no cutout width. Landscape or a screen with
            // a cutout uses the navigation bar height.
            int naHeight = portraitMode ? 0 : VirtualKey.getNavigationBarHeight(false, activity);
            banner.setWidth(width).setNavigationOffset(naHeight).setAnimated(true);
        }

        return banner;
    }
}
