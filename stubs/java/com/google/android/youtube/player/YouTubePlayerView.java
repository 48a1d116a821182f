// Stand-in for the YouTube player API (no registry serves it): a player view that draws nothing. initialize
// answers success at once with a player that records the video it is told to load and its fullscreen state.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
	private String videoId;
	private boolean fullscreen;

	public YouTubePlayerView(Context context) {
		super(context);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		listener.onInitializationSuccess(this, new YouTubePlayer() {
			@Override
			public void loadVideo(String id) {
				videoId = id;
			}

			@Override
			public void setFullscreen(boolean on) {
				fullscreen = on;
			}
		}, false); // no saved player state is kept, so nothing is restored
	}

	public String getVideoId() {
		return videoId;
	}

}
