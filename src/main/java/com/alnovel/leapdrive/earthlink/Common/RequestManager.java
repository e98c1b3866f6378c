/*
 * Coordinates a cloud drive client's file, folder, album and sharing requests between callers, the
 * local SQLite catalogue (DBManager), the remote service client (DigiAccess), the read cache
 * (CacheManager) and a background Uploader thread. Reads are answered from the database first and
 * fall back to a blocking or background refresh. Changes are usually applied to the database
 * first. The server call then runs on a new thread, and a rejection posts
 * CIShowNotificationNotification and re-fetches the affected listing or album. Open files are
 * reference-counted in mOpenFiles under a key built from the path hash and extension, so each
 * openPath must be paired with closePath, whose last call schedules delayed download cancellation
 * and cache trimming. Most results reach callers through NotificationCenter posts rather than
 * return values.
 */
package com.alnovel.leapdrive.earthlink.Common;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.alnovel.leapdrive.earthlink.Common.CommonIdentifiers.CIFileTypes;
import com.alnovel.leapdrive.earthlink.Common.CommonIdentifiers.CINotificationTypes;
import com.alnovel.leapdrive.earthlink.Common.CommonIdentifiers.CISearchType;
import com.alnovel.leapdrive.earthlink.Common.CommonIdentifiers.CIServerErrorType;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;
import com.alnovel.leapdrive.earthlink.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Implements Observer so that update() receives the payloads of CIBytesUploadedNotification, which
 * the constructor subscribes to, and hands them to bytesUploaded.
 */
public class RequestManager implements java.util.Observer {
    
    /**
     * Shared instance, created lazily by defaultManager and cleared by freeDefaultManager; every
     * other entry point reaches the class through it because the constructor is private.
     */
    private static RequestManager gDefaultManager = null;
    /**
     * Open-mode values in the POSIX style. openPath tests O_RDONLY and O_RDWR by equality to
     * decide on a read cache, and tests bits 0 and 1 to decide on a write handle. O_ACCMODE is the
     * mask covering both bits.
     */
    public static final int O_ACCMODE = 0x0003;
    public static final int O_RDONLY = 0x0000;
    public static final int O_WRONLY = 0x0001;
    public static final int O_RDWR = 0x0002;
    private static final int UPLOAD_DELAY = 2;
    /**
     * Seconds that closePath waits, through executeSelector, before initialClean checks whether a
     * download for the closed file should be cancelled.
     */
    private static final int INITIAL_CLEAN_DELAY = 3;

    DigiAccess mDigiAccess;
    DBManager mDBContext;
    Uploader mUploader;
    CacheManager mCacheManager;
    Object mDefaultManagedObjectContext;
    ThreadPoolExecutor mOperations;
    /**
     * Open-file table. The key is the decimal path hash followed by Utils.pathExtension(path,
     * true). Each value is a map holding "count" (a Long reference count), "PathHash",
     * "managedObject" (the directory row as a map) and, when one was obtained, "readCache". Write
     * handles are not stored here; they live only in the map each caller gets back from openPath.
     */
    HashMap<String,Object> mOpenFiles;
    /**
     * False while an album creation or file addition is in progress and true once it completes;
     * callers poll it through isAlbumsWithFilesWasAdded.
     */
    boolean mAlbumsWithFilesWasCreated;
    public static final String TAG = "RequestManager";
    

    /**
     * Builds the collaborators in a fixed order. DigiAccess needs the stored credentials,
     * DBManager needs the DigiAccess instance, and the upload queue is cleaned before the uploader
     * thread is started, which is the same order startUploader uses. An IOException is passed up
     * to defaultManager.
     */
    private RequestManager(Context androidcontext)  throws IOException
    {
        
        HashMap<String,Object> digiAccessLogin = new HashMap<String,Object>();
        digiAccessLogin.put("username", Preferences.defaultPreferences().username());
        digiAccessLogin.put("password", Preferences.defaultPreferences().password());
        

        mDigiAccess = new DigiAccess(digiAccessLogin);
        mDBContext = DBManager.getDefaultDBManager(androidcontext,mDigiAccess);
        mOpenFiles = new HashMap<String,Object>();
        mDBContext.cleanUploadQueue();
        createUploadThread(null);
        mCacheManager = new CacheManager(mDigiAccess);
        // From here on, completed upload byte counts reach update(), and through it bytesUploaded,
        // which refreshes the parent folder's size.
        NotificationCenter.addObserver(this, "CIBytesUploadedNotification");
        
        // Starts as true so that isAlbumsWithFilesWasAdded reports no album work pending until an
        // album method clears it.
        mAlbumsWithFilesWasCreated = true;
        
    }
    
    /**
     * Only drops the shared reference. The old instance's uploader thread and its
     * NotificationCenter registration are not touched here. The next defaultManager call builds a
     * new instance with the credentials that are current at that moment.
     */
    public static void freeDefaultManager()
    {
        gDefaultManager = null;
    }
    
    /**
     * Lazily creates the shared instance with the application context. If the constructor throws
     * IOException, the trace is printed and null is returned. Because the field stays null, the
     * next call tries again.
     */
    public static RequestManager defaultManager()
    {
        if (gDefaultManager == null)
        {
            try
            {
                gDefaultManager = new RequestManager(TeleiphoneMobileActivity.getgAppContext());
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
            }
            
        }
        
        return gDefaultManager;
    }
    
