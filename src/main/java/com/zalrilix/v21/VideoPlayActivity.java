/*
 * Plays one video full-screen in landscape from the video_url extra, showing a spinner while
 * loading or buffering and a replay panel when playback ends. onCreate sets up the window and
 * views and parses the URL; onStart loads and starts it. One PlayerListener gets the player's
 * events and, through a buffering listener it adds once prepared, switches between progressView
 * and replayView.
 */
package com.zalrilix.v21;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.zalrilix.R;
import com.zalrilix.activity.BaseActivity;

public class VideoPlayActivity extends BaseActivity {
	private String videoUrl;
	private String title;
	private Uri mUri;
	private VideoView videoView;
	private LinearLayout progressView, replayView;
	private int savedPosition = -1;
	private MediaController mediaController;
	private TextView loadingText;

	/**
	 * Expects progressView's first child to be the spinner ImageView and its second the loading
	 * TextView, or the casts fail.
	 */
	private void initViews() {
		PlayerListener listener = new PlayerListener();
		videoView = (VideoView) findViewById(R.id.video_id);
		progressView = (LinearLayout) findViewById(R.id.progress_view_id);
		ImageView spinner = (ImageView) progressView.getChildAt(0);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		spinner.startAnimation(anim);
		loadingText = (TextView) progressView.getChildAt(1);
		progressView.setVisibility(View.VISIBLE);
		replayView = (LinearLayout) findViewById(R.id.replay_id);
		replayView.setVisibility(View.GONE);
		videoView.setOnCompletionListener(listener);
		videoView.setOnPreparedListener(listener);
		videoView.setOnInfoListener(listener);
		videoView.setOnErrorListener(listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, so the window is configured
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.v21_video_layout);
		initViews();
		Intent intent = getIntent();
		videoUrl = intent.getStringExtra("video_url");
		title = intent.getStringExtra("title");
		// Only parses the address; nothing loads until onStart calls setVideoURI.
		mUri = Uri.parse(videoUrl);

		mediaController = new MediaController(this);
		videoView.setMediaController(mediaController);
	}

	class PlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
			MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning false reports the error as not handled here, so the VideoView's own error
			// handling still runs after the toast.
			Toast.makeText(VideoPlayActivity.this, "对不起，播放失败，请重试！", Toast.LENGTH_SHORT).show();
			return false;
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			replayView.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.GONE);
		}

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			// Buffering start shows the spinner; buffering end hides it only while the player is
			// running, so a paused player keeps it shown.
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
				progressView.setVisibility(View.VISIBLE);
				replayView.setVisibility(View.GONE);
			} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
				if (mp.isPlaying()) {
					progressView.setVisibility(View.GONE);
				}
			}

			if (mp.isPlaying()) {
				replayView.setVisibility(View.GONE);
			}
			return true;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			// On each buffering update the spinner follows the play state, but it is not brought
			// back while the replay panel is up, so a finished video keeps only the replay panel.
			mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					if (mp.isPlaying()) {
						progressView.setVisibility(View.GONE);
					} else {
						if (replayView.getVisibility() != View.VISIBLE) {
							progressView.setVisibility(View.VISIBLE);
						}

					}
				}
			});
		}
	}

	/**
	 * Its public (View) signature is the form an XML onClick attribute calls.
	 */
	public void onReplayBtnClick(View v) {
		replayView.setVisibility(View.GONE);
		videoView.seekTo(0);
		videoView.start();
	}

	@Override
	public void onStart() {
		// Runs on every start, not only the first, so returning to the activity reloads mUri and
		// starts it again.
		videoView.setVideoURI(mUri);
		videoView.requestFocus();
		videoView.start();
		super.onStart();
	}
}
