/*
 * Holds messages and tasks to be released at a given server time, and hands them to the server
 * when polled. Each scheduled item gets a CounterKeyImpl from a counter shared by all schedulers.
 * That key indexes a map used for cancellation, while a sorted set holds the same items for
 * dispatch. Each add inserts into both structures, and each dispatch or cancel removes from both.
 */
package serverCore;

import gnu.trove.map.hash.THashMap;

import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TaskScheduler implements Updateable {
	
	public static class CounterKeyImpl implements TimerKey {
		
		private final long key;
		private final long timeToLaunch;
		
		public CounterKeyImpl(final long aKey, final long aTimeToLaunch) {
			key = aKey;
			timeToLaunch = aTimeToLaunch;
					
		}
		
		@Override
		public boolean equals(final @Nullable Object other) {
			// Equality looks only at the counter value, so launch time plays no part in equality
			// or hashing.
			return other instanceof CounterKeyImpl && key == ((CounterKeyImpl) other).key;
		}

		@Override
		public int hashCode() {
			return (int) key;
		}
		
		@Override
		public int compareTo(final @NotNull CounterKeyImpl o) {
			if (equals(o)) {
				return 0;
			}
			else {
				// Orders by counter alone; for example, key 3 sorts before key 5 whatever their
				// launch times.
				return key < o.key ? -1 : 1;
			}
		}
		
		@Override
		public long getTimeToLaunch() {
			return timeToLaunch;
		}
		
	}

	public static interface TimerKey extends Comparable<TaskScheduler.CounterKeyImpl> {
		
		long getTimeToLaunch();

	}

	/**
	 * Static and incremented on every add, so keys stay distinct across every scheduler instance.
	 */
	private static long s_keyCounter = 0;
	
	@NotNull
	private final SortedSet<ScheduledTask> queue = new TreeSet<ScheduledTask>();
	
	@NotNull
	private final THashMap<TimerKey, ScheduledTask> key2Task = new THashMap<>();
	
	@NotNull
	private final Server server;
	
	public TaskScheduler(final @NotNull Server server) {
		this.server = server;
	}
	
	@Override
	public void update(final @NotNull Server server) {
		// The time comes from this scheduler's own server, not from the parameter.
		final long currentTimeMS = this.server.getTimer().getTime();
		// Only the head of the set is checked, so the loop stops at the first item whose launch
		// time is still in the future.
		while (!queue.isEmpty() && queue.first().getTimeToLaunch() <= currentTimeMS) {
			ScheduledTask task = queue.first();
			key2Task.remove(task.getKey());
			// Removing before dispatch lets the next first() return the following item.
			queue.remove(task);
			Msg msg = task.getMsg();
			if (msg != null) {
				server.addMsg(msg);
			}
			TimerTask timerTask = task.getTask();
			if (timerTask != null) {
				timerTask.execute(server);
			}
		}
	}
	
	public @NotNull TimerKey addDelayedEvent(final @NotNull Msg event, final long deltaFromNow) {
		// The delay is relative: at time 1000 a delta of 250 gives a launch time of 1250.
		final long timeToLaunch = getTimer().getTime() + deltaFromNow;
		final CounterKeyImpl key = new CounterKeyImpl(s_keyCounter++, timeToLaunch);
		final ScheduledTask scheduledTask = new ScheduledTask(key, timeToLaunch, event, null);
		queue.add(scheduledTask);
		key2Task.put(key, scheduledTask);
		return key;
	}

	/**
	 * Unlike addDelayedEvent, the time here is absolute, not an offset from now.
	 */
	public @NotNull TimerKey addDelayedTask(final @NotNull TimerTask task, final long timeToLaunch) {
		final CounterKeyImpl key = new CounterKeyImpl(s_keyCounter++, timeToLaunch);
		final ScheduledTask scheduledTask = new ScheduledTask(key, timeToLaunch, null, task);
		queue.add(scheduledTask);
		key2Task.put(key, scheduledTask);
		return key;
	}
	
	public void cancelTimerTask(final @NotNull TimerKey timerKey) {
			ScheduledTask task = key2Task.remove(timerKey);
			// A key that is unknown, already dispatched or already cancelled gives null, and
			// nothing happens.
			if (task != null) {
				queue.remove(task);
			}
	}

	public Timer getTimer() {
		return server.getTimer();
	}

}
