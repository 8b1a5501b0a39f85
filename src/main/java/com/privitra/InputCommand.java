/*
 * Plain package-private holder: the constructor sets only view and mode, and every other field
 * stays zero until assigned.
 */
package com.privitra;

/**
 * One queued input event for EventDispatchThread: the mode picks the send, messageType, flags,
 * param1, param2 and codePoint carry its values.
 */
final class InputCommand {

    int mode;
    int messageType;
    int flags;
    int param1;
    int param2;
    int codePoint;
    private RdpView view;
    int cause;

    InputCommand(RdpView view, int mode) {
        this.view = view;
        this.mode = mode;
    }

}
