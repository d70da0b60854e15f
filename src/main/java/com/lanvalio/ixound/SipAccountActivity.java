/*
 * Hosts one SIP account screen in R.id.container and uses intent extras to choose which fragment
 * to create: the wizard fragment, or a SipAccountListFragment set up with a style code and, for
 * some modes, the template extra. The boolean extras are strings parsed by NVXUtils.booleanValue
 * and are checked in a fixed priority: wizard, cache template, sign-in, provisioning, new account,
 * then the plain list. The up button finishes the activity.
 */
package com.lanvalio.ixound;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.lanvalio.ixound.sip.SipAccountListFragment;
import com.lanvalio.ixound.tools.NVXUtils;

/**
 *
 * SIP Accounts management
 *
 */
public class SipAccountActivity extends NVXBaseActivity {
	
	/**
	 * Fragment tags; SIP_ACCOUNT_TAG and SIP_WIZARD_TAG also decide whether onCreate builds a fragment.
	 */
	public static final String SIP_ACCOUNT_TAG = "sip_account_tag";
	public static final String SIP_CHOICE_TAG = "sip_choice_tag";
	public static final String SIP_WIZARD_TAG = "sip_wizard_tag";

	/**
	 * Every extra is read with getStringExtra, so flags must be sent as strings; an extra sent as
	 * a boolean reads as null here.
	 */
	public final static String EXTRA_TITLE = "com.lanvalio.ixound.sipaccount.TITLE";
	public final static String EXTRA_TEMPLATE = "com.lanvalio.ixound.sipaccount.TEMPLATE";
	public final static String EXTRA_NEW = "com.lanvalio.ixound.sipaccount.NEW";
	public final static String EXTRA_SIGNIN = "com.lanvalio.ixound.sipaccount.SIGNIN";
	public final static String EXTRA_PROVISIONING = "com.lanvalio.ixound.sipaccount.PROVISIONING";
	public final static String EXTRA_WIZARD = "com.lanvalio.ixound.sipaccount.WIZARD";
	public final static String EXTRA_CACHE_TEMPLATE = "com.lanvalio.ixound.sipaccount.CACHE_TEMPLATE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar bar = getActionBar();
		bar.setHomeButtonEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent();
		// A missing title or template falls back to an empty string through NVXUtils.string.
		String title = NVXUtils.string(intent.getStringExtra(EXTRA_TITLE), ""); 
		String template = NVXUtils.string(intent.getStringExtra(EXTRA_TEMPLATE), "");

		boolean newAccount = NVXUtils.booleanValue(intent.getStringExtra(EXTRA_NEW));
		boolean signIn = NVXUtils.booleanValue(intent.getStringExtra(EXTRA_SIGNIN));
		boolean provisioning = NVXUtils.booleanValue(intent.getStringExtra(EXTRA_PROVISIONING));
		boolean wizard = NVXUtils.booleanValue(intent.getStringExtra(EXTRA_WIZARD)); 
		boolean cacheWizard = NVXUtils.booleanValue(intent.getStringExtra(EXTRA_CACHE_TEMPLATE));

		setTitle(title);

		setContentView(R.layout.activity_menu_blank);

		// A tagged list or wizard fragment already present means it was restored, and none is added again.
		SipAccountListFragment sipAccountList = (SipAccountListFragment) getFragmentManager().findFragmentByTag(SIP_ACCOUNT_TAG);
		
		if (sipAccountList == null && getFragmentManager().findFragmentByTag(SIP_WIZARD_TAG) == null) {
			// Only the first true flag counts; for example, with wizard and signIn both true, only
			// the wizard fragment is added.
			if (wizard)
			{
				SipWizardFragment wizardFragment = new SipWizardFragment();
				getFragmentManager().
				beginTransaction().
				replace(R.id.container, wizardFragment, SIP_WIZARD_TAG).
				commit();
			}
			else if(cacheWizard)
			{
				SipAccountListFragment mySip = new SipAccountListFragment();
				// The style codes 5, 1, 4, 3 and 0 are passed to SipAccountListFragment as they
				// stand; only the cache, provisioning and new-account modes also receive the
				// template.
				mySip.setStyle(5);
				mySip.setMultiTemplate(template);
				getFragmentManager().
				beginTransaction().
				replace(R.id.container, mySip, SIP_ACCOUNT_TAG).
				commit();
			}
			else if(signIn)
			{
				SipAccountListFragment mySip = new SipAccountListFragment();
				mySip.setStyle(1);
				getFragmentManager().
				beginTransaction().
				replace(R.id.container, mySip, SIP_ACCOUNT_TAG).
				commit();
			}
			else if(provisioning)
			{
				SipAccountListFragment mySip = new SipAccountListFragment();
				mySip.setStyle(4);
				mySip.setMultiTemplate(template);
				getFragmentManager().
				beginTransaction().
				replace(R.id.container, mySip, SIP_ACCOUNT_TAG).
				commit();
			}
			else if(newAccount)
			{
				SipAccountListFragment mySip = new SipAccountListFragment();
				mySip.setStyle(3);
				mySip.setMultiTemplate(template);
				getFragmentManager().
				beginTransaction().
				replace(R.id.container, mySip, SIP_ACCOUNT_TAG).
				commit();
			}
			else
			{
				// The fallback when no flag is set: the account list with style 0 and no template.
				SipAccountListFragment myAccounts = new SipAccountListFragment();
				myAccounts.setStyle(0);
				getFragmentManager().
				beginTransaction().
				replace(R.id.container, myAccounts, SIP_ACCOUNT_TAG).
				commit();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = false;
	    
	    // Only the home item is handled; any other item returns false without calling super.
	    if (item.getItemId() == android.R.id.home)
	    {
	    	finish();
	    	result = true;
	    }
		
		return result;
	}
}
