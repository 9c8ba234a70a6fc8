/*
 * Process-wide table from each object address to the server holding it, shared by all server
 * threads through a ConcurrentHashMap. Server adds entries in addServerObject and drops them in
 * removeServerObject, and routing code reads it to find a message's destination server.
 */
package serverCore;

import identity.Address;
import identity.ServerAddress;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObjectToServerMapping {
    private static final Map<Address, ServerAddress> obj2server = new ConcurrentHashMap<>();

    public static void registerMapping(@NotNull Address objAddress, @NotNull ServerAddress serverAddress) {
        obj2server.put(objAddress, serverAddress);
    }

    /**
     * Returns null for an address never registered or already removed.
     */
    @Nullable
    public static ServerAddress getServerAddress(@NotNull Address objAddress) {
        return obj2server.get(objAddress);
    }

    public static void unregisterMapping(@NotNull Address objAddress) {
        obj2server.remove(objAddress);
    }
}
