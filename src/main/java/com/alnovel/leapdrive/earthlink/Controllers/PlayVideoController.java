/*
 * Plays videos from a list of item maps as a full-screen, landscape view inside a ViewFlipper. The
 * constructor inflates the layout and shows a loading dialog, and the first draw starts the
 * current item. The playback address is resolved on a background thread and handed to the
 * VideoView on the UI thread, after which onPrepared hides the loading indication and starts
 * playback. Completion, errors and the next and previous buttons all go through stopPlayingItem,
 * which moves mCurrentItem on and then plays the next video, replaces the flipper's last child
 * with an image or audio view, or goes back when the list runs out. The DetailedController methods
 * (share, download, rename, delete) act on the same mPlayList entry at mCurrentItem.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.alnovel.leapdrive.earthlink.Common.DetailedController;
import com.alnovel.leapdrive.earthlink.Common.DigiAccess;
import com.alnovel.leapdrive.earthlink.Common.NotificationCenter;
import com.alnovel.leapdrive.earthlink.Common.Preferences;
import com.alnovel.leapdrive.earthlink.Common.RequestManager;
import com.alnovel.leapdrive.earthlink.Common.ShareManager;
import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;
import com.alnovel.leapdrive.earthlink.utils.Utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the VideoView's prepared, error and completion listener, and as the target of the item
 * menu actions.
 */
public class PlayVideoController extends LinearLayout implements OnPreparedListener, OnErrorListener , OnCompletionListener, DetailedController {

	public static final String TAG = "PlayVideoController";	
	
	private TeleiphoneMobileActivity mContext;
	private TableRow mHeader;
	private TextView mHeaderLabel;
	private LinearLayout mLoadingLayout;
	
	/**
	 * Each entry is cast to HashMap<String, Object> and read by key: CIName and CIPath, plus
	 * optional CIURL and CIMimeType.
	 */
	private ArrayList<Object> mPlayList;
	/**
	 * Index into mPlayList. stopPlayingItem adds one before choosing what to show, so the
	 * navigation listeners only adjust it relative to that step.
	 */
	private int mCurrentItem;
	private CustomMediaController mController;
	private VideoView mVideoHolder;
	/**
	 * Lets onPrepared start playback on its own. pausePlayBack clears it and resume sets it again.
	 */
	private boolean mShouldStart = true;
	/**
	 * Makes dispatchDraw switch orientation and start playback only on the first draw.
	 */
	private boolean mIsFirstAppearance = true;
	
	/**
	 * stopPlayingItem(true) adds one to the index, so this moves on to the following item.
	 */
	private final OnClickListener mNextListener = new OnClickListener() {
        public void onClick(View v) {
        	stopPlayingItem(true);        	
        }
    };
    
    private final OnClickListener mPrevListener =new OnClickListener() {
        public void onClick(View v) {
        	// Subtract two so that the increment in stopPlayingItem lands on the previous item.
        	// For example, index 3 becomes 1 here and then 2.
        	mCurrentItem = mCurrentItem - 2;   
        	stopPlayingItem(true);
        }
    };
    
    /**
     * Written on the worker thread in playVideoAtUrl and read by onError to choose the message. It
     * stays false until an address has been resolved.
     */
    private boolean mIsFileExist;
	ProgressDialog mLoadingDialog;
	/**
	 * Keeps onError from stacking dialogs. The dialog's OK and cancel handlers clear it.
	 */
	private boolean mIsDialogOnScreen = false;
	
	/**
	 * Set by showBars. hideBars only hides the header when the last showBars call passed true.
	 */
	private boolean mCanHideBars = false;
	
	protected boolean isPlaying;
	
