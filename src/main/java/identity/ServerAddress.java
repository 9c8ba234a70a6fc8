/*
 * Names one server by a short uid; equality and hash both use only the uid, and a static counter
 * hands out fresh uids.
 */
package identity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ServerAddress {
    private static short serverCounter = 0;

    @NotNull
    public static ServerAddress nextServerAddress() {
        // Uids start at 0 and rise by one per call; after 32767 the short wraps to -32768.
        return new ServerAddress(serverCounter++);
    }

    @NotNull private static ServerAddress nullAddress = new ServerAddress((short)-1);

    private final short uid;

    public ServerAddress(short uid) {
        this.uid = uid;
    }

    @NotNull
    public static ServerAddress getNullAddress() {
        return nullAddress;
    }

    @Override
    public boolean equals(@Nullable Object otherObj) {
        return otherObj != null && uid == ((ServerAddress) otherObj).uid;
    }

    @Override
    public int hashCode() {
        return uid;
    }

    public int getUID() {
        return uid;
    }

    @Override
    @NotNull
    public String toString() {
        return Short.toString(uid);
    }
}
