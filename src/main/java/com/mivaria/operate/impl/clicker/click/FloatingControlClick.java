/*
 * Runs the auto clicker's floating control panel, which is added to the game activity through
 * WindowManager, and its helper overlays. Touches on the panel's control bar go to a drag
 * listener, which moves the window and also feeds every event to a GestureDetector. The detector
 * sends single taps to the add, execute, reduce, settings, save or edit action. The static
 * finished flag holds the run state, while hasTask and editing decide which buttons refreshViews()
 * shows. show() must run first, because it looks up every view the other methods use. On first use
 * the guide chain runs showGuide(), then showTip(), then showGuideStep(), then dismissGuide().
 */
package com.mivaria.operate.impl.clicker.click;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.SaveSchemeProvider;
import com.mivaria.operate.impl.clicker.Scheme;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkPreference;

/* Floating control panel of the auto clicker. */
public class FloatingControlClick implements View.OnLayoutChangeListener {
    /**
     * Preference key that defaults to true when unset, which makes show() start the first-run
     * guide instead of adding the panel directly; dismissGuide() stores false.
     */
    public static final String guideViewKey = "KEY_CLICK_GUIDE_VIEW";
    /**
     * Size of the activity content area in pixels; show() seeds it and onLayoutChange() updates
     * it, and every position clamp in this class uses these bounds.
     */
    public int screenWidth, screenHeight;
    public WindowManager windowManager;
    /**
     * Root of the inflated panel. It is null until show() inflates it, and becomes null again
     * after dismiss(true) or dismissGuide(), so the next show() inflates a new one.
     */
    public RelativeLayout floatingView;
    /**
     * show() finds all of these inside floatingView except closeLayout, which belongs to the
     * separate overlay built by showRecordTip(); control is the bar that carries the touch
     * listener.
     */
    public LinearLayout closeLayout, executeLayout,
            saveLayout,
            reduceLayout,
            setLayout,
            addLayout, control, editLayout;
    public TextView executeText;
    public TextView alreadyText, needText, countdownText, dragCloseText;
    public LinearLayout timesLayout;
    public RelativeLayout clickTipView;
    public ImageView dragCloseIcon;
    public LinearLayout recordTipGroup;
    public ImageView lineView;
    /**
     * hasTask is set for a warm click or an existing scheme, and editing is set by enterEdit() and
     * cleared only by dismiss(true); together they choose the button set in refreshViews() and
     * reset().
     */
    public boolean dragged, hasTask, editing;
    /**
     * Static run flag: true while idle and false while continuous clicking runs; the execute
     * button toggles it, and show() always sets it back to true.
     */
    public static boolean finished = true;
    public ImageView executeIcon;
    /**
     * Finger travel in pixels that a move must exceed before the drag shows the close area; read
     * from ViewConfiguration in show().
     */
    public int touchSlop;
    public RelativeLayout guideView;
    /**
     * Static window parameters of the panel, changed in place by dragging and clamping and then
     * handed back to updateViewLayout().
     */
    public static WindowManager.LayoutParams layoutParams;
    /**
     * Resting position set by createLayoutParams() and by a drop outside the close area;
     * dismiss(true) stores these values, not the live layoutParams.
     */
    public int floatingX, floatingY;
    /**
     * Captured in show(); portrait gives a default top offset of 120dp, any other orientation
     * 40dp.
     */
    public int orientation;

