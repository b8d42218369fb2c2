/*
 * Plays a mono 16-bit PCM stream on an Android AudioTrack from its own thread. It pulls 20 ms
 * frames from the Media singleton and writes them to the track. run() first tries to open the
 * track on the voice-call stream, falls back to the music stream, then hands control to
 * runPlaybackLoop() and finally reports the outcome to the SpeakerThreadListener. stop() is meant
 * for other threads: it clears the running flag and tears the track down on a helper thread. The
 * running flag and the audioTrack field are shared between these threads, and Media calls, track
 * writes and stop()'s teardown are done while holding the CLock singleton, so they do not
 * interleave.
 */
package app.audio.recorder;

import GarleLin.CLock;
import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import GarleLin.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import app.audio.mode.AudioController;
import app.log.Logger;

import solredor.MobileVoip.services.ServiceLog;
import solredor.VoipGain.R;

/**
 * Used as a thread's Runnable: run() drives the whole session from the sample rate given to the
 * constructor, and stop() ends it from another thread.
 */
public class SpeakerThread implements Runnable
{
	private SpeakerThreadListener listener; // Interface object
	private AudioTrack audioTrack; // Audio Player interface = Speaker
	private int sampleRate; // nr samples per sec
	private int samplesPerFrame; // nr samples per frame @ 20ms
	private boolean running; // Bool indicating if the the speaker is important/running
	private String errorMessage; // Error message, when an error occurred during player loop
	/**
	 * Default tag; run() replaces it with one carrying the thread id, so log lines from several
	 * speaker threads can be told apart.
	 */
	private String logTag;
	/**
	 * Used only to look up the string resources that key the init statistics message.
	 */
	private Context context;

	// Constructor
	public SpeakerThread(int sampleRate, Context context, SpeakerThreadListener listener)
	{
		this.sampleRate = sampleRate;
		// Stays 0 until initPlayer computes it, so the playback loop must not run before a
		// successful init.
		this.samplesPerFrame = 0;
		this.context = context;
		this.listener = listener;
		this.running = false;
		this.logTag = "media_player";
		this.audioTrack = null;
		this.errorMessage = "";
	}

