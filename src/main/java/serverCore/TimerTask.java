/*
 * Callback that TaskScheduler runs once, with its server, when due.
 */
package serverCore;

import org.jetbrains.annotations.NotNull;

public interface TimerTask {

	void execute(final @NotNull Server server);

}
