/*
 * Holds the event-type enum and the payload classes passed between components; each class is just
 * public fields, filled in by a sender and read by whoever handles that class. RematchOneTask, for
 * example, fills a RematchEvent and posts it on the EventBus. A handler tells events apart by
 * their class. Within a class, the type field says more about the event.
 */
package com.lanvalio.ixound.lemon;

public class NVXEvent {
	/**
	 * Constants carried in the type field of refreshCallEvent and DialogEvent. HomeNotifEvent,
	 * RemoveHomeNotifEvent and ShowVolumeEvent use an int type, and RematchEvent uses a String
	 * type, so none of those four uses this enum.
	 */
	public static enum type {
		COMM_COUNTER,
		ON_CALL_ACTIVE, ON_CALL_ADDED, ON_CALL_ADDING, ON_CALL_ADD_INCOMING,
		ON_CALL_ADDED_INCOMING, ON_CALL_ENDING, ON_CALL_ENDED, ON_CALL_MERGED,
		ON_CALL_PRIVATE, ON_CALL_REPLACED, ON_CALL_STARTED, ON_CALL_SWAPPED,
		ON_RELEASE_SECOND_CALL, ON_RELEASE_INCOMING_CALL, ON_REROLL_INCOMING_CALL,
		RELEASE_ACTIVE_CALL, RESET_NUMBER, SELECT_KEYPAD_FRAGMENT, SELECT_CALL_FRAGMENT,
		FINISH_CALL, ON_CONNECT, 
        DIALOG_SIP_SKYPEOUT_GSM, DIALOG_SIP_SKYPE, DIALOG_SIP_SKYPEOUT,
		DIALOG_GSM, DIALOG_NO_ACCOUNT, DIALOG_SIP_FALLBACK, DIALOG_LOGGED_OUT,
		DIALOG_GSM_ACTIVITY, DIALOG_GSM_FAILURE,
		DIALOG_BUG_REPORT_ACK, DIALOG_BUG_REPORT_NACK,
		DIALOG_PROVISIONING_ERROR_EXISTING_MAC,
		DIALOG_PROVISIONING_ERROR_EXISTING_ACCOUNT,
		DIALOG_PROVISIONING_ERROR_EXISTING_BOTH,
		DIALOG_PWD_CHANGE_OK, DIALOG_PWD_CHANGE_FAIL, DIALOG_SKYPE_SIGNIN_FAIL,
		DIALOG_TOO_MANY_SIMULTANEOUS_SESSIONS, DIALOG_SKYPE_SIGNIN_FAIL_SYSTEM_ERROR,
		DIALOG_SKYPE_SIGNOUT_FAIL_SYSTEM_ERROR, DIALOG_SKYPE_SIGNIN_FAIL_TIMEOUT,
		DIALOG_SKYPE_SIGNOUT_FAIL_TIMEOUT, DIALOG_EULA, DIALOG_NO_VOICEMAIL,
		DIALOG_TRANSFER, DIALOG_END_CFE,
		TOAST_CMD_ACK, HOME_NOTIF, REMOVE_HOME_NOTIF, HOME_ACCOUNT,
		PROGRESS_VISIBLE, PROGRESS_GONE, SHOW_VOLUME, 
		SHOW_SETUP_WIZARD, SHOW_PROVISIONING_WIZARD, DISMISS_INCALL, DISMISS_CONNECTION_VIEW
	}
	
	public static class refreshCallEvent {
		public type type;
	}
	public static class finishCallEvent {
	}
	public static class onConnectEvent {
	}
	public static class RefreshMenuEvent {
	}
	public static class RefreshRecentsEvent {
	}
	public static class ClearActivityEvent {
	}
	/**
	 * Names which dialog to show through type, plus the user it concerns; dialtype is a plain int,
	 * not an enum value.
	 */
	public static class DialogEvent {
		public type type;
		public String username;
		public String displayname;
		public int dialtype;
	}
	public static class TimeOutEvent {
	}
	public static class CallWithCurrentNumberEvent {		
	}
	public static class ResetNumberEvent {
	}
	public static class ProgressVisibleEvent {
		public int progress;
	}
	public static class ProgressGoneEvent {
	}
	/**
	 * Reports a gain value together with its allowed range, gainMin to gainMax, so the volume view
	 * can place it.
	 */
	public static class ShowVolumeEvent {
		public int type;
		public int gain;
		public int gainMin;
		public int gainMax;
	}
	public static class ShowSetupWizardEvent {
	}
	public static class ShowProvisioningWizardEvent {
	}
	public static class DismissInCallEvent {
	}
	public static class HomeNotifEvent {
		public int type;
		public String text;
	}
	public static class RemoveHomeNotifEvent {
		public int type;
	}
	public static class HomeAccountEvent {
	}
	/**
	 * Filled by RematchOneTask.onPostExecute. On a match, type is "LOCAL" or
	 * "NetworkContactManager", and uid is set only for the second. With no match, all four fields
	 * are empty strings.
	 */
	public static class RematchEvent {
		public String username;
		public String rematchname;
		public String uid;
		public String type;
	}
	public static class DismissConnectionEvent {
	}
	
	public static class PowerEvent {
		public boolean connected;
	}
	
	public static class SelectContacts {
		public int index;
	}
	
	public static class ToastCmdAckEvent {
		public String cmd;
		public int textId;
	}
	
	public static class StopCustomerWizardEvent {
	}
	
	/**
	 * callId has package access, unlike the public string fields, so only code in this package can
	 * read or set it.
	 */
	public static class CallStatusObject {
		
		int callId;
		public String callerId, callerName, voip;
	}
}
