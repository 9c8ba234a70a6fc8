/*
 * Timer that reports wall-clock time in milliseconds since the epoch.
 */
package serverCore;

public class SystemClockTimer implements Timer{
    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }
}
