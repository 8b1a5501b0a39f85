/*
 * Click handler for the help dialog's confirm button; onClick returns without acting, so the
 * button only closes the dialog.
 */
package com.privitra;

import android.content.DialogInterface;

final class ActivityClickListener implements
		DialogInterface.OnClickListener {

	private RemoteActivity activity;

	ActivityClickListener(RemoteActivity a) {
		activity = a;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		return;
	}

}
