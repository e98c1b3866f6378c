/*
 * Runs a background daemon thread that works through pending upload orders from DBManager, sending
 * each local file to the server in chunks through DigiAccess and then committing it. run fetches
 * batches of orders and calls uploadFile for each one. uploadFile marks the order, streams chunks
 * with retries while the connection is down, then commits and stores the new download URI, posting
 * notifications about start, progress, failure and finish. Other threads cancel a path through
 * cancelUploadOfFileAtPath, which adds it to a set guarded by this object's lock; uploadFile
 * checks that set between chunks. Connection notifications and waitForConnection share the
 * mIsPaused flag, which holds retries while offline.
 */
package com.alnovel.leapdrive.earthlink.Common;

import android.content.ContentValues;
import android.util.Log;

import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;
import com.alnovel.leapdrive.earthlink.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;

/**
 * Also an Observer: the constructor registers it with NotificationCenter, and update forwards
 * connection-status changes to connectionStatusDidChange.
 */
public class Uploader extends Thread implements java.util.Observer 
{
	private static String Tag= "Uploader" ;
	private boolean mShouldStop = false;
	/**
	 * Chunk size in bytes for each writeData call. With 3G sync on it is scaled by uploadingSpeed,
	 * so a speed of 2.5 gives 250000 bytes.
	 */
	private int DEFAULT_SIZE = 100000; 
	/**
	 * Limit in ms on the retries of one chunk write or of the commit, counted from that step's
	 * first attempt.
	 */
	private long DEFAULT_TIMEOUT = 600000; // 10 min
    private DigiAccess mDigiAccess;
    /**
     * Paths whose upload was canceled, read and written only under synchronized(this). uploadFile
     * removes a path once it has cleaned up after the cancel.
     */
    private HashSet<String> mCanceledUploads; 
    /**
     * True while offline; written by waitForConnection and by connection notifications.
     */
    private boolean mIsPaused;
    
	Uploader(DigiAccess digiAccess) {
		// Daemon, so a running upload does not keep the process alive on its own.
		this.setDaemon(true);
		mDigiAccess  = digiAccess;
    	mCanceledUploads = new HashSet<String>();
		// Starts paused if there is no connection at construction time.
		mIsPaused = !DigiAccess.hasInternetConnection();
		// register observer for connection status notifications
		NotificationCenter.addObserver(this, "CIConnectionStatusChangedNotification");
	}
	
