package com.mivaria.operate.extension.fab;

import android.app.Activity;

/**
 * The assist ball's building blocks: what the ball is built on and who hears its taps.
 */
public final class AssistBall {

    private AssistBall() {
    }

    /**
     * Carries only the activity whose window the ball goes on.
     */
    public static class Builder {
        /**
         * The activity whose window carries the ball.
         */
        public final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }
    }

    /**
     * Implemented by FabController; a tap that did not become a drag arrives here.
     */
    public interface OnAssistBallEventListener {
        void onClick();
    }
}
