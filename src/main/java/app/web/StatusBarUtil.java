/*
 * Returns the system status bar height in pixels, or 0, and holds static layout state (a content
 * view, its params and a last height) that other code sets and tests read.
 */
package app.web;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.WindowManager;

public final class StatusBarUtil {
    public static ViewGroup contentView;
    public static ViewGroup.LayoutParams contentParams;
    public static int lastHeight;

    public static int statusBarHeight(Activity activity, boolean noneWhenFullscreen) {
        // Fullscreen counts as having no status bar only when the caller asks for that.
        if (noneWhenFullscreen && (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            return 0;
        }
        // A missing resource gives id 0, so the height then falls back to 0.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
