/*
 * Checks MyConnectionService.setAudioRoute against the routes TelecomTest's adapter records. The
 * call returns false with no connection, speaker is forwarded at once, and bluetooth is held for
 * 300 ms, during which a later route cancels it.
 */
package com.pridebex.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.telecom.CallAudioState;

import org.junit.Test;

import java.util.Arrays;

public class AudioRouteTest extends TelecomTest
{
	@Test
	public void routeReachesLiveConnectionsAndBluetoothWaits() throws Exception
	{
		// No connection exists yet, so there is nothing to route and the call reports false.
		assertFalse(MyConnectionService.setAudioRoute(CallAudioState.ROUTE_SPEAKER));

		call("alice@example.org", extras("uuid-1", "Alice"), true);
		assertTrue(MyConnectionService.setAudioRoute(CallAudioState.ROUTE_SPEAKER));
		assertEquals(Arrays.asList(CallAudioState.ROUTE_SPEAKER), audioRoutes);

		assertTrue(MyConnectionService.setAudioRoute(CallAudioState.ROUTE_BLUETOOTH));
		// At 299 ms the bluetooth switch is still pending; the next millisecond delivers it.
		idleFor(299);
		assertEquals(1, audioRoutes.size());
		idleFor(1);
		assertEquals(Arrays.asList(CallAudioState.ROUTE_SPEAKER, CallAudioState.ROUTE_BLUETOOTH), audioRoutes);

		// Another route before the delay runs out cancels the pending bluetooth switch.
		MyConnectionService.setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
		MyConnectionService.setAudioRoute(CallAudioState.ROUTE_EARPIECE);
		// A full 300 ms later only earpiece was added, so the cancelled bluetooth switch never
		// arrives.
		idleFor(300);
		assertEquals(Arrays.asList(CallAudioState.ROUTE_SPEAKER, CallAudioState.ROUTE_BLUETOOTH, CallAudioState.ROUTE_EARPIECE), audioRoutes);
	}
}
