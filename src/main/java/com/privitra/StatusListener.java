package com.privitra;

/**
 * Notified of status changes.
 * 
 */
public interface StatusListener {
    /**
     * Show message to user.
     * 
     * @param message
     */
    public void showMessage(String message);

    /**
     * Set the connected state.
     * 
     * @param connected
     */
    public void setConnected(boolean connected);

    /**
     * Set the busy state.
     * 
     * @param busy
     */
    public void setBusy(boolean busy);
}
