/*
 * Decides on each launch whether to show the rating dialog, using counters kept in a
 * SharedPreferences file named after the package plus ".apprater". A test_mode string resource of
 * 1 shows the dialog at once without touching the counters. With 0, a stored dont-show or
 * rate-clicked flag ends the call early. Otherwise it updates the launch count, version code and
 * first-launch date, and shows the dialog once the launch and day thresholds are met and any
 * reminder delay has passed. The same editor goes to AppiraterDialog, so the dialog writes into
 * this preference file.
 */
package com.telvinor.android.externals;

import android.content.SharedPreferences;

import com.telvinor.android.R;
import com.telvinor.android.activity.TakeawayActivity;
import com.telvinor.android.activity.dialog.AppiraterDialog;

public class Appirater {
    private final static String PREF_LAUNCH_COUNT = "launch_count";
    public final static String PREF_DATE_FIRST_LAUNCHED = "date_firstlaunch";
    public final static String PREF_DATE_REMINDER_PRESSED = "date_reminder_pressed";
    public final static String PREF_DONT_SHOW = "dontshow";
    public final static String PREF_RATE_CLICKED = "rateclicked";
    public final static String PREF_APP_VERSION_CODE = "versioncode";

    /**
     * Checks the status of the AppRater and activates the dialog
     * (if needed).
     *
     * @param takeawayActivity Activity that is responsible for the App.
     */
    public static void appLaunched(TakeawayActivity takeawayActivity) {
        // Parsed as an int, so a non-numeric resource value throws NumberFormatException.
        int testMode = Integer.parseInt(takeawayActivity.getString(R.string.test_mode));

        SharedPreferences prefs = takeawayActivity.getSharedPreferences(takeawayActivity.getPackageName() + ".apprater", 0);

        if (testMode == 0 && (prefs.getBoolean(PREF_DONT_SHOW, false) || prefs.getBoolean(PREF_RATE_CLICKED, false))) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        if (testMode == 1) {
            // This branch never commits the editor; nothing in it writes counters.
            takeawayActivity.showTakeawayDialog(new AppiraterDialog(takeawayActivity, editor), null);
        } else {
            // Read the stored counters and dates
            long launchCount = prefs.getLong(PREF_LAUNCH_COUNT, 0);
            long dateFirstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED, 0);
            long dateReminderPressed = prefs.getLong(PREF_DATE_REMINDER_PRESSED, 0);

            // Reset the launch counter when the app's version code has changed
            try {
                int versionCode = takeawayActivity.getPackageManager().getPackageInfo(takeawayActivity.getPackageName(), 0).versionCode;
                if (prefs.getInt(PREF_APP_VERSION_CODE, 0) != versionCode) {
                    // A new version code restarts the count toward launches_until_prompt, so each
                    // upgrade needs that many launches again; the first-launch and reminder dates
                    // are kept.
                    launchCount = 0;
                }
                // If the package lookup throws, this put is skipped and the count read from
                // preferences stands.
                editor.putInt(PREF_APP_VERSION_CODE, versionCode);
            }
            catch(Exception e) {
            }



            // Increment launch counter
            launchCount ++;
            // Stored before the threshold check, e.g. a stored 2 becomes 3 and is saved even if no
            // dialog shows.
            editor.putLong(PREF_LAUNCH_COUNT, launchCount);

            // Get date of first launch
            if (dateFirstLaunch == 0) {
                dateFirstLaunch = System.currentTimeMillis();
                editor.putLong(PREF_DATE_FIRST_LAUNCHED, dateFirstLaunch);
            }

            // Wait at least n days before opening
            if (launchCount >= Integer.parseInt(takeawayActivity.getString(R.string.launches_until_prompt))) {
                // Days are multiplied out to milliseconds in long arithmetic, e.g. 3 days gives
                // 259,200,000 ms after the first launch.
                long millisecondsToWait = Long.parseLong(takeawayActivity.getString(R.string.days_until_prompt)) * 24 * 60 * 60 * 1000;
                if (System.currentTimeMillis() >= dateFirstLaunch + millisecondsToWait) {
                    // A stored value of 0 means no reminder date has been saved yet.
                    if(dateReminderPressed == 0) {
                        takeawayActivity.showTakeawayDialog(new AppiraterDialog(takeawayActivity, editor), null);
                    } else {
                        // Wait at least n days after reminding the user
                        long millisecondsToWaitAfterReminding = Long.parseLong(takeawayActivity.getString(R.string.days_before_reminding)) * 24 * 60 * 60 * 1000;
                        if(System.currentTimeMillis() >= dateReminderPressed + millisecondsToWaitAfterReminding) {
                            takeawayActivity.showTakeawayDialog(new AppiraterDialog(takeawayActivity, editor), null);
                        }
                    }
                }
            }

            // Commits synchronously on every non-test launch, whether or not a dialog was shown.
            editor.commit();
        }
    }
}
