/*
 * Hosts the in-call screen as three action-bar tabs (recents, keypad and a contact list) and swaps
 * the matching fragment into R.id.container whenever a tab is selected. onCreate reads the
 * intent's "option" extra to pick the starting tab and a CallManager.inCallAction code. It also
 * decides which contact-list entry (mContactsIndex) to show and whether mSkypeNotAllowed holds.
 * That flag is copied into the static ContactsFragment.sSkypeNotAllowed on resume and cleared on
 * pause, so the shared static value follows this activity only while it is in the foreground. The
 * onEvent handlers close the activity or swap the contact fragment when a SelectContacts event
 * arrives.
 */
package com.lanvalio.ixound;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import com.lanvalio.ixound.lemon.CallManager;
import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXEvent;
import com.lanvalio.ixound.tools.NVXUtils;

public class InCallActivity extends NVXBaseActivity implements ActionBar.TabListener {

    /**
     * Values matched against the intent's "option" extra in onCreate to choose the initial tab and
     * the inCallAction code; FORWARD also sets mSkypeNotAllowed.
     */
    public static final String CONTACT = "com.lanvalio.ixound.InCall.Contact";
    public static final String KEYBOARD = "com.lanvalio.ixound.InCall.Keyboard";
    public static final String FORWARD = "com.lanvalio.ixound.InCall.Forward";

    /**
     * The serialization (saved instance state) Bundle key representing the
     * current tab position.
     */
    private static final String STATE_SELECTED_NAVIGATION_ITEM = "com.lanvalio.ixound.InCall.item";
    /**
     * Tab positions follow the order the tabs are added in onCreate (recents 0, keypad 1, contacts
     * 2), so getPosition() and getSelectedNavigationIndex() can be compared against these
     * constants directly.
     */
    private static final int TAB_NB = 3;
    private static final int RECENT_INDEX = 0;
    private static final int KEYPAD_INDEX = RECENT_INDEX + 1;
    private static final int CONTACT_INDEX = RECENT_INDEX + 2;
    /**
     * Position in ContactsFragment.getSpinnerContactValues() of the list shown on the contacts
     * tab; replaceContactFragment turns it into a fragment.
     */
    private int mContactsIndex;
    /**
     * Copied into ContactsFragment.sSkypeNotAllowed on every resume, and forces mContactsIndex
     * back to 0 when the contacts tab is selected.
     */
    private boolean mSkypeNotAllowed;
    /**
     * The four fragments are created lazily by the get* helpers and then reused, so returning to a
     * tab shows the same instance again.
     */
    private RecentsFragment mRecents;
    private ContactsFragment mContacts;
    private SkypeSimpleFragment mSkypeContacts;
    private KeypadFragment mKeypad;

    public void onEvent(NVXEvent.DismissInCallEvent e) {
        finish();
    }

    /**
     * Resets the shared inCallAction code before closing; the dismiss event above closes without
     * touching it.
     */
    public void onEvent(NVXEvent.finishCallEvent e) {
        CallManager.getDefault().inCallAction = 0;
        finish();
    }

