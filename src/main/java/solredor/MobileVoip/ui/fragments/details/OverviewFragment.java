/*
 * Shows application state as a list of named groups, each with its key/value pairs, and lets the
 * user open the state-change list. onAttach takes two callback interfaces from the host activity.
 * onCreateView wires a refresh button and a changes button, records four phone country and
 * operator values in the shared state register while holding the CLock, then loads the groups.
 * Group reads also happen under that lock, and the resulting array backs a GroupAdapter that draws
 * one table per group. onResume and onDestroy report true and false through the detail-change
 * listener.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.Overview.StateRegister;
import GarleLin.Overview.StateView;
import GarleLin.Overview.StateView.Group;
import GarleLin.Overview.StateView.KeyValue;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.log.Logger;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.EventListType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipGain.R;

public class OverviewFragment extends BaseFragment
{
	private ListView groupList;
	private Button refreshButton;
	private Button changesButton;
	
	public OverviewFragment()
	{
		super();
		m_eTabFragmentType = TabFragmentType.Call;
		m_eBodyFragmentType = BodyFragmentType.Overview;
	}
	
	@Override
	public void onAttach(Context myActivity)
	{
		super.onAttach(myActivity);

    	// Make sure the host implements the callback interface
        if (!(myActivity instanceof BaseFragment.OnDetailChangeListener)) {
            // Throws on attach if the host lacks the interface, so later callbacks can use the
            // field without a type check.
            throw new ClassCastException(myActivity.toString()
                    + " must implement " + OverviewFragment.class.getName() + ".OnDetailChangeListener");
        }
        m_onDetailChangeListener = (BaseFragment.OnDetailChangeListener) myActivity;

        // Make sure the host implements the callback interface
        if (!(myActivity instanceof BaseFragment.OnDisplayDetailFragmentListener)) {
            throw new ClassCastException(myActivity.toString()
                    + " must implement " + OverviewFragment.class.getName() + ".OnItemSelectedListener");
        }
        m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener)myActivity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Logger.info("VIEW","Creating DetailOverview Fragment");
		final View view = inflater.inflate(OverviewFragment.getLayoutIds(), container, false);
		groupList = (ListView)view.findViewById(R.id.ListViewOverviewGroups);
		refreshButton = (Button)view.findViewById(R.id.ButtonOverviewRefresh);
		changesButton = (Button)view.findViewById(R.id.ButtonOverviewChanges);

		// Refresh rebuilds the adapter from a fresh snapshot of the groups.
		refreshButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {reloadGroups();}
		});
		changesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					Bundle listArgs = new Bundle();
					// EventListFragment reads this key in onCreate, so it opens the state-change
					// list. Any failure while opening is logged and swallowed.
					listArgs.putInt("ListType", EventListType.StateChanges.m_iValue);
					m_onItemSelectedListener.onDisplayDetailFragment( listArgs, OverviewFragment.this, new EventListFragment(), DebugSettingsFragment.class, false);
				}
				catch (Throwable t)
				{
					Logger.error("MobileVoip", "", t);
				}
			}
		});
		try
		{
			// The writes are made while holding the shared lock. If any of the four calls fails,
			// the failure is logged, the remaining writes are skipped, and the lock is still
			// released in finally.
			CLock.getInstance().myLock();
			
			StateRegister.instance.Set("Phone", "CountryCode", getApp().contactsHandler.getSimMobileCountryCodeValue());
			StateRegister.instance.Set("Phone", "CountryCodeOperator", getApp().contactsHandler.getNetworkMobileCountryCodeValue());
			StateRegister.instance.Set("Phone", "OperatorCode", getApp().contactsHandler.getSimMobileNetworkCodeValue());
			StateRegister.instance.Set("Phone", "IsoCountry", getApp().contactsHandler.getSimCountryDialCode());
		}
		catch(Throwable t)
		{
			Logger.exception("mv", t);
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		
		// Runs after the writes so the Phone group already holds the new values.
		reloadGroups();
		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		m_onDetailChangeListener.onDetailChanged(true, this);
	}	

	@Override
    public void onDestroy()
    {
		// Called before super.onDestroy. onDetach clears the listeners only later in the
		// lifecycle, so they are still set here.
		m_onDetailChangeListener.onDetailChanged(false, this);
        super.onDestroy();
    }

	@Override
	public void onDetach()
	{
		super.onDetach();
		m_onItemSelectedListener = null;
		m_onDetailChangeListener = null;
	}
	
	private void reloadGroups()
	{
		Group[] groups;
		// Only the snapshot read is locked; the adapter is built outside the lock from the
		// returned array.
		CLock.getInstance().myLock();
		try
		{
			groups = StateView.instance.GetGroups();
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		GroupAdapter adapter = new GroupAdapter( getActivity(), groups);
		groupList.setAdapter(adapter);
	}
	
	public static int getLayoutIds()
	{
		return R.layout.detail_fragment_overview;
	}
	/**
	 * Adapter listing the state groups with their key/value pairs.
	 */
	public class GroupAdapter extends BaseAdapter
	{
		/**
		 * The array is held as given; getCount and getItem index it directly, and item ids are the
		 * positions.
		 */
		private Group[] groups = null;
		private Context context = null;

		public GroupAdapter(Context context, Group[] myGroups){
			this.context = context;
			this.groups = myGroups;
		}

		@Override 
		public int getCount() { return groups.length; }

		@Override public Object getItem(int arg0) {	return groups[arg0]; }

		@Override public long getItemId(int arg0) { return arg0; }

		@Override
		public View getView(int myIndex, View myView, ViewGroup myViewGroup)
		{
			View ret = myView;
			if(ret == null){
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				ret = inflater.inflate(R.layout.listview_row_overview_group_item, myViewGroup, false);
			}
			
			final Group group = groups[myIndex];

			TextView groupName = (TextView)ret.findViewById(R.id.textViewOverviewGroupRowGroupName);
			groupName.setText(group.name);
			
			TableLayout groupTable = (TableLayout)ret.findViewById(R.id.tableOverviewGroupRow);
			// Clearing is needed because a recycled row still holds the previous group's table
			// rows.
			groupTable.removeAllViews();
			for(KeyValue item : group.keyValues)
			{
				// Each pair becomes a three-cell row: "key:", a single-space spacer, and the
				// value.
				TableRow row = new TableRow(context);
				final TextView key = new TextView(context);
				key.setText(item.key+":");
				final TextView cola = new TextView(context);
				cola.setText(" ");
				final TextView value = new TextView(context);
				value.setText(item.value);

				row.addView(key);
				row.addView(cola);
				row.addView(value);
				groupTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
			}
			
			return ret;
		}
	}
}
