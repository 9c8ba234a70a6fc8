/*
 * Tests server hosting, message routing, removal notices, delayed work, updateables and the
 * service registry. Servers made through server() share a ManualTimer, so each test drives time by
 * setting its field and calling doUpdateStep directly instead of starting threads; only the first
 * test starts a real server thread. Record messages append "serverName:objectAddress" to the
 * per-test log, so assertions show where and in what order messages ran. The ServerRegistry
 * singleton is shared by every server made in any test.
 */
package serverCore;

import identity.Address;
import identity.ServerAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ServerCoreTest {

    static final class ManualTimer implements Timer {
        /**
         * Starts at 1000, so a delay of 50 falls due when time is set to 1050.
         */
        long time = 1000;

        @Override
        public long getTime() {
            return time;
        }
    }

    static final class Node extends BasicServerObject {
        @NotNull final List<Address> removed = new ArrayList<>();

        Node(@NotNull Address address) {
            super(address);
        }

        @Override
        public void onObjectRemoved(@NotNull Address removedObject, @NotNull Server server) {
            removed.add(removedObject);
        }
    }

    /** Records on which server and object it ran. */
    static final class Record extends Msg {
        @NotNull private final List<String> log;

        Record(@NotNull Address to, @NotNull List<String> log) {
            super(to);
            this.log = log;
        }

        @Override
        public void exec(@NotNull ServerObject serverObject, @NotNull Server server) {
            log.add(server.getName() + ":" + serverObject.getAddress());
        }
    }

    static final class Counter implements Updateable {
        int ticks;

        @Override
        public void update(@NotNull Server server) {
            ticks++;
        }
    }

    /**
     * The same timer is passed to every server this test instance creates.
     */
    @NotNull private final ManualTimer timer = new ManualTimer();
    @NotNull private final List<String> log = new ArrayList<>();

    @NotNull
    private Server server(@NotNull String name) {
        return new Server(ServerAddress.nextServerAddress(), timer, name);
    }

    @NotNull
    private static Node host(@NotNull Server server) {
        // The address comes from the hosting server before the object is added to it.
        Node node = new Node(server.nextAddress());
        server.addServerObject(node);
        return node;
    }

    @Test
    void startedServerTicksUntilShutDown() throws InterruptedException {
        Server server = new Server(ServerAddress.nextServerAddress(), "running");
        // Constructing a server registers it; orElseThrow fails the test if no entry carries this
        // server's address.
        ServerInfo info = ServerRegistry.getInstance().getRegisteredServers().stream()
                .filter(registered -> registered.getServerAddress().equals(server.getServerAddress())).findFirst().orElseThrow();
        assertTrue(server.getServerObject(info.getServerManager()) instanceof ServerManager);

        Node node = host(server);
        // Three ticks show the update loop repeats rather than running once.
        CountDownLatch ticks = new CountDownLatch(3);
        server.addUpdateable(s -> ticks.countDown());
        server.addMsg(new Record(node.getAddress(), log));
        server.start();
        assertTrue(ticks.await(5, TimeUnit.SECONDS));
        server.shutDown();
        // Bounded join, so isAlive below checks the thread really ended.
        server.join(5000);

        assertFalse(server.isAlive());
        assertEquals(List.of("running:" + node.getAddress()), log);
        assertTrue(server.getAverageUpdateTimeMs() > 0);
    }

    @Test
    void hostsOneObjectPerAddressAndMapsItToItsServer() {
        Server server = server("host");
        Node first = host(server);
        Address address = first.getAddress();
        // A second object at a taken address leaves the first one hosted.
        server.addServerObject(new Node(address));

        assertSame(first, server.getServerObject(address));
        // ObjectToServerMapping holds the object-to-server link until removal clears it.
        assertEquals(server.getServerAddress(), ObjectToServerMapping.getServerAddress(address));
        server.removeServerObject(address);
        assertNull(server.getServerObject(address));
        assertNull(ObjectToServerMapping.getServerAddress(address));
    }

    @Test
    void deliversMessagesToTheServerThatHostsTheTarget() {
        Server wrong = server("wrong");
        Server right = server("right");
        Address target = host(right).getAddress();
        // Queued on a server that does not host the target, beside a copy routed by the registry.
        wrong.addMsg(new Record(target, log));
        ServerRegistry.getInstance().sendMessage(new Record(target, log));

        wrong.doUpdateStep();
        // The misdirected message does not run on the wrong server; after one step of the right
        // server, both copies have run there.
        assertTrue(log.isEmpty());
        right.doUpdateStep();
        assertEquals(List.of("right:" + target, "right:" + target), log);
    }

    @Test
    void failingMessageDoesNotStopTheOnesBehindIt() {
        Server server = server("failing");
        Address target = host(server).getAddress();
        server.addMsg(new Msg(target) {
            @Override
            public void exec(@NotNull ServerObject serverObject, @NotNull Server server) {
                throw new IllegalStateException("failing message");
            }
        });
        // Runs in the same step even though the message before it throws.
        server.addMsg(new Record(target, log));

        server.doUpdateStep();
        assertEquals(List.of("failing:" + target), log);
    }

    @Test
    void removalIsNoticedBySubscriberOnAnotherServer() {
        Server watchedServer = server("watched");
        Server watcherServer = server("watcher");
        Address watched = host(watchedServer).getAddress();
        Node watcher = host(watcherServer);
        ServerRegistry.getInstance().sendMessage(new MsgSubscribeOnRemove(watched, watcher.getAddress()));

        // The subscription is processed on the watched server before the removal.
        watchedServer.doUpdateStep();
        watchedServer.removeServerObject(watched);
        // The notice reaches the watcher only once its own server takes a step.
        watcherServer.doUpdateStep();
        assertEquals(List.of(watched), watcher.removed);
    }

    @Test
    void delayedWorkRunsWhenDueInScheduledOrderUnlessCancelled() {
        Server server = server("timed");
        Address target = host(server).getAddress();
        TaskScheduler scheduler = server.getTaskScheduler();
        // Due at 1050; the three live tasks are all due at 1100.
        scheduler.addDelayedEvent(new Record(target, log), 50);
        scheduler.addDelayedTask(s -> log.add("first task"), 1100);
        scheduler.addDelayedTask(s -> {
            log.add("failing task");
            throw new IllegalStateException("failing task");
        }, 1100);
        scheduler.addDelayedTask(s -> log.add("second task"), 1100);
        // Each add returns the handle that cancelTimerTask takes.
        scheduler.cancelTimerTask(scheduler.addDelayedTask(s -> log.add("cancelled task"), 1100));
        // This cancelled event would be due at 1010, so the empty log at 1049 shows the cancel
        // held.
        scheduler.cancelTimerTask(scheduler.addDelayedEvent(new Record(target, log), 10));

        // One below the event's due time, so even two steps run nothing.
        timer.time = 1049;
        server.doUpdateStep();
        server.doUpdateStep();
        assertTrue(log.isEmpty());
        timer.time = 1050;
        server.doUpdateStep();
        server.doUpdateStep();
        assertEquals(List.of("timed:" + target), log);
        timer.time = 1100;
        server.doUpdateStep();
        server.doUpdateStep();
        // Tasks due together run in the order added, a throwing task does not stop the next, and
        // no cancelled work appears.
        assertEquals(List.of("timed:" + target, "first task", "failing task", "second task"), log);
    }

    @Test
    void removingUpdateablesKeepsEveryOtherTickingOnce() {
        Server server = server("updates");
        // Added first, so every later updateable runs after a throw in the same step.
        server.addUpdateable(s -> {
            throw new IllegalStateException("failing updateable");
        });
        Counter first = new Counter(), second = new Counter(), third = new Counter(), last = new Counter();
        for (Counter counter : List.of(first, second, third, last)) {
            server.addUpdateable(counter);
        }
        // Adding first again still gives it one tick per step, removing second twice is harmless,
        // and removing last leaves third ticking.
        server.addUpdateable(first);
        server.removeUpdateable(second);
        server.removeUpdateable(second);
        server.removeUpdateable(last);

        server.doUpdateStep();
        assertEquals(List.of(1, 0, 1, 0), List.of(first.ticks, second.ticks, third.ticks, last.ticks));
    }

    @Test
    void registryFindsServicesAndTheSchedulerOfAHostedObject() {
        // A fresh local class, so the registry starts with no services for this key.
        class Service {
        }
        ServerRegistry registry = ServerRegistry.getInstance();
        Server server = server("services");
        Node busy = host(server);
        Node idle = host(server);
        assertNull(registry.getFirstWellKnownService(Service.class));
        assertNull(registry.getLeastLoadedWellKnownService(Service.class));

        ServiceInfo busyInfo = new ServiceInfo(busy.getAddress());
        ServiceInfo idleInfo = new ServiceInfo(idle.getAddress());
        registry.registerWellKnownService(Service.class, busyInfo);
        registry.registerWellKnownService(Service.class, idleInfo);
        // Loads are set after registration and still decide the least-loaded lookup: 2 beats 5, so
        // idle wins while busy stays first registered.
        busyInfo.setLoadCounter(5);
        idleInfo.setLoadCounter(2);

        assertEquals(busy.getAddress(), registry.getFirstWellKnownService(Service.class));
        assertEquals(idle.getAddress(), registry.getLeastLoadedWellKnownService(Service.class));
        assertSame(idleInfo, registry.getServiceInfo(Service.class, idle.getAddress()));
        assertNull(registry.getServiceInfo(Service.class, server.nextAddress()));
        // Lists entries in registration order.
        assertEquals(List.of(busyInfo, idleInfo), registry.getAllWellKnownServices(Service.class));
        assertSame(server.getTaskScheduler(), registry.getTaskScheduler(busy));
        assertSame(timer, registry.getTimer(busy));
        // A node never added to a server has no scheduler.
        assertNull(registry.getTaskScheduler(new Node(server.nextAddress())));
    }
}
