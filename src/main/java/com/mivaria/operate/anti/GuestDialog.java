/*
 * A dialog that shows the entity's title and content in two AlignTextViews found by resource id,
 * with touches outside it not closing it. Label clicks in either text come back to onFinished,
 * which passes the clicked label's data and the owner activity to ALabelSupport.
 */
package com.mivaria.operate.anti;

import android.app.Activity;

import com.mivaria.operate.anti.entity.AntiDialogEntity;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;

/**
 * 游客提示弹窗: the visitor (or delay) notice, its title and content over the builder's buttons.
 */
class GuestDialog extends ActionDialog implements AlListener<String> {
    public final AntiDialogEntity entity;

    public GuestDialog(Activity activity, AntiDialogEntity entity, AbsDialog.Builder builder) {
        super(activity, builder);
        // Dialog.getOwnerActivity returns null unless this is set, and onFinished hands that
        // activity to ALabelSupport.
        setOwnerActivity(activity);
        setCanceledOnTouchOutside(false);
        this.entity = entity;
    }

    @Override
    public void bindViews() {
        AlignTextView title = findViewById(Res.id("thee_ope_id_atv_title"));
        title.setAlignText(entity.title, Res.color("thee_ope_color_333333"), 3F, 15);
        // The dialog itself is the click listener for both texts, so any label click ends in
        // onFinished.
        title.setOnALabelClick(this);
        AlignTextView content = findViewById(Res.id("thee_ope_id_atv_content"));
        content.setAlignText(entity.content, Res.color("thee_ope_color_666666"), 3F, 13);
        content.setOnALabelClick(this);
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // result.data() carries the clicked label's payload.
        ALabelSupport.handleLabelClick(getOwnerActivity(), result.data());
    }
}
