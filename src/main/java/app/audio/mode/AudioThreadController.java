/*
 * Runs one microphone recorder thread and one speaker thread for a call and keeps a small state
 * machine for each side. A start that arrives while a thread is still shutting down is held and
 * replayed once that thread reports that it has exited. start and stop only signal the threads;
 * each thread later calls onMicThreadStopped or onSpeakerThreadStopped. Only when both stopped
 * flags are set is Media told, under CLock, that Java audio has ended, together with any error.
 * start, stop and both callbacks are synchronized on the singleton.
 */
package app.audio.mode;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.content.Context;

import app.comm.control.AppCommunicationControl;
import app.log.DebugLog;
import app.log.Logger;
import app.audio.recorder.MicThreadListener;
import app.audio.recorder.MicrophoneRecorder;
import app.audio.recorder.SpeakerThread;
import app.audio.recorder.SpeakerThreadListener;

import solredor.MobileVoip.services.ServiceLog;

import shared.MobileVoip.MobileApplication;

public class AudioThreadController implements SpeakerThreadListener, MicThreadListener
{
    private static AudioThreadController instance = null;
    /**
     * Lazily created; the thread objects call back into this same instance as their listener.
     */
    public static AudioThreadController getInstance()
    {
        if (instance == null)
        {
            instance = new AudioThreadController();
        }
        return instance;
    }

    private AudioThreadController()
    {
    }

    /**
     * Kept from the last start and handed to threads that a deferred restart creates later.
     */
    Context context = null;

    /**
     * Used only by a deferred restart: start stores the rates just in the stopping case, while a
     * fresh start passes its argument directly.
     */
    int micSampleRate;
    int speakerSampleRate;

    MicrophoneRecorder  micThread;
    SpeakerThread   speakerThread;

    /**
     * stateStoppingStarting means a stop is in flight and a start has arrived, so the stopped
     * callback builds a new thread instead of going idle. A stop in this state cancels the pending
     * start by returning to stateStopping.
     */
    enum ThreadState
    {
        stateIdle           ,
        stateRunning        ,                   // Start()
        stateStopping       ,                   // Stop()
        stateStoppingStarting                   // Start / Stop
    }

    ThreadState micState    = ThreadState.stateIdle;
    ThreadState speakerState= ThreadState.stateIdle;

    /**
     * True until a thread is started and again once its stopped callback arrives; together the
     * pair decides when Media hears that audio has ended.
     */
    private boolean speakerStopped  = true;
    private boolean micStopped      = true;
    /**
     * Cleared by start, set by either callback whose thread reports an error, and passed to Media
     * along with errorMessage.
     */
    private boolean errorOccurred   = false;
    private String  errorMessage    = "";

    /**
     * Runs inside a synchronized callback, and stop re-enters the same monitor. For a speaker
     * error while both sides run, stop moves micState and speakerState to stateStopping, and the
     * callback then sets speakerState to stateIdle. The mic's later callback moves it to stateIdle
     * and notifies Media. The call handler is told only if one is registered.
     */
    private void onSpeakerMicError(String error)
    {
        ServiceLog.log(AudioThreadController.class.getName() + ".speakerMicErrorOccuredWhileRunning() > Failed to initialize audiotrack. You can not hear the other party. (" + error + ")");
        Logger.warning("MICSPEAKER", "[" + AudioThreadController.class.getName() + "] > speakerMicErrorOccuredWhileRunning()");

        stop();

        AppCommunicationControl callControl  = MobileApplication.instance.callEventsHandler;
        if(callControl != null)
        {
            callControl.onAudioDeviceStopped("");
        }
    }

