// Stand-in for the YouTube player API (no registry serves it): why a player could not start. The stand-in's
// player always starts, so only the error kind for an unexpected fault exists; it can't be fixed by the user.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
	INTERNAL_ERROR;

	public boolean isUserRecoverableError() {
		return false;
	}

	public Dialog getErrorDialog(Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage(name()).create();
	}
}
