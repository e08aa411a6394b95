package com.mivaria.operate.extension.fab;

/**
 * What the controller does with one assist ball bound to one activity.
 */
interface IProxy {
    void setListener(AssistBall.OnAssistBallEventListener listener);

    /**
     * Adds the ball to the activity window; a second call does nothing.
     */
    void attach();

    /**
     * Removes the ball from the window and stops following the activity.
     */
    void onDetach();

    void show();

    void hide();

    boolean isShowing();

    void bindRedDot();

    void enableTracking();

    /**
     * Compared with Activity.hashCode() to tell whether the ball belongs to the current activity.
     */
    int getActivityHash();
}
