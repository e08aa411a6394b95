package com.mivaria.operate.api;

import android.app.Activity;

/**
 * Contract between the host and the game-tool implementation (builtin or plug-in): one call,
 * dispatched by method name.
 */
public interface IOperate {

    /**
     * The result type depends on the method named in args.
     */
    Object invoke(Args args);

    /**
     * Called by the implementation with a status ({@code Integer}) or a JS callback
     * ({@code JSONObject {methodName, args[]}}).
     */
    interface Callback {
        void onResult(Object result);
    }

    /**
     * The arguments of one {@link #invoke(Args)}: the method name, plus an activity and a callback.
     */
    class Args {
        private final String method;
        private Activity activity;
        /**
         * activity and callback stay null unless set on the builder.
         */
        private Callback callback;

        public Args(String method) {
            this.method = method;
        }

        public Args activity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Args callback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public String method() {
            return method;
        }

        public Activity activity() {
            return activity;
        }

        public Callback callback() {
            return callback;
        }

        @Override
        public String toString() {
            return "Args{method='" + method + "', activity=" + activity + ", callback=" + callback + "}";
        }
    }
}
