/*
 * A trampoline activity that picks its target only from PhoneAndroidService's static state, so it
 * never waits for the service to start.
 */
package com.pridebex.phoneandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher entry: opens the activity that presents calls with this intent's data (the address
 * of an outgoing call waiting to be claimed) and finishes.
 */
public class LauncherActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Class<?> activity = PhoneAndroidActivity.class;
		// Falls back to PhoneAndroidActivity until the service exists and has a presentation
		// activity set.
		if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().callPresentationActivity != null)
			activity = PhoneAndroidService.instance().callPresentationActivity;
		startActivity(new Intent(this, activity).setData(getIntent().getData()));
		finish();
	}
}
