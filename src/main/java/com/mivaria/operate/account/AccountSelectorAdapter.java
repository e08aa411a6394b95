/*
 * Binds one account row of a selector list to an AccountEntity. It looks up the row's views,
 * styles them for the enabled or disabled state, caps the role text widths, wires the set-default
 * click and fills up to three role rows. The constructor runs these steps in a fixed order because
 * every later step uses the view fields that findViews fills. The set-default click reaches across
 * the whole llList to clear every row's check box, so only one row is checked after a successful
 * change. Expansion state lives on the entity's expanded flag, which each click on the expand row
 * toggles before it redraws the rows and reports an account event.
 */
package com.mivaria.operate.account;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

import java.util.List;

import org.json.JSONObject;

class AccountSelectorAdapter {

    /**
     * These view fields stay null until findViews runs, and every other method assumes it already
     * has.
     */
    public RelativeLayout containerLayout;
    public LinearLayout defaultLayout;
    public ImageView defaultIcon;
    public CheckBox defaultCheckBox;
    public TextView newIcon;
    public TextView aliasText;
    public TextView labelText;
    public ImageView enterIcon;
    public LinearLayout serveLayout;
    public LinearLayout firstLayout;
    public TextView serveFirstText;
    public TextView nickFirstText;
    public LinearLayout secondLayout;
    public TextView serveSecondText;
    public TextView nickSecondText;
    public LinearLayout thirdLayout;
    public TextView serveThirdText;
    public TextView nickThirdText;
    public TextView serveMoreText;
    public LinearLayout serveExpandLayout;
    public TextView serveExpandText;
    public ImageView serveExpandIcon;

    /**
     * llList is the parent that holds every row and is used only to uncheck the other rows'
     * default boxes; sourceId is passed through unchanged to LoginPresenter.setDefaultAccount.
     */
    public AccountSelectorAdapter(final LinearLayout llList,
                                  final View itemView,
                                  final String sourceId,
                                  final AccountsEntity.AccountEntity entity) {
        findViews(itemView);
        bindEntity(entity);
        limitTextWidths();
        setDefaultClick(llList, sourceId, entity);
        bindRoles(entity);
    }

    /**
     * Stops the pulse that is currently running on the icon; bindEntity calls this for any row
     * whose label is not the plain last-enter text.
     */
    public final void clearIconAnimation(ImageView ivIcon) {
        ivIcon.clearAnimation();
    }

    public final void bindEntity(AccountsEntity.AccountEntity entity) {
        // Every enabled check in this method picks between a pair of resources or colors, so the
        // whole disabled look follows from entity.enabled alone.
        containerLayout.setBackgroundResource(Res.drawable(entity.enabled ? "thee_ope_account_selector_item_bg" : "thee_ope_account_selector_item_bg_disable"));
        newIcon.setVisibility(entity.newFlag ? View.VISIBLE : View.GONE);
        aliasText.setText(entity.alias);
        // An enabled account that was last entered gets either the UC or the plain last-enter
        // string, chosen by lastEnterUc. A disabled account always gets the disable format filled
        // with entity.label, whatever lastEntered says. When the text is empty the label is made
        // INVISIBLE, so it keeps its space in the row.
        String lastLoginText = "";
        if (entity.enabled && entity.lastEntered) {
            lastLoginText = Res.getString(entity.lastEnterUc ? Res.string("thee_ope_account_selector_item_last_enter_uc") : Res.string("thee_ope_account_selector_item_last_enter"));
        }
        if (!entity.enabled) {
            lastLoginText = Res.getString(Res.string("thee_ope_account_selector_item_disable_format"), entity.label);
        }
        labelText.setVisibility(TextUtils.isEmpty(lastLoginText) ? View.INVISIBLE : View.VISIBLE);
        labelText.setText(lastLoginText);
        aliasText.setTextColor(Color.parseColor(entity.enabled ? "#202020" : "#42000000"));
        labelText.setTextColor(Color.parseColor(entity.enabled ? "#FF4F5B" : "#42000000"));
        labelText.setBackgroundResource(entity.enabled ? Res.drawable("thee_ope_account_shape_icon") : android.R.color.transparent);
        enterIcon.setImageResource(entity.enabled
                ? Res.drawable("thee_ope_account_selector_ic_enter_game_enable")
                : Res.drawable("thee_ope_account_selector_ic_enter_game_disable"));
        // Only the plain last-enter string starts the pulse; the UC variant, the disabled text and
        // an empty label all clear it.
        if (lastLoginText.equals(Res.getString(Res.string("thee_ope_account_selector_item_last_enter")))) {
            startPulseAnimation(enterIcon);
        } else {
            clearIconAnimation(enterIcon);
        }
        // The default controls appear only when the config flag is on and the account is enabled;
        // in every other case both are GONE.
        if (OperateProvider.getInstance().getConfigModel().accountConfig.defaultAccountEnabled) {
            defaultLayout.setVisibility(entity.enabled ? View.VISIBLE : View.GONE);
            defaultIcon.setVisibility(entity.enabled ? View.VISIBLE : View.GONE);
        } else {
            defaultLayout.setVisibility(View.GONE);
            defaultIcon.setVisibility(View.GONE);
        }
        // The check box is set from defaultAccount even while its layout is hidden.
        defaultCheckBox.setChecked(entity.defaultAccount);
        serveFirstText.setTextColor(Color.parseColor(
                entity.enabled ? "#999999" : "#42000000"));
        serveSecondText.setTextColor(Color.parseColor(
                entity.enabled ? "#999999" : "#42000000"));
        serveThirdText.setTextColor(Color.parseColor(
                entity.enabled ? "#999999" : "#42000000"));
        nickFirstText.setTextColor(Color.parseColor(
                entity.enabled ? "#999999" : "#42000000"));
        nickSecondText.setTextColor(Color.parseColor(
                entity.enabled ? "#999999" : "#42000000"));
        nickThirdText.setTextColor(Color.parseColor(
                entity.enabled ? "#999999" : "#42000000"));
        serveExpandText.setTextColor(Color.parseColor(
                entity.enabled ? "#999999" : "#42000000"));
    }

