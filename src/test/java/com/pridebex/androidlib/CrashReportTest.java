/*
 * Tests the crash handler that PhoneAndroidService installs. On an uncaught exception it writes a
 * report into the app's Download folder on external storage only when the storage state is
 * mounted. In every case it passes the exception on to the handler that was the default before it.
 * The report's first line is a timestamp and the second is the exception's toString.
 */
package com.pridebex.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.pridebex.phoneandroid.PhoneAndroidService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest
{
	private Throwable handedOn;

	@Test
	public void crashIsWrittenToDownloadWhenMountedAndAlwaysHandedOn() throws Exception
	{
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Installed first so the service's handler captures this recorder as the one to hand on
		// to.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			public void uncaughtException(Thread t, Throwable e)
			{
				handedOn = e;
			}
		});
		ServiceController<PhoneAndroidService> phoneService = Robolectric.buildService(PhoneAndroidService.class).create();
		// The installed handler is taken and the JVM default restored at once, so the crashes
		// below call it directly rather than through a real thread.
		Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(previous);
		// The handler is still called after the service is destroyed, showing it keeps working on
		// its own.
		phoneService.destroy();
		File report = new File(Environment.getExternalStorageDirectory(), "Android/data/com.pridebex.clientandroid13r3/files/Download/" + MyUncaughtExceptionHandler.EXCEPTION_FILE_NAME);

		// Unmounted storage: the exception is still handed on, but no report file appears.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		RuntimeException crash = new RuntimeException("boom");
		installed.uncaughtException(Thread.currentThread(), crash);
		assertSame(crash, handedOn);
		assertFalse(report.exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Reset so the second assertSame proves this crash was handed on again.
		handedOn = null;
		installed.uncaughtException(Thread.currentThread(), crash);
		assertSame(crash, handedOn);
		List<String> lines = Files.readAllLines(report.toPath());
		// Timestamp with three fractional-second digits and either a signed hours:minutes offset
		// or Z.
		assertTrue(lines.get(0), lines.get(0).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}([+-]\\d\\d:\\d\\d|Z)"));
		assertEquals("java.lang.RuntimeException: boom", lines.get(1));
	}
}
