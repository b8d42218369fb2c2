/*
 * Connects the three footer tab buttons of a bound fragment to tab switching, and highlights the
 * current tab. One shared instance holds the last bound fragment and its buttons. bind looks the
 * buttons up in that fragment's view, gives each one a click listener and refreshes the
 * highlights. A click goes through goToTabById, which walks up the fragment's parents to the
 * enclosing CallTabControlFragment and asks it to show the tab matching the button's id. Binding
 * another fragment replaces the shared fields, so existing listeners then act on the newest
 * fragment.
 */
package solredor.MobileVoip.ui.widgets;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.log.Logger;

import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.CallTabControlFragment;
import solredor.VoipGain.R;

public class TabBarController {

    private static TabBarController instance = null;

    private TabBarController() {
    }

    /**
     * The search starts from the parent, so startAt itself is never returned, and it matches the
     * exact class only, so subclasses are skipped. For a chain of fragment, A and
     * CallTabControlFragment, the loop passes A and stops at the next parent; with no match it
     * runs off the top and returns null. The result is cast to BaseFragment, so ancestorType must
     * be a BaseFragment class.
     */
    private BaseFragment findAncestorOfType(final Fragment startAt, final Class<?> ancestorType) {
        Fragment ancestor = startAt.getParentFragment();
        if (ancestor != null) {
            do {
                if (ancestor != null && ancestor.getClass() == ancestorType) {
                    break;
                }
                ancestor = ancestor.getParentFragment();
            } while (ancestor != null);
        }

        return (BaseFragment) ancestor;
    }

    public static TabBarController getInstance() {

        if (instance == null) {
            instance = new TabBarController();
        }

        return instance;
    }


    private ImageButton dialerButton = null;
    private ImageButton contactsButton = null;
    private ImageButton historyButton = null;

    private BaseFragment fragment = null;

    /**
     * Does nothing when no CallTabControlFragment encloses the bound fragment; an id that matches
     * none of the three buttons raises a ClassCastException.
     */
    private void goToTabById(int id) {
        final CallTabControlFragment tabControlFragment = (CallTabControlFragment)findAncestorOfType(fragment, CallTabControlFragment.class);
        if (tabControlFragment != null) {
            if (dialerButton != null && id == dialerButton.getId()) {
                tabControlFragment.goToTab(BodyFragmentType.Dialer);
            } else if (contactsButton != null && id == contactsButton.getId()) {
                tabControlFragment.goToTab(BodyFragmentType.Contacts);
            } else if (historyButton != null && id == historyButton.getId()) {
                tabControlFragment.goToTab(BodyFragmentType.History);
            } else {
                throw new ClassCastException("Button " + Integer.toString(id) + " not implemented");
            }
        }
    }

    /**
     * The button matching the fragment's body type is marked selected and tinted HeaderIcon, and
     * the other two are cleared and tinted FooterIcon. Any other body type leaves the buttons as
     * they were. All three buttons must have been found, because they are used without null
     * checks.
     */
    private void updateTabHighlights() {
        if (fragment != null) {
            switch (fragment.getBodyFragmentType()) {
                case Dialer:
                {
                    dialerButton.setSelected(true);
                    contactsButton.setSelected(false);
                    historyButton.setSelected(false);

                    // mutate gives the button its own drawable state, so the tint does not spread
                    // to other users of the same drawable.
                    dialerButton.getDrawable().mutate().setColorFilter(
                            ContextCompat.getColor(fragment.getContext(), R.color.HeaderIcon),
                            PorterDuff.Mode.SRC_ATOP);
                    contactsButton.getDrawable().mutate().setColorFilter(
                            ContextCompat.getColor(fragment.getContext(), R.color.FooterIcon),
                            PorterDuff.Mode.SRC_ATOP);
                    historyButton.getDrawable().mutate().setColorFilter(
                            ContextCompat.getColor(fragment.getContext(), R.color.FooterIcon),
                            PorterDuff.Mode.SRC_ATOP);
                }
                break;
                case Contacts:
                {
                    dialerButton.setSelected(false);
                    contactsButton.setSelected(true);
                    historyButton.setSelected(false);

                    dialerButton.getDrawable().mutate().setColorFilter(
                            ContextCompat.getColor(fragment.getContext(), R.color.FooterIcon),
                            PorterDuff.Mode.SRC_ATOP);
                    contactsButton.getDrawable().mutate().setColorFilter(
                            ContextCompat.getColor(fragment.getContext(), R.color.HeaderIcon),
                            PorterDuff.Mode.SRC_ATOP);
                    historyButton.getDrawable().mutate().setColorFilter(
                            ContextCompat.getColor(fragment.getContext(), R.color.FooterIcon),
                            PorterDuff.Mode.SRC_ATOP);
                }
                break;
                case History:
                {
                    dialerButton.setSelected(false);
                    contactsButton.setSelected(false);
                    historyButton.setSelected(true);

                    dialerButton.getDrawable().mutate().setColorFilter(
                            ContextCompat.getColor(fragment.getContext(), R.color.FooterIcon),
                            PorterDuff.Mode.SRC_ATOP);
                    contactsButton.getDrawable().mutate().setColorFilter(
                            ContextCompat.getColor(fragment.getContext(), R.color.FooterIcon),
                            PorterDuff.Mode.SRC_ATOP);
                    historyButton.getDrawable().mutate().setColorFilter(
                            ContextCompat.getColor(fragment.getContext(), R.color.HeaderIcon),
                            PorterDuff.Mode.SRC_ATOP);
                }
                break;
                default: {
                }
            }
        }
    }


    /**
     * The fragment's view must already exist, because the buttons are looked up in it. Buttons
     * missing from that view stay null and get no listener.
     */
    public void bind(BaseFragment fragment) {
        this.fragment = fragment;
        if (this.fragment != null) {
            dialerButton = (ImageButton)this.fragment.getView().findViewById(R.id.imagebuttondialer);
            contactsButton = (ImageButton)this.fragment.getView().findViewById(R.id.imagebuttoncontacts);
            historyButton = (ImageButton)this.fragment.getView().findViewById(R.id.imagebuttonhistory);
        }

        if(dialerButton != null) {
            // Each listener passes its own view id back, so goToTabById picks the tab by comparing
            // ids rather than by which listener ran.
            dialerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.debug("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Goto Dialpad");
                    goToTabById(view.getId());
                }
            });
        }

        if(contactsButton != null) {
            contactsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.debug("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Goto Contacts (id: ");
                    goToTabById(view.getId());
                }
            });
        }

        if(historyButton != null) {
            historyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.debug("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Goto History");
                    goToTabById(view.getId());
                }
            });
        }

        // Runs last so that the highlight reflects the newly bound fragment's body type.
        updateTabHighlights();
    }

    /**
     * Unlike the click path, this uses the fragment passed in rather than the bound one. The
     * caller must be nested inside a CallTabControlFragment, because the result is used without a
     * null check.
     */
    public void goToTab(Fragment fragment, BodyFragmentType bodyFragmentType) {

        CallTabControlFragment tabControlFragment = (CallTabControlFragment)findAncestorOfType(fragment, CallTabControlFragment.class);
        tabControlFragment.goToTab(bodyFragmentType);
    }
}
