package com.privitra;

/**
 * Pointer, keyboard, click sound, zoom and toolbar operations offered by a remote view.
 */
public interface RemoteViewCallbacks {
    public void moveCursor(int x, int y);
    public void pressLeftButton(int x, int y);
    public void releaseLeftButton(int x, int y);
    public void showToolbar();
    public void onZoomChanged();
    public void playClickSound();
    public void hideKeyboard();
    public void onTap(int x, int y);
    public void rightClick(float x, float y);
    public void invalidate();
}
