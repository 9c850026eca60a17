/*
 * Records an uncaught exception by writing a timestamp and its stack trace to a file in the app's
 * internal files directory and, when external storage is mounted, to a copy in a download folder
 * on external storage, then passes the exception on. Each file is overwritten, so it holds only
 * the latest crash. The handler passed on to is the default one saved when this object was built,
 * so the constructor must run before this object is installed as the default.
 */
package com.pridebex.androidlib;

import android.os.Build;
import android.os.Environment;
import android.text.format.Time;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	public static final String EXCEPTIONS_FILE_PREFIX = "phone_exception_";
	public static final String EXCEPTIONS_FILE_EXTENSION = ".txt";
	public static final String EXCEPTION_FILE_NAME = "phone_exception.txt";

	private Thread.UncaughtExceptionHandler defaultUEH;

	public MyUncaughtExceptionHandler()
	{
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		Time now = new Time();
		now.setToNow();
		// format3339(false) gives a full date and time rather than a date alone.
		String timestamp = now.format3339(false);

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String stackTrace = sw.toString();
		pw.close();

		String downloadDir = Environment.getExternalStorageDirectory() + "/Android/data/com.pridebex.clientandroid13r3/files/Download";

		try
		{
			File internalFile = new File("/data/data/com.pridebex.clientandroid13r3/files/" + EXCEPTION_FILE_NAME);
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(internalFile.getPath(), false)))
			{
				bw.write(timestamp);
				bw.newLine();
				bw.write(stackTrace);
				bw.flush();
			}
			// Restricts read and write access to the file's owner.
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD)
			{
				internalFile.setReadable(true, true);
				internalFile.setWritable(true, true);
			}
		}
		catch (Exception ex)
		{
			// A failed internal write is only printed, so the external copy is still tried and the
			// exception still reaches the previous handler.
			ex.printStackTrace();
		}

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			new File(downloadDir).mkdirs();
			try
			{
				File externalFile = new File(downloadDir + "/" + EXCEPTION_FILE_NAME);
				try (BufferedWriter bw = new BufferedWriter(new FileWriter(externalFile.getPath(), false)))
				{
					bw.write(timestamp);
					bw.newLine();
					bw.write(stackTrace);
					bw.flush();
				}
				if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD)
				{
					externalFile.setReadable(true, true);
					externalFile.setWritable(true, true);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		this.defaultUEH.uncaughtException(t, e);
	}
}