    @Override
    public synchronized void onSpeakerThreadStopped(boolean errorOccurred, String errorMessage)
    {
        Logger.info("MICSPEAKER", "[" + AudioThreadController.class.getName() + "] > ISpeakerThread_Stopped() -> m_bRecorderStopped: " + this.micStopped + ", errorOccured: " + errorOccurred + ", error: " + errorMessage );

        if ( errorOccurred )
        {
            this.errorOccurred = errorOccurred;
            // The message is kept only while the other thread still runs, so the first side to
            // stop supplies it. A later error from the second side sets the flag but keeps the
            // earlier text.
            if(!this.micStopped)  { this.errorMessage = errorMessage; }
        }
        this.speakerStopped = true;

        if( this.micStopped )
        {                                       // call NoStop only when all threads are stoppepd
            CLock.getInstance().myLock();
            DebugLog.lockAcquired();

            try {
                Logger.info("MICSPEAKER", "[" + this.getClass().getName() + "] > ISpeakerThread_Stopped() -> stop Java Audio!");

                // Reached once per stop cycle, from whichever of the two callbacks arrives second.
                Media.getInstance().JavaAudioStopped( this.errorOccurred, this.errorMessage );    // and send error to NoStop side

            } finally {
                DebugLog.lockReleased();
                CLock.getInstance().myUnlock();
            }
        }

        switch ( this.speakerState )
        {
            case stateRunning:
                // Only an error while the thread was meant to run triggers shutdown and the call
                // handler; an error after a stop request is passed to Media only.
                if ( errorOccurred )
                {
                    onSpeakerMicError( errorMessage );
                }

                this.speakerState = ThreadState.stateIdle;
                break;

            case stateStopping:
                this.speakerState = ThreadState.stateIdle;
                break;

            // Replays the deferred start with the rate saved by start, using a new thread because
            // the old one has exited.
            case stateStoppingStarting:
                Logger.info("MICSPEAKER",  "[" + AudioThreadController.class.getName() + "] > ISpeakerThread_Stopped() -> create CSpeakerThread (r248) m_eMySpkState: stateStoppingStarting");
                this.speakerThread = new SpeakerThread( this.speakerSampleRate, this.context, this );

                Thread cThread = new Thread( this.speakerThread );
                Logger.info("MICSPEAKER",  "[" + AudioThreadController.class.getName() + "] > ISpeakerThread_Stopped() -> start new Speaker thread!, m_cSpeakerThread: " + this.speakerThread + "(" + cThread + ")");
                cThread.start();
                this.speakerState = ThreadState.stateRunning;       // update state, Java thread is now running
                // Marked running again, so the next Media notification waits until this thread
                // stops as well.
                this.speakerStopped = false;
                break;
            default:
                break;
        }
    }

    @Override
    public synchronized void onMicThreadStopped(boolean errorOccurred, String errorMessage )
    {
        Logger.info("MICSPEAKER", "[" + AudioThreadController.class.getName() + "] > IMicThread_Stopped() -> m_bPlayerStopped: " + this.speakerStopped + ", errorOccured: " + errorOccurred + ", error: " + errorMessage );

        if ( errorOccurred )
        {
            this.errorOccurred = errorOccurred;
            // Applies the same first-to-stop rule for the message as the speaker callback.
            if (!this.speakerStopped)  { this.errorMessage = errorMessage; }
        }

        this.micStopped = true;

        if ( this.speakerStopped )
        {                                       // call NoStop only when all threads are stopped
            CLock.getInstance().myLock();
            DebugLog.lockAcquired();

            try
            {
                Logger.info("MICSPEAKER", "[" + this.getClass().getName() + "] > IMicThread_Stopped() -> stop Java Audio! (m_eMyMicState: " + this.micState + ")");

                Media.getInstance().JavaAudioStopped( this.errorOccurred, this.errorMessage );    // and send error to NoStop side
            }
            finally
            {
                DebugLog.lockReleased();
                CLock.getInstance().myUnlock();
            }
        }

        switch ( this.micState )
        {
            case stateRunning:
                if ( errorOccurred )
                {
                    onSpeakerMicError( errorMessage );
                }

                this.micState = ThreadState.stateIdle;
                break;

            case stateStopping:
                this.micState = ThreadState.stateIdle;
                break;

            case stateStoppingStarting:
                Logger.info("MICSPEAKER", "[" + AudioThreadController.class.getName() + "] > Start() -> create CMicThread (m_eMyMicState: stateStoppingStarting" );
                this.micThread = new MicrophoneRecorder(this.micSampleRate, this.context, this);

                Thread cThread = new Thread( this.micThread );
                Logger.info("MICSPEAKER", "[" + AudioThreadController.class.getName() + "] > IMicThread_Stopped() -> start new Microphone thread!, m_cMicThread: " + this.micThread + "(" + cThread +")");
                cThread.start();
                this.micState = ThreadState.stateRunning;       // update state, recorder starting (recording has not been started yet)
                this.micStopped = false;
                break;
            default:
                break;
        }
    }

