/*
 * A file filled through the Observer callbacks while a reader pulls byte ranges from it.
 * pushDataOntoStream appends to the write handle and records the file length in
 * mLastWritePosition. getMoreDataFromLocation reads from the read handle and, on a short read
 * while isDone is false, waits up to 10 seconds for a signal before trying again. mHasDataLock
 * guards the handles, the position and the condition shared by both sides. Paths under /data/data
 * go through the app Context's private file calls using only the file name.
 */
package com.alnovel.leapdrive.earthlink.Common;

import android.content.Context;
import android.util.Log;

import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;
import com.alnovel.leapdrive.earthlink.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LocalReadCache implements Observer{
	
	public static final String TAG = "LocalReadCache";
	
	public FileOutputStream mWriteHandle;
	public FileInputStream mReadHandle;
	
	public long mLastWritePosition;
	public String mPath;
	public String mHash;
	public boolean isDone;
	
	private Lock mHasDataLock = new ReentrantLock();
	private Condition mHasData = mHasDataLock.newCondition();
	 
	private volatile File mFile;
	
	public String getLocalPath(){
		return mPath;
	}
	
	/**
	 * If the file exists it is opened for reading only and marked done; if it is missing, a write
	 * handle is also opened and isDone is false, so reads wait for pushed data.
	 */
	public LocalReadCache(URL url) throws IOException{
		mPath = url.getPath();
		String strFileName = Utils.lastPathComponent(mPath);
		mFile = new File(url.getPath().replace("%20", " "));
		
		Context c = TeleiphoneMobileActivity.getgAppContext();
		Log.d(TAG, "Url is "+url.getPath());
		try {
			isDone = true;
			boolean isInternalMemory = mFile.getPath().startsWith("/data/data");
			if(!mFile.exists()){
				Log.w(TAG,"We expected that the file exists but it is not: " + mFile.getPath()+"\nOpening write handle, scheduling re-download...");
				if(isInternalMemory)
					mWriteHandle = c.openFileOutput(strFileName, Context.MODE_PRIVATE);
				else
					mWriteHandle = new FileOutputStream(mFile);
				isDone = false;
			}
			if (isInternalMemory)
				mReadHandle = c.openFileInput(strFileName);
			else
				mReadHandle = new FileInputStream(mFile);
		} catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Opens both a write and a read handle, which truncates an existing file; isDone stays false
	 * until downloadComplete sets it.
	 */
	public LocalReadCache(String localPath) throws IOException {
		mPath = localPath;
		Log.d(TAG, "Path is "+mPath);
		String strFileName = Utils.lastPathComponent(mPath);
		
		Context c = TeleiphoneMobileActivity.getgAppContext();
		
		mFile = new File(mPath);
		
		try{
			if (mPath.startsWith("/data/data")){
				mWriteHandle = c.openFileOutput(strFileName, Context.MODE_PRIVATE);
				mReadHandle = c.openFileInput(strFileName);
			}
			else {
				mWriteHandle = new FileOutputStream(mFile);
				mReadHandle = new FileInputStream(mFile);
			}
			
		} catch (IOException e) {
			Log.d(TAG, "It's not possible to create the file or to open read/write handles");
			//There are some errors here (eg. the path to localPath may not exist)
			e.printStackTrace();
			throw e;
		}
	}
	
	//start reading data for the client as they read it
		public byte[] getMoreDataFromLocation(int startPosition, int endPosition) throws IOException, InterruptedException {
			// Reads on from the handle's current position; startPosition only sets the size and
			// the repositioning after a wait. Equal positions give an empty array.
			byte [] buffer = new byte[endPosition - startPosition];
			if(startPosition < endPosition){
			int n;
			try {
			mHasDataLock.lockInterruptibly();
			}
			catch(InterruptedException e){
				Log.e(TAG,"Exception in pushDataOntoStream ");
				throw e;
			}
			n = mReadHandle.read(buffer, 0, endPosition - startPosition);
			if(n==-1){
				Log.d("getMoreDataFromLocation", "hit the end of the file and we are done downloading!!!!");
				
				// At end of file the read handle is reopened at the start before null is returned.
				mReadHandle = new FileInputStream(mFile);
				mHasDataLock.unlock();

				return null;
			}
			if (n < buffer.length && !isDone) {
				// Wakes on pushDataOntoStream, signal or downloadComplete, or after 10 seconds; if
				// data was written past startPosition, the file is reopened at startPosition and
				// the whole range is read again from index 0.
				mHasData.await(10, TimeUnit.SECONDS);
				if (startPosition < mLastWritePosition) {
					//reopen the file and skip to the requested position
					mReadHandle.close();
					mReadHandle = new FileInputStream(mFile);
					mReadHandle.skip((long)startPosition);
				}
				//Now there is something to read so try it again
				n = mReadHandle.read(buffer, 0, endPosition - startPosition);
				if(n==-1){
					Log.d("getMoreDataFromLocation", "hit the end of the file and we are done downloading!!!!");
					mHasDataLock.unlock();

					return null;
				}
			}
			mHasDataLock.unlock();
			// A short read is trimmed, so the array length is the byte count.
			if (n < buffer.length)
				buffer = Arrays.copyOf(buffer, n);
			}

			return buffer;
		}
		
		



	public void newRequestPosition(int startPosition) {
	}	
	
	//Resume to the position
	public long resumePosition() {
		try {
		mHasDataLock.lockInterruptibly();
		}
		catch(InterruptedException e){
			Log.e(TAG,"Exception in signal ",e);
		}
		// Takes the file's current length as the write position and returns it.
		mLastWritePosition = mFile.length();
		Log.d("resumePosition", "Resume: " + mLastWritePosition);
		
		mHasDataLock.unlock();
		return mLastWritePosition;
	}
	
	public boolean isDownloadedFile() {

		return mPath!=null;
	}

	public boolean isDownloadComplete() {
		return isDone;
	}

	@Override
	public void signal(){
		try {
		mHasDataLock.lockInterruptibly();

		}
		catch(InterruptedException e){
			Log.e(TAG,"Exception in signal ",e);
		}
		mHasData.signal();
		mHasDataLock.unlock();
	}
	@Override
	public void downloadComplete(Integer cancelled){
		Log.d("downloadComplete","download stopped "+mHash);
		try {
		mHasDataLock.lockInterruptibly();
		}
		catch(InterruptedException e){
			Log.e(TAG,"Exception in signal ",e);
		}
		// A null or 0 argument marks the download done; any other value leaves isDone unchanged
		// but still wakes a waiting reader.
		if(cancelled==null)
		{
			Log.d("downloadComplete","download complete "+mHash);

			isDone=true;
		}else if(cancelled==0){
			Log.d("downloadComplete","download complete "+mHash);

			isDone=true;
		}
		mHasData.signal();
		mHasDataLock.unlock();
	
	}
	@Override
	public void pushDataOntoStream(byte[] data) {
		try {
		mHasDataLock.lockInterruptibly();
		}
		catch(InterruptedException e){
			Log.e(TAG,"Exception in signal "+e.toString());
		}
		try {
			// A write failure is only printed; the position is still updated and the reader still
			// woken.
			mWriteHandle.write(data);
		} catch (IOException e){
			e.printStackTrace();
		}
		mLastWritePosition = mFile.length();
		mHasData.signal();
		mHasDataLock.unlock();
	}

	public FileOutputStream getWriteHandle(){
		return mWriteHandle;
	}
}
