/*
 * Builds and places a popup list of contact filters. The constructor loads the filter titles from
 * one of two string arrays, chosen by application type, and marks the contacts handler's current
 * filter as selected. showActionSheet then sizes the dialog, positions it beside a tap point and
 * shows it. Picking an item with a non-empty title marks it, sends an analytics event and
 * broadcasts the title as the selected filter. Closing the dialog broadcasts that the bottom
 * action selector is gone.
 */
package solredor.MobileVoip.ui.widgets;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapters.ContactFilterAdapter;
import app.comm.control.CallHistoryData;
import app.log.Logger;

import solredor.MobileVoip.NonWidgets.ContactFilterItem;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.VoipGain.R;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;

public class ContactFilterDialog
{

    private BaseActivity activity = null;

    private ArrayList<ContactFilterItem> filters = null;

    /**
     * This field holds the instance from the latest show call.
     */
    private static ContactFilterDialog lastInstance;

    private Dialog dialog = null;

    /**
     * Builds the dialog at once; it is only shown when showActionSheet is called, so creating an
     * instance does not display anything.
     */
    protected ContactFilterDialog(BaseActivity act)
    {
        this.activity = act;

        this.setupDialog();
    }

    private void setupDialog()
    {
        dialog = new Dialog(this.activity, R.style.AppTheme_ActionSheet);
        dialog.setCanceledOnTouchOutside(true);

        dialog.setContentView(R.layout.dialog_contactfilter_selector);

        // The filters must be loaded before the selection below can index into them.
        filters = loadFilters();

        //set selected contact filter
        CallHistoryData.ContactFilter selectedView = activity.getMobileVoipApplication().contactsHandler.getContactFilter();
        // The filter enum ordinal is used as the list position, except that in Callmi mode ordinal
        // 3 maps to position 2. The enum order and the string array order therefore have to line
        // up.
        int pos = selectedView.ordinal();

        if(activity.getMobileVoipApplication().userAccountHandler
            .getApplicationType() == IConfigurationStorage.ApplicationType.Callmi
            && pos == 3)
        {
            // In Callmi mode the filter at position 3 is shown at position 2
            pos = 2;
        }

        // A position past the end of the loaded list throws IndexOutOfBoundsException here.
        filters.get(pos).setSelected(true);

        Logger.log("FILTER", "[" + ContactFilterDialog.class.getName() + "] > createDialog()," + "selectedView: " + selectedView.name() + ", pos: " + selectedView.ordinal());

        final ContactFilterAdapter adapter =  new ContactFilterAdapter(this.activity, android.R.layout.simple_spinner_item, filters);
        final ListView listView  = (ListView) dialog.findViewById(R.id.contact_filter_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parentAdapter, final View view, final int position, final long id)
            {
                final ContactFilterItem filterItem = (ContactFilterItem) parentAdapter.getItemAtPosition(position);

                // An item with a null or empty title only closes the dialog.
                if(filterItem != null
                   && filterItem.getTitle() != null
                   && !filterItem.getTitle().isEmpty())
                {
                    adapter.setSelectedPosition(position);
                    adapter.notifyDataSetChanged();

                    if (MobileApplication.instance != null)
                    {
                        MobileApplication.instance.getVoipService().sendEventWithValue(ContactFilterDialog.this.activity.getResources().getString(R.string.AnalyticsCategories_Contacts),
                                ContactFilterDialog.this.activity.getResources().getString(R.string.AnalyticsEventAction_SetContactFilterBegin) + filterItem.getTitle() + ContactFilterDialog.this.activity.getResources().getString(R.string.AnalyticsEventAction_SetContactFilterEnd),
                                ContactFilterDialog.this.activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    }

                    //Simulate bottom-action_selector-filter press for this callback
                    Intent i = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_FILTER");
                    // The broadcast carries the filter title, not its position.
                    i.putExtra("solredor.MobileVoip.Value.SELECTED_FILTER", filterItem.getTitle());
                    ContactFilterDialog.this.activity.sendBroadcast(i);
                }

                // cancel runs on every click, so the dismiss listener set in showActionSheet also
                // fires after each pick.
                dialog.cancel();
            }
        });
    }

    /**
     * Despite the name this only builds the dialog; showActionSheet must be called to display it.
     * The latest instance is kept in a static field.
     */
    public static ContactFilterDialog show(BaseActivity activity)
    {
        lastInstance = new ContactFilterDialog(activity);

        return lastInstance;
    }

    public ArrayList<ContactFilterItem> loadFilters()
    {
        // The filters are built under the CLock lock, which the finally block releases even if
        // reading resources throws. Every item starts with the unchecked radio drawable, and
        // selection is marked later by setupDialog.
        CLock.getInstance().myLock();

        ArrayList<ContactFilterItem> overlayItems = new ArrayList<ContactFilterItem>();

        try
        {
            String filterTypes[] = null;

            if(activity.getMobileVoipApplication().userAccountHandler
                .getApplicationType() == IConfigurationStorage.ApplicationType.Callmi)
            {
                filterTypes = activity.getResources().getStringArray(R.array.possible_contact_filters_novoip);
            }
            else filterTypes = activity.getResources().getStringArray(R.array.possible_contact_filters);

            if (filterTypes != null)
            {
                for (int i = 0; i < filterTypes.length; i++)
                {
                    Drawable fs = activity.getDrawableById(R.drawable.btn_radio_unchecked_24dp);

                    ContactFilterItem overlayObject = new ContactFilterItem(fs, filterTypes[i]);

                    overlayItems.add(overlayObject);
                }
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }

        return overlayItems;
    }

    public void dismiss()
    {
        // Cancelling also fires the dismiss listener once showActionSheet has set it.
        dialog.cancel();
    }

    public void showActionSheet(int y, int x, int yOffset, int bottomMargin)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        Point p = new Point();
        display.getSize(p);

        //determine the spinner_line_height dim in dp
        float spinnerLineHeightDPI = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, activity.getResources().getDimension(R.dimen.spinner_line_height), outMetrics);
        spinnerLineHeightDPI /= outMetrics.density;

        //get size of the list without scrolling
        int spinnerContentHeight = (int) ((filters != null ? filters.size() : 0) * spinnerLineHeightDPI);

        int requestedHeight = yOffset + y;

        //check if popup will leave the visible area
        if (requestedHeight + spinnerContentHeight > (p.y - bottomMargin))
        {
            //show action sheet above the click area
            requestedHeight = y - spinnerContentHeight;
        }

        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP | Gravity.START;
        // With gravity TOP and START, the left edge sits contactfilter_selection_width plus 4
        // pixels left of x, so the sheet opens to the left of the tap.
        wmlp.x = x - (int) activity.getResources().getDimension(R.dimen.contactfilter_selection_width) - 4; // x position ;
        wmlp.y = requestedHeight; // y position

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(final DialogInterface dialog)
            {

                //close the bottom action selector
                final Intent i = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_GONE");
                activity.sendBroadcast(i);

            }
        });

        Logger.log("FILTER", "[" + ContactFilterDialog.class.getName() + "] > showActionSheet(), x: " + wmlp.x + ", y: " + wmlp.y );
        dialog.show();
    }
}
