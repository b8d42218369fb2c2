/*
 * Token input field for countries that rebuilds its suggestion list on every text change. On the
 * first change it copies each country from the application's config storage into allCountries. It
 * then filters that copy by a case-insensitive prefix on any word of the name or on the dialing
 * code, and installs a fresh CountryAdapter with the matches. CLock is taken around the load, the
 * adapter swap and notifications, and released in finally blocks. The view's context must be an
 * Activity, because the application is reached through it.
 */
package solredor.MobileVoip.ui.widgets;

import GarleLin.CLock;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.adapters.CountryAdapter;
import app.comm.control.ConfigStorage;
import app.log.Logger;

import solredor.MobileVoip.application.MobileVoipApplication;
import com.tokenautocomplete.TokenCompleteTextView;
import solredor.VoipGain.R;

import java.util.ArrayList;

public class CountryTextView extends TokenCompleteTextView<ConfigStorage.CountryInfo> {

    private ArrayList<ConfigStorage.CountryInfo> allCountries = null;
    public CountryAdapter adapter = null;

    public CountryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The adapter is replaced only while the view has a parent; when the view is detached, the
     * computed suggestions are dropped and the old adapter stays.
     */
    private void updateAdapter(ArrayList<ConfigStorage.CountryInfo> countries, boolean showDropDown) {
        CLock.getInstance().myLock();
        try {
            if (getParent() != null) {
                if (countries != null) {
                    super.setAdapter(adapter = new CountryAdapter(getContext(), R.layout.dropdown_item, countries));
                } else {
                    super.setAdapter(null);
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    private void loadCountries() {
        CLock.getInstance().myLock();
        try {
            allCountries = new ArrayList<>();
            // Copying into a new list means later changes to the storage's own list are not seen
            // by the filter.
            allCountries.addAll(getApplication().configStorage.getCountries());
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    private MobileVoipApplication getApplication() {
        return (MobileVoipApplication)((Activity) getContext()).getApplication();
    }

    @Override
    protected ConfigStorage.CountryInfo defaultObject(String completionText) {
        // Unmatched text becomes a country whose name is the text, with 0 and null for the other
        // two fields.
        return new ConfigStorage.CountryInfo(completionText, 0, null);
    }

    @Override
    protected View getViewForObject(ConfigStorage.CountryInfo countryInfo) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        TextView view = (TextView) l.inflate(R.layout.countrylistview_selected, (ViewGroup) CountryTextView.this.getParent(), false);
        view.setText(countryInfo.name);
        return view;
    }

    public void notifyAdapterChanged() {
        CLock.getInstance().myLock();
        try {
            // Before the first text change no adapter exists, so this does nothing.
            if (adapter != null) adapter.notifyDataSetChanged();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        ArrayList<ConfigStorage.CountryInfo> suggestions = new ArrayList<>();
        boolean ok;
        // Loading waits for the first change, so each view instance reads the country list once.
        if (allCountries == null) loadCountries();
        String search = text.toString();
        if (search != null && !search.isEmpty()) {
            // A country matches when any word of its name, or its code, starts with the typed text
            for (ConfigStorage.CountryInfo info : allCountries) {
                // ok stops a country that already matched by name from being added again by its
                // code. For example, typing ki matches a country named United Kingdom through its
                // second word, and un matches both United States and United Kingdom.
                ok = false;
                String[] words = info.name.split(" ");
                for (String s : words) {
                    if (s.toLowerCase().startsWith(search.toLowerCase())) {
                        suggestions.add(info);
                        ok = true;
                        break;
                    }
                }
                if (!ok) {
                    if(info.dialingCode.toLowerCase().startsWith(search.toLowerCase())) {
                        suggestions.add(info);
                        continue;
                    }
                }
            }
        } else {
            // Empty text lists every country.
            suggestions.addAll(allCountries);
        }
        try {
            // Failures while swapping the adapter are logged and swallowed, so typing goes on.
            updateAdapter(suggestions, true);
        } catch (Throwable t) {
            Logger.error("EXCEPTION", t.toString());
        }
    }

    public CountryTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
