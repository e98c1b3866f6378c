/*
 * Background thread that asks DigiAccess for account activity under "/" since the last stored
 * request time, and collects the parent directories of the reported files and directories. The
 * request time is kept in Preferences. On the first run it is set one day back, and after each
 * query it moves to the time that query started. cancel sets a flag that is checked at the top of
 * the loop and again once the activities are gathered.
 */
package com.alnovel.leapdrive.earthlink.Common;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class UpdateNotifier extends Thread {

	public DigiAccess mDigiAccess;
	private boolean isCancelled = false;

	UpdateNotifier( DigiAccess digiAccess) {
		super();
		mDigiAccess = digiAccess;
	}

	public void cancel() {
		isCancelled = true;
	}

	/**
	 * Returns the text before the last slash, so "/a/b/c.txt" gives "/a/b" and "/x" gives ""; a
	 * path with no slash makes lastIndexOf return -1 and substring throw.
	 */
	private String stringByDeletingLastPathComponent( String path ) {
		return path.substring( 0, path.lastIndexOf("/"));
	}

	@Override
	public void run() {
		while ( !isCancelled ) {
			// Captured before the query so the next window starts where this one ended.
			Date lastRequest = new Date();

			// first run: look back one day
			if ( Preferences.defaultPreferences().lastActivityRequest() == 0L ) {
				// 86400 × 1000 = 86,400,000 ms back from now.
				Preferences.defaultPreferences().setLastActivityRequest( new Date( lastRequest.getTime() - 86400L * 1000L ) );
			}

			HashMap<String, Object> newFiles = mDigiAccess.getAccountActivityForPath( "/", new Date( Preferences.defaultPreferences().lastActivityRequest() ), lastRequest );
			// Each activity group is a map of entries whose values are maps holding a "Path"; a
			// group with no inner entry is null and is skipped.
			HashMap<String, Object> fileActivities = (HashMap<String, Object>) ((HashMap<String, Object>) newFiles.get( "FileActivities" )).get( "FileActivity" );
			HashMap<String, Object> directoryActivities = (HashMap<String, Object>) ((HashMap<String, Object>) newFiles.get( "DirectoryActivities" )).get( "DirectoryActivity" );

			// A set, so several changes in one directory record its parent only once.
			HashSet<String> updatedDirectoriesParents = new HashSet<String>();
			Preferences.defaultPreferences().setLastActivityRequest( lastRequest );

			if ( fileActivities != null ) {
				HashMap<String, Object> files;
				if ( fileActivities instanceof HashMap ) {
					files = new HashMap<String, Object>();
					// Iterates over a copy of the activity map.
					files.putAll( fileActivities );
				} else {
					files = fileActivities;
				}

				Iterator<String> filesIterator = files.keySet().iterator();
				while ( filesIterator.hasNext() ) {
					HashMap<String, Object> temp = (HashMap<String, Object>) files.get( filesIterator.next() );
					updatedDirectoriesParents.add( stringByDeletingLastPathComponent( (String) temp.get( "Path" ) ) );
				}
			}
			if ( directoryActivities != null ) {
				HashMap<String, Object> directories;
				if ( directoryActivities instanceof HashMap ) {
					directories = new HashMap<String, Object>();
					directories.putAll( directoryActivities );
				} else {
					directories = directoryActivities;
				}

				Iterator<String> directoryIterator = directories.keySet().iterator();
				while ( directoryIterator.hasNext() ) {
					HashMap<String, Object> temp = (HashMap<String, Object>) directories.get( directoryIterator.next() );
					updatedDirectoriesParents.add( stringByDeletingLastPathComponent( (String) temp.get( "Path" ) ) );
				}
			}

			if ( isCancelled ) {
				continue;
			}

			if ( !updatedDirectoriesParents.isEmpty() ) {
			}
			break;
		}
	}
}