    public final void limitTextWidths() {
        // Each post runs after the row has been laid out, so getMeasuredWidth returns the real
        // width; before layout it is zero and the guard skips the cap. Each server and nickname
        // pair splits whatever width is left after 12dp. For example, a 612px row at a density
        // where 12dp is 36px gives (612 - 36) / 2 = 288px for each text.
        serveLayout.post(() -> {
            int serveLayoutWidth = serveLayout.getMeasuredWidth();
            if (serveLayoutWidth > 0) {
                int textWidth = (serveLayoutWidth - Res.dip2px(12)) / 2;
                serveFirstText.setMaxWidth(textWidth);
                nickFirstText.setMaxWidth(textWidth);
            }
        });
        // The second and third rows repeat the same calculation in their own posts, so all three
        // pairs share one maximum width.
        serveLayout.post(() -> {
            int serveLayoutWidth = serveLayout.getMeasuredWidth();
            if (serveLayoutWidth > 0) {
                int textWidth = (serveLayoutWidth - Res.dip2px(12)) / 2;
                serveSecondText.setMaxWidth(textWidth);
                nickSecondText.setMaxWidth(textWidth);
            }
        });
        serveLayout.post(() -> {
            int serveLayoutWidth = serveLayout.getMeasuredWidth();
            if (serveLayoutWidth > 0) {
                int textWidth = (serveLayoutWidth - Res.dip2px(12)) / 2;
                serveThirdText.setMaxWidth(textWidth);
                nickThirdText.setMaxWidth(textWidth);
            }
        });
    }

    /**
     * Fills every view field from itemView. It must run before bindEntity, limitTextWidths,
     * setDefaultClick and bindRoles, because they all read these fields.
     */
    public final void findViews(View itemView) {
        containerLayout = itemView.findViewById(
                Res.id("thee_ope_account_selector_item_rl_container"));
        defaultLayout = itemView.findViewById(
                Res.id("thee_ope_account_selector_item_ll_default"));
        defaultIcon = itemView.findViewById(
                Res.id("thee_ope_account_selector_item_ll_default_iv"));
        defaultCheckBox = itemView.findViewById(
                Res.id("thee_ope_account_selector_item_cb_default"));
        newIcon = itemView.findViewById(
                Res.id("thee_ope_account_selector_item_tv_new_icon"));
        aliasText = itemView.findViewById(
                Res.id("thee_ope_account_selector_item_tv_alias"));
        labelText = itemView.findViewById(
                Res.id("thee_ope_account_selector_item_tv_label"));
        enterIcon = itemView.findViewById(
                Res.id("thee_ope_account_selector_item_iv_enter"));
        serveLayout = itemView.findViewById(
                Res.id("thee_ope_account_selector_item_ll_serve"));
        firstLayout = itemView.findViewById(
                Res.id("thee_ope_account_selector_item_ll_first"));
        serveFirstText = itemView.findViewById(
                Res.id("thee_ope_account_selector_item_tv_serve_first"));
        nickFirstText = itemView.findViewById(
                Res.id("thee_ope_account_selector_item_tv_nick_first"));
        secondLayout = itemView.findViewById(
                Res.id("thee_ope_account_selector_item_ll_second"));
        serveSecondText = itemView.findViewById(
                Res.id("thee_ope_account_selector_item_tv_serve_second"));
        nickSecondText = itemView.findViewById(
                Res.id("thee_ope_account_selector_item_tv_nick_second"));
        thirdLayout = itemView.findViewById(
                Res.id("thee_ope_account_selector_item_ll_third"));
        serveThirdText = itemView.findViewById(
                Res.id("thee_ope_account_selector_item_tv_serve_third"));
        nickThirdText = itemView.findViewById(
                Res.id("thee_ope_account_selector_item_tv_nick_third"));
        serveMoreText = itemView.findViewById(
                Res.id("thee_ope_account_selector_item_tv_serve_more"));
        serveExpandLayout = itemView.findViewById(
                Res.id("thee_ope_account_selector_item_ll_serve_expand"));
        serveExpandText = itemView.findViewById(
                Res.id("thee_ope_account_selector_item_tv_serve_expand"));
        serveExpandIcon = itemView.findViewById(
                Res.id("thee_ope_account_selector_item_iv_serve_expand"));
    }

