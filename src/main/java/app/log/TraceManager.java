/*
 * A singleton that sends each trace line to a list of observers, which can be LogCat, file and
 * network sinks. writeLine stamps every line with the date, the time to the millisecond, the
 * thread id and the current indentation. It splits multi-line text and enqueues each resulting
 * line on every registered observer. The update methods read config flags, then stop and remove
 * the matching observer and start a new one when enabled; updateAll applies all three. pushIndent
 * and popIndent change one shared indentation string and record the thread that pushed first,
 * writing marker lines when a different thread pushes.
 */
package app.log;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Scanner;
import java.util.Vector;

import shared.MobileVoip.MobileApplication;

public final class TraceManager
{
    /*================================================================================================*
     * C O N S T A N T S
     *================================================================================================*/

    // ---- S I N G L E T O N S ---------------------------------------------------------
    private static final TraceManager INSTANCE = new TraceManager();
    // ----------------------------------------------------------------------------------

    /*================================================================================================*
     * V A R I A B L E S
     *================================================================================================*/

    // ----------------------------------------------------------------------------------
    private final Vector<TraceObserver> observers = new Vector<TraceObserver>();
    /**
     * Indentation depth in spaces. popIndent clamps it at zero, and reaching zero also clears the
     * owning-thread record.
     */
    private int indentLevel = 0;
    private String indentString = "";
    /**
     * Set only by activateObservers and read through isActive; writeLine sends lines whether or
     * not it is set.
     */
    private boolean active = false;
    /**
     * -1 means no thread holds the indentation; the next pushIndent after a reset to zero claims
     * it for its thread.
     */
    private long lastPushThreadId = -1;
    // ----------------------------------------------------------------------------------

    /*================================================================================================*
     * C O N S T R U C T O R
     *================================================================================================*/

    private TraceManager()
    {
        // This LogCat observer is registered but not started here; the first updateLogCatTrace
        // stops and replaces it.
        observers.add(new LogCatTraceObserver());
    }

    /*================================================================================================*
     * M E T H O D S
     *================================================================================================*/

    // ---- P R I V A T E -----------------------------------------------------------
    
    private final void startFileTrace()
    {
        Logger.log("TRACE", "[" + this.getClass().getName() + "] *** StartFileTrace() ***");
        DebugLog.begin();
        try
        {
            // The writer is added to the list before its thread starts, so lines written in
            // between are already queued and get drained once the file is open.
            final FileTraceWriter fileTrace = new FileTraceWriter();
            fileTrace.getFileName();
            observers.add(fileTrace);
            fileTrace.start();
        }
        finally
        {
            DebugLog.end();
        }
    }
    
    // ---------------------------------------------------------------------------------
    private final void startLogCatTrace()
    {
        DebugLog.begin();
        try
        {
            observers.add(new LogCatTraceObserver());
        }
        finally
        {
            DebugLog.end();
        }
    }

    // ---------------------------------------------------------------------------------
    private final void startNetworkTrace(final String hostname, final int port)
    {
        DebugLog.begin();
        try
        {
            final NetworkTraceObserver networkTraceObserver = new NetworkTraceObserver(hostname, port);
            observers.add(networkTraceObserver);
            networkTraceObserver.start();
        }
        finally
        {
            DebugLog.end();
        }
    }

    // ---------------------------------------------------------------------------------
    private final void stopFileTrace()
    {
        DebugLog.begin();
        try
        {
            FileTraceWriter fileTrace = null;
            // Only the first matching observer is stopped and removed; because updateFileTrace
            // stops before each start, this keeps to one file writer at a time.
            for (int a=0; a<observers.size(); a++)
            {
                if (observers.elementAt(a) instanceof FileTraceWriter)
                {
                    fileTrace = (FileTraceWriter)observers.elementAt(a);
                    break;
                }
            }
            if (fileTrace != null)
            {
                // stop only signals the worker, which flushes and closes the file on its own
                // thread after this call returns.
                fileTrace.stop();
                observers.remove(fileTrace);
            }
        }
        finally
        {
            DebugLog.end();
        }
    }

