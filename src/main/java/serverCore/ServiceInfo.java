/*
 * Pairs the address of one service instance with a load counter, starting at 0, that
 * getLeastLoadedWellKnownService compares to pick an instance. The counter is volatile, so a value
 * set on one thread is seen by readers on other threads.
 */
package serverCore;

import identity.Address;

import org.jetbrains.annotations.NotNull;

public final class ServiceInfo {
    @NotNull
    private final Address serviceAddress;
    private volatile int loadCounter;

    public ServiceInfo(@NotNull Address serviceAddress) {
        this.serviceAddress = serviceAddress;
    }

    @NotNull
    public Address getServiceAddress() {
        return serviceAddress;
    }

    public int getLoadCounter() {
        return loadCounter;
    }

    public void setLoadCounter(int loadCounter) {
        this.loadCounter = loadCounter;
    }
}
