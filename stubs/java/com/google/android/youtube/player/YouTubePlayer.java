// Stand-in for the YouTube player API (no registry serves it): a player; the stand-in's player (YouTubePlayerView) records what it is told to play.
package com.google.android.youtube.player;

public interface YouTubePlayer {
	void loadVideo(String videoId);

	void setFullscreen(boolean fullscreen);

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
	}
}
