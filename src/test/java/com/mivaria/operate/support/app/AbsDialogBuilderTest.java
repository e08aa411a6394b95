/*
 * Checks the dialog builder and base dialog. The builder's title, message, width and buttons reach
 * ConfirmDialog's views, and clicks come back with the dialog and the button constant. Views given
 * no content are hidden, and text that a subclass's initViews writes over a builder-bound button
 * stays. The last test uses an anonymous AbsDialog with its own layout and bindViews to exercise
 * the view helpers, including the repeat-click guard, and advances Robolectric's main looper clock
 * past the guard interval.
 */
package com.mivaria.operate.support.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AbsDialogBuilderTest {

    private Activity activity;
    private final List<Integer> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so dialogs get a live
        // window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Building the options publishes the activity so that Res can resolve names in these
        // tests.
        new AlContext.Options(activity);
    }

    private TextView text(AbsDialog dialog, String id) {
        return (TextView) dialog.findViewById(Res.id(id));
    }

    @Test
    public void confirmDialogShowsBuilderTextAndPassesButtonClicks() {
        // A one-slot array lets the lambda record the dialog it was called with, since captured
        // locals must be effectively final.
        final AbsDialog[] clicked = new AbsDialog[1];
        ConfirmDialog dialog = new ConfirmDialog(activity, new AbsDialog.Builder()
                .title("Quit?")
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .positiveButton(Res.string("thee_action_goon"), (d, which) -> {
                    clicked[0] = (AbsDialog) d;
                    clicks.add(which);
                }), "Progress is saved.");
        dialog.show();

        assertTrue(dialog.isShowing());
        assertEquals("Quit?", text(dialog, "thee_id_tv_title").getText().toString());
        assertEquals("Progress is saved.", text(dialog, "thee_id_tv_message").getText().toString());
        // Once the dialog is shown, the width from the builder is found in the window's layout
        // attributes.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().width);
        // No negative button was given, so it is hidden.
        assertEquals(View.GONE, text(dialog, "thee_id_tv_negative").getVisibility());

        TextView positive = text(dialog, "thee_id_tv_positive");
        // The label was given as a string resource id, so this checks that it resolved to its
        // text.
        assertEquals("Continue", positive.getText().toString());
        positive.performClick();
        assertSame(dialog, clicked[0]);
        // The click handler receives the dialog itself and the standard positive-button constant.
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(0));
    }

    @Test
    public void buttonsAreBoundBeforeInitViewsSoSubclassTextStays() {
        // The builder's "OK" does not overwrite the subclass's "OK (10)", which shows the buttons
        // are bound before initViews runs.
        ConfirmDialog dialog = new ConfirmDialog(activity, new AbsDialog.Builder()
                .positiveButton("OK", (d, which) -> clicks.add(which))) {
            @Override
            public void initViews() {
                super.initViews();
                setViewText(Res.id("thee_id_tv_positive"), "OK (10)");
            }
        };
        dialog.show();

        assertEquals("OK (10)", text(dialog, "thee_id_tv_positive").getText().toString());
        // Neither title nor message: both hidden.
        assertEquals(View.GONE, text(dialog, "thee_id_tv_title").getVisibility());
        assertEquals(View.GONE, text(dialog, "thee_id_tv_message").getVisibility());
    }

    @Test
    public void viewHelpersOfBindViewsFireAndDropQuickRepeats() {
        // The width is a dimension resource id; the assert below expects the resolved pixel size
        // for that id, not the id itself.
        AbsDialog dialog = new AbsDialog(activity, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_support_dialog_confirm_message"))
                .width(Res.dimen("thee_ope_support_navigation_height"))) {
            @Override
            public void bindViews() {
                setViewText(Res.id("thee_id_tv_message"), "Tap");
                setViewVisible(Res.id("thee_id_tv_title"), false);
                setViewClickListener(Res.id("thee_id_tv_message"), new OnPreventMultipleClickListener() {
                    @Override
                    public void OnPreventMultipleClick(View v) {
                        clicks.add(v.getId());
                    }
                });
            }
        };
        dialog.show();

        assertEquals(Res.getDimen(Res.dimen("thee_ope_support_navigation_height")),
                dialog.getWindow().getAttributes().width);
        assertEquals(View.GONE, text(dialog, "thee_id_tv_title").getVisibility());
        TextView message = text(dialog, "thee_id_tv_message");
        assertEquals("Tap", message.getText().toString());

        message.performClick();
        // The second click comes with no time passed, so the guard drops it and only one click is
        // counted.
        message.performClick();
        assertEquals(1, clicks.size());
        // Advancing the main looper clock by exactly the guard interval is enough for the next
        // click to count.
        ShadowLooper.idleMainLooper(OnPreventMultipleClickListener.INTERVAL_MS, TimeUnit.MILLISECONDS);
        message.performClick();
        assertEquals(2, clicks.size());
        assertEquals(Res.id("thee_id_tv_message"), (int) clicks.get(1));
    }
}
