/*
 * Shows the contents of one album either as a list split into photo, music and video sections or
 * as a single grid. From here the user can open, delete, rename, download and share its files, and
 * can rename, delete and share the album itself. Loading starts on the first draw: refresh asks
 * RequestManager for the album, and update runs doRefresh on
 * CIAlbumsContentsUpdateFinishedNotification. doRefresh copies and classifies each file map, then
 * swaps the results into the shared lists on the UI thread. The three category lists feed the
 * sectioned list, mGridItems holds them joined in that order for the grid, and mItemsByPathHash
 * indexes the same maps by the hash text of their path. Menu and dialog actions resolve their item
 * from the visible adapter through mSelectedElementIndex, and viewers are pushed onto the parent
 * ViewFlipper.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnovel.leapdrive.earthlink.Common.DBManager;
import com.alnovel.leapdrive.earthlink.Common.DigiAccess;
import com.alnovel.leapdrive.earthlink.Common.NotificationCenter;
import com.alnovel.leapdrive.earthlink.Common.Preferences;
import com.alnovel.leapdrive.earthlink.Common.RequestManager;
import com.alnovel.leapdrive.earthlink.Common.ShareManager;
import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;
import com.alnovel.leapdrive.earthlink.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Album detail view controller
 * 
 */
public class AlbumDetailViewController extends LinearLayout implements Observer {
    private static final String TAG = "AlbumsDetailViewController";
    /**
     * Set by any scroll-state change of the grid and cleared when grid mode is entered. gridView
     * copies the grid's scroll position back into the list only when this is true; otherwise the
     * list returns to where it was left.
     */
    private boolean mIsGridScrolled;
    /**
     * Lets dispatchDraw start the first load once, on the first draw rather than in the
     * constructor.
     */
    private boolean mIsFirstAppearance = true;
    private TextView mHeaderLabel;
    private ImageButton mRefreshButton;
    private ListView mAlbumDetailListView;
    private GridView mAlbumDetailGridView;
    private TextView mEmptyAlbumTitle;
    private CustomAdapter mPhotoAdapter;
    private CustomAdapter mMusicAdapter;
    private CustomAdapter mVideoAdapter;
    /**
     * Grid adapter over mGridItems, built with the grid_file_item layout.
     */
    private CustomAdapter mGridAdapter;
    /**
     * Holds three sections in the order photo, music, video, each backed by its own CustomAdapter
     * over the matching list.
     */
    private SeparatedListAdapter mListAdapter;
    private ImageButton mGridViewButton;
    /**
     * Taken from the loadingIndicator background. It runs while mProgressIndicator is shown during
     * a load and is stopped in doRefresh's UI step.
     */
    private AnimationDrawable mFrameAnimation;
    private ImageView mProgressIndicator;
    private AlbumsViewController mAlbumsViewController;
    private ArrayList<Object> mPhotoItems;
    private ArrayList<Object> mMusicItems;
    private ArrayList<Object> mVideoItems;
    /**
     * Photos, then music, then video, joined into one list; itemWasSelected's thresholds and the
     * viewers it opens index into this order.
     */
    private ArrayList<Object> mGridItems;
    /**
     * The key is the decimal text of CIPath.hashCode() and the value is the file map shown in the
     * lists, so two paths with equal hashes keep only the later map. doRefresh rebuilds it, and
     * setSharing, deleteItemAtIndex and item renames keep it current.
     */
    private HashMap<String, Object> mItemsByPathHash;
    /**
     * Maps section header text to its category list and is filled again on each refresh and
     * sharing change.
     */
    private HashMap<String, Object> mAlbumElementsList;
    /**
     * False only between a press of the grid button and the next SetFilesGridView this controller
     * receives, so its own broadcast does not flip the mode a second time.
     */
    private boolean mShouldListenForNotification;
    public boolean mGridViewIsActive;
    /**
     * Position carried across a mode switch. It holds the list's first visible row when grid mode
     * is entered, and the row the list is scrolled to when grid mode is left.
     */
    private int mFirstVisibleInList;
    public String mAlbumName;
    /**
     * Usually a position in the visible adapter; itemWasSelected turns it into an mGridItems
     * index, and -1 marks an album rename.
     */
    private int mSelectedElementIndex;
    private TeleiphoneMobileActivity mContext;
    public boolean mIsSearchContent;
    /**
     * Held for a whole doRefresh pass and while setSharing work is posted; the UI-thread work that
     * both post runs after it is released.
     */
    private ReentrantLock mLock;

    /**
     * Constructor for non-Search based AlbumDetailViewController
     * 
     * @param context
     * @param albumViewController
     * @param albumName
     */
    public AlbumDetailViewController(Context context, AlbumsViewController albumViewController, String albumName) {
        super(context);

        // The cast requires the context to be TeleiphoneMobileActivity, whose menus, dialogs and
        // notifications are used throughout.
        mContext = (TeleiphoneMobileActivity)context;
        mAlbumsViewController = albumViewController;
        mShouldListenForNotification = true;
        mAlbumElementsList = new HashMap<String, Object>();
        mPhotoItems = new ArrayList<Object>();
        mMusicItems = new ArrayList<Object>();
        mVideoItems = new ArrayList<Object>();
        mGridItems = new ArrayList<Object>();
        mItemsByPathHash = new HashMap<String, Object>();

        // Starts in the parent albums controller's current mode, so both screens agree.
        mGridViewIsActive = mAlbumsViewController.mGridViewIsActive;
        mAlbumName = albumName;
        mIsSearchContent = false;
        mLock = new ReentrantLock();
        // removeSelf unregisters each of these five names again. update has no branch for
        // CIUpdatePreviewForFilesNotification, so that one has no effect here.
        NotificationCenter.addObserver(this, "CIAlbumsContentsUpdateFinishedNotification");
        NotificationCenter.addObserver(this, "AddedFileToAlbumNotification");
        NotificationCenter.addObserver(this, "CIUpdatePreviewForFilesNotification");
        NotificationCenter.addObserver(this, "setSharing");
        NotificationCenter.addObserver(this, "SetFilesGridView");
        // Runs last because setupView reads the lists and mGridViewIsActive set above.
        setupView();
    }

