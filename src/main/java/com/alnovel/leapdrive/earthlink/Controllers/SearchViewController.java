/*
 * Runs a search screen for either files or albums, chosen by the type of the controller that
 * opened it, and shows the results in a list and a grid that share one backing list. Submitting
 * text starts a paged server request on a background thread. Pages come back as NotificationCenter
 * messages into update, which hands them to newItemsFound to drop repeats, add icons and size
 * text, and publish the filtered list on the UI queue. Further pages are requested by searchAgain,
 * either when a page ends with fewer than 10 visible file results or when a scroll reaches the
 * last row. The All and filter buttons only re-filter results already held. Tapping a result opens
 * a player, viewer, folder or album controller as a new child of the parent ViewFlipper.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnovel.leapdrive.earthlink.Common.CommonIdentifiers;
import com.alnovel.leapdrive.earthlink.Common.DigiAccess;
import com.alnovel.leapdrive.earthlink.Common.NotificationCenter;
import com.alnovel.leapdrive.earthlink.Common.RequestManager;
import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;
import com.alnovel.leapdrive.earthlink.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Observer receives the five message names registered in the constructor. OnScrollListener is
 * attached to both the list and the grid, so scrolling either one can request the next page.
 */
public class SearchViewController extends LinearLayout implements Observer, AbsListView.OnScrollListener {

	public static final String TAG = "Search Controller";
	
	private Context mContext;
	
	private TextView mHeaderLabel;
	
	/**
	 * The controller that opened this search. Its class decides file or album mode. In album mode
	 * itemWasSelected may replace it with the album parent of an AlbumDetailViewController.
	 */
	LinearLayout mParentController;
	/**
	 * Boxed flag toggled by gridView and by the SetFilesGridView message. It decides which of
	 * mFilesGrid and mFilesList is visible.
	 */
	Boolean mGridViewIsActive;
	/**
	 * Maps each accepted item's key (its path, or its name for albums) to the item within the
	 * current search. A second item with the same key is skipped. It is cleared by startSearch and
	 * cancelSearch.
	 */
	HashMap<String, Object> mSearchContent;
	/**
	 * Every accepted result in arrival order. It is the source both filterSearchContent and
	 * newItemsFound build the filtered list from.
	 */
	ArrayList<Object> mSearchContentArray;
	/**
	 * The one list instance behind both adapters. It holds only items that pass mSearchFilter. It
	 * is replaced wholesale rather than appended to, and sorted by name only when no search is
	 * running.
	 */
	ArrayList<Object> mSearchFilteredContent;
	boolean mIsFileSearch;
	/**
	 * The filter copied in when a request starts (startSearch, searchAgain). update uses it to
	 * decide which page counters move, and newItemsFound uses it to pick each item's key.
	 */
	CommonIdentifiers.CISearchType mSearchType;
	/**
	 * The filter the user selected with the three buttons. It starts as the All value for the
	 * mode.
	 */
	CommonIdentifiers.CISearchType mSearchFilter;
	/**
	 * Server offsets for the next file page and folder page. Both reset to 0 in startSearch, and
	 * update moves each one on by 500 per page received.
	 */
	int mLastSearchIndexForFiles;
	int mLastSearchIndexForFolders;
	boolean mIsSearching;
	/**
	 * Every raw item object received in this search. Items already in it are removed from a new
	 * page before processing, which relies on HashMap content equality.
	 */
	HashSet<Object> mSearchResultSet;
	/**
	 * Set by update when the server totals show no page remains for files or for folders.
	 * searchAgain reads them to stop without a request.
	 */
	boolean mFilesSearchEnded;
	boolean mFoldersSearchEnded;
	/**
	 * Either "/" or the backup root. It is passed with every request, and at "/" it excludes
	 * backup paths from results.
	 */
	private String mStartDirectory = "/";
	/**
	 * Set by startSearch so the first page that arrives clears mSearchContentArray. Old results
	 * stay on screen until new ones replace them.
	 */
	private boolean mIsRefreshing = false;

	String mSearchPattern;

	/**
	 * All mode fields must be set before setupView runs, because it reads mIsFileSearch,
	 * mStartDirectory and mSearchType to choose labels and hints, and builds the adapters over
	 * mSearchFilteredContent.
	 */
	public SearchViewController(Context context, LinearLayout parent, boolean activeGridView) {
		super(context);
		this.mContext = context;
		this.mParentController = parent;
		this.mGridViewIsActive = activeGridView;
		mSearchContent = new HashMap<String, Object>();
		mSearchContentArray = new ArrayList<Object>();
		mSearchFilteredContent = new ArrayList<Object>();
		mIsFileSearch = mParentController instanceof FilesViewController;
		// A files parent whose path lies under the backup root makes this a backup search. That
		// changes the header, the hint and the start directory sent to the server.
		if (mIsFileSearch
				&& ((FilesViewController) mParentController).mFullPath
						.startsWith("/*My Backup")) {
			mStartDirectory = "/*My Backup";
		}
		if (mIsFileSearch) {
			mSearchType = CommonIdentifiers.CISearchType.CISearchTypeDirectriesAll;
		} else {
			mSearchType = CommonIdentifiers.CISearchType.CISearchTypeAlbumsAll;
		}
		mSearchFilter = mSearchType;
		mLastSearchIndexForFiles = 0;
		mLastSearchIndexForFolders = 0;
		mIsSearching = false;
		mSearchResultSet = new HashSet<Object>();
		// Each of these five names is removed again in removeSelf.
		NotificationCenter.addObserver(this, "CISearchFinishedNotification");
		NotificationCenter.addObserver(this, "CIFileRemovedFromContextMenu");
		NotificationCenter.addObserver(this, "ItemRenamedInContextMenu");
		NotificationCenter.addObserver(this, "DAFoundItemsNotification");
		NotificationCenter.addObserver(this, "SetFilesGridView");
		mFilesSearchEnded = false;
		mFoldersSearchEnded = false;
		setupView();
	}

