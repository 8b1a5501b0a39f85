/*
 * Shows the RDP view's toolbar and hides it again after an idle period. show makes the toolbar
 * visible and either starts or resets an IdleTimeoutThread. onTimeout posts this Runnable to the
 * toolbar view, so run hides the toolbar on the UI thread. The remaining methods attach one click
 * listener to all six buttons and show or remove groups of buttons.
 */
package com.privitra;

import android.view.View;
import android.widget.ImageView;

import com.privitra.serversmanager.R;
import com.privitra.util.IdleTimeoutThread;
import com.privitra.util.TimeoutListener;

/**
 * ToolbarController - controller class for RDP view toolbar
 * 
 */
public final class ToolbarController implements TimeoutListener, Runnable {
	private View toolbarView;
	private ImageView zoomInButton;
	private ImageView zoomOutButton;
	private ImageView zoom1xButton;
	private ImageView zoomFitButton;
	private ImageView shortkeysButton;
	private ImageView keyboardButton;
	private IdleTimeoutThread autoHideTimer;

	public ToolbarController(View toolbarView) {
		this.toolbarView = toolbarView;
		zoomInButton = this.toolbarView.findViewById(R.id.zoomIn);
		zoomOutButton = this.toolbarView.findViewById(R.id.zoomOut);
		zoom1xButton = this.toolbarView.findViewById(R.id.zoom1x);
		zoomFitButton = this.toolbarView.findViewById(R.id.zoomFit);
		shortkeysButton = this.toolbarView.findViewById(R.id.shortkeys);
		keyboardButton = this.toolbarView.findViewById(R.id.btnkbd);
	}
	
	/**
	 * show toolbar
	 */
	public void show() {
		// Only INVISIBLE is reversed here, so a toolbar set to GONE stays hidden.
		if (toolbarView.getVisibility() == View.INVISIBLE) {
			toolbarView.setVisibility(View.VISIBLE);
		}
		// One timer thread is created on the first show; later calls reset its countdown instead
		// of starting another.
		if (autoHideTimer == null) {
			autoHideTimer = new IdleTimeoutThread(this);
			autoHideTimer.start();
		} else {
			autoHideTimer.reset();
		}
	}
	
	@Override
	public void onTimeout() {
		toolbarView.post(this);
	}

	@Override
	public void run() {
		toolbarView.setVisibility(View.INVISIBLE);
	}	
	
	/**
	 * set click listener
	 * @param listener - listener 
	 */
	public void setClickListener(View.OnClickListener listener) {
		zoomInButton.setOnClickListener(listener);
		zoomOutButton.setOnClickListener(listener);
		zoom1xButton.setOnClickListener(listener);
		zoomFitButton.setOnClickListener(listener);
		shortkeysButton.setOnClickListener(listener);
		keyboardButton.setOnClickListener(listener);
	}

	/**
	 * cancel hiding toolbar
	 */
	public void cancelHide() {
		// The field keeps the thread after the interrupt, so a later show() calls reset() on it
		// instead of creating a new one.
		if (autoHideTimer != null && autoHideTimer.isAlive()) {
			autoHideTimer.interrupt();
		}
	}
	
	public void setZoomButtonsVisible(boolean visible) {
		// GONE rather than INVISIBLE, so hidden buttons take no room in the toolbar layout.
		int visibility = visible?View.VISIBLE:View.GONE;
		zoomInButton.setVisibility(visibility);
		zoomOutButton.setVisibility(visibility);
		zoom1xButton.setVisibility(visibility);
		zoomFitButton.setVisibility(visibility);
	}
	
	public void setShortkeysVisible(boolean visible) {
		int visibility = visible?View.VISIBLE:View.GONE;
		shortkeysButton.setVisibility(visibility);		
	}
	
	public void setKeyboardVisible(boolean visible) {
		int visibility = visible?View.VISIBLE:View.GONE;
		keyboardButton.setVisibility(visibility);				
	}
}
