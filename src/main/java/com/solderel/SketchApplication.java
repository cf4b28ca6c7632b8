package com.solderel;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;

/**
 * Replaces the default crash handler so that a crash reopens DebugActivity with the stack trace in
 * the "error" extra.
 */
public class SketchApplication extends Application {
	private UncaughtExceptionHandler uncaughtExceptionHandler;

	public void onCreate() {

		// Kept before replacing it, so the previous default handler stays reachable.
		uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

		// setup handler for uncaught exception
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {

			public void uncaughtException(Thread thread, Throwable throwable) {

				// here I create a new attempt for the app
				// to restart using AlarmManager.
				// Now the app starts the debug activity.
				Intent intent = new Intent(getApplicationContext(),
						DebugActivity.class);

				// I activate some flags to open the debug activity
				// in a fresh task, as if the app had been started after the crash.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

				// here I pass the stack trace to the debug activity.
				intent.putExtra("error", getStackTrace(throwable));

				// FLAG_ONE_SHOT lets this pending intent fire only once.
				PendingIntent pendingIntent = PendingIntent.getActivity(
						getApplicationContext(), 11111, intent,
						PendingIntent.FLAG_ONE_SHOT);

				// I use AlarmManager to start the debug activity
				// once this process is gone
				AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				// The trigger time counts from boot, so 1000 ms has already passed and the alarm
				// fires as soon as it is set.
				mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000, pendingIntent);

				// here I prematurely kill the currently running process.
				Process.killProcess(Process.myPid());
				System.exit(2);

				// here I pass the exception to the default uncaught exception handler.
	     uncaughtExceptionHandler.uncaughtException(thread, throwable);

			}

		});

		// call super method
		super.onCreate();

	}

	
	private String getStackTrace(Throwable throwable) {

		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);

		// Prints each throwable in the cause chain in turn; a null throwable gives an empty
		// string.
		while (throwable != null) {
			throwable.printStackTrace(printWriter);
			throwable = throwable.getCause();
		}

		String stackTrace = writer.toString();
		printWriter.close();

		return stackTrace;

	}

}
