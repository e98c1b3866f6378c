/*
 * Lists the media files and subfolders of one directory so the user can tick files and hand them
 * to an album view. On its first draw it shows a loading dialog and asks RequestManager for the
 * directory contents in the background. When NotificationCenter reports that contents for this
 * path are ready, doRefresh builds one row map per entry and posts them to the list, sorted by
 * name. Tapping a folder stacks a new controller for that path on the activity's ViewFlipper,
 * sharing the same selection map. Done sends the selection to the delegate and pops all the
 * stacked controllers.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnovel.leapdrive.earthlink.Common.CommonIdentifiers;
import com.alnovel.leapdrive.earthlink.Common.DBManager;
import com.alnovel.leapdrive.earthlink.Common.NotificationCenter;
import com.alnovel.leapdrive.earthlink.Common.RequestManager;
import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;
import com.alnovel.leapdrive.earthlink.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class SelectElementsController extends LinearLayout implements Observer {
	public static final String TAG = "SelectElementsController";
	/**
	 * Makes dispatchDraw start the loading dialog and the directory request only once, on the
	 * first draw.
	 */
	private boolean mIsFirstAppearance = true;

	private Context mContext;

	private ListView mFoldersList;

	private CustomAdapter mListAdapter;
	private String mPath;

	ArrayList<Object> mElementsList;
	ArrayList<Object> mContentArray;
	/**
	 * Keyed by String.valueOf(DBManager.hashForPath(path)), with the row map as the value. The
	 * same map instance is handed to every nested controller, so all folder levels add to and
	 * remove from one selection.
	 */
	HashMap<String, Object> mSelectedElements;

	private Button mOkButton;
	private Button mCancelButton;
	private TextView mHeaderLabel;
	private TextView mInfoLabel;
	private TextView mSelectedCountLabel;
	ProgressDialog mLoadingDialog;
	SelectElementsController mMoveFileDelegate;

	String mAlbumName;

	/**
	 * okButtonPress compares this object's exact class with AlbumsViewController or
	 * AlbumDetailViewController; a delegate of any other class receives no result.
	 */
	private LinearLayout mDelegate;
	boolean mIsAddNewElementProcess;

	private TextView emptyTitle;

	public SelectElementsController(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setupView();
	}

	/**
	 * Used when opening a folder level; the XML constructor above neither registers for
	 * notifications nor sets a path.
	 */
	public SelectElementsController(Context context, LinearLayout delegate, String albumName, String path, HashMap<String, Object> selectedItems, boolean isAddNewElementProcess) {
		super(context);
		mPath = path;
		mAlbumName = albumName;
		mContext = context;

		mElementsList = new ArrayList<Object>();
		// The caller's map is kept by reference rather than copied, which is how a selection made
		// in a subfolder is still there at the parent level.
		if (selectedItems == null)
			mSelectedElements = new HashMap<String, Object>();
		else
			mSelectedElements = selectedItems;

		mDelegate = delegate;
		mIsAddNewElementProcess = isAddNewElementProcess;

		// Registration happens before dispatchDraw sends the request, so the finished notification
		// cannot arrive first; removeSelf undoes it.
		NotificationCenter.addObserver(this, "CIDirectoryContentsUpdateFinishedNotification");

		setupView();
	}

	public void setupView() {
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.movefilecontroller, this, true);

		mFoldersList = (ListView) findViewById(R.id.mFolderListView);

		mLoadingDialog = new ProgressDialog(mContext);
		mLoadingDialog.setMessage(mContext.getString(R.string.Loading));

		emptyTitle = (TextView) findViewById(R.id.emptyFolderTitle);

		// The adapter wraps mElementsList itself, so doRefresh refills that same list in place and
		// only calls notifyDataSetChanged.
		mListAdapter = new CustomAdapter(mContext,
				R.layout.file_item_select, mElementsList,
				this);
		mFoldersList.setAdapter(mListAdapter);

		mOkButton = (Button) findViewById(R.id.moveOkButton);
		mOkButton.setText(R.string.done);
		mOkButton.setEnabled(true);

		mCancelButton = (Button) findViewById(R.id.moveCancelButton);

		mHeaderLabel = (TextView) findViewById(R.id.mHeaderLabel);
		mHeaderLabel.setText(R.string.AlbumAddElementText);
		mHeaderLabel.setTextSize(16);

		mInfoLabel = (TextView) findViewById(R.id.firstInfoString);
		mInfoLabel.setText(mContext.getString(R.string.selectScreenInfo));

		mSelectedCountLabel = (TextView) findViewById(R.id.secondInfoString);
		updateCountLabel();

		mOkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling first stops a second tap from firing; the posted runnable runs
				// okButtonPress on a later pass of the message loop.
				mOkButton.setEnabled(false);
				mOkButton.post(new Runnable() {
					@Override
					public void run() {
						okButtonPress();
					}
				});
			}
		});

		mCancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelButtonPress();
			}
		});

		mFoldersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				itemPressed(position);
			}
		});
	}

	public void updateCountLabel() {
		// With one selected item the text is "1 " plus the singular string; with 0 or 3 items the
		// plural string is used.
		String label = (mSelectedElements.size() == 1) ? mContext.getString(R.string.FileSelectedInfo) : mContext.getString(R.string.FilesSelectedInfo);
		mSelectedCountLabel.setText(mSelectedElements.size() + " " + label);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The loading dialog opened here is cancelled by the runnable that doRefresh posts once
		// the rows are ready.
		if (mIsFirstAppearance) {
			mIsFirstAppearance = false;
			mLoadingDialog.show();

			mLoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean result;
					// Back closes the dialog and forwards to the activity's onBackPressed. Every
					// other key returns true and is consumed, so those keys do nothing while
					// loading.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						mLoadingDialog.onBackPressed();
						if (mContext != null) {
							((TeleiphoneMobileActivity) mContext).onBackPressed();
						}
						result = false;
					} else
						result = true;
					return result;
				}
			});

			mLoadingDialog.onStart();
			RequestManager.defaultManager().asynchronousContentsOfDirectory(mPath, false); //Get directory content
		}
	}


	private void itemPressed(int index) {
		// Rows are the maps built by doRefresh. Only directory rows open a new level; files are
		// ticked through selectImagePress instead.
		HashMap<String, Object> selectedItem = (HashMap<String, Object>) mElementsList.get(index);

		Log.v (TAG, "We have click at index =" + index + " Item = " + selectedItem.get("CIPath"));
		if (selectedItem.get("CIFileType").equals(CommonIdentifiers.CIFileTypes.NSFileTypeDirectory)) {
			String path = (String) selectedItem.get("CIPath");

			ViewFlipper myFlipper = ((TeleiphoneMobileActivity) mContext).getFlipper();
			int countOfViews = myFlipper.getChildCount();
			// The child gets the same delegate, album name and selection map. countOfViews is read
			// before addView, so it equals the new child's index: with 2 children the new view
			// lands at index 2.
			SelectElementsController newController = new SelectElementsController(mContext, mDelegate, mAlbumName, path, mSelectedElements, mIsAddNewElementProcess);

					myFlipper.addView(newController);
					myFlipper.setDisplayedChild(countOfViews);
			}
	}

	private void doRefresh() {
		Log.d(TAG, "doRefresh(), path: " + mPath);


		//Get the array of files in the directory
		ArrayList<Object> directoryContents = RequestManager.defaultManager().contentsOfDirectory(mPath);
		// Checked on the raw contents before any filtering, so a folder holding only hidden or
		// non-media files shows no empty title.
		checkEmptyTitle(directoryContents.size() == 0);

		//Prepare refresh for current content. Refresh background process
		final ArrayList<Object> buffItems = new ArrayList<>();

		Iterator<Object> i = directoryContents.iterator(); // Must be in synchronized block
		while (i.hasNext()) {
			// Any of these null checks ends the whole refresh without touching the visible list.
			if (mSelectedElements == null) {	//Stop this process normaly.
				Log.e(TAG, "mSelectedItems == NULL (1)");
				return;
			}

			HashMap<String, Object> attributes = (HashMap<String, Object>) i.next();
			String dirItem = (String) attributes.get("CIName");  //Name without any path component (only our file)
			String mimeType = (String) attributes.get("CIMimeType");


			String fullPath = Utils.stringByAppendingPathComponent(mPath, dirItem);

			// Display keys go into a copy, so the attribute maps returned by RequestManager are
			// left unchanged.
			Map<String, Object> currentItem = new HashMap<String, Object>(attributes);

			if (attributes.get("CIFileType").equals(CommonIdentifiers.CIFileTypes.NSFileTypeRegular)) {

				boolean isCellUploading = (currentItem.get("CIIsUploading") != null && ((Boolean) currentItem.get("CIIsUploading"))) ? true : false;

				//Hide .3gpp and .mod files
				if (Utils.pathExtension(dirItem).equalsIgnoreCase("3gpp") || Utils.pathExtension(dirItem).equalsIgnoreCase("mod") || isCellUploading) {
					continue;
				}
				// When no MIME type was stored, one is derived from the file extension.
				if (mimeType == null)
					mimeType = Utils.mimeTypeForExtension(Utils.pathExtension(dirItem));

				if (mSelectedElements != null) {
					// Only image, audio and video files become rows; other regular files are
					// dropped.
					if (mimeType != null && (mimeType.startsWith("image") || mimeType.startsWith("audio") || mimeType.startsWith("video"))) {
						String hash = String.valueOf(DBManager.hashForPath((String) currentItem.get("CIPath")));
						if (mSelectedElements.keySet().contains(hash)) {
							// The checkmark drawable shows whether this file's hash key is already
							// in the shared selection.
							currentItem.put("CICheckMark", R.drawable.blue_round_checkmark);
						} else {
							currentItem.put("CICheckMark", R.drawable.white_round_blue_stroke);
						}

						currentItem.put("CISizeString", Utils.convertUnsignedLongLongBytesToString(Long.parseLong(String.valueOf(attributes.get("CISize")))));

						// The creation date is parsed as a float and truncated to a long, then
						// passed to DateUtils as milliseconds.
						long date = (long) Float.parseFloat(String.valueOf(attributes.get("CICreationDate")));
						currentItem.put("date", DateUtils.formatDateTime(mContext, date, DateUtils.FORMAT_NUMERIC_DATE));
						currentItem.put("CIPath", fullPath);

						byte[] myPreviewByteArray = (byte[]) attributes.get("CIPreview");

						// Without stored preview bytes, the default icon for the MIME type is used
						// in their place.
						if (myPreviewByteArray == null) {
							currentItem.put("CIPreview", Utils.defaultIconForMimeType(mimeType));
							currentItem.put("isPreviewPresent", true);
						} else {
							currentItem.put("CIPreview", myPreviewByteArray);
							currentItem.put("isPreviewPresent", false);
						}
						buffItems.add(currentItem);
					}
				} else {
					Log.e(TAG, "mSelectedItems == NULL (2)");
					return;
				}

			} else {
				// Non-regular entries that are not system items are shown as folders.
				if (Utils.isSystemItem(dirItem)) {
					continue;
				}

				if (mSelectedElements != null) {
					long elementSize = Long.parseLong(String.valueOf(attributes.get("CISize")));
					// A size of 0 shows the Empty string and the empty-folder icon; a positive
					// size shows the formatted size and the folder preview icon.
					currentItem.put("CISizeString", elementSize != 0 ? Utils.convertUnsignedLongLongBytesToString(elementSize) : mContext.getString(R.string.Empty));

					if (elementSize > 0) {
						currentItem.put("CIPreview", R.drawable.folder_preview);
					} else {
						currentItem.put("CIPreview", R.drawable.folder_empty);
					}
					currentItem.put("isPreviewPresent", true);
					long date = (long) Float.parseFloat(String.valueOf(attributes.get("CICreationDate")));
					currentItem.put("date", DateUtils.formatDateTime(mContext, date, DateUtils.FORMAT_NUMERIC_DATE));
					currentItem.put("CIPath", fullPath);
					buffItems.add(currentItem);

				} else {
					Log.e(TAG, "mSelectedItems == NULL (3)");
					return;
				}

			}
		}    //while - end

		if (mSelectedElements == null) {
			Log.e(TAG, "mSelectedItems == NULL (4)");
			return;
		}

		// Rows are built in a local list and only swapped in on the UI thread, so the adapter
		// never sees a half-built list.
		mFoldersList.post(new Runnable() {
			@Override
			public void run() {
				if (mElementsList == null) {
					Log.e(TAG, "mElementsList == NULL");
				} else {
					//Replace content and sort by name
					mElementsList.clear();
					mElementsList.addAll(buffItems);
					buffItems.clear();

					// Sorting is by CIName ignoring case, with folders and files mixed together:
					// "A.png" sorts before "b.jpg".
					Comparator<Object> comp = new Comparator<Object>() {
						@Override
						public int compare(Object i1, Object i2) {
							String path1 = (String) ((HashMap<String, Object>) i1).get("CIName");
							String path2 = (String) ((HashMap<String, Object>) i2).get("CIName");
							return (path1.compareToIgnoreCase(path2));
						}
					};
					Collections.sort(mElementsList, comp);

					mListAdapter.notifyDataSetChanged();

					if (mLoadingDialog.isShowing())
						mLoadingDialog.cancel();
				}
			}
		});

		Log.d(TAG, "end doRefresh(), path: " + mPath);
	}

	void selectImagePress(View v) {
		// The view's tag gives the row position in mElementsList.
		int index = (Integer) v.getTag();
		HashMap<String, Object> selectedItem = (HashMap<String, Object>) mElementsList.get(index);
		String name = (String) selectedItem.get("CIName");
		Log.d(TAG, "Image press: " + name);

		String hash = String.valueOf(DBManager.hashForPath((String) selectedItem.get("CIPath")));
		// This toggles the selection: an existing key is removed, and otherwise only regular files
		// are added, so directories never enter the selection.
		if (mSelectedElements.keySet().contains(hash)) {
			selectedItem.put("CICheckMark", R.drawable.white_round_blue_stroke);
			mSelectedElements.remove(hash);
		} else {
			if (selectedItem.get("CIFileType").equals(
					CommonIdentifiers.CIFileTypes.NSFileTypeRegular)) {
				selectedItem.put("CICheckMark", R.drawable.blue_round_checkmark);
				mSelectedElements.put(hash, selectedItem);
			}
		}

		// Redrawing the rows and the count label is posted to the UI thread.
		mFoldersList.post(new Runnable() {
			@Override
			public void run() {
				mListAdapter.notifyDataSetChanged();
				updateCountLabel();
			}
		});
	}


	private void okButtonPress() {
		// The comparison is on the exact class, so a subclass would not match. Each delegate
		// receives a new list built from the map's values.
		if (mDelegate.getClass() == AlbumsViewController.class)
			((AlbumsViewController) mDelegate).onCreateAlbumDialogEnd(true, mAlbumName, new ArrayList<Object>(mSelectedElements.values()));
		else if (mDelegate.getClass() == AlbumDetailViewController.class)
			((AlbumDetailViewController) mDelegate).onAddFilesDialogEnd(true, mAlbumName, new ArrayList<Object>(mSelectedElements.values()));

		// Views are removed from the top of the flipper down, for as long as they are
		// SelectElementsControllers, each unregistered first. For [albums, root, sub] it removes
		// index 2, then 1, and stops at the albums view.
		ViewFlipper flipper = (ViewFlipper) getParent();
		int countOfViews = flipper.getChildCount();
		for (int i = countOfViews - 1; i >= 0; i--) {
			View v = flipper.getChildAt(i);
			if (v.getClass() != SelectElementsController.class)
				break;
			((SelectElementsController) flipper.getChildAt(i)).removeSelf();
			flipper.removeViewAt(i);
		}
	}

	private void cancelButtonPress() {
		((TeleiphoneMobileActivity) mContext).selectElementsControllerCancelPressed();
	}