    // Dispatches single taps on the panel to the button under the finger
    public final GestureDetector tapDetector = new GestureDetector(DLLImplApk.singleton().getProvider().gameActivity(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // While the provider reports its dialog as showing, taps on the panel do nothing.
            if (DLLImplApk.singleton().getProvider().fabDialogShow()) {
                return false;
            }

            // Buttons are tested in a fixed order against raw screen coordinates, and the first
            // hit wins; isTouchInView() rejects GONE buttons, so a hidden button never takes the
            // tap.
            if (isTouchInView(e.getRawX(), e.getRawY(), addLayout)) {
                GameTool.getInstance().getClicker().addPoint(false);
                ImplEventReport.report(Res.string("thee_ope_event_clicker_str_add"));
            } else
                if (isTouchInView(e.getRawX(), e.getRawY(), executeLayout)) {
                    editLayout.setVisibility(View.GONE);
                    // Starting a run: refreshViews() runs while finished is still true, so it
                    // hides the edit and editing buttons and sets the finish label and icon before
                    // the run starts.
                    if (isFinished()) {
                        refreshViews();
                        GameTool.getInstance().getClicker().resumeContinuousClick();
                        DLLToast.show(Res.string("thee_ope_clicker_click_running_tip"));
                        DLLImplApk.singleton().getProvider().fabReset("");
                        finished = false;
                        dragged = true;
                    } else {
                        ImplEventReport.report(Res.string("thee_ope_event_clicker_str_finish"));
                        // Stopping a run: reset() lays the panel out while finished is still
                        // false, which brings the buttons and the execute label back.
                        reset();
                    }
                } else
                    if (isTouchInView(e.getRawX(), e.getRawY(), reduceLayout)) {
                        // With an empty point list this index is -1, and deletePoint()
                        // receives that value unchanged.
                        int lastIndex = GameTool.getInstance().getClicker().getEventProvider().getSchemeEvents().size() - 1;
                        GameTool.getInstance().getClicker().deletePoint(lastIndex);
                        ImplEventReport.report(Res.string("thee_ope_event_clicker_str_reduce"));
                    } else
                        if (isTouchInView(e.getRawX(), e.getRawY(), setLayout)) {
                            // Settings opens the tool page for the current scheme with the tool
                            // flag added, then tells the clicker that settings were opened.
                            openUrl();
                            GameTool.getInstance().getClicker().onOpenSettings();
                            ImplEventReport.report(Res.string("thee_ope_event_clicker_str_set"));
                        } else
                            if (isTouchInView(e.getRawX(), e.getRawY(), saveLayout)) {
                                new SaveSchemeProvider().save(false, GameTool.getInstance().getClicker().getEventProvider().getScheme(), false, false);
                                ImplEventReport.report(Res.string("thee_ope_event_clicker_str_save"));
                            } else
                                if (isTouchInView(e.getRawX(), e.getRawY(), editLayout)) {
                                    // The edit button is visible only in read-only mode, so this
                                    // tap switches that mode to editing.
                                    enterEdit();
                                    ImplEventReport.report(Res.string("thee_ope_event_clicker_str_edit"));
                                }
            return false;
        }
    });

    public boolean isDragged() {
        return dragged;
    }

    public static boolean isFinished() {
        return finished;
    }

    /**
     * Takes window parameters from the provider and places them at the saved position, or at the
     * default when none is stored; the result is also kept in the static layoutParams and in
     * floatingX and floatingY.
     */
    public final WindowManager.LayoutParams createLayoutParams() {
        layoutParams = DLLImplApk.singleton().getProvider().getLayoutParams();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Default position: right edge, slightly below the top
        int width = floatingView == null ? DLLRes.dip2px(224) : floatingView.getWidth();

        // Before the panel exists the width is taken as 224dp; on a 1080px-wide content area at
        // density 3 that is 672px, so the default x is 1080 − 672 = 408.
        int defaultX = screenWidth - width;
        layoutParams.x = SdkPreference.instance().getInt("clicker_click_Floating_x", defaultX);
        int defaultY = DLLRes.dip2px(orientation == Configuration.ORIENTATION_PORTRAIT ? 120 : 40);
        // Stored coordinates are used as read, with no clamping in this method.
        layoutParams.y = SdkPreference.instance().getInt("clicker_click_Floating_y", defaultY);

        floatingX = layoutParams.x;
        floatingY = layoutParams.y;
        return layoutParams;
    }

    public final void openUrl() {
        String accessUrl = getSchemeUrl();
        String isCheckTool = "?isTool=1";
        // getSchemeUrl() has already added "?id=" when the id is positive, so the flag must join with
        // "&". Id 12 gives base?id=12&isTool=1; id 0 gives base?isTool=1.
        if (GameTool.getInstance().getClicker().getEventProvider().getScheme().id > 0) {
            isCheckTool = "&isTool=1";
        }
        accessUrl = accessUrl + isCheckTool;
        DLLImplApk.singleton().getProvider().showUrl(accessUrl);
    }

    /**
     * Mode 3 with hour, minute and second all zero does not count as timing, so the label stays
     * the plain execute text.
     */
    public final boolean isTimingScheme() {
        Scheme scheme = GameTool.getInstance().getClicker().getEventProvider().getScheme();
        // Mode 2 always counts as timing. Mode 3 counts only when at least one of hour, minute or
        // second is positive.
        return scheme.mode == 2 || (scheme.mode == 3 && (scheme.hour > 0 || scheme.minute > 0 || scheme.second > 0));
    }


    /**
     * Appends "?id=N" to the configured tool URL only for a positive scheme id: id 7 gives
     * base?id=7, and id 0 or less returns the base unchanged; show() and reset() pass this URL to
     * fabReset().
     */
    public final String getSchemeUrl() {
        String base = GameTool.getInstance().getProvider().getConf().clickerConfig.toolUrl;
        String id = "";
        int schemeId = GameTool.getInstance().getClicker().getEventProvider().getScheme().id;
        if (schemeId > 0) {
            id = "?id=" + schemeId;
            base = base + id;
        }
        return base;
    }

    /**
     * Stops continuous clicking and makes every point except the last untouchable. The last point
     * stays touchable only when no scheme was loaded or editing is on. It then hides the run
     * counters and marks the panel idle.
     */
    public void reset() {
        refreshViews();
        GameTool.getInstance().getClicker().stopContinuousClick();
        // With 3 points, indexes 0 and 1 are locked and index 2 follows the rule on the next line;
        // with an empty list the loop does not run and index -1 is passed on.
        for (int i = 0; i < GameTool.getInstance().getClicker().getEventProvider().getSchemeEvents().size() - 1; i++) {
            GameTool.getInstance().getClicker().setPointTouchable(i, false);
        }
        GameTool.getInstance().getClicker().setPointTouchable(GameTool.getInstance().getClicker().getEventProvider().getSchemeEvents().size() - 1, !hasTask || editing);
        timesLayout.setVisibility(View.GONE);
        countdownText.setVisibility(View.GONE);
        lineView.setVisibility(View.GONE);
        finished = true;
        dragged = false;
        // Here fabReset() gets the scheme URL, while starting a run passes an empty string.
        DLLImplApk.singleton().getProvider().fabReset(getSchemeUrl());
    }

    /**
     * Shows the buttons for the current state. In read-only mode only the edit button can appear;
     * otherwise add, reduce, settings and save appear together. In both cases the buttons show
     * only while finished is false.
     */
    public final void refreshViews() {
        if (hasTask && !editing) {
            editLayout.setVisibility(finished ? View.GONE : View.VISIBLE);
            reduceLayout.setVisibility(View.GONE);
            setLayout.setVisibility(View.GONE);
            saveLayout.setVisibility(View.GONE);
            addLayout.setVisibility(View.GONE);
        } else {
            editLayout.setVisibility(View.GONE);
            reduceLayout.setVisibility(finished ? View.GONE : View.VISIBLE);
            setLayout.setVisibility(finished ? View.GONE : View.VISIBLE);
            saveLayout.setVisibility(finished ? View.GONE : View.VISIBLE);
            addLayout.setVisibility(finished ? View.GONE : View.VISIBLE);
        }

        // The label is the finish text while finished is true; otherwise it is the timing or plain
        // execute text, depending on isTimingScheme().
        executeText.setText(Res.string(finished ? "thee_ope_clicker_finish" : isTimingScheme() ? "thee_ope_clicker_timing_execute" : "thee_ope_clicker_execute"));
        executeIcon.setImageResource(Res.drawable(finished ? "thee_ope_click_finish_icon" : "thee_ope_clicker_execute_icon"));

        if (floatingView != null) {
            // The panel is measured again because the buttons were just shown or hidden; the
            // AT_MOST specs cap it at the content size, so the measured width reflects the new
            // button set before the window is laid out again.
            floatingView.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));
        }

        if (!finished) {
            // Pull the expanded panel back inside the screen when it would overflow
            int width = floatingView.getMeasuredWidth();
            // A 200dp margin is kept beyond the panel's right edge. At density 3 with x = 900 and
            // width 300, 900 + 300 + 600 ≥ 1080, so x becomes min(900, 1080 − control width); a
            // 250px bar gives 830, and max(0, …) stops it going below zero.
            int needWidth = layoutParams.x + width + DLLRes.dip2px(200);
            if (needWidth >= screenWidth) {
                layoutParams.x = Math.max(0, Math.min(layoutParams.x, screenWidth - control.getMeasuredWidth()));
                windowManager.updateViewLayout(floatingView, layoutParams);
            }
        }

    }

    /**
     * Leaves read-only mode: it shows add, reduce, settings and save, unlocks the clicker and sets
     * editing. Later refreshViews() and reset() calls then use the editable layout until
     * dismiss(true) clears editing.
     */
    public void enterEdit() {
        editLayout.setVisibility(View.GONE);
        addLayout.setVisibility(View.VISIBLE);
        reduceLayout.setVisibility(View.VISIBLE);
        setLayout.setVisibility(View.VISIBLE);
        saveLayout.setVisibility(View.VISIBLE);
        GameTool.getInstance().getClicker().setLocked(false);
        editing = true;
        if (floatingView != null) {
            floatingView.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));
        }


        // Pull the expanded panel back inside the screen when it would overflow
        int width = floatingView.getMeasuredWidth();
        int needWidth = layoutParams.x + width + DLLRes.dip2px(200);
        if (needWidth >= screenWidth) {
            layoutParams.x = Math.max(0, Math.min(layoutParams.x, screenWidth - control.getMeasuredWidth()));
            windowManager.updateViewLayout(floatingView, layoutParams);
        }

        // Only the last point is made touchable here; the others keep whatever state they had.
        GameTool.getInstance().getClicker().setPointTouchable(GameTool.getInstance().getClicker().getEventProvider().getSchemeEvents().size() - 1, true);
    }

    /**
     * Listener on the activity content view, registered in show(). Each layout change, such as a
     * rotation, resets the bounds to the content view's size and clamps both coordinates so the
     * whole panel fits. The window is updated only while attached, and any exception is dropped;
     * floatingX and floatingY are left unchanged.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        screenWidth = right - left;
        screenHeight = bottom - top;

        // Keep the panel inside the new content bounds
        try {
            if (floatingView != null && layoutParams != null) {
                layoutParams.x = Math.max(0, Math.min(layoutParams.x, screenWidth - floatingView.getWidth()));
                layoutParams.y = Math.max(0, Math.min(layoutParams.y, screenHeight - floatingView.getHeight()));
            }
            if (floatingView != null && floatingView.isAttachedToWindow()) {
                windowManager.updateViewLayout(floatingView, layoutParams);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Uses strict inequalities, so a view at left 100 with width 50 takes only x values in (100,
     * 150), and a touch on its exact edge pixel misses. INVISIBLE views are still tested; only
     * GONE ones are skipped.
     */
    public final boolean isTouchInView(float x, float y, View targetView) {
        if (targetView.getVisibility() == View.GONE) {
            return false;
        }
        int[] location = new int[2];
        targetView.getLocationOnScreen(location);

        int left = location[0];
        int top = location[1];

        return (x > left && x < left + targetView.getWidth() && y > top && y < top + targetView.getHeight());
    }

    /**
     * Axis-aligned rectangle intersection in screen coordinates: views at x 0–100 and 100–200 only
     * touch and do not overlap, while 0–101 and 100–200 do.
     */
    public final boolean isOverlapping(View view1, View view2) {

        int[] location1 = new int[2];
        view1.getLocationOnScreen(location1);
        int left1 = location1[0];
        int top1 = location1[1];
        int width1 = view1.getWidth();
        int height1 = view1.getHeight();

        int[] location2 = new int[2];
        view2.getLocationOnScreen(location2);
        int left2 = location2[0];
        int top2 = location2[1];
        int width2 = view2.getWidth();
        int height2 = view2.getHeight();
        return (left1 < left2 + width2 && left1 + width1 > left2 && top1 < top2 + height2 && top1 + height1 > top2);
    }

    /**
     * The overlay from showRecordTip() serves as the drop target; its visibility also tells
     * ACTION_UP whether a real drag happened.
     */
    public final void setTipVisibility(int visibility) {
        recordTipGroup.setVisibility(visibility);
    }

    // Drags the panel; dropping it on the close area closes the clicker
    public final void bindDragListener(ViewGroup floatingView, WindowManager windowManager) {
        // The listener sits on the control bar, but moves are applied to the whole panel window;
        // every event first goes to tapDetector, so taps still reach the buttons while dragging is
        // handled here.
        floatingView.setOnTouchListener(new View.OnTouchListener() {
            public boolean isDragging;
            // Window position and raw finger position at ACTION_DOWN. Each move is measured from
            // these rather than from the previous move, so truncation to int does not build up.
            public int lastX, lastY;
            public float lastRawX, lastRawY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tapDetector.onTouchEvent(event);
                // While ClickCircleView.running is true the panel does not move, though
                // tapDetector has already seen the event.
                if (ClickCircleView.running) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = layoutParams.x;
                        lastY = layoutParams.y;
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        // Returning true for ACTION_DOWN keeps the later MOVE and UP events of
                        // this gesture coming to this listener.
                        return true;
                    case MotionEvent.ACTION_UP:
                        isDragging = true;
                        // The close area appears only after a move past touchSlop while idle, so
                        // if it is still GONE the gesture was a tap or a drag during a run, and
                        // the release does nothing more.
                        if (recordTipGroup.getVisibility() == View.GONE) {
                            return false;
                        }
                        // Dropped on the close area: with unsaved changes the clicker asks for
                        // confirmation; otherwise the scheme exits at once and the close area is
                        // hidden.
                        if (isOverlapping(control, closeLayout)) {
                            if(GameTool.getInstance().getClicker().isModifyClicker() && !GameTool.getInstance().getClicker().isSaved()){
                                GameTool.getInstance().getClicker().confirmClose(true);

                                ImplEventReport.report(Res.string("thee_ope_event_clicker_str_close_drag"));
                            }else {
                                new SaveSchemeProvider().exit(GameTool.getInstance().getClicker().getEventProvider().getScheme(), true);
                                setTipVisibility(View.GONE);
                            }
                        } else {
                            setTipVisibility(View.GONE);
                            // Only a drop outside the close area records a new resting position
                            // for dismiss(true) to save.
                            floatingX = layoutParams.x;
                            floatingY = layoutParams.y;
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // With the window at (400, 100) on down at raw (500, 300), a move to (560,
                        // 280) gives (460, 80), which is then clamped so the control bar stays
                        // within the content bounds.
                        int deltaX = (int) (event.getRawX() - lastRawX);
                        int deltaY = (int) (event.getRawY() - lastRawY);
                        int newX = lastX + deltaX;
                        int newY = lastY + deltaY;

                        newX = Math.max(0, Math.min(newX, screenWidth - control.getWidth()));
                        newY = Math.max(0, Math.min(newY, screenHeight - control.getHeight()));

                        layoutParams.x = newX;
                        layoutParams.y = newY;
                        // The parameter named floatingView hides the field, so the field is
                        // reached through the outer instance; the moved window is the whole panel.
                        windowManager.updateViewLayout(FloatingControlClick.this.floatingView, layoutParams);
                        // The distance is measured from the down point, so once the finger passes
                        // touchSlop every later move keeps the close area shown, which happens
                        // only while idle; the close icon and text turn red while the bar overlaps
                        // it.
                        if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                            if (isFinished()) {
                                setTipVisibility(View.VISIBLE);
                                if (isOverlapping(control, closeLayout)) {
                                    dragCloseText.setTextColor(DLLRes.getColor(Res.color("thee_ope_impl_color_primary")));
                                    dragCloseIcon.setBackground(DLLRes.getDrawable(Res.drawable("thee_ope_clicker_drag_close_ic_red")));
                                } else {
                                    dragCloseText.setTextColor(DLLRes.getColor(Res.color("thee_ope_impl_color_ffffff")));
                                    dragCloseIcon.setBackground(DLLRes.getDrawable(Res.drawable("thee_ope_clicker_drag_close_ic")));
                                }
                            }

                        }
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Captures the orientation and content size. On first creation it builds window parameters,
     * inflates the panel and either schedules the guide or adds the panel and its close overlay;
     * later calls only make the panel visible. Every call then rebinds the views, sets read-only
     * mode and resets the run state to idle.
     */
    public void show(Activity activity, boolean isWarmClick) {
        orientation = activity.getResources().getConfiguration().orientation;

        Pair<Integer, Integer> contentSize = DLLImplApk.singleton().getProvider().getContentSize();
        screenWidth = contentSize.first;
        screenHeight = contentSize.second;
        // True until dismissGuide() stores false, so the guide path is taken once per stored
        // preference.
        boolean enterGuide = SdkPreference.get(guideViewKey, true);
        if (floatingView == null) {
            // Runs before inflation, so the default x uses the 224dp width fallback.
            layoutParams = createLayoutParams();

            floatingView = (RelativeLayout) DLLRes.inflate(activity, Res.layout("thee_ope_clicker_click_view"));
            windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

            try {
                if (enterGuide && !isWarmClick) {
                    // The guide is posted 100 ms later on the main looper; in this branch the
                    // panel itself is not added to the window.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> showGuide(activity), 100);

                } else {
                    windowManager.addView(floatingView, layoutParams);
                    showRecordTip(activity);
                }
            } catch (Throwable e) {
                // A failed addView is logged and show() goes on to look up the views.
                AlLog.e(e, "this is a clicker addView exception: %s", e.getMessage());
            }
            ViewGroup content = activity.findViewById(android.R.id.content);
            // Registered only when the panel is first created; dismiss(true) removes it.
            content.addOnLayoutChangeListener(this);
        } else {
            floatingView.setVisibility(View.VISIBLE);
        }

        // The lookups run on every call because the panel may have been inflated again since the
        // last one.
        addLayout = floatingView.findViewById(Res.id("thee_ope_click_add_ll"));
        executeLayout = floatingView.findViewById(Res.id("thee_ope_click_execute_ll"));
        executeText = executeLayout.findViewById(Res.id("thee_ope_click_execute_text"));
        executeIcon = executeLayout.findViewById(Res.id("thee_ope_click_execute_icon"));
        reduceLayout = floatingView.findViewById(Res.id("thee_ope_click_reduce_ll"));
        setLayout = floatingView.findViewById(Res.id("thee_ope_click_set_ll"));
        saveLayout = floatingView.findViewById(Res.id("thee_ope_click_save_ll"));
        alreadyText = floatingView.findViewById(Res.id("thee_ope_click_execute_already"));
        lineView = floatingView.findViewById(Res.id("thee_ope_click_line"));
        needText = floatingView.findViewById(Res.id("thee_ope_click_execute_need"));
        timesLayout = floatingView.findViewById(Res.id("thee_ope_click_times"));
        countdownText = floatingView.findViewById(Res.id("thee_ope_click_execute_countdown"));
        editLayout = floatingView.findViewById(Res.id("thee_ope_click_edit_text"));
        hasTask = isWarmClick || GameTool.getInstance().getClicker().hasScheme();
        // An existing scheme starts locked, with only the edit button available, unless editing
        // was already entered and not yet cleared by dismiss(true).
        if (hasTask && !editing) {
            // An existing scheme starts in read-only mode with only the edit button
            editLayout.setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.GONE);
            reduceLayout.setVisibility(View.GONE);
            setLayout.setVisibility(View.GONE);
            saveLayout.setVisibility(View.GONE);
            GameTool.getInstance().getClicker().setLocked(true);
        }

        LinearLayout controlLayout = floatingView.findViewById(Res.id("thee_ope_click_ll_control"));
        control = controlLayout;
        bindDragListener(controlLayout, windowManager);

        // Resets the floating button with the current scheme URL.
        DLLImplApk.singleton().getProvider().fabReset(getSchemeUrl());

        Context context = DLLImplApk.singleton().getProvider().gameActivity();
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        // The panel always opens idle, whatever state it was hidden in.
        finished = true;


        // While the guide is pending, the label is left as inflated.
        if (!enterGuide) {
            executeText.setText(Res.string(
                    isTimingScheme()?"thee_ope_clicker_timing_execute":"thee_ope_clicker_execute"
            ));
        }
    }

    /**
     * Builds a full-width overlay anchored to the bottom of the window that holds the close area
     * for drags. It is added and then hidden at once, and the drag listener shows it again only
     * while an idle drag is in progress.
     */
    public final void showRecordTip(Activity activity) {
        recordTipGroup = (LinearLayout) DLLRes.inflate(activity, Res.layout("thee_ope_clicker_record_tip_view"));
        dragCloseText = recordTipGroup.findViewById(Res.id("thee_ope_clicker_drag_close_tv"));
        dragCloseIcon = recordTipGroup.findViewById(Res.id("thee_ope_clicker_drag_close_ic"));
        closeLayout = recordTipGroup.findViewById(Res.id("thee_ope_clicker_close_view"));
        WindowManager.LayoutParams doneTipParams = DLLImplApk.singleton().getProvider().getLayoutParams();
        doneTipParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        doneTipParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        doneTipParams.gravity = Gravity.BOTTOM;
        try {
            windowManager.addView(recordTipGroup, doneTipParams);
            setTipVisibility(View.GONE);
        } catch (Throwable e) {
            AlLog.e(e, "this is a clicker doneTipView 2 exception: %s", e.getMessage());
        }
    }

    /**
     * Adds the full-screen guide overlay; the first tap hides its first two hints and opens the
     * tip overlay through showTip().
     */
    public final void showGuide(Activity activity) {
        guideView = (RelativeLayout) DLLRes.inflate(activity, Res.layout("thee_ope_clicker_click_guide"));
        WindowManager.LayoutParams params = DLLImplApk.singleton().getProvider().getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        windowManager.addView(guideView, params);

        LinearLayout llFirst = guideView.findViewById(Res.id("thee_ope_click_guide_ll_first"));
        LinearLayout llAdd = guideView.findViewById(Res.id("thee_ope_click_add_guide_ll"));
        // showGuideStep() later replaces this listener, so the next tap on the guide dismisses it
        // instead.
        guideView.setOnClickListener((v) -> {
            llFirst.setVisibility(View.GONE);
            llAdd.setVisibility(View.GONE);
            showTip(activity, guideView);
        });
    }

    /**
     * Adds a second full-screen overlay above the guide; tapping it removes the overlay and moves
     * the guide to its last step. A failed addView is only logged, and the guide then stays on its
     * current step.
     */
    public final void showTip(Activity activity, RelativeLayout guideView) {
        clickTipView = (RelativeLayout) DLLRes.inflate(activity, Res.layout("thee_ope_clicker_click_tip_view"));
        WindowManager.LayoutParams tipParams = DLLImplApk.singleton().getProvider().getLayoutParams();
        tipParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        tipParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        try {
            windowManager.addView(clickTipView, tipParams);

            clickTipView.setOnClickListener((v) -> {
                windowManager.removeView(clickTipView);
                showGuideStep(guideView);
            });
        } catch (Throwable e) {
            AlLog.e(e, "this is a clicker tipView exception: %s", e.getMessage());
        }
    }

    /**
     * Switches the guide to its last step by toggling its hint views, and replaces the click
     * listener so the next tap ends the guide.
     */
    public final void showGuideStep(RelativeLayout guideView) {
        guideView.findViewById(Res.id("thee_ope_record_out_guide_bg_gone_mongolian_layer")).setVisibility(View.GONE);
        guideView.findViewById(Res.id("thee_ope_clicker_click_close_ll")).setVisibility(View.VISIBLE);
        guideView.findViewById(Res.id("thee_ope_record_tip_known_contary")).setVisibility(View.GONE);
        guideView.findViewById(Res.id("thee_ope_record_tip_known")).setVisibility(View.VISIBLE);
        guideView.findViewById(Res.id("thee_ope_click_guide_line_next")).setVisibility(View.VISIBLE);
        guideView.findViewById(Res.id("thee_ope_click_guide_iv_dot")).setVisibility(View.VISIBLE);
        guideView.findViewById(Res.id("thee_ope_click_guide_iv_triangle")).setVisibility(View.VISIBLE);

        guideView.setOnClickListener((v) -> {
            dismissGuide(guideView);
        });
    }

    /**
     * Ends the guide: it removes the overlay, stores the guide-seen flag, moves the panel
     * parameters back to the default position and adds the first point.
     */
    public final void dismissGuide(RelativeLayout guideView) {
        try {
            windowManager.removeView(guideView);
        } catch (Throwable e) {
            AlLog.e(e, "this is a clicker doneTipView 1 exception: %s", e.getMessage());
        }
        SdkPreference.set(guideViewKey, false);
        // Reset the panel to its default position
        layoutParams.y = DLLRes.dip2px(orientation == Configuration.ORIENTATION_PORTRAIT ? 120 : 40);
        int width = floatingView == null ? DLLRes.dip2px(224) : floatingView.getWidth();

        layoutParams.x = screenWidth - width;
        // Clearing the panel reference makes the next show() inflate a new panel, and since the
        // guide flag is now false, that call adds it directly.
        this.floatingView = null;


        GameTool.getInstance().getClicker().addPoint(false);
    }

    /**
     * With reset true it saves the last resting position, removes the panel and every overlay,
     * clears editing and unregisters the layout listener; with reset false it only hides the
     * panel, so show() can make it visible again. dragged is cleared in both cases.
     */
    public void dismiss(boolean reset) {
        if (reset) {
            SdkPreference.set("clicker_click_Floating_x", this.floatingX);
            SdkPreference.set("clicker_click_Floating_y", this.floatingY);

            // The removals are split into several try blocks, so a failure in one is logged and
            // the later ones still run.
            try {
                if (floatingView != null) {
                    windowManager.removeView(floatingView);
                    // The panel reference is cleared so the next show() builds and adds a new
                    // panel.
                    floatingView = null;
                }
                if (recordTipGroup != null) {
                    windowManager.removeView(recordTipGroup);
                }
            } catch (Throwable e) {
                AlLog.e(e, "this is a clicker removeView group exception: %s", e.getMessage());
            }
            try {
                if (clickTipView != null) {
                    windowManager.removeView(clickTipView);
                }
            } catch (Throwable e) {
                AlLog.e(e, "this is a clicker removeView set exception: %s", e.getMessage());
            }
            try {
                if (guideView != null) {
                    windowManager.removeView(guideView);
                }
            } catch (Throwable e) {
                AlLog.e(e, "this is a clicker removeView guide exception: %s", e.getMessage());
            }

            editing = false;
            // Stops the content-bounds updates that show() registered.
            ViewGroup content = DLLImplApk.singleton().getProvider().gameActivity().findViewById(android.R.id.content);
            content.removeOnLayoutChangeListener(this);
        } else {
            if (floatingView != null) {
                floatingView.setVisibility(View.GONE);
            }
        }
        dragged = false;
    }


    /**
     * In timed mode it shows the countdown and the separator line and makes the last point
     * untouchable. Otherwise it hides the countdown, and when showTimes is set and the total is
     * positive it shows done and total counts: a total of 10 with 4 remaining shows 6 done and 10
     * needed. When those conditions fail, timesLayout keeps its current visibility.
     */
    public void updateCountdown(boolean timed, String countdown, boolean showTimes, int allTaskWarmCount, int taskRemainingCount) {
        control.setVisibility(View.VISIBLE);

        if (timed) {
            countdownText.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.VISIBLE);
            countdownText.setText(DLLRes.getString(Res.string("thee_ope_clicker_execute_count_down"), countdown));
            GameTool.getInstance().getClicker().setPointTouchable(GameTool.getInstance().getClicker().getEventProvider().getSchemeEvents().size() - 1, false);
        } else {
            countdownText.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
            if (showTimes) {
                if (allTaskWarmCount > 0) {
                    timesLayout.setVisibility(View.VISIBLE);
                    lineView.setVisibility(View.VISIBLE);
                    alreadyText.setText(DLLRes.getString(Res.string("thee_ope_clicker_execute_already_time"), (allTaskWarmCount - taskRemainingCount)));
                    needText.setText(DLLRes.getString(Res.string("thee_ope_clicker_execute_need_time"), allTaskWarmCount));
                }
            }
        }
    }

}
