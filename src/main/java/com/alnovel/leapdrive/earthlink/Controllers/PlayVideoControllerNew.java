/*
 * Plays one entry of a play list of item maps (keys "CIName", "CIPath", "CIURL") as a full-screen
 * view inside a ViewFlipper, and offers share, download, rename, move and delete for that entry.
 * Construction inflates the layout and wires the VideoView's listeners. The first draw switches
 * the activity to landscape full screen, shows the loading dialog and calls playItem, which
 * resolves a stream address on a background thread and posts it back to the VideoView. The media
 * controller's show and hide drive the header bar through showBars, hideBars and mCanHideBars.
 * removeSelf restores portrait and nulls mContext, mPlayList and mVideoHolder, so methods using
 * them then hit nulls.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

import java.util.ArrayList;
import java.util.HashMap;

public class PlayVideoControllerNew extends LinearLayout 
							implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, View.OnTouchListener, DetailedController{

	public static final String TAG = "PlayVideoControllerNew";
	private TeleiphoneMobileActivity mContext;
	ProgressDialog mLoadingDialog;
	protected boolean mIsPlaying;
	/**
	 * Makes dispatchDraw start playback only on the first draw; later redraws skip it.
	 */
	private boolean mIsFirstAppearance = true;
	/**
	 * Set only on the background thread, and only for items without "CIURL"; while false, onError
	 * shows the file-not-found message.
	 */
	private boolean mIsFileExist;
	/**
	 * onError acts only while this is true. It is cleared at the first error and set back to true
	 * only by the refresh or delete runnables that onError posts.
	 */
	private boolean mIsNoErrors = true;
	/**
	 * Set true when playback completes and false on any touch of the video.
	 */
	private boolean mShouldBack = true;
	/**
	 * Cleared by pausePlayBack, so an onPrepared arriving later prepares the video without
	 * starting it.
	 */
	private boolean mShouldStart = true;
	/**
	 * Set by showBars; hideBars hides the header only while this is true.
	 */
	private boolean mCanHideBars = false;
	private ArrayList<Object> mPlayList;
	/**
	 * Index into mPlayList; the URL constructor leaves it at 0 for its one-item list.
	 */
	private int mCurrentItem;
	private VideoView mVideoHolder;
	private CustomMediaController mController ;
	private TableRow mHeader;
	private TextView mHeaderLabel;
	@Override
	protected void finalize() throws Throwable {
		Log.d(TAG, "PlayVideoControllerNew is going to be deallocated");
		super.finalize();
	}

	/**
	 * The context must be a TeleiphoneMobileActivity or the cast throws, and item must be a valid
	 * index into pList, which is kept as given, not copied.
	 */
	public PlayVideoControllerNew(Context context, ArrayList<Object> pList, int item){
		super(context);
		 mContext = (TeleiphoneMobileActivity)context;
		 mPlayList = pList;
		 mCurrentItem = item;
		 setupView();
	}
	
	public PlayVideoControllerNew(Context context, String url){
		super(context);
		 mContext = (TeleiphoneMobileActivity)context;
		Log.v(TAG, "Start play video url = " + url);
			// The url plays as a one-item play list; setupView inflates the layout
			mPlayList = Utils.playListForURL(url);
			mIsPlaying = false;
			setupView();
	}

	/**
	 * Swallows the camera key and ties header visibility to the controller's own show and hide.
	 */
	private class CustomMediaController extends MediaController{

		public CustomMediaController(Context context) {
			super(context);
		}

		public CustomMediaController(Context context, boolean useFastForward){
			super(context, useFastForward);
		}

		@Override
		public boolean onKeyDown (int key, KeyEvent event){
			boolean handled = false;
			if(key == KeyEvent.KEYCODE_CAMERA)
				handled = true;
			else
				handled= super.onKeyDown(key, event);
			return handled;
		}

		@Override
		public void hide() {
			// After super.hide the header goes too, but only if the last showBars call allowed
			// hiding.
			super.hide();
			hideBars();
		}

		@Override
		public void show() {
			super.show();
			showBars(true);
		}



	}

	/**
	 * The loading dialog swallows the camera key in the same way as the controller. Each list
	 * entry must be a HashMap or the header-label cast throws.
	 */
	private void setupView(){
		 mContext.closeOptionsMenu();
		 mLoadingDialog = new ProgressDialog(mContext){
			@Override
			public boolean onKeyDown (int key, KeyEvent event){
				boolean handled = false;
				if(key == KeyEvent.KEYCODE_CAMERA)
					handled = true;
				else
					handled= super.onKeyDown(key, event);
				return handled;
			}
		};
		mLoadingDialog.setMessage(mContext.getString(R.string.Loading));
		 LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 inflater.inflate(R.layout.play_video_controller_new, this, true);
		 mHeader = (TableRow)findViewById(R.id.tableRow1);
		 mVideoHolder = (VideoView)findViewById(R.id.videoView1);
		 mController =  new CustomMediaController(mContext);
		 mController.setMediaPlayer(mVideoHolder);
		 mVideoHolder.setOnPreparedListener(this);
		 mVideoHolder.setOnErrorListener(this);
		 mVideoHolder.setOnCompletionListener(this);
		 mVideoHolder.setOnTouchListener(this);
		 mVideoHolder.setMediaController(mController);
		 LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		 mVideoHolder.setLayoutParams(params);
		 
		 mHeaderLabel =  (TextView)findViewById(R.id.mHeaderLabel);

		String itemName = (String) ((HashMap<String, Object>)mPlayList.get(mCurrentItem)).get("CIName");
		mHeaderLabel.setText(itemName);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if(mIsFirstAppearance == true){
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mIsFirstAppearance = false;
			mLoadingDialog.show();
			mLoadingDialog.onStart();
			playItem(mPlayList.get(mCurrentItem)); 
		}
	}

	/**
	 * A non-null "CIURL" is preferred, through toString, so it need not be a String; otherwise
	 * "CIPath" alone selects the file.
	 */
	private void playItem(Object itemData){
		@SuppressWarnings("unchecked")
		HashMap<String, Object> item=(HashMap<String, Object>)itemData;
		String path = (String) item.get("CIPath");
		String url = null;
		if(item.get("CIURL") != null){
			url = item.get("CIURL").toString();
			Log.v(TAG, "    url = " + url.toString());
		}
		playVideoAtUrl(path, url);
	}

	/**
	 * With WiFi off and 3G sync off, only an alert is shown and no thread starts. With WiFi off
	 * but 3G sync on, resolving goes ahead.
	 */
	private void playVideoAtUrl(final String filePath, final String url){
		if(mVideoHolder.isPlaying())
			mVideoHolder.stopPlayback();
		boolean isLocalWiFiAvailable = DigiAccess.isLocalWiFiAvailable();
		boolean shouldSyncWith3G = Preferences.defaultPreferences().shouldSyncWith3G();
		if(!isLocalWiFiAvailable && !shouldSyncWith3G){
			Log.e(TAG, " NO WiFi && NO 3G Sync!");
			// cancel, hide and dismiss together make sure the dialog is closed whatever state it
			// is in.
			mLoadingDialog.cancel();
			mLoadingDialog.hide();
			mLoadingDialog.dismiss();
			AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
			alert.setMessage(R.string.SynchronizationVia3GIsOffNotificationText); 
			alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		}
		else {
			// Resolve the stream URL off the UI thread, then hand it to the video view
			new Thread(){
				public void run(){
					try{
						String videoUrl;
						// Only the path branch checks that the file exists; the URL branch leaves
						// mIsFileExist unchanged.
						if(url == null)
						{
							videoUrl = RequestManager.defaultManager().downloadURLForPath(filePath).toString();
							mIsFileExist = DigiAccess.getDefaultDigiAccess().getFileDetails(filePath) != null? true: false;
						}
						else
							videoUrl = RequestManager.defaultManager().downloadURLForURL(url).toString();
						// setVideoURI must run on the UI thread, and the null check covers
						// removeSelf having cleared mVideoHolder before this runs.
						mVideoHolder.post(new Runnable(){
							@Override
							public void run(){
								if(mVideoHolder != null){
									mVideoHolder.setVideoURI(Uri.parse(videoUrl));
								}
							}
						});
					}
					catch(Exception e){
						e.printStackTrace();
						// No address to play: the error path closes the loading dialog and says so
						PlayVideoControllerNew.this.post(new Runnable(){
							@Override
							public void run(){
								if(mVideoHolder != null)
									onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
							}
						});
					}
				}
			}.start();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		Log.d(TAG, "onPrepared called");
		mLoadingDialog.cancel();
		mLoadingDialog.hide();
		mLoadingDialog.dismiss();
		if(mShouldStart)
			mVideoHolder.start();

	}

	/**
	 * The parent must be a ViewFlipper. The previous child is shown before this view is removed,
	 * and removeSelf then restores the activity and releases references.
	 */
	public void backToFilesView(){
		Log.d(TAG, "backToFilesView");
		if(this.getParent() != null){
			if(mVideoHolder != null)
				mVideoHolder.stopPlayback();
			((ViewFlipper) this.getParent()).showPrevious();
			((ViewFlipper) this.getParent()).removeView(this);
			removeSelf();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if( mIsNoErrors){
			final int messageId;
			if(mIsFileExist == false){
				messageId = R.string.fileNotFound;
				final ViewFlipper flipper = (ViewFlipper) this.getParent();
				if (flipper != null) 
				{
					int count = flipper.getChildCount();
					// The child at count - 2 is the view just below this player: with three
					// children, index 1. A FilesViewController is refreshed and a
					// SearchViewController drops the missing item, each through a post.
					final View v = flipper.getChildAt(count - 2);
					if(v.getClass() == FilesViewController.class)
						v.post(new Runnable() {
							@Override
							public void run() {
								((FilesViewController) v).refresh(true);
								mIsNoErrors = true;
							}
						});
					else
						if(v.getClass() == SearchViewController.class)
							v.post(new Runnable() {
								@Override
								public void run() {
									((SearchViewController)v).deleteItem((HashMap<String,Object>)mPlayList.get(mCurrentItem));
									mIsNoErrors = true;
								}
							});
				}
			}
			else
				messageId = R.string.CanNotPlayThisVideo;
			// Cleared synchronously, before the alert is posted, so further errors in the meantime
			// show nothing.
			mIsNoErrors = false;
			mVideoHolder.post(new Runnable(){
				@Override
				public void run() {
					mLoadingDialog.hide();
					AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
					alert.setTitle(R.string.error); 
					alert.setMessage(messageId); 
					alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					AlertDialog alertDialog = alert.create();
					alertDialog.show();
				}
			});
		}
		return true;
	}


	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "onCompletionon");
		mShouldBack = true;
		mController.show();
		showBars(false);
	}

	/**
	 * Needs a Looper thread for the new Handler. mLoadingDialog is not nulled, so the delayed
	 * runnable can still close it 500 ms later.
	 */
	public void removeSelf() {
		mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Log.d(TAG, "prepareToRemoveSelf PlayVideoControllerNew");
		mContext = null;
		mPlayList = null;
		mVideoHolder = null;
		mController = null;
		final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
           		if(mLoadingDialog != null && mLoadingDialog.isShowing()){
					mLoadingDialog.hide();
					mLoadingDialog.dismiss();
				}
            }
        }, 500);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mShouldBack = false;
		return false;
	}

	public void hideBars(){
		if(mCanHideBars)
			mHeader.setVisibility(View.GONE);
	}


	/**
	 * canHide decides only whether a later hideBars may hide the header; the header is always
	 * shown now.
	 */
	public void showBars(boolean canHide){
		mCanHideBars = canHide;
		mHeader.setVisibility(View.VISIBLE);
	}

	/**
	 * showBars(false) keeps the header pinned while paused.
	 */
	public void pausePlayBack()
	{
		if(mVideoHolder.isPlaying())
			mVideoHolder.pause();
		mShouldStart = false;
		showBars(false);
	}
	
	public void holdCurrentItem() {
		pausePlayBack();
	}

	public void shareCurrentItem(){
		String newPath = (String) ((HashMap<String, Object>)mPlayList.get(mCurrentItem)).get("CIPath");
		ShareManager shareDialog = new ShareManager(mContext, newPath, null, false, true,false,false);
		shareDialog.startDialog();
	}
	
	/**
	 * When the download does not start, the activity's no-space dialog is shown instead of a
	 * notification.
	 */
	public void downloadCurrentItem(){
		@SuppressWarnings("unchecked")
		HashMap<String, Object> item = (HashMap<String, Object>)mPlayList.get(mCurrentItem);
		boolean started = RequestManager.defaultManager().downloadFile(item);
		if(started){
			String itemName =  item.get("CIName").toString();
			String message = getResources().getString(R.string.startDownloading) + " " + itemName;
			mContext.triggerNotification(message);
		}
		else
			mContext.showDialog(TeleiphoneMobileActivity.NO_PHONE_SPACE_ALERT);
	}
	
	public void renameCurrentItem(){
		Utils.showRenameDialog(mContext, this, ((HashMap<String, Object>)mPlayList.get(mCurrentItem)));
	}
	
	/**
	 * Updates the entry's map in mPlayList in place, so any other holder of the same map sees the
	 * new path and name.
	 */
	public void finishRenamingCurrentItem(String newPath){
		HashMap<String, Object> currentItem = ((HashMap<String, Object>)mPlayList.get(mCurrentItem));
		currentItem.put("CIPath", newPath);
		currentItem.put("CIName", Utils.lastPathComponent(newPath));
		mHeaderLabel.setText(Utils.lastPathComponent(newPath));
	}
	
	public void moveCurrentItem(){
		 String itemPath = (String) ((HashMap<String, Object>)mPlayList.get(mCurrentItem)).get("CIPath");
		 // The new MoveFileController is appended at index countOfViews, so displaying that index
		 // shows it: with two children it lands at index 2.
		 int countOfViews = ((ViewFlipper) this.getParent()).getChildCount();	
		 ((ViewFlipper) this.getParent()).addView(new MoveFileController(mContext, itemPath, "/", this, false));
		 ((ViewFlipper) this.getParent()).setDisplayedChild(countOfViews);
	}
	
	/**
	 * Only OK removes the file. On success, the file-removed and parent-directory-updated
	 * notifications are posted before leaving through onBackPressed; on failure, the activity's
	 * failure dialog is shown.
	 */
	public void deleteCurrentItem(){
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		alert.setTitle(mContext.getString(R.string.menuDelete));  
		alert.setMessage(R.string.FilesDeleteActionText);
		alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String path  = ((HashMap<String, Object>)mPlayList.get(mCurrentItem)).get("CIPath").toString();
				boolean result = RequestManager.defaultManager().removeFile(path);
				if(!result)
					mContext.showDialog(TeleiphoneMobileActivity.FILE_REMOVE_FAILURE);
				else
				{
					HashMap<String, String> itemInfo = new HashMap<String, String>();
					itemInfo.put("itemPath", path);
					NotificationCenter.postNotification("CIFileRemovedFromContextMenu",itemInfo);
					HashMap<String, Object> userinfo = new HashMap<String, Object>();
					userinfo.put("CIPath", Utils.getParentPath(path));
					NotificationCenter.postNotification("CIDirectoryContentsUpdateFinishedNotification",userinfo);
					mContext.onBackPressed();
				}
			}
		});
		alert.setNegativeButton(R.string.Cancel, null);
		alert.show();
	}
	
	

}
