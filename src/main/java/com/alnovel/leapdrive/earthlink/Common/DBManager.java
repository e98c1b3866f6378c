/*
 * Keeps a local SQLite copy of a remote drive's directory tree, its albums and its upload queue,
 * and reconciles that copy with listings fetched through DigiAccess. One shared instance is built
 * by getDefaultDBManager(context, access), reached later through the no-argument overload, and
 * closed by freeDefaultDBManager. Rows in ZDIRECTORYENTRY are found by a 32-bit hash of their path
 * rather than by the path text, so moving an entry rewrites its hash and, for a directory, the
 * hashes of its descendants. updateDirectoryListing and updateAlbumWithName fetch server contents,
 * upsert rows through setupDirectoryEntryForPath, drop rows the server no longer reports, adjust
 * sizes up the parent chain and announce the result through NotificationCenter.
 * attributesForDirectoryEntry turns rows into CI-keyed maps for callers and queues missing image
 * previews for a background thread that downloads them.
 */
package com.alnovel.leapdrive.earthlink.Common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;
import com.alnovel.leapdrive.earthlink.utils.MBoolean;
import com.alnovel.leapdrive.earthlink.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.util.ByteArrayBuffer;

public class DBManager
{
	/**
	 * Paths whose directory refresh is in progress. updateDirectoryListing adds the path on entry
	 * and removes it on each of its return paths; isUpdatingPath reads it.
	 */
	private ArrayList<Object> mCurrentUpdatePaths;
	private DBManagerHelper mDBManagerHelper;
	private Context mContext;
	/**
	 * Held for the body of updateAlbumWithName, so refreshes of different albums run one after
	 * another rather than at the same time.
	 */
	private ReentrantLock mAlbumsUpdateLock;
	/**
	 * Guards mUpdatingAlbums. It is held only briefly and is released before the network fetch, so
	 * isUpdatingAlbum does not wait for a whole album refresh.
	 */
	private ReentrantLock mAlbumsUpdateStatusLock;
	/**
	 * Names of albums whose refresh has started and not yet finished. A second updateAlbumWithName
	 * call for a name in this set returns at once.
	 */
	public HashSet<Object> mUpdatingAlbums;
	/**
	 * Set while updateAlbums does its work. A call that finds it already true returns without
	 * fetching anything.
	 */
	private boolean mAlbumsListUpdateRunning;

	/**
	 * Queue of small maps holding ZPREVIEWDATA and _id. attributesForDirectoryEntry fills it and
	 * updatePreviews drains it from the front. Every read and write synchronizes on the list
	 * itself.
	 */
	private ArrayList<Object> mPreviewUpdates;
	/**
	 * Set under the mPreviewUpdates lock when a preview thread is started, and cleared by
	 * updatePreviews once the queue is empty. While it is true, no second thread is started.
	 */
	private boolean mUpdateRunning;


	/**
	 * Table names as created in onCreate; ZDIRECTORYENTRY holds both files and directories, told
	 * apart by Z_ENT.
	 */
	public static final String DIRECTORYENTRY_TABLE = "ZDIRECTORYENTRY";
	public static final String ALBUM_TABLE = "ZALBUM";
	public static final String FILE_TABLE = "Z_1FILES";
	public static final String UPLOADORDER_TABLE = "ZUPLOADORDER";

	/**
	 * Column names shared by the tables; most methods build SQL by concatenating these, so
	 * renaming a constant does not rename the column in onCreate.
	 */
	public static final String ID = "_id";
	public static final String PATH = "ZPATH";
	public static final String PARENT = "ZPARENT";
	public static final String PARENTFILE = "ZPARENTFILE";
	public static final String TYPE = "ZTYPE";
	public static final String SIZE = "ZSIZE";
	public static final String ISSHARED = "ZISSHARED";
	public static final String ISPUBLICLYSHARED = "ZISPUBLICLYSHARED";
	public static final String PATHHASH = "ZPATHHASH";
	public static final String FILE = "ZFILE";
	public static final String CREATIONDATE = "ZCREATIONDATE";
	public static final String LASTUPDATE = "ZLASTUPDATE";
	public static final String LASTACCESSTIME = "ZLASTACCESSTIME";
	public static final String PERMISSIONS = "ZPERMISSIONS";
	public static final String UPLOADORDER = "ZUPLOADORDER";
	public static final String HASLOCALREADCACHE = "ZHASLOCALREADCACHE";
	public static final String LOCALLYADDED = "ZLOCALLYADDED";
	public static final String STATUS = "ZSTATUS";
	public static final String BYTESUPLOADED = "ZBYTESUPLOADED";
	public static final String NUMBEROFELEMENTS = "ZNUMBEROFELEMENTS";
	public static final String NAME = "ZNAME";
	public static final String PREVIEWURI = "ZPREVIEWURI";
	public static final String HASPREVIEW = "ZHASPREVIEW";
	public static final String DATA = "ZDATA";
	public static final String PREVIEWDATA = "ZPREVIEWDATA";
	public static final String DOWNLOADURI = "ZDOWNLOADURI";
	public static final String MIMETYPE = "ZMIMETYPE";
	public static final String URI = "ZURI";
	public static final String WIDTH = "ZWIDTH";
	public static final String HEIGHT = "ZHEIGHT";
	/**
	 * Offset basis and prime of 32-bit FNV, held as longs so the multiplication in hashForPath is
	 * done in 64 bits and masked to 32 at the end.
	 */
	private final static long kFNVOffset = 0x811c9dc5;
	private final static long kFNVPrime = 0x01000193;
	/**
	 * Entity column. Going by the Z_PRIMARYKEY rows inserted in onCreate, the values used here are
	 * 1 for an album, 3 for a directory, 4 for a file and 6 for an upload order.
	 */
	public static final String ENTITY = "Z_ENT";

	private DigiAccess mDigiAccess;
	/**
	 * The shared instance. The constructor assigns it as well, so a direct construction replaces
	 * whatever instance was stored before.
	 */
	private static DBManager mDBManager;


	public static final String TAG = "DBManager";

	/**
	 * updateDirectoryListing fetches again once a directory's ZLASTUPDATE is older than this many
	 * minutes. Example: 1 minute means a 60000 ms window.
	 */
	public static final int MINUTES_BEFORE_REFRESH = 1;

	private DBManager(Context context,DigiAccess digiAccess)
		throws IOException
	{
		// The DigiAccess instance supplies server listings, date conversion and preview URLs to
		// the refresh methods.
		mDigiAccess = digiAccess;
		mCurrentUpdatePaths = new ArrayList<Object>();
		mPreviewUpdates = new ArrayList<Object>();
		mAlbumsUpdateLock = new ReentrantLock();
		mAlbumsUpdateStatusLock = new ReentrantLock();
		mUpdatingAlbums = new HashSet<Object>();
		mContext = context;
		mDBManagerHelper = new DBManagerHelper(mContext);
		// Opens the writable database once while the object is being built, so any failure to open
		// it happens here rather than at the first query.
		mDBManagerHelper.getWritableDatabase();
		// Backdates the albums-list timestamp so that the first updateAlbums call fetches from the
		// server instead of taking its one-minute shortcut.
		setAlbumsListNeedsUpdate();

		mDBManager = this;
	}

	/*
	 * static method which allows Default DBManager creation.
	 */
	public static DBManager getDefaultDBManager(Context context, DigiAccess digiAccess)
			throws IOException
	{
			// There is no locking here. The first caller's context and DigiAccess win, and later
			// calls get the existing instance whatever arguments they pass.
			if (mDBManager == null) {
				mDBManager = new DBManager(context, digiAccess);
			}

			return mDBManager;
	}

	/*
	 * static method which allows to get current instance of Default DBManager.
	 */
	public static DBManager getDefaultDBManager()
	{

		// Returns null before the first creation and after freeDefaultDBManager.
		return mDBManager;

	}

	public static void freeDefaultDBManager()
	{
		if (mDBManager != null)
		{
			// Closing sets the helper to null, so a caller still holding this instance gets null
			// from getDataBase.
			mDBManager.closeDataBase();
			mDBManager = null;
		}

	}

	/*
	 * Creates all tables of the database.
	 */
	public static void onCreate(SQLiteDatabase database)
		throws SQLException
	{
		// The called helper passes the fresh database here. It creates the five tables and seeds
		// Z_PRIMARYKEY in one sequence.
		Log.w("DBManager", "creating database...");
		// Create all tables here;
		database.execSQL("CREATE TABLE ZALBUM (_id INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZNUMBEROFELEMENTS INTEGER, ZLASTUPDATE TIMESTAMP, ZNAME VARCHAR, ZISSHARED INTEGER, ZISPUBLICLYSHARED INTEGER);");
		database.execSQL("CREATE TABLE ZDIRECTORYENTRY (ZHASPREVIEW INTEGER, ZPREVIEWURI VARCHAR, ZPREVIEWDATA BLOB, _id INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZSIZE INTEGER, ZISSHARED INTEGER, ZISPUBLICLYSHARED INTEGER, ZLOCALLYADDED INTEGER, ZPATHHASH INTEGER, ZPARENT INTEGER, ZHASLOCALREADCACHE INTEGER, ZPERMISSIONS INTEGER, ZUPLOADORDER INTEGER, ZCREATIONDATE TIMESTAMP, ZLASTUPDATE TIMESTAMP, ZLASTACCESSTIME TIMESTAMP, ZNAME VARCHAR, ZDOWNLOADURI VARCHAR, ZMIMETYPE VARCHAR, ZPATH VARCHAR);");
		database.execSQL("CREATE TABLE ZUPLOADORDER (_id INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZSTATUS INTEGER, ZBYTESUPLOADED INTEGER, ZFILE INTEGER);");
		// Join table linking albums to files: Z_1ALBUMS holds a ZALBUM._id and Z_4FILES a
		// ZDIRECTORYENTRY._id. The composite primary key keeps any pair from appearing twice.
		database.execSQL("CREATE TABLE Z_1FILES ( Z_1ALBUMS INTEGER, Z_4FILES INTEGER, PRIMARY KEY (Z_1ALBUMS, Z_4FILES) );");
		database.execSQL("CREATE TABLE Z_PRIMARYKEY (Z_ENT INTEGER PRIMARY KEY, Z_NAME VARCHAR, Z_SUPER INTEGER, Z_MAX INTEGER);");
		// These rows name the entity numbers that the code writes into Z_ENT, with Directory (3)
		// and File (4) listing DirectoryEntry (2) as their Z_SUPER.
		database.execSQL("INSERT INTO Z_PRIMARYKEY VALUES(1,'Album',0,85);");
		database.execSQL("INSERT INTO Z_PRIMARYKEY VALUES(2,'DirectoryEntry',0,95);");
		database.execSQL("INSERT INTO Z_PRIMARYKEY VALUES(3,'Directory',2,0);");
		database.execSQL("INSERT INTO Z_PRIMARYKEY VALUES(4,'File',2,0);");
		database.execSQL("INSERT INTO Z_PRIMARYKEY VALUES(5,'Previews',0,36);");
		database.execSQL("INSERT INTO Z_PRIMARYKEY VALUES(6,'UploadOrder',0,0);");


	}

	/*
	 * Drops all tables of the database.
	 */
	public static void dropDataBase(SQLiteDatabase database)
	{

		// Drops every table onCreate makes; dropDataBaseContent calls this and then onCreate to
		// get an empty schema.
		Log.w("DBManager", "dropping database...");
		database.execSQL("DROP TABLE IF EXISTS ZALBUM");
		database.execSQL("DROP TABLE IF EXISTS ZDIRECTORYENTRY");
		database.execSQL("DROP TABLE IF EXISTS ZUPLOADORDER");
		database.execSQL("DROP TABLE IF EXISTS Z_1FILES");
		database.execSQL("DROP TABLE IF EXISTS Z_PRIMARYKEY");

	}

	/*
	 * Method called during an upgrade of the database,
	 * e.g. if you increase the database version
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
		throws SQLException
	{
		// Log the version upgrade.
		Log.w("DBManager", "onUpgrade( " + database.toString() + ", " + oldVersion + ", " + newVersion + ")");
	}

	/*
	* Returns the writable database, or null once the helper has been closed.
	*/
	public SQLiteDatabase getDataBase()
	{
		// Each call asks the helper again rather than caching the database object, so callers that
		// synchronize on it depend on the helper returning the same object.
		return mDBManagerHelper != null ? mDBManagerHelper.getWritableDatabase() : null;
	}

	/**
	 * Inserts a top-level directory row (Z_ENT 3, size 0, no ZPARENT) for a path that has none
	 * yet. updateDirectoryListing uses it so the listed directory has an _id to serve as parent.
	 */
	public void createEmptyDirectory(String path)
	{
		ContentValues currentEntry = new ContentValues(5);
		currentEntry.put(PATH, path);
		currentEntry.put(NAME, Utils.lastPathComponent(path));
		currentEntry.put(ENTITY, 3L);

		Calendar rightNow = Calendar.getInstance();
		long now = rightNow.getTimeInMillis();
		// SQLite column names are case-insensitive, so this key lands in ZCREATIONDATE.
		currentEntry.put("ZCreationDate", now);
		// Backdated by 3000000 ms (50 minutes), well past the one-minute refresh window, so the
		// next updateDirectoryListing for this path fetches.
		currentEntry.put(LASTUPDATE, now - 3000000);

		long pathHash = hashForPath(path);
		currentEntry.put(PATHHASH, pathHash);

		currentEntry.put(SIZE, 0L);
		getDataBase().insertOrThrow(DIRECTORYENTRY_TABLE, null, currentEntry);
	}

	public String createPathStringFor(Cursor file)
	{
		String path;

		Long parentId = file.getLong(file.getColumnIndex(PARENT));
		String name = file.getString(file.getColumnIndex(NAME));

		SQLiteCursor C = (SQLiteCursor)getDataBase().query(DIRECTORYENTRY_TABLE,
														   new String[] { ID, NAME, PARENT },
														   (ID + '=' + parentId),
														   null,
														   null,
														   null,
														   "1");

		// A parent row exists, so its path comes first and this entry's name is appended below.
		if (C.getCount() > 0)
		{
			C.moveToFirst();
			path = createPathStringFor(C);
			C.close();
		}
		else
		{
			C.close();
			path = "/";
			// With no parent row, the entry's own name is appended only for this literal name. Any
			// other top-level entry resolves to "/".
			if (!name.equals("/*My Backup"))
			{
				return path;
			}
		}
		path = Utils.stringByAppendingPathComponent(path, name);
		return path;
	}