    /**
     * Resets the error state, then handles each side on its own. Idle starts a new thread at once,
     * stopping defers the start, and running or stoppingStarting ignore the call, including its
     * new rate.
     */
    public synchronized void start(int micSampleRate, int speakerSampleRate, Context context)
    {
        this.context    = context;
        errorOccurred   = false;
        errorMessage    = "";

        switch ( this.micState )
        {
            case stateIdle:
                Logger.info("MICSPEAKER", "[" + AudioThreadController.class.getName() + "] > Start() -> create CMicThread (state: stateIdle)");
                this.micThread = new MicrophoneRecorder(micSampleRate, context, this);
                Thread cThread = new Thread( this.micThread );

                Logger.info("MICSPEAKER", "[" + AudioThreadController.class.getName() + "] > Start() -> start Microphone thread, m_cMicThread: " + this.micThread + ", cThread: " + cThread );
                cThread.start();
                this.micState = ThreadState.stateRunning;       // update state, recorder starting (recording has not been started yet)
                this.micStopped = false;
                // do not wait for the recorder to report that it started
                break;

            // The old thread has not called back yet, so the rate is kept for its stopped callback
            // to start the replacement.
            case stateStopping:
                this.micSampleRate = micSampleRate;
                this.micState = ThreadState.stateStoppingStarting;
                break;
            default:
                break;
        }

        switch ( this.speakerState )
        {
            case stateIdle:
                Logger.info("MICSPEAKER", "[" + AudioThreadController.class.getName() + "] > Start() -> create CSpeakerThread (r92)");
                this.speakerThread = new SpeakerThread(speakerSampleRate, context, this );
                Thread cThreadPlayer = new Thread( this.speakerThread );

                Logger.info("MICSPEAKER", "[" + AudioThreadController.class.getName() + "] > Start() -> start Speaker thread - m_cSpeakerThread: " + this.speakerThread + "(" + cThreadPlayer +")");
                cThreadPlayer.start();
                this.speakerState = ThreadState.stateRunning;       // update state, speaker thread is now running
                this.speakerStopped = false;
                // do not wait for the speaker thread to report that it started
                break;

                case stateStopping:
                this.speakerSampleRate   = speakerSampleRate;
                this.speakerState   = ThreadState.stateStoppingStarting;
                break;
            default:
                break;
        }
    }

    /**
     * Only asks running threads to stop and moves them to stateStopping; idle sides are left
     * alone. The threads finish later, and their stopped callbacks complete the move to stateIdle.
     */
    public synchronized void stop()
    {
        switch ( this.micState )
        {
            case stateRunning:
                Logger.info("MICSPEAKER", "[" + AudioThreadController.class.getName() + "] > Stop() -> stop Microphone thread, m_cMicThread: " + this.micThread );

                this.micThread.stop();
                this.micState = ThreadState.stateStopping;      // update state, stop engine, wait for event IMicThread_Stopped()...

                 break;

            // Cancels a pending restart: the old thread is already stopping, and its callback now
            // goes idle instead of starting a new thread.
            case stateStoppingStarting:
                this.micState = ThreadState.stateStopping;
                break;
            default:
                break;
        }

        switch ( this.speakerState )
        {
            case stateRunning:
                Logger.info("MICSPEAKER", "[" + AudioThreadController.class.getName() + "] > Stop() -> stop Speaker thread, m_cSpeakerThread: " + this.speakerThread );

                this.speakerThread.stop();
                this.speakerState = ThreadState.stateStopping;      // update state, stop engine, wait for event ISpeakerThread_Stopped()...
                break;

            case stateStoppingStarting:
                this.speakerState = ThreadState.stateStopping;
                break;

            default:
                break;
        }
    }

}
