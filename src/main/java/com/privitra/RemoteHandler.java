package com.privitra;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

/**
 * Applies UI updates on the handler's looper. what 0 invalidates, 1 shows a toast, 3 scrolls, 4
 * installs a bitmap and 5 moves the cursor. Other codes are ignored.
 */
final class RemoteHandler extends Handler {

    private AbstractRemoteView cachedView;
    private AbstractRemoteView view;

    RemoteHandler(AbstractRemoteView view) {
        this.view = view;
        this.cachedView = this.view;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        case 0: {
            // invalidate a region
            RectF rect = (RectF) msg.obj;
            this.cachedView.invalidate((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
            break;
        }
        case 1: {
            // toast, optionally finishing the activity
            this.view.activity.showToast((String) msg.obj);
            // arg1 9999 also finishes the activity after the toast.
            if (msg.arg1 == 9999)
                this.view.activity.finish();
            break;
        }
        case 3: {
            this.cachedView.scrollTo(msg.arg1, msg.arg2);
            break;
        }
        case 4: {
            if (this.view.bitmap != null) {
                // Readiness is cleared before recycling, so the flag is never true for a recycled
                // bitmap.
                this.view.bitmapReady = false;
                this.view.bitmap.recycle();
                this.view.bitmap = null;
            }

            // received bitmap
            this.view.bitmap = (Bitmap) msg.obj;
            // The remote size always follows the dimensions of the newest bitmap.
            this.view.remoteWidth = this.view.bitmap.getWidth();
            this.view.remoteHeight = this.view.bitmap.getHeight();
            this.view.bitmapReady = true;
            break;
        }
        case 5: {
            this.view.moveCursorBy(msg.arg1, msg.arg2);
            break;
        }
        default: {
        }
        }
    }

}
