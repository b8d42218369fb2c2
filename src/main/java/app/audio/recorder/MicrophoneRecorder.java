/*
 * Captures 16-bit mono microphone audio in 20 ms frames on a worker thread and hands each frame to
 * Media's MicrophoneData, then tells a MicThreadListener how capture ended. run() tries
 * initRecorder with the voice-communication source, falls back to the plain mic source, and then
 * runs recordLoop until running is cleared or the media layer returns an error code. The shared
 * CLock serialises initialisation, each read, each hand-off to Media, stop()'s teardown and the
 * final release. stop() may be called from another thread and does its teardown on a new thread,
 * so the caller does not wait for the recorder to drain.
 */
package app.audio.recorder;

import GarleLin.CLock;
import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import GarleLin.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.os.SystemClock;

import app.audio.mode.AudioSettings;
import app.log.Logger;

import solredor.MobileVoip.services.ServiceLog;
import solredor.VoipGain.R;

public class MicrophoneRecorder implements Runnable {
    
    /**
     * Created in initRecorder and nulled by the stop() thread or by run()'s cleanup; readers check
     * for null under CLock.
     */
    AudioRecord recorder;
    MicThreadListener listener;
    
    String errorMessage;
    /**
     * Set true only in the constructor; cleared by stop(), by recordLoop on a media error, or by
     * run() on failure, and checked by both initRecorder and recordLoop.
     */
    boolean running;

    int sampleRate;
    /**
     * Samples per 20 ms frame, set in initRecorder as sampleRate / 50 (8000 Hz gives 160 samples);
     * it stays 0 until then.
     */
    int frameSize;
    
    Context context;
    
    String 	logTag;

    public MicrophoneRecorder(int iSampleFreq, Context context, MicThreadListener listener){
        this.listener = listener;
        sampleRate = iSampleFreq;
        frameSize = 0;
        this.context = context;
        running = true;
        logTag = "media_recorder";
        errorMessage = "";
    }