    // ---------------------------------------------------------------------------------
    private final void stopLogCatTrace()
    {
        DebugLog.begin();
        try
        {
            // The search and removal work like stopFileTrace; right after construction, the match
            // is the observer added in the constructor.
            LogCatTraceObserver logCatTrace = null;
            for (int a=0; a<observers.size(); a++)
            {
                if (observers.elementAt(a) instanceof LogCatTraceObserver)
                {
                    logCatTrace = (LogCatTraceObserver)observers.elementAt(a);
                    break;
                }
            }
            if (logCatTrace != null)
            {
                logCatTrace.stop();
                observers.remove(logCatTrace);
            }
        }
        finally
        {
            DebugLog.end();
        }
    }

    // ---------------------------------------------------------------------------------
    private final void stopNetworkTrace()
    {
        DebugLog.begin();
        try
        {
            // Only the first network observer found is stopped and removed.
            NetworkTraceObserver networkTrace = null;
            for (int a=0; a<observers.size(); a++)
            {
                if (observers.elementAt(a) instanceof NetworkTraceObserver)
                {
                    networkTrace = (NetworkTraceObserver)observers.elementAt(a);
                    break;
                }
            }
            if (networkTrace != null)
            {
                networkTrace.stop();
                observers.remove(networkTrace);
            }
        }
        finally
        {
            DebugLog.end();
        }
    }

    // ---- P U B L I C -------------------------------------------------------------

    public final static TraceManager getInstance()
    {
        return INSTANCE;
    }

    // ---------------------------------------------------------------------------------
    boolean isActive()
    {
        return active;
    }

    // ---------------------------------------------------------------------------------
    public final void popIndent(final int iCount)
    {
        // Example: at level 4, popIndent(6) gives -2, which is clamped to 0, the indent string
        // becomes empty, and a separator line is written.
        indentLevel -= iCount;
        if (indentLevel < 0)
        {
            indentLevel = 0;
        }
        final char[] chars = new char[indentLevel];
        for (int a=0; a<indentLevel; a++)
        {
            chars[a] = ' ';
        }
        indentString = new String(chars);
        if (indentLevel == 0)
        {
            // Empty text makes writeLine enqueue just the timestamp prefix, so each observer gets
            // a line with no message that closes the indented block.
            writeLine("");
            lastPushThreadId = -1;
        }
        else if ( ((indentLevel + iCount) >= 0) && (indentLevel < 0) )
        {
            writeLine("======================");
            writeLine("==NEGATIVE INDENTING==");
            writeLine("======================");
        }

        System.gc();
    }

    // ---------------------------------------------------------------------------------
    public final void pushIndent(final int iCount)
    {
        final Thread currentThread = Thread.currentThread();
        // A push from another thread does not take over ownership; it writes the marker lines and
        // still raises the shared indentation.
        if (lastPushThreadId != -1)
        {
            if (lastPushThreadId != currentThread.getId())
            {
                writeLine("=================================");
                writeLine("==PUSH INDENT FROM WRONG THREAD==, iCount: " + iCount + ", lastPushThreadID: " + lastPushThreadId + ", currentThread:" + currentThread.getId());
                writeLine("=================================");
            }
        }
        else
        {
            lastPushThreadId = currentThread.getId();
        }
        // Example: two pushIndent(2) calls give an indentString of four spaces, which appears
        // between the thread id and the message text.
        indentLevel += iCount;
        final char[] chars = new char[indentLevel];
        for (int a=0; a<chars.length; a++)
        {
            chars[a] = ' ';
        }
        indentString = new String(chars);
        System.gc();
    }

    // ---------------------------------------------------------------------------------
    public void updateFileTrace()
    {
        DebugLog.begin();
        try
        {
            // When enabled, any existing writer is stopped and a new one started, so each call
            // opens the file again in append mode.
            if (MobileApplication.instance.configStorage.getConfigBool("FileTraces_enabled", false))
            {
                this.stopFileTrace();
                this.startFileTrace();
            }
            else
            {
                this.stopFileTrace();
            }
        }
        finally
        {
            DebugLog.end();
        }
    }

    // ---------------------------------------------------------------------------------
    public void updateLogCatTrace()
    {
        DebugLog.begin();
        try
        {
            // by default LogCat traces are enabled
            if (MobileApplication.instance.configStorage.getConfigBool("LogCatTraces_enabled", true))
            {
                this.stopLogCatTrace();
                this.startLogCatTrace();
            }
            else
            {
                this.stopLogCatTrace();
            }
        }
        finally
        {
            DebugLog.end();
        }
    }

