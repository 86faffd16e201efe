/*
 * Decodes a live video stream onto a Surface on its own thread. start configures the HVDecoder,
 * and feedBuffer queues encoded frames in a synchronized list. The run loop takes them in arrival
 * order, stamps timestamps and renders decoder output. Codec errors and size changes reach the
 * EventListener on the main thread. The quit flag is never cleared, so an instance plays at most
 * once.
 */
package com.rentevio.smartclass.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.rentevio.media.HVDecoder;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LivePlayer implements Runnable {
	private Thread thread;
	private AtomicBoolean quit = new AtomicBoolean(false);
	private List<Packet> packetList = Collections.synchronizedList(new LinkedList<Packet>());
	private HVDecoder decoder;
	private final Surface surface;
	private final EventListener listener;
	private final Handler handler;

	private volatile int frameRate;
	private volatile int videoWidth;
	private volatile int videoHeight;

	public LivePlayer(Surface surface, EventListener listener) {
		this.surface = surface;
		this.listener = listener;
		handler = new Handler(Looper.getMainLooper());
	}

	public boolean isPlaying() {
		return thread != null;
	}

	public void start(String mime, int width, int height, int frameRate) {
		// Returns without effect once stopped or after a codec error, and when a decoder already
		// exists.
		if (quit.get() || decoder != null) return;
		this.frameRate = frameRate;
		this.videoWidth = width;
		this.videoHeight = height;
		MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
		format.setInteger("frame-rate", frameRate);
		// Input buffers get room for 1 MiB, or above 10 fps the larger of that and width*height;
		// for example, 1920x1080 gives 2,073,600.
		format.setInteger("max-input-size", 1024 * 1024);
		if (frameRate > 10) {
			format.setInteger("max-input-size", Math.max(1024 * 1024, width * height));
		}
		try {
			decoder = new HVDecoder(format, surface);
			decoder.start();
		} catch (Exception e) {
			e.printStackTrace();
			// On a failed setup the decoder is cleared and no thread starts, so isPlaying stays
			// false.
			forceStop();
			setCodecError();
		}
		if (decoder != null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Frames fed before start are queued too; their pts is set only when the loop takes them.
	 */
	public void feedBuffer(byte[] buffer) {
		if (quit.get()) return;
		Packet node = new Packet();
		node.buffer = buffer;
		node.offset = 0;
		node.sampleSize = buffer.length;
		node.pts = -1;
		packetList.add(node);
	}

	public void stopPlayback() {
		// Setting quit lets the loop exit, and joining before forceStop keeps the decoder from
		// being stopped while the thread still uses it.
		quit.set(true);
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			thread = null;
		}
		forceStop();
	}

	private synchronized void forceStop() {
		if (decoder != null) {
			try {
				decoder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			decoder = null;
		}
	}

	private void setCodecError() {
		// Only the first error is reported; setting quit also ends the decode loop.
		if (quit.get()) return;
		quit.set(true);
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onCodecError();
				}
			});
		}
	}

	private void notifyVideoSizeChanged(final int width, final int height) {
		Log.i("LivePlayer", "视频大小变化：" + width + "x" + height);
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onVideoSizeChanged(width, height);
				}
			});
		}
	}

	@Override
	public void run() {
		long index = 0;
		final long base = 1000 * 1000;
		long frameRate = this.frameRate;
		while (!quit.get()) {
			if (packetList.size() > 0) {
				Packet node = packetList.remove(0);
				// Timestamps advance by 1,000,000/frameRate per packet; at 30 fps the packet with
				// index 3 gets 100000.
				node.pts = index++ * base / frameRate;
				try {
					while (!node.feedOver) {
						int ret = decoder.feedBuffer(node.buffer, node.offset, node.sampleSize, node.pts);
						// A return of 0 feeds the same packet again, with output decoded in
						// between; any other value finishes the packet.
						switch (ret) {
							case -1:
								node.feedOver = true;
								break;
							case 0:
								break;
							default:
								node.feedOver = true;
								break;
						}
						int status = decoder.decodeVideo();
						if (status >= 0) {
							decoder.render(status);
						} else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
							int w = decoder.getVideoWidth();
							int h = decoder.getVideoHeight();
							// Listeners hear only real changes, compared with the size passed to
							// start or last reported.
							if (videoWidth != w || videoHeight != h) {
								videoWidth = w;
								videoHeight = h;
								notifyVideoSizeChanged(w, h);
							}
						}
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
					setCodecError();
				}
			} else {
				try {
					int status = decoder.decodeVideo();
					if (status >= 0) {
						decoder.render(status);
					} else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						int w = decoder.getVideoWidth();
						int h = decoder.getVideoHeight();
						if (videoWidth != w || videoHeight != h) {
							videoWidth = w;
							videoHeight = h;
							notifyVideoSizeChanged(w, h);
						}
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
					setCodecError();
				}
			}
		}
	}

	private static class Packet {
		byte[] buffer;
		int offset;
		int sampleSize;
		long pts;
		boolean feedOver;
	}

	public interface EventListener {
		/**
		 * 解码错误时回调
		 */
		void onCodecError();

		/**
		 * 视频尺寸发生改变时回调
		 */
		void onVideoSizeChanged(int videoWidth, int videoHeight);
	}
}
