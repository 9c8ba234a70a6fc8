package serverCore;

import gnu.trove.map.hash.TObjectIntHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import tools.containers.NoOrderCollection;

/**
 *	Used to add {@link Updateable} to the optimized collection. 
 */
public class Updateables {
	
	private final static @NotNull Logger logger = LogManager.getLogger("Server");
	
	/**
	 * Maps each updateable to its current index in tickablesList; remove relies on this staying
	 * exact.
	 */
	@NotNull
	private final TObjectIntHashMap<Updateable> tickablesMap = new TObjectIntHashMap<>();
	@NotNull
	private final NoOrderCollection<Updateable> tickablesList = new NoOrderCollection<>();
	
	/**
	 * Adds {@link Updateable} to this collection
	 * @return <b>false</b> if {@link Updateable} already exists in collection, 
	 * otherwise adds and returns <b>true</b>.
	 */
	public boolean add(final @NotNull Updateable tickable) {
		// Duplicates are rejected, so each updateable ticks at most once per pass.
		if (tickablesMap.containsKey(tickable)) {
			return false;
		}
		tickablesList.add(tickable);
		tickablesMap.put(tickable, tickablesList.size() - 1);
		return true;
	}
	
	/**
	 * @return <b>true</b> if {@link Updateable} is present in this collection, otherwise 
	 * <b>false</b>
	 */
	public boolean contains(final @NotNull Updateable tickable) {
		return tickablesMap.contains(tickable);
	}
	
	/**
	 * Removes {@link Updateable} from this collection
	 * @return <b>false</b> if this collection does not contain {@link Updateable}, otherwise 
	 * removes and returns <b>true</b>.
	 */
	public boolean remove(final @NotNull Updateable tickable) {
		if (!tickablesMap.containsKey(tickable)) {
			return false;
		}
		final int index = tickablesMap.remove(tickable);
		// The last element takes the freed index, so its map entry is rewritten while getFast can
		// still reach it; removing the last slot needs no rewrite.
		if (tickablesList.size() > 1 && index != tickablesList.size() - 1) {
			// removing and shifting of this list requires updating of indexes in hash map 
			tickablesMap.put(tickablesList.getFast(tickablesList.size() - 1), index);
		}
		tickablesList.removeAtIndex(index);
		return true;
	}
	
	public void tick(final @NotNull Server context) {
		for (int i = 0; i < tickablesList.size(); i++) {
			final Updateable tickable = tickablesList.getFast(i);
			if (tickable == null) {
				logger.error("null updateable found");
			} else {
				// One failing updateable is logged and the loop continues with the next.
				try {
					tickable.update(context);
				} catch (final Exception e) {
					logger.error("null updateable found " + e.getMessage());
				}	
			}
		}
	}
	
}
