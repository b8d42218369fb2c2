/*
 * Hands trace lines from logging threads to a single worker thread that sends them over UDP.
 * enqueue and the worker share the queue and the active flag under this object's monitor. enqueue
 * only keeps lines between start and stop. stop empties the queue and wakes the worker, which then
 * closes its socket and exits.
 */
package app.log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Sends each trace line as one UDP datagram (UTF-8) to hostname:port. Lines are queued from any
 * thread and sent by a worker thread named "NetworkTrace", in order.
 */
class NetworkTraceObserver implements TraceObserver, Runnable
{
    private final String hostname;
    private final int port;
    private final ArrayList<String> queue = new ArrayList<String>();
    /**
     * The flag is only read and written under this object's monitor, so the worker sees changes
     * from start and stop.
     */
    private boolean active = false;

    public NetworkTraceObserver(final String hostname, final int port)
    {
        this.hostname = hostname;
        this.port = port;
    }

    @Override
    public synchronized void enqueue(final String line)
    {
        // Lines that arrive before start or after stop are dropped, so nothing builds up while no
        // worker runs.
        if (active)
        {
            queue.add(line);
            this.notify();
        }
    }

    @Override
    public void activate()
    {
    }

    public synchronized void start()
    {
        active = true;
        final Thread worker = new Thread(this);
        worker.setName("NetworkTrace");
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized void stop()
    {
        active = false;
        // Pending lines are discarded, not sent; notify wakes a waiting worker so that it sees the
        // flag cleared.
        queue.clear();
        this.notify();
    }

    @Override
    public void run()
    {
        DatagramSocket socket = null;
        try
        {
            final InetAddress address = InetAddress.getByName(hostname);
            socket = new DatagramSocket();
            while (true)
            {
                final String line;
                synchronized (this)
                {
                    while (active && queue.isEmpty())
                    {
                        this.wait();
                    }
                    if (!active)
                    {
                        break;
                    }
                    line = queue.remove(0);
                }
                // The send happens outside the monitor, so enqueue callers never wait for the
                // network.
                final byte[] data = line.getBytes(Charset.forName("UTF-8"));
                socket.send(new DatagramPacket(data, data.length, address, port));
            }
        }
        catch (Exception ex)
        {
            // Logging from here would queue more lines for this same observer; the failure goes
            // to LogCat only.
            android.util.Log.e("VoipTrace", "[NetworkTraceObserver] " + ex);
            // After any failure (host lookup, socket or send), enqueue stops keeping lines that no
            // worker would take.
            stop();
        }
        finally
        {
            if (socket != null)
            {
                socket.close();
            }
        }
    }
}
