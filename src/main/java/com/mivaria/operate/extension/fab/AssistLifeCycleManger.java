/*
 * Watches one activity for the floating ball. Layout changes of its content view become size
 * updates, and resume, stop and destroy of that same activity become visibility and destroy
 * callbacks. register stores a single callback and adds an application-wide lifecycle listener.
 * unregister drops both, and destroying the host does this automatically after the callback is
 * told. Events from other activities are ignored.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import com.mivaria.operate.component.notch.NotchScreenCompat;

class AssistLifeCycleManger implements Application.ActivityLifecycleCallbacks, View.OnLayoutChangeListener {
  public final Activity activity;

  public final View contentView;

  public boolean registered;

  public OnLifeCycleCallbacks callbacks;

  public AssistLifeCycleManger(Activity activity) {
    this.activity = activity;

    contentView = activity.findViewById(android.R.id.content);
    // callbacks stays null until register is called, so layout changes before then are ignored by
    // onLayoutChange.
    contentView.addOnLayoutChangeListener(this);
  }

  public void register(OnLifeCycleCallbacks callback) {
    // A second register keeps the first callback.
    if (registered) {
      return;
    }

    callbacks = callback;
    registered = true;

    contentView.addOnLayoutChangeListener(this);
    activity.getApplication().registerActivityLifecycleCallbacks(this);
  }

  public void unregister() {
    if (registered) {
      registered = false;
      callbacks = null;

      contentView.removeOnLayoutChangeListener(this);
      activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

  }

  @Override
  public void onActivityStarted(Activity activity) {

  }

  @Override
  public void onActivityResumed(Activity activity) {
    // Like stop and destroy, only reacts to the host activity.
    if (callbacks != null && activity == this.activity) {
      callbacks.onHostVisibilityChanged(true, true);
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {

  }

  @Override
  public void onActivityStopped(Activity activity) {
    if (callbacks != null && activity == this.activity) {
      callbacks.onHostVisibilityChanged(false, true);
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

  }

  @Override
  public void onActivityDestroyed(Activity destroyedActivity) {
    if (callbacks != null && destroyedActivity == activity) {
      // The callback is told before unregister, because unregister sets callbacks to null.
      callbacks.onHostDestroyed(destroyedActivity);
      unregister();
    }
  }

  @Override
  public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                             int oldTop, int oldRight, int oldBottom) {
    // 监听宿主 contentView 的布局变化
    if (callbacks != null && !activity.isFinishing()) {
      // Without a cutout the content size is reported. With one, the right and bottom coordinates
      // are reported, which include the left and top offsets. Example: content from left 80 to
      // right 2340 reports width 2260 without a cutout and 2340 with one.
      if (NotchScreenCompat.getCutoutWidth() == 0) {
        callbacks.onSizeChanged(right - left, bottom - top);
      } else {
        callbacks.onSizeChanged(right, bottom);
      }
    }
  }

  public interface OnScreenChangedObserver {
    void onSizeChanged(int w, int h);
  }

  /**
   * byActivity is true when this manager reports the change itself from the host's resume or stop.
   */
  public interface OnLifeCycleCallbacks extends OnScreenChangedObserver {
    void onHostVisibilityChanged(boolean isShown, boolean byActivity);

    void onHostDestroyed(Activity activity);
  }
}
