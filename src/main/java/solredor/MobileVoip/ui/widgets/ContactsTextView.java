/*
 * Token input field whose tokens are call recipients. The token library calls defaultObject to
 * turn unmatched typed text into a recipient, and getViewForObject to draw each token as a chip
 * showing its name.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.comm.control.CallModel;

import com.tokenautocomplete.TokenCompleteTextView;
import solredor.VoipGain.R;

public class ContactsTextView extends TokenCompleteTextView<CallModel.Recipient> {

    public ContactsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected CallModel.Recipient defaultObject(String completionText) {
        // The typed text fills both of the first two fields, and the third is left null.
        return new CallModel.Recipient(completionText, completionText, null);
    }

    @Override
    protected View getViewForObject(CallModel.Recipient recipient) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with attachToRoot false lets the layout's root params resolve without
        // adding the chip to the parent.
        TextView view = (TextView) l.inflate(R.layout.contactslistview_selected, (ViewGroup) ContactsTextView.this.getParent(), false);
        view.setText(recipient.name);
        return view;
    }

    public ContactsTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
