/*
 * Creates self-managed VoIP calls for the Android telecom framework as MyConnection objects, and
 * offers static helpers that walk the connections of every live service to find, claim, cancel,
 * re-route or activate them. Each instance adds itself in onCreate to the static instances list,
 * and onDestroy takes it out. onCreate also creates the Handler that the timed runnables and
 * static helpers post to. An outgoing call that arrives without a uuid is left in STATE_NEW. It
 * then either gets a uuid from proceedOutgoingCall or is disconnected by the cancel runnable.
 * PhoneAndroidService supplies pending place-call values and receives the start-call action.
 */
package com.pridebex.androidlib;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.StatusHints;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.util.Log;

import com.pridebex.phoneandroid.LauncherActivity;
import com.pridebex.phoneandroid.PhoneAndroidActivity;
import com.pridebex.phoneandroid.PhoneAndroidService;
import com.pridebex.phoneandroid.R;

import java.util.ArrayList;
import java.util.Collection;

public class MyConnectionService extends ConnectionService
{
	/**
	 * Keys read from the request extras in createConnection to set the call's uuid, display name
	 * and hold support.
	 */
	public final static String EXTRA_UUID = "com.pridebex.phoneandroid.extra.UUID";
	public final static String EXTRA_NAME = "com.pridebex.phoneandroid.extra.NAME";
	public final static String EXTRA_SUPPORTS_HOLD = "com.pridebex.phoneandroid.extra.SUPPORTS_HOLD";

	/**
	 * Shared by all static helpers, which search every registered service in list order and return
	 * the first match.
	 */
	private static ArrayList<MyConnectionService> instances = new ArrayList<MyConnectionService>();

