/*
 * Plays a list of items one at a time through one MediaPlayer and drives the seek bar, the
 * play/pause button and the next/previous buttons. Each list item is a map with keys such as
 * CIName, CIPath, CIURL and CISize. After the first draw, a background thread calls playItem.
 * playItem checks the extension and size, then playAudioAtPathOrURL sets the data source and
 * blocks in prepare(); the prepared listener starts playback and the progress poller. On
 * completion, on an error, or on Next/Previous, stopPlayingItem moves mCurrentItem and either
 * plays the next audio item, hands the list to a slideshow or video controller in the parent
 * ViewFlipper, or removes this view. mCurrentItem, isPaused, mSettingNewPosition and timeToGo are
 * shared between the UI thread and these callbacks. The DetailedController methods act on the item
 * at mCurrentItem.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Expects to be built with a TeleiphoneMobileActivity as its context and to be placed in a
 * ViewFlipper. Several methods cast getParent() to ViewFlipper and look at the child just below
 * this one (childCount - 2).
 */
public class PlayAudioController extends LinearLayout implements DetailedController{

	private static final String TAG="PlayAudioController";
    
    //@ Private data members
    private TeleiphoneMobileActivity mContext;
	/**
	 * Cleared on the first dispatchDraw, so the first item starts once, on the first drawing pass.
	 */
	private boolean mIsFirstAppearance = true;
	private boolean mPlaybackCancelled = false;
	/**
	 * While true, startPlayProgressUpdater leaves the slider alone. It is set when a drag starts
	 * and when an item is stopped, and cleared when a seek finishes or the next item is prepared.
	 */
	private boolean mSettingNewPosition = false;
    private TextView mHeaderLabel;
    protected boolean isPlaying;
    /**
     * Set in playAudioAtPathOrURL. When it is false, showCantPlayAudioMessage shows "file not
     * found" instead of the generic playback error.
     */
    private boolean mIsFileExist;
	
    /**
     * Each element is read as a HashMap<String, Object> describing one file. The second
     * constructor keeps the caller's list object itself, so edits made here, such as a rename, are
     * seen by the caller.
     */
    private ArrayList<Object> mPlayList;
	/**
	 * Index into mPlayList of the item on screen. Previous lowers it by two before stopPlayingItem
	 * adds one, so the net step is minus one.
	 */
	private int mCurrentItem;
	
	private ImageView mProgressIndicator;
	private ImageView mMusicPlayerSharedIcon;
	private ImageView mMusicPlayerPublicSharedIcon;
	private ImageView mMusicPlayerInAlbumIcon;
	
	private TextView mMusicPlayerSongName;
	
    private Button mNextButton;
    private Button mPrevButton;
    private Button mPlayButton;
	
    private SeekBar mSlider;
    private AnimationDrawable	mFrameAnimation;
    /**
     * Seek target in milliseconds, 0 when no seek is pending. The progress updater compares the
     * player position against it.
     */
    private float timeToGo;
    
    /**
     * Holds the most recently posted poll so that backToFilesView can cancel it.
     */
    private Runnable mUpdateNotification;
    
    // Global Audio controller
    private  MediaPlayer	mPlayer;
    /**
     * Created on the constructing thread, normally the UI thread, so the 600 ms progress polls and
     * slider updates run there.
     */
    private  final Handler handler				= new Handler();
    		 /**
    		  * Time of the last accepted Next or Previous click, shared by both buttons. The
    		  * initial -1 lets the first click through.
    		  */
    		 private long last = -1L;
    		 /**
    		  * True after a pause by the user, holdCurrentItem or loss of audio focus. It decides
    		  * whether onPrepared and onSeekComplete start the player, and whether the progress
    		  * poll keeps rescheduling itself.
    		  */
    		 private boolean isPaused = false;
    
    private AudioManager mAudioManager;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;
    
	int APILevel = Build.VERSION.SDK_INT;
	/**
	 * Set only by mPlayerPause, so mPlayerPlayAfterPause resumes only playback that mPlayerPause
	 * itself paused.
	 */
	private boolean wasPlaying = false;

    /**
     * Wraps a single URL as a one-item play list. mCurrentItem stays 0, so Next and Previous start
     * out disabled.
     */
    public PlayAudioController(Context context, String url){
        super(context);
        mContext = (TeleiphoneMobileActivity)context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        
        Log.d(TAG, "Going to play url = " + url);
        // The url plays as a one-item play list
        mPlayList = Utils.playListForURL(url);
        
        // The layout is inflated into this LinearLayout before setup(), which looks up the child
        // views by id.
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.audio_player, this, true);

