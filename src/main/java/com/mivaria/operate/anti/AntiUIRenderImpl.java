/*
 * Renders the anti-addiction popups on the current activity and routes their button presses. The
 * Aga, auth, manual-check and sync methods each check the activity, clear whatever the dialog and
 * banner fields hold, then build a new popup whose listeners pass that popup, its parent and a
 * ButtonEntity to handleButton. handleButton dispatches on the button's action string. It can
 * reshow a parent, chain into another popup looked up by key in the shared entity map, switch
 * accounts, confirm exit through a status refresh, or end the process. The fields hold one live
 * instance of each popup kind, and release tears down the dialog, banner and loading dialog.
 */
package com.mivaria.operate.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.anti.entity.AgaDialogEntity;
import com.mivaria.operate.anti.entity.AntiDialogEntity;
import com.mivaria.operate.anti.entity.AuthDialogEntity;
import com.mivaria.operate.anti.entity.BubbleEntity;
import com.mivaria.operate.anti.entity.ButtonEntity;
import com.mivaria.operate.anti.entity.LinkEntity;
import com.mivaria.operate.anti.entity.LoadingEntity;
import com.mivaria.operate.anti.entity.ManualCheckEntity;
import com.mivaria.operate.anti.entity.SyncEntity;
import com.mivaria.operate.component.BannerNotification;
import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.main.initialize.Initializer;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.app.ProgressDialog;

import java.util.Map;

class AntiUIRenderImpl {
    /**
     * Most recent dialog from showAgaDialog, showAuthDialog, showManualCheckDialog or
     * showSyncDialog; showGuestDialog keeps its dialog in a local instead, so dismissDialogs and
     * release never reach a guest dialog.
     */
    public Dialog dialog;
    /**
     * Only one bubble banner is tracked: showBubble dismisses the previous one before replacing
     * it, and release destroys it instead of dismissing it.
     */
    public BannerNotification banner;
    /**
     * Built on the first confirmExit and reused afterwards, so it stays bound to the activity
     * passed on that first call.
     */
    public ProgressDialog progressDialog;
    /**
     * Non-null while a loading dialog is up; showLoading ignores calls while it is set, and
     * dismissLoading resets it to null so the next call can build a new one.
     */
    public AntiLoadingDialog loadingDialog;
    /**
     * Used by showPendingEntity and confirmExit to send work back through the bridge instead of
     * calling this class directly.
     */
    public final AntiBridge bridge;
    /**
     * Zero until the first dismissDialogs, which stores 100dp converted to pixels.
     */
    public int dialogHeight;
    public boolean busy;

    public AntiUIRenderImpl(AntiBridge bridge) {
        this.bridge = bridge;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void showAgaDialog(AgaDialogEntity entity, Map<String, Object> entityMap) {
        AlLog.d("showDialogInUI->{0}", entity);
        Activity activity = OperateProvider.getInstance().getActivity();
        if (!AlChecker.isActivityValid(activity)) {
            AlLog.d("activity is null or isFinishing");
            return;
        }
        // Clears the tracked dialog and banner first, so only one popup tracked by this class is
        // up at a time.
        dismissDialogs();

        // Tells any open CloseDialog that listens for CLOSE_ACTION to close, so older popups the
        // field no longer tracks are cleared too.
        sendCloseBroadcast(activity);

        // The link view opens entity.link, and both buttons go through handleButton with a null
        // parent, so a pop_back action on this dialog only dismisses it.
        dialog = new AgaDialog(activity, entity, v -> openLink(activity, entity.link),
                (dialog, which) -> handleButton(activity, (AgaDialog) dialog, null, entity.getNegativeButton(), entityMap),
                (dialog, which) -> handleButton(activity, (AgaDialog) dialog, null, entity.getPositiveButton(), entityMap));
        dialog.show();
    }

    /**
     * parent is the popup to reshow on pop_back or to dismiss together with this one, and it is
     * passed to every handleButton call.
     */
    public void showAuthDialog(AuthDialogEntity authEntity, Map<String, Object> entityMap, Dialog parent) {
        Activity activity = OperateProvider.getInstance().getActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }
        dismissDialogs();
        // The listeners act on this dialog, not on the field, which a later show* call replaces
        // (e.g. a popup opened from this one that pop_back closes again).
        AuthDialog authDialog = new AuthDialog(activity, authEntity);
        dialog = authDialog
                .setCloseClickListener(new OnPreventMultipleClickListener() {
                    @Override
                    public void OnPreventMultipleClick(View v) {
                        handleButton(activity, authDialog, parent, authEntity.closeButton, entityMap);
                    }
                })
                .setSyncClickListener(new OnPreventMultipleClickListener() {
                    @Override
                    public void OnPreventMultipleClick(View v) {
                        handleButton(activity, authDialog, parent, authEntity.btnLink, entityMap);
                    }
                })
                .setAccountClickListener(new OnPreventMultipleClickListener() {
                    @Override
                    public void OnPreventMultipleClick(View v) {
                        handleButton(activity, authDialog, parent, authEntity.switchAccountButton, entityMap);
                    }
                });
        dialog.show();
    }