    // ---------------------------------------------------------------------------------
    public void updateNetworkTrace()
    {
        DebugLog.begin();
        try
        {
            final String NETWORK_IP = "NetworkTraces_IP";
            final String NETWORK_PORT = "NetworkTraces_port";
            if (MobileApplication.instance.configStorage.getConfigBool("NetworkTraces_enabled", false))
            {
                // With no IP, or a port outside 1 to 65535, nothing changes: a network observer
                // that is already running is kept, not stopped. The port defaults to 7600.
                final String ip = MobileApplication.instance.configStorage.getConfigString(NETWORK_IP, null);
                final int port = MobileApplication.instance.configStorage.getGeneralInt(NETWORK_PORT, 7600);
                if ( (ip != null) && (port > 0) && (port <= 65535) )
                {
                    this.stopNetworkTrace();
                    this.startNetworkTrace(ip, port);
                }
            }
            else
            {
                this.stopNetworkTrace();
            }
        }
        finally
        {
            DebugLog.end();
        }
    }

    // ---------------------------------------------------------------------------------
    public void updateAll()
    {
        DebugLog.begin();
        try
        {
            // The three are applied in order: LogCat first, then network, then file, each deciding
            // on its own config flag.
            updateLogCatTrace();
            updateNetworkTrace();
            updateFileTrace();
        }
        finally
        {
            DebugLog.end();
        }
    }

    // ---------------------------------------------------------------------------------
    public final void activateObservers()
    {
        // This calls activate on every observer now in the list; the file writer's activate does
        // nothing, since its thread is started in startFileTrace instead.
        active = true;
        for (int a=0; a<observers.size(); a++)
        {
            observers.elementAt(a).activate();
        }
    }
    
    // ---------------------------------------------------------------------------------
    public final void writeLine(final String theText)
    {
        // A snapshot, so observers added or removed on another thread meanwhile are not indexed.
        final TraceObserver[] targets = observers.toArray(new TraceObserver[0]);
        // With no observers, the method returns without building a timestamp.
        if (targets.length > 0)
        {
            // The month from GregorianCalendar is zero-based, hence the +1; the thread id is
            // padded to five digits, so thread 12 prints as [00012].
            final GregorianCalendar gcal = new GregorianCalendar();
            final String fullStamp =
                String.format(
                    Locale.US,
                    "%04d-%02d-%02d %02d:%02d:%02d.%03d [%05d] %s",
                    gcal.get(GregorianCalendar.YEAR),
                    gcal.get(GregorianCalendar.MONTH) + 1,
                    gcal.get(GregorianCalendar.DAY_OF_MONTH),
                    gcal.get(GregorianCalendar.HOUR_OF_DAY),
                    gcal.get(GregorianCalendar.MINUTE),
                    gcal.get(GregorianCalendar.SECOND),
                    gcal.get(GregorianCalendar.MILLISECOND),
                    Thread.currentThread().getId(),
                    indentString
                );
            // A Scanner over empty text yields no lines, so this branch makes sure an empty
            // message still produces one stamp-only line.
            if (theText.length() == 0)
            {
                for (int a=0; a<targets.length; a++)
                {
                    targets[a].enqueue(fullStamp);
                }
            }
            else
            {
                // Each line of multi-line text gets the same full stamp and indent, and every
                // observer in the snapshot receives the lines in the same order.
                final Scanner s = new Scanner(theText);
                while (s.hasNextLine())
                {
                    final String line = String.format(Locale.US, "%s%s", fullStamp, s.nextLine());
                    for (int a=0; a<targets.length; a++)
                    {
                        targets[a].enqueue(line);
                    }
                }
                s.close();
            }
        }
    }

    // ---------------------------------------------------------------------------------
    public final void writeFormatted(final String theText, final Object... args)
    {
        // Formatting is skipped when no observer is registered; writeLine then takes its own
        // snapshot of the list.
        if (observers.size() > 0)
        {
            this.writeLine(String.format(Locale.US, theText, args));
        }
    }

    // ----------------------------------------------------------------------------------
}
