/*
 * Shows the SMS conversation list and opens a compose detail fragment for a new message or a
 * tapped conversation. The list is loaded from contactsHandler on resume when the Message tab is
 * current, on a visible refreshPage, and when the SMS_LOADED broadcast arrives. fillView2 builds a
 * fresh ConversationAdapter from the loaded list and switches the empty view. The host context
 * must implement two listener interfaces: onAttach checks this and onDetach clears them. In
 * landscape, an empty detail pane in the parent is filled with a compose fragment; in portrait,
 * back presses pop the child back stack and hideMainPane hides the list pane.
 */
package app.calllog;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.comm.control.SmsStorage;
import app.comm.control.SmsThreads;
import app.log.Logger;

import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.details.ComposeMessageFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.VoipGain.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

public class MessagesFragment extends BaseFragment {

    private ListView listView;

    private View emptyView;

    /**
     * Null until first loaded. The adapter is built from this same list, so list positions index
     * it directly.
     */
    private ArrayList<SmsThreads.Conversation2> conversations = null;

    private Button newMessageButton;


    /**
     * Sets the base-class type fields that tie this fragment to the Message tab and body.
     */
    public MessagesFragment() {
        m_eTabFragmentType = TabFragmentType.Message;
        m_eBodyFragmentType = BodyFragmentType.Message;
    }


    /**
     * Loads only when the application object is available. Otherwise the previous list, possibly
     * null, is kept.
     */
    private void refreshConversations(boolean overwriteData) {
        if (getApp() != null) {
            Logger.debug("FRAGMENT", "[" + MessagesFragment.class.getName() + "] refreshPage() -> call getSmsConversations()");
            conversations = getApp().contactsHandler.getSmsConversations();
        }

    }


    //----------------------------------------------------------------------------------------------
    // OVERRIDDEN METHODS FRAGMENT
    //----------------------------------------------------------------------------------------------
    @Override
    public void hideMainPane() {
        // Hides the list pane only in portrait and only once the view exists. In landscape the
        // list and detail stay side by side.
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT && getView() != null) {
            View mainPane = getView().findViewById(R.id.main_pane);
            if (mainPane != null) {
                mainPane.setVisibility(View.GONE);
            }
        }

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast with ClassCastException if the host lacks either listener, since clicks and
        // onResume call them without checks.
        if (context instanceof OnDisplayDetailFragmentListener) {
            m_onItemSelectedListener = (OnDisplayDetailFragmentListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + MessagesFragment.class.getName() + ".OnItemSelectedListener");
        }

