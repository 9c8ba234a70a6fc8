/*
 * Server object created first by every Server; it holds a back-reference to that Server so that
 * messages delivered to it can reach the server itself.
 */
package serverCore;

import identity.Address;

import org.jetbrains.annotations.NotNull;

public final class ServerManager extends BasicServerObject {

    @NotNull
    private final Server server;

    public ServerManager(@NotNull Address address, @NotNull Server server) {
        super(address);
        this.server = server;
    }

    @NotNull
    public Server getServer() {
        return server;
    }

}
