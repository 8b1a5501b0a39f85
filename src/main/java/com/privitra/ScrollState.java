package com.privitra;

/**
 * Holds a rectangle with mode and cause values, tied to its view.
 */
final class ScrollState {

    int mode;
    int left;
    int top;
    int right;
    int bottom;
    private RdpView view;
    int cause;

    ScrollState(RdpView view, int cause) {
        this.view = view;
        this.cause = cause;
    }

}
