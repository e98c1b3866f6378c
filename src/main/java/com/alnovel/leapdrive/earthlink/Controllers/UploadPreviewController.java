/*
 * Shows a preview of a photo or video, either picked or just captured, and lets the user upload it
 * or go back to choose again. setupView stores the paths and a media-info map, then inflates a
 * portrait photo layout or a landscape fullscreen video layout. For photos it first copies a web
 * link into a local file, then decodes a downsampled bitmap rotated by its EXIF tag. An upload
 * click runs an AsyncTask that may recompress a picked image into the cache and adds its Uri to
 * the map. It then pops the flipper back to the files view and posts the map as the upload
 * notification. The other button calls goBack, which reopens a picker and detaches the listeners.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ViewFlipper;

import com.alnovel.leapdrive.earthlink.Common.CommonIdentifiers;
import com.alnovel.leapdrive.earthlink.Common.NotificationCenter;
import com.alnovel.leapdrive.earthlink.Common.Preferences;
import com.alnovel.leapdrive.earthlink.Common.VideoView;
import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;
import com.alnovel.leapdrive.earthlink.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;

public class UploadPreviewController extends LinearLayout implements View.OnClickListener, MediaPlayer.OnPreparedListener, VideoView.OnSurfaceDestroyedListener {

	
	private final static String TAG = "UploadPreviewController";
	ImageView mPreview;
	VideoView mVideoPreview;
	Button repeatButton;
	Button uploadButton;
	
	/**
	 * Decoded preview bitmap, set only in photo mode; recycled after goBack on the repeat path, or
	 * once the upload task finishes.
	 */
	private Bitmap scaledBitmap = null;
	
	public String mPath;
	private String mCurrentPath;
	/**
	 * Payload of the upload notification: CIPath, CINewlyCreated and CIMEdiaType are set in
	 * setupView, and CIUri is added by the upload task.
	 */
	HashMap<String, Object> mImageInfo;
	public boolean mIsPhoto;
	
	protected boolean isPlaying;
	
	final float scale = getResources().getDisplayMetrics().density;
	final float BOTTOM_PADDING_PLAYER_CONTROLS = 50f;
	
	private FileInputStream mStream;
	
	private boolean fromCamera;
	
	private MediaController mController;
	private Button mPlayButton;
	
	TeleiphoneMobileActivity mContext;
	
	/**
	 * Set to true by goBack just before it launches the system content picker.
	 */
	public boolean startActivityForResult = false;
	private String mVideoPath;
	
	public UploadPreviewController(Context context, String FilePath, String currentPath, boolean isPhoto, boolean fromCamera)
	{
		super(context);
		// The cast requires the context to be a TeleiphoneMobileActivity, and mContext must be set
		// before setupView, which uses it for orientation and dialogs.
		mContext = (TeleiphoneMobileActivity) context;
		// Created before setupView because setupView writes its first entries straight into this
		// map.
		mImageInfo = new HashMap<String, Object>();
		setupView(FilePath,  currentPath, isPhoto,  fromCamera);
	}
	
	
	
	/**
	 * 
	 * @param FilePath path or web link of the photo or video to preview
	 * @param currentPath
	 * @param isPhoto
	 * @param _fromCamera
	 */
	public void setupView(String FilePath, String currentPath, boolean isPhoto, boolean _fromCamera)
	{ 
		mIsPhoto = isPhoto;
		mCurrentPath= currentPath;
		mPath = FilePath; 
		this.fromCamera = _fromCamera;
		// CIPath carries currentPath, not the file being previewed; the upload's file location is
		// sent separately as CIUri.
		mImageInfo.put("CIPath", mCurrentPath);
		// Starts as fromCamera; a successful web download overrides it to true, and the upload
		// task recompresses only when it is not true.
		mImageInfo.put("CINewlyCreated", _fromCamera);
		
		if(isPhoto)
		{
			mImageInfo.put("CIMEdiaType",CommonIdentifiers.CIFilesTypes.CIFileTypeImage);
			// Photos force portrait, while videos force landscape plus fullscreen; goBack clears
			// only the fullscreen flag.
			mContext.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			LayoutInflater layoutInflater = (LayoutInflater) getContext ( ).getSystemService ( Context.LAYOUT_INFLATER_SERVICE );
			layoutInflater.inflate( R.layout.previewcontroller, this, true);
		}
		else
		{
			mImageInfo.put("CIMEdiaType",CommonIdentifiers.CIFilesTypes.CIFileTypeVideo);
			if (_fromCamera)
			{
				mVideoPath= new File(mPath).getPath();
			}
			else
			{
				mVideoPath = FilePath;
			}
			Log.d(TAG, mVideoPath);
		
			mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mContext.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			LayoutInflater layoutInflater = (LayoutInflater) getContext ( ).getSystemService ( Context.LAYOUT_INFLATER_SERVICE );
			layoutInflater.inflate( R.layout.previewcontroller_video, this, true);
		}
		
		// Both inflated layouts must supply these ids, since the photo branch and goBack also use
		// mVideoPreview.
		uploadButton = (Button)findViewById(R.id.preview_controller_upload_button);
		repeatButton = (Button)findViewById(R.id.preview_controller_repeat_button);
		mPreview =  (ImageView)findViewById(R.id.preview_controller_imageView);
		mVideoPreview = (VideoView) findViewById(R.id.preveiw_controller_videoview);
		
		uploadButton.setOnClickListener(this);
		uploadButton.setEnabled(true);
		repeatButton.setOnClickListener(this);
		repeatButton.setEnabled(true);
		
		// From the camera the second button reads as repeat, otherwise as Cancel; both routes end
		// in goBack.
		if(_fromCamera )
		{
			repeatButton.setText(R.string.repeat);
		} 
		else 
		{
			repeatButton.setText(R.string.Cancel);
		}
		
		if (mIsPhoto)
		{
			// Both previews stay hidden until a bitmap has been decoded, so any failure below
			// leaves the preview empty.
			mVideoPreview.setVisibility(View.GONE);
			mPreview.setVisibility(View.GONE);
			
			
			try
			{
				
				final String src_path;
				// Any path starting with "http", https included, is handled as a web link.
				if(mPath.startsWith("http"))
				{	
					Log.i(TAG, "Reseive web link");
					
					// Blocks the calling thread until the whole file is downloaded. The download
					// itself runs on its own thread, as network access on the main thread throws.
					final String[] downloaded = new String[1];
					Thread download = new Thread() {
						public void run() {
							downloaded[0] = downloadFromUrl(mPath);
						}
					};
					download.start();
					download.join();
					String tmpPath = downloaded[0];
					boolean success = tmpPath != null; 
					if (!success)
					{
						Log.i(TAG, "Download fom web link failed");
						
						// After a failed download only the repeat/Cancel button stays usable; the
						// early return skips decoding entirely.
						uploadButton.setEnabled(false);

						final AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
						alert.setTitle(R.string.anErrorCorruped);
						alert.setMessage(R.string.audioFormatNotSupported);
						alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which){
							}									
						});
						alert.create().show();
						return ;
					
					}
					else
					{
						// From here on mPath points to the local copy, so decoding and upload both
						// use the downloaded file.
						mPath = tmpPath;
						src_path = tmpPath;
						Log.i(TAG, "Download fom web link successful");
						// A downloaded image is uploaded as is, without recompression.
						mImageInfo.put("CINewlyCreated", true);
					}
					
				}
				else
				{
					Log.i(TAG, "Reseive fs link");
					if (fromCamera)
					{	
						src_path = new File(mPath).getPath();
					}
					else
					{
						src_path = mPath;
						// A missing file shows the dialog but decoding still continues; the
						// FileInputStream below then throws FileNotFoundException, which the outer
						// catch logs.
						if (!new File(mPath).exists())
						{	
							uploadButton.setEnabled(false);
							AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
							dialog.setTitle(R.string.anErrorCorruped);
							dialog.setMessage(R.string.fileNotFound);
							
							dialog.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int id){
									dialog.dismiss();
								}
							});
							dialog.show();
						}
					}	
				}
				
				// First pass: with inJustDecodeBounds only outWidth and outHeight are filled in;
				// the stream is reopened later because this pass consumes it.
				mStream = new FileInputStream(mPath);
				WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				
				final BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
				boundsOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(mStream, null, boundsOptions);
				ExifInterface exif = null;
				try 
				{
					exif = new ExifInterface(src_path);
				}
				catch (IOException e1) 
				{
					e1.printStackTrace();
				}
				
				// -1 is returned when the tag is absent, which matches none of the rotation cases
				// below.
				final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				
				int REQUIRED_SIZE;
				int size_tmp;
				int width_tmp = display.getWidth();
				int height_tmp = display.getHeight();
				
				// REQUIRED_SIZE becomes the shorter screen side, e.g. 720 on a 720x1280 display.
				if (width_tmp < height_tmp)
				{
					REQUIRED_SIZE = width_tmp; 
				} 
				else
				{
					REQUIRED_SIZE = height_tmp;
				}
				// Rotated by 90 or 270 degrees: image width and height swap
				boolean rotated = orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270;
				// Chooses the image side that will lie along the screen's short side after
				// rotation: on a 720x1280 portrait display an unrotated photo measures outWidth,
				// and a 90-degree one measures outHeight.
				if (REQUIRED_SIZE == width_tmp && !rotated || REQUIRED_SIZE != width_tmp && rotated)
				{
					size_tmp = boundsOptions.outWidth;
				}
				else
				{
					size_tmp = boundsOptions.outHeight;
				}
				
				// Halves until the size drops below REQUIRED_SIZE, giving a power of two for
				// inSampleSize: 3000 with 720 goes 1500, 750, 375, so scale is 8.
				int scale=1;
				while(size_tmp >= REQUIRED_SIZE)
				{
					size_tmp /=2;
					scale *= 2;
				}
				
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = scale;
				
				mStream = new FileInputStream(mPath);
				
				// Full decode at 1/scale per side, e.g. 3000 pixels wide becomes 375.
				scaledBitmap = BitmapFactory.decodeStream(mStream, null, opts);
				
				// Rotate the image based on Exif info.
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				{
					System.gc();
					
					Matrix matrix = new Matrix();
				    matrix.postRotate(90);
				    // createBitmap with the matrix returns a new rotated copy; for 90 and 270
				    // degrees its width and height are swapped.
				    scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
				}
				else
					if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
					{
						System.gc();
						
						Matrix matrix = new Matrix();
						matrix.postRotate(180);
					    scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
					}
					else
						if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
						{
							System.gc();
							
							Matrix matrix = new Matrix();
							matrix.postRotate(270);
						    scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
						}
				
				mPreview.setVisibility(View.VISIBLE);
				mPreview.setImageBitmap(scaledBitmap); 
			}
			catch(Exception e)
			{
				// Download interruption, missing file and decode errors all end here and are only
				// logged, leaving the preview hidden.
				e.printStackTrace();
			}
		} 
		else 
		{
			// A captured video skips the existence check; a missing picked video disables upload
			// but still wires the player.
			if (!fromCamera && !new File(mVideoPath).exists())
			{
				uploadButton.setEnabled(false);
				 
				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
				dialog.setTitle(R.string.anErrorCorruped);
				dialog.setMessage(R.string.fileNotFound);
		 
				dialog.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
						dialog.dismiss();
					}
		  
				});
				dialog.show();
			}
				
			mVideoPreview.setOnPreparedListener(this);
			mVideoPreview.setOnSurfaceDestroyedListener(this);
			
			// Playback does not start automatically; it begins when this button is clicked, in
			// onPlayClick.
			mPlayButton = (Button) findViewById(R.id.upload_preview_play_button);
			mPlayButton.setOnClickListener(this);
			mPlayButton.setEnabled(true);
			mPlayButton.setVisibility(View.VISIBLE);
			
		}	
		
		
			
		
	}
	
	/**
	 * Downloads the image at the given URL into the download directory.
	 * @return path of the saved file or null on error
	 */
	public  String downloadFromUrl(String imageURL) 
	{  
		// Creates the directory tree when absent before a free file name is chosen.
		File saveDir = Utils.getDownloadPathForMimeType("image/");
		if (!saveDir.exists()) 
		{
			saveDir.mkdirs();
		}
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMMyyyy");
		// Uses day, abbreviated month and year; a later same-day download with the same extension
		// takes the first free numbered name, so no earlier file is replaced or deleted below.
		String fileName = String.format("image-%s.%s", dateFormat.format(new Date()), Utils.getExtension(imageURL));
		// If image-<day>.ext and image-<day>-1.ext both exist, the loop stops at i = 2.
		for (int i = 1; new File(saveDir, fileName).exists(); i++)
			fileName = String.format("image-%s-%d.%s", dateFormat.format(new Date()), i, Utils.getExtension(imageURL));
		
		String resultFilePath;
		File file;
		
		try 
		{
		    file = new File(saveDir, fileName);   
		    {	
		        URL url = new URL(imageURL);
		        long startTime = System.currentTimeMillis();

		        Log.d(TAG, "download begining");
		        Log.d(TAG, "download url:" + url);
		        Log.d(TAG, "downloaded file:" + file.getPath()); 

		        /* Open a connection to that URL. */
		        URLConnection ucon = url.openConnection();

		        /*
		         * Define InputStreams to read from the URLConnection.
		         */
		        InputStream is = ucon.getInputStream();
		        // Reads one byte at a time into a growable buffer with an initial capacity of 50,
		        // so the whole file is held in memory before any of it is written.
		        BufferedInputStream bis = new BufferedInputStream(is);

		        /*
		         * Read bytes to the Buffer until there is nothing more to read(-1).
		         */
		        ByteArrayBuffer baf = new ByteArrayBuffer(50);
		        int current = 0;
		        while ((current = bis.read()) != -1) 
		        {
		                baf.append((byte) current);
		        }

		        /* Write the bytes read to the file. */
		        FileOutputStream fos = new FileOutputStream(file);
		        fos.write(baf.toByteArray());
		        fos.close();
		        Log.d(TAG, "download ready in" + ((System.currentTimeMillis() - startTime) / 1000) + " sec");
		        HashMap<String, Object> userinfo = new HashMap<String, Object>();
		    	String message = Utils.lastPathComponent(imageURL) + " " + TeleiphoneMobileActivity.getgAppContext().getString(R.string.downloadedSuccessfully);
		    	userinfo.put("message", message);
		    	userinfo.put("CIPath", file.getAbsolutePath());
		    	userinfo.put("CIDownloadResult",CommonIdentifiers.CIDownloadResultType.CIDownloadSuccessful);
    			// The success notification is posted on the thread that runs this method, which in
    			// setupView is the separate download thread.
    			NotificationCenter.postNotification("CIDownloadStatusNotification", userinfo);
		        
		        // This returned path has the same location as the absolute path sent in the
		        // notification above.
		        resultFilePath = file.getPath();
		    }
		} 
		catch (IOException e) 
		{
		    Log.w(TAG,"Error: " + e);
	    	// Removes the file this download may have left; the name was free when it began.
	    	file = new File(saveDir, fileName);
		    if (file.exists())
		    {
		    	if (file.delete()) 
		    	{
		    		Log.d(TAG, "Temp file was deleted");
		    	} 
		    	else 
		    	{
		    		Log.e(TAG, "Temp file was not deleted!");
		    	}
		    } 
		    // null tells setupView that the download failed, which disables upload and shows an
		    // error dialog.
		    resultFilePath = null;
		}

		return resultFilePath;

	}
	
	@Override
	public void onClick(View v) {
		
		Log.d(TAG, "inONCLICK");
		
		// Dispatches by view id: the play button, the repeat/Cancel button and the upload button.
		switch (v.getId()) 
		{  
		case R.id.upload_preview_play_button:	    				
			onPlayClick(v);
			break;
		case R.id.preview_controller_repeat_button:
			// Checking isEnabled and then disabling both buttons makes a second quick tap do
			// nothing.
			if(repeatButton.isEnabled())
			{
				uploadButton.setEnabled(false);
				repeatButton.setEnabled(false);
				// goBack and the bitmap recycle run 10 ms later on the UI thread; the bitmap is
				// recycled only after goBack has run.
				repeatButton.postDelayed(new Runnable() {
					@Override
					public void run() {
						goBack();
						try {
							if (null != scaledBitmap )
							{
								scaledBitmap.recycle();
								Log.d(TAG, "scaledBitmap.recycle()");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				}, 10);
			}
			break;
		case R.id.preview_controller_upload_button:
			if(uploadButton.isEnabled())
			{
				uploadButton.setEnabled(false);
				repeatButton.setEnabled(false);
				
				if (!mIsPhoto)
				{
					// A playing video is stopped before the upload begins.
					mVideoPreview.stopPlayback();
					mVideoPreview.clearFocus();
				}
					
				// onPreExecute and onPostExecute run on the UI thread, and doInBackground on a
				// worker thread.
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

					private ProgressDialog mProgressDialog;

					@Override
					protected void onPreExecute() {
						mProgressDialog = ProgressDialog.show(mContext, mContext.getString(R.string.PleaseWait), mContext.getString(R.string.Compressing), true);
					}

					@Override
					protected Void doInBackground(Void... args) {
						String uploadFile = mPath;

						// Recompresses only when CINewlyCreated is not Boolean true, so captured
						// and downloaded images go up unchanged; for a picked video decodeFile
						// returns null and the original path is kept.
						if (!Boolean.valueOf(true).equals(mImageInfo.get("CINewlyCreated"))) {
							Bitmap bmp = null;

							try {
								bmp = BitmapFactory.decodeFile(uploadFile);
							} catch (OutOfMemoryError ex) {
								// The image may be too large for memory
								Log.w(toString(), "Not enough memory to decode the file...");
							}

							if (null == bmp) {
								Log.w(toString(), "Unable to decode the file: " + uploadFile);
							} else {
								// Cleared so that a null return or an OutOfMemoryError from
								// compress both fall back to mPath below.
								uploadFile = null;
								try {
									uploadFile = compress(bmp);
								} catch (OutOfMemoryError ex) {
									// The image may be too large for memory
									Log.w(toString(), "Not enough memory to compress the file...");
									Log.w(toString(), "Unable to compress the file: " + mPath);
								}

								if (null == uploadFile) {
									// In case of compression error upload
									// original file
									uploadFile = mPath;
								}
							}
						}

						// Points to either the compressed cache file or the original file.
						Uri uri = Uri.fromFile(new File(uploadFile));
						Log.d(TAG, "uri : " + uri);
						mImageInfo.put("CIUri", uri);
						
						return null;
					}

					@Override
					protected void onPostExecute(Void arg) {
						// The parent must be a ViewFlipper. For children [files view, picker,
						// preview] the loop removes the preview and the picker, then stops at the
						// files view. With no FilesViewController, every child is removed and the
						// lookup below fails inside the try, where it is only logged.
						final ViewFlipper flipper = (ViewFlipper) getParent();
						final int countOfViews = flipper.getChildCount();

						// Remove views above the files view
						for (int i = countOfViews - 1; i>=0 ; i--){
							final View view = flipper.getChildAt(i);
							if (view.getClass()==FilesViewController.class)
								break;
							else
								flipper.removeViewAt(i);
						}
						final int countOfViews1 = flipper.getChildCount();
						
						try 
						{
							Log.i(TAG, flipper.getChildAt(countOfViews1 - 1).getClass().getName());
							flipper.setDisplayedChild(countOfViews1 - 1);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// Posted after the flipper update, so the map now also carries CIUri.
						NotificationCenter.postNotification("CIFileUploadNotification", mImageInfo);
						if(null != scaledBitmap)
							scaledBitmap.recycle();
						
						mProgressDialog.cancel();
					}

				};
				task.execute();
			}
		}
		
		
	}
	
	  /**
     * 
     * @param bmp
     * @return compressed file path or null if compression error
     */
    private String compress(Bitmap bmp) {
    	// The preference rate is scaled to a JPEG quality, e.g. 0.75 becomes 75, with the fraction
    	// truncated by the cast.
    	int quality = (int) (Preferences.defaultPreferences().imageCompressRate() * 100);
    	File compressedFile;
    	
    	do 
    	{
    		// Millisecond timestamps are retried until a name that does not yet exist in the cache
    		// location is found.
    		String fileName = Long.toString(System.currentTimeMillis()) + ".jpg";
    		compressedFile = new File(TeleiphoneMobileActivity.getCacheLocation(), fileName);
		} 
    	while (compressedFile.exists());
    	
		try 
		{
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(compressedFile));
			// Always writes JPEG, whatever the source format was.
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, bos);
			bos.close();
		} 
		catch (FileNotFoundException e) 
		{
			Log.e(toString(), e.getMessage());
			e.printStackTrace();
			// null makes the upload task fall back to the original file.
			return null;
		}
		catch (IOException e) 
		{
			Log.e(toString(), e.getMessage());
			e.printStackTrace();
			return null;
		}
	
		return compressedFile.getAbsolutePath();
	}

	public void goBack()
	{
		// A captured item returns to the activity's own capture picker; a picked item reopens the
		// system content picker with its request code and then backs out of this view.
		if (fromCamera)
		{
			mContext.setImagePickerViewController(mIsPhoto);
		}
		else
		{	
			startActivityForResult = true;
			
			if(mIsPhoto) 
			{
				Intent intentImage = new Intent(Intent.ACTION_GET_CONTENT);
		        intentImage.setType("image/*");
		       
		        mContext.startActivityForResult(intentImage, TeleiphoneMobileActivity.SELECT_IMAGE);			            
			} 
			else
			{	 
				Intent intentVideo = new Intent(Intent.ACTION_GET_CONTENT);
				intentVideo.setType("video/*");
	            mContext.startActivityForResult(intentVideo, TeleiphoneMobileActivity.SELECT_VIDEO);
	        }  
			
			mContext.onBackPressed();
		}
		
		// Video-only teardown: mPlayButton is set only in video mode, and the fullscreen flag was
		// added only there.
		if (!mIsPhoto)
		{
			mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mVideoPreview.setOnPreparedListener(null);
			mPlayButton.setOnClickListener(null);
		}
		// These listeners are removed in both modes so the view no longer reacts to clicks or
		// surface events.
		mVideoPreview.delOnSurfaceDestroyedListener(this);
      	uploadButton.setOnClickListener(null);
       	repeatButton.setOnClickListener(null);
       	
       
		
	}

	public void onPlayClick(View v)
	{
	  
		try 
		{
		    // Toggles playback. While playing, it stops and swaps the button background. Otherwise
		    // it hides the button, hands the video file's descriptor to the VideoView and attaches
		    // a MediaController anchored at frameLayout1.
		    if (mVideoPreview.isPlaying())
			{
				mPlayButton.setBackgroundResource(R.drawable.audio_play_btn_p);
				mVideoPreview.stopPlayback();
			}
			else
			{
				mPlayButton.setVisibility(GONE);
				mVideoPreview.setVideoFD(new FileInputStream(mVideoPath).getFD());
			    mController = new MediaController(mContext);
			    mVideoPreview.setMediaController(mController, findViewById(R.id.frameLayout1));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	@Override
	public void onPrepared(MediaPlayer mp) 
	{
		
		Log.d(TAG, "onPrepared called");
		// Re-enables the play button once the player has prepared the video.
		mPlayButton.setEnabled(true);
		
	}
	
	@Override
	protected void finalize() throws Throwable {
		Log.d(TAG, "Controller is going to be deallocated");
		super.finalize();
	}
	
	public void onSurfaceDestroyed(VideoView vv) {	
		// Brings the play button back when the video surface goes away, so playback can be started
		// again.
		mPlayButton.setVisibility(View.VISIBLE);
	}
	
	public void pausePlayBack() {
		// The null check also covers calls made before setupView has found the view.
		if (mVideoPreview != null && mVideoPreview.canPause())
			mVideoPreview.pause();
	}

}
