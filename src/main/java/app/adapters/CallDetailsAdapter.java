/*
 * Binds call log entries to rows of the given layout, one row per entry, showing a direction icon,
 * an optional phone number and a medium date-time. getView reuses a recycled row when there is
 * one, otherwise inflates resId, then looks up the child views and fills them from the entry at
 * that position. The showNumber flag, fixed at construction, decides whether any number can
 * appear.
 */
package app.adapters;

import android.content.Context;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import solredor.VoipGain.R;

import java.text.DateFormat;
import java.util.List;
import shared.MobileVoip.CallLogManager.CallLogEntry;

public class CallDetailsAdapter extends ArrayAdapter<CallLogEntry> {
	private int resId = 0;
	private List<CallLogEntry> points = null;
	private Context context = null;
	/**
	 * When false, the number view is hidden on every row whatever the entry holds.
	 */
	private boolean showNumber = true;
	/**
	 * These view fields are overwritten on each getView call, so they only hold the views of the
	 * most recently bound row.
	 */
	private TextView phoneView;
	private TextView dateView;
	private ImageView typeIcon;

	public CallDetailsAdapter(Context context, int resId, List<CallLogEntry> objects, boolean showNumber) {
		super(context, resId, objects);
		this.resId = resId;
		this.points = objects;
		this.showNumber = showNumber;
		this.context = context;
	}

	@Override
	public CallLogEntry getItem(int position) {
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
			row = inflater.inflate(this.resId, parent, false);
		}

		// getItem returns null only when the list itself is null; a null element also skips
		// binding and leaves a reused row showing its previous content.
		CallLogEntry callLogEntry = getItem(position);
		if (callLogEntry != null) {
			phoneView = (TextView) row.findViewById(R.id.history_calls_row_textview_phonenumber);
			dateView = (TextView) row.findViewById(R.id.history_calls_row_textview_date);
			typeIcon = (ImageView) row.findViewById(R.id.history_details_calls_row_imageview_type);

			// Type ICON
			switch (callLogEntry.callType) {
				// Call types other than these three leave the icon untouched, so a reused row
				// keeps the previous entry's icon.
				case CallLog.Calls.INCOMING_TYPE:
					typeIcon.setImageResource(R.drawable.ic_call_ingoing_color_24dp);
					break;
				case CallLog.Calls.OUTGOING_TYPE:
					typeIcon.setImageResource(R.drawable.ic_call_outgoing_color_24dp);
					break;
				case CallLog.Calls.MISSED_TYPE:
					typeIcon.setImageResource(R.drawable.ic_call_missed_color_24dp);
					break;
			}

			// Phone number
			if (phoneView != null) {
				// A null or empty number hides the view with GONE, so the row collapses rather
				// than leaving a blank line.
				if (showNumber &&
						callLogEntry.number != null &&
						!callLogEntry.number.isEmpty()) {
					phoneView.setVisibility(View.VISIBLE);
					phoneView.setText(callLogEntry.number);
				} else
					phoneView.setVisibility(View.GONE);
			}

			// Date
			dateView.setText(DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM,
					java.text.DateFormat.MEDIUM).format(callLogEntry.date.getTime()));
		}

		return row;
	}
}
