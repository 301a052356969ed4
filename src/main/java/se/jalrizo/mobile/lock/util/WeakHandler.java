package se.jalrizo.mobile.lock.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A main-thread Handler whose message queue holds posted Runnables only weakly, so a pending
 * delay does not keep their owner (a fragment, say) alive. This object holds them strongly
 * until they run or are removed, so they stay reachable while it is.
 */
public class WeakHandler {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Runnable> runnables = Collections.synchronizedList(new ArrayList<Runnable>());

	public boolean postDelayed(Runnable runnable, long delayMillis) {
		runnables.add(runnable);
		return handler.postDelayed(new WeakRunnable(this, runnable), delayMillis);
	}

	/**
	 * With a null token every pending Runnable is removed.
	 */
	public void removeCallbacksAndMessages(Object token) {
		handler.removeCallbacksAndMessages(token);
		if (token == null) {
			runnables.clear();
		}
	}

	private static class WeakRunnable implements Runnable {
		private final WeakReference<WeakHandler> owner;
		private final WeakReference<Runnable> runnable;

		WeakRunnable(WeakHandler owner, Runnable runnable) {
			this.owner = new WeakReference<WeakHandler>(owner);
			this.runnable = new WeakReference<Runnable>(runnable);
		}

		@Override
		public void run() {
			Runnable r = runnable.get();
			WeakHandler h = owner.get();
			if (r != null && h != null && h.runnables.remove(r)) {
				r.run();
			}
		}
	}
}
