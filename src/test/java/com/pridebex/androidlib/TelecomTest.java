/*
 * Base class for the androidlib tests. Before each test it creates MyConnectionService, wraps its
 * binder as IConnectionService, and attaches a dynamic-proxy adapter, so connections are created
 * and reported along the framework's own path. call() builds a request with a sip: address, sends
 * createConnection under a unique call id, runs the main looper, and finds the resulting
 * MyConnection by that Telecom call id. Time moves only through idleFor on Robolectric's main
 * looper, which is how the tests observe delayed work.
 */
package com.pridebex.androidlib;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;

import com.android.internal.telecom.IConnectionService;
import com.android.internal.telecom.IConnectionServiceAdapter;
import com.android.internal.telecom.RemoteServiceCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Does Telecom's part for the tests: binds MyConnectionService and asks it for connections
 * through its binder, as the framework does. Its adapter answers that there are no remote
 * connection services and keeps the audio routes that connections hand on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TelecomTest
{
	protected ServiceController<MyConnectionService> connectionService;
	protected IConnectionService binder;
	protected PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(RuntimeEnvironment.getApplication(), MyConnectionService.class), "test");
	/**
	 * Filled by the adapter's setAudioRoute case in arrival order; the audio route test compares
	 * it whole.
	 */
	protected List<Integer> audioRoutes = new ArrayList<Integer>();
	/**
	 * Source of call ids call1, call2 and so on, unique within one test.
	 */
	private int calls;

	@Before
	public void bindConnectionService() throws RemoteException
	{
		connectionService = Robolectric.buildService(MyConnectionService.class).create();
		// onBind with SERVICE_INTERFACE returns ConnectionService's own binder, the interface
		// Telecom talks to.
		binder = IConnectionService.Stub.asInterface(connectionService.get().onBind(new Intent(ConnectionService.SERVICE_INTERFACE)));
		// A real binder gives the proxy an identity: asBinder returns it and hashCode comes from
		// it.
		final Binder token = new Binder();
		InvocationHandler adapter = new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
			{
				switch (method.getName())
				{
					case "asBinder": return token;
					case "hashCode": return token.hashCode();
					case "equals": return proxy == args[0];
					// ConnectionService waits for this answer before it handles createConnection,
					// so empty lists let it proceed with no remote services.
					case "queryRemoteConnectionServices": ((RemoteServiceCallback) args[0]).onResult(Collections.<ComponentName>emptyList(), Collections.<IBinder>emptyList()); break;
					// args[1] is the route, after the call id.
					case "setAudioRoute": audioRoutes.add((Integer) args[1]); break;
				}
				// Every other adapter call is accepted and ignored; null also serves as the return
				// for void methods.
				return null;
			}
		};
		binder.addConnectionServiceAdapter((IConnectionServiceAdapter) Proxy.newProxyInstance(IConnectionServiceAdapter.class.getClassLoader(), new Class<?>[] { IConnectionServiceAdapter.class }, adapter), null);
		// Lets the work queued by attaching the adapter run before the test begins.
		idleFor(0);
	}

	@After
	public void unbindConnectionService()
	{
		// Pairs with the create in bindConnectionService, so each test gets a fresh service.
		connectionService.destroy();
	}

	protected ConnectionRequest request(String address, Bundle extras, boolean incoming)
	{
		// Every address gets the sip: scheme, so getSchemeSpecificPart returns the bare address.
		return new ConnectionRequest.Builder().setAccountHandle(handle).setAddress(Uri.parse("sip:" + address)).setExtras(extras).setShouldShowIncomingCallUi(incoming).build();
	}

	/** Creates a connection as Telecom does and returns it once the main looper has run. */
	protected MyConnection call(String address, Bundle extras, boolean incoming) throws RemoteException
	{
		// Pre-increment, so the first call id is call1.
		String callId = "call" + ++calls;
		binder.createConnection(handle, callId, request(address, extras, incoming), incoming, false, null);
		// The connection is created from a main-looper message, so it exists only after this runs.
		idleFor(0);
		for (Connection connection : connectionService.get().getAllConnections())
			if (callId.equals(connection.getTelecomCallId()))
				return (MyConnection) connection;
		// Null when the service made no connection under this id.
		return null;
	}

	protected static void idleFor(long millis)
	{
		// Runs every main-looper task that falls due within the span; idleFor(0) runs only what is
		// due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static Bundle extras(String uuid, String name)
	{
		Bundle extras = new Bundle();
		// A null uuid or name is stored as a null entry, which the hold test relies on.
		extras.putString(MyConnectionService.EXTRA_UUID, uuid);
		extras.putString(MyConnectionService.EXTRA_NAME, name);
		return extras;
	}
}
