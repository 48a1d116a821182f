// Stand-in for the YouTube player API (no registry serves it): the activity base that player views live in. Its players
// draw nothing and hold no service connection, so it adds nothing to Activity.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
