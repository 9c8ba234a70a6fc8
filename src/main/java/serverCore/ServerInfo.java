/*
 * Immutable description of one server: its address, the address of its ServerManager object, and
 * its thread name. Server builds one in its constructor and hands it to ServerRegistry, which
 * lists it in getRegisteredServers.
 */
package serverCore;

import identity.Address;
import identity.ServerAddress;

import org.jetbrains.annotations.NotNull;

public final class ServerInfo {

    @NotNull
    private final ServerAddress serverAddress;

    @NotNull
    private final Address serverManager;

    @NotNull
    private final String serverName;

    public ServerInfo(@NotNull ServerAddress serverAddress, @NotNull Address serverManager, @NotNull String serverName) {
        this.serverAddress = serverAddress;
        this.serverManager = serverManager;
        this.serverName = serverName;
    }

    @NotNull
    public ServerAddress getServerAddress() {
        return serverAddress;
    }

    @NotNull
    public Address getServerManager() {
        return serverManager;
    }

    @NotNull
    public String getServerName() {
        return serverName;
    }
}
