package com.mivaria.operate.support.app;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

/**
 * The navigation bar ("thee_navigation_bar") of a page: back and close buttons and a title.
 */
public class Navigation {

    public final View bar;

    /**
     * The bar itself, or a view that contains it.
     */
    public Navigation(View view) {
        int barId = Res.id("thee_navigation_bar");
        // The view must be the bar or contain it; otherwise bar is null.
        this.bar = view.getId() == barId ? view : view.findViewById(barId);
    }

    public Navigation backAction(View.OnClickListener listener) {
        bar.findViewById(Res.id("thee_navigation_back")).setOnClickListener(listener);
        return this;
    }

    /**
     * Shows the close button.
     */
    public Navigation closeAction(View.OnClickListener listener) {
        View close = bar.findViewById(Res.id("thee_navigation_close"));
        // Calling closeAction is what makes the close button visible.
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(listener);
        return this;
    }

    public Navigation title(CharSequence title) {
        ((TextView) bar.findViewById(Res.id("thee_navigation_title"))).setText(title);
        return this;
    }

    public Navigation title(int titleRes) {
        // Goes through title(CharSequence), so Dummy ignores resource titles as well.
        return title(Res.getString(titleRes));
    }

    /**
     * For pages without a bar: every action does nothing.
     */
    public static class Dummy extends Navigation {

        public Dummy(Context context) {
            // Built on an empty View; none of the overrides below touch bar.
            super(new View(context));
        }

        @Override
        public Navigation backAction(View.OnClickListener listener) {
            return this;
        }

        @Override
        public Navigation closeAction(View.OnClickListener listener) {
            return this;
        }

        @Override
        public Navigation title(CharSequence title) {
            return this;
        }
    }
}
