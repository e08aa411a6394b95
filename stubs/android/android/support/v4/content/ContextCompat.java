// Stand-in for android.support.v4.content.ContextCompat: the framework Context answers.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    /**
     * This needs API 23, unlike the support call.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
