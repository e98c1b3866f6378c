/*
 * Shows the user's albums as a list or a grid and handles opening, deleting, renaming, sharing and
 * creating them. The first draw starts an update request on a background thread. When a
 * CIAlbumsContentsUpdateFinishedNotification arrives, doRefresh reads the albums from
 * RequestManager on another thread and builds a map per album. It then posts a Runnable to the UI
 * thread that swaps the maps into mItems and sorts them. mItems backs both adapters, and
 * mItemsByNames indexes the same map objects by CIName, so every edit must update both and notify
 * the adapters. Context menu actions run later against the position saved in mSelectedItemIndex.
 * New or opened albums are shown by adding a child to the parent ViewFlipper.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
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

import com.alnovel.leapdrive.earthlink.Common.DigiAccess;
import com.alnovel.leapdrive.earthlink.Common.NotificationCenter;
import com.alnovel.leapdrive.earthlink.Common.RequestManager;
import com.alnovel.leapdrive.earthlink.Common.ShareManager;
import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;
import com.alnovel.leapdrive.earthlink.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * This class controls actions for view contains albums list
 * 
 */
public class AlbumsViewController extends LinearLayout implements Observer {
    private final static String TAG = "AlbumesController"; //$NON-NLS-1$
    private TextView mEmptyLabelText;
    private ListView mFilesList;
    private GridView mFilesGrid;
    /**
     * Stays true until the first dispatchDraw, which uses it to apply the layout mode and start
     * the first refresh exactly once.
     */
    private boolean mIsFirstAppearance = true;
    private Context mContext;
    /**
     * Shared backing list of both adapters; each element is a HashMap of album attributes keyed by
     * strings such as CIName, CINumberOfElements and CIIsPubliclyShared. Any change must be
     * followed by notifyDataSetChanged on the adapters.
     */
    private ArrayList<Object> mItems;
    /**
     * Holds the same map objects as mItems, keyed by CIName; used for the case-insensitive
     * duplicate-name checks and for sharing updates, so it must change together with mItems.
     */
    public HashMap<String, Object> mItemsByNames;
    /**
     * Position saved when a context menu opens; delete, rename and share read it after the menu or
     * dialog closes.
     */
    private int mSelectedItemIndex;
    /**
     * true means grid mode; it is toggled by the grid button and by SetFilesGridView notifications
     * from elsewhere.
     */
    public boolean mGridViewIsActive;
    private CustomAdapter mListAdapter;
    private CustomAdapter mGridAdapter;
    /**
     * Set to false just before this view posts SetFilesGridView itself, so that if the view
     * receives that same notification, update skips it once and sets the flag back to true.
     */
    private boolean mShouldListenForNotification;
    /**
     * Scroll position carried over when switching between list and grid.
     */
    private int mFirstVisibleInList;
    /**
     * Set by the grid's scroll listener; only if it is true does switching back to the list take
     * its position from the grid.
     */
    private boolean mIsGridScrolled;
    private ImageButton mGridViewButton;
    private ImageButton mRefreshButton;
    private AnimationDrawable mFrameAnimation;
    private ImageView mProgressIndicator;
    /**
     * true from the start of refresh until doRefresh finishes its background part; itemClicked and
     * onCreateContextMenu do nothing while it is set.
     */
    private boolean mRefreshing;

    /**
     * gridViewOn picks the starting mode. The context must be an Activity, because setupView casts
     * it to register the context menus.
     */
    public AlbumsViewController(Context context, boolean gridViewOn) {
        super(context);
        mContext = context;
        mItems = new ArrayList<Object>();
        mItemsByNames = new HashMap<String, Object>();
        mGridViewIsActive = gridViewOn;
        mShouldListenForNotification = true;
        mRefreshing = false;
        // Observers are registered before the views exist, so the view can receive notifications
        // as soon as it is constructed.
        setObserver();
        setupView();
    }