	/**
	 * Uploads the file of one order. Every return is false, so the outcome is carried by the order
	 * status (1 while running, 0 after a failure, 2 after a commit) and by the posted
	 * notifications. A missing ZDOWNLOADURI returns before any upload, and a path that is not an
	 * existing file drops the order.
	 */
	@SuppressWarnings("unchecked")
	private boolean uploadFile(Integer fileId, HashMap<String, Object> uploadOrder) throws Exception 
    {
    	String path = null;
    	Log.d(Tag,"Setting Status");
    	DBManager dbManager = DBManager.getDefaultDBManager();
    	// Marks the order as in progress (status 1) before the file record is read.
    	dbManager.changeUploadOrderStatus(uploadOrder, 1);
    	HashMap<String, Object> file = dbManager.getFileInfo(fileId);
    	try
    	{
    		// Any exception here, such as a null file map or a non-String value, is logged and
    		// leaves path null, which ends the call.
    		path = (String) file.get("ZDOWNLOADURI") ;
    	}
    	catch( Exception eX ) 
    	{
    		eX.printStackTrace();
    	}
    	
    	if( path == null )
    	{
    		return false;
    	}
    		
    	File localFile = new File(path);
    	Long size = (Long)file.get("ZSIZE");
    	Log.i(Tag,"url.exists() : " + localFile.exists());
		Log.i(Tag,"url.isFile() : " + localFile.isFile());
		Log.i(Tag,"url : " + localFile.toString());
    	if (localFile.isFile() && localFile.exists()) 
    	{
    		// Server-side path built from the file record; it is the key for cancel checks,
    		// notifications, writeData and commit.
    		String uploadPath = dbManager.createPathStringFor(file);
    		FileInputStream uploadFile = new FileInputStream(localFile);
    		Float packageSize;
    		if(Preferences.defaultPreferences().shouldSyncWith3G())
    			packageSize = DEFAULT_SIZE * Preferences.defaultPreferences().uploadingSpeed(); 
    		else
    			packageSize = (float) DEFAULT_SIZE;
    		// Offset in the server file for the next chunk; it grows by each chunk's length.
    		long start = 0;
    		packageSize.intValue();  
    		
    		Log.d(Tag,"Upload Path is " + uploadPath);
    		// The first upload ever posts an upload-speed notice once and sets the preference,
    		// instead of the usual started notice.
    		if( !Preferences.defaultPreferences().isNotUploadFirstTime() )
        	{
        		// Notify that upload started first time
    			HashMap<String, Object> userInfo = new HashMap<String, Object>();
    			userInfo.put("CIMessageType", CommonIdentifiers.CINotificationTypes.UPLOAD_SPEED_STATE);
                NotificationCenter.postNotification("CIShowNotificationNotification", userInfo);   
                Preferences.defaultPreferences().setIsNotUploadFirstTime(true);
        	}
    		else
    		{
    			// Notify that upload started
    			HashMap<String, Object> errorParameters = new HashMap<String, Object>();
            	errorParameters.put("CIErrorType", CommonIdentifiers.CIUploadStateType.CIUploadStarted);
            	errorParameters.put("CIPath", uploadPath);
            	
    			HashMap<String, Object> uInfo = new HashMap<String, Object>();
                uInfo.put("CIMessageType", CommonIdentifiers.CINotificationTypes.FILE_UPLOAD_STATE);  
                uInfo.put("CIParameters", errorParameters);
                NotificationCenter.postNotification("CIShowNotificationNotification", uInfo);
    		}

    		// Each pass sends one chunk. The loop ends at end of file (available() returns 0), on
    		// a cancel of this path or on a stop request; the cancel and stop cases are handled
    		// after the loop.
    		while (uploadFile.available() != 0 && this.isAlive() && !isUploadCanceledForPath(uploadPath) && !mShouldStop) 
    		{
    			int numberOfBytes;
    			// The chunk size is read again on each pass, so a change of the 3G setting or of
    			// the speed takes effect on the next chunk.
    			if(Preferences.defaultPreferences().shouldSyncWith3G())
    				numberOfBytes = (int) (DEFAULT_SIZE * Preferences.defaultPreferences().uploadingSpeed()); 
    			else
    				numberOfBytes = DEFAULT_SIZE;
    			byte[] buffer;
        			
    			// read bytes
        		if (uploadFile.available() > numberOfBytes)
    			{
        			buffer = new byte[numberOfBytes];
        			uploadFile.read(buffer, 0, numberOfBytes);
    			}
    			else
    			{
    				buffer = new byte[uploadFile.available()];
    				numberOfBytes = uploadFile.read(buffer);
    			}
        			
    			// The timeout clock starts once per chunk, before the first attempt, so time spent
    			// in waitForConnection counts toward it.
    			long timeForUploadStart = new Date().getTime();
    			long timeFromUploadStart;
    			// retry the write until it succeeds, is canceled or times out
    			do
    			{
    				waitForConnection();
    				timeFromUploadStart = new Date().getTime() - timeForUploadStart;
       				// The error is cleared before each attempt so that hasError reflects only this
       				// write.
       				mDigiAccess.resetError();
    				// The write is retried only when its error comes with no connection or a
    				// failed SOAP response. Any other error leaves the loop at once and is handled
    				// as a failure below.
    				mDigiAccess.writeData(buffer, start, numberOfBytes, uploadPath);
    			}
    			while( mDigiAccess.hasError() && (!DigiAccess.hasInternetConnection() || mDigiAccess.isSOAPResponseFailed()) && !isUploadCanceledForPath(uploadPath) && timeFromUploadStart <= DEFAULT_TIMEOUT && !mShouldStop );
    							
    			// A stop request leaves the order at status 1 and posts nothing.
    			if (mShouldStop)
    				return false;
        		
        		// Failure means the last write still has an error or its attempt began past the
        		// limit. A canceled path keeps its status instead of being reset to 0, and the
        		// failure notice goes out with alert false.
        		if (mDigiAccess.hasError() || timeFromUploadStart > DEFAULT_TIMEOUT)
        		{
        			if (!isUploadCanceledForPath(uploadPath))
        			{
        				dbManager.changeUploadOrderStatus(uploadOrder, 0);
        			}
        			
        			// Notify that upload Failed
        			HashMap<String, Object> errorParameters = new HashMap<String, Object>();
                	errorParameters.put("CIErrorType", CommonIdentifiers.CIServerErrorType.CIServerErrorTypeFileUploadFailed);
                	errorParameters.put("CIPath", uploadPath);
                	errorParameters.put("alert", "false");
        			
        			HashMap<String, Object> uInfo = new HashMap<String, Object>();
                    uInfo.put("CIMessageType", CommonIdentifiers.CINotificationTypes.SERVER_ERROR_HAS_OCCURED); 
                    uInfo.put("CIParameters", errorParameters);  
                    Log.e(Tag, "DigiAccess.hasError() or operation TIMED OUT");
                    NotificationCenter.postNotification("CIShowNotificationNotification", uInfo);

        			return false;
        		}
		
    			// Advances by the bytes in the buffer, which is the shorter remainder on the last
    			// chunk.
    			start += buffer.length;
    			
    			Log.d(Tag,"Updating bytes uploaded to " + start);
    			try
    			{
    				Long bytesUploaded = start;
    				ContentValues valuesUpload = new ContentValues();
    	            valuesUpload.put("ZBYTESUPLOADED", bytesUploaded);
    	            // No lock on the database object here: a listing thread inside a transaction
    	            // holds the connection and waits for that lock, so holding it deadlocks both.
    	            dbManager.getDataBase().update("ZUPLOADORDER", valuesUpload, "_id = "+uploadOrder.get("_id"), null);
    	            if(!isUploadCanceledForPath(uploadPath))
    	        	{
    					HashMap<String, Object> uInfo1 = new HashMap<String, Object>();
    					uInfo1.put("CIPath", uploadPath);
    					// Progress is capped at size - 1, so the full size is reported only by the
    					// notification after a successful commit. Example: with size 250000 and
    					// 250000 bytes sent, 249999 is reported.
    					if(size > bytesUploaded)
    						uInfo1.put("CIUploadedSize", bytesUploaded.toString());
    					else
    						uInfo1.put("CIUploadedSize", String.valueOf(size - 1));
    					uInfo1.put("CISize", size.toString());
                        NotificationCenter.postNotification("CIBytesUploadedNotification", uInfo1);
    	        	}
    			}
    			catch (Exception e)
    			{
    				// If the update or the notification throws, progress goes straight to
    				// RequestManager.bytesUploaded, with Long values instead of strings and with
    				// no cap.
    				Log.e(Tag, " Exeption in code for posting CIBytesUploadedNotification");
    				e.printStackTrace();
    				Log.d(Tag, "attempting to call bytesUploaded() without notification");
    				HashMap<String, Object> uInfo1 = new HashMap<String, Object>();
    				uInfo1.put("CIPath", uploadPath);
    				uInfo1.put("CIUploadedSize", start);
    				uInfo1.put("CISize", size);
    				RequestManager.defaultManager().bytesUploaded(uInfo1);
    			}
    		}// end while
    		
    		uploadFile.close();
    		
    		Log.i(Tag, "isUploadCanceledForPath(" + uploadPath + ") == " + isUploadCanceledForPath(uploadPath));
    		
    		if (mShouldStop)
        		return false;
        	
    		// On cancel, the order and cached entries are dropped. The local file is deleted only
    		// if its parent is the app cache folder, so files elsewhere are kept.
    		if (isUploadCanceledForPath(uploadPath))
    		{
    			Log.d(Tag, "INFO: Upload was canceled for path " + uploadPath);
    			dbManager.deleteUploadOrder(file);
    			RequestManager.defaultManager().cleanCaches(file.get("ZPATHHASH") + "."+Utils.pathExtension((String) file.get("ZDOWNLOADURI"))); 
    			// delete file in cache
				if(localFile.getParentFile().equals(TeleiphoneMobileActivity.getCacheLocation())){
					try{
						Log.e(Tag, " deleting cache file for canceled upload ! result : " + localFile.delete());
					}catch(Exception e){
						Log.w(Tag, " exception while deleting cache file for canceled upload !!!");
	    				e.printStackTrace();
					}
				}

				// Taking the path out of the set lets a later upload to the same path run instead
				// of being seen as canceled.
				synchronized (this) 
    			{
    				mCanceledUploads.remove(uploadPath);
    			}
				
        		return false;
    		}
    		
    			// Commit retries follow the same rules as chunk writes, except that they don't
    			// check for cancel and they also stop once commit returns a non-null result.
    			long timeForCommitStart = new Date().getTime();
    			long timeFromCommitStart;
    			Map<String, Object> commitResult = null;
    			do
    			{
    				waitForConnection();
    				timeFromCommitStart = new Date().getTime() - timeForCommitStart;
    				mDigiAccess.resetError();
    				commitResult = mDigiAccess.commit(uploadPath);
    			}
    			while(mDigiAccess.hasError() && (!DigiAccess.hasInternetConnection() || mDigiAccess.isSOAPResponseFailed()) && timeFromCommitStart <= DEFAULT_TIMEOUT && !mShouldStop && commitResult == null);
    			
    			if (mShouldStop)
        		{
        			return false;
        		}
    			
    			// Reads OperationResult.OperationStatus from the commit result; null means no
    			// result arrived.
    			String operationStatus = commitResult == null ? null : ((Map<String, Object>)commitResult.get("OperationResult")).get("OperationStatus").toString();
    			
    			// A non-Success result is handled like a cancel: the order, caches and cached copy
    			// are dropped, and the failure is posted with alert "true". Timeouts, write errors
    			// and a commit without result post it with alert "false".
    			if (operationStatus != null && !operationStatus.contains("Success"))
    			{
    				Log.d(Tag, "INFO: Upload was canceled for path " + uploadPath);
        			dbManager.deleteUploadOrder(file);
        			RequestManager.defaultManager().cleanCaches(file.get("ZPATHHASH") + "."+Utils.pathExtension((String) file.get("ZDOWNLOADURI"))); 
        			// delete file in cache
    				if(localFile.getParentFile().equals(TeleiphoneMobileActivity.getCacheLocation())){
    					try{
    						Log.e(Tag, " deleting cache file for canceled upload ! result : " + localFile.delete());
    					}catch(Exception e){
    						Log.w(Tag, " exception while deleting cache file for canceled upload !!!");
    	    				e.printStackTrace();
    					}
    				}
        			
    				HashMap<String, Object> uInfo1 = new HashMap<String, Object>();
					uInfo1.put("CIPath", Utils.getParentPath(uploadPath));
					NotificationCenter.postNotification("CIDirectoryContentsUpdateFinishedNotification", uInfo1);	
        			
    				// Notify that upload Failed
        			HashMap<String, Object> errorParameters = new HashMap<String, Object>();
                	errorParameters.put("CIErrorType", CommonIdentifiers.CIServerErrorType.CIServerErrorTypeFileUploadFailed);
                	errorParameters.put("CIPath", uploadPath);
                	errorParameters.put("alert", "true");
        			
        			HashMap<String, Object> uInfo = new HashMap<String, Object>();
                    uInfo.put("CIMessageType", CommonIdentifiers.CINotificationTypes.SERVER_ERROR_HAS_OCCURED); 
                    uInfo.put("CIParameters", errorParameters);  
                    NotificationCenter.postNotification("CIShowNotificationNotification", uInfo);

            		return false;
    			}
    			
        		// A missing result or a timeout resets the order to 0 but keeps the order and the
        		// file, unlike a non-Success status.
        		if (operationStatus == null || timeFromCommitStart > DEFAULT_TIMEOUT)
        		{
        			Log.d(Tag, "Upload TIMED OUT, setting status");
        			dbManager.changeUploadOrderStatus(uploadOrder, 0);
        			
        			// Notify that upload Failed
        			HashMap<String, Object> errorParameters = new HashMap<String, Object>();
                	errorParameters.put("CIErrorType", CommonIdentifiers.CIServerErrorType.CIServerErrorTypeFileUploadFailed);
                	errorParameters.put("CIPath", uploadPath);
                	errorParameters.put("alert", "false");
        			
        			HashMap<String, Object> uInfo = new HashMap<String, Object>();
                    uInfo.put("CIMessageType", CommonIdentifiers.CINotificationTypes.SERVER_ERROR_HAS_OCCURED); 
                    uInfo.put("CIParameters", errorParameters);  
                    NotificationCenter.postNotification("CIShowNotificationNotification", uInfo);

            		return false;
        		}
        		
        		Log.d(Tag, "Upload Completed, setting status and new DownloadUrl");
    			// The read state kept under the hash of the local path moves to the hash of the
    			// server path.
    			String oldFilePathHash = String.valueOf(DBManager.hashForPath(path));
    			String newFilePathHash = String.valueOf(DBManager.hashForPath(uploadPath));
    			RequestManager.defaultManager().setReadHashToNewHash(oldFilePathHash, newFilePathHash);
    			// The committed file's DownloadUri is stored for the file, and the order is set to
    			// status 2.
    			String downloadUrl = ((Map<String, Object>)commitResult.get("File")).get("DownloadUri").toString();
    			dbManager.changeDownloadURLforFile(fileId, downloadUrl);
    			dbManager.changeUploadOrderStatus(uploadOrder, 2);
    			HashMap<String, Object> uInfo1 = new HashMap<String, Object>();
				uInfo1.put("CIPath", uploadPath);
				uInfo1.put("CIUploadedSize", size.toString());
				uInfo1.put("CISize", size.toString());
                NotificationCenter.postNotification("CIBytesUploadedNotification", uInfo1);
                
                
                // Notify that upload finished
    			HashMap<String, Object> errorParameters = new HashMap<String, Object>();
            	errorParameters.put("CIErrorType", CommonIdentifiers.CIUploadStateType.CIUploadFinished);
            	errorParameters.put("CIPath", uploadPath);
            	
    			HashMap<String, Object> uInfo = new HashMap<String, Object>();
                uInfo.put("CIMessageType", CommonIdentifiers.CINotificationTypes.FILE_UPLOAD_STATE);  
                uInfo.put("CIParameters", errorParameters);
                NotificationCenter.postNotification("CIShowNotificationNotification", uInfo);
                
                
        	}
    		else
    		{
    			// The local file is gone, so the order and caches are dropped and the folder view
    			// is told to refresh. No failure notice is posted.
    			dbManager.deleteUploadOrder(file);
    			RequestManager.defaultManager().cleanCaches(file.get("ZPATHHASH") + "."+Utils.pathExtension((String) file.get("ZDOWNLOADURI"))); 
    			Log.w(Tag, "INFO: Upload was terminated for path " + file.get("ZDOWNLOADURI") +" file not found");
    			HashMap<String, Object> uInfo = new HashMap<String, Object>();
    			String paths = dbManager.createPathStringFor(file);
    			uInfo.put("CIPath", paths);
				NotificationCenter.postNotification("CIDirectoryContentsUpdateFinishedNotification", uInfo);	
				
    		}
        	return false;
    }
	
