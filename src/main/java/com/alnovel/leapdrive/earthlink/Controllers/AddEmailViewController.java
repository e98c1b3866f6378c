/*
 * Shows a picker of contacts that have email addresses, drawn from the device contacts provider,
 * from a server visitor list fetched through DigiAccess, and from a merged list of both, with
 * filter buttons, prefix search, multi-selection for sharing and a dialog for creating a new
 * device contact. The first draw starts two background threads, one for each source, and each
 * thread posts loadAdditionalAddressBooksFinished back to the UI thread to rebuild the merged list
 * and refresh the display. All displayed rows live in mCurrentAddressBook, which the adapter holds
 * by reference, so every view change clears and refills that list and then calls
 * notifyDataSetChanged. The device list, the current list and the device loading flags are guarded
 * by synchronizing on this view, because the loader thread and the UI thread both touch them.
 * Selections are collected in mSelectedElements and handed to a ShareManager parent by share,
 * while itemWasSelected serves a CreateEmailViewController parent.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alnovel.leapdrive.earthlink.Common.DigiAccess;
import com.alnovel.leapdrive.earthlink.Common.Preferences;
import com.alnovel.leapdrive.earthlink.Common.RequestManager;
import com.alnovel.leapdrive.earthlink.Common.ShareManager;
import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;
import com.alnovel.leapdrive.earthlink.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class AddEmailViewController extends LinearLayout {

	/**
	 * Identifies which source the list shows; setViewForState and
	 * searchInCurrentAddressBookWithString switch on it to choose the backing list.
	 */
	public static enum ViewState {
	    ViewStateAllAddressBook(1),
	    ViewStateDeviceAddressBook(2),
	    ViewStateServerAddressBook(3);

	    private int value;

	    ViewState(int value) {
	        this.value = value;
	    }

	    public int value() {
	        return this.value;
	    }
	};
	
	private Button mAllFiltButton;
	private Button mTelephoneFiltButton;
	private Button mTeraboxFiltButton;
	
	/**
	 * Lowercased search text, or null when no search is active; while it is set, every refresh
	 * re-runs the search instead of showing the whole source list.
	 */
	private String mSearchPattern;
	
	private ListView mContactList;
	
	private ContactsAdapter mAdapter;
	private Context mContext;
	private ImageButton mSearchButton;
	private EditText mSearchTextView;
	private ImageView mProgressIndicator;
	private AnimationDrawable mFrameAnimation;
	private Button mShareButton;
	
	/**
	 * Either a CreateEmailViewController or a ShareManager; itemWasSelected checks its exact
	 * class, and share casts it to ShareManager.
	 */
	private Object mParent;
	
	/**
	 * Cleared on the first dispatchDraw so that the loaders start once, only after the view is
	 * first drawn.
	 */
	private boolean mFirstAppearing = true;
	
	private ArrayList<HashMap<String, Object>> mAllAddressBook; //all address book (merged)
	private ArrayList<HashMap<String, Object>> mDeviceAddressBook; //Address book from device
	private ArrayList<HashMap<String, Object>> mServerAddressBook; //from server
	
	/**
	 * Reassigned by the search to point at one of the three source lists, so it aliases that list
	 * rather than holding a copy.
	 */
	private ArrayList<HashMap<String, Object>> mSearchAddressBook; // to support search with these 3

	
	/**
	 * The adapter's backing list; it must be cleared and refilled in place, never replaced, or the
	 * adapter would keep showing the old list.
	 */
	private ArrayList<HashMap<String, Object>> mCurrentAddressBook; //current displaying address book

	/**
	 * Null until the first draw sets it to the device state.
	 */
	private ViewState mState;
	
	/**
	 * Maps a record's "_id" (server records have none: their first email) to the selected record.
	 */
	HashMap<String, Object> mSelectedElements;
	
	//flags for background loading
	boolean mDeviceAddressBookLoadingFinished;
	boolean mServerAddressBookLoadingFinished;
	boolean mAllAddressBookLoadingFinished;
	/**
	 * Set when a refresh is requested while the device loader is still running; the loader's loop
	 * checks it after each contact and re-runs its query.
	 */
	boolean mShouldReloadDeviceAddressBook;
	
	/**
	 * The lists are allocated before setupView because the adapter is built over
	 * mCurrentAddressBook there.
	 */
	public AddEmailViewController(Context context, Object parent) {
		super(context);
		this.mParent = parent;
		this.mContext = context;
		mDeviceAddressBook = new ArrayList<HashMap<String,Object>>();
		
		mServerAddressBook = new ArrayList<HashMap<String,Object>>();
        
        mSearchAddressBook = new ArrayList<HashMap<String,Object>>();
		mCurrentAddressBook = new ArrayList<HashMap<String,Object>>();
		
		mAllAddressBook = new ArrayList<HashMap<String,Object>>();
        
		mSelectedElements = new HashMap<String, Object>();
		
		
		mDeviceAddressBookLoadingFinished = false;
		mServerAddressBookLoadingFinished = false;
		mAllAddressBookLoadingFinished = false;
		mShouldReloadDeviceAddressBook = false;
		
		setupView();
	}
	
	/**
	 * Inflates the layout into this view and wires the search field, the filter buttons, the share
	 * button and the contact list adapter.
	 */
	public void setupView() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
        	      (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.add_email_view_controller, this, true);
        
        
	    mProgressIndicator = (ImageView) this.findViewById(R.id.progressIndicator);
		// The indicator's background is the frame animation; it stays hidden until a load is
		// running.
		mProgressIndicator.setBackgroundResource(R.anim.indicator);
		mFrameAnimation = (AnimationDrawable) mProgressIndicator.getBackground();
		mProgressIndicator.setVisibility(View.INVISIBLE);
		
		mSearchButton = (ImageButton) this.findViewById(R.id.searchBarStartButton);
		// Disabled until the field holds text; the text watcher below toggles it.
		mSearchButton.setEnabled(false);
		mSearchButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				String pattern = mSearchTextView.getText().toString();
				// An empty field does nothing here; only the keyboard action path below can clear
				// an active search.
				if (pattern == null || (pattern.length() == 0))
					return;
				
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mSearchTextView.getWindowToken(), 0);
					mSearchTextView.clearFocus();
		    	// The keyboard is hidden and focus cleared here, and searchButtonClicked hides the
		    	// keyboard again on its own.
		    	searchButtonClicked();
		    }
		});
		
		mSearchTextView = (EditText) this.findViewById(R.id.searchBarEditText);
		mShareButton = (Button) this.findViewById(R.id.addEmailShareButton);
		mShareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// sharing is ignored while an item selection is in progress
				if (mContactList.isEnabled())
					share();
			}
		});
		
		
		mAllFiltButton = (Button) this.findViewById(R.id.allFiltButton);
		mAllFiltButton.setOnClickListener(new View.OnClickListener()
		 {
			@Override
			public void onClick(View v) {
				allButtonPress();				
			}
         });
		
		mTelephoneFiltButton = (Button) this.findViewById(R.id.telephoneFiltButton);
		mTelephoneFiltButton.setOnClickListener(new View.OnClickListener()
		 {
			@Override
			public void onClick(View v) {
				telephoneFiltButtonpress();				
			}
         });
		mTeraboxFiltButton = (Button) this.findViewById(R.id.teraboxFiltButton);
		mTeraboxFiltButton.setOnClickListener(new View.OnClickListener()
		 {
			@Override
			public void onClick(View v) {
				teraboxFiltButtonpress();				
			}
         });
		mContactList = (ListView) this.findViewById(R.id.contactsListView);
		mAdapter = new ContactsAdapter(mContext, R.layout.contact_item, mCurrentAddressBook, this);
    	// Automatic notification is off, so every change to mCurrentAddressBook is followed by an
    	// explicit notifyDataSetChanged.
    	mAdapter.setNotifyOnChange(false);
    	
    	mContactList.setAdapter(mAdapter);
		
		
		mSearchTextView.setHint(R.string.search_in_contacts);
		mSearchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Enter, Done or Next all run the search, even with an empty field, which lets a
		        // cleared field drop an active search.
		        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
		            (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)){
		        	Log.i("View","Ok button pressed  with text " + v.getText());
		        	searchButtonClicked();
		            return true;
		        }
		        return false;
		    }
		});
		
		mSearchTextView.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Keeps the search button in step with the field: enabled for any non-empty text,
				// disabled when empty.
				if ("".equals(mSearchTextView.getText().toString()))
				{
					mSearchButton.setEnabled(false);
				}
				else
				{
					mSearchButton.setEnabled(true);
				}
			} 
		});
		
	}
	
	/**
	 * Normalises the field to lowercase and either runs a new search, skips a repeat of the same
	 * pattern, or, when the field is empty and a pattern was active, drops the pattern and
	 * restores the unfiltered view.
	 */
	private void searchButtonClicked() {
    	
		InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(mSearchTextView.getWindowToken(), 0);
		String newPattern = mSearchTextView.getText().toString().toLowerCase();
		if (newPattern.length() > 0)
	    {
            // A repeated search with an unchanged pattern is skipped, so the list is not rebuilt
            // needlessly.
            if (mSearchPattern == null || (!mSearchPattern.equals(newPattern))) 
            {
                mSearchPattern = newPattern;
                searchInCurrentAddressBookWithString(mSearchPattern);
            }
	    }
	    else if (mSearchPattern != null)
	    {
	    	mSearchPattern = null;
	    	// With mSearchPattern now null, setViewForState shows the full source list again.
	    	this.setViewForState(this.mState);
	    }
    }
	
	/**
	 * Refills mCurrentAddressBook with the records of the current source whose text has a word
	 * starting with the pattern; the results keep the source's order.
	 */
	private void searchInCurrentAddressBookWithString(String pattern) {
		switch (mState) {
		case ViewStateAllAddressBook:
			mSearchAddressBook = mAllAddressBook;
			break;
		case ViewStateDeviceAddressBook:
			mSearchAddressBook = mDeviceAddressBook;
			break;
		case ViewStateServerAddressBook:
			mSearchAddressBook = mServerAddressBook;
			break;
		}
		Log.i("View", pattern);
		
		// Locked because the device loader thread adds to mDeviceAddressBook, which
		// mSearchAddressBook may alias.
		synchronized(this) {
			mCurrentAddressBook.clear();
			
			// a record matches when any of its words starts with the pattern
			for (HashMap<String, Object> record : mSearchAddressBook) 
			{
				String text = getTextForRecord(record).toLowerCase();
				// For example, a record named "Mary Ann Jones" gives the words "mary", "ann" and
				// "jones", so the pattern "jo" matches it but "ones" does not.
				String[] names = text.split(" "); 
				for (int i = 0; i < names.length; i++) {
					if (names[i].startsWith(pattern)) 
					{
						mCurrentAddressBook.add(record);
						Log.i("View", text);
						break;
					}
				}
			}
		}
		
		// Needed because automatic adapter notification is disabled.
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds the searchable text from FirstName, LastName and name, joined with no separator; when
	 * all are absent it falls back to the first email, and when there are no emails either it
	 * returns an empty string.
	 */
	private String getTextForRecord(HashMap<String, Object> record) {
		String text = "";
		
		if (record.get("FirstName") != null)
		{
			text += record.get("FirstName");
		}
		if (record.get("LastName") != null)
		{
			text += record.get("LastName");
		}
		if (record.get("name") != null)
		{
			text += record.get("name");
		}
		if (text.compareToIgnoreCase("") == 0)
		{
			Object emailsArr = record.get("emails");
			if ((emailsArr != null) && (((ArrayList<String>) emailsArr).size()) != 0) 
			{
				text += ((ArrayList<String>) emailsArr).get(0);
			}
		}
		
		return text; 
	}
    
    /**
     * On the first draw, shows the spinner, selects the device view and starts the device loader
     * and the server loader on two separate threads.
     */
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // start loading the address books on first display
        if (mFirstAppearing)
        {
        	mFirstAppearing = false;
        	mFrameAnimation.start();
        	mProgressIndicator.setVisibility(View.VISIBLE);
        	// The state is set before the threads start because their posted callbacks read
        	// mState.
        	mState = ViewState.ViewStateDeviceAddressBook;
        	new Thread() {
        		 public void run() {
        			 loadContactList();
        		 }
        	}.start();
        	new Thread() {
       		 public void run() {
       			loadAdditionalAddressBooks();
       		 }
       	}.start();
        	
        }
    }
	
	/**
	 * Shows the full list for the given state, or re-runs the active search. The button for the
	 * active state is disabled and the others are enabled, and the spinner runs until that
	 * source's loading flag is set.
	 */
	private void setViewForState(ViewState state) {
		if (mSearchPattern != null)
		    searchInCurrentAddressBookWithString(mSearchPattern);
		else
		{
			this.mCurrentAddressBook.clear();
	    	// For example, in the device state the device button is disabled, the list holds a
	    	// copy of every device record, and the spinner keeps running while
	    	// mDeviceAddressBookLoadingFinished is false.
	    	switch (state) {
			case ViewStateAllAddressBook:
				mAllFiltButton.setEnabled(false);
				mTelephoneFiltButton.setEnabled(true);
				mTeraboxFiltButton.setEnabled(true);
				mCurrentAddressBook.addAll(mAllAddressBook);
				if (mAllAddressBookLoadingFinished)
				{
					mFrameAnimation.stop();
					mProgressIndicator.setVisibility(View.INVISIBLE);
				}
				else
				{
					mFrameAnimation.start();
					mProgressIndicator.setVisibility(View.VISIBLE);
				}
				break;
			case ViewStateDeviceAddressBook:
				mAllFiltButton.setEnabled(true);
				mTelephoneFiltButton.setEnabled(false);
				mTeraboxFiltButton.setEnabled(true);
				// Only the device list is copied under the lock, because the loader thread may be
				// adding to it.
				synchronized(this){
					mCurrentAddressBook.addAll(mDeviceAddressBook);
				}
				if (mDeviceAddressBookLoadingFinished)
				{
					mFrameAnimation.stop();
					mProgressIndicator.setVisibility(View.INVISIBLE);
				}
				else
				{
					mFrameAnimation.start();
					mProgressIndicator.setVisibility(View.VISIBLE);
				}
				break;
			case ViewStateServerAddressBook:
				mAllFiltButton.setEnabled(true);
				mTelephoneFiltButton.setEnabled(true);
				mTeraboxFiltButton.setEnabled(false);
				mCurrentAddressBook.addAll(mServerAddressBook);
				if (mServerAddressBookLoadingFinished)
				{
					mFrameAnimation.stop();
					mProgressIndicator.setVisibility(View.INVISIBLE);
				}
				else
				{
					mFrameAnimation.start();
					mProgressIndicator.setVisibility(View.VISIBLE);
				}
				break;
			// Unreachable with the three enum values; it mirrors the server branch.
			default:
				mAllFiltButton.setEnabled(true);
				mTelephoneFiltButton.setEnabled(true);
				mTeraboxFiltButton.setEnabled(false);
				mCurrentAddressBook.addAll(mServerAddressBook);
				if (mServerAddressBookLoadingFinished)
				{
					mFrameAnimation.stop();
					mProgressIndicator.setVisibility(View.INVISIBLE);
				}
				else
				{
					mFrameAnimation.start();
					mProgressIndicator.setVisibility(View.VISIBLE);
				}
				break;
	    	}
	    	// Rows are sorted and headers applied only on this path; search results skip both.
	    	Collections.sort(mCurrentAddressBook, new MyComparator());
	    
	    	mAdapter.applyHeaders();
	    	mAdapter.notifyDataSetChanged();
		}
	    	
	}
	
	 /**
	  * Runs on a worker thread. It queries the visible contacts ordered by localized display name,
	  * then runs one email query per contact, and keeps only contacts with at least one email as
	  * records holding "name", "_id" and "emails".
	  */
	 private void loadContactList ()
	    {
		 int count = 0;
	    	ContentResolver cr = mContext.getContentResolver();    	
	    	// Restricts the query to contacts in visible groups.
	    	String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '" + ("1") + "'"; 
	    	String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
	        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, selection, null, sortOrder);
	        while (cur.moveToNext()) {
	            HashMap<String, Object> recordDict = new HashMap<String, Object>();
	            String id = cur.getString(
	                    cur.getColumnIndex(ContactsContract.Contacts._ID));
	            String name = cur.getString(cur.getColumnIndexOrThrow(
	                    ContactsContract.Contacts.DISPLAY_NAME));
	                        
	            
	            recordDict.put("name", name);
	            recordDict.put("_id", id);
	            // getting EMails for each person
	            
	                        ArrayList<String> emailsList = new ArrayList<String>();                
	                        // A separate query per contact fetches all email rows linked to that
	                        // contact's id.
	                        Cursor emails = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
	                                                                   null,
	                                                                   ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id,
	                                                                   null,
	                                                                   null); 
	                        while (emails.moveToNext()) {               
		                        String email = emails.getString(
		                                          emails.getColumnIndex(
		                                        		  ContactsContract.CommonDataKinds.Email.DATA));	
			                    emailsList.add(email);
	                        } 
	                        emails.close();
	                        if (emailsList.size() > 0) {                
		                        recordDict.put("emails", emailsList);
		                        synchronized(this) {
		                        	// HashMap equality compares contents, so a reload over a list
		                        	// that is not cleared skips records identical to ones already
		                        	// held.
		                        	if (!mDeviceAddressBook.contains(recordDict))
		                        	{
		                        		mDeviceAddressBook.add(recordDict);
		                        		// Only records actually added count toward the next
		                        		// refresh, which is posted when the count passes 50, that
		                        		// is on the 51st new contact, and then the count restarts
		                        		// from zero.
		                        		count++;
		                        	}
		                        }
		                        // refresh the list on the UI thread every 50 new contacts
		        	    		if (count > 50) 
		        	    		{
		        	    			count = 0;
		        	    			mProgressIndicator.post(new Runnable() {
				            		     public void run() {
				            		    	 setViewForState(mState);
				            		     }
				            		});
		        	    		}
	                        }
	                        
	                        synchronized(this) {
	 	                        // Checked under the same lock that refreshPhoneAddressBook uses to
	 	                        // set the flag, so a refresh request made during the loop is
	 	                        // picked up here.
	 	                        if (mShouldReloadDeviceAddressBook) {
	 	                        	mShouldReloadDeviceAddressBook = false;
	 	                        	// Re-runs the contact query on the same cursor so the loop
	 	                        	// reads the contacts again, and the refresh counter starts
	 	                        	// over.
	 	                        	cur.requery();
	 	                        	count = 0;
	 	                        }
	                       }
	            
	           
	        }
	        cur.close();
	    	// Set under the lock so that refreshPhoneAddressBook sees either a running load or a
	    	// finished one.
	    	synchronized(this) {
	    		// Set under the lock so that refreshPhoneAddressBook sees either a running load or
	    		// a finished one.
	    		mDeviceAddressBookLoadingFinished = true;
	    	}
	    	
	     // Rebuilds the merged list on the UI thread now that the device list is complete.
	     mProgressIndicator.post(new Runnable() {
	    	 public void run() {
		    		loadAdditionalAddressBooksFinished();
	    	 }
	     });
	    
	    }
    
    
    /**
     * Called from outside to reload device contacts. If no load is running, it restarts one on a
     * new thread with the spinner shown; otherwise it asks the running loop to re-query.
     */
    public void refreshPhoneAddressBook () {
    	synchronized(this) {
	    	if (mDeviceAddressBookLoadingFinished) 
			{
				
				mFrameAnimation.start();
	        	mProgressIndicator.setVisibility(View.VISIBLE);
	        	// Cleared before the thread starts so that a second call arriving before the new
	        	// load ends sets the reload flag instead of starting another thread.
	        	mDeviceAddressBookLoadingFinished = false;
	        	new Thread() {
	        		 public void run() {
	        			 loadContactList();
	        		 }
	        	}.start();
			}
			else
			{
				mShouldReloadDeviceAddressBook = true;
			}
    	}
    }
    
    /**
     * Loads the server book; the merged book is built when each loader finishes.
     */
    public void loadAdditionalAddressBooks () {    
        // Runs on a worker thread, so the server request blocks only that thread.
        loadServerAddressBook();
        mServerAddressBookLoadingFinished = true;
        
        // Set here without regard to the device loader; the device records are merged in each time
        // a loader's callback runs.
        mAllAddressBookLoadingFinished = true;
        
        mProgressIndicator.post(new Runnable() {
  		     public void run() {
  		    	loadAdditionalAddressBooksFinished();
  		     }
  		});
       
    }
    
    
    
    /**
     * Posted to the UI thread by both loaders, so it runs once for each. It rebuilds the merged
     * book from the device and server books as they stand, then re-applies an active search, or
     * otherwise the current view state.
     */
    private void loadAdditionalAddressBooksFinished() {
        // Rebuilt from scratch each time, so the second callback replaces the merged list made by
        // the first with both sources as they then stand.
        mAllAddressBook.clear();
        synchronized(this) {
        	mAllAddressBook.addAll(mDeviceAddressBook);
        }
        mAllAddressBook.addAll(mServerAddressBook);
    	mFrameAnimation.stop();
   		mProgressIndicator.setVisibility(View.INVISIBLE);
   		
		// An active search is re-applied over the refreshed source; otherwise the current state's
		// list is redrawn.
		if (mSearchPattern != null && mSearchPattern.length() > 0) {
			searchInCurrentAddressBookWithString(mSearchPattern);
		}
		else
			setViewForState(mState);
    }
    
    /**
     * Fetches visitors with the stored username and password and appends one record per visitor
     * that has an Email. A null reply logs a warning, an empty reply adds nothing, and the
     * "Visitor" value is either a list of visitor maps or a single map.
     */
    private void loadServerAddressBook()
    {
    	// load from server
    	HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("username", Preferences.defaultPreferences().username());
		dict.put("password", Preferences.defaultPreferences().password());
		DigiAccess digiAccess = new DigiAccess((dict));
		
        HashMap<String,Object> visitors = digiAccess.getVisitors();
        if (visitors == null) {
        	Log.w("AddEmailController", "fail to get visitors from server.");            	
          	return;        
        }    		
        
        if (visitors.size() == 0) {
            return;            
        }
          
        Object result = visitors.get("Visitor");
        // The exact class decides the shape: an ArrayList holds several visitors, a HashMap holds
        // one.
        if (result.getClass() == ArrayList.class) {
           // 2 or more users here
           ArrayList<Object> res = ((ArrayList<Object>)result);
           Log.d("AddEmailController", "getVisitors result: array");
           for (int i = 0; i < res.size(); ++i) {	
            HashMap<String, Object> record = (HashMap<String, Object>) res.get(i);
           	HashMap<String, Object> recordDict = new HashMap<String, Object>();
           	
           	String firstName = (String)record.get("FirstName");
           	String lastName = (String)record.get("LastName");
           	String name = "";
           	// The name is "First Last": FirstName "Ann" and LastName "Lee" give "Ann Lee", a
           	// missing first name gives " Lee", and both missing give "".
           	if (firstName != null)
           		name = name.concat(firstName);
           	if (lastName != null)
           		name = name.concat(" " + lastName);
           	recordDict.put("name", name);
           	
           	// Only the multi-visitor branch copies Password into the record.
           	String password = (String)record.get("Password");
           	if (password != null)
           		recordDict.put("password", password);
           	
           	// A visitor without Email is dropped, so every server record has exactly one email;
           	// isEmailInServerBook and share read that first entry.
           	String email = (String)record.get("Email");
           	if (email != null)
           	{
           		ArrayList<String> emails = new ArrayList<String>();
           		emails.add(email);
           		recordDict.put("emails", emails);
           	
           		mServerAddressBook.add(recordDict);
           	}
           }
        } 
        else // just one visitor
        if (result.getClass() == HashMap.class) 
        {
        	// Single visitor: the same name and email rules as above, without the password.
        	Log.d("AddEmailController", "getVisitors result: dictionary");
        	HashMap<String, Object> recordDict = new HashMap<String, Object>();
        	
        	String name = "";
        	String firstName = (String)(((HashMap<String, Object>)result).get("FirstName"));
           	if (firstName != null)
           		name = name.concat(firstName);
           	String lastName = (String)(((HashMap<String, Object>)result).get("LastName"));
           	if (lastName != null)
           		name = name.concat(" " + lastName);
           	recordDict.put("name", name);
           	
           	String email = (String)(((HashMap<String, Object>)result).get("Email"));
           	if (email != null)
           	{
           		ArrayList<String> emails = new ArrayList<String>();
           		emails.add(email);
           		recordDict.put("emails", emails);
           	
           		mServerAddressBook.add(recordDict);
           	}
       
        }
               
    }
    
 	/**
 	 * Each filter button stores its state and redraws through setViewForState, which keeps an
 	 * active search applied to the newly chosen source.
 	 */
 	public void allButtonPress() {
    	mState = ViewState.ViewStateAllAddressBook;
    	setViewForState(mState);
    
	}
	
	public void telephoneFiltButtonpress() {
    	mState = ViewState.ViewStateDeviceAddressBook;
    	setViewForState(mState);
    
	}
	
	public void teraboxFiltButtonpress() {
		mState = ViewState.ViewStateServerAddressBook;
		setViewForState(mState);
    
	}
	
	/**
	 * Disables the list until setListEnabled is called, then looks up the tapped row. A row with
	 * no emails returns at once and leaves the list disabled.
	 */
	private void itemWasSelected (int index) {
		mContactList.setEnabled(false);
	    HashMap<String, Object> item = this.mCurrentAddressBook.get(index);
	    ArrayList<String> emails = (ArrayList<String>) (item.get("emails"));
	    if (emails == null || (emails.size() == 0))
	    {
	    	return;
	    }
	    
	    // Only the first email is checked against the server book.
	    int serverIndex = isEmailInServerBook(emails.get(0));
	    if (serverIndex == -1)
	    {
	    	// unknown address: register it as a new visitor
	    	String fname = (String)item.get("name");
	    	if (fname == null)
	    		fname = emails.get(0);
	    	// A new 8-character password is generated for an address not on the server, stored on
	    	// the record, and sent with the new visitor's name, falling back to the email when the
	    	// record has no name, and "." as the last name.
	    	String password = Utils.createPasswordStringWithLength(8L);
	    	item.put("password", password);
	    	RequestManager.defaultManager().createVisitorWithFirstName(fname, ".",emails.get(0), password);
	    
	    }
	    else
	    {
	    	HashMap<String, Object> map = mServerAddressBook.get(serverIndex);
	    }
	    
	    // For a CreateEmailViewController parent, this view is closed with the back action and the
	    // first email is added to the message being composed.
	    if (mParent.getClass() == CreateEmailViewController.class) {
	    	((TeleiphoneMobileActivity)mContext).onBackPressed();
	    	((CreateEmailViewController)mParent).addEmailAddress(emails.get(0));	    	
	    }
	    else if (mParent.getClass() == ShareManager.class) {
	    	
	    }
	}
	
	/**
	 * Sends the selection through the ShareManager parent. Each selected record contributes its
	 * first email, and any email not on the server is first registered as a visitor with a fresh
	 * password.
	 */
	private void share() {
		final ShareManager manager = (ShareManager)mParent;
		final HashMap<String, Object> selectedElements = mSelectedElements;
		// The server emails are collected on the calling thread, so the worker compares against
		// the server list as it stood when Share was pressed.
		final ArrayList<Object> emailsFromServersAddressBook = new ArrayList<Object>(mServerAddressBook.size());
		// first email of every server address book record
		for (HashMap<String, Object> record : this.mServerAddressBook) {
			emailsFromServersAddressBook.add(((ArrayList<Object>)record.get("emails")).get(0));
		}
		
		Runnable r = new Runnable() {
		     public void run() {
		    	ArrayList<Object> emailsForShare = new ArrayList<Object>();
			    
			    // Iterates the selected records by value; the keys only serve to toggle selection
			    // in selectImagePress.
			    for (Object obj : selectedElements.values())
			    {
			    	HashMap<String, Object> item = (HashMap<String, Object>)obj;
			    	String name = item.get("name").toString();
			    	String email = ((ArrayList<String>)item.get("emails")).get(0);
			    
			    	emailsForShare.add(email);
			    	if (!emailsFromServersAddressBook.contains(email))
			    	{
			    		RequestManager.defaultManager().createVisitorWithFirstName(name, ".", email, Utils.createPasswordStringWithLength(8L));
			    	}
			    }
			     	
			    
			    // The manager's flag chooses between sharing an album and sharing an item; both
			    // receive the same email list and empty string arguments.
			    if (manager.mShareAlbum)
			    {
			    	manager.shareAlbumAndSendEmails(null, emailsForShare, "", "");
			    }
			    else
			    {
			    	manager.shareItemAndSendEmails(emailsForShare, "", "");
			    }
		    }
		};
		
		// The worker runs the visitor requests and the share call while the view closes at once
		// through the back action, without waiting for the thread.
		new Thread(r).start();
	    
	    ((TeleiphoneMobileActivity)mContext).onBackPressed();
	
	}

	/**
	 * Linear search over the first email of each server record, using exact, case-sensitive
	 * comparison; returns the record's index or -1.
	 */
	private int isEmailInServerBook(String email) {
		
		for (int i = 0; i < this.mServerAddressBook.size(); i++)
		{
			String currEmail = ((ArrayList<String>)(this.mServerAddressBook.get(i).get("emails"))).get(0);
				
			if (email.equals(currEmail))
				return i;
		}
	    
		return -1;
	}
	
	/**
	 * Re-enables the list that itemWasSelected disables.
	 */
	public void setListEnabled () {
		mContactList.setEnabled(true);
	}
	
	  /**
	   * The view's tag holds the row index in mCurrentAddressBook. Selection is keyed by the
	   * record's "_id", or the first email for server records, and toggles on each press.
	   * CIPreview picks the row's marker drawable, and Share is enabled only while something is
	   * selected.
	   */
	  void selectImagePress(View v) {
		  int index = (Integer) v.getTag();
		    
		    HashMap<String, Object> item = mCurrentAddressBook.get(index);
		    String contactId = item.get("_id") != null ? (String) item.get("_id") : ((ArrayList<String>) item.get("emails")).get(0);
		    
		    if (mSelectedElements.keySet().contains(contactId)) 
		    {
		        item.put("CIPreview", R.drawable.white_round_blue_stroke);
		        mSelectedElements.remove(contactId);
		    }
		    else
		    {
		        item.put("CIPreview", R.drawable.blue_round_checkmark);
		        this.mSelectedElements.put(contactId, item);
		    }
		    mShareButton.setEnabled(mSelectedElements.size() > 0);
		    // Redraws so that the row shows its new marker.
		    mAdapter.notifyDataSetChanged();
		}
		
		/**
		 * Asks for an email in a dialog and opens the device's create-contact screen for it. The
		 * OK button is disabled while the field is empty, and the keyboard's Done or Enter also
		 * submits.
		 */
		public void showAddContactDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		final EditText textView;
	    textView = new EditText(mContext);
	    // Done on the keyboard goes through the editor action listener below rather than the OK
	    // button.
	    textView.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
	    textView.setHint(R.string.createContactHint);
	    alert.setTitle(R.string.createContactTitle);
	    alert.setView(textView);
	    alert.setMessage(R.string.createContactMessage);
	    
	    alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) { 
	    		startAddContactActivity(textView.getText().toString());
	    	  }
	    	});
	    alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    	    // Canceled.
	    		 dialog.cancel();
	    	  }
	    	});
	    alert.setCancelable(true);
	    final AlertDialog alertDialog = alert.create();
	  
	  // The button is toggled after every edit; it can only be looked up once the dialog exists,
	  // which is why the dialog is created before these listeners are added.
	  textView.addTextChangedListener(new TextWatcher() {
			
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	
	        }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.length() > 0);
			}
	    });
	  
	
	 // Submits and closes the dialog through the keyboard action, the same way the OK button does.
	 textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
		            (actionId == EditorInfo.IME_ACTION_DONE)){
		        	startAddContactActivity(textView.getText().toString());
		        	alertDialog.cancel();
		            return true;
		        }
		        return false;
		    }
		});

	 
  	 // Buttons exist only once the dialog is shown, so the initial disabled state has to be set
  	 // here rather than before show.
  	 alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
		   @Override
		    public void onShow(DialogInterface dialog) {
			   if (textView.getText().toString().equals("")) {
				   alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			   }
		   }
	 });
	 
	 alertDialog.show();
	}
	
	/**
	 * Opens the contacts app with a mailto URI for the address; EXTRA_FORCE_CREATE asks for the
	 * create screen even when a contact with that email exists, and the result comes back to the
	 * activity under ADD_CONTACT.
	 */
	private void startAddContactActivity(String emailToAdd) {
		
		final Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("mailto:"+emailToAdd));
		intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
		((TeleiphoneMobileActivity)mContext).startActivityForResult(intent, TeleiphoneMobileActivity.ADD_CONTACT);
	}

}
