/*
 * Shows a folder picker for moving one file or folder, as one page of the parent ViewFlipper. On
 * first draw it asks RequestManager for the directory listing in the background. The finished
 * notification reaches update, and doRefresh builds the rows off the UI thread, then posts them
 * back to the list. Tapping a folder row pushes a new picker for that folder. Tapping a row's
 * select image marks it as the target, and OK moves the item there, or to "/" when nothing is
 * selected. OK then trims the flipper back to the root files view.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnovel.leapdrive.earthlink.Common.CommonIdentifiers;
import com.alnovel.leapdrive.earthlink.Common.DetailedController;
import com.alnovel.leapdrive.earthlink.Common.NotificationCenter;
import com.alnovel.leapdrive.earthlink.Common.RequestManager;
import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;
import com.alnovel.leapdrive.earthlink.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class MoveFileController extends LinearLayout implements Observer {

	public static final String TAG = "MoveViewController";

	private	TeleiphoneMobileActivity	mContext;
	private	ListView			mFoldersList;

	// directory listed by this controller.
	private	String	mPath;

	// move file path.
	String		mMovingFilePath;
	
	private boolean mIsFirstAppearance = true;
	private boolean	mGridViewIsActive;

	/**
	 * Backing list of the adapter, filled only inside the runnable that doRefresh posts, so the
	 * list and adapter change on the UI thread.
	 */
	private	ArrayList<Object> mItems;

	private	CustomAdapter		mListAdapter;
	ProgressDialog		mLoadingDialog;
	ArrayList<Object> mContentArray;
	/**
	 * Refers to the row map inside mItems itself, so changing its CIPreview changes the shown row;
	 * null means the target is "/".
	 */
	HashMap<String, Object> mSelectedFolder;
	
	private	TextView	mNameLabel;
	private	Button		mOkButton;
	private	Button		mCancelButton;
	private	TextView mEmptyFolderTitle;
	MoveFileController mMoveFileDelegate;
	private	LinearLayout	mDelegate;
	

	public MoveFileController(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both constructors cast the context, so each must be created from a
		// TeleiphoneMobileActivity.
		mContext = (TeleiphoneMobileActivity)context;
		setupView();
	}

	public	MoveFileController(Context context, String movingfile, String path,
	    LinearLayout delegate, boolean gridViewIsActive) {
		super(context);
		mGridViewIsActive = gridViewIsActive;

		mMovingFilePath = movingfile;
		mPath = path;
		
		mContext = (TeleiphoneMobileActivity)context;
		mItems = new ArrayList<Object>();
		mSelectedFolder = null;
		mDelegate = delegate;
		// Registered here and removed in removeSelf; until then every listing notification reaches
		// update.
		NotificationCenter.addObserver(this, "CIDirectoryContentsUpdateFinishedNotification");		
		setupView();
	}



	public void setupView(){
		LayoutInflater inflater =(LayoutInflater)
		this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.movefilecontroller, this, true);
		
		mFoldersList = (ListView)findViewById(R.id.mFolderListView);
		mLoadingDialog = new	ProgressDialog(mContext);
		mLoadingDialog.setMessage(mContext.getString(R.string.Loading));
		
		mEmptyFolderTitle = (TextView)findViewById(R.id.emptyFolderTitle);

		mListAdapter	= new	CustomAdapter(mContext, R.layout.file_item, mItems, this);
		mFoldersList.setAdapter(mListAdapter);

		mOkButton = (Button)findViewById(R.id.moveOkButton);
		mCancelButton = (Button)findViewById(R.id.moveCancelButton);

		mNameLabel = (TextView)findViewById(R.id.secondInfoString);
		mNameLabel.setText(Utils.lastPathComponent(mMovingFilePath));
		
		mOkButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
			  Log.d(TAG, "MoveFileControllerOkButton clicked");
			  
			  v.post(new Runnable() {
		    		public void run() {
		    			// The check runs in the posted runnable, so a second tap queued before the
		    			// first one runs finds the button disabled and cannot start a second move.
		    			if (mOkButton.isEnabled()) {
		    				mFoldersList.setEnabled(false);
		    				mOkButton.setEnabled(false);
		    				okButtonPress();
		    			}
		    		}
		    	});
				
			}
		});
		
		mCancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
			  Log.d(TAG, "MoveFileControllerCancelButton clicked");
			  
			  v.post(new Runnable() {
		    		public void run() {
		    			cancelButtonPress();
		    		}
		    	});
			}
		});
		
		mFoldersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> l, View v, int position, long id){
				
				HashMap<String, Object> currentListItem = (HashMap<String, Object>)mItems.get(position);
				Log.v(TAG, "We have click at index ="+position + " Item = "+currentListItem.get("CIPath"));	
					if (currentListItem.get("CIFileType") != CommonIdentifiers.CIFileTypes.NSFileTypeRegular)
					{

							String newDir = (String) (currentListItem.get("CIPath"));
							// Read before addView, so it equals the index the new picker gets,
							// which setDisplayedChild then shows.
							int countOfViews = ((ViewFlipper)getParent()).getChildCount();						
							((ViewFlipper)getParent()).addView(new MoveFileController(mContext, mMovingFilePath, newDir, mDelegate, mGridViewIsActive));				
							((ViewFlipper)getParent()).setDisplayedChild(countOfViews);

					}
				}
			});
		
		// With nothing selected OK targets "/", so OK starts enabled only in the root listing when
		// the item is not already in "/"; any subfolder listing starts disabled until a folder is
		// chosen.
		if (!mPath.equals("/") || (mPath.equals("/") && Utils.getParentPath(mMovingFilePath).equals("/")))
		{
			mOkButton.setEnabled(false);
		}

	}

	@Override
	protected	void dispatchDraw(Canvas canvas){
		super.dispatchDraw(canvas);
		// Loading is deferred to the first draw, when the view is attached; the flag keeps later
		// redraws from sending the request again.
		if (mIsFirstAppearance) {
			mIsFirstAppearance = false;
			mLoadingDialog.show();
			mLoadingDialog.onStart();
			RequestManager.defaultManager().asynchronousContentsOfDirectory(mPath, false);
			
		}
		
	}
	
	

	// following code reads data from user storage
	// so should be run only in non - ui thread.
	private void doRefresh() {
 		  // Returns the listing already fetched by the asynchronous request that the notification
 		  // reported.
 		  final ArrayList<Object> directoryContents = RequestManager.defaultManager().contentsOfDirectory(mPath);
 		  final ArrayList<Object>bufItems = new ArrayList<Object>();
 		  if (mSelectedFolder != null) Log.i(TAG, "!!!"+mSelectedFolder.toString());
		  for(Object element : directoryContents) {
			  HashMap<String, Object> attributes = (HashMap<String, Object>)element;
			  String dirItem = (String)attributes.get("CIName");
			 										
			  if (attributes.get("CIFileType").equals(CommonIdentifiers.CIFileTypes.NSFileTypeDirectory)) {
			    
			    String fullPath = Utils.stringByAppendingPathComponent(mPath, dirItem);
			    // Skipping the moving item's own path keeps a folder from being offered as a
			    // target inside itself.
			    if (Utils.isSystemItem(dirItem) ||
				fullPath.equals(mMovingFilePath)) {
			    	continue;
			    }
		    
			    Map<String, Object> currentItem = new HashMap<String, Object>(attributes);
			    currentItem.put("CIPreview", R.drawable.white_round_blue_stroke);	    
			    
			    // Rows are rebuilt from fresh maps, so the checkmark is restored by matching the
			    // old selection's name, ignoring case.
			    if (mSelectedFolder != null) {
					String oldSelItem = mSelectedFolder.get("CIName").toString();
					if (oldSelItem.equalsIgnoreCase(dirItem))
						currentItem.put("CIPreview", R.drawable.blue_round_checkmark); 
				}
				
				currentItem.put("isPreviewPresent", true);
		
				
				long size = Long.parseLong(String.valueOf(attributes.get("CISize")));
				// A folder whose CISize is 0 shows the Empty string instead of a byte count.
				String sizeString = (size != 0) ? Utils.convertUnsignedLongLongBytesToString(size) :
				    mContext.getString(R.string.Empty);
				currentItem.put("CISizeString", sizeString);
		
				// The date is parsed as a float and cast to long, so a value such as "1.5E12"
				// becomes 1500000000000.
				long date = (long)Float.parseFloat(String.valueOf(attributes.get("CICreationDate")));
				String dateString = DateUtils.formatDateTime(mContext, date, DateUtils.FORMAT_NUMERIC_DATE);
				
				currentItem.put("date", dateString);		
				currentItem.put("CIPath", fullPath);				
				
				bufItems.add(currentItem);
		
			}
			else {
			    Map<String, Object> currentItem = new HashMap<String, Object>(attributes);
		
			    boolean isUploading = (attributes.get("CIIsUploading") != null &&
				    (Boolean)attributes.get("CIIsUploading") == true ?
										    true : false);
		
			   // This resets the flag on the source map. Because putAll below copies the source
			   // map again, the row ends up with false too.
			   if(isUploading)
				attributes.put("CIIsUploading", false);
		
			    currentItem.put("CIPreview", Utils.defaultIconForMimeType((String)currentItem.get("CIMimeType")));
		
			    byte[] blob = (byte[])attributes.get("CIPreview");
			    boolean isNoPreview = false;
			    if (blob == null) {
				if (attributes.get("CIFileType").equals(CommonIdentifiers.CIFileTypes.NSFileTypeRegular)) {
				    currentItem.put("CIPreview", Utils.defaultIconForMimeType((String)currentItem.get("CIMimeType")));
				    isNoPreview = true;
				}
				else {
				    currentItem.put("CIPreview", R.drawable.folder_empty);
				    isNoPreview = true;
				}
			    }
			    else {
				currentItem.put("CIPreview", blob);
			    }
		
			    // Copies the source attributes again over the keys set above.
			    currentItem.putAll(attributes);	    
					    
				currentItem.put("isPreviewPresent", isNoPreview);
				
		
					
				currentItem.put("CIPath", Utils.stringByAppendingPathComponent(mPath, dirItem));
				String sizeString = Utils.convertUnsignedLongLongBytesToString(Long.parseLong(String.valueOf(attributes.get("CISize"))));
				currentItem.put("CISizeString", sizeString);
					
				long	date = (long)Float.parseFloat(String.valueOf(attributes.get("CICreationDate")));
				String dateString = DateUtils.formatDateTime(mContext, date, DateUtils.FORMAT_NUMERIC_DATE);
		
				currentItem.put("date", dateString);

					bufItems.add(currentItem);			
			}
		}
		mFoldersList.post(new Runnable() {		

			public	void run() {

				// The list is swapped on the UI thread, so the adapter never sees a half-built
				// list.
				mItems.clear();
				mItems.addAll(bufItems);
				bufItems.clear();
				Comparator<Object> c = new Comparator<Object>(){
				public int compare(Object object1, Object object2){
					String name1 = (String)((HashMap<String, Object>)object1).get("CIName");
					String name2 = (String)((HashMap<String, Object>)object2).get("CIName");
					return name1.compareToIgnoreCase(name2);
					}
				};
				Collections.sort(mItems, c);
				mListAdapter.notifyDataSetChanged();				
				mLoadingDialog.cancel();
				checkEmptyTitle();
			}
		});

	}
	 private void checkEmptyTitle(){ 
		 // The text is set each time and only its visibility depends on whether any rows remain.
		 mEmptyFolderTitle.setText(R.string.emptyFolder);
		 if (mItems.size() == 0) 
			 mEmptyFolderTitle.setVisibility(View.VISIBLE);
		 else
			 mEmptyFolderTitle.setVisibility(View.GONE);
	 }


	/**
	 * Called with the tapped select image, whose tag holds the row position; tapping the selected
	 * row again clears the selection.
	 */
	void	selectImagePress(View source) {
		Integer whichPosition = (Integer) source.getTag();
		HashMap<String, Object> currentListItem = (HashMap<String, Object>)mItems.get(whichPosition);
		if (currentListItem.get("CIFileType") != CommonIdentifiers.CIFileTypes.NSFileTypeRegular){
		    if (mSelectedFolder != null){
		    	mSelectedFolder.put("CIPreview", R.drawable.white_round_blue_stroke);
		    }
		    if (!currentListItem.equals(mSelectedFolder)) {
				currentListItem.put("CIPreview", R.drawable.blue_round_checkmark);
				mSelectedFolder = currentListItem;
		    }
		    else 
		    	mSelectedFolder = null;
		    String movingFileParent = Utils.getParentPath(mMovingFilePath);
		    if (mSelectedFolder != null)
		    {
		    	// Choosing the item's current parent would be a move to the same place, so OK
		    	// stays disabled.
		    	if (mSelectedFolder.get("CIPath").equals(movingFileParent)){
		    		mOkButton.setEnabled(false);
		    	}
		    	else
		    		mOkButton.setEnabled(true);
		    }
		    else{
		    	if (mPath.equals("/") && !mPath.equals(movingFileParent))
		    		mOkButton.setEnabled(true);
		    	else
		    		mOkButton.setEnabled(false);
		    }
		    mListAdapter.notifyDataSetChanged();
		    
			// clear selections in the other move controllers on the flipper
			ViewFlipper flipper = (ViewFlipper)this.getParent();
			int numberOfChildren = flipper.getChildCount();
			// The loop covers indices 2 through count minus 2, so the first two children and the
			// last one are not touched; with 5 children, i is 2 and 3.
			for (int i = 2;i < (numberOfChildren - 1); i++)
			{
				View childView = flipper.getChildAt(i);
				if ( childView instanceof MoveFileController){
					((MoveFileController)childView).clearSelected();
				}
			}
		    
	    }		    
	}
	
	/**
	 * Drops this page's selection and sets OK by the same root rule used in setupView.
	 */
	public	void clearSelected() {
		if (mSelectedFolder != null)
		{
			mSelectedFolder.put("CIPreview", R.drawable.white_round_blue_stroke);
			mSelectedFolder = null;
			mListAdapter.notifyDataSetChanged();
		}
		if (mPath.equals("/") && !Utils.getParentPath(mMovingFilePath).equals("/"))
    		mOkButton.setEnabled(true);
    	else
    		mOkButton.setEnabled(false);
	}
   
	private	void okButtonPress() {
		
		String toFolderPath = null;
		String toPath = null;
		// For example, moving "/docs/a.txt" with nothing selected gives "/a.txt"; with "/pics"
		// selected it gives "/pics/a.txt".
		if (mSelectedFolder == null) {
			toFolderPath = "/";
			toPath = String.format("%s%s", toFolderPath, Utils.lastPathComponent(mMovingFilePath));
		    }
		else {
		    toFolderPath = (String)mSelectedFolder.get("CIPath");
		    toPath = String.format("%s/%s", toFolderPath, Utils.lastPathComponent(mMovingFilePath));
		}
		
		int result = -1;
		// When the target is the current parent, no request is sent and only the flipper cleanup
		// below runs.
		if (!toFolderPath.equals(Utils.getParentPath(mMovingFilePath))){		
 			try {
				// If the call throws, result stays -1 and the failure dialog is shown.
				result =  RequestManager.defaultManager().moveListing(mMovingFilePath, toPath);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			Log.d(TAG,"RequestManager moveListing() result: " + result);
	
			switch(result) {
		
			case -1:
				mContext.showDialog(TeleiphoneMobileActivity.MOVE_ELEMENT_FAILURE_DIALOG);
			    break;
		       
			case -2:
				mContext.showDialog(TeleiphoneMobileActivity.MOVE_ELEMENT_FAILURE_EXIST_NAME_DIALOG);
			    break;
			}
			// Any negative result closes the move screens through the activity; codes other than
			// -1 and -2 get no dialog.
			if (result < 0)
			{				
				mContext.moveFileControllerCancelPressed();
		    	return;
			}
		}
		
		String parentForUpdate = Utils.getParentPath(mMovingFilePath);

		ViewFlipper flipper = (ViewFlipper)this.getParent();
		int countOfViews = flipper.getChildCount();
		// The loop walks from last to first so removeViewAt never shifts an index still to be
		// visited. It drops move and detail views and non-root file views, move and file views
		// unregistered first, and stops at the root file view. That view is refreshed on a worker
		// thread when the root was the source or the target.
		for (int i = countOfViews - 1; i >= 0;  i--)
		{
			View v = flipper.getChildAt(i);
			if (v instanceof MoveFileController || v instanceof DetailedController)
			{
				if (v instanceof MoveFileController)
					((MoveFileController)v).removeSelf();
				flipper.removeViewAt(i);
			}
			else if (v instanceof FilesViewController)
			{
				if (((FilesViewController)v).mFullPath.equals("/"))
				{
					if (toFolderPath.equals("/") || parentForUpdate.equals("/"))
						new Thread(new Runnable() {
							public void run() {
								((FilesViewController)v).doRefresh(null);
							}
						}).start();
					break;
				}
				else
				{
					((FilesViewController)v).removeSelf();
					flipper.removeViewAt(i);
				}
			}
		}
		
		// A move into a subfolder ends by opening that folder in a new files view; a move to "/"
		// ends on the root view kept by the loop above.
		if (!toFolderPath.equals("/")){
			TeleiphoneMobileActivity.mCurrentFolderPath = toFolderPath;
			countOfViews = flipper.getChildCount();
			flipper.addView(new FilesViewController(mContext, toFolderPath, mGridViewIsActive, true));
			flipper.setDisplayedChild(countOfViews);
		}
	}

	private	void cancelButtonPress() {
		mContext.moveFileControllerCancelPressed();
	}

	@Override
	public void update(Observable observable, Object data) {
		// The notification data must be a map with a "name" entry; only the listing-finished name
		// is handled.
		String notificationName =(String)((HashMap<String, Object>)data).get("name");
		if (notificationName.equals("CIDirectoryContentsUpdateFinishedNotification")) {
			refreshItems(data);
		}
	}

	private void	refreshItems(Object data) {
		
		HashMap<String, Object> userInfo = (HashMap<String, Object>)data;
		
		String updatedDirectory = (String)userInfo.get("CIPath");
		String exceptPath = (String)userInfo.get("CIExceptPath");
		// Refreshes when the update names this directory, or when it carries an except path that
		// is not this directory.
		if ((updatedDirectory != null && mPath.equals(updatedDirectory)) ||
		    (exceptPath != null && !exceptPath.equals(mPath))) {
			synchronized (this) {
				new Thread() {
					public void run() {
						doRefresh();
					}
				}.start();
			}
		}
	}

	

	/**
	 * Must run before the page leaves the flipper, so later notifications no longer reach it.
	 */
	public	void	removeSelf() {
		Log.d(TAG, "prepareToRemoveSelf " + mPath);
		NotificationCenter.removeObserver(this, "CIDirectoryContentsUpdateFinishedNotification");
		mItems = null;
		mDelegate = null;
	}

	@Override
	protected void finalize() throws Throwable {
		Log.d(TAG, "MoveFileController: " + mPath + " is going to be deallocated");
		super.finalize();
	}
	
}
