/*
 * Binds a list of hamburger menu items to drawer rows. Each row shows an icon tinted with the
 * SlidingMenuIcon colour, a title and a badge count. The adapter keeps the list it is given, so
 * setItem and outside changes to that list alter what is shown once the view is refreshed. setItem
 * does not notify by itself.
 */
package solredor.MobileVoip.ui.widgets.drawer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import solredor.MobileVoip.ui.widgets.drawer.model.HamburgerMenuItem;
import solredor.VoipGain.R;

import java.util.ArrayList;

/**
 * Adapter for the hamburger menu items
 */
public class HamburgerMenuAdapter extends BaseAdapter
{
    private Context context;
    private ArrayList<HamburgerMenuItem> items;

    public HamburgerMenuAdapter (Context context, ArrayList<HamburgerMenuItem> objects)
    {
        this.context = context;
        this.items = objects;
    }

    public void setItem(HamburgerMenuItem item, int index)
    {
        // The item is replaced in place by removing and then inserting at the same index. An index
        // outside the list throws from remove.
        this.items.remove(index);
        this.items.add(index, item);
    }


    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so an item's id changes if it moves in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
            // A new row is inflated only when there is no recycled view to reuse.
            if (convertView == null)
            {
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.listview_row_hamburger_item, parent, false);
            }

            ImageView imgIcon = (ImageView) convertView.findViewById(R.id.hamburger_item_icon);
            TextView txtTitle = (TextView) convertView.findViewById(R.id.hamburger_item_title);
            TextView txtBadge = (TextView) convertView.findViewById(R.id.hamburger_item_badge);

            imgIcon.setImageResource(items.get(position).getIconResId());
            imgIcon.setColorFilter(ContextCompat.getColor(context, R.color.SlidingMenuIcon));

            txtTitle.setText(items.get(position).getTitle());

            // A zero or negative count hides the badge with INVISIBLE, which keeps its space in
            // the row. Writing 0 in that case stops a reused row from showing an old count.
            if(items.get(position).getBadgeCount() > 0)
            {
                txtBadge.setText(Integer.toString(items.get(position).getBadgeCount()));
                txtBadge.setVisibility(View.VISIBLE);
            }
            else
            {
                txtBadge.setText(Integer.toString(0));
                txtBadge.setVisibility(View.INVISIBLE);
            }

        return convertView;
    }
}
