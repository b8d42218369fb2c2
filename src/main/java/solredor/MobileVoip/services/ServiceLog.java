package solredor.MobileVoip.services;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.log.Logger;

/**
 * The service log: time-stamped lines about audio, connectivity, call ends and memory, appended to
 * "service.log" in the app's files directory (and echoed to the trace), kept across runs.
 */
public final class ServiceLog
{
    private static final String TAG = "SERVICE";
    /**
     * Null until init; lines logged before then go only to the trace.
     */
    private static File file = null;

    private ServiceLog()
    {
    }

    public static synchronized void init(final Context context)
    {
        file = new File(context.getFilesDir(), "service.log");
        // The log is kept across runs; past 1 MB it starts afresh.
        if (file.length() > 1024 * 1024)
        {
            // The size is only checked here, so within one run the file can grow past 1 MB
            // (1,048,576 bytes).
            file.delete();
        }
    }

    public static void log(final String msg)
    {
        Logger.info(TAG, msg);
        append("I", msg);
    }

    public static void log(final String tag, final String msg)
    {
        Logger.info(tag, msg);
        append("I", tag + ": " + msg);
    }

    public static void error(final String msg)
    {
        Logger.error(TAG, msg);
        append("E", msg);
    }

    /**
     * Synchronized with init, so each line is written whole and lines from different threads do
     * not mix.
     */
    private static synchronized void append(final String level, final String msg)
    {
        if (file == null)
        {
            return;
        }
        final String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + level + " " + msg + "\n";
        FileOutputStream out = null;
        try
        {
            // Opened in append mode and closed for every line, so each line reaches the file
            // before the next is logged.
            out = new FileOutputStream(file, true);
            out.write(line.getBytes("UTF-8"));
        }
        catch (IOException ex)
        {
            Logger.error(TAG, "Could not write " + file, ex);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }
}
