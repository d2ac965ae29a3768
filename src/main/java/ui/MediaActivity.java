/*
 * Plays the video whose URI arrives as the intent data, with standard playback controls and the
 * screen kept on. onSaveInstanceState stores the position and playing state, and onCreate reads
 * them back after a recreation, seeking and resuming only if playback was running; a first start
 * plays at once.
 */
package ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import eu.incomedia.dortetor.R;

import ui.utils.UiUtils;

public class MediaActivity extends AppCompatActivity {
	/**
	 * Stays null when the intent carries no data, which onSaveInstanceState checks before saving.
	 */
	private VideoView videoView = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// configure the transitions
		UiUtils.setupWindowTransitions(getWindow());

		// parse the intent
		final Intent intent = getIntent();
		
		// setup the player
		setContentView(R.layout.activity_media);
		
		if (intent.getData() != null) {
			videoView = (VideoView)findViewById(R.id.media_player);
			videoView.setVideoURI(getIntent().getData());
			videoView.setKeepScreenOn(true);
			videoView.setMediaController(new MediaController(this));

			// restore the activity state
			if (savedInstanceState != null) {
				if (savedInstanceState.containsKey("currentPosition")) {
					videoView.seekTo(savedInstanceState.getInt("currentPosition"));
				}
				// A recreated player stays paused at the restored position unless it was playing
				// when saved.
				if (savedInstanceState.containsKey("isPlaying") && savedInstanceState.getBoolean("isPlaying")) {
					videoView.start();
				}
			} else {
				videoView.start();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// save the player status
		if (videoView != null) {
			outState.putInt("currentPosition", videoView.getCurrentPosition());
			outState.putBoolean("isPlaying", videoView.isPlaying());
		}
	}
}
