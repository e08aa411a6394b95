/*
 * A dialog that shows the maintenance notice from the provider's config. The user can close it
 * only when the config marks it closable. Its content text is laid out by AlignTextView, which
 * passes clicked labels back through onFinished to ALabelSupport. Building the views also stores
 * the notice title and close state in static event attributes, and show reports a
 * maintenance-shown event.
 */
package com.mivaria.operate.main.initialize;

import android.app.Activity;
import android.view.View;

import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;

public class MaintainDialog extends AbsDialog implements AlListener<String> {

    public final ConfigModel.Maintain getMaintainConfig() {
        // The config is read again on each call instead of being stored, so the dialog reflects
        // the current config model.
        return OperateProvider.getInstance().getConfigModel().maintain;
    }

    public MaintainDialog(Activity activity) {
        super(activity, new Builder()
                .theme(Res.style("thee.Operate.Theme.Dialog.Content.Translucent"))
                .layout(Res.layout("thee_ope_maintain_dialog"))
                .width(Res.dimen("thee_dialog_width_large")));
        setOwnerActivity(activity);
    }

    @Override
    public void initViews() { // initialize view on this place.
        setTitle(getMaintainConfig().title);
        // A non-closable notice also ignores back presses, and its close icon is neither shown nor
        // given a click listener.
        setCancelable(getMaintainConfig().closable);
        if (getMaintainConfig().closable) {
            setViewVisible(Res.id("thee_ope_id_iv_maintain_close"), true);
            setViewClickListener(Res.id("thee_ope_id_iv_maintain_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        AlignTextView ts = findViewById(Res.id("thee_ope_id_tv_maintain_dialog_content"));
        // Shows the content in white at 80% alpha. The label click listener is this dialog, which
        // forwards each clicked label's data to ALabelSupport.
        ts.setAlignText(getMaintainConfig().content, Res.color("thee_ope_color_ffffff"), 5f, 14);
        ts.setAlpha(0.8f);
        ts.setOnALabelClick(this);

        // These static EventId.EventAttribute fields keep the last notice's title and the
        // localized close-state text.
        EventId.EventAttribute.maintainTitle = getMaintainConfig().title;
        EventId.EventAttribute.maintainCloseState = Res.getString(Res.string(getMaintainConfig().closable ?
                "thee_ope_event_id_maintain_pop_show_close" :
                "thee_ope_event_id_maintain_pop_not_show_close"));
    }

    @Override
    public void initActions() {
        // no operation.
    }

    @Override
    public void onFinished(AlResult<String> result) {
        ALabelSupport.handleLabelClick(getOwnerActivity(), result.data());
    }

    @Override
    public void show() {
        super.show();
        // The event is tracked only after super.show returns.
        EventReport.trackMaintainShow();
    }
}
