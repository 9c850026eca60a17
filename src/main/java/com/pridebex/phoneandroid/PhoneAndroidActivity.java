/*
 * Implements the phone screen. Creating it starts PhoneAndroidService, and a resume after the
 * service is ready checks its intent once for an outgoing call's address. That address goes to
 * MyConnectionService.proceedOutgoingCall with a fresh random UUID. A returned connection is
 * started through performStartCallAction, which moves it to dialing. The static instance lets
 * other code reach the live screen.
 */
package com.pridebex.phoneandroid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.VideoProfile;

import com.pridebex.androidlib.MyConnection;
import com.pridebex.androidlib.MyConnectionService;

import java.util.UUID;

public class PhoneAndroidActivity extends Activity
{
	private static PhoneAndroidActivity instance;

	/** Cleared when the intent carries an outgoing call that is still to be claimed. */
	public boolean outgoingCallIntentChecked;

	public static PhoneAndroidActivity instance() { return instance; }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		Intent intent = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
		// From O on, a service started this way must go to the foreground, which
		// PhoneAndroidService.onCreate does.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			startForegroundService(intent);
		else
			startService(intent);
	}

	/**
	 * Claims the outgoing call whose address the intent carries and starts it; the check waits
	 * for the service, which starts the call.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// While the service is not ready the flag stays false, so a later resume tries again.
		if (!outgoingCallIntentChecked && PhoneAndroidService.isReady())
		{
			outgoingCallIntentChecked = true;
			Uri addr = getIntent().getData();
			// The flag is already set, so an intent without data is not checked again.
			if (addr == null)
				return;
			// A null result means no waiting call was handed over, and nothing is started.
			MyConnection connection = MyConnectionService.proceedOutgoingCall(addr, UUID.randomUUID().toString());
			if (connection != null)
				PhoneAndroidService.instance().performStartCallAction(connection.uuid, connection.getAddress().getSchemeSpecificPart(), connection.getCallerDisplayName(), connection.videoState != VideoProfile.STATE_AUDIO_ONLY, false);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Clears the static only if no newer screen has replaced it, so a late destroy of an old
		// instance keeps the current one.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
}