    /**
     * Returns true only when an AudioRecord was created, reached STATE_INITIALIZED and started
     * recording. Either way it sends one statistics record describing the attempt.
     */
    private boolean initRecorder(int iMicSource){
    	
    	// Init echo canceler
    	if (iMicSource == MediaRecorder.AudioSource.MIC)
    		AudioSettings.getInstance().setEchoCancellerMode(0);
    	else
    		AudioSettings.getInstance().setEchoCancellerMode(1);
    	        
    	// Set our thread priority to high
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        
        // Carries success through every stage and, at the end, picks the Result text of the
        // statistics record.
        boolean bInitializeRecorder;

        // 20 ms frames
        frameSize = sampleRate / 50;
        int iAndroidMinBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int iBufferSize = iAndroidMinBufferSize;
        // A positive minimum up to 0x1000 bytes is replaced by a fixed 0x1800. Any other value
        // that is not one of the two error codes keeps its own size and counts as supported.
        if (iAndroidMinBufferSize > 0 && iAndroidMinBufferSize <= 0x1000)
{			bInitializeRecorder = true;    // The recording parameters are supported by the hardware
			iBufferSize = 0x1800;
}
        else if (iAndroidMinBufferSize == AudioRecord.ERROR_BAD_VALUE)  {
            // The recording parameters are not supported by the hardware or invalid,
			errorMessage = "[Recorder] ERROR: The recording parameters are not supported by the hardware or invalid, Reason: AudioRecord.ERROR_BAD_VALUE";
            bInitializeRecorder = false;
        } else if (iAndroidMinBufferSize == AudioRecord.ERROR){
            // The implementation was unable to query the hardware for its input properties, or the minimum buffer size expressed in bytes.
        	errorMessage = "[Recorder] ERROR: The implementation was unable to query the hardware for its input properties, or the minimum buffer size expressed in bytes, Reason: AudioRecord.ERROR";
			bInitializeRecorder = false;
        } else {
            bInitializeRecorder = true;
        }

		CLock.getInstance().myLock();
        if (bInitializeRecorder) {

	        // running is set true only in the constructor and cleared by stop(), so a stop() that landed
	        // before this point makes initialisation fail instead of opening a recorder nobody
	        // will release.
	        if(running)	{
	        	try	{

		            // The size passed is doubled: 0x1800 becomes 0x3000 (12288) bytes. The
		            // constructor can return an unopened object without throwing, so its state is
		            // checked as well.
		            recorder = new AudioRecord(iMicSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, iBufferSize << 1);
		            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
		            	errorMessage = "[Recorder] ERROR: Invalid argument used, iMicSource :" + iMicSource + ", iSampleFreq: " + sampleRate + " iBufferSize: " + (iBufferSize << 1) + " (iAndroidMinBufferSize: " +
		            iAndroidMinBufferSize + ") , Reason: AudioRecord.STATE_UNINITIALIZED [" + recorder.getState() + "]";
		            	bInitializeRecorder = false;
		            }
		    	}
		    	catch (IllegalArgumentException e2) {
		            // The AudioRecord instance cannot be initialized.
		        	errorMessage = "[Recorder] ERROR: Invalid argument used, iMicSource :" + iMicSource + ", iSampleFreq: " + sampleRate + " iBufferSize: " + (iBufferSize << 1) + " (iAndroidMinBufferSize: " +
		            iAndroidMinBufferSize + ") , Reason: " + e2.toString();
		        	ServiceLog.log( MicrophoneRecorder.class.getName() + ".Mic() ->" + errorMessage);
		        	bInitializeRecorder = false;
		        }      	
	        }
	        else {
	        	errorMessage = "[Recorder] ERROR: AudioRecorder allready stopped before initialising, due to an error";
	        	bInitializeRecorder = false;
	        }            
            // If startRecording() fails, the recorder is released and nulled at once, so later
            // code never sees a created but stopped instance.
            if(bInitializeRecorder){
                
            	try{
            		recorder.startRecording();               	
                }
                catch (IllegalStateException e) {
                    // startRecording() called on an uninitialized AudioRecord.
               	 	errorMessage = "[Recorder] ERROR: Could not start recording -> wrong state, Reason: " + e.toString();
               	 	ServiceLog.log( MicrophoneRecorder.class.getName() + ".Mic() ->" + errorMessage);
                	bInitializeRecorder = false;
	        
                	// Free the resource
	        		recorder.release();
	        		recorder = null;
                }
     	
            }
            else{
            	// Reached on any failure. An instance that was created but never started is
            	// released here.
            	Logger.warn(logTag, "["+MicrophoneRecorder.class.getName()+".InitRecorder()] " + errorMessage);
            	if(recorder != null)	{
            		
            		recorder.release();
	        		recorder = null;
            	}
            }          	
        } 

		CLock.getInstance().myUnlock();
		
