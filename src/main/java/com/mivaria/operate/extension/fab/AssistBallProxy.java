/*
 * Ties one floating assist ball view to the activity it was built for. The constructor creates the
 * view and a lifecycle manager. attach adds the view to the window and starts the callbacks, and
 * detaching or destroying the host removes the view and stops them. Display-time figures are kept
 * in EventId.EventAttribute: showing stamps the start time, and a tracked hide either adds to the
 * running total or resets it. Ball clicks are passed to the listener.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.view.View;

import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.AlChecker;

class AssistBallProxy implements
    IProxy, AssistLifeCycleManger.OnLifeCycleCallbacks, AssistScrollerView.OnEventListener {
  public AssistScrollerView scrollerView;

  public boolean isTracking;

  public boolean pendingResume;

  public long startTime;

  public long totalTime;

  public AssistLifeCycleManger lifeCycleManager;

  public AssistBall.OnAssistBallEventListener listener;

  public int activityHash;

  /**
   * Only an activity that passes the AlChecker test gets a view and a lifecycle manager; otherwise
   * both stay null and activityHash stays 0.
   */
  public AssistBallProxy(AssistBall.Builder  builder) {
    Activity activity = builder.activity;
    if (AlChecker.isActivityValid(activity)) {
      lifeCycleManager = new AssistLifeCycleManger(activity);
      activityHash = activity.hashCode();
      scrollerView = AssistBallView.newBuilder(activity).createView();
    }
  }

  @Override
  public void setListener(AssistBall.OnAssistBallEventListener listener) {
    this.listener = listener;
  }

  @Override
  public void onSizeChanged(int w, int h) {
    scrollerView.onScreenSizeChanged(w, h);
  }

  @Override
  public void onDetach() {
    // Reports a hide that the activity did not cause, so any tracked total is reset before the
    // view is taken down.
    onHostVisibilityChanged(false, false);
    AssistScrollerView scrollerView = this.scrollerView;
    if (scrollerView != null) {
      scrollerView.setHidden(false);
      if (scrollerView.isAdded()) {
        scrollerView.removeFromWindow();
      }
      lifeCycleManager.unregister();
    }
  }

  @Override
  public void attach() {
    AssistScrollerView scrollerView = this.scrollerView;
    // Returns early when the view is already in the window, so a repeated attach keeps the
    // existing setup.
    if (scrollerView.isAdded()) {
      return;
    }

    scrollerView.addToWindow();
    lifeCycleManager.register(this);
    scrollerView.setOnEventListener(this);
    scrollerView.resetPosition();
  }

  public int getActivityHash() {
    return activityHash;
  }

  public void hide() {
    if (scrollerView != null) {
      // Hides through visibility only and leaves the view in the window, so isShowing still
      // returns true afterwards.
      scrollerView.setVisibility(View.GONE);
      scrollerView.setHidden(true);
    }
  }

  public boolean isShowing() {
    return scrollerView.isAdded();
  }

  public void bindRedDot() {
    RedDotProvider.getInstance().loadRedDot(scrollerView);
  }

  public void show() {
    if (scrollerView != null) {
      scrollerView.setVisibility(View.VISIBLE);
      scrollerView.resetPosition();
      scrollerView.refreshView();
    }
  }

  public void enableTracking() {
    isTracking = true;
  }

  // AssistScrollerView.OnEventListener
  @Override
  public void onScrollStopped() {
    // Takes the view off the window but keeps the lifecycle callbacks registered; only onDetach
    // unregisters them.
    scrollerView.removeFromWindow();
  }

  @Override
  public void onBallClick() {
    // Without a listener, a click neither starts timing nor is passed on.
    if (listener != null) {
      onHostVisibilityChanged(true, false);
      listener.onClick();
    }
  }

  // AssistLifeCycleManger.OnLifeCycleCallbacks
  @Override
  public void onHostDestroyed(Activity activity) {
    onDetach();
  }

  @Override
  public void onHostVisibilityChanged(boolean isShown, boolean byActivity) {
    if (isShown) {
      startTime = System.currentTimeMillis();
      EventId.EventAttribute.showStartTime = startTime;
    } else {
      // A hide does nothing until enableTracking has been called.
      if (!isTracking) {
        return;
      }

      // 需要重置计时
      long endTime = System.currentTimeMillis();
      // Example: startTime 1000, and the activity stops at 4000 with pendingResume set. Then 3000
      // is added to totalTime and timing restarts at 4000. Any other hide clears the duration and
      // stops tracking.
      if (byActivity && pendingResume) {
        totalTime += (endTime - startTime);
        EventId.EventAttribute.showDuration = totalTime;
        startTime = System.currentTimeMillis();
        EventId.EventAttribute.showStartTime = startTime;
        pendingResume = false;
      } else {
        totalTime = 0;
        EventId.EventAttribute.showDuration = 0;
        isTracking = false;
      }
    }
  }
}