    public void showManualCheckDialog(ManualCheckEntity checkEntity, Map<String, Object> entityMap, Dialog parent) {
        Activity activity = OperateProvider.getInstance().getActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }
        dismissDialogs();
        ManualCheckDialog checkDialog = new ManualCheckDialog(activity, checkEntity);
        dialog = checkDialog
                .setCloseClickListener(v -> handleButton(activity, checkDialog, parent, checkEntity.closeButton, entityMap))
                .setAccountClickListener(new OnPreventMultipleClickListener() {
                    @Override
                    public void OnPreventMultipleClick(View v) {
                        handleButton(activity, checkDialog, parent, checkEntity.switchAccountButton, entityMap);
                    }
                });
        dialog.show();
    }

    /**
     * Unlike the dialog methods, this leaves the current dialog open and only replaces the banner.
     */
    public void showBubble(BubbleEntity bubble, Map<String, Object> entityMap) {
        Activity activity = OperateProvider.getInstance().getActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }
        AlLog.d("showBubbleInUI->{0}", bubble);
        if (banner != null) {
            banner.dismiss();
        }
        // The local copy lets the action lambda dismiss this exact banner even after a later
        // showBubble has reassigned the field; the result callback does nothing.
        BannerNotification bubbleBanner = banner = Bubble.createBubbleBanner(activity, bubble, result -> {
        });
        // 绑定监听
        final ButtonEntity btn = bubble.button;
        // A button with an empty action gets no action view, so the banner only displays text.
        if (!TextUtils.isEmpty(btn.action)) {
            // The button has no dialog or parent, so pop_back and new_popups from a bubble carry
            // no parent into later popups.
            banner.setAction(Html.fromHtml(btn.text), v -> {
                handleButton(activity, null, null, btn, entityMap);
                bubbleBanner.dismiss();
            });
        }
    }

    /**
     * When the loading dialog reports a result, it is dismissed and the popup stored under
     * loadingEntity.popupKey in entityMap is shown, so the loading screen sits in front of that
     * popup.
     */
    public void showLoading(LoadingEntity loadingEntity, Map<String, Object> entityMap) {
        // A second call while one is up is ignored, together with its entity and map.
        if (loadingDialog == null) {
            loadingDialog = new AntiLoadingDialog(OperateProvider.getInstance().getActivity(),
                    loadingEntity, result -> {
                dismissLoading();
                showPendingEntity(entityMap, loadingEntity.popupKey);
            });
            loadingDialog.show();
        }
    }

    public void showSyncDialog(SyncEntity syncEntity, Map<String, Object> entityMap, Dialog parent) {
        Activity activity = OperateProvider.getInstance().getActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }
        dismissDialogs();
        SyncDialog syncDialog = new SyncDialog(activity, syncEntity);
        dialog = syncDialog
                .setManualInputClickListener(new OnPreventMultipleClickListener() {
                    @Override
                    public void OnPreventMultipleClick(View v) {
                        handleButton(activity, syncDialog, parent, syncEntity.buttonLink, entityMap);
                    }
                })
                .setAccountClickListener(new OnPreventMultipleClickListener() {
                    @Override
                    public void OnPreventMultipleClick(View v) {
                        handleButton(activity, syncDialog, parent, syncEntity.switchAccountButton, entityMap);
                    }
                });
        dialog.show();
    }

    /**
     * Closes only the loading dialog; the dialog and banner stay up, unlike release.
     */
    public void close() {
        dismissLoading();
    }

    public final void dismissLoading() {
        // If dismiss throws, the exception is printed and the field keeps its value.
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up key in entityMap and shows the matching popup. A null map, a missing key, or an
     * entity of another type such as SyncEntity does nothing. Every type except the bubble first
     * marks the controller's popup as showing. Auth, Aga and manual-check popups go through the
     * bridge, while the guest dialog is built here with no parent.
     */
    public final void showPendingEntity(Map<String, Object> entityMap, String key) {
        Activity activity = OperateProvider.getInstance().getActivity();
        if (entityMap != null && entityMap.containsKey(key)) {
            Object entity = entityMap.get(key);
            if (entity instanceof AuthDialogEntity) {
                OperateProvider.getInstance().getAntiController().setPopupShowing(true);
                bridge.showAuthDialog((AuthDialogEntity) entity, entityMap);
            } else if (entity instanceof BubbleEntity) {
                bridge.showBubble((BubbleEntity) entity, entityMap);
            } else if (entity instanceof AntiDialogEntity) {
                OperateProvider.getInstance().getAntiController().setPopupShowing(true);
                showGuestDialog(activity, null, entityMap, (AntiDialogEntity) entity);
            } else if (entity instanceof AgaDialogEntity) {
                OperateProvider.getInstance().getAntiController().setPopupShowing(true);
                bridge.showAgaDialog((AgaDialogEntity) entity, entityMap);
            } else if (entity instanceof ManualCheckEntity) {
                OperateProvider.getInstance().getAntiController().setPopupShowing(true);
                bridge.showManualCheckDialog((ManualCheckEntity) entity, entityMap);
            }
        }
    }

    public void release() {
        // All steps share one try block, so an exception from dialog.dismiss skips the banner and
        // loading teardown.
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
            if (banner != null) {
                banner.destroy();
            }
            dismissLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void sendCloseBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(CloseDialog.CLOSE_ACTION));
    }

    public final void dismissDialogs() {
        // Filled in only on the first call; for example, 100dp becomes 300 px on a screen with
        // density 3.0.
        if (dialogHeight <= 0) {
            dialogHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, Res.displayMetrics());
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        if (banner != null) {
            banner.dismiss();
        }
    }

    /**
     * Dispatches on button.action. An unrecognised action does nothing, and a null action throws,
     * because a switch on a String calls hashCode.
     */
    public final void handleButton(Activity activity, Dialog dialog, Dialog parent, ButtonEntity button, Map<String, Object> entityMap) {
        switch (button.action) {
            case "exit_popup":
                // confirmExit dismisses the pair only after the status refresh returns a non-error
                // result.
                confirmExit(activity, dialog, parent, entityMap);
                break;
            case "switch_account":
                switchAccount(activity, dialog, parent);
                break;
            case "new_popups":
                // The next popup is shown with this dialog as its parent before this dialog and
                // its own parent are dismissed, so pop_back from the new popup can show this
                // dialog again.
                handleEntityKey(activity, dialog, entityMap, button.popupKey);
                dismissPair(dialog, parent);
                break;
            case "kill_process":
                // Stops the controller first, then exits with the provider's current activity
                // rather than the activity passed in.
                OperateProvider.getInstance().getAntiController().stop();
                ApiMain.exit(OperateProvider.getInstance().getActivity());
                break;
            case "pop_back":
                // Hides this popup and reshows the one that opened it; with no parent, as for Aga,
                // bubble and pending popups, it only dismisses.
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (parent != null) {
                    parent.show();
                }
                break;
            case "exit_game":
                // Marks initialization and resets the account without dismissing any popup.
                Initializer.markInitialized();
                ApiAccount.reset();
                break;
        }
    }

    /**
     * Shows a progress dialog while the controller refreshes status. An error result only toasts
     * its message and leaves both popups open. Otherwise the bridge is told the popup exited, the
     * pair is dismissed, an accepted result also clears the account, and the flow resumes.
     */
    public final void confirmExit(Activity activity, Dialog dialog, Dialog parent, Map<String, Object> entityMap) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity, Res.string("thee_ope_loading"));
        }
        progressDialog.show();
        OperateProvider.getInstance().getAntiController().refreshStatus(true, false, result -> {
            progressDialog.dismiss();
            if (AgaHandle.isErrorCode(result)) {
                ActivityExt.toast(result.message());
            } else {
                bridge.onPopupExit(entityMap);

                dismissPair(dialog, parent);

                if (AgaHandle.isAcceptedCode(result)) {
                    AgaHandle.clearAccount();
                }
                OperateProvider.getInstance().getAntiController().resumeFlow();
            }
        });
    }

    /**
     * Either argument may be null and is then skipped.
     */
    public final void dismissPair(Dialog dialog, Dialog parent) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (parent != null) {
            parent.dismiss();
        }
    }

    /**
     * On success both popups close. On failure they stay open, and the message is toasted unless
     * the code is 1.
     */
    public final void switchAccount(Activity activity, Dialog dialog, Dialog parent) {
        ApiAccount.login(activity, (succeed, code, message, model) -> {
            if (succeed) {
                dismissPair(dialog, parent);
            } else {
                if (code != 1) {
                    ActivityExt.toast(message);
                }
            }
        });
    }

    /**
     * Unlike showPendingEntity, this calls the show methods directly and does not mark the popup
     * as showing. It passes the current dialog as parent to auth, manual-check, sync and guest
     * popups, and it also handles SyncEntity.
     */
    public final void handleEntityKey(Activity activity, Dialog dialog, Map<String, Object> entityMap, String key) {
        if (entityMap != null && entityMap.containsKey(key)) {
            Object value = entityMap.get(key);
            if (value instanceof AuthDialogEntity) {
                showAuthDialog((AuthDialogEntity) value, entityMap, dialog);
            } else if (value instanceof BubbleEntity) {
                showBubble((BubbleEntity) value, entityMap);
            } else if (value instanceof AntiDialogEntity) {
                showGuestDialog(activity, dialog, entityMap, (AntiDialogEntity) value);
            } else if (value instanceof AgaDialogEntity) {
                showAgaDialog((AgaDialogEntity) value, entityMap);
            } else if (value instanceof ManualCheckEntity) {
                showManualCheckDialog((ManualCheckEntity) value, entityMap, dialog);
            } else if (value instanceof SyncEntity) {
                showSyncDialog((SyncEntity) value, entityMap, dialog);
            }
        }
    }

    /**
     * This dialog is not stored in the dialog field, so dismissDialogs and release leave it open;
     * it also runs without the activity check and without dismissDialogs.
     */
    public final void showGuestDialog(Activity activity, Dialog parent, Map<String, Object> entityMap, AntiDialogEntity antiEntity) {
        // Each button casts the callback's dialog back to GuestDialog, so handleButton acts on the
        // dialog that was pressed.
        GuestDialog dialog = new GuestDialog(activity, antiEntity, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_anti_aga_visitor_dialog"))
                .width(Res.dimen("thee_dialog_width_medium"))
                .negativeButton(antiEntity.getNegativeText(), (dialog1, which) -> handleButton(
                        activity, (GuestDialog) dialog1, parent, antiEntity.getNegativeButton(), entityMap))
                .positiveButton(antiEntity.getPositiveText(), (dialog1, which) -> handleButton(
                        activity, (GuestDialog) dialog1, parent, antiEntity.getPositiveButton(), entityMap)));
        dialog.show();
    }

    public final void openLink(Activity activity, LinkEntity link) {
        // The vending app is used only when its route action is supported and postId is positive;
        // otherwise the URL is tried.
        if (AlChecker.isActionSupported("com.ssbq.vending.action.ROUTE", "com.ssbq.vending") && link.postId > 0) {
            // The trace source is stored in the shared EventId attribute as well as passed to the
            // action.
            EventId.EventAttribute.vendingFrom = Res.getString(Res.string("thee_ope_vending_app_from_recharge"));
            new VendingAppAction()
                    .setExternalTrace(Res.string("thee_ope_vending_app_from_recharge"))
                    .openPostDetail(link.postId)
                    .launchOrDownload(activity);
        } else if (TextUtils.isEmpty(link.url)) {
            // With neither a usable post nor a URL, the user only sees an error toast.
            ActivityExt.toast(Res.string("thee_ope_vending_app_start_error_activity"));
        } else {
            HtmlFragment.Creator()
                    .clazz(HtmlFullScreenFragment.class)
                    .url(link.url)
                    .navigation(1)
                    .start(activity, OperateActivity.class);
        }
    }
}
