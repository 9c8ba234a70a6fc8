/*
 * Runs one server as its own thread. Each tick drains the message queue, delivering each message
 * to a local object, forwarding it to the server that owns the target, or logging it, and then
 * ticks every registered Updateable. Objects live in serverObjects keyed by address; adding and
 * removing them also updates the global ObjectToServerMapping, and removal sends MsgRemovedObject
 * to every subscriber recorded by subscribeToObjectRemove. Construction registers the queue and
 * scheduler with ServerRegistry so other threads can post messages. Timings of recent ticks are
 * kept in a ring for averaging.
 */
package serverCore;

import gnu.trove.map.hash.THashMap;
import gnu.trove.procedure.TObjectProcedure;
import gnu.trove.set.hash.THashSet;

import identity.Address;
import identity.ServerAddress;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Server extends Thread {
    /**
     * Pause in milliseconds after each update step; it is public and static, so a change affects
     * every server.
     */
    public static long TICK_TIME = 10L;
    /**
     * Number of recent ticks kept in updateTimings and averaged.
     */
    private static int UPDATE_AVG_COUNT = 7;

    @NotNull private final static Logger logger = LogManager.getLogger("Server");

    /**
     * Concurrent, because other threads add messages through ServerRegistry while this thread
     * polls them.
     */
    @NotNull
    private final Queue<Msg> msgQueue = new ConcurrentLinkedQueue<>();

    /**
     * Volatile so that a shutDown call from another thread is seen by the run loop.
     */
    private volatile boolean isWorking = true;

    @NotNull
    private final TaskScheduler taskScheduler;

    @NotNull
    private final Timer timer;

    @NotNull
    private Updateables updateables = new Updateables();

    @NotNull private final ServerAddress serverAddress;
    /**
     * Next object number for nextAddress; it starts at 0, so the ServerManager built in the
     * constructor gets number 0.
     */
    private int currentObjectNumber = 0;

    @NotNull
    private final THashMap<Address, ServerObject> serverObjects = new THashMap<>();

    /**
     * Maps a watched object to the addresses to notify when it is removed; the entry goes away
     * when that object is removed.
     */
    @NotNull
    private final THashMap<Address, THashSet<Address>> objectRemoveSubscribers = new THashMap<>();

    @NotNull
    private final long updateTimings[] = new long[UPDATE_AVG_COUNT];
    private int currentUpdateTimingId;

    public Server(@NotNull ServerAddress serverAddress, @NotNull String serverName) {
        setName(serverName);
        this.serverAddress = serverAddress;
        taskScheduler = new TaskScheduler(this);
        timer = new SystemClockTimer();

        // The task scheduler is ticked as part of every update step.
        updateables.add(taskScheduler);

        Address serverManagerAddress = nextAddress();
        addServerObject(new ServerManager(serverManagerAddress, this));

        // Hands this server's queue and scheduler to the global registry so messages addressed to
        // its objects can reach it.
        ServerRegistry.getInstance().registerServer(new ServerInfo(serverAddress, serverManagerAddress, getName()), msgQueue, taskScheduler);
    }

    public Server(@NotNull ServerAddress serverAddress, @NotNull Timer timer, @NotNull String serverName) {
        setName(serverName);
        this.serverAddress = serverAddress;
        taskScheduler = new TaskScheduler(this);

        updateables.add(taskScheduler);

        Address serverManagerAddress = nextAddress();
        addServerObject(new ServerManager(serverManagerAddress, this));

        ServerRegistry.getInstance().registerServer(new ServerInfo(serverAddress, serverManagerAddress, getName()), msgQueue, taskScheduler);

        this.timer = timer;
    }

    @NotNull
    public ServerAddress getServerAddress() {
        return serverAddress;
    }

    /**
     * Returns the live map, not a copy, so callers see and can change this server's objects
     * directly.
     */
    @NotNull
    public THashMap<Address, ServerObject> getServerObjects() {
        return serverObjects;
    }

    @NotNull
    public TaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    @NotNull
    public Timer getTimer() {
        return timer;
    }

    @Nullable
    public ServerObject getServerObject(@NotNull Address address) {
        return serverObjects.get(address);
    }

    @Override
    public void run() {
        // Once isWorking turns false, the current iteration, including its park and timing record,
        // completes before the loop exits.
        while(isWorking) {
            long updateBeginTime = System.currentTimeMillis();
            doUpdateStep();

            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(TICK_TIME));

            currentUpdateTimingId = (currentUpdateTimingId + 1) % UPDATE_AVG_COUNT;
            // The id is advanced before writing, so currentUpdateTimingId points at the latest
            // sample. The measured time includes the park, so it covers a whole tick and not just
            // the work.
            updateTimings[currentUpdateTimingId] = System.currentTimeMillis() - updateBeginTime;
        }
    }

    public float getAverageUpdateTimeMs() {
        float avgUpdateTime = 0;
        // Walks backward from the latest sample through every slot of the ring. Unwritten slots
        // hold 0, so early averages are low: after two ticks of 12 ms each the result is 24/7,
        // about 3.4 ms.
        int timingId = currentUpdateTimingId;
        for (int i = 0; i < UPDATE_AVG_COUNT; i++) {
            avgUpdateTime += updateTimings[timingId];
            if (--timingId < 0) {
                timingId = UPDATE_AVG_COUNT - 1;
            }
        }
        return avgUpdateTime / UPDATE_AVG_COUNT;
    }

    public void doUpdateStep() {
        processMessages();
        sendUpdate();
    }

    /**
     * 
     * @return
     *          Number of processed messages
     */
    private int processMessages() {
        // Only the messages queued when the step began are handled; anything added meanwhile,
        // including messages this step sends to its own objects, waits for the next tick.
        int size = msgQueue.size();
        int msgProcessed = size;
        while(size > 0) {
            Msg msg = msgQueue.poll();
            ServerObject servant = serverObjects.get(msg.getTo());
            try {
                if (null == servant) {
                    // With no local object, a message whose mapping names another server is
                    // forwarded to that server's queue. An address with no mapping also takes this
                    // branch, since equals(null) is false, and is then dropped without a log.
                    if (!this.serverAddress.equals(ObjectToServerMapping.getServerAddress(msg.getTo()))) {
                        ServerAddress destServer = ObjectToServerMapping.getServerAddress(msg.getTo());
                        if (null != destServer) {
                            ServerRegistry.getInstance().addMsgToQueue(msg, destServer);
                        }
                    } else {
                        // The mapping says this server owns the address, but the object is not in
                        // serverObjects.
                        logger.error("Cant find server object " + msg.getTo() + " for message " + msg.getClass().getName());
                    }
                } else {
                    msg.exec(servant, this);
                }
            } catch (Throwable ex) {
                // Any Throwable from delivery or forwarding is logged here, so one failing message
                // does not end the loop and the rest of the batch is still processed.
                logger.error("Exception " + ex.getCause() +
                                " while processing message " + msg.getClass() +
                                " exception class " + ex.getClass());
                logger.error(ExceptionUtils.getStackTrace(ex));
            }
            size--;
        }

        // Returns the batch size taken at the start, which counts forwarded, dropped and failed
        // messages too.
        return msgProcessed;
    }

    public void addMsg(@NotNull Msg msg) {
        msgQueue.add(msg);
    }

    public void subscribeToObjectRemove(@NotNull Address subscriber, @NotNull Address objToWatch) {
        // Subscriptions are kept only for objects present on this server; otherwise the request is
        // ignored with no reply.
        if (!serverObjects.containsKey(objToWatch)) {
            return;
        }
        THashSet<Address> subscribers = objectRemoveSubscribers.get(objToWatch);
        if (subscribers == null) {
            subscribers = new THashSet<>();
            objectRemoveSubscribers.put(objToWatch, subscribers);
        }

        // Subscribers are held in a set, so subscribing twice yields one notice.
        subscribers.add(subscriber);
    }

    public void addServerObject(@NotNull ServerObject serverObject) {

        // A second object with the same address is refused, and the first one stays in place.
        if (serverObjects.contains(serverObject.getAddress())) {
            logger.error("ServerObject " + serverObject.getAddress() + " already exists in map");
            return;
        }

        // The global mapping is registered before the object is put into the local map.
        ObjectToServerMapping.registerMapping(serverObject.getAddress(), this.serverAddress);

        serverObjects.put(serverObject.getAddress(), serverObject);
    }

    public void removeServerObject(@NotNull final Address objAddress) {
        ServerObject obj = serverObjects.remove(objAddress);

        // Subscribers are taken out together with the object, so each is notified once. The
        // notices go through the registry, which routes each one by the subscriber's own mapping.
        final THashSet<Address> removeSubscribers = objectRemoveSubscribers.remove(objAddress);
        if (removeSubscribers != null) {
            removeSubscribers.forEach(new TObjectProcedure<Address>() {
                @Override
                public boolean execute(@NotNull Address subscriber) {
                    ServerRegistry.getInstance().sendMessage(new MsgRemovedObject(subscriber, objAddress));

                    return true;
                }
            });
        }

        // The global mapping is dropped only when the object was really here, so removing an
        // unknown address leaves another server's mapping intact.
        if (obj != null ) {
            ObjectToServerMapping.unregisterMapping(objAddress);
        } else {
            logger.error("ServerObject " + objAddress + " cant be deleted from server " + serverAddress + " cause it's not registered there");
        }
    }

    public final void addUpdateable(@NotNull Updateable updateable) {
        if (updateables.contains(updateable)) {
            logger.error("Updateable" + updateable + " already resigtered");
            return;
        }
        updateables.add(updateable);
    }

    @NotNull
    public Address nextAddress() {
        // Numbers count up from 0 on each server, and pairing them with the server address keeps
        // addresses distinct across servers.
        return new Address(currentObjectNumber++, this.serverAddress);
    }

    public final void removeUpdateable(@NotNull Updateable updateable) {
        if (!updateables.remove(updateable)) {
            logger.error("Updateable" + updateable + " not resigtered");
        }
    }

    private void sendUpdate() {
        updateables.tick(this);
    }

    public void shutDown() {
        // Only sets the flag; run finishes its current tick before it exits.
        isWorking = false;
    }
}
