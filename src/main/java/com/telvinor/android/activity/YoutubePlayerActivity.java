/*
 * Screen that plays the current country's video in the current language, in full screen. onCreate
 * reports a screen view to the tag manager and starts player initialization. The SDK then calls
 * back onInitializationSuccess, which picks and loads a video, or onInitializationFailure. A
 * recoverable failure shows a dialog, and when that dialog returns, onActivityResult starts
 * initialization again.
 */
package com.telvinor.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.telvinor.android.GTMService;
import com.telvinor.android.R;
import com.telvinor.android.data.Dataset;

import java.util.Hashtable;

public class YoutubePlayerActivity
  extends YouTubeBaseActivity
  implements YouTubePlayer.OnInitializedListener
{
  /**
   * Request code that ties the recovery dialog's result back to onActivityResult.
   */
  private static final int RECOVERY_DIALOG_REQUEST = 1;
  private Dataset dataset;
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.youtube_player);
    
    // The application object is cast to Dataset, which holds the user, country and language used
    // below.
    dataset = ((Dataset)getApplication());
    
    // uid is sent only when the user exists, has an id and is logged in, otherwise null. The
    // country code falls back to the defaultCountryCode string when there is no current country.
    GTMService.getInstance(this).pushEvent("screenVisible", DataLayer.mapOf(new Object[] { "uid",
      (dataset.getUserInfo() != null) && (dataset.getUserInfo().getId() != null) && dataset.getUserInfo().isLoggedIn() ? dataset.getUserInfo().getId() : null,
      "screenName", "Youtube Player", "countrycode",
      (dataset.getCurrentCountry() == null) ? getString(R.string.defaultCountryCode) : dataset.getCurrentCountry().getCountryCode() }));
    
    getYouTubePlayerProvider().initialize(getString(R.string.google_api_key), this);
  }
  
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Initialization is retried after the recovery dialog whatever resultCode it returned; other
    // request codes are ignored.
    if (requestCode == RECOVERY_DIALOG_REQUEST) {
      getYouTubePlayerProvider().initialize(getString(R.string.google_api_key), this);
    }
  }
  
  public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored)
  {
    // A player restored from saved state is left as it is, so the video is not reloaded.
    if (!wasRestored)
    {
      if ((dataset.getCurrentCountry() != null) && (dataset.getCurrentCountry().getMovies() != null))
      {
        String videoID = "";
        Hashtable<String, String> movies = dataset.getCurrentCountry().getMovies();
        // The current language's entry is tried first, then "en". For example, with movies {en: a,
        // nl: b} and language "de", videoID becomes a; with no match it stays empty.
        if (movies.containsKey(dataset.getCurrentLanguage().getLanguageCode())) {
          videoID = movies.get(dataset.getCurrentLanguage().getLanguageCode());
        } else if (movies.containsKey("en")) {
          videoID = movies.get("en");
        }
        // An empty id means no video was found, so nothing is loaded and the player stays idle.
        if (videoID.length() > 0)
        {
          player.loadVideo(videoID);
          player.setFullscreen(true);
        }
      }
    }
  }
  
  public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason)
  {
    // A recoverable error shows the SDK's own dialog, and its result comes back to
    // onActivityResult with this request code.
    if (errorReason.isUserRecoverableError())
    {
      errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
    }
    else
    {
      String errorMessage = String.format("Error: %s", errorReason.toString());
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this, errorMessage, 1).show();
    }
  }
  
  protected YouTubePlayer.Provider getYouTubePlayerProvider()
  {
    // The player view in the youtube_player layout serves as the provider, so setContentView must
    // run before this is called.
    return (YouTubePlayerView)findViewById(R.id.youtube_view);
  }
}
