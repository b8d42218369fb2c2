/*
 * Shows a scrolling list of either recorded state changes or logged events, chosen by an integer
 * "ListType" taken from saved state or the fragment arguments. onCreate resolves that type.
 * onCreateView then builds the matching log object and adapter over its latest entries and binds
 * the adapter to the list view. onPause and onSaveInstanceState write the type back, so a
 * recreated fragment shows the same list. Each inner adapter inflates or reuses a row, fills in
 * time, label and detail text, and sets a background colour: per group for state changes and per
 * category for events.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.Overview.StateView.StateChange;

import android.content.Context;
import android.graphics.Color;
import android.net.ParseException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.log.Logger;
import solredor.MobileVoip.NonWidgets.EventLog;
import solredor.MobileVoip.NonWidgets.StateChangeLog;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.EventListType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipGain.R;
import shared.MobileVoip.AppLog.EventRecord;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Only one of the two log/adapter pairs is created per view, depending on listType; the other pair
 * stays null.
 */
public class EventListFragment extends BaseFragment
{
	private ListView listView = null;
	private StateChangeLog stateChangeLog = null;
	private StateChangeAdapter stateAdapter = null;
	
	private EventLog eventLog = null;
	private EventAdapter eventAdapter = null;
	
	/**
	 * Unknown leaves the list view with no adapter, so it shows nothing.
	 */
	private EventListType listType = EventListType.Unknown;
	
	public EventListFragment()
	{
		super();
		m_eTabFragmentType = TabFragmentType.Call;
		m_eBodyFragmentType = BodyFragmentType.EventList;
		listType = EventListType.Unknown;
	}
	
	/**
	 * Only the event adapter is notified, so in StateChanges or Unknown mode this does nothing. It
	 * redraws the list that was already fetched and does not query the log again.
	 */
	public void refresh() {
		 if ( eventAdapter != null && listView != null )
		 {
			 eventAdapter.notifyDataSetChanged();
			 listView.invalidate();
		 }
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	// Falling back to the arguments lets a first creation use the type set by the caller, or
    	// the type that onPause wrote there.
    	if ( savedInstanceState == null )
    	{
            savedInstanceState = getArguments();
        }
    	
    	listType = EventListType.Unknown ;
    	if ( savedInstanceState != null && savedInstanceState.containsKey("ListType"))
    	{
    		// The stored int is used as a position in values(), so it must equal the constant's
    		// ordinal; a value outside the enum throws ArrayIndexOutOfBoundsException.
    		listType = EventListType.values()[savedInstanceState.getInt("ListType")];
    	}
    } 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Logger.info("FAGMENT","Creating EventListDetail Fragment");
		View view = inflater.inflate(EventListFragment.getLayoutIds(), container, false);
		
		listView = (ListView)view.findViewById(R.id.ListViewEventRows);
		switch ( listType )
		{
		case StateChanges:
			stateChangeLog = new StateChangeLog();
			// The log is read once here, with 200 as the argument. A new adapter is made on every
			// view creation, so the group colours also start over.
			stateAdapter = new StateChangeAdapter(this.getActivity(), R.layout.listview_row_events_item, stateChangeLog.getLast(200));
			listView.setAdapter(stateAdapter);
			break;
		case Events:
			eventLog = new EventLog(this);
			eventAdapter = new EventAdapter( this.getActivity(), R.layout.listview_row_events_item, eventLog.getLast(200));
			listView.setAdapter(eventAdapter);
			break;
		case Unknown:
			break;
		}
		