	/**
	 * Same walk as the cursor overload, starting from a map. It falls back to the "CIName" key so
	 * attribute maps built by attributesForDirectoryEntry can be passed as well.
	 */
	public String createPathStringFor(HashMap<String, Object> file)
	{
		String path;

		// The map must hold ZPARENT as a Long, as convertCursortoHashMap and
		// attributesForDirectoryEntry both store it.
		Long parentId = (Long)file.get(PARENT);
		String name = (String)file.get(NAME);
		if (name == null)
		{
			name = (String)file.get("CIName");
		}

		SQLiteCursor C = (SQLiteCursor)getDataBase().query(DIRECTORYENTRY_TABLE,
														   new String[] { ID, NAME, PARENT },
														   (ID + '=' + parentId),
														   null,
														   null,
														   null,
														   "1");

		if (C.getCount() > 0)
		{
			C.moveToFirst();
			path = createPathStringFor(C);
			C.close();
		}
		else
		{
			C.close();
			path = "/";
			if (!name.equals("/*My Backup"))
			{
				return path;
			}
		}
		path = Utils.stringByAppendingPathComponent(path, name);
		return path;
	}

	/**
	 * Returns all columns of every row with this hash, positioned on the first row. The caller
	 * closes the cursor. No uniqueness is enforced on ZPATHHASH, so callers read whichever row
	 * comes first.
	 */
	public SQLiteCursor fetchDirectoryEntryWithHash(long hashKey)
	{
		SQLiteCursor C = (SQLiteCursor)getDataBase().query(DIRECTORYENTRY_TABLE, null, PATHHASH + " = " + hashKey, null, null, null, null);
		C.moveToFirst();

		return C;
	}

	public SQLiteCursor fetchObjectForPath(String path)
	{
		// Lookups by path go through the hash alone; see hashForPath.
		return fetchDirectoryEntryWithHash(hashForPath(path));
	}


	/**
	 * Tells listeners which file names now have preview data, under the "CIFiles" key.
	 */
	public void postUpdatePreviewNotification(ArrayList<Object> files)
	{
		HashMap<String, Object> userinfo = new HashMap<String, Object>();
		userinfo.put("CIFiles", files);
		NotificationCenter.postNotification("CIUpdatePreviewForFilesNotification", userinfo);
	}

	/**
	 * Downloads one preview image into ZPREVIEWDATA of the row the cursor points at. It closes the
	 * cursor after reading the URI and _id, so callers must not read it afterwards.
	 */
	public void updatePreview(Cursor preview)
		throws IOException
	{
		String tempuri = preview.getString(preview.getColumnIndex(PREVIEWURI));
		// The URL gets the logon token from DigiAccess. If that returns null, nothing is fetched
		// or written.
		String uri = mDigiAccess.appendLogonTokenToStringURL(tempuri);

		int id = preview.getInt(preview.getColumnIndex(ID));
		preview.close();
		if (uri != null)
		{
			// Every "https" in the URL text is replaced, not only the scheme prefix.
			if (!DigiAccess.ShouldUseHTTPS())
				uri = uri.replace("https", "http");

			URL url = new URL(uri);
			URLConnection ucon = url.openConnection();

			BufferedInputStream bis = new BufferedInputStream(ucon.getInputStream());
			int current = 0;
			// The buffer starts at 50 bytes and grows as 4096-byte reads are appended, so the
			// whole image is held in memory before it is stored.
			ByteArrayBuffer baf = new ByteArrayBuffer(50);

			byte[] buffer = new byte[4096];
			while ((current = bis.read(buffer)) != -1)
			{
				baf.append(buffer, 0, current);
			}

			byte[] data = baf.toByteArray();
			ContentValues cv = new ContentValues(1);
			cv.put(PREVIEWDATA, data);

			bis.close();

			// Stores the downloaded bytes. A later attributesForDirectoryEntry then finds more
			// than one byte and returns them as CIPreview instead of queueing the row again.
			getDataBase().update(DIRECTORYENTRY_TABLE, cv, ID + " = " + id, null);
		}
	}

	/**
	 * Drains mPreviewUpdates on the thread started by attributesForDirectoryEntry. For each queued
	 * _id it downloads the preview when the row is flagged as having one, holds at most one byte
	 * of data and has an image MIME type. It reports the names of successful files in batches.
	 */
	public void updatePreviews(ArrayList<Object> previewRepl)
		throws IOException
	{

		HashMap<String, Object> objectID = new HashMap<String, Object>();
		ArrayList<Object> filesToUpdate = new ArrayList<Object>();
		int count;
		int saveCount = 0;
		synchronized (mPreviewUpdates)
		{
			count = mPreviewUpdates.size();
		}
		// The count is read again under the lock after each item, so entries queued while a
		// download runs are handled in the same pass.
		while (count != 0)
		{
			synchronized (mPreviewUpdates)
			{
				// The queued map stores _id as an Integer (see attributesForDirectoryEntry), hence
				// the Integer cast just below.
				objectID = (HashMap<String, Object>)mPreviewUpdates.get(0);
				mPreviewUpdates.remove(0);
				count = mPreviewUpdates.size();
			}

			int id = 0;

			if (objectID != null)
			{
				id = (Integer)objectID.get(ID);
			}
			SQLiteCursor preview = (SQLiteCursor)getDataBase().query(	DIRECTORYENTRY_TABLE,
																	new String[] { HASPREVIEW,
																				   PREVIEWDATA,
																				   PREVIEWURI,
																				   NAME,
																				   ID,
																				   MIMETYPE },
																	ID + " = " + id,
																	null,
																	null,
																	null,
																	null);

			preview.moveToFirst();

			// A row deleted since it was queued is skipped. This does not advance saveCount.
			if (preview.getCount() <= 0)
			{
				preview.close();
				continue;
			}

			String fileName = preview.getString(preview.getColumnIndex(NAME));
			String mimeType = preview.getString(preview.getColumnIndex(MIMETYPE));

			boolean error = false;
			// HASPREVIEW 1 with a blob of at most one byte is the placeholder state that
			// setupDirectoryEntryForPath writes when the server names a small preview URI.
			if ((preview.getLong(preview.getColumnIndex(HASPREVIEW)) == 1)
				&& (preview.getBlob(preview.getColumnIndex(PREVIEWDATA)).length <= 1))
			{
				if (Utils.isMimeTypeImage(mimeType))
				{
					Log.d("UPDATEPREVIEW", String.valueOf(preview.getBlob(preview.getColumnIndex(PREVIEWDATA)).length));

					try
					{
						updatePreview(preview);
					}
					catch (Exception e)
					{
						Log.e(TAG, "Failed to update preview for file : " + fileName + "\n" + e.getMessage());
						error = true;
					}

				}

			}
			// Non-image entries are dequeued but counted as errors, so their names are not
			// reported.
			if (!Utils.isMimeTypeImage(mimeType))
			{
				error = true;
			}

			preview.close();

			if (	(fileName != null)
					&& (!fileName.equals(""))
					&& (!error))
			{
				filesToUpdate.add(fileName);
			}

			// Every processed row advances saveCount, successful or not. Every fifth row, the
			// names gathered so far are posted and the list is emptied. Example: 12 rows give
			// posts after rows 5 and 10, and the last two names are posted after the loop.
			saveCount = (saveCount + 1) % 5;

			if (saveCount == 0)
			{
				postUpdatePreviewNotification(filesToUpdate);
				filesToUpdate.clear();
			}
			synchronized (mPreviewUpdates)
			{
				Log.d("UPDATEPREVIEW", String.valueOf(count));
				count = mPreviewUpdates.size();
			}
		}

		// Clearing the flag lets the next attributesForDirectoryEntry that needs a preview start a
		// new drain thread.
		mUpdateRunning = false;

		if (filesToUpdate.size() > 0)
		{
			postUpdatePreviewNotification(filesToUpdate);
		}
	}

	/**
	 * Builds the CI-keyed attribute map for the row the cursor sits on, which must include every
	 * ZDIRECTORYENTRY column. Directories get the shared fields and a directory file type. Files
	 * (Z_ENT 4) also get preview, full path, MIME type, upload progress and album membership. The
	 * result is null for an empty cursor or for a file whose upload order has status 4, and
	 * callers skip such entries.
	 */
	public HashMap<String, Object> attributesForDirectoryEntry(Cursor directoryEntry)
		throws SQLiteException
	{
		HashMap<String, Object> attributes = new HashMap<String, Object>();

		if (directoryEntry.getCount() == 0)
		{
			attributes = null;
		}
		else
		{
			attributes.put("CIName", directoryEntry.getString(directoryEntry.getColumnIndex(NAME)));
			// CISize is read as text, so a stored integer comes back as its decimal string.
			attributes.put("CISize", directoryEntry.getString(directoryEntry.getColumnIndex(SIZE)));
			attributes.put("CICreationDate", directoryEntry.getString(directoryEntry.getColumnIndex(CREATIONDATE)));
			attributes.put("CIIsShared", directoryEntry.getInt(directoryEntry.getColumnIndex(ISSHARED)));
			attributes.put("CIIsPubliclyShared", directoryEntry.getInt(directoryEntry.getColumnIndex(ISPUBLICLYSHARED)));
			attributes.put("CIPath", directoryEntry.getString(directoryEntry.getColumnIndex(PATH)));
			attributes.put(PARENT, directoryEntry.getLong(directoryEntry.getColumnIndex(PARENT)));

			attributes.put("CIFileType", "");
			if (directoryEntry.getInt(directoryEntry.getColumnIndex(ENTITY)) == 4)
			{
				attributes.put("CIFileType", CommonIdentifiers.CIFileTypes.NSFileTypeRegular);
				byte[] previewData = directoryEntry.getBlob(directoryEntry.getColumnIndex(PREVIEWDATA));

				int id = directoryEntry.getInt(directoryEntry.getColumnIndex(ID));
				// Built in the shape that updatePreviews takes off the queue: the stored data plus
				// the row id.
				final HashMap<String, Object> preview = new HashMap<String, Object>();
				preview.put(PREVIEWDATA, previewData);
				preview.put(ID, id);

				// Only previews longer than one byte are returned inline. Shorter or missing data
				// sends the row to the background queue instead.
				if (  (previewData != null)
					  		&& (previewData.length > 1))
				{
					attributes.put("CIPreview", previewData);
				}
				else
				{
					synchronized (mPreviewUpdates)
					{
						// A thread is started only when the queue is empty and no drain is
						// flagged. Otherwise the running drain sees the new entry, because it
						// re-reads the queue size after each item.
						if (mPreviewUpdates.isEmpty() &&
							(!mUpdateRunning))
						{
							mUpdateRunning = true;

							Thread thr = new Thread() {
								public void run()
								{
									try
									{
										updatePreviews(null);
									}
									catch (IOException e)
									{
										e.printStackTrace();
									}
								}
							};

							// Runs at minimum priority so that preview downloads give way to other
							// work.
							thr.setPriority(Thread.MIN_PRIORITY);
							thr.start();
						}

						// Rows whose ZPREVIEWDATA is null are not queued.
						if (previewData != null
															&& !mPreviewUpdates.contains(
										preview))
						{
							mPreviewUpdates.add(preview);
						}
					}
				}

				// The parent lookup decides where the path comes from. If a parent row exists, the
				// path is rebuilt from the parent chain. Otherwise the stored ZPATH is used, which
				// setupDirectoryEntryForPath fills for album files that have no parent row.
				Integer parentId = directoryEntry.getInt(directoryEntry.getColumnIndex(PARENT));

				SQLiteCursor C = (SQLiteCursor)getDataBase().query(	DIRECTORYENTRY_TABLE,
																   new String[] { ID, NAME, PARENT },
																   (ID + "=" + parentId),
																   null,
																   null,
																   null,
																   "1");
				String fullPath;
				if (C.getCount() > 0)
				{
					// The cast requires callers to pass a SQLiteCursor here.
					fullPath = createPathStringFor(convertCursortoHashMap(
						(SQLiteCursor)directoryEntry));
				}
				else
				{
					fullPath = directoryEntry.getString(
						directoryEntry.getColumnIndex(PATH));

				}

				C.close();

				attributes.put("CIPath", fullPath);

				attributes.put("CIMimeType", directoryEntry.getString(directoryEntry.getColumnIndex(MIMETYPE)));

				attributes.put("CIFileType", CommonIdentifiers.CIFileTypes.NSFileTypeRegular);
				// An entry has at most the upload order keyed by its _id in ZFILE, as
				// createUploadOrderFor reuses an existing one.
				Cursor uploadOrder = getDataBase().query(	UPLOADORDER_TABLE,
														null,
														FILE + "=" + directoryEntry.getInt(directoryEntry.getColumnIndex(ID)),
														null,
														null,
														null,
														null);
				int uploadStatus = 0;

				uploadOrder.moveToFirst();

				if (uploadOrder.getCount() > 0)
				{
					uploadStatus = uploadOrder.getInt(uploadOrder.getColumnIndex(STATUS));
				}

				// Statuses 0 and 1 are the ones getActiveUploads also treats as active. The entry
				// then reports CIIsUploading with the bytes sent so far, as text.
				if (  (uploadOrder.getCount() > 0)
					  		&& ((uploadStatus == 1) || (uploadStatus == 0)))
				{
					attributes.put("CIIsUploading", true);
					attributes.put("CIUploadedSize", uploadOrder.getString(uploadOrder.getColumnIndex(BYTESUPLOADED)));
				}

				else if (	(uploadOrder.getCount() > 0)
							  		&& (uploadStatus == 4))
				{
					Log.d("DBTest", "uploadStatus");
					uploadOrder.close();
					return null;
				}

				uploadOrder.close();
				// Any link row in Z_1FILES marks the file as part of an album. Without one, the
				// CIIsPartAlbum key is absent rather than false.
				Cursor albumCount = getDataBase().query(	FILE_TABLE,
														null,
														"Z_4FILES = " + directoryEntry.getInt(directoryEntry.getColumnIndex(ID)),
														null,
														null,
														null,
														null);
				albumCount.moveToFirst();

				if (albumCount.getCount() != 0)
				{
					attributes.put("CIIsPartAlbum", true);
				}

				albumCount.close();
			}

			//directory
			else
			{
				// Any entity other than 4 is reported as a directory.
				attributes.put("CIFileType", CommonIdentifiers.CIFileTypes.NSFileTypeDirectory);
			}
		}

		return attributes;
	}

	/**
	 * True only when the path has a row with Z_ENT 3 and at least one row names it as ZPARENT.
	 * Files and childless directories give false.
	 */
	public boolean isDirectoryListingPresent(String path)
	{
		boolean isPresent = false;

		SQLiteCursor dir = fetchObjectForPath(path);

		dir.moveToFirst();

		if (	(dir.getCount() > 0)
				&& (dir.getInt(dir.getColumnIndex(ENTITY)) == 3))
		{
			String[] cols =
				new String[] { ID, PARENT };

			Cursor childCursor = getDataBase().query(	DIRECTORYENTRY_TABLE,
														cols,
														PARENT + " =" + dir.getString(dir.getColumnIndex(ID)),
														null,
														null,
														null,
														null);
			int childs = childCursor.getCount();
			dir.close();
			childCursor.close();

			if (childs > 0)
			{
				isPresent = true;
			}
		}
		dir.close();
		return isPresent;
	}