    /**
     * Inflates the filesview layout into this LinearLayout and connects its widgets. Both adapters
     * wrap the same mItems list, so list and grid always show the same data.
     */
    private void setupView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.filesview, this, true);

        TextView mTopHeaderLabel = (TextView) findViewById(R.id.mHeaderLabel);
        mTopHeaderLabel.setText(mContext.getString(R.string.albumesDefaultHeader));

        mProgressIndicator = (ImageView) findViewById(R.id.loadingIndicator);
        // The indicator's background is the frame animation, and the cast on the next line returns
        // the AnimationDrawable that refresh starts and doRefresh stops.
        mProgressIndicator.setBackgroundResource(R.anim.indicator);
        mFrameAnimation = (AnimationDrawable) mProgressIndicator.getBackground();
        mProgressIndicator.setVisibility(View.GONE);

        mEmptyLabelText = (TextView) findViewById(R.id.emptyFolderTitle);
        // Shows the Loading text until checkEmptyTitle first runs and replaces it with the
        // empty-list text.
        mEmptyLabelText.setText(mContext.getString(R.string.Loading));
        mEmptyLabelText.setVisibility(View.VISIBLE);

        mFilesGrid = (GridView) findViewById(R.id.mFilesGrid);
        mFilesList = (ListView) findViewById(R.id.mFilesListView);
        mListAdapter = new CustomAdapter(mContext, R.layout.file_item, mItems, this);
        mFilesList.setAdapter(mListAdapter);
        mGridAdapter = new CustomAdapter(mContext, R.layout.grid_file_item, mItems, this);
        mFilesGrid.setAdapter(mGridAdapter);

        mGridViewButton = (ImageButton) findViewById(R.id.gridButton);
        mGridViewButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Ignores taps while the frame animation runs, which means a refresh is in
                // progress.
                if (!mFrameAnimation.isRunning()) {
                    Log.d(TAG, "mGridViewButton pressed");
                    mGridViewIsActive = !mGridViewIsActive;
                    gridView(mGridViewIsActive);
                    // Must be cleared before posting, so that the flag is already set if this view
                    // receives its own notification.
                    mShouldListenForNotification = false;
                    HashMap<String, Object> userInfo = new HashMap<String, Object>();
                    // The mode is sent as 1 for grid and 0 for list, and update reads it back as
                    // an Integer compared with 0.
                    userInfo.put("GridView", mGridViewIsActive ? 1 : 0);
                    NotificationCenter.postNotification("SetFilesGridView", userInfo);
                }
            }
        });

        mRefreshButton = (ImageButton) findViewById(R.id.refreshButton);
        mRefreshButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "refresh button pressed");
                refresh(true);
            }
        });

        Log.v(TAG, "Grid view  = " + mGridViewIsActive);
        // Hides whichever view is inactive. The button shows the icon of the mode it switches to:
        // gridview_btn in list mode and listview_btn in grid mode.
        if (!mGridViewIsActive) {
            mFilesGrid.setVisibility(View.GONE);
            Drawable mGridImage = mContext.getResources().getDrawable(R.drawable.gridview_btn);
            mGridViewButton.setImageDrawable(mGridImage);
        } else {
            mFilesList.setVisibility(View.GONE);
            Drawable mListImage = mContext.getResources().getDrawable(R.drawable.listview_btn);
            mGridViewButton.setImageDrawable(mListImage);
        }

        AdapterView.OnItemClickListener listItemListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClicked(position);
            }
        };
        AdapterView.OnItemClickListener gridItemListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClicked(position);
            }
        };
        // Any change in the grid's scroll state marks the grid as scrolled, and gridView reads
        // that mark when it switches back to the list.
        mFilesGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (!mIsGridScrolled) {
                    mIsGridScrolled = true;
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // List and grid both route taps to itemClicked with the adapter position, which is also
        // the index into mItems.
        mFilesList.setOnItemClickListener(listItemListener);
        mFilesGrid.setOnItemClickListener(gridItemListener);

        ((Activity) mContext).registerForContextMenu(mFilesList);
        ((Activity) mContext).registerForContextMenu(mFilesGrid);
    }

    /**
     * Runs the setup only on the first draw, after the children exist: it applies the mode and
     * calls refresh(false), which asks for an update without forcing one.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mIsFirstAppearance) {
            gridView(mGridViewIsActive);
            mIsFirstAppearance = false;
            refresh(false);
        }
    }

    /**
     * Puts the UI into a busy state on the calling thread: refresh button hidden, views disabled
     * and the spinner running. It then sends the update request from a new thread, passing
     * forceRefresh through unchanged. Nothing here undoes the busy state; that happens in the
     * Runnable posted by doRefresh. Exceptions from the request are only printed.
     */
    private void refresh(final boolean forceRefresh) {
        mRefreshButton.setVisibility(View.GONE);
        mFrameAnimation.start();
        mFilesList.setEnabled(false);
        mFilesGrid.setEnabled(false);
        mProgressIndicator.setVisibility(View.VISIBLE);
        mRefreshing = true;

        new Thread() {
            @Override
            public void run() {
                try {
                    RequestManager.defaultManager().asynchronousGetAlbumsUpdate(forceRefresh);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Retrieves the list of albums and reloads content of observed list.
     */
    private void doRefresh(Integer numberOfNewElem) {
        // Runs on the thread started by refreshItems. mItemsByNames is cleared and rebuilt here at
        // once, while mItems is replaced later on the UI thread.
        mItemsByNames.clear();
        ArrayList<Object> albumContent = new ArrayList<Object>();

        // If getAlbums throws, albumContent stays the empty list; if it returns null, the loop is
        // skipped. In both cases mItems ends up empty and the empty label is shown.
        try {
            albumContent = RequestManager.defaultManager().getAlbums();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final ArrayList<Object> bufItems = new ArrayList<Object>();
        if (albumContent != null) {
            Iterator<Object> iterator = albumContent.iterator();
            while (iterator.hasNext()) {
                HashMap<String, Object> attributes = (HashMap<String, Object>) iterator.next();
                // A shallow copy, so the display keys added below go into this view's map and not
                // into the map returned by getAlbums.
                HashMap<String, Object> album = new HashMap<String, Object>(attributes);
                // Going through String.valueOf accepts the count stored as either a number or a
                // string. For example, "3" gives 3 and the plural albumesElements text, while 1
                // gives the singular.
                final Integer itemsCount = Integer.valueOf(String.valueOf(attributes.get("CINumberOfElements")));
                final String end;
                if (itemsCount == 1) {
                    end = mContext.getString(R.string.albumesElement);
                } else {
                    end = mContext.getString(R.string.albumesElements);
                }
                album.put("CIElementName", end);
                // A preview is added when the flag is missing or true; an explicit false leaves
                // CIPreview unset.
                if (!album.containsKey("isPreviewPresent") || ((Boolean) album.get("isPreviewPresent"))) {
                    album.put("CIPreview", R.drawable.album_preview);
                }
                final String name = (String) attributes.get("CIName");
                bufItems.add(album);
                // If two albums share a name, both stay in the list but the map keeps only the
                // later one.
                mItemsByNames.put(name, album);
            }
        }

        // null or 0 new items posts nothing. For example, 3 builds the message "3 " followed by
        // the FilesUpdateInfo text, while 1 uses FileUpdateInfo.
        if (numberOfNewElem != null && numberOfNewElem > 0) {
            final String end;
            final Resources res = getResources();
            if (numberOfNewElem == 1) {
                end = res.getString(R.string.FileUpdateInfo);
            } else {
                end = res.getString(R.string.FilesUpdateInfo);
            }
            // The context must be a TeleiphoneMobileActivity for this cast to succeed.
            final String message = numberOfNewElem.toString() + " " + end;
            ((TeleiphoneMobileActivity) mContext).triggerNotification(message);
        }

        // The adapters and views may only be changed on the UI thread, so the swap, sort and
        // re-enable run in a Runnable posted there; bufItems is final so the Runnable can capture
        // it.
        mEmptyLabelText.post(new Runnable() {
            public void run() {
                mItems.clear();
                mItems.addAll(bufItems);
                // This clear comes after addAll, so mItems keeps its elements.
                bufItems.clear();
                // Sorts by CIName ignoring case. For example, "beach", "Alps" and "city" become
                // Alps, beach, city.
                Comparator<Object> byName = new Comparator<Object>() {
                    public int compare(Object object1, Object object2) {
                        final String name1 = (String) ((HashMap<String, Object>) object1).get("CIName");
                        final String name2 = (String) ((HashMap<String, Object>) object2).get("CIName");
                        return name1.compareToIgnoreCase(name2);
                    }
                };
                Collections.sort(mItems, byName);
                Log.i(TAG, "Finish sorting");
                // Both adapters must be told about the change, since the hidden view is shown
                // later with the same list.
                mListAdapter.notifyDataSetChanged();
                mGridAdapter.notifyDataSetChanged();
                mFilesList.setEnabled(true);
                mFilesGrid.setEnabled(true);
                mFrameAnimation.stop();
                mProgressIndicator.setVisibility(View.GONE);
                checkEmptyTitle();
                mRefreshButton.setVisibility(View.VISIBLE);
            }
        });
        // Cleared on this background thread right after posting, so it can become false before the
        // posted Runnable has re-enabled the views.
        mRefreshing = false;
    }

    /**
     * Dispatches on the "name" entry of the userInfo map; data must be a HashMap that contains
     * that key.
     */
    public void update(Observable observable, Object data) {
        HashMap<String, Object> userInfo = (HashMap<String, Object>) data;
        final String name = (String) userInfo.get("name");
        if (name.equals("CIAlbumsContentsUpdateFinishedNotification")) {
            try {
                // Starting the reload thread is wrapped so that an exception is printed and does
                // not escape the notification callback.
                refreshItems(userInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (name.equals("SetFilesGridView")) {
            // Applies a mode change posted from elsewhere. If this view posted the change itself,
            // the flag is false; it skips the notification once and sets the flag back to true.
            if (mShouldListenForNotification) {
                mGridViewIsActive = ((Integer) userInfo.get("GridView")) != 0;
                gridView(mGridViewIsActive);
            } else {
                mShouldListenForNotification = true;
            }
        } else if (name.equals("setSharingFileCollection")) {
            // The whole userInfo map is passed on, since setSharing needs its CIName, CIIsShared
            // and CIIsPubliclyShared entries.
            setSharing(data);
        }
    }

    /**
     * Names that are not in mItemsByNames are ignored. The two sharing flags are parsed through
     * toString, so they may arrive as numbers or strings, and are written into the album map in
     * place under this object's lock. The list position is taken before posting. The Runnable on
     * the UI thread then puts the map back at that position, re-sorts by name and refreshes both
     * adapters.
     */
    public void setSharing(final Object data) {
        final HashMap<String, Object> userInfo = (HashMap<String, Object>) data;
        final String name = (String) userInfo.get("CIName");
        synchronized (this) {
            if (mItemsByNames.containsKey(name)) {
                HashMap<String, Object> item = (HashMap<String, Object>) mItemsByNames.get(name);
                // The index is read now, on the caller's thread, and used later inside the posted
                // Runnable.
                final int index = mItems.indexOf(item);
                item.put("CIIsShared", Integer.valueOf(userInfo.get("CIIsShared").toString()));
                item.put("CIIsPubliclyShared", Integer.valueOf(userInfo.get("CIIsPubliclyShared").toString()));
                mItemsByNames.put(name, item);
                mFilesList.post(new Runnable() {
                    public void run() {
                        mItems.remove(index);
                        mItems.add(index, mItemsByNames.get(name));
                        Comparator<Object> byName = new Comparator<Object>() {
                            public int compare(Object object1, Object object2) {
                                String name1 = (String) ((HashMap<String, Object>) object1).get("CIName");
                                String name2 = (String) ((HashMap<String, Object>) object2).get("CIName");
                                return name1.compareToIgnoreCase(name2);
                            }
                        };
                        Collections.sort(mItems, byName);
                        mListAdapter.notifyDataSetChanged();
                        mGridAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Reloads all items on a background thread.
     */
    private void refreshItems(final HashMap<String, Object> userInfo) {
        // The lock covers only the start of the thread; doRefresh itself runs outside it. If
        // CIUpdatedItemsCount is missing, doRefresh receives null and posts no update message.
        synchronized (this) {
            new Thread() {
                @Override
                public void run() {
                    doRefresh((Integer) userInfo.get("CIUpdatedItemsCount"));
                }
            }.start();
        }
    }

    /**
     * Swaps the visible view and carries the first visible position across, then sets the button
     * icon to the other mode.
     */
    private void gridView(boolean gridActive) {
        if (gridActive) {
            // Going to grid mode copies the list's first visible position into the grid directly.
            mFirstVisibleInList = mFilesList.getFirstVisiblePosition();
            // Reset here, so that a return to the list without scrolling the grid restores the
            // list's own saved position.
            mIsGridScrolled = false;
            mFilesGrid.setSelection(mFirstVisibleInList);
            mFilesList.setVisibility(View.GONE);
            mFilesGrid.setVisibility(View.VISIBLE);
            Drawable mListImage = mContext.getResources().getDrawable(R.drawable.listview_btn);
            mGridViewButton.setImageDrawable(mListImage);
        } else {
            if (mIsGridScrolled) {
                mFirstVisibleInList = mFilesGrid.getFirstVisiblePosition();
                // Example: the grid shows positions 8 to 31, so 31 - 8 = 23 is more than 19 and
                // the list is positioned at 12. With 8 to 20 the difference is 12 and the list is
                // positioned at 8.
                if (mFilesGrid.getLastVisiblePosition() - mFirstVisibleInList > 19) {
                    mFirstVisibleInList += 4;
                }
            }
            mFilesList.setSelection(mFirstVisibleInList);
            mFilesGrid.setVisibility(View.GONE);
            mFilesList.setVisibility(View.VISIBLE);
            Drawable mGridImage = mContext.getResources().getDrawable(R.drawable.gridview_btn);
            mGridViewButton.setImageDrawable(mGridImage);
        }
    }

    /**
     * The parent must be a ViewFlipper. The child count is read before addView and so equals the
     * new child's index. For example, with 2 children the detail view becomes child 2 and is
     * displayed.
     */
    public void itemClicked(int index) {
        if (!mRefreshing) {// can't switch to detailed view during request
            HashMap<String, Object> item = (HashMap<String, Object>) mItems.get(index);
            final String albumName = (String) item.get("CIName");
            Log.v(TAG, "We have click at " + albumName);
            int countOfViews = ((ViewFlipper) getParent()).getChildCount();
            AlbumDetailViewController albumDetailViewController = new AlbumDetailViewController(mContext, this, albumName);
            ((ViewFlipper) getParent()).addView(albumDetailViewController);
            ((ViewFlipper) getParent()).setDisplayedChild(countOfViews);
        }
    }

    /**
     * Runs only for the list or grid and never during a refresh. The touched position is saved for
     * the item handlers, a header shows the album name with middle ellipsis, and three items are
     * added with ids 1 to 3 that onContextItemSelected matches.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (!mRefreshing) {
            if (v.getId() == R.id.mFilesListView || v.getId() == R.id.mFilesGrid) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // Both views share mItems, so the list adapter resolves positions for grid menus
                // too.
                HashMap<String, Object> item = (HashMap<String, Object>) mListAdapter.getItem(info.position);
                mSelectedItemIndex = info.position;
                String name = (String) item.get("CIName");
                TextView text = new TextView(mContext);
                text.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                text.setTextSize(22);
                text.setTextColor(0xFFFFFFFF);
                text.setText(name);
                text.setSingleLine();
                text.setPadding(10, 15, 10, 15);
                LinearLayout header = new LinearLayout(mContext);
                header.setGravity(Gravity.CENTER_VERTICAL);
                header.addView(text);
                menu.setHeaderView(header);

                menu.add(0, 1, 1, R.string.menuDelete);
                menu.add(0, 2, 2, R.string.menuRename);
                menu.add(0, 3, 3, R.string.menuShare);
            }
        }
    }

    /**
     * Id 1 asks for confirmation before deleting, id 2 opens the rename dialog, and id 3 shares
     * straight through the same branch as the second entry of the share dialog.
     */
    public void onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == 1) {
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setTitle(mContext.getString(R.string.menuDelete));
            alert.setMessage(R.string.AlbumDeleteActionText);
            alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Uses the index saved when the menu opened, which is read when OK is tapped.
                    deleteItemAtIndex(mSelectedItemIndex);
                }
            });
            alert.setNegativeButton(R.string.Cancel, null);
            alert.show();
        } else if (menuItemIndex == 2) {
            showRenameAlbumDialog();
        } else if (menuItemIndex == 3) {
            selectSharingAtIndex(1);
        }
    }

    /**
     * On failure it shows the FILE_REMOVE_FAILURE dialog and leaves both lists unchanged. On success it
     * drops the item from mItemsByNames and mItems.
     */
    public boolean deleteItemAtIndex(final int index) {
        // removeAlbum runs on the calling thread, which is the UI thread when this is reached from
        // the delete dialog.
        boolean result = true;
        HashMap<String, Object> item = (HashMap<String, Object>) mListAdapter.getItem(index);
        final String name = (String) item.get("CIName");
        if (!RequestManager.defaultManager().removeAlbum(name)) {
            ((TeleiphoneMobileActivity) mContext).showDialog(TeleiphoneMobileActivity.FILE_REMOVE_FAILURE);
            result = false;
        } else {
            mItemsByNames.remove(name);
            // Removal by position follows the map removal by name; both refer to the same album
            // because the name was read from that position.
            mItems.remove(index);
            mListAdapter.notifyDataSetChanged();
            mGridAdapter.notifyDataSetChanged();
            // checkEmptyTitle is posted so the label updates after the adapters have been
            // notified.
            mEmptyLabelText.post(new Runnable() {
                public void run() {
                    checkEmptyTitle();
                }
            });
        }
        return result;
    }

    /**
     * The index picks the album for the title only. The chosen row, 0 to 2, is passed to
     * selectSharingAtIndex, which works on mSelectedItemIndex.
     */
    private void showShareDialog(int index) {
        HashMap<String, Object> item = (HashMap<String, Object>) mItems.get(index);
        String name = (String) item.get("CIName");
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        Resources res = this.getResources();
        String title = res.getString(R.string.Share) + " \"" + name + "\"";
        alert.setTitle(title);
        CharSequence[] items = new CharSequence[] { res.getString(R.string.SMSSharing), res.getString(R.string.emailSharing), res.getString(R.string.CopyLink) };
        alert.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                selectSharingAtIndex(item);
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * Works on the album at mSelectedItemIndex, whose CIIsPubliclyShared entry must be present.
     * The three branches differ only in the fourth and fifth ShareManager flags; any other index
     * does nothing.
     */
    private void selectSharingAtIndex(int index) {
        HashMap<String, Object> item = (HashMap<String, Object>) mItems.get(mSelectedItemIndex);
        String albumName = (String) item.get("CIName");
        boolean isAlreadyShared;
        // A value of 1 means the album is already publicly shared; any other value means it is
        // not.
        if (((Integer) item.get("CIIsPubliclyShared") == 1))
            isAlreadyShared = true;
        else
            isAlreadyShared = false;
        if (index == 0) {
            ShareManager shareManager = new ShareManager(mContext, albumName, null, true, false, true, isAlreadyShared);
            shareManager.startDialog();
        } else if (index == 1) {
            ShareManager shareManager = new ShareManager(mContext, albumName, null, false, true, true, isAlreadyShared);
            shareManager.startDialog();
        } else if (index == 2) {
            ShareManager shareManager = new ShareManager(mContext, albumName, null, false, false, true, isAlreadyShared);
            shareManager.startDialog();
        }
    }

    /**
     * Asks for a new album name of at most 50 characters. OK is enabled only while the field is
     * non-empty, and the name goes to createAlbumWithName.
     */
    public void showNewAlbumDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle(R.string.newAlbumTitle);
        alert.setMessage(R.string.newAlbumText);

        final EditText input = new EditText(mContext);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);

        final int maxLength = 50;
        final InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        input.setFilters(FilterArray);
        alert.setView(input);
        alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String value = input.getText().toString();
                input.clearFocus();
                createAlbumWithName(value);
            }
        });

        alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.setCancelable(true);

        final AlertDialog dialog = alert.create();
        input.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Blocks OK for an empty field; the keyboard path below is not gated and relies on
                // createAlbumWithName's empty-name check instead.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.length() > 0);
            }
        });

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter, Done and Next all submit the name and close the dialog; returning false
                // leaves the default handling of the action in place.
                if (((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    String value = input.getText().toString();
                    input.clearFocus();
                    createAlbumWithName(value);
                    dialog.cancel();
                }
                return false;
            }
        });
        dialog.show();
        // getButton returns the button only after show(), so OK can be disabled only here; it
        // starts disabled because the field starts empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Opens a rename dialog prefilled with the current name of the album at mSelectedItemIndex,
     * with the cursor at the end. OK starts enabled because the text is not empty.
     */
    public void showRenameAlbumDialog() {
        HashMap<String, Object> item = (HashMap<String, Object>) mItems.get(mSelectedItemIndex);
        String name = (String) item.get("CIName");
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle(R.string.renameAlbumTitle);
        alert.setMessage(R.string.renameAlbumMessage);

        final EditText input = new EditText(mContext);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setText(name);
        // Puts the cursor after the last character so typing appends to the old name.
        input.setSelection(name.length());
        final int maxLength = 50;
        final InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        input.setFilters(FilterArray);
        alert.setView(input);
        alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String value = input.getText().toString();
                input.clearFocus();
                renameAlbumWithName(value);
            }
        });

        alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.setCancelable(true);
        final AlertDialog dialog = alert.create();
        input.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.length() > 0);
            }
        });

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    String value = input.getText().toString();
                    // The keyboard path submits without checking for an empty field;
                    // renameAlbumWithName's empty-name check covers that.
                    renameAlbumWithName(value);
                    dialog.cancel();
                }
                return false;
            }
        });

        dialog.show();
    }

    /**
     * Checks run in order: empty name, then invalid characters or a dot, then normalization, then
     * a case-insensitive duplicate. Each error dialog's OK reopens the new album dialog so the
     * user can retry. A name that passes moves on to element selection.
     */
    private void createAlbumWithName(String name) {
        if (name.length() == 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setTitle(R.string.EmptyNameTitle);
            alert.setMessage(R.string.EmptyAlbumNameText);
            alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showNewAlbumDialog();
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();
        } else {
            if (!Utils.isValidNameString(name) || name.contains(".")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                final int[] version = DigiAccess.getDefaultDigiAccess().getSoapVersion();
                // The message is chosen by the first two entries that getSoapVersion returns; 2
                // and 7 select the invalidCharsInAlbums2_7 text.
                if (version[0] == 2 && version[1] == 7) {
                    alert.setMessage(R.string.invalidCharsInAlbums2_7);
                } else {
                    alert.setMessage(R.string.invalidCharsInAlbums);
                }
                alert.setCancelable(false);
                alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showNewAlbumDialog();
                    }
                });
                AlertDialog dialog = alert.create();
                dialog.show();
            } else {
                // Validation sees the raw text, and the stored name is normalized afterwards. For
                // example, "  My   trip " becomes "My trip".
                name = name.trim().replaceAll(" {2,}", " ");
                Iterator<String> iter = mItemsByNames.keySet().iterator();
                while (iter.hasNext()) {
                    String mapKey = iter.next();
                    // Comparison ignores case, so "trip" is rejected when "Trip" exists.
                    if (mapKey.equalsIgnoreCase(name)) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                        alert.setMessage(R.string.AlbumNameAlreadyExistText);
                        alert.setCancelable(false);
                        alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showNewAlbumDialog();
                            }
                        });
                        AlertDialog dialog = alert.create();
                        dialog.show();
                        return;
                    }
                }
                // Pushes the element picker onto the parent ViewFlipper, using the same
                // child-count indexing as itemClicked.
                int countOfViews = ((ViewFlipper) getParent()).getChildCount();
                SelectElementsController selectElementController = new SelectElementsController(mContext, this, name, "/", null, true);
                ((ViewFlipper) getParent()).addView(selectElementController);
                ((ViewFlipper) getParent()).setDisplayedChild(countOfViews);
            }
        }
    }

    /**
     * Trims and collapses spaces, then does nothing if the result equals the old name exactly.
     * Otherwise it validates and checks for a duplicate, then updates the map, both indexes and
     * the list adapter before sending the rename request.
     */
    public void renameAlbumWithName(String newName) {
        if (newName.length() == 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setTitle(R.string.EmptyNameTitle);
            alert.setMessage(R.string.EmptyAlbumNameText);
            alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showRenameAlbumDialog();
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();
        } else {
            HashMap<String, Object> item = (HashMap<String, Object>) mItems.get(mSelectedItemIndex);
            String oldName = (String) item.get("CIName");
            newName = newName.trim().replaceAll(" {2,}", " ");
            // The comparison is case-sensitive. For example, renaming "Trip" to "trip" gets past
            // it and then matches "Trip" in the duplicate loop below, so the already-exists dialog
            // is shown.
            if (!newName.equals(oldName)) {
                if (!Utils.isValidNameString(newName) || newName.contains(".")) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

                    int[] version = DigiAccess.getDefaultDigiAccess().getSoapVersion();
                    if (version[0] == 2 && version[1] == 7) {
                        alert.setMessage(R.string.invalidCharsInAlbums2_7);
                    } else {
                        alert.setMessage(R.string.invalidCharsInAlbums);
                    }
                    alert.setCancelable(false);
                    alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showRenameAlbumDialog();
                        }
                    });
                    AlertDialog dialog = alert.create();
                    dialog.show();
                } else {
                    Iterator<String> iter = mItemsByNames.keySet().iterator();
                    while (iter.hasNext()) {
                        String mapKey = iter.next();
                        if (mapKey.equalsIgnoreCase(newName)) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                            alert.setMessage(R.string.AlbumNameAlreadyExistText);
                            alert.setCancelable(false);
                            alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    showRenameAlbumDialog();
                                }
                            });
                            AlertDialog dialog = alert.create();
                            dialog.show();
                            return;
                        }
                    }
                    // The map object is shared by mItems and mItemsByNames, so changing CIName
                    // here renames it in both; only its key in mItemsByNames has to move.
                    item.put("CIName", newName);
                    mItemsByNames.remove(oldName);
                    mItemsByNames.put(newName, item);
                    // Removing and re-adding at the same index keeps the old position; the list is
                    // not re-sorted after a rename.
                    mItems.remove(mSelectedItemIndex);
                    mItems.add(mSelectedItemIndex, item);
                    mListAdapter.notifyDataSetChanged();
                    // The local state is updated before the rename request is sent.
                    RequestManager.defaultManager().renameAlbum(oldName, newName);
                }
            }
        }
    }

    /**
     * If createAlbum is true and the server creates the album, a new map with both sharing flags
     * at 0 is added to the end of mItems and to mItemsByNames. The album is then opened through a
     * posted itemClicked. Otherwise the elements are added to the existing album named albumName.
     */
    public void onCreateAlbumDialogEnd(boolean createAlbum, String albumName, ArrayList<Object> elements) {
        if (createAlbum) {
            if (RequestManager.defaultManager().createAlbum(albumName, elements)) {
                HashMap<String, Object> newAlbum = new HashMap<String, Object>();
                newAlbum.put("CIName", albumName);
                newAlbum.put("CINumberOfElements", elements.size());
                // The singular text is used only when exactly one element was chosen.
                newAlbum.put("CIElementName", Integer.valueOf(elements.size()) == 1 ? mContext.getString(R.string.albumesElement) : mContext.getString(R.string.albumesElements));
                newAlbum.put("CIPreview", R.drawable.album_preview);
                newAlbum.put("CIIsShared", 0);
                newAlbum.put("CIIsPubliclyShared", 0);
                mItems.add(newAlbum);
                // The new map is the last element, so its position is read before posting and used
                // to open it.
                final int index = mItems.indexOf(newAlbum);
                mItemsByNames.put(albumName, newAlbum);
                mFilesList.post(new Runnable() {
                    public void run() {
                        itemClicked(index);
                        mListAdapter.notifyDataSetChanged();
                    }
                });
            }
        } else {
            if (RequestManager.defaultManager().addFilesListToAlbum(elements, albumName)) {
            }
        }
    }

    /**
     * Sets the element count of the first album whose name matches, ignoring case, to elements.size().
     */
    public void onDeleteElementDialogEnd(String name, ArrayList<Object> elements) {
        // Only the list adapter is notified; the grid reflects the change when it next redraws
        // from the shared list.
        for (Object f : mItems) {
            String key = ((HashMap<String, Object>) f).get("CIName").toString();
            if (key.equalsIgnoreCase(name)) {
                ((HashMap<String, Object>) f).put("CINumberOfElements", elements.size());
                mListAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Must run on the UI thread; callers post it. After its first call the label no longer shows
     * Loading and is visible only when there are no albums.
     */
    private void checkEmptyTitle() {
        Log.i(TAG, "+" + mItems.size());
        mEmptyLabelText.setText(R.string.emptyAlbumList);
        if (mItems.size() == 0)
            mEmptyLabelText.setVisibility(View.VISIBLE);
        else
            mEmptyLabelText.setVisibility(View.GONE);
    }

    /**
     * Registers for exactly the three names that update handles; removeSelf unregisters the same
     * three and is not called from within this class.
     */
    public void setObserver() {
        NotificationCenter.addObserver(this, "CIAlbumsContentsUpdateFinishedNotification");
        NotificationCenter.addObserver(this, "setSharingFileCollection");
        NotificationCenter.addObserver(this, "SetFilesGridView");
    }

    public void removeSelf() {
        Log.d(TAG, "removeSelf");
        NotificationCenter.removeObserver(this, "CIAlbumsContentsUpdateFinishedNotification");
        NotificationCenter.removeObserver(this, "setSharingFileCollection");
        NotificationCenter.removeObserver(this, "SetFilesGridView");
    }

    /**
     * Only logs before normal finalization.
     */
    @Override
    protected void finalize() throws Throwable {
        Log.d(TAG, "AlbumesViewController is going to be deallocated");
        super.finalize();
    }
}