        setup(); 
    } 
    

	/**
	 * Starts at playList.get(currentItem). Next is enabled unless currentItem is the last index,
	 * and Previous is enabled unless it is 0.
	 */
	public PlayAudioController(Context context, ArrayList<Object> playList, int currentItem) {
        super(context);
        mContext = (TeleiphoneMobileActivity)context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    	mPlayList = playList;
    	mCurrentItem = currentItem;

        
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.audio_player, this, true);

        setup();
	}
	
	/**
	 * Finds the widgets, creates the player and registers every player, button and slider
	 * listener. Playback itself does not begin until the first dispatchDraw.
	 */
	private void setup(){
		
		mContext.closeOptionsMenu();
		
        //@ Finds UI widgets
        mNextButton		= (Button)findViewById(R.id.audioNext);
        mPrevButton		= (Button)findViewById(R.id.audioPrevious);
        mPlayButton		= (Button)findViewById(R.id.audioPlayButton);
        mHeaderLabel	= (TextView)findViewById(R.id.mHeaderLabel);
        
        mMusicPlayerSongName		= (TextView)findViewById(R.id.audioName);
        mMusicPlayerSharedIcon		= (ImageView)findViewById(R.id.audioIsSharedIcon);
        mMusicPlayerPublicSharedIcon = (ImageView)findViewById(R.id.audioIsPublicSharedIcon);
        mMusicPlayerInAlbumIcon	= (ImageView)findViewById(R.id.audioIsInAlbumIcon);
        
        // Play stays disabled until the player is prepared; onPrepared enables it.
        mPlayButton.setEnabled(false);
        

        mSlider			= (SeekBar)	findViewById(R.id.audioPlayerSeekBar1);
        
        // The slider runs from 0 to 200 whatever the track length. For example, 30 s into a 120 s
        // track gives 200 * 30000 / 120000 = 50.
        mSlider.setMax(200);
        mNextButton.setEnabled(mCurrentItem != mPlayList.size() - 1);
        mPrevButton.setEnabled(mCurrentItem <= 0 ? false : true);
        setButtonImages();
        
       
        mProgressIndicator	= (ImageView) findViewById(R.id.audioProgressIndicator);
        
        // Set background animation for indicator
        mProgressIndicator.setBackgroundResource(R.anim.indicator);
        mFrameAnimation = (AnimationDrawable) mProgressIndicator.getBackground();
        
        // The single MediaPlayer reused for every item is created here when
        // Utils.isMultitaskingSupported() holds. reset() leaves it in the Idle state.
        if (Utils.isMultitaskingSupported()) {
			mPlayer = new MediaPlayer();
			Log.d(TAG, "--- mPlayer = new MediaPlayer()");
			
			mPlayer.reset();
			Log.d(TAG, "--- mPlayer.reset()");
		}
        
        mPlayButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// Toggles playback. Pausing gives up audio focus. Starting requests focus and
					// restarts the poller, which stops rescheduling itself while isPaused is true.
					if(mPlayer.isPlaying()){
					   if(APILevel > Build.VERSION_CODES.ECLAIR_MR1)	mAudioManager.abandonAudioFocus(mAudioFocusListener);
					mPlayer.pause(); isPaused = true; Log.d(TAG, "--- mPlayer.pause()");
					Drawable pl = mContext.getResources().getDrawable(R.drawable.audio_play_btn);
					mPlayButton.setBackgroundDrawable(pl);
				}else{
					   if(APILevel > Build.VERSION_CODES.ECLAIR_MR1)	mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
					mPlayer.start(); isPaused = false; Log.d(TAG, "--- mPlayer.start()");
					Drawable pl = mContext.getResources().getDrawable(R.drawable.audio_stop_button);
					mPlayButton.setBackgroundDrawable(pl);
					startPlayProgressUpdater();
				}
			}
		});
        
        mNextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks that come within 1000 ms of the last accepted Next or Previous click are
				// ignored. This keeps a burst of taps from skipping several items while one is
				// still loading.
				long now = System.currentTimeMillis();
				Log.d(TAG, "Click! System time = "+now);
				if(now - last > 1000)
				{
					Log.d(TAG, "> 1 sec so stopPlayingItem()");
					stopPlayingItem(true); last = now;
				}
			}
		});
        
        mPrevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				long now = System.currentTimeMillis();
				Log.d(TAG, "Click! System time = "+now);
				if(now - last > 1000)
				{
				 // stopPlayingItem always adds one before choosing the next item. From item 3,
				 // this sets 1 and stopPlayingItem turns it into 2.
				 mCurrentItem = mCurrentItem -2;
				 Log.d(TAG, "> 1 sec so stopPlayingItem()");
				 stopPlayingItem(true); last = now;
				}
			}
		});
        
        // Runs once prepare() has finished. It stops the loading animation, refreshes the labels
        // on the UI thread and resets the slider and timeToGo. It then re-enables the controls for
        // the current position and starts playback unless the user had paused. isPaused carries
        // over between items, so pausing and then pressing Next loads the next item paused.
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {		
			@Override
			public void onPrepared(MediaPlayer mp) {
				Log.d(TAG, "Player prepared!");
				stopAnimation();
				mProgressIndicator.post(new Runnable() {
					
					@Override
					public void run() {
						setupViewWithItemToPlay();
					}
				});
				mPlayer.setLooping(false);
				
				mSlider.setProgress(0);
				
				timeToGo = 0;
			
				Log.d(TAG, "--- mPlayer.start()");
				
				mPlayButton.setVisibility(View.VISIBLE);
				mPlayButton.setEnabled(true);
				
				mNextButton.setEnabled(mCurrentItem != mPlayList.size() - 1);
		        mPrevButton.setEnabled(mCurrentItem > 0);
		        setButtonImages();
				
		        mSlider.setEnabled(true);
		        findViewById(R.id.audio_play_controls).setVisibility(View.VISIBLE);
				
		        if(isPaused)
		        {
		        	Drawable pl = mContext.getResources().getDrawable(R.drawable.audio_play_btn);
		        	mPlayButton.setBackgroundDrawable(pl);
		        }
		       else
		       {
		        	Drawable pl = mContext.getResources().getDrawable(R.drawable.audio_stop_button);
		        	mPlayButton.setBackgroundDrawable(pl);
		        	mPlayer.start();
		        	startPlayProgressUpdater();
		        }
				// Clears the freeze set by stopPlayingItem or a drag, so the poller may move the
				// slider again.
				mSettingNewPosition = false;
			}
		});
        
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.d(TAG, "Player onCompletion()");
				// A finished track advances to the next item in the list.
				stopPlayingItem(true);
			}
		});
        
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
           
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "MP : "+mp.toString()+"; What : "+what+"; Extra : "+extra+" " +
                		" /// MEDIA_ERROR_UNKNOWN " );
                // reset() returns the player to Idle. Returning false makes MediaPlayer call the
                // completion listener next, which moves on through stopPlayingItem(true).
                mPlayer.reset();
                

                return false;
            }
        });
        
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {				
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				Log.d(TAG, "Buffering Update percent="+ percent+"%");
				// percent is 0 to 100, so doubling it matches the slider's 0 to 200 range; 50%
				// buffered shows as 100.
				mSlider.setSecondaryProgress(percent*2);
			}
		});
        
        mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {			
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				Log.d(TAG,"OnSeekComplete");
				// Records where the seek actually landed. The poller waits for the position to
				// reach this before it moves the slider again.
				timeToGo = mPlayer.getCurrentPosition();
				if(!isPaused){
					mPlayer.start(); isPaused = false;
				}
                mSettingNewPosition = false;
			}
		});
        
        mSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                    // Converts the slider value to milliseconds. Releasing at 100 on a 120000 ms
                    // track gives 0.5 * 120000 = 60000. At 200 the target equals the duration,
                    // which fails the check below, so the item is stopped and the next one is
                    // taken.
                    Log.v(TAG,"Finished touch at seecbar at position "+seekBar.getProgress());
                    float progress = seekBar.getProgress();
                    progress = progress/200;
                    timeToGo = mPlayer.getDuration() * progress;
                    
                    if(timeToGo<mPlayer.getDuration()){
                            Log.v(TAG,"Need to go to "+(int)timeToGo);
                            // Pauses while the seek runs; onSeekComplete restarts playback unless
                            // the user had paused.
                            if(!isPaused){
                                    mPlayer.pause();Log.d(TAG, "--- mPlayer.pause()");
                            }
                            // The seek is posted 100 ms later, after the pause, and timeToGo is
                            // read when the runnable runs.
                            mProgressIndicator.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                            mPlayer.seekTo((int) timeToGo);Log.d(TAG, "--- mPlayer.seekTo("+timeToGo+")");
                                    }
                            },100);
                            
                    }else
                    {
                            Log.v(TAG,"stopPlayingItem");
                            mSettingNewPosition = false;
                            stopPlayingItem(true);
                    }
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            		// Freezes the poller so it does not move the thumb while the user is dragging
            		// it.
            		mSettingNewPosition = true;
                    Log.v(TAG," "+mSettingNewPosition);
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });
		
        // The listener must exist before dispatchDraw requests audio focus with it.
        initAudioFocusListener();
	}
	
	/**
	 * Unlike the play button, this marks the state paused and shows the play icon even when
	 * nothing was playing. Focus is given up only if something was playing.
	 */
	private void pausePlayBack()
	{
		if(mPlayer.isPlaying()){
			   if(APILevel > Build.VERSION_CODES.ECLAIR_MR1)	mAudioManager.abandonAudioFocus(mAudioFocusListener);
			mPlayer.pause(); Log.d(TAG, "--- mPlayer.pause()");
			}
			isPaused = true;
			Drawable pl = mContext.getResources().getDrawable(R.drawable.audio_play_btn);
			mPlayButton.setBackgroundDrawable(pl);
	}
	
	/**
	 * Disabled buttons get the "_p" variants of the images. Call this after every change to the
	 * buttons' enabled state.
	 */
	private void setButtonImages()
	{
		if (!mPrevButton.isEnabled())
        {
        	mPrevButton.setBackgroundResource(R.drawable.audio_prev_button_p);
        }
        else
        {
        	mPrevButton.setBackgroundResource(R.drawable.audio_prev_button);
        }
        
        if (!mNextButton.isEnabled())
        {
        	mNextButton.setBackgroundResource(R.drawable.audio_next_button_p);
        }
        else
        {
        	mNextButton.setBackgroundResource(R.drawable.audio_next_button);
        }
	}

	private void startAnimation(){
        mFrameAnimation.start();
        mProgressIndicator.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Besides stopping the spinner, this hides audioPrLayout1 for good (GONE); nothing in this
	 * class shows it again.
	 */
	private void stopAnimation(){
        mFrameAnimation.stop();
        mProgressIndicator.setVisibility(View.INVISIBLE);
        
        findViewById(R.id.audioPrLayout1).setVisibility(View.GONE);
	}

	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		// Requests audio focus and starts the first item once, on the first draw. playItem runs on
		// a new thread because prepare() blocks until the media is ready.
		if (mIsFirstAppearance) {
			
			if(APILevel > Build.VERSION_CODES.ECLAIR_MR1)mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			
			mIsFirstAppearance = false;
            new Thread()
            {
                public void run()
                {
                	if ((mPlayer != null) && (mPlayList != null))
                		playItem(mPlayList.get(mCurrentItem));
                }
            }.start();
		}
	}
	
	
	
	/**
	 * Moves the slider to the player position and, unless paused, calls itself again after 600 ms.
	 * While a seek is pending (timeToGo not 0), the slider is moved only once the position lands
	 * in the second after the target. For example, with a target of 60000 and a position of 60400,
	 * timeToGo is cleared and the slider is set to 200 * 60400 / duration. Positions before the
	 * seek therefore never pull the thumb back.
	 */
	public void startPlayProgressUpdater() {
	        if(mPlayer != null)
	        {	
	                if(!mSettingNewPosition)
	                {
	                	Log.d(TAG,"Duration: "+mPlayer.getDuration()+" Position: "+mPlayer.getCurrentPosition());
	                	float duration=mPlayer.getDuration();
	                	float currentTime = mPlayer.getCurrentPosition();
	                	final int val = (int) (200f * currentTime / duration);
	                	Log.d(TAG,"Value : "+val);
	                	if(val > 0){
	                			if(timeToGo == 0)
	                				mSlider.setProgress(val);
	                			else if( timeToGo < currentTime && currentTime < timeToGo + 1000 )
	                			{
	                				timeToGo = 0;
	                				mSlider.setProgress(val);
	                				Log.v(TAG,"duration = "+duration+", currenTtime="+currentTime+", setProgress "+ val);

	                			}
	                			
                		}
	                }
	                
                    if (!isPaused) {
                            // A new Runnable is made for each poll and kept in
                            // mUpdateNotification, so only the latest one can be cancelled.
                            mUpdateNotification = new Runnable() {
                                    public void run() {
                                            startPlayProgressUpdater();
                                    }
                            };
                            handler.postDelayed(mUpdateNotification, 600);
                    }
	        }	
			
	}
	
	
	//@ Stops current playing item
		protected void stopPlayingItem(boolean shouldBack)
		{
			// Stops the current item and, if shouldBack is true, advances mCurrentItem by one.
			// mSettingNewPosition is set first so that polls still pending do not move the slider
			// for the item being stopped.
			mSettingNewPosition = true;
				Log.d(TAG, "stopPlayingItem()");
				stopPlayBack();
			 mNextButton.setEnabled(mCurrentItem != mPlayList.size() - 1);
		     mPrevButton.setEnabled(mCurrentItem > 0);
		     setButtonImages();
		     
		     
			 // The next item's MIME type picks who handles it: audio plays here on a new thread,
			 // while an image or video gets a new controller over the same list and index. Past
			 // the end of the list, for example size 3 with index 2 incremented to 3, this view is
			 // removed. A type that matches none of the three leaves the index advanced and does
			 // nothing more.
			 if(shouldBack && !mPlaybackCancelled )
			 {
				 //@ Move on to the next item, or go back after the last one
				 if(mPlayList.size() > ++mCurrentItem)
				 {
					 String mCurrentItemMimeType = mimeTypeOfFileAtIndex(mCurrentItem);
					 
					 if(Utils.isMimeTypeAudio(mCurrentItemMimeType))
					 {
		 				 mNextButton.setEnabled(mCurrentItem != mPlayList.size() - 1);
					     mPrevButton.setEnabled(mCurrentItem > 0);
		     			 new Thread()
		     			 {
		     				public void run()
		     				{	     				
		     					playItem(mPlayList.get(mCurrentItem));
		     				}
		     			 }.start(); 
					 }
					 else if(Utils.isMimeTypeImage(mCurrentItemMimeType))
					 {
						// The flipper reference is taken before backToFilesView detaches this
						// view. The new controller is added first, then this view is removed, and
						// then the last child, the new one, is shown.
						ViewFlipper vf = (ViewFlipper)getParent();
						SlideShowViewController sslvc = new SlideShowViewController(mContext, mCurrentItem, this, mPlayList);
						vf.addView(sslvc);
						backToFilesView();
						vf.setDisplayedChild(vf.getChildCount() - 1);
					 }
					 else if(Utils.isMimeTypeVideo(mCurrentItemMimeType))
					 {
						ViewFlipper vf = (ViewFlipper)getParent();
						PlayVideoController pvc = new PlayVideoController(mContext, mPlayList, mCurrentItem);
						vf.addView(pvc);
						backToFilesView();
						vf.setDisplayedChild(vf.getChildCount() - 1);
					 }
				 }
				 else
				 {
					 backToFilesView();
				 }
			 }

		}
		
		/**
		 * Does nothing once this view has no parent. The player is released before removeSelf
		 * drops the reference to it, and the pending poll is cancelled so it cannot touch the
		 * released player.
		 */
		public void backToFilesView()
		{
			if(getParent()!=null){
				Log.v(TAG,"currVeiw is Audio so removing it");
				stopPlayBack();
				mPlayer.release(); Log.d(TAG, "--- mPlayer.release()");
				
				handler.removeCallbacks(mUpdateNotification);
				
				ViewFlipper vf = (ViewFlipper)getParent();
				vf.removeView(this);
				removeSelf();
			}
		}
		
		/**
		 * Returns null for an index outside the list. Otherwise it returns the item's CIMimeType,
		 * falling back to a lookup by the extension of CIName.
		 */
		private String mimeTypeOfFileAtIndex(int itemIndex)
		{                  
                String mimeType = null;
                
                if ((itemIndex >= 0) && (itemIndex < mPlayList.size()))
                {
                	String itemName = (String)((HashMap<String, Object>)mPlayList.get(itemIndex)).get("CIName");
                	mimeType = null;
                	if (((HashMap<String, Object>)mPlayList.get(itemIndex)).
	                		get("CIMimeType") != null)
                		mimeType = (String)((HashMap<String, Object>)mPlayList.get(itemIndex)).get("CIMimeType");
	                if (mimeType == null)
	                {
	                	String extension = Utils.pathExtension(itemName);
	                	mimeType = Utils.mimeTypeForExtension(extension);
	                }
                }
                
                return mimeType;
        }
		

		
		
		/**
		 * Runs on a background thread, so every view change is posted to mProgressIndicator to run
		 * on the UI thread. All controls are disabled and the spinner shown until onPrepared or an
		 * error message replaces them. An item whose CISize is missing or 0 is reported as empty,
		 * and an unsupported extension gets the format message; neither is sent to the player.
		 */
		private void playItem(Object item)
		{
			Log.d(TAG, "playItem() : "+mCurrentItem);
			
			mProgressIndicator.post(new Runnable() {
				
				@Override
				public void run() {				
					setupViewWithItemToPlay();
					mNextButton.setEnabled(false);
					mPrevButton.setEnabled(false);
					setButtonImages();
					mPlayButton.setVisibility(View.VISIBLE);;
					// Disable play/next/prev buttons
					mPlayButton.setEnabled(false);
					
					mSlider.setEnabled(false);
					mSlider.setProgress(0);
					
					timeToGo = 0;
					startAnimation();
				}
			});
			
			@SuppressWarnings("unchecked")
			HashMap<String, Object> itemInfo = (HashMap<String, Object>)item;
			
			String itemName = (String)itemInfo.get("CIName");
			String filePath = (String)itemInfo.get("CIPath");
			String urlPath = null;
			if(itemInfo.get("CIURL")!=null) urlPath = itemInfo.get("CIURL").toString();
			String extension = Utils.getExtension(itemName);
			long size = 0;
			// The size may be stored as any type, so it is parsed from its string form.
			if( itemInfo.get("CISize") != null)size = Long.valueOf(itemInfo.get("CISize").toString());
			
			Log.d(TAG, "CURRENT : "+mCurrentItem+" | CIName : "+itemName);
			
							
			if (Utils.isAudioSupported(extension))
			{
				// If file is empty...
				if (size == 0) 
				{
					
					mProgressIndicator.post(new Runnable() {
						
						@Override
						public void run() {
		                	stopAnimation();
		                    findViewById(R.id.audio_play_controls).setVisibility(View.INVISIBLE);
		                    showEmptyFileMessage();
						}
					});
					
				}
				
				else
					playAudioAtPathOrURL(filePath, urlPath);
			}
			else
			{
				showFormatIsNotSupportedMessage();
			}
		}
		
		/**
		 * Fills the header (name without extension) and song label from the current item. The
		 * three icons are only ever hidden here: a flag other than 1 or true hides its icon. A
		 * missing CIIsShared or CIIsPubliclyShared also hides that icon, while a missing
		 * CIIsPartAlbum leaves its icon as it is.
		 */
		private void setupViewWithItemToPlay()
		{
			if(mPlayer!=null){
				
				@SuppressWarnings("unchecked")
				HashMap<String, Object> item = (HashMap<String, Object>)mPlayList.get(mCurrentItem);
				String itemName = (String)item.get("CIName");
				mHeaderLabel.setVisibility(View.VISIBLE);
				
				mHeaderLabel.setText(Utils.deletePathExtension(itemName));
				
				mMusicPlayerSongName.setText(itemName);
				
	            Object isShared = item.get("CIIsShared");
	            
	            if (isShared!=null)
	            {
	            	if (((Integer)isShared).intValue() == 1)
	            	{
	            		
	            	}
	            	else 
	            	{
	            		mMusicPlayerSharedIcon.setVisibility(View.GONE);
	            	}
	            }
	            else
	            {
	            	mMusicPlayerSharedIcon.setVisibility(View.GONE);
	            }

	            Object isPublicShared = item.get("CIIsPubliclyShared");
	            
	            if (isPublicShared!=null)
	            {
	            	if (((Integer)(isPublicShared)).intValue() == 1)
	            	{
	            		
	            	}
	            	else 
	            	{
	            		mMusicPlayerPublicSharedIcon.setVisibility(View.GONE);
	            	}
	            }
	            else
	            {
	            	mMusicPlayerPublicSharedIcon.setVisibility(View.GONE);
	            }


	            Object isInAlbum = item.get("CIIsPartAlbum");
	            
	            if (isInAlbum!=null)
	            {
	            	if ((Boolean)(isInAlbum))
	            	{
	            		
	            	}
	            	else 
	            	{
	            		mMusicPlayerInAlbumIcon.setVisibility(View.GONE);
	            	}
	            }
				
			}	
		}
		
		/**
		 * Shows the same message either way; the view beneath decides what happens next. Above a
		 * files list or search results, OK only closes the dialog. Otherwise the controls are
		 * hidden and OK advances to the next item.
		 */
		private void showFormatIsNotSupportedMessage()
		{
			ViewFlipper frontVF = (ViewFlipper) getParent();
			if(frontVF!=null)
			{
				Log.d(TAG, "this.getClass() == " + String.valueOf(this.getClass()));
				int count = frontVF.getChildCount();
				// Index count-2 is the view just below this one in the flipper, the screen this
				// player was opened from.
				final View v = frontVF.getChildAt(count-2);
				
				if(v.getClass() == FilesViewController.class || v.getClass() == SearchViewController.class)
				{
		    		mProgressIndicator.post(new Runnable() {
						
						@Override
						public void run() {
		    			stopAnimation();
		    				
		    		        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		    		        alert.setTitle(R.string.anErrorCorruped);
		    		        alert.setMessage(R.string.audioFormatNotSupported);
		    		        	alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

		    						@Override
		    						public void onClick(DialogInterface dialog, int which) {
		    							dialog.dismiss();
		    							mProgressIndicator.post(new Runnable() {
		    								
		    								@Override
		    								public void run() {
		    								}
		    							});
		    						}
		    					});
		    		        
		    		        AlertDialog ad = alert.create();
		    		        ad.show(); 
						}
					});
		    		
				}
				else
				{
					mProgressIndicator.post(new Runnable() {
						
						@Override
						public void run() {
		    		        	stopAnimation();
		    		            findViewById(R.id.audio_play_controls).setVisibility(View.INVISIBLE);
		    					
		    		        // Display message
		    		            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		    		            alert.setTitle(R.string.anErrorCorruped);
		    		            alert.setMessage(R.string.audioFormatNotSupported);
		    		        	alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
		
		    						@Override
		    						public void onClick(DialogInterface dialog, int which) {
		    							dialog.dismiss();
		    							mProgressIndicator.post(new Runnable() {
		    								
		    								@Override
		    								public void run() {
		    		    		        	stopPlayBack();
		    									stopPlayingItem(true);
		    								}
		    							});
		    						}
		    					});
		    		            AlertDialog ad = alert.create();
		    		            ad.show(); 
						}
					});
		    		
				}
			}
		}
		
		private void showEmptyFileMessage()
		{
	        // The dialog is created by the activity under the AUDIO_FILE_IS_EMPTY id.
	        mContext.showDialog(TeleiphoneMobileActivity.AUDIO_FILE_IS_EMPTY);
		}
		
		/**
		 * When the failure came with mIsFileExist false, the view below is told to drop the item:
		 * a files list is refreshed and search results delete the entry. The message is "file not
		 * found" in that case and a generic playback error otherwise. The dialog then follows the
		 * same two cases as showFormatIsNotSupportedMessage.
		 */
		private void showCantPlayAudioMessage()
		{
			ViewFlipper frontVF = (ViewFlipper) getParent();
			if(frontVF!=null)
			{
				Log.d(TAG, "this.getClass() == " + String.valueOf(this.getClass()));
				int count = frontVF.getChildCount();
				final View v = frontVF.getChildAt(count-2);
				int messageID;
				
				if(this.mIsFileExist == false)
				{
					messageID = R.string.fileNotFound;
					if(v.getClass() == FilesViewController.class)
					{
						v.post(new Runnable() {
							
							@SuppressWarnings("unchecked")
							@Override
							public void run() {
								((FilesViewController)v).refresh(true);
							}
						});
					}
					else if(v.getClass() == SearchViewController.class)
					{
						v.post(new Runnable() {
							
							@SuppressWarnings("unchecked")
							@Override
							public void run() {
								((SearchViewController)v).deleteItem((HashMap<String, Object>) mPlayList.get(mCurrentItem));
							}
						});
					}
				}
				else
				{
					messageID = R.string.CanNotPlayThisAudio; 
				}
				
				if(v.getClass() == FilesViewController.class || v.getClass() == SearchViewController.class)
				{
	    		final int messageId = messageID;
	    		mProgressIndicator.post(new Runnable() {
					
					@Override
					public void run() {
		    			stopAnimation();
		    				
		    		        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		    		        alert.setTitle(R.string.anErrorCorruped);
		    		        alert.setMessage(messageId);
		    		        	alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

		    						@Override
		    						public void onClick(DialogInterface dialog, int which) {
		    							dialog.dismiss();
		    							mProgressIndicator.post(new Runnable() {
		    								
		    								@Override
		    								public void run() {
		    								}
		    							});
		    						}
		    					});
		    		        
		    		        AlertDialog ad = alert.create();
		    		        ad.show();
					}
				});
				}
				else
				{
			    final int messageId = messageID;
			    mProgressIndicator.post(new Runnable() {
							
							@Override
							public void run() {
		    		           	stopAnimation();
		    		            findViewById(R.id.audio_play_controls).setVisibility(View.INVISIBLE);
		    					
		    		        // Display message
		    		            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		    		            alert.setTitle(R.string.anErrorCorruped);
		    		            alert.setMessage(messageId);
		    		        	alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
		
		    						@Override
		    						public void onClick(DialogInterface dialog, int which) {
		    							dialog.dismiss();
		    							mProgressIndicator.post(new Runnable() {
		    								
		    								@Override
		    								public void run() {
		    		    		        	stopPlayBack();
		    									stopPlayingItem(true);
		    								}
		    							});
		    						}
		    					});
		    		            AlertDialog ad = alert.create();
		    		            ad.show();

							}
						});

				}
			}
		}

		/**
		 * stop() is called only while playing. A paused or prepared player is left as it is, and
		 * reset() in playAudioAtPathOrURL handles those.
		 */
		private void stopPlayBack() {
            //@ Stop current play back
            if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                    Log.d(TAG, "--- mPlayer.stop()");
            }
		}

        /**
         * Runs on a background thread. It stops and resets the player, checks the connection, sets
         * the data source and then calls prepare(). prepare() blocks, and the prepared listener
         * from setup is what starts playback.
         */
        private void playAudioAtPathOrURL(String path, String url)
        {
        	Log.d(TAG, "playAudioAtPathOrURL()");
   
        	if (mPlayer != null) 
            { 
        			
        		// isPlaying() throws IllegalStateException on a player that is not initialized or
        		// is released; in that case this item is abandoned.
        		try {
					stopPlayBack();
				} catch (IllegalStateException ise) {
					Log.w(TAG, "mPlayer.isPlaing() cause : " + ise);
					return;
				}
				// reset() returns the player to Idle, the only state in which setDataSource is
				// allowed.
				mPlayer.reset(); Log.d(TAG, "--- mPlayer.reset()");
				try{
                    //@ Streaming needs WiFi or 3G sync enabled
                    boolean isWiFi = DigiAccess.isLocalWiFiAvailable();
                    boolean is3GSyncEnabled = Preferences.
                    	defaultPreferences().shouldSyncWith3G();
                    
                    // Streaming is refused unless local Wi-Fi is available or the 3G sync
                    // preference is on. The dialog only informs; the controls stay disabled.
                    if (!isWiFi && !is3GSyncEnabled)
                    {
                	// Display message
                        Log.e(TAG, " NO WiFi && NO 3G Sync!");
                        mProgressIndicator.post(new Runnable() {
							@Override
							public void run() {
		                	stopAnimation();
		                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		                    
		                    alert.setMessage(R.string.SynchronizationVia3GIsOffNotificationText);
		                	alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {		
						}
					});
		                
		                AlertDialog ad = alert.create();
		                ad.show();
							}
						});
		                return;
                    }

                    Log.d(TAG, "--- mPlayer.setDataSource()");
                    
                    if ( mPlayer== null) {
            			return;
            		}
                    
                    // With no CIURL, the stream comes from the download URL for CIPath, and a null
                    // file-details lookup for that path marks the file as missing. With a CIURL,
                    // the file is assumed to exist.
                    if (url == null) {
                    	String data = RequestManager.defaultManager().downloadURLForPath(path).toString();
                    	mPlayer.setDataSource(mContext, Uri.parse(data));
                    	this.mIsFileExist = (DigiAccess.getDefaultDigiAccess().getFileDetails(path) != null) ? true : false;
            		} 
                    else 
            		{
                    	mPlayer.setDataSource(mContext, Uri.parse(RequestManager.
                    		defaultManager().downloadURLForURL(url.toString()).toString()));
                    	this.mIsFileExist = true;
            		}
                    
					Log.d(TAG, "--- mPlayer.setDataSource() saccessful!!! (may be not....)");
				}catch (Exception e){
					Log.e(TAG, "--- mPlayer.setDataSource() failed!!!");
					e.printStackTrace();
					// Any failure while setting the source, including one from the download URL
					// calls, ends in the "cannot play" or "file not found" message and skips
					// prepare().
					showCantPlayAudioMessage();
					return;
				}	
            }
			if (mPlayer != null) 
            { 
                try {
					mPlayer.prepare();
					Log.d(TAG, "--- mPlayer.prepare()");
				} catch (IOException  e) {
					Log.e(TAG, "Error with init of Player!");
					e.printStackTrace();
					showCantPlayAudioMessage();
					}
                catch (IllegalStateException e1){
                	Log.e(TAG, " this is second catch !"+" (IllegalStateException)" );
                	e1.printStackTrace();
                }
            }  
        }

        /**
         * Drops the player, play list and audio manager references after giving up audio focus.
         * backToFilesView calls it last, after releasing the player.
         */
        public void removeSelf() {
                Log.d(TAG,"prepareToRemoveSelf");
                if(APILevel > Build.VERSION_CODES.ECLAIR_MR1) mAudioManager.abandonAudioFocus(mAudioFocusListener);
                mAudioManager = null;
                mPlayer = null;
                mPlayList = null;
        }
		
	protected void finalize() throws Throwable {
		Log.d(TAG,"PlayVideoController is going to be deallocated");
		super.finalize();
	}

		/**
		 * Pause used from outside this view. It does not set isPaused or change the button icon,
		 * so mPlayerPlayAfterPause can restore the previous state.
		 */
		public void mPlayerPause()
		{
			if(mPlayer != null && mPlayer.isPlaying())
			{
				wasPlaying = true;
				mPlayer.pause();
			}
		}
		
		/**
		 * Resumes only when mPlayerPause did the pausing and the player is still stopped, and then
		 * restores the stop icon and the poller.
		 */
		public void mPlayerPlayAfterPause()
		{
			if(mPlayer != null && wasPlaying && !mPlayer.isPlaying())
			{
				wasPlaying = false;
				mPlayer.start(); Log.d(TAG, "--- mPlayer.start()");
				Drawable pl = mContext.getResources().getDrawable(R.drawable.audio_stop_button);
				mPlayButton.setBackgroundDrawable(pl);
				startPlayProgressUpdater();
			}
		}
		
		private void initAudioFocusListener()
		{
			   // The listener exists only on API 8 and above. Focus is requested only when
			   // APILevel > ECLAIR_MR1 (API 7), which is the same threshold. Regaining focus
			   // resumes a stopped player. A transient loss, including one where ducking would be
			   // allowed, pauses the player just as a permanent loss does.
			   if(APILevel >= Build.VERSION_CODES.FROYO) mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		                public void onAudioFocusChange(int focusChange) {
		                    Log.e(TAG,"AudioFocus changed wirh code : "+focusChange);
		                    switch(focusChange)
		                    {
		                        case AudioManager.AUDIOFOCUS_GAIN:
		                        	if(mPlayer!=null)
		                        		if(!mPlayer.isPlaying()){
		                        			mPlayer.start(); isPaused = false; Log.d(TAG, "--- mPlayer.start()");
		                        			Drawable pl = mContext.getResources().getDrawable(R.drawable.audio_stop_button);
		                        			mPlayButton.setBackgroundDrawable(pl);
		                        			startPlayProgressUpdater();
		                        		}
		                            break;
								case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
									if(mPlayer!=null)
		                        		if(mPlayer.isPlaying()){
		                        			mPlayer.pause(); isPaused = true; Log.d(TAG, "--- mPlayer.pause()");
		                        			Drawable pl = mContext.getResources().getDrawable(R.drawable.audio_play_btn);
		                        			mPlayButton.setBackgroundDrawable(pl);
		                        		}	
									break;
								case AudioManager.AUDIOFOCUS_LOSS:
								case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		                        	if(mPlayer!=null)
		                        		if(mPlayer.isPlaying()){
		                        			mPlayer.pause(); isPaused = true; Log.d(TAG, "--- mPlayer.pause()");
		                        			Drawable pl = mContext.getResources().getDrawable(R.drawable.audio_play_btn);
		                        			mPlayButton.setBackgroundDrawable(pl);
		                        		}
		                            break;
		                        default: break;
		                    }
		                }
		            };
		}

		@Override
		public void holdCurrentItem() {
			// Marks the state as paused, so the progress poller stops and a later prepare will not
			// start playback by itself.
			pausePlayBack();
		}

		@Override
		public void shareCurrentItem() {
			// Shares the file at the current item's CIPath.
			String newPath = ((HashMap<String, String>)mPlayList.get(mCurrentItem)).get("CIPath");
	        ShareManager shareManager = new ShareManager(mContext, newPath,
			                    null, false, true, false, false);
			            
			            shareManager.startDialog();
		}

		@Override
		public void downloadCurrentItem() {
			HashMap<String, Object> hm = (HashMap<String, Object>)mPlayList.get(mCurrentItem); 
            // A false result from downloadFile shows the activity's NO_PHONE_SPACE_ALERT dialog. A
            // true result posts a notification naming the file.
            boolean retVal = RequestManager.defaultManager().downloadFile(hm);
            
            if (retVal)
            {
                    String message = getResources().getString(R.string.startDownloading);
                    String fileName = hm.get("CIName").toString();
                    message += " "+fileName;
                    mContext.triggerNotification(message);
            }
            else
            	mContext.showDialog(TeleiphoneMobileActivity.NO_PHONE_SPACE_ALERT);
		}

		@Override
		public void renameCurrentItem() {
			Utils.showRenameDialog(mContext, this,
					(HashMap<String, Object>)mPlayList.get(mCurrentItem));
		}
		
		@Override
		public void finishRenamingCurrentItem(String newItemPath)
		{
			// Updates the shared item map in place, so the list's owner sees the new path and
			// name, and refreshes both labels.
			HashMap<String, Object> hm = (HashMap<String, Object>)mPlayList.get(mCurrentItem);
			hm.put("CIPath", newItemPath);
			hm.put("CIName", Utils.lastPathComponent(newItemPath));
			
			mHeaderLabel.setText(Utils.lastPathComponent(newItemPath));
			mMusicPlayerSongName.setText(Utils.lastPathComponent(newItemPath));
		}

		@Override
		public void moveCurrentItem() {
			String itemPath = ((HashMap<String, String>)mPlayList.get(mCurrentItem)).get("CIPath");
	        
	        ViewFlipper vf =(ViewFlipper) this.getParent();
	        // The child count is read before the mover is added, so index cnt is the position of
	        // the new view.
	        int cnt = vf.getChildCount();
	        
	        MoveFileController ml = new MoveFileController(mContext, itemPath,
	                "/", this,false);
	        ((ViewFlipper) this.getParent()).addView(ml);
	        ((ViewFlipper) this.getParent()).setDisplayedChild(cnt);
		}

		/**
		 * Beneath a files list, or beneath a file search, this deletes the file. Otherwise it
		 * removes the file from the album shown beneath. Either way, on success it posts the
		 * update notifications and goes back.
		 */
		@Override
		public void deleteCurrentItem() {
			AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
	        if (isFromFiles()) {
	                alert.setTitle(mContext.getString(R.string.menuDelete));
	                alert.setMessage(R.string.FilesDeleteActionText);
	        } else {
	                alert.setTitle(mContext.getString(R.string.menuRemove));
	                alert.setMessage(R.string.FilesRemoveActionText);
	        }

	        alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                                String path = ((HashMap<String, Object>)mPlayList.get(mCurrentItem)).get("CIPath").toString();
	                                if (isFromFiles()) {
	                                        if(!RequestManager.defaultManager().removeFile(path))
	                                                mContext.showDialog(TeleiphoneMobileActivity.FILE_REMOVE_FAILURE);
	                                        else {
	                                                @SuppressWarnings("unchecked") 
	                                                HashMap<String, String> itemInfo = new HashMap();
	                                                itemInfo.put("itemPath", path);
	                                                NotificationCenter.postNotification("CIFileRemovedFromContextMenu", itemInfo);
	                                                
	                                                @SuppressWarnings("unchecked")
	                                                HashMap<String, Object> userinfo = new HashMap();
	                                                userinfo.put("CIPath", Utils.getParentPath(path));
	                                                NotificationCenter.postNotification("CIDirectoryContentsUpdateFinishedNotification",userinfo);
		                                                
	                                                mContext.onBackPressed();
	                                        }
	                                } else {
	                                        ViewFlipper vf = (ViewFlipper)getParent();
	                                        View v = vf.getChildAt(vf.getChildCount() - 2);
	                                        // Removal from an album needs an
	                                        // AlbumDetailViewController beneath this view. Without
	                                        // one, albumName stays null and the failure dialog is
	                                        // shown.
	                                        String albumName = null;
	                                        if (v instanceof AlbumDetailViewController)
	                                        	albumName = ((AlbumDetailViewController)v).mAlbumName;
	                                        
	                                        if (albumName == null || !RequestManager.defaultManager().removeFile(path, albumName))
	                                                mContext.showDialog(TeleiphoneMobileActivity.FILE_REMOVE_FAILURE);
	                                        else {
	                                        	@SuppressWarnings("unchecked")
	                                                HashMap<String, Object> userinfo = new HashMap();
	                                            userinfo.put("CIPath", Utils.getParentPath(path));
	                                            NotificationCenter.postNotification("CIAlbumsContentsUpdateFinishedNotification",userinfo);
	                                            
	                                            mContext.onBackPressed();
	                                        }
	                                }
	                        }
	                });

	        alert.setNegativeButton(R.string.Cancel, null);

	        alert.show();
		}
		
		 /**
		  * True when the view beneath is a files list, or a search whose mIsFileSearch is set.
		  * False for any other view, such as an album.
		  */
		 private boolean isFromFiles() {
		    	ViewFlipper vf = (ViewFlipper) this.getParent();
		    	View v = vf.getChildAt(vf.getChildCount() - 2);
		    	
		    	boolean isFromFiles = false;
		    	
		    	if(v instanceof FilesViewController)
		    		isFromFiles = true;
		    	else if(v instanceof SearchViewController)
		    		isFromFiles = ((SearchViewController)v).mIsFileSearch;
		    	
		    	return isFromFiles;
		    }
}
