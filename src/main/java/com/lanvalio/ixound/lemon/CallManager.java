/*
 * Holds in-call state in one lazily created CallManager and two static strings, read and written
 * by the in-call screens. callActive does not cache: each call asks the engine.
 */
package com.lanvalio.ixound.lemon;

import lemon.engine.LemonEngine;

/**
 * Call state shared by the in-call screens. inCallAction is the action the in-call screen was
 * opened for (0 none, 1 forward, 2 contact, 3 keyboard); LemonDataExchange.makeInCallAction
 * sends a number as that action. cachedNumber is the number shown on the keypad, previousNumber
 * the last one called from it, so a new keypad view can restore or recall them.
 */
public class CallManager {

	/**
	 * volatile together with the check made twice in getDefault creates exactly one instance, even
	 * when two threads call it at once.
	 */
	static private volatile CallManager defaultInstance = null;

	public static String cachedNumber = "";
	public static String previousNumber = "";

	public int inCallAction;

	static public CallManager getDefault() {
		if (defaultInstance == null) {
			synchronized (CallManager.class) {
				if (defaultInstance == null) {
					defaultInstance = new CallManager();
				}
			}
		}
		return defaultInstance;
	}

	/**
	 * True while the engine has a call in progress.
	 */
	public static boolean callActive() {
		return LemonEngine.getInstance().callInProgress();
	}
}
