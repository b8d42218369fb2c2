/*
 * Shows the diagnostics log as a list. On create, it loads up to the eventsLimit count of stored
 * events and registers as a listener. Each new event is posted through the handler, put at the top
 * of the entries list and redrawn. The adapter reads the same list object the activity inserts
 * into, so one insert updates both. onDestroy unregisters the listener and clears the handler and
 * adapter, so events that arrive later are dropped.
 */
package shared.MobileVoip;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import solredor.VoipGain.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.AppLog.EventListener;
import shared.MobileVoip.AppLog.EventRecord;

public class EventLog extends ListActivity implements EventListener {

    /**
     * The handler is created with the activity, so the runnables it posts run on the activity's
     * thread.
     */
    Handler handler = new Handler();
    private EntryAdapter adapter;
    private ArrayList<EventRecord> entries = new ArrayList<EventRecord>();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        EditText v = new EditText(this);
        v.setSelection(v.getText().length());

        // This list object is passed to the adapter below, and EntryPoster adds to it later.
        entries = AppLog.DiagnosticsLog.getEvents(this.getResources().getInteger(R.integer.eventsLimit));
        AppLog.DiagnosticsLog.addListener(this);

        adapter = new EntryAdapter(this, MobileApplication.connectTimeout, entries);
        setListAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handler and adapter are cleared after unregistering. A callback that is already
        // running then finds them null and does nothing.
        AppLog.DiagnosticsLog.removeListener(this);
        adapter = null;
        handler = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onEvent(EventRecord entry) {
        // The handler is read into a local once, so the null check and the post see the same value
        // even if onDestroy clears the field in between.
        Handler hand = handler;
        if (hand != null)
            hand.post(new EntryPoster(entry));
    }

    private class EntryPoster implements Runnable {
        private EventRecord entry;

        public EntryPoster(EventRecord entry) {
            this.entry = entry;
        }

        @Override
        public void run() {
            // A null adapter means the activity has been destroyed, so an entry posted before that
            // but run after it is ignored.
            if (adapter != null) {
                entries.add(0, entry);
                adapter.notifyDataSetChanged();
                getListView().invalidate();
            }
        }
    }

    /**
     * getItem and getCount read the list handed in directly, so entries added to it by EntryPoster
     * appear after notifyDataSetChanged.
     */
    public class EntryAdapter extends ArrayAdapter<EventRecord> {
        private TextView dateView;
        private TextView categoryView;
        private TextView messageView;
        private LinearLayout rowBackground;
        private int layoutId;
        private List<EventRecord> entries;


        public EntryAdapter(Context context, int textViewResourceId, List<EventRecord> entries) {
            super(context, textViewResourceId, entries);
            this.layoutId = textViewResourceId;
            this.entries = entries;
        }

        @Override
        public EventRecord getItem(int position) {
            if (this.entries == null) return null;
            return this.entries.get(position);
        }

        @Override
        public int getCount() {
            if (entries == null) return 0;
            return this.entries.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            // Recycled rows are reused, and a new row is inflated only when none is given.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(layoutId, parent, false);
            }

            EventRecord entry = getItem(position);
            if (entry != null) {
                // The child views are looked up again for each row, and the view fields only hold
                // those of the last row bound.
                dateView = (TextView) v.findViewById(MobileApplication.readTimeout);
                categoryView = (TextView) v.findViewById(MobileApplication.retryCount);
                messageView = (TextView) v.findViewById(MobileApplication.pollInterval);
                rowBackground = (LinearLayout) v.findViewById(MobileApplication.keepAlive);

                int foreColor = Color.WHITE;
                int backColor = Color.BLACK;
                // The category picks the row colours. The default is white text on black, and the
                // two light backgrounds get black text.
                switch (entry.category) {
                    case Application:
                        backColor = Color.RED;
                        break;
                    case VCCB:
                        backColor = Color.BLUE;
                        break;
                    case P2P:
                        backColor = Color.DKGRAY;
                        break;
                    case User:
                        backColor = Color.MAGENTA;
                        break;
                    case C2DM:
                        foreColor = Color.BLACK;
                        backColor = Color.GREEN;
                        break;
                    case Connectivity:
                        foreColor = Color.BLACK;
                        backColor = Color.CYAN;
                        break;
                    default:
                        break;
                }

                rowBackground.setBackgroundColor(backColor);
                // Only the date part of entry.time is shown, in US medium format.
                dateView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(entry.time));
                dateView.setTextColor(foreColor);
                categoryView.setText(entry.category.getName());
                categoryView.setTextColor(foreColor);
                messageView.setText(entry.message);
                messageView.setTextColor(foreColor);
            }

            return v;
        }
    }
}
