/*
 * Shows a full-screen image viewer over a list of file entries, each a HashMap keyed by CIName,
 * CIPath, CIURL, CISize, CIPreview and isPreviewPresent. A thumbnail Gallery, taps and horizontal
 * swipes pick an index. showImageAtIndex then shows the stored preview at once and sets
 * mNeedToLoadImageAtIndex. A background worker thread polls that field, downloads or opens the
 * full file into the cache directory and decodes a downsampled, EXIF-rotated bitmap that replaces
 * the preview. removeSelf nulls mParent, which ends the worker loop; the remaining public methods
 * act on the item at mVisibleItemIndex.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnovel.leapdrive.earthlink.Common.DBManager;
import com.alnovel.leapdrive.earthlink.Common.DetailedController;
import com.alnovel.leapdrive.earthlink.Common.DigiAccess;
import com.alnovel.leapdrive.earthlink.Common.NotificationCenter;
import com.alnovel.leapdrive.earthlink.Common.Preferences;
import com.alnovel.leapdrive.earthlink.Common.RequestManager;
import com.alnovel.leapdrive.earthlink.Common.ShareManager;
import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;
import com.alnovel.leapdrive.earthlink.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class PictureViewController extends LinearLayout implements DetailedController
{
	/**
	 * Also the worker's run flag: the polling loop continues only while this is non-null, so
	 * removeSelf stops it.
	 */
	private View mParent;
    /**
     * The constructor casts the given Context to this type, so any other Context fails with
     * ClassCastException.
     */
    private TeleiphoneMobileActivity mContext;
	private boolean mIsFirstAppearance = true;
	public static final String TAG = "PictureController";
	
	private Gallery     mGallery;
	/**
	 * Index into mItems of the image on screen; written under mLoadIndex by showImageAtIndex, and
	 * read by the worker to decide which image to load and whether a result is still wanted.
	 */
	private int         mVisibleItemIndex;
	private ImageView   mImageView;
	private TextView    mImageName;
	private TextView    mImageName2;
	/**
	 * The constructor copies the list, but the maps inside are the caller's objects, so edits such
	 * as renaming are visible to the caller.
	 */
	private ArrayList<Object>   mItems;
	private ImageAdapter mImageAdapter;

	private Thread worker;
    /**
     * -1 means no load is pending; showImageAtIndex sets it to the chosen index and the worker
     * resets it to -1 before loading.
     */
    protected int mNeedToLoadImageAtIndex = -1;
    /**
     * Guards writes to mVisibleItemIndex and mNeedToLoadImageAtIndex, which the UI thread and the
     * worker thread both touch.
     */
    protected ReentrantLock mLoadIndex;
    ProgressDialog mLoadingDialog;
    
    //Used to catch swipe events
    private float x1,x2;
    /**
     * Coordinates saved on ACTION_DOWN and compared with those of ACTION_UP to classify a gesture.
     */
    private float y1, y2;
    String direction;
    
    public PictureViewController(Context context, ArrayList<Object> plist, int currentIndex, View parentView)
    {
        super(context);
        
        this.mContext = (TeleiphoneMobileActivity)context;
        this.mParent = parentView;
        this.mVisibleItemIndex = currentIndex;
        
        // Copying the list means that clearing mItems in removeSelf leaves the caller's list
        // untouched.
        mItems = new  ArrayList<Object>(plist);
        
        mLoadIndex = new ReentrantLock();
        
        // Lets the viewer rotate with the device; removeSelf sets it back to portrait.
        mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        
        setupView();
    }
    
    public void setupView() 
    {
    	// Inflates the layout, wires the gallery and touch handling, shows the starting preview
    	// and starts the worker thread; the constructor calls it once, and calling it again would
    	// start a second worker.
    	this.mContext.closeOptionsMenu();
    	
    	LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.picture_view, this, true);
        
        mGallery = (Gallery)findViewById(R.id.imagesGallery);
        mImageAdapter = new ImageAdapter(mContext, this, mItems);
        mGallery.setAdapter(mImageAdapter);
        mGallery.setSelection(mVisibleItemIndex);
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView parent, View v,
					int position, long id) {
				// Tapping the thumbnail already on screen does nothing, so no reload is queued.
				if( position != mVisibleItemIndex ) {
					showImageAtIndex( position );
				}
				
			}
        	
        });
        
        mImageView = (ImageView)findViewById(R.id.imageView);
        
        mImageName = (TextView)findViewById(R.id.imageName);
        mImageName2 = (TextView)findViewById(R.id.imageName2);
        
        mImageName.setVisibility(View.GONE);
        mImageName2.setVisibility(View.VISIBLE);
        
        mImageView.setOnTouchListener(new OnTouchListener()
        {
        	
        	public boolean onTouch(View v, MotionEvent event) 
        	{
        		switch ( event.getAction() )
        		{
        			case MotionEvent.ACTION_DOWN:
        				x1 = event.getX();
        				y1 = event.getY();
        				break;
        			case MotionEvent.ACTION_UP:
        				x2 = event.getX();
        				y2 = event.getY();
        				float dx = x2 - x1;
        				float dy = y2 - y1;
        				
        				// Movements of 30 pixels or less on both axes count as a tap and toggle
        				// the thumbnail strip instead. Example: dx = -80, dy = 20 is
        				// horizontal-dominant and negative, so it is a left swipe that advances to
        				// the next image if one exists.
        				if( Math.abs(dx) > 30 || Math.abs(dy) > 30 ) {
        						
        						if(Math.abs(dx) > Math.abs(dy)) {
        							if(dx > 0 ) {
        								direction= "right"; 
        							}
        							else {
        								direction = "left";
        							}
        						}
        						else {
        							if(dy > 0 ) {
        								direction= "down"; 
        							}
        							else {
        								direction= "up"; 
        							}
        						}

     							// Only horizontal swipes change the image; up and down swipes set
     							// direction but have no effect. The bounds checks stop at the
     							// first and last items.
     							if( direction.equals("left") ) {
									if( mVisibleItemIndex+1 < mItems.size() )
									{
										showImageAtIndex(++mVisibleItemIndex);
										mGallery.setSelection(mVisibleItemIndex);
										mImageAdapter.notifyDataSetChanged();
									}
      							}
     							else if( direction.equals("right") ) {
									if( mVisibleItemIndex >0 )
									{
										showImageAtIndex(--mVisibleItemIndex);
										mGallery.setSelection(mVisibleItemIndex);
										mImageAdapter.notifyDataSetChanged();
									}
     							}
      					}
        				else {
        					fillScreenSwitch();
        				}
        		}
				// Returning true consumes ACTION_DOWN, which is needed for the matching ACTION_UP
				// to reach this listener.
				return true;
        	}
        });
        
        mLoadingDialog = new ProgressDialog(mContext);
        
        // Shows the preview for the starting index and queues its full-size load for the worker
        // started below.
        showImageAtIndex(mVisibleItemIndex);
        
        worker = new Thread(new Runnable() {
			
			public void run() {
				// Polls about once a second; the loop only exits once removeSelf has set mParent
				// to null, after the current sleep or load finishes.
				while( mParent != null) {
					
					if(mNeedToLoadImageAtIndex != -1)
					{

						boolean hasWiFi = DigiAccess.isLocalWiFiAvailable();
				        boolean shouldUse3G = Preferences.defaultPreferences().shouldSyncWith3G();
				        // The loading dialog is only shown when WiFi is available or 3G sync is
				        // enabled, but the load below runs in either case.
				        if(hasWiFi || shouldUse3G)
				        {
							if( mContext == null )
								return;
							mContext.runOnUiThread(new Runnable(){
								
								public void run() {
									mLoadingDialog = null;
									
									if( mContext != null ) {
										mLoadingDialog = new ProgressDialog(mContext);
		
										mLoadingDialog.setMessage(mContext.getString(R.string.Loading));
								        mLoadingDialog.show();
								        
								        mLoadingDialog.onStart();
									}
									
								}
							});
			
				        }

							// The flag is cleared before loading, so a new selection made during
							// the load sets it again and causes another pass.
							mLoadIndex.lock();
							Log.d(TAG, "[worker]  trying to set mNeed = -1 ...");
							mNeedToLoadImageAtIndex = -1;
							mLoadIndex.unlock();
							
							Log.d(TAG, "[worker] starting loadImageAtIndex( " + String.valueOf(mVisibleItemIndex) + " )...");
							
							// Loads the current visible index rather than the flag's value, so
							// quick successive selections collapse into one load of the latest
							// image.
							loadImageAtIndex( mVisibleItemIndex );
						
					} else {
						
						try {
				            Log.d(TAG, "[worker]  trying to sleep for 1 sec...");
				            Thread.sleep(1000);
				        } catch (InterruptedException e) {
				        	Log.d("TAG", "[worker] interrupted!");
				            e.printStackTrace();
				        }
					}
				}
				
				Log.d(TAG, "[worker]  aborting loop...");
			}
		}, "worker");
        
        worker.start();

		// The first call flips the strip and gallery from their inflated visibility; each later
		// call, from a tap, flips them again.
		fillScreenSwitch();
    }

	private void fillScreenSwitch() {
		View lay1 = findViewById(R.id.linearLayout1);
		// linearLayout1 and the gallery are always shown or hidden together, decided by the
		// current state of linearLayout1.
		int strip = lay1.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
		lay1.setVisibility(strip);
		mGallery.setVisibility(strip);
		mImageName2 .setVisibility(View.VISIBLE);
		mImageName.setVisibility(View.GONE);
	}

	/*
     * Refreshes the gallery adapter after a short delay so the Gallery view
     * can settle before the data change is applied.
     */
    public void showGallerySelection()
    {
    	// The Thread is never started; postDelayed only runs its run() on the UI thread after 500
    	// ms, and mParent must still be non-null at call time.
    	mParent.postDelayed(new Thread()
    	{
    		public void run()
    		{
    			mImageAdapter.notifyDataSetChanged();
    		}
    	}, 500);
    }
	
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
        
		// Runs once, on the first draw after attachment, rather than in the constructor.
		if ( mIsFirstAppearance )
		{
			mIsFirstAppearance = false;
			
			// Exact class comparison, so a subclass of FilesViewController as parent does not get
			// its list re-enabled.
			if ( mParent.getClass() == FilesViewController.class ) 
			{
				Log.d(TAG, "enable parent list view");
				((FilesViewController)mParent).enableFileListView();
			}
			
			boolean hasWiFi = DigiAccess.isLocalWiFiAvailable();
	        boolean shouldUse3G = Preferences.defaultPreferences().shouldSyncWith3G();
	        // With neither WiFi nor 3G sync allowed, the user is told once; the OK button only
	        // closes the dialog.
	        if(!hasWiFi && !shouldUse3G)
	        {
	        	Log.e(TAG, " NO WiFi && NO 3G Sync!");
	        	AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				alert.setMessage(R.string.SynchronizationVia3GIsOffNotificationText);
				alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				AlertDialog dialog = alert.create();
				dialog.show();
	        }
			
		}
	}
	
	private void showImageAtIndex(int index)
	{
		// Any loading dialog from an earlier selection is dropped, since that image is no longer
		// wanted.
		if( mLoadingDialog != null && mLoadingDialog.isShowing() )
        {
        	mLoadingDialog.cancel();
        }
		
		mLoadIndex.lock();
		
		try {
			mVisibleItemIndex = index;
	        HashMap<String, Object> item = (HashMap<String, Object>)mItems.get(index);
	        
	        // Each item must hold isPreviewPresent as a Boolean, or unboxing throws. When it is
	        // false and CIPreview bytes exist they are decoded and shown; when it is true a
	        // placeholder drawable is shown; when it is false with no bytes the previous image
	        // stays.
	        if((Boolean)item.get("isPreviewPresent") == false){
	        	 byte[] imgData = (byte[])item.get("CIPreview");
	        	 if(imgData != null) {
	        		 Bitmap img = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);

		        	 mImageView.setImageBitmap(img);
	        	 }
	        }else
	        	mImageView.setImageResource( R.drawable.image_preview_lrg);
	        
	        mImageName.setText((String)item.get("CIName"));
	        mImageName2.setText((String)item.get("CIName"));
	        
	        // Signals the worker, which polls this field, to fetch the full-size image for this
	        // index.
	        mNeedToLoadImageAtIndex = index;
	        Log.d(TAG, "Setting mNeed = " + String.valueOf(mNeedToLoadImageAtIndex));
		} finally {
			mLoadIndex.unlock();
		}
	}
	
	/**
	 * Runs on the worker thread. The index is checked before and after the slow decode, so a
	 * result arriving after the user moved on is dropped and never overwrites the newer preview.
	 */
	private void loadImageAtIndex(int index)
	{
			if(  index == mVisibleItemIndex ) {
				
				final Bitmap bmp = imageAtIndex(index);
	
					if( index == mVisibleItemIndex && bmp != null && mContext != null ) {
						mContext.runOnUiThread(new Runnable() {
							public void run() {
								mImageView.setImageBitmap(bmp);
								
								if( mLoadingDialog != null && mLoadingDialog.isShowing() )
								{
									mLoadingDialog.cancel();
								}
							}
						});
					}
					else {
						// On a failed load only the dialog is closed; the preview stays on screen
						// and no retry is queued here.
						if( index == mVisibleItemIndex && bmp == null && mContext != null ) {
							Log.e(TAG, "image is null try once more");
							mContext.runOnUiThread(new Runnable(){
								public void run() {
									if( mLoadingDialog != null && mLoadingDialog.isShowing() )
									{
										mLoadingDialog.cancel();
									}
								}
							});
						}
					}
			}
	}
	
	/**
	 * Returns a bitmap for the item, or null on any failure or when the user has moved to another
	 * index. Items with a CIURL are downloaded over the network into the cache; items without one
	 * are opened through RequestManager, whose returned PathHash names the cached file.
	 */
	private Bitmap imageAtIndex(int index)
    {
        HashMap<String, Object> dict = (HashMap<String, Object>)mItems.get(index);
        String url = (String)dict.get("CIURL");
        
        String s_size = dict.get("CISize").toString();
	    long size = Long.valueOf(s_size);

	    // The item's CISize must not exceed the free size reported by Utils minus 5 * 1024 * 1024
	    // (5,242,880). Example: if 10,000,000 is reported, items up to 4,757,120 pass. Larger
	    // items get the alert below and a null result.
	    if( size <= (Utils.getFreeMemorySize()-(5*1024*1024)) )
	    {
	        HashMap<String, Object> userData = new HashMap<String, Object>();
	        InputStream is = null;
	        FileOutputStream fos = null;
	        File filePath = null;
	        String path = (String)dict.get("CIPath");
	        if(url != null) {
	            try {
	            	// Fall back to plain HTTP when HTTPS is disabled
	        		if(!DigiAccess.ShouldUseHTTPS()) {
	         		 // Replaces every occurrence of "https" in the URL, not only the scheme.
	         		 url = url.replace("https", "http");
	         	    }

	                URLConnection ucon = RequestManager.defaultManager().downloadURLForURL(url).openConnection();

	                is = new BufferedInputStream(ucon.getInputStream());
	                
	                // The cache file is named from the path's hash plus its extension, so the same
	                // path always maps to the same cache file and a new download overwrites it.
	                String cacheFileName = String.valueOf(DBManager.hashForPath(path)) + Utils.pathExtension(path, true);

	                filePath = new File(TeleiphoneMobileActivity.getCacheLocation(), cacheFileName);
	                fos = new FileOutputStream(filePath);
	                byte[] fileData = new byte[4096];
	                int current = -1;
		            
	                while((current = is.read(fileData)) != -1)
	                {
	                	fos.write(fileData, 0, current);
	                }
	                fos.close();

	            } catch(Exception e) {
	                e.printStackTrace();
	                return null;
	            } finally {
	                Utils.silentClose(fos);
	                Utils.silentClose(is);
	            }
	        } else {
	            try {
	                // Any exception here leaves userData as the empty map created above, which
	                // then fails the PathHash check and returns null.
	                userData = RequestManager.defaultManager().openPath(path, 0);
	            } catch (Exception e1) {
	                e1.printStackTrace();
	            }
	            if ( userData != null ) {
	                if((userData).containsKey("PathHash")){
	                    String pathHash = (String)((userData).get("PathHash"));
	                    if(pathHash == null)
	                    	return null;
	                    try {
	                    	filePath = new File(TeleiphoneMobileActivity.getCacheLocation(), pathHash);
	                    } catch(Exception e) {
	                    	Log.e(TAG, "Handled null pointer exception");
	                    	e.printStackTrace();
	                    	return null;
	                    }
	                    Log.i(TAG, "file was opened");
	                    if ( mContext == null ) return null;
	                }
	                
	                else 
	                	return null;
	            }
	            else {
	            	Log.i(TAG, "imageAtIndex() returned null");
	            	return null;
	            }
	        }
	        try {
	            is = new FileInputStream(filePath);
	        } catch (FileNotFoundException e1) {
	            e1.printStackTrace();
	        }
	        
	        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        // This first pass reads only the image dimensions, without allocating pixels, to
	        // choose a sample size.
	        o.inJustDecodeBounds = true;
	        BitmapFactory.decodeStream(is, null, o);
	        Utils.silentClose(is);
	        ExifInterface exif = null;
	        try {
	        	exif = new ExifInterface(filePath.getPath());        	
	        } catch (Exception e1){
	            e1.printStackTrace();
	            return null;
	        }
	        
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
	        // The target is the screen's shorter side. Example: on a 480x800 display,
	        // REQUIRED_SIZE is 480.
	        int REQUIRED_SIZE = display.getWidth() < display.getHeight() ? display.getWidth():display.getHeight();
	        
	        boolean rotate = (orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
	        		orientation == ExifInterface.ORIENTATION_ROTATE_270);
	        
	        // Picks the image side that will lie along the screen's shorter side; a 90 or 270
	        // degree EXIF rotation swaps width and height.
	        int size_tmp = ((REQUIRED_SIZE == display.getWidth() && !rotate) || (REQUIRED_SIZE != display.getWidth() && rotate)) ? o.outWidth : o.outHeight;
	    
	        int scale = 1;
	        // Halves until the side is below the target, so scale is a power of two. Example: side
	        // 2592 with target 480 gives 1296, 648, 324, so scale is 8. A side exactly equal to
	        // the target still gets scale 2.
	        while(size_tmp >= REQUIRED_SIZE)
	        {
	        	size_tmp/=2;
	        	scale*=2;
	        }

	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
	        Bitmap retVal = BitmapFactory.decodeFile(filePath.getPath(), o2);
	        // Only files opened through openPath are closed again; downloaded files were written
	        // and closed directly.
	        if(url == null) {
	            try {
	                RequestManager.defaultManager().closePath(path, userData, false);
	            } catch (Exception e2) {
	                e2.printStackTrace();
	            }
	        }
	        
	        // The EXIF rotation is baked into the bitmap, since ImageView does not read EXIF
	        // itself.
	        if(orientation == ExifInterface.ORIENTATION_ROTATE_90 && retVal!=null)
	        {
	            Matrix matrix = new Matrix();
	            matrix.postRotate(90);
	            retVal = Bitmap.createBitmap(retVal, 0, 0, retVal.getWidth(), retVal.getHeight(), matrix, true);
	        }
	        else if(orientation == ExifInterface.ORIENTATION_ROTATE_180 && retVal!=null)
	        {
	            Matrix matrix = new Matrix();
	            matrix.postRotate(180);
	            retVal = Bitmap.createBitmap(retVal, 0, 0, retVal.getWidth(), retVal.getHeight(), matrix, true);
	        }
	        else if(orientation == ExifInterface.ORIENTATION_ROTATE_270 && retVal!=null)
	        {
	            Matrix matrix = new Matrix();
	            matrix.postRotate(270);
	            retVal = Bitmap.createBitmap(retVal, 0, 0, retVal.getWidth(), retVal.getHeight(), matrix, true);
	        }
	        
	        // The user may have swiped during the decode; a stale bitmap is discarded here and
	        // never shown.
	        if( mVisibleItemIndex != index ) {
	        	retVal = null;
	        }

	        return retVal;

	    }
	    else
	    {
	        Log.e("mytest", "Not enough free space, free space is " + String.valueOf(Utils.getFreeMemorySize()));
	        // The alert must be built on the UI thread because this method runs on the worker.
	        mContext.runOnUiThread(new Runnable() {
	            public void run() {
	                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
	                alert.setTitle(R.string.NotEnoughSpaceErrorTitle);
	                alert.setMessage(R.string.NotEnoughPhoneSpaceErrorMessage);
	                alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    }
	                });
	                AlertDialog dialog = alert.create();
	                dialog.show();

	            }
	        });
	    }
	                
	    return null;
    }
	
	public void removeSelf()
	{
		// Undoes the sensor orientation set in the constructor. After this call mItems is null, so
		// the item actions below must not be called.
		mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Log.d(TAG, "prepareToRemoveSelf");
		if( mLoadingDialog != null && mLoadingDialog.isShowing() ) {
			mLoadingDialog.dismiss();
		}
		
		mItems = null;
		// Nulling mParent is what makes the worker loop exit on its next check.
		mParent = null;
	}
	
    /**
     * Only logs; releases nothing.
     */
    protected void finalize() throws Throwable
    {
    	Log.d(TAG, "PictureViewController is going to be deallocated");
    	super.finalize();
    }
    
	public void shareCurrentItem()
	{
		// All the item actions below operate on the entry at mVisibleItemIndex.
		HashMap<String, Object> item = (HashMap<String, Object>)mItems.get(mVisibleItemIndex);
		
		String newPath = (String)item.get("CIPath");
		ShareManager shareManager = new ShareManager(mContext, newPath, null, false, true, false, false);
		shareManager.startDialog();
	}
	
	/**
	 * Does nothing except log.
	 */
	public void holdCurrentItem()
	{
		Log.d(TAG, "pauseSlideShow()");
		return;
	}
	
	public void downloadCurrentItem()
	{
		HashMap<String, Object> item = (HashMap<String, Object>)mItems.get(mVisibleItemIndex);
		
		boolean isDownloadStarted = RequestManager.defaultManager().downloadFile(item);
		
		// A false result from downloadFile is reported to the user as lack of phone space.
		if (isDownloadStarted == true) 
		{
			String name = item.get("CIName").toString();
			String message = getResources().getString(R.string.startDownloading) + " " + name;
			mContext.triggerNotification(message);
		}
		else
		{
			mContext.showDialog(TeleiphoneMobileActivity.NO_PHONE_SPACE_ALERT);
		}
	}
	
	public void renameCurrentItem()
	{
		Utils.showRenameDialog(mContext, this, (HashMap<String, Object>)mItems.get(mVisibleItemIndex));
	}
	
	/**
	 * Updates the shared item map and both labels; the on-screen bitmap is left unchanged.
	 */
	public void finishRenamingCurrentItem(String newItemPath)
	{
		HashMap<String, Object> item = (HashMap<String, Object>)mItems.get(mVisibleItemIndex);
		item.put("CIPath", newItemPath);
		item.put("CIName", Utils.lastPathComponent(newItemPath));	
		
		mImageName.setText(Utils.lastPathComponent(newItemPath));
		mImageName2.setText(Utils.lastPathComponent(newItemPath));
	}
	
	public void moveCurrentItem()
	{
		String itemPath = (String)((HashMap<String, Object>)mItems.get(mVisibleItemIndex)).get("CIPath");
		
		// Assumes the parent is a ViewFlipper. The count is read before adding, so it equals the
		// new child's index: with two children the move view lands at index 2 and is then
		// displayed.
		int countOfViews = ((ViewFlipper)getParent()).getChildCount();
		
		((ViewFlipper)getParent()).addView( new MoveFileController(mContext, itemPath, "/", this, false));
		((ViewFlipper)getParent()).setDisplayedChild(countOfViews);
	}
	
	public void deleteCurrentItem()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		alert.setTitle(mContext.getString(R.string.menuDelete));
		alert.setMessage(R.string.FilesDeleteActionText);
		alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// The index is read when OK is pressed, not when the dialog opens.
				String path = ((HashMap<String, Object>)mItems.get(mVisibleItemIndex)).get("CIPath").toString();
				
				boolean result = RequestManager.defaultManager().removeFile(path);
				if (result == false) 
				{
					mContext.showDialog(TeleiphoneMobileActivity.FILE_REMOVE_FAILURE);
				}
				else 
				{	
					HashMap<String, String> info = new HashMap<String, String> ();
					info.put("itemPath", path);
					// After a successful delete, listeners are told the file is gone and its
					// parent directory changed, and then this viewer is left via the activity's
					// back handling.
					NotificationCenter.postNotification("CIFileRemovedFromContextMenu", info);
					
					HashMap<String, Object> userinfo = new HashMap<String, Object> ();
					userinfo.put("CIPath", Utils.getParentPath(path));
					NotificationCenter.postNotification("CIDirectoryContentsUpdateFinishedNotification", userinfo);
					
					mContext.onBackPressed();
				}
			}
		});
		alert.setNegativeButton(R.string.Cancel, null);
		alert.show();
	}
}
