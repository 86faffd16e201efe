/*
 * Bound service whose binder lets another process drive the teacher Controller held by AppConfig:
 * it reads classroom state, starts and stops broadcasts, quizzes, votes and recordings, opens
 * screens and files, and sends key events. The binder is built on first bind and installs a
 * session listener so each Controller reported as created forwards its state and connection events
 * through CallbackRelay to the client's callbacks. Start and stop calls are posted to the app
 * handler and toggle only when the current state differs, so repeating a start or stop has no
 * extra effect. Unbinding clears the callbacks and detaches the listeners.
 */
package com.rentevio.smartclass.teacher;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.rentevio.remote.ControlCallback;
import com.rentevio.remote.RemoteControl;
import com.rentevio.remote.StatusCallback;
import com.rentevio.ik.AppConfig;
import com.rentevio.ik.Controller;
import com.rentevio.ik.FindServerActivity;
import com.rentevio.ik.ServerListener;
import com.rentevio.ik.StateListener;
import com.rentevio.ik.fm.MediaTypes;
import com.rentevio.ik.msg.MsgKeyEventEx;

/**
 * 外部控制的服务
 */
public class ExternalControlService extends Service {

	/**
	 * One binder per service instance; null before the first bind and after unbind.
	 */
	private RemoteControlBinder binder;

	@Override
	public IBinder onBind(Intent intent) {
		// Later binds reuse the same binder until onUnbind clears it.
		if (binder == null) {
			binder = new RemoteControlBinder();
		}
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (binder != null) {
			// After disconnect the field is nulled, so the next bind builds a fresh binder with a
			// fresh relay and session listener.
			binder.disconnect();
			binder = null;
		}
		return super.onUnbind(intent);
	}

	/**
	 * Forwards Controller events to the client: state changes go to statusCallback and connect or
	 * disconnect to commandCallback. Each call is skipped while its callback is null, and a
	 * RemoteException from the client is printed and swallowed so it never reaches the Controller.
	 */
	private static class CallbackRelay implements StateListener, ServerListener {
		private ControlCallback commandCallback;
		private StatusCallback statusCallback;

		/**
		 * Called on unbind so no event is forwarded to a client that is no longer bound.
		 */
		private void clearCallbacks() {
			commandCallback = null;
			statusCallback = null;
		}

