/*
 * Shares one item or album with the remote service, then delivers the public link by an SMS
 * screen, an email chooser or the clipboard. A share begins in startDialog, or in
 * shareItemForEmailAndVisitor once an address is known. Either one calls shareItem or shareAlbum,
 * which register this object for "CISharingEndNotification" and pass the request to
 * RequestManager. When that notification arrives, update hands its success flag to endSharingItem,
 * which reads the item's details and public URI and posts the UI work through the Handler. The
 * constructor's flags choose both the request that is made and how the link is delivered.
 */
package com.alnovel.leapdrive.earthlink.Common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.widget.ViewFlipper;

import com.alnovel.leapdrive.earthlink.Controllers.AddEmailViewController;
import com.alnovel.leapdrive.earthlink.Controllers.CreateSMSViewController;
import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;
import com.alnovel.leapdrive.earthlink.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class ShareManager implements java.util.Observer {

	private String mItem;
	private String mEmail;
	private boolean mShouldSendSMS;
	private boolean mShouldSendEmail;
	public boolean mShareAlbum;
	/**
	 * When true, an SMS screen opened for the link is not given this manager.
	 */
	private boolean mIsAlreadyShared;
	private HashMap<String, Object> mVisitor;
	private Context mContext;
	/**
	 * Created in the constructor, so it is bound to the looper of the thread that built this
	 * object; endSharingItem posts its dialog and view changes through it.
	 */
	private Handler mHandler;
	/**
	 * Shown by startDialog when a share starts and dismissed at the start of endSharingItem if it
	 * is non-null.
	 */
	ProgressDialog mLoadingDialog;

	/**
	 * Only stores the arguments and creates the Handler; no request is sent until startDialog or
	 * one of the share methods runs, and a null mail makes an email share ask for an address
	 * first.
	 */
	public ShareManager( Context context,
						 String item,
						 String mail,
						 boolean sendSMS,
						 boolean sendEmail,
						 boolean shareAlbum,
						 boolean isAlreadyShared ) {
		super();
		mItem = item;
		mShouldSendSMS = sendSMS;
		mShouldSendEmail = sendEmail;
		mShareAlbum = shareAlbum;
		mIsAlreadyShared = isAlreadyShared;
		mEmail = mail;
		mContext = context;
		mHandler = new Handler();
	}

	public void startDialog() {
		// An email share with no address shows an AddEmailViewController, created with this
		// manager, instead of starting the request.
		if (mShouldSendEmail && mEmail == null) {
			ViewFlipper flipper = (( TeleiphoneMobileActivity) mContext).getFlipper();
			int countOfViews = flipper.getChildCount();
			flipper.addView( new AddEmailViewController( mContext, this) );
			// countOfViews is the index the new child receives: with 2 children already present,
			// the added view is index 2.
			flipper.setDisplayedChild( countOfViews );
		}
		else {
			mLoadingDialog.show();
			mLoadingDialog.onStart();
			if ( mShareAlbum ) {
				shareAlbum();
			}
			else {
				shareItem();
			}
		}
	}

	void setEmail( String email) {
		mEmail = email;
	}

	/**
	 * Sets the address and starts the share without showing the loading dialog, unlike
	 * startDialog.
	 */
	public void shareItemForEmailAndVisitor( String email, HashMap<String, Object> visitor ) {
		setEmail(email);
		mVisitor = null;
		mVisitor = visitor;
		if ( mShareAlbum) {
			shareAlbum();
		}
		else {
			shareItem();
		}
	}

	/**
	 * Requests a share of mItem with a single permission entry: no write, rename allowed, no
	 * delete.
	 */
	void shareItem() {
		ArrayList<HashMap<String, Object>> perm_array = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> curr_permission = new HashMap<String, Object>();
		HashMap<String, Object> permissions = new HashMap<String, Object>();

		curr_permission.put( "Write", "false");
		curr_permission.put( "Rename", "true");
		curr_permission.put( "Delete", "false");
		perm_array.add( curr_permission );

		permissions.put( "Permission", perm_array );

		// The observer is registered before the request is sent, so it is in place when the end
		// notification is posted.
		NotificationCenter.addObserver( this, "CISharingEndNotification");
		RequestManager.defaultManager().shareItem(mItem, permissions );
	}

	/**
	 * Called from update with the notification's success flag; each exit path removes the
	 * observer.
	 */
	void endSharingItem( boolean successful ) {
		// Posted first, so the loading dialog closes on both success and failure.
		mHandler.post( new Runnable() {
			@Override
			public void run() {
				if (mLoadingDialog != null)
					mLoadingDialog.dismiss();
			}
		});
		final StringBuilder link = new StringBuilder();
		Long type;
		Map<String, Object> objectDetails = null;
		if ( successful ) {
			if ( mShareAlbum ) {
				type = (long)1;
			} else {
				// For a non-album item the entity type comes from the stored object's Z_ENT field:
				// 1 selects album details, 3 folder details and 4 file details, and any other
				// value leaves objectDetails null, which leads to the error dialog.
				type = (Long) RequestManager.defaultManager().fetchObjectForPath( mItem ).get( "Z_ENT" );
			}
			switch ( type.intValue() ) {

				case 1 :
					objectDetails = RequestManager.defaultManager().getAlbumDetails( mItem );
					break;
				case 3:
					objectDetails = RequestManager.defaultManager().getFolderDetails( mItem );
					break;
				case 4:
					objectDetails = RequestManager.defaultManager().getFileDetails( mItem );
					break;

				default:
					break;
			}
			// A link is delivered only when details exist, IsPubliclyShared is the string "true"
			// and PublicURI is non-empty; every other successful case falls through to the error
			// dialog below.
			if ( objectDetails != null ) {
				if ( ((String) objectDetails.get( "IsPubliclyShared")).equals( "true" )) {
					if ( objectDetails.get( "PublicURI" ) != null && !((String) objectDetails.get( "PublicURI" )).equals( "" ) ) {
						link.append( (String) objectDetails.get( "PublicURI" ) );
						// Kept because inside the anonymous Runnable, this refers to the Runnable
						// and not to the manager the SMS screen needs.
						final ShareManager manager = this;
						mHandler.post( new Runnable() {
							@Override
							public void run() {
								ViewFlipper flipper = (( TeleiphoneMobileActivity) mContext).getFlipper();
								// Leaves the email entry screen if it is still showing before the
								// link is delivered.
								if ( flipper.getCurrentView().getClass() == AddEmailViewController.class ) {
									(( TeleiphoneMobileActivity) mContext).onBackPressed();
								}
								// SMS wins when both flags are set; with neither flag set, the
								// link is copied to the clipboard and a confirmation dialog is
								// shown.
								if (mShouldSendSMS) {
									CreateSMSViewController smsController = new CreateSMSViewController( mContext, mItem, false, link.toString() );
									if ( !mIsAlreadyShared ) {
										smsController.setShareManager( manager );
									}
									flipper.addView( smsController );
									flipper.setDisplayedChild( flipper.getChildCount() - 1 );
								}
								else if ( mShouldSendEmail ) {
									Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND );
									emailIntent.setType("plain/text");
									emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mEmail } );
									emailIntent.putExtra( Intent.EXTRA_TEXT, link.toString() );
									// The chooser lets the user pick a mail app; the recipient is
									// prefilled from mEmail and the body is the link.
									mContext.startActivity(Intent.createChooser(emailIntent, mContext.getString( R.string.selectEmailApp )));

								}
								if ( !mShouldSendSMS && !mShouldSendEmail ) {
									ClipboardManager clipboard = ( ClipboardManager ) mContext.getSystemService( Context.CLIPBOARD_SERVICE);
									clipboard.setText( link.toString() );

									AlertDialog.Builder  alert = new AlertDialog.Builder( mContext );
									alert.setTitle( R.string.LinkCopiedTitle );
									alert.setMessage( R.string.LinkCopiedMessage );
									alert.setPositiveButton( R.string.Ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									}
									);
									AlertDialog alertDialog = alert.create();
									alertDialog.show();
								}
							}
						});
						// Removed right after posting, before the runnable has necessarily run.
						NotificationCenter.removeObserver( this, "CISharingEndNotification");
						return;
					}
				}
			}
			mHandler.post( new Runnable() {
				@Override
				public void run() {
					View v = (( TeleiphoneMobileActivity) mContext).getFlipper().getCurrentView();
					// Re-enables the email screen's list only when that screen is the current
					// view.
					if (v.getClass() == AddEmailViewController.class) {
						(( AddEmailViewController) v).setListEnabled();
					}
					AlertDialog.Builder  alert = new AlertDialog.Builder( mContext );
					alert.setTitle( R.string.anErrorCorruped );
					alert.setMessage( R.string.getPublicURIFailed );
					alert.setPositiveButton( R.string.Ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}
					);
					AlertDialog alertDialog = alert.create();
					alertDialog.show();
				}
			});
			NotificationCenter.removeObserver( this, "CISharingEndNotification");
			return;
		}
		// On failure no dialog is shown; only the email screen's list is re-enabled.
		mHandler.post( new Runnable() {
			@Override
			public void run() {
				View v = (( TeleiphoneMobileActivity) mContext).getFlipper().getCurrentView();
				if ( v.getClass() == AddEmailViewController.class ) {
					(( AddEmailViewController) v).setListEnabled();
				}

			}
		});
		NotificationCenter.removeObserver( this, "CISharingEndNotification");
	}

	public void shareItemAndSendEmails( ArrayList<Object> emails, String subject, String message ) {

		HashMap<String, Object> permissions = createPermissionsForEmails( emails, mItem.startsWith( "/*My Backup" ) );
		RequestManager.defaultManager().shareItemByEmail( mItem, permissions, message, subject );
	}

	/**
	 * Shares mItem as an album with mEmail as the only recipient, using fixed subject and message
	 * text and false as the last flag, then waits for the end notification.
	 */
	void shareAlbum() {
		ArrayList<Object> ItemArray = new ArrayList<Object> ();
		ArrayList<Object> EmailArray = new ArrayList<Object> ();
		ItemArray.add( mItem );
		EmailArray.add( mEmail );
		NotificationCenter.addObserver( this, "CISharingEndNotification");
		RequestManager.defaultManager().shareAlbum( ItemArray, EmailArray, "subject", "message", false );
	}

	/**
	 * A null albums list falls back to a list holding only mItem; the request passes true as the
	 * last flag and registers no observer.
	 */
	public void shareAlbumAndSendEmails( ArrayList<Object> albums, ArrayList<Object> emails, String subject, String message ) {
		if ( albums == null ) {
			albums = new ArrayList<Object>(1);
			albums.add( mItem );
		}
		RequestManager.defaultManager().shareAlbum( albums, emails, subject, message, true );
	}

	/**
	 * Builds one entry per address, each with Write false and the Visitor escaped by
	 * Utils.replaceXMLReserverdSymbols. readOnly sets Rename and Delete to false, otherwise both
	 * are true. For example, two addresses with readOnly false give a Permission list of two
	 * entries that each allow rename and delete. An empty list gives an empty Permission list, and
	 * every element must be a String or the cast fails.
	 */
	HashMap<String, Object> createPermissionsForEmails( ArrayList<Object> emails, boolean readOnly ) {
		ArrayList<Object> perm_array = new ArrayList<Object>();
		HashMap<String, Object> curr_permission;
		String mail;

		for( int i = 0; i < emails.size(); i++) {
			mail = ( String ) emails.get(i);
			curr_permission = new HashMap<String, Object>();
			curr_permission.put( "Visitor", Utils.replaceXMLReserverdSymbols( mail ) );
			curr_permission.put( "Write", "false" );
			if ( readOnly) {
				curr_permission.put( "Rename", "false" );
				curr_permission.put( "Delete", "false" );
			} else {
				curr_permission.put( "Rename", "true" );
				curr_permission.put( "Delete", "true" );
			}
			perm_array.add( curr_permission );
		}
		HashMap<String, Object> permissions = new HashMap<String, Object>();
		permissions.put( "Permission", perm_array );
		return permissions;
	}

	@Override
	public void update( Observable observable, Object data ) {
		String notificationName = (String) ((HashMap<String, Object>) data).get( "name" );
		if ( notificationName.equals( "CISharingEndNotification" )) {
			endSharingItem(((Boolean) ((HashMap<String, Object>) data).get( "success" )).booleanValue() );
		}
	}

	/**
	 * Withdraws the share with an empty address: stopSharingFileCollections for albums,
	 * removeShare for other items, each passing true as the final flag.
	 */
	public void cancelShare() {
		Log.d( "ShareManager", "cancelShare for : " + mItem );
		if ( mShareAlbum ) {
			ArrayList<Object> ItemArray = new ArrayList<Object> ();
			ArrayList<Object> EmailArray = new ArrayList<Object> ();
			ItemArray.add( mItem );
			EmailArray.add( "" );
			RequestManager.defaultManager().stopSharingFileCollections( ItemArray, EmailArray, true );
		} else {

			RequestManager.defaultManager().removeShare( mItem, "", true );
		}
	}

}