    /**
     * Setup view and bind controls to corresponding callbacks
     */
    private void setupView() {
        mContext.closeOptionsMenu();

        ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.album_detail_view_controller, this, true);
        mHeaderLabel = (TextView)findViewById(R.id.AlbumDetailHeaderLabel);
        mRefreshButton = (ImageButton)findViewById(R.id.AlbumDetailRefreshButton);
        mGridViewButton = (ImageButton)findViewById(R.id.AlbumDetailGridButton);
        mEmptyAlbumTitle = (TextView)findViewById(R.id.AlbumDetailEmptyAlbumTitle);
        // The empty-album label doubles as the loading message until checkEmptyTitle replaces its
        // text after a load.
        mEmptyAlbumTitle.setText(mContext.getString(R.string.Loading));
        mEmptyAlbumTitle.setVisibility(View.VISIBLE);
        mHeaderLabel.setText(mAlbumName);
        mAlbumDetailListView = (ListView)findViewById(R.id.AlbumDetailListView);
        mAlbumDetailGridView = (GridView)findViewById(R.id.AlbumDetailGridView);
        // Adapters
        mPhotoAdapter = new CustomAdapter(mContext, R.layout.file_item, mPhotoItems, this);
        mMusicAdapter = new CustomAdapter(mContext, R.layout.file_item, mMusicItems, this);
        mVideoAdapter = new CustomAdapter(mContext, R.layout.file_item, mVideoItems, this);

        mListAdapter = new SeparatedListAdapter(mContext);

        // Sections are added in photo, music, video order, which matches the order of mGridItems
        // and the position arithmetic in itemWasSelected.
        mListAdapter.addSection(mContext.getString(R.string.albumDetailListPhotoHeader), mPhotoAdapter);
        mListAdapter.addSection(mContext.getString(R.string.albumDetailListMusicHeader), mMusicAdapter);
        mListAdapter.addSection(mContext.getString(R.string.albumDetailListVideoHeader), mVideoAdapter);

        mGridAdapter = new CustomAdapter(mContext, R.layout.grid_file_item, mGridItems, this);