	/**
	 * Builds a one-entry play list from the stream URL, so mCurrentItem stays at 0.
	 */
	public PlayVideoController(Context context, String streamUrl) {
		super(context);
		
		mContext = (TeleiphoneMobileActivity) context;
		
		Log.v("PlayVideoController","Start play video url = "+streamUrl);
		
		// The stream plays as a one-item play list; setupView inflates the layout
		mPlayList = Utils.playListForURL(streamUrl);
		
		isPlaying = true;
		
		setupView();		
	}
	
	/**
	 * currentItem must be a valid index, because setupView reads that entry's name right away.
	 */
	public PlayVideoController(Context context, ArrayList<Object> playList, int currentItem) {
		super(context);
		
		mContext = (TeleiphoneMobileActivity) context;
		mPlayList = playList;
		mCurrentItem = currentItem;
		
		setupView();
	}
	
	private void setupView() {
		mContext.closeOptionsMenu();
		
		// Swallows the camera key. Back reveals the inline loading layout before the dialog's own
		// back handling runs.
		mLoadingDialog = new ProgressDialog(mContext) {
			    @Override
			    public boolean onKeyDown(int keyCode, KeyEvent event) {
			    	if (keyCode == KeyEvent.KEYCODE_CAMERA)
			    		return true;
			        if (keyCode == KeyEvent.KEYCODE_BACK) {
			        	mLoadingLayout.setVisibility(View.VISIBLE);
			        }
			        return super.onKeyDown(keyCode, event);
			    }
			};     
		       		
		mLoadingDialog.setMessage(mContext.getString(R.string.Loading));
		
		LayoutInflater factory = (LayoutInflater) getContext()
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		factory.inflate(R.layout.play_video_controller, this, true);
		
		mHeader = (TableRow) findViewById(R.id.tableRow1);
		mVideoHolder = (VideoView) findViewById(R.id.videoView1);	
	
		// Next is wired only when the item is not the last, and previous only when the index is
		// above 0. Otherwise null is passed for that button.
		mController = new CustomMediaController(mContext);
		mController.setPrevNextListeners(
					(mCurrentItem != mPlayList.size() - 1)?mNextListener:null,
					(mCurrentItem > 0)?mPrevListener:null);
		mController.setMediaPlayer(mVideoHolder);

		mVideoHolder.setOnPreparedListener(this);
		mVideoHolder.setOnErrorListener(this);
		mVideoHolder.setOnCompletionListener(this);
		
		mController.onFinishInflate();
		
		mHeaderLabel = (TextView) findViewById(R.id.mHeaderLabel);
		// Shows the current entry's CIName in the header row.
		String itemName = (String) ((HashMap<String, Object>) mPlayList.get(mCurrentItem)).get("CIName");
		mHeaderLabel.setText(itemName);
		
		mLoadingLayout = (LinearLayout)findViewById(R.id.loadingLinear);
		mLoadingLayout.setVisibility(View.GONE);
		
		mLoadingDialog.show();    
		mLoadingDialog.onStart();
	
		LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);        
		mVideoHolder.setLayoutParams(params);
		
		try {
			mVideoHolder.setMediaController(mController);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The first draw forces landscape and full screen and then plays the current item. Later draws
	 * only do the normal drawing.
	 */
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);			
		
