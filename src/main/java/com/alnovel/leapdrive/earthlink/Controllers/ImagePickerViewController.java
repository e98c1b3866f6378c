/*
 * A landscape camera view that takes either one JPEG photo or one 3GP video into the activity's
 * cache folder, then hands the file path to the activity's upload preview. Creating the surface
 * opens the camera and attaches the preview. One second later it applies photo quality and starts
 * the preview, and the first preview frame enables the shot button. In photo mode a shot requests
 * autofocus, whose callback takes the picture; onPictureTaken then writes it, tags its orientation
 * and moves on to the preview. In video mode the first shot checks free space and passes the
 * unlocked camera to the recorder. A second shot, a recorder limit or onFolding stops the
 * recording and passes mFile on.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alnovel.leapdrive.earthlink.Common.Preferences;
import com.alnovel.leapdrive.earthlink.Common.VideoRecorder;
import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The view is itself the listener for the surface, the buttons and every camera callback, so all
 * state changes go through this one object.
 */
public class ImagePickerViewController extends LinearLayout implements SurfaceHolder.Callback, View.OnClickListener,
		Camera.PictureCallback, Camera.PreviewCallback, Camera.AutoFocusCallback {
	private static final String	TAG	= "ImagePickerController";
	private TeleiphoneMobileActivity	mContext;
	private Button						shotBtn;
	private Button						cancelBtn;
	/**
	 * Stays null until surfaceCreated opens it, and returns to null in surfaceDestroyed when not
	 * recording, so the next surfaceCreated opens it again.
	 */
	public Camera mCamera = null;
	private SurfaceView					preview;
	private SurfaceHolder				surfaceHolder;
	public boolean					mIsPhoto	= true;
	/**
	 * Created only in video mode; stopping a recording also closes it and sets it to null.
	 */
	private VideoRecorder				mRecorder;
	/**
	 * True from the start of recording until it stops. It picks start or stop in onShot, turns the
	 * button red in the touch handler, and keeps surfaceDestroyed from releasing the camera the
	 * recorder is using.
	 */
	private boolean						mIsVideoTaking	= false;
	private PowerManager.WakeLock		mWakeLock;
	/**
	 * The first preview frame clears this and enables the shot button, so a shot cannot be taken
	 * before the camera delivers frames.
	 */
	private boolean						mIsFirstTimeFocusedCamera = true;
	
	/**
	 * Holds the written photo or the video target; the upload preview is given its path.
	 */
	public File							mFile = null;

	public ImagePickerViewController(Context context) {
		super(context);
		// The context must be a TeleiphoneMobileActivity, or this cast throws; its rotation, cache
		// location and upload screen are used below.
		mContext = (TeleiphoneMobileActivity) context;
		startWakeLock();
		setupView();
	}

	/**
	 * In video mode the recorder is created here, and the wake lock is held until a shot, a cancel,
	 * the end of recording or leaving the screen releases it.
	 */
	public ImagePickerViewController(Context context, boolean isPhoto) {
		super(context);
		mContext = (TeleiphoneMobileActivity) context;
		mIsPhoto = isPhoto;
		if (!mIsPhoto)
			mRecorder = new VideoRecorder();
		startWakeLock();
		setupView();
	}

	public void setupView() {
		// Landscape holds while the camera is shown; the photo path and the max-size dialog switch
		// back to portrait.
		mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.video_picker_view, this, true);

		shotBtn = (Button) findViewById(R.id.image_picker_view_shot);
		shotBtn.setEnabled(false);
		shotBtn.setBackgroundResource(R.drawable.android_camera_grey);
		cancelBtn = (Button) findViewById(R.id.image_picker_view_cancel);
		preview = (SurfaceView) findViewById(R.id.image_picker_view_surface_view);
		
		cancelBtn.setEnabled(true);

		cancelBtn.setOnClickListener(this);
		shotBtn.setOnClickListener(this);
		// Only swaps backgrounds: grey on press, and when the finger moves outside the button's
		// drawing rect, red while recording or white otherwise. Returning false still lets the
		// click reach onClick.
		shotBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if(action == MotionEvent.ACTION_DOWN)
					v.setBackgroundResource(R.drawable.android_camera_grey);
				else if(action == MotionEvent.ACTION_MOVE){
					int x = (int)event.getX();
					int y = (int)event.getY();
					Rect r = new Rect();
					v.getDrawingRect(r);
					if(r.contains(x, y) == false){
						if(mIsPhoto == false && mIsVideoTaking)
							v.setBackgroundResource(R.drawable.android_camera_red);
						else
							v.setBackgroundResource(R.drawable.android_camera_white);
						
					}
				}
				return false;
			}
		});
		
		surfaceHolder = preview.getHolder();
		surfaceHolder.addCallback(this);
		// Push buffers is the surface type the camera preview needs on older platform levels.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	// ///////////////// implements Camera.AutoFocusCallback
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// success is not checked, so the picture is taken whether or not focus locked. The 200 ms
		// sleep blocks the callback thread first, and only the JPEG callback is passed, so
		// onPictureTaken gets compressed bytes.
		Log.d(TAG, "onAutoFocus");
		try {
	        Thread.sleep(200L);
	 
	    } catch (InterruptedException e) {
	        e.printStackTrace();
	    }		
		if (mCamera != null)
			mCamera.takePicture(null, null, null, this);
	}

	// ////////////////// implements Camera.PreviewCallback
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if(mIsFirstTimeFocusedCamera){
			mIsFirstTimeFocusedCamera = false;
			shotBtn.setBackgroundResource(R.drawable.android_camera_white);
			shotBtn.setEnabled(true);
			cancelBtn.setEnabled(true);
		}
	}

	// //////////////// implements Camera.PictureCallback
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		Log.d(TAG, "onPictureTaken");
		File jpegFile = null;
		// Read before the write and stored as the EXIF orientation value just as the activity
		// holds it.
		int pictOrientation = mContext.rotation;

		try {
			File tmpLocation = TeleiphoneMobileActivity.getCacheLocation();

			if (!tmpLocation.exists())
				tmpLocation.mkdirs();

			// The name has a day, month and year but no time, so pictures taken on the same day
			// get the same file name.
			SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMMyyyy");
			jpegFile = new File(tmpLocation, dateFormat.format(new Date()));

			// The JPEG bytes are written before the ExifInterface reads the file, so the EXIF
			// data lands in the finished file.
			FileOutputStream fos = new FileOutputStream(jpegFile);
			fos.write(data);
			fos.close();
			// Set only once the bytes are written and the stream is closed, so a failed write
			// leaves mFile unchanged.
			mFile = jpegFile;

			ExifInterface exif = null;
			try {
				exif = new ExifInterface(jpegFile.getPath());
			} catch (IOException e) {
				e.printStackTrace();
			}

			exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + pictOrientation);

			exif.saveAttributes();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Without a written photo there is nothing to upload
		if (mFile == null) {
			showFailure();
			return;
		}

		mContext.setPreviewUploadScreen(jpegFile.getPath(), mIsPhoto, true);
		mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// onShot disabled cancel while capturing; it is enabled again 100 ms after the preview
		// screen is requested.
		cancelBtn.postDelayed(new Runnable() {

			@Override
			public void run() {
				cancelBtn.setEnabled(true);
				
			}
		}, 100);
				
	}

	// ////////////////// implements SurfaceHolder.Callback
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The camera is opened once per surface. A failure shows a dialog whose OK goes back, and
		// the return skips the preview setup.
		if (mCamera == null) {
			try{
				mCamera = Camera.open();	
			}
			catch(Exception exc){
				exc.printStackTrace();
				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
				dialog.setMessage(R.string.FailedToOpenCamera);
				dialog.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mContext.onBackPressed();
					}
				});
				dialog.show();
				return;
			}
			

			preview = (SurfaceView) findViewById(R.id.image_picker_view_surface_view);
			surfaceHolder = preview.getHolder();
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
		try {
			// The display and frame callback are attached now, but the preview only starts in the
			// delayed task below.
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Handler handler = new Handler();
		// After one second, photo mode sets JPEG quality from the preference; for example, a rate
		// of 0.5 gives 50. Video mode keeps the camera's own parameters. The null check covers a
		// surface destroyed within that second.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (mCamera != null) {
					Camera.Parameters params = mCamera.getParameters();
					if (mIsPhoto) {
						float compressRate = Preferences.defaultPreferences().imageCompressRate();
						int prevJPEGPercent = (int) (compressRate * 100);
						params.set("jpeg-quality", prevJPEGPercent);
						params.setPictureFormat(PixelFormat.JPEG);
						mCamera.setParameters(params);
					}
					try{
						mCamera.startPreview();	
					}
					catch(Exception exc){
						exc.printStackTrace();
						AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
						dialog.setMessage(R.string.FailedToOpenCamera);
						dialog.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mContext.onBackPressed();
							}
						});
						dialog.show();
					}
				}
			}
		}, 1000L);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed");
		// While recording, the recorder owns the camera, so it is left open here.
		if (!mIsVideoTaking && mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	// //////////////// override
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_picker_view_shot:
			this.onShot();
			break;
		case R.id.image_picker_view_cancel:
			this.onCancel();
			break;
		}
	}

	public void onShot() {
		Log.d(TAG, "onShot");
		// onShot is public, so this guard also stops calls from outside while the button is
		// disabled.
		if(shotBtn.isEnabled() == false)
			return;
		
		// Both buttons stay disabled until the picture is handled; capture continues in
		// onAutoFocus and then onPictureTaken.
		if (mIsPhoto) {
			shotBtn.setEnabled(false);
			shotBtn.setBackgroundResource(R.drawable.android_camera_grey);
			cancelBtn.setEnabled(false);
			mCamera.autoFocus(this);
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		}
		else{
			// The stop path: the button is disabled, the lock is released and the recorder is
			// stopped, closed and cleared before the file is passed on.
			if(mIsVideoTaking){
				shotBtn.setBackgroundResource(R.drawable.android_camera_white);
				shotBtn.setEnabled(false);
		        mIsVideoTaking = false;
		        
		        if (mWakeLock.isHeld()) {
		          mWakeLock.release();
		        }
		        
		        if (mRecorder != null) {
		          mRecorder.stop();
		          mRecorder.close();
		          mRecorder = null;
		        }
		        
		        mContext.setPreviewUploadScreen(mFile.getPath(), mIsPhoto, true);
			}
			else{
				File dir = TeleiphoneMobileActivity.getCacheLocation();
		        // A fixed name, so each recording replaces the previous one in the cache folder.
		        mFile = new File(dir, "video.3gp");
		        StatFs stats = new StatFs(dir.getPath());
		        // The cast to long comes before the multiply, so large disks do not overflow int.
		        // For example, 1000 blocks of 4096 bytes gives 4,096,000, below the limit, so only
		        // the alert is shown.
		        long availableBytes = (long) stats.getAvailableBlocks() * stats.getBlockSize();

		        // minimum free space required to start recording
		        long enough = 12328960L;
		        
		        if (availableBytes < enough) {
		          AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		          alert.setTitle(R.string.error);
		          alert.setMessage(R.string.NotEnoughSpaceErrorTitle);
		          alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            }
		          });
		          
		          AlertDialog recorderAlert = alert.create();
		          recorderAlert.show();
		        }
		        else{
		        	// Set before starting; the failed-start branch below resets it.
		        	mIsVideoTaking = true;
		        	cancelBtn.setEnabled(false);
			        
			        mRecorder.open();
		          
		        	// When the recorder hits its size or duration limit, this does the same
		        	// teardown as a manual stop. Its warning's OK goes back, then opens the upload
		        	// preview in portrait.
		        	mRecorder.getRecorder().setOnInfoListener(new MediaRecorder.OnInfoListener() {
		        		public void onInfo(MediaRecorder mr, int what, int extra)
		        		{
		        			if ((what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) ||
		        				(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED))
		        			{
		        				shotBtn.setBackgroundResource(R.drawable.android_camera_white);
		        				mIsVideoTaking = false;
		        				if (mWakeLock.isHeld()) {
		        					mWakeLock.release();					        
		        				}
		        				
		        				if (mRecorder != null)
		        				{
		        					mRecorder.stop();
		        					mRecorder.close();
		        					mRecorder = null;
		        				}

		        				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		        				alert.setTitle(R.string.warning);
		        				alert.setMessage(R.string.RichedMaxVideoSize);
		        				alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
		        					public void onClick(DialogInterface dialog, int which) {
		        						mContext.onBackPressed();
		        						mContext.setPreviewUploadScreen(mFile.getPath(), mIsPhoto, true);
		        						mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		        					}
		        				});

		        				AlertDialog recorderAlert = alert.create();
		        				recorderAlert.show();
		        			}
		        		}
		        	});

		          // The preview must stop and the camera be unlocked before the recorder can take
		          // it; the recorder then draws its own preview on the same surface.
		          mCamera.stopPreview();
		          mCamera.unlock();
		          mRecorder.setCamera(mCamera);
		          
		          float compressRate = Preferences.defaultPreferences().videoCompressRate();
		          // For example, a rate of 0.5 gives quality 50.
		          int prevQuality = (int)(compressRate * 100);		          
		          mRecorder.setRecorderParams(prevQuality);
		          
		          mRecorder.setPreview(surfaceHolder.getSurface());		          
		          // If start fails, the flag is reset, the recorder is closed and the failure
		          // dialog offers a way back.
		          if (!mRecorder.start(mFile.getPath())) {
		        	  mIsVideoTaking = false;
		        	  mRecorder.close();
		        	  showFailure();
		        	  return;
		          }
		          
		          // Red marks a recording in progress until a stop turns it white again.
		          shotBtn.setBackgroundResource(R.drawable.android_camera_red);
		        }
			}
		}
	}

	private void onCancel() {
		Log.d(TAG, "onCancel");
		// Cancel is disabled while a photo is being captured and while recording, so this returns
		// early then.
		if(cancelBtn.isEnabled() == false)
			return;
		
		cancelBtn.setEnabled(false);
		shotBtn.setEnabled(false);
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}

		// Stop recorder
		if(!mIsPhoto && mIsVideoTaking){
			// Stops the recorder before leaving the screen.
			mIsVideoTaking = false;
			mRecorder.stop();
			shotBtn.setBackgroundResource(R.drawable.camera_mini);
		}

		// Back runs after 10 ms; the buttons are enabled again after 1000 ms.
		cancelBtn.postDelayed(new Runnable() {
			@Override
			public void run() {
				mContext.onBackPressed();
			}
		}, 10);

		cancelBtn.postDelayed(new Runnable() {
			@Override
			public void run() {
				cancelBtn.setEnabled(true);
				shotBtn.setEnabled(true);
			}
		}, 1000);
	}

	/**
	 * Resets both buttons to the ready state. If recording, it stops, closes and hands the file to
	 * the upload preview, like a manual stop.
	 */
	public void onFolding() {
		shotBtn.setBackgroundResource(R.drawable.android_camera_white);
		shotBtn.setEnabled(true);
		cancelBtn.setEnabled(true);
		
		if(mIsVideoTaking) // if recording started
		{
			mIsVideoTaking = false;
			
			mRecorder.stop();
			mRecorder.close();
			mRecorder = null;	
			
			shotBtn.setBackgroundResource(R.drawable.camera_mini);

			mContext.setPreviewUploadScreen(mFile.getPath(), mIsPhoto, true);
			
			if(mWakeLock.isHeld())
				mWakeLock.release();
		}
	}

	/**
	 * Called from the constructors; the other paths release the lock when it is held.
	 */
	public void startWakeLock(){
		PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
	    // A dim screen lock keeps the display on, dimmed, while the camera is shown.
	    mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
	    mWakeLock.acquire();
	}
	
	public boolean isVideoTaking() {
		return mIsVideoTaking;
	}

	/**
	 * Nothing was taken: the error's OK leaves the camera screen.
	 */
	private void showFailure() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle(R.string.error);
		dialog.setMessage(R.string.anErrorCorruped);
		dialog.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mContext.onBackPressed();
			}
		});
		dialog.show();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Releasing here covers leaving the screen without a shot or cancel.
		super.onDetachedFromWindow();
		// The screen is gone (back, or the activity's teardown), so it may sleep again
		if (mWakeLock.isHeld())
			mWakeLock.release();
	}

	@Override
	protected void finalize() throws Throwable {
		// Only logs; it releases no camera or recorder.
		Log.d(TAG, "Controller is going to be deallocated");
		super.finalize();
	}

}
