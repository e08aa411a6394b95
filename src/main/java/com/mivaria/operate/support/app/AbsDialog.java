package com.mivaria.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

/**
 * Dialog made from a Builder. onCreate sets the builder's layout and runs onInit, whose steps
 * subclasses override: setupDialog (window), initActions (buttons), initViews (views of the
 * layout), bindViews (data into the views).
 */
public class AbsDialog extends Dialog {

    /**
     * Read in onCreate, so changes made after the constructor still count.
     */
    public final Builder builder;

    public AbsDialog(Activity activity, Builder builder) {
        // Theme 0 falls back to the style named thee.Operate.Theme.Dialog, looked up by name.
        super(activity, builder.theme != 0 ? builder.theme : Res.style("thee.Operate.Theme.Dialog"));
        this.builder = builder;
        // Cancelable and theme are taken here. Changing them on the builder after construction has
        // no effect, unlike the fields read in onCreate.
        setCancelable(builder.cancelable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before onInit, because every later step finds its views in
        // it.
        setContentView(builder.layout);
        onInit();
    }

    /**
     * The order matters: the window is set up first, then actions and views, and data is bound
     * last once the views exist.
     */
    public void onInit() {
        setupDialog();
        initActions();
        initViews();
        bindViews();
    }

    /**
     * Width (a dimen id, or a negative LayoutParams size such as MATCH_PARENT) and window
     * animations from the builder.
     */
    public void setupDialog() {
        Window window = getWindow();
        if (builder.width != 0) {
            WindowManager.LayoutParams params = window.getAttributes();
            // For example, width(ViewGroup.LayoutParams.MATCH_PARENT) stores -1 and skips the
            // dimen lookup.
            params.width = builder.width < 0 ? builder.width : Res.getDimen(builder.width);
            // setAttributes is what applies the changed params to the window.
            window.setAttributes(params);
        }
        if (builder.transition != 0) {
            window.setWindowAnimations(builder.transition);
        }
    }

    public void initActions() {
    }

    public void initViews() {
    }

    public void bindViews() {
    }

    /**
     * Also shows the title in the layout's "thee_id_tv_title" view when there is one.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // A layout without that view keeps only the window title, because setViewText skips
        // missing views.
        setViewText(Res.id("thee_id_tv_title"), title);
    }

    public void setViewText(int id, CharSequence text) {
        // Throws ClassCastException when the view with that id is not a TextView.
        TextView view = (TextView) findViewById(id);
        if (view != null) {
            view.setText(text);
        }
    }

    public void setViewTextRes(int id, int resId) {
        setViewText(id, Res.getString(resId));
    }

    public void setViewVisible(int id, boolean visible) {
        View view = findViewById(id);
        if (view != null) {
            // Hidden views use GONE, so they take no space in the layout.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setViewClickListener(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    public View inflateStub(int id) {
        // Throws when the id is missing or not a ViewStub. It also throws on a second call,
        // because an inflated stub leaves the hierarchy.
        return ((ViewStub) findViewById(id)).inflate();
    }

    /**
     * Every setter returns the builder.
     */
    public static class Builder {
        public int layout;
        /**
         * A dimen id, or a negative LayoutParams size; 0 keeps the theme's width.
         */
        public int width;
        public int theme;
        public int transition;
        public boolean cancelable = true;
        public int titleRes;
        public CharSequence title;
        public CharSequence positiveText;
        public DialogInterface.OnClickListener positiveListener;
        public CharSequence negativeText;
        public DialogInterface.OnClickListener negativeListener;

        public Builder layout(int layout) {
            this.layout = layout;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder theme(int theme) {
            this.theme = theme;
            return this;
        }

        /**
         * A window animation style.
         */
        public Builder transition(int transition) {
            this.transition = transition;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder title(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder positiveButton(int textRes, DialogInterface.OnClickListener listener) {
            return positiveButton(Res.getString(textRes), listener);
        }

        /**
         * An empty text hides the button.
         */
        public Builder positiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder negativeButton(int textRes, DialogInterface.OnClickListener listener) {
            return negativeButton(Res.getString(textRes), listener);
        }

        public Builder negativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }
    }
}
