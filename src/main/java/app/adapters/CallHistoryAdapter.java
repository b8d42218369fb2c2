/*
 * Binds call history entries to rows showing the contact name with a repeat count, the number and
 * a date-time. When the sort_history feature is enabled, it also works out labels for the
 * positions where the Today, Yesterday and Older groups begin. The constructor walks the list once
 * and stores those labels in dateHeaders keyed by position; getView fills each row from the entry
 * at its position. The constructor reads the application through the fragment's activity, so the
 * fragment must be attached when the adapter is built.
 */
package app.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.comm.control.CallHistoryData;
import app.comm.control.CallHistoryData.CallEntry;
import app.comm.control.FeatureGate;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipGain.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CallHistoryAdapter extends ArrayAdapter<CallEntry> {
	private int resourceId = 0;
	private List<CallEntry> points = null;
	private Context context = null;
	/**
	 * Maps a list position to header text; it holds at most one Today, one Yesterday and one Older
	 * entry.
	 */
	private SparseArray<String> dateHeaders = new SparseArray<String>();
	private BaseFragment fragment = null;
	private MobileVoipApplication application;

	public CallHistoryAdapter(Context context, int resourceId, List<CallEntry> objects, BaseFragment fragment) {
		super(context, resourceId, objects);
		this.resourceId = resourceId;
		this.points = objects;
		this.context = context;
		this.fragment = fragment;
		this.application = (MobileVoipApplication) fragment.getActivity().getApplication();

		// Generate date header positions and respective texts
		if(application.notificationHelper.isEnabled(FeatureGate.Feature.sort_history)) {
			boolean todayFound = false, yesterdayFound = false;
			GregorianCalendar gc = new GregorianCalendar();
			// Encodes a day as year*10000 + zero-based month*100 + day, so month index 2 with day
			// 15 adds 215; equal codes mean the same calendar day.
			int today = gc.get(Calendar.YEAR) * 10000 + gc.get(Calendar.MONTH) * 100 + gc.get(Calendar.DAY_OF_MONTH);
			// roll steps only the day field back by one and never changes the month or year.
			gc.roll(Calendar.DAY_OF_MONTH, false);
			int yesterday = gc.get(Calendar.YEAR) * 10000 + gc.get(Calendar.MONTH) * 100 + gc.get(Calendar.DAY_OF_MONTH);

			int position = 0;
			// position advances in the loop header, so entries skipped for being null or having no
			// date still count toward list positions.
			for (Iterator<CallHistoryData.CallEntry> iterator = points.iterator(); iterator.hasNext(); position++) {
				CallHistoryData.CallEntry calls = iterator.next();
				if(calls == null)
					continue;
				if(calls.date == null)
					continue;
				int callrecord = calls.date.get(Calendar.YEAR) * 10000 + calls.date.get(Calendar.MONTH) * 100 + calls.date.get(Calendar.DAY_OF_MONTH);

				if(callrecord == today){
					if(!todayFound) {
						dateHeaders.put(position, this.fragment.getBaseResources().getString(R.string.HistoryActivity_today));
						todayFound = true;
					}
				} else if(callrecord == yesterday){
					if(!yesterdayFound) {
						dateHeaders.put(position, this.fragment.getBaseResources().getString(R.string.HistoryActivity_yesterday));
						yesterdayFound = true;
					}
				} else {
					// The first entry that is neither today nor yesterday gets the Older label and
					// the constructor returns, so later entries are never examined; the groups
					// only come out right when entries run newest first.
					dateHeaders.put(position, this.fragment.getBaseResources().getString(R.string.HistoryActivity_older));
					return;
				}
			}
		}
	}

	@Override
	public CallEntry getItem(int position) {
		if (this.points == null)
			return null;
		return this.points.get(position);
	}

	@Override
	public int getCount() {
		if (this.points == null)
			return 0;
		return this.points.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(resourceId, parent, false);
		}

		CallEntry entry = getItem(position);
		if (entry != null) {
			TextView contact = (TextView) row.findViewById(R.id.history_calls_row_textview_contact);
			TextView time = (TextView) row.findViewById(R.id.history_calls_row_textview_date);

			TextView number = null;
			// The number view is looked up by name at run time; a layout without that id yields 0
			// and the number is simply not shown.
			int numberViewId = this.fragment.getBaseResources().getIdentifier("history_calls_row_textview_number", "id", application.getPackageName());
			if (numberViewId != 0)
				number = (TextView) row.findViewById(numberViewId);

			// A count above 1 is appended in parentheses, so a name X with count 3 shows "X (3)";
			// Locale.US keeps the digits ASCII.
			if (entry.count > 1)
				contact.setText(String.format(Locale.US, "%s (%d)", entry.name, entry.count));
			else
				contact.setText(entry.name);

			if(number != null) {
				number.setText(entry.number);
				// The number is hidden when it would repeat the name, or when the name is the
				// literal Private.
				if (entry.name.compareTo(entry.number) == 0 || entry.name.compareTo("Private") == 0)
					number.setVisibility(View.GONE);
				else
					number.setVisibility(View.VISIBLE);
			}

			// Date
			time.setText(DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM,
						java.text.DateFormat.SHORT).format(entry.date.getTime()));
		}

		return row;
	}
}
