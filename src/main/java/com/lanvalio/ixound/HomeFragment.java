/*
 * Shows the home screen: two account buttons, an optional area of recent calls hosted in a child
 * HomeRecentsFragment, and a stack of notification rows. Between onResume and onPause the fragment
 * is registered on the EventBus. Connect events rebuild the screen, HomeNotifEvent adds or
 * refreshes a row, and RemoveHomeNotifEvent drops one. Each row is found and tagged by a string
 * that notificationString derives from an integer type, and notificationType maps a clicked row's
 * tag back to that type. Clicks on rows and buttons open preference screens, the provisioning
 * wizard or dialogs whose buttons come back through the dialog onClick.
 */
package com.lanvalio.ixound;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvalio.ixound.lemon.LemonDataExchange;
import com.lanvalio.ixound.lemon.NVXEvent;
import com.lanvalio.ixound.preferences.MainPreference;
import com.lanvalio.ixound.preferences.ProvisioningPrefFragment;
import com.lanvalio.ixound.preferences.SipPrefFragment;
import com.lanvalio.ixound.preferences.SkypeAccountPrefFragment;
import com.lanvalio.ixound.preferences.SystemPrefFragment;
import com.lanvalio.ixound.tools.NVXUtils;
import com.lanvalio.ixound.wizard.ProvisioningWizardActivity;

import de.greenrobot.event.EventBus;

/**
 * Serves as the click listener for both views (buttons and notification text) and alert dialogs;
 * the view onClick tells sources apart by tag, the dialog onClick by dialog reference.
 */
