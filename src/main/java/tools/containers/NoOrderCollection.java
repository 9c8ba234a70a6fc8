package tools.containers;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *	Array-backed collection that keeps no order: removing an element moves the last one into its slot.
 */
public class NoOrderCollection<T> {
	
	@NotNull
	private Object[] elements = new Object[16];
	
	private int size;
	
	public void add(final @NotNull T element) {
		if (size == elements.length) {
			// Doubling keeps appends amortized constant: capacity goes 16, 32, 64 as needed.
			elements = Arrays.copyOf(elements, size * 2);
		}
		elements[size++] = element;
	}
	
	public int size() {
		return size;
	}
	
	/**
	 * @return element at <b>index</b>, without checking it against the size
	 */
	@SuppressWarnings("unchecked")
	public @Nullable T getFast(final int index) {
		return (T) elements[index];
	}
	
	/**
	 * Removes element at <b>index</b> and moves the last element into its place.
	 */
	public void removeAtIndex(final int index) {
		elements[index] = elements[--size];
		// Clears the vacated last slot so no removed element stays referenced, including when
		// index is the last one.
		elements[size] = null;
	}
	
}