// --------------------------------------------------------------------------
//  Notification processing


	@Override
	public void update(Observable observable, Object data) {
		String name = (String) ((HashMap<String, Object>) data).get("name");
		if (name.equals("CIDirectoryContentsUpdateFinishedNotification")) {
			refreshItems(data);
		}
	}

	private void refreshItems(Object data) {
		HashMap<String, Object> userInfo = (HashMap<String, Object>) data;
		String path = (String) userInfo.get("CIPath");
		String exceptPath = (String) userInfo.get("CIExceptPath");

		// && binds tighter than ||. A refresh happens when the path equals mPath, or when an
		// except-path is given and differs from mPath: exceptPath "/a" with mPath "/b" refreshes.
		if ((path != null) && (mPath.equals(path)) || ((exceptPath != null) && (!exceptPath.equals(mPath)))) {
			// The runnable is run directly on the notifying thread while holding this object's
			// lock, so concurrent notifications cannot run doRefresh at the same time.
			synchronized (this) {

				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						doRefresh();
					}
				};
				runnable.run();
			}
		}
	}


// --------------------------------------------------------------------------
//  Utils


	public void changeOkButtom() {
		Log.d(TAG, "changeOkButtom");
		// Done is enabled only while at least one element is selected.
		if (mSelectedElements.isEmpty())
			mOkButton.setEnabled(false);
		else
			mOkButton.setEnabled(true);
	}

	private void checkEmptyTitle(final boolean needShow) {
		// Posted so the visibility change runs on the view's UI thread, whichever thread calls
		// this method.
		emptyTitle.post(new Runnable() {

			@Override
			public void run() {
				if (needShow) {
					emptyTitle.setVisibility(View.VISIBLE);
				} else {
					emptyTitle.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * okButtonPress calls this before removing each view, so a closed controller gets no more
	 * directory notifications.
	 */
	public void removeSelf() {
		Log.d(TAG, "prepareToRemoveSelf " + mPath);
		NotificationCenter.removeObserver(this, "CIDirectoryContentsUpdateFinishedNotification");
	}

	@Override
	protected void finalize() throws Throwable {
		// Only logs before the standard finalization.
		Log.d(TAG, "SelectElementsController: " + mPath + " is going to be deallocated");
		super.finalize();
	}

}
