package se.dravavia.tesmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import se.dravavia.tesmobile.activity.SettingsActivity;
import se.dravavia.tesmobile.ble.BluetoothLeService;

/**
 * Android's part for the app under Robolectric, and no more: Robolectric has created
 * ApplicationState from the manifest; the host starts the services and activities that the app
 * asks Android to start (resolved through the manifest's intent filters), binds the services it
 * binds, hands activity results back, and runs the main looper while the app's own threads work.
 */
public class AppHost {
	public final ApplicationState app = (ApplicationState) RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<ActivityController<? extends Activity>, IntentForResult> startedFor = new HashMap<ActivityController<? extends Activity>, IntentForResult>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private int startId;
	/** What the app asked other apps to do (e.g. the phone's dialer to call); the host runs none. */
	public final List<Intent> elsewhere = new ArrayList<Intent>();

	public AppHost() {
		bindBle();
		serve();
	}

	private void bindBle() {
		Intent bind = new Intent(app, BluetoothLeService.class);
		ServiceController<BluetoothLeService> ble = Robolectric.buildService(BluetoothLeService.class, bind).create();
		services.put(BluetoothLeService.class, ble);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				ble.get().onBind(bind));
	}

	/**
	 * The app's process ends (killed, or the phone turned off) and Android starts it again on the
	 * same files: the activities and services go, ApplicationState.onCreate runs again, and the
	 * services it asks for start at the host's next turn (serve), after any broadcast sent before.
	 */
	public void restart() {
		end();
		app.onCreate();
		bindBle();
	}

	/**
	 * The screen goes off for the given time and on again: Android broadcasts SCREEN_OFF, stops
	 * the top activity, and after the time broadcasts SCREEN_ON and resumes it.
	 */
	public void sleep(long ms) {
		ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		top.pause().stop();
		advance(ms);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		serve();
		top.restart().start().resume();
		serve();
	}

	/** The screen turns: Android recreates the activity in front from its saved state. */
	public Activity turn() {
		stack.get(stack.size() - 1).recreate();
		serve();
		return top();
	}

	/** What a user types on the settings screen that the login screen's gear opens. */
	public void settings(String dm80Primary, String phone) {
		setting(SettingsActivity.KEY_DM80_1, dm80Primary);
		setting(SettingsActivity.KEY_PHONE, phone);
	}

	/** What a user types in one field of the settings screen. */
	public void setting(String key, String value) {
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
		((EditTextPreference) c.get().findPreference(key)).setText(value);
		c.pause().stop().destroy();
	}

	/** Android ends the app's process: its activities and services go. */
	public void end() {
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		for (ActivityController<? extends Activity> c : stack) {
			c.destroy();
		}
		stack.clear();
		for (ServiceController<? extends Service> c : services.values()) {
			c.destroy();
		}
		services.clear();
	}

	/** Opens the launcher activity, as the home screen does. */
	public Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo ri = app.getPackageManager().resolveActivity(main, 0);
		open(main.setClassName(app, ri.activityInfo.name), null);
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T> T service(Class<T> type) {
		ServiceController<? extends Service> c = services.get(type);
		return c == null ? null : (T) c.get();
	}

	/** Runs the app until the condition holds or the time (real ms) is out; tells whether it holds. */
	public boolean waitFor(long ms, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			serve();
			try {
				if (condition.call()) {
					return true;
				}
				if (System.currentTimeMillis() > end) {
					return false;
				}
				Thread.sleep(20);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets the app's clock run on by the given time, firing what falls due. */
	public void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
		serve();
	}

	/** One turn of the host: main looper, started services and activities, finished activities. */
	public void serve() {
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			Intent service;
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				startService(service);
				busy = true;
			}
			// Robolectric hands the started activities back last first; Android opens them in order.
			List<IntentForResult> starts = new ArrayList<IntentForResult>();
			IntentForResult started;
			while ((started = shadowOf(new Activity()).getNextStartedActivityForResult()) != null) {
				shadowOf(app).getNextStartedActivity();
				starts.add(0, started);
			}
			for (IntentForResult s : starts) {
				if (s.intent.getComponent() == null && app.getPackageManager().resolveActivity(s.intent, 0) == null) {
					elsewhere.add(s.intent);
				} else {
					open(s.intent, s);
				}
				busy = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().isFinishing()) {
					close(i);
					busy = true;
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
			cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
		}
		try {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(cn.getClassName());
			ServiceController<? extends Service> c = services.get(type);
			if (c == null) {
				c = Robolectric.buildService(type, intent).create();
				services.put(type, c);
			}
			c.withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, IntentForResult started) {
		String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		int flags = intent.getFlags();
		for (int i = stack.size() - 1; i >= 0; i--) {
			if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && stack.get(i).get().getClass().getName().equals(name)) {
				while (stack.size() > i + 1) {
					stack.get(stack.size() - 1).get().finish();
					close(stack.size() - 1);
				}
				stack.get(i).newIntent(intent);
				return;
			}
		}
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			while (!stack.isEmpty()) {
				stack.get(stack.size() - 1).get().finish();
				close(stack.size() - 1);
			}
		}
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause();
		}
		try {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(name), intent).setup();
			if (!stack.isEmpty()) {
				stack.get(stack.size() - 1).stop();
			}
			stack.add(c);
			if (started != null && started.requestCode >= 0) {
				startedFor.put(c, started);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void close(int index) {
		ActivityController<? extends Activity> c = stack.remove(index);
		boolean wasTop = index == stack.size();
		c.pause();
		IntentForResult started = startedFor.remove(c);
		if (wasTop && !stack.isEmpty()) {
			ActivityController<? extends Activity> caller = stack.get(stack.size() - 1);
			caller.restart().start();
			// As Android does: the result comes after onStart, before onResume.
			if (started != null) {
				shadowOf(caller.get()).receiveResult(started.intent, shadowOf(c.get()).getResultCode(),
						shadowOf(c.get()).getResultIntent());
			}
			caller.resume();
		}
		c.stop().destroy();
	}

	/** What the screen shows: the top activity's texts, and the dialog in front of it. */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		Activity top = top();
		if (top != null) {
			sb.append('[').append(top.getClass().getSimpleName()).append(']');
			texts(top.getWindow().getDecorView(), sb);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append(" [dialog]");
			texts(dialog.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(" | ").append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