		 // Statistics are built and sent under the lock. The reported buffer size is the doubled
		 // value even when initialisation failed.
		 CLock.getInstance().myLock();
		 KeyValueDataMessageBuilder kvdmb = KeyValueDataMessageBuilder.Create(context.getResources().getString(R.string.StatisticsBuilderCategorie_AudioInit));
		 kvdmb.Add(context.getResources().getString(R.string.StatisticsBuilderKey_AudioInterfaceType), "AudioRecord");
		 kvdmb.Add(context.getResources().getString(R.string.StatisticsBuilderKey_MicSource), iMicSource);
		 kvdmb.Add(context.getResources().getString(R.string.StatisticsBuilderKey_SampleRateHz), sampleRate);
		 kvdmb.Add(context.getResources().getString(R.string.StatisticsBuilderKey_SamplesPerFrame), frameSize);
		 kvdmb.Add(context.getResources().getString(R.string.StatisticsBuilderKey_BufferSize), iBufferSize << 1);
		 kvdmb.Add(context.getResources().getString(R.string.StatisticsBuilderKey_EchoCancellerMode), AudioSettings.getInstance().getEchoCancellerMode());
		 kvdmb.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Result), bInitializeRecorder==true?"[Recorder] Initialization successful":errorMessage);
		 kvdmb.Send();
		 kvdmb.Release();
	
		 CLock.getInstance().myUnlock();
	   return bInitializeRecorder;
    }
    
    /**
     * Reads one frame about every 20 ms and passes it to Media. It returns true when an error
     * ended the loop and false when running was cleared from outside.
     */
    private boolean recordLoop(){

    	errorMessage = "";
    	
        // One buffer of frameSize samples is reused on every pass, so Media receives the same
        // array each time.
        short[]	    saAudioData = new short[frameSize];	
        boolean	    returnCode = false;

    	long lastRun = System.currentTimeMillis();
        long elapsedTime;
        int samplesRead;
        
	    // Delays the first read by one frame period.
	    long sleepTime = 20;
        try {
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	    while(!returnCode && running)	    {

		    elapsedTime = System.currentTimeMillis();				
	    	// Paces the loop. With lastRun 1000 and now 1005, it sleeps 15 ms and sets lastRun to
	    	// 1005 + 15 - 2 = 1018, the expected wake time minus 2 ms. If 20 ms or more have
	    	// passed, lastRun becomes now.
	    	if(elapsedTime - lastRun < sleepTime){
				try{
					Thread.sleep(sleepTime-(elapsedTime - lastRun)); 
				}
				catch(InterruptedException e){   		
				}
		    	lastRun = elapsedTime  + (sleepTime-(elapsedTime - lastRun)-2);			    	
			}
		    else{
		    	lastRun = elapsedTime ;
		    }
	    	
	    	CLock.getInstance().myLock();
	    	// The read is skipped when stopping, when the recorder is gone, or when it is not
	    	// recording. read() blocks while CLock is held, so the stop() thread waits for the
	    	// current read to return.
	    	if(!running || recorder == null || recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
	    		samplesRead = 0;
	    	}
	    	else{
		        // Note that read() is blocking
	        	samplesRead = recorder.read(saAudioData, 0, frameSize);
	    	}
	    	CLock.getInstance().myUnlock();
	     
		    if(running && samplesRead > 0){

		        // We read some audio data
		    	CLock.getInstance().myLock();
		    	// Only 1002 and 1999 end the loop; every other result is ignored.
		    	Integer result = Media.getInstance().MicrophoneData(saAudioData, samplesRead);
		    	CLock.getInstance().myUnlock();
		    	
		    	switch(result)	{
		    	
		    		case 1002:	// callControlWrongState
		    				errorMessage="[Recorder] ERROR: No audio data received, Reason: MediaErrorOccured, EError::callControlWrongState (" + result + ")";
		    				returnCode = true;
		    				break;
		    		case 1999:	// callControlUnknownError
		    				errorMessage="[Recorder] ERROR: No audio data received, Reason: MediaErrorOccured, EError::callControlUnknownError (" + result + ")";
		    				returnCode = true;
		    				break;
		    		default:    				
		    			break;
		    	}

		    	if(returnCode){
		    		Logger.error(logTag, errorMessage);
		    		// Clearing running here also makes the loop condition fail for any later
		    		// check.
		    		running = false;
		    	}
		    }
		    else if(samplesRead == AudioRecord.ERROR_INVALID_OPERATION){
		    	// That is very strange. The object wasn't properly initialized
		    	
		    	errorMessage = "[Recorder] ERROR: Could not read bytes, the object wasn't properly initialized, Reason: AudioRecord.ERROR_INVALID_OPERATION";
				// Log the error
		    	Logger.error(logTag, "[Recorder] ERROR: Could not read bytes, the object wasn't properly initialized, Reason: AudioRecord.ERROR_INVALID_OPERATION");
		    	returnCode = true;
		    	recorder.release();
		    }
		    else if(samplesRead == AudioRecord.ERROR_BAD_VALUE){
		    	// That is very strange. The parameters don't resolve to valid data and indexes.

		    	errorMessage = "[Recorder] ERROR: Could not read bytes, the parameters don't resolve to valid data and indexes, Reason: AudioRecord.ERROR_BAD_VALUE";
		    	// Log the error
		    	Logger.error(logTag, "[Recorder] ERROR: Could not read bytes, the parameters don't resolve to valid data and indexes, Reason: AudioRecord.ERROR_BAD_VALUE");
		    	returnCode = true;
		    	recorder.release();
		    }	        
		    else {
		    	// Zero samples, including a skipped read, only logs and loops again.
		    	Logger.debug(logTag, "["+MicrophoneRecorder.class.getName()+"] > StartRecorder() -> READING 0 bytes???.");
		    }
	    }

        Logger.debug(logTag, "["+MicrophoneRecorder.class.getName()+"] > StartRecorder() -> not running anymore, stopped.");
	    return returnCode;
    }
    
    /**
     * With no recorder it only clears running. Otherwise the teardown runs on a new thread that
     * clears running before taking CLock, so the loop stops reading even while the teardown waits
     * for the lock.
     */
    public void stop(){
    	Logger.debug(logTag, "[" + MicrophoneRecorder.class.getName() + "] > Stop() AudioRecord (MICROPHONE) ("+recorder+")");   	
		if(recorder != null){

			Thread t = new Thread(new Runnable(){
				
				 public void run() {
					 
					 running = false;
					 CLock.getInstance().myLock();
					 try	{
							if (recorder != null){
								if(recorder.getState() == AudioRecord.STATE_INITIALIZED ) {    								
									recorder.stop();
									
									Logger.debug(logTag, "["+ this.getClass().getName() +"] > Stop() - Waiting");						
									// Polls every 5 ms until the recording state leaves
									// RECORDSTATE_RECORDING, and releases only after that.
									while(recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING )   //wait until recording has stopped before cleaning up
										SystemClock.sleep(5);
								}
								
								Logger.debug(logTag, "["+ this.getClass().getName() +"] > Stop() - Releasing");  							
								recorder.release();	
								recorder = null;

								Logger.debug(logTag, "["+ this.getClass().getName() +"] > Stop() - Stopped");
							}
				 	 } catch (Throwable e) {
						Logger.warn(logTag, "Exception while stopping player: " + e.toString());
			 		}
					
					CLock.getInstance().myUnlock();
						
				 }
			});
			t.start();	
		}
		else{
			running = false;
			Logger.debug(logTag, "[" + MicrophoneRecorder.class.getName() + "] > Stop() AudioRecord (MICROPHONE) -> NOTHING TO STOP????? m_cAudioRecord: "+recorder);	
		}
	}
    

    @Override
    public void run(){
    	boolean result;
    	// Adds the thread id to every later log line.
    	logTag = "media_recorder" + " [" + Thread.currentThread().getId() + "] ";
			
    	errorMessage = "";
    	result = false;

	   
		try {                                  
			if(initRecorder(MediaRecorder.AudioSource.VOICE_COMMUNICATION)){
				result = recordLoop();
			}
			else if(initRecorder(MediaRecorder.AudioSource.MIC)){
				result = recordLoop();
			}
			else{
				running = false;
				result = true;
			}
        } catch (Throwable e) {
        	Logger.error(logTag, "["+MicrophoneRecorder.class.getName()+"] > run() Exception occured in Microphone thread: " + e.toString());
        	
        	// A message already set by initRecorder or recordLoop is kept in preference to the
        	// exception's message.
        	if(errorMessage.isEmpty()) {
        		errorMessage = e.getMessage();
        	}
        	running = false;
        	result = true;
      	} 
  
	    if(result){	
			Logger.error(logTag, "["+MicrophoneRecorder.class.getName()+"] > run() Error occured, cleanup AudioRecord, error: " + errorMessage);
			if(recorder != null){
				recorder.release();
				recorder = null;
			}
			
			// After any error, the echo canceller mode is reset to 1, the value used for non-MIC
			// sources.
			AudioSettings.getInstance().setEchoCancellerMode(1);
	    }
	    
	    // Under the lock, releases any remaining recorder and reports the outcome to the listener
	    // once per run.
	    CLock.getInstance().myLock();
	    if(recorder != null){
	    	recorder.release();
	    	recorder = null;
	    }
	    if (listener != null){
			Logger.debug(logTag, "["+MicrophoneRecorder.class.getName()+"] > run(), MicThread is STOPPED!!");
	    	listener.onMicThreadStopped(result, errorMessage);
	    }
	    else{
			Logger.error(logTag, "["+MicrophoneRecorder.class.getName()+"] > run(), No interface mic stopped!!");	    	
	    }
	    CLock.getInstance().myUnlock();

    }
}
