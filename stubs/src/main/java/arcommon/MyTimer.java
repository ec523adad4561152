package arcommon;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's private library class, written from this project's callers: one shared daemon timer ticking
 * every 100 ms that calls each listener every N ticks on the timer thread.
 */
public class MyTimer {

	private static final long TICK_MILLIS = 100;

	private static final CopyOnWriteArrayList<Entry> entries = new CopyOnWriteArrayList<>();

	private static Timer timer;

	/** Calls the listener every periodTicks ticks (100 ms each), starting periodTicks ticks from now, on the timer thread. */
	public static synchronized void addActionListener(int periodTicks, ActionListener listener) {
		entries.add(new Entry(periodTicks, listener));
		if (timer == null) {
			timer = new Timer("MyTimer", true);
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					tick();
				}
			}, TICK_MILLIS, TICK_MILLIS);
		}
	}

	/** Removes the listener; safe from inside its own callback and for listeners that are not registered. */
	public static void removeActionListener(ActionListener listener) {
		entries.removeIf(entry -> entry.listener == listener);
	}

	/** Stops the timer thread and forgets all listeners; a later addActionListener starts a new timer. */
	public static synchronized void stopDefaultTimer() {
		entries.clear();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private static void tick() {
		for (Entry entry : entries) {
			if (++entry.count >= entry.periodTicks && entries.contains(entry)) {
				entry.count = 0;
				try {
					entry.listener.actionPerformed(new ActionEvent(MyTimer.class, ActionEvent.ACTION_PERFORMED, "tick"));
				} catch (RuntimeException e) {
					// One failing listener must not stop the shared timer thread.
					e.printStackTrace();
				}
			}
		}
	}

	private static class Entry {
		final int periodTicks;
		final ActionListener listener;
		int count;

		Entry(int periodTicks, ActionListener listener) {
			this.periodTicks = periodTicks;
			this.listener = listener;
		}
	}
}
