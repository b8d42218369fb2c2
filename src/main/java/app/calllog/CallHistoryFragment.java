/*
 * Shows the call log as a list and opens a tapped entry's details. updateHistory pulls the current
 * list from the contacts handler and either sets a new adapter or shows the empty-history view. It
 * runs on each resume, on each refresh while the page is visible, and on every CALL_LOG_CHANGED
 * broadcast. The calls field backs both the adapter and the click lookup, so a tapped position
 * indexes the list on screen. Opening a detail goes through the listener the host activity
 * provides in onAttach.
 */
package app.calllog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapters.CallHistoryAdapter;
import app.comm.control.CallHistoryData;
import app.log.Logger;

import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.CallTabControlFragment;
import solredor.MobileVoip.ui.widgets.TabBarController;
import solredor.VoipGain.R;

import java.util.ArrayList;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

/**
 * History tab body. Lists the recent calls of the call log, newest first, and opens the details of
 * a tapped call in the detail pane of the Call tab.
 */
public class CallHistoryFragment extends BaseFragment {

    private ListView historyListView;
    private View emptyHistory;

    /**
     * Null until the call log is resolved; the contacts handler then sends CALL_LOG_CHANGED.
     */
    private ArrayList<CallHistoryData.CallEntry> calls = null;

    public CallHistoryFragment() {
        // Tags this body for BaseFragment as the History body of the Call tab.
        m_eTabFragmentType = TabFragmentType.Call;
        m_eBodyFragmentType = BodyFragmentType.History;
    }

    /**
     * Static, so the layout id is available without an instance.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_call_history;
    }

    private void updateHistory() {
        // onCreateView sets historyListView, so an update that comes before the view exists, or
        // while getApp() gives null, does nothing.
        if (getApp() == null || historyListView == null) {
            return;
        }

        // Replaces the list on every update. The new list feeds the adapter and openCallDetail
        // alike.
        calls = getApp().contactsHandler.getHistorySequenceCalls();

        if (calls != null && calls.size() > 0) {
            // A new adapter is built from the fresh list each time instead of changing the old
            // one.
            historyListView.setAdapter(new CallHistoryAdapter(getActivity(), R.layout.listview_row_history_calls_item, calls, this));
            historyListView.setVisibility(View.VISIBLE);
            emptyHistory.setVisibility(View.GONE);
        } else {
            // INVISIBLE keeps the list's layout space while the empty view is shown.
            historyListView.setVisibility(View.INVISIBLE);
            emptyHistory.setVisibility(View.VISIBLE);
        }
    }

    private void openCallDetail(int position) {
        // Also covers a null list before the first update. For example, with 3 entries, position 3
        // returns without doing anything.
        if (calls == null || position >= calls.size()) {
            return;
        }

        CallHistoryData.CallEntry entry = calls.get(position);
        Bundle arguments = new Bundle();
        // The detail type, name and number go to the detail fragment as its arguments.
        arguments.putInt("ContactDetailType", ContactDetailType.History.getValue());
        arguments.putString("ContactName", entry.name);
        arguments.putString("ContactNumber", entry.number);

        // The host activity places a new ContactDetailsFragment in the Call tab's detail pane.
        m_onItemSelectedListener.onDisplayDetailFragment(arguments, this, new ContactDetailsFragment(), CallTabControlFragment.class, true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement the listener, or attaching fails at once with
        // ClassCastException.
        if (context instanceof OnDisplayDetailFragmentListener) {
            m_onItemSelectedListener = (OnDisplayDetailFragmentListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + CallHistoryFragment.class.getName() + ".OnItemSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer refers to the activity it was detached from.
        m_onItemSelectedListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("VIEW", "Creating CallHistory Fragment");

        View view = inflater.inflate(getLayoutIds(), container, false);

        emptyHistory = view.findViewById(R.id.empty_call_history);
        historyListView = view.findViewById(R.id.ListViewHistoryCalls);
        // The adapter position is the index into calls.
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openCallDetail(position);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on each resume, because the call log may have changed while the page was away.
        updateHistory();

        TabBarController.getInstance().bind(this);
    }

    @Override
    public void refreshPage(boolean bVisible) {
        // A hidden page skips both its own update and the base refresh.
        if (!bVisible) {
            return;
        }

        updateHistory();

        // The base refresh runs after the list is current.
        super.refreshPage(bVisible);
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        // Keeps the subscriptions BaseFragment registers.
        super.registerBroadcastReceivers(subscription);

        // Rebuilds the list whenever the call log is reported as changed, including the first time
        // it is resolved.
        subscription.subscribe("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED", new BroadcastEvents.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                updateHistory();
            }
        });
    }
}
