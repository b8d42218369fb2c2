/*
 * Writes trace lines to one text file in append mode, using a background thread. enqueue adds a
 * line to a shared list and wakes the worker. run opens the file, then drains the list in arrival
 * order, writing each line followed by CR LF. start must be called first, because it sets the
 * active flag that run checks before opening anything. stop clears the flag and wakes the worker
 * so it can flush and close the file.
 */
package app.log;

import GarleLin.CLock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

import shared.MobileVoip.MobileApplication;

class FileTraceWriter implements TraceObserver, Runnable
{
	private String fileName = "";
	private Thread  workerThread;
	/**
	 * Additions and removals happen under this object's monitor, and each enqueue wakes the worker
	 * waiting on that same monitor.
	 */
	private final ArrayList<String> queue = new ArrayList<String>(1000);
	private volatile boolean active = false;

	private static final byte[] NEWLINE = { '\r', '\n', };

	public FileTraceWriter()
	{
	}

	@Override
	public synchronized void enqueue(final String s)
	{
		queue.add(s);
		this.notify();
	}

	@Override
	public void activate()
	{
	}

	public void start()
	{
		workerThread = new Thread(this);
		workerThread.setName("FileTrace");
		active = true;
		workerThread.start();
	}

	public synchronized void stop()
	{
		active = false;
		this.notify();
	}

	/**
	 * Set once when the object is built, from the app's external files directory; it ends in a
	 * separator, so getFileName appends the name directly.
	 */
	private final String traceDir = MobileApplication.instance.getBaseContext().getExternalFilesDir(null) + File.separator + "VoipClientApi" + File.separator + "Trace" + File.separator;

	public String getFileName()
	{
		GregorianCalendar cal = new GregorianCalendar();
		return String.format(
				Locale.US,
				"%sfiletrace.txt",
				traceDir);
	}

	@Override
	public void run()
	{
		FileOutputStream traceStream = null;
		// Without a prior start, active is false, no stream is opened and run only logs that the
		// stream could not start.
		if (active)
		{
			try
			{
				fileName = getFileName();
				// Creating the directories if they don't exist
				CLock.getInstance().myLock();
				DebugLog.begin();
				try {
					DebugLog.debug(this, "Creating directories for file: %s", fileName);
				}
				finally {
					DebugLog.end();
					CLock.getInstance().myUnlock();
				}
				File f = new File(traceDir);
				// The mkdirs result is not checked; a directory that still does not exist shows up
				// as the FileNotFoundException when the stream is opened.
				f.mkdirs();

				Logger.log("TRACE", "[" + getClass().getName() + "] *** run() -> fileName: " + fileName);
				traceStream = new FileOutputStream(fileName, true /* append */); // will throw FileNotFoundException
			}
			catch (FileNotFoundException ex)
			{
				// Log why the stream could not be opened
				CLock.getInstance().myLock();
				DebugLog.begin();
				try {
					DebugLog.debug(this, "Could not create directories: %s", ex.getMessage());
				}
				finally {
					DebugLog.end();
					CLock.getInstance().myUnlock();
				}
			}
		}
		if (traceStream != null)
		{
			String s;
			int entries = 0; /* number of messages written to the stream */

			while (active)
			{
				try
				{
					while (queue.size() > 0)
					{
						synchronized (this) { s = queue.remove(0); }
						// Lines still queued after stop are removed and discarded rather than
						// written.
						if ((active == false) || (s == null))
						{
							toString();
							continue;
						}

						traceStream.write(s.getBytes("UTF-8"));
						traceStream.write(NEWLINE);

						// flush is decided on the count before this message
						if (entries++ % 100 == 0)
						{
							// entries starts at 0, so flushes happen after the 1st, 101st, 201st
							// message and so on, not on every line.
							traceStream.flush();
						}
					}
					synchronized (this)
					{
						// This is checked again under the monitor so that a line enqueued, or a
						// stop issued, after the drain loop ended is seen before the thread waits.
						if (queue.isEmpty() && active) this.wait();
					}
				}
				catch (Exception ex)
				{
					// Any exception, including an interrupt during wait, is printed and the loop
					// goes on as long as active is true.
					ex.printStackTrace();
				}
			}

			try
			{
				// This final flush pushes out lines written since the last 100-message flush
				// before the file is closed.
				traceStream.flush();
				traceStream.close();
			}
			catch (IOException e)
			{
				DebugLog.error("[FileTraceObserver] Error occured when calling functions traceStream.flush or traceStream.close");
				DebugLog.error("[FileTraceObserver] " + e.toString());
			}
		}
		else
		{
			DebugLog.error("[FileTraceObserver] Could not start stream");
		}
	}
}
