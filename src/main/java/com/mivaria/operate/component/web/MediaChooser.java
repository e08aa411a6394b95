package com.mivaria.operate.component.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.component.MediatorFragment;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

/**
 * A fragment with no view that lets the player pick images from the gallery (several when
 * allowed) and hands the chosen media, as MediaHandler's JSON, to {@link #onChosenListener};
 * its host activity then closes. A cancelled pick delivers nothing.
 */
public class MediaChooser extends MediatorFragment {
    public static final String KEY_MAX_NUM_CHOSEN = "MediaChooser.KEY_MAX_NUM_CHOSEN";
    /**
     * Only results carrying this code are handled.
     */
    public static final int REQUEST_CODE = 0x4d43;

    public interface OnChosenListener {
        void onChosen(String json);
    }

    public static OnChosenListener onChosenListener;

    public int maxNum = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Missing arguments or a missing key mean a single pick.
        maxNum = args == null ? 1 : args.getInt(KEY_MAX_NUM_CHOSEN, 1);
        // After recreation the chooser is already open, and launching it again would open a second
        // one.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxNum > 1);
            startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // The host is finished before the result is checked, so it also closes on a cancelled
        // pick.
        finishSelf();
        if (resultCode != Activity.RESULT_OK || data == null) {
            AlLog.v("[MediaChooser] nothing chosen: %s", resultCode);
            return;
        }
        // The listener and max are captured now, because the static listener may change while the
        // background work runs.
        final OnChosenListener listener = onChosenListener;
        final int max = maxNum;
        final Handler main = new Handler(Looper.getMainLooper());
        // The media is processed off the main thread and the JSON is posted back to it. With no
        // listener, the result is dropped.
        AlContext.executor().execute(new Runnable() {
            @Override
            public void run() {
                final String json = MediaHandler.processChosenMedia(data, max);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onChosen(json);
                        }
                    }
                });
            }
        });
    }
}
