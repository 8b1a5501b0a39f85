package com.privitra;

/**
 * Receives the PC keys row: a named key to press, and the Ctrl and Alt latches.
 * 
 */
public interface StatusListener {
    /**
     * Press and release the named key.
     * 
     * @param keyName
     */
    public void pressKey(String keyName);

    /**
     * Latch Ctrl: it is held around each key sent.
     * 
     * @param latched
     */
    public void setCtrlLatched(boolean latched);

    /**
     * Latch Alt: it is held around each key sent.
     * 
     * @param latched
     */
    public void setAltLatched(boolean latched);
}
