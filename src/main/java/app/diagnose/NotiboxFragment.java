package app.diagnose;

import GarleLin.CLock;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.adapters.NotiboxAdapter;
import app.log.Logger;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import solredor.MobileVoip.ui.activities.DrawerBaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipGain.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

public class NotiboxFragment extends BaseFragment
{
    // Declare Variables
    private ExpandableListView listView;
    private TextView emptyView;
    private NotiboxAdapter adapter;
    private ArrayList<NotiboxMessage> messages = new ArrayList<>(6);
    private View rootView;
    private BottomSheetBehavior bottomSheet;

    public NotiboxFragment()
    {
        // An empty arguments bundle is always set, so getArguments() is non-null in onCreateView,
        // onPause and onResume.
        setArguments(new Bundle());
    }

    /**************************************************************
     *                    INITIALIZATION  HELPERS
     **************************************************************/

    private void fillView(ArrayList<NotiboxMessage> notifications)
    {
        Logger.info("NOTIBOX", "[fillView] update list count: " + notifications.size());

        // The adapter gets the same list instance as the fragment field, so later in-place
        // removals show in both.
        adapter.messages = notifications;
        adapter.notifyDataSetChanged();

        updateBadgeCount(notifications);

        // The empty-state view is shown only when the list is empty; emptyView may be null if the
        // layout lacks it.
        if (notifications.size() > 0 && emptyView != null)
            emptyView.setVisibility(View.GONE);
        else if (emptyView != null)
            emptyView.setVisibility(View.VISIBLE);

        updateSelectionText();
    }

    private void setupViews(final View view)
    {
        this.bottomSheet = BottomSheetBehavior.from((LinearLayout) view.findViewById(R.id.bottom_sheet));

        ImageButton close = view.findViewById(R.id.imagebuttonclose);
        ImageButton removeAll = view.findViewById(R.id.imagebuttonremoveall);
        ImageButton read = view.findViewById(R.id.imagebuttonread);
        CheckBox selectAll = view.findViewById(R.id.checkbox_selectall);
        final TextView messagesText = view.findViewById(R.id.textview_totalmessages);

        Drawable drawable = close.getDrawable();
        drawable.mutate().setColorFilter(ContextCompat.getColor(getContext(), R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);

        drawable = removeAll.getDrawable();
        drawable.mutate().setColorFilter(ContextCompat.getColor(getContext(), R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);

        drawable = read.getDrawable();
        drawable.mutate().setColorFilter(ContextCompat.getColor(getContext(), R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);

        this.bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
        {

            @Override
            public void onStateChanged(View bottomSheet2, int newState)
            {
                // keep expand mode for bottomsheet
                if (newState == BottomSheetBehavior.STATE_DRAGGING)
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }

            @Override
            public void onSlide(View bottomSheet2, float slideOffset)
            {

            }
        });

        read.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Checked positions are flat list positions, and they are used directly as indexes
                // into messages. That only matches while every group above is collapsed; the
                // long-click handler collapses all groups before selection starts for this reason.
                final SparseBooleanArray checked = listView.getCheckedItemPositions();

                /*** check ***/
                if (checked.size() == 0)
                    return;//nothing checked

                int pos;

                for (pos = 0; pos < checked.size(); pos++)
                {
                    if (checked.valueAt(pos))
                    {
                        final int index = checked.keyAt(pos);
                        NotiboxMessage message = messages.get(index);
                        if (message != null && message.m_OutboxStatus != IUserAccount.OutboxStatus.Read.getId())
                        {
                            message.m_OutboxStatus = IUserAccount.OutboxStatus.Read.getId();
                            getApp().contactsHandler.setMessageStatus(message, IUserAccount.OutboxStatus.Read);
                            // The badge is recounted after each message changes to Read, so a
                            // selection of n unread messages updates the badge n times.
                            updateBadgeCount(messages);
                        }
                        // This line dereferences message without the null check used just above. A
                        // null entry at a checked position would throw here, so the list must hold
                        // no nulls at checked positions.
                        message.m_bSelected = false;
                        listView.setItemChecked(index, false);
                    }
                }

                listView.clearChoices();
                updateSelectionText();
            }
        });

        removeAll.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final SparseBooleanArray checked = listView.getCheckedItemPositions();

                /*** check ***/
                if (checked.size() == 0)
                    return;//nothing checked

                int pos;

                ArrayList<NotiboxMessage> msgs = new ArrayList<>();

