/*
 * Holds the product flavor name read from resources and answers feature questions by comparing it
 * with fixed flavor names. One runtime flag adds LDAP for the "regular" flavor. loadResources must
 * run with a non-null context before any query other than productFlavor, because those call
 * sFlavor.equals directly.
 */
package com.lanvalio.ixound;

import android.content.Context;

public class Configurator {
	private static String sFlavor = null;
	private static boolean sOptionnalLdap = false;
	
	public static void loadResources( Context context ) {
		if ( context != null )
			sFlavor = context.getResources().getString(R.string.flavor_name);
	}

	/**
	 * This is the only query that tolerates an unloaded flavor; it returns false until
	 * loadResources has run.
	 */
	public static boolean productFlavor( String flavor ) {
		if ( sFlavor == null )
			return false;
		
		return sFlavor.equals(flavor);
	}

	public static boolean customerFlavor() {
		return (!sFlavor.equals("regular"));
	}

	public static boolean isMinimalCellular() {
		return sFlavor.equals("keyyo");
	}

	public static boolean isSkype() {
		return !(sFlavor.equals("keyyo") || sFlavor.equals("aa"));
	}

	public static boolean isForwardToMobile() {
		return sFlavor.equals("keyyo");
	}

	/**
	 * LDAP is always on for "keyyo", follows the flag set by setOptionnalLdap for "regular", and
	 * is off for every other flavor.
	 */
	public static boolean isLdap() {
		if ( sFlavor.equals("keyyo") )
			return true;
		
		if ( sFlavor.equals("regular") )
			return sOptionnalLdap;
		
		return false;
	}
	static public void setOptionnalLdap( boolean optionnalLdap ) {
		sOptionnalLdap = optionnalLdap;
	}

	public static boolean isCellularVoipOffline() {
		return sFlavor.equals("keyyo");
	}

	public static boolean isCustomerSetupWizard() {
		return sFlavor.equals("keyyo"); 
	}
	public static boolean isMinimalDockInterface() {
		return sFlavor.equals("alu"); 
	}
	public static String customerUrlString() {
		return sFlavor.equals("keyyo")? "http://www.provider.example/nvxappdefault": "";
	}
}
