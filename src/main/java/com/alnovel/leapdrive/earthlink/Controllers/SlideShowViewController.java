/*
 * Shows a full-screen picture slideshow over a list of file entries, with a thumbnail gallery,
 * previous/next/play buttons, swipe and tap gestures, and auto-hiding controls. The constructor
 * splits the entries into an image-only list and a play list with the images first, and
 * mVisibleItemIndex indexes both. UI-thread code hands an index to a background worker thread
 * through mNeedToLoadImageAtIndex; the worker downloads or opens the file, decodes a downscaled,
 * EXIF-rotated bitmap and either shows it or stores it in mNextImage. While playing, a 5-second
 * timer advances only once the next image is ready, and on reaching an audio or video entry the
 * view replaces itself in the parent ViewFlipper with the matching player. removeSelf nulls
 * mParent, which ends the worker loop.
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
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnovel.leapdrive.earthlink.Common.CommonIdentifiers;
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
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serves as the detail view for the current slide; the DetailedController methods at the end all
 * act on the entry at mVisibleItemIndex.
 */
public class SlideShowViewController extends LinearLayout implements DetailedController
{
    public static final String TAG = "PictureSlideShowController";
    /**
     * Sentinel held in mNeedToLoadImageAtIndex while the worker has nothing to load; being
     * negative, it cannot collide with a list index.
     */
    private static final int NULL_INDEX = -33;
    /**
     * Minimum finger travel, in the touch event's coordinate units, for a gesture on the image to
     * count as a swipe rather than a tap.
     */
    private static final float MIN_DISTANCE = 30.0f;

    private TeleiphoneMobileActivity mContext;
    ProgressDialog mLoadingDialog;
    /**
     * Volatile because the worker thread polls it as its loop condition; removeSelf sets it to
     * null to end that loop.
     */
    private volatile View mParent;
    private SlideShowAdapter mImageAdapter;

    /**
     * One-slot handoff from the UI thread to the worker: writers store an index under
     * mloadIndexLock, and the worker takes it and resets it to NULL_INDEX. A newer request
     * overwrites an older one that was not yet claimed.
     */
    protected int mNeedToLoadImageAtIndex = NULL_INDEX;

    private Gallery mGallery;
    private ImageView mImageView;
    private TextView mImageName;
    private TextView mImageName2;
    private View mControlsLayout;

    private Button mNextButton;
    private Button mPrevButton;
    private Button mPlayButton;
    private boolean isNotFill = true;

    /**
     * Image entries only, backing the gallery adapter; it holds the same map objects as mPlayList,
     * so edits to an entry show in both lists.
     */
    private ArrayList<Object> mItems;
    /**
     * Images first, then every other non-album entry; nulled by removeSelf while the worker may
     * still read it, hence volatile.
     */
    private volatile ArrayList<Object> mPlayList;

    /**
     * Index of the slide on screen, valid in both lists for images; while playback is being
     * started it is one less than the shown slide (see dispatchDraw).
     */
    private int mVisibleItemIndex;

    /**
     * Static, so it is shared by every instance and timerRelease can cancel it without an
     * instance.
     */
    private static Timer mTimer;
    private boolean mIsPlaying;
    /**
     * Gate for the play timer: it is cleared when the next image is requested and set once the
     * worker has loaded it, or when the next entry is not an image, so a slow load holds the
     * current slide instead of skipping it.
     */
    private boolean mShouldShowNextSlide;
    /**
     * One-shot timer that hides the controls five seconds after they were shown.
     */
    private Timer mFillScreenTimer;

    /**
     * Bitmap prepared by the worker for the slide after the current one; read and cleared by
     * showImageAtIndex under mImageLock.
     */
    private Bitmap mNextImage;
    private ReentrantLock mImageLock;
    private ReentrantLock mloadIndexLock;

    /**
     * Lets dispatchDraw run its start-up work only on the first draw.
     */
    private boolean mIsFirstAppearance = true;

    /**
     * Touch coordinates of the last ACTION_DOWN and ACTION_UP on the image view, compared to
     * detect swipes.
     */
    private float x1,x2;
    private float y1,y2;
    String direction;

    private Thread worker;

