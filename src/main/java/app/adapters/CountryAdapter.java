/*
 * An adapter that shows each CountryInfo as its name and its dialing code with a leading plus
 * sign, both in the closed view and in the drop-down list. getItem and getCount are overridden to
 * read the stored list directly, and both view methods bind through them. A null entry clears both
 * text views instead of leaving stale text.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.comm.control.ConfigStorage.CountryInfo;

import solredor.VoipGain.R;

import java.util.List;

public class CountryAdapter extends ArrayAdapter<CountryInfo> {
	/**
	 * Same list reference passed to the superclass; every position lookup in this adapter goes
	 * through it.
	 */
	private  List<CountryInfo> countries;
    /**
     * Both text-view fields are overwritten on each bind and only point at the last row bound, so
     * they carry no state between calls.
     */
    private TextView nameView;
    private TextView abbrevView;
	
	@Override
	public CountryInfo getItem(int position) {
		return countries.get(position);
	}

	@Override
	public int getCount() {
		// The count comes straight from the stored list, so it always matches what getItem can
		// index.
		return countries.size();
	}

    @Override
    public View getDropDownView(int position, View convertView,
            ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(
                    R.layout.listview_row_country_item,
                    parent, false);
        }


        CountryInfo row = getItem(position);

        nameView = ((TextView) v.findViewById(R.id.country_name));
        abbrevView = ((TextView) v.findViewById(R.id.country_abbrev));

        if (row != null) {
            nameView.setText(row.name);
            // The code gets a plus prefix, e.g. a dialingCode of 44 shows as "+44".
            abbrevView.setText("+" + row.dialingCode);
        }
        else //if no default/selected country
        {
            // Clearing is needed because a recycled row would otherwise keep the previous
            // country's texts.
            nameView.setText("");
            abbrevView.setText("");
        }

        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(
                    R.layout.listview_row_country_item,
                    parent, false);
        }

        CountryInfo row = getItem(position);

        nameView = ((TextView) v.findViewById(R.id.country_name));
        abbrevView = ((TextView) v.findViewById(R.id.country_abbrev));

        if (row != null) {
            nameView.setText(row.name);
            abbrevView.setText("+" + row.dialingCode);
        }
        else //if no default/selected country
        {
            nameView.setText("");
            abbrevView.setText("");
        }

        return v;
    }

    public CountryAdapter(Context context, int textViewResourceId,
			List<CountryInfo> countries) {
		// The list is passed to the superclass and also kept in the field that getItem and
		// getCount use.
		super(context, textViewResourceId, countries);
		this.countries = countries;
    }

}
