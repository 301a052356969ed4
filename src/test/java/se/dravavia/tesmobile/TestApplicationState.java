package se.dravavia.tesmobile;

import java.lang.reflect.Field;

import org.acra.ACRA;

/**
 * Robolectric uses this class in place of ApplicationState (its Test-prefix rule) and builds a
 * new application for each test in one process. ACRA allows a single init per process, so its
 * record of the previous test's application is cleared before ApplicationState starts.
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
		super.onCreate();
	}
}
