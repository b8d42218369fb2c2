/*
 * A spinner adapter that shows each CallType as an icon and its name, in the closed spinner and in
 * its drop-down list alike. Both view methods run the same steps. They inflate the shared row
 * layout only when no recycled row is passed in, read the entry at the position from the stored
 * list, and fill the icon, the tint and the label. A null entry leaves the row unfilled.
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

import solredor.MobileVoip.NonWidgets.CallType;
import solredor.VoipGain.R;

import java.util.ArrayList;

public class CallTypeAdapter extends ArrayAdapter<CallType> {

    /**
     * Same list reference handed to the superclass; both view methods read entries from it
     * directly rather than through getItem.
     */
    private ArrayList<CallType> callTypes;
    Context context;

    public CallTypeAdapter(Context context, int textViewResourceId,
                           ArrayList<CallType> callTypes) {
        super(context, textViewResourceId, callTypes);
        this.callTypes = callTypes;
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        View v = convertView;
        // A null convertView means there is no recycled row to reuse; inflating with the parent
        // and false takes layout params from the parent without attaching the row, since the
        // spinner attaches it itself.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(
                    R.layout.spinner_row_calltype,
                    parent, false);
       }

        if (v != null) {
            CallType i = callTypes.get(position);

            // A null entry skips all binding, so a recycled row keeps whatever icon and label it
            // last showed.
            if (i != null) {
                ImageView image = (ImageView) v.findViewById(R.id.calltype_action_image);
                TextView label = (TextView) v.findViewById(R.id.calltype_action_name);
                image.setImageDrawable(i.getIcon());
                // The tint is applied on every bind, so icons always show in the drop-down icon
                // color whatever their own colors are.
                image.setColorFilter(ContextCompat.getColor(context, R.color.DropdownlistIcon));
                label.setText(i.getName());
            }
        }

        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Binding here matches getDropDownView step for step, so the selected item in the closed
        // spinner looks like its drop-down row.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(
                    R.layout.spinner_row_calltype,
                    parent, false);
        }

        if (v != null) {
            CallType i = callTypes.get(position);

            if (i != null) {
                ImageView image = (ImageView) v.findViewById(R.id.calltype_action_image);
                TextView label = (TextView) v.findViewById(R.id.calltype_action_name);
                image.setImageDrawable(i.getIcon());
                image.setColorFilter(ContextCompat.getColor(context, R.color.DropdownlistIcon));
                label.setText(i.getName());
            }
        }

        return v;
    }
}
