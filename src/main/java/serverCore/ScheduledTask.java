/*
 * One scheduler entry: a launch time, a key that breaks ties, and a message or timer task to run.
 * Tasks order by launch time, then by key, so two tasks at the same time still have a fixed order.
 */
package serverCore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ScheduledTask implements Comparable<ScheduledTask> {

    @NotNull
    private TaskScheduler.CounterKeyImpl key;

    private long timeToLaunch;

    @Nullable
    private Msg msg;
    @Nullable
    private TimerTask task;

    public ScheduledTask(@NotNull TaskScheduler.CounterKeyImpl key, long timeToLaunch, @Nullable Msg msg, @Nullable TimerTask task) {
        this.timeToLaunch = timeToLaunch;
        this.msg = msg;
        this.key = key;
        this.task = task;
    }

    public long getTimeToLaunch() {
        return timeToLaunch;
    }

    @Nullable
    public Msg getMsg() {
        return msg;
    }

    @Nullable
    public TimerTask getTask() {
        return task;
    }

    @Override
    public int compareTo(@NotNull ScheduledTask o) {
        if (equals(o)) {
            return 0;
        }
        if (timeToLaunch == o.timeToLaunch) {
            return key.compareTo(o.key);
        }
        return timeToLaunch < o.timeToLaunch ? -1 : 1;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof ScheduledTask)) {
            return false;
        } else {
            if (obj == this) {
                return true;
            }
            ScheduledTask other = (ScheduledTask) obj;
            // Keys are compared by identity, so tasks are equal only when they share the same key
            // object and the same launch time.
            return (timeToLaunch == other.timeToLaunch && key == other.key);
        }
    }

    @Override
    public int hashCode() {
        // Example: launch time 1000 and key hash 3 give 1093; the long sum is truncated to int.
        return (int) (timeToLaunch + 31 * key.hashCode());
    }

    @NotNull
    public TaskScheduler.CounterKeyImpl getKey() {
        return key;
    }
}
