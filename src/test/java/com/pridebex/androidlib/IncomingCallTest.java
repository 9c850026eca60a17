/*
 * Drives incoming calls through TelecomTest's Telecom binder and checks what MyConnectionService
 * builds. It expects a ringing, self-managed VoIP connection named from the extras, with hold
 * capabilities only when EXTRA_SUPPORTS_HOLD is set, and found by its UUID. It also covers the
 * incoming-call notification, answering, ending unclaimed calls as missed, and the service's
 * handling of a failed creation.
 */
package com.pridebex.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class IncomingCallTest extends TelecomTest
{
	/**
	 * Robolectric's shadow of this manager lets the tests read posted notifications by id.
	 */
	private NotificationManager notifyMgr = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

	@Test
	public void incomingCallRingsShowsItsNotificationAndIsAnswered() throws Exception
	{
		Bundle extras = extras("uuid-1", "Alice");
		extras.putBoolean(MyConnectionService.EXTRA_SUPPORTS_HOLD, true);
		MyConnection connection = call("alice@example.org", extras, true);

		assertEquals(Connection.STATE_RINGING, connection.getState());
		assertEquals("Alice", connection.getCallerDisplayName());
		assertEquals("Alice", connection.getStatusHints().getLabel());
		assertTrue(connection.getAudioModeIsVoip());
		// Compares the whole mask, so no property besides self-managed may be set.
		assertEquals(Connection.PROPERTY_SELF_MANAGED, connection.getConnectionProperties());
		int capabilities = Connection.CAPABILITY_MUTE | Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD;
		// Masking checks that these three bits are on without requiring the other capabilities to
		// match.
		assertEquals(capabilities, connection.getConnectionCapabilities() & capabilities);
		assertSame(connection, MyConnectionService.findConnection("uuid-1"));

		assertTrue(MyConnectionService.isShowingIncomingCallUi());
		// connection.id was assigned when the incoming UI was shown, and the notification is found
		// under it.
		Notification notification = shadowOf(notifyMgr).getNotification(connection.id);
		assertEquals("Alice", shadowOf(notification).getContentTitle());
		assertNotNull(notification.fullScreenIntent);

		MyConnectionService.setIncomingCallsActive();
		assertEquals(Connection.STATE_ACTIVE, connection.getState());
	}

	@Test
	public void holdOnlyWhenAskedAndNullUuidNeverMatches() throws Exception
	{
		MyConnection connection = call("bob@example.org", extras(null, "Bob"), true);
		assertEquals(0, connection.getConnectionCapabilities() & (Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD));
		// The connection above was created with a null UUID, yet looking up null still finds
		// nothing.
		assertNull(MyConnectionService.findConnection(null));
	}

	@Test
	public void unclaimedIncomingCallsEndAsMissed() throws Exception
	{
		MyConnection unclaimed = call("carol@example.org", extras("uuid-2", "Carol"), true);
		MyConnection claimed = call("dave@example.org", extras("uuid-3", "Dave"), true);
		// Set directly, as the app does once it takes over a call.
		claimed.claimed = true;

		// Receives the manager so it can cancel the notification of each call it ends.
		MyConnectionService.clearUnclaimedConnections(notifyMgr);

		assertEquals(DisconnectCause.MISSED, unclaimed.getDisconnectCause().getCode());
		assertTrue(shadowOf(unclaimed).isDestroyed());
		assertNull(shadowOf(notifyMgr).getNotification(unclaimed.id));
		// The claimed call is left ringing and keeps its notification.
		assertEquals(Connection.STATE_RINGING, claimed.getState());
		assertNotNull(shadowOf(notifyMgr).getNotification(claimed.id));
	}

	@Test
	public void failedCreationReachesTheService() throws Exception
	{
		binder.createConnectionFailed(handle, "failed", request("eve@example.org", null, true), true, null);
		// The failure is handled on the main looper, so it must run before the log is searched.
		idleFor(0);
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			logged |= item.msg.equals("MyConnectionService::onCreateIncomingConnectionFailed");
		assertTrue(logged);
	}
}
