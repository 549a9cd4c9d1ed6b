/*
 * Offers to save the image under a long press in a web view. A confirm dialog starts
 * BrowserHelper.ImageSaveTask with the image source from the hit test. It must be attached to a
 * WebView and needs BrowserHelper.context set for the dialog.
 */
package app.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

public final class ImageLongClickListener implements View.OnLongClickListener {
    @Override
    @SuppressLint("ResourceType")
    public boolean onLongClick(View view) {
        WebView webView = (WebView) view;
        final WebView.HitTestResult result = webView.getHitTestResult();
        if(result != null && result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
            new AlertDialog
                    .Builder(BrowserHelper.context, AlertDialog.THEME_HOLO_DARK)
                    .setMessage("保存到手机")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // For an image hit, the extra is its source, either a URL or a data
                            // URI, and ImageSaveTask tells them apart by prefix.
                            String imgURL = result.getExtra();
                            new BrowserHelper.ImageSaveTask().execute(new String[]{imgURL});
                        }
                    })
                    .create().show();
        }
        // Returning false leaves the long press unconsumed, so the web view's own handling still
        // runs.
        return false;
    }
}
