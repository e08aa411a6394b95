/*
 * Adds file picking to the base chrome client for pages shown in an HtmlFragment. A page's file
 * input starts an activity through the fragment, and the fragment must forward its
 * onActivityResult here so the stored callback receives the chosen URI or null. onShowFileChooser
 * serves the Uri[] callback under request code 100, and the openFileChooser methods serve the
 * single-Uri callback under code 2.
 */
package com.mivaria.operate.support.component.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlFragment;

import java.io.Serializable;

public class FileChooseWebChromeClient extends AlWebView.BaseWebChromeClient {
    /**
     * Each callback is held only until onActivityResult delivers to it, then cleared so it is
     * answered once.
     */
    private ValueCallback<Uri[]>   uploadMessageArray;// 回调用 Uri[]
    private ValueCallback<Uri>     uploadMessage;// 回调用 Uri
    private final HtmlFragment    htmlFragment;
    private static final int      REQUEST_SELECT_FILE   = 100;
    private static final int      FILE_CHOOSER_RESULT_CODE = 2;

    public FileChooseWebChromeClient(HtmlFragment ownHtmlFragment, AlWebView alWebView) {
        super(alWebView);
        this.htmlFragment = ownHtmlFragment;
    }

    private boolean tryMiuiFileChooser(Intent intent) {
        try {
            intent.setPackage("com.android.fileexplorer");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            htmlFragment.startActivityForResult(intent, REQUEST_SELECT_FILE);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    //回调文件选择结果
    public void onActivityResult(int requestCode,int resultCode,Intent intent) {
        // Other request codes are ignored. parseResult gives null on a cancel, so the page's input
        // receives no file.
        if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessageArray != null) {
                uploadMessageArray.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadMessageArray = null;
            }
        } else if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (uploadMessage != null) {
                // A cancelled or empty result still answers the callback, with null.
                uploadMessage.onReceiveValue(intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData());
                uploadMessage = null;
            }
        }
    }

    @Override
    public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // A callback still waiting from an earlier chooser is answered with null before the new
        // one is stored.
        if (uploadMessageArray != null) {
            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;
        }

        uploadMessageArray = filePathCallback;
        String[] types = fileChooserParams.getAcceptTypes();

        try {
            Intent intent = fileChooserParams.createIntent();
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types.length == 1 && types[0].equals("image/*")? (Serializable) types : "video/*");
            if (types.length != 1 || !types[0].equals("image/*")) {
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("video/*");
            }

            htmlFragment.startActivityForResult(intent, REQUEST_SELECT_FILE);
            return true;
        } catch (ActivityNotFoundException e) {
            // The stored callback is cleared without being answered before false is returned.
            uploadMessageArray = null;
            ActivityExt.toast(Res.string("thee_webview_show_file_chooser_failed"));
            return false;
        }
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        // acceptType and capture are ignored, and only images are offered.
        uploadMessage = uploadFile;
        Intent mIntent = new Intent(Intent.ACTION_GET_CONTENT);
        mIntent.addCategory(Intent.CATEGORY_OPENABLE);
        mIntent.setType("image/*");
        htmlFragment.startActivityForResult(Intent.createChooser(mIntent, "File Browser"), FILE_CHOOSER_RESULT_CODE);
    }

    public void openFileChooser(ValueCallback<Uri> uploadFile) {
        // Same flow as the three-argument overload, with a different chooser title.
        uploadMessage = uploadFile;
        Intent mIntent = new Intent(Intent.ACTION_GET_CONTENT);
        mIntent.addCategory(Intent.CATEGORY_OPENABLE);
        mIntent.setType("image/*");
        htmlFragment.startActivityForResult(Intent.createChooser(mIntent, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
    }
}
