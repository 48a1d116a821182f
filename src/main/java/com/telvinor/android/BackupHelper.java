/*
 * Backs up the "userdata" shared preferences file through Android's backup agent by registering
 * one helper when the agent starts.
 */
package com.telvinor.android;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class BackupHelper extends BackupAgentHelper {

	@Override
	public void onCreate() {
		SharedPreferencesBackupHelper sharedPreferenceBackupHelper = new SharedPreferencesBackupHelper(this, "userdata");
		// Restore sends saved data back to the helper registered under this same resource key.
		addHelper(getString(R.string.scheme), sharedPreferenceBackupHelper);
	}

}
