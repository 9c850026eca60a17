/*
 * Covers outgoing calls that Telecom hands to MyConnectionService. A call that has a UUID and
 * name, from its extras or from the service's cxPlaceCall fields, dials at once. A call without
 * them waits while the service opens the launcher with its address so the phone screen can claim
 * it. An unclaimed call is dropped with cause LOCAL after 10000 ms without the phone service,
 * after 1500 ms once registration is up, and within 100 ms of onRccAppConnected.
 * cancelOutgoingCall drops the waiting call with a given address.
 */
package com.pridebex.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

import com.pridebex.phoneandroid.LauncherActivity;
import com.pridebex.phoneandroid.PhoneAndroidActivity;
import com.pridebex.phoneandroid.PhoneAndroidService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public class OutgoingCallTest extends TelecomTest
{
	private Application app = RuntimeEnvironment.getApplication();
	private ServiceController<PhoneAndroidService> phoneService;

	/**
	 * Keeps the controller so the After method can destroy it; otherwise the service's static
	 * instance would carry into the next test.
	 */
	private PhoneAndroidService startPhoneService()
	{
		phoneService = Robolectric.buildService(PhoneAndroidService.class).create();
		return phoneService.get();
	}

	@After
	public void stopPhoneService()
	{
		if (phoneService != null)
			phoneService.destroy();
	}

	/**
	 * Every dropped outgoing call in these tests ends disconnected with cause LOCAL.
	 */
	private static void assertDropped(MyConnection connection)
	{
		assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
		assertEquals(DisconnectCause.LOCAL, connection.getDisconnectCause().getCode());
	}

	@Test
	public void callPlacedByTheAppDials() throws Exception
	{
		PhoneAndroidService service = startPhoneService();
		MyConnection fromExtras = call("bob@example.org", extras("uuid-1", "Bob"), false);
		assertEquals(Connection.STATE_DIALING, fromExtras.getState());
		assertEquals("uuid-1", fromExtras.uuid);
		assertEquals("Bob", fromExtras.getCallerDisplayName());

		// With empty extras the connection takes these service fields, and the assertions below
		// show both are used once and cleared.
		service.cxPlaceCallUUID = "uuid-2";
		service.cxPlaceCallName = "Carol";
		MyConnection fromService = call("carol@example.org", new Bundle(), false);
		assertEquals(Connection.STATE_DIALING, fromService.getState());
		assertEquals("uuid-2", fromService.uuid);
		assertEquals("Carol", fromService.getCallerDisplayName());
		assertNull(service.cxPlaceCallUUID);
		assertNull(service.cxPlaceCallName);
	}

	@Test
	public void waitingCallIsClaimedByTheRunningPhoneScreenThroughTheLauncher() throws Exception
	{
		startPhoneService();
		ActivityController<PhoneAndroidActivity> phone = Robolectric.buildActivity(PhoneAndroidActivity.class).setup();
		// Set before the calls; placing them resets it to false.
		PhoneAndroidService.choosingDialer = true;
		MyConnection first = call("dave@example.org", new Bundle(), false);
		MyConnection second = call("erin@example.org", new Bundle(), false);
		assertFalse(PhoneAndroidService.choosingDialer);

		// Gives the service time to open the launcher for a waiting call. Which of the two calls
		// it chose is read from the intent data rather than assumed.
		idleFor(500);
		// The running phone screen holds the last address the service opened the launcher with.
		Intent launch = phone.get().getIntent();
		assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
		MyConnection launched = launch.getData().equals(first.getAddress()) ? first : second;
		MyConnection other = launched == first ? second : first;

		// Cleared so the next started activity is the launcher's forward and not an earlier start.
		shadowOf(app).clearNextStartedActivities();
		ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup();
		Intent toPhone = shadowOf(app).getNextStartedActivity();
		assertEquals(PhoneAndroidActivity.class.getName(), toPhone.getComponent().getClassName());
		assertEquals(launched.getAddress(), toPhone.getData());
		// singleTask brings the running phone screen back, which checks its intent again.
		phone.pause().resume();
		// Runs the posted performStartCallAction that moves the claimed call to dialing.
		idleFor(0);
		try
		{
			// Only the claimed call got a UUID and dialed; the other still waits as new with no
			// UUID.
			assertNotNull(launched.uuid);
			assertEquals(Connection.STATE_DIALING, launched.getState());
			assertNull(other.uuid);
			assertEquals(Connection.STATE_NEW, other.getState());
		}
		finally
		{
			phone.destroy();
			launcher.destroy();
		}
	}

	@Test
	public void unclaimedCallIsDroppedAfterItsWait() throws Exception
	{
		MyConnection beforeStart = call("frank@example.org", new Bundle(), false);
		// Placing a call with no phone service running starts PhoneAndroidService.
		assertEquals(PhoneAndroidService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Without a service instance the wait is 10000 ms: the call is still new at 9999 ms and
		// dropped on the next millisecond.
		idleFor(9999);
		assertEquals(Connection.STATE_NEW, beforeStart.getState());
		idleFor(1);
		assertDropped(beforeStart);

		// With registration up, the same wait shortens to 1500 ms.
		startPhoneService().registrationStateUp = true;
		MyConnection registered = call("grace@example.org", new Bundle(), false);
		idleFor(1499);
		assertEquals(Connection.STATE_NEW, registered.getState());
		idleFor(1);
		assertDropped(registered);

		MyConnection rccConnected = call("heidi@example.org", new Bundle(), false);
		MyConnectionService.onRccAppConnected();
		// After onRccAppConnected the waiting call is gone within 100 ms.
		idleFor(100);
		assertDropped(rccConnected);
	}

	@Test
	public void cancelOutgoingCallDropsTheMatchingCall() throws Exception
	{
		startPhoneService();
		MyConnection other = call("ivan@example.org", new Bundle(), false);
		MyConnection matching = call("judy@example.org", new Bundle(), false);
		// Only the call with this address is dropped; the other stays new.
		assertTrue(MyConnectionService.cancelOutgoingCall(matching.getAddress()));
		assertDropped(matching);
		assertEquals(Connection.STATE_NEW, other.getState());
		// A null address returns true; the already dropped address then returns false.
		assertTrue(MyConnectionService.cancelOutgoingCall(null));
		assertFalse(MyConnectionService.cancelOutgoingCall(matching.getAddress()));
	}
}