    /**
     * Tapping the default area asks LoginPresenter to flip this account's default flag, then
     * updates the check boxes from the reply.
     */
    public final void setDefaultClick(final LinearLayout llList,
                                      final String sourceId,
                                      final AccountsEntity.AccountEntity entity) {
        defaultLayout.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                // The state is read before the request, so it is the state being left behind: true
                // means the tap cancels the default and false means it sets one. That is why the
                // success toast below picks its text from the negation.
                final boolean defaultAccount = defaultCheckBox.isChecked();
                LoginPresenter.getInstance().setDefaultAccount(sourceId, entity.account,
                        defaultAccount,
                        result -> {
                            if (result.success()) {
                                JSONObject object = result.data().json();
                                // A successful transport can still carry a non-zero code; then the
                                // server refused, its message is toasted and the boxes stay as they are.
                                if (object.optInt("code") == 0) {
                                    ActivityExt.toast(!defaultAccount ? Res.string("thee_ope_account_selector_default_set_success") : Res.string("thee_ope_account_selector_default_cancel_success"));
                                    // Every row in llList is unchecked first and this row is then
                                    // set to its new state, so at most one row shows as default
                                    // afterwards. Each child of llList is expected to be a row
                                    // that holds the default check box id.
                                    int childCount = llList.getChildCount();
                                    for (int i = 0; i < childCount; i ++) {
                                        CheckBox itemCheckBox = llList.getChildAt(i).findViewById(Res.id("thee_ope_account_selector_item_cb_default"));
                                        itemCheckBox.setChecked(false);
                                    }
                                    // Example: when defaultAccount is true (this row was the
                                    // default), all boxes are cleared, this one stays false and
                                    // the cancel toast is shown.
                                    defaultCheckBox.setChecked(!defaultAccount);
                                } else {
                                    ActivityExt.toast(object.optString("message"));
                                }
                            } else {
                                // Request failed: show the message and restore the previous state
                                defaultCheckBox.setChecked(defaultAccount);
                                ActivityExt.toast(result.message());
                            }

                            // The event is named from the state after the change: checked
                            // reports the check-default event and unchecked the uncheck-default one.
                            if (defaultCheckBox.isChecked()) {
                                EventId.EventAttribute.accountAction = Res.getString(Res.string("thee_ope_event_id_login_account_check_default"));
                            } else {
                                EventId.EventAttribute.accountAction = Res.getString(Res.string("thee_ope_event_id_login_account_uncheck_default"));
                            }
                            // The account event is reported in every outcome, including failure,
                            // and always after accountAction has been set.
                            EventReport.reportAccountEvent();
                        });
            }
        });
    }

    /**
     * When the config hides roles, the whole server area is GONE and no expand click is wired.
     */
    public final void bindRoles(AccountsEntity.AccountEntity entity) {
        if (!OperateProvider.getInstance().getConfigModel().accountConfig.rolesVisible) {
            serveLayout.setVisibility(View.GONE);
            return;
        }
        List<AccountsEntity.Role> roles = entity.roles;
        // Only the first three roles get text, because the loop breaks at index 3; any further
        // roles show only through the more label in expandRoles. Example: five roles fill rows one
        // to three and, when expanded, also show the more label.
        for (int index = 0; index < roles.size(); index ++) {
            if (index == 0) {
                AccountsEntity.Role role = roles.get(0);
                serveFirstText.setText(Res.getString(Res.string("thee_ope_account_selector_item_serve_content"), role.serve));
                nickFirstText.setText(Res.getString(Res.string("thee_ope_account_selector_item_nick_content"), role.nick));
            } else if (index == 1) {
                AccountsEntity.Role role = roles.get(1);
                serveSecondText.setText(Res.getString(Res.string("thee_ope_account_selector_item_serve_content"), role.serve));
                nickSecondText.setText(Res.getString(Res.string("thee_ope_account_selector_item_nick_content"), role.nick));
            } else if (index == 2){
                AccountsEntity.Role role = roles.get(2);
                serveThirdText.setText(Res.getString(Res.string("thee_ope_account_selector_item_serve_content"), role.serve));
                nickThirdText.setText(Res.getString(Res.string("thee_ope_account_selector_item_nick_content"), role.nick));
            } else {
                break;
            }
        }
        // The server area shows for one role or more, but the expand toggle shows only for two or
        // more, since the first row is never collapsed.
        serveLayout.setVisibility(roles.size() > 0 ? View.VISIBLE : View.GONE);
        serveExpandLayout.setVisibility(roles.size() > 1 ? View.VISIBLE : View.GONE);
        // The expanded flag is kept on the entity, so a row rebuilt for the same entity comes back
        // in the same state.
        if (entity.expanded) {
            expandRoles(roles);
        } else {
            collapseRoles();
        }
        // The click toggles entity.expanded first, then reports the event named from the new
        // value.
        serveExpandLayout.setOnClickListener(view -> {
            if (entity.expanded) {
                entity.setExpanded(false);
                collapseRoles();
            } else {
                entity.setExpanded(true);
                expandRoles(roles);
            }

            if (entity.expanded) {
                EventId.EventAttribute.accountAction = Res.getString(Res.string("thee_ope_event_id_login_account_expand"));
            } else {
                EventId.EventAttribute.accountAction = Res.getString(Res.string("thee_ope_event_id_login_account_un_expand"));
            }
            EventReport.reportAccountEvent();
        });
    }

    // Scales the icon up twice in a row, then repeats after a pause
    public final void startPulseAnimation(final ImageView icon) {
        // set2 plays a 600ms scale from 1.0 to 1.2 around the icon's centre, and its end starts
        // set3, a second identical scale. The end of set3 posts set2 again after 2600ms, so one
        // cycle lasts 600 + 600 + 2600 = 3800ms and then repeats.
        AnimationSet set2 = new AnimationSet(true);
        AnimationSet set3 = new AnimationSet(true);

        Animation outerCircle2 = new ScaleAnimation(
                1.0f, 1.2f, 1.0f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        outerCircle2.setDuration(600);
        set2.addAnimation(outerCircle2);

        Animation innerCircle2 = new ScaleAnimation(
                1.0f, 1.2f, 1.0f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        innerCircle2.setDuration(600);
        set3.addAnimation(innerCircle2);

        innerCircle2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                icon.postDelayed(
                        () -> icon.startAnimation(set2),
                        2600);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        icon.startAnimation(set2);
        // The listener can be attached after startAnimation because a view animation only begins
        // on the icon's next draw.
        outerCircle2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                icon.startAnimation(set3);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Expanding always shows the second row, shows the third only for more than two roles and the
     * more label only for more than three. The text and the arrow switch to the collapse
     * resources.
     */
    public final void expandRoles(List<AccountsEntity.Role> roles) {
        serveExpandText.setText(Res.string("thee_ope_account_selector_item_serve_collapse"));
        serveExpandIcon.setImageResource(Res.drawable("thee_ope_accont_selector_item_ic_up"));
        secondLayout.setVisibility(View.VISIBLE);
        thirdLayout.setVisibility(roles.size() > 2 ? View.VISIBLE : View.GONE);
        serveMoreText.setVisibility(roles.size() > 3 ? View.VISIBLE : View.GONE);
    }

    /**
     * Collapsing hides every row after the first, along with the more label, so only the first
     * role stays visible.
     */
    public final void collapseRoles() {
        serveExpandText.setText(Res.string("thee_ope_account_selector_item_serve_expand"));
        serveExpandIcon.setImageResource(Res.drawable("thee_ope_account_selector_item_ic_down"));
        secondLayout.setVisibility(View.GONE);
        thirdLayout.setVisibility(View.GONE);
        serveMoreText.setVisibility(View.GONE);
    }

}