		return view;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		// Save the list type
        Bundle args = getArguments();
        // Writing into the arguments bundle keeps the type for a recreation that has no saved
        // instance state, because onCreate falls back to the arguments then.
        if ( args != null )
        {
        	args.putInt("ListType", listType.m_iValue);
        }
        else
        {
        	Logger.warning("FRAGMENT", "["+EventListFragment.class.getName()+"] >  onPause() > No bundle available!!");
        }
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState)
	{
        super.onSaveInstanceState(outState); 
        // Uses the same key that onCreate reads, so the type survives a configuration change.
        outState.putInt("ListType", listType.m_iValue);
    }
	
	public static int getLayoutIds()
	{
		return R.layout.detail_fragment_eventlist;
	}
	/**
	 * Adapter listing recorded state changes, coloured per group.
	 */
	public class StateChangeAdapter extends ArrayAdapter<StateChange>
	{
    	private List<StateChange> items;
    	private int rowLayoutId = -1;
    	private TextView timeView;
    	private TextView typeView;
    	private TextView infoView;
    	private LinearLayout layout;
    	
    	/**
    	 * Starting value only: cycleColor advances before it returns, so the first group gets
    	 * blue, not dark gray.
    	 */
    	private int nextColor = Color.DKGRAY;
    	
    	/**
    	 * Maps each group name to its assigned colour for this adapter instance, so a group keeps
    	 * one colour across all its rows and through scrolling.
    	 */
    	private HashMap<String, Integer> colorByGroup = new HashMap<String, Integer>(); 
    	
    	public StateChangeAdapter(Context context, int rowLayoutId, List<StateChange> items)
    	{
    		super(context, rowLayoutId, items);
    		this.rowLayoutId = rowLayoutId;
    		this.items = items;
    	}
    	
    	/**
    	 * Steps through five colours: blue, red, magenta, black, dark gray, then blue again. The
    	 * sixth distinct group therefore reuses the first group's blue. The default branch returns
    	 * the current value unchanged.
    	 */
    	private int cycleColor()
    	{
    		switch( nextColor )
    		{
    		case Color.DKGRAY:
    			return (nextColor = Color.BLUE);
    		case Color.BLUE:
    			return (nextColor = Color.RED);
    		case Color.RED:
    			return (nextColor = Color.MAGENTA);
    		case Color.MAGENTA:
    			return (nextColor = Color.BLACK);
    		case Color.BLACK:
    			return (nextColor = Color.DKGRAY);
    		
    		default:
    			 break;
    		}
    		
    		return nextColor;
    	}
    	
    	/**
    	 * The first time a name is seen, it draws the next colour and stores it; later calls
    	 * return the stored colour. For example, groups "Phone", "Net", "Phone" get blue, red,
    	 * blue.
    	 */
    	private int colorFor(String groupName)
    	{
    		int color;
    		if ( colorByGroup.containsKey(groupName) )
    		{
    			color = colorByGroup.get(groupName);
    		}
    		else
    		{
    			int newColor = cycleColor();
    			color = newColor;
    			colorByGroup.put(groupName, newColor);
    		}
    			
    		return color;
    	}
    	
    	@Override
    	public StateChange getItem(int i)
    	{
	    	// A null list is treated as empty, here and in getCount.
	    	if (items == null)
	    	{
	    		return null;
	    	}
	    	return items.get(i);
    	}

    	@Override
    	public int getCount()
    	{
    		if (items == null)
    		{
    			return 0;
    		}
    		return items.size( ); 
    	}

    	@Override
    	public View getView(int myPos, View myView, ViewGroup myParent)
    	{
    		View v = myView;
    		// With no items, the passed-in view is returned unfilled and may be null.
    		if (getCount() > 0)
    		{
				// first check to see if a view was passed in
		    	if (v == null)
		    	{
		    		// getLayoutInflater belongs to the enclosing fragment. A recycled row is
		    		// reused as it is, and only its texts and colours are overwritten.
		    		v = getLayoutInflater(null).inflate(rowLayoutId, myParent, false);
		    	}
		    		
		    	final StateChange data = getItem(myPos);
		    	if (data != null)
		    	{
		    		// These fields are rebound on every call and only ever refer to the row filled
		    		// last.
		    		timeView = (TextView)v.findViewById(R.id.event_when);
		    		typeView = (TextView)v.findViewById(R.id.event_type);
		    		infoView = (TextView)v.findViewById(R.id.event_info);
		    		layout = (LinearLayout)v.findViewById(R.id.event_row);
		    		int color;
		    		
		    		// The colour depends only on the group name, so rows of the same group share a
		    		// background.
		    		color = this.colorFor(data.groupName);
		    		
		    		layout.setBackgroundColor(color);

		    		try
		    		{
		    			SimpleDateFormat  DAFORMAT = new SimpleDateFormat("d MMM. yyyy HH:mm:s");
						timeView.setText(DAFORMAT.format(data.pointOfTime));
						timeView.setTextColor(Color.WHITE);
						typeView.setText(data.groupName);
						typeView.setTextColor(Color.WHITE);
						infoView.setText(String.format(Locale.US, "%s=%s",data.key,data.value));
						infoView.setTextColor(Color.WHITE);
		    		}
		    		catch (ParseException e)
		    		{
		    			// android.net.ParseException is unchecked; if one is raised, it is turned
		    			// into an IllegalArgumentException with no message.
		    			throw new IllegalArgumentException();
		    		}
		    	}
    		}
	    	return v;
    	}
	}
	
	/**
	 * Adapter listing logged events, coloured per event type.
	 */
	public class EventAdapter extends ArrayAdapter<EventRecord>
	{
    	/**
    	 * This adapter keeps no colour state: each row's colours come from its record's category
    	 * alone.
    	 */
    	private List<EventRecord> items;
    	private int rowLayoutId = -1;
    	private TextView timeView;
    	private TextView typeView;
    	private TextView infoView;
    	private LinearLayout layout;
    	
    	public EventAdapter(Context context, int rowLayoutId, List<EventRecord> items) {
    		super(context, rowLayoutId, items);
    		this.rowLayoutId = rowLayoutId;
    		this.items = items;
    	}
    	
    	@Override
    	public EventRecord getItem(int i)
    	{
	    	if (items == null)
	    	{
	    		return null;
	    	}
	    	return items.get(i);
    	}

    	@Override
    	public int getCount()
    	{
    		if (items == null)
    		{
    			return 0;
    		}
    		return items.size( ); 
    	}

    	@Override
    	public View getView(int myPos, View myView, ViewGroup myParent)
    	{
    		View v = myView;
    		if (getCount() > 0)
    		{
				// first check to see if a view was passed in
		    	if (v == null)
		    	{
		    		v = getLayoutInflater(null).inflate(rowLayoutId, myParent, false);
		    	}
		    		
		    	final EventRecord data = getItem(myPos);
		    	if (data != null)
		    	{
		    		timeView = (TextView)v.findViewById(R.id.event_when);
		    		typeView = (TextView)v.findViewById(R.id.event_type);
		    		infoView = (TextView)v.findViewById(R.id.event_info);
		    		layout = (LinearLayout)v.findViewById(R.id.event_row);
		    		// Text is white by default. The two categories with light backgrounds,
		    		// Connectivity (cyan) and C2DM (green), switch to black text. Categories not
		    		// listed keep the black background.
		    		int textColor = Color.WHITE;
		    		int color = Color.BLACK; 
		    		
		    		switch (data.category)
		    		{
					case VCCB:
						color = Color.BLUE;
						break;
		    		case Application:
		    			color = Color.RED;
		    			break;
		    		case Connectivity:
		    			textColor = Color.BLACK;
		    			color = Color.CYAN;
		    			break;
		    		case C2DM:
		    			textColor = Color.BLACK;
		    			color = Color.GREEN;
		    			break;
		    		case User:
		    			color = Color.MAGENTA;
		    			break;
		    		case P2P:
		    			color = Color.DKGRAY;
		    			break;
		    		default:
		    			break;
		    		}

		    		layout.setBackgroundColor(color);

		    		try
		    		{
		    			SimpleDateFormat  DAFORMAT = new SimpleDateFormat("d MMM. yyyy HH:mm:s");
						timeView.setText(DAFORMAT.format(data.time));
						timeView.setTextColor(textColor);
						// The type column shows the category's name, and the message goes
						// unchanged into the info column.
						typeView.setText(data.category.getName());
						typeView.setTextColor(textColor);
						infoView.setText(data.message);
						infoView.setTextColor(textColor);
		    		}
		    		catch (ParseException e)
		    		{
		    			throw new IllegalArgumentException();
		    		}
		    	}
    		}
	    	return v;
    	}
	}
}
