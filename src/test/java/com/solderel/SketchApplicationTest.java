/*
 * Checks the crash path of the SketchApplication that Robolectric builds from the manifest. Its
 * start replaces the default uncaught-exception handler. A crash then schedules one alarm whose
 * PendingIntent opens DebugActivity with the trace, kills the process and asks System.exit for
 * status 2. crash() blocks that exit so the JVM keeps running, and scheduledIntent() reads the
 * alarm back from the shadow AlarmManager.
 */
package com.solderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.lang.Thread.UncaughtExceptionHandler;
import java.security.Permission;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowProcess;

/**
 * The start and the crash report, through the SketchApplication that Robolectric creates from the
 * manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class SketchApplicationTest {

	// the JVM's default handler before any SketchApplication replaced it
	private static UncaughtExceptionHandler jvmHandler;

	/**
	 * Stays null until checkExit records the status handed to System.exit.
	 */
	private Integer exitStatus;

	@BeforeClass
	public static void keepJvmHandler() {
		jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@After
	public void restoreJvmHandler() {
		// Without this, a handler installed in one test would outlive it.
		Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
	}

	@Test
	public void startInstallsTheCrashHandler() {
		Application application = RuntimeEnvironment.getApplication();
		assertTrue(application instanceof SketchApplication);
		assertNotSame(jvmHandler, Thread.getDefaultUncaughtExceptionHandler());
	}

	@Test
	public void uncaughtExceptionSchedulesDebugActivity() throws Exception {
		Thread thread = new Thread(() -> {
			throw new RuntimeException("outer failure", new IllegalStateException("inner cause"));
		});
		crash(() -> {
			thread.start();
			// The handler runs on the new thread, where the blocked exit's SecurityException only
			// ends that thread; join waits so the alarm and the status exist before the checks.
			thread.join();
		});

		Intent intent = scheduledIntent();
		assertEquals(DebugActivity.class.getName(), intent.getComponent().getClassName());
		// The whole flag set is compared, so both flags must be present and no others.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
		String error = intent.getStringExtra("error");
		assertTrue(error.contains("outer failure"));
		assertTrue(error.contains("inner cause"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(Integer.valueOf(2), exitStatus);
	}

	@Test
	public void nullThrowableGivesAnEmptyError() throws Exception {
		// Calls the handler directly on this thread, so crash() catches the blocked exit here.
		crash(() -> Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), null));

		assertEquals("", scheduledIntent().getStringExtra("error"));
	}

	private interface Crash {
		void run() throws Exception;
	}

	// runs the crash with System.exit blocked, keeping the status that was asked for
	@SuppressWarnings("removal")
	private void crash(Crash crash) throws Exception {
		// checkExit records the status and throws so the process keeps running; checkPermission is
		// empty so every other check, including removing this manager, passes.
		System.setSecurityManager(new SecurityManager() {
			public void checkExit(int status) {
				exitStatus = status;
				throw new SecurityException("exit blocked in the test");
			}

			public void checkPermission(Permission permission) {
			}
		});
		try {
			crash.run();
		} catch (SecurityException blockedExit) {
			// the handler called on this thread stops at the blocked exit
		} finally {
			// Removed in finally, so a failure inside the crash leaves no manager behind.
			System.setSecurityManager(null);
		}
	}

	private Intent scheduledIntent() {
		AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE);
		List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
		// Exactly one alarm, of type ELAPSED_REALTIME_WAKEUP and set for 1000.
		assertEquals(1, alarms.size());
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarms.get(0).type);
		assertEquals(1000, alarms.get(0).triggerAtTime);
		// The shadow returns the Intent the PendingIntent was built from.
		return shadowOf(alarms.get(0).operation).getSavedIntent();
	}

}
