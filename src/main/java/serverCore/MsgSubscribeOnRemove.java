/*
 * Request sent to the object to be watched, so exec runs on that object's server and records the
 * subscriber there.
 */
package serverCore;

import identity.Address;

import org.jetbrains.annotations.NotNull;

public final class MsgSubscribeOnRemove extends Msg {

    @NotNull private final Address subscriber;

    public MsgSubscribeOnRemove(@NotNull Address to, @NotNull Address subscriber) {
        super(to);
        this.subscriber = subscriber;
    }

    @Override
    public void exec(@NotNull ServerObject serverObject, @NotNull Server server) {
        // The watched address comes from the receiving object rather than a field, so it is the
        // address of the object the message reached.
        server.subscribeToObjectRemove(subscriber, serverObject.getAddress());
    }

}
