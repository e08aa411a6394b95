/*
 * Requests storage read and write permissions as soon as it is created, closes itself when the
 * answer arrives, and reports the outcome through resultListener. The listener must be set before
 * the fragment is created. Being static, it is shared by every instance and replaced on each set.
 */
package com.mivaria.operate.account;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsFragment;

public class PermissionFragment extends AbsFragment {

    /**
     * Checked in onRequestPermissionsResult so answers to other requests are ignored.
     */
    public final int requestCode = 101;

    public static AlListener<Void> resultListener;

    public static void setResultListener(AlListener<Void> resultListener) {
        PermissionFragment.resultListener = resultListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] params =
                new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
        requestPermissions(params, requestCode);
    }

    @Override
    public void initViews() {
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == this.requestCode) {
            // The fragment finishes before the listener runs.
            finishFragment();
            // Both permissions must be granted. An empty result array, as when the request is
            // interrupted, counts as denial and reports code 1 with the storage permission
            // message.
            if (grantResults.length > 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                resultListener.onFinished(AlResult.OK);
            } else {
                resultListener.onFinished(
                        new AlResult<>(
                                1,
                                false,
                                Res.getString(Res.string("thee_ope_account_storage_permission"))));
            }
        }
    }
}
