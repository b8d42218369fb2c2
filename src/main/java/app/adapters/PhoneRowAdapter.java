/*
 * An adapter listing a contact's phone entries, each row showing the number and its label. The
 * constructor sorts the caller's list in place by ContactItem's natural order, so all positions
 * refer to the sorted order. When the owning fragment's runtime class is ContactDetailsFragment,
 * the row at that fragment's selected position gets a checked radio image. Apart from that, the
 * adapter's own selectedPosition, set through setSelectedPosition with -1 for none, gives one row
 * a highlighted background.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import solredor.MobileVoip.NonWidgets.ContactItem;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipGain.R;

import java.util.ArrayList;
import java.util.Collections;

public class PhoneRowAdapter extends ArrayAdapter<ContactItem> {

    private ArrayList<ContactItem> items;
    /**
     * The row layout comes from textViewResourceId, so getView inflates whatever layout the caller
     * passes.
     */
    private int rowLayout;
    private int selectedPosition;
    private BaseFragment fragment;
    Context context;

    public PhoneRowAdapter(Context context, int textViewResourceId,
                           ArrayList<ContactItem> items, BaseFragment fragment) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
        // The sort acts on the caller's list itself, so anyone holding it sees the new order.
        Collections.sort(items);

        rowLayout = textViewResourceId;
        this.fragment = fragment;

        // This compares runtime class names, so a subclass of ContactDetailsFragment would not
        // match.
        if(this.fragment.getClass().getName() == ContactDetailsFragment.class.getName()) {
            ContactDetailsFragment f = (ContactDetailsFragment) this.fragment;
            // The reset happens only when size is strictly less, e.g. 2 items with a selected
            // position of 3 resets to 0, while a position of 2 is kept.
            if (items.size() < f.getSelectedPosition()) {
                f.setSelectedPosition(0);
            }
        }
        // -1 means no row is highlighted until setSelectedPosition is called.
        selectedPosition = -1;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        LayoutInflater vi;
        if (v == null) {
            vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(rowLayout, parent, false);
       }


        ContactItem i = items.get(position);
        if (i != null) {
            TextView phoneBold = (TextView) v.findViewById(R.id.phone_row_text);
            TextView phoneNormal = (TextView) v.findViewById(R.id.phone_row_text_label);

            ImageView phoneRowImage = (ImageView) v.findViewById(
                    this.fragment.getBaseResources().getIdentifier("phone_row_image", "id", context.getPackageName()));
            if (phoneBold != null) {
                // The label and number are set only when phone_row_text exists, and the label view
                // is then expected to exist too.
                phoneNormal.setText(i.label);
                phoneBold.setText(i.number);
                if(this.fragment.getClass().getName() == ContactDetailsFragment.class.getName()) {
                    ContactDetailsFragment f = (ContactDetailsFragment) this.fragment;
                    if (f.getSelectedPosition() == position) {
                        if(phoneRowImage != null) {
                            // The checked image is set for the selected row; other rows have it
                            // cleared, so a recycled row drops an earlier radio.
                            phoneRowImage.setBackgroundResource(R.drawable.btn_radio_checked_24dp);
                        }
                    } else if (phoneRowImage != null) {
                        // Clearing the background on unselected rows drops a radio left on a
                        // recycled row.
                        phoneRowImage.setBackground(null);
                    }
                }
            }

            ImageView showOptions = (ImageView) v.findViewById(R.id.listview_row_contactdetails_detail_show_options);
            if(showOptions != null)
            {
                // The options icon is tinted only in layouts that contain it.
                showOptions.setColorFilter(ContextCompat.getColor(context, R.color.ContentImage));
            }

            // Every path sets the background, so a recycled row always loses an earlier highlight
            // unless it is the selected one.
            if (selectedPosition != -1) {
                if (selectedPosition==position){
                    v.setBackgroundColor(ContextCompat.getColor(context, R.color.DropdownlistBackground));
                }
                else{
                    v.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                }
            }
            else {
                v.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
            }
        }

        return v;
    }
}