                for (pos = 0; pos < checked.size(); pos++)
                {
                    if (checked.valueAt(pos))
                    {
                        final int index = checked.keyAt(pos);
                        msgs.add(messages.get(index));
                    }
                }

                // Removal runs over a separate list built in the previous loop, so the positions
                // read from the checked array stay valid while messages shrinks. Removing inside
                // the first loop would shift later indexes and hit the wrong rows.
                for (NotiboxMessage message : msgs)
                {
                    // Critical Section
                    CLock.getInstance().myLock();
                    try
                    {
                        getApp().contactsHandler.removeMessage(message);

                        mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Notibox),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_NotiboxRemove),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1L);

                        // This may be a no-op after a removal broadcast, because that broadcast
                        // swaps in a new cached list. The fresh list then comes from the broadcast
                        // handler, not from this line.
                        messages.remove(message);
                    }
                    finally
                    {
                        // Leave Critical Section
                        CLock.getInstance().myUnlock();
                    }
                }

                if (adapter != null)
                    adapter.notifyDataSetChanged();

                listView.clearChoices();
                updateSelectionText();
            }
        });


        /*** Close Button ***/
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The sheet collapses before the checked-array check, so closing always leaves
                // selection mode even when nothing is checked.
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

                final SparseBooleanArray checked = listView.getCheckedItemPositions();

                /*** check ***/
                if (checked.size() == 0)
                    return;//nothing checked

                int pos;
                for (pos = 0; pos < checked.size(); pos++)
                {
                    // Every entry in the checked array is cleared here, including ones whose value
                    // is false. Positions must therefore stay below messages.size().
                    messages.get(checked.keyAt(pos)).m_bSelected = false;

                    listView.setItemChecked(checked.keyAt(pos), false);
                }

                listView.clearChoices();
            }
        });


        selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // This count is taken before the loop and used for the "n / n" text. The loop
                // keeps asking getCount() on each pass.
                int count = listView.getCount();
                if (isChecked)
                {
                    int i;
                    for (i = 0; i < listView.getCount(); i++)
                    {
                        // With all groups collapsed, group i maps to flat position i. That flat
                        // position is then used as the messages index.
                        int pos = listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i));
                        listView.setItemChecked(pos, true);
                        NotiboxMessage message = messages.get(pos);
                        if (message != null)
                            message.m_bSelected = true;
                    }

                    String selection = String.format(Locale.US, "%d / %d", count, count);
                    messagesText.setText(selection);
                }
                else
                {
                    // Unchecking clears all rows only when every row was checked, meaning the user
                    // pressed the box itself. When updateSelectionText() unchecks the box because
                    // one row was deselected, this test fails, and the other selections are kept.
                    if (listView.getCheckedItemCount() == listView.getCount())
                    {
                        int i;
                        for (i = 0; i < listView.getCount(); i++)
                        {
                            int pos = listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i));
                            listView.setItemChecked(pos, false);
                            NotiboxMessage message = messages.get(pos);
                            if (message != null)
                                message.m_bSelected = false;
                        }

                        String selection = String.format(Locale.US, "%d / %d", 0, count);
                        messagesText.setText(selection);
                    }
                }
            }
        });

        String totalMessages = String.format(Locale.US, "%d / %d", listView.getCheckedItemCount(), listView.getCount());
        messagesText.setText(totalMessages);
    }


    private void setupListListeners()
    {
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
           @Override
           public boolean onGroupClick(ExpandableListView expandableListView, View view, int grpPosition, long id)
           {
               Logger.info("NOTIBOXAPADTER", "onGroupClick -> id: " + id + ", grpPos: " + grpPosition);

               // Clicks toggle selection only while the sheet is expanded, i.e. in selection mode.
               // Returning true then stops the group from expanding; otherwise returning false
               // keeps normal expand and collapse.
               if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED)
               {
                   NotiboxMessage message = messages.get(grpPosition);
                   message.m_bSelected = ! expandableListView.isItemChecked(expandableListView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(grpPosition)));
                   expandableListView.setItemChecked(expandableListView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(grpPosition)), message.m_bSelected);

                   if (message.m_bSelected)
                       view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ListRowSelected));
                   else
                       view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ListRowBackground));

                   updateSelectionText();

                   return true;
               }

               return false;
           }
         });

        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
        {
            @Override
            public void onGroupExpand(int grpPosition)
            {
                NotiboxMessage message = messages.get(grpPosition);
                Logger.info("NOTIBOXAPADTER", "onGroupExpand -> grpPos: " + grpPosition + ", messageStatusId: " + message.m_MessageSatusID);

                int i;
                // Only one group stays expanded at a time, so expanding one collapses every other.
                for (i = 0; i < adapter.getGroupCount(); i++)
                {
                    if (i != grpPosition && listView.isGroupExpanded(i))
                    {
                        listView.collapseGroup(i);
                    }
                }

                /*** update status ***/
                if (message.m_OutboxStatus != IUserAccount.OutboxStatus.Read.getId())
                {
                    message.m_OutboxStatus = IUserAccount.OutboxStatus.Read.getId();
                    getApp().contactsHandler.setMessageStatus(message, IUserAccount.OutboxStatus.Read);
                    updateBadgeCount(messages);
                }
            }
        });

        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
        {
            @Override
            public void onGroupCollapse(int grpPosition)
            {
                Logger.info("NOTIBOXAPADTER", "onGroupCollapse -> grpPos: " + grpPosition);
            }
        });


        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long rowID)
            {
                final int type = ExpandableListView.getPackedPositionType(rowID);

                // A long press on a group enters selection mode only when the sheet is not already
                // expanded. Child rows and long presses made during selection fall through to
                // default handling.
                if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP && bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED)
                {
                    final int group = ExpandableListView.getPackedPositionGroup(((ExpandableListView)adapterView).getExpandableListPosition(position));
                    int i;
                    // Every group is collapsed before checking, so that flat positions equal group
                    // positions for the selection handlers that follow.
                    for (i = 0; i < adapter.getGroupCount(); i++)
                    {
                        listView.collapseGroup(i);
                    }

                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

                    int pos = ((ExpandableListView)adapterView).getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
                    ((ExpandableListView)adapterView).setItemChecked(pos, true);
                    // Unlike the other handlers, this one bounds-checks pos, so a long press on a
                    // row past the list does not throw.
                    if (pos < messages.size())
                    {
                        NotiboxMessage message = messages.get(pos);
                        if (message != null)
                            message.m_bSelected = true;
                    }

                    updateSelectionText();

                    return true;
                }

                return false;
            }
        });

    }



    private void updateBadgeCount(ArrayList<NotiboxMessage> messages)
    {
        final Activity activity = getBaseActivity();
        if (activity instanceof DrawerBaseActivity)
        {
            // The switch depends on the numeric OutboxStatus ids 0 to 4. Only values 0 and 1 (new
            // and unread) feed the badge; other values are counted for the log only, and unknown
            // values just add to total.
            int iNew = 0, iUnread = 0, iRead = 0, iRemoved = 0, iOpened = 0, total = 0, count = 0;
            for (NotiboxMessage message : messages)
            {
                int status = message.m_OutboxStatus;
                switch (status)
                {
                    case 0:
                        iNew++;
                        break;
                    case 1:
                        iUnread++;
                        break;
                    case 2:
                        iRead++;
                        break;
                    case 3:
                        iRemoved++;
                        break;
                    case 4:
                        iOpened++;
                }
                total++;
            }

            count = iNew + iUnread;
            Logger.info("NOTIBOX", "[NotiboxFragment::updateBadgeCount] Update the Badge -> count: " + count +
                    ",\n iNew: " + iNew + ",\n iUnread: " + iUnread + ",\n iRead: " + iRead + ",\n iRemoved: " + iRemoved + ",\n iOpened: " + iOpened + ",\n total: " + total);

            final int finalM = count;
            // Posting to the UI thread lets updateBadgeCount be called from broadcast handlers or
            // click handlers alike.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ((DrawerBaseActivity) activity).updateBadgeCount(finalM);
                }
            });
        }
    }



    private void updateSelectionText()
    {
        // rootView must already exist, so this may only run after onCreateView.
        final TextView messagesText = rootView.findViewById(R.id.textview_totalmessages);
        final CheckBox selectAll = rootView.findViewById(R.id.checkbox_selectall);
        int count = listView.getCheckedItemCount();
        int total = listView.getCount();
        String selectionText = String.format(Locale.US, "%d / %d", count, total);
        messagesText.setText(selectionText);

        // The select-all box mirrors the row state. With an empty list, 0 == 0 leaves it checked.
        if (count == total)
            selectAll.setChecked(true);
        else
            selectAll.setChecked(false);
    }


    /**************************************************************
     *                    STATIC LAYOUT IDS
     **************************************************************/

    public static int getLayoutIds()
    {
        return R.layout.fragment_notibox;
    }


    /**************************************************************
     *                    OVERRIDDEN METHODS
     **************************************************************/


    @Override
    public boolean onBackPressed()
    {
        Fragment currentFragment = null;
        Boolean result = false;
        final FragmentManager fragmentManager = this.getChildFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0)
        {
            final List<Fragment> vecFragments = fragmentManager.getFragments();
            if (vecFragments != null)
            {
                for (Fragment fragment : vecFragments)
                {
                    if (fragment != null)
                        currentFragment = fragment;
                }
            }

            if (currentFragment != null)
                result = ((BaseFragment) currentFragment).onBackPressed();

            if (! result)
            {
                try
                {
                    fragmentManager.popBackStack();
                    result = true;
                }
                catch (Exception ex)
                {
                    // A failed pop is logged and reported as not handled, so the activity can
                    // process the back press itself.
                    Logger.error("VERIFY", "onBackPressed() Failed -> error: " + ex.getMessage());
                }
            }
        }
        return result;
    }


    @Override
    public void hideMainPane()
    {
        // The main pane is hidden only in portrait; in landscape it stays visible beside the other
        // pane.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && getView() != null)
        {
            View contentView = getView().findViewById(R.id.main_pane);
            if (contentView != null)
                contentView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showMainPane()
    {
        if (getView() != null)
        {
            View contentView = getView().findViewById(R.id.main_pane);
            if (contentView != null)
            {
                contentView.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.rootView = inflater.inflate(getLayoutIds(), container, false);

        Bundle bundle = (savedInstanceState == null) ? this.getArguments() : savedInstanceState;

        listView = rootView.findViewById(R.id.pnListViewNotiboxList);
        emptyView = rootView.findViewById(R.id.empty_notification_list);

        // The adapter gets the fragment's initial list. Broadcast handlers later swap both this
        // field and adapter.messages, so the two must be kept pointing at the same list.
        adapter = new NotiboxAdapter(getApp(), R.layout.listview_row_notibox_item, messages);
        adapter.setInflater((LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE ));
        listView.setAdapter(adapter);

        // List listeners are attached before setupViews, which reads listView counts for the
        // initial selection text.
        setupListListeners();

        setupViews(rootView);

        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Bundle bundle = this.getArguments();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Bundle bundle = this.getArguments();
        // Loading is asynchronous as far as this fragment is concerned. The list is filled only
        // when the PUSH_MESSAGES_LOADED broadcast arrives.
        getApp().contactsHandler.loadMessages();
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription actions)
    {
        super.registerBroadcastReceivers(actions);

        actions.subscribe("solredor.MobileVoip.BroadCastId.PUSH_MESSAGES_LOADED", new BroadcastEvents.BroadcastListener()
        {
            @Override
            public void receive(Intent intent)
            {
                Activity activity = getBaseActivity();
                Logger.info("NOTIBOX", "Received: BROADCASTID_PUSH_MESSAGES_LOADED -> getAllCachedMessges()");
                ArrayList<NotiboxMessage> messages = getApp().contactsHandler.getAllCachedMessages();
                if (messages != null)
                {
                    // The fragment list is replaced by the cached list before fillView, so
                    // positions used by the click handlers keep matching the adapter rows.
                    NotiboxFragment.this.messages = messages;
                    fillView(messages);
                }
            }
        });

        actions.subscribe("solredor.MobileVoip.BroadCastId.PUSH_MESSAGE_REMOVED", new BroadcastEvents.BroadcastListener()
        {
            @Override
            public void receive(Intent intent)
            {
                Activity activity = getBaseActivity();
                ArrayList<NotiboxMessage> messages = getApp().contactsHandler.getAllCachedMessages();
                if (messages != null)
                {
                    NotiboxFragment.this.messages = messages;
                    fillView(messages);
                }
            }
        });

        // The action string is kept exactly as sent, typo included; changing it would stop this
        // subscription from matching the sender.
        actions.subscribe("MobibleVoipApplication_Broadcast_Push_Hide_Empty_List", new BroadcastEvents.BroadcastListener()
        {
            @Override
            public void receive(Intent intent)
            {
                boolean bHide = intent.getBooleanExtra("Hide", false);
                if (emptyView != null)
                {
                    if (bHide)
                    {
                        // Hiding the empty view re-broadcasts PUSH_MESSAGES_LOADED with the same
                        // extras, so the list reloads from the cache.
                        emptyView.setVisibility(View.GONE);

                        Intent actionIntent = new Intent("solredor.MobileVoip.BroadCastId.PUSH_MESSAGES_LOADED");
                        actionIntent.putExtras(intent);
                        getBaseActivity().sendBroadcast(actionIntent);
                    }
                    else emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