		if (mIsFirstAppearance) {
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			mContext.getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			
			mIsFirstAppearance = false;
			
			isPlaying = true;
			playItem(mPlayList.get(mCurrentItem));			
		}		
	}
	
	/**
	 * Refreshes the prev and next wiring for the current index and hides both loading indicators.
	 * It starts playback through the view's message queue unless pausePlayBack cleared
	 * mShouldStart.
	 */
	public void onPrepared(MediaPlayer mediaPlayer)
	{
	    Log.d(TAG, "onPrepared called");
	    	    
	    mController.setPrevNextListeners(
				(mCurrentItem != mPlayList.size() - 1)?mNextListener:null,
				(mCurrentItem > 0)?mPrevListener:null);
	    
	    mLoadingDialog.hide();
	    mLoadingLayout.setVisibility(View.GONE);
	    
	    if (mShouldStart)
	    	mVideoHolder.post( new Runnable() {
				public void run() {
					mVideoHolder.start();
				};
			});
	}
    
	/**
	 * Always passes CIPath. CIURL is passed as a string when present, and otherwise as null.
	 */
	private void playItem(Object item) {
		HashMap<String, Object> itemInfo = (HashMap<String, Object>) item;
		String filePath = (String)itemInfo.get("CIPath");
		
		String url = null;
		if (itemInfo.get("CIURL") != null) {
			url = itemInfo.get("CIURL").toString();
			
			Log.v(TAG,"    url = " + url.toString());
		}
		

		playVideoAtUrl(filePath,url);
	}
	
	/**
	 * A finished video advances to the next item exactly like the next button does.
	 */
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "onCompletionon");
		
	
		stopPlayingItem(true);
		
	}
		
	/**
	 * Plays only when local Wi-Fi is available or the 3G sync preference is on. Otherwise it shows
	 * an alert and leaves the index and view unchanged.
	 */
	private void playVideoAtUrl(final String filePath, final String url) {
		boolean isWiFiAvailable = DigiAccess.isLocalWiFiAvailable();
		boolean shouldSyncWith3G = Preferences.defaultPreferences().shouldSyncWith3G();

		if (isWiFiAvailable || shouldSyncWith3G) {
			mLoadingLayout.setVisibility(View.GONE);
			mLoadingDialog.show();    
			mLoadingDialog.onStart();
			// The download address is resolved off the UI thread. Only the VideoView update is
			// posted back to it.
			new Thread() {
				@Override
				public void run() { 
					try {
						String fileUrl;
						
						// Without CIURL, the address comes from the path and existence is checked
						// through the file details. With CIURL, the file is taken to exist.
						if (url == null) {
							URL downloadURL = RequestManager.defaultManager().downloadURLForPath(filePath);
							
							fileUrl = downloadURL.toString();
							
							mIsFileExist = DigiAccess.getDefaultDigiAccess().getFileDetails(filePath) == null ? false : true;
							
						} else {
							URL downloadURL = RequestManager.defaultManager().downloadURLForURL(url);
							
							fileUrl = downloadURL.toString();
							
							mIsFileExist = true;
							
						}
						
						mVideoHolder.post( new Runnable() {
							public void run() {

								// Setting the URI makes the VideoView prepare the media, which
								// leads to onPrepared or onError.
								mVideoHolder.setVideoURI(Uri.parse(fileUrl));
							};
						});
											
					} catch (Exception e) {
						// If resolving fails, the loading UI is cleared and the failure goes
						// through onError with a null player, so the user gets the same dialog.
						mVideoHolder.post( new Runnable() {
							public void run() {
								mLoadingLayout.setVisibility(View.GONE);
								mLoadingDialog.hide();								
								// No address to play: say so, as a playback error does
								onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
							};
						});
						e.printStackTrace();
					}
				}
			}.start();	
		}
		else {
			// Neither Wi-Fi nor 3G sync is allowed. The OK button only closes the alert.
			Log.e(TAG, " NO WiFi && NO 3G Sync!");
			
			mLoadingDialog.hide();
			mLoadingLayout.setVisibility(View.GONE);
			
			AlertDialog.Builder alert = new AlertDialog.Builder(mContext);			
			alert.setMessage(R.string.SynchronizationVia3GIsOffNotificationText);
			
			alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}
			});
			
			AlertDialog dialog = alert.create();
			dialog.show();
		}
	}

	/**
	 * Stops and pins the header only when something is actually playing.
	 */
	private void stopPlayBack() {
		if (mVideoHolder.isPlaying()) {
			mVideoHolder.stopPlayback();
			showBars(false);
		}
	}

	/**
	 * With shouldBack false it only stops playback and the controls. With true it advances the
	 * index and picks the next view from the new item's MIME type. For example, with 3 items at
	 * index 2, the index becomes 3, which is not below the size, so it goes back to the files
	 * view.
	 */
	protected void stopPlayingItem(boolean shouldBack) {
		
		showBars(false);		
		mController.hide();
		
		if (mVideoHolder.isPlaying()) {
			mVideoHolder.stopPlayback();
		}
		
		if (shouldBack) {
			mCurrentItem++;

			if (mPlayList.size() > mCurrentItem) {			
				// If the type is none of video, image or audio, the index stays advanced and
				// nothing else happens.
				String mCurrentItemMimeType = mimeTypeOfFileAtIndex(mCurrentItem);				
				
				if (Utils.isMimeTypeVideo(mCurrentItemMimeType)) {
					mController.setPrevNextListeners(
								(mCurrentItem != mPlayList.size() - 1)?mNextListener:null,
								(mCurrentItem > 0)?mPrevListener:null);
					String itemName = (String) ((HashMap<String, Object>) mPlayList.get(mCurrentItem)).get("CIName");
					mHeaderLabel.setText(itemName);
					
					isPlaying = true;
					
					playItem(mPlayList.get(mCurrentItem));
				}
				else if (Utils.isMimeTypeImage(mCurrentItemMimeType)) {
					// Replaces the flipper's last child with a slide show at the same index and
					// returns the activity to portrait, non-full-screen mode.
					stopPlayBack();
					
					ViewFlipper flipper = (ViewFlipper) this.getParent();

					if (flipper != null) {
						flipper.removeViewAt(flipper.getChildCount() - 1);
		            
						SlideShowViewController galleryControl = 
								new SlideShowViewController(mContext, mCurrentItem, this, mPlayList);
						flipper.addView(galleryControl);
		            
						flipper.setDisplayedChild(flipper.getChildCount() - 1);
						
						//
						// Return app to Portrait mode
						//
						mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}	
				}
				else if (Utils.isMimeTypeAudio(mCurrentItemMimeType)) {
					// Replaces the flipper's last child with an audio player at the same index,
					// with the same portrait restore.
					stopPlayBack();
					
					ViewFlipper flipper = (ViewFlipper) this.getParent();

					if (flipper != null) {
						flipper.removeViewAt(flipper.getChildCount() - 1);
		            
						PlayAudioController audioControl = 
								new PlayAudioController(mContext, mPlayList, mCurrentItem);
						flipper.addView(audioControl);
		            
						flipper.setDisplayedChild(flipper.getChildCount() - 1);
						
						//
						// Return app to Portrait mode
						//
						mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
				}
			}
			else {
				backToFilesView();
			}
		}
	}
	
	/**
	 * Prefers the entry's CIMimeType and otherwise derives the type from the extension of CIName.
	 * Returns null for an out-of-range index.
	 */
	private String mimeTypeOfFileAtIndex(int i) {
		String retVal = null;

		if (i >= 0 && i < mPlayList.size()) {
			HashMap<String, Object> item = (HashMap<String, Object>) mPlayList.get(i);
			String name = (String) item.get("CIName");
			
			if (item.get("CIMimeType") != null) {
				retVal = (String) item.get("CIMimeType");
			}
			if (retVal == null) {
				retVal = Utils.mimeTypeForExtension(Utils.pathExtension(name));
			}
		}

		return retVal;
	}

	/**
	 * Does nothing when detached. Otherwise it stops playback, shows the previous flipper child,
	 * removes this view and restores portrait.
	 */
	public void backToFilesView() {
		
		if (this.getParent() != null) {	
			
			if (mVideoHolder != null)
				mVideoHolder.stopPlayback();
			
			((ViewFlipper) this.getParent()).showPrevious();				
			((ViewFlipper) this.getParent()).removeView(this);
			
			//
			// Return app to Portrait mode
			//
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	/**
	 * Restores portrait and drops the list, video view and controller. Later calls that use any of
	 * them would hit null references.
	 */
	public void removeSelf() {
	    Log.d(TAG, "prepareToRemoveSelf PlayVideoControllerNew");
	    //
	    // Return app to Portrait mode
	    //
	    mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    mPlayList = null;
	    mVideoHolder = null;
	    mController = null;
	    
	    mLoadingDialog.dismiss();
	}


	/**
	 * Shows at most one error dialog at a time. A missing file gets the not-found message and
	 * updates the view beneath this one; any other failure gets the cannot-play message. Always
	 * returns true.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (!mIsDialogOnScreen) {
			int message;
			
			if (!mIsFileExist) {
				message = R.string.fileNotFound;
				
					ViewFlipper flipper = (ViewFlipper) this.getParent();
	
					if (flipper != null) {
						int n = flipper.getChildCount();
						// n - 2 is the child just below this one, assuming this view is the last
						// child. A files list refreshes, and a search list drops the current
						// entry.
						final View v = flipper.getChildAt(n - 2);
						if (v.getClass() == FilesViewController.class) {
							v.post(new Runnable() {
								public void run() {
									((FilesViewController) v).refresh(true);
								}
							});
						} else if (v.getClass() == SearchViewController.class) {
							v.post(new Runnable() {
								public void run() {
									((SearchViewController) v).deleteItem((HashMap<String, Object>) mPlayList.get(mCurrentItem));
								}
							});
						}
					}
			}
			else {
				message = R.string.CanNotPlayThisVideo;
			}
			
			mLoadingLayout.setVisibility(View.GONE);
			
			mIsDialogOnScreen = true;			
			
			final int messageId = message;
			
			// The dialog is built on the UI thread. Both OK and cancel clear the flag and advance
			// to the next item.
			mVideoHolder.post( new Runnable() {
				public void run() {
					mLoadingDialog.hide();						
					AlertDialog.Builder alert = new AlertDialog.Builder(mContext);				
					alert.setTitle(R.string.error);
					
					alert.setMessage(messageId);
					
					alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mIsDialogOnScreen = false;
							stopPlayingItem(true);
						}
					});
					
					alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mIsDialogOnScreen = false;
							stopPlayingItem(true);
						}
					});
					
					AlertDialog dialog = alert.create();
					dialog.show();
				};
			});
			 
		}
		
	    // Returning true tells the OS the error was handled.
	    // Returning false would make it call the
	    // completion method.
	    return true; 
	}
	
 


	/**
	 * Swallows the camera key and ties the header row's visibility to the playback controls
	 * appearing and disappearing.
	 */
	private class CustomMediaController extends MediaController {

		public CustomMediaController(Context context) {
			super(context);
		}
		
		public CustomMediaController(Context context, boolean useFastForward) {
			super(context, useFastForward);
		}
		
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if (keyCode == KeyEvent.KEYCODE_CAMERA)
	            return true;
	        return super.onKeyDown(keyCode, event);
	    }
	    
	    @Override 
	    public void hide(){ 
	        super.hide();
	        hideBars();
	    } 
	    
	    @Override 
	    public void show(){
	    	super.show();
	    	showBars(true);
	    }
	}
	
	
	public void hideBars() {
		if (mCanHideBars) {
			mHeader.setVisibility(View.GONE);			
		}
	}
	
	public void showBars(boolean canHide) {
		mCanHideBars = canHide;
		mHeader.setVisibility(View.VISIBLE);
	}
	
    /**
     * Pauses if playing and clears mShouldStart, so a later onPrepared will not start playback.
     * The header stays pinned.
     */
    public void pausePlayBack() {
    	if ( mVideoHolder.isPlaying() )
    		mVideoHolder.pause();
    	mShouldStart = false;
    	showBars(false);
    }
    
    /**
     * Only re-enables starting in onPrepared. It does not restart playback itself.
     */
    public void resume() {
    	mShouldStart = true;
    }
    
    /* 
     * Section DetailedController
     */
    
    public void holdCurrentItem() {
    	//
    	// Pause playback
    	//
 		pausePlayBack();
 	}
 	
 	/**
 	 * Shares the current entry's CIPath.
 	 */
 	public void shareCurrentItem() {
 	  	//
    	// We should extract path from list rather than from top FileControl
    	//    
 		String newPath = (String) ((HashMap<String, Object>)mPlayList.get(mCurrentItem)).get("CIPath");
 		ShareManager shareManager = new ShareManager(mContext, newPath, null, false, true, false, false);
 		shareManager.startDialog();
		 
 	}
 	
 	/**
 	 * When the download starts, it posts a notification with the item name. When it does not
 	 * start, it shows the phone space alert.
 	 */
 	public void downloadCurrentItem() {

	
		HashMap<String, Object> item = ((HashMap<String, Object>) mPlayList.get(mCurrentItem));
		
		boolean started = RequestManager.defaultManager().downloadFile(item );
		
		if (started) {
			
			String filename = item.get("CIName").toString();
			String startDownloading = getResources().getString(R.string.startDownloading);
			String notificationMessage = startDownloading + " " + filename;
			mContext.triggerNotification(notificationMessage);
		}
		else
		{
			mContext.showDialog(TeleiphoneMobileActivity.NO_PHONE_SPACE_ALERT);
		}


	}
 	
 	public void renameCurrentItem() {
		Utils.showRenameDialog(mContext, this, (HashMap<String, Object>) mPlayList.get(mCurrentItem));
 	}
     
 	/**
 	 * Updates the list's map in place, so any other holder of the same list sees the new path and
 	 * name.
 	 */
 	public void finishRenamingCurrentItem(String newPath) {
 		HashMap<String, Object> item = (HashMap<String, Object>) mPlayList.get(mCurrentItem);
 		item.put("CIPath", newPath);
 		item.put("CIName", Utils.lastPathComponent(newPath));
 		
 		mHeaderLabel.setText(Utils.lastPathComponent(newPath));
 	}
 	
 	/**
 	 * Moving is not supported while a video is shown.
 	 */
 	public void moveCurrentItem() {
 		//
		// No action
		//
 	}
 	
 	/**
 	 * After confirmation, removal is attempted only when the view below is an album detail view.
 	 * Success posts an album update notification for the parent path and goes back; any other
 	 * outcome shows the remove-failure dialog.
 	 */
 	public void deleteCurrentItem() {
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		alert.setTitle(mContext.getString(R.string.menuRemove) );
		alert.setMessage(R.string.FilesRemoveActionText);
		alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final String path = ((HashMap<String, Object>)mPlayList.get(mCurrentItem)).get("CIPath").toString();

		        String albumName = null;
		        ViewFlipper flipper = (ViewFlipper) PlayVideoController.this.getParent();
		        final View view =  flipper.getChildAt(flipper.getChildCount() - 2);
		        if (view instanceof AlbumDetailViewController) {
		        	albumName = ((AlbumDetailViewController) view).mAlbumName;
		        }
				if (albumName != null) {									
					boolean successRemoved = RequestManager.defaultManager().removeFile(path, albumName);
					if (successRemoved) {				
						//
						// Call notification to update schema
						//
						HashMap<String, Object> userinfo = new HashMap<String, Object>();
						userinfo.put("CIPath", Utils.getParentPath(path));
						NotificationCenter.postNotification("CIAlbumsContentsUpdateFinishedNotification", userinfo);
						
						mContext.onBackPressed();
					}
					else {
						mContext.showDialog(TeleiphoneMobileActivity.FILE_REMOVE_FAILURE);
					}
				}
				else {
					mContext.showDialog(TeleiphoneMobileActivity.FILE_REMOVE_FAILURE);
				}
			}
		});
		alert.setNegativeButton(R.string.Cancel, null);
		alert.show();
	}

}
