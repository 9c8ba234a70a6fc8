/*
 * Notice sent to each subscriber when a watched object is removed; exec runs on the subscriber's
 * server and passes it the removed address through onObjectRemoved.
 */
package serverCore;

import identity.Address;

import org.jetbrains.annotations.NotNull;

public final class MsgRemovedObject extends Msg {

    @NotNull private Address removedObject;

    public MsgRemovedObject(@NotNull Address to, @NotNull Address removedAddress) {
        super(to);
        this.removedObject = removedAddress;
    }

    @Override
    public void exec(@NotNull ServerObject serverObject, @NotNull Server server) {
        serverObject.onObjectRemoved(removedObject, server);
    }

}
