/*
 * Shows the contents of one remote folder as both a list and a grid, and handles opening,
 * uploading, renaming, moving, deleting, sharing and downloading its entries. Each instance sits
 * in a parent ViewFlipper. Opening a subfolder or media file pushes a new child and displays it,
 * while back navigation or renaming removes this view and calls removeSelf to drop its
 * notification observers. refresh asks RequestManager for the folder asynchronously. When a
 * contents-finished notification names this path, update starts doRefresh on a new thread, which
 * builds item maps and posts them to the UI thread. mItems and mItemsByNames share the same map
 * objects, so an edit made through the name index reaches both adapters once they are notified.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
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

import com.alnovel.leapdrive.earthlink.Common.CommonIdentifiers;
import com.alnovel.leapdrive.earthlink.Common.DBManager;
import com.alnovel.leapdrive.earthlink.Common.DigiAccess;
import com.alnovel.leapdrive.earthlink.Common.NotificationCenter;
import com.alnovel.leapdrive.earthlink.Common.Preferences;
import com.alnovel.leapdrive.earthlink.Common.RequestManager;
import com.alnovel.leapdrive.earthlink.Common.ShareManager;
import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;
import com.alnovel.leapdrive.earthlink.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class FilesViewController extends LinearLayout implements Observer {
    /**
     * Cast to TeleiphoneMobileActivity throughout (dialogs, orientation, notifications), so the
     * view must be created with that activity as its context.
     */
    private Context mContext;
    private GridView mFilesGrid;
    private ListView mFilesList;
    public String mFullPath;
    /**
     * Backing list shared by both adapters. Each element is a HashMap<String,Object> keyed by
     * "CI…" strings. After construction it is replaced and re-sorted only inside runnables posted
     * to the UI thread.
     */
    private ArrayList<Object> mItems;
    /**
     * Index into mItems of the entry a context menu was opened for. renameSelf sets it to -1,
     * which makes the rename code act on this folder itself.
     */
    private int mSelectedItemIndex;
    /**
     * Passed on to the directory request as its force flag. Child folder views inherit it, and
     * views rebuilt by onBackPress get true.
     */
    private boolean mShouldUpdate;
    /**
     * Name-to-item index over the same maps held in mItems. It is used for duplicate checks when
     * naming uploads, renames and new folders, and for lookups from notifications that carry only
     * a path.
     */
    private HashMap<String, Object> mItemsByNames;
    /**
     * Lets dispatchDraw trigger the initial load and the search-origin check only on the first
     * draw.
     */
    private boolean mIsFirstAppearance = true;
    public boolean mGridViewIsActive;
    private TextView mEmptyFolderTitle;
    private TextView mHeaderLabel;
    private ImageButton mGridViewButton;
    private ImageButton mRefreshButton;
    private ImageView mProgressIndicator;
    /**
     * Scroll position carried from the list to the grid and back when gridView switches modes.
     */
    private int mFirstVisibleInList;
    /**
     * Set by any scroll-state change on the grid. When still false, gridView reuses the list
     * position saved when the grid was shown.
     */
    private boolean mIsGridScrolled;
    /**
     * In backup folders, system items are kept by doRefresh, and the rename and move menu entries
     * are left out.
     */
    private boolean mIsBackups;
    private AnimationDrawable mFrameAnimation;
    public static final String TAG = "File Controller";
    /**
     * True when this view was pushed from a search screen, directly or through a chain of folder
     * views. showRenameDialog uses it.
     */
    private boolean mIsFromSearch;

    /**
     * Lets gridView ignore the SetFilesGridView notification this view posts itself. Only the
     * path-taking constructor sets it to true.
     */
    private boolean mShouldListenForNotification;

    private CustomAdapter mListAdapter;
    private CustomAdapter mGridAdapter;

    /**
     * Layout-inflation constructor: it only builds the views and registers for no notifications.
     */
    public FilesViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setupView();
    }

    /**
     * Path-taking constructor used whenever the code pushes a folder. It registers for six
     * notification names, and removeSelf unregisters the same six, so any code that discards the
     * view must call removeSelf.
     */
    public FilesViewController(Context context, String fullPath,
            boolean gridViewIsActive, boolean shouldUpdate) {
        super(context);
        mContext = context;
        mShouldListenForNotification = true;

        mFullPath = fullPath;
        mShouldUpdate = shouldUpdate;
        mGridViewIsActive = gridViewIsActive;
        mItems = new ArrayList<Object>();
        mItemsByNames = new HashMap<String, Object>();
        mIsBackups = mFullPath.startsWith("/*My Backup");

        NotificationCenter.addObserver(this, "CIFileUploadNotification");
        NotificationCenter.addObserver(this, "CIUpdatePreviewForFilesNotification");
        NotificationCenter.addObserver(this, "CIDirectoryContentsUpdateFinishedNotification");
        NotificationCenter.addObserver(this, "CIBytesUploadedNotification");
        NotificationCenter.addObserver(this, "setSharing");
        NotificationCenter.addObserver(this, "SetFilesGridView");

        setupView();
    }

    /**
     * Inflates the layout, wires the refresh, grid-toggle and item-click handlers, and shows the
     * view matching mGridViewIsActive. The empty-folder label reads "Loading" until the first
     * doRefresh posts checkEmptyTitle.
     */
    public void setupView() {
        ((LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.filesview,
                this, true);
        mProgressIndicator = (ImageView) findViewById(R.id.loadingIndicator);
        mProgressIndicator.setBackgroundResource(R.anim.indicator);
        // The indicator's background is a frame animation. Whether it is running also serves as
        // the "loading" flag tested by the grid button and by onCreateContextMenu.
        mFrameAnimation = (AnimationDrawable) mProgressIndicator
                .getBackground();
        mProgressIndicator.setVisibility(View.GONE);

        mEmptyFolderTitle = (TextView) findViewById(R.id.emptyFolderTitle);
        mRefreshButton = (ImageButton) findViewById(R.id.refreshButton);
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "mRefreshButton pressed");
                refresh(true);
            }
        });

        mGridViewButton = (ImageButton) findViewById(R.id.gridButton);
        mGridViewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "mGridViewButton pressed");
                // Mode switches are ignored while a load is in progress.
                if (!mFrameAnimation.isRunning())
                    gridView();
            }
        });

        mFilesGrid = (GridView) findViewById(R.id.mFilesGrid);
        mFilesList = (ListView) findViewById(R.id.mFilesListView);

        // Both adapters wrap the same mItems list, so every change needs notifyDataSetChanged on
        // each of them.
        mListAdapter = new CustomAdapter(mContext, R.layout.file_item, mItems, this);

        mFilesList.setAdapter(mListAdapter);
        mGridAdapter = new CustomAdapter(mContext, R.layout.grid_file_item, mItems, this);
        mFilesGrid.setAdapter(mGridAdapter);

        Log.v(TAG, "Grid view  = " + mGridViewIsActive);

        // The toggle button shows the icon of the mode it will switch to: the grid icon while the
        // list is shown, and the list icon while the grid is shown.
        if (!mGridViewIsActive) {
            mFilesGrid.setVisibility(View.GONE);
            mFilesList.setVisibility(View.VISIBLE);

            Drawable mGridImage = mContext.getResources().getDrawable(
                    R.drawable.gridview_btn);
            mGridViewButton.setImageDrawable(mGridImage);

        } else {
            mFilesList.setVisibility(View.GONE);
            mFilesGrid.setVisibility(View.VISIBLE);

            Drawable mListImage = mContext.getResources().getDrawable(
                    R.drawable.listview_btn);

            mGridViewButton.setImageDrawable(mListImage);
        }

        mEmptyFolderTitle.setText(mContext.getString(R.string.Loading));
        mEmptyFolderTitle.setVisibility(View.VISIBLE);

        mHeaderLabel = (TextView) findViewById(R.id.mHeaderLabel);
        // Set the label title
        String dirName = Utils.lastPathComponent(mFullPath).replace("/", "")
                .replace("*", "");
        // The header is the last path component with any '/' and '*' removed. An empty result, as
        // for "/", shows the generic files title, and the backup root gets its own menu title
        // instead of its raw name.
        if (dirName.length() == 0) {
            mHeaderLabel.setText(mContext.getString(R.string.filesHeader));
        } else {
            if (mFullPath.equals("/*My Backup")) {
                mHeaderLabel.setText(R.string.menuBackups);
            } else {
                mHeaderLabel.setText(dirName);
            }
        }

        // Each click handler also moves the other view's selection to the same position, so
        // toggling modes keeps the item in view.
        mFilesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                    long arg3) {
                Log.v("123", " " + position);
                clickAtIndex(position);
                mFilesGrid.setSelection(position);
            }

        });
        mFilesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                    long arg3) {
                Log.v("123", " " + position);
                clickAtIndex(position);
                mFilesList.setSelection(position);
            }
        });
        
        // Only the state change matters: the first scroll gesture marks the grid as scrolled so
        // gridView reads the position back from the grid.
        mFilesGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (!mIsGridScrolled)
                    mIsGridScrolled = true;
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });

        // Reset here and decided on the first draw. Both views are then registered so long-presses
        // raise context menus for them.
        mIsFromSearch = false;

        ((Activity) mContext).registerForContextMenu(mFilesList);
        ((Activity) mContext).registerForContextMenu(mFilesGrid);

    }

    /**
     * Opens the entry at the given mItems position. A folder pushes a child FilesViewController,
     * images, audio and video push a viewer fed with the folder's files of that kind, and other
     * files go to the activity's document view.
     */
    public void clickAtIndex(int position) {

        @SuppressWarnings("unchecked")
        HashMap<String, Object> item = (HashMap<String, Object>) mItems
                .get(position);

        // Captured before any addView. The new child then lands at index countOfViews, which
        // setDisplayedChild uses to show it.
        int countOfViews = ((ViewFlipper) this.getParent()).getChildCount();

        Log.v(TAG,"We have click at index =" + position + " Item = " + item);

        // Entries still uploading ignore clicks entirely, and both views stay enabled.
        Boolean isUploading = ((item.get("CIIsUploading") != null && (Boolean) item
                .get("CIIsUploading")) ? true
                        : false);
        if (!isUploading) {

            // Both views are disabled to stop a second tap while this one is handled. Each exit
            // path re-enables them, either here through enableFileListView or in the early
            // returns.
            mFilesList.setEnabled(false);
            mFilesGrid.setEnabled(false);

            if (item.get("CIFileType").equals(
                    CommonIdentifiers.CIFileTypes.NSFileTypeDirectory)) {

                String newPath = (String) item.get("CIPath");

                // Three outcomes: an empty map means the folder no longer exists (alert, then
                // reload this folder); null shows a no-connection alert but still navigates; a
                // non-empty map navigates.
                Map<String, Object> details = DigiAccess
                        .getDefaultDigiAccess().getFolderDetails(newPath);

                if (details != null && details.isEmpty()) {

                    // Posted so the dialog and the refresh run after the click callback returns.
                    this.post(new Runnable() {

                        public void run() {
                            AlertDialog.Builder alert = new AlertDialog.Builder(
                                    mContext);

                            alert.setTitle("Error");
                            alert.setMessage(R.string.folderNotFound);
                            alert.setPositiveButton(R.string.Ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                        }
                                    });

                            AlertDialog dialog = alert.create();
                            dialog.show();
                            refresh(true);
                        }
                    });
                } else {

                    if (details == null) {

                        this.post(new Runnable() {

                            public void run() {
                                AlertDialog.Builder alert = new AlertDialog.Builder(
                                        mContext);

                                alert.setTitle(R.string.NoConnectionTitle);
                                alert.setMessage(R.string.ErrorLoginNoInternetText);
                                alert.setPositiveButton(R.string.Ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                            }
                                        });

                                AlertDialog dialog = alert.create();
                                dialog.show();
                            }
                        });
                    }

                    // The activity's static current-folder path is updated before the child view
                    // is pushed with the same display mode and update flag.
                    TeleiphoneMobileActivity.mCurrentFolderPath = newPath;
                    ((ViewFlipper) this.getParent())
                    .addView(new FilesViewController(mContext,
                            newPath, mGridViewIsActive,
                            mShouldUpdate));
                    ((ViewFlipper) this.getParent())
                    .setDisplayedChild(countOfViews);
                }
            }

            if (item.get("CIFileType").equals(
                    CommonIdentifiers.CIFileTypes.NSFileTypeRegular)) {

                // The file must fit in free memory with a 5 MiB (5,242,880-byte) margin. With
                // 100,000,000 bytes free the limit is 94,757,120, so a 96,000,000-byte file is
                // refused. CISize is read as a String here.
                if (Long.valueOf((String) item.get("CISize")) > Utils
                        .getFreeMemorySize() - 5 * 1024 * 1024) {
                    Log.e("mytest", "Not enough free space, free space is "
                            + String.valueOf(Utils.getFreeMemorySize()));
                    AlertDialog.Builder alert = new AlertDialog.Builder(
                            mContext);

                    alert.setTitle(R.string.NotEnoughSpaceErrorTitle);
                    alert.setMessage(R.string.NotEnoughPhoneSpaceErrorMessage);
                    alert.setPositiveButton(R.string.Ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                }
                            });
                    AlertDialog notEnoughSpaceAlert = alert.create();
                    notEnoughSpaceAlert.show();

                    // This early return skips the final enableFileListView, so the views are
                    // re-enabled here.
                    mFilesList.setEnabled(true);
                    mFilesGrid.setEnabled(true);
                    return;
                }
                String newPath = (String) item.get("CIPath");

                // Without a stored MIME type, the type is derived from the path's extension.
                String mimeType = (String) item.get("CIMimeType");
                if (mimeType == null) {
                    mimeType = Utils.mimeTypeForExtension(Utils
                            .pathExtension(newPath));
                }

                Log.d(TAG, "Clicked File mimetype = " + mimeType);

                if (Utils.isMimeTypeImage(mimeType)) {
                    // The viewer gets every regular image file in the current display order plus
                    // the clicked item's index in that sublist, so it opens on the tapped picture.
                    // The audio branch below builds its playlist the same way.
                    ArrayList<Object> plist = new ArrayList<Object>();
                    for (Object obj : mItems) {
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> attributes = (HashMap<String, Object>) obj;
                        if (attributes.get("CIFileType").equals(
                                CommonIdentifiers.CIFileTypes.NSFileTypeRegular)) {
                            if (Utils.isMimeTypeImage(attributes.get("CIMimeType")
                                    .toString())) {
                                plist.add(attributes);
                            }
                        }
                    }
                    ((ViewFlipper) this.getParent())
                    .addView(new PictureViewController(mContext, plist,
                            plist.indexOf(item), this));
                    ((ViewFlipper) this.getParent()).setDisplayedChild(countOfViews);
                } else // Music File

                if (Utils.isMimeTypeAudio(mimeType)) {
                    ArrayList<Object> plist = new ArrayList<Object>();
                    for (Object obj : mItems) {
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> attributes = (HashMap<String, Object>) obj;

                        if (attributes.get("CIFileType").equals(
                                CommonIdentifiers.CIFileTypes.NSFileTypeRegular)) {
                            if (Utils.isMimeTypeAudio(attributes.get("CIMimeType")
                                    .toString())) {
                                plist.add(attributes);
                            }
                        }
                    }

                    ((ViewFlipper) this.getParent())
                    .addView(new PlayAudioController(mContext, plist,
                            plist.indexOf(item)));
                    ((ViewFlipper) this.getParent()).setDisplayedChild(countOfViews);
                } else // Video file
                if (Utils.isMimeTypeVideo(mimeType)) {
                    ArrayList<Object> plist = new ArrayList<Object>();
                    for (Object obj : mItems) {
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> attributes = (HashMap<String, Object>) obj;
                        if (attributes.get("CIFileType").equals(
                                CommonIdentifiers.CIFileTypes.NSFileTypeRegular)) {
                            String attrMimeType = (String) attributes.get("CIMimeType");
                            if (attrMimeType == null) {
                                attrMimeType = Utils.mimeTypeForExtension(Utils
                                        .pathExtension((String) attributes.get("CIPath")));
                            }
                            if (Utils.isMimeTypeVideo(attrMimeType)) {
                                plist.add(attributes);
                            }
                        }

                    }
                    // If building the video screen throws, the views are re-enabled and nothing is
                    // pushed.
                    try {
                        ((ViewFlipper) this.getParent())
				     			.addView(new PlayVideoControllerNew(mContext,
				             plist, plist.indexOf(item)));
                        ((ViewFlipper) this.getParent())
                        .setDisplayedChild(countOfViews);
                    } catch (Exception e) {
                        e.printStackTrace();
                        enableFileListView();
                        return;
                    }
                } else {
                    // Any regular file that is not image, audio or video is handed to the
                    // activity's document screen.
                    displayDocument(item);
                }
            }

            // Also reached after a folder push, so the source view is usable when the user comes
            // back.
            enableFileListView();
        }
    }

    /**
     * Hands the item map to the hosting activity, which owns the document display.
     */
    private void displayDocument(HashMap<String, Object> item) {
        ((TeleiphoneMobileActivity) mContext).setDocumentsViewController(item);
    }

    public void enableFileListView() {
        Log.d("File Controller", "setEnabled listview");
        mFilesList.setEnabled(true);
        mFilesGrid.setEnabled(true);
    }

    /**
     * Runs on every draw. It forces portrait and leaves fullscreen each time so media screens that
     * changed them are undone, and on the first draw only it starts the load and inherits search
     * origin.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // When this screen is opened, switch back to portrait mode
        ((TeleiphoneMobileActivity) mContext)
        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((TeleiphoneMobileActivity) mContext).getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (mIsFirstAppearance) {
            /*
             * In case view is appearing for first time then we need to load and
             * refresh.
             */
            mIsFirstAppearance = false;
            refresh(false);

            // The child just below this one in the flipper is the screen it was opened from. A
            // search screen sets the flag, and a parent folder view passes its own flag on.
            ViewFlipper flipper = (ViewFlipper) this.getParent();
            int thisView = flipper.getDisplayedChild();
            View parent = flipper.getChildAt(thisView - 1);
            if (parent.getClass() == SearchViewController.class) {
                mIsFromSearch = true;
            }
            if (parent.getClass() == FilesViewController.class) {
                mIsFromSearch = ((FilesViewController) parent).isFromSearch();
            }
        }
    }

    /**
     * Disables both views and starts the loading animation until doRefresh's posted runnable
     * restores them. The contents are requested again from the server when this view was built
     * with shouldUpdate or forceUpdate is true.
     */
    public void refresh(boolean forceUpdate) {
        // The refresh button stays hidden and both views stay disabled until doRefresh's posted
        // runnable shows and enables them again.
        mRefreshButton.setVisibility(View.GONE);
        mFilesList.setEnabled(false);
        mFilesGrid.setEnabled(false);

        mFrameAnimation.start();
        mProgressIndicator.setVisibility(View.VISIBLE);
        RequestManager.defaultManager().asynchronousContentsOfDirectory(
                mFullPath, mShouldUpdate || forceUpdate);
    }

    /**
     * Toggles between list and grid, carrying the first visible position across, updates the
     * button icon, and broadcasts the new mode so other folder views follow it.
     */
    public void gridView() {
        mGridViewIsActive = !mGridViewIsActive;

        if (mGridViewIsActive) {
            // The list's first visible row becomes the grid's selection, and the scrolled flag is
            // cleared so an unscrolled grid hands the same row back later.
            mFirstVisibleInList = mFilesList.getFirstVisiblePosition();

            mIsGridScrolled = false;
            mFilesGrid.setSelection(mFirstVisibleInList);
            mFilesList.setVisibility(View.GONE);
            mFilesGrid.setVisibility(View.VISIBLE);

            Drawable mListImage = mContext.getResources().getDrawable(
                    R.drawable.listview_btn);

            mGridViewButton.setImageDrawable(mListImage);

        } else {
            if (mIsGridScrolled) {
                mFirstVisibleInList = mFilesGrid.getFirstVisiblePosition();
                // When more than 19 positions separate the first and last visible grid cells, the
                // list is placed 4 rows further on. For example, first 8 and last 31 differ by 23,
                // so the list selects 12.
                if ((mFilesGrid.getLastVisiblePosition() - mFirstVisibleInList) > 19) {
                    mFirstVisibleInList = mFirstVisibleInList + 4;
                }
            } 

            mFilesList.setSelection(mFirstVisibleInList);
            mFilesGrid.setVisibility(View.GONE);
            mFilesList.setVisibility(View.VISIBLE);

            Drawable mGridImage = mContext.getResources().getDrawable(
                    R.drawable.gridview_btn);

            mGridViewButton.setImageDrawable(mGridImage);

        }

        // This view's own copy of the notification is then skipped once in update, which resets
        // the flag. Every other registered folder view applies the mode through
        // setGridViewIsActive.
        mShouldListenForNotification = false;

        HashMap<String, Object> userInfo = new HashMap<String, Object>();
        userInfo.put("GridView", mGridViewIsActive ? 1 : 0);
        NotificationCenter.postNotification(
                "SetFilesGridView", userInfo);
    }

    /**
     * Runs on a worker thread started by refreshItems. It rebuilds mItemsByNames from
     * RequestManager's listing, adds display fields to a copy of each entry, and posts the swap
     * into mItems to the UI thread. A positive count also raises an activity notification.
     */
    synchronized public void doRefresh(final Integer count) {

        Log.v(TAG,"DO REFRESH count !!!!!!!!!!!!!!!!!!!!!!!!!!!!! " + count);

        final ArrayList<Object> directoryContents = RequestManager
                .defaultManager().contentsOfDirectory(mFullPath);

        final ArrayList<Object> bufItems = new ArrayList<Object>();

        mItemsByNames.clear();

        Log.d(TAG, "doRefresh resived count: " + directoryContents.size());

        for (Object i : directoryContents) {
            HashMap<String, Object> attributes = (HashMap<String, Object>) i;

            String dirItem = (String) attributes.get("CIName");
            // System items are dropped everywhere except backup folders.
            if (Utils.isSystemItem(dirItem) && !mIsBackups) {
                continue;
            }

            // A repeated name keeps the first entry seen, so mItemsByNames and the list stay
            // one-to-one.
            if (mItemsByNames.containsKey(dirItem)) {
                continue;
            }

            byte[] blob = (byte[]) attributes.get("CIPreview");
            boolean isNoPreview = false;

            // Each entry is copied so the maps returned by the listing are not changed.
            Map<String, Object> currentItem = new HashMap<String, Object>(
                    attributes);

            // Going through String.valueOf accepts CISize stored either as a number or as a
            // string.
            long size = Long.parseLong(String
                    .valueOf(attributes.get("CISize")));

            if (!currentItem.get("CIFileType").equals(
                    CommonIdentifiers.CIFileTypes.NSFileTypeDirectory)) {
                // Only files get a size label. A size of 0 shows the "Empty" text instead of a
                // byte count.
                currentItem.put("CISizeString", size != 0 ? Utils
                        .convertUnsignedLongLongBytesToString(size) : mContext
                        .getString(R.string.Empty));
            }

            // Without a preview blob, files get the default icon for their MIME type, and folders
            // get the filled or empty folder drawable depending on size. isNoPreview records that
            // a placeholder was used.
            if (blob == null) {
                if (attributes.get("CIFileType").equals(
                        CommonIdentifiers.CIFileTypes.NSFileTypeRegular)) {
                    currentItem.put("CIPreview", Utils
                            .defaultIconForMimeType((String) currentItem
                                    .get("CIMimeType")));
                    isNoPreview = true;
                } else {
                    if (size > 0) {
                        currentItem.put("CIPreview", R.drawable.folder_preview);
                    } else {
                        currentItem.put("CIPreview", R.drawable.folder_empty);
                    }
                    isNoPreview = true;
                }
            } else {
                currentItem.put("CIPreview", blob);
            }

            currentItem.putAll(attributes);
            currentItem.put("isPreviewPresent", isNoPreview);
            // CIPath is rebuilt from this folder's path and the entry name, so later lookups match
            // mFullPath exactly.
            currentItem.put("CIPath", Utils.stringByAppendingPathComponent(
                    mFullPath, dirItem));
            // The creation date is parsed as a float so fractional values are accepted, then
            // truncated to a long and formatted as a numeric date.
            long date = (long) Float.parseFloat(String.valueOf(attributes
                    .get("CICreationDate")));

            currentItem.put("date", DateUtils.formatDateTime(mContext, date,
                    DateUtils.FORMAT_NUMERIC_DATE));
            mItemsByNames.put(dirItem, currentItem);
            bufItems.add(currentItem);

        }

        // mItems is only replaced on the UI thread so the adapters never see a half-filled list.
        // bufItems is emptied once copied.
        mFilesList.post(new Runnable() {

            public void run() {

                mItems.clear();
                Log.d(TAG, "BufItems count: " + bufItems.size());
                mItems.addAll(bufItems);
                bufItems.clear();

                Log.i(TAG, "Start sorting");
                // The sort puts uploading entries first and orders the rest by name, ignoring
                // case.
                Collections.sort(mItems, mComparator);
                Log.i(TAG, "Finish sorting");

                mListAdapter.notifyDataSetChanged();
                mGridAdapter.notifyDataSetChanged();

                mFilesList.setEnabled(true);
                mFilesGrid.setEnabled(true);
                mFrameAnimation.stop();
                mProgressIndicator.setVisibility(View.GONE);
                mRefreshButton.setVisibility(View.VISIBLE);

            }
        });

        // The message is the count followed by the singular text for 1 or the plural text
        // otherwise, for example "3 " plus the plural update string.
        if (count != null && count > 0) {
            Resources res = getResources();
            String updateInfo = "";
            if (count == 1) {
                updateInfo = res.getString(R.string.FileUpdateInfo);
            } else {
                updateInfo = res.getString(R.string.FilesUpdateInfo);
            }
            String message = count.toString() + " " + updateInfo;
            ((TeleiphoneMobileActivity) mContext).triggerNotification(message);
        }

        if (mGridViewIsActive) {

        }

        // Posted after the list swap, so checkEmptyTitle counts the new items.
        mEmptyFolderTitle.post(new Runnable() {
            public void run() {
                checkEmptyTitle();
            }
        });

    }

    /**
     * Swaps the "Loading" text for the empty-folder text and shows it only when mItems is empty.
     * It must run on the UI thread.
     */
    private void checkEmptyTitle() {
        Log.i(TAG, "+" + mItems.size());

        mEmptyFolderTitle.setText(R.string.emptyFolder);
        if (mItems.size() == 0) {
            mEmptyFolderTitle.setVisibility(View.VISIBLE);
        } else {
            mEmptyFolderTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Observer callback for all six registered names. The payload is a map whose "name" entry
     * picks the handler. Upload processing is posted to the UI thread because it shows dialogs and
     * edits mItems, and any exception it throws is only logged.
     */
    public void update(Observable observable, final Object data) {
        Map<String, String> userinfo = (Map<String, String>) data;

        String name = userinfo.get("name");

        if (name.equals("CIFileUploadNotification")) {
            mHeaderLabel.post(new Runnable() {
                public void run() {
                    try {
                        uploadFileProcess(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (name
                .equals("CIUpdatePreviewForFilesNotification")) {
            updatePreviews(data);
        } else if (name
                .equals("CIDirectoryContentsUpdateFinishedNotification")) {
            refreshItems(data);
        } else if (name
                .equals("SetFilesGridView")) {
            // The first SetFilesGridView after this view's own gridView call is its own broadcast,
            // so it is skipped and the flag is re-armed.
            if (mShouldListenForNotification) {
                int gridView = (Integer) ((HashMap<String, Object>) data)
                        .get("GridView");
                mGridViewIsActive = (gridView != 0 ? true : false);
                setGridViewIsActive(mGridViewIsActive);
            } else {
                mShouldListenForNotification = true;
            }
        } else if (name
                .equals("CIBytesUploadedNotification")) {
            bytesUploaded(data);
        } else if (name.equals("setSharing")) {
            setSharing(data);
        }
    }

    /**
     * Updates the shared flags of one entry when the notified path's parent is this folder. The
     * new values go in as Integers, which selectSharingAtIndex casts back.
     */
    public void setSharing(final Object data) {

        HashMap<String, Object> userInfo = (HashMap<String, Object>) data;
        final String path = (String) userInfo.get("CIPath");
        String parentPath = Utils.getParentPath(path);
        final String name = Utils.lastPathComponent(path);

        // The lock covers the lookup and the map edit. The list update runs later in the posted
        // runnable, outside it.
        synchronized (mItems) {
            if (parentPath.equals(mFullPath) && mItemsByNames.containsKey(name)) {

                HashMap<String, Object> item = (HashMap<String, Object>) mItemsByNames
                        .get(name);
                // The item is the same map object held in mItems, so the remove/add below puts
                // that object back at the same place before re-sorting.
                final int index = mItems.indexOf(item);

                Object isShared = userInfo.get("CIIsShared");
                Object isPubliclyShared = userInfo
                        .get("CIIsPubliclyShared");

                item.put("CIIsShared", Integer.valueOf(isShared.toString()));
                item.put("CIIsPubliclyShared",
                        Integer.valueOf(isPubliclyShared.toString()));

                mItemsByNames.put(name, item);

                mFilesList.post(new Runnable() {

                    public void run() {
                        mItems.remove(index);
                        mItems.add(index, mItemsByNames.get(name));
                        Collections.sort(mItems, mComparator);
                        mListAdapter.notifyDataSetChanged();
                        mGridAdapter.notifyDataSetChanged();
                    }
                });

            }
        }

        return;
    }

    /**
     * Stores the uploaded byte count on the matching entry of this folder and re-sorts on the UI
     * thread.
     */
    private void bytesUploaded(Object data) {
        HashMap<String, Object> userInfo = (HashMap<String, Object>) data;

        String uploadItem = (String) userInfo.get("CIPath");

        String parentPath = Utils.getParentPath(uploadItem);
        Log.d("BytesUploaded", "parentPath : " + parentPath);
        Log.d("BytesUploaded", "uploadItem : " + uploadItem);
        Log.d("BytesUploaded", " mFullPath : " + mFullPath);
        if (parentPath.equals(mFullPath)) {
            String name = Utils.lastPathComponent(uploadItem);

            HashMap<String, Object> item = (HashMap<String, Object>) mItemsByNames
                    .get(name);

            if (item != null) {
                item.put("CIUploadedSize", userInfo.get("CIUploadedSize"));

                // Sorting calls isItemUploading, which clears CIIsUploading once the uploaded size
                // equals CISize. That is how a finished upload leaves the top group and becomes
                // clickable.
                mFilesList.post(new Runnable() {
                    public void run() {
                        Collections.sort(mItems, mComparator);
                        mListAdapter.notifyDataSetChanged();
                        mGridAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

    }

    /**
     * Applies a display mode from another view's broadcast without moving scroll positions or
     * posting again.
     */
    private void setGridViewIsActive(boolean setGridView) {

        if (setGridView) {
            mFilesList.setVisibility(View.GONE);
            mFilesGrid.setVisibility(View.VISIBLE);

            Drawable mListImage = mContext.getResources().getDrawable(
                    R.drawable.listview_btn);

            mGridViewButton.setImageDrawable(mListImage);
        } else {
            mFilesGrid.setVisibility(View.GONE);
            mFilesList.setVisibility(View.VISIBLE);

            Drawable mGridImage = mContext.getResources().getDrawable(
                    R.drawable.gridview_btn);

            mGridViewButton.setImageDrawable(mGridImage);
        }

    }

    private void refreshItems(Object data) {

        final HashMap<String, Object> userInfo = (HashMap<String, Object>) data;

        String path = (String) userInfo.get("CIPath");
        String exceptPath = (String) userInfo.get("CIExceptPath");
        // Reloads when the notice names this folder, or when it carries an exception path other
        // than this one. For example, CIExceptPath "/A" refreshes every folder view except "/A".
        if ((path != null && mFullPath.equals(path))
                || (exceptPath != null && !exceptPath.equals(mFullPath))) {
            synchronized (mItems) {
                new Thread() {
                    @Override
                    public void run() {
                        // filesCount may be absent. doRefresh then skips the update message.
                        doRefresh((Integer) userInfo.get("filesCount"));
                    }
                }.start();
            }
        }

    }

    /**
     * Replaces placeholder icons with real previews for the names listed in CIFiles that belong to
     * this folder. An exception stops the loop, but both adapters are still notified.
     */
    private void updatePreviews(Object data) {

        if (mItems == null || mItems.size() == 0)
            return;

        ArrayList<Object> fileNames = (ArrayList<Object>) ((HashMap<String, Object>) data)
                .get("CIFiles");

        String name, fullPath;
        Map<String, Object> item;
        byte[] blob;
        try {
            for (int i = 0; i < fileNames.size(); i++) {
                name = (String) fileNames.get(i);
                item = (Map<String, Object>) mItemsByNames.get(name);

                if (item != null) {
                    fullPath = Utils.stringByAppendingPathComponent(mFullPath,
                            name);

                    blob = (byte[]) RequestManager.defaultManager()
                            .attributesOfPath(fullPath).get("CIPreview");
                    // Only a real blob replaces the icon, and the flag is set false to mark the
                    // preview as real.
                    if (blob != null) {
                        item.put("CIPreview", blob);
                        item.put("isPreviewPresent", false);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mFilesList.post(new Runnable() {
            public void run() {
                mListAdapter.notifyDataSetChanged();
            }
        });
        mFilesGrid.post(new Runnable() {
            public void run() {
                mGridAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Runs on the UI thread for an upload targeting this folder. It rejects empty files, picks a
     * unique name, checks quota, stages the local file in the cache, issues the create request,
     * shows a placeholder entry, then forces a reload.
     */
    private void uploadFileProcess(Object data) throws Exception {
        HashMap<String, Object> userInfo = (HashMap<String, Object>) data;

        String parentPath;

        parentPath = (String) userInfo.get("CIPath");

        // CIPath here is the destination folder, not the file, so other folder views ignore the
        // notice.
        if ((parentPath == null) || !mFullPath.equals(parentPath)) {
            return;
        }

        boolean newlyCreated;

        // Only a Boolean true counts as newly created. A missing value or any other value means
        // false.
        if (Boolean.valueOf(true).equals(userInfo.get("CINewlyCreated"))) {
            newlyCreated = true;
        } else {
            newlyCreated = false;
        }
        // Check for the file size.
        Uri fileUri = (Uri) userInfo.get("CIUri");
        File f = new File(fileUri.getPath());
        long size = f.length();
        // A zero-length source is rejected. A newly created source file is also deleted so it does
        // not linger.
        if (size == 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

            alert.setTitle(R.string.anErrorCorruped);
            alert.setMessage(R.string.badFileMessage);
            alert.setPositiveButton(R.string.Ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {

                        }
                    });

            AlertDialog notEnoughSpaceAlert = alert.create();
            notEnoughSpaceAlert.show();
            if (newlyCreated) {
                new File(fileUri.getPath()).delete();
            }
            return;
        }
        String name = Utils.lastPathComponent(fileUri.toString());
        Log.i(TAG, "Name is :" + name + "  "+ "Mime type is :"+ Utils.mimeTypeForExtension(Utils.pathExtension(name)));

        String fName = name.replace("%20", " ");
        Log.i(TAG, "name is:" + fName);
        // Produces day, short month name and four-digit year with no separators, and is used in
        // generated names.
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMMyyyy");
        String dateString = dateFormat.format(new Date());
        String extension = Utils.pathExtension(name);

        Object mediaType = userInfo.get("CIMEdiaType");
        int i = 1;
        // Videos become "Video<date>.<ext>". On a clash the counter is inserted, as in
        // "Video-1-<date>.<ext>", then "Video-2-…", until the name is unused. New captures always
        // use "3gp".
        if (mediaType.equals(CommonIdentifiers.CIFilesTypes.CIFileTypeVideo)) {
            if ("".equals(extension) || newlyCreated) {
                extension = "3gp";
            }
            name = String.format("Video%s.%s", dateString, extension);

            while (mItemsByNames.get(name) != null) // Add a index on name
            {
                name = String.format("Video-%s-%s.%s", i++, dateString,
                        extension);
            }
        } else if (mediaType.equals(CommonIdentifiers.CIFilesTypes.CIFileTypeImage)) {
            if ("".equals(extension) || newlyCreated) {
                extension = "jpg";
            }
            name = String.format("%s%s.%s",
                    mContext.getString(R.string.DefaultImageName), dateString,
                    extension);
            while (mItemsByNames.get(name) != null) // Add a index on name
            {
                name = String.format(
                        "%s-%s-%s.%s",
                        mContext.getString(R.string.DefaultImageName), i++,
                        dateString, extension);
            }
        } else if (mediaType.equals(CommonIdentifiers.CIFilesTypes.CIFileTypeAudio) && name.startsWith("LeapDriveAudio")) {
            // Only audio whose URI name starts with the prefix tested above is renamed to
            // "Audio<date>.<ext>". Other audio falls through to the next branch and keeps its
            // name.
            if ("".equals(extension) || newlyCreated) {
                extension = "3gpp";
            }

            name = String.format("Audio%s.%s", dateString, extension);

            while (mItemsByNames.get(name) != null) // Add a index on name
            {
                name = String.format("Audio-%s-%s.%s", i++, dateString,
                        extension);
            }
        } else if (mediaType.equals(CommonIdentifiers.CIFilesTypes.CIFileTypeAudio)
                || mediaType.equals(CommonIdentifiers.CIFilesTypes.CIFileTypeText)
                || mediaType.equals(CommonIdentifiers.CIFilesTypes.CIFileTypeArchive)) {

            // These types keep the supplied CIName. On a clash the format yields "(1)name", then
            // "(2)name", and so on. Any other media type keeps the URI's last component.
            name = (String) userInfo.get("CIName");
            String format = "(%d)" + name.replace("%20", " ");

            while (mItemsByNames.get(name) != null) // Add a index on name
            {
                name = String.format(format, i++);
            }
            Log.i(TAG, "!!" + name);
        }
        // Files larger than the account's available space stop here with the activity's no-space
        // dialog.
        if (size > Preferences.defaultPreferences().availableSpace()) {
            showNotEnoughSpaceAlert();
        } else {

            String fullPath = Utils.stringByAppendingPathComponent(
                    (String) userInfo.get("CIPath"), name);

            Date date = new Date();

            HashMap<String, Object> currentItem = new HashMap<String, Object>();
            currentItem.put("CIName", name);
            currentItem.put("CIPath", fullPath);
            currentItem.put("CISize", Long.toString(size));
            currentItem.put("CISizeString",
                    Utils.convertUnsignedLongLongBytesToString(size));
            currentItem.put("CICreationDate", date.getTime());
            currentItem.put("date", DateUtils.formatDateTime(mContext,
                    date.getTime(), DateUtils.FORMAT_NUMERIC_DATE));
            // True marks the icon as a placeholder, the same meaning doRefresh gives this key.
            currentItem.put("isPreviewPresent", true);

            // While this flag is true, the entry sorts first, ignores clicks and gets no
            // context-menu actions.
            currentItem.put("CIIsUploading", true);
            currentItem.put("CIFileType",
                    CommonIdentifiers.CIFileTypes.NSFileTypeRegular);

            currentItem.put("CIIsShared", 0);
            currentItem.put("CIIsPubliclyShared", 0);

            if (mediaType.equals(CommonIdentifiers.CIFilesTypes.CIFileTypeImage)) {
                currentItem.put("CIMimeType", "image/jpeg");
            } else if (mediaType.equals(CommonIdentifiers.CIFilesTypes.CIFileTypeVideo)) {
                currentItem.put("CIMimeType", "video/" + "3gp");
            } else if (mediaType.equals(CommonIdentifiers.CIFilesTypes.CIFileTypeText)) {
                currentItem.put("CIMimeType", "text/plain");
            } else if (mediaType.equals(CommonIdentifiers.CIFilesTypes.CIFileTypeAudio)) {
                currentItem.put("CIMimeType", "audio/");
            }
            // The final CIMimeType comes from the chosen name's extension, and the placeholder
            // icon is chosen from it.
            currentItem.put("CIMimeType", Utils.mimeTypeForExtension(Utils.pathExtension(name)));

            currentItem.put("CIPreview", Utils.defaultIconForMimeType((String) currentItem
                    .get("CIMimeType")));

            String realpath = fileUri.getPath();
            File file = new File(realpath);
            Log.d(TAG, "old - " + file.getPath());

            // The cache copy is named by the hash of the destination path followed by the
            // extension text from pathExtension.
            long hashKey = DBManager.hashForPath(fullPath);
            String ext = Utils.pathExtension(fullPath, true);
            String hashString = String.valueOf(hashKey) + ext;
            File cacheFile = new File(TeleiphoneMobileActivity.getCacheLocation(),  hashString); 
            Log.d(TAG, "new - " + cacheFile.getPath());

            RequestManager requestManager = RequestManager.defaultManager();
            boolean hasException = false; 
           
            // Newly created files are moved into the cache. If the rename fails, the upload reads
            // the original path. Existing images are copied instead so the original stays where it
            // is, and other files upload from their own path.
            if (newlyCreated) {


                if (file.renameTo(cacheFile)) {
                    Log.i(TAG, "renamed succesfull");
                    realpath = cacheFile.getPath();
                }

            } else if (mediaType.equals(CommonIdentifiers.CIFilesTypes.CIFileTypeImage)) {
                FileOutputStream out = new FileOutputStream(
                        cacheFile);
                FileInputStream in = new FileInputStream(file);
                try {
                    int BUFFER_SIZE = 512 * 1024;                        
                    byte[] fileData = new byte[BUFFER_SIZE];                      
                    // Copies in 512 KiB chunks while the stream reports bytes available.
                    while (in.available() > 0) {
                        int j = in.read(fileData);
                        out.write(fileData,0,j);

                    } 
                    realpath = cacheFile.getPath();
                    
                } catch (IOException e) {
                    Log.w(TAG, "copy failed! upload canceled!");
                    e.printStackTrace(); 
                    hasException = true;
                }
            }

            // A failed copy skips the upload and leaves the folder unchanged.
            if (! hasException) {
                requestManager.createFile(fullPath, realpath);

                HashMap<String,Object> userData = requestManager.openPath(fullPath, 0);

                requestManager.closePath(fullPath, userData, true);

                final String _name = name;
                // The placeholder is added on the UI thread. refresh(true) then reloads from the
                // server, and that listing replaces it.
                mHeaderLabel.post(new Runnable() {

                    public void run() {
                        mItemsByNames.put(_name, currentItem);
                        mItems.add(currentItem);

                        mEmptyFolderTitle.setVisibility(View.GONE);
                        mListAdapter.notifyDataSetChanged();
                        mEmptyFolderTitle.post(new Runnable() {
                            public void run() {
                                checkEmptyTitle();
                            }
                        });
                        refresh(true);
                    }
                });
            }
        }
    }

    private void showNotEnoughSpaceAlert() {
        ((TeleiphoneMobileActivity) mContext).showDialog(TeleiphoneMobileActivity.NO_SPACE_ALERT);
    }

    /**
     * Returns the name at mSelectedItemIndex, so a context menu must have set a valid index first.
     */
    public String getCurrentName() {
        HashMap<String, Object> cItem = (HashMap<String, Object>) mItems
                .get(mSelectedItemIndex);
        return (String) cItem.get("CIName");
    }

    /**
     * Removes the entry remotely and then locally. It returns false for an index past the end, for
     * a failed removal, and for a folder with an active upload inside; the failures also show an
     * activity dialog.
     */
    public boolean deleteItemAtIndex(int i) {
        if (i >= mItems.size()) {
            return false;
        }

        
        HashMap<String, Object> item = (HashMap<String, Object>) mItems.get(i);
        String path = (String) item.get("CIPath");

        if (item.get("CIFileType").equals(
                CommonIdentifiers.CIFileTypes.NSFileTypeRegular)) {
            if (!RequestManager.defaultManager().removeFile(path)) {
                ((TeleiphoneMobileActivity) mContext).showDialog(TeleiphoneMobileActivity.FILE_REMOVE_FAILURE);
                return false;
            }
        } else {
            
            if(RequestManager.defaultManager().isUploadInFolderActive(path)){
                ((TeleiphoneMobileActivity) mContext).showDialog(TeleiphoneMobileActivity.DIRECTORY_REMOVE_FAILURE);
                return false; 
            }
            if (!RequestManager.defaultManager().removeDirectory(path)) {
                ((TeleiphoneMobileActivity) mContext).showDialog(TeleiphoneMobileActivity.FILE_REMOVE_FAILURE);
                return false;
            }
        }
        // The local state changes only after the remote call succeeds. Both the index and the list
        // are updated, then both adapters are notified.
        mItemsByNames.remove(item.get("CIName"));
        mItems.remove(i);
        mListAdapter.notifyDataSetChanged();
        mGridAdapter.notifyDataSetChanged();

        HashMap<String, String> itemInfo = new HashMap<String, String>();
        itemInfo.put("itemPath", path);
        NotificationCenter
        .postNotification(
                "CIFileRemovedFromContextMenu",
                itemInfo);
        mEmptyFolderTitle.post(new Runnable() {

            public void run() {
                checkEmptyTitle();
            }
        });

        // The cached copy is cleaned by the path hash plus "." and the extension.
        String ext = Utils.getExtension(path);
        String cacheStr = String.valueOf(DBManager.hashForPath(path)) + "."
                + ext;
        RequestManager.defaultManager().cleanCaches(cacheStr);

        return true;
    }

    /************************ UX method ***********************************/

    public void deleteSelf() {
        // Confirms, then removes this folder remotely. On success it announces the removal, asks
        // the parent path's view to reload through the contents-finished notice, and lets the
        // activity handle back navigation.
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle(mContext.getString(R.string.menuDelete));
        alert.setMessage(R.string.FolderDeleteActionText);

        alert.setPositiveButton(R.string.Ok,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (!RequestManager.defaultManager().removeDirectory(mFullPath)) {
                    ((TeleiphoneMobileActivity) FilesViewController.this.mContext)
                    .showDialog(TeleiphoneMobileActivity.FILE_REMOVE_FAILURE);
                } else {
                    HashMap<String, String> itemInfo = new HashMap<String, String>();
                    itemInfo.put("itemPath", mFullPath);
                    NotificationCenter
                    .postNotification(
                            "CIFileRemovedFromContextMenu",
                            itemInfo);

                    HashMap<String,Object> userinfo = new HashMap<String,Object>();
                    userinfo.put("CIPath", Utils.getParentPath(mFullPath));

                    NotificationCenter
                    .postNotification(
                            "CIDirectoryContentsUpdateFinishedNotification",
                            userinfo
                            );

                    ((TeleiphoneMobileActivity) FilesViewController.this.mContext)
                    .onBackPressed();
                }
            }
        });
        alert.setNegativeButton(R.string.Cancel, null);
        alert.show();
    }

    /**
     * Renames the context-menu entry, or this folder when mSelectedItemIndex is -1. Each rejection
     * shows a dialog whose OK reopens the rename dialog. It returns true on success or an
     * unchanged name, and false otherwise, including the empty-name case.
     */
    public boolean renameItemWithNewName(String newName) {
        if (newName.length() == 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

            alert.setTitle(R.string.EmptyNameTitle);
            alert.setMessage(R.string.EmptyNameText);
            alert.setPositiveButton(R.string.Ok,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                        int whichButton) {
                    showRenameDialog();
                }
            });

            AlertDialog dialog = alert.create();
            dialog.show();
        } else {
            HashMap<String, Object> item;
            // For a self rename, a minimal folder entry is built from mFullPath so the code below
            // treats both cases alike.
            if (mSelectedItemIndex > -1) {
                item = (HashMap<String, Object>) mItems
                        .get(mSelectedItemIndex);
            } else {
                String path = mFullPath;

                item = new HashMap<String, Object>(3);
                item.put("CIPath", path);
                item.put("CIName", Utils.lastPathComponent(path));
                item.put("CIFileType",
                        CommonIdentifiers.CIFileTypes.NSFileTypeDirectory);
            }

            if (!Utils.isValidNameString(newName)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(
                        mContext);

                // The invalid-character message depends on the version reported by getSoapVersion.
                // Version 2.7 gets its own text.
                int[] ver = DigiAccess.getDefaultDigiAccess()
                        .getSoapVersion();

                if (ver[0] == 2 && ver[1] == 7) {
                    alert.setMessage(R.string.invalidCharsInFiles2_7);
                } else {
                    alert.setMessage(R.string.invalidCharsInFiles);
                }

                alert.setPositiveButton(R.string.Ok,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        showRenameDialog();
                    }
                });

                AlertDialog dialog = alert.create();
                dialog.show();
                return false;
            }

            String oldItemPath = (String) item.get("CIPath");
            String parentPath = Utils.getParentPath(oldItemPath);

            String oldName = (String) item.get("CIName");

            // Folders get no extension. For a file, the old path's extension is appended again, so
            // the user edits only the base name.
            String extension = item.get("CIFileType").equals(
                    CommonIdentifiers.CIFileTypes.NSFileTypeDirectory) ? null
                            : Utils.pathExtension(oldItemPath);

            String newNameWithExtension = newName.trim();// not null

            int moveResult;

            if (extension != null && extension.length() != 0) {
                // Worked example: old "notes.txt" with pathExtension giving "txt", and input "  my
                // list " becomes "my   list", then "my   list.txt", then "my list.txt" once runs
                // of spaces are collapsed.
                newNameWithExtension += "." + Utils.pathExtension(oldItemPath);
            }
            newNameWithExtension = newNameWithExtension.replaceAll(" {2,}", " ");

            // An unchanged name counts as success and sends no request.
            if (newNameWithExtension.equals(oldName)) {
                return true;
            }

            if (!Utils.isValidNameString(newNameWithExtension)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(
                        mContext);

                int[] ver1 = DigiAccess.getDefaultDigiAccess()
                        .getSoapVersion();

                if (ver1[0] == 2 && ver1[1] == 7) {
                    alert.setMessage(R.string.invalidCharsInFiles2_7);
                } else {
                    alert.setMessage(R.string.invalidCharsInFiles);
                }
                alert.setPositiveButton(R.string.Ok,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        showRenameDialog();
                    }
                });

                AlertDialog dialog = alert.create();
                dialog.show();

                return false;

            }

            // This clash check is exact and case-sensitive, unlike the case-insensitive check in
            // createNewFolderWithName.
            HashMap<String, Object> existingItem = (HashMap<String, Object>) mItemsByNames
                    .get(newNameWithExtension);

            if (existingItem != null) {
                AlertDialog.Builder alert = new AlertDialog.Builder(
                        mContext);
                alert.setTitle(R.string.RenameFaildTitle);

                if (existingItem.get("CIFileType")
                        .equals(CommonIdentifiers.CIFileTypes.NSFileTypeDirectory)) {
                    alert.setMessage(R.string.NameAlreadyExistFolder);
                } else {
                    alert.setMessage(R.string.NameAlreadyExistFile);
                }

                alert.setPositiveButton(R.string.Ok,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        showRenameDialog();
                    }
                });

                AlertDialog dialog = alert.create();
                dialog.show();

                return false;
            }

            String newItemPath = Utils.stringByAppendingPathComponent(
                    parentPath, newNameWithExtension);

            try {
                // Any non-negative result counts as success. A negative result shows the
                // activity's rename-error dialog, and an exception just returns false.
                moveResult = RequestManager.defaultManager().moveListing(
                        oldItemPath, newItemPath);

                if (moveResult >= 0) {
                    HashMap<String, String> itemInfo = new HashMap<String, String>();
                    itemInfo.put("oldPath", oldItemPath);
                    itemInfo.put("newPath", newItemPath);
                    NotificationCenter
                    .postNotification(
                            "ItemRenamedInContextMenu",
                            itemInfo);
                    // The shared map is edited in place, so both adapters show the new name. The
                    // list is not re-sorted here.
                    if (mSelectedItemIndex > -1) {
                        item.put("CIPath", newItemPath);
                        item.put("CIName", newNameWithExtension);
                        mListAdapter.notifyDataSetChanged();
                        mGridAdapter.notifyDataSetChanged();

                        String oName = Utils.lastPathComponent(oldItemPath);

                        mItemsByNames.remove(oName);
                        mItemsByNames.put(newNameWithExtension, item);
                    } else {
                        // Path of this view was changed
                        // we need to update previous view (filesview or homescreen)
                        HashMap<String,Object> userinfo = new HashMap<String,Object>();
                        // When the folder itself was renamed, the parent's view is told to reload.
                        // This view is then replaced by a new controller at the new path, with
                        // updates off, and its observers are released.
                        userinfo.put("CIPath", Utils.getParentPath(mFullPath));

                        NotificationCenter
                        .postNotification(
                                "CIDirectoryContentsUpdateFinishedNotification",
                                userinfo
                                );

                        ViewFlipper vf = (ViewFlipper)this.getParent();

                        // Removing first makes the new view the last child, which is the index
                        // then displayed.
                        vf.removeView(this);

                        TeleiphoneMobileActivity.mCurrentFolderPath = newItemPath;

                        vf.addView(new FilesViewController(mContext,
                                newItemPath, mGridViewIsActive,false));

                        vf.setDisplayedChild(vf.getChildCount()-1);

                        removeSelf();
                    }
                    return true;
                } else {
                    ((TeleiphoneMobileActivity) mContext).showDialog(TeleiphoneMobileActivity.RENAME_ERROR_DIALOG);
                    return false;
                }
            } catch (Exception e) {

                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /******** ***** Context menu processing ************************/

    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Menus are built only when no load is running and the long-press came from the list or
        // grid. The tapped position is stored in mSelectedItemIndex for the follow-up actions.
        if (!mFrameAnimation.isRunning() && (v.getId() == R.id.mFilesListView || v.getId() == R.id.mFilesGrid)) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            @SuppressWarnings("unchecked")
            HashMap<String, Object> item = (HashMap<String, Object>) mItems
            .get(info.position);
            mSelectedItemIndex = info.position;

            String name = (String) item.get("CIName");
            TextView headerView = new TextView(mContext);
            headerView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            headerView.setTextSize(22);
            headerView.setTextColor(Color.WHITE);
            headerView.setText(name);
            headerView.setSingleLine();
            headerView.setPadding(10,15, 10, 15);

            LinearLayout headerLayout = new LinearLayout(mContext);
            headerLayout.setGravity(Gravity.CENTER_VERTICAL);

            headerLayout.addView(headerView);
            menu.setHeaderView(headerLayout);
            int i = 1;

            //        Uploading not uploading file context menu states

            Object isUp = item.get("CIIsUploading");
            // Uploading entries get a header but no actions. Item ids and order run from 1 in the
            // order added; backups drop rename and move, and folders drop download.
            if (isUp == null || !(Boolean) isUp) {

                menu.add(0, i, i++, R.string.menuDelete);
                if (!mIsBackups) {
                    menu.add(0, i, i++, R.string.menuRename);
                    menu.add(0, i, i++, R.string.menuMove);
                }

                if (!item.get("CIFileType").equals(
                        CommonIdentifiers.CIFileTypes.NSFileTypeDirectory)) {
                    menu.add(0, i, i++, R.string.menuDownload);
                }
                menu.add(0, i, i++, R.string.menuShare);

            }
        }
    }

    public void onContextItemSelected(MenuItem item) {
        // Actions are matched by title rather than id, because ids shift with the entries added.
        // Titles are compared case-insensitively against the same string resources.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
        .getMenuInfo();

        String menuTitle = (String) item.getTitle();

        Resources res = getResources();

        // The delete confirmation names a file or a folder from the entry type. deleteItemAtIndex
        // runs only on OK, with the position captured from the menu.
        if (menuTitle.equalsIgnoreCase(res.getString(R.string.menuDelete))) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setTitle(mContext.getString(R.string.menuDelete));

            if (((HashMap<String, Object>) mItems.get(info.position)).get(
                    "CIFileType").equals(
                            CommonIdentifiers.CIFileTypes.NSFileTypeRegular)) {
                alert.setMessage(R.string.FilesDeleteActionText);
            } else {
                alert.setMessage(R.string.FolderDeleteActionText);
            }
            alert.setPositiveButton(R.string.Ok,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                        int whichButton) {
                    deleteItemAtIndex(info.position);
                }
            });
            alert.setNegativeButton(R.string.Cancel, null);
            alert.show();
        } else if (menuTitle
                .equalsIgnoreCase(res.getString(R.string.menuRename))) {
            showRenameDialog();
        } else if (menuTitle.equalsIgnoreCase(res.getString(R.string.menuMove))) {
            moveItem(info.position);
        } else if (menuTitle.equalsIgnoreCase(res
                .getString(R.string.menuDownload))) {
            // A download needs local Wi-Fi or the 3G-sync preference. Otherwise an explanatory
            // alert is shown instead.
            boolean wifiStatus = DigiAccess.isLocalWiFiAvailable();
            boolean sync3gStatus = Preferences.defaultPreferences()
                    .shouldSyncWith3G();

            if (!wifiStatus && !sync3gStatus) {
                Log.e(TAG, " NO WiFi && NO 3G Sync!");
                AlertDialog.Builder alert = new AlertDialog.Builder(
                        mContext);

                alert.setMessage(R.string.SynchronizationVia3GIsOffNotificationText);

                alert.setPositiveButton(R.string.Ok,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {

                    }
                });

                AlertDialog dialog = alert.create();
                dialog.show();

            } else {
                downloadFile(info.position);
            }
        } else if (menuTitle
                .equalsIgnoreCase(res.getString(R.string.menuShare))) {
            // Sharing from the menu always uses option 1, the e-mail path in selectSharingAtIndex.
            selectSharingAtIndex(1);
        }
    }

    /**
     * Asks for a new name for the selected entry, or for this folder after renameSelf. It refuses
     * when the view came from search and a stacked folder view lies at or under the target path.
     * Confirming calls renameItemWithNewName.
     */
    public void showRenameDialog() {
        String name, path;
        Boolean isDirectory = true;

        if (mSelectedItemIndex > -1) {
            // Item is selected from context menu
            HashMap<String, Object> element = (HashMap<String, Object>) mItems
            .get(mSelectedItemIndex);
            name = (String) element.get("CIName");
            path = (String) element.get("CIPath");
            isDirectory = element.get("CIFileType").equals(
                    CommonIdentifiers.CIFileTypes.NSFileTypeDirectory);
        } else {
            // Self rename
            name = Utils.lastPathComponent(mFullPath);
            path = mFullPath;
        }
        // The scan covers flipper children from index 1 to the second-to-last. For example,
        // renaming "/A" while a view for "/A/B" is stacked there sets the flag.
        boolean tryingToDeleteParent = false;

        // Go over the view hierarchy and check if we are trying to delete
        // parent
        for (int i = 1; i < ((ViewFlipper) this.getParent()).getChildCount() - 1; i++) {
            View v = ((ViewFlipper) this.getParent()).getChildAt(i);
            if (v instanceof FilesViewController
                    && (((FilesViewController) v).mFullPath.equals(path) || ((FilesViewController) v).mFullPath
                            .startsWith(path + "/"))) {
                tryingToDeleteParent = true;
                break;
            }
        }

        if (mIsFromSearch && tryingToDeleteParent) {
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setTitle(R.string.terabox);
            alert.setMessage(R.string.RenameFaildTitle);

            alert.setPositiveButton(R.string.Ok, null);

            alert.show();
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setTitle(R.string.RenameElement);
            alert.setMessage(R.string.RenameElementText);

            final EditText input = new EditText(mContext);
            // Files are edited without their extension, which renameItemWithNewName appends again.
            // Folders show the full name.
            final String text = isDirectory ? name : Utils
            .deletePathExtension(name);

            input.setSingleLine(true);
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);

            input.setText(text);
            input.setSelection(text.length());
            alert.setView(input);
            // The input limit keeps the final name within 255 characters: the length of the
            // extension text that pathExtension returns with true is subtracted from 255.
            int maxLength = 255 - Utils.pathExtension(name, true).length();
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(maxLength);
            input.setFilters(FilterArray);
            alert.setPositiveButton(R.string.Ok,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                        int whichButton) {
                    String value = input.getText().toString();
                    renameItemWithNewName(value);
                }
            });

            alert.setNegativeButton(R.string.Cancel,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                        int whichButton) {
                    dialog.cancel();
                }
            });

            final AlertDialog dialog = alert.create();
            input.addTextChangedListener(new TextWatcher() {

                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {

                }

                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {

                }

                public void afterTextChanged(Editable s) {
                    // BUTTON1 is the positive button, so OK is disabled whenever the field is
                    // empty.
                    dialog.getButton(DialogInterface.BUTTON1).setEnabled(
                            (s.length() > 0));
                }
            });

            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                public boolean onEditorAction(TextView v, int actionId,
                        KeyEvent event) {
                    // Enter or the Done/Next IME action submits directly and closes the dialog.
                    // Returning false leaves the event to the default handling as well.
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

            dialog.show();

        }
    }

    /**
     * Index -1 makes showRenameDialog and renameItemWithNewName target mFullPath.
     */
    public void renameSelf() {
        mSelectedItemIndex = -1;
        showRenameDialog();
    }

    /**
     * Validates the name, rejects a case-insensitive clash with any entry (file or folder),
     * creates the folder remotely, and appends a local entry. Every failure shows an alert whose
     * OK reopens the activity's new-folder dialog.
     */
    @SuppressWarnings("unchecked")
    public void createNewFolderWithName(String newFolderName) {
        if (newFolderName.length() == 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setTitle(R.string.EmptyNameTitle);
            alert.setMessage(R.string.EmptyNameText);
            alert.setPositiveButton(R.string.Ok,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                        int whichButton) {
                    ((TeleiphoneMobileActivity) mContext)
                    .showDialog(TeleiphoneMobileActivity.DIALOG_NEW_FOLDER);
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();

        } else {
            // Validity is checked on the raw input; trimming and collapsing of double spaces
            // happen afterwards.
            if (Utils.isValidNameString(newFolderName)) {
                newFolderName = newFolderName.trim().replaceAll(" {2,}", " ");

                boolean exist = false;
                // For example, "Photos" clashes with an existing "photos", whether that entry is a
                // folder or a file.
                Set<String> keys = mItemsByNames.keySet();

                for (String i : keys) {
                    int res = i.compareToIgnoreCase(newFolderName);
                    if (res == 0) {
                        exist = true;
                        break;
                    }
                }
                if (exist) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                    alert.setMessage(R.string.NameAlreadyExistFolder);
                    alert.setPositiveButton(R.string.Ok,
                            new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            ((TeleiphoneMobileActivity) mContext)
                            .showDialog(TeleiphoneMobileActivity.DIALOG_NEW_FOLDER);
                        }
                    });

                    AlertDialog dialog = alert.create();
                    dialog.show();
                } else {
                    String fullPath = Utils.appendPathComponent(mFullPath,
                            newFolderName);

                    if (RequestManager.defaultManager().createDirectory(
                            fullPath)) {
                        ((TeleiphoneMobileActivity) mContext)
                        .removeDialog(TeleiphoneMobileActivity.DIALOG_NEW_FOLDER);

                        // The local entry mirrors the keys doRefresh produces, with an
                        // empty-folder icon and zero size, so the new folder appears without a
                        // reload.
                        Map<String, Object> currentItem = new HashMap<String, Object>();
                        currentItem.put("CIPreview",  R.drawable.folder_empty);
                        currentItem.put("isPreviewPresent", true);
                        currentItem.put("CIName", newFolderName);
                        currentItem.put("CIPath", fullPath);
                        currentItem.put("CISize", 0);
                        Date currentdate = new Date();

                        currentItem
                        .put("CICreationDate", currentdate.getTime());
                        currentItem
                        .put("CIFileType",
                                CommonIdentifiers.CIFileTypes.NSFileTypeDirectory);
                        currentItem.put("CIIsShared", 0);
                        currentItem.put("CIIsPubliclyShared", 0);

                        float dateFloat = Float.parseFloat(String
                                .valueOf(currentdate.getTime()));
                        long date = (long) dateFloat;

                        currentItem.put("date", DateUtils.formatDateTime(
                                mContext, date, DateUtils.FORMAT_NUMERIC_DATE));

                        mItemsByNames.put(newFolderName, currentItem);
                        // The entry is appended, not sorted, so it shows at the end until the next
                        // doRefresh.
                        mItems.add(currentItem);
                        mListAdapter.notifyDataSetChanged();
                        mGridAdapter.notifyDataSetChanged();
                        mEmptyFolderTitle.post(new Runnable() {
                            public void run() {
                                checkEmptyTitle();
                            }
                        });
                    } else {

                        AlertDialog.Builder alert = new AlertDialog.Builder(
                                mContext);
                        alert.setMessage(R.string.CreateElementFailure);
                        alert.setPositiveButton(R.string.Ok,
                                new DialogInterface.OnClickListener() {

                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                                ((TeleiphoneMobileActivity) mContext)
                                .showDialog(TeleiphoneMobileActivity.DIALOG_NEW_FOLDER);
                            }
                        });

                        AlertDialog dialog = alert.create();
                        dialog.show();
                    }
                }
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                int[] ver = DigiAccess.getDefaultDigiAccess()
                        .getSoapVersion();

                if (ver[0] == 2 && ver[1] == 7) {
                    alert.setMessage(R.string.invalidCharsInFiles2_7);
                } else {
                    alert.setMessage(R.string.invalidCharsInFiles);
                }

                alert.setPositiveButton(R.string.Ok,
                        new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        ((TeleiphoneMobileActivity) mContext)
                        .showDialog(TeleiphoneMobileActivity.DIALOG_NEW_FOLDER);
                    }
                });

                AlertDialog dialog = alert.create();
                dialog.show();
            }
        }
    }

    /**
     * Starts a download of the entry and reports it through the activity. A false result shows the
     * no-phone-space dialog.
     */
    private void downloadFile(int position) {
        HashMap<String, Object> item = (HashMap<String, Object>) mItems
                .get(position);

        boolean dStarted = RequestManager.defaultManager().downloadFile(item);

        if (dStarted) {
            String name = item.get("CIName").toString();
            String msg = getResources().getString(R.string.startDownloading)
                    + " " + name;
            ((TeleiphoneMobileActivity) mContext).triggerNotification(msg);

        } else {
            ((TeleiphoneMobileActivity) mContext).showDialog(TeleiphoneMobileActivity.NO_PHONE_SPACE_ALERT);
        }
    }

    /**
     * Offers SMS, e-mail and copy-link for the selected entry. The list indices 0, 1 and 2 match
     * the branches in selectSharingAtIndex.
     */
    @SuppressWarnings("unused")
    private void showShareDialog() {
        String name = (String) ((HashMap<String, Object>) mItems
                .get(mSelectedItemIndex)).get("CIName");

        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        Resources res = getResources();

        String title = res.getString(R.string.Share) + " \"" + name
                + "\"";

        alert.setTitle(title);

        CharSequence items[] = { res.getString(R.string.SMSSharing),
                res.getString(R.string.emailSharing),
                res.getString(R.string.CopyLink) };

        alert.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                selectSharingAtIndex(item);
            }
        });

        AlertDialog dialog = alert.create();
        dialog.show();

    }

    /**
     * Builds the ShareManager for the context-menu entry at mSelectedItemIndex.
     */
    private void selectSharingAtIndex(int item) {

        // Implementation for pressing one of share options in Context menu

        HashMap<String,Object> userInfo = (HashMap<String,Object>)mItems.get(mSelectedItemIndex);

        String oldPath;
        String newPath;
        boolean isPublic;
        oldPath = (String) userInfo.get("CIPath");
        newPath = oldPath;

        // CIIsPubliclyShared must be an Integer, as setSharing and the local creation paths store
        // it. A value of 1 marks a public share.
        isPublic = (Integer) userInfo.get("CIIsPubliclyShared")==1?true:false;

        // SMS and copy-link pass the public flag on. E-mail always passes false, and an unknown
        // index does nothing.
        if (item == 0) {
            /** SMS sharing **/
            ShareManager smsShareManager = new ShareManager(mContext,newPath,null,true,false,false,isPublic);
            smsShareManager.startDialog();
        } else if (item == 1) {
            /** e-mail sharing **/
            new ShareManager(mContext,newPath,null,false,true,false,false).startDialog();

        } else if (item == 2) {
            /** copy URL **/
            ShareManager copyLinkShareManager = new  ShareManager(mContext,newPath,null,false,false,false,isPublic);
            copyLinkShareManager.startDialog();
        }
    }

    /**
     * Opens the e-mail share flow for this folder's own path, with the same flags as option 1
     * above.
     */
    public void shareSelf(){
        ShareManager sharingManager = new ShareManager(mContext,mFullPath,null,false,true,false,false);
        sharingManager.startDialog();
    }

    /**
     * Pushes a MoveFileController for the entry, or for this folder when index is -1, starting its
     * browse at "/".
     */
    public void moveItem(int index) {
        String itemPath;
        if (index == -1) {
            itemPath = mFullPath;
        } else {
            HashMap<String, Object> item = (HashMap<String, Object>) mItems
                    .get(index);
            itemPath = (String) item.get("CIPath");
        }

        int countOfViews = ((ViewFlipper) this.getParent()).getChildCount();
        ((ViewFlipper) this.getParent()).addView(new MoveFileController(mContext, itemPath, "/",
                this, mGridViewIsActive));
        ((ViewFlipper) this.getParent()).setDisplayedChild(countOfViews);

    }

    /**
     * Cancels the upload of the entry with this name if it is still listed. The name index is
     * cleared at once, while the list removal and adapter refresh are posted to the UI thread.
     */
    public void cancelUploadForItemAtIndex(String name) {
        if (mItemsByNames.containsKey(name) && mItems.contains(mItemsByNames.get(name))) {

            final HashMap<String, Object> item = (HashMap<String, Object>) mItemsByNames
                    .get(name);

            RequestManager.defaultManager().cancelUploadOfFileAtPath(
                    (String) item.get("CIPath"));
            mItemsByNames.remove(item.get("CIName"));

            mEmptyFolderTitle.post(new Runnable() {
                public void run() {
                    mItems.remove(item);
                    mListAdapter.notifyDataSetChanged();
                    mGridAdapter.notifyDataSetChanged();
                    checkEmptyTitle();
                }
            });
        }
    }

    public String getPath() {
        return mFullPath;
    }

    public boolean isFromSearch() {
        return mIsFromSearch;
    }

    /**
     * Leaves this folder. The shown code always removes this view from the flipper and releases
     * its observers, and it replaces this view with a fresh view of the parent folder when the
     * screen below is not already that parent.
     */
    public void onBackPress() {
        ViewFlipper flipper = (ViewFlipper) this.getParent();
        int thisView = flipper.getDisplayedChild();

        if (!mFullPath.equals("/")) {
            String parentPath = Utils.getParentPath(mFullPath);

            View parent = flipper.getChildAt(thisView - 1);
            // If the screen below is a folder view for another path (for example one reached from
            // search), this view is swapped for a new view of the real parent, in list mode with
            // updates on. Otherwise the flipper just steps back.
            if (parent.getClass() == FilesViewController.class) {
                FilesViewController parentV = (FilesViewController) parent;

                if (!parentV.mFullPath.equals(parentPath)) {
                    flipper.removeViewAt(thisView);
                    flipper.addView(new FilesViewController(mContext,
                            parentPath, false, true));

                    flipper.setDisplayedChild(thisView);
                } else {
                    flipper.showPrevious();
                    flipper.removeViewAt(thisView);
                }
                TeleiphoneMobileActivity.mCurrentFolderPath = parentPath;

            } else {
                // With exactly four children, a non-folder screen below leads to a new parent
                // folder view in place of this one. Reaching "/" also sets the activity's
                // FILES_SCREEN to 3.
                if (flipper.getChildCount() == 4) {
                    flipper.removeViewAt(thisView);
                    TeleiphoneMobileActivity.mCurrentFolderPath = parentPath;

                    flipper.addView(new FilesViewController(mContext,
                            parentPath, false, true));

                    if("/".equals(parentPath))
                    {
                        ((TeleiphoneMobileActivity)mContext).FILES_SCREEN = 3;
                    }

                    flipper.setDisplayedChild(thisView);
                } else {
                    flipper.showPrevious();
                    flipper.removeViewAt(thisView);
                }
            }
        } else {
            flipper.showPrevious();
            flipper.removeViewAt(thisView);
        }
        // Every branch ends here, so observers are released whichever way the view was left.
        removeSelf();
    }

    /**
     * Unregisters the same six names the path-taking constructor registered, clears both adapters,
     * and requests garbage collection. Call it whenever the view leaves the flipper.
     */
    public void removeSelf() {
        Log.d(TAG, "prepareToRemoveSelf " + mFullPath);

        NotificationCenter.removeObserver(this,
                "CIFileUploadNotification");
        NotificationCenter
        .removeObserver(
                this,
                "CIUpdatePreviewForFilesNotification");
        NotificationCenter.removeObserver(this,
                "CIDirectoryContentsUpdateFinishedNotification");
        NotificationCenter.removeObserver(this,
                "CIBytesUploadedNotification");
        NotificationCenter.removeObserver(this,
                "setSharing");
        NotificationCenter.removeObserver(this,
                "SetFilesGridView");

        mListAdapter.clear();
        mGridAdapter.clear();
        System.gc();
    }

    /**
     * Only logs the path when the object is finalized, then defers to the superclass.
     */
    @Override
    protected void finalize() throws Throwable {
        Log.d(TAG, "FilesViewController: " + mFullPath
                + " is going to be deallocated");
        super.finalize();
    }

    /**
     * Orders uploading entries before the rest, then by CIName ignoring case. For example, an
     * uploading "b.jpg" comes before "A.txt", and among the rest "apple" comes before "Banana".
     */
    private static Comparator<Object> mComparator = new Comparator<Object>() {
        public int compare(Object object1, Object object2) {
            HashMap<String, Object> item1 = (HashMap<String, Object>) object1;
            HashMap<String, Object> item2 = (HashMap<String, Object>) object2;

            boolean isCellUploading1 = isItemUploading(item1);
            boolean isCellUploading2 = isItemUploading(item2);

            int order;
            if (isCellUploading1 == isCellUploading2) {
                String name1 = (String) item1.get("CIName");
                String name2 = (String) item2.get("CIName");
                order = name1.compareToIgnoreCase(name2);
            } else {
                order = isCellUploading1 ? -1 : 1;
            }
            return order;
        }
    };

    /**
     * Reports whether an entry is still uploading. As a side effect, it clears the flag in the map
     * once CIUploadedSize equals CISize; both must be numeric strings here.
     */
    private static boolean isItemUploading(HashMap<String, Object> item) {
        boolean isUploading = ((item.get("CIIsUploading") != null && (Boolean) item
                .get("CIIsUploading")) ? true : false);
        if (isUploading) {
            Long size = new Long((String) item.get("CISize"));
            Long uploadedSize = item.get("CIUploadedSize") == null ? 0L
                    : new Long((String) item.get("CIUploadedSize"));

            // An uploaded size of 0 never ends the upload state. CISize "2048" with CIUploadedSize
            // "2048" returns false and stores false, while "2048" with "1024" stays uploading.
            if (size != null && (uploadedSize != 0) && size.equals(uploadedSize)) {
                isUploading = false;
                item.put("CIIsUploading", false);
            }
        }
        return isUploading;
    }
}
