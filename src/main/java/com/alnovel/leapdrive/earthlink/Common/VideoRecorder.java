/*
 * Wraps an Android MediaRecorder for camera video at 640x480 in 3GPP. open creates the recorder
 * that every other method uses. setRecorderParams sets the sources, the format and a bitrate from
 * a 0–100 quality, and start then sizes the file limit from free space and begins recording. stop
 * resets the recorder for reuse, and close releases it.
 */
package com.alnovel.leapdrive.earthlink.Common;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;
import android.view.Surface;

import com.alnovel.leapdrive.earthlink.utils.Utils;

import java.io.IOException;
import java.lang.reflect.Method;

public class VideoRecorder {

	public static String TAG = "VideoRecorder";
	/**
	 * 0 is passed to setMaxDuration, which leaves the duration unlimited.
	 */
	private int	videoMaxDuration = 0;
	/**
	 * Replaced by start from the free space before each recording.
	 */
	private long videoMaxFileSize = 20971520l;
	private MediaRecorder recorder;
	/**
	 * Bitrate bounds in bits per second for quality 0 and quality 100.
	 */
	private int bitrateMin = 9600;  
	private int bitrateMax = 3000000; 
	private int bitrate;
	
	public MediaRecorder getRecorder()
	{
		return recorder;
	}
	
	public void open()
	{
		recorder = new MediaRecorder();
	}
	
	public void close()
	{
		if(recorder != null)
		{
			recorder.release();
			recorder=null;
		}
	}
	
	/**
	 * Returns false when nothing is being recorded: less free space than the reserve, or prepare
	 * or start failed.
	 */
	public boolean start(String filePath)
	{
		StatFs stat = new StatFs(Utils.getParentPath(filePath));
		long availableSpace = (long) stat.getBlockSize() * stat.getAvailableBlocks();
		Log.i(TAG, "avaliable space : " + availableSpace);	
		// Free space less a 5 MiB reserve. Example: 100 MiB free gives 104857600 - 5242880 =
		// 99614720 bytes.
		videoMaxFileSize = availableSpace - 5 * 1024*1024;
		// A limit of 0 or less would disable the cap, so below the reserve nothing is recorded.
		if(videoMaxFileSize <= 0)
			return false;
		// Capped at Integer.MAX_VALUE bytes.
		if(videoMaxFileSize > Integer.MAX_VALUE)
			videoMaxFileSize = Integer.MAX_VALUE;
		Log.e(TAG, "videoMaxFileSize:" + videoMaxFileSize);	
		try {
			recorder.setMaxFileSize(videoMaxFileSize);
		}
		catch (Exception ex) 
		{
			Log.e(TAG, "caught exception in setMaxFileSize(" + videoMaxFileSize + "); Called setMaxFileSize(0) - no hard limit");
			recorder.setMaxFileSize(0);	
		}

		recorder.setOutputFile(filePath);
		try {
			recorder.prepare();
			recorder.start();
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public void stop()
	{
		try {
			recorder.stop();
		} catch (RuntimeException e) 
		{
			e.printStackTrace();
		}
		// reset returns the recorder to its initial state, so setRecorderParams and the rest of
		// the setup must run again before the next start.
		recorder.reset();
	}
	
	public void setPreview(Surface surface)
	{
		recorder.setPreviewDisplay(surface);
	}
	
	public void setCamera(Camera camera)
	{
		recorder.setCamera(camera);
	}
	
	public void setRecorderParams(int _quality){
		
		if(_quality < 0)
			_quality = 0;
		
		if(_quality > 100)
			_quality = 100;
		
		// Linear in quality. Example: 50 gives 9600 + 2990400 * 50 / 100 = 1504800.
		bitrate = bitrateMin + (bitrateMax - bitrateMin) * _quality / 100;  
		try
		{
			recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
			recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			// Android 2.1 and older have no profiles, so the bitrate goes through a setParameters
			// method found by reflection; any failure there is skipped quietly.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1)
			{						
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				Method setParameters = null;
				try { 
					setParameters = recorder.getClass().getMethod("setParameters", String.class); 
				} 
				catch (Exception e) { } 
				try { 
					setParameters.invoke(recorder, String.format("video-param-encoding-bitrate=%d", bitrate)); 
				}
				catch (Exception e) { }			    

				recorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
				recorder.setVideoSize(640, 480);							
				recorder.setVideoFrameRate(15);
				recorder.setMaxDuration(videoMaxDuration);
			}
			else
			{
				// Newer versions start from the high-quality profile and replace its format, frame
				// size and bitrate.
				CamcorderProfile cp = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
				cp.fileFormat = MediaRecorder.OutputFormat.THREE_GPP;
				cp.videoFrameWidth = 640;
				cp.videoFrameHeight = 480;
				cp.videoBitRate = bitrate;
				recorder.setProfile(cp);
			}
			
			// Recorder errors are only logged.
			recorder.setOnErrorListener(new MediaRecorder.OnErrorListener()
			{  
				@Override
				public void onError(MediaRecorder mr, int what, int extra)
				{
					Log.e("VideoRecorder", "onError mr:" + mr + " what:" + what + " extra:" + extra);
				}
			});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
}