	/**
	 * Marks the path canceled in the database and in the set under one lock; uploadFile sees it
	 * between chunks. A null path is ignored.
	 */
	public void cancelUploadOfFileAtPath(String filePath)
    {
    	if (filePath != null)
    	{
    		synchronized (this) 
    		{
    			DBManager.getDefaultDBManager().setFileCancelForUpload(filePath);
    			mCanceledUploads.add(filePath);
			}
    	}
    }
	
	/**
	 * Asks the running upload to stop at its next check; run clears the flag once it breaks out of
	 * its loop.
	 */
	public void setShouldStop()
	{
		mShouldStop = true;
	}
	
	public boolean isUploadCanceledForPath(String filePath)
    {
		synchronized (this) 
		{
			return mCanceledUploads.contains(filePath);
		}
    }
	
	public static boolean isUploadCanseled()
	{
		return false;
	}

	
	/**
	 * Calls RequestManager.removeFile for each canceled path, then empties the set, all under the
	 * lock so no cancel is added in between.
	 */
	public void removeAllCanceledUploads()
	{
		Log.d("INFO:", "Removing all canceled uploads.");  
		synchronized (this) 
		{
			for (String filePath: mCanceledUploads)
	    	{
	    		RequestManager.defaultManager().removeFile(filePath);
			}
			
			mCanceledUploads.clear();
		}
	}
    
	
	/**
	 * Works in batches: fetches the new uploads, uploads each one in turn, then fetches again
	 * until a batch is empty. An exception in one upload is logged and the next order goes on. A
	 * failed first fetch ends the thread at once; a later failed fetch clears the stop flag and
	 * ends it.
	 */
	@SuppressWarnings("unchecked")
	public void run()
    {
        Log.d(Tag, "Thread Runnign!");
        DBManager dbManager = DBManager.getDefaultDBManager();
        ArrayList<HashMap<String, Object>> uploadArray = null;
       
        try
        {
        	uploadArray = dbManager.getNewUploads();
        }
        catch (Exception e)
        {
        	Log.w(Tag, "dbManager.getNewUploads() returned null");
		}
      
        if(uploadArray != null)
        {
        	Log.d(Tag, " uploadArray count : " + uploadArray.size() + "; Uploader.isAlive : " + this.isAlive()); 
            while (uploadArray.size() > 0 && this.isAlive()) 
            {
            	Log.d(Tag, "Doing fetch... and array count is " + uploadArray);
            	for (HashMap<String, Object> uploadOrder : uploadArray) 
            	{
            		Log.d(Tag, "Uploading File " + uploadOrder);
            		
            		try
        			{
            			uploadFile((int)(long)((Long)uploadOrder.get("ZFILE")), uploadOrder);
                	} 
            		catch (Exception e)
            		{
            			e.printStackTrace();
            			Log.e(Tag,"some exception in uploadFile()");
					}
            		
            	}// end for
            	 
            	// The stop flag is checked only after the whole batch. The remaining orders in the
            	// batch still enter uploadFile, which returns once it sees the flag.
            	if (mShouldStop)
            	{
            		mShouldStop = false;
            		break;
            	}
           	 	
            	try
            	{
            		uploadArray = dbManager.getNewUploads();
            	}
            	catch (Exception e)
            	{
            		mShouldStop = false;
            		break;
				} 
            } // end while
            
            Log.d(Tag, "Uploader Thread FINISHED!" ); 
        }
    }
	
	

