/*
 * Process-wide singleton linking servers and services. It keeps each server's message queue and
 * task scheduler by server address, and lists well-known service instances by class. Senders
 * resolve a target object's server through ObjectToServerMapping and then add the message to that
 * server's queue, where the owning Server thread picks it up on its next tick. Service lookups
 * return either the first entry or the one with the lowest load counter.
 */
package serverCore;

import gnu.trove.map.hash.THashMap;

import identity.Address;
import identity.ServerAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
* Keeps all wellKnownServices to query from other server
*/
public class ServerRegistry {

    @NotNull
    private static Logger log = LogManager.getLogger(ServerRegistry.class.getName());

    @NotNull
    private static ServerRegistry instance = new ServerRegistry();

    /**
     * Filled by registerServer; each value is the live queue of one Server, so adding to it
     * delivers to that server.
     */
    @NotNull
    private THashMap<ServerAddress, Queue<Msg>> msgQueues = new THashMap<>();

    @NotNull
    private THashMap<ServerAddress, TaskScheduler> taskSchedulers = new THashMap<>();

    /**
     * Each class maps to a list in registration order; a list is created on the first registration
     * and is never removed here.
     */
    @NotNull
    private THashMap<Class<?>, List<ServiceInfo>> wellKnownServices = new THashMap<>();

    @NotNull
    private List<ServerInfo> registeredServers = new ArrayList<>();

    @NotNull
    public static ServerRegistry getInstance() {
        return instance;
    }

    @Nullable
    public Address getFirstWellKnownService(@NotNull Class<?> serviceClass) {
        List<ServiceInfo> serviceAddresses = wellKnownServices.get(serviceClass);
        // Returns null both when the class was never registered and when its list is empty;
        // otherwise it returns the earliest registered entry.
        return serviceAddresses == null || serviceAddresses.isEmpty() ? null : serviceAddresses.get(0).getServiceAddress();
    }
    @Nullable
    public Address getLeastLoadedWellKnownService(@NotNull Class<?> serviceClass) {
        List<ServiceInfo> serviceAddresses = wellKnownServices.get(serviceClass);
        if (serviceAddresses == null) {
            return null;
        }

        int minLoadIndex = 0;
        // Linear scan that keeps the first minimum: with loads [3, 1, 1] index 1 wins, since only
        // a strictly lower load replaces the current pick.
        for (int i = 1; i < serviceAddresses.size(); i++) {
            if (serviceAddresses.get(i).getLoadCounter() < serviceAddresses.get(minLoadIndex).getLoadCounter()) {
                minLoadIndex = i;
            }
        }

        return serviceAddresses.get(minLoadIndex).getServiceAddress();
    }


    public void registerServer(@NotNull ServerInfo serverInfo, @NotNull Queue<Msg> msgQueue, @NotNull TaskScheduler taskScheduler) {
        // Registering the same server address twice replaces its queue and scheduler, while
        // registeredServers keeps both entries.
        msgQueues.put(serverInfo.getServerAddress(), msgQueue);
        taskSchedulers.put(serverInfo.getServerAddress(), taskScheduler);
        registeredServers.add(serverInfo);
    }

    /**
     * Returns the live list, not a copy.
     */
    @NotNull
    public List<ServerInfo> getRegisteredServers() {
        return registeredServers;
    }

    @Nullable
    public TaskScheduler getTaskScheduler(@NotNull ServerObject object) {
        // Looks up the object's server through the global mapping, so an object not yet added to a
        // server yields null.
        ServerAddress address = ObjectToServerMapping.getServerAddress(object.getAddress());
        if (null == address) {
            return null;
        }

        return taskSchedulers.get(address);
    }

    @Nullable
    public Timer getTimer(@NotNull ServerObject object) {

        ServerAddress address = ObjectToServerMapping.getServerAddress(object.getAddress());
        if (null == address) {
             return null;
        }

        return taskSchedulers.get(address).getTimer();
    }

    public void registerWellKnownService(@NotNull Class<?> serviceClass, @NotNull ServiceInfo serviceInfo) {

        List<ServiceInfo> serviceInfoList = wellKnownServices.get(serviceClass);
        if (null == serviceInfoList) {
            serviceInfoList = new ArrayList<>();
            wellKnownServices.put(serviceClass, serviceInfoList);
        }

        serviceInfoList.add(serviceInfo);
    }

    public void sendMessage(@NotNull Msg msg) {
        // Routing uses the global mapping rather than the server part of the address, so the
        // message reaches whichever server added the object.
        ServerAddress serverAddress = ObjectToServerMapping.getServerAddress(msg.getTo());

        if (null == serverAddress) {
            // For an unknown or removed object, the message is logged and dropped.
            log.error("Cant find server for object address " + msg.getTo() + " Message type " + msg.getClass().getName()  );
            return;
        }

        final Queue<Msg> queue = msgQueues.get(serverAddress);
        if (null == queue) {
            log.error("Can't find message queue for server address " + msg.getTo().getServerAddress() + " sending message " + msg.getClass());
        } else {
            queue.add(msg);
        }
    }

    /**
     * Package-private path that Server uses to forward a message to a server it has already
     * resolved, skipping the mapping lookup.
     */
    void addMsgToQueue(@NotNull Msg msg, @NotNull ServerAddress serverAddress) {
        Queue<Msg> queue = msgQueues.get(serverAddress);
        if (null == queue) {
            log.error("Can't find message queue for server address " + msg.getTo().getServerAddress() + " sending message " + msg.getClass());
        } else {
            queue.add(msg);
        }
    }

    @Nullable
    public ServiceInfo getServiceInfo(@NotNull Class<?> serviceClass, @NotNull Address address) {
        List<ServiceInfo> serviceInfoList = wellKnownServices.get(serviceClass);
        if (serviceInfoList == null) {
            return null;
        }

        for (ServiceInfo serviceInfo : serviceInfoList) {
            // Matches by Address.equals, that is, by object number and server uid.
            if (serviceInfo.getServiceAddress().equals(address)) {
                return serviceInfo;
            }
        }
        return null;
    }

    /**
     * Returns the live list, or null if the class was never registered.
     */
    @Nullable
    public List<ServiceInfo> getAllWellKnownServices(Class<?> serviceClass) {
        return wellKnownServices.get(serviceClass);
    }
}
