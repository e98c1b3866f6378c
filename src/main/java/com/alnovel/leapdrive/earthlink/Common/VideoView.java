/*
 * Wraps one MediaPlayer at a time behind the MediaController control interface. setVideoFD builds
 * and prepares a player, and its prepared callback forwards to the caller's listener, enables the
 * controller and starts playback. The surface callbacks attach the display once both the holder
 * and the player exist, whichever comes first. Completion, playback errors, setup failures and
 * surface loss all end in stopPlayback, which frees the player and then calls each registered
 * listener. After any of them, every control method sees a null player and returns its idle value.
 */
package com.alnovel.leapdrive.earthlink.Common;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import java.io.FileDescriptor;
import java.util.ArrayList;

/**
 * Video surface that plays a file descriptor with its own MediaPlayer. Playback starts as soon as
 * the player is prepared. The listeners are told when the surface is destroyed, and when playback
 * ends or fails, since the player is gone then.
 */
public class VideoView extends SurfaceView implements MediaController.MediaPlayerControl, SurfaceHolder.Callback {

	private static final String TAG = "VideoView";

	public interface OnSurfaceDestroyedListener {
		void onSurfaceDestroyed(VideoView videoView);
	}

	private MediaPlayer mMediaPlayer;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaController mMediaController;
	/**
	 * Listeners are kept in the order added; setOnSurfaceDestroyedListener skips one already
	 * present, so each is called once per stop.
	 */
	private final ArrayList<OnSurfaceDestroyedListener> mSurfaceDestroyedListeners = new ArrayList<OnSurfaceDestroyedListener>();
	/**
	 * Holds the live surface; it is null before surfaceCreated and after surfaceDestroyed.
	 */
	private SurfaceHolder mSurfaceHolder;

	public VideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getHolder().addCallback(this);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnSurfaceDestroyedListener(OnSurfaceDestroyedListener listener) {
		if (!mSurfaceDestroyedListeners.contains(listener)) {
			mSurfaceDestroyedListeners.add(listener);
		}
	}

	public void delOnSurfaceDestroyedListener(OnSurfaceDestroyedListener listener) {
		mSurfaceDestroyedListeners.remove(listener);
	}

	public void setMediaController(MediaController controller, View anchor) {
		if (mMediaController != null) {
			mMediaController.hide();
		}
		mMediaController = controller;
		mMediaController.setMediaPlayer(this);
		mMediaController.setAnchorView(anchor);
		// Until a player exists the controller stays disabled; the prepared callback enables it.
		mMediaController.setEnabled(mMediaPlayer != null);
	}

	/** Prepares the descriptor's video and starts it once prepared. */
	public void setVideoFD(FileDescriptor fd) {
		// Frees any player left from an earlier call first, so only one player exists; this
		// release does not call the listeners.
		release();
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(mp);
				}
				if (mMediaController != null) {
					mMediaController.setEnabled(true);
				}
				mp.start();
			}
		});
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPlayback();
			}
		});
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "Playback error " + what + "/" + extra);
				stopPlayback();
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener, and stopPlayback runs once.
				return true;
			}
		});
		try {
			mMediaPlayer.setDataSource(fd);
			// If there is no surface yet, surfaceCreated attaches the display later.
			if (mSurfaceHolder != null) {
				mMediaPlayer.setDisplay(mSurfaceHolder);
			}
			mMediaPlayer.prepareAsync();
		} catch (Exception ex) {
			Log.e(TAG, "Cannot play the video", ex);
			stopPlayback();
		}
	}

	public void stopPlayback() {
		release();
		notifySurfaceDestroyed();
	}

	private void release() {
		if (mMediaPlayer != null) {
			// reset before release stops playback and clears the player's state; the field is then
			// nulled so every guard below treats the view as idle.
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void notifySurfaceDestroyed() {
		// Iterates over a copy, so a listener may call delOnSurfaceDestroyedListener from its
		// callback without a ConcurrentModificationException.
		for (OnSurfaceDestroyedListener listener : new ArrayList<OnSurfaceDestroyedListener>(mSurfaceDestroyedListeners)) {
			listener.onSurfaceDestroyed(this);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
		if (mMediaController != null) {
			mMediaController.hide();
		}
		stopPlayback();
	}

	@Override
	public void start() {
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
		}
	}

	@Override
	public void pause() {
		// isPlaying also covers a null player.
		if (isPlaying()) {
			mMediaPlayer.pause();
		}
	}

	@Override
	public int getDuration() {
		// -1 tells the controller the duration is unknown while no player exists.
		return mMediaPlayer != null ? mMediaPlayer.getDuration() : -1;
	}

	@Override
	public int getCurrentPosition() {
		return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public void seekTo(int pos) {
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(pos);
		}
	}

	@Override
	public boolean isPlaying() {
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		// No buffering progress is tracked: this returns 100 whenever a player exists, else 0.
		return mMediaPlayer != null ? 100 : 0;
	}

	@Override
	public boolean canPause() {
		return mMediaPlayer != null;
	}

	@Override
	public boolean canSeekBackward() {
		return mMediaPlayer != null;
	}

	@Override
	public boolean canSeekForward() {
		return mMediaPlayer != null;
	}

	@Override
	public int getAudioSessionId() {
		return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
	}
}