	/**
	 * Called by NotificationCenter for the registered connection notification; data carries the
	 * status map.
	 */
	@Override
	public void update(Observable observable, Object data) 
	{
		connectionStatusDidChange(data);
		
	}
	
	/**
	 * Expects a HashMap with an Integer CIConnectionStatus. A value of 0 pauses and any other
	 * value resumes.
	 */
	@SuppressWarnings("unchecked")
	public void connectionStatusDidChange(Object notification)
    {
    	HashMap<String, Integer> dict = new HashMap<String, Integer>();
    	
    	if (notification.getClass().isInstance(dict))
    	{	
    		dict = (HashMap<String, Integer>)notification;
		}
    	Integer connStatus = (Integer)dict.get("CIConnectionStatus");
		mIsPaused = connStatus.intValue() == 0 ? true : false;
		Log.d(Tag, "Connection state changed. Is paused = ." + mIsPaused);
    }
	
	/**
	 * Blocks the upload thread while there is no connection. It checks hasInternetConnection,
	 * sleeps three 5-second steps (15 s) and checks again, so it returns within about 15 s of the
	 * connection coming back. An interrupt is logged and the sleep count still advances.
	 */
	public void waitForConnection()
	{
			int localCounter = 0;
			mIsPaused = !DigiAccess.hasInternetConnection();
		while (mIsPaused)
		{
			Log.d(Tag, "Going to sleep");
			 
			while (localCounter < 3)
			{
				try 
	    		{
	    			Thread.sleep(5000);  
	    			Log.d(Tag, "INFO: Going to sleep"); 
	    		} 
	    		catch (InterruptedException e)
	    		{
	    			e.printStackTrace();
	    		}	// end catch	
	    		
	    		localCounter++;
			}
			mIsPaused = !DigiAccess.hasInternetConnection();
			localCounter = 0;
		}
	}
}