	// Initialise the player
	private boolean initPlayer(int streamType)
	{
        // Raises the priority of the calling thread, which is the speaker thread itself when
        // reached through run().
        android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // Returns a size in bytes, or a negative AudioTrack error code that the branches below
        // check.
        int minBufferSize = AudioTrack.getMinBufferSize(this.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // One frame covers 20 ms: 8000 Hz gives 160 samples, 48000 Hz gives 960.
        this.samplesPerFrame = this.sampleRate / 50;
        int playerBufferSize = minBufferSize;
        final boolean bSpkBufferSucceded;
        // Negative error codes, and positive sizes below 320, fall to the branches below and leave
        // bSpkBufferSucceded false.
        if (minBufferSize >= 320)
        {
            // Floor of 120 ms worth of samples, 960 at 8000 Hz.
            int MimimumbufferSize = 120 * this.sampleRate / 1000;
            // Halving turns bytes into 16-bit samples; adding one frame and truncating gives the
            // smallest whole number of frames strictly above that. Example at 8000 Hz with
            // minBufferSize 1000: (500 + 160) / 160 * 160 = 640 samples, which is then raised to
            // the 960 floor.
            playerBufferSize = ((minBufferSize / 2) + this.samplesPerFrame) / this.samplesPerFrame * this.samplesPerFrame;
            if (playerBufferSize < MimimumbufferSize)
                playerBufferSize = MimimumbufferSize;
            // playerBufferSize counts samples at this point, so the division gives its duration:
            // 960 * 1000 / 8000 = 120 ms.
            Logger.info(this.logTag, "<<+++ Speakerbuffersize @" + this.sampleRate + " Hz = " + playerBufferSize + " bytes " + (playerBufferSize * 1000 / this.sampleRate) + " ms +++>>");
            bSpkBufferSucceded = true;
        }
        else if (minBufferSize == AudioTrack.ERROR_BAD_VALUE)
        {
            this.errorMessage = "[Player] ERROR: an invalid parameter was passed, Reason: AudioTrack.ERROR_BAD_VALUE";
            bSpkBufferSucceded = false;
        }
        else if( minBufferSize == AudioTrack.ERROR )
        {
            this.errorMessage = "[Player] ERROR: Unable to query for output properties, or the minimum buffer size expressed in bytes, Reason: AudioTrack.ERROR";
            bSpkBufferSucceded = false;
        }
        else
        {
            this.errorMessage = "[Player] ERROR: Buffer size too small, size: " + minBufferSize;
            Logger.warning( this.logTag, errorMessage );
            bSpkBufferSucceded = false;
        }

        // Holds the shared lock across the focus request, track creation and start, so stop(),
        // which takes the same lock, cannot tear the track down midway.
        CLock.getInstance().myLock();

        boolean bInitOK;
        if(bSpkBufferSucceded == true)
        {
            final boolean bFocusRequest;
            if(AudioController.getInstance().requestAudioFocus(streamType) != 1) // (AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                this.errorMessage = "[Player] ERROR: Request AudioFocus [" + streamType + "] NOT GRANTED!";
                Logger.severe( this.logTag, "[" + SpeakerThread.class.getName() + ".Speaker()] " + this.errorMessage );
                bFocusRequest = false;
            }
            else
            {
                bFocusRequest = true;
            }

            boolean bSpkIniSucceded;
            // If a stop() has already cleared running, no track is created at all.
            if(bFocusRequest == true && this.running == true)
            {
                try
                {
                    // The size argument is in bytes, so the sample count is doubled: 960 samples
                    // become 1920 bytes.
                    this.audioTrack = new AudioTrack(streamType, this.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, playerBufferSize << 1, AudioTrack.MODE_STREAM);
                    // The constructor can return a track that is still uninitialized; this state
                    // check treats that as failure.
                    if (this.audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                    {
                            bSpkIniSucceded = true;
                    }
                    else
                    {
                        this.errorMessage = "[Player] ERROR: Could not initialize the AudioTrack using: " + streamType + ", iSampleFreq = " + this.sampleRate + ", iBufferSize = " + (playerBufferSize << 1) + " (iAndroidMinBufferSize: " + minBufferSize + ") , Reason: AudioTrack.STATE_UNINITIALIZED [" + this.audioTrack.getState() + "]";
                        bSpkIniSucceded = false;
                    }
                }
                catch (IllegalArgumentException e)
                {
                    this.errorMessage = "[Player] ERROR: Could not initialize the AudioTrack using: " + streamType + ", iSampleFreq = " + this.sampleRate + ", iBufferSize = " + (playerBufferSize << 1) + " (iAndroidMinBufferSize: " + minBufferSize + ") , Reason: " + e.toString();
                    bSpkIniSucceded = false;
                }
            }
            else
            {
                this.errorMessage = "[Player] ERROR: AudioTrack allready stopped before initialising, due to an error";
                bSpkIniSucceded = false;
            }


            if(bSpkIniSucceded == true)
            {
                Logger.info( this.logTag, "[" + SpeakerThread.class.getName() + "] > Speaker() Android API: " + android.os.Build.VERSION.SDK_INT );
                // setVolume exists from API 21 on; older releases only offer setStereoVolume.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                {
                    Logger.info( this.logTag, "[" + SpeakerThread.class.getName() + "] > Speaker() -> call setVolumeLvl21()" );
                    this.applyVolumeApi21();
                }
                else
                {
                    Logger.info( this.logTag, "[" + SpeakerThread.class.getName() + "] > Speaker() -> call setVolumeLvl3()" );
                    this.applyVolumeLegacy();
                }
                // Records the stream that actually opened, which may be the music fallback.
                AudioController.getInstance().setAudioStreamType(streamType);
                try
                {
                    this.audioTrack.play();
                    bInitOK = true;
                }
                catch(IllegalStateException e)
                {
                    this.errorMessage = "[Player] ERROR: Unable to start the AudioTrack -> not properly initialized, Reason: " + e.toString();
                    // Undoes both the track and the focus request, so an attempt on the other
                    // stream starts from nothing.
                    this.audioTrack.release();
                    this.audioTrack = null;
                    AudioController.getInstance().releaseAudioFocus();
                    bInitOK = false;
                }
            }
            else
            {
                Logger.severe( this.logTag, "[" + SpeakerThread.class.getName() + ".InitPlayer()] " + this.errorMessage  );
                // The track is only non-null here when it was built but never reached the
                // initialized state.
                if(this.audioTrack != null)
                {
                    this.audioTrack.release();
                    this.audioTrack = null;
                }
                AudioController.getInstance().releaseAudioFocus();
                bInitOK = false;
            }
        }
        else
        {
            // Buffer-size failure: focus was never requested, so there is nothing to release.
            bInitOK = false;
        }

        CLock.getInstance().myUnlock();

        // Statistics are sent after every attempt, successful or not, so a failed voice-call
        // attempt followed by the music fallback produces two messages.
        CLock.getInstance().myLock();

        KeyValueDataMessageBuilder cSpeakerInitStatusStatsBuilder = KeyValueDataMessageBuilder.Create(context.getResources().getString( R.string.StatisticsBuilderCategorie_AudioInit ));

        cSpeakerInitStatusStatsBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_AudioInterfaceType), "AudioTrack");
        cSpeakerInitStatusStatsBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_StreamType), streamType);
        cSpeakerInitStatusStatsBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_SampleRateHz), this.sampleRate);
        cSpeakerInitStatusStatsBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_SamplesPerFrame), this.samplesPerFrame);
        // Reports the byte size meant for the AudioTrack constructor, even when construction was
        // never reached.
        cSpeakerInitStatusStatsBuilder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_BufferSize), playerBufferSize << 1);

        if(bInitOK == true)
        {
            cSpeakerInitStatusStatsBuilder.Add(context.getResources().getString( R.string.StatisticsBuilderKey_Result), "[Player] Initialization successful");
        }
        else
        {
            cSpeakerInitStatusStatsBuilder.Add(context.getResources().getString( R.string.StatisticsBuilderKey_Result), this.errorMessage);
        }

        cSpeakerInitStatusStatsBuilder.Send();
        cSpeakerInitStatusStatsBuilder.Release();

        CLock.getInstance().myUnlock();

        return(bInitOK);
	}

	// Read samples from the media processing module and send them to the speaker
	private boolean runPlaybackLoop()
	{
		// Holds write()'s return value: the number of samples written on success, or a negative
		// AudioTrack error code.
		int writebytes = 0;
		// Playback head positions in frames, which are samples for mono; each pass adds their
		// difference to totalnSamplesPlayed.
		int headpos = 0;
		int old_headpos = 0;
		// The gap between totalnSamplesWritten and totalnSamplesPlayed is the amount still queued
		// in the track, and it drives the refills and extra sleeps below.
		long totalnSamplesPlayed = 0;
		long totalnSamplesWritten = 0;

		// Base for the 20 ms pacing deadline; starting at 0 makes the first pass skip its sleep.
		long rtime = 0;

		Logger.info( this.logTag, "[" + SpeakerThread.class.getName() + "] > Speaker(), SPEAKER INITIALIZED -> start getting samples" );

		System.gc();

		// Put our samplebuffer here, Take into account that there is already a delay of 120 ms in the player !
		short[] piDataBuffer = new short[this.samplesPerFrame];

		// Fetch and discard the first 5 frames from the media processing module
		for(int i = 0; i < 5; i++ )
		{
            // Frames are fetched only while running, so a stop() during this warm-up skips the
            // remaining fetches.
            if(this.running == true)
            {
                CLock.getInstance().myLock();
                Media.getInstance().GetSamplesForPlayer(this.samplesPerFrame, piDataBuffer );
                CLock.getInstance().myUnlock();
            }
		}

        // Set only for fatal write or head-position errors; it becomes the return value, which
        // run() treats as errorOccurred.
        boolean break_while = false;
        long StartTime = 0;
        long RemainingSleepTime = 0;
        long SleepTimeToSleep = 0;
		///////////////
		// PLAY LOOP //
		///////////////

		while( break_while != true && this.running == true )
		{
			//////////////////////////
			// MEDIA FRAME 1 @ 20ms //
			//////////////////////////

            CLock.getInstance().myLock();
			Media.getInstance().GetSamplesForPlayer(this.samplesPerFrame, piDataBuffer);
            CLock.getInstance().myUnlock();

            ////////////////
            // Send frame //
            ////////////////

            if (this.running == true)
            {
                CLock.getInstance().myLock();
                // Rechecked under the lock because stop() may have stopped, released or nulled the
                // track since the outer check.
                if(this.running == true && this.audioTrack != null && this.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
                {
                    // Give the samples to m_cAudioTrack-audiotrack to play
                    writebytes = this.audioTrack.write(piDataBuffer, 0, this.samplesPerFrame);
                }
                else
                {
                    Logger.info(this.logTag, "[" + SpeakerThread.class.getName() + "]Not playing anymore -> stop");
                    // Forcing 0 sends control into the short-write branch below, which logs and
                    // leaves the loop with break_while still false, so a stop reads as a clean
                    // exit.
                    writebytes = 0;
                }
                CLock.getInstance().myUnlock();

                // Any write that returns less than a full frame ends the loop; only the three
                // named error codes mark that exit as an error.
                if (writebytes != this.samplesPerFrame)
                {
                    if (writebytes == AudioTrack.ERROR_INVALID_OPERATION)
                    {
                        // The AudioTrack is not initialized
                        this.errorMessage = "[Player] ERROR: The AudioTrack isn't properly initialized, reason: AudioTrack.ERROR_INVALID_OPERATION";
                        break_while = true;
                    }
                    else if (writebytes == AudioTrack.ERROR_BAD_VALUE)
                    {
                        // The parameters don't resolve to valid data and indexes
                        this.errorMessage = "[Player] ERROR: The parameters don't resolve to valid data and indexes, reason: AudioTrack.ERROR_BAD_VALUE";
                        break_while = true;
                    }
                    else if(writebytes == AudioTrack.ERROR_DEAD_OBJECT)
                    {
                        // AudioTrack is not valid anymore and needs to be recreated
                        this.errorMessage = "[Player] ERROR: The AudioTrack is not valid anymore and needs to be recreate, reason: AudioTrack.ERROR_DEAD_OBJECT";
                        break_while = true;
                    }
                    else
                    {
                        // In this case, didnt check all possibilities which i must....
                        this.errorMessage = "[Player] ERROR: No bytes are written?";
                    }

                    Logger.warning(this.logTag, "AudioTrack.write -> " + this.errorMessage);
                    // Leaves the while loop at once, skipping both the sleep and the buffer check.
                    break;
                }
                else if(writebytes > 0)
                {
                    totalnSamplesWritten = totalnSamplesWritten + writebytes;
                }
            }


            /////////////////
            // Sleep 20 ms //
            /////////////////

            StartTime = System.currentTimeMillis();
            // Time left until 20 ms after the previous deadline. Example: rtime 1000 and now 1007
            // give a 13 ms sleep and a new rtime of 1020; if the pass took 25 ms, nothing sleeps
            // and rtime becomes now.
            RemainingSleepTime = 20 - (StartTime - rtime);
            if (break_while == true || RemainingSleepTime <= 0)
                SleepTimeToSleep = 0;
            else
                SleepTimeToSleep = RemainingSleepTime;
            if (SleepTimeToSleep > 0)
            {
                try
                {
                    Thread.sleep(SleepTimeToSleep);
                }
                catch(InterruptedException e)
                {
                    // An interrupt only shortens this pass's sleep; the loop condition still
                    // decides whether playback goes on.
                    ;
                }
                // Advances by the planned deadline rather than the actual wake time, so a late
                // wake-up shortens the next interval instead of adding up.
                rtime = StartTime + SleepTimeToSleep;
            }
            else
                rtime = StartTime;


            ////////////////////////////////
            // Check if the Playerbuffer  //
            // may be digging a hole....  //
            ////////////////////////////////

            if (break_while == false && this.running == true)
            {
                try
                {
                    // The head position is read without taking the shared lock.
                    headpos = this.audioTrack.getPlaybackHeadPosition();
                }
                catch (IllegalStateException e)
                {
                    // This bit-point SHOULD NEVER BE REACHED.....
                    this.errorMessage = "[Player] ERROR: GetPlaybackHeadPosition failed, the AudioTrack is not initialized, reason: " + e.toString();
                    Logger.warning(this.logTag, this.errorMessage);
                    break_while = true;
                }
            }


            // Acts only when the head has moved; passes where the track played nothing since the
            // last read skip both the refill and the extra sleep.
            if (!break_while && headpos != old_headpos)
            {
                totalnSamplesPlayed = totalnSamplesPlayed + (headpos - old_headpos);
                old_headpos = headpos;

                // Fewer than five frames queued means the track is close to running dry.
                if (totalnSamplesWritten - totalnSamplesPlayed < (5 * this.samplesPerFrame))
                {
                    // Player buffer is running low
                    int addframes = 5 - (int) ( (totalnSamplesWritten - totalnSamplesPlayed) / this.samplesPerFrame);

                    // Zero queued means the track has already played everything written; Media is
                    // told about this underrun.
                    if (this.running == true && totalnSamplesWritten - totalnSamplesPlayed == 0)
                    {
                        Logger.warning(this.logTag, "<* Speaker played empty detected *>" +
                        (float) (totalnSamplesWritten - totalnSamplesPlayed)/ (float) this.samplesPerFrame + " frames ahead PlayPos =" + headpos );

                        CLock.getInstance().myLock();
                        Media.getInstance().SpeakerBufferPlayedEmptyDetected();
                        CLock.getInstance().myUnlock();
                    }

                    // Each extra frame goes through the same fetch and the same locked, rechecked
                    // write as the main pass.
                    for(int i = 0; i < addframes; i++ )
                    {
                        if(this.running == true)
                        {
                            CLock.getInstance().myLock();
                            Media.getInstance().GetSamplesForPlayer(this.samplesPerFrame, piDataBuffer );
                            CLock.getInstance().myUnlock();
                        }

                        if (this.running == true) {
                            CLock.getInstance().myLock();
                            if(this.running == true && this.audioTrack != null && this.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                                // Give the samples to m_cAudioTrack-audiotrack to play
                                writebytes = this.audioTrack.write(piDataBuffer, 0, this.samplesPerFrame);
                            }
                            else
                            {
                                Logger.info(this.logTag, "[" + SpeakerThread.class.getName() + "]Not playing anymore -> stop");
                                writebytes = 0;
                            }
                            CLock.getInstance().myUnlock();
                            if (writebytes != this.samplesPerFrame)
                            {
                                if (writebytes == AudioTrack.ERROR_INVALID_OPERATION)
                                {
                                    // The AudioTrack is not initialized
                                    this.errorMessage = "[Player] ERROR: The AudioTrack isn't properly initialized, reason: AudioTrack.ERROR_INVALID_OPERATION";
                                    break_while = true;
                                } else if (writebytes == AudioTrack.ERROR_BAD_VALUE) {
                                    // The parameters don't resolve to valid data and indexes
                                    this.errorMessage = "[Player] ERROR: The parameters don't resolve to valid data and indexes, reason: AudioTrack.ERROR_BAD_VALUE";
                                    break_while = true;
                                } else if (writebytes == AudioTrack.ERROR_DEAD_OBJECT) {
                                    // AudioTrack is not valid anymore and needs to be recreated
                                    this.errorMessage = "[Player] ERROR: The AudioTrack is not valid anymore and needs to be recreate, reason: AudioTrack.ERROR_DEAD_OBJECT";
                                    break_while = true;
                                } else {
                                    // In this case, didnt check all possibilities which i must....
                                    this.errorMessage = "[Player] ERROR: No bytes are written?";
                                }

                                Logger.warning(this.logTag, "AudioTrack.write -> " + this.errorMessage);
                                // This break leaves only the refill loop; the while condition then
                                // ends playback if break_while was set, and otherwise the next
                                // pass continues.
                                break;
                            }
                            else if(writebytes > 0)
                            {
                                totalnSamplesWritten = totalnSamplesWritten + writebytes;
                            }
                        }
                    }
                }
                else if( (totalnSamplesWritten - totalnSamplesPlayed) > (this.samplesPerFrame * 7) && this.running == true)
                {
                    StartTime = System.currentTimeMillis();
                    // The main sleep has just set rtime close to the current time, so this pause
                    // usually lasts nearly a full 20 ms.
                    RemainingSleepTime = 20 - (StartTime - rtime);
                    if (break_while==true || RemainingSleepTime <= 0)
                        SleepTimeToSleep = 0;
                    else
                        SleepTimeToSleep = RemainingSleepTime;
                    if (SleepTimeToSleep>0)
                    {
                        try
                        {
                            Thread.sleep(SleepTimeToSleep);
                        }
                        catch(InterruptedException e)
                        {
                            ;
                        }
                        rtime = StartTime + SleepTimeToSleep;
                    }
                    else
                        rtime = StartTime;
                }
            } // If headpos != oldheadpos
		} // While

		Logger.info( this.logTag, "[" + SpeakerThread.class.getName() + "] > Speaker() -> not running anymore, stopped." );
		// True only when a fatal error ended the loop; a stop, or a short write with an unlisted
		// value, returns false.
		return(break_while);
	}


	/**
	 * Sets the track's gain to full (1.0) through the API 21 call and only logs a failure, so
	 * playback continues at whatever level the track had.
	 */
	private void applyVolumeApi21()
	{
		Logger.info( this.logTag, "[" + SpeakerThread.class.getName() + "] > setVolumeLvl21() -> call setVolume() to: " + Float.toString(1.0f) );
        if(audioTrack != null)
        {
		    final int setVolumeRet = audioTrack.setVolume(1.0f);
            if(setVolumeRet == AudioTrack.ERROR_INVALID_OPERATION)
            {
                Logger.error( this.logTag, "[" + SpeakerThread.class.getName() + "] > Speaker() -> setVolumeLvl21 Failed, Reason: AudioTrack.ERROR_INVALID_OPERATION" );
            }
        }
	}

	/**
	 * Same as applyVolumeApi21 for older releases, setting both channels to 1.0 through
	 * setStereoVolume.
	 */
	private void applyVolumeLegacy()
	{
		Logger.info( this.logTag, "[" + SpeakerThread.class.getName() + "] > setVolumeLvl3() -> call setStereoVolume() to: " + Float.toString(1.0f) );
        if(audioTrack != null)
        {
		    final int setVolumeRet = audioTrack.setStereoVolume(1.0f, 1.0f);
            if(setVolumeRet == AudioTrack.ERROR_INVALID_OPERATION)
            {
                Logger.error( this.logTag, "[" + SpeakerThread.class.getName() + "] > Speaker() -> setVolumeLvl3 Failed, Reason: AudioTrack.ERROR_INVALID_OPERATION" );
            }
        }
	}

	/**
	 * Returns at once, because the teardown runs on a new thread and the caller never waits for
	 * the track to stop. When a track exists, only that helper thread clears running, so the
	 * playback loop may run a few more passes before it sees the flag.
	 */
	public void stop()
	{
		Logger.info( this.logTag, "[" + SpeakerThread.class.getName() + "] > Stop() AudioTrack (SPEAKER) (" + this.audioTrack + ")" );
		if(this.audioTrack != null)
		{
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    // Cleared before taking the lock, so a playback pass that holds or is waiting
                    // for the lock writes nothing more once it rechecks the flag.
                    running = false;

					// Holding the lock during teardown keeps the loop's locked write from touching
					// the track while it is paused, flushed, stopped and released.
					CLock.getInstance().myLock();

                    try {
                        if (audioTrack != null) {
                            Logger.info( logTag, "[" + getClass().getName() + "] > Stop() - Flushing" );
                            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                                // flush only takes effect on a paused or stopped track, so pausing
                                // first lets it discard the queued samples before stop.
                                audioTrack.pause();
                                audioTrack.flush();
                                audioTrack.stop();

                                Logger.info( logTag, "[" + getClass().getName() + "] > Stop() - Waiting" );
                                // Polls every 5 ms until the track leaves the playing state, and
                                // only then releases it.
                                while (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                    SystemClock.sleep(5);
                                }
                            }

                            Logger.info( logTag, "[" + getClass().getName() + "] > Stop() - Releasing" );
                            audioTrack.release();
                            audioTrack = null;
                            Logger.info( logTag, "[" + getClass().getName() + "] > Stop() - Stopped" );
                        }
                    } catch (Throwable e) {
                        Logger.severe( logTag, "[" + getClass().getName() + "] > Exception while stopping player: " + e.toString() );
                        ServiceLog.log(getClass().getName() + ".run() > Exception while stopping player: " + e.toString());

                        // Any failure during teardown still releases and nulls the track; the lock
                        // is released after the catch either way.
                        if (audioTrack != null) {
                            audioTrack.release();
                            audioTrack = null;
                        }
                    }

                    CLock.getInstance().myUnlock();
                }
            }).start();
		}
		else
		{
			// With no track, clearing running is enough to end the playback loop or make a pending
			// initPlayer skip creating one.
			this.running = false;
			Logger.info( this.logTag, "[" + SpeakerThread.class.getName() + "] > Stop() AudioTrack (SPEAKER) -> NOTHING TO STOP????? m_cAudioTrack: " + this.audioTrack );
		}
	}

	@Override
	public void run()
	{
		// Starts as true, so a failure of both init attempts is reported as an error without any
		// further assignment.
		boolean errorOccurred = true;
		this.logTag = "media_player [" + Thread.currentThread().getId() + "] ";
		// Must be set before initPlayer, which refuses to create a track while running is false.
		this.running = true;
		this.errorMessage = "";

		Logger.info( this.logTag, "[" + SpeakerThread.class.getName() + "] > run() - Start the Speaker thread" );

		try {
			// Voice-call stream first; on failure initPlayer has already released its track and
			// focus before the music stream is tried.
			boolean isVoiceCallInitialised = this.initPlayer( AudioManager.STREAM_VOICE_CALL);
			if (isVoiceCallInitialised == true) 
			{
				errorOccurred = this.runPlaybackLoop();
			}
			else 
			{
				boolean isStreamMusicInitialised = this.initPlayer( AudioManager.STREAM_MUSIC);
				if( isStreamMusicInitialised == true )
				{
			        errorOccurred = this.runPlaybackLoop();
				}
				else
				{
					this.running = false;
				}
			}
		} 
		catch(Throwable e) 
		{
			Logger.error( this.logTag, "[" + SpeakerThread.class.getName() + "] > run() Exception occured in Speaker thread: " + e.toString() );
			// Keeps a more specific message already set by initPlayer or the loop in preference to
			// the exception's own message.
			if( this.errorMessage.isEmpty() )
			{
				this.errorMessage = e.getMessage();
			}
			this.running = false;
			errorOccurred = true;
		}

		// On a clean exit the track is left for stop()'s helper thread to release; only error
		// exits release it here.
		if(errorOccurred == true)
		{
			Logger.error( this.logTag, "[" + SpeakerThread.class.getName() + "] > run() Error occured, cleanup AudioTrack, error: " + this.errorMessage );
			if(this.audioTrack != null)
			{
				this.audioTrack.release();
				this.audioTrack = null;
			}
		}

        // The listener is called while the shared lock is held, with the error flag and the last
        // error message.
        CLock.getInstance().myLock();

		if( this.listener != null )
		{
			Logger.info( this.logTag, "[" + SpeakerThread.class.getName() + "] > run(), SpeakerThread is STOPPED!!" );
			this.listener.onSpeakerThreadStopped(errorOccurred, this.errorMessage);
		}
		else
		{
			Logger.error( this.logTag, "[" + SpeakerThread.class.getName() + "] > run(), No interface speaker stopped!!" );
		}

        CLock.getInstance().myUnlock();
	}
}
