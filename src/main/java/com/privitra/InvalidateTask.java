/*
 * Reaches the toolbar through the ReconnectCallback it holds and repaints the toolbar's current
 * rectangle, adding the view's scroll to its position as the toolbar's own invalidation does.
 */
package com.privitra;

import android.view.View;

final class InvalidateTask implements Runnable {
    /**
     * Invalidates the area covered by the floating toolbar.
     */
    private ReconnectCallback call;

    InvalidateTask(ReconnectCallback call) {
        this.call = call;
    }

    @Override
    public final void run() {
        View v = this.call.toolbar.view;
        int scrollX = v.getScrollX();
        int scrollY = v.getScrollY();
        v.invalidate(call.toolbar.x + scrollX, call.toolbar.y + scrollY,
                call.toolbar.x + call.toolbar.width + scrollX, call.toolbar.y + call.toolbar.height + scrollY);
    }

}
