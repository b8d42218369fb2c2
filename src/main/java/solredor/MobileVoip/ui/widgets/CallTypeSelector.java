/*
 * Shows a popup list of call types beside an on-screen point and reports the choice through
 * broadcasts. One shared instance is created lazily by getInstance. Each show call builds a new
 * dialog, fills it from CallTypeListBuilder, places it below the anchor or above it when it would
 * cross the bottom margin, and shows it. Every dismissal, including a tap outside, broadcasts that
 * the selector is gone.
 */
package solredor.MobileVoip.ui.widgets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapters.CallTypeAdapter;

import solredor.MobileVoip.NonWidgets.CallType;
import solredor.MobileVoip.NonWidgets.CallTypeListBuilder;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.VoipGain.R;

import java.util.ArrayList;

public class CallTypeSelector {
    private static CallTypeSelector instance = null;

    protected CallTypeSelector() {
    }

    public static CallTypeSelector getInstance() {
        if(instance == null) {
            instance = new CallTypeSelector();
        }
        return instance;
    }

    public void show(final BaseActivity activity, int buttonHeight, final int x, final int y, final int BOTTOM_MARGIN) {

        final Dialog dialog = new Dialog(activity, R.style.AppTheme_ActionSheet);

        dialog.setCanceledOnTouchOutside(true);

        dialog.setContentView(R.layout.dialog_calltype_selector);

        final ArrayList<CallType> types = CallTypeListBuilder.getInstance().buildCallTypeList(activity, true);

        ListView listView = (ListView) dialog.findViewById(R.id.actionlist);
        listView.setAdapter(new CallTypeAdapter(activity, android.R.layout.simple_spinner_item, types));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {

                CallType type = (CallType) adapter.getItemAtPosition(position);
                // Null items and items with an empty or null name send nothing, but the dialog is
                // still dismissed below.
                if (type != null) {
                    if (type.getName() != null && !type.getName().isEmpty()) {
                        Intent filterIntent = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR");
                        filterIntent.putExtra("solredor.MobileVoip.Value.SELECTED_CALLTYPE", type.getName());
                        activity.sendBroadcast(filterIntent);
                    }
                }

                // Dismissing fires the listener set further down, so the GONE broadcast always
                // follows the selection broadcast.
                dialog.dismiss();
            }
        });

        final Display display = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        Point size = new Point();
        display.getSize(size);

        // applyDimension multiplies the pixel value from getDimension by density and the next line
        // divides it back, so pxh is the row height in pixels. For example, a row of 48 at density
        // 2 goes to 96 and then back to 48, and four types give a height of 192.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, activity.getResources().getDimension(R.dimen.spinner_line_height), metrics);
        float pxh = px / metrics.density;

        int height = (int)(types.size() * pxh);

        // Open the list upwards when it would not fit above the bottom margin
        int yDisplayPos = y + buttonHeight;
        // With a screen height of 1920, margin 100, y 1500 and buttonHeight 120, the list would
        // end at 1620 + 192 = 1812, which is under the limit of 1820, so it stays below the
        // anchor.
        if (yDisplayPos + height > size.y - BOTTOM_MARGIN) {
            // Example: y 1500, height 192 gives y = 1308.
            yDisplayPos = y - height;
        }

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // START|TOP gravity makes lp.x and lp.y offsets from the window's top-left corner rather
        // than from its centre.
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.x = x;
        lp.y = yDisplayPos;

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent filterIntent = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_GONE");
                activity.sendBroadcast(filterIntent);
            }
        });

        dialog.show();
    }
 }
