/*
 * Supplies the current time that TaskScheduler compares against launch times.
 */
package serverCore;

public interface Timer {
	
	long getTime();
	
}
