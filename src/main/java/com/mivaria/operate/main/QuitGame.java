/*
 * Shows the quit-game dialog, whose title, banner image and two buttons come from a server
 * exit-popup config. requestQuitGame fetches and caches that config in the static model, then
 * calls buildAndShowDialog. buildAndShowDialog builds one ActionDialog and keeps it in a static
 * field while it is open. The static showing flag turns away new requests from the first request
 * until the dialog's dismiss clears it. Each button reads its "func" value to choose between
 * quitting the process, launching a protocol from its "enter" object, closing the dialog or
 * opening the store app. It then tells the listener whether the game is quitting and reports the
 * click event.
 */
package com.mivaria.operate.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.action.OperateActionImpl;
import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class QuitGame {
    /**
     * Cached exit-popup config. It stays null until a request yields data, so a request that
     * yields none leaves it null and the next quit request posts again.
     */
    public static QuitGameModel model;
    /**
     * Banner view of the most recently built dialog. It is set in initViews and never cleared
     * here, so it outlives that dialog.
     */
    public static NetworkImageView banner;
    /**
     * Built from ApiProvider.baseUrl when the class is loaded.
     */
    public static final String EXIT_POPUP_URL = ApiProvider.baseUrl + "game-exitPopup";
    /**
     * Holds the dialog from building until dismiss. While it is non-null, buildAndShowDialog
     * reuses it instead of building a new one.
     */
    public static ActionDialog dialog;
    /**
     * Set before any network work and cleared by the dialog's dismiss. Repeated requests while the
     * fetch is pending or the dialog is open therefore do nothing.
     */
    public static boolean showing;

    public static QuitGameModel getModel() {
        return model;
    }

    public static NetworkImageView getBanner() {
        return banner;
    }

    public static QuitGameModel setModel(QuitGameModel m) {
        model = m;
        return model;
    }

    public static NetworkImageView setBanner(NetworkImageView ban) {
        banner = ban;
        return banner;
    }

    /**
     * Lets the static request callback build the dialog through a QuitGame instance.
     */
    public static void showQuitDialog(QuitGame quitGame, Activity activity, TheeOperate.OnQuitGameListener listener, QuitGameModel quitGameModel) {
        quitGame.buildAndShowDialog(activity, listener, quitGameModel);
    }

    public static boolean setShowing(boolean s) {
        showing = s;
        return showing;
    }

    public static void requestQuitGame(final Activity activity, final TheeOperate.OnQuitGameListener listener) {
        // The flag is read and set without locking. ApiMain.quitGame calls this from a Runnable
        // posted to the UI thread.
        if (showing) return;
        showing = true;
        if (getModel() == null) {
            // The device parameters form the request body, and the reply is parsed into
            // QuitGameModel.
            ChainedMap<String, String> params = OperateProvider.getInstance().getDeviceParams();
            Request.post()
                    .api(EXIT_POPUP_URL)
                    .body(params)
                    .execute(QuitGameModel.class, new AlListener<QuitGameModel>() {
                        @Override
                        public void onFinished(AlResult<QuitGameModel> result) {
                            //记录退出弹窗id

                            setModel(result.data());
                            QuitGame quitGame = new QuitGame();
                            if (getModel() != null) {
                                EventId.EventAttribute.exitPopupId = getModel().id;
                                // A banner exists only if an earlier dialog was built in this
                                // process, and its image is reloaded here with the new model's
                                // URL. Inside this branch the model is non-null, so the ternaries
                                // below always pick the model's image and the non-default
                                // placeholder.
                                if (getBanner() != null) {
                                    NetworkImageLoader.newInstance(3)
                                            .url(getModel() == null ? "" : getModel().image)
                                            .extraHeaders("referer", "https://sdk.vendor.example")
                                            .defaultImageResId(getModel() == null ? Res.drawable("thee_ope_exit_default_ic")
                                                    : Res.drawable("ct_account_dialog_conner_bg"))
                                            .errorImageResId(Res.drawable("thee_ope_exit_default_ic"))
                                            .into(getBanner());
                                }
                            }
                            // The dialog is shown only after the fetch has finished, from inside
                            // the callback.
                            showQuitDialog(quitGame, activity, listener, result.data());
                        }
                    });
        } else {
            // With a cached model no request is made, and the dialog shows at once.
            new QuitGame().buildAndShowDialog(activity, listener, model);
        }
    }


    /**
     * Builds the dialog with this call's activity, listener and model and keeps it statically
     * until it is dismissed, so the next request builds a new one.
     */
    public final void buildAndShowDialog(final Activity activity, final TheeOperate.OnQuitGameListener listener, final QuitGameModel quitGameModel) {
        // A dialog that is still kept is shown again as first built. It keeps the activity,
        // listener and model captured then, not the ones passed to this call.
        if (dialog == null) {
            AbsDialog.Builder builder = new AbsDialog.Builder()
                    .width(Res.dimen("thee_dialog_width_304"))
                    .negativeButton(quitGameModel == null ? Res.getString(Res.string("thee_ope_quit_game"))
                                    : quitGameModel.leftButton.optString("name"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    EventId.EventAttribute.exitPopupButton = Res.getString(Res.string("thee_ope_event_id_exit_pop_left_button"));
                                    dialog.dismiss();
                                    // A null model makes the left button a quit button, the same
                                    // as a "kill_process" func.
                                    if (quitGameModel == null || "kill_process".equals(quitGameModel.leftButton.optString("func"))) {
                                        // Only quitting stops the anti controller; the game runs on
                                        // after the other actions.
                                        OperateProvider.getInstance().getAntiController().stop();
                                        EventId.EventAttribute.exitPopupAction = Res.getString(Res.string("thee_ope_event_id_exit_pop_exit_game"));
                                        // Exit is posted to the main looper 600 ms later. The
                                        // listener hears true only after ApiMain.exit has been
                                        // called.
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                ApiMain.exit(activity);
                                                listener.onQuitGame(true);
                                            }
                                        }, 600);

                                    } else {
                                        // A "3387APP" func parses the button's "enter" object and
                                        // launches that protocol. The game keeps running, so the
                                        // listener hears false.
                                        if ("3387APP".equals(quitGameModel.leftButton.optString("func"))) {
                                            EventId.EventAttribute.vendingDownloadSource = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_exit_dialog"));
                                            OperateActionImpl.ProtocolSupportModel protocolSupportModel = new OperateActionImpl.ProtocolSupportModel();
                                            protocolSupportModel.parse(quitGameModel.leftButton.optJSONObject("enter"));
                                            OperateActionImpl.launchProtocol(activity, protocolSupportModel);
                                            listener.onQuitGame(false);
                                        } else {
                                            // Any other func, including an absent one read as "",
                                            // just leaves the dialog closed.
                                            EventId.EventAttribute.exitPopupAction = Res.getString(Res.string("thee_ope_event_id_exit_pop_close_dialog"));
                                            listener.onQuitGame(false);
                                        }
                                    }
                                    // The click is reported after every branch has set its
                                    // attributes, so the event carries both the button and the
                                    // action.
                                    EventReport.reportExitPopupClick();
                                }
                            })
                    .positiveButton((quitGameModel == null ? Res.getString(Res.string("thee_ope_quit_more_game")) : quitGameModel.rightButton.optString("name")), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            EventId.EventAttribute.exitPopupButton = Res.getString(Res.string("thee_ope_event_id_exit_pop_right_button"));
                            dialog.dismiss();
                            // Branches are tested in order: protocol launch, "kill_process", then
                            // "dismiss". Anything else, including a null model, falls through to
                            // the store app.
                            if (quitGameModel != null && "3387APP".equals((quitGameModel.rightButton.optString("func")))) {
                                EventId.EventAttribute.vendingDownloadSource = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_exit_dialog"));
                                OperateActionImpl.ProtocolSupportModel protocolSupportModel = new OperateActionImpl.ProtocolSupportModel();
                                protocolSupportModel.parse(quitGameModel.rightButton.optJSONObject("enter"));
                                OperateActionImpl.launchProtocol(activity, protocolSupportModel);
                                listener.onQuitGame(false);
                            } else if (quitGameModel != null && "kill_process".equals(quitGameModel.rightButton.optString("func"))) {
                                EventId.EventAttribute.exitPopupAction = Res.getString(Res.string("thee_ope_event_id_exit_pop_exit_game"));
                                // Uses the same delayed exit as the left button, with true sent to
                                // the listener after ApiMain.exit.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ApiMain.exit(activity);
                                        listener.onQuitGame(true);
                                    }
                                }, 600);

                            } else if (quitGameModel != null && "dismiss".equals(quitGameModel.rightButton.optString("func"))) {
                                EventId.EventAttribute.exitPopupAction = Res.getString(Res.string("thee_ope_event_id_exit_pop_close_dialog"));
                                listener.onQuitGame(false);
                            } else {
                                //其余情况都跳转到商店应用
                                VendingAppAction vendingAppAction = new VendingAppAction();
                                // Launches the store app, or downloads it, before the action is
                                // recorded and the listener hears false.
                                vendingAppAction.launchApp().launchOrDownload(activity);
                                EventId.EventAttribute.exitPopupAction = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_to_vending"));
                                listener.onQuitGame(false);
                            }
                            EventReport.reportExitPopupClick();
                        }
                    })
                    .theme(Res.style("thee.Operate.Theme.Dialog.Content.Translucent"))
                    .cancelable(true)
                    .layout(Res.layout("thee_ope_quit_dialog"));
            // The anonymous subclass adds event reporting on show, static cleanup on dismiss and
            // the view setup.
            dialog = new ActionDialog(activity, builder) {
                @Override
                public void show() {
                    super.show();
                    // The show event is reported after super.show, on every show including a
                    // reused dialog.
                    EventReport.reportExitPopupShow();
                }

                @Override
                public void dismiss() {
                    // This is the only place the showing flag and the kept dialog are cleared.
                    // Both buttons and the close icon reach it through dismiss.
                    super.dismiss();
                    setShowing(false);
                    QuitGame.dialog = null;
                }

                @Override
                public void initViews() {
                    // A model title is parsed as HTML; without a model the layout's own text
                    // stays. Whatever text ends up shown is recorded as the popup title.
                    TextView title = findViewById(Res.id("thee_ope_quit_dialog_title"));
                    if (quitGameModel != null) {
                        title.setText(Html.fromHtml(quitGameModel.title));
                    }
                    EventId.EventAttribute.exitPopupTitle = title.getText().toString();
                    // The close icon reports its click before dismissing, then tells the listener
                    // false.
                    setViewClickListener(Res.id("thee_ope_quit_dialog_iv_close"), new View.OnClickListener() {//关闭.
                        @Override
                        public void onClick(View v) {
                            EventId.EventAttribute.exitPopupButton = Res.getString(Res.string("thee_ope_event_id_exit_pop_exit_button"));
                            EventId.EventAttribute.exitPopupAction = Res.getString(Res.string("thee_ope_event_id_exit_pop_close_dialog"));
                            EventReport.reportExitPopupClick();
                            dismiss();
                            listener.onQuitGame(false);
                        }
                    });
                    // Stores this dialog's banner view statically, so the request callback of a
                    // later requestQuitGame can reload its image.
                    setBanner(findViewById(Res.id("thee_ope_quit_dialog_NetIv")));
                    // A null model loads an empty URL with the default exit image. Otherwise the
                    // model's image loads over the background placeholder. Load errors show the
                    // default exit image.
                    NetworkImageLoader.newInstance(3)
                            .url(quitGameModel == null ? "" : quitGameModel.image)
                            .extraHeaders("referer", "https://sdk.vendor.example")
                            .defaultImageResId(quitGameModel == null ? Res.drawable("thee_ope_exit_default_ic")
                                    : Res.drawable("ct_account_dialog_conner_bg"))
                            .errorImageResId(Res.drawable("thee_ope_exit_default_ic"))
                            .into(getBanner());
                    //点击广告图片
                    getBanner().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventId.EventAttribute.vendingDownloadSource = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_exit_dialog"));
                            EventId.EventAttribute.exitPopupButton = Res.getString(Res.string("thee_ope_event_id_exit_pop_banner"));
                            OperateActionImpl.ProtocolSupportModel protocolSupportModel = new OperateActionImpl.ProtocolSupportModel();
                            // With a model, the top-level "enter" object is parsed and launched;
                            // optJSONObject may have left it null. Without a model, the store app
                            // opens. The dialog stays open and the listener is not called.
                            if (quitGameModel != null) {
                                protocolSupportModel.parse(quitGameModel.enter);
                                OperateActionImpl.launchProtocol(activity, protocolSupportModel);
                            } else {
                                VendingAppAction vendingAppAction = new VendingAppAction();
                                vendingAppAction.launchApp()
                                        .launchOrDownload(activity);
                            }
                            // Reported only after the launch, so the event carries the banner
                            // button attribute set above.
                            EventReport.reportExitPopupClick();
                        }
                    });

                }
            };

        }
        dialog.show();

    }

    public static class QuitGameModel implements ResponseModel {
        public String id;
        public String title;
        public String image;
        public JSONObject enter;
        public JSONObject leftButton;
        public JSONObject rightButton;

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            // A reply counts as success only when "code" equals 0 and "result" is not empty. The
            // HTTP status is not consulted.
            return new JSONLint().same(0, "code").
                    notEmpty("result").on(json);
        }

        /**
         * Optional fields become an empty string or null when absent; an absent leftButton or
         * rightButton becomes an empty object, whose button shows no text and is hidden.
         */
        @Override
        public void parse(JSONObject data) {
            id = data.optString("id");
            title = data.optString("title");
            image = data.optString("image");
            enter = data.optJSONObject("enter");
            leftButton = data.optJSONObject("left_button") == null ? new JSONObject() : data.optJSONObject("left_button");
            rightButton = data.optJSONObject("right_button") == null ? new JSONObject() : data.optJSONObject("right_button");
        }
    }
}
