/*
 * Builds one line per call from the level letter, a slash, the tag, a colon and the message. When
 * a Throwable is given, the full stack trace follows after a newline, and the line then goes to
 * TraceManager.writeLine. The public methods differ only in the level letter and in whether they
 * take a throwable or format arguments. Several names share a letter, such as warn and warning for
 * W or log and write for L.
 */
package app.log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Tagged log lines at a severity level, from any thread; each line is handed to TraceManager,
 * which stamps it and passes it to the active trace observers.
 */
public final class Logger
{
    /**
     * Only static methods; no instance is created.
     */
    private Logger()
    {
    }

    // ---- P R I V A T E -----------------------------------------------------------

    private static void emit(final char level, final String tag, final String msg, final Throwable t)
    {
        final StringBuilder line = new StringBuilder();
        line.append(level).append('/').append(tag).append(": ").append(msg);
        if (t != null)
        {
            final StringWriter trace = new StringWriter();
            // printStackTrace includes the exception's message and its cause chain, so the whole
            // trace becomes one multi-line entry.
            t.printStackTrace(new PrintWriter(trace));
            line.append('\n').append(trace.toString());
        }
        TraceManager.getInstance().writeLine(line.toString());
    }

    // ---- P U B L I C -------------------------------------------------------------

    public static void verbose(final String tag, final String msg) { emit('V', tag, msg, null); }

    public static void trace(final String tag, final String msg) { emit('T', tag, msg, null); }

    public static void debug(final String tag, final String msg) { emit('D', tag, msg, null); }

    public static void debug(final String tag, final String msg, final Throwable t) { emit('D', tag, msg, t); }

    public static void log(final String tag, final String msg) { emit('L', tag, msg, null); }

    public static void write(final String tag, final String msg) { emit('L', tag, msg, null); }

    public static void info(final String tag, final String msg) { emit('I', tag, msg, null); }

    public static void notice(final String tag, final String msg) { emit('N', tag, msg, null); }

    public static void warn(final String tag, final String msg) { emit('W', tag, msg, null); }

    public static void warn(final String tag, final String msg, final Throwable t) { emit('W', tag, msg, t); }

    public static void warning(final String tag, final String msg) { emit('W', tag, msg, null); }

    public static void error(final String tag, final String msg) { emit('E', tag, msg, null); }

    public static void error(final String tag, final String msg, final Throwable t) { emit('E', tag, msg, t); }

    public static void errorWithCause(final String tag, final String msg, final Throwable t) { emit('E', tag, msg, t); }

    public static void errorWithArgs(final String tag, final String fmt, final Object... args)
    {
        // DebugLog.format returns the pattern as given when there are no arguments, and
        // unformatted when it does not fit them.
        emit('E', tag, DebugLog.format(fmt, args), null);
    }

    /**
     * String.valueOf turns a null throwable into the message "null", and no trace is added.
     */
    public static void exception(final String tag, final Throwable t) { emit('E', tag, String.valueOf(t), t); }

    public static void exception(final String tag, final String msg, final Throwable t) { emit('E', tag, msg, t); }

    public static void logException(final String tag, final Throwable t) { emit('E', tag, String.valueOf(t), t); }

    public static void logException(final String tag, final String msg, final Throwable t) { emit('E', tag, msg, t); }

    public static void severe(final String tag, final String msg) { emit('F', tag, msg, null); }
}
