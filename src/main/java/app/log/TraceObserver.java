package app.log;

/**
 * Receives every stamped trace line from TraceManager. enqueue is called on the logging thread
 * and must not block it.
 */
interface TraceObserver
{
    void enqueue(String line);

    /**
     * Implementations may leave this empty; NetworkTraceObserver begins sending with start.
     */
    void activate();
}
