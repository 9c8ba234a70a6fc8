package serverCore;

import identity.Address;

import org.jetbrains.annotations.NotNull;

/**
* Basic interface to access all server objects
*/
public interface ServerObject {
    @NotNull
    Address getAddress();

    /**
     * Called when an object this one subscribed to has been removed from its server.
     */
    void onObjectRemoved(@NotNull Address removedObject, @NotNull Server server);
}
