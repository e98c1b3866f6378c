/*
 * A LinearLayout that records one microphone take to a fixed cache file, plays it back, and on
 * confirmation hands the file to the rest of the app for upload. One MediaRecorder and one
 * MediaPlayer are created in the constructor and shared by all button handlers. The first draw
 * prepares the recorder, the record button starts capture, and the stop button calls stopRecord or
 * stopPlayback depending on mIsRecording. stopRecord loads the finished file into the player;
 * Cancel discards it and prepares a new take, while OK posts an upload notification. removeSelf
 * releases both media objects, so nothing may use them after it.
 */
package com.alnovel.leapdrive.earthlink.Controllers;

import android.content.Context;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alnovel.leapdrive.earthlink.Common.CommonIdentifiers;
import com.alnovel.leapdrive.earthlink.Common.NotificationCenter;
import com.alnovel.leapdrive.earthlink.R;
import com.alnovel.leapdrive.earthlink.TeleiphoneMobileActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class RecordAudioController extends LinearLayout {

    private static final String TAG = "RecordAudioController";
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    /**
     * Destination folder, passed through unchanged to the upload info under "CIPath".
     */
    private String mFolderPath= "/";
    private HashMap<String, Object> mAudioInfo;
    private Context mContext;
    /**
     * Makes dispatchDraw run prepareRecording once, after setupView has found the buttons that
     * prepareRecording enables.
     */
    private boolean mIsFirstAppearance = true;
    /**
     * True from the record click until stopRecord; it decides whether a stop press ends the
     * recording or rewinds playback.
     */
    private boolean mIsRecording = false;
    /**
     * Set by OK so that removeSelf keeps the file that was handed off for upload.
     */
    private boolean mOkPressed = false;
    /**
     * Needed because isPlaying() is false while paused, yet stopPlayback must still rewind a
     * paused player.
     */
    private boolean mIsPaused = false;
 
    private Button mOkButton, mCancelButton;
    private Button mRecordButton, mStartButton, mStopButton;

    /**
     * Every take uses the same cache path, so a new recording overwrites the previous one.
     */
    private  File mFile; 

    public RecordAudioController(Context context, String currentFolder){
        super(context);
        mContext = context;
        mFolderPath = currentFolder;
        mRecorder = new MediaRecorder();
        mPlayer = new MediaPlayer();
        // setupView registers listeners on mRecorder and mPlayer, so both must already exist.
        setupView();
    }

    private void setupView(){

        mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener(){
            public void onError(MediaRecorder mr, int what, int extra){
                Log.e(TAG, mr + " ( " + what + ", " + extra + ")");
            }
        });

        mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener(){
            public void onInfo(MediaRecorder mr, int what, int extra){
                Log.i(TAG, mr + " ( " + what + ", " + extra + ")");
            }
        });

        // Enables play once the player holds a prepared source, after a take or after stopPlayback
        // reloads the file.
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        
            public void onPrepared(MediaPlayer mp) {
                Log.d(TAG, "Player prepeared!");
                mStartButton.setEnabled(true);
                mStartButton.setBackgroundResource(R.drawable.rec_play_btn);
            }
        });

        // After completion the player is left in its completed state, so the next start() plays
        // the take again from the beginning.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "mPlayer complited!");
                mStartButton.setEnabled(true);
                mStartButton.setBackgroundResource(R.drawable.rec_play_btn);
                mStopButton.setEnabled(false);
                mStopButton.setBackgroundResource(R.drawable.rec_stop_btn_dark);
            }
        });

        mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener(){
        
            public void onSeekComplete(MediaPlayer mp){
                Log.d(TAG, "mPlayer seeked!");
            }
        });

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the layout to this view; every findViewById below depends on it.
        inflater.inflate(R.layout.record_audio_layout, this, true);
                
        mOkButton = (Button) findViewById(R.id.guardarAudio);
        mOkButton.setEnabled(false);

        mOkButton.setOnClickListener(new View.OnClickListener(){
        
            public void onClick(View v){
                
                // Set before the delayed upload so that a removeSelf triggered by the back press
                // keeps the file.
                mOkPressed = true;
                LinearLayout fr = (LinearLayout) findViewById(R.id.linearMid);
                fr.setEnabled(false);
                fr = (LinearLayout) findViewById(R.id.linearBottom);
                fr.setEnabled(false);
                mOkButton.setEnabled(false);

                // prepareUpload runs 100 ms later as a posted task on the UI thread, not inside
                // the click.
                mOkButton.postDelayed(new Runnable() {
                  
                    public void run() { 
                        prepareUpload();
                    }
                  }, 100);
            }
        });

        mCancelButton = (Button) findViewById(R.id.cancelarAudio);
        mCancelButton.setEnabled(false);
        mCancelButton.setOnClickListener(new View.OnClickListener(){
        
            public void onClick(View v){

                mOkButton.setEnabled(false);
                mCancelButton.setEnabled(false);
                mStopButton.setEnabled(false);
                mStopButton.setBackgroundResource(R.drawable.rec_stop_btn_dark);
                Log.d(TAG, "Repeat!");
                // stop() is only valid while playing; reset() then returns the player to idle in
                // either case, ready for a new source.
                if(mPlayer.isPlaying()){
                    mPlayer.stop();
                }

                mStartButton.setEnabled(false);
                mStartButton.setBackgroundResource(R.drawable.rec_play_btn_dark);

                mPlayer.reset();

                // The old take is deleted before prepareRecording sets up the same path again.
                if(mFile != null && mFile.exists()){
                    mFile.delete();
                }
            
                prepareRecording();
            }
        });

        mRecordButton = (Button) findViewById(R.id.RecordButton);
        mRecordButton.setBackgroundResource(R.drawable.rec_start_btn_dark);
        mRecordButton.setOnClickListener(new View.OnClickListener(){
        
            public void onClick(View v){
                Log.d(TAG, " Rec button");
                mIsRecording = true;
                // Valid only after a successful prepareRecording, which is the only place that
                // enables this button; disabling it right away prevents a second start().
                mRecorder.start();
                mRecordButton.setEnabled(false);
                mRecordButton.setBackgroundResource(R.drawable.rec_start_btn_dark);
                mStopButton.setEnabled(true);
                mStopButton.setBackgroundResource(R.drawable.rec_stop_btn);
            }
        });

        mStartButton = (Button) findViewById(R.id.StartButton);
        mStartButton.setBackgroundResource(R.drawable.rec_play_btn_dark);
        mStartButton.setOnClickListener(new View.OnClickListener(){
        
            public void onClick(View v){
                
                // The play button toggles between pause and resume; its image is first set dark,
                // then swapped 100 ms later.
                if(mPlayer.isPlaying()){
                    
                    mStartButton.setBackgroundResource(R.drawable.rec_pause_btn_dark);
                    Log.d(TAG, "mPlayer paused!");
                    mPlayer.pause();
                    mIsPaused = true;
                    mStartButton.postDelayed(new Runnable() {
                      
                        public void run() { 
                            mStartButton.setBackgroundResource(R.drawable.rec_play_btn);
                        }
                      }, 100);
                }else{

                    mStartButton.setBackgroundResource(R.drawable.rec_play_btn_dark);
                    mStopButton.setEnabled(true);
                    mStopButton.setBackgroundResource(R.drawable.rec_stop_btn);
                    Log.d(TAG, "mPlayer started!");
                    mPlayer.start();
                    mIsPaused = false;
                    mStartButton.postDelayed(new Runnable() {
                      
                        public void run() { 
                            mStartButton.setBackgroundResource(R.drawable.rec_pause_btn);
                        }
                      }, 100);
                }
            }
        });

        mStopButton = (Button) findViewById(R.id.StopButton);
        mStopButton.setBackgroundResource(R.drawable.rec_stop_btn_dark);
        mStopButton.setOnClickListener(new View.OnClickListener(){
        
            public void onClick(View v){
                
                mStopButton.setEnabled(false);
                mStopButton.setBackgroundResource(R.drawable.rec_stop_btn_dark);
                // Same routing as pause().
                if(mIsRecording){
                    stopRecord();
                }else{
                    stopPlayback();
                }
            }
        });

        // The record button becomes usable only when prepareRecording succeeds; play and stop
        // follow the take's state.
        mRecordButton.setEnabled(false);
        mStartButton.setEnabled(false);
        mStopButton.setEnabled(false);
    }

    private void stopPlayback(){

        // A stopped MediaPlayer cannot restart without being prepared again, so the file is
        // reloaded after reset(). If the player is neither playing nor paused (for example after
        // completion), nothing happens. Failures are only logged.
        if(mPlayer.isPlaying() || mIsPaused){
            mIsPaused = false;
            mPlayer.stop();
            mPlayer.reset();
            try{

                Log.d(TAG, "Trying mPlayer.setDataSourse : " +mFile.getPath());
                FileInputStream fis = new FileInputStream(mFile);
                mPlayer.setDataSource(fis.getFD());
            }catch (Exception e) {
                Log.e(TAG, " Exception while setDataSource !"); 
                e.printStackTrace();
            }
            
            try{
                Log.d(TAG, "Prepearing mPlayer");
                mPlayer.prepare();
            }catch (Exception e){
                Log.e(TAG, " Exception while prepearing !");
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas){

        super.dispatchDraw(canvas);
        // Prepares the recorder on the first draw only; later redraws skip it.
        if(mIsFirstAppearance){
            mIsFirstAppearance = false;
            prepareRecording();
        }
    }

    private void prepareRecording(){
        File filesDir = TeleiphoneMobileActivity.getCacheLocation();
        mFile = new File(filesDir, "LeapDriveAudioRecord.3gpp");
        
        // MediaRecorder needs the source, then the format, then the encoder, then the output file,
        // all before prepare().
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setOutputFile(mFile.getPath());

        // If prepare fails, the exception is only printed and the record button stays disabled.
        try{
            mRecorder.prepare();
            mRecordButton.setEnabled(true);
            mRecordButton.setBackgroundResource(R.drawable.rec_start_btn);
            Log.d(TAG, "prepeared!");
        }catch(IllegalStateException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }
    }

    private void stopRecord(){
        Log.d(TAG, "Stop recorging!");
        mIsPaused = false;
        // stop() finalizes the file. reset() returns the recorder to its idle state so
        // prepareRecording() can configure it again.
        try{
            mRecorder.stop();
        }catch(RuntimeException e){
            // Stop came before any audio was captured: the file is unusable, so it is dropped
            // and the recorder is made ready for a new take.
            e.printStackTrace();
            mIsRecording = false;
            mRecorder.reset();
            mFile.delete();
            prepareRecording();
            return;
        }
        // Successful stop: the recorder is returned to idle, and the finished file becomes the
        // player's source.
        mIsRecording = false;
        mRecorder.reset();
        mPlayer.reset();
        
        try{

            Log.d(TAG, "Trying mPlayer.setDataSourse : " +mFile.getPath());
            FileInputStream fis = new FileInputStream(mFile);
            mPlayer.setDataSource(fis.getFD());
        }catch (Exception e) {
            Log.e(TAG, " Exception while setDataSource !"); 
            e.printStackTrace();
        }
        
        try{
            Log.d(TAG, "Prepearing mPlayer");
            mPlayer.prepare();
        }catch (Exception e){
            Log.e(TAG, " Exception while prepearing !");
            e.printStackTrace();
        }
        // OK and Cancel become available only once a take has been finalized.
        mOkButton.setEnabled(true);
        mCancelButton.setEnabled(true);
    }

    private void prepareUpload(){
        
        Log.d(TAG, " Start button");
        // "CIUri" is added only if the content resolver can open the file, so a failed open still
        // posts the map without a URI.
        mAudioInfo = new HashMap<String, Object>();
        Uri uri = Uri.fromFile(mFile);
                
        mAudioInfo.put("CIPath", mFolderPath);
        mAudioInfo.put("CIMEdiaType", CommonIdentifiers.CIFilesTypes.CIFileTypeAudio);
        mAudioInfo.put("CINewlyCreated", true);
        FileInputStream stream;
        
        try{
            stream = (FileInputStream) mContext.getContentResolver().openInputStream(uri);
            mAudioInfo.put("CIUri", uri);
        }catch(Exception e){
            Log.e("UploadPreviewController", e.toString());
        }

        ((TeleiphoneMobileActivity)mContext).onBackPressed();
        // Posted after the back press, carrying the folder, the audio type, the newly-created flag
        // and, when available, the file URI.
        NotificationCenter.postNotification("CIFileUploadNotification", mAudioInfo);
    }

    /**
     * Called by the host when it pauses: a recording is finalized as a take, and playback is
     * rewound.
     */
    public void pause(){

        mStopButton.setEnabled(false);
        mStopButton.setBackgroundResource(R.drawable.rec_stop_btn_dark);
        if(mIsRecording){
            stopRecord();
        }else{
            stopPlayback();
        }   
    }

    /**
     * Tears everything down. The player is stopped if needed, reset and released. The recorder is
     * stopped only if a recording is running, ignoring a stop failure because release follows. The
     * file is kept only when OK was pressed. Clearing mContext means prepareUpload can no longer
     * run.
     */
    public void removeSelf(){
        Log.d(TAG, "removeSelf()");
        if(mPlayer.isPlaying()){
            mPlayer.stop();
        }
        
        mPlayer.reset();
        mPlayer.release();
        
        if(mIsRecording){
           try{
               mRecorder.stop(); 
           }catch(RuntimeException e){
               e.printStackTrace();
           }
           mRecorder.reset();
        }
        mRecorder.release();
        if(!mOkPressed && mFile != null && mFile.exists()){
            mFile.delete();
        }
        mContext = null;
    }
 }
