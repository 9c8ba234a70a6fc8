/*
 * Base for server objects: it keeps the fixed address given at construction and ignores removal
 * notices unless a subclass overrides onObjectRemoved.
 */
package serverCore;

import identity.Address;

import org.jetbrains.annotations.NotNull;

public abstract class BasicServerObject implements ServerObject {

    @NotNull
    private final Address address;

    public BasicServerObject(@NotNull Address address) {
        this.address = address;
    }

    @Override
    public void onObjectRemoved(@NotNull Address removedObject, @NotNull Server server) {

    }

    @NotNull
    @Override
    public Address getAddress() {
        return address;
    }
}