		@Override
		public void onQuiz(Controller connector) {
			if (statusCallback != null) {
				try {
					// Both the event and its reply report the Controller's current flag instead of
					// any event data, so the client always receives the latest state.
					statusCallback.onQuizChanged(connector.isQuizRunning());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onQuizReply(Controller connector) {
			if (statusCallback != null) {
				try {
					statusCallback.onQuizChanged(connector.isQuizRunning());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onVote(Controller connector) {
			if (statusCallback != null) {
				try {
					statusCallback.onVoteChanged(connector.isVoting());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onVoteReply(Controller connector) {
			if (statusCallback != null) {
				try {
					statusCallback.onVoteChanged(connector.isVoting());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onScreenBroadcast(Controller connector) {
			if (statusCallback != null) {
				try {
					statusCallback.onScreenBroadcastChanged(connector.isScreenBroadcasting());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onScreenBroadcastReply(Controller connector) {
			if (statusCallback != null) {
				try {
					statusCallback.onScreenBroadcastChanged(connector.isScreenBroadcasting());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onVoiceBroadcast(Controller connector) {
			if (statusCallback != null) {
				try {
					statusCallback.onVoiceBroadcastChanged(connector.isVoiceBroadcasting());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onVoiceBroadcastReply(Controller connector) {
			if (statusCallback != null) {
				try {
					statusCallback.onVoiceBroadcastChanged(connector.isVoiceBroadcasting());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onVideoBroadcast(Controller connector) {
			if (statusCallback != null) {
				try {
					statusCallback.onVideoBroadcastChanged(connector.isVideoBroadcasting());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onVideoBroadcastReply(Controller connector) {
			if (statusCallback != null) {
				try {
					statusCallback.onVideoBroadcastChanged(connector.isVideoBroadcasting());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onConnected(Controller connector) {
			if (commandCallback != null) {
				try {
					commandCallback.onConnected();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onDisconnected(Controller connector) {
			if (commandCallback != null) {
				try {
					commandCallback.onDisconnected();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class RemoteControlBinder extends RemoteControl.RemoteControlStub {

		/**
		 * Start, stop and openFile calls arrive on a binder thread and are posted to this handler
		 * instead of calling the Controller directly.
		 */
		private final Handler handler = App.getHandler();

		RemoteControlBinder() {
			// The relay is created before the session listener so the listener and the field hold
			// the same instance.
			final CallbackRelay callbackRelay = new CallbackRelay();
			this.callbackRelay = callbackRelay;
			AppConfig.setSessionListener(new AppConfig.SessionListener() {
				@Override
				public void onControllerCreated(Controller connector) {
					// Only Controllers reported through onControllerCreated get the relay; both
					// the server and state listener slots point at it.
					connector.setServerListener(callbackRelay);
					connector.setStateListener((StateListener) callbackRelay);
				}
			});
		}

		/**
		 * Builds a key message with the requested modifiers and sends it; with no Controller the
		 * key is dropped without error.
		 */
		private void sendKeyEvent(int keyCode, boolean control, boolean shift, boolean alt) {
			final Controller connector = AppConfig.getController();
			if (connector != null) {
				final MsgKeyEventEx ke = new MsgKeyEventEx(keyCode);
				if (shift) {
					ke.setShiftFlag();
				}
				if (control) {
					ke.setCtrlFlag();
				}
				if (alt) {
					ke.setAltFlag();
				}
				connector.sendMessage(null, ke);
			}
		}

		private CallbackRelay callbackRelay;

		/**
		 * Clears the client callbacks first, then detaches both listeners from the current
		 * Controller, if any.
		 */
		void disconnect() {
			callbackRelay.clearCallbacks();
			final Controller connector = AppConfig.getController();
			if (connector != null) {
				// The casts pick the listener overload, since a bare null would be ambiguous.
				connector.setServerListener((ServerListener) null);
				connector.setStateListener((StateListener) null);
			}
		}

		@Override
		public void setControlCallback(ControlCallback callback) throws RemoteException {
			// The relay reads this field on every event, so a new callback or null takes effect at
			// once.
			callbackRelay.commandCallback = callback;
		}

		@Override
		public void setStatusCallback(StatusCallback callback) throws RemoteException {
			callbackRelay.statusCallback = callback;
		}

		@Override
		public void openConnectScreen() throws RemoteException {
			// 打开连接界面
			Intent intent = new Intent(getApplicationContext(), FindServerActivity.class);
			// NEW_TASK is needed to start an activity from a Service context; SINGLE_TOP reuses
			// the activity if it is already on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}

		@Override
		public void disconnectServer() throws RemoteException {
			final Controller connector = AppConfig.getController();
			if (connector != null) {
				connector.disconnect();
			}
		}

		@Override
		public void openMainScreen() throws RemoteException {
			// 打开桌面
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}

		@Override
		public void openCameraLive() throws RemoteException {
			// 打开投屏
			Intent intent = new Intent(getApplicationContext(), com.android.grafika.CameraLiveActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}

		@Override
		public boolean isScreenBroadcasting() throws RemoteException {
			final Controller connector = AppConfig.getController();
			// Returns false when no Controller exists, which the client cannot tell apart from not
			// broadcasting.
			return connector != null ? connector.isScreenBroadcasting() : false;
		}

		@Override
		public void startScreenBroadcast() throws RemoteException {
			// The state check runs inside the posted task, against the state at that moment, so
			// two quick starts toggle only once.
			handler.post(new Runnable() {
				@Override
				public void run() {
					final Controller connector = AppConfig.getController();
					if (connector != null) {
						if (!connector.isScreenBroadcasting())
							connector.toggleScreenBroadcast();
					}
				}
			});
		}

		@Override
		public void stopScreenBroadcast() throws RemoteException {
			// Toggles only when broadcasting is on at run time, so calling stop while idle does
			// nothing.
			handler.post(new Runnable() {
				@Override
				public void run() {
					final Controller connector = AppConfig.getController();
					if (connector != null) {
						if (connector.isScreenBroadcasting())
							connector.toggleScreenBroadcast();
					}
				}
			});
		}

		@Override
		public boolean isQuizRunning() throws RemoteException {
			final Controller connector = AppConfig.getController();
			return connector != null ? connector.isQuizRunning() : false;
		}

		@Override
		public void startQuiz() throws RemoteException {
			// Like the broadcast methods: posted, and toggled only when the quiz is not already
			// running.
			handler.post(new Runnable() {
				@Override
				public void run() {
					final Controller connector = AppConfig.getController();
					if (connector != null) {
						if (!connector.isQuizRunning())
							connector.toggleQuiz();
					}
				}
			});
		}

		@Override
		public void stopQuiz() throws RemoteException {
			handler.post(new Runnable() {
				@Override
				public void run() {
					final Controller connector = AppConfig.getController();
					if (connector != null) {
						if (connector.isQuizRunning())
							connector.toggleQuiz();
					}
				}
			});
		}

		@Override
		public boolean isVoiceBroadcasting() throws RemoteException {
			final Controller connector = AppConfig.getController();
			return connector != null ? connector.isVoiceBroadcasting() : false;
		}

		@Override
		public void startVoiceBroadcast() throws RemoteException {
			handler.post(new Runnable() {
				@Override
				public void run() {
					final Controller connector = AppConfig.getController();
					if (connector != null) {
						if (!connector.isVoiceBroadcasting())
							connector.toggleVoiceBroadcast();
					}
				}
			});
		}

		@Override
		public void stopVoiceBroadcast() throws RemoteException {
			handler.post(new Runnable() {
				@Override
				public void run() {
					final Controller connector = AppConfig.getController();
					if (connector != null) {
						if (connector.isVoiceBroadcasting())
							connector.toggleVoiceBroadcast();
					}
				}
			});
		}

		@Override
		public boolean isVoting() throws RemoteException {
			final Controller connector = AppConfig.getController();
			return connector != null ? connector.isVoting() : false;
		}

		@Override
		public void startVote() throws RemoteException {
			// Same check-then-toggle pattern, with the null check and state test in one condition.
			handler.post(new Runnable() {
				@Override
				public void run() {
					final Controller connector = AppConfig.getController();
					if (connector != null && !connector.isVoting()) {
						connector.toggleVote();
					}
				}
			});
		}

		@Override
		public void stopVote() throws RemoteException {
			handler.post(new Runnable() {
				@Override
				public void run() {
					final Controller connector = AppConfig.getController();
					if (connector != null && connector.isVoting()) {
						connector.toggleVote();
					}
				}
			});
		}

		@Override
		public boolean isVideoBroadcasting() throws RemoteException {
			final Controller connector = AppConfig.getController();
			return connector != null ? connector.isVideoBroadcasting() : false;
		}

		@Override
		public void startVideoBroadcast() throws RemoteException {
			handler.post(new Runnable() {
				@Override
				public void run() {
					final Controller connector = AppConfig.getController();
					if (connector != null && !connector.isVideoBroadcasting()) {
						connector.toggleVideoBroadcast();
					}
				}
			});
		}

		@Override
		public void stopVideoBroadcast() throws RemoteException {
			handler.post(new Runnable() {
				@Override
				public void run() {
					final Controller connector = AppConfig.getController();
					if (connector != null && connector.isVideoBroadcasting()) {
						connector.toggleVideoBroadcast();
					}
				}
			});
		}

		/**
		 * Runs on the binder thread and returns 0 whether or not a Controller exists.
		 */
		@Override
		public int startRollCall() throws RemoteException {
			final Controller connector = AppConfig.getController();
			if (connector != null) {
				connector.startRollCall();
			}
			return 0;
		}

		@Override
		public void lockScreens() throws RemoteException {
			// Unlike the start and stop methods, this calls the Controller directly on the binder
			// thread.
			final Controller connector = AppConfig.getController();
			if (connector != null) {
				connector.lockScreens();
			}
		}

		@Override
		public void startSlideShow() throws RemoteException {
		}

		@Override
		public void closeWindow() throws RemoteException {
			// Alt+F4
			sendKeyEvent(115, false, false, true);
		}

		@Override
		public void pressUp() throws RemoteException {
			// Sends the key with no modifiers; nothing happens without a Controller.
			sendKeyEvent(38, false, false, false);
		}

		@Override
		public void pressDown() throws RemoteException {
			sendKeyEvent(40, false, false, false);
		}

		@Override
		public void pressLeft() throws RemoteException {
			sendKeyEvent(37, false, false, false);
		}

		@Override
		public void pressRight() throws RemoteException {
			sendKeyEvent(39, false, false, false);
		}

		@Override
		public void endSlideShow() throws RemoteException {
		}

		@Override
		public boolean isRecordingAvailable() throws RemoteException {
			final Controller connector = AppConfig.getController();
			return connector != null ? connector.isRecordingAvailable() : false;
		}

		@Override
		public boolean isRecording() throws RemoteException {
			final Controller connector = AppConfig.getController();
			return connector != null ? connector.isRecording() : false;
		}

		@Override
		public long getRecordingTime() throws RemoteException {
			final Controller connector = AppConfig.getController();
			// Reports 0 when no Controller exists.
			return connector != null ? connector.getRecordingTime() : 0;
		}

		@Override
		public void pauseRecording() throws RemoteException {
			final Controller connector = AppConfig.getController();
			if (connector != null) {
				connector.pauseRecording();
			}
		}

		@Override
		public void stopRecording() throws RemoteException {
			final Controller connector = AppConfig.getController();
			if (connector != null) {
				// Stopping goes through setRecording(false) and only when a recording is active;
				// pause and resume call the Controller without a state check.
				if (connector.isRecording()) {
					connector.setRecording(false);
				}
			}
		}

		@Override
		public void resumeRecording() throws RemoteException {
			final Controller connector = AppConfig.getController();
			if (connector != null) {
				connector.resumeRecording();
			}
		}

		@Override
		public void saveRecording() throws RemoteException {
			final Controller connector = AppConfig.getController();
			if (connector != null) {
				connector.saveRecording();
			}
		}

		@Override
		public void openFile(final String path) throws RemoteException {
			// Posted like the toggles; a null path is ignored and the MediaTypes lookup picks
			// image, video or audio handling, falling back to openFile for any other type.
			handler.post(new Runnable() {
				@Override
				public void run() {
					final Controller connector = AppConfig.getController();
					if (connector != null) {
						if (path != null) {
							final String action = MediaTypes.getType(path);
							if (MediaTypes.contains(MediaTypes.IMAGE_TYPES, action)) {
								connector.openImage(Uri.parse(path));
							} else if (MediaTypes.contains(MediaTypes.VIDEO_TYPES, action)) {
								connector.openVideo(Uri.parse(path));
							} else if (MediaTypes.contains(MediaTypes.AUDIO_TYPES, action)) {
								connector.openAudio(Uri.parse(path));
							} else {
								connector.openFile(Uri.parse(path));
							}
						}
					}
				}
			});
		}

		@Override
		public boolean isConnected() throws RemoteException {
			final Controller connector = AppConfig.getController();
			return connector != null ? connector.isConnected() : false;
		}

		@Override
		public void setRecording(boolean enable) throws RemoteException {
			final Controller connector = AppConfig.getController();
			if (connector != null) {
				connector.setRecording(enable);
			}
		}

		@Override
		public void sendKey(int keyCode) throws RemoteException {
			// Uses the Controller's own sendKey, which takes no modifier flags, unlike the key
			// methods built on sendKeyEvent.
			Controller connector = AppConfig.getController();
			if (connector != null) {
				connector.sendKey(keyCode);
			}
		}
	}
}
