package com.privitra;

/**
 * One queued input event for EventDispatchThread: the mode picks the send, left/top/right/bottom
 * and pageSize carry its values.
 */
final class ScrollState {

    int mode;
    int left;
    int top;
    int right;
    int bottom;
    int pageSize;
    private RdpView view;
    int cause;

    ScrollState(RdpView view, int cause) {
        this.view = view;
        this.mode = cause;
    }

}
