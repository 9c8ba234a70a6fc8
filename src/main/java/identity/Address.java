/*
 * Identifies an object as a pair: a per-server object number and the ServerAddress of its server.
 * Equality compares both parts. The hash is computed once in the constructor, since both parts are
 * final.
 */
package identity;

import java.text.MessageFormat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Address {
    /**
     * Shared sentinel made of object number -1 on the sentinel server address, whose uid is -1.
     */
    @NotNull
    private static final Address nullAddress = new Address(-1, ServerAddress.getNullAddress());

    private final int objectAddress;

    @NotNull
    private final ServerAddress serverAddress;

    private final int hashCode;

    @NotNull
    public static Address getNullAddress() {
        return nullAddress;
    }

    public Address(int objectAddress, @NotNull ServerAddress serverAddress) {
        this.objectAddress = objectAddress;
        this.serverAddress = serverAddress;
        // Example: server uid 2 and object 5 give 2*31+5 = 67; the null address gives -1*31-1 =
        // -32.
        hashCode = serverAddress.hashCode() * 31 + objectAddress;
    }

    public int getObjectAddress() {
        return objectAddress;
    }

    @NotNull
    public ServerAddress getServerAddress() {
        return serverAddress;
    }

    @Override
    public boolean equals(@Nullable Object otherObj) {
        Address otherAddr = (Address) otherObj;
        return  otherAddr != null && otherAddr.objectAddress == objectAddress && otherAddr.serverAddress.equals(serverAddress);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public String toString() {
        // The server part prints its hashCode, which equals its uid, so server 2 object 5 prints
        // [2,5]. MessageFormat adds locale grouping to large numbers, e.g. 1,234 in an English
        // locale.
        return MessageFormat.format("[{0},{1}]", serverAddress.hashCode(), objectAddress);
    }
}
