/*
 * Re-applies layout state on each global layout pass of the content view. When adjustHeight is
 * set, it sizes the shared content view to the visible window frame plus the status bar height.
 * When systemUiFlags is non-zero, it restores those flags if they have changed. The height work
 * reads StatusBarUtil's static contentView, contentParams and lastHeight, which GameActivity sets
 * before layout runs.
 */
package app.web;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewTreeObserver;

public final class FullscreenLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final Activity activity;
    public final boolean adjustHeight;
    public final int systemUiFlags;

    @Override
    public void onGlobalLayout() {
        if (adjustHeight) {
            final int statusBarHeight = StatusBarUtil.statusBarHeight(activity, true);
            final Rect r = new Rect();
            // 获取当前界面可视部分
            StatusBarUtil.contentView.getWindowVisibleDisplayFrame(r);
            // For example, a visible frame from top 60 to bottom 1900 with a status bar of 60
            // gives 1900. Recording lastHeight keeps an unchanged height from requesting another
            // layout, which would fire this listener again.
            final int h = r.bottom - r.top + statusBarHeight;
            if (h != StatusBarUtil.lastHeight) {
                // 重设contentView的高度
                StatusBarUtil.contentParams.height = h;
                StatusBarUtil.contentView.requestLayout();
                // 记录这次高度
                StatusBarUtil.lastHeight = h;
            }
        }
        // Zero means there are no flags to enforce. Otherwise the whole flag set is written back
        // whenever the decor view's flags differ.
        if (systemUiFlags != 0) {
            int uiFlags = activity.getWindow().getDecorView().getSystemUiVisibility();
            if (systemUiFlags != uiFlags) {
                activity.getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
            }
        }
    }

    public FullscreenLayoutListener(final Activity activity, boolean adjustHeight, int systemUiFlags) {
        this.activity = activity;
        this.adjustHeight = adjustHeight;
        this.systemUiFlags = systemUiFlags;
    }
}