	/**
	 * Only stores the pattern; no search starts here. Submitting text or pressing start overwrites
	 * it with the text field's contents.
	 */
	public SearchViewController(Context context, LinearLayout parent, boolean activeGridView, String pattern) {
		this(context, parent, activeGridView);
		this.mSearchPattern = pattern;
	}

	/**
	 * The layout is inflated with attach set to true, so its views become children of this layout.
	 * That is why the findViewById calls below work.
	 */
	public void setupView() {
		((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_view, this, true);

		mProgressIndicator = (ImageView) findViewById(R.id.SearchAnim);
		// The indicator stays hidden until startAnimation shows it and starts the frames.
		mProgressIndicator.setBackgroundResource(R.anim.indicator);
		mFrameAnimation = (AnimationDrawable) mProgressIndicator.getBackground();
		mProgressIndicator.setVisibility(View.GONE);

		this.mHeaderLabel = (TextView)this.findViewById(R.id.mHeaderLabel);
		this.mSearchTextView = (EditText)this.findViewById(R.id.searchBarEditText);
		
		if( this.mIsFileSearch ) {
			if (mStartDirectory.equals("/*My Backup")) {
				this.mHeaderLabel.setText(mContext.getResources().getText(R.string.menuBackups));
				mSearchTextView.setHint(R.string.search_in_backups);
			} else {
				this.mHeaderLabel.setText(mContext.getResources().getText(R.string.menuFiles));
				mSearchTextView.setHint(R.string.search_in_files);
			}
		} else {
			this.mHeaderLabel.setText(mContext.getResources().getText(R.string.menuAlbums));
			mSearchTextView.setHint(R.string.search_in_albumes);
		}
		
		// Keeps the start button disabled while the field is empty, so the button never starts a
		// search with an empty pattern.
		this.mSearchTextView.addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if( mSearchTextView.getText().toString().equals("") ) {
					mStartButton.setEnabled(false);
				} else {
					mStartButton.setEnabled(true);
				}
			}
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		});
		
		mSearchTextView.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// The event is null for plain editor actions, so only a key event with the Enter
				// code acts. Only its ACTION_DOWN with non-empty text starts a search and returns
				// true to consume it. Everything else returns false and falls through to default
				// handling.
				if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
	            {
	                if (event.getAction() == KeyEvent.ACTION_DOWN) {
	                	if( !mSearchTextView.getText().toString().equals("") ) {
	                		
	                		mSearchPattern = mSearchTextView.getText().toString();				
	                		
							// The keyboard is hidden and focus cleared before the search, so the
							// results area is not covered.
							InputMethodManager imm = (InputMethodManager)mContext.getSystemService(
							      Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(mSearchTextView.getWindowToken(), 0);
							mSearchTextView.clearFocus();
							startSearch();
	                		return true;
	                	}
	                }
	            }
				
				return false;
			}
		});
		
		// Assigned after the text watcher that refers to it. The watcher only runs on later text
		// changes, by which time this field is set.
		this.mStartButton = (ImageButton)this.findViewById(R.id.searchBarStartButton);
		mStartButton.setEnabled(false);
		this.mStartButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSearchPattern = mSearchTextView.getText().toString();				
				
				InputMethodManager imm = (InputMethodManager)mContext.getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSearchTextView.getWindowToken(), 0);
				mSearchTextView.clearFocus();
				startSearch();
			}
		});
		
		// The refresh button is hidden while a search runs. updateGui and cancelSearch show it
		// again once searching stops.
		this.mRefreshButton = (ImageButton)this.findViewById(R.id.refreshButton);
		this.mRefreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "mRefreshButton pressed");
				mRefreshButton.setVisibility(View.GONE);
				refresh();
			}
		});
		
		this.mGridViewButton = (ImageButton)this.findViewById(R.id.gridButton);
		this.mGridViewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "mGridViewButton pressed");
				gridView();
			}
		});

		this.mFilesGrid = (GridView)this.findViewById(R.id.mSearchGrid);

		this.mFilesList = (ListView)this.findViewById(R.id.mSearchListView);

		// Both adapters get the same list instance, so one change to mSearchFilteredContent
		// appears in both once each is notified.
		this.mListAdapter = new CustomAdapter(mContext,
				R.layout.file_item, mSearchFilteredContent, this);
		this.mFilesList.setAdapter(mListAdapter);

		this.mGridAdapter = new CustomAdapter(mContext,
				R.layout.grid_file_item, mSearchFilteredContent, this);
		this.mFilesGrid.setAdapter(mGridAdapter);

		// Automatic notification is off. Each change to the shared list in this class is followed
		// by explicit notifyDataSetChanged calls on both adapters.
		mListAdapter.setNotifyOnChange(false);
		mGridAdapter.setNotifyOnChange(false);

		
		this.mAllButton = (Button)this.findViewById(R.id.allButton);
		this.mAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "mAllButton pressed");
				allButtonPress();
			}
		});
		// The disabled button marks the active filter, and All is active at start.
		mAllButton.setEnabled(false);
		this.mFilter1Button = (Button)this.findViewById(R.id.filt1Button);
		this.mFilter1Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "mFilter1Button pressed");
				filt1ButtonPress();
			}
		});
		this.mFilter2Button = (Button)this.findViewById(R.id.filt2Button);
		this.mFilter2Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "mFilter2Button pressed");
				filt2ButtonPress();
			}
		});

		// After opening the item, any server search still running under the current pattern and
		// type is cancelled and the searching flag is cleared.
		mFilesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Log.i(TAG, "" + position);

				itemWasSelected(position);
				RequestManager.defaultManager().cancelSearchWithPattern(mSearchPattern, mSearchType);
				mIsSearching = false;
			}
		});

		mFilesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Log.i(TAG, "" + position);
				itemWasSelected(position);
				RequestManager.defaultManager().cancelSearchWithPattern(mSearchPattern, mSearchType);
				mIsSearching = false;
			}
		});

		// In file mode the filters are folders and files; in album mode they are albums and
		// elements.
		if( mSearchType.equals(CommonIdentifiers.CISearchType.CISearchTypeDirectriesAll) ) {
			mAllButton.setText(R.string.searchAll);
			mFilter1Button.setText(R.string.searchFolders);
			mFilter2Button.setText(R.string.searchFiles);
		} else {
			mAllButton.setText(R.string.searchAll);
			mFilter1Button.setText(R.string.searchAlbumes);
			mFilter2Button.setText(R.string.searchElements);
		}
		
		Log.v(TAG, "Grid view  = " + mGridViewIsActive);
		if (!mGridViewIsActive) {
			mFilesGrid.setVisibility(View.GONE);
			Drawable mGridImage = mContext.getResources().getDrawable(
					R.drawable.gridview_btn);
			mGridViewButton.setImageDrawable(mGridImage);

		} else {
			mFilesList.setVisibility(View.GONE);

			Drawable mListImage = mContext.getResources().getDrawable(
					R.drawable.listview_btn);
			mGridViewButton.setImageDrawable(mListImage);

		}

		// One listener serves both views. onScrollStateChanged uses it to track grid scrolling and
		// to request more pages.
		mFilesList.setOnScrollListener(this);
		mFilesGrid.setOnScrollListener(this);

		
		mRefreshButton.setVisibility(View.GONE);

		mSearchHintText = (TextView)this.findViewById(R.id.searchHintText);
		mNoResultsText = (TextView)this.findViewById(R.id.noResultsLabel);
		
	}

	/**
	 * Requires the parent to be a ViewFlipper. The tapped position indexes mSearchFilteredContent.
	 * The new controller is added as the flipper's last child and then displayed.
	 */
	public void itemWasSelected(int position) {
		
		if( mIsSearching ) {
			cancelSearch();
		}
		
		HashMap<String, Object> item = (HashMap<String, Object>) mSearchFilteredContent
				.get(position);
		// An item flagged as uploading is ignored, and no view is added.
		if (item.get("CIIsUploading") != null && (Boolean) item.get("CIIsUploading")) {
			// File is being uploaded to server. Block switching.
			return;
		}
		
		// The child count before anything is added, which is the index the new view will take.
		int countOfViews = ((ViewFlipper) getParent()).getChildCount();
			
		// The three directory filters mean file mode, so regular files open by media type and
		// everything else is treated as a folder.
		if (mSearchFilter.equals(CommonIdentifiers.CISearchType.CISearchTypeDirectriesAll)
				|| mSearchFilter.equals(CommonIdentifiers.CISearchType.CISearchTypeDirectories)
				|| mSearchFilter.equals(CommonIdentifiers.CISearchType.CISearchTypeDirectoriesFiles)) {
			// file search
			if( item.get("CIFileType").equals(CommonIdentifiers.CIFileTypes.NSFileTypeRegular) ) {
				// File
				ArrayList<Object> playList = playlistWithFirstItem(mSearchFilteredContent.indexOf(item));
				String mimeType = (String)item.get("CIMimeType");
				// Without a server MIME type, the type is looked up from the file name's
				// extension.
				if( mimeType == null ) {
					String itemName = (String)item.get("CIName");
					mimeType = Utils.mimeTypeForExtension(Utils.pathExtension(itemName));
				}
				
				if( Utils.isMimeTypeAudio( mimeType ) ) {
					PlayAudioController audioViewController = new PlayAudioController(mContext, playList, playList.indexOf(item));
					((ViewFlipper)getParent()).addView(audioViewController);
				} else if( Utils.isMimeTypeVideo( mimeType ) ) {
					PlayVideoController videoViewController = new PlayVideoController(mContext, playList, playList.indexOf(item));
					((ViewFlipper)getParent()).addView(videoViewController);
				} else if( Utils.isMimeTypeImage( mimeType )  ) {
					PictureViewController imageViewController = new PictureViewController(mContext, playList, playList.indexOf(item), this);
					((ViewFlipper)getParent()).addView(imageViewController);
				} else {
					((TeleiphoneMobileActivity)mContext).setDocumentsViewController( item );
					return;
				}
			} else {
				// Folder
				String newPath = (String)item.get("CIPath");
				// An empty details map means the folder no longer exists: the item is removed from
				// the results and the cache, an error is shown, and no controller is added. A null
				// result gets the no-connection alert, but the folder is still opened.
				Map<String, Object> details = DigiAccess.getDefaultDigiAccess().getFolderDetails(newPath);
				if( details != null && details.isEmpty() ){
					deleteItem(item);
					// The dialog is built and shown from this view's message queue.
					post(new Runnable() {
		    			@Override
		    			public void run() {
		    				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		    				alert.setTitle("Error");
		    				alert.setMessage(R.string.folderNotFound);
		    				alert.setPositiveButton(R.string.Ok,
		    						new DialogInterface.OnClickListener() {
		    							public void onClick(DialogInterface dialog, int which) {}
		    						});
		    				AlertDialog dialog = alert.create();
		    				dialog.show();
		    			}
		    		});
				} else {
					if (details == null) {
		    			post(new Runnable() {
		    				@Override
		    				public void run() {
		    					AlertDialog.Builder alert = new AlertDialog.Builder(
		    							mContext);
		    					alert.setTitle(R.string.NoConnectionTitle);
		    					alert.setMessage(R.string.ErrorLoginNoInternetText);
		    					alert.setPositiveButton(R.string.Ok,
		    							new DialogInterface.OnClickListener() {
		    								public void onClick(DialogInterface dialog,
		    										int which) {
		    								}
		    							});
		    					AlertDialog dialog = alert.create();
		    					dialog.show();
		    				}
		    			});
		    		}
					// The activity's shared current path is set before the folder controller is
					// built.
					TeleiphoneMobileActivity.mCurrentFolderPath = newPath;
					FilesViewController newFilesController = new FilesViewController(
							mContext, newPath, mGridViewIsActive,false);
					((ViewFlipper) getParent()).addView(newFilesController);
				}
			}
		} else {
			if (item.get("CIFileType")
					.equals(CommonIdentifiers.CIFileTypes.NSFileTypeAlbum)) {
				// A detail controller needs an AlbumsViewController. When the search was opened
				// from an album detail, its album parent is used instead, and the replacement is
				// kept for later taps.
				if (mParentController.getClass().equals(
						AlbumDetailViewController.class)) {
					mParentController = ((AlbumDetailViewController) mParentController)
							.getAlbumParent();
				}
				AlbumDetailViewController albumDetailController  = new AlbumDetailViewController(
						mContext, (AlbumsViewController) mParentController,
						(String) item.get("CIName"));
				albumDetailController.setIsSearchContent(true);
				((ViewFlipper) getParent())
						.addView(albumDetailController);
			} else {
				// In album mode only audio, video and image items add a view. Other types add
				// nothing, and the flipper simply shows its last child.
				String mimeType = (String) item.get("CIMimeType");
				if (mimeType == null) {
					mimeType = Utils.mimeTypeForExtension(Utils
							.pathExtension((String) item.get("CIName")));
				}
				ArrayList<Object> playList = playlistWithFirstItem(mSearchFilteredContent
						.indexOf(item));
				if (Utils.isMimeTypeAudio(mimeType)) {
					PlayAudioController audioViewController = new PlayAudioController(
							mContext, playList, playList.indexOf(item));
					((ViewFlipper) getParent()).addView(audioViewController);
				} else if (Utils.isMimeTypeVideo(mimeType)) {
					PlayVideoController videoViewController = new PlayVideoController(
							mContext, playList, playList.indexOf(item));
					((ViewFlipper) getParent()).addView(videoViewController);
				} else if (Utils.isMimeTypeImage(mimeType)) {
					// Images open a slideshow over the whole filtered list at the item's index,
					// not over the same-extension playlist used for audio and video.
					int index = mSearchFilteredContent.indexOf(item);
					SlideShowViewController slideshow = new SlideShowViewController(mContext, index, this, mSearchFilteredContent);
					((ViewFlipper) getParent()).addView(slideshow);
					((ViewFlipper) getParent()).setDisplayedChild(countOfViews);
					
				}
			}
		}
		
		Log.d(TAG, "ViewFlipper setting last view :" + ((ViewFlipper) getParent()).getChildAt(((ViewFlipper) getParent()).getChildCount()-1));
		((ViewFlipper) getParent()).setDisplayedChild(((ViewFlipper) getParent()).getChildCount()-1);
	}

	/**
	 * Collects, in filtered order, every regular file whose extension matches the given item's
	 * extension ignoring case. The item itself is included when it is a regular file. For example,
	 * filtered [a.mp3, dir, b.MP3, c.jpg] with b.MP3 tapped gives [a.mp3, b.MP3], and callers find
	 * b at index 1 with indexOf.
	 */
	private ArrayList<Object> playlistWithFirstItem(int indexOf) {
		ArrayList<Object> playlist = new ArrayList<Object>();
		HashMap<String, Object> item = (HashMap<String, Object>) mSearchFilteredContent
				.get(indexOf);
		for (int i = 0; i < mSearchFilteredContent.size(); i++) {
			HashMap<String, Object> currentItem = (HashMap<String, Object>) mSearchFilteredContent
					.get(i);
			if ((currentItem.get("CIFileType").equals(CommonIdentifiers.CIFileTypes.NSFileTypeRegular))
					&& Utils.pathExtension((String) currentItem.get("CIName"))
							.equalsIgnoreCase(
									Utils.pathExtension((String) item
											.get("CIName")))) {
				playlist.add(mSearchFilteredContent.get(i));
			}
		}
		return playlist;
	}

	private ImageButton mStartButton;
	private ImageButton mRefreshButton;
	private ImageButton mGridViewButton;
	private Button mAllButton;
	private Button mFilter1Button;
	private Button mFilter2Button;
	private EditText mSearchTextView;
	private ListView mFilesList;
	private GridView mFilesGrid;
	/**
	 * The position carried across when switching between the list and the grid.
	 */
	private int mFirstVisibleInList;
	/**
	 * Set by any scroll-state change on either view and cleared when switching to the grid. It
	 * decides whether switching back to the list reads its position from the grid.
	 */
	private boolean mIsGridScrolled;

	private CustomAdapter mListAdapter;
	private CustomAdapter mGridAdapter;
	private AnimationDrawable mFrameAnimation;
	private ImageView mProgressIndicator;
	private TextView mSearchHintText;
	private TextView mNoResultsText;


	/**
	 * Cancels any running search, then starts again with the current pattern and filter.
	 */
	private void refresh() {
	
		if( mIsSearching ) {
			cancelSearch();
		}
		
		mRefreshButton.setVisibility(View.GONE);
	
		startSearch();
	}
	
	/**
	 * Keeps roughly the same rows in view across the switch. Going to the grid uses the list's
	 * first visible row. Going to the list after the grid has scrolled uses the grid's first
	 * visible cell, plus 4 when more than 19 cells span the screen. For example, a grid showing 40
	 * to 60 gives 60 - 40 = 20 > 19, so the list selects 44.
	 */
	private void setGridViewIsActive(boolean gridView) {
		if (gridView) {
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
	}

	/**
	 * The new mode goes out as 1 or 0 under SetFilesGridView. Observers of that name, this
	 * controller included, read it back in update.
	 */
	private void gridView() {
		mGridViewIsActive = !mGridViewIsActive;
		this.setGridViewIsActive(mGridViewIsActive);
		HashMap<String, Object> userInfo = new HashMap<String, Object>();
		userInfo.put("GridView", mGridViewIsActive ? 1 : 0);
		NotificationCenter.postNotification("SetFilesGridView", userInfo);
	}
	
	/**
	 * Resets paging, the duplicate checks and the end flags, and copies the filter into
	 * mSearchType. mSearchContentArray is kept until the first page arrives, through
	 * mIsRefreshing.
	 */
	private void startSearch() {
		Log.v(TAG, "Let's start search with pattern " + mSearchTextView.getText().toString());
		
		// The animation runs on the header label's queue.
		mHeaderLabel.post(new Runnable() {
			@Override
			public void run() {
				startAnimation();
			}
		});
		mLastSearchIndexForFiles = 0;
		mLastSearchIndexForFolders = 0;
		mFilesSearchEnded = false;
		mFoldersSearchEnded = false;
		mSearchContent.clear();
		mSearchResultSet.clear();
		mSearchType = mSearchFilter;
		mIsSearching = true;
		mIsRefreshing = true;
		mSearchHintText.setVisibility(View.GONE);
		mNoResultsText.setVisibility(View.GONE);
		
		this.mFilesList.setVisibility(mGridViewIsActive?View.GONE:View.VISIBLE);
		this.mFilesGrid.setVisibility(mGridViewIsActive? View.VISIBLE:View.GONE);
	
		
		// The request runs off the UI thread with offsets 0, a page size of 500 and the start
		// directory. Album searches always send the All value, and the chosen album filter is
		// applied locally. Any Throwable ends the search state through searchFinished, so the
		// indicator stops and refresh shows.
		new Thread() {
			public void run() {
				try {
					RequestManager
							.defaultManager()
							.searchWithPattern(
									mSearchPattern,
									mIsFileSearch ? mSearchFilter
											: CommonIdentifiers.CISearchType.CISearchTypeAlbumsAll,
									mLastSearchIndexForFiles,
									mLastSearchIndexForFolders, 500, true,
									mStartDirectory);
				} catch (Throwable e) {
					e.printStackTrace();
					searchFinished();
				}
			}
		}.start();
	}

	/**
	 * Like the two filter buttons below, this only re-filters results already received and sends
	 * no request. The next searchAgain sends the new filter.
	 */
	private void allButtonPress() {

		mAllButton.setEnabled(false);
		mFilter1Button.setEnabled(true);
		mFilter2Button.setEnabled(true);
		if( mIsFileSearch ) {
			mSearchFilter = CommonIdentifiers.CISearchType.CISearchTypeDirectriesAll;
		} else {
			mSearchFilter = CommonIdentifiers.CISearchType.CISearchTypeAlbumsAll;
		}
		filterSearchContent();
	}

	private void filt1ButtonPress() {
		
		mAllButton.setEnabled(true);
		mFilter1Button.setEnabled(false);
		mFilter2Button.setEnabled(true);
		if( mIsFileSearch ) {
			mSearchFilter = CommonIdentifiers.CISearchType.CISearchTypeDirectories;
		} else {
			mSearchFilter = CommonIdentifiers.CISearchType.CISearchTypeAlbums;
		}
		filterSearchContent();
	}

	private void filt2ButtonPress() {
		
		mAllButton.setEnabled(true);
		mFilter1Button.setEnabled(true);
		mFilter2Button.setEnabled(false);
		if( mIsFileSearch ) {
			mSearchFilter = CommonIdentifiers.CISearchType.CISearchTypeDirectoriesFiles;
		} else {
			mSearchFilter = CommonIdentifiers.CISearchType.CISearchTypeAlbumsFiles;
		}
		filterSearchContent();
	}

	/**
	 * Rebuilds the shared list from mSearchContentArray for the current filter. The active view is
	 * hidden while that happens, then scrolled back to the top and shown from a posted runnable.
	 */
	private void filterSearchContent() {
		
		if (mGridViewIsActive) {
			this.mFilesGrid.setVisibility(View.INVISIBLE);
		} else {
			this.mFilesList.setVisibility(View.INVISIBLE);
		}
		
		mSearchFilteredContent.clear();
		if (mSearchFilter == CommonIdentifiers.CISearchType.CISearchTypeDirectriesAll
				|| mSearchFilter == CommonIdentifiers.CISearchType.CISearchTypeAlbumsAll) {
			mSearchFilteredContent.addAll(mSearchContentArray);
		} else {
			for (int i = 0; i < mSearchContentArray.size(); i++) {
				HashMap<String, Object> item = (HashMap<String, Object>) mSearchContentArray
						.get(i);
				if (shouldAddToFilteredContent(item.get("CIFileType"))) {
					mSearchFilteredContent.add(item);
				}
			}
		}
		
		// Orders by CIName ignoring case, so "apple" sorts before "Banana".
		Comparator<Object> c = new Comparator<Object>() {
			public int compare(Object object1, Object object2) 
			{
			   String name1 = (String) ((HashMap<String, Object>) object1).get("CIName");
			   String name2 = (String) ((HashMap<String, Object>) object2).get("CIName");
				return name1.compareToIgnoreCase(name2);
			}
		};

		// During a search the list stays in arrival order, since more pages may come. "No results"
		// is shown only if the hint is already gone, which happens once a search has started.
		if( mIsSearching == false ){
			if( mSearchFilteredContent.size() == 0 && this.mSearchHintText.getVisibility() == View.GONE ) {
				// no results for current filter
				Log.d(TAG, "empty collection");
				this.mNoResultsText.setVisibility(View.VISIBLE);
			} else {
				this.mNoResultsText.setVisibility(View.GONE);
				Collections.sort(mSearchFilteredContent, c);
				Log.i(TAG, "Finish sorting");
			}
		}
		mListAdapter.notifyDataSetChanged();
		mGridAdapter.notifyDataSetChanged();

		this.mFilesGrid.post(new Runnable() {
			public void run() {
				
				mFirstVisibleInList = 0;
				mFilesList.setSelection(0);
				mFilesGrid.setSelection(0);
				if (mGridViewIsActive) {
					mFilesGrid.setVisibility(View.VISIBLE);
				} else {
					mFilesList.setVisibility(View.VISIBLE);
				}
				
			}
		});
	}

	/**
	 * A regular file passes if the filter's value shares a bit with either Files value. Any other
	 * type passes if it shares a bit with the Directories or Albums value. Callers handle the two
	 * All filters before reaching here.
	 */
	private boolean shouldAddToFilteredContent(Object fileType){
		boolean fileTypeFileFlag = fileType.equals(CommonIdentifiers.CIFileTypes.NSFileTypeRegular);
		Boolean filterFileFlag = (mSearchFilter.value() & CommonIdentifiers.CISearchType.CISearchTypeDirectoriesFiles.value())!= 0 || (mSearchFilter.value() & CommonIdentifiers.CISearchType.CISearchTypeAlbumsFiles.value())!=0;
		Boolean filterFolderFlag = (mSearchFilter.value() & CommonIdentifiers.CISearchType.CISearchTypeDirectories.value())!= 0 || (mSearchFilter.value() & CommonIdentifiers.CISearchType.CISearchTypeAlbums.value())!=0;
		return (fileTypeFileFlag && filterFileFlag) || 
				(!fileTypeFileFlag && filterFolderFlag);
	}
	
	/**
	 * Dispatches on the "name" entry of the message map. Each branch reads its own keys from the
	 * same map.
	 */
	public void update(Observable observable, Object data) {
		HashMap<String, Object> userinfo = (HashMap<String, Object>) data;
		String name = (String) ((HashMap<String, Object>) data).get("name");
		Log.i(TAG, "Received a notification: " + name);
		if (name.equals("DAFoundItemsNotification")) {
			if( userinfo.containsKey("DATotalMatchesFiles")) {
				Long totalMatchesFiles = (Long)userinfo.get("DATotalMatchesFiles");
				Long totalMatchesFolders = (Long)userinfo.get("DATotalMatchesFolders");
				// A kind has ended when its total is below the current offset plus 500, checked
				// before the offset moves. For example, a total of 1200 files gives 1200 < 500
				// false, then 1200 < 1000 false, then 1200 < 1500 true on the third page.
				if( (mSearchType == CommonIdentifiers.CISearchType.CISearchTypeDirectriesAll || mSearchType == CommonIdentifiers.CISearchType.CISearchTypeDirectoriesFiles)
						&& totalMatchesFiles < mLastSearchIndexForFiles+500 ) {
					mFilesSearchEnded = true;
					Log.d(TAG, "totalMatchesFiles = " + totalMatchesFiles + "; mLastSearchIndexForFiles = " + mLastSearchIndexForFiles);
				}
				if( (mSearchType == CommonIdentifiers.CISearchType.CISearchTypeDirectriesAll || mSearchType == CommonIdentifiers.CISearchType.CISearchTypeDirectories)
						&& totalMatchesFolders < mLastSearchIndexForFolders+500 ) {
					mFoldersSearchEnded = true;
					Log.d(TAG, "totalMatchesFolders = " + totalMatchesFolders + "; mLastSearchIndexForFolders = " + mLastSearchIndexForFolders);
				}
				// The next page starts after the one just received.
				if( mSearchType == CommonIdentifiers.CISearchType.CISearchTypeDirectoriesFiles ||  mSearchType == CommonIdentifiers.CISearchType.CISearchTypeDirectriesAll ) {
					mLastSearchIndexForFiles += 500;
				}
				if( mSearchType == CommonIdentifiers.CISearchType.CISearchTypeDirectories ||  mSearchType == CommonIdentifiers.CISearchType.CISearchTypeDirectriesAll ) {
					mLastSearchIndexForFolders += 500;
				}
			}
			// Runs for every found-items message, including ones without totals, which leave the
			// offsets unchanged.
			newItemsFound(data);
		} else if (name.equals("CISearchFinishedNotification")) {
			// A file search with fewer than 10 visible results asks for the next page straight
			// away. Album searches finish here. Posted, so it reads the list after the posted update.
			post(new Runnable() {
				public void run() {
					if( mSearchFilteredContent.size() < 10 && mIsFileSearch ) {
						searchAgain();
					} else {
						searchFinished();
					}
				}
			});
		} else if (name.equals("SetFilesGridView")) {
			// The mode comes back as the Integer 1 or 0 posted by gridView.
			HashMap<String, Object> userInfo = (HashMap<String, Object>) data;
			mGridViewIsActive = ( ((Integer)userInfo.get("GridView")) != 0 );
			this.setGridViewIsActive(mGridViewIsActive);
		} else if (name.equals("CIFileRemovedFromContextMenu")) {
			// Only the first item whose CIPath equals the removed path is taken out. The loop must
			// break right after the remove, because continuing a for-each over a list just changed
			// would throw ConcurrentModificationException.
			final HashMap<String, String> itemInfo = (HashMap<String, String>) data;
			final String path = itemInfo.get("itemPath");
			Log.w("SearchViewCpntroller", "File deleted alert. File path: "
					+ path);
			if (mSearchContentArray != null) {
				for (Object object : mSearchContentArray) {
					HashMap<String, Object> item = ((HashMap<String, Object>) object);
					String itemPath = (String) item.get("CIPath");
					if (itemPath.equals(path)) {

						mSearchContentArray.remove(object);
						post(new Runnable() {
							public void run() {
								filterSearchContent();
							}
						});
						break;
					}
				}
			}
		} else if (name.equals("ItemRenamedInContextMenu")) {
			// The renamed item is replaced by a copy with its new path and last path component as
			// name. The copy is kept only if the new name still contains the pattern, matched
			// case-sensitively. For example, with pattern "rep", renaming report.txt to
			// summary.txt drops it. Returning right away avoids iterating the changed list
			// further.
			final String oldPath = (String)userinfo.get("oldPath");
			final String newPath = (String)userinfo.get("newPath");
    		if (mSearchContentArray != null) {
    			for (Object object : mSearchContentArray) {
    				HashMap<String, Object> item = ((HashMap<String, Object>)object);
    				String itemPath = (String)item.get("CIPath");
    				if (itemPath.equals(oldPath)) {
    					HashMap<String, Object> newItem = new HashMap<String, Object>(item);
    					mSearchContentArray.remove(object);
    					newItem.put("CIPath", newPath);
    					newItem.put("CIName", Utils.lastPathComponent(newPath));
    					if( ((String)newItem.get("CIName")).contains(mSearchPattern) ) {
    						mSearchContentArray.add(newItem);
    					}
    					
    					post(new Runnable() {
    		                @Override
    		                public void run() {
                        		filterSearchContent();
                        	}
    		            });
    					return;
    				}
    			}
    		}
		}
	}

	/**
	 * Turns one page into display items. This method does not touch the adapters' list directly:
	 * it builds the new filtered list locally and swaps it in on the list's queue. The local
	 * filteredCount decides whether the search can end now.
	 */
	void newItemsFound(Object data) {
		ArrayList<Object> searchResultSet = (ArrayList<Object>) ((HashMap) data)
				.get("DAItems");
		int directoryImage = R.drawable.folder_preview;
		int filteredCount = mSearchFilteredContent.size();
		if (searchResultSet != null) {
			// Drops items already seen in this search, then records the rest so later pages
			// repeating them are ignored.
			searchResultSet.removeAll(mSearchResultSet);
			mSearchResultSet.addAll(searchResultSet);
			
			// The first page after startSearch replaces old results instead of appending to them.
			if( mIsRefreshing == true ) {
				mSearchContentArray.clear();
				mIsRefreshing = false;
			}
			
			for (Object object : searchResultSet) {
				HashMap<String, Object> item = ((HashMap<String, Object>) object);
				String itemPath;
				if (mSearchType == CommonIdentifiers.CISearchType.CISearchTypeDirectories
						|| mSearchType == CommonIdentifiers.CISearchType.CISearchTypeDirectoriesFiles
						|| mSearchType == CommonIdentifiers.CISearchType.CISearchTypeDirectriesAll) {
					itemPath = (String) item.get("CIPath");
					
					boolean isUploading = item.get("CIIsUploading") != null
							&& (Boolean) item.get("CIIsUploading");
					// In file modes the root entry and items still uploading never enter the
					// results.
					if (itemPath.equals("/") || isUploading) {
						continue;
					}
					
				} else {
					if (item.get("CIFileType").equals(
							CommonIdentifiers.CIFileTypes.NSFileTypeAlbum)) {
						itemPath = (String) item.get("CIName");
					} else {
						itemPath = (String) item.get("CIPath");
					}
				}
				// A search started at "/" leaves out everything under the backup root.
				if(mStartDirectory.equals("/") && itemPath.startsWith("/*My Backup")){
					continue;
				}
				if ((item.get("CIFileType")
						.equals(CommonIdentifiers.CIFileTypes.NSFileTypeRegular))
						|| item.get("CIFileType").equals(
								CommonIdentifiers.CIFileTypes.NSFileTypeDirectory)) {
					// CISize is parsed through its string form, so a numeric or string value both
					// work. A size of 0 makes the size text Empty and makes the empty-folder icon
					// the one used for directories.
					long size = Long.parseLong(String.valueOf(item.get("CISize")));
					if (size == 0) {
						directoryImage = R.drawable.folder_empty;
						item.put("CISizeString", mContext.getString(R.string.Empty));
					} else {
						directoryImage = R.drawable.folder_preview;
						item.put("CISizeString", Utils.convertUnsignedLongLongBytesToString(size));
					}
				}
				// The first item seen under a key wins, and later items with that key are dropped.
				if (mSearchContent.get(itemPath) == null) {
					if (item.get("CIPreview") == null) {
						if (item.get("CIFileType").equals(
								CommonIdentifiers.CIFileTypes.NSFileTypeDirectory)) {
							item.put("CIPreview", directoryImage);
							item.put("isPreviewPresent", true);
						} else if (item.get("CIFileType").equals(
								CommonIdentifiers.CIFileTypes.NSFileTypeAlbum)) {
							item.put("CIPreview", R.drawable.album_preview);
							item.put("isPreviewPresent", true);
						} else {
							item.put("CIPreview", Utils.defaultIconForMimeType((String)item.get("CIMimeType")));
							item.put("isPreviewPresent", true);
						}
					} else {
						if (item.get("CIPreview").getClass() == byte[][].class) {
							byte[] blob = (byte[]) item.get("CIPreview");
							if (blob != null) {
		    					Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
								item.put("CIPreview", bmp);
							}
							item.put("isPreviewPresent", false);
						}
					}
					// Every stored item ends up with the flag set, false when no icon was assigned
					// above.
					if( item.get("isPreviewPresent") == null ) {
						item.put("isPreviewPresent", false);
					}

					mSearchContent.put(itemPath, item);
					mSearchContentArray.add(item);
				}
			}
			// Built off the adapters' list, so the shared list is changed only inside the posted
			// runnable.
			ArrayList<Object> searchFilteredContent = new ArrayList<Object>();
			if (mSearchFilter == CommonIdentifiers.CISearchType.CISearchTypeDirectriesAll
					|| mSearchFilter == CommonIdentifiers.CISearchType.CISearchTypeAlbumsAll) {
				searchFilteredContent.addAll(mSearchContentArray);
			} else {
				for (int i = 0; i < mSearchContentArray.size(); i++) {
					HashMap<String, Object> item = (HashMap<String, Object>) mSearchContentArray
							.get(i);
					if( shouldAddToFilteredContent(item.get("CIFileType"))) {
						searchFilteredContent.add(item);
					}
				}
			}
			// Counted from the new list. When the page had no DAItems, the current size from the
			// top of the method stands.
			filteredCount = searchFilteredContent.size();
			this.mFilesList.post(new Runnable() {
				public void run() {
					mSearchFilteredContent.clear();
					mSearchFilteredContent.addAll(searchFilteredContent);
					mListAdapter.notifyDataSetChanged();
					mGridAdapter.notifyDataSetChanged();
				}
			});
		}
		// The posted update acts only if searching has already stopped when it runs.
		// searchFinished below posts another one after clearing the flag.
		updateGui();
		if( filteredCount >= 10 ) {
			// Enough results for now; further pages are requested on scroll
			searchFinished();
		}
	}

	/**
	 * Can be called from the request threads, so the view changes go through updateGui's posted
	 * runnable.
	 */
	private void searchFinished() {
		Log.w(TAG, "Search Finished");
		mIsSearching = false;
		updateGui();
	}

	/**
	 * Once searching stops, shows refresh, stops the indicator, and shows "no results" only when
	 * the filtered list is empty.
	 */
	private void updateGui() {
		this.mFilesList.post(new Runnable() {
			public void run() {
				if (mIsSearching == false) {
					mRefreshButton.setVisibility(View.VISIBLE);
					stopAnimation();
					if( mSearchFilteredContent.size() == 0 ) {
						mNoResultsText.setVisibility(View.VISIBLE);
					} else {
						mNoResultsText.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	/**
	 * Starts the frames only if they are not already running, so repeated posts from startSearch
	 * and searchAgain are harmless.
	 */
	private void startAnimation() {
		if( mFrameAnimation.isRunning() == false ) {
			mFrameAnimation.start();
			mFrameAnimation.setVisible(true, true);
			mProgressIndicator.setVisibility(View.VISIBLE);
		}
		Log.i(TAG, "Animation Started");
	}

	/**
	 * Does nothing when the frames are not running.
	 */
	private void stopAnimation() {
		if( mFrameAnimation.isRunning() == true ) {
		mProgressIndicator.setVisibility(View.GONE);
			mFrameAnimation.stop();
			Log.i(TAG, "Animation stopped");
		}
	}
	
	/**
	 * Cancels the server search for the current pattern and type, and clears the duplicate checks
	 * so the next search starts fresh. Results already held stay on screen. Both posted runnables
	 * stop the indicator; the second finds it stopped and only notifies its adapter.
	 */
	private void cancelSearch() {
		this.mRefreshButton.setVisibility(View.VISIBLE);
		
		RequestManager.defaultManager()
				.cancelSearchWithPattern(mSearchPattern, mSearchType);
		mSearchContent.clear();
		mSearchResultSet.clear();
		this.mFilesGrid.post(new Runnable() {
			public void run() {
				stopAnimation();
				mGridAdapter.notifyDataSetChanged();
			}
		});
		this.mFilesList.post(new Runnable() {
			public void run() {
				stopAnimation();
				mListAdapter.notifyDataSetChanged();
			}
		});
		mIsSearching = false;
	}
	
	/**
	 * Cancels, unregisters all five message names and drops references. After this the result
	 * lists are null, so no method here that reads them may run on this instance again.
	 */
	public void removeSelf(){
		Log.d(TAG, "prepareToRemoveSelf");
		cancelSearch();
		NotificationCenter.removeObserver(this, "SetFilesGridView");
		NotificationCenter.removeObserver(this, "CISearchFinishedNotification");
		NotificationCenter.removeObserver(this, "CIFileRemovedFromContextMenu");
		NotificationCenter.removeObserver(this, "ItemRenamedInContextMenu");
		NotificationCenter.removeObserver(this, "DAFoundItemsNotification");
		mContext = null;
		mParentController = null;
		mSearchContent = null;
		mSearchContentArray = null;
		mSearchFilteredContent = null;
		mSearchResultSet = null;
	}
	
	/**
	 * Only scroll-state changes are used.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any state change on either view counts as the grid having scrolled, as
		// setGridViewIsActive reads it.
		if (!mIsGridScrolled) {
			mIsGridScrolled = true;
		}
		// Reaching the last row with no search running requests the next page. The flag is set
		// first so further scroll events do not start a second request.
		if( (view.getLastVisiblePosition() == view.getCount() - 1) && mIsSearching == false) {
			mIsSearching = true;
			Log.i(TAG, "INFO: Start search after scroll.");
			mNoResultsText.setVisibility(View.GONE);
			searchAgain();
		}
	}
	
	/**
	 * Stops without a request once the paging flags show that the filtered kind has no more pages.
	 * The album filters are never stopped here. The indices move on by 500 when a server page
	 * arrives (update).
	 */
	private void searchAgain() {
		// mSearchType is set to the filter, so update's page accounting and newItemsFound's keys
		// follow this request. Unlike startSearch, album mode sends the selected filter here.
		mSearchType = mSearchFilter;
		if( mSearchFilter == CommonIdentifiers.CISearchType.CISearchTypeDirectoriesFiles && mFilesSearchEnded ) {
			searchFinished();
		} else if( mSearchFilter == CommonIdentifiers.CISearchType.CISearchTypeDirectories && mFoldersSearchEnded ) {
			searchFinished();
		} else if( mSearchFilter == CommonIdentifiers.CISearchType.CISearchTypeDirectriesAll && mFoldersSearchEnded && mFilesSearchEnded ) {
			searchFinished();
		} else {				
			// Sends the current offsets with a page size of 500, and false where startSearch
			// passes true.
			new Thread() {
				public void run() {
					try {
						RequestManager
								.defaultManager()
								.searchWithPattern(
										mSearchPattern,
										mSearchFilter,
										mLastSearchIndexForFiles,
										mLastSearchIndexForFolders, 500, false,
										mStartDirectory);
					} catch (Throwable e) {
						e.printStackTrace();
						searchFinished();
					}
				}
			}.start();
			mHeaderLabel.post(new Runnable() {
				@Override
				public void run() {
					startAnimation();
				}
			});
		}
		
	}
	
	/**
	 * Removes the item from the held and displayed results, notifies both adapters at once (so it
	 * must run on the UI thread), and asks RequestManager to drop the item's path from its cache.
	 */
	public void deleteItem(HashMap<String, Object> item){
		mSearchContentArray.remove(item);
		mSearchFilteredContent.remove(item);
		mListAdapter.notifyDataSetChanged();
		mGridAdapter.notifyDataSetChanged();
		String path = (String) item.get("CIPath");
		RequestManager.defaultManager().removeFileFromCache(path);
	}
	
	public boolean isFileSearch(){
		return mIsFileSearch;
	}
}
