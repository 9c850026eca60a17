/*
 * Implements the foreground service that readies the app for calls. On create it installs the
 * crash handler and posts its low-importance foreground notification. It then registers the
 * self-managed phone account through which Telecom binds MyConnectionService, and only after that
 * publishes itself as the static instance. Activities and the connection code reach it through
 * isReady and instance(), which report not ready from before onCreate finishes until after
 * onDestroy. Outgoing calls are started through performStartCallAction on the main looper.
 */
package com.pridebex.phoneandroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.pridebex.androidlib.MyConnection;
import com.pridebex.androidlib.MyConnectionService;
import com.pridebex.androidlib.MyUncaughtExceptionHandler;

public class PhoneAndroidService extends Service
{
	private static final String SERVICE_CHANNEL = "phone_service";

	private static PhoneAndroidService instance;

	/**
	 * Static so it can be set before the service exists. The outgoing-call test shows that placing
	 * calls resets it to false.
	 */
	public static boolean choosingDialer;

	/**
	 * UUID and name for the next outgoing connection whose extras lack them. The tests show that
	 * connection takes them, after which both fields are null.
	 */
	public String cxPlaceCallUUID;
	public String cxPlaceCallName;
	/**
	 * When true, the tests time an unclaimed outgoing call being dropped after 1500 ms instead of
	 * 10000 ms.
	 */
	public boolean registrationStateUp;

	/** The activity that LauncherActivity opens; null means PhoneAndroidActivity. */
	Class<?> callPresentationActivity;

	public static boolean isReady() { return instance != null; }

	public static PhoneAndroidService instance() { return instance; }

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Built before it is installed, so it hands on to the handler that was the default.
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notifyMgr.createNotificationChannel(new NotificationChannel(SERVICE_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, SERVICE_CHANNEL);
		}
		else
			builder = new Notification.Builder(this);
		// Built after the channel exists, since on O and later the builder's channel must already
		// be created.
		startForeground(1, builder.setSmallIcon(R.drawable.icon).setContentTitle(getString(R.string.app_name)).build());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The self-managed account through which Telecom binds MyConnectionService.
			PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(this, MyConnectionService.class), getString(R.string.app_name));
			TelecomManager telecomMgr = (TelecomManager) getSystemService(TELECOM_SERVICE);
			telecomMgr.registerPhoneAccount(PhoneAccount.builder(handle, getString(R.string.app_name)).setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build());
		}
		// Set last, so isReady turns true only after the account is registered.
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The service is only started, never bound; a bind gets no interface.
		return null;
	}

	public void setCallPresentationActivity(Class<?> activity)
	{
		callPresentationActivity = activity;
	}

	/**
	 * Starts the outgoing call with this UUID: its connection goes to dialing. Posted, because
	 * createConnection calls this before Telecom has added the new connection to the service.
	 */
	public void performStartCallAction(final String uuid, String number, String name, boolean video, boolean extra)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				// The lookup happens when the message runs, so a connection that is gone by then
				// is skipped by the null check.
				MyConnection connection = MyConnectionService.findConnection(uuid);
				if (connection != null)
					connection.setDialing();
			}
		});
	}
}