	@Override
	public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request)
	{
		Log.e(getString(R.string.app_name), "MyConnectionService::onCreateIncomingConnection");
		return createConnection(request, true);
	}

	@Override
	public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request)
	{
		Log.e(getString(R.string.app_name), "MyConnectionService::onCreateIncomingConnectionFailed");
		super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request);
	}

	@Override
	public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request)
	{
		Log.e(getString(R.string.app_name), "MyConnectionService::onCreateOutgoingConnection");
		return createConnection(request, false);
	}

	@Override
	public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request)
	{
		Log.e(getString(R.string.app_name), "MyConnectionService::onCreateOutgoingConnectionFailed");
		super.onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount, request);
	}

	/**
	 * Builds a MyConnection from the request and picks its starting state. Incoming calls ring at
	 * once. An outgoing call with a uuid is started right away. Any other outgoing call waits in
	 * STATE_NEW for a uuid or a timeout.
	 */
	private Connection createConnection(ConnectionRequest request, boolean incoming)
	{
		MyConnection connection = new MyConnection(getApplicationContext(), incoming);
		// PROPERTY_SELF_MANAGED is only available from API 25 upward, so older devices get no
		// connection properties.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
			connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
		connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
		connection.setAudioModeIsVoip(true);
		connection.videoState = request.getVideoState();
		connection.setExtras(request.getExtras());
		// ORs mute into the existing capabilities so that flags already set are kept; hold is
		// added the same way further down.
		connection.setConnectionCapabilities(connection.getConnectionCapabilities() | Connection.CAPABILITY_MUTE);

		Bundle extras = request.getExtras();
		if (extras != null)
		{
			String uuid = extras.getString(EXTRA_UUID);
			// For outgoing calls the extra takes priority, and the value stored by
			// PhoneAndroidService is only a fallback. The stored value is cleared either way, so a
			// pending uuid is used by one connection at most.
			if (!incoming && PhoneAndroidService.isReady())
			{
				if (uuid == null)
					uuid = PhoneAndroidService.instance().cxPlaceCallUUID;
				PhoneAndroidService.instance().cxPlaceCallUUID = null;
			}
			if (uuid != null)
				connection.uuid = uuid;

			String name = extras.getString(EXTRA_NAME);
			if (!incoming && PhoneAndroidService.isReady())
			{
				if (name == null)
					name = PhoneAndroidService.instance().cxPlaceCallName;
				PhoneAndroidService.instance().cxPlaceCallName = null;
			}
			if (name != null)
			{
				connection.setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED);
				connection.setStatusHints(new StatusHints(name, Icon.createWithResource(getApplicationContext(), R.drawable.icon), null));
			}

			// Hold capability is granted only when the extra is present and true; a missing key
			// reads as false.
			boolean supportsHold = extras.getBoolean(EXTRA_SUPPORTS_HOLD, false);
			Log.e(getString(R.string.app_name), "MyConnectionService::createConnection " + uuid + " incoming=" + String.valueOf(incoming) + " hold=" + String.valueOf(supportsHold));
			if (supportsHold)
				connection.setConnectionCapabilities(connection.getConnectionCapabilities() | Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD);
		}

		if (incoming)
		{
			connection.setRinging();
		}
		else if (connection.uuid != null)
		{
			connection.setInitialized();
			// The dialled number is the scheme-specific part of the address, so "tel:12345"
			// becomes "12345". Video is requested for any video state other than audio-only.
			if (PhoneAndroidService.isReady())
				PhoneAndroidService.instance().performStartCallAction(connection.uuid, connection.getAddress().getSchemeSpecificPart(), connection.getCallerDisplayName(), connection.videoState != VideoProfile.STATE_AUDIO_ONLY, false);
		}
		else
		{
			// No uuid yet: the service is started if it isn't running, and setInitialized then
			// moves the call to STATE_NEW, where the helpers that claim or cancel look for it.
			connection.setInitializing();
			if (PhoneAndroidService.isReady())
			{
				PhoneAndroidService.instance().setCallPresentationActivity(PhoneAndroidActivity.class);
				PhoneAndroidService.choosingDialer = false;
			}
			else
			{
				Intent intent = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					startForegroundService(intent);
				else
					startService(intent);
			}
			connection.setInitialized();
			// Removing the pending cancel first leaves one cancel timer per service, restarted by
			// each new outgoing call. It fires after 1500 ms when the service is ready and
			// registered, otherwise after 10000 ms. The launcher runnable fires after 500 ms.
			mHandler.removeCallbacks(cancel_outgoing_connections_runnable);
			mHandler.postDelayed(cancel_outgoing_connections_runnable, PhoneAndroidService.isReady() && PhoneAndroidService.instance().registrationStateUp ? 1500 : 10000);
			mHandler.postDelayed(start_outgoing_connection_runnable, 500);
		}

		Log.e(getString(R.string.app_name), "MyConnectionService::createConnection " + connection.uuid + " " + connection.toString());
		return connection;
	}

	public static ArrayList<MyConnectionService> instances() { return instances; }

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Runnables posted here run on the thread that called onCreate. The static helpers use
		// this field, so they need onCreate to have run first.
		mHandler = new Handler();
		instances.add(this);
	}

	@Override
	synchronized public void onDestroy()
	{
		instances.remove(this);
		super.onDestroy();
	}
    
    /**
     * Returns the first connection whose uuid equals the argument, or null. A null argument never
     * matches, because equals(null) is false.
     */
    public static MyConnection findConnection(String uuid)
	{
		for (int index = 0; index < MyConnectionService.instances().size(); index++)
		{
			MyConnectionService srv = MyConnectionService.instances().get(index);
			// getAllConnections is typed as Connection, so the raw double cast views the
			// collection as MyConnection. This holds because createConnection only ever builds
			// MyConnection objects.
			for (MyConnection con : (Collection<MyConnection>) (Collection) srv.getAllConnections())
				if (con.uuid != null && con.uuid.equals(uuid))
					return con;
		}
		return null;
	}

	/**
	 * Only does anything on API 26 and up; earlier versions return false. Returns true if at least
	 * one dialling, ringing or active call was found. A Bluetooth route is applied 300 ms later by
	 * setAudioRouteRunnable, and any other route is set at once and cancels a pending Bluetooth
	 * change.
	 */
	public static boolean setAudioRoute(int route)
	{
		boolean rc = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			for (int srv_index = 0; srv_index < MyConnectionService.instances().size(); srv_index++)
			{
				MyConnectionService service = MyConnectionService.instances().get(srv_index);
				for (MyConnection conn : (Collection<MyConnection>) (Collection) service.getAllConnections())
				{
					int state = conn.getState();
					if (state == Connection.STATE_DIALING || state == Connection.STATE_RINGING || state == Connection.STATE_ACTIVE)
					{
						// bluetooth route is applied with a delay
						if (route == CallAudioState.ROUTE_BLUETOOTH)
							service.mHandler.postDelayed(service.setAudioRouteRunnable, 300);
						else
						{
							service.mHandler.removeCallbacks(service.setAudioRouteRunnable);
							conn.setAudioRoute(route);
						}
						rc = true;
					}
				}
			}
		}
		return rc;
	}

	/**
	 * Reschedules each service's cancel timer to 1500 ms from now. The timer is posted even when
	 * no call is waiting, in which case it finds nothing to cancel.
	 */
	public static void onRegistrationStateUp()
	{
		for (int index = 0; index < MyConnectionService.instances().size(); index++)
		{
			MyConnectionService service = MyConnectionService.instances().get(index);
			service.mHandler.removeCallbacks(service.cancel_outgoing_connections_runnable);
			service.mHandler.postDelayed(service.cancel_outgoing_connections_runnable, 1500);
		}
	}

	/**
	 * Shortens each service's pending cancel to 100 ms.
	 */
	public static void onRccAppConnected()
	{
		for (int index = 0; index < MyConnectionService.instances().size(); index++)
		{
			MyConnectionService service = MyConnectionService.instances().get(index);
			service.mHandler.removeCallbacks(service.cancel_outgoing_connections_runnable);
			service.mHandler.postDelayed(service.cancel_outgoing_connections_runnable, 100);
		}
	}

	/**
	 * Claims a waiting outgoing call by assigning it the uuid. The first pass looks only for a
	 * call whose address equals addr. If none matches, or addr is null, the second pass takes the
	 * first waiting outgoing call of any address. Returns null when no call is waiting.
	 */
	public static MyConnection proceedOutgoingCall(Uri addr, String uuid)
	{
		if (addr != null)
		{
			for (int index = 0; index < MyConnectionService.instances().size(); index++)
			{
				MyConnectionService service = MyConnectionService.instances().get(index);
				for (MyConnection conn : (Collection<MyConnection>) (Collection) service.getAllConnections())
				{
					if (!conn.incoming && conn.getState() == Connection.STATE_NEW && conn.uuid == null && conn.getAddress().equals(addr))
					{
						conn.uuid = uuid;
						return conn;
					}
				}
			}
		}
		for (int index = 0; index < MyConnectionService.instances().size(); index++)
		{
			MyConnectionService service = MyConnectionService.instances().get(index);
			for (MyConnection conn : (Collection<MyConnection>) (Collection) service.getAllConnections())
			{
				if (!conn.incoming && conn.getState() == Connection.STATE_NEW && conn.uuid == null)
				{
					conn.uuid = uuid;
					return conn;
				}
			}
		}
		return null;
	}

	/**
	 * Uses the same two-pass search as proceedOutgoingCall but disconnects the match with a LOCAL
	 * cause. It stops after the first call and returns whether one was found.
	 */
	public static boolean cancelOutgoingCall(Uri addr)
	{
		if (addr != null)
		{
			for (int index = 0; index < MyConnectionService.instances().size(); index++)
			{
				MyConnectionService service = MyConnectionService.instances().get(index);
				for (MyConnection conn : (Collection<MyConnection>) (Collection) service.getAllConnections())
				{
					if (!conn.incoming && conn.getState() == Connection.STATE_NEW && conn.uuid == null && conn.getAddress().equals(addr))
					{
						conn.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
						conn.destroy();
						return true;
					}
				}
			}
		}
		for (int index = 0; index < MyConnectionService.instances().size(); index++)
		{
			MyConnectionService service = MyConnectionService.instances().get(index);
			for (MyConnection conn : (Collection<MyConnection>) (Collection) service.getAllConnections())
			{
				if (!conn.incoming && conn.getState() == Connection.STATE_NEW && conn.uuid == null)
				{
					conn.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
					conn.destroy();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True if any connection in any service has its incoming-call UI flag set.
	 */
	public static boolean isShowingIncomingCallUi()
	{
		for (int index = 0; index < MyConnectionService.instances().size(); index++)
		{
			MyConnectionService service = MyConnectionService.instances().get(index);
			for (MyConnection conn : (Collection<MyConnection>) (Collection) service.getAllConnections())
			{
				if (conn.isShowingIncomingCallUi)
					return true;
			}
		}
		return false;
	}

	/**
	 * Answers every call whose incoming UI is showing by moving it to the active state.
	 */
	public static void setIncomingCallsActive()
	{
		for (int index = 0; index < MyConnectionService.instances().size(); index++)
		{
			MyConnectionService service = MyConnectionService.instances().get(index);
			for (MyConnection conn : (Collection<MyConnection>) (Collection) service.getAllConnections())
			{
				if (conn.isShowingIncomingCallUi)
					conn.setActive();
			}
		}
	}

	/**
	 * Ends every incoming call that was never claimed, reporting it as missed. Its notification is
	 * cancelled only when the id is non-zero.
	 */
	public static void clearUnclaimedConnections(NotificationManager notifyMgr)
	{
		for (int index = 0; index < MyConnectionService.instances().size(); index++)
		{
			MyConnectionService service = MyConnectionService.instances().get(index);
			for (MyConnection conn : (Collection<MyConnection>) (Collection) service.getAllConnections())
			{
				if (conn.incoming && !conn.claimed)
				{
					if (conn.id != 0)
						notifyMgr.cancel(conn.id);
					conn.setDisconnected(new DisconnectCause(DisconnectCause.MISSED));
					conn.destroy();
				}
			}
		}
	}
	
	private Handler mHandler;

	/**
	 * Unlike the other runnables, this one only ends waiting outgoing calls that belong to the
	 * service that posted it.
	 */
	private Runnable cancel_outgoing_connections_runnable = new Runnable()
	{
		public void run()
		{
			for (MyConnection conn : (Collection<MyConnection>) (Collection) getAllConnections())
			{
				if (!conn.incoming && conn.getState() == Connection.STATE_NEW && conn.uuid == null)
				{
					conn.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
					conn.destroy();
				}
			}
		}
	};

	/**
	 * For each waiting outgoing call in any service, opens LauncherActivity as a new task with the
	 * call's address as data. If PhoneAndroidActivity already exists, its
	 * outgoingCallIntentChecked flag is cleared and its intent replaced first, so it picks up the
	 * new address.
	 */
	private Runnable start_outgoing_connection_runnable = new Runnable()
	{
		public void run()
		{
			for (int index = 0; index < MyConnectionService.instances().size(); index++)
			{
				MyConnectionService service = MyConnectionService.instances().get(index);
				for (MyConnection conn : (Collection<MyConnection>) (Collection) service.getAllConnections())
				{
					Log.e(getString(R.string.app_name), "MyConnectionService::start_outgoing_connection_runnable " + String.valueOf(conn.incoming) + " " + String.valueOf(conn.getState()) + " " + String.valueOf(conn.uuid != null));
					if (!conn.incoming && conn.getState() == Connection.STATE_NEW && conn.uuid == null)
					{
						Intent toLaunch = new Intent().setClass(service, LauncherActivity.class).addFlags(
								Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION).setData(conn.getAddress());
						if (PhoneAndroidActivity.instance() != null)
						{
							PhoneAndroidActivity.instance().outgoingCallIntentChecked = false;
							PhoneAndroidActivity.instance().setIntent(toLaunch);
						}
						startActivity(toLaunch);
					}
				}
			}
		}
	};

	/**
	 * Deferred half of setAudioRoute: applies Bluetooth to every call that is dialling, ringing or
	 * active when it runs, in every service.
	 */
	private Runnable setAudioRouteRunnable = new Runnable()
	{
		public void run()
		{
			for (int srv_index = 0; srv_index < MyConnectionService.instances().size(); srv_index++)
			{
				MyConnectionService service = MyConnectionService.instances().get(srv_index);
				for (MyConnection conn : (Collection<MyConnection>) (Collection) service.getAllConnections())
				{
					int state = conn.getState();
					if (state == Connection.STATE_DIALING || state == Connection.STATE_RINGING || state == Connection.STATE_ACTIVE)
						conn.setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
				}
			}
		}
	};
}
