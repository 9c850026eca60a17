/*
 * Walks the app's start path in Robolectric. The package's launch intent opens LauncherActivity,
 * which forwards to PhoneAndroidActivity and finishes. That activity starts PhoneAndroidService.
 * The created service is ready, runs in the foreground, has made MyUncaughtExceptionHandler the
 * default handler, and has registered a self-managed phone account for MyConnectionService. Each
 * component is built from the intent the previous one sent, so the real handoff between them is
 * what gets checked.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.pridebex.androidlib.MyConnectionService;
import com.pridebex.androidlib.MyUncaughtExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launcherOpensPhoneScreenWhichStartsTheRegisteredForegroundService()
	{
		Application app = RuntimeEnvironment.getApplication();
		// Saved because the service replaces the JVM-wide default handler; the finally block
		// restores it so later tests do not inherit it.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

		// No service exists yet, so isReady is false and the launcher must pick
		// PhoneAndroidActivity.
		ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		assertTrue(launcher.get().isFinishing());
		Intent phoneIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(PhoneAndroidActivity.class.getName(), phoneIntent.getComponent().getClassName());

		// setup runs onCreate, which publishes the static instance and starts the service.
		ActivityController<PhoneAndroidActivity> phone = Robolectric.buildActivity(PhoneAndroidActivity.class, phoneIntent).setup();
		assertEquals(phone.get(), PhoneAndroidActivity.instance());
		Intent serviceIntent = shadowOf(app).getNextStartedService();
		assertEquals(PhoneAndroidService.class.getName(), serviceIntent.getComponent().getClassName());

		// Robolectric only records the started service, so the test creates it from that intent.
		ServiceController<PhoneAndroidService> service = Robolectric.buildService(PhoneAndroidService.class, serviceIntent).create().startCommand(0, 1);
		try
		{
			assertTrue(PhoneAndroidService.isReady());
			assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
			assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler);

			TelecomManager telecomMgr = app.getSystemService(TelecomManager.class);
			// The account registered in onCreate is the first self-managed one.
			PhoneAccountHandle handle = telecomMgr.getSelfManagedPhoneAccounts().get(0);
			assertEquals(MyConnectionService.class.getName(), handle.getComponentName().getClassName());
			assertTrue(telecomMgr.getPhoneAccount(handle).hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED));
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(previous);
			service.destroy();
			phone.destroy();
		}
	}
}
