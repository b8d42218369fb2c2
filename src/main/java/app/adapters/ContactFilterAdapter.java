/*
 * Shows contact filter items in both a spinner's closed view and its drop-down, using one fixed
 * layout and giving the selected item different colors. Selection is stored on the items
 * themselves: setSelectedPosition marks one index selected and clears every other item, and the
 * next bind reads isSelected to pick the colors. setSelectedPosition redraws nothing itself, so
 * the colors change only when rows are bound again.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import solredor.MobileVoip.NonWidgets.ContactFilterItem;
import solredor.VoipGain.R;

import java.util.ArrayList;
import java.util.Iterator;

public class ContactFilterAdapter extends ArrayAdapter<ContactFilterItem> {
	Context context;
	private ArrayList<ContactFilterItem> items = null;

	public ContactFilterAdapter(Context context, int textViewResourceId, ArrayList<ContactFilterItem> objects) {
		super(context, textViewResourceId, objects);
		this.items = objects;
		this.context = context;
	}

	/**
	 * The textViewResourceId given to the constructor is passed to the superclass but not used
	 * here; rows always come from the action_contact_filter layout.
	 */
	private View bindFilterView(int position, View convertView, ViewGroup parent){
		View row = convertView;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.action_contact_filter, parent, false);
		}

		if(row != null) {
			ContactFilterItem item = items.get(position);
			if (item != null) {
				TextView filterName = (TextView) row.findViewById(R.id.action_filter_name);
				filterName.setText(item.getTitle());

				// Both branches set the selected state, background and text color, so a recycled
				// row never keeps the other state's colors.
				if(item.isSelected()) {
					row.setSelected(true);
					row.setBackgroundColor(ContextCompat.getColor(context, R.color.DropdownlistSelected));
					filterName.setTextColor(ContextCompat.getColor(context, R.color.ListTextSelected));
				} else {
					row.setSelected(false);
					row.setBackgroundColor(ContextCompat.getColor(context, R.color.DropdownlistBackground));
					filterName.setTextColor(ContextCompat.getColor(context, R.color.ListText));
				}
			}
		}

		return row;
	}

	public void setSelectedPosition(int selectedIndex){
		int i = 0;
		for(Iterator<ContactFilterItem> iterator = items.iterator(); iterator.hasNext(); ) {
			ContactFilterItem item = (ContactFilterItem) iterator.next();

			// An index outside the list leaves every item unselected.
			if (i == selectedIndex)
				item.setSelected(true);
			else
				item.setSelected(false);
			i++;
		}
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bindFilterView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindFilterView(position, convertView, parent);
	}
}
