/*
 * Handles taps on five on-screen key icons and reports them to a StatusListener. The Ctrl and Alt
 * icons are latching toggles: each tap flips the state, swaps between the normal and pressed
 * drawables and passes the new state on. Esc, Tab and Delete each send a named key press.
 * setKeyListener must be called before any tap, because onClick uses the listener without a null
 * check.
 */
package com.privitra;

import android.view.View;
import android.widget.ImageView;

import com.privitra.serversmanager.R;

/**
 * ModifierKeyListener - modifier key handler
 * 
 */
public final class ModifierKeyListener implements View.OnClickListener {
	private boolean altOn;
	private boolean ctrlOn;
	private ImageView altButton;
	private ImageView ctrlButton;
	private ImageView escButton;
	private ImageView tabButton;
	private ImageView deleteButton;
	private int altIcon;
	private int ctrlIcon;
	private int altedIcon;
	private int ctrledIcon;
	private StatusListener keyListener;	
	
	public void setKeyListener(StatusListener keyListener) {
		this.keyListener = keyListener;
	}
	
	/**
	 * constructor
	 * @param ctrlButton - first toggle button
	 * @param altButton - second toggle button
	 * @param escButton - esc icon
	 * @param tabButton - tab icon
	 * @param deleteButton - delete icon
	 */
	public ModifierKeyListener(View ctrlButton,View altButton, View escButton, View tabButton, View deleteButton) {
		// Each view must be an ImageView or the cast throws; the listener registers itself on all
		// five.
		this.ctrlButton = (ImageView) ctrlButton;
		this.altButton = (ImageView) altButton;
		this.altIcon = R.drawable.alt;
		this.altedIcon = R.drawable.alted;
		this.ctrlIcon = R.drawable.ctrl;
		this.ctrledIcon = R.drawable.ctrled;
		this.escButton = (ImageView) escButton;
		this.tabButton = (ImageView) tabButton;
		this.deleteButton = (ImageView) deleteButton;
		this.ctrlButton.setOnClickListener(this);
		this.altButton.setOnClickListener(this);
		this.escButton.setOnClickListener(this);
		this.tabButton.setOnClickListener(this);
		this.deleteButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		int resId;
		if (view == ctrlButton) {
			ctrlOn = !ctrlOn;
			resId = ctrlOn?ctrledIcon:ctrlIcon;
			ctrlButton.setImageResource(resId);
			keyListener.setCtrlLatched(ctrlOn);
		} else if (view == altButton) {
			altOn = !altOn;
			resId = altOn?altedIcon:altIcon;
			altButton.setImageResource(resId);
			keyListener.setAltLatched(altOn);
		} else {
			String shortKey = null;
			if (view == escButton) {
				shortKey = "ESCAPE";
			} else if (view == tabButton) {
				shortKey = "TAB";
			} else if (view == deleteButton) {
				shortKey = "DELETE";
			}
			// A view other than the three key icons leaves shortKey null and sends nothing.
			if (shortKey != null) {
				keyListener.pressKey(shortKey);
			}
		}
	}

}
