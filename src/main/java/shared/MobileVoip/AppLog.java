package shared.MobileVoip;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

import solredor.VoipGain.R;

/**
 * The diagnostics event log: categorised, time-stamped events of the running application, kept
 * newest first in memory for the event-list and diagnose screens.
 */
public final class AppLog
{
    private AppLog()
    {
    }

    /** The area an event belongs to; the screens colour rows by it. */
    public enum DiagnosticCategory
    {
        Application, Connectivity, P2P, Phone, User, VCCB, VoipOut, C2DM, Creation;

        /**
         * Returns the constant's name, so renaming a constant changes what callers see.
         */
        public String getName()
        {
            return name();
        }
    }

    /** One logged event. */
    public static final class EventRecord
    {
        public final DiagnosticCategory category;
        public final Date time;
        public final String message;

        public EventRecord(final DiagnosticCategory category, final Date time, final String message)
        {
            this.category = category;
            this.time = time;
            this.message = message;
        }
    }

    /** Told of each new event, on the thread that logged it. */
    public interface EventListener
    {
        void onEvent(EventRecord entry);
    }

    /**
     * Records events between start and stop; keeps as many as the screens show (R.integer.eventsLimit).
     */
    public static final class DiagnosticsLog
    {
        private static final LinkedList<EventRecord> events = new LinkedList<EventRecord>();
        private static final ArrayList<EventListener> listeners = new ArrayList<EventListener>();
        private static boolean running = false;
        /**
         * Stays 0 until start. log returns early while not running, so a zero capacity never trims
         * anything.
         */
        private static int capacity = 0;

        private DiagnosticsLog()
        {
        }

        public static synchronized void start(final Context context)
        {
            capacity = context.getResources().getInteger(R.integer.eventsLimit);
            running = true;
        }

        public static synchronized void stop()
        {
            // The events already recorded are kept, and getEvents still returns them.
            running = false;
        }

        public static void log(final DiagnosticCategory category, final String message)
        {
            // The time is taken before the lock, so under contention list order can differ
            // slightly from time order.
            final EventRecord entry = new EventRecord(category, new Date(), message);
            final EventListener[] targets;
            synchronized (DiagnosticsLog.class)
            {
                if (!running)
                {
                    return;
                }
                events.addFirst(entry);
                // Trims the oldest events from the end: with capacity 100, the 101st event drops
                // the oldest one.
                while (events.size() > capacity)
                {
                    events.removeLast();
                }
                // Listeners are copied and called outside the lock, so a listener may log, or
                // remove itself, without deadlock or ConcurrentModificationException.
                targets = listeners.toArray(new EventListener[0]);
            }
            for (EventListener listener : targets)
            {
                listener.onEvent(entry);
            }
        }

        /** At most limit events, newest first, in a new list the caller may change. */
        public static synchronized ArrayList<EventRecord> getEvents(final int limit)
        {
            final ArrayList<EventRecord> result = new ArrayList<EventRecord>();
            for (EventRecord entry : events)
            {
                // A limit of 0 or less gives an empty list.
                if (result.size() >= limit)
                {
                    break;
                }
                result.add(entry);
            }
            return result;
        }

        public static synchronized void addListener(final EventListener listener)
        {
            listeners.add(listener);
        }

        public static synchronized void removeListener(final EventListener listener)
        {
            listeners.remove(listener);
        }
    }
}
