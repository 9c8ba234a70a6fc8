package serverCore;

import org.jetbrains.annotations.NotNull;

/**
 * 
 * Updating is an action that with small period or with each iteration of core loop. 
 * Typically, updates are used to check time in order to launch actions after necessary timeouts.
 *
 */
public interface Updateable {
	
	/**
	 * Exceptions are logged by Updateables.tick without stopping other updates.
	 */
	void update(final @NotNull Server server);
	
}
