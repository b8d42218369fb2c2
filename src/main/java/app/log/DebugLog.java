package app.log;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Formatted debug lines for the trace, with scope markers around locked sections. Scopes nest per
 * thread; each open scope indents that thread's lines by two spaces.
 */
public final class DebugLog
{
    /**
     * A one-element array lets each thread change its depth in place without setting the
     * ThreadLocal again.
     */
    private static final ThreadLocal<int[]> depth = new ThreadLocal<int[]>()
    {
        @Override
        protected int[] initialValue()
        {
            return new int[1];
        }
    };

    private DebugLog()
    {
    }

    // ---- P R I V A T E -----------------------------------------------------------

    /** printf-style formatting that never throws: a pattern that does not fit its arguments is kept as is. */
    static String format(final String fmt, final Object... args)
    {
        // With no arguments the text is printed raw, so a '%' in it is never treated as a format
        // specifier. A null fmt gives "null".
        if ((args == null) || (args.length == 0))
        {
            return String.valueOf(fmt);
        }
        try
        {
            return String.format(Locale.US, fmt, args);
        }
        catch (IllegalFormatException ex)
        {
            // A pattern that does not match its arguments is printed unformatted instead of losing
            // the line.
            return fmt;
        }
    }

    private static void emit(final char level, final Object owner, final String msg)
    {
        final StringBuilder line = new StringBuilder();
        line.append(level).append('/');
        if (owner != null)
        {
            line.append(owner.getClass().getSimpleName());
        }
        line.append(": ");
        // Two spaces per open scope: a depth of 3 gives 6 spaces before the message.
        for (int a = depth.get()[0]; a > 0; a--)
        {
            line.append("  ");
        }
        line.append(msg);
        TraceManager.getInstance().writeLine(line.toString());
    }

    private static void open()
    {
        depth.get()[0]++;
    }

    private static void shut()
    {
        final int[] d = depth.get();
        // Held at zero, so an extra close does not make later lines lose their indent.
        if (d[0] > 0)
        {
            d[0]--;
        }
    }

    // ---- S C O P E S -------------------------------------------------------------

    public static void enter() { open(); }

    /**
     * All these open/close pairs share one counter, so an open from one pair can be closed by any
     * other.
     */
    public static void leave() { shut(); }

    public static void exit() { shut(); }

    public static void begin() { open(); }

    public static void end() { shut(); }

    public static void lockAcquired() { open(); }

    public static void lockReleased() { shut(); }

    public static void enterScope() { open(); }

    public static void exitScope() { shut(); }

    public static void onLock() { open(); }

    public static void onUnlock() { shut(); }

    /** Drops the calling thread's scope state; the last call when the application stops. */
    public static void close()
    {
        // Only the calling thread's counter is removed; other threads keep theirs.
        depth.remove();
    }

    // ---- L I N E S ---------------------------------------------------------------

    public static void debug(final Object owner, final String fmt, final Object... args) { emit('D', owner, format(fmt, args)); }

    public static void log(final Object owner, final String fmt, final Object... args) { emit('L', owner, format(fmt, args)); }

    public static void log(final String msg) { emit('L', null, msg); }

    public static void trace(final Object owner, final String fmt, final Object... args) { emit('T', owner, format(fmt, args)); }

    /**
     * print logs at level D like debug, and write logs at level L like log.
     */
    public static void print(final Object owner, final String fmt, final Object... args) { emit('D', owner, format(fmt, args)); }

    public static void write(final Object owner, final String fmt, final Object... args) { emit('L', owner, format(fmt, args)); }

    public static void info(final String msg) { emit('I', null, msg); }

    public static void warning(final String msg) { emit('W', null, msg); }

    public static void error(final String msg) { emit('E', null, msg); }
}