        mAlbumDetailGridView.setAdapter(mGridAdapter);
        mAlbumDetailListView.setAdapter(mListAdapter);
        // Both click listeners pass the raw adapter position; itemWasSelected converts it
        // according to the active mode.
        mAlbumDetailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemWasSelected(position);
            }
        });

        mAlbumDetailGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemWasSelected(position);
            }
        });

        mRefreshButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "mRefreshButton pressed");
                // A forced refresh, though refresh only passes force on when RequestManager also
                // reports that albums with files were added.
                refresh(true);
            }
        });

        mGridViewButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "mGridViewButton pressed");

                // Flips the mode locally first, then broadcasts it as 1 for grid or 0 for list so
                // other file screens can follow.
                gridView();

                // This controller also receives SetFilesGridView. The flag makes update skip that
                // one delivery and reset itself, instead of switching the mode again.
                mShouldListenForNotification = false;

                HashMap<String, Object> userInfo = new HashMap<String, Object>();
                int active = (mGridViewIsActive) ? 1 : 0;
                userInfo.put("GridView", active);
                NotificationCenter.postNotification("SetFilesGridView", userInfo);
            }
        });

        // Long presses on either view open the menu built in onCreateContextMenu.
        mContext.registerForContextMenu(mAlbumDetailListView);
        mContext.registerForContextMenu(mAlbumDetailGridView);

        // Visibility and the button icon follow the mode copied in the constructor; the button
        // shows the icon of the other mode, the one a press switches to.
        if (mGridViewIsActive) {
            mAlbumDetailListView.setVisibility(View.GONE);
            mAlbumDetailGridView.setVisibility(View.VISIBLE);
            Drawable mListImage = mContext.getResources().getDrawable(R.drawable.listview_btn);
            mGridViewButton.setImageDrawable(mListImage);
        }
        else {
            mAlbumDetailGridView.setVisibility(View.GONE);
            mAlbumDetailListView.setVisibility(View.VISIBLE);
            Drawable mGridImage = mContext.getResources().getDrawable(R.drawable.gridview_btn);
            mGridViewButton.setImageDrawable(mGridImage);
        }

        mAlbumDetailGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll-state change, even a stop, marks the grid as scrolled; gridView uses
                // this to pick which position to carry back into the list.
                if (!mIsGridScrolled) {
                    mIsGridScrolled = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        mProgressIndicator = (ImageView)findViewById(R.id.loadingIndicator);
        // The frame animation is read from this background, so the resource must be an
        // AnimationDrawable for the cast below to succeed.
        mProgressIndicator.setBackgroundResource(R.anim.indicator);
        mFrameAnimation = (AnimationDrawable)mProgressIndicator.getBackground();
        // Stays hidden until refresh shows it.
        mProgressIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts refresh routine on first appearance
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Checked after the children are drawn, so the first load starts only once the view is
        // being drawn. Clearing the flag keeps later redraws from reloading, and this first load
        // passes force as false.
        if (mIsFirstAppearance) {
            mIsFirstAppearance = false;
            refresh(false);
        }
    }

    /**
     * On-item-selection callback
     * 
     * @param position
     */
    public void itemWasSelected(int position) {
        // In grid mode the position is used unchanged as an mGridItems index; in list mode the
        // subtraction below shifts it, and the result is stored back into mSelectedElementIndex.
        mSelectedElementIndex = position;
        // Read before the viewer is added, so it equals the index the new child gets at the end of
        // the flipper, which setDisplayedChild below shows.
        int countOfViews = ((ViewFlipper)getParent()).getChildCount();
        View controller = null;

        if (mGridViewIsActive) {
            // Photos take grid indices 0 to the photo count minus one and music the next block, so
            // comparing against running sizes picks the viewer type.
            if (mSelectedElementIndex < mPhotoItems.size()) {
                controller =
                    new SlideShowViewController(mContext, mSelectedElementIndex, this, mGridItems);
                ((ViewFlipper)getParent()).addView(controller);
            }
            else if (mSelectedElementIndex < (mPhotoItems.size() + mMusicItems.size())) {
                controller =
                    new PlayAudioController(mContext, mGridItems, mSelectedElementIndex);
                ((ViewFlipper)getParent()).addView(controller);
            }
            else {
                controller =
                    new PlayVideoController(mContext, mGridItems, mSelectedElementIndex);
                ((ViewFlipper)getParent()).addView(controller);
            }

        }
        else {
            // List positions are shifted by one, two or three depending on the block. With three
            // photos and two tracks, positions 1 to 3 become grid indices 0 to 2, positions 5 and
            // 6 become 3 and 4, and positions from 8 on become 5 onward, matching mGridItems.
            if (mSelectedElementIndex <= mPhotoItems.size()) {
                mSelectedElementIndex--;
                controller =
                    new SlideShowViewController(mContext, mSelectedElementIndex, this, mGridItems);
                ((ViewFlipper)getParent()).addView(controller);
            }
            else if (mSelectedElementIndex <= (mPhotoItems.size() + 1 + mMusicItems.size())) {
                mSelectedElementIndex -= 2;
                controller =
                    new PlayAudioController(mContext, mGridItems, mSelectedElementIndex);
                ((ViewFlipper)getParent()).addView(controller);
            }
            else {
                mSelectedElementIndex -= 3;
                controller =
                    new PlayVideoController(mContext, mGridItems, mSelectedElementIndex);
                ((ViewFlipper)getParent()).addView(controller);
            }
        }

        ((ViewFlipper)getParent()).setDisplayedChild(countOfViews);

    }

    /**
     * Swaps view controllers between GridView and ListView and adjusts selection
     * according previous selection in other view
     */
    private void gridView() {
        // The flag is toggled first, so each branch below handles the mode being entered.
        mGridViewIsActive = !mGridViewIsActive;

        if (mGridViewIsActive) {
            // The list's first visible position is reused unchanged as the grid's selection.
            mFirstVisibleInList = mAlbumDetailListView.getFirstVisiblePosition();
            // Cleared so that only scrolling done in grid mode counts when switching back.
            mIsGridScrolled = false;
            mAlbumDetailGridView.setSelection(mFirstVisibleInList);
            mAlbumDetailListView.setVisibility(View.GONE);
            mAlbumDetailGridView.setVisibility(View.VISIBLE);
            Drawable mListImage = mContext.getResources().getDrawable(R.drawable.listview_btn);
            mGridViewButton.setImageDrawable(mListImage);
        }
        else {
            // Without grid scrolling, the list returns to mFirstVisibleInList as saved when it was
            // left.
            if (mIsGridScrolled) {
                mFirstVisibleInList = mAlbumDetailGridView.getFirstVisiblePosition();

                // When the last and first visible cells are more than 19 apart, four is added. For
                // example, first 8 and last 31 give 23, so the list is set to 12; first 8 and last
                // 20 give 12, so it stays at 8.
                if (mAlbumDetailGridView.getLastVisiblePosition() - mFirstVisibleInList > 19) {
                    mFirstVisibleInList += 4;
                }
            }

            mAlbumDetailListView.setSelection(mFirstVisibleInList);
            mAlbumDetailGridView.setVisibility(View.GONE);
            mAlbumDetailListView.setVisibility(View.VISIBLE);
            Drawable mGridImage = mContext.getResources().getDrawable(R.drawable.gridview_btn);
            mGridViewButton.setImageDrawable(mGridImage);
        }
    }

    /**
     * Refresh item's list for present album
     * 
     * @param force
     */
    private void refresh(boolean force) {
        // The hidden refresh button doubles as the busy flag that isRefreshing reads; doRefresh's
        // UI step shows it again.
        mRefreshButton.setVisibility(View.GONE);
        mFrameAnimation.start();
        mProgressIndicator.setVisibility(View.VISIBLE);
        // Both views stay disabled until doRefresh's UI step enables them again.
        mAlbumDetailGridView.setEnabled(false);
        mAlbumDetailListView.setEnabled(false);
        // force reaches RequestManager only when the caller asked for it and RequestManager
        // reports that albums with files were added; the first load from dispatchDraw always
        // passes false.
        boolean isAlbumsReady = RequestManager.defaultManager().isAlbumsWithFilesWasAdded();

        try {
            // This class reloads the shown items only when update receives
            // CIAlbumsContentsUpdateFinishedNotification.
            RequestManager.defaultManager().asynchronousGetAlbumsContents(mAlbumName,
                force && isAlbumsReady ? true : false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Process items for displaying
     * 
     * @param count
     */
    private void doRefresh(final Integer count) {
        // Runs on whatever thread called update, so all view changes below are posted to the UI
        // thread.
        mLock.lock();
        // If the fetch throws, this empty list stays and the album is shown with no items.
        ArrayList<Object> albumContent = new ArrayList<Object>();

        try {
            albumContent = RequestManager.defaultManager().getAlbumContents(mAlbumName);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Cleared here, outside the UI-thread step, and filled again inside it.
        mAlbumElementsList.clear();
        // Results go into local buffers first and reach the shown lists only inside the posted
        // runnable.
        final ArrayList<Object> bufPhotoItems = new ArrayList<Object>();
        final ArrayList<Object> bufMusicItems = new ArrayList<Object>();
        final ArrayList<Object> bufVideoItems = new ArrayList<Object>();
        mItemsByPathHash.clear();

        for (Iterator<Object> iterator = albumContent.iterator(); iterator.hasNext();) {
            HashMap<String, Object> attributes = (HashMap<String, Object>)iterator.next();
            boolean isNoPreview = false;

            // Each item is a shallow copy of the fetched map, so the preview, flag, size and date
            // keys below are added only to the copy.
            final HashMap<String, Object> file = new HashMap<String, Object>(attributes);
            byte[] blob = (byte[])file.get("CIPreview");
            // When there are no preview bytes, the default icon for the mime type is stored under
            // CIPreview. CIPreview therefore holds either a byte array or whatever
            // defaultIconForMimeType returns.
            if (blob == null) {
                file.put("CIPreview", Utils.defaultIconForMimeType((String)file.get("CIMimeType")));
                isNoPreview = true;
            }
            else {
                file.put("CIPreview", blob);
            }

            // Stores isNoPreview, which is true exactly when the default icon was substituted.
            file.put("isPreviewPresent", isNoPreview);

            String type = (String)file.get("CIMimeType");

            // Items with no mime type are dropped: they are neither listed nor indexed by path.
            // Types other than image, video or audio are indexed but not listed.
            if (type != null) {
                if (type.startsWith("image"))
                    bufPhotoItems.add(file);
                else if (type.startsWith("video"))
                    bufVideoItems.add(file);
                else if (type.startsWith("audio"))
                    bufMusicItems.add(file);

                // setSharing, deleteItemAtIndex and the rename code build the same key from
                // CIPath.hashCode(), so CIPath must be present on every typed item.
                String hash = "" + ((String)file.get("CIPath")).hashCode();

                mItemsByPathHash.put(hash, file);

                // CISize may arrive as a number or as text; an item whose size is not a whole
                // number, or whose date is no number, is listed without them, so the lock is still
                // released and the views restored below.
                try {
                    file.put("CISizeString", Utils.convertUnsignedLongLongBytesToString(Long
                        .parseLong(String.valueOf(attributes.get("CISize")))));

                    // The creation date is parsed as a float, truncated to a long and formatted as
                    // a numeric date. If the size parses but the date does not, the item keeps
                    // CISizeString and gets no date.
                    long date = (long)Float.parseFloat(String.valueOf(attributes.get("CICreationDate")));
                    file.put("date", DateUtils.formatDateTime(mContext, date,
                        DateUtils.FORMAT_NUMERIC_DATE));
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        // Each category is sorted with CustomComparator before display; setSharing sorts the same
        // way after a change.
        Collections.sort(bufPhotoItems, new CustomComparator());
        Collections.sort(bufMusicItems, new CustomComparator());
        Collections.sort(bufVideoItems, new CustomComparator());

        // On the UI thread the shown lists are cleared and refilled in place rather than
        // reassigned. This keeps the same list objects that setupView gave the adapters and that
        // mAlbumElementsList stores.
        mAlbumDetailListView.post(new Runnable() {
            public void run() {
                mPhotoItems.clear();
                mMusicItems.clear();
                mVideoItems.clear();

                mPhotoItems.addAll(bufPhotoItems);
                bufPhotoItems.clear();
                mVideoItems.addAll(bufVideoItems);
                bufVideoItems.clear();
                mMusicItems.addAll(bufMusicItems);
                bufMusicItems.clear();

                mAlbumElementsList
                    .put(mContext.getString(R.string.albumDetailListPhotoHeader), mPhotoItems);
                mAlbumElementsList
                    .put(mContext.getString(R.string.albumDetailListMusicHeader), mMusicItems);
                mAlbumElementsList
                    .put(mContext.getString(R.string.albumDetailListVideoHeader), mVideoItems);

                // Rebuilt after the categories so the grid order is photos, music, video, which
                // itemWasSelected relies on.
                mGridItems.clear();
                mGridItems.addAll(mPhotoItems);
                mGridItems.addAll(mMusicItems);
                mGridItems.addAll(mVideoItems);

                RequestManager.defaultManager().isAlbumsWithFilesWasAdded();
                // Ends the loading state started by refresh or onAddFilesDialogEnd.
                mFrameAnimation.stop();
                mProgressIndicator.setVisibility(View.INVISIBLE);
                mListAdapter.notifyDataSetChanged();
                mGridAdapter.notifyDataSetChanged();
                mRefreshButton.setVisibility(View.VISIBLE);
                mAlbumDetailGridView.setEnabled(true);
                mAlbumDetailListView.setEnabled(true);
            }
        });

        /**
         * Posting notification after refresh
         */
        if (count != null && count > 0) {
            // Only a positive count produces a message; null or zero shows nothing. A count of 1
            // gives "1 " plus FileUpdateInfo, and 3 gives "3 " plus FilesUpdateInfo.
            Resources res = getResources();
            String updateInfo =
                count == 1 ? res.getString(R.string.FileUpdateInfo) : res
                    .getString(R.string.FilesUpdateInfo);

            String message = count.toString() + " " + updateInfo;
            mContext.triggerNotification(message);
        }

        // Posted after the list update above. Both go to the UI thread's queue, so the check sees
        // the refilled lists.
        mEmptyAlbumTitle.post(new Runnable() {
            @Override
            public void run() {
                checkEmptyTitle();
            }
        });

        // The runnables posted above run after this release.
        mLock.unlock();
    }

    /**
     * Is used to check is there are any files and show\hide "Empty album title" according their
     * presence
     */
    private void checkEmptyTitle() {
        // Replaces the loading text set in setupView, so from then on the label shows the
        // empty-album message whenever it is visible.
        mEmptyAlbumTitle.setText(R.string.emptyAlbum);

        // Only the three category lists count, so items of other types never make the album
        // non-empty.
        if (mPhotoItems.size() == 0 && mMusicItems.size() == 0 && mVideoItems.size() == 0) {
            mEmptyAlbumTitle.setVisibility(View.VISIBLE);
        }
        else {
            mEmptyAlbumTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes items using the updated items count from the notification
     * 
     * @param userInfo
     */
    private void refreshItems(final HashMap<String, Object> userInfo) {
        // Synchronizing on this controller keeps two notifications from running doRefresh at once.
        // The runnable runs directly on the notifying thread; it is not posted.
        synchronized (this) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // A missing CIUpdatedItemsCount gives null, which doRefresh treats as no
                    // update message; a present value must be an Integer.
                    doRefresh((Integer)userInfo.get("CIUpdatedItemsCount"));
                }
            };
            r.run();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Every payload must be a map carrying its name under "name"; the branches below compare
        // that name exactly.
        final HashMap<String, Object> userInfo = (HashMap<String, Object>)data;
        final String name = (String)userInfo.get("name");
        if (name.equals("CIAlbumsContentsUpdateFinishedNotification")) {
            Log.i(TAG, "" + data.toString());
            try {
                refreshItems(userInfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (name.equals("AddedFileToAlbumNotification")) {
            // Only a non-empty CIFiles list triggers a reload, and it is posted so refresh changes
            // the views on the UI thread.
            if (((ArrayList<Object>)userInfo.get("CIFiles")).size() > 0) {
                mRefreshButton.post(new Runnable() {
                    public void run() {
                        refresh(true);
                    }
                });
            }
        }
        else if (name.equals("SetFilesGridView")) {
            if (mShouldListenForNotification) {
                // gridView flips the flag first, so it is set to the mode opposite the one asked for.
                mGridViewIsActive = ((Integer)userInfo.get("GridView")) == 0;
                gridView();
            }
            else {
                mShouldListenForNotification = true;
            }
        }
        else if (name.equals("setSharing")) {
            // The whole payload map is passed on; setSharing reads only CIPath and the two sharing
            // flags from it.
            final Object payload = data;
            // The lock is held only while posting; setSharing itself runs later on the UI thread
            // without it.
            mLock.lock();
            mAlbumDetailListView.post(new Runnable() {
                public void run() {
                    setSharing(payload);
                }
            });
            mLock.unlock();
        }
    }

    /**
     * Is used to set sharing\isPubliclyShared flags on item after sharing was ON\Off
     * 
     * @param data
     */
    public void setSharing(Object data) {
        HashMap<String, Object> userInfo = (HashMap<String, Object>)data;

        // GET OBJECT
        String path = userInfo.get("CIPath").toString();
        // Uses the same key format as doRefresh, so only items indexed by the last refresh are
        // found; a path with no entry changes nothing.
        String hash = Integer.toString(path.hashCode());

        if (mItemsByPathHash.containsKey(hash)) {
            HashMap<String, Object> file = (HashMap<String, Object>)mItemsByPathHash.get(hash);

            // GET EDITED OBJECT PROPERTIES
            String type = file.get("CIMimeType").toString();

            // CHANGE EDITED OBJECT PROPERTIES
            HashMap<String, Object> newFile = new HashMap<String, Object>();
            // A new map carries the changed flags. It replaces the old one in mItemsByPathHash and in
            // its category list, so later events and lookups find the current copy. CIIsShared and
            // CIIsPubliclyShared must read as integer text.
            newFile.putAll(file);
            newFile.put("CIIsShared", Integer.valueOf(userInfo.get("CIIsShared").toString()));
            newFile.put("CIIsPubliclyShared",
                Integer.valueOf(userInfo.get("CIIsPubliclyShared").toString()));

            mItemsByPathHash.put(hash, newFile);

            // remove matches by map equality, so the first entry equal to the old map is dropped
            // before the copy is added and the list is sorted again.
            if (type.startsWith("image")) {
                mPhotoItems.remove(file);
                mPhotoItems.add(newFile);
                Collections.sort(mPhotoItems, new CustomComparator());
            }
            else if (type.startsWith("video")) {
                mVideoItems.remove(file);
                mVideoItems.add(newFile);
                Collections.sort(mVideoItems, new CustomComparator());
            }
            else if (type.startsWith("audio")) {
                mMusicItems.remove(file);
                mMusicItems.add(newFile);
                Collections.sort(mMusicItems, new CustomComparator());
            }

            mAlbumElementsList.put(mContext.getString(R.string.albumDetailListPhotoHeader),
                mPhotoItems);
            mAlbumElementsList.put(mContext.getString(R.string.albumDetailListMusicHeader),
                mMusicItems);
            mAlbumElementsList.put(mContext.getString(R.string.albumDetailListVideoHeader),
                mVideoItems);

            // The grid list is rebuilt in photo, music, video order, as in doRefresh.
            mGridItems.clear();
            mGridItems.addAll(mPhotoItems);
            mGridItems.addAll(mMusicItems);
            mGridItems.addAll(mVideoItems);

            mListAdapter.notifyDataSetChanged();
            mGridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Inflates and shows context menu
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the two album views get this menu.
        if (v.getId() == R.id.AlbumDetailListView || v.getId() == R.id.AlbumDetailGridView) {

            Log.i(TAG, "" + menuInfo);

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

            HashMap<String, Object> item;
            if (v.getId() == R.id.AlbumDetailListView) {
                // The long-pressed view decides which adapter resolves the position.
                item = (HashMap<String, Object>)mListAdapter.getItem(info.position);
            }
            else {
                item = (HashMap<String, Object>)mGridAdapter.getItem(info.position);
            }

            // Stored for the actions that follow; onContextItemSelected sets it again from the
            // menu info.
            mSelectedElementIndex = info.position;

            String name = (String)item.get("CIName");
            TextView text = new TextView(mContext);
            text.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            text.setTextSize(22.f);
            text.setTextColor(Color.WHITE);
            text.setText(name);
            text.setSingleLine();
            text.setPadding(10, 15, 10, 15);
            LinearLayout header = new LinearLayout(mContext);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.addView(text);

            menu.setHeaderView(header);

            // onContextItemSelected dispatches on IDs 1 to 4: remove, rename, download and share.
            menu.add(0, 1, 1, R.string.menuRemove);
            menu.add(0, 2, 2, R.string.menuRename);
            menu.add(0, 3, 3, R.string.menuDownload);
            menu.add(0, 4, 4, R.string.menuShare);

        }
    }

    /**
     * Setups context menu callbacks
     */
    public void onContextItemSelected(MenuItem item) {
        // The position is later resolved against the adapter of the current mode, not against the
        // view that opened the menu.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        int menuItemIndex = item.getItemId();
        mSelectedElementIndex = info.position;

        // The file is removed only after the user confirms; Cancel does nothing.
        if (menuItemIndex == 1) {
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setTitle(mContext.getString(R.string.menuRemove));
            alert.setMessage(R.string.FilesRemoveActionText);

            alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Reads the field when OK is pressed, so it uses the position recorded when
                    // the menu item was chosen.
                    deleteItemAtIndex(mSelectedElementIndex);
                }
            });
            alert.setNegativeButton(R.string.Cancel, null);

            alert.show();
        }
        else if (menuItemIndex == 2) {
            startRenameDialog(mSelectedElementIndex);
        }
        else if (menuItemIndex == 3) {
            boolean hasWiFi = DigiAccess.isLocalWiFiAvailable();
            boolean shouldUse3G = Preferences.defaultPreferences().shouldSyncWith3G();

            // A download needs local Wi-Fi or the 3G sync preference; with neither, only an
            // explanatory alert is shown.
            if (!hasWiFi && !shouldUse3G) {
                Log.e(TAG, " NO WiFi && NO 3G Sync!");
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setMessage(R.string.SynchronizationVia3GIsOffNotificationText);

                alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog confirmDialog = alert.create();
                confirmDialog.show();
            }
            else
                downloadFile(mSelectedElementIndex);
        }
        else if (menuItemIndex == 4) {
            // Share skips the choice dialog and goes straight to index 1, for which
            // selectSharingAtIndex sets the second ShareManager flag.
            selectSharingAtIndex(1);
        }
    }

    /**
     * Starts downloading of the file
     * 
     * @param index
     */
    private void downloadFile(int index) {
        HashMap<String, Object> item;

        if (!mGridViewIsActive) {
            item = (HashMap<String, Object>)mListAdapter.getItem(index);
        }
        else {
            item = (HashMap<String, Object>)mGridAdapter.getItem(index);
        }
        // A true result posts a start message with the file name; a false one shows the
        // NO_PHONE_SPACE_ALERT dialog.
        boolean isDownloadStarted = RequestManager.defaultManager().downloadFile(item);
        if (isDownloadStarted) {
            String name = item.get("CIName").toString();
            String message = getResources().getString(R.string.startDownloading) + " " + name;
            mContext.triggerNotification(message);
        }
        else {
            mContext.showDialog(TeleiphoneMobileActivity.NO_PHONE_SPACE_ALERT);
        }
    }

    /**
     * It is used to open other view controllers specific for appropriate mime type
     */
    @SuppressWarnings("unused")
    private void startPlayAlbums() {
        if (mGridItems == null || mGridItems.size() == 0) {
            return;
        }
        HashMap<String, Object> item;
        if (!mGridViewIsActive) {
            item = (HashMap<String, Object>)mListAdapter.getItem(mSelectedElementIndex);
        }
        else {
            item = (HashMap<String, Object>)mGridAdapter.getItem(mSelectedElementIndex);
        }

        String mimeType = (String)item.get("CIMimeType");

        if (mimeType == null) {
            String itemsName = (String)item.get("CIName");
            mimeType = Utils.mimeTypeForExtension(Utils.getExtension(itemsName));
        }

        ArrayList<Object> playList = new ArrayList<Object>();
        playList.addAll(mGridItems);

        Log.d(TAG, "mime type is " + mimeType);

        int countOfViews = ((ViewFlipper)getParent()).getChildCount();
        View controller = null;

        // Add item as subview
        int currentIndex = mGridItems.indexOf(item);
        if (Utils.isMimeTypeAudio(mimeType)) {
            controller = new PlayAudioController(mContext, mGridItems, currentIndex);
            ((ViewFlipper)getParent()).addView(controller);
        }
        else if (Utils.isMimeTypeVideo(mimeType)) {
            controller = new PlayVideoController(mContext, mGridItems, currentIndex);
            ((ViewFlipper)getParent()).addView(controller);
        }
        else if (Utils.isMimeTypeImage(mimeType)) {
            controller = new PictureViewController(mContext, mGridItems, currentIndex, this);
            ((ViewFlipper)getParent()).addView(controller);
        }

        ((ViewFlipper)getParent()).setDisplayedChild(countOfViews);

    }

    /**
     * Delete album item
     * 
     * @param index
     */
    public boolean deleteItemAtIndex(int index) {
        HashMap<String, Object> item;
        if (!mGridViewIsActive) {
            item = (HashMap<String, Object>)mListAdapter.getItem(index);
        }
        else {
            item = (HashMap<String, Object>)mGridAdapter.getItem(index);
        }
        // The server removal comes first; if it fails, nothing local changes and
        // FILE_REMOVE_FAILURE is shown.
        if (!RequestManager.defaultManager().removeFile((String)item.get("CIPath"), mAlbumName)) {
            mContext.showDialog(TeleiphoneMobileActivity.FILE_REMOVE_FAILURE);
            return false;
        }
        else {
            String hash = "" + ((String)item.get("CIPath")).hashCode();
            // The item is dropped from the hash, the grid and each category list; removing from a
            // list that does not hold it changes nothing.
            mItemsByPathHash.remove(hash);
            mGridItems.remove(item);
            mPhotoItems.remove(item);
            mMusicItems.remove(item);
            mVideoItems.remove(item);
            mListAdapter.notifyDataSetChanged();
            mGridAdapter.notifyDataSetChanged();
            // The parent albums controller receives the grid items that remain after the removal.
            mAlbumsViewController.onDeleteElementDialogEnd(mAlbumName, mGridItems);
            mEmptyAlbumTitle.post(new Runnable() {
                @Override
                public void run() {
                    checkEmptyTitle();
                }
            });
            return true;
        }
    }

    /**
     * Remove self from server
     */
    public void deleteSelf() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle(mContext.getString(R.string.menuDelete));
        alert.setMessage(R.string.AlbumDeleteActionText);

        alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Leaves this screen right after asking for the album's removal.
                RequestManager.defaultManager().removeAlbum(mAlbumName);
                mContext.onBackPressed();
            }
        });
        alert.setNegativeButton(R.string.Cancel, null);

        alert.show();
    }

    /**
     * Rename self
     */
    public void renameSelf() {
        // -1 marks the album rename; renameItemWithNewName reads this field, not the index passed
        // to the dialog.
        mSelectedElementIndex = -1;
        startRenameDialog(-1);
    }

    /**
     * Spawns rename dialog and pass it new name
     * 
     * @param index
     *            if param is less than 0 renames self else the item at this index
     */
    public void startRenameDialog(int index) {
        // A negative index selects album rename; any other index names an item in the visible
        // adapter.
        final boolean isSelfRename = index < 0 ? true : false;

        final EditText input = new EditText(mContext);
        String name;

        // Album names are limited to 50 characters.
        int maxLength = 50;

        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        if (isSelfRename) {
            alert.setTitle(R.string.RenameElement);
            alert.setMessage(R.string.RenameElementText);

            name = mAlbumName;
        }
        else {
            HashMap<String, Object> item;

            alert.setTitle(R.string.renameAlbumTitle);
            alert.setMessage(R.string.renameAlbumMessage);

            if (!mGridViewIsActive) {
                item = (HashMap<String, Object>)mListAdapter.getItem(index);
            }
            else {
                item = (HashMap<String, Object>)mGridAdapter.getItem(index);
            }

            // The field holds the name without its extension. Its limit is 255 minus the length
            // Utils.pathExtension returns with true, so a 4-character result allows 251.
            name = Utils.deletePathExtension((String)item.get("CIName"));
            maxLength = 255 - Utils.pathExtension(item.get("CIName").toString(), true).length();
        }
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        input.setFilters(FilterArray);

        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setText(name);
        // Puts the cursor at the end of the prefilled name.
        input.setSelection(name.length());
        alert.setView(input);

        alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                String value = input.getText().toString();
                // Both OK and the keyboard action call renameItemWithNewName, which shows its own
                // alerts and reopens this dialog when the name is rejected.
                renameItemWithNewName(value);

                dialog.dismiss();
            }
        });
        alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = alert.create();
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Enter, DONE or NEXT renames and closes the dialog; returning false leaves the
                // default handling in place.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    || (actionId == EditorInfo.IME_ACTION_DONE)
                    || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    String value = input.getText().toString();
                    renameItemWithNewName(value);
                    dialog.cancel();
                }

                return false;
            }

        });
        input.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {

                // OK is disabled while the field is empty. This runs only after an edit, so a
                // fresh dialog starts with OK enabled, and renameItemWithNewName still checks for
                // an empty name.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.length() > 0);
            }
        });
        dialog.show();
    }

    /**
     * Renames self or the selected item, passing the new name to the request manager and
     * updating mItemsByPathHash and the adapters
     * 
     * @param newName
     */
    public boolean renameItemWithNewName(String newName) {
        // Chooses between album and item rename from the field that renameSelf or the menu set.
        final boolean isSelfRename = mSelectedElementIndex < 0 ? true : false;

        // Each rejection path shows an alert whose OK reopens startRenameDialog for the same
        // target.
        if (newName.length() == 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setTitle(R.string.EmptyNameTitle);
            alert.setMessage(isSelfRename ? R.string.EmptyAlbumNameText : R.string.EmptyNameText);

            alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    startRenameDialog(mSelectedElementIndex);
                }
            });

            alert.create().show();
            return false;
        }
        else {
            // Album names may not contain a dot; other rules come from Utils.isValidNameString.
            // Only a SOAP version of exactly 2.7 gets the 2_7 message strings.
            if (!Utils.isValidNameString(newName) || (isSelfRename && newName.contains("."))) {
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                int[] version = DigiAccess.getDefaultDigiAccess().getSoapVersion();

                if (version[0] == 2 && version[1] == 7) {
                    alert.setMessage(isSelfRename ? R.string.invalidCharsInAlbums2_7
                        : R.string.invalidCharsInFiles2_7);
                }
                else {
                    alert.setMessage(isSelfRename ? R.string.invalidCharsInAlbums
                        : R.string.invalidCharsInFiles);
                }

                alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        startRenameDialog(mSelectedElementIndex);
                    }
                });
                alert.create().show();
            }
            else {
                if (!isSelfRename) {
                    HashMap<String, String> listing = new HashMap<String, String>();
                    HashMap<String, Object> item;
                    if (!mGridViewIsActive) {
                        item = (HashMap<String, Object>)mListAdapter.getItem(mSelectedElementIndex);
                    }
                    else {
                        item = (HashMap<String, Object>)mGridAdapter.getItem(mSelectedElementIndex);
                    }
                    String oldItemPath = (String)item.get("CIPath");
                    String parentPath = Utils.getParentPath(oldItemPath);
                    // The new name keeps the old path's extension: the typed text, a dot, then
                    // Utils.pathExtension(oldItemPath).
                    String newNameWithExtension = newName + "." + Utils.pathExtension(oldItemPath);
                    String newNamePath = parentPath + "/" + newNameWithExtension;
                    String newNameHash = "" + newNamePath.hashCode();
                    // getting contents of the parent directory to look for a name clash
                    ArrayList<Object> directoryList =
                        RequestManager.defaultManager().contentsOfDirectory(parentPath);
                    // A clash is any entry in the parent directory whose path hash equals the new
                    // path's hash, and entries without CIPath get a path built by DBManager.
                    // Comparing the hash texts ignoring case is plain equality, since they hold
                    // only digits and a minus sign.
                    for (Object element : directoryList) {
                        String path = (String)((HashMap<String, Object>)element).get("CIPath");
                        if (path == null) {
                            path =
                                DBManager.getDefaultDBManager()
                                    .createPathStringFor((HashMap<String, Object>)element);
                        }
                        String hash = "" + path.hashCode();

                        if (hash.compareToIgnoreCase(newNameHash) == 0) {
                            // trying to rename using the name of an existed file
                            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                            alert.setTitle(R.string.RenameFaildTitle);
                            alert.setMessage(R.string.RenameAlbumElementFaildMessage);

                            alert.setPositiveButton(R.string.Ok,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        startRenameDialog(mSelectedElementIndex);
                                    }
                                });

                            alert.create().show();
                            return false;
                        }
                    }

                    String newItemPath =
                        Utils.stringByAppendingPathComponent(parentPath, newNameWithExtension);

                    try {
                        // A non-negative result counts as success. The item map is updated in
                        // place, so both adapters show the new name, and its mItemsByPathHash key
                        // moves to the new path's hash.
                        if (RequestManager.defaultManager().moveListing(oldItemPath, newItemPath) >= 0) {
                            item.put("CIPath", newItemPath);
                            item.put("CIName", newNameWithExtension);
                            mListAdapter.notifyDataSetChanged();
                            mGridAdapter.notifyDataSetChanged();

                            mItemsByPathHash.remove("" + oldItemPath.hashCode());
                            mItemsByPathHash.put("" + newItemPath.hashCode(), item);
                            return true;
                        }
                        else {
                            mContext.showDialog(TeleiphoneMobileActivity.RENAME_ERROR_DIALOG);
                            return false;
                        }
                    }
                    catch (Exception e) {
                        // An exception is printed and the method falls through to the final return
                        // false.
                        e.printStackTrace();
                    }
                }
                else {
                    // Keeps the old name for the rename request, since mAlbumName is overwritten
                    // below.
                    final String oldName = new String(mAlbumName);
                    ViewFlipper vf = (ViewFlipper)getParent();
                    Set<String> albumNames = null;
                    // Searches the flipper's children, except the last, for the albums list
                    // controller and takes its album names for the clash check.
                    for (int i = 0; i < vf.getChildCount() - 1; i++) {
                        if (vf.getChildAt(i) instanceof AlbumsViewController) {
                            albumNames =
                                ((AlbumsViewController)vf.getChildAt(i)).mItemsByNames.keySet();
                            break;
                        }
                    }
                    for (String name : albumNames) {
                        // Album names clash ignoring case, unlike the hash comparison for items
                        // above.
                        if (name.equalsIgnoreCase(newName)) {
                            /**
                             * Prevents creation of album with name that already exist
                             */
                            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                            alert.setMessage(R.string.AlbumNameAlreadyExistText);
                            // The alert cannot be cancelled, so the only way out is OK, which
                            // reopens the rename dialog.
                            alert.setCancelable(false);

                            alert.setPositiveButton(R.string.Ok,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                        startRenameDialog(mSelectedElementIndex);
                                    }
                                });

                            alert.create().show();
                            return false;
                        }
                    }
                    // The local name and the header change right after the rename request.
                    mAlbumName = newName;
                    RequestManager.defaultManager().renameAlbum(oldName, newName);
                    mHeaderLabel.setText(mAlbumName);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Marks the content of this controller as search content
     * 
     * @param isSearchContent
     */
    public void setIsSearchContent(boolean isSearchContent) {
        mIsSearchContent = isSearchContent;
    }

    /**
     * Shows share dialog
     */
    private void showShareDialog() {
        HashMap<String, Object> item;
        if (!mGridViewIsActive) {
            item = (HashMap<String, Object>)mListAdapter.getItem(mSelectedElementIndex);
        }
        else {
            item = (HashMap<String, Object>)mGridAdapter.getItem(mSelectedElementIndex);
        }
        String name = (String)item.get("CIName");
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        Resources res = getResources();
        String title = res.getString(R.string.Share) + " \"" + name + "\"";
        alert.setTitle(title);

        CharSequence[] items =
            new CharSequence[] {res.getString(R.string.SMSSharing),
                               res.getString(R.string.emailSharing),
                               res.getString(R.string.CopyLink)};
        alert.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int index) {
                selectSharingAtIndex(index);
            }
        });

        AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * Sets current object sharing status depending on user choice (SMS | EMAIL | LINK)
     * 
     * @param index
     *            User choice in showShareDialog alert
     */
    private void selectSharingAtIndex(int index) {
        HashMap<String, Object> item;
        if (!mGridViewIsActive) {
            item = (HashMap<String, Object>)mListAdapter.getItem(mSelectedElementIndex);
        }
        else {
            item = (HashMap<String, Object>)mGridAdapter.getItem(mSelectedElementIndex);
        }

        String itemPath = (String)item.get("CIPath");

        boolean isAlreadyShared;
        // The flag must be an Integer, which is how setSharing stores it; a value of 1 marks the
        // item as already publicly shared.
        if (((Integer)item.get("CIIsPubliclyShared")).intValue() == 1) {
            isAlreadyShared = true;
        }
        else {
            isAlreadyShared = false;
        }

        // Index 0 sets the first ShareManager flag, index 1 the second and index 2 neither; any
        // other index does nothing. These match the SMS, email and copy-link entries in
        // showShareDialog, in that order.
        if (index == 0) {
            ShareManager shareManager =
                new ShareManager(mContext, itemPath, null, true, false, false, isAlreadyShared);
            shareManager.startDialog();
        }
        else if (index == 1) {
            ShareManager shareManager =
                new ShareManager(mContext, itemPath, null, false, true, false, isAlreadyShared);
            shareManager.startDialog();
        }
        else if (index == 2) {
            ShareManager shareManager =
                new ShareManager(mContext, itemPath, null, false, false, false, isAlreadyShared);
            shareManager.startDialog();
        }
    }

    /**
     * Share whole album
     */
    public void shareSelf() {
        // The album name takes the place of an item path, with the second, third and fourth flags
        // set.
        final ShareManager shareManager =
            new ShareManager(mContext, mAlbumName, null, false, true, true, true);
        shareManager.startDialog();
    }

    /**
     * Create and add SelectElementsController for selection of the files to add
     */
    public void startAddFilesDialog() {
        // The child count before adding is the index the new controller takes, so
        // setDisplayedChild shows it.
        int countOfViews = ((ViewFlipper)getParent()).getChildCount();
        SelectElementsController selectElementController =
            new SelectElementsController(mContext, this, mAlbumName, "/", null, true);
        ((ViewFlipper)getParent()).addView(selectElementController);
        ((ViewFlipper)getParent()).setDisplayedChild(countOfViews);
    }

    /**
     * Callback used to add elements to existing album
     * 
     * @param shouldCreate
     * @param albumName
     * @param elements
     */
    public void onAddFilesDialogEnd(boolean shouldCreate, String albumName,
                                    ArrayList<Object> elements) {
        // The loading state is shown only when files were chosen; doRefresh's UI step ends it.
        if (elements.size() > 0) {
            mRefreshButton.setVisibility(View.GONE);
            mFrameAnimation.start();
            mProgressIndicator.setVisibility(View.VISIBLE);
            mAlbumDetailGridView.setEnabled(false);
            mAlbumDetailListView.setEnabled(false);
        }

        // Passing the added elements to the albums controller
        mAlbumsViewController.onCreateAlbumDialogEnd(false, albumName, elements);
    }

    /**
     * Returns the parent albums controller
     * 
     * @return Parent album controller object
     */
    public AlbumsViewController getAlbumParent() {
        return mAlbumsViewController;
    }

    /**
     * Determines is present album controller is being refreshing now
     * 
     * @return FLag is album is being refreshed
     */
    public boolean isRefreshing() {
        // Relies on refresh hiding the button and doRefresh's UI step showing it again; isShown is
        // also false while this view itself is not shown.
        return !mRefreshButton.isShown();
    }

    public void removeSelf() {
        Log.d(TAG, "prepareToRemoveSelf " + mAlbumName);
        // Undoes each of the five registrations made in the constructor.
        NotificationCenter.removeObserver(this, "CIAlbumsContentsUpdateFinishedNotification");
        NotificationCenter.removeObserver(this, "AddedFileToAlbumNotification");
        NotificationCenter.removeObserver(this, "CIUpdatePreviewForFilesNotification");
        NotificationCenter.removeObserver(this, "setSharing");
        NotificationCenter.removeObserver(this, "SetFilesGridView");
    }

    @Override
    protected void finalize() throws Throwable {
        // Only logs, then continues with normal finalization.
        Log.d(TAG, "AlbumDetailViewController: " + mAlbumName + " is going to be deallocated");

        super.finalize();
    }

}
