/*
 * Builds a header bar with search, add-contact and filter buttons, and turns typed search text
 * into broadcasts for the contact list. onCreateView inflates the layout, wires every listener and
 * creates the filter dialog, then calls refreshPage(true). refreshPage builds a local Intent with
 * all three visibility flags set and passes it to showActionBarButtons, which applies them to the
 * buttons. Typed text is kept in a static field shared by all instances, so it survives view
 * re-creation and is put back into the input on the next refresh. The views are only assigned in
 * onCreateView, so showActionBarButtons must not run before it.
 */
package app.calllog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import app.log.Logger;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.ContactFilterDialog;
import solredor.VoipGain.R;

public class ContainerHeaderFragment extends BaseFragment {

    /**
     * Static, so every instance and each re-created view see the same last text. afterTextChanged
     * writes it, and showActionBarButtons reads it to restore the input.
     */
    private static String searchText;

    /**
     * Created anew in each onCreateView and dismissed in onPause, so the popup does not outlive
     * the visible page.
     */
    private ContactFilterDialog filterPopup;

    private ImageButton searchButton;
    private EditText searchInput;
    private ImageButton addContactButton;
    private ImageButton filterContactButton;

    /**
     * A public no-argument constructor is required so the fragment framework can re-create the
     * fragment by reflection.
     */
    public ContainerHeaderFragment() {
        Logger.debug("CONTAINER", "Constructor Container Footer Fragment");

    }

    /**
     * Passes no arguments bundle, so the fragment's state comes only from the static search text
     * and refreshPage.
     */
    public static final ContainerHeaderFragment newInstance() {
        Logger.debug("CONTAINER", "ContainerHeaderFragment > newInstance");

        ContainerHeaderFragment containerHeaderFragment = new ContainerHeaderFragment();
        return containerHeaderFragment;

    } // end of 'newInstance'

    /**
     * Reads three boolean extras, each defaulting to false when absent. With a null intent it logs
     * and returns, so all visibilities stay as they were.
     */
    private void showActionBarButtons(Intent intent) {
        if (intent == null) {
            Logger.error("MobileVOIP", "Missing intent for showing ActionBar Buttons");
            return;
        }

        Boolean showSearchButtonVisible = intent.getBooleanExtra("SearchButtonVisible", false);
        Boolean showAddContactButtonVisible = intent.getBooleanExtra("AddContactButtonVisible", false);
        Boolean showFilterContactButtonVisible = intent.getBooleanExtra("FilterContactButtonVisible", false);

        // Hides the input first. It becomes visible again below only when search is enabled and
        // the stored text is non-empty.
        searchInput.setVisibility(View.GONE);

        Logger.debug("CONTAINER", "[" + ContainerHeaderFragment.class.getName() + "] > showActionBarButtons() > search: " + Boolean.toString(showSearchButtonVisible) + ", add contact: " + Boolean.toString(showAddContactButtonVisible) + ", filter contact: " + Boolean.toString(showFilterContactButtonVisible));

        if (showSearchButtonVisible) {
            searchButton.setVisibility(View.VISIBLE);
            // Takes a local copy of the static text so the null and length checks and setText all
            // use one value.
            final String sTmpSearchString = searchText;
            Logger.info("SEARCH", "SearchText: " + sTmpSearchString);
            if (sTmpSearchString != null && sTmpSearchString.length() != 0) {
                // setText fires the TextWatcher. For example, with an empty input and stored text
                // "ann", beforeTextChanged sees "" and afterTextChanged sees "ann", so a
                // filter-changed broadcast with SearchText "ann" is sent.
                searchInput.setText(sTmpSearchString);
                searchInput.setVisibility(View.VISIBLE);
            } else {
                searchInput.setVisibility(View.GONE);
            }
        } else {
            // Clears the handler's search text when search is disabled. The static searchText is
            // left unchanged, so it comes back when search is shown again.
            getApp().contactsHandler.setSearchText("");
            searchButton.setVisibility(View.GONE);
        }

        if (showAddContactButtonVisible) {
            addContactButton.setVisibility(View.VISIBLE);
        } else {
            addContactButton.setVisibility(View.GONE);
        }

        if (showFilterContactButtonVisible) {
            filterContactButton.setVisibility(View.VISIBLE);
        } else {
            filterContactButton.setVisibility(View.GONE);
        }

    } // end of 'showActionBarButtons'


    /**
     * Checks the live contents of the input, not the static field. It returns false before
     * onCreateView has assigned searchInput.
     */
    public boolean hasSearchText() {
        if (searchInput != null) {
            Editable et = searchInput.getText();
            return (et != null && !et.toString().isEmpty());
        }

        return false;

    }


