/*
 * Full-screen player for the stream named by the data_source extra. Playback needs both a resumed
 * activity and an available SurfaceTexture. So start runs on both events and builds the LivePlayer
 * only when neither is missing, then registers the activity as the MediaEventHandler's listener
 * for that source. onVideoConfig starts decoding and feeds config buffers, and onVideoFrame passes
 * each frame on. Pausing or losing the surface stops the player, releases the Surface and
 * unregisters the listener.
 */
package com.rentevio.smartclass.media;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.common.widget.AspectRatioFrameLayout;
import com.rentevio.common.widget.GestureTextureView;
import com.rentevio.smartclass.BaseActivity;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.core.R;

import java.util.List;

public class MediaPlayerActivity extends BaseActivity implements
		TextureView.SurfaceTextureListener, OnMediaPlayerListener {

	static final String ARG_DATA_SOURCE = "data_source";
	/**
	 * Static and read in onCreate, so a change affects only activities created afterwards.
	 */
	public static boolean ZOOM_ENABLED = true;
	private static final String TAG = "MediaPlayerActivity";
	private String source;

	private TextureView textureView;
	private AspectRatioFrameLayout aspectLayout;
	private LivePlayer livePlayer;
	private SurfaceTexture surfaceTexture;
	private Surface surface;
	private View muteButton;

	private IMediaInfo mediaInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		hideNavigation();
		setContentView(R.layout.core__activity_media_player);

		aspectLayout = findViewById(R.id.aspectLayout);
		textureView = findViewById(R.id.textureView);
		textureView.setSurfaceTextureListener(this);
		if (textureView instanceof GestureTextureView) {
			((GestureTextureView) textureView).setScaleEnabled(ZOOM_ENABLED);
		}
		muteButton = findViewById(R.id.mute);
		// Activated means sound on: clicking an activated button mutes the source, otherwise it
		// sets full volume.
		muteButton.setOnClickListener(v -> {
			if (v.isActivated()) {
				setMediaVolume(0);
				v.setActivated(false);
			} else {
				setMediaVolume(1);
				v.setActivated(true);
			}
		});

		Intent intent = getIntent();
		source = intent.getStringExtra(ARG_DATA_SOURCE);
		// Without a source there is nothing to subscribe to, so the activity closes.
		if (source == null) {
			Log.e(TAG, "source不能为null");
			finish();
			return;
		}
	}

	private void showMediaDescription(String text) {
		if (!TextUtils.isEmpty(text)) {
			String desc = text + getString(R.string.core__toast_media_source_desc);
			SpannableStringBuilder ssb = new SpannableStringBuilder(desc);
			ForegroundColorSpan span = new ForegroundColorSpan(0xFF00FF00);
			// Only the media name, the first text.length() characters, turns green; the appended
			// string keeps the default color.
			ssb.setSpan(span, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			TextView textView = findViewById(R.id.description);
			textView.setVisibility(View.VISIBLE);
			textView.setText(ssb);
		} else {
			findViewById(R.id.description).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaching the listener keeps surface callbacks from reaching the destroyed activity.
		this.textureView.setSurfaceTextureListener(null);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		this.surfaceTexture = surface;
		start();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		stopPlayback();
		this.surfaceTexture = null;
		// Returning true tells TextureView that nothing renders into this SurfaceTexture after
		// this call; the player was stopped above.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	@Override
	public void onResume() {
		super.onResume();
		start();
		// Besides starting playback, each resume makes this activity the handler's default player.
		IRemoteControl controller = Config.getRemoteControl();
		if (controller != null) {
			MediaEventHandler mediaEventHandler = controller.findEventHandler(MediaEventHandler.class);
			if (mediaEventHandler != null) {
				mediaEventHandler.setDefaultPlayer(this);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		stopPlayback();
	}

	@Override
	public void onBackPressed() {
		// 不可以随意关闭
	}

	private void setMediaVolume(float volume) {
		IRemoteControl controller = Config.getRemoteControl();
		if (controller != null) {
			MediaEventHandler mediaEventHandler = controller.findEventHandler(MediaEventHandler.class);
			if (mediaEventHandler != null) {
				mediaEventHandler.setMediaVolume(source, volume);
			}
		}
	}

	private void start() {
		// Locked because both callbacks lead here; an existing player or a missing texture makes
		// the call do nothing.
		synchronized (this) {
			if (livePlayer != null) {
			} else if (surfaceTexture == null) {
			} else {
				surface = new Surface(surfaceTexture);
				livePlayer = new LivePlayer(surface, new LivePlayer.EventListener() {
					@Override
					public void onCodecError() {
						Toast.makeText(MediaPlayerActivity.this, R.string.core__toast_media_decode_error, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onVideoSizeChanged(final int width, final int height) {
						handleTaskInForeground(new Runnable() {
							@Override
							public void run() {
								// Server media gets ratio 0; otherwise 1280x720 gives about 1.778.
								boolean fromServer = mediaInfo != null && mediaInfo.isFromServer();
								float ratio = fromServer ? 0.0f : (float) width / (float) height;
								aspectLayout.setAspectRatio(ratio);
							}
						});
					}
				});
				IRemoteControl controller = Config.getRemoteControl();
				if (controller != null) {
					MediaEventHandler mediaEventHandler = controller.findEventHandler(MediaEventHandler.class);
					if (mediaEventHandler != null) {
						mediaInfo = mediaEventHandler.getMediaInfo(source);
						mediaEventHandler.setOnMediaPlayerListener(source, this);
					}
				}
			}
		}
	}

	private void stopPlayback() {
		synchronized (this) {
			// isPlaying is false when decoding never started, so only a running player is stopped;
			// the Surface is released after its decode thread was joined.
			if (livePlayer != null) {
				if (livePlayer.isPlaying()) {
					livePlayer.stopPlayback();
				}
				livePlayer = null;
				surface.release();
				surface = null;
				IRemoteControl controller = Config.getRemoteControl();
				if (controller != null) {
					MediaEventHandler mediaEventHandler = controller.findEventHandler(MediaEventHandler.class);
					if (mediaEventHandler != null) {
						mediaEventHandler.setOnMediaPlayerListener(source, null);
					}
				}
			}
		}
	}

	@Override
	public void onVideoConfig(String mime, int width, int height, int frameRate, List<byte[]> configList) {
		if (livePlayer != null) {
			showMediaDescription(mediaInfo != null ? mediaInfo.getName() : null);
			boolean fromServer = mediaInfo != null && mediaInfo.isFromServer();
			float ratio = fromServer ? 0.0f : (float) width / (float) height;
			aspectLayout.setAspectRatio(ratio);
			// Config buffers are queued right after start, ahead of frames that arrive later
			// through onVideoFrame.
			livePlayer.start(mime, width, height, frameRate);

			for (byte[] buffer : configList) {
				livePlayer.feedBuffer(buffer);
			}
			if (mediaInfo != null && mediaInfo.isSupportAudio()) {
				// Runs on the UI thread; if sound was already on, full volume is set again for the
				// new stream.
				muteButton.post(() -> {
					muteButton.setVisibility(View.VISIBLE);
					if (muteButton.isActivated()) {
						setMediaVolume(1);
					}
				});
			}
		}
	}

	@Override
	public void onVideoFrame(byte[] buffer) {
		// The field is read once, so the check and the call see the same player even if
		// stopPlayback clears it meanwhile.
		LivePlayer livePlayer = this.livePlayer;
		if (livePlayer != null) {
			livePlayer.feedBuffer(buffer);
		}
	}
}
