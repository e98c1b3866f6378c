/*
 * Keeps one LocalReadCache per file hash in the in-memory map mCaches, built from a
 * directory-entry row, and resumes that file's download through DigiAccess when the cache is
 * incomplete and a download may start. When a download finishes, the row's ZHASLOCALREADCACHE flag
 * is set to 1, so a later call for the same hash, once the map entry is gone, takes the local-file
 * branch. deleteFileListFromPolicy runs the other way: it sums ZSIZE over flagged rows not
 * referenced by pending upload orders, then deletes cache files oldest-access first and clears
 * their flag until the total fits the policy's MainCache limit.
 */
package com.alnovel.leapdrive.earthlink.Common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;
import com.alnovel.leapdrive.earthlink.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CacheManager {
	
	private final static String TAG = "CacheManager";
    /**
     * Entries whose last access is newer than this many seconds are not deleted; it is multiplied
     * by 1000 to compare with millisecond times, so 30 becomes 30000 ms.
     */
    private final static Integer CACHE_CLEANUP_DELAY                    = 30;		// set in seconds

    DigiAccess mDigiAccess;
	
	/**
	 * Values are LocalReadCache objects cast on every read; deleteFileListFromPolicy removes keys
	 * of the form "hash.ext", so callers' hash strings follow that form for removal to match.
	 */
	HashMap<String, Object> mCaches;

	public CacheManager(DigiAccess digi)
	{
		mDigiAccess = digi;
		mCaches = new HashMap<String, Object>();
	}
	
	//
	// Interface
	//
	
	public LocalReadCache getReadCacheForHash(String hashString, HashMap<String, Object> object) throws IOException
	{
	    // Must not be null: File's constructor throws NullPointerException before the null check
	    // further down is reached.
	    String downloadURL = (String)object.get("ZDOWNLOADURI");

        File urlFile = new File(downloadURL);
        URL    url = urlFile.toURI().toURL();
        // On a cache hit neither creation branch runs and path stays null, and that null is what
        // threadedStreamingWithURL then receives.
        LocalReadCache readCache = (LocalReadCache) mCaches.get(hashString);

		String path = null;
		if (null == readCache)
		{
	        Log.i(TAG, "HASLOCALREADCACHE : " + object.get("ZHASLOCALREADCACHE"));
	        // check for the presence of a local sandbox file 
	        if ( (Long)object.get("ZHASLOCALREADCACHE") != 0 )
	        {
	            Log.d(TAG, "We have local read cache");
	            // there is a local copy. Read directly from that. This is equivalent to a completely fetched file read cache
	            path = TeleiphoneMobileActivity.getCacheLocation().getPath();
	        	path = Utils.stringByAppendingPathComponent(path, hashString);
	        	url = new File(path).toURI().toURL();
	        	
	        	Log.d(TAG, "initiating readCache with local URI");
	        	
	            // Built from a file URL here but from a plain path string in the empty-cache
	            // branch.
	            readCache = new LocalReadCache(url);
	            mCaches.put(hashString, readCache);
	            readCache = (LocalReadCache) mCaches.get(hashString);
	            
	            // The early return tests the ZDOWNLOADURI file, not the cache file at path; if it
	            // is absent, control falls through to the fetch check.
	            if (urlFile.exists())
	                return readCache;
	        } else {
	            Log.d(TAG, "initiating empty read cache");
	            path = TeleiphoneMobileActivity.getCacheLocation().getPath();
	        	path = Utils.stringByAppendingPathComponent(path, hashString);

	            readCache = new LocalReadCache(path);
	            mCaches.put(hashString, readCache);
	            readCache = (LocalReadCache) mCaches.get(hashString);
	        }
		}

	    
	    
		// The "localhost" value is swapped for the cache's own path, so the isFile test below
		// treats it as a local file.
		if (downloadURL.equals("localhost")) {
	        downloadURL = readCache.getLocalPath();
	    }

        Log.i(TAG, "readCache != null : " + (readCache != null) );
        Log.i(TAG, "mDigiAccess.isDownloadingFile(" + hashString + ") : " + mDigiAccess.isDownloadingFile(hashString) );
        Log.i(TAG, "mDigiAccess.pendingCancel(" + hashString + ") : " + mDigiAccess.pendingCancel(hashString) );
        Log.i(TAG, "readCache.isDownloadComplete() : " + readCache.isDownloadComplete() );

	    // if we have to fetch more data
	    if ( (readCache != null) && (!mDigiAccess.isDownloadingFile(hashString) || mDigiAccess.pendingCancel(hashString)) && !readCache.isDownloadComplete())
	    {
	        if (downloadURL == null )
	        {
	            readCache = null;
	        } else {
	            boolean useHTTPS = false;
	            if (!DigiAccess.ShouldUseHTTPS()) {
	                downloadURL = downloadURL.replace("https", "http");
	                useHTTPS = false;
	            }

	            // the download URI may also be a path to a local file
	            if (!new File(downloadURL).isFile())
	            {
	                // it is a URL, not a local path
	                downloadURL = mDigiAccess.appendLogonTokenToStringURL(downloadURL);
	                // The logon-token URL must parse, or MalformedURLException, an IOException,
	                // leaves the method.
	                url = new URL(downloadURL);
	            }
	            else
	            {
	            	// its a local file
	            	url = new File(downloadURL).toURI().toURL();
	            }
                
                // Streaming starts at the cache's resume position, so bytes already held are not
                // fetched again.
                long resumePosition = readCache.resumePosition();

	            
                boolean hasWiFi = DigiAccess.isLocalWiFiAvailable();
                boolean shouldUse3G = Preferences.defaultPreferences().shouldSyncWith3G();
                
	            // With no WiFi and 3G sync turned off, null is returned instead of the cache, so
	            // callers must handle null.
	            if(!(hasWiFi) && !(shouldUse3G)) {
	            	Log.e(TAG, " NO WiFi && NO 3G Sync!");
		            readCache = null;
	            } else {
		            // this is a blocking call
	            	mDigiAccess.threadedStreamingWithURL(url, hashString, path, resumePosition, readCache, useHTTPS);
	            	mDigiAccess.cleanupThreadedDownload(hashString, readCache);
	            	if (readCache.isDownloadComplete())
	                {
	                	// The extension is stripped and the rest parsed as a row hash, e.g.
	                	// "123.jpg" gives 123; a non-numeric base throws NumberFormatException.
	                	Long pathHash = Long.valueOf(Utils.deletePathExtension(hashString));
	                	
	                	Log.d(TAG, "Setting Local Read Cache to true for " + hashString);
	                	
	                	// we have a file that should be cached locally
		                Cursor newObj = RequestManager.defaultManager().getDBContext().fetchDirectoryEntryWithHash(pathHash);
		                // Assumes the row exists; on an empty cursor getInt throws.
		                newObj.moveToFirst();
		                int id = newObj.getInt(newObj.getColumnIndex("_id"));
		    	        newObj.close();
		    	        
	    	            ContentValues cvNewObj = new ContentValues();
	    	            cvNewObj.put("ZHASLOCALREADCACHE", 1);
	    	            // The write locks the database object, as the single writes elsewhere do: the
	    	            // DB context object is locked inside deleteFileListFromPolicy's transaction, so
	    	            // waiting for the connection while holding it deadlocks both.
	    	            synchronized (RequestManager.defaultManager().getDBContext().getDataBase()) {
	    	                RequestManager.defaultManager().getDBContext().getDataBase().update("ZDIRECTORYENTRY", cvNewObj, "_id = " + id, null);
	    	            }
	                }

		            Log.d(TAG, "queuing download operation");
	            }
	        }
		}

	    // Null here means a null download URI or no permitted network; otherwise the cached
	    // object, complete or not.
	    return readCache;
		
	}

	/**
	 * Drops only the map entry; the file on disk and the database flag stay as they are.
	 */
	public void cleanCaches(String hashString) {
		mCaches.remove(hashString);
	}

	/**
	 * put runs before remove, so when oldHash equals newHash the entry ends up deleted, and an
	 * absent oldHash stores null under newHash.
	 */
	public void setReadHashToNewHash(String oldHash, String newHash){

	    LocalReadCache readCache = (LocalReadCache) mCaches.get(oldHash);
	    mCaches.put(newHash, readCache);
	    mCaches.remove(oldHash);
	}

	public void deleteFileListFromPolicy(HashMap<String, Object> policy)
	{
	        Long    cacheSize = 0L;

	        Long mainCache = (Long) policy.get("MainCache");
	        ArrayList<HashMap<String, Object>> array = null;

	        try {
	            // Rows are sorted by ZLASTACCESSTIME ascending, so the loop below meets the least
	            // recently used files first.
	            Cursor tempCursor = RequestManager.defaultManager().getDBContext().getDataBase().query("ZDIRECTORYENTRY", null, "ZHASLOCALREADCACHE = 1 AND _id not in (select ZFILE from  ZUPLOADORDER where ZSTATUS = 0 or ZSTATUS = 1)", null, null, null, "ZLASTACCESSTIME");
	            array = RequestManager.defaultManager().getDBContext().convertCursorToArrayList((SQLiteCursor) tempCursor);
	            tempCursor.close();
	        } catch (Exception e) {
	            Log.d("CacheManager", "Cache manager: clean error occured. " + e.toString());
	            return;
	        }

	        // A row whose ZSIZE can't be read as Long is skipped by the catch, so the total leaves
	        // out that row.
	        for (HashMap<String, Object> object : array) {

	            if (object == null) {
	                continue;
	            } else {
	                try {
	                    cacheSize += (Long)object.get("ZSIZE");
	                } catch(Exception err) {
	                    err.printStackTrace();
	                }
	            }
	        }

	        Log.d(TAG, "Cache size is " + mainCache + " of " + cacheSize);

	        SQLiteDatabase db = RequestManager.defaultManager().getDBContext().getDataBase();
	        try {
	            db.beginTransaction();

	            int position = 0;
	            // Example: limit 100, total 250, sizes 80 then 90: after two deletions the total
	            // is 80 and the loop stops.
	            while (cacheSize > mainCache && position < array.size()) {
	                HashMap<String, Object>    object = array.get(position++);

	                String    hashStr = String.valueOf( (Long)object.get("ZPATHHASH") );
	                Date    fileDate = new Date( (Long)object.get("ZLASTACCESSTIME") );
	                
	                // Waits one second for each examined entry while the transaction stays open.
	                Thread.sleep(1000);
	                // With now at 100000 ms, an access at 65000 passes (65000 ≤ 70000); the first
	                // row at 75000 ends the loop, since later rows are newer.
	                if (fileDate.getTime() <= new Date().getTime() - CACHE_CLEANUP_DELAY*1000 /* is not current in use */) {
	                	Log.d(TAG, "deleting cache file for " + hashStr);
	                	String path = TeleiphoneMobileActivity.getCacheLocation().getPath();
	                	String ext = com.alnovel.leapdrive.earthlink.utils.Utils.pathExtension((String)object.get("ZNAME"));
	                	String fqn =  hashStr + "." + ext;
	                	mCaches.remove(fqn);
	                	path = Utils.stringByAppendingPathComponent(path, hashStr) + "." + ext;
	                	
	                	boolean file_exists = new File(path).exists();
	                    ContentValues    cvObject = new ContentValues();
	                	
	                	if (file_exists && new File(path).delete()) {
	                        cacheSize = cacheSize - (Long)object.get("ZSIZE");
	                        
	                        cvObject.put("ZHASLOCALREADCACHE", 0);
	                        Log.d(TAG, "Setting local to 0 ... for hash");
	                	} else if (file_exists)
	                	{
	                        //cannot delete file lets not change it on db and wait for next policy to get applied if there is any.
	            	    	Log.d(TAG, "Unable to remove file for path: " + path);
	                	} else {
	    	            	Log.e(TAG, "ERROR: we have a file in db that we said is on disk... but it is not");
	                        // A missing file still counts as freed, so its size leaves the total
	                        // and its flag is cleared.
	                        cacheSize = cacheSize - (Long)object.get("ZSIZE");
	                        
	                        cvObject.put("ZHASLOCALREADCACHE", 0);
	                        Log.d(TAG, "Setting local to 0 ... for hash");
	                	}
	                	
	                	if (cvObject.size() > 0) {
	                		synchronized (RequestManager.defaultManager().getDBContext()) {
	                			db.update("ZDIRECTORYENTRY", cvObject, "_id = " + (Long) object.get("_id"), null);
	                		}
	                	}
	                } else {
	                	// entries are ordered by access time, the remaining ones are more recent
	                	break;
	                }
	            }
	            // Reached only if the loop ends without an exception; otherwise endTransaction
	            // rolls back the flag updates, while files already deleted stay deleted.
	            db.setTransactionSuccessful();
	        }
	        catch (Exception e) {
	            Log.e("CacheManager", e.toString());
	        } finally {
	            db.endTransaction();
	        }
	        
	        Log.d(TAG, "Writing local cache changes");
	}
}