    @Override
    public View onCreateView(
            LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstance
    ) {
        int layoutToUse = getLayoutIds();
        View view = layoutInflater.inflate(layoutToUse, viewGroup, false);

        // Search button
        //------------------------------------------------------------------------------------------
        searchButton = view.findViewById(R.id.imagebuttonsearch);
        searchButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage)); // Image that is displayed on Search Button in Action Bar
        searchInput = view.findViewById(R.id.edittextsearchinput);
        // Clicking shows the input and requests focus. The focus listener below then opens the
        // soft keyboard.
        searchButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.debug("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Search Contact");
                        searchInput.setVisibility(View.VISIBLE);
                        searchInput.requestFocus();

                        mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Contacts), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SearchContact), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

                    }
                }
        );
        // On focus loss the input hides only when it is empty, so typed text stays on screen, and
        // the keyboard is closed. On focus gain the keyboard is shown implicitly.
        searchInput.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (!hasFocus) {
                            searchInput.clearFocus();
                            if ((searchInput.getText() == null || searchInput.getText().length() == 0)) {
                                searchInput.setVisibility(View.GONE);
                            }

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

                        } else {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }

                }
        );
        searchInput.addTextChangedListener(
                new TextWatcher() {
                    // Holds the text as it was just before each edit, captured in
                    // beforeTextChanged, so afterTextChanged can tell whether anything changed.
                    String OldSearch = "";

                    @Override
                    public void afterTextChanged(Editable s) {
                        Logger.debug("CONTAINER", "[" + getClass().getName() + "] > afterTextChanged() -> old: '" + OldSearch + "', new: '" + s.toString() + "'");
                        // The static text is updated on every callback, even when the content is
                        // unchanged.
                        searchText = s.toString();
                        // Broadcasts only when the text really differs. Replacing "ab" with "ab"
                        // through setText sends nothing, while "ab" to "abc" sends SearchText
                        // "abc".
                        if (OldSearch.compareTo(s.toString()) != 0) {
                            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED");
                            intent.putExtra("UpdateContacts", true);
                            intent.putExtra("SearchText", s.toString());

                            getBaseActivity().sendBroadcast(intent);
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        OldSearch = s.toString();
                        Logger.debug("CONTAINER", "[" + getClass().getName() + "] > beforeTextChanged() -> s: '" + s + "' count: " + count + ", after: " + after);
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        Logger.debug("CONTAINER", "[" + getClass().getName() + "] > onTextChanged() -> s: '" + s + "' before: " + before + ", count: " + count);
                    }

                }
        );

        // Add Contact Button
        //------------------------------------------------------------------------------------------
        addContactButton = view.findViewById(R.id.imagebuttoncontactadd);
        addContactButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage)); // Image that is displayed on AddContact Button in Action Bar
        addContactButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.debug("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Add Contact");
                        // ACTION_INSERT on the Contacts content URI asks the system to open its
                        // new-contact editor.
                        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                        // Checks for a handling activity before starting it. The catch still
                        // covers the case where the start fails, and both failure paths show the
                        // same message.
                        if (BaseActivity.canHandleIntent(getBaseActivity(), intent) == true) {
                            try {
                                mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Contacts), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_AddContact), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                                getBaseActivity().startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                getApp().userAccountHandler.showToast(
                                        getBaseResources().getString(R.string.AppUserControl_OpenCreateNewContactWizardFailed), 1, 0);
                            }

                        } else {
                            getApp().userAccountHandler.showToast(
                                    getBaseResources().getString(R.string.AppUserControl_OpenCreateNewContactWizardFailed), 0, 0);

                        }
                    }

                }
        );

        // Built once per view creation and reused by every filter click.
        filterPopup = ContactFilterDialog.show(getBaseActivity());
        filterContactButton = (ImageButton) view.findViewById(R.id.imagebuttoncontactfilter);
        filterContactButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage)); // Image that is displayed on FilterPopup Button in Action Bar
        filterContactButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Logger.debug("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Filter Contact");
                        // Clear search string on filter, otherwise we will not see correct items from filter
                        searchInput.setText("");
                        // Hides the now-empty input so the filter and search are never shown
                        // active together.
                        searchInput.setVisibility(View.GONE);

                        // The button's screen position gives the popup anchor. For example, a
                        // button at x 900, y 120 with width 80 and a status bar of 60 gives a top
                        // of 60 and a right edge of 980.
                        int[] location = new int[2];
                        final int statusBarHeight = getStatusBarHeight();
                        view.getLocationOnScreen(location);

                        mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Contacts), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ContactsFilter), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                        filterPopup.showActionSheet(location[1] - statusBarHeight, location[0] + view.getWidth(), view.getHeight(), getNavigationBarHeight());

                    }
                }
        );

        // Runs last, after every view field has been assigned, because showActionBarButtons uses
        // all of them.
        refreshPage(true);

        return view;
    }


    @Override
    public void onPause() {
        super.onPause();

        Logger.debug("CONTAINER", "[" + ContainerHeaderFragment.class.getName() + "] >>>>>>>>  onPause() > ");

        // filterPopup is always set by onCreateView, which runs before the fragment can be paused.
        filterPopup.dismiss();

    }


    @Override
    public void onResume() {
        super.onResume();

        Logger.debug("CONTAINER", "[" + ContainerHeaderFragment.class.getName() + "] >>>>>>>>  onResume() > ");

        // Re-applies button visibility and restores the stored search text each time the page
        // returns to the foreground.
        refreshPage(true);

    }


    /**
     * Does nothing when not visible. Otherwise it shows all three buttons through a locally built
     * intent; the "ShowActionBarButtons" extra is not read by showActionBarButtons.
     */
    @Override
    public void refreshPage(boolean visible) {
        // Lets assume 'refresh page' means 'reset header layouts'
        if (!visible) {
            return;
        }

        // The base refresh runs only for visible refreshes, because of the early return above.
        super.refreshPage(visible);

        Intent intent = new Intent();
        intent.putExtra("ShowActionBarButtons", true);
        intent.putExtra("SearchButtonVisible", true);
        intent.putExtra("AddContactButtonVisible", true);
        intent.putExtra("FilterContactButtonVisible", true);

        showActionBarButtons(intent);
    }


    /**
     * Static, so the layout id is available without an instance; onCreateView uses it for
     * inflation.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_container_header;
    }


} // end of 'ContainerHeaderFragment' fragment