	/**
	 * Lists the children of the directory at path, ordered by name, as attribute maps. The
	 * subquery picks the _id of the row with the path's hash, so an unknown path gives an empty
	 * list. Children that attributesForDirectoryEntry returns as null are left out.
	 */
	public ArrayList<Object> retrieveDirectoryListing(String path)
	{
		Log.d("TIME_TEST", "Starting Retrieve Directory Listing");
		long hashKey = hashForPath(path);
		SQLiteCursor children = (SQLiteCursor)getDataBase().rawQuery(
			"SELECT * FROM " + DIRECTORYENTRY_TABLE + ", ( SELECT " +
			ID + " AS ID FROM " + DIRECTORYENTRY_TABLE + " WHERE " +
			PATHHASH + " = " + hashKey + " )WHERE ID = " + DIRECTORYENTRY_TABLE +
			"." + PARENT + " ORDER BY " + NAME,
			null);

		ArrayList<Object> retArray = new ArrayList<Object>(children.getCount());
		children.moveToFirst();
		if (children.getCount() > 0)
		{
			// Loops until the position passes the last row. The cursor is non-empty at this point,
			// so the first row is always processed.
			do
			{
				HashMap<String, Object> dict = attributesForDirectoryEntry(
					children);
				if (dict != null)
				{
					retArray.add(dict);
				}

				children.moveToNext();
			}
			while (children.getPosition() < children.getCount());
		}
		children.close();
		Log.d("TIME_TEST", "Finished Retrieve Directory Listing");
		return retArray;
	}


	/**
	 * Converts every row with convertCursortoHashMap into one list, or returns an empty list when
	 * there are no rows.
	 */
	ArrayList<HashMap<String, Object>> convertCursorToArrayList(SQLiteCursor cursor)
	{
		ArrayList<HashMap<String, Object>> result;
		if (cursor.getCount() == 0)
		{
			result = new ArrayList<HashMap<String, Object>>(0);
		}
		else
		{
			int original_pos = cursor.getPosition();
			cursor.moveToFirst();

			result = new ArrayList<HashMap<String, Object>>(cursor.getCount());

			while (cursor.getPosition() < cursor.getCount())
			{
				HashMap<String, Object> temp = convertCursortoHashMap(cursor);
				cursor.moveToNext();
				result.add(temp);
			}

			cursor.move(original_pos);
		}
		return result;
	}

	/**
	 * Maps each column of the current row to a value typed by its SQLite storage class: Long for
	 * integers, String for text, byte[] for blobs and Float for reals. Columns holding NULL match
	 * no branch and are left out, so get() returns null for them. Example: ZSIZE 10, ZNAME "a",
	 * ZPATH NULL gives {ZSIZE=10L, ZNAME="a"}. Callers cast such values to Long, so the columns
	 * they cast must be non-null.
	 */
	public HashMap<String, Object> convertCursortoHashMap(SQLiteCursor cursor)
	{
		HashMap<String, Object> result;
		if (cursor.getCount() <= 0)
		{
			result = null;
		}
		else
		{
			String[] allColumns = cursor.getColumnNames();
			result = new HashMap<String, Object>();
			for (String column : allColumns) {
				int currentIndex = cursor.getColumnIndex(column);
				if (cursor.isLong(currentIndex))
				{
					Long value = cursor.getLong(currentIndex);
					result.put(column, value);
				}
				else if (cursor.isString(currentIndex))
				{
					String value = cursor.getString(currentIndex);
					result.put(column, value);
				}
				else if (cursor.isBlob(currentIndex))
				{
					byte[] value = cursor.getBlob(currentIndex);
					result.put(column, value);
				}
				else if (cursor.isFloat(currentIndex))
				{
					Float value = cursor.getFloat(currentIndex);
					result.put(column, value);
				}
			}
		}
		return result;
	}

	/**
	 * Upserts one server item at fullPath from its dict (Name, Size, CreationDate, sharing flags,
	 * and for files MimeType, DownloadUri and Previews) and records its hash in hashesArray. It
	 * links the item to parent: a directory parent (Z_ENT 3) becomes ZPARENT, any other parent is
	 * treated as an album and gets a Z_1FILES link. wasCreated and wasUpdated report what
	 * happened.
	 */
	public void setupDirectoryEntryForPath(String fullPath,
										   HashMap<String, Object> dict,
										   ArrayList<Object> hashesArray,
										   HashMap<String, Object> parent,
										   boolean isfile,
										   MBoolean wasUpdated,
										   MBoolean wasCreated)
	{
		long hash = hashForPath(fullPath);
		// The hash is recorded even when nothing changes, so the deletion pass in
		// updateDirectoryListing keeps this row.
		hashesArray.add(hash);
		SQLiteCursor currentEntry = fetchDirectoryEntryWithHash(hash);
		if (currentEntry.getCount() == 0)
		{
			ContentValues cv = new ContentValues();
			Integer entity = 3;
			if (isfile)
			{
				entity = 4;
			}
			cv.put("Z_ENT", entity);
			// Tries a millisecond pattern first and then a whole-second pattern. If both fail, d
			// keeps the current time and a warning is logged.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			Date d = new Date();
			try
			{
				d = df.parse((String)dict.get("CreationDate"));
			}
			catch (java.text.ParseException e)
			{
				df.applyPattern("yyyy-MM-dd'T'HH:mm:ss");

				try
				{
					d = df.parse((String)dict.get("CreationDate"));
				}
				catch (java.text.ParseException e1)
				{
					e1.printStackTrace();
					Log.w(TAG, "Cannot parse date from string " + (String)dict.get("CreationDate"));
				}
			}
			cv.put(CREATIONDATE, d.getTime());
			// Size must be a decimal string; a missing or malformed value makes Long.valueOf throw
			// NumberFormatException.
			Long size = Long.valueOf((String)dict.get("Size"));
			cv.put(SIZE, size);
			// Boolean.valueOf gives true only for "true" in any letter case, so a missing flag is
			// stored as 0.
			Integer isShared = Boolean.valueOf((String)dict.get("IsPrivatelyShared")).booleanValue() ? 1 : 0;
			Integer isPubliclyShared = Boolean.valueOf((String)dict.get("IsPubliclyShared")).booleanValue() ? 1 : 0;
			cv.put(ISSHARED, isShared);
			cv.put(ISPUBLICLYSHARED, isPubliclyShared);
			cv.put(LOCALLYADDED, 0);
			cv.put(PATHHASH, hash);
			cv.put(NAME, (String)dict.get("Name"));
			// ZPARENT starts at 0 and is set properly by the update further down, when the parent
			// is a directory.
			cv.put(PARENT, 0L);
			cv.put(HASLOCALREADCACHE, 0);
			cv.put(HASPREVIEW, 0L);
			if (wasCreated != null)
			{
				wasCreated.setvalue(true);
				getDataBase().insertOrThrow(DIRECTORYENTRY_TABLE, null, cv);
				currentEntry.close();
				// Fetched again so the new row's _id and stored values are available to the code
				// below.
				currentEntry = fetchDirectoryEntryWithHash(hash);
			}
		}
		else
		{
			if (wasCreated != null)
			{
				wasCreated.setvalue(false);
			}
		}

		currentEntry.moveToFirst();

		HashMap<String, Object> currentEntryData = convertCursortoHashMap(
			currentEntry);
		currentEntry.close();
		// The converted server date is shifted forward by 185000 ms before it is compared with the
		// stored ZCREATIONDATE. A refresh stores this shifted value, so the next identical report
		// compares equal and skips the refresh, unless a directory's size changed.
		Date creationDate = mDigiAccess.convertServerDateToClientDate((String)dict.get("CreationDate"));
		if (creationDate != null)
		{
			creationDate = new Date(creationDate.getTime() + 185000);
		}
		// The stored ZCREATIONDATE serves as the last-seen timestamp in the refresh test below.
		Date lastModifyDate = new Date(((Long)currentEntryData.get(CREATIONDATE)).longValue());
		boolean updated = false;

		ContentValues cv = new ContentValues();

		// Sharing flags are written on every call, whatever else changes.
		cv.put(ISSHARED, Boolean.valueOf((String)dict.get("IsPrivatelyShared")).booleanValue() ? 1 : 0);
		cv.put(ISPUBLICLYSHARED, Boolean.valueOf((String)dict.get("IsPubliclyShared")).booleanValue() ? 1 : 0);

		// The parent map's Z_ENT selects the link kind. A directory parent sets ZPARENT; otherwise
		// the parent's _id is used as an album id in Z_1FILES.
		if (((Long)parent.get("Z_ENT")).longValue() == 3)
		{
			cv.put(PARENT, (Long)parent.get(ID));
		}
		else
		{
			Long albumId = (Long)parent.get(ID);
			Long fileId = (Long)currentEntryData.get(ID);
			Cursor albumFiles = getDataBase().rawQuery(	"SELECT * FROM " + FILE_TABLE + " WHERE Z_1ALBUMS = " + albumId + " AND Z_4FILES = " +
														fileId,
														null);

			// The link row is added only when missing, and adding it counts as an update.
			if (albumFiles.getCount() <= 0)
			{
				ContentValues albumcv = new ContentValues();
				albumcv.put("Z_4FILES", fileId);
				albumcv.put("Z_1ALBUMS", albumId);
				getDataBase().insertOrThrow(FILE_TABLE, null, albumcv);
				updated = true;
			}

			albumFiles.close();

			// Looks up the file's own ZPARENT row. A file without one gets fullPath stored as
			// ZPATH, which attributesForDirectoryEntry uses. A file that has a parent but no ZPATH
			// gets an empty string, and search then falls back to the rebuilt path.
			Cursor temp = getDataBase().query(DIRECTORYENTRY_TABLE,
											  null,
											  ID + " = " + currentEntryData.get(PARENT),
											  null,
											  null,
											  null,
											  null);

			if ((isfile) && (temp.getCount() <= 0))
			{
				cv.put(PATH, fullPath);
			}
			else if ((isfile) && (currentEntryData.get(PATH) == null))
			{
				cv.put(PATH, "");
			}
			temp.close();
		}

		// Commits the sharing flags and the parent or path change before the refresh test decides
		// on the rest.
		getDataBase().update(DIRECTORYENTRY_TABLE, cv, ID + " = " + (Long)currentEntryData.get(ID), null);

		long size = Long.parseLong((String)dict.get("Size"));

		// Name, date, hash and size are rewritten when the shifted server date is newer, or for a
		// directory when the server size differs from the stored one. A file whose size changed
		// but whose date did not is not rewritten here.
		if (  (lastModifyDate == null)
			  		|| (creationDate.getTime() > lastModifyDate.getTime())
			  		|| (!isfile
						&& (size != ((Long)currentEntryData.get(SIZE)).longValue())
					   	))
		{
			// Clears the local-add flag, so the deletion pass in updateDirectoryListing no longer
			// skips this row.
			cv.put(LOCALLYADDED, false);
			cv.put(NAME, (String)dict.get("Name"));
			cv.put(CREATIONDATE, creationDate.getTime());
			cv.put(PATHHASH, hash);
			cv.put(SIZE, size);

			getDataBase().update(DIRECTORYENTRY_TABLE, cv, ID + " = " + (Long)currentEntryData.get(ID), null);

			// File fields are written only when the item is reported as a file and the row is
			// stored as one (Z_ENT 4).
			if (  (isfile)
				  		&& ((Long)currentEntryData.get(ENTITY)).longValue() == 4)
			{
				cv.put(DOWNLOADURI, (String)dict.get("DownloadUri"));

				String mimeType = (String)dict.get("MimeType");

				// Without a server MIME type, it is derived from the name's extension.
				if (mimeType == null)
				{
					mimeType = Utils.mimeTypeForExtension(Utils.pathExtension(
						(String)dict.get("Name")));
				}

				cv.put(MIMETYPE, mimeType);
				getDataBase().update(DIRECTORYENTRY_TABLE,
									 cv,
									 ID + "=" +
									 (Long)currentEntryData.get(ID),
									 null);

				// Files must carry a Previews map. When it names a Small preview, the row gets
				// HASPREVIEW 1, its URI and an empty ZPREVIEWDATA, which is the state
				// updatePreviews looks for.
				HashMap<String, Object> previews = (HashMap<String, Object>)dict.get("Previews");
				HashMap<String, Object> smallPreview = (HashMap<String, Object>)previews.get("Small");

				if (smallPreview != null)
				{
					Long id = (Long)currentEntryData.get(ID);
					ContentValues previewcv = new ContentValues();
					previewcv.put(PREVIEWDATA, "");
					previewcv.put(HASPREVIEW, 1L);
					previewcv.put(PREVIEWURI, (String)smallPreview.get("Uri"));

					getDataBase().update(DIRECTORYENTRY_TABLE, previewcv, ID + " = " + id, null);
				}
			}
			updated = true;
		}
		// wasUpdated is set on every call, so callers can reuse one MBoolean across items.
		if (wasUpdated != null)
		{
			wasUpdated.setvalue(updated);
		}
	}

	public boolean isUpdatingPath(String path)
	{
		// Plain membership test on the list kept by updateDirectoryListing.
		boolean result = mCurrentUpdatePaths.contains(path);
		return result;
	}