    public SlideShowViewController(Context context, int currentItemIndex, View parent, ArrayList<Object> filesList)
    {
        super(context);
        mContext = (TeleiphoneMobileActivity) context;
        mParent = parent;
        mShouldShowNextSlide = false;
        mItems = new ArrayList<Object>(filesList.size());
        mPlayList = new ArrayList<Object>(filesList.size());
        mNextImage = null;
        mImageLock = new ReentrantLock();
        mloadIndexLock = new ReentrantLock();

        // Images come first in the play list
        Iterator<?> it = filesList.iterator();
        while (it.hasNext())
        {
            HashMap<String,Object> item = (HashMap<String,Object>) it.next();
            // Album entries are skipped here and in the second pass, so neither list holds an
            // album.
            if (!item.get("CIFileType").equals(CommonIdentifiers.CIFileTypes.NSFileTypeAlbum))
            {

                String itemName = (String)item.get("CIName");
                String mimeType = (String)item.get("CIMimeType");
                // Entries without a stored MIME type get one guessed from the file name's
                // extension.
                if (mimeType == null)
                {
                    mimeType = Utils.mimeTypeForExtension(Utils.pathExtension(itemName));
                }

                if(mimeType.startsWith("image"))
                {
                    mItems.add(item);
                    mPlayList.add(item);
                }
            }
        }

        // All other non-album items follow the images
        Iterator<?>it2 = filesList.iterator();
        while (it2.hasNext())
        {
            HashMap<String,Object> item = (HashMap<String,Object>) it2.next();

            String itemName = (String)item.get("CIName");
            String mimeType = (String)item.get("CIMimeType");
            if (mimeType == null)
            {
                mimeType = Utils.mimeTypeForExtension(Utils.pathExtension(itemName));
            }

            // Non-image entries keep their relative order after all images, so [a.jpg, song.mp3,
            // b.jpg] becomes the play list [a.jpg, b.jpg, song.mp3].
            if (!item.get("CIFileType").equals(CommonIdentifiers.CIFileTypes.NSFileTypeAlbum) && !mimeType.startsWith("image"))
                    mPlayList.add(item);
        }


        // Because images lead mPlayList in the same order as mItems, an image's position is the
        // same in both lists; indexOf gives -1 when the chosen entry is not an image.
        mVisibleItemIndex = mItems.indexOf(filesList.get(currentItemIndex));
        mItems.trimToSize();
        mPlayList.trimToSize();
        setupView();
    }