    /**
     * Acts only while the contacts tab is showing and only when the requested list differs from
     * the current one. Repeated selections therefore commit no transaction, and a selection made
     * on another tab is not stored at all.
     */
    public void onEventMainThread(NVXEvent.SelectContacts event) {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (actionBar.getSelectedNavigationIndex() == CONTACT_INDEX) {
                if (event.index != mContactsIndex) {
                    replaceContactFragment(event.index);
                    mContactsIndex = event.index;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // show activity over lock screen, dismiss keyguard, turn screen on
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        getWindow().addFlags(flags);

        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            // home button acts as up navigation
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            // change action bar background
            if (Configurator.productFlavor("aa")) {
                actionBar.setBackgroundDrawable(new ColorDrawable(0xff2b6b2b));
            } else {
                actionBar.setBackgroundDrawable(new ColorDrawable(0xffa1d5a1));
            }
        }
        // The value stays "" without extras but becomes null when the extras lack the key, which
        // is why every comparison below goes through NVXUtils.safeEquals.
        String option = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            option = extras.getString("option");
        }

        // With SIP the first list entry is used. Otherwise, if hasSkype() holds, the loop keeps
        // scanning without breaking, so the last entry equal to "SKYPE" wins, with 0 when none
        // matches. With neither, mContactsIndex keeps its default of 0.
        if (LemonDataExchange.getDefault().hasSip()) {
            mContactsIndex = 0;
        } else if (LemonDataExchange.getDefault().hasSkype()) {
            // Select the Skype entry of the contact list
            String[] list = ContactsFragment.getSpinnerContactValues();
            mContactsIndex = 0;
            for (int index = 0; index < list.length; index++) {
                if (list[index].equals("SKYPE"))
                    mContactsIndex = index;
            }
        }
        // Example: hasSkype() true but option equal to FORWARD still gives true, so selecting the
        // contacts tab falls back to index 0.
        if (!LemonDataExchange.getDefault().hasSkype()
                || NVXUtils.safeEquals(option, FORWARD)) {
            mSkypeNotAllowed = true;
        } else {
            mSkypeNotAllowed = false;
        }

        // Add 3 tabs to action bar, specify tab icon
        for (int i = 0; i < TAB_NB; i++) {
            // The icon is chosen per index so each tab lines up with its *_INDEX constant; without
            // an action bar no tabs are added at all.
            int ic = R.drawable.ic_menu_recents;
            if (i == KEYPAD_INDEX) {
                ic = R.drawable.ic_menu_keypad;
            } else if (i == CONTACT_INDEX) {
                ic = R.drawable.ic_menu_contacts;
            }
            if (actionBar != null) {
                actionBar.addTab(actionBar.newTab().setIcon(ic).setTabListener(this));
            }
        }

        // Each recognised option stores an inCallAction code in CallManager and selects the
        // matching tab. Any other value, including null or "", leaves both unchanged.
        if (NVXUtils.safeEquals(option, CONTACT)) {
            CallManager.getDefault().inCallAction = 2;
            if (actionBar != null) {
                actionBar.setSelectedNavigationItem(CONTACT_INDEX);
            }
        } else if (NVXUtils.safeEquals(option, KEYBOARD)) {
            CallManager.getDefault().inCallAction = 3;
            if (actionBar != null) {
                actionBar.setSelectedNavigationItem(KEYPAD_INDEX);
            }
        } else if (NVXUtils.safeEquals(option, FORWARD)) {
            CallManager.getDefault().inCallAction = 1;
            if (actionBar != null) {
                actionBar.setSelectedNavigationItem(RECENT_INDEX);
            }
        }
        setContentView(R.layout.activity_main);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the static flag so other users of ContactsFragment do not inherit this activity's
        // restriction once it leaves the foreground.
        ContactsFragment.sSkypeNotAllowed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tell the contact fragment whether Skype is allowed
        ContactsFragment.sSkypeNotAllowed = mSkypeNotAllowed;
        ContactsFragment.resetContactSpinner();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore the previously serialized current tab position.
        super.onRestoreInstanceState(savedInstanceState);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Bundle.getInt returns 0 for a missing key, as happens when onSaveInstanceState had
            // no action bar, which selects the recents tab.
            actionBar.setSelectedNavigationItem(savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serialize the current tab position.
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, actionBar.getSelectedNavigationIndex());
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // When the given tab is selected, switch to the corresponding fragment in the activity container view.
        boolean aa = Configurator.productFlavor("aa");

        // For AA, reset all tab icons before highlighting the selected one
        if (aa) {
            final ActionBar actionBar = getActionBar();
            // The count check skips the reset while fewer than TAB_NB tabs exist, so getTabAt is
            // never asked for a tab that has not been added yet.
            if (actionBar != null && actionBar.getTabCount() >= TAB_NB) {
                actionBar.getTabAt(RECENT_INDEX).setIcon(R.drawable.ic_menu_recents);
                actionBar.getTabAt(CONTACT_INDEX).setIcon(R.drawable.ic_menu_contacts);
                actionBar.getTabAt(KEYPAD_INDEX).setIcon(R.drawable.ic_menu_keypad);
            }
        }

        switch (tab.getPosition()) {
            case RECENT_INDEX:
                if (aa) {
                    tab.setIcon(R.drawable.ic_menu_recents_hi);
                }
                getFragmentManager().beginTransaction().replace(R.id.container, getRecents()).commit();
                break;
            case KEYPAD_INDEX:
                if (aa) {
                    tab.setIcon(R.drawable.ic_menu_keypad_hi);
                }
                getFragmentManager().beginTransaction().replace(R.id.container, getKeypad()).commit();
                break;
            case CONTACT_INDEX:
                if (aa) {
                    tab.setIcon(R.drawable.ic_menu_contacts_hi);
                }
                // fall back to the first contact type when Skype is not allowed
                if (mSkypeNotAllowed) mContactsIndex = 0;
                // An index at or past the end of the list commits nothing, leaving whatever
                // fragment was already in the container.
                replaceContactFragment(mContactsIndex);
                break;
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // when the given tab is unselected
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // When the tab is reselected, nothing to do.
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        // Home (up) simply closes the activity; every other item is left to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    private RecentsFragment getRecents() {
        // Creates the fragment on first use and returns the same instance afterwards; the three
        // getters below follow the same pattern.
        if (mRecents == null) {
            mRecents = new RecentsFragment();
        }
        return mRecents;
    }

    private ContactsFragment getContacts() {
        if (mContacts == null) {
            mContacts = new ContactsFragment();
        }
        return mContacts;
    }

    private SkypeSimpleFragment getSkypeContacts() {
        if (mSkypeContacts == null) {
            mSkypeContacts = new SkypeSimpleFragment();
        }
        return mSkypeContacts;
    }

    private KeypadFragment getKeypad() {
        if (mKeypad == null) {
            mKeypad = new KeypadFragment();
        }
        return mKeypad;
    }

    private void replaceContactFragment(int index) {
        // Maps the list entry at index to a fragment. "CONTACT" gives ContactsFragment, while
        // "LDAP" and "SKYPE" both give the same SkypeSimpleFragment instance. An unknown entry or
        // an index at or past the list length commits nothing.
        String[] list = ContactsFragment.getSpinnerContactValues();
        if (index < list.length) {
            if (list[index].equals("CONTACT")) {
                getFragmentManager().beginTransaction().replace(R.id.container, getContacts()).commit();
            } else if (list[index].equals("LDAP")) {
                getFragmentManager().beginTransaction().replace(R.id.container, getSkypeContacts()).commit();
            } else if (list[index].equals("SKYPE")) {
                getFragmentManager().beginTransaction().replace(R.id.container, getSkypeContacts()).commit();
            }
        }
    }
}