public class HomeFragment extends Fragment implements View.OnClickListener,
        DialogInterface.OnClickListener {
    public final static String TAG = HomeFragment.class.getName();

    public final static String NOT_CONNECTED_TAG = "NotConnected_Tag";
    public final static String PRESENCE_TAG = "Presence_Tag";

    /**
     * Tags put on notification rows and their text views; each one except NOTIFICATION_NONE pairs
     * with exactly one integer type in notificationString and notificationType.
     */
    public final static String NOTIFICATION_ALERT = "com.lanvalio.ixound.home.notification.alert";
    public final static String NOTIFICATION_AD = "com.lanvalio.ixound.home.notification.ad";
    public final static String NOTIFICATION_MISSED_CALLS = "com.lanvalio.ixound.home.notification.missed_calls";
    public final static String NOTIFICATION_NONE = "com.lanvalio.ixound.home.notification.none";
    public final static String NOTIFICATION_NO_CONNECTION = "com.lanvalio.ixound.home.notification.no_connection";
    public final static String NOTIFICATION_PROVISIONING = "com.lanvalio.ixound.home.notification.provisioning";
    public final static String NOTIFICATION_REBOOT_SWUP = "com.lanvalio.ixound.home.notification.software_reboot";
    public final static String NOTIFICATION_RECENTS = "com.lanvalio.ixound.home.notification.recents";
    public final static String NOTIFICATION_SIP_ALERT = "com.lanvalio.ixound.home.notification.sip.alert";
    public final static String NOTIFICATION_SIP_ERROR = "com.lanvalio.ixound.home.notification.sip.error";
    public final static String NOTIFICATION_SWUP = "com.lanvalio.ixound.home.notification.software_update";
    public final static String NOTIFICATION_TETHER_SWUP = "com.lanvalio.ixound.home.notification.software_tether";
    public final static String NOTIFICATION_VOICEMAIL = "com.lanvalio.ixound.home.notification.voicemail";
    /**
     * Tags used to find the two buttons in home_view and compared against a clicked view's tag in
     * onClick.
     */
    public final static String SIP_BUTTON = "com.lanvalio.ixound.home.SIP";
    public final static String SKYPE_BUTTON = "com.lanvalio.ixound.home.SKYPE";

    /**
     * Request code for the system tethering settings screen; onActivityResult matches it to open
     * the system preferences on return.
     */
    private final static int REQUEST_CODE_TETHER = 1003;

    /**
     * Child recents fragment; null while the recents area is hidden or no fragment manager was
     * available, which makes reloadRecents a no-op.
     */
    private HomeRecentsFragment mHomeRecent;
    /**
     * Kept so the shared dialog onClick can tell which dialog fired by comparing references.
     */
    private AlertDialog mUpdate;
    private AlertDialog mProvisioning;

    /**
     * The onEvent name makes EventBus deliver this on the posting thread, unlike the MainThread
     * handler below; it rebuilds the screen from the current view.
     */
    public void onEvent(NVXEvent.onConnectEvent event) {
        updateHomeScreen(getView());
    }

    /**
     * Delivered on the main thread. With the home notification preference off (default on) the
     * event is simply dropped.
     */
    public void onEventMainThread(NVXEvent.HomeNotifEvent msgEvent) {
        boolean isHomeNotifications = (IxoundApplication.getPrefs().getBoolean(
                ":ixound:/home/notification/enable", true));
        if (isHomeNotifications) {
            addHomeNotifView(msgEvent.text, msgEvent.type);
        }
    }

    /**
     * Removes only the row for the given type; other rows stay.
     */
    public void onEvent(NVXEvent.RemoveHomeNotifEvent msgEvent) {
        removeHomeNotif(msgEvent.type);
    }

    /**
     * Inflates without attaching to the container, wires both buttons to this listener and adds
     * the recents area up front if its preference is on; updateHomeScreen later adds or removes it
     * when the preference changes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_view, container, false);
        view.findViewWithTag(SIP_BUTTON).setOnClickListener(this);
        view.findViewWithTag(SKYPE_BUTTON).setOnClickListener(this);
        boolean isHomeRecent = (IxoundApplication.getPrefs().getBoolean(
                ":ixound:/home/recents/enable", true));
        if (isHomeRecent) {
            addHomeRecentView(view, inflater);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits event delivery to the resumed
        // state; the refresh then catches up on changes made while paused.
        EventBus.getDefault().register(this);
        updateHomeScreen(getView());
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Refreshes the Home screen according to the connection state and preferences
     *
     * @param view
     *            Container view
     */
    private void updateHomeScreen(View view) {
        // homeRecentLayout only exists after addHomeRecentView inflated the recents layout, so its
        // presence tells whether the area is currently shown.
        View homeRecent = view.findViewById(R.id.homeRecentLayout);
        SharedPreferences prefs = IxoundApplication.getPrefs();
        boolean isHomeRecent = prefs.getBoolean(":ixound:/home/recents/enable",
                true);
        boolean isHomeNotifications = (prefs.getBoolean(
                ":ixound:/home/notification/enable", true));

        Activity activity = getActivity();
        // Without an attached activity no inflater can be obtained, so the screen is left
        // unchanged.
        if (activity != null) {
            LayoutInflater inflater = LayoutInflater.from(activity);

            // When connected, the recents area is reconciled with its preference: shown but
            // disabled removes it, hidden but enabled adds it, otherwise it is left as is.
            if (LemonDataExchange.getDefault().isConnected()) {
                removeNetworkStatusView();

                if (homeRecent != null && !isHomeRecent) {
                    removeHomeRecentView(view, homeRecent);
                } else if (homeRecent == null && isHomeRecent) {
                    addHomeRecentView(view, inflater);
                }

                // Rows are cleared and rebuilt from notifCache, whose keys are types and values
                // are texts, so the screen matches the cache after resume or reconnect. Example:
                // an entry with key 1 and value "3" yields one voicemail row with the
                // three-messages text.
                removeAllHomeNotif();
                if (LemonDataExchange.notifCache.size() > 0
                        && isHomeNotifications) {
                    for (int i = 0; i < LemonDataExchange.notifCache.size(); i++) {
                        addHomeNotifView(
                                LemonDataExchange.notifCache.valueAt(i),
                                LemonDataExchange.notifCache.keyAt(i), view,
                                inflater);
                    }
                }
            } else {
                // Disconnected: notification rows are cleared, while the recents area is left as
                // it is.
                removeAllHomeNotif();
                removeAccountView();
            }

            ImageView logo = (ImageView) view.findViewById(R.id.logo_image);
            if (logo != null) {
                RelativeLayout.LayoutParams layoutparams = ((RelativeLayout.LayoutParams) logo
                        .getLayoutParams());

                // On the minimal dock interface while docked the logo is centred and, for the
                // "alu" flavour, the app image gets ic_logo_app_home when getIdentifier finds it
                // (0 means not found); otherwise the logo is aligned to the parent bottom.
                if (Configurator.isMinimalDockInterface()
                        && LemonDataExchange.getDefault().isDock()) {
                    layoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);

                    if (Configurator.productFlavor("alu")) {
                        ImageView appImage = (ImageView) view
                                .findViewById(R.id.logo_app_image);
                        if (appImage != null) {
                            int resId = getResources().getIdentifier(
                                    "ic_logo_app_home", "drawable",
                                    getActivity().getPackageName());
                            if (resId != 0) {
                                appImage.setImageResource(resId);
                            }
                        }
                    }
                } else {
                    layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }

                // Setting the params again makes the layout apply the rule just added.
                logo.setLayoutParams(layoutparams);
            }
        }
    }

    /**
     * Does nothing on the minimal dock interface while docked. Otherwise the recents layout is
     * inserted at index 0 of recentParentLayout, above any other children, and the child fragment
     * is attached.
     */
    private void addHomeRecentView(View view, LayoutInflater inflater) {
        if (!Configurator.isMinimalDockInterface()
                || !LemonDataExchange.getDefault().isDock()) {
            View homeRecentView = inflater.inflate(R.layout.home_recents_view,
                    null);

            if (homeRecentView != null) {
                LinearLayout parentLayout = (LinearLayout) view
                        .findViewById(R.id.recentParentLayout);
                parentLayout.addView(homeRecentView, 0);

                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    // After a recreate the restored fragment is kept, not added twice.
                    mHomeRecent = (HomeRecentsFragment) fm.findFragmentById(R.id.homeRecentFragment);
                    // Only when no fragment was restored is a new one created and committed into
                    // the homeRecentFragment container.
                    if (mHomeRecent == null) {
                        mHomeRecent = new HomeRecentsFragment();
                        fm.beginTransaction()
                                .add(R.id.homeRecentFragment, mHomeRecent).commit();
                    }
                }
            }
        }
    }

    /**
     * Removes the child fragment before the view that hosts it, then clears mHomeRecent so
     * reloadRecents stops forwarding.
     */
    private void removeHomeRecentView(View view, View recentView) {
        if (recentView != null) {
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                fm.beginTransaction().remove(mHomeRecent).commit();
            }
            mHomeRecent = null;

            LinearLayout parentLayout = (LinearLayout) view
                    .findViewById(R.id.recentParentLayout);
            parentLayout.removeView(recentView);
        }
    }

    /**
     * Walks types 1 to 13, which covers every tag notificationString can return, NOTIFICATION_NONE
     * included through type 5; types without a row are skipped.
     */
    public void removeAllHomeNotif() {
        Log.d(TAG, "removeAllHomeNotif");

        // getView is null before onCreateView or after the view is destroyed; then nothing
        // happens.
        View view = getView();
        if (view != null) {
            LinearLayout parentLayout = (LinearLayout) view
                    .findViewById(R.id.notifParentLayout);
            for (int i = 1; i < 14; i++) {
                String notif = notificationString(i);
                View ntView = parentLayout.findViewWithTag(notif);
                if (ntView != null) {
                    parentLayout.removeView(ntView);
                }
            }
        }
    }

    /**
     * An unmapped type resolves to NOTIFICATION_NONE, so it removes a row with that tag if one
     * exists.
     */
    public void removeHomeNotif(int type) {
        View view = getView();
        if (view != null) {
            LinearLayout parentLayout = (LinearLayout) view
                    .findViewById(R.id.notifParentLayout);
            String notif = notificationString(type);
            View ntView = parentLayout.findViewWithTag(notif);
            if (ntView != null) {
                parentLayout.removeView(ntView);
            }
        }
    }

    /**
     * Needs an attached activity for the inflater; without one the notification is not shown.
     */
    public void addHomeNotifView(String text, int type) {
        Activity activity = getActivity();
        if (activity != null) {
            LayoutInflater inflater = LayoutInflater.from(activity);

            addHomeNotifView(text, type, getView(), inflater);
        }
    }

    /**
     * Keeps at most one row per type: an existing row with the type's tag is moved to index 0 with
     * its new text, otherwise a new row is inflated, tagged and inserted at index 0, so the newest
     * notification is always on top.
     */
    public void addHomeNotifView(String textIn, int type, View view,
            LayoutInflater inflater) {
        LinearLayout parentLayout = (LinearLayout) view
                .findViewById(R.id.notifParentLayout);
        String text = textIn;
        // Voicemail notifications carry the unread count
        if (type == 1) {
            // Examples: "any" gives the generic message text, "1" the singular text, "4" the
            // plural text formatted with 4; any other string is parsed by safeParseInt and its
            // result used as the format argument.
            if (NVXUtils.safeEquals(text, "any")) {
                text = getString(R.string.notification_you_have_a_message);
            } else if (NVXUtils.safeEquals(text, "1")) {
                text = getString(R.string.notification_you_have_1_message);
            } else {
                int unread = NVXUtils.safeParseInt(text);
                text = getString(R.string.notification_you_have_messages,
                        unread);
            }
        }

        String notif = notificationString(type);
        View ntView = parentLayout.findViewWithTag(notif);
        if (ntView != null) {
            parentLayout.removeView(ntView);
            TextView ntText = (TextView) ntView.findViewById(R.id.text);
            ntText.setText(text);
            parentLayout.addView(ntView, 0);
        } else {
            ntView = inflater.inflate(R.layout.home_notif_view, null);
            if (ntView != null) {
                TextView ntText = (TextView) ntView.findViewById(R.id.text);
                ntText.setText(text);
                // Both views carry the tag: the row so findViewWithTag finds it again, the text
                // view because it is the click target whose tag onClick reads.
                ntView.setTag(notif);
                ntText.setTag(notif);
                ntText.setOnClickListener(this);
                parentLayout.addView(ntView, 0);
            }
        }
    }

    private void removeAccountView() {
    }

    private void removeNetworkStatusView() {
    }

    /**
     * Maps integer types to row tags; 0, 5 and anything outside 1 to 13 fall to NOTIFICATION_NONE.
     * Example: 12 gives NOTIFICATION_TETHER_SWUP.
     */
    private String notificationString(int type) {
        String value;
        switch (type) {

        case 1:
            value = NOTIFICATION_VOICEMAIL;
            break;

        case 2:
            value = NOTIFICATION_SWUP;
            break;

        case 3:
            value = NOTIFICATION_REBOOT_SWUP;
            break;

        case 12:
            value = NOTIFICATION_TETHER_SWUP;
            break;

        case 4:
            value = NOTIFICATION_MISSED_CALLS;
            break;

        case 6:
            value = NOTIFICATION_AD;
            break;

        case 7:
            value = NOTIFICATION_ALERT;
            break;

        case 8:
            value = NOTIFICATION_PROVISIONING;
            break;

        case 9:
            value = NOTIFICATION_RECENTS;
            break;

        case 10:
            value = NOTIFICATION_NO_CONNECTION;
            break;

        case 11:
            value = NOTIFICATION_SIP_ERROR;
            break;

        case 13:
            value = NOTIFICATION_SIP_ALERT;
            break;

        default:
            value = NOTIFICATION_NONE;
            break;
        }

        return value;
    }

    /**
     * Inverse of notificationString for the twelve mapped tags; null, NOTIFICATION_NONE or any
     * other string gives 0.
     */
    private int notificationType(String text) {
        int value = 0;
        if (text != null) {
            if (text.equals(NOTIFICATION_VOICEMAIL)) {
                value = 1;
            } else if (text.equals(NOTIFICATION_SWUP)) {
                value = 2;
            } else if (text.equals(NOTIFICATION_REBOOT_SWUP)) {
                value = 3;
            } else if (text.equals(NOTIFICATION_TETHER_SWUP)) {
                value = 12;
            } else if (text.equals(NOTIFICATION_MISSED_CALLS)) {
                value = 4;
            } else if (text.equals(NOTIFICATION_AD)) {
                value = 6;
            } else if (text.equals(NOTIFICATION_ALERT)) {
                value = 7;
            } else if (text.equals(NOTIFICATION_PROVISIONING)) {
                value = 8;
            } else if (text.equals(NOTIFICATION_RECENTS)) {
                value = 9;
            } else if (text.equals(NOTIFICATION_NO_CONNECTION)) {
                value = 10;
            } else if (text.equals(NOTIFICATION_SIP_ERROR)) {
                value = 11;
            } else if (text.equals(NOTIFICATION_SIP_ALERT)) {
                value = 13;
            }
        }
        return value;
    }

    /**
     * No-op while the recents area is hidden.
     */
    public void reloadRecents() {
        if (mHomeRecent != null) {
            mHomeRecent.reloadData();
        }
    }

    /**
     * Dispatches on the clicked view's tag: voicemail and reboot rows are reported as their types
     * (1 and 3), the software update row and both buttons open MainPreference on a single fragment
     * without headers, the tether row shows a dialog and the provisioning row calls
     * presentProvisioning. Rows of other types do nothing.
     */
    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();
        if (NVXUtils
                .safeEquals(tag, HomeFragment.NOTIFICATION_VOICEMAIL)) {
            LemonDataExchange.getDefault().presentNotified(
                    notificationType(tag));
        } else if (NVXUtils.safeEquals(tag,
                HomeFragment.NOTIFICATION_REBOOT_SWUP)) {
            LemonDataExchange.getDefault().presentNotified(
                    notificationType(tag));
        } else if (NVXUtils.safeEquals(tag,
                HomeFragment.NOTIFICATION_SWUP)) {
            Intent intent = new Intent(getActivity(), MainPreference.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SystemPrefFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
        } else if (NVXUtils.safeEquals(tag,
                HomeFragment.NOTIFICATION_TETHER_SWUP)) {
            Activity activity = getActivity();
            if (activity != null) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                        activity);
                alertBuilder.setTitle(R.string.update_share_title)
                        .setMessage(R.string.update_share_body)
                        .setNegativeButton(R.string.iknow, this);
                // show() returns the dialog, stored so the dialog onClick can match it.
                mUpdate = alertBuilder.show();
            }
        } else if (NVXUtils.safeEquals(tag,
                HomeFragment.NOTIFICATION_PROVISIONING)) {
            presentProvisioning();
        } else if (NVXUtils.safeEquals(tag, HomeFragment.SIP_BUTTON)) {
            Intent intent = new Intent(getActivity(), MainPreference.class);
            // While provisioning is active the SIP button opens the provisioning settings instead
            // of the SIP settings.
            if (LemonDataExchange.getDefault().isProvisioning()) {
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ProvisioningPrefFragment.class.getName());
            } else {
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SipPrefFragment.class.getName());
            }
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
        } else if (NVXUtils.safeEquals(tag, HomeFragment.SKYPE_BUTTON)) {
            Intent intent = new Intent(getActivity(), MainPreference.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SkypeAccountPrefFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
        }
    }

    /**
     * Runs on return from the tethering settings started in the dialog onClick, whatever the
     * result code; notifies LemonDataExchange and opens the system preferences.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        if (requestCode == REQUEST_CODE_TETHER) {
            LemonDataExchange.getDefault().tetherUpdateFirmwareMenu();
            Intent intent = new Intent(getActivity(), MainPreference.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SystemPrefFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
        }
    }

    /**
     * Opens the wizard when LemonDataExchange allows it; otherwise a trial-period dialog is shown
     * only if the stored company state equals "restricted", and any other state shows nothing.
     */
    public void presentProvisioning() {
        if (LemonDataExchange.getDefault().presentProvisioningWizard()) {
            Intent intent = new Intent(getActivity(), ProvisioningWizardActivity.class);
            startActivity(intent);
        } else {
            String status = IxoundApplication.getPrefs().getString(":ixound:/provisioning/company_state", "");
            if (status.equals("restricted")) {
                Activity activity = getActivity();
                if (activity != null) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                                    activity);
                    alertBuilder
                            .setTitle(R.string.provisioning_trial_period)
                            .setMessage(R.string.provisioning_check_mail)
                            .setNegativeButton(R.string.dismiss, this);
                    mProvisioning = alertBuilder.show();
                }
            }
        }
    }

    /**
     * Both dialogs have only a negative button, so which is not checked. The dialog reference
     * picks the action: the tether dialog opens the system tethering settings for a result, the
     * provisioning dialog opens the provisioning settings.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog == mUpdate) {
            Intent tethering = new Intent();
            tethering.setClassName("com.android.settings",
                    "com.android.settings.TetherSettings");
            startActivityForResult(tethering, HomeFragment.REQUEST_CODE_TETHER);
        } else if(dialog == mProvisioning) {
            Intent intent = new Intent(getActivity(), MainPreference.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ProvisioningPrefFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
        }
    }
}