    // Starts the given thread after the given number of seconds.
    public void executeSelector(final Thread selector, final HashMap<String,Object> userInfo , final int seconds) {
        
        // The wait happens on a separate helper thread, so the caller returns at once. If the
        // sleep is interrupted, the target thread is still started, only earlier than requested.
        Thread t = new Thread() {
            public void run() {
                try {
                    Thread.sleep(seconds * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                selector.start();
            }
        };
        t.start();
    }

    /**
     * Synchronous listing. A null result from retrieveDirectoryListing means nothing is cached for
     * the path, so the listing is refreshed on the calling thread and read again. The method can
     * still return null if that refresh stored nothing.
     */
    public ArrayList<Object> contentsOfDirectory(String path)
    {
        ArrayList<Object> retVal = mDBContext.retrieveDirectoryListing(path);
        
        if (retVal == null)
        {
            mDBContext.updateDirectoryListing(path);
            retVal = mDBContext.retrieveDirectoryListing(path);
        }
        
        return retVal;
    }
    
    /**
     * Non-blocking listing request. It returns at once, and the outcome arrives as
     * CIDirectoryContentsUpdateFinishedNotification, either posted directly here or, for a
     * refresh, from whatever updateDirectoryListing posts.
     */
    public void asynchronousContentsOfDirectory(final String path,final boolean force)
    {


        new Thread(new Runnable() {
            public void run() {

                try {
                    // With a cached listing and no force, nothing is fetched. The finished
                    // notification is posted straight away with CIPath set so that observers can
                    // pick out the folder.
                    if ((force == false) && (mDBContext.isDirectoryListingPresent(path))) {
                        Log.d(TAG, "Listing for path " + path
                                + " is present.");
                        HashMap<String, Object> userinfo  = new HashMap<String, Object>();
                        userinfo.put("CIPath",path);
                        NotificationCenter.postNotification("CIDirectoryContentsUpdateFinishedNotification", userinfo);
                    }
                    else if (mDBContext.isUpdatingPath(path) != true) {
                        Log.d(TAG, "Fetching background request");
                        if (force) {
                            // A forced refresh first marks the listing stale so that
                            // updateDirectoryListing fetches it again rather than treating the
                            // cached copy as current.
                            mDBContext.setDirectoryNeedsUpdate(path);
                        }

                        mDBContext.updateDirectoryListing(path);
                    }
                } catch (SQLiteException sqle) {
                    // A SQLiteException on this thread is logged and dropped, so the caller
                    // receives no notification for this request.
                    Log.i(TAG, "Caught and handled SQLiteException. Reason can be the drop DataBase procedure.");
                }
                
             
            }
        }).start();      
    }
    
    /**
     * Looks the entry up by the hash of its path and converts the first row of the cursor into an
     * attribute map. The cursor is closed before returning, so the map is the only result kept.
     */
    public HashMap<String,Object> attributesOfPath(String path)
    {
        long pathhash = DBManager.hashForPath(path);
        SQLiteCursor itemCursor = mDBContext.fetchDirectoryEntryWithHash(pathhash);
        itemCursor.moveToFirst();
        HashMap<String,Object> item = (HashMap<String,Object>) mDBContext.attributesForDirectoryEntry(itemCursor);
        itemCursor.close();
        return item;
    }
    /**
     * Opens or re-opens a path and returns a per-caller handle map. That map holds a copy of the
     * shared open-file entry plus "mode" and, for write modes, "writeHandle"; it must be passed
     * back to readFromPath, writeDataToPath and closePath. Example: opening "/docs/a.txt"
     * read-only twice leaves the shared count at 2, so only the second closePath removes the
     * entry. When no row exists for the path, null is returned and nothing is registered.
     */
    public HashMap<String,Object> openPath(String path,int flags) throws Exception
    {
        HashMap<String,Object> retVal = null;
        
        long hashval = DBManager.hashForPath(path);
        String ext = Utils.pathExtension(path,true);
        HashMap<String,Object> openFile = null;
        HashMap<String,Object> managedObject = null;
        SQLiteCursor objectCursor;
        // The key mixes the numeric hash with the extension, so the same hash with different
        // extensions gives different open-file entries and cache files.
        String PathHash = hashval + ext;
        if (mOpenFiles.containsKey(PathHash)) {
            openFile = (HashMap<String,Object>) mOpenFiles.get(PathHash);
        }
        
        if (openFile == null)
        {
            // First open: the directory row is read into a map that stays the entry's
            // managedObject until the last close, and the row's ZLASTACCESSTIME is set to the
            // current time in milliseconds.
            objectCursor = mDBContext.fetchDirectoryEntryWithHash(hashval);
            managedObject = mDBContext.convertCursortoHashMap(objectCursor);
            objectCursor.close();
            ContentValues args = new ContentValues();

            args.put("ZLASTACCESSTIME", (new Date()).getTime());
            // Every direct update in this class locks the same SQLiteDatabase object, which
            // serialises it with moveListing's transaction and with closePath's row updates.
            synchronized (mDBContext.getDataBase()) {
                mDBContext.getDataBase().update("ZDIRECTORYENTRY", args, "ZPATHHASH = " + hashval, null);
            }
        }
        else
        {
                // Re-open: the row map stored at first open is reused instead of querying the
                // database again. It is fetched again only if the timestamp step throws.
                Log.d(TAG, "managed Object still here... pull it out");
                ContentValues args = new ContentValues();                  
                managedObject = (HashMap<String,Object>) openFile.get("managedObject");
                try
                {
                    args.put("ZLASTACCESSTIME", (new Date()).getTime());
                }
                catch(Exception ex)
                {
                     objectCursor = mDBContext.fetchDirectoryEntryWithHash(hashval);
                     managedObject = mDBContext.convertCursortoHashMap(objectCursor);
                    objectCursor.close();
                }
        }
       // A null row map means the path is not in the catalogue. Null is returned and mOpenFiles is
       // left unchanged.
       if (managedObject == null) 
       {
                   retVal = null;
       }
       else
       {
               LocalReadCache readCache = null;
            
               if (openFile != null)
               {
                   readCache = (LocalReadCache) openFile.get("readCache");
               }
            
               // A read cache is obtained only for modes 0 (read-only) and 2 (read-write), and
               // only when the entry has none yet. A write-only open (mode 1) therefore carries no
               // readCache, and readFromPath cannot be used with it.
               if ((readCache == null) && (flags == RequestManager.O_RDONLY || flags == RequestManager.O_RDWR))
               {
                   readCache =  mCacheManager.getReadCacheForHash(PathHash,managedObject);
               }
               HashMap<String,Object> userData = null;
        
               // A new entry starts with count 1. "readCache" is stored only when one exists, so
               // readers of the entry must allow for it being absent.
               if (openFile == null)
               {
                   userData = new HashMap<String, Object>();
                   if (readCache != null)
                   {
                      userData.put("count",1l);
                      userData.put("PathHash",PathHash);
                      userData.put("managedObject",managedObject);
                      userData.put("readCache",readCache);
                   }
                   else 
                   {
                       userData.put("count",1l);
                       userData.put("PathHash",PathHash);
                       userData.put("managedObject",managedObject);
                   }
                   mOpenFiles.put(PathHash, userData);
               }
               else
               {
                   // A re-open increments the shared count in place. The put stores the same map
                   // object again.
                   userData = openFile;
                   Long count = (Long) userData.get("count");
                   userData.put("count",count.longValue() + 1);
                   mOpenFiles.put(PathHash, userData);
               }
               // The caller gets a fresh copy, so "mode" and "writeHandle" stay private to that
               // caller, while the shared entry keeps only the reference-counted data.
               retVal = new HashMap<String, Object>();
               
               retVal.putAll(userData);
               retVal.put("mode",flags);
        
               // Bit 0 (O_WRONLY) or bit 1 (O_RDWR) asks for a write handle. Modes 1, 2 and 3 all
               // take this branch. Without a read cache (write-only) the handle opens the cache
               // file that closePath records.
               if ((flags & O_WRONLY) != 0 || (flags & O_RDWR) !=0)
               {
                   FileOutputStream writeHandle = readCache != null ? readCache.getWriteHandle() : new FileOutputStream(new File(TeleiphoneMobileActivity.getCacheLocation(), PathHash));
                   retVal.put("writeHandle",writeHandle);
               }
       }
        return retVal;
    }
    
    
    
    /**
     * Runs INITIAL_CLEAN_DELAY seconds after the last close. If the file has been opened again in
     * the meantime, its key is back in mOpenFiles and the download continues. Otherwise any
     * download still running for that key is cancelled.
     */
    public void  initialClean(HashMap<String,Object> userInfo) {
        String hash = userInfo.get("hash").toString();
        
        if (mOpenFiles.get(hash) == null && mDigiAccess.isDownloadingFile(hash))
            {
                Log.d(TAG, "Stopping download for " + hash);
                mDigiAccess.cancelFileDownload(hash);
            }
    }
    
    /**
     * Runs CommonIdentifiers.CACHE_CLEANUP_DELAY seconds after the last close and is skipped if
     * the file was re-opened. The policy passes the preferred total cache size, widened to long,
     * under "MainCache" to CacheManager.deleteFileListFromPolicy.
     */
    public void cacheClean(HashMap<String,Object> userInfo) {
        Log.d("CacheManager","deleteFileListFromPolicy");
        String hash = userInfo.get("hash").toString();
        
        if (mOpenFiles.get(hash) == null)
            {
                HashMap<String,Object> policy = new HashMap<String,Object>();
                policy.put("MainCache",(long)Preferences.defaultPreferences().totalCacheSize());
                mCacheManager.deleteFileListFromPolicy(policy);
            }
    }
    
    /**
     * Starts a new Uploader only when none exists or the previous thread has finished; otherwise
     * the call does nothing.
     */
    public void createUploadThread(Hashtable<String, Object> files)
    {
         if (mUploader == null || (mUploader.isAlive() == false))
         {
             mUploader = new Uploader(mDigiAccess);
             mUploader.start();
         }
    }
    
    /**
     * Passes the cancellation to the current uploader thread, so it depends on mUploader having
     * been set by the constructor, startUploader or createUploadThread.
     */
    public void cancelUploadOfFileAtPath(String path)
    {
        mUploader.cancelUploadOfFileAtPath(path);
    }
    
    public ArrayList<String> getScheduledUploads()
    {
        return mDBContext.getScheduledUploads();
    }
    
    public void removeAllCanceledUploads()
    {
        mUploader.removeAllCanceledUploads();
    }
    
    /**
     * Restarts uploading in the same order as the constructor: the queue is cleaned first, then
     * the thread is started if none is alive.
     */
    public void startUploader()
    {
        mDBContext.cleanUploadQueue();
        createUploadThread(null);
    }
    
    /**
     * Asks the running thread to stop and forgets it straight away. isUploadActive then reports
     * false even while that thread is still winding down, and the next createUploadThread call
     * starts a fresh one.
     */
    public void stopUploader()
    {
        if (mUploader != null)
        {
            mUploader.setShouldStop();
            mUploader = null;
        }
    }
    
    /**
     * Releases one reference taken by openPath. The userData map must come from openPath, and its
     * "PathHash" key must still be in mOpenFiles. A write handle is closed and the written cache
     * file is recorded in the directory row by _id. When shouldUpload is set, an upload order is
     * queued and the uploader is restarted if needed. Example: count 2 becomes 1 and is stored.
     * Count 1 becomes 0, the entry is removed and the two delayed cleanups are scheduled.
     */
    public void closePath(String path,HashMap<String,Object> userData,boolean shouldUpload) throws Exception
    { 
        
        String key = userData.get("PathHash").toString();
        
        HashMap<String,Object> file = (HashMap<String,Object>) mOpenFiles.get(key);
        
        Long count = (Long) file.get("count");

        long  refcount = count.longValue() -1;
        
        FileOutputStream writeHandle = (FileOutputStream) userData.get("writeHandle");

        HashMap<String,Object> localManagedObjectContext = (HashMap<String,Object>) file.get("managedObject");
        ContentValues fileCV = new ContentValues();
        // The row id is read from the stored row map as a Long and narrowed to int for the
        // update's where clause.
        int fileId = ((Long) localManagedObjectContext.get("_id")).intValue();
        
        Log.d(TAG,"Set last access tiem on " + key);

        Date date = new Date();
        // fileCV is written to the database only inside the write-handle branch below, so a
        // read-only close leaves the row as it is.
        fileCV.put("ZLASTACCESSTIME", date.getTime());

        if (writeHandle != null)
        {
           Log.d(TAG,"Closing write Handle for " + key);
            // The stream is closed before the file length is read, so ZSIZE counts every byte
            // written through this handle.
            writeHandle.close();
            File cache = TeleiphoneMobileActivity.getCacheLocation();
            // The cache file path is the cache directory plus the key, which is the same name
            // openPath's write-only fallback writes to. It is stored in ZDOWNLOADURI so that later
            // reads and uploads find the local copy.
            String fullPath = Utils.stringByAppendingPathComponent(cache.getPath(),key);
           
            File f = new File(fullPath);
            fileCV.put("ZDOWNLOADURI", fullPath);
            fileCV.put("ZCREATIONDATE", date.getTime());
            fileCV.put("ZLASTUPDATE", date.getTime());
            fileCV.put("ZSIZE",f.length());
            synchronized (mDBContext.getDataBase()) {
                mDBContext.getDataBase().update("ZDIRECTORYENTRY", fileCV, "_id = " + fileId, null);
            }
        }
        if (shouldUpload)
        {
            // The order uses the row map of the shared entry. createUploadThread then starts a new
            // uploader if the previous one had finished.
            mDBContext.createUploadOrderFor(localManagedObjectContext,mUploader);
            Log.d(TAG,"SCheduling Upload Thread!");
            createUploadThread(null);
        }
        // Remaining references keep the entry alive, so the cleanups run only on the close that
        // brings the count to zero.
        if (refcount > 0 )
            {
                file.put("count", refcount);
            }
            else
            {
            Log.d(TAG,"Scheduling Cleanups");
            // The entry is removed before the delayed cleanups are scheduled. Those cleanups test
            // for the key's absence to decide whether the file is still closed when they run.
            mOpenFiles.remove(key);
                HashMap<String, Object> userinfo = new HashMap<String, Object>();
                userinfo.put("hash", key);

            Thread initialCleanThread = new Thread() {
            public void run() {
                initialClean(userinfo);
            }
        };
        // The initial clean runs a few seconds after close, while the cache trim waits
        // CommonIdentifiers.CACHE_CLEANUP_DELAY. A re-open within either window makes the matching
        // cleanup skip its work.
        executeSelector(initialCleanThread, userinfo, INITIAL_CLEAN_DELAY);
        Log.d(TAG,"Finishing initial cleanup");
            HashMap<String, Object> userinfo2 = new HashMap<String, Object>();
            userinfo2.put("hash", key);
            Thread cacheCleanThread = new Thread() {
            public void run() {
                cacheClean(userinfo2);
            }
        };
        executeSelector(cacheCleanThread, userinfo2, CommonIdentifiers.CACHE_CLEANUP_DELAY);
        Log.d(TAG,"Finishing cache cleanup");
        
        }
    }
    
    /**
     * Bytes go to the handle's current position, not to offset, so writes must arrive in file
     * order. The handle must have been created by openPath with a write mode. The return value is
     * always the full length of data.
     */
    public int writeDataToPath(String path,long offset,byte[] data,HashMap<String,Object> userData) throws IOException
    {
        
        FileOutputStream writeHandle  = (FileOutputStream) userData.get("writeHandle");
        Log.d(TAG,"Writing " + writeHandle.getFD().toString() );
        
         writeHandle.write(data, 0, data.length);
         return data.length;
    
    }
    
    /**
     * Needs the handle map from an openPath call made with O_RDONLY or O_RDWR, because only those
     * modes carry a readCache. Offsets are cast to int, so they must stay below Integer.MAX_VALUE.
     */
    public byte[] readFromPath(String path,long offset,long size,HashMap<String,Object> userData) throws IOException,InterruptedException  
    {
        LocalReadCache readCache = (LocalReadCache) userData.get("readCache");
        byte[] retData = null;
        ByteArrayBuffer searchData = new ByteArrayBuffer(0);
        long startpos = offset;
        long endpos = offset + size;
        readCache.newRequestPosition((int) startpos);
        
        // Asks the cache for the bytes between offset and offset + size. Whether it can return
        // them at once depends on what has already been downloaded.
        byte data[] = readCache.getMoreDataFromLocation((int)startpos, (int)endpos);
        
        // For a fully downloaded file, chunks keep being appended until the cache returns null,
        // with the window moving forward by each chunk's length. Example: offset 0, size 4096 and
        // a 4096-byte chunk move the window to 4096..8192. The result can therefore be longer than
        // size. For a file still downloading, the single chunk is returned as is, and it may be
        // null.
        if (readCache.isDownloadedFile())
        {
            while (data != null && readCache.isDownloadedFile())
            {
                searchData.append(data,0,data.length);
                startpos += data.length;
                endpos += data.length;
                readCache.newRequestPosition((int)startpos);
                data = readCache.getMoreDataFromLocation((int)startpos, (int)endpos);
            }
            
            retData = searchData.toByteArray();
          
        }
        else
        {
             retData = data;
        }
        
        
        
        return retData;
    }
    
        

    /**
     * Saves a remote file into the public download folder chosen by its MIME type. It returns
     * false when space is short or the name would leave that folder. It returns true once the
     * background download has been started, not when it finishes, so the catch below only covers
     * starting that thread.
     */
    public boolean downloadFile(HashMap<String, Object> item) {
        String file_name = (String) item.get("CIName");
        String docPath = (String) item.get("CIPath");
        String fileExtension = (String) item.get("CIMimeType");
        // String.valueOf is used because CISize may be any boxed type. A missing value becomes the
        // text "null", which makes Long.valueOf throw NumberFormatException.
        String fileSize = String.valueOf(item.get("CISize"));
        File d = Utils.getDownloadPathForMimeType(fileExtension);
        if (!d.exists()) {
            d.mkdirs();
        }
        
        Long size = Long.valueOf(fileSize);
        Long space = TeleiphoneMobileActivity.getAvailableSpaceForPath(d.getPath());
        
        Log.i(TAG, "file size : " + size);
        Log.i(TAG, "avaliable SD space : " + space);
        
        // 5242880 bytes is 5 MiB kept free. Example: with 20971520 bytes (20 MiB) available, the
        // file must be smaller than 15728640 bytes. With 5 MiB or less available, nothing can be
        // downloaded.
        Long minSpaceAvailable = 5242880L;
        Boolean hasEnoughSpace = false;
        
        if (space > minSpaceAvailable && size < (space - minSpaceAvailable)) {
            Log.i(TAG, "YES, there is space enough");
            hasEnoughSpace = true;
        } else {
            Log.i(TAG, "NO, there is not enough space");
        }
        
        if (hasEnoughSpace == false) {
            return false;
        }
        
        String[] fileList = d.list();
        ArrayList<String> fileListVector = new ArrayList<String>();
        
        for (int i = 0; i < fileList.length; i++) {
            fileListVector.add(fileList[i]);
        }
        
        int index = 1;
        String newDocname = file_name; 
        // Picks the first free name by prefixing a counter. If "a.jpg" and "(1)a.jpg" both exist,
        // the loop settles on "(2)a.jpg".
        while (fileListVector.contains(newDocname)) {
            newDocname = String.format("(%d)%s", index, file_name);
            index += 1;
        }
        File downloadDir = d;
        d = new File(downloadDir, newDocname);
        // A name containing ".." or separators that would resolve outside the download folder is
        // refused before anything is written.
        if (!isInsideDirectory(downloadDir, d)) {
            Log.e(TAG, "file name does not stay inside the download folder: " + file_name);
            return false;
        }
        try {
            RequestManager.defaultManager().downloadFileFromRemotePath(docPath, d.getPath());
        } catch (Exception e) {
            Log.e(TAG, "exception while downloading! deleting file :" + d.getPath());
            e.printStackTrace();
            try {
                d.delete();
            } catch (Exception e2) {
                Log.e(TAG, "unable to delete file");
                e2.printStackTrace();
            }
        }
        
        return true;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. A
     * separator is appended to the base so that "/dl" does not accept "/dl2/x". Any IOException
     * while resolving counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs on its own thread: it resolves the server URL for the path, optionally downgrades the
     * scheme, and streams the content to localPath. Every exception is only printed, so callers
     * learn of failures only through whatever DigiAccess reports. A null URL from
     * downloadURLForPath also ends in the generic catch.
     */
    private void downloadFileFromRemotePath(final String remotePath, final String localPath) {
        
        Thread t = new Thread() {
            public void run() {
                URL url = null;
                try {
                    url = downloadURLForPath(remotePath);
                    String urlStr = url.getProtocol();
                    // With HTTPS turned off, only the scheme is changed from "https" to "http";
                    // host, an explicit port and file are kept. Without one the scheme's own
                    // default port is used.
                    if (!DigiAccess.ShouldUseHTTPS())
                    {
                        urlStr = urlStr.replace("https", "http");
                    }
                    // url.getPort() is -1 when the original URL had no explicit port, and the
                    // rebuilt URL then has none either.
                    url = new URL(urlStr,url.getHost(),url.getPort(),url.getFile());

                    if (url.getFile() != null) {
                        mDigiAccess.threadedStreamingWithURL(url, remotePath, localPath, 0L, null, true);
                    } else {
                        Log.d(TAG, String.format(
                                "INFO: Copy local file from '%s' to '%s'.",
                                url.getPath(), localPath));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        
        t.start();
    }
   
    /**
     * Returns the read cache's local path as a URL, or null when there is no cache or no local
     * path. A local path that is not in URL form raises MalformedURLException to the caller. The
     * map here is a Hashtable, unlike the HashMap returned by openPath.
     */
    public URL localURLFromUserData(Hashtable<String,Object> userData) throws MalformedURLException
    {
        LocalReadCache lrc = (LocalReadCache) userData.get("readCache");
        URL resultURL = null;
        
        if (lrc != null && lrc.getLocalPath() != null) {
        
            resultURL =  new URL(lrc.getLocalPath());
            
        }
        
        return resultURL;
        
    }
    
    /**
     * On a first call, the local catalogue is searched and the result is posted at once as
     * DAFoundItemsNotification, possibly with null items. A server search then starts only if
     * fewer than 10 relevant hits were found. Later calls, used for paging with the index and
     * count arguments, go straight to the server on a background thread.
     */
    public void searchWithPattern(final String nPattern, 
                                  final CISearchType nSearchType, 
                                  final int nFirstIndexFiles, 
                                  final int nFirstIndexFolders, 
                                  final int nCount, 
                                  final boolean firstTime,
                                  final String startDirectory) throws Throwable  {
        
        if (firstTime) {

            Log.i(TAG, "Start mDBContext search "+nPattern+" "+nFirstIndexFiles+" "+nCount);

            ArrayList<Object> searchResult;
            if ((nSearchType.value() & CISearchType.CISearchTypeDirectories.value()) == 0 &&
                    (nSearchType.value() & CISearchType.CISearchTypeDirectoriesFiles.value()) == 0) {
                searchResult = mDBContext.searchForAlbumsAndFilesWithPattern(nPattern,nSearchType.value());
            } else if (startDirectory.equals("/*My Backup")) {
                searchResult = new ArrayList<Object>();
            } else {
                searchResult = mDBContext.searchForDirectoryEntriesWithPattern(nPattern,nSearchType.value());
            }
            
            HashMap<String,Object> userinfo = new HashMap<String,Object>();
            
            userinfo.put("DAPattern", nPattern);
            userinfo.put("DAItems",searchResult);
            
            NotificationCenter.postNotification("DAFoundItemsNotification", userinfo);
            
            int searchResultSize = 0;
            if (searchResult != null) {
                int filesCount = 0;
                        
                // Counts the regular files so that the threshold below can look only at the kind
                // of hit being searched for.
                for (Object object:searchResult) {
                    CIFileTypes  value = (CIFileTypes) ((HashMap) object).get("CIFileType");
                    
                    if (CIFileTypes.NSFileTypeRegular == value) {
                        filesCount ++ ;
                    }
                }
                
                searchResultSize = searchResult.size();
                
                // Example: 12 hits, 4 of them regular files. A CISearchTypeDirectories search
                // counts 8 and a CISearchTypeDirectoriesFiles search counts 4. Both are under 10,
                // so both go on to the server. Other types use all 12 and do not.
                switch (nSearchType) {
                    case CISearchTypeDirectories:
                        searchResultSize -= filesCount;
                        break;
                    case CISearchTypeDirectoriesFiles:
                        searchResultSize = filesCount;
                        break;
                    default:
                        break;
                }
            }
            
            if (searchResultSize < 10) {
                
                // The anonymous thread copies the arguments into its own fields through setValues,
                // which returns the thread so that start() can be chained. startDirectory is
                // captured from the enclosing method directly.
                new Thread(){  
                    
                    String nPattern;
                    CISearchType nSearchType;
                    int nFirstIndexFiles; 
                    int nFirstIndexfolders; 
                    int nCount;
                    
                    public Thread setValues(String nPattern, CISearchType nSearchType, 
                            int nFirstIndexFiles, 
                            int nFirstIndexfolders, 
                            int nCount) {
                        this.nPattern = nPattern;
                        this.nSearchType = nSearchType;
                        this.nFirstIndexFiles = nFirstIndexFiles;
                        this.nFirstIndexfolders = nFirstIndexfolders;
                        this.nCount = nCount;
                        return this;
                    }
                    
                    public void run() {
                        try
                        {
                            Log.i(TAG, "Start mDigiAccess search "+nPattern+" "+nFirstIndexFiles+" "+nFirstIndexfolders+" "+nCount);
                            mDigiAccess.searchWithPattern(nPattern,nSearchType.value(),nFirstIndexFiles,nFirstIndexfolders,nCount,startDirectory);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }.setValues(nPattern, nSearchType, nFirstIndexFiles, nFirstIndexFolders, nCount).start();
            }
        } else {
            // A later page always goes to the server; no local search and no
            // DAFoundItemsNotification happen on this path.
            new Thread(){  
                
                String nPattern;
                CISearchType nSearchType;
                int nFirstIndexFiles; 
                int nFirstIndexfolders; 
                int nCount;
                
                public Thread setValues(String nPattern, CISearchType nSearchType, 
                        int nFirstIndexFiles, 
                        int nFirstIndexfolders, 
                        int nCount) {
                    this.nPattern = nPattern;
                    this.nSearchType = nSearchType;
                    this.nFirstIndexFiles = nFirstIndexFiles;
                    this.nFirstIndexfolders = nFirstIndexfolders;
                    this.nCount = nCount;
                    return this;
                }
                
                public void run() {
                    
                    try {
                        Log.i(TAG, "Start 3 "+nPattern+" "+nFirstIndexFiles+" "+nFirstIndexfolders+" "+nCount);
                        mDigiAccess.searchWithPattern(nPattern,nSearchType.value(),nFirstIndexFiles,nFirstIndexfolders,nCount,startDirectory);
                    } catch (Throwable t) {
                            t.printStackTrace();
                    }
                }
            }.setValues(nPattern, nSearchType, nFirstIndexFiles, nFirstIndexFolders, nCount).start();
        }
    }
    

    public void cancelSearchWithPattern(String pattern, CISearchType searchType)
    {
        mDigiAccess.cancelSearchForPattern(pattern,searchType);
    }

    /**
     * The folder is added to the local catalogue first so that listings show it immediately, and
     * the server call follows on a background thread. On rejection an error notification is posted
     * and the parent listing is marked stale and fetched again. The return value is always true
     * and says nothing about the server result.
     */
    public boolean createDirectory(final String path)
    {

        mDBContext.createDirectoryListing(path);

        new Thread() {
            public void run() {
               
                if (!mDigiAccess.createDirectory(path))
                {
                    HashMap<String,Object> params = new HashMap<String,Object>();
                    
                    params.put("CIErrorType", CIServerErrorType.CIServerErrorTypeCreateDirectoryFailed);
                    params.put("CIPath", path);
                    
                    HashMap<String,Object> userinfo = new HashMap<String,Object>();
                    
                    userinfo.put("CIMessageType", CINotificationTypes.SERVER_ERROR_HAS_OCCURED);
                    userinfo.put("CIParameters", params);
                    
                    NotificationCenter.postNotification("CIShowNotificationNotification",userinfo);
                    
                    String parentPath = Utils.getParentPath(path);
                    mDBContext.setDirectoryNeedsUpdate(parentPath);
                    mDBContext.updateDirectoryListing(parentPath);
                }
            
            }
        }.start();
        
        Log.d(TAG, "INFO: Queuing removeFile operation.");
                        
        
        return true;
        
    }
    
    /**
     * Only adds a local catalogue entry, with a null size and the given data. No server request is
     * made here.
     */
    public boolean createFile(final String path, final String data)
    {

        mDBContext.createFileListing(path,(Long)null,data);

        return true;
    }
    
    
    /**
     * Converts the parent's row into a map and hands it to DBManager with the size to account for.
     * The cursor is closed after the conversion.
     */
    public void updateDirectoriesSize(String parentPath, Long size)
    {
        SQLiteCursor localObject = mDBContext.fetchObjectForPath(parentPath);
        mDBContext.updateDirectoriesSize(mDBContext.convertCursortoHashMap(localObject),size);
        localObject.close();
    }
    
    /**
     * Reacts only to a finished upload, that is when CIUploadedSize is at least CISize. Example:
     * 500 of 1000 bytes does nothing, while 1000 of 1000 adds 1000 to the parent folder's size and
     * posts a listing notification. Values are parsed through toString, so they may arrive as
     * numbers or as text.
     */
    public void bytesUploaded(Object notification)
    {
        HashMap<String, Object> userinfo = (HashMap<String, Object>) notification;

        String path = (String) userinfo.get("CIPath");
        String parentPath = Utils.getParentPath(path);

        if (Long.valueOf(userinfo.get("CIUploadedSize").toString()) >= Long.valueOf(userinfo.get("CISize").toString())) {
            updateDirectoriesSize(parentPath,Long.valueOf(userinfo.get("CISize").toString()));

            HashMap<String,Object> temp = new HashMap<String,Object>();
            // CIExceptPath carries the parent folder's path in the listing notification posted
            // below.
            temp.put("CIExceptPath",parentPath);


            NotificationCenter.postNotification("CIDirectoryContentsUpdateFinishedNotification",temp);
        }
    }
    
    
    
    /**
     * The entry is removed from the catalogue at once, and the server delete runs on a background
     * thread. The update notification with an empty map is posted before the server answers. On
     * rejection, the parent listing is re-fetched so that the folder can reappear.
     */
    public boolean removeDirectory(final String path)
    {
        mDBContext.removeListing(path, true);
        
        new Thread() {
            public void run() {
                
                if (!mDigiAccess.deleteDirectory(path))
                {
                    HashMap<String,Object> params = new HashMap<String,Object>();
                    
                    params.put("CIErrorType", CIServerErrorType.CIServerErrorTypeRemoveDirectoryFailed);
                    params.put("CIPath", path);
                    
                    HashMap<String,Object> userinfo = new HashMap<String,Object>();
                    
                    userinfo.put("CIMessageType", CINotificationTypes.SERVER_ERROR_HAS_OCCURED);
                    userinfo.put("CIParameters", params);
                    
                    NotificationCenter.postNotification("CIShowNotificationNotification",userinfo);
                    
                    String parentPath = Utils.getParentPath(path);
                    mDBContext.setDirectoryNeedsUpdate(parentPath);
                    mDBContext.updateDirectoryListing(parentPath);
                }
            
            }
        }.start();
        
        Log.d(TAG, "INFO: Queuing removeDirectory operation.");
        
        NotificationCenter.postNotification("CIDirectoryContentsUpdateFinishedNotification", new HashMap<String, Object>());
        
        return true;
    }
    
    
    /**
     * Local catalogue and cache data are removed first, then the server delete runs on a
     * background thread. On rejection, an error is posted and the parent listing is re-fetched.
     * The return value is always true.
     */
    public boolean removeFile(final String path)
    {
        removeFileFromCache(path);
        
        new Thread() {
            public void run() {
                if (!mDigiAccess.deleteFile(path))
                {
                    HashMap<String,Object> params = new HashMap<String,Object>();
                    
                    params.put("CIErrorType", CIServerErrorType.CIServerErrorTypeRemoveFileFailed);
                    params.put("CIPath", path);
                    
                    HashMap<String,Object> userinfo = new HashMap<String,Object>();
                    
                    userinfo.put("CIMessageType", CINotificationTypes.SERVER_ERROR_HAS_OCCURED);
                    userinfo.put("CIParameters", params);
                    
                    NotificationCenter.postNotification("CIShowNotificationNotification",userinfo);
                    
                    String parentPath = Utils.getParentPath(path);
                    mDBContext.setDirectoryNeedsUpdate(parentPath);
                    mDBContext.updateDirectoryListing(parentPath);
                
                }
            }
        }.start();
        
        Log.d(TAG, "INFO: Queuing removeFile operation.");
                        
        
        return true;
    }
    
    /**
     * Removes the catalogue entry and clears cached content. The cache key is built with
     * Utils.appendPathComponent from the decimal hash and Utils.pathExtension(path), not from the
     * concatenation openPath uses.
     */
    public void removeFileFromCache(String path)
    {
        mDBContext.removeListing(path,true);
        
            Long hash = DBManager.hashForPath(path);

            String hashstring = hash.toString();
            mCacheManager.cleanCaches(Utils.appendPathComponent(hashstring,Utils.pathExtension(path)));
    }
    
    
    

    /**
     * Moves or renames a path in four steps. First, a locally cached copy is carried over to the
     * new name and queued for upload. Second, the catalogue move runs in a transaction. Third, the
     * matching server move or rename is started on a thread. Fourth, 0 is returned when the local
     * move succeeded and a negative value when it failed. A positive moveListingFrom result
     * selects the file operations and zero the folder operations.
     */
    public int moveListing(final String path, final String newPath)
    {
        SQLiteCursor pathObject = mDBContext.fetchObjectForPath(path);
        String pathObjectURI = null;
        
        Log.d(TAG,"Have path object");
        if (pathObject != null) 
        {
            int type = pathObject.getInt(pathObject.getColumnIndex("Z_ENT"));
            
            // Only rows whose Z_ENT is 4 have their ZDOWNLOADURI read. For other rows
            // pathObjectURI stays null and the local-copy handling below is skipped.
            if (type == 4)
            {
            pathObjectURI = pathObject.getString(pathObject.getColumnIndex("ZDOWNLOADURI"));
            }
        }
        
        Log.d(TAG,"HERE!");
        
        if (pathObjectURI != null)
        {
            Log.d(TAG,"Parsing URL");
            URL url = null;
            
            try
            {
                url = new URL(pathObjectURI);
            }
            catch (Exception ex)
            {
                Log.e(TAG,ex.toString());
            }
            
            if (url != null && url.getHost() == "127.0.0.1" )
            {
               Log.d(TAG,"looking at file");
               File cache = TeleiphoneMobileActivity.getCacheLocation();
          
            Long hash = DBManager.hashForPath(newPath);

            // The cache name is the decimal hash of the new path, a dot and
            // Utils.getExtension(newPath). For example, hash 987 and extension "png" give
            // "987.png".
            String hashstring = hash + "." + Utils.getExtension(newPath);
            
            String fullPath = Utils.stringByAppendingPathComponent(cache.getPath(),hashstring);
            
            Log.d(TAG,"Have write path moving " + pathObjectURI + " to " + fullPath);
            
            boolean ret;
          
            // Any file already at the target name is deleted before the rename. Both results are
            // only logged, so the row is updated whether or not the file actually moved.
            ret = new File(fullPath).delete();
            Log.d(TAG,"Remove " + fullPath + " " + ret );
            ret = new File(pathObjectURI).renameTo(new File(fullPath));
          
            Log.d(TAG,"move item " + ret);

            
            // Clears cache state held under the destination name so that later reads are not
            // served from an older file with that name.
            mCacheManager.cleanCaches(hashstring);
          Log.d(TAG,"Swapping out pathObjects URL");
          ContentValues pathObjectCV = new ContentValues();
          pathObjectCV.put("ZDOWNLOADURI", fullPath);
          int id = pathObject.getInt(pathObject.getColumnIndex("_id"));

            synchronized (mDBContext.getDataBase()) {
                 mDBContext.getDataBase().update("ZDIRECTORYENTRY", pathObjectCV, "_id = " + id, null);
            }
          
          

          Log.d(TAG,"Creating upload order!");
        
          mDBContext.createUploadOrderFor(pathObject,mUploader);
        
   
        Log.d(TAG,"SCheduling Upload Thread on MOVE! actual move returned " + ret);
        
            Thread uploadThreadStarter = new Thread() {
                public void run() {
                    createUploadThread(null);
                }
            };
            // The uploader restart is delayed by 4 seconds on its own thread, unlike closePath,
            // which calls createUploadThread directly.
            executeSelector(uploadThreadStarter, null, 4);


                   
                }
        }
        pathObject.close();
        Log.d(TAG,"running move listing");
        
        
        
        int ret;

		// The catalogue move is committed only when moveListingFrom reports success.
		// endTransaction in the finally block rolls back after a negative result or an exception.
		// The lock is the same database object the other updates synchronise on.
		SQLiteDatabase db = mDBContext.getDataBase();
		synchronized (db)
		{
			db.beginTransaction();

			try {
				ret = mDBContext.moveListingFrom(path, newPath);
				if (ret >= 0) {
					db.setTransactionSuccessful();
				}
			} finally {
				db.endTransaction();
			}
		}

        if (ret >= 0) {
          Thread moveOperation = null; 
          if (ret != 0) 
          {
              moveOperation = new Thread(){

                public void run() {
                    
                    boolean rc;
                    String oldParentPath = Utils.getParentPath(path);
                    String newParentPath = Utils.getParentPath(newPath);
                    
                    // A different parent folder means a real move on the server, while the same
                    // parent means a rename to the new last path component.
                    if (!oldParentPath.equals(newParentPath)) {
                        rc = mDigiAccess.moveFileFrom(path,  newPath);
                        
                        if (!rc) {
                            HashMap<String, Object> parameters = new HashMap<String, Object>();
                            
                            parameters.put("CIErrorType", CIServerErrorType.CIServerErrorTypeMoveFileFailed);
                            parameters.put("CISourcePath", path);
                            parameters.put("CIDestionationPath", newPath);
                            
                            HashMap<String,Object> userinfo = new HashMap<String,Object>();
                            
                            userinfo.put("CIMessageType", CINotificationTypes.SERVER_ERROR_HAS_OCCURED);
                            userinfo.put("CIParameters", parameters);
                            
                            NotificationCenter.postNotification("CIShowNotificationNotification",userinfo);
                            
                            // On a failed file move both parent listings are marked stale and
                            // fetched again, so the catalogue follows the server rather than the
                            // optimistic local move.
                            mDBContext.setDirectoryNeedsUpdate(oldParentPath);
                            mDBContext.setDirectoryNeedsUpdate(newParentPath);
                            
                            mDBContext.updateDirectoryListing(oldParentPath);
                            mDBContext.updateDirectoryListing(newParentPath);
                        }
                    } else {
                        rc = mDigiAccess.renameFileAtPath(path, Utils.lastPathComponent(newPath));
                        
                        if (!rc) {
                            HashMap<String, Object> parameters = new HashMap<String, Object>();
                            
                            parameters.put("CIErrorType", CIServerErrorType.CIServerErrorTypeRenameFileFailed);
                            parameters.put("CIPath", path);
                            
                            HashMap<String,Object> userinfo = new HashMap<String,Object>();
                            
                            userinfo.put("CIMessageType", CINotificationTypes.SERVER_ERROR_HAS_OCCURED);
                            userinfo.put("CIParameters", parameters);
                            
                            NotificationCenter.postNotification("CIShowNotificationNotification",userinfo);
                            
                            mDBContext.setDirectoryNeedsUpdate(oldParentPath);
                            
                            mDBContext.updateDirectoryListing(oldParentPath);
                        } else {
                
                        // After a successful rename, the read cache entry is re-keyed from
                        // "oldhash.ext" to "newhash.ext", so already downloaded data stays usable
                        // under the new path.
                        Long hash = DBManager.hashForPath(path);
                            
                        Long newhash = DBManager.hashForPath(newPath);
                            
                        String  oldFileNameKey = hash + "." + Utils.pathExtension(path);
                        
                        String newFileNameKey = newhash + "." + Utils.pathExtension(newPath);
                        
                        mCacheManager.setReadHashToNewHash(oldFileNameKey,newFileNameKey);
                        }
                        
                    }
                }
                
            };
            
          } 
          else 
          {
              moveOperation = new Thread(){

                  public void run() {
                      
                      boolean  rc;
                      String oldParentPath = Utils.getParentPath(path);
                      String newParentPath = Utils.getParentPath(newPath);
                      
                      if (!oldParentPath.equals(newParentPath)) {
                          rc = mDigiAccess.moveDirectoryFrom(path,  newPath);
                          
                          if (!rc) {
                              HashMap<String, Object> parameters = new HashMap<String, Object>();
                              
                              parameters.put("CIErrorType", CIServerErrorType.CIServerErrorTypeMoveDirectoryFailed);
                              parameters.put("CISourcePath", path);
                              parameters.put("CIDestionationPath", newPath);
                              
                              HashMap<String, Object> userinfo = new HashMap<String, Object>();
                              
                              userinfo.put("CIMessageType", CINotificationTypes.SERVER_ERROR_HAS_OCCURED);
                              userinfo.put("CIParameters", parameters);
                              
                              NotificationCenter.postNotification("CIShowNotificationNotification",userinfo);
                              
                              mDBContext.setDirectoryNeedsUpdate(oldParentPath);
                              mDBContext.setDirectoryNeedsUpdate(newParentPath);
                              
                              mDBContext.updateDirectoryListing(oldParentPath);
                              mDBContext.updateDirectoryListing(newParentPath);
                          }
                      } else {
                          rc = mDigiAccess.renameDirectoryAtPath(path, Utils.lastPathComponent(newPath));
                          
                          if (!rc) {
                              HashMap<String, Object> parameters = new HashMap<String, Object>();

                              parameters.put("CIErrorType", CIServerErrorType.CIServerErrorTypeRenameDirectoryFailed);
                              parameters.put("CIPath", path);

                              HashMap<String, Object> userinfo = new HashMap<String, Object>();

                              userinfo.put("CIMessageType", CINotificationTypes.SERVER_ERROR_HAS_OCCURED);
                              userinfo.put("CIParameters", parameters);

                              NotificationCenter.postNotification("CIShowNotificationNotification", userinfo);

                              // A failed folder rename is undone in the catalogue by moving the
                              // listing back before the parent is refreshed. The file branch
                              // refreshes without moving back.
                              mDBContext.moveListingFrom(newPath, path);

                              mDBContext.setDirectoryNeedsUpdate(oldParentPath);

                              mDBContext.updateDirectoryListing(oldParentPath);
                          }
                      }
                  }
              };
            }
            moveOperation.start();
        
        Log.d(TAG,"queuing operation");
        

        
        Log.d(TAG,"Rename done!");
        // Once the server operation has been started, the caller gets 0 whatever the server later
        // answers. Failures arrive only as error notifications.
        ret = 0;
        }
        
    
        return ret;
    }
        
    /**
     * A path with no row (a search result from an unlisted folder) takes the server's URI below.
     * Returns null when the resulting string is not a valid URL.
     */
    public URL downloadURLForPath(String path) throws Exception
    {
        
        String downloadUrlString;
        SQLiteCursor managedPath = mDBContext.fetchObjectForPath(path); 
        // With no catalogue row, the empty string fails the "http" test below and forces a server
        // lookup.
        downloadUrlString = managedPath.getCount() == 0 ? "" : managedPath.getString(managedPath.getColumnIndex("ZDOWNLOADURI"));
        Log.i(TAG,"DownloadString Url="+downloadUrlString);
        
        managedPath.close();
        
        // Any stored URI without "http", such as a local cache path, is also replaced by the
        // server's DownloadUri.
        if (downloadUrlString.contains("http") == false)
        {
            
           Map<String,Object> fileDetailsResponse =  mDigiAccess.getFileDetails(path);
           downloadUrlString = fileDetailsResponse.get("DownloadUri").toString();
        }
        URL retURL = null;
        try {
            retURL =  new URL(downloadUrlString);
            } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } 
        
        Log.d(TAG,"URL grtFile = " + retURL.getFile());
        
        // URL.getFile never returns null, so the logon token is appended to every URL that parsed.
        // The rebuilt URL can still raise MalformedURLException to the caller.
        if (retURL.getFile() != null) 
        {
          downloadUrlString = mDigiAccess.appendLogonTokenToStringURL(downloadUrlString);    
          retURL = new URL(downloadUrlString);
        }
        return retURL;
    }
    
    /**
     * Adds the logon token to an arbitrary URL string. No catalogue lookup is done, so the caller
     * must already hold the server URL.
     */
    public URL downloadURLForURL(String path) throws MalformedURLException
    {
        
        return new URL(mDigiAccess.appendLogonTokenToStringURL(path));
    }    
    
    
    
    /**
     * Shares one item publicly on a background thread and returns true at once. The request wraps
     * the fixed-up path in a list under "Paths" and "string" and sets PublicShare to "true".
     * Success records the share in the catalogue and posts SHARING_STATE. Failure posts an error
     * naming the path as the caller gave it. Both outcomes end with CISharingEndNotification
     * carrying "success".
     */
    public boolean shareItem(final String itemspath,final Map<String,Object> permissions){
    
        new Thread() {
            public void run() {
                
                ArrayList<String> paths = new ArrayList<String>();
                paths.add( DigiAccess.fixUpPath(itemspath));
                
                HashMap<String,Object> pathsDictionary = new HashMap<String,Object>();
                pathsDictionary.put("string", paths);
                
                HashMap<String,Object> dictionary = new HashMap<String,Object>();
                dictionary.put("Paths",pathsDictionary);
                dictionary.put("Permissions",permissions);
                dictionary.put("PublicShare", "true");
                
                boolean successful;
                successful = false;
                
                if (!mDigiAccess.shareItems(dictionary))
                {
                    HashMap<String,Object> params = new HashMap<String,Object>();
                        
                    params.put("CIErrorType", CIServerErrorType.CIServerErrorTypeShareItemFailed);

                    // The error reports the caller's original path, not the fixed-up one used in
                    // the request.
                    paths.clear();
                    paths.add(itemspath);

                    params.put("CIPath", paths);
                        
                    HashMap<String,Object> userinfo = new HashMap<String,Object>();
                        
                    userinfo.put("CIMessageType", CINotificationTypes.SERVER_ERROR_HAS_OCCURED);
                    userinfo.put("CIParameters", params);
                        
                    NotificationCenter.postNotification("CIShowNotificationNotification",userinfo);
                        
                } else {
                    successful = true;
                    
                    mDBContext.setSharing(itemspath, true, true);
                    
                    HashMap<String,Object> params = new HashMap<String,Object>();
                    
                    params.put("CIPath", itemspath);
                    
                    HashMap<String,Object> userinfo = new HashMap<String,Object>();
                    
                    userinfo.put("CIMessageType", CINotificationTypes.SHARING_STATE);
                    userinfo.put("CIParameters", params);
                    
                    NotificationCenter.postNotification("CIShowNotificationNotification",userinfo);
                }
                
                HashMap<String,Object> userInfo = new HashMap<String,Object>();
                
                userInfo.put("success", successful);
                
                NotificationCenter.postNotification("CISharingEndNotification", userInfo);
            
            }
        }.start();
        
                        
        
        return true;
    }
    
    /**
     * Shares one item by email on a background thread. Subject and message are XML-escaped, and
     * DoNotSendEmail is "false". Unlike shareItem, the catalogue sharing flag is not set; the
     * parent listing is re-fetched after either outcome instead. CISharingEndNotification always
     * carries shouldSendEmail true.
     */
    public boolean shareItemByEmail(final String itempath, final HashMap<String,Object> permissions, final String message, final String subject){
    
        new Thread() {
            public void run() {
                
                boolean successful;
                
                ArrayList<String> cutPath = new ArrayList<String>();
                cutPath.add( DigiAccess.fixUpPath(itempath));
                
                HashMap<String,Object> pathsDictionary = new HashMap<String,Object>();
                pathsDictionary.put("string", cutPath);
                
                HashMap<String,Object> dictionary = new HashMap<String,Object>();
                
                dictionary.put("EmailMessage", Utils.replaceXMLReserverdSymbols(message));
                dictionary.put("EmailSubject", Utils.replaceXMLReserverdSymbols(subject));
                dictionary.put("Paths",pathsDictionary);
                dictionary.put("Permissions",permissions);
                dictionary.put("DoNotSendEmail","false");
                        
                successful = false;
                
                if (!mDigiAccess.shareItems(dictionary))
                {
                    HashMap<String,Object> params = new HashMap<String,Object>();
                        
                    params.put("CIErrorType", CIServerErrorType.CIServerErrorTypeShareItemFailed);

                    cutPath.clear();
                    cutPath.add(itempath);
                    
                    params.put("CIPath", cutPath);
                        
                    HashMap<String,Object> userinfo = new HashMap<String,Object>();
                        
                    userinfo.put("CIMessageType", CINotificationTypes.SERVER_ERROR_HAS_OCCURED);
                    userinfo.put("CIParameters", params);
                        
                    NotificationCenter.postNotification("CIShowNotificationNotification",userinfo);
                        
                } else {
                    successful = true;
                    
                    
                    HashMap<String,Object> params = new HashMap<String,Object>();
                    
                    params.put("CIPath", itempath);
                    
                    HashMap<String,Object> userinfo = new HashMap<String,Object>();
                    
                    userinfo.put("CIMessageType", CINotificationTypes.SHARING_STATE);
                    userinfo.put("CIParameters", params);
                    
                    NotificationCenter.postNotification("CIShowNotificationNotification",userinfo);
                }
                
                // cutPath holds the fixed-up path on success and the raw path on failure, so the
                // log line shows whichever was used last.
                Log.d(TAG, "file sharing status: " + successful + ", path: " + cutPath.get(0).toString());
                
                HashMap<String,Object> userInfo = new HashMap<String,Object>();
                
                userInfo.put("success", successful);
                userInfo.put("shouldSendEmail", true);
                
                NotificationCenter.postNotification("CISharingEndNotification", userInfo);
                
                String path = Utils.getParentPath(itempath);
                mDBContext.setDirectoryNeedsUpdate(path);
                mDBContext.updateDirectoryListing(path);
            }
        }.start();
        
        Log.d(TAG, "INFO: Queuing shareItemWithEmail operation.");
        
        return true;
    }
    
    /**
     * Synchronous visitor creation. It returns false without contacting the server when any of the
     * four fields is empty.
     */
    public boolean createVisitorWithFirstName(String firstname, String lastname, String email, String password){
        
        boolean success;
        
        success = false;
        
        if (firstname.length() != 0 && lastname.length() !=0 && email.length() !=0 && password.length() !=0) {
            String fname = firstname;
            String lname = lastname;
            
            // A name made only of spaces is replaced by "."
            if (firstname.replaceAll(" ", "").equals("")) {
                fname = ".";
            }
            
            if (lastname.replaceAll(" ", "").equals("")) {
                lname = ".";
            }
            success = mDigiAccess.createVisitorWithFirstName(fname, lname, email, password);
        }
        
        return success;
    }

    /**
     * Synchronous album creation on the server as a "Media" collection, followed by adding each
     * file in turn. Every failed path is gathered into one error notification, and the album is
     * then re-synced from the server. The flag set below is restored to true only when every file
     * was added; a failed collection creation re-syncs the whole album list instead.
     */
    public boolean createAlbumOnServer(final String albumName, ArrayList<Object> albumfiles) throws SQLException, ParseException {
        
        boolean result;

        result = mDigiAccess.createFileCollection(albumName, "Media");

        mAlbumsWithFilesWasCreated = false;
        
        if (result == true) {
            
            
            ArrayList<Object> failedFiles = new ArrayList<Object>();
            
            for (int i = 0; i < albumfiles.size(); i++) {
                String fileName = (String) ((Map<String, Object>) albumfiles.get(i)).get("CIPath");
                // Adding continues after a failure, so one bad file does not stop the rest; the
                // failed paths are reported together.
                if (!mDigiAccess.addFile(fileName, albumName)) {
                    result = false;
                    failedFiles.add(fileName);
                }
            }
            if (result == false) {
                HashMap<String,Object> params = new HashMap<String,Object>();
                
                params.put("CIName", albumName);
                params.put("CIFiles", failedFiles);
                params.put("CIErrorType", CIServerErrorType.CIServerErrorTypeCreateFileColelctionFailed);
                
                HashMap<String,Object> userinfo = new HashMap<String,Object>();
                
                userinfo.put("CIMessageType", CINotificationTypes.SERVER_ERROR_HAS_OCCURED);
                userinfo.put("CIParameters", params);
                
                NotificationCenter.postNotification("CIShowNotificationNotification",userinfo);
                
                mDBContext.setAlbumNeedsUpdate(albumName);
                mDBContext.updateAlbumWithName(albumName);
                
            } else {
                Log.d(TAG, String.format("INFO: Files where added to album '%s' with result %b.", albumName, result));
                mAlbumsWithFilesWasCreated = true;
            }
        } else {
            HashMap<String,Object> params = new HashMap<String,Object>();
            
            params.put("CIErrorType", CIServerErrorType.CIServerErrorTypeCreateFileColelctionFailed);
            params.put("CIName", albumName);
            
            HashMap<String,Object> userinfo = new HashMap<String,Object>();
            
            userinfo.put("CIMessageType", CINotificationTypes.SERVER_ERROR_HAS_OCCURED);
            userinfo.put("CIParameters", params);
            
            NotificationCenter.postNotification("CIShowNotificationNotification",userinfo);
            
            mDBContext.setAlbumsListNeedsUpdate();
            mDBContext.updateAlbums();
        }

        return result;
    }
    
    /**
     * Creates the album and its file links locally, logging and continuing on database errors,
     * then calls createAlbumOnServer on the calling thread. The result is the server outcome, or
     * false when that call throws.
     */
    public boolean createAlbum(String albumName, ArrayList<Object> albumfiles) {
        
        mAlbumsWithFilesWasCreated = false;

        try {
            mDBContext.createAlbum(albumName);
        } catch (SQLException e1) {
            Log.d(TAG, "SQLException due mDBContext.createAlbum(" + albumName + ")");
            e1.printStackTrace();
        } catch (ParseException e1) {
            Log.d(TAG, "ParseException due mDBContext.createAlbum(" + albumName + ")");
            e1.printStackTrace();
        }
        
        for (int i = 0; i < albumfiles.size(); i++) {
            String fileName = (String) ((Map<String, Object>) albumfiles.get(i)).get("CIPath");
            mDBContext.addFile(fileName, albumName);
        }
        
        boolean result = false;
        
        try {
            result = createAlbumOnServer(albumName, albumfiles);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        return result;
    }

    /**
     * Clears the progress flag, then adds the files locally and on the server on one background
     * thread, in that order. The return value is always true, and completion is signalled by the
     * flag and by notifications.
     */
    public boolean addFilesListToAlbum(final ArrayList<Object> elements, final String albumname) {
        
        mAlbumsWithFilesWasCreated = false;
        
        new Thread() {
            public void run() {
                Log.d(TAG, ">>>Start add elements to album");

                mDBContext.addFilesList(elements, albumname);

                Log.d(TAG, "<<<Finished add elements to album");

                addFilesListOnServerToAlbum(elements, albumname);
            }
        }.start();
        
        return true;
    }

    /**
     * Adds each file to the album on the server. Any failure posts one error with the failed paths
     * and re-syncs the album. Full success posts AddedFileToAlbumNotification with the original
     * elements. Unlike createAlbumOnServer, the flag is set back to true whatever the outcome.
     */
    private boolean addFilesListOnServerToAlbum(ArrayList<Object> elements, String albumname) {
        
        boolean result;
        
        ArrayList<Object> failedFiles = new ArrayList<Object>();

        result = true;
        for (int i = 0; i < elements.size(); i++) {
            String pathToAdd = (String) ((Map<String, Object>) elements.get(i)).get("CIPath");
            if (mDigiAccess.addFile(pathToAdd, albumname) == false) {
                failedFiles.add(pathToAdd);
                result = false;
            }
        }
        
        if (result == false) {
            HashMap<String,Object> params = new HashMap<String,Object>();

            params.put("CIErrorType", CIServerErrorType.CIServerErrorTypeCreateFileColelctionFailed);
            params.put("CIName", albumname);
            params.put("CIFiles", failedFiles);

            HashMap<String,Object> userinfo = new HashMap<String,Object>();

            userinfo.put("CIMessageType", CINotificationTypes.SERVER_ERROR_HAS_OCCURED);
            userinfo.put("CIParameters", params);

            NotificationCenter.postNotification("CIShowNotificationNotification", userinfo);

            try {
                mDBContext.setAlbumNeedsUpdate(albumname);
                mDBContext.updateAlbumWithName(albumname);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

        } else {
            HashMap<String,Object> userinfo = new HashMap<String,Object>();

            userinfo.put("CIFiles",elements);

            NotificationCenter.postNotification("AddedFileToAlbumNotification", userinfo);
            
        }

        mAlbumsWithFilesWasCreated = true;
        return result;
    }
    
    /**
     * Creates the album locally, then starts DigiAccess.createFileCollection(albumname, "Media")
     * through an Invocation handed to Utils.performInvocationInBackground. The server result is
     * not observed here, and the method returns true once that has been handed off. A failed
     * reflection lookup is raised as a Throwable.
     */
    public boolean createAlbum(String albumname) throws Throwable {
        mDBContext.createAlbum(albumname);
        
        Invocation createCollection;
        
        createCollection = new Invocation();
        createCollection.SetTarget(mDigiAccess);
        createCollection.SetSelector(Class.forName("com.alnovel.leapdrive.earthlink.Common.DigiAccess").getMethod("createFileCollection", String.class, String.class));
        createCollection.SetArgument(albumname, 0);
        createCollection.SetArgument("Media", 1);
        
        Utils.performInvocationInBackground(createCollection);
        
        return true;
    }
    
    
    /**
     * Renames locally, posts the album update notification at once with null userinfo, and renames
     * on the server in the background. On rejection, the whole album list is marked stale and
     * re-fetched.
     */
    public void renameAlbum(final String oldName, final String newName) {
        mDBContext.renameAlbum(oldName, newName);
        
        new Thread() {
            public void run() {
               
                if (!mDigiAccess.renameFileCollection(oldName, newName))
                {
                    HashMap<String,Object> parameters = new HashMap<String,Object>(2);
                    
                    parameters.put("CIErrorType", CIServerErrorType.CIServerErrorTypeRenameAlbumFailed);
                    parameters.put("CIName", oldName);
                    parameters.put("newName", newName);
                    
                    HashMap<String,Object> userinfo = new HashMap<String,Object>(2);
                    
                    userinfo.put("CIMessageType", CINotificationTypes.SERVER_ERROR_HAS_OCCURED);
                    userinfo.put("CIParameters", parameters);
                    
                    NotificationCenter.postNotification("CIShowNotificationNotification",userinfo);
                    
                    mDBContext.setAlbumsListNeedsUpdate();
                    try {
                        mDBContext.updateAlbums();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            
            }
        }.start();
        
        Log.d(TAG, "INFO: Queuing renameAlbum operation.");
        
        NotificationCenter.postNotification("CIAlbumsContentsUpdateFinishedNotification", null);
    }
    
    
    /**
     * Removes the album locally, logging any database error, and deletes the collection on the
     * server in the background. The update notification goes out before the server answers. On
     * rejection the album list is re-fetched.
     */
    public boolean removeAlbum(final String albumname){
        try {
            mDBContext.removeAlbum(albumname);
        } catch (SQLException e1) {
            e1.printStackTrace();
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        
        new Thread() {
            public void run() {
               
                if (!mDigiAccess.deleteFileCollection(albumname))
                {
                    HashMap<String,Object> parameters = new HashMap<String,Object>();
                    
                    parameters.put("CIErrorType", CIServerErrorType.CIServerErrorTypeDeleteAlbumFailed);
                    parameters.put("CIName", albumname);
                    
                    HashMap<String,Object> userinfo = new HashMap<String,Object>();
                    
                    userinfo.put("CIMessageType", CINotificationTypes.SERVER_ERROR_HAS_OCCURED);
                    userinfo.put("CIParameters", parameters);
                    
                    NotificationCenter.postNotification("CIShowNotificationNotification",userinfo);
                    
                    mDBContext.setAlbumsListNeedsUpdate();
                    try {
                        mDBContext.updateAlbums();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            
            }
        }.start();
        
        Log.d(TAG, "INFO: Queuing removeAlbum operation.");
        
        NotificationCenter.postNotification("CIAlbumsContentsUpdateFinishedNotification", null);
        
        return true;
    }
    
    
    /**
     * Album counterpart of contentsOfDirectory. A null result triggers a synchronous server update
     * of that album and a second read.
     */
    public ArrayList<Object> getAlbumContents(String albumname) throws Exception
    {
        ArrayList<Object> retVal = mDBContext.getAlbumContents(albumname);

        if (retVal == null)
        {
            mDBContext.updateAlbumWithName(albumname);
            retVal = mDBContext.getAlbumContents(albumname);
        }
        return retVal;
    }
    
    
    /**
     * Waits 2 seconds and then posts the album update notification with the given userinfo, which
     * may be null.
     */
    class myThreadforPostAlbumNotification extends Thread{
        HashMap<String,Object> userinfo;
        myThreadforPostAlbumNotification(HashMap<String,Object> userinfo)
        {
            this.userinfo = userinfo;
        }
        public void run()
        {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            NotificationCenter.postNotification("CIAlbumsContentsUpdateFinishedNotification",userinfo);
        }
    }
    
    /**
     * Waits 2 seconds and then posts the directory update notification with the given userinfo.
     */
    class myThreadforPostNotification extends Thread{
        HashMap<String,Object> userinfo;
        myThreadforPostNotification(HashMap<String,Object> userinfo)
        {
            this.userinfo = userinfo;
        }
        public void run()
        {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            NotificationCenter.postNotification("CIDirectoryContentsUpdateFinishedNotification",userinfo);
        }
    }
    
    /**
     * With cached contents and no force, a notification is posted after a 2-second delay.
     * Independently of that, unless an update is already running, the album is refreshed on a
     * background thread. Both can happen for the same call, so observers may be notified twice.
     */
    public void asynchronousGetAlbumsContents(String albumName,boolean force) throws Exception
    {
        if ((force == false) && (mDBContext.isAlbumContentsPresent(albumName)))
        {
            Log.d(TAG, "Posting album contents notification>>>>>>>>>>>>>>>>>>>>>>>>");
            
                myThreadforPostAlbumNotification t = new myThreadforPostAlbumNotification(null){}; 
                t.start();
        }
        
        if (mDBContext.isUpdatingAlbum(albumName) != true)
        {
            Log.d(TAG,"Fetching background request for get albums contents");
            if (force)
            {
                mDBContext.setAlbumNeedsUpdate(albumName);
            }
            
                Thread t = new Thread() {       
                public void run()
                 {
                    mDBContext.updateAlbumWithName(albumName);
                 }
            };
            
            t.start();
        }
    }
    
    /**
     * Posts the album list notification at once when a list is cached and force is false. Unless
     * an update is already running, updateAlbums is then invoked by reflection on the calling
     * thread, so this call blocks during the fetch. force is unboxed and must not be null.
     */
    public void asynchronousGetAlbumsUpdate (Boolean force)  throws SecurityException, NoSuchMethodException, ClassNotFoundException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
        if ((force == false) && (mDBContext.areAlbumsPresent()))
        {
            Log.d(TAG,"Posting albums list notification");
            NotificationCenter.postNotification("CIAlbumsContentsUpdateFinishedNotification",null);
        }
        
        if (mDBContext.isUpdatingAlbumsList() != true)
        {
            Log.d(TAG,"Album Fetching background request");
            if (force)
            {
                mDBContext.setAlbumsListNeedsUpdate();
            }
            

            Method method = Class.forName("com.alnovel.leapdrive.earthlink.Common.DBManager").getMethod("updateAlbums", (Class[]) null);
            method.invoke(mDBContext, (Object[]) null);

        }
    }
    
    /**
     * Returns the cached album list and fills in each album's CIPreview from its first item after
     * sorting. Example: an album holding "song.mp3" and "z.jpg" sorts the image first, so the
     * preview of "z.jpg" is used. Albums without contents, or whose first item has no preview,
     * keep their existing fields.
     */
    public ArrayList<Object> getAlbums() throws Exception,ParseException
    {
        ArrayList<Object> albums = mDBContext.getAlbums();

        for (Object obj:albums) {
            HashMap<String,Object> album = (HashMap<String, Object>) obj;
            ArrayList<Object> albumContents = mDBContext.getAlbumContents(album.get("CIName").toString());

            if (albumContents.isEmpty() == false) {

                // Images first, then audio, then the rest; by name within each group
                Comparator<Object> c = new Comparator<Object>(){
                    public int compare (Object object1, Object object2) {

                        String temp1 = (String) (((HashMap<String, Object>) object1).get("CIMimeType"));
                        String temp2 = (String) (((HashMap<String, Object>) object2).get("CIMimeType"));

                        if (Utils.isMimeTypeImage(temp1)) {
                            temp1 = "a";
                        } else if (Utils.isMimeTypeAudio(temp1)) {
                            temp1 = "b";
                        } else {
                            temp1 = "c";
                        }

                        if (Utils.isMimeTypeImage(temp2)) {
                            temp2 = "a";
                        } else if (Utils.isMimeTypeAudio(temp2)) {
                            temp2 = "b";
                        } else {
                            temp2 = "c";
                        }
                        int ret;
                        // Different groups are ordered by their single letters "a", "b" and "c".
                        // The same group is ordered by name, ignoring case.
                        if (temp1.equals(temp2)) {
                            temp1 = (String) (((HashMap<String,Object>) object1).get("CIName"));
                            temp2 = (String) (((HashMap<String,Object>) object2).get("CIName"));

                            ret = (temp1.compareToIgnoreCase(temp2));
                        } else {
                            ret = (temp1.compareToIgnoreCase(temp2));
                        }

                        return ret;
                    }
                };

                Collections.sort(albumContents, c);

                Object preview = ((HashMap<String,Object>) albumContents.get(0)).get("CIPreview");

                if (preview != null)
                {
                    album.put("CIPreview",preview);
                    // isPreviewPresent is stored as false together with the preview taken from the
                    // album's contents.
                    album.put("isPreviewPresent",false);
                }
            }
        }
        return albums;
    }
    
    
    /**
     * Links the file to the album locally, then adds it on the server in the background. On
     * rejection, an error is posted and the album is marked stale and re-fetched. The return value
     * is always true.
     */
    public boolean addFileToAlbum(final String filename,final String albumName)
    {
        mDBContext.addFile(filename,albumName);
        
        new Thread() {
            public void run() {
               
                if (!mDigiAccess.addFile(filename,albumName))
                {
                    HashMap<String,Object> params = new HashMap<String,Object>();
                    
                    params.put("CIErrorType", CIServerErrorType.CIServerErrorTypeAddFileToAlbumFailed);
                    params.put("CIName", albumName);
                    params.put("CIPath", filename);
                    
                    HashMap<String,Object> userinfo = new HashMap<String,Object>();
                    
                    userinfo.put("CIMessageType", CINotificationTypes.SERVER_ERROR_HAS_OCCURED);
                    userinfo.put("CIParameters", params);
                    
                    NotificationCenter.postNotification("CIShowNotificationNotification",userinfo);
                    
                    try {
                        mDBContext.setAlbumNeedsUpdate(albumName);
                        mDBContext.updateAlbumWithName(albumName);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            
            }
        }.start();
        
        Log.d(TAG, "INFO: Queuing addFileToAlbum operation.");
        
        return true;
       
    }

    
    

    /**
     * Removes the file from the album locally, then on the server in the background. A rejection
     * posts CIServerErrorTypeRemoveFileFromAlbumFailed and re-syncs that album. The return value
     * is always true.
     */
    public boolean removeFile(final String filename,final String albumName){
        
        mDBContext.removeFile(filename,albumName);
        
        new Thread() {
            public void run() {
               
                if (!mDigiAccess.removeFile(filename,albumName))
                {
                    HashMap<String,Object> params = new HashMap<String,Object>();
                    
                    params.put("CIErrorType", CIServerErrorType.CIServerErrorTypeRemoveFileFromAlbumFailed);
                    params.put("CIName", albumName);
                    params.put("CIPath", filename);
                    
                    HashMap<String,Object> userinfo = new HashMap<String,Object>();
                    
                    userinfo.put("CIMessageType", CINotificationTypes.SERVER_ERROR_HAS_OCCURED);
                    userinfo.put("CIParameters", params);
                    
                    NotificationCenter.postNotification("CIShowNotificationNotification",userinfo);
                    
                    try {
                        mDBContext.setAlbumNeedsUpdate(albumName);
                        mDBContext.updateAlbumWithName(albumName);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            
            }
        }.start();
        
        Log.d(TAG, "INFO: Queuing removeAlbum operation.");
        
        return true;
    }
    
    
    /**
     * Shares one or more albums with visitors on a background thread. albumsNames must not be
     * empty, because its first entry is read on every outcome. On success only that first album is
     * marked shared in the catalogue and named in the SHARING_STATE notification.
     * CISharingEndNotification repeats the sendEmail flag.
     */
    public boolean shareAlbum(final ArrayList<Object> albumsNames, 
                                 final ArrayList<Object> emails, 
                                 final String emailSubject,
                                 final String emailMessage,
                                 final boolean sendEmail) {
    
        new Thread() {
            public void run() {
            
                boolean successful;
                ArrayList<Object> albumsNamesFixed = new ArrayList<Object>(albumsNames.size());
                
                HashMap<String,Object> dict = new  HashMap<String,Object>();
                
                
                for (Object obj:albumsNames) {
                    String name = obj.toString();
                    
                    albumsNamesFixed.add( DigiAccess.fixUpPath(name));
                }
       
                dict.put("FileCollectionNames", mDigiAccess.stringsToDictionaries(albumsNamesFixed));
                // Addresses, subject and message go out as typed, escaped for the SOAP body.
                ArrayList<Object> emailsFixed = new ArrayList<Object>(emails.size());
                for (Object email:emails) {
                    emailsFixed.add( Utils.replaceXMLReserverdSymbols(email.toString()));
                }
                dict.put("VisitorEmails", mDigiAccess.stringsToDictionary(emailsFixed));
               
                // A missing or spaces-only subject is sent as "Subject", and a missing or
                // spaces-only message is sent as an empty string.
                if (emailSubject == null || (emailSubject.replaceAll(" ", "")).length() ==0 )  { 
                    dict.put("EmailSubject",  "Subject");
                } else {
                    dict.put("EmailSubject",  Utils.replaceXMLReserverdSymbols(emailSubject));
                }
                
                if (emailMessage == null || (emailMessage.replaceAll(" ", "")).length() ==0 )  { 
                    dict.put("EmailMessage",  "");
                } else {
                    dict.put("EmailMessage",  Utils.replaceXMLReserverdSymbols(emailMessage));
                }
                
                dict.put("SendEmail", sendEmail == true ? "true" : "false");
                dict.put("PublicShare","false");
                successful = false;
                
                if (!mDigiAccess.shareFileCollections(dict))
                {
                    HashMap<String,Object> params = new HashMap<String,Object>();
                        
                    params.put("CIErrorType", CIServerErrorType.CIServerErrorTypeShareAlbumsFailed);
                    params.put("CINames", albumsNames);
                        
                    HashMap<String,Object> userinfo = new HashMap<String,Object>();
                        
                    userinfo.put("CIMessageType", CINotificationTypes.SERVER_ERROR_HAS_OCCURED);
                    userinfo.put("CIParameters", params);
                        
                    NotificationCenter.postNotification("CIShowNotificationNotification",userinfo);
                        
                } else {
                    mDBContext.setSharingFileCollections(albumsNames.get(0).toString(),true,true);
                    successful = true;
                    
                    HashMap<String,Object> params = new HashMap<String,Object>();
                    
                    params.put("CIPath", albumsNames.get(0));
                    
                    HashMap<String,Object> userinfo = new HashMap<String,Object>();
                    
                    userinfo.put("CIMessageType", CINotificationTypes.SHARING_STATE);
                    userinfo.put("CIParameters", params);
                    
                    NotificationCenter.postNotification("CIShowNotificationNotification",userinfo);
                }
                
                Log.d(TAG, "album sharing status: " + successful + ", name: " + albumsNames.get(0).toString());
                
                HashMap<String,Object> userInfo = new HashMap<String,Object>();
                
                userInfo.put("success", successful);
                userInfo.put("shouldSendEmail", sendEmail);
                
                NotificationCenter.postNotification("CISharingEndNotification", userInfo);
            
            }
        }.start();
        
        return true;
    }

    /**
     * Clears the sharing flag in the catalogue before the server call, on a background thread. A
     * server failure is only logged, and the flag is not restored. The isFileCollection argument
     * is passed on as the public-share flag.
     */
    public void removeShare(String item, String email, boolean isFileCollection){
        
        final String path = item;
        final String visitor = email;
        final boolean isPublicShare = isFileCollection;
        
        Runnable r = new Runnable(){
          public void run() {
                mDBContext.setSharing(path, false,isPublicShare);
                
                if (mDigiAccess.removeShare(path, visitor,isPublicShare) == false)
                {
                    Log.w(TAG, "removeShare failed for path: " + path);
                }
            }
        };
        
        new Thread(r).start();
    }
    
    /**
     * Clears the catalogue flag only for the first album, then asks the server to stop sharing all
     * given albums with the given visitors. Failure is only logged.
     */
    public void stopSharingFileCollections(final ArrayList<Object>  albums,final ArrayList<Object> visitors,final boolean isFileCollection){
        
        final boolean isPublicShare = isFileCollection;
        
        Runnable r = new Runnable(){
          public void run() {
                mDBContext.setSharingFileCollections(albums.get(0).toString(), false,isPublicShare);
                
                if (mDigiAccess.stopSharingFileCollections(albums, visitors, isPublicShare) == false)
                {
                    Log.w(TAG, "removeShare failed for album: " + albums.get(0).toString());
                }
            }
        };
        
        new Thread(r).start();
    }
    
    /**
     * Marks the album list stale and then clears every catalogue record through
     * DBManager.removeEverything.
     */
    public void deleteDatabase() {
        mDBContext.setAlbumsListNeedsUpdate();
        mDBContext.removeEverything();
    }
    
    /**
     * Drops the database content first and then releases DBManager's shared instance.
     */
    public void dropDataBase() {
        mDBContext.dropDataBaseContent();
        DBManager.freeDefaultDBManager();
    }
    
    public DBManager getDBContext() {
     
       return mDBContext;
    }
    /**
     * Observer callback. data must be the HashMap posted with CIBytesUploadedNotification, because
     * bytesUploaded casts it.
     */
    public void update(Observable observable, Object data) {
        bytesUploaded(data);
    }


    public boolean isAlbumsWithFilesWasAdded()
    {
        return mAlbumsWithFilesWasCreated;
    }
    
/**
 * True only while an uploader exists and its thread is alive. After stopUploader it is false at
 * once.
 */
public boolean isUploadActive() {
    if (mUploader != null && mUploader.isAlive()) {
        return true;
    } else {
        return false;
    }
}

    /**
     * Goes through DBManager's shared instance obtained without arguments, not through mDBContext.
     */
    public boolean isUploadInFolderActive(String folderPath) {
        return DBManager.getDefaultDBManager().isUploadInFolderActive(folderPath);
    }

public void cleanCaches(String hash)
{
    mCacheManager.cleanCaches(hash);
}

public void setReadHashToNewHash(String oldHash,String newHash)
{
    mCacheManager.setReadHashToNewHash(oldHash,newHash);
}


public Map<String,Object> getFileDetails(String path) {
    return mDigiAccess.getFileDetails(path);
}


public Map<String,Object> getFolderDetails(String path) {
    return mDigiAccess.getFolderDetails(path);
}


/**
 * Fetches the full collection list from the server on every call and returns the first entry whose
 * "Name" equals albumName, or null when none matches.
 */
public Map<String,Object> getAlbumDetails(String albumName) {
      ArrayList<Object> albumsList = mDigiAccess.getFileCollections();
      
      for (Object obj:albumsList) {
          if (((Map<String,Object>)obj).get("Name").equals(albumName))
              return (Map<String,Object>)obj;
      }
      return null;

    }

/**
 * A conversion error is printed and yields null. The finally block closes the cursor on both
 * outcomes.
 */
public HashMap<String,Object> fetchObjectForPath(String path){
    
    HashMap<String,Object> item = null;
    
    SQLiteCursor albumCursor = mDBContext.fetchObjectForPath(path);
    
    try {
        item = mDBContext.convertCursortoHashMap(albumCursor);
    } catch(Exception ex) {
        ex.printStackTrace();
    } finally {
    albumCursor.close();
    }
        
    return item;
}




/**
 * Drops the open-file entry whatever its count. No write handle is closed and no delayed cleanup
 * is scheduled, unlike the last closePath.
 */
public void cleanOpenPath(String pathHash)
{
    mOpenFiles.remove(pathHash);
}

}
