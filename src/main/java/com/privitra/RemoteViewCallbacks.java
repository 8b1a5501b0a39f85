package com.privitra;

/**
 * Pointer, keyboard, scroll, offset and lifecycle operations offered by a remote view.
 */
public interface RemoteViewCallbacks {
    public void moveCursor(int x, int y);
    public void pressLeftButton(int x, int y);
    public void releaseLeftButton(int x, int y);
    public void onResume();
    public void onPause();
    public void showKeyboard();
    public void hideKeyboard();
    public void dragTo(int x, int y);
    public void setOffset(float offsetX, float offsetY);
    public void invalidate();
}
