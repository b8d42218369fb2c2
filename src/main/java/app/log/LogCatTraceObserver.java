package app.log;

import android.util.Log;

/**
 * Writes each trace line to Android LogCat. LogCat is thread-safe, so lines are written on the
 * calling thread.
 */
class LogCatTraceObserver implements TraceObserver
{
    private static final String TAG = "VoipTrace";
    /**
     * Volatile so that a stop from another thread is seen by the next enqueue.
     */
    private volatile boolean stopped = false;

    public LogCatTraceObserver()
    {
    }

    @Override
    public void enqueue(final String line)
    {
        if (!stopped)
        {
            Log.i(TAG, line);
        }
    }

    @Override
    public void activate()
    {
    }

    public void stop()
    {
        stopped = true;
    }
}
