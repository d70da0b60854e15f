/*
 * Static helpers that accept null or malformed input without throwing, except sha1Hash on null
 * text. They cover a fallback for null strings, a strict truthy check, a lowercase hex SHA-1
 * digest, null-aware equality and emptiness, int parsing that falls back to 0, short date-time
 * text, a check that a string looks like a SIP address, and a contacts phone-lookup URI. They keep
 * no state, so they can be called in any order and from any thread.
 */
package com.lanvalio.ixound.tools;

import android.net.Uri;
import android.provider.ContactsContract;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Small null-safe helpers for strings, numbers, dates and URIs.
 */
public class NVXUtils {

	/**
	 * user@host or sip:user@host
	 */
	private static final Pattern SIP_URI = Pattern.compile("^(sips?:)?[^@:\\s]+@[^@\\s]+$");

	public static String string(String value, String fallback) {
		return value != null ? value : fallback;
	}

	public static boolean booleanValue(String value) {
		// Only the exact strings "true" and "1" count, and case matters, so "TRUE", "yes", "" and
		// null all give false.
		return "true".equals(value) || "1".equals(value);
	}

	public static String sha1Hash(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			StringBuilder hex = new StringBuilder();
			// %02x writes each digest byte as two lowercase hex digits, with -1 as "ff", so the
			// 20-byte digest becomes 40 characters; a null text throws a NullPointerException
			// here.
			for (byte b : digest.digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this checked exception is turned into an
			// unchecked one rather than passed to callers.
			throw new IllegalStateException(e);
		}
	}

	public static boolean safeEquals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean stringEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static int safeParseInt(String value) {
		try {
			// A null, empty, non-numeric or out-of-range value such as "3000000000" throws
			// NumberFormatException, so all of them return 0 and callers can't tell them from a
			// real "0".
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String getDate(long millis) {
		// Uses the default locale and time zone, so the same millis can format differently on
		// other devices.
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(millis));
	}

	public static boolean isUriValid(String value) {
		// An optional "sip:" or "sips:" prefix, then a user part with no '@', ':' or whitespace,
		// then '@' and a host with no '@': "sip:bob@host" matches, while "host", "a@b@c" and
		// "tel:1@x" do not.
		return value != null && SIP_URI.matcher(value).matches();
	}

	public static Uri contentPhoneLookupUri(String number) {
		// A null or empty number gives null instead of a URI, so callers must check the result
		// before querying.
		if (stringEmpty(number)) {
			return null;
		}
		// Uri.encode escapes spaces, '+' and other reserved characters, so the number stays a
		// single path segment of the filter URI.
		return Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
	}
}