    public void setupView()
    {
        mContext.closeOptionsMenu();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this LinearLayout itself, so the findViewById calls below search the
        // slide-show layout.
        inflater.inflate(R.layout.slide_show_view, this, true);
        mIsPlaying = false;

        mLoadingDialog = new ProgressDialog(mContext);
        mLoadingDialog.setMessage(mContext.getString(R.string.Loading));

        mControlsLayout = findViewById(R.id.linearLayout3);
        mNextButton = (Button) findViewById(R.id.nextButton);
        mPrevButton = (Button) findViewById(R.id.previousButton);
        mPlayButton = (Button) findViewById(R.id.playButton);
        // Next is disabled on the last play-list entry and previous on the first; showImageAtIndex
        // later also swaps their backgrounds.
        mNextButton.setEnabled(mVisibleItemIndex != mPlayList.size() - 1);
        mPrevButton.setEnabled(mVisibleItemIndex > 0);
        mGallery = (Gallery) findViewById(R.id.imagesGallery);
        mImageAdapter = new SlideShowAdapter(mContext, this, mItems);

        mGallery.setAdapter(mImageAdapter);
        mGallery.setSelection(mVisibleItemIndex);
        // Tapping the thumbnail already on screen is ignored; any other thumbnail stops playback
        // and jumps to that image.
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id)
            {
                if (position != mVisibleItemIndex)
                {
                    Log.i(TAG, "[worker] state : " + worker.getState() + " ; isAlive : " + worker.isAlive() + " ; isInterrupted : " + worker.isInterrupted() );
                    userSelectedImage(position);
                }
            }
        });

        mImageView = (ImageView) findViewById(R.id.imageView);

        // On ACTION_UP the drag is classed by its larger axis: a leftward drag beyond MIN_DISTANCE
        // goes to the next entry, a rightward one goes back only while the previous button is
        // enabled, vertical drags do nothing, and a movement within MIN_DISTANCE on both axes is a
        // tap that toggles the controls. For example, down at (100, 200) and up at (40, 215) gives
        // deltaX -60 and deltaY 15, a left swipe.
        mImageView.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View arg0, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        x1 = event.getX();
                        y1 = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        x2 = event.getX();
                        y2 = event.getY();
                        float deltaX = x2 - x1;
                        float deltaY = y2 - y1;
                        if (Math.abs(deltaX) > MIN_DISTANCE || Math.abs(deltaY) > MIN_DISTANCE)
                        {
                            if (Math.abs(deltaX) > Math.abs(deltaY))
                            {
                                if (deltaX > 0)
                                {
                                    direction = "right";
                                }
                                else
                                {
                                    direction = "left";
                                }
                            }
                            else
                            {
                                if (deltaY > 0)
                                {
                                    direction = "down";
                                }
                                else
                                {
                                    direction = "up";
                                }
                            }
                            if (direction.equals("left"))
                            {
                                nextButtonPress();
                            }
                            else
                            {
                                if (direction.equals("right") && mPrevButton.isEnabled())
                                {
                                    prevButtonPress();
                                }
                            }
                        }
                        else
                        {
                            fillScreenSwith();
                        }
                        break;
                }
                // Consuming ACTION_DOWN is what makes the matching ACTION_UP arrive at this
                // listener.
                return true;
            }
        });

        mImageName = (TextView) findViewById(R.id.imageName);
        mImageName2 = (TextView) findViewById(R.id.imageName2);

        mImageName.setVisibility(GONE);
        mImageName2.setVisibility(VISIBLE);

        mPlayButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                playButtonPress();
            }
        });

        mNextButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                nextButtonPress();
            }
        });

        mPrevButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                prevButtonPress();
            }
        });

        // Background loader: while mParent is set it polls once a second for a requested index,
        // claims it under mloadIndexLock and decodes it with loadImageAtIndex outside the lock, so
        // a request from the UI thread waits only for that brief locked step, not for a download.
        worker = new Thread("worker")
        {
            @Override
            public void run()
            {
                while (mParent != null)
                {
                    if (mNeedToLoadImageAtIndex == NULL_INDEX)
                    {
                        try
                        {
                            Log.d(TAG, "[worker]  trying to sleep for 1 sec...");
                            Thread.sleep(1000); // nothing to load yet, wait a second
                        }
                        catch (InterruptedException e)
                        {
                            Log.d("TAG", "[worker] interrupted!");
                            e.printStackTrace();
                        }

                    }
                    else
                    {
                        int index;
                        mloadIndexLock.lock();
                        //Critical Section:
                        index = mNeedToLoadImageAtIndex;
                        try
                        {
                            Log.d(TAG, "[worker]  trying to set mNeed = -33 ...");
                            mNeedToLoadImageAtIndex = NULL_INDEX;
                            Log.d(TAG, "[worker] starting loadImageAtIndex( " + mVisibleItemIndex + " )...");
                        }
                        finally
                        {
                            mloadIndexLock.unlock();
                        }

                        loadImageAtIndex(index);
                    }
                }
                Log.d(TAG, "[worker]  aborting loop...");
            }

        };
        // The thread ends only after mParent becomes null.
        worker.start();

        // This line makes sure the screen will be "ON" while in this view even during a slideshow
        mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // this is to make the first slide appear selected.
    public void showGallerySelection()
    {
        // The Thread object is used only as a Runnable: postDelayed runs it on the UI thread after
        // 500 ms, and the thread itself is not started.
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                mImageAdapter.notifyDataSetChanged();
            }
        };
        mParent.postDelayed(thread, 500);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        // Start-up runs on the first draw, once the view is on screen.
        if (mIsFirstAppearance)
        {
            mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            mIsFirstAppearance = false;
            // Without WiFi and with 3G sync turned off, warn the user before starting
            boolean hasWiFi = DigiAccess.isLocalWiFiAvailable();

            Preferences prefs = Preferences.defaultPreferences();
            boolean shouldUse3G = prefs.shouldSyncWith3G();
            // Without WiFi and without 3G sync, playback starts only after the user dismisses the
            // warning with OK.
            if (!hasWiFi && !shouldUse3G)
            {
                Log.e(TAG, " NO WiFi && NO 3G Sync!");
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

                alert.setMessage(R.string.SynchronizationVia3GIsOffNotificationText);
                alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        if (!mLoadingDialog.isShowing())
                        {
                            mLoadingDialog.show();
                            mLoadingDialog.onStart();
                            // Same start-up sequence as the branch below.
                            --mVisibleItemIndex;
                            playButtonPress();
                            showImageAtIndex(mVisibleItemIndex + 1);
                        }
                    }
                });

                AlertDialog alert1 = alert.create();
                alert1.show();
            }
            else
            // I can play a slide show
            {
                mLoadingDialog.show();
                mLoadingDialog.onStart();
                // Stepping back one before starting makes loadNextImage request the chosen slide
                // itself, and the first timer tick's stopPlayingItem(true) steps forward onto it;
                // starting at 3, the index becomes 2, index 3 is requested and displayed, and the
                // tick restores 3. While the loading dialog shows, showImageAtIndex adds one back
                // when setting the buttons.
                --mVisibleItemIndex;
                playButtonPress();
                showImageAtIndex(mVisibleItemIndex + 1);
            }
            // Starts the countdown that hides the controls after five seconds.
            resetFillScreenTimer();
        }
    }

    private void userSelectedImage(int position)
    {
        // The gallery stays disabled until showImageAtIndex has shown the chosen entry and
        // re-enables it.
        mGallery.setEnabled(false);
        if (mIsPlaying)
        {
            // The decrement only precedes the stop; the index is replaced by position right after.
            --mVisibleItemIndex;
            playButtonPress();
        }
        mVisibleItemIndex = position;
        showImageAtIndex(position);
    }

    /**
     * Advances one entry in the play list when shouldBack is true and does nothing otherwise. An
     * image is shown in place; an audio or video entry hands the play list and index to a new
     * player view in the parent ViewFlipper and tears this view down; stepping past the end
     * returns to the file list.
     */
    protected void stopPlayingItem(boolean shouldBack)
    {
        if (mPlayList != null)
        {
            if (shouldBack)
            {
                ++mVisibleItemIndex;
                if (mPlayList.size() > mVisibleItemIndex)
                {
                    String mCurrentItemMimeType = mimeTypeOfFileAtIndex(mVisibleItemIndex);

                    if (Utils.isMimeTypeImage(mCurrentItemMimeType))
                    {
                        mNextButton.setEnabled(mVisibleItemIndex != mPlayList.size() - 1);
                        mPrevButton.setEnabled(mVisibleItemIndex > 0);
                        showNextSlide(mVisibleItemIndex);
                    }
                    else if (Utils.isMimeTypeAudio(mCurrentItemMimeType))
                    {
                        try
                        {
                            // The parent must be a ViewFlipper for this cast to succeed; its last
                            // child is swapped for the player, which is then displayed.
                            ViewFlipper flipper = (ViewFlipper) getParent();
                            flipper.removeViewAt(flipper.getChildCount() - 1);
                            View palyAudioController = new PlayAudioController(mContext, mPlayList, mVisibleItemIndex);
                            flipper.addView(palyAudioController);
                            flipper.setDisplayedChild(flipper.getChildCount() - 1);
                            // Playback is stopped and this view's state released only after the
                            // player is shown, which also lets the worker loop end.
                            stopPlayback();
                            removeSelf();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else if (Utils.isMimeTypeVideo(mCurrentItemMimeType))
                    {
                        ViewFlipper flipper = (ViewFlipper) getParent();
                        flipper.removeViewAt(flipper.getChildCount() - 1);
                        View playVideoController = new PlayVideoController(mContext, mPlayList, mVisibleItemIndex);
                        flipper.addView(playVideoController);
                        flipper.setDisplayedChild(flipper.getChildCount() - 1);
                        stopPlayback();
                        removeSelf();
                    }
                }
                else
                {
                    // Stepping past the last play-list entry leaves the slideshow.
                    backToFilesView();
                }
            }
        }
    }

    /**
     * Shows an image entry and decides how the next timer tick behaves: if the following entry is
     * an image and playback is on, it is requested and the tick waits for it; otherwise the gate
     * opens so the next tick advances straight away.
     */
    private void showNextSlide(int index)
    {
        // Keeps the gallery thumbnail in step with the slide and refreshes the adapter so the
        // selection is redrawn.
        mGallery.setSelection(index);
        mImageAdapter.notifyDataSetChanged();
        showImageAtIndex(index);
        // An out-of-range index yields the empty string, which is not an image type, so the last
        // entry takes the else branch.
        String mCurrentItemMimeType = mimeTypeOfFileAtIndex(index + 1);
        if (Utils.isMimeTypeImage(mCurrentItemMimeType))
        {
            if (mIsPlaying)
            {
                mShouldShowNextSlide = false;
                loadNextImage();
            }
            else
            {
                mShouldShowNextSlide = true;
            }
        }
        else
        {
            mShouldShowNextSlide = true;
        }
    }

    private void stopPlayback()
    {
        // If playing stop :)
        if (mIsPlaying)
            playButtonPress();
    }

    public void backToFilesView()
    {
        mContext.onBackPressed();
    }

    /**
     * Returns the stored MIME type, or one guessed from the extension, and the empty string for
     * any index outside the play list.
     */
    private String mimeTypeOfFileAtIndex(int index)
    {
        String mCurrentItemMimeType = "";
        if (index >= 0 && index < mPlayList.size())
        {
            HashMap<String, Object> dict = (HashMap<String, Object>) mPlayList.get(index);
            String mCurrentItemName = (String) dict.get("CIName");
            mCurrentItemMimeType = null;
            if (dict.get("CIMimeType") != null)
            {
                mCurrentItemMimeType = (String) dict.get("CIMimeType");
            }
            if (mCurrentItemMimeType == null)
            {
                mCurrentItemMimeType = Utils.mimeTypeForExtension(Utils.pathExtension(mCurrentItemName));
            }
        }
        return mCurrentItemMimeType;
    }

    /**
     * Toggles playback. Stopping cancels the shared timer and lets the screen turn off; starting
     * requests the next image and schedules a task that fires at once and then every 5000 ms,
     * advancing only while mShouldShowNextSlide is set.
     */
    private void playButtonPress()
    {
        if (mIsPlaying)
        {
            mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.v(TAG, "STOP PLAYING");
            timerRelease();
            mIsPlaying = false;
            Drawable pl =  mContext.getResources().getDrawable(R.drawable.audio_play_btn);
            mPlayButton.setBackgroundDrawable(pl);
        }
        else
        {
            mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.v(TAG, "START PLAYING");
            // Runs before mIsPlaying is set; it only queues the request and closes the gate.
            loadNextImage();
            mIsPlaying = true;
            Drawable pl =  mContext.getResources().getDrawable(R.drawable.audio_stop_button);
            mPlayButton.setBackgroundDrawable(pl);
            mTimer = new Timer();
            mTimer.schedule(new TimerTask()
                   {
                       @Override
                       public void run()
                       {
                           if (mShouldShowNextSlide)
                           {
                               // Runs on the timer's thread, so all view work is posted to the UI
                               // thread.
                               TimerMethod();
                           }
                       }
                   }
                    ,0
                    ,5000
            );
        }
    }

    //This is a timer method, a method that gets invoked by the timer.
    private void TimerMethod()
    {
        Log.i(TAG, "[worker] state : " + worker.getState() + " ; isAlive : " + worker.isAlive() + " ; isInterrupted : " + worker.isInterrupted() );
        // Posted to the gallery so it runs on the UI thread; mIsPlaying is checked again there
        // because playback may have stopped after the timer fired.
        mGallery.post(new Runnable()
        {
            @Override public void run() {
                //This method runs in the same thread as the UI.
                if (mIsPlaying) {
                    showNextPhoto();
                }
            }});
    }

    // use this method to close it.
    public static void timerRelease() {
        // Cancels and drops the shared timer; a second call finds it null and does nothing.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void showNextPhoto()
    {
        // Clears the gate first so later ticks wait for the next load, and closes the start-up
        // loading dialog on the first advance.
        if (mShouldShowNextSlide && mIsPlaying)
        {
            mShouldShowNextSlide = false;
            Drawable pl =  mContext.getResources().getDrawable(R.drawable.audio_stop_button);
            mPlayButton.setBackgroundDrawable(pl);
            if (mLoadingDialog.isShowing()) mLoadingDialog.cancel();
            stopPlayingItem(true);
        }
    }

    /**
     * Stops playback, then steps forward one entry; at the last entry this leaves the slideshow.
     */
    private void nextButtonPress()
    {
        if (mIsPlaying) playButtonPress();
        stopPlayingItem(true);
    }

    private void prevButtonPress()
    {
        if (mIsPlaying) playButtonPress();
        // stopPlayingItem adds one, so subtracting two gives a net step back of one: from 5 the
        // index goes to 3, then 4 is shown.
        mVisibleItemIndex -= 2;
        stopPlayingItem(true);
    }

    /**
     * Updates the buttons, shows the best bitmap at hand for the entry at index and, when not
     * playing, asks the worker for a full decode. While the loading dialog is up,
     * mVisibleItemIndex is one behind the shown slide, so one is added back; showing slide 0
     * during start-up, mVisibleItemIndex is -1, the temporary index is 0 and previous is disabled.
     */
    private void showImageAtIndex(int index)
    {
        int tempVisibleItemIndex  = mLoadingDialog.isShowing() ? mVisibleItemIndex + 1 : mVisibleItemIndex;
        mNextButton.setEnabled(tempVisibleItemIndex != mPlayList.size() - 1);

        if (tempVisibleItemIndex != mPlayList.size() - 1)
        {
            mNextButton.setBackgroundResource(R.drawable.audio_next_button);
        }
        else
        {
            mNextButton.setBackgroundResource(R.drawable.audio_next_button_p);
        }

        mPrevButton.setEnabled(tempVisibleItemIndex > 0);
        if (tempVisibleItemIndex > 0)
            mPrevButton.setBackgroundResource(R.drawable.audio_prev_button);
        else
            mPrevButton.setBackgroundResource(R.drawable.audio_prev_button_p);

        HashMap<String, Object> dict = (HashMap<String, Object>) mPlayList.get(index);
        boolean imageLoaded = false;
        // During playback the prefetched bitmap is used and then cleared, so each one is shown at
        // most once.
        if (mIsPlaying && mNextImage != null)
        {
            mImageLock.lock();
            try
            {
                mImageView.setImageBitmap(mNextImage);
                mNextImage = null;
            }
            finally
            {
                mImageLock.unlock();
            }
        }
        else if ((Boolean) dict.get("isPreviewPresent"))
        {
            // Reached when isPreviewPresent holds true; the cast unboxes it, so the key must hold
            // a Boolean. A placeholder is shown until the worker's decode arrives.
            mImageView.setImageResource(R.drawable.image_preview_lrg);
        }
        else
        {
            // Otherwise decodes the thumbnail bytes stored under CIPreview; with none, the
            // previous bitmap stays on screen.
            byte[] data = (byte[]) dict.get("CIPreview");
            if (data != null)
            {
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                mImageView.setImageBitmap(bmp);
            }
        }

        mImageName.setText((String) dict.get("CIName"));
        mImageName2.setText((String) dict.get("CIName"));

        // Only an idle slideshow asks for a full decode of the shown slide; during playback the
        // next slide is prefetched instead.
        if (!imageLoaded && !mIsPlaying)
        {
            mloadIndexLock.lock();
            Log.v(TAG, "Setting index : " + index);
            mNeedToLoadImageAtIndex = index;
            mloadIndexLock.unlock();
        }

        mGallery.setEnabled(true);
    }

    /**
     * Requests the entry after the current one when the image list has it, and closes the gate so
     * the timer waits until the worker reopens it. The bound uses mItems, whose size equals the
     * number of leading images in mPlayList.
     */
    private void loadNextImage()
    {
        if (mItems.size() > mVisibleItemIndex + 1)
        {
            int index = mVisibleItemIndex + 1;
            mloadIndexLock.lock();
            //Critical Section
            try
            {
                Log.d(TAG, "Setting index : " + index);
                mNeedToLoadImageAtIndex = index;
            }
            finally
            {
                mloadIndexLock.unlock();
            }
            mShouldShowNextSlide = false;
        }

    }

    /**
     * Runs on the worker thread. Requests for any index but the current or next slide are dropped,
     * since the user has moved on. The current slide's bitmap is posted to the image view; the
     * next slide's is stored for showImageAtIndex, and the gate opens even if decoding failed, so
     * playback moves on rather than stalling.
     */
    private void loadImageAtIndex(int index)
    {
        if (index == mVisibleItemIndex || index == mVisibleItemIndex + 1)
        {
            final Bitmap bmp = imageAtIndex(index);


            if (index == mVisibleItemIndex && bmp != null)
            {
                        mGallery.post(new Runnable()
                        {
                            @Override public void run() {
                                //This method runs in the same thread as the UI.
                                mImageView.setImageBitmap(bmp);
                            }});
            }
            else if (index == mVisibleItemIndex + 1) {
                if (bmp != null) {
                    mImageLock.lock();
                    try {
                        mNextImage = bmp;
                    } finally {
                        mImageLock.unlock();
                    }
                }
                mShouldShowNextSlide = true;
            }
        }
    }

    private Bitmap imageAtIndex(int index)
    {
        // removeSelf may clear the play list while this worker loads, so it is read once
        ArrayList<Object> playList = mPlayList;
        if (playList == null) return null;
        HashMap<String, Object> dict = (HashMap<String, Object>) playList.get(index);
        String url = (String) dict.get("CIURL");
        // Refuses files larger than free space minus 5 MiB; with 20 MiB free, anything over
        // 15728640 bytes is rejected with an alert shown on the UI thread.
        if(Long.valueOf(dict.get("CISize").toString()) > Utils.getFreeMemorySize() - 5 * 1024 * 1024)
        {
            Log.e( "mytest", "Not enough free space, free space is " + String.valueOf(Utils.getFreeMemorySize()));
            mContext.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                    alert.setTitle(R.string.NotEnoughSpaceErrorTitle);
                    alert.setMessage(R.string.NotEnoughPhoneSpaceErrorMessage);
                    alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {

                        }
                    });

                    AlertDialog alert1 = alert.create();
                    alert1.show();
                }
            } );
            return null;
        }

        HashMap<String, Object> userData = new HashMap<String, Object>();
        InputStream in = null;
        FileOutputStream fos = null;
        File imageFile;
        String path = (String) dict.get("CIPath");
        // Remote entries are downloaded into the cache directory under a name made from the path
        // hash plus its extension; local entries are opened through RequestManager, which reports
        // the cache file name as PathHash and is closed again with closePath after decoding.
        if (url != null)
        {
                try
                {
                    // String.replace turns every occurrence of https in the URL into http.
                    if (!DigiAccess.ShouldUseHTTPS())
                        url = url.replace("https", "http");

                    URLConnection ucon = RequestManager.defaultManager().downloadURLForURL(url).openConnection();
                    in = new BufferedInputStream(ucon.getInputStream());

                    String hashString = String.valueOf(DBManager.hashForPath(path)) + Utils.pathExtension(path,true);
                    imageFile = new File(TeleiphoneMobileActivity.getCacheLocation(), hashString);
                    fos = new FileOutputStream(imageFile);
                    byte[] block = new byte[4096];
                    int rc;

                    // Copies in 4096-byte blocks until read returns -1; any failure gives up on
                    // this image, and both streams are closed in finally.
                    while ((rc = in.read(block)) != -1)
                    {
                        fos.write(block, 0, rc);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return null;
                }
                finally
                {
                    Utils.silentClose(fos);
                    Utils.silentClose(in);
                }

        }
        else
        {
            try
            {
                userData = RequestManager.defaultManager().openPath(path, 0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if (userData == null)
            {
                Log.i(TAG, "imageAtIndex() returned null");
                return null;
            }
            // Without a PathHash there is no cache file to decode.
            if (!(userData.containsKey("PathHash"))) return null;
            try
            {
                imageFile = new File(TeleiphoneMobileActivity.getCacheLocation(), (String) userData.get("PathHash"));
            }
            catch (Exception e)
            {
                Log.e(TAG,"Handled null pointer exception");
                e.printStackTrace();
                return null;
            }


            if (null == mContext)
            {
                return null;
            }
        }

        try
        {
            in = new FileInputStream(imageFile);
            Log.i(TAG, "Image file was opened");
        }
        catch (FileNotFoundException e)
        {
            Log.w(TAG, "Image file not found : " + imageFile.getPath());
        }

        Display display = null;
        try
        {
            display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        }
        catch (Exception e)
        {
            Log.d("###", "mContext = " + mContext);
            e.printStackTrace();
        }

        // The first pass decodes only the bounds into o.outWidth and o.outHeight, allocating no
        // pixels; the file is decoded again below at the chosen sample size.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, o);
        Utils.silentClose(in);
        ExifInterface exif = null;
        try
        {
            exif = new ExifInterface(imageFile.getPath());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // -1 means no EXIF data or no orientation tag, which leaves the image unrotated.
        int orientation = exif != null ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1) : -1;
        // The target is the display's shorter side; a square display takes its width.
        final int REQUIRED_SIZE;
        int width = display.getWidth();
        int height = display.getHeight();
        if (width < height)
        {
            REQUIRED_SIZE = width;
        }
        else
        {
            REQUIRED_SIZE = height;
        }
        boolean rotate = false;
        if ((orientation == ExifInterface.ORIENTATION_ROTATE_90) || (orientation == ExifInterface.ORIENTATION_ROTATE_270))
        {
            rotate = true;
        }
        int size_tmp;
        // Picks the image side that will lie along the display's shorter side after EXIF rotation:
        // its width when the display is portrait and the image is not turned a quarter, or
        // landscape and it is; its height otherwise.
        if ((REQUIRED_SIZE == width && !rotate) || (REQUIRED_SIZE != width && rotate))
        {
            size_tmp = o.outWidth;
        }
        else
        {
            size_tmp = o.outHeight;
        }
        // Doubles the sample size until the halved side drops below the target, so the scale is a
        // power of two and the decoded side ends under the target; target 720 and side 3000 give
        // 1500, 750, 375 and scale 8.
        int scale = 1;
        while (size_tmp >= REQUIRED_SIZE)
        {
            size_tmp /= 2;
            scale *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = scale;
        Bitmap scaledBitmap;
        scaledBitmap = BitmapFactory.decodeFile(imageFile.getPath(), opts);
        // Only entries opened through openPath are closed here.
        if (url == null)
        {
            try
            {
                RequestManager.defaultManager().closePath(path, userData, false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Turns the bitmap by the EXIF angle; any other orientation value, including the mirrored
        // ones, is left as decoded.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90 && scaledBitmap != null)
        {
            Matrix mtx = new Matrix();
            mtx.postRotate(90);
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), mtx, true);
        }
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180 && scaledBitmap != null)
        {
            Matrix mtx = new Matrix();
            mtx.postRotate(180);
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), mtx, true);
        }
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270 && scaledBitmap != null)
        {
            Matrix mtx = new Matrix();
            mtx.postRotate(270);
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), mtx, true);
        }

        // Drops the result if the user moved away while decoding, since only the current and next
        // slides are wanted.
        if (index != mVisibleItemIndex && index != mVisibleItemIndex + 1)
        {
            scaledBitmap = null;
        }

        return scaledBitmap;
    }

    /**
     * Hides the controls and the name label and cancels the pending auto-hide countdown.
     */
    private void fillScreen()
    {
        mControlsLayout.setVisibility(GONE);
        mImageName2.setVisibility(GONE);
        releaseFillScreenTimer();
        isNotFill = false;
    }

    /**
     * Shows the controls again and restarts the five-second countdown to hide them.
     */
    private void unfillScreen()
    {
        mControlsLayout.setVisibility(VISIBLE);
        mImageName2.setVisibility(VISIBLE);
        resetFillScreenTimer();
        isNotFill = true;
    }

    /**
     * Called for taps on the image; isNotFill records whether the controls are currently visible.
     */
    private void fillScreenSwith()
    {
        if (isNotFill)
        {
            fillScreen();
        }
        else
        {
            unfillScreen();
        }
    }

    /**
     * Cancels any pending countdown first, so at most one is scheduled through here, then hides
     * the controls once after 5000 ms; the hide is posted to the image view because a TimerTask
     * runs on the timer's own thread.
     */
    private void resetFillScreenTimer()
    {
        releaseFillScreenTimer();
        mFillScreenTimer = new Timer();
        mFillScreenTimer.schedule(new TimerTask()
                                  {
                                      @Override
                                      public void run()
                                      {
                                          mImageView.post(new Runnable()
                                          {
                                              @Override
                                              public void run()
                                              {
                                                  fillScreen();
                                              }
                                          });
                                      }
                                  }
                , 5000
        );
    }

    private void releaseFillScreenTimer()
    {
        if (mFillScreenTimer != null)
        {
            mFillScreenTimer.cancel();
            mFillScreenTimer = null;
        }
    }

    /*
    Releases this view's state before it is removed.
     */
    public void removeSelf()
    {
        // clear keep screen on flag when removing this view
        mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Restores portrait orientation, undoing the sensor orientation set on the first draw.
        mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Log.d(TAG, "prepareToRemoveSelf");
        if ((mLoadingDialog != null) && (mLoadingDialog.isShowing()))
        {
            mLoadingDialog.dismiss();
        }
        mItems = null;
        mPlayList = null;
        // Nulling mParent makes the worker loop exit after its current sleep or load.
        mParent = null;
    }

    @Override
    protected void finalize() throws Throwable
    {
        Log.d(TAG, "PictureViewController is going to be deallocated");
        super.finalize();
    }

    ///////////// DetailedController

    @Override
    public void holdCurrentItem()
    {
        // Holding the item only stops the slideshow; the shown slide stays.
        stopPlayback();
    }

    @Override
    public void shareCurrentItem()
    {
        {
            // mVisibleItemIndex is applied to the image-only list, whose indices match the play
            // list for images.
            String newPath = (String) ((HashMap) mItems.get(mVisibleItemIndex)).get("CIPath");
            ShareManager shareManager = new ShareManager(mContext,
                    newPath,
                    null,
                    false,
                    true,
                    false,
                    false);

            shareManager.startDialog();
        }
    }

    @Override
    public void downloadCurrentItem()
    {
        HashMap<String, Object> item = (HashMap<String, Object>) mItems.get(mVisibleItemIndex);
        // Shows a notification naming the file when the download starts, otherwise an
        // activity-managed dialog.
        boolean isDownloadStarted = RequestManager.defaultManager().downloadFile(item);
        if (isDownloadStarted)
        {
            String name = item.get("CIName").toString();
            String message = getResources().getString(R.string.startDownloading) + " " + name;
            mContext.triggerNotification(message);
        }
        else
        {
            mContext.showDialog(20);
        }
    }

    @Override
    public void renameCurrentItem()
    {
        {
            // Opens the rename dialog for the current image entry.
            Utils.showRenameDialog(mContext, this, (HashMap) mItems.get(mVisibleItemIndex));
        }
    }

    @Override
    public void finishRenamingCurrentItem(String newItemPath)
    {
        // Updates the shared entry map, so the same entry in mPlayList sees the new path and name
        // too, then refreshes both name labels.
        HashMap<String, Object> item = (HashMap<String, Object>) mItems.get(mVisibleItemIndex);
        item.put("CIPath", newItemPath);
        item.put("CIName", Utils.lastPathComponent(newItemPath));
        mImageName.setText(Utils.lastPathComponent(newItemPath));
        mImageName2.setText(Utils.lastPathComponent(newItemPath));
    }

    @Override
    public void moveCurrentItem()
    {
    }

    @Override
    public void deleteCurrentItem()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

        alert.setTitle(mContext.getString(R.string.menuRemove));
        alert.setMessage(R.string.FilesRemoveActionText);
        alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Removal is attempted only when the parent is an album detail view; otherwise
                // albumName stays null and the failure dialog is shown. On success, listeners are
                // told the parent folder changed and the activity goes back.
                String path = ((HashMap<String, Object>) mPlayList.get(mVisibleItemIndex)).get("CIPath").toString();
                String albumName = null;

                if (mParent instanceof AlbumDetailViewController)
                {
                    albumName = ((AlbumDetailViewController) mParent).mAlbumName;
                }
                if ((albumName != null) && RequestManager.defaultManager().removeFile(path, albumName))
                {
                    HashMap<String, Object> userinfo = new HashMap<String, Object>();
                    userinfo.put("CIPath", Utils.getParentPath(path));
                    NotificationCenter.postNotification("CIAlbumsContentsUpdateFinishedNotification", userinfo);
                    mContext.onBackPressed();
                }
                else
                {
                    mContext.showDialog(6);
                }
            }
        });

        alert.setNegativeButton(R.string.Cancel, null);

        alert.show();
    }
}
