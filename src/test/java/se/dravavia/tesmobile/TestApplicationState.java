package se.dravavia.tesmobile;

import java.lang.reflect.Field;

import org.acra.ACRA;

/**
 * Robolectric uses this class in place of ApplicationState (its Test-prefix rule) and builds a
 * new application for each test in one process. ACRA allows a single init per process, so its
 * record of the previous test's application is cleared before ApplicationState starts.
 * Android's process has an uncaught-exception handler before the app starts, which ACRA hands
 * each crash on to after its report; here it prints the crash and ends the thread (without one,
 * ACRA's hand-on fails and is itself reported, without end). No report leaves this machine:
 * ACRA's senders (its HTTP form post) are removed once it is set up.
 */
public class TestApplicationState extends ApplicationState {

	@Override
	public void onCreate() {
		try {
			Field application = ACRA.class.getDeclaredField("mApplication");
			application.setAccessible(true);
			application.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				System.err.println("FATAL EXCEPTION: " + thread.getName());
				e.printStackTrace();
			}
		});
		super.onCreate();
		ACRA.getErrorReporter().removeAllReportSenders();
	}
}