        if (context instanceof OnContainerItemChangedListener) {
            m_onContainerItemChangedListener = (OnContainerItemChangedListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + MessagesFragment.class.getName() + ".OnContainerItemChangedListener");
        }

    }


    @Override
    public boolean onBackPressed() {
        Boolean bHandled = false;
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            try {
                // Pops one child entry per back press and reports it handled. In landscape, or
                // with an empty stack, it returns false so the caller handles back.
                if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                    getChildFragmentManager().popBackStack();

                    bHandled = true;
                }
            } catch (Exception ex) {
                // Any failure while popping is logged and counts as not handled.
                Logger.error("MESSAGE", "onBackPressed() Failed -> error: " + ex.getMessage());
            }

        }

        return bHandled;
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState
    ) {
        Logger.debug("VIEW", "Creating Messages Fragment");

        View view = inflater.inflate(getLayoutIds(), container, false);

        emptyView = view.findViewById(R.id.empty_conversation_list);

        listView = (ListView) view.findViewById(R.id.ListViewHistory);
        // The size check ignores taps on positions the current list does not hold. The bundle
        // carries the last message's getBnr value as "number" and the display name.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // new SMS
                if (conversations != null && conversations.size() > position) {
                    final SmsThreads.Conversation2 conv = conversations.get(position);
                    Bundle b = new Bundle();
                    b.putBoolean("new", true);
                    b.putString("number", conv.getLastMessage().ref.getBnr());
                    b.putString("name", conv.getDisplayName());

                    // Show detail fragment
                    m_onItemSelectedListener.onDisplayDetailFragment(b, MessagesFragment.this, new ComposeMessageFragment(), ContainerFragment.class, true);
                }
            }
        });
        // Offers a single remove item. Removal goes through the static MobileApplication.instance
        // and is skipped when that is null.
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                if (conversations != null && conversations.size() > 0) {
                    final SmsThreads.Conversation2 conv = conversations.get(info.position);
                    menu.add(0, 1, 1, R.string.context_menu_remove_conversation).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            MobileApplication application = MobileApplication.instance;
                            if (application != null) {
                                application.contactsHandler.removeConversation(conv.getLastMessage().ref);
                            }
                            return true;
                        }
                    });
                }
            }
        });
        // Unlike a row tap, this passes only the "new" flag, so the compose screen gets no number
        // or name.
        newMessageButton = (Button) view.findViewById(R.id.imageButtonNewMessage);
        newMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // new message
                Bundle b = new Bundle();
                b.putBoolean("new", true);

                // Show detail fragment
                m_onItemSelectedListener.onDisplayDetailFragment(b, MessagesFragment.this, new ComposeMessageFragment(), ContainerFragment.class, true);

                // Analytics
                mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Messages), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_NewMessage), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

            }
        });

        //------------------------------------------------------------------------------------------
        // Landscape handling
        //------------------------------------------------------------------------------------------
        int orientation = this.getResources().getConfiguration().orientation;
        // In landscape the detail pane lives in the parent fragment's child manager. It is filled
        // only when empty, so an existing detail survives view re-creation.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            FragmentManager fm = getParentFragment().getChildFragmentManager();
            Fragment detailPane = fm.findFragmentById(R.id.detail_pane);
            if (detailPane == null) {
                // new message
                Bundle b = new Bundle();
                b.putBoolean("new", true);

                // Show detail fragment in landscape mode
                m_onItemSelectedListener.onDisplayDetailFragment(b, MessagesFragment.this, new ComposeMessageFragment(), ContainerFragment.class, true);


            }

        }

        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the host references so the detached fragment no longer holds the activity.
        m_onItemSelectedListener = null;
        m_onContainerItemChangedListener = null;

    }


    @Override
    public void onResume() {
        super.onResume();

        // Check if this view will be visible or not
        if (this.getBaseActivity().getCurrentTabType() != TabFragmentType.Message) {
            // When another tab is current, loading is skipped but the container is still notified,
            // as in the normal path.
            Logger.debug("FRAGMENT", "[" + MessagesFragment.class.getName() + "] onResume() -> Refresh Message -> Update NOT nescessary!! (1)");
            m_onContainerItemChangedListener.onContainerItemChanged(0, (BaseFragment) getParentFragment());
            return;
        }

        Logger.debug("FRAGMENT", "[" + MessagesFragment.class.getName() + "] onResume() -> getSmsConversations()");

        boolean overwriteData = false;
        refreshConversations(overwriteData);

        // With no list, only the empty view is shown and the existing adapter is left in place.
        if (conversations != null) {
            fillView2(conversations);

        } else {
            if (null != emptyView) {
                emptyView.setVisibility(View.VISIBLE);
            }

        }

        // Both paths end by notifying the container with index 0 and the parent fragment.
        m_onContainerItemChangedListener.onContainerItemChanged(0, (BaseFragment) getParentFragment());

    }


    // This method can be always invoked to show appropriate detail fragment
    public void showDetailFragment(Fragment fg) {
        // Only the arguments of fg are used; a new ComposeMessageFragment is shown with them.
        Bundle bundle = fg.getArguments();
        // Show detail fragment
        m_onItemSelectedListener.onDisplayDetailFragment(bundle,this,new ComposeMessageFragment(), ContainerFragment.class, true );

    }


    @Override
    public void refreshPage(boolean bVisible) {
        Logger.debug("FRAGMENT", "[" + MessagesFragment.class.getName() + "] refreshPage() -> Check Messages Permission -> visible: " + bVisible);

        // Invisible refreshes do no loading and skip the base refresh.
        if (!bVisible) {
            return;
        }

        // Refresh Conversation list
        boolean overwriteData = true;
        // Reloads the list before the base refresh, so the base class works with fresh data.
        refreshConversations(overwriteData);

        super.refreshPage(bVisible);

    }


    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {

        // Reloads through getConversations, not getSmsConversations as onResume does. A null
        // result leaves the list view unchanged.
        subscription.subscribe("solredor.MobileVoip.BroadCastId.SMS_LOADED",
                new BroadcastEvents.BroadcastListener() {
                    @Override
                    public void receive(Intent intent) {
                        getBaseActivity();
                        conversations = getApp().contactsHandler.getConversations();
                        if (conversations != null) {
                            fillView2(conversations);

                        }

                    }
                }
        );

    }


    //----------------------------------------------------------------------------------------------
    // OVERRIDDEN METHODS DETAIL
    //----------------------------------------------------------------------------------------------
    @Override
    public void showMainPane() {
        // Unlike hideMainPane, this restores the pane in any orientation.
        if (getView() != null) {
            View mainPane = getView().findViewById(R.id.main_pane);
            if (mainPane != null) {
                mainPane.setVisibility(View.VISIBLE);
            }

        }

    }


    //----------------------------------------------------------------------------------------------
    // Class used to visualize 'Conversations' in List View
    //----------------------------------------------------------------------------------------------
    public class ConversationAdapter extends ArrayAdapter<SmsThreads.Conversation2> {

        /**
         * Reassigned in each getView call for the row being bound, so they are valid only during
         * that call.
         */
        private TextView senderText;
        private TextView previewText;
        private TextView dateText;

        private int itemLayoutId;
        /**
         * Kept separately from the base adapter so getItem and getCount can tolerate a null list.
         */
        private List<SmsThreads.Conversation2> items;


        public ConversationAdapter(Context context, int layoutId, List<SmsThreads.Conversation2> objects) {
            super(context, layoutId, objects);

            itemLayoutId = layoutId;
            items = objects;

        }


        /**
         * Returns null for a null list. Otherwise an out-of-range index throws from the list.
         */
        @Override
        public SmsThreads.Conversation2 getItem(int i) {
            if (items == null)
                return null;
            return items.get(i);

        }


        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            }

            return items.size();

        }


        /**
         * Reuses convertView when given and inflates without attaching, as ListView requires. Rows
         * whose item is null are returned unbound.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(itemLayoutId, parent, false);
            }

            SmsThreads.Conversation2 item = getItem(position);
            if (item != null) {
                senderText = (TextView) v.findViewById(R.id.history_sms_row_textview_contact);
                previewText = (TextView) v.findViewById(R.id.history_sms_row_textview_preview);
                dateText = (TextView) v.findViewById(R.id.history_sms_row_textview_date);

                SmsStorage.SmsMessage msg = item.getLastMessage();

                String contactDisplayName = item.getDisplayName();
                senderText.setText(contactDisplayName);

                // A fixed US locale makes the medium date style the same whatever the device
                // language is.
                DateFormat dateFormat1 = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
                dateText.setText(dateFormat1.format(msg.date));

                previewText.setText(msg.text);

            }

            return v;

        }


    } // end of 'ConversationAdapter' class


    /**
     * Builds a new adapter on every call instead of updating the old one. A null list gives a
     * count of zero and shows the empty view.
     */
    private void fillView2(ArrayList<SmsThreads.Conversation2> smsElementList) {
        int iElements = 0;

        if (smsElementList != null) {
            iElements = smsElementList.size();
        }

        Logger.debug("FRAGMENT", "[" + MessagesFragment.class.getName() + "] fillView() -> Refresh List -> smsElementList: " + iElements);

        ConversationAdapter adapter = new ConversationAdapter(getActivity(),
                R.layout.listview_row_history_messages, smsElementList);
        listView.setAdapter(adapter);

        // Treats null the same as an empty list, so the empty view appears in both cases.
        if ((smsElementList != null ? smsElementList.size() : 0) > 0) {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }

        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }

        }
    } // end of 'fillView2' method


    /**
     * Static, so onCreateView can get the layout id without extra state.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_messages;
    }

}
