/*
 * Message addressed to one server object; Server.processMessages finds the object by getTo and
 * calls exec on the owning server's thread.
 */
package serverCore;

import identity.Address;

import org.jetbrains.annotations.NotNull;

public abstract class Msg {

    @NotNull
    private final Address to;

    public Msg(@NotNull Address to) {
        this.to = to;
    }

    @NotNull
    public Address getTo() {
        return to;
    }

    public abstract void exec(@NotNull ServerObject serverObject, @NotNull Server server);
}
