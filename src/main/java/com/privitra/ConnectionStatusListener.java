/*
 * Stateless callback contract: implementers get one call per event, and toggleKeyboard also gets a
 * suppress flag.
 */
package com.privitra;

/**
 * What the remote view and its connection tell the hosting activity: the connect finished, and the
 * soft keyboard is to be shown, hidden or toggled.
 */
public interface ConnectionStatusListener {
    public void dismissProgress();

    public void showKeyboard();

    public void hideKeyboard();

    public void toggleKeyboard(boolean suppress);
}
