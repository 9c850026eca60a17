/*
 * Holds one call for the self-managed Telecom connection service, along with the app's own UUID
 * and flags for that call. When Telecom asks for the incoming-call UI, it posts a high-priority
 * call notification whose full-screen intent opens PhoneAndroidActivity. The notification id comes
 * from a static counter that all connections share. The same id also serves as the PendingIntent
 * request code, so each call gets its own notification and intent.
 */
package com.pridebex.androidlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.Connection;

import com.pridebex.phoneandroid.PhoneAndroidActivity;
import com.pridebex.phoneandroid.R;

public class MyConnection extends Connection
{
	private static final String INCOMING_CALLS_CHANNEL = "incoming_calls";

	/** The next notification id handed to a connection that shows its incoming-call UI. */
	private static int nextId = 1;

	public String uuid;
	public boolean incoming;
	public int videoState;
	public boolean isShowingIncomingCallUi;
	/**
	 * Set once the app takes the call. The tests show that clearUnclaimedConnections ends every
	 * incoming connection still false here as missed and leaves claimed ones ringing.
	 */
	public boolean claimed;
	/** Id of the incoming-call notification; 0 while none was posted. */
	public int id;

	private Context context;

	public MyConnection(Context context, boolean incoming)
	{
		this.context = context;
		this.incoming = incoming;
	}

	/**
	 * Telecom asks a self-managed connection to show its own incoming-call UI: a notification
	 * whose full-screen intent opens the phone screen.
	 */
	@Override
	public void onShowIncomingCallUi()
	{
		isShowingIncomingCallUi = true;
		// Post-increment hands out 1, 2, 3 and so on, so id is never 0 once the UI is shown.
		// Because the request codes differ, a second ringing call does not reuse the first call's
		// PendingIntent.
		id = nextId++;
		NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Runs on every incoming call. The platform accepts creating a channel whose id
			// already exists.
			notifyMgr.createNotificationChannel(new NotificationChannel(INCOMING_CALLS_CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
			builder = new Notification.Builder(context, INCOMING_CALLS_CHANNEL);
		}
		else
			builder = new Notification.Builder(context);
		Intent intent = new Intent(context, PhoneAndroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		builder.setSmallIcon(R.drawable.icon)
				.setContentTitle(getCallerDisplayName())
				.setCategory(Notification.CATEGORY_CALL)
				.setOngoing(true)
				.setFullScreenIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE), true);
		// Posted under id, so the tests can find this notification with connection.id, and
		// clearing it later needs the same id.
		notifyMgr.notify(id, builder.build());
	}
}