	/**
	 * Refreshes the children of path from the server when its row is missing or stale. It upserts
	 * each reported directory and file, deletes children the server no longer lists, applies the
	 * size change to the directory and its ancestors, stamps ZLASTUPDATE and posts
	 * CIDirectoryContentsUpdateFinishedNotification. A fresh directory gets only the notification,
	 * with no filesCount.
	 */
	public void updateDirectoryListing(String path)
	{
		Log.d("TEST", "directory listing requested for " + path +
			   ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

		// Each branch below removes the path again before posting its finished notification.
		mCurrentUpdatePaths.add(path);

		long baseHash = hashForPath(path);

		SQLiteCursor directoryEntry = fetchDirectoryEntryWithHash(baseHash);

		Date lastUpdate = null;

		HashMap<String, Object> directoryEntryData = new HashMap<String, Object>();

		if (directoryEntry.getCount() == 0)
		{
			directoryEntry.close();
			lastUpdate = null;
		}
		else
		{
			directoryEntryData = convertCursortoHashMap(directoryEntry);
			directoryEntry.close();
			if (directoryEntryData.get(LASTUPDATE) != null)
			{
				lastUpdate = new Date(((Long)directoryEntryData.get(LASTUPDATE)).longValue());
			}
		}
		Log.d(TAG, "Last update is --- " + lastUpdate);

		Date refreshStart = new Date();

		// Fetches when there is no row, no stored ZLASTUPDATE, or a stamp older than
		// MINUTES_BEFORE_REFRESH. Example: a stamp 30 s old is within the 60000 ms window, so
		// nothing is fetched; createEmptyDirectory and setDirectoryNeedsUpdate backdate by 50
		// minutes to force a fetch.
		if ((lastUpdate == null) ||
			(lastUpdate.getTime() < (refreshStart.getTime() - (MINUTES_BEFORE_REFRESH * 60000))))
		{
			Log.v(TAG, "Running Directory Update!!!");
			String appendedPath = Utils.appendPathComponent("/", path);
			HashMap<String, Object> base = mDigiAccess.getDirectoryContents(
				appendedPath, "DirectoriesAndFiles");

			// A null response is treated as a failed request. The row and its stamp are left
			// untouched, so the next call tries again.
			if (base == null)
			{
				Log.e(TAG, "REQUEST FAILED");
				mCurrentUpdatePaths.remove(path);
				HashMap<String, Object> userinfo = new HashMap<String, Object>();
				userinfo.put("CIPath", path);
				NotificationCenter.postNotification("CIDirectoryContentsUpdateFinishedNotification", userinfo);
				return;
			}

			// A path with no row yet gets one here, so its _id can be the parent of the children
			// set up below.
			if (directoryEntry.getCount() == 0)
			{
				createEmptyDirectory(path);
				directoryEntry = fetchDirectoryEntryWithHash(baseHash);
				directoryEntryData = convertCursortoHashMap(directoryEntry);
				directoryEntry.close();
			}

			ArrayList<Object> hashesArray = new ArrayList<Object>();
			Integer updatedCount = 0;
			Integer createdCount = 0;
			Integer deletedCount = 0;

			MBoolean wasUpdated = new MBoolean();
			MBoolean wasCreated = new MBoolean();

			Log.d(TAG, "fetch finished");

			if (base.size() > 0)
			{
				// The response nests entries under "Directories"/"Directory". That value is a list
				// of maps, or a single map when there is one entry, and both shapes are turned
				// into a list.
				HashMap<String, Object> directories = (HashMap<String, Object>)base.get(
					"Directories");
				if ((directories != null) && (directories.size() > 0))
				{
					Object tmp = directories.get("Directory");
					ArrayList<HashMap<String, Object>> directoryArray = new ArrayList<HashMap<String, Object>>();
					if (tmp.getClass() == ArrayList.class)
					{
						directoryArray = (ArrayList<HashMap<String, Object>>)tmp;
					}
					else if (tmp.getClass() == HashMap.class)
					{
						directoryArray.add(
							(HashMap<String, Object>)tmp);
					}

					int count = directoryArray.size();

					// Entries are written in chunks of 1000, one transaction per chunk. Example:
					// 2500 directories give transactions for 0–999, 1000–1999 and 2000–2499. An
					// SQLException rolls back only its own chunk, and later chunks still run.
					for (int j = 0; j < count; j += 1000)
					{
						SQLiteDatabase dataBase = getDataBase();

						// A transaction takes the database object's lock first, as the single writes do,
						// so that no thread holds the connection while it waits for that lock.
						synchronized (dataBase)
						{
							try
							{
								dataBase.beginTransaction();
								for (int i = j; (i < count) && (i < (j + 1000)); i++)
								{
									HashMap<String, Object> dict = directoryArray.get(i);

									String filename = (String)dict.get("Name");

									// Names for which Utils.isSystemItem holds are not stored and
									// their hashes are not recorded, so an existing child with
									// such a name is removed by the deletion pass below.
									if (Utils.isSystemItem(filename))
									{
										continue;
									}

									String fullPath = Utils.appendPathComponent(path, filename);
									// The listed directory's row is the parent, so children get
									// ZPARENT rather than an album link.
									setupDirectoryEntryForPath(fullPath, dict, hashesArray, directoryEntryData, false, wasUpdated, wasCreated);

									// Creation takes priority in the counts, so an item is counted
									// once.
									if (wasCreated.getvalue())
									{
										createdCount += 1;
									}
									else if (wasUpdated.getvalue())
									{
										updatedCount += 1;
									}
								}

								dataBase.setTransactionSuccessful();
							}
							catch (SQLException e)
							{
								Log.d(TAG, e.toString());
							}
							finally
							{
								dataBase.endTransaction();
							}
						}
					}
				}

				// Files come in the same list-or-single-map shape as directories, and are not
				// filtered by isSystemItem here.
				HashMap<String, Object> files = (HashMap<String, Object>)base.get("Files");
				if ((files != null) && (files.size() > 0))
				{
					Object tmp_file = files.get("File");
					ArrayList<HashMap<String, Object>> filesArray = new ArrayList<HashMap<String, Object>>();
					if (tmp_file.getClass() == ArrayList.class)
					{
						filesArray = (ArrayList<HashMap<String, Object>>)tmp_file;
					}
					else if (tmp_file.getClass() == HashMap.class)
					{
						filesArray.add(
							(HashMap<String, Object>)tmp_file);
					}

					int count = filesArray.size();

					for (int j = 0; j < count; j += 1000)
					{
						SQLiteDatabase dataBase = getDataBase();

						synchronized (dataBase)
						{
							try
							{
								dataBase.beginTransaction();
								for (int i = j; (i < count) && (i < (j + 1000)); i++)
								{
									HashMap<String, Object> file = filesArray.get(i);

									String filename = (String)file.get("Name");
									String fullPath = Utils.appendPathComponent(path, filename);
									setupDirectoryEntryForPath(fullPath, file, hashesArray, directoryEntryData, true, wasUpdated, wasCreated);

									if (wasCreated.getvalue())
									{
										createdCount += 1;
									}
									else if (wasUpdated.getvalue())
									{
										updatedCount += 1;
									}
								}

								dataBase.setTransactionSuccessful();
							}
							catch (SQLException e)
							{
								Log.d(TAG, e.toString());
							}
							finally
							{
								dataBase.endTransaction();
							}
						}
					}
				}
			}

			// Sums the sizes of the children that survive the deletion pass, including locally
			// added ones. It is compared with the directory's stored size afterwards.
			long size = 0;
			Log.d(TAG, "Setup done");

			SQLiteDatabase dataBase;

			if (directoryEntryData.size() == 0)
			{
			}
			else
			{
				Long parentId = (Long)directoryEntryData.get(ID);

				// Children are ordered by ZPATHHASH, the same ascending order that
				// Collections.sort gives the server hashes. The two sorted sequences can then be
				// walked side by side.
				SQLiteCursor children = (SQLiteCursor)getDataBase().query(	DIRECTORYENTRY_TABLE,
																		  null,
																		  PARENT +
																		  " = " +
																		  parentId,
																		  null,
																		  null,
																		  null,
																		  PATHHASH);

				// Duplicate hashes are dropped before sorting, so each server hash is matched at
				// most once.
				HashSet<Object> hashSet = new HashSet<Object>(hashesArray);
				ArrayList<Object> uniqueArray = new ArrayList<Object>(hashSet);
				ArrayList<Long> sortedHashArray = new ArrayList<Long>();

				for (Object e : uniqueArray) {
					Long element = (Long)e;
					sortedHashArray.add(element);
				}

				Collections.sort(sortedHashArray);
				Log.d(TAG, "HashesArray " + hashesArray);
				if (children == null || (children.getCount() == 0))
				{
				}
				else
				{
					children.moveToFirst();
					int sharedLoc = 0;
					int missedItem = 0;
					dataBase = getDataBase();
					synchronized (dataBase)
					{
						try
						{
							dataBase.beginTransaction();
							// Walks the children sorted by hash and deletes those no longer reported by the server
							while (sharedLoc < children.getCount())
							{
								children.moveToPosition(sharedLoc);

								int id = children.getInt(children.getColumnIndex(ID));

								Long locallyAdded = children.getLong(children.getColumnIndex(LOCALLYADDED));

								Long pathHash = children.getLong(children.getColumnIndex(PATHHASH));
								// Rows marked as locally added (see createFileListing) are not
								// deleted and do not use a server hash. missedItem shifts the
								// index into the server list so the walk stays aligned.
								if (locallyAdded != 0)
								{
									sharedLoc += 1;
									missedItem += 1;

									size += children.getLong(children.getColumnIndex(SIZE));
									continue;
								}

								// The walk expects every server hash to belong to a child row,
								// since the setup loop makes each server item a child of this
								// directory. Example: server [10,20,30], children [10,15,20,30].
								// 10 matches; 15 differs from 20 and is deleted; requery moves 20
								// into the same position; 20 and 30 then match. Children beyond
								// the end of the server list are deleted by the else branch.
								if (sharedLoc < (sortedHashArray.size() + missedItem))
								{
									Long serverHash = sortedHashArray.get(sharedLoc - missedItem);

									if (pathHash != serverHash.longValue())
									{
										dataBase.delete(DIRECTORYENTRY_TABLE, ID + " = " + id, null);
										Log.d(TAG, "Deleting an object");
										// Requerying after a delete shifts the next child into
										// position sharedLoc, which is why sharedLoc is not
										// advanced on a deletion.
										children.requery();
										deletedCount += 1;
										if (deletedCount % 1000 == 0)
										{
											Log.d(TAG, "Deleting count = " + deletedCount);
										}
									}
									else
									{
										sharedLoc += 1;
										size += children.getLong(children.getColumnIndex(SIZE));
									}
								}
								else
								{
									dataBase.delete(DIRECTORYENTRY_TABLE, ID + " = " + id, null);
									Log.d(TAG, "Deleting an object");
									children.requery();

									deletedCount += 1;
									if (deletedCount % 1000 == 0)
									{
										Log.d(TAG, "Deleting count = " + deletedCount);
									}
								}
							}

							dataBase.setTransactionSuccessful();
						}
						catch (SQLException e)
						{
							Log.d(TAG, e.toString());
						}
						finally
						{
							dataBase.endTransaction();
						}
					}
				}
				children.close();
			}

			Log.d(TAG, "Updating last update!");

			ContentValues directoryEntrycv = new ContentValues();

			// LASTUPDATE records when the refresh started (refreshStart), not when it finished.
			directoryEntrycv.put(LASTUPDATE, refreshStart.getTime());
			Long id = (Long)directoryEntryData.get(ID);
			getDataBase().update(DIRECTORYENTRY_TABLE, directoryEntrycv, ID + " = " + id, null);

			Log.d(TAG, "Posting Notification");

			// The change between the summed child sizes and the stored size. Example: stored 100,
			// kept children sum to 130, so +30 is added to this directory and to each of its
			// ancestors.
			Long difference = size - (Long)directoryEntryData.get(SIZE);

			dataBase = getDataBase();
			synchronized (dataBase)
			{
				try
				{
					dataBase.beginTransaction();
					// updateDirectoriesSize walks the parent chain inside this one transaction. An
					// SQLException is swallowed, and the whole size change then rolls back.
					updateDirectoriesSize(directoryEntryData, difference);
					dataBase.setTransactionSuccessful();
				}
				catch (SQLException e)
				{

				}
				finally
				{
					dataBase.endTransaction();
				}
			}

			mCurrentUpdatePaths.remove(path);

			HashMap<String, Object> userinfo = new HashMap<String, Object>();
			userinfo.put("CIPath", path);
			// filesCount adds up created, updated and deleted items for listeners.
			userinfo.put("filesCount", createdCount + updatedCount + deletedCount);
			NotificationCenter.postNotification("CIDirectoryContentsUpdateFinishedNotification", userinfo);
		}
		else
		{
			// The listing was fresh enough: only the notification is posted, without filesCount.
			mCurrentUpdatePaths.remove(path);

			HashMap<String, Object> userinfo = new HashMap<String, Object>();
			userinfo.put("CIPath", path);
			NotificationCenter.postNotification("CIDirectoryContentsUpdateFinishedNotification", userinfo);
		}

		Log.d("TEST",
			   "Directory update finished  <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<>");
	}

	/**
	 * Makes the next updateDirectoryListing for path fetch again, by moving its stored ZLASTUPDATE
	 * back. A path with no row is left alone.
	 */
	public void setDirectoryNeedsUpdate(String path)
		throws SQLiteException
	{
		SQLiteCursor currentEntry = fetchObjectForPath(path);
		currentEntry.moveToFirst();
		if (  (currentEntry.getCount() > 0)
			  		&& (currentEntry != null))
		{
			long lastupdate = currentEntry.getLong(currentEntry.getColumnIndex(LASTUPDATE));
			ContentValues cv = new ContentValues();
			// Subtracts 3000000 ms from the stored stamp, not from now. Example: a stamp 10 s old
			// becomes 50 min 10 s old, well past the one-minute window.
			cv.put(LASTUPDATE, lastupdate - 3000000);
			Long hash = hashForPath(path);
			getDataBase().update(DIRECTORYENTRY_TABLE, cv, PATHHASH + " = " + hash, null);
			currentEntry.close();
		}
		else
		{
			currentEntry.close();
		}
	}

	/**
	 * Prepares a name for a LIKE pattern whose ESCAPE character is a backslash. It escapes the %
	 * and _ wildcards and doubles single quotes for the SQL string literal. Example: 50%_a'b
	 * becomes 50\%\_a''b.
	 */
	public String escapedString(String name)
	{
		return name.replace("%", "\\%").replace("_", "\\_").replace("'", "''");
	}

	/**
	 * Substring search on ZNAME across all files and directories, ordered by name. Each match
	 * carries its attribute map with a resolved CIPath. The result is null when no row matches at
	 * all.
	 */
	public ArrayList<Object> searchForDirectoryEntriesWithPattern(String searchPattern, int searchType)
	{
		searchPattern = escapedString(searchPattern);

		Log.v("search", "escaped = " + searchPattern);

		SQLiteCursor foundedItems = (SQLiteCursor)getDataBase().query(	DIRECTORYENTRY_TABLE,
																	  null,
																	  NAME + " LIKE '%" +
																	  searchPattern +
																	  "%' ESCAPE \"\\\"  ",
																	  null,
																	  null,
																	  null,
																	  NAME);
		ArrayList<Object> searchResult = null;
		if ((foundedItems != null) && (foundedItems.getCount() > 0))
		{
			searchResult = new ArrayList<Object>(foundedItems.getCount());
			foundedItems.moveToFirst();
			do
			{
				HashMap<String, Object> dict = attributesForDirectoryEntry(foundedItems);
				HashMap<String, Object> entry = convertCursortoHashMap(foundedItems);
				String fullPath;
				// The path source is chosen in order: a non-empty stored ZPATH, then the CIPath
				// from the attribute map, then a walk up the parent chain.
				if (  (entry.get(PATH) != null)
					  	&& (!entry.get(PATH).toString().equals("")))
				{
					fullPath = (String)entry.get(PATH);
				}
				else
				{
					if (  (dict != null) && (dict.get("CIPath") != null)
						  		&& (!dict.get("CIPath").toString().equals("")))
					{
						fullPath = (String)dict.get("CIPath");
					}
					else
					{
						fullPath = createPathStringFor(entry);
					}
				}
				// A file whose upload was cancelled (no attributes) is left out, as in listings.
				if ((dict != null) && !Utils.isSystemItem(fullPath))
				{
					dict.put("CIPath", fullPath);
					searchResult.add(dict);
				}
				foundedItems.moveToNext();
			}
			while (foundedItems.getPosition() < foundedItems.getCount());
		}

		foundedItems.close();
		return searchResult;
	}

	/**
	 * Inserts a directory row for a locally created directory under the row for parentPath. When
	 * the parent path has no row, ZPARENT stays NULL.
	 */
	public void createDirectoryListing(String path)
		throws SQLiteException
	{
		String dirName = Utils.lastPathComponent(path);
		String parentPath = Utils.getParentPath(path);
		Log.d(TAG, "Creating Directory " + dirName + " in " + parentPath);
		SQLiteCursor parent = fetchObjectForPath(parentPath);
		long hash = hashForPath(path);
		ContentValues cv = new ContentValues();
		cv.put(NAME, dirName);
		cv.put(ENTITY, 3);
		Date date = new Date();
		cv.put(CREATIONDATE, date.getTime());
		// Backdated by 50 minutes so the first updateDirectoryListing of the new directory fetches
		// from the server.
		cv.put(LASTUPDATE, date.getTime() - 3000000);
		cv.put(PATHHASH, hash);
		cv.put(SIZE, 0L);
		cv.put(HASLOCALREADCACHE, 0);
		cv.put(ISSHARED, 0);
		cv.put(ISPUBLICLYSHARED, 0);

		// fetchObjectForPath has already moved to the first row, so the parent id can be read
		// directly.
		if (parent.getCount() > 0)
		{
			Long parentId = parent.getLong(parent.getColumnIndex(ID));
			cv.put(PARENT, parentId);
		}
		getDataBase().insert(DIRECTORYENTRY_TABLE, null, cv);
		parent.close();
	}

	/**
	 * Inserts a file row for a local file queued for upload. The size is taken from the local
	 * file, and ZDOWNLOADURI holds the local path until changeDownloadURLforFile replaces it.
	 */
	public void createFileListing(String path, Long permissions, String localPath)
	{
		String fileName = Utils.lastPathComponent(path);
		String parentPath = Utils.getParentPath(path);
		Log.d(TAG, "Creating File " + fileName + " in " + parentPath);
		long hash = hashForPath(path);

		SQLiteCursor parent = fetchObjectForPath(parentPath);
		parent.moveToFirst();

		// parentPath must already have a row; this read needs one.
		int parentID = parent.getInt(parent.getColumnIndex(ID));
		ContentValues cv = new ContentValues();
		cv.put(NAME, fileName);
		Date currentdate = new Date();
		cv.put(CREATIONDATE, currentdate.getTime());
		cv.put(LASTUPDATE, currentdate.getTime());
		cv.put(PATHHASH, hash);
		cv.put(SIZE, new File(localPath).length());
		cv.put(PARENT, parentID);
		cv.put(DOWNLOADURI, localPath);
		String mimeType = Utils.mimeTypeForExtension(Utils.pathExtension(path));
		cv.put(MIMETYPE, mimeType);
		cv.put(HASLOCALREADCACHE, 1);
		cv.put(ENTITY, 4);
		// LOCALLYADDED 1 keeps the row through updateDirectoryListing's deletion pass and lists it
		// in getScheduledUploads, until a server refresh clears the flag.
		cv.put(LOCALLYADDED, 1);
		cv.put(ISSHARED, 0);
		cv.put(ISPUBLICLYSHARED, 0);
		parent.close();
		if (permissions != null)
		{
			cv.put(PERMISSIONS, permissions);
		}

		getDataBase().insert(DIRECTORYENTRY_TABLE, null, cv);
	}

	/**
	 * Adds diff to the ZSIZE of the given directory and of each ancestor, following ZPARENT until
	 * it names no existing row. Example: a file in /a/b growing by 5 adds 5 to b, to a and to a's
	 * own parent if one exists. The map must hold _id as a Long.
	 */
	public void updateDirectoriesSize(HashMap<String, Object> directory,
									  Long diff)
	{
		SQLiteCursor currentDirectory = (SQLiteCursor)getDataBase().query(
				DIRECTORYENTRY_TABLE,
			null,
				ID + " = " + (Long)directory.get(ID),
			null,
			null,
			null,
			null);
		long difference = diff;
		currentDirectory.moveToFirst();
		// Applies the size difference to the directory and all of its ancestors
		while (currentDirectory.getCount() > 0)
		{
			long currentSize = currentDirectory.getLong(currentDirectory.
				getColumnIndex(SIZE));
			Long newSize = currentSize + difference;
			ContentValues cv = new ContentValues();
			cv.put(SIZE, newSize);
			int directoryID = currentDirectory.getInt(currentDirectory.getColumnIndex(ID));
			int parentID = currentDirectory.getInt(currentDirectory.
				getColumnIndex(PARENT));
			// The cursor is closed before the update and replaced by the parent's row, so the loop
			// condition reads the next level.
			currentDirectory.close();

			getDataBase().update(DIRECTORYENTRY_TABLE,
								 cv,
								 ID + " = " + directoryID,
								 null);

			currentDirectory = (SQLiteCursor)getDataBase().query(
					DIRECTORYENTRY_TABLE,
				null,
					ID + " = " + parentID,
				null,
				null,
				null,
				null);

			Log.d("updateDirectoriesSize", "ParentID =" + parentID);

			currentDirectory.moveToFirst();
		}

		currentDirectory.close();
	}

	/**
	 * Deletes the entry at path together with everything below it. Children are removed first by
	 * recursive calls that skip size updates, since the whole subtree's size goes at once. The
	 * entry itself is deleted only when both it and its parent path have rows.
	 */
	public void removeListing(String path, boolean needUpdateDirectoriesSize)
	{
		ArrayList<Object> content = retrieveDirectoryListing(path);

		if (content != null)
		{
			for (Object attributes : content)
			{
				String name = (String)((HashMap)attributes).get("CIName");
				String fullPath = Utils.stringByAppendingPathComponent(path, name);
				removeListing(fullPath, false);
			}
		}

		String parentPath = Utils.getParentPath(path);

		SQLiteCursor objectcursor = fetchObjectForPath(path);
		SQLiteCursor parentObject = fetchObjectForPath(parentPath);

		//Delete Object detected
		if (	objectcursor.getCount() > 0 &&
				parentObject.getCount() > 0)
		{
			Log.d("DBManager", "Remove listing at path " + path);

			if (needUpdateDirectoriesSize)
			{
				long size = objectcursor.getLong(objectcursor.getColumnIndex(
					SIZE));

				// Subtracts the removed entry's size from its parent and every ancestor.
				updateDirectoriesSize(convertCursortoHashMap(parentObject), -size);
			}

			int objectid = objectcursor.getInt(objectcursor.getColumnIndex(ID));

			objectcursor.close();
			parentObject.close();
			getDataBase().delete(DIRECTORYENTRY_TABLE, ID + " = " + objectid, null);
			// Also removes any album links of the deleted row.
			getDataBase().delete(FILE_TABLE, "Z_4FILES = " + objectid, null);
		}

		parentObject.close();
		objectcursor.close();
	}

	/**
	 * Rewrites ZPATHHASH for every descendant of the directory childId as if it lived under base,
	 * recursing into child directories. It returns false as soon as an active upload (a map from
	 * getActiveUploads) has a ZPARENT equal to the directory being processed at any depth.
	 */
	public boolean moveChildren(long childId, String base, ArrayList<HashMap<String, Object>> uploads)
		throws SQLiteException
	{
		// A directory with an active upload inside cannot be moved
		for (HashMap<String, Object> upload : uploads)
		{
			// Upload maps hold ZPARENT as a Long, as convertCursorToArrayList stores it, so
			// Long.equals compares the values.
			if (Long.valueOf(childId).equals(upload.get(PARENT)))
			{
				return false;
			}
		}

		SQLiteCursor children = (SQLiteCursor)getDataBase().query(DIRECTORYENTRY_TABLE, null, PARENT + " = " + childId, null, null, null, null);
		String path;
		Long id;
		while (children.moveToNext())
		{
			String childrenName = children.getString(children.getColumnIndex(NAME));
			path = Utils.stringByAppendingPathComponent(base, childrenName);
			id = children.getLong(children.getColumnIndex(ID));
			long newHash = hashForPath(path);
			ContentValues cv = new ContentValues();
			cv.put(PATHHASH, newHash);
			// Synchronizes on the database object like the transaction blocks elsewhere in this
			// class.
			synchronized (getDataBase())
			{
				getDataBase().update(DIRECTORYENTRY_TABLE, cv, ID + " = " + id, null);
			}

			if (	(children.getInt(children.getColumnIndex(ENTITY)) == 3) &&
					(!moveChildren(id, path, uploads)))
			{
				children.close();
				return false;
			}
		}
		children.close();
		return true;
	}

	/**
	 * Reads the _id from the first row of managedObjects and closes that cursor, so callers must
	 * not use it afterwards. It then returns true when a child of that entry has a name exactly
	 * equal to searchPattern, compared case-sensitively.
	 */
	public boolean detectCollisionsInArray(SQLiteCursor managedObjects,
										   String searchPattern)
	{
		managedObjects.moveToFirst();

		int id = managedObjects.getInt(managedObjects.getColumnIndex(ID));

		managedObjects.close();

		SQLiteCursor children = (SQLiteCursor)getDataBase().rawQuery(
			"SELECT * FROM " + DIRECTORYENTRY_TABLE + ", ( SELECT " +
			ID + " AS ID FROM " + DIRECTORYENTRY_TABLE + " WHERE ID = " + id +
			" )WHERE ID = " + DIRECTORYENTRY_TABLE + "." + PARENT +
			" ORDER BY " + NAME, null);

		boolean result = false;

		if (children.getCount() == 0)
		{
			children.close();
			result = false;
		}
		else
		{
			children.moveToFirst();
			do
			{
				if (searchPattern.equals(children.getString(managedObjects.
					getColumnIndex(NAME))))
				{
					result = true;
					children.close();
					return result;
				}

				children.moveToNext();
			}
			while (children.getPosition() < children.getCount());

			result = false;
			children.close();
		}

		return result;
	}

	/**
	 * Moves or renames the entry at oldPath to newPath. Returns 0 for a moved directory and 1 for
	 * a moved file, -2 when the target parent already has a child named like the new name, and -1
	 * when a directory contains an active upload or moving its children throws. The row for
	 * oldPath must exist.
	 */
	public int moveListingFrom(String oldPath, String newPath)
	{
		int result;

		String oldName = Utils.lastPathComponent(oldPath);
		String oldParentPath = Utils.getParentPath(oldPath);
		long oldHash = hashForPath(oldPath);
		long oldParent = hashForPath(oldParentPath);
		String newName = Utils.lastPathComponent(newPath);
		String newParentPath = Utils.getParentPath(newPath);
		long newHash = hashForPath(newPath);
		long newParent = hashForPath(newParentPath);
		Log.d("DBManager", "Parents " + oldParentPath + " " + newParentPath);

		SQLiteCursor oldObject = fetchDirectoryEntryWithHash(oldHash);
		SQLiteCursor oldParentObject = fetchDirectoryEntryWithHash(oldParent);

		oldObject.moveToFirst();

		boolean isDirectory = false;
		boolean hasLocalReadCache = false;

		if (oldObject.getInt(oldObject.getColumnIndex(ENTITY)) == 3)
		{
			isDirectory = true;
		}

		if (oldObject.getInt(oldObject.getColumnIndex(HASLOCALREADCACHE)) == 1)
		{
			hasLocalReadCache = true;
		}
		long objectId = oldObject.getInt(oldObject.getColumnIndex(ID));
		long itemSize = oldObject.getLong(oldObject.getColumnIndex(SIZE));

		oldObject.close();

		// A cached file copy is named after the old path hash, so it is deleted and the flag
		// cleared. Example: old hash 12345 and name pic.jpg give <cache>/12345.jpg.
		if ((!isDirectory) && (hasLocalReadCache == true))
		{

			String hashstring = String.valueOf(oldHash);
			File file = TeleiphoneMobileActivity.getCacheLocation();
			String path = file.getPath();
			Log.d("DBManager", "Path is " + path + " and hashsring is " + hashstring);

			String ext = Utils.pathExtension(oldName);
			File oldCacheFile = new File(Utils.stringByAppendingPathComponent(path, hashstring) + "." + ext);

			ContentValues objectcv = new ContentValues();
			objectcv.put(HASLOCALREADCACHE, 0);
			getDataBase().update(DIRECTORYENTRY_TABLE, objectcv, "_id = " + objectId, null);

			if (oldCacheFile.delete())
			{
				Log.d(TAG, "Delete old cache successful!");
			}
			else
			{
				Log.d(TAG, "delete old CACHE UNSUCCESSFUL!!!");
			}
		}

		ContentValues objectcv = new ContentValues();

		// Parent bookkeeping and collision checks happen only when the old parent row exists.
		if (oldParentObject.getCount() > 0)
		{
			if (oldParent != newParent)
			{
				Log.d(TAG, "Changing Parent");
				SQLiteCursor parentObject = fetchDirectoryEntryWithHash(newParent);
				parentObject.moveToFirst();

				Long parentId = parentObject.getLong(parentObject.getColumnIndex(ID));

				oldParentObject.moveToFirst();

				HashMap<String, Object> oldParentObjectData = convertCursortoHashMap(oldParentObject);
				HashMap<String, Object> parentObjectData = convertCursortoHashMap(parentObject);

				oldParentObject.close();

				// detectCollisionsInArray closes parentObject, which is why its data was copied
				// into a map first.
				if (detectCollisionsInArray(parentObject, newName) == true)
				{
					return -2;
				}

				objectcv.put(PARENT, parentId);

				getDataBase().update(DIRECTORYENTRY_TABLE, objectcv, "_id = " + objectId, null);

				// Moves the size between parent chains. Example: moving x (10) from /a to /a/b
				// adds 10 to b and a, then subtracts 10 from a, so a nets 0 and b gains 10.
				updateDirectoriesSize(parentObjectData, itemSize);
				updateDirectoriesSize(oldParentObjectData, -itemSize);
			}

			else if (detectCollisionsInArray(oldParentObject, newName) == true)
			{
				return -2;
			}
		}

		if (!oldName.equals(newName))
		{
			objectcv.put(NAME, newName);
		}

		Date d = new Date();

		objectcv.put(CREATIONDATE, d.getTime());
		objectcv.put(LASTUPDATE, d.getTime());

		objectcv.put(PATHHASH, newHash);
		// Clears the local-add flag, so a later refresh can remove the row if the server does not
		// report it.
		objectcv.put(LOCALLYADDED, 0);

		if (isDirectory)
		{
			try
			{
				// Descendants are rehashed before the entry's own row is updated, so a false
				// return leaves the entry's name and hash unchanged.
				if (!moveChildren(objectId, newPath, getActiveUploads()))
				{
					return -1;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return -1;
			}
		}

		getDataBase().update(DIRECTORYENTRY_TABLE, objectcv, "_id = " + objectId, null);

		result = isDirectory ? 0 : 1;
		return result;
	}

	/**
	 * Returns ZNAME and ZPARENT (as Long) of each file whose upload order has status 0 or 1.
	 * moveChildren reads these maps.
	 */
	public ArrayList<HashMap<String, Object>> getActiveUploads()
	{
		SQLiteCursor cursor = (SQLiteCursor)getDataBase().rawQuery(
			"SELECT ZNAME,ZPARENT FROM " +
			UPLOADORDER_TABLE + "," + DIRECTORYENTRY_TABLE + " WHERE (" +
			STATUS + " = 0 OR " + STATUS + " = 1) AND " + FILE + " = " +
			DIRECTORYENTRY_TABLE + "._id", null);
		ArrayList<HashMap<String, Object>> result = convertCursorToArrayList(
			cursor);
		cursor.close();
		return result;
	}

	/**
	 * Exact-name album lookup with single quotes doubled for the SQL literal. The cursor is
	 * positioned on the first row and the caller closes it.
	 */
	public SQLiteCursor fetchAlbumWithName(String albumName)
	{
		SQLiteCursor tempCursor = (SQLiteCursor)getDataBase().query(ALBUM_TABLE,
																	null,
																	NAME + " = '" +
																	albumName.replace("'", "''") +
																	"'",
																	null,
																	null,
																	null,
																	null);
		tempCursor.moveToFirst();
		return tempCursor;

	}

	/**
	 * Inserts an album row (Z_ENT 1) with no elements, not shared, stamped with the current time.
	 */
	public void createAlbum(String albumName)
		throws SQLException, java.text.ParseException
	{
		Log.d(TAG, "INFO: Creating album with name " + albumName);
		ContentValues cv = new ContentValues();
		cv.put(NAME, albumName);
		cv.put(NUMBEROFELEMENTS, 0);
		cv.put(ENTITY, 1L);
		cv.put(ISSHARED, 0);
		cv.put(ISPUBLICLYSHARED, 0);
		cv.put(LASTUPDATE, new Date().getTime());
		synchronized (getDataBase())
		{
			getDataBase().insert(ALBUM_TABLE, null, cv);
		}
	}

	/**
	 * Renames the first album with oldName; a missing album is a no-op.
	 */
	public void renameAlbum(String oldName, String newName)
	{
		SQLiteCursor album = fetchAlbumWithName(oldName);

		if (album.getCount() > 0)
		{
			int id = album.getInt(album.getColumnIndex(ID));
			ContentValues cv = new ContentValues();
			cv.put(NAME, newName);

			getDataBase().update(ALBUM_TABLE, cv, ID + " = " + id, null);
		}
		album.close();
	}

	/**
	 * Deletes the album row and all its links in Z_1FILES. The linked files stay in
	 * ZDIRECTORYENTRY.
	 */
	public void removeAlbum(String albumName)
		throws SQLException, java.text.ParseException
	{
		SQLiteCursor tempCursor = (SQLiteCursor)getDataBase().query(ALBUM_TABLE,
																	null,
																	NAME + " = '" +
																	albumName.replace("'", "''") +
																	"'",
																	null,
																	null,
																	null,
																	null);
		tempCursor.moveToFirst();
		synchronized (getDataBase())
		{
			if ((tempCursor == null) || (tempCursor.getCount() <= 0))
			{
			}
			else
			{

				int albumID = tempCursor.getInt(tempCursor.getColumnIndex(ID));
				getDataBase().delete(ALBUM_TABLE, ID + " = " + albumID, null);
				getDataBase().delete(FILE_TABLE, "Z_1ALBUMS = " + albumID, null);
			}
		}
		tempCursor.close();
	}

	/**
	 * Returns every album, ordered by name, as a CI-keyed map of name, element count, album file
	 * type and sharing flags.
	 */
	public ArrayList<Object> getAlbums()
		throws SQLiteException
	{
		Log.d(TAG, "INFO: Obtaining albums list.");
		SQLiteCursor tempCursor;


		synchronized (getDataBase())
		{
			tempCursor = (SQLiteCursor)getDataBase().query(ALBUM_TABLE,
														   null,
														   null,
														   null,
														   null,
														   null,
														   NAME, null);
		}
		tempCursor.moveToFirst();

		ArrayList<Object> result = new ArrayList<Object>(tempCursor.getCount());
		if (tempCursor.getCount() > 0)
		{
			Log.v(TAG, "We have " + tempCursor.getCount() + " Albums");
			do
			{
				HashMap<String, Object> hm = new HashMap<String, Object>();

				// Columns are read by position, matching the CREATE TABLE order of ZALBUM: 3
				// ZNUMBEROFELEMENTS, 5 ZNAME, 6 ZISSHARED, 7 ZISPUBLICLYSHARED. Changing that
				// column order breaks these reads.
				Integer elementsCount = tempCursor.getInt(3);
				String name = tempCursor.getString(5);
				Integer isShared = tempCursor.getInt(6);
				Integer isPubliclyShared = tempCursor.getInt(7);

				hm.put("CIName", name);
				hm.put("CINumberOfElements", elementsCount);
				hm.put("CIFileType", CommonIdentifiers.CIFileTypes.NSFileTypeAlbum);
				hm.put("CIIsShared", isShared);
				hm.put("CIIsPubliclyShared", isPubliclyShared);
				result.add(hm);
				tempCursor.moveToNext();
			}
			while (tempCursor.getPosition() < tempCursor.getCount());
		}
		tempCursor.close();
		return result;
	}

	/**
	 * Joins the named album, its Z_1FILES links and the linked entries, and returns an attribute
	 * map for each linked file.
	 */
	public ArrayList<Object> getAlbumContents(String albumName)
		throws SQLException, java.lang.Exception
	{
		Log.d(TAG, "INFO: Obtaining album contents. Album name is " + albumName);
		SQLiteCursor files;
		ArrayList<Object> result = new ArrayList<Object>();
		synchronized (getDataBase())
		{

			files = (SQLiteCursor)getDataBase().rawQuery(
				"SELECT *  FROM " +
				ALBUM_TABLE + ", " + FILE_TABLE + ", " + DIRECTORYENTRY_TABLE +
				" WHERE " + ALBUM_TABLE + "." + NAME + "='" + albumName.replace("'", "''") + "' AND " + ALBUM_TABLE + "." +
				ID + " = " + FILE_TABLE + ".Z_1ALBUMS AND " +
				DIRECTORYENTRY_TABLE + "." + ID + " = " +
				FILE_TABLE + ". Z_4FILES", null);
		}

		files.moveToFirst();

		if (files.getCount() > 0)
		{
			do
			{
				HashMap<String, Object> hm = attributesForDirectoryEntry(
					files);
				// A file whose upload was cancelled has no attributes and is left out.
				if (hm != null)
				{
					result.add(hm);
				}
				files.moveToNext();
			}
			while (files.getPosition() < files.getCount());
		}
		files.close();
		return result;
	}

	/**
	 * Links the file at filePath to the named album when both exist and are not linked yet, and
	 * raises the album's ZNUMBEROFELEMENTS by one. Adding a file that is already linked only logs.
	 */
	public void addFile(String filePath, String albumName)
		throws SQLException
	{
		Log.d(TAG, String.format(
			"INFO: Adding file '%s' to album '%s'.", filePath, albumName));
		String col[] =
			new String[]{ID};
		String colalbum[] =
			new String[]{ID, NUMBEROFELEMENTS};
		Long hashcode = hashForPath(filePath);

		SQLiteCursor filecursor = (SQLiteCursor)getDataBase().query(DIRECTORYENTRY_TABLE,
																	col,
																	PATHHASH + " = " + hashcode,
																	null,
																	null,
																	null,
																	null);
		SQLiteCursor albumcursor = (SQLiteCursor)getDataBase().query(ALBUM_TABLE,
																	 colalbum,
																	 NAME + " = '" + albumName.replace("'", "''") + "'",
																	 null,
																	 null,
																	 null,
																	 null);

		if ((filecursor.getCount() > 0) && (albumcursor.getCount() > 0))
		{
			filecursor.moveToFirst();
			albumcursor.moveToFirst();

			int fileid = filecursor.getInt(albumcursor.getColumnIndex(ID));
			int albumid = albumcursor.getInt(albumcursor.getColumnIndex(ID));

			SQLiteCursor fileInAlbum = (SQLiteCursor)getDataBase().query(	FILE_TABLE,
																		  null,
																		  "Z_1ALBUMS = " + albumid + " AND Z_4FILES = " + fileid,
																		  null,
																		  null,
																		  null,
																		  null);
			fileInAlbum.moveToFirst();
			if (fileInAlbum.getCount() == 0)
			{
				Log.d(TAG, "INFO: Can add file to album.");
				ContentValues cv = new ContentValues();
				cv.put(NUMBEROFELEMENTS, albumcursor.getInt(
					albumcursor.getColumnIndex(NUMBEROFELEMENTS)) + 1);
				getDataBase().update(ALBUM_TABLE, cv, NAME + " = '" + albumName.replace("'", "''") + "'", null);

				ContentValues cv1 = new ContentValues();
				cv1.put("Z_1ALBUMS", albumid);
				cv1.put("Z_4FILES", fileid);

				getDataBase().insertOrThrow(FILE_TABLE, null, cv1);
			}
			else
			{
				Log.d(TAG, "INFO: album already contents this file.");
			}

			fileInAlbum.close();
		}
		filecursor.close();
		albumcursor.close();
	}

	/**
	 * Each element must be a map carrying the file path under "CIPath", as attribute maps do.
	 */
	public void addFilesList(ArrayList<Object> elements, String albumName)
	{
		for (int i = 0; i < elements.size(); i++)
		{
			String filePath = (String)((HashMap)elements.get(i)).get("CIPath");
			addFile(filePath, albumName);
		}
	}

	/**
	 * When both the file and the album exist, lowers the album's element count by one and deletes
	 * their link row.
	 */
	public void removeFile(String filePath, String albumName)
		throws SQLiteException
	{
		String col[] =
			new String[]{ID};
		String colalbum[] =
			new String[]{ID, NUMBEROFELEMENTS};
		Long hashcode = hashForPath(filePath);
		SQLiteCursor filecursor = (SQLiteCursor)getDataBase().query(DIRECTORYENTRY_TABLE,
																	col,
																	PATHHASH + " = " + hashcode,
																	null,
																	null,
																	null,
																	null);
		SQLiteCursor albumcursor = (SQLiteCursor)getDataBase().query(ALBUM_TABLE,
																	 colalbum,
																	 NAME + " = '" + albumName.replace("'", "''") + "'",
																	 null,
																	 null,
																	 null,
																	 null);

		if ((filecursor.getCount() > 0) && (albumcursor.getCount() > 0))
		{
			Log.d(TAG, "INFO: Can add file to album.");
			filecursor.moveToFirst();
			albumcursor.moveToFirst();

			ContentValues cv = new ContentValues();
			cv.put(NUMBEROFELEMENTS, albumcursor.getInt(
				albumcursor.getColumnIndex(NUMBEROFELEMENTS)) - 1);
			getDataBase().update(ALBUM_TABLE, cv, NAME + " = '" + albumName.replace("'", "''") + "'", null);
			int fileid = filecursor.getInt(albumcursor.getColumnIndex(ID));
			int albumid = albumcursor.getInt(albumcursor.getColumnIndex(ID));
			getDataBase().delete(FILE_TABLE, "Z_1ALBUMS = " + albumid + " AND Z_4FILES = " + fileid, null);
			filecursor.close();
			albumcursor.close();
		}
	}

	/**
	 * Searches album names and then the names of files that are linked to any album, escaping the
	 * pattern as in escapedString. It returns null when neither query matches. A file linked to
	 * several albums appears once per link, since the join yields one row for each.
	 */
	public ArrayList<Object> searchForAlbumsAndFilesWithPattern(String searchPattern, int searchType)
		throws SQLiteException
	{
		ArrayList<Object> searchResults = null;
		searchPattern = escapedString(searchPattern);

		Log.v("search", "escaped = " + searchPattern);

		Cursor foundAlbums = (SQLiteCursor)getDataBase().query(	ALBUM_TABLE,
																null,
																NAME + " LIKE '%" + searchPattern + "%' ESCAPE \"\\\"  ",
																null,
																null,
																null,
																NAME);

		if ((foundAlbums != null) && (foundAlbums.getCount() > 0))
		{
			searchResults = new ArrayList<Object>();
			foundAlbums.moveToFirst();

			do
			{
				HashMap<String, Object> hm = new HashMap<String, Object>();

				hm.put("CIName",
					   foundAlbums.getString(
						foundAlbums.getColumnIndexOrThrow(NAME)));
				// CINumberOfElements is a string here, whereas getAlbums stores an Integer.
				hm.put(
					"CINumberOfElements",
					foundAlbums.getString(foundAlbums.getColumnIndexOrThrow(NUMBEROFELEMENTS)));
				hm.put("CIFileType", CommonIdentifiers.CIFileTypes.NSFileTypeAlbum);

				searchResults.add(hm);

				foundAlbums.moveToNext();
			}
			while (foundAlbums.getPosition() < foundAlbums.getCount());
		}

		foundAlbums.close();

		Cursor foundFiles = getDataBase().query(DIRECTORYENTRY_TABLE + "," + FILE_TABLE,
												null,
												NAME + " LIKE '%" + searchPattern +
												"%' ESCAPE \"\\\" AND " + DIRECTORYENTRY_TABLE +
												"." + ID + " = " + FILE_TABLE + ".Z_4FILES",
												null,
												null,
												null,
												NAME);
		if (foundFiles.getCount() > 0)
		{
			if (searchResults == null)
				searchResults = new ArrayList<Object>();

			foundFiles.moveToFirst();
			do
			{
				HashMap<String, Object> hm = attributesForDirectoryEntry(foundFiles);
				if (hm != null)
				{
					searchResults.add(hm);
				}
				foundFiles.moveToNext();
			}
			while (foundFiles.getPosition() < foundFiles.getCount());
		}

		foundFiles.close();

		return searchResults;
	}

	public boolean areAlbumsPresent()
	{
		// Builds the full album list just to test whether it is empty.
		return getAlbums().size() > 0;
	}

	public boolean isAlbumPresent(String albumName)
		throws SQLException, java.text.ParseException
	{
		SQLiteCursor album = fetchAlbumWithName(albumName);
		boolean present = album.getCount() > 0;
		album.close();
		return present;
	}

	/**
	 * True when the album recorded zero elements, or recorded some and has at least one link row.
	 * The album must exist, as its columns are read straight away.
	 */
	public boolean isAlbumContentsPresent(String albumName)
		throws SQLException, java.text.ParseException
	{
		SQLiteCursor album = fetchAlbumWithName(albumName);
		int numberOfElements = album.getInt(album.getColumnIndex(NUMBEROFELEMENTS));
		SQLiteCursor files;
		synchronized (getDataBase())
		{
			files = (SQLiteCursor)getDataBase().rawQuery(
				"SELECT *  FROM " + FILE_TABLE + " WHERE Z_1ALBUMS =" +
				album.getInt(album.getColumnIndex(ID)), null);
		}
		files.moveToFirst();
		boolean present = ( (album != null)
					  && (  (numberOfElements == 0)
							|| (  (numberOfElements > 0)
								  && (files.getCount() > 0)
								 )
							)
					);
		files.close();
		album.close();
		return present;
	}

	public void setAlbumsListNeedsUpdate()
	{
		Date d = new Date();
		// Backdates the albums-list stamp by 50 minutes, so updateAlbums passes its one-minute
		// check and fetches.
		Preferences.defaultPreferences().setLastAlbumsListUpdate(d.getTime() - 3000000);
	}

	public void setAlbumNeedsUpdate(String albumName)
		throws SQLException, java.text.ParseException
	{
		SQLiteCursor album = fetchAlbumWithName(albumName);

		if (album.getCount() > 0)
		{
			ContentValues albumcv = new ContentValues();
			// Backdating by 50 minutes puts the album outside the 60000 ms window that
			// updateAlbumWithName checks.
			albumcv.put(LASTUPDATE, new Date().getTime() - 3000000);
			getDataBase().update(ALBUM_TABLE, albumcv, ID + " = " + album.getInt(album.getColumnIndex(ID)), null);
			album.close();
		}
	}

	public boolean isUpdatingAlbum(String albumName)
	{
		boolean result;
		mAlbumsUpdateStatusLock.lock();
		try
		{
			result = mUpdatingAlbums.contains(albumName);
		}
		finally
		{
			mAlbumsUpdateStatusLock.unlock();
		}
		return result;
	}

	public boolean isUpdatingAlbumsList()
	{
		// Read without a lock; it reflects the flag that updateAlbums sets and clears.
		return mAlbumsListUpdateRunning;
	}

	/**
	 * Upserts one album from server data (NumItems and the two sharing flags). wasCreated must be
	 * non-null. An existing album is rewritten only when its count or a sharing flag changed, and
	 * its LASTUPDATE is then backdated so its contents are fetched again. This method sets
	 * wasUpdated only to true, so callers reset it between albums, as updateAlbums does.
	 */
	public void setupAlbum(String albumName, HashMap<String, Object> serverInfo, MBoolean wasCreated, MBoolean wasUpdated)
		throws SQLException, java.text.ParseException
	{
		SQLiteCursor album = fetchAlbumWithName(albumName);
		ContentValues albumcv = new ContentValues();
		if (album.getCount() > 0)
		{
			wasCreated.setvalue(false);
		}
		else
		{
			if (wasCreated != null)
			{
				wasCreated.setvalue(true);
			}
			albumcv.put(NAME, albumName);
		}
		String elementsCountString = (String)serverInfo.get("NumItems");
		Integer isPrivatelyShared = Boolean.valueOf((String)serverInfo.get("IsPrivatelyShared")).booleanValue() ? 1 : 0;
		Integer isPubliclyShared = Boolean.valueOf((String)serverInfo.get("IsPubliclyShared")).booleanValue() ? 1 : 0;
		albumcv.put(ISSHARED, isPrivatelyShared);
		albumcv.put(ISPUBLICLYSHARED, isPubliclyShared);
		Long elementsCount = Long.valueOf(0);
		Long oldElementsCount = elementsCount;
		Integer oldIsPrivatelyShared = Integer.valueOf(0);
		Integer oldIsPubliclyShared = Integer.valueOf(0);
		Integer _id = 0;
		// A missing NumItems leaves the count at 0.
		if (elementsCountString != null)
		{
			elementsCount = Long.valueOf(elementsCountString);
		}
		if (album.getCount() > 0)
		{
			_id = album.getInt(album.getColumnIndex(ID));
			oldElementsCount = album.getLong(album.getColumnIndex(NUMBEROFELEMENTS));
			oldIsPrivatelyShared = album.getInt(album.getColumnIndex(ISSHARED));
			oldIsPubliclyShared = album.getInt(album.getColumnIndex(ISPUBLICLYSHARED));
			// Example: NumItems 7 against a stored 5 backdates LASTUPDATE by 50 minutes, sets
			// wasUpdated and rewrites the row.
			if (  (oldElementsCount.compareTo(elementsCount) != 0)
				  		|| (oldIsPrivatelyShared.compareTo(isPrivatelyShared) != 0)
				  		|| (oldIsPubliclyShared.compareTo(isPubliclyShared) != 0))
			{
				albumcv.put(LASTUPDATE, new Date().getTime() - 3000000);
				if (wasUpdated != null)
				{
					wasUpdated.setvalue(true);
				}
			}
		}
		album.close();
		albumcv.put(NUMBEROFELEMENTS, elementsCount.longValue());
		albumcv.put(ENTITY, 1);
		if (wasCreated.getvalue())
		{
			getDataBase().insert(ALBUM_TABLE, null, albumcv);
		}
		else if (wasUpdated.getvalue())
		{
			getDataBase().update(ALBUM_TABLE, albumcv, ID + " = " + _id, null);
		}
	}

	/**
	 * Refreshes the album list at most once per 60000 ms. It upserts each server album in one
	 * transaction, removes local albums the server no longer lists, stores the finish time and
	 * posts CIAlbumsContentsUpdateFinishedNotification with the change count. Inside the window it
	 * posts the notification with null userinfo.
	 */
	public void updateAlbums()
		throws SQLException, java.text.ParseException
	{
		Log.d(TAG, "INFO: Trying to update albums list.");
		if (!mAlbumsListUpdateRunning)
		{
			mAlbumsListUpdateRunning = true;
			Date lastUpdate = new Date(Preferences.defaultPreferences().lastAlbumsListUpdate());
			Date now = new Date();

			if ((lastUpdate != null) && (lastUpdate.getTime() >= (now.getTime() - (60000))))
			{
				NotificationCenter.postNotification("CIAlbumsContentsUpdateFinishedNotification", null);
			}
			else
			{
				Log.d(TAG, "INFO: Performing update of albums list.");
				Integer updatedCount = 0;
				Integer createdCount = 0;
				Integer deletedCount = 0;

				MBoolean wasCreated = new MBoolean();
				MBoolean wasUpdated = new MBoolean();

				ArrayList<Object> albums = mDigiAccess.getFileCollections();
				ArrayList<Object> localAlbums = getAlbums();
				HashSet<Object> serverAlbums = new HashSet<Object>();
				SQLiteDatabase dataBase = getDataBase();

				synchronized (dataBase)
				{
					try
					{
						dataBase.beginTransaction();
						for (Object a : albums)
						{
							HashMap<String, Object> album = (HashMap<String, Object>)a;
							String albumName = (String)album.get("Name");
							serverAlbums.add(albumName);
							setupAlbum(albumName, album, wasCreated, wasUpdated);

							if (wasCreated.getvalue())
							{
								createdCount += 1;
								wasCreated.setvalue(false);
							}
							else if (wasUpdated.getvalue())
							{
								updatedCount += 1;
								wasUpdated.setvalue(false);
							}
						}

						dataBase.setTransactionSuccessful();
					}
					catch (Exception e)
					{
						Log.d(TAG, e.toString());
					}
					finally
					{
						dataBase.endTransaction();
					}
				}

				// Uses the local list read before the upserts, so albums created in this run are
				// not candidates for removal.
				for (Object a : localAlbums)
				{
					HashMap<String, Object> album = (HashMap<String, Object>)a;
					if (!serverAlbums.contains(
						(String)album.get("CIName")))
					{
						removeAlbum(
							(String)album.get("CIName"));
						deletedCount += 1;
					}
				}

				Date finishTime = new Date();
				// Unlike the directory and album refreshes, which store their start time, the list
				// stamp records when the refresh finished.
				Preferences.defaultPreferences().setLastAlbumsListUpdate(finishTime.
					getTime());
				HashMap<String, Object> userinfo = new HashMap<String, Object>();

				userinfo.put("CIUpdatedItemsCount", createdCount + updatedCount + deletedCount);
				NotificationCenter.postNotification(
					"CIAlbumsContentsUpdateFinishedNotification", userinfo);
			}
			Log.d(TAG, "INFO: Update complete.");
			mAlbumsListUpdateRunning = false;
		}
	}

	/**
	 * Refreshes one album's file links from the server. The status lock guards the check-and-add
	 * on mUpdatingAlbums, and mAlbumsUpdateLock keeps different albums from refreshing at once. A
	 * name already in progress returns immediately.
	 */
	public void updateAlbumWithName(String albumName)
	{
		mAlbumsUpdateStatusLock.lock();
		Integer updatedCount = 0;
		Integer createdCount = 0;
		Integer deletedCount = 0;

		MBoolean wasUpdated = new MBoolean();
		MBoolean wasCreated = new MBoolean();

		if (!mUpdatingAlbums.contains(albumName))
		{
			Log.d(TAG, "INFO: Performing update of album " + albumName);
			mUpdatingAlbums.add(albumName);
			// The status lock is released before the long fetch, so isUpdatingAlbum callers do not
			// wait on it.
			mAlbumsUpdateStatusLock.unlock();
			mAlbumsUpdateLock.lock();
			try
			{
				SQLiteCursor album = fetchAlbumWithName(albumName);
				if (album.getCount() <= 0)
				{
					Log.d(TAG, "INFO: Album '" + albumName + "' is not present in database. Creating new one...");
					try
					{
						createAlbum(albumName);
					}
					catch (SQLException e)
					{
						e.printStackTrace();
					}
					catch (java.text.ParseException e)
					{
						e.printStackTrace();
					}


					album = fetchAlbumWithName(albumName);
				}

				Date lastUpdate = new Date(album.getLong(album.getColumnIndex(LASTUPDATE)));
				Date refreshStart = new Date();
				ArrayList<Object> hashesArray = new ArrayList<Object>();

				// An album stamped within the last 60000 ms is treated as fresh: only the
				// notification is posted.
				if ( (lastUpdate != null) && (lastUpdate.getTime() >= (refreshStart.getTime() - (60000))))
				{
					album.close();
					Log.d(TAG, "INFO: Album " + albumName + " is currently updating. Posting notification.");
					HashMap<String, Object> userinfo = new HashMap<String, Object>();
					userinfo.put("CIName", albumName);
					NotificationCenter.postNotification("CIAlbumsContentsUpdateFinishedNotification", userinfo);
					Log.d(TAG, "INFO: Update of album " + albumName + " completed.");
				}
				else
				{
					Log.d(TAG, "INFO: Updating album " + albumName);
					ArrayList<Object> albumContents = mDigiAccess.getFileCollectionContents(albumName, "All");
					HashSet<Object> albumContentByName = new HashSet<Object>();
					SQLiteDatabase dataBase = getDataBase();
					synchronized (dataBase)
					{
						try
						{
							dataBase.beginTransaction();
							for (Object item : albumContents)
							{
								HashMap<String, Object> file = (HashMap<String, Object>)item;
								if (file != null)
								{
									String fileName = (String)file.get("Name");
									String parentPath = (String)file.get("ParentPath");
									String fullPath = Utils.stringByAppendingPathComponent(parentPath, fileName);
									// The album row is passed as parent; its Z_ENT is not 3, so
									// setupDirectoryEntryForPath links each file through Z_1FILES
									// instead of setting ZPARENT.
									setupDirectoryEntryForPath(fullPath, file, hashesArray, convertCursortoHashMap(album), true, wasUpdated, wasCreated);

									albumContentByName.add(fileName);

									if (wasCreated.getvalue())
									{
										createdCount += 1;
									}
									else if (wasUpdated.getvalue())
									{
										updatedCount += 1;
									}
								}
							}

							dataBase.setTransactionSuccessful();
						}
						catch (SQLException e)
						{
							e.printStackTrace();
						}
						finally
						{
							dataBase.endTransaction();
						}
					}

					// Counts local album files whose names the server did not list. Matching is by
					// name only, and it only feeds the count reported to listeners.
					List<Object> localAlbumContent = Collections.emptyList();
					try
					{
						localAlbumContent = getAlbumContents(albumName);
					}
					catch (Exception e)
					{
					}
					for (Object item : localAlbumContent)
					{
						if (!albumContentByName.contains((String)((HashMap<String, Object>)item).get("CIName")))
						{
							deletedCount += 1;
						}
					}

					int albumId = album.getInt(album.getColumnIndex(ID));
					album.close();

					// Album update was successful. Delete all relationships which was left
					SQLiteCursor albumFiles = (SQLiteCursor)getDataBase().rawQuery(
						"SELECT Z_4FILES FROM " + ALBUM_TABLE + ", " +
						FILE_TABLE + " WHERE " + ALBUM_TABLE + "." + ID + " = " +
						albumId + " AND " + ALBUM_TABLE + "." + ID + " = " +
						FILE_TABLE + ".Z_1ALBUMS", null);

					if (albumFiles.getCount() > 0)
					{
						dataBase = getDataBase();

						synchronized (dataBase)
						{
							try
							{
								dataBase.beginTransaction();

								// The cursor starts before the first row, so the first moveToNext
								// reaches row 0. The loop ends after the row for which isLast
								// holds, and link rows whose file hash was not seen in this
								// refresh are removed.
								do
								{
									albumFiles.moveToNext();

									int fileId = albumFiles.getInt(albumFiles.
										getColumnIndex(
										"Z_4FILES"));

									Cursor hashCursor = dataBase.rawQuery(
										"SELECT "+PATHHASH+" FROM "+DIRECTORYENTRY_TABLE+" WHERE " +
										ID + " = " + fileId, null);

									hashCursor.moveToFirst();

									Long hash = hashCursor.getLong(hashCursor.getColumnIndex(PATHHASH));

									hashCursor.close();

									if (!hashesArray.contains(hash))
									{
										dataBase.delete(FILE_TABLE, "Z_4FILES = " + fileId, null);
									}

								}
								while (albumFiles.isLast() != true);

								dataBase.setTransactionSuccessful();
							}
							catch (Exception e)
							{
								Log.e(TAG, e.toString());

							}
							finally
							{
								dataBase.endTransaction();
							}
						}
					}

					albumFiles.close();

					ContentValues albumcv = new ContentValues();
					// The element count is the size of the server list, and the stamp is the
					// refresh start time.
					albumcv.put(NUMBEROFELEMENTS, albumContents.size());
					albumcv.put(LASTUPDATE, refreshStart.getTime());
					dataBase.update(ALBUM_TABLE, albumcv, ID + " =  " + albumId, null);
					Log.d(TAG, "INFO: Album '" + albumName + "' was updated. Posting notification.");
					HashMap<String, Object> userinfo = new HashMap<String, Object>();
					userinfo.put("CIUpdatedItemsCount", createdCount + updatedCount + deletedCount);
					userinfo.put("CIName", albumName);
					NotificationCenter.postNotification("CIAlbumsContentsUpdateFinishedNotification", userinfo);
					Log.d(TAG, "INFO: Update of album '" + albumName + "' completed.");

					album.close();
				}
			}
			finally
			{
				// Released however the refresh ends, so a failed one blocks or skips no later refresh.
				mAlbumsUpdateLock.unlock();
				mAlbumsUpdateStatusLock.lock();
				try
				{
					mUpdatingAlbums.remove(albumName);
				}
				finally
				{
					mAlbumsUpdateStatusLock.unlock();
				}
			}
		}
		else
		{
			mAlbumsUpdateStatusLock.unlock();
		}
	}

	/**
	 * Puts uploads left at status 1 back to status 0, where getNewUploads picks them up again.
	 */
	public void cleanUploadQueue()
	{
		Log.d(TAG, "Cleaning UPloadQueue");
		ContentValues cv = new ContentValues();
		cv.put(STATUS, 0L);
		getDataBase().update(UPLOADORDER_TABLE, cv, STATUS + " = 1", null);
		Log.d(TAG, "Done cleaning Upload Queue");
	}

	/**
	 * Queues the file for upload: a new order gets status 0, no bytes sent and Z_ENT 6. An
	 * existing order is reset to 0, and if it was at status 1 the uploader is interrupted first.
	 */
	public void createUploadOrderFor(SQLiteCursor file, Uploader uploader)
	{
		int fileId = file.getInt(file.getColumnIndex(ID));
		SQLiteCursor order = (SQLiteCursor)getDataBase().query(	UPLOADORDER_TABLE,
																null,
																FILE + " = " + fileId,
																null,
																null,
																null,
																null);

		order.moveToFirst();
		ContentValues ordercv = new ContentValues();

		if (order.getCount() <= 0)
		{
			ordercv.put(FILE, fileId);
			ordercv.put(BYTESUPLOADED, 0);
			ordercv.put(STATUS, 0);
			ordercv.put(ENTITY, 6);
			getDataBase().insert(UPLOADORDER_TABLE, null, ordercv);
		}

		else
		{

			if (order.getInt(order.getColumnIndex(STATUS)) == 1)
			{
				uploader.interrupt();
			}
			ordercv.put(STATUS, 0);
			getDataBase().update(UPLOADORDER_TABLE, ordercv, FILE + " = " + fileId, null);
		}
		order.close();
	}

	/**
	 * Same as the cursor overload, with the file id taken from a map that holds _id as a Long.
	 */
	public void createUploadOrderFor(HashMap<String, Object> file, Uploader uploader)
	{
		int fileId = ((Long)file.get(ID)).intValue();

		SQLiteCursor order = (SQLiteCursor)getDataBase().query(	UPLOADORDER_TABLE,
																null,
																FILE + " = " + fileId,
																null,
																null,
																null,
																null);

		order.moveToFirst();
		ContentValues ordercv = new ContentValues();

		if (order.getCount() <= 0)
		{
			ordercv.put(FILE, fileId);
			ordercv.put(BYTESUPLOADED, 0);
			ordercv.put(STATUS, 0);
			ordercv.put(ENTITY, 6);
			getDataBase().insert(UPLOADORDER_TABLE, null, ordercv);
		}

		else
		{

			if (order.getInt(order.getColumnIndex(STATUS)) == 1)
			{
				uploader.interrupt();
			}
			ordercv.put(STATUS, 0);
			getDataBase().update(UPLOADORDER_TABLE, ordercv, FILE + " = " + fileId, null);
		}
		order.close();
	}


	public void removeAllPreviews()
		throws SQLiteException
	{
	}

	/**
	 * Empties ZALBUM and ZDIRECTORYENTRY; the other tables are not touched.
	 */
	public void removeEverything()
	{
		Log.d(TAG, "Cleaning up Caches.. removeEverything()");
		getDataBase().delete(ALBUM_TABLE, null, null);
		getDataBase().delete(DIRECTORYENTRY_TABLE, null, null);
	}

	// 32-bit FNV-1 hash over the UTF-16 characters of the path
	public static long hashForPath(String path)
	{
		// Arithmetic is done in a 64-bit long and masked at the end. Multiplication and XOR keep
		// the low 32 bits the same as in 32-bit arithmetic, so overflow in the high bits does not
		// change the result.
		long hash = kFNVOffset;
		try
		{
			// The UTF-8 round trip re-encodes the text; the loop below then works on its UTF-16
			// char values.
			path = new String(path.getBytes("UTF-8"), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		for (int i = 0; i < path.length(); i++)
		{

			hash = hash * kFNVPrime;
			hash = hash ^ (0xffff & path.charAt(i));
		}
		// The result lies in 0..4294967295. Distinct paths can share a hash, and every lookup in
		// this class goes by hash alone.
		return hash & 0xffffffffL;
	}

	/**
	 * Returns upload orders at status 0 as maps, or an empty list when there are none.
	 */
	public ArrayList<HashMap<String, Object>> getNewUploads()
	{
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();

		SQLiteCursor cursor = (SQLiteCursor)getDataBase().query(UPLOADORDER_TABLE,
																null,
																STATUS + " = 0",
																null,
																null,
																null,
																null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0)
		{
			result = convertCursorToArrayList(cursor);
		}

		cursor.close();
		return result;
	}

	/**
	 * Returns the path hashes, as strings, of entries still marked as locally added.
	 */
	public ArrayList<String> getScheduledUploads()
	{
		SQLiteCursor cursor = (SQLiteCursor)getDataBase().query(DIRECTORYENTRY_TABLE,
																new String[] { PATHHASH },
																LOCALLYADDED + " = 1",
																null,
																null,
																null,
																null);
		cursor.moveToFirst();
		ArrayList<String> result = new ArrayList<String>(0);
		if (cursor.getCount() > 0)
		{
			result = new ArrayList<String>(cursor.getCount());
			cursor.moveToFirst();
			while (cursor.getPosition() < cursor.getCount())
			{
				result.add(cursor.getString(0));
				cursor.moveToNext();
			}
		}

		cursor.close();
		return result;
	}

	/**
	 * Sets an upload order's status. For statuses 2 and 3, it also marks the linked file as having
	 * a local read cache, which moveListingFrom deletes when the file moves. The map must hold _id
	 * and ZFILE as Longs.
	 */
	public void changeUploadOrderStatus(HashMap<String, Object> uploadorder, int status)
	{
		ContentValues values = new ContentValues();
		values.put(STATUS, status);
		getDataBase().update(UPLOADORDER_TABLE,
							 values,
							 ID + " = " + (Long)uploadorder.get(ID),
							 null);

		if ((status == 3) || (status == 2))
		{
			ContentValues values2 = new ContentValues();
			values2.put(HASLOCALREADCACHE, 1);
			getDataBase().update(DIRECTORYENTRY_TABLE,
								 values2,
								 ID + " = " + (Long)uploadorder.get(FILE),
								 null);
		}
	}

	/**
	 * Returns the row as a map, or null when no row has this id.
	 */
	public HashMap<String, Object> getFileInfo(Integer fileId)
	{
		SQLiteCursor cursor = (SQLiteCursor)getDataBase().query(DIRECTORYENTRY_TABLE,
																null,
																ID + " = " + fileId,
																null,
																null,
																null,
																null);
		cursor.moveToFirst();
		HashMap<String, Object> fileInfo = convertCursortoHashMap(cursor);
		cursor.close();
		return fileInfo;
	}

	/**
	 * Removes the file's upload order and the file's own entry; the map's _id is the entry id,
	 * matched against ZFILE.
	 */
	public void deleteUploadOrder(HashMap<String, Object> file)
	{
		getDataBase().delete(UPLOADORDER_TABLE, FILE + " = " + file.get(ID), null);
		getDataBase().delete(DIRECTORYENTRY_TABLE, ID + " = " + file.get(ID), null);
	}


	/**
	 * Same as the map overload, keyed by the entry id.
	 */
	public void deleteUploadOrder(int id)
	{
		getDataBase().delete(UPLOADORDER_TABLE, FILE + " = " + (String.valueOf(id)), null);
		getDataBase().delete(DIRECTORYENTRY_TABLE, ID + " = " + (String.valueOf(id)), null);
	}

	/**
	 * Drops and recreates every table, leaving an empty schema with the seeded Z_PRIMARYKEY rows.
	 */
	public void dropDataBaseContent()
	{
		dropDataBase(getDataBase());
		onCreate(getDataBase());
	}

	/**
	 * Closes the helper before deleting the database file. After this, getDataBase on this
	 * instance returns null.
	 */
	public void deleteDBFile()
	{
		closeDataBase();
		String myPath = "/data/data/com.alnovel.leapdrive.earthlink/databases/database.sqlite";
		File dbFile = new File(myPath);
		boolean result = false;
		if (dbFile.exists())
		{
			result = dbFile.delete();
		}

		Log.v(TAG, "deleteDBFile" + result);
	}

	/**
	 * Sets the file's upload order to status 4, which makes attributesForDirectoryEntry hide the
	 * file. An unknown path is a no-op.
	 */
	public void setFileCancelForUpload(String path)
	{
		SQLiteCursor object = fetchObjectForPath(path);
		if (object.getCount() > 0)
		{
			ContentValues values = new ContentValues();
			values.put(STATUS, 4);
			getDataBase().update(	UPLOADORDER_TABLE,
									values,
									FILE + " = " + object.getInt(object.getColumnIndex(ID)),
									null);
		}
		object.close();
	}

	/**
	 * Updates one sharing flag of the entry at path and posts "setSharing" with both flags. The
	 * changed flag comes from the arguments; the other is read from the row as it was before the
	 * update.
	 */
	public void setSharing(String path, boolean share, boolean isPublicShare)
	{
		SQLiteCursor object = fetchObjectForPath(path);
		if (object.getCount() > 0)
		{
			ContentValues values = new ContentValues();
			values.put(isPublicShare ? ISPUBLICLYSHARED : ISSHARED, share ? 1 : 0);
			getDataBase().update(	DIRECTORYENTRY_TABLE,
									values,
									ID + " = " + object.getInt(object.getColumnIndex(ID)),
									null);
			HashMap<String, Object> userInfo = new HashMap<String, Object>();
			HashMap<String, Object> item = convertCursortoHashMap(object);
			userInfo.put("CIIsShared", !isPublicShare ? share ?
						 1 :
						 0 : item.get(
				ISSHARED));
			userInfo.put("CIIsPubliclyShared", isPublicShare ? share ?
						 1 :
						 0 : item.get(
				ISPUBLICLYSHARED));
			userInfo.put("CIPath", path);
			NotificationCenter.postNotification("setSharing", userInfo);
		}

		object.close();
	}

	/**
	 * Album version of setSharing: the flag is updated by name and "setSharingFileCollection" is
	 * posted, with the untouched flag converted to an Integer from the old row.
	 */
	public void setSharingFileCollections(String albumName, boolean share, boolean isPublicShare)
	{
		SQLiteCursor object = fetchAlbumWithName(albumName);
		if (object.getCount() > 0)
		{
			ContentValues values = new ContentValues();
			values.put(isPublicShare ? ISPUBLICLYSHARED : ISSHARED, share ? 1 : 0);
			getDataBase().update(ALBUM_TABLE, values, NAME + " = '" + albumName.replace("'", "''") + "'", null);
			HashMap<String, Object> userInfo = new HashMap<String, Object>();
			HashMap<String, Object> item = convertCursortoHashMap(object);
			userInfo.put("CIIsShared",!isPublicShare ? share ? 1 : 0 : Integer.valueOf(item.get(ISSHARED).toString()));
			userInfo.put("CIIsPubliclyShared",isPublicShare ? share ? 1 : 0 : Integer.valueOf(item.get(ISPUBLICLYSHARED).toString()));
			userInfo.put("CIName", albumName);
			NotificationCenter.postNotification("setSharingFileCollection", userInfo);
		}

		object.close();
	}


	/**
	 * After closing, the helper is null, so getDataBase returns null; a second call does nothing.
	 */
	public void closeDataBase()
	{
		if (mDBManagerHelper != null)
		{
			mDBManagerHelper.close();
			mDBManagerHelper = null;
		}
	}

	/**
	 * Rebuilds the path of each file with an active upload (status 0 or 1). It returns true when
	 * pathElement has an extension and equals that path ignoring case, or when the upload's parent
	 * path starts with pathElement ignoring case. Example: pathElement /Photos and an upload at
	 * /Photos/Trip/a.jpg match through the parent path /Photos/Trip.
	 */
	public boolean isUploadInFolderActive(String pathElement)
	{
		Log.i(TAG, "isUploadIsActive for" + pathElement);
		SQLiteCursor cursor = (SQLiteCursor)getDataBase().rawQuery(
			"SELECT ZNAME,ZPARENT FROM " + UPLOADORDER_TABLE + "," + DIRECTORYENTRY_TABLE + " WHERE (" +
			STATUS + " = 0 OR " + STATUS + " = 1) AND " + FILE + " = " + DIRECTORYENTRY_TABLE + "." + ID, null);

		while (cursor.moveToNext())
		{
			String path = createPathStringFor(cursor);
			String parentPath = Utils.getParentPath(path);
			if (	(Utils.pathExtension(pathElement)!= "") &&
					(path.equalsIgnoreCase(pathElement)))
			{
				cursor.close();
				return true;
			}

			if (pathElement.regionMatches(true, 0, parentPath, 0, pathElement.length()))
			{
				cursor.close();
				return true;
			}
		}
		cursor.close();
		return false;
	}

	/**
	 * Overwrites ZDOWNLOADURI, which createFileListing first set to the local path.
	 */
	public void changeDownloadURLforFile(Integer fileID, String downloadURI)
	{
		ContentValues values = new ContentValues();
		values.put(DOWNLOADURI, downloadURI);

		getDataBase().update(DIRECTORYENTRY_TABLE, values, ID + " = " + fileID, null);
	}
}
