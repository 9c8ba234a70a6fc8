/*
 * Runs two servers, each hosting one Node, on their own threads, and waits for a removal notice.
 * The watcher on alpha subscribes to the worker on beta, the worker gets one message at once and
 * one through beta's scheduler that makes it remove itself, and the resulting notice to the
 * watcher counts down the latch that releases main to shut both servers down.
 */
package example;

import identity.Address;
import identity.ServerAddress;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import serverCore.BasicServerObject;
import serverCore.Msg;
import serverCore.MsgSubscribeOnRemove;
import serverCore.Server;
import serverCore.ServerObject;
import serverCore.ServerRegistry;

/**
 * Two servers, an object on each: a message across servers, a delayed message, and a removal notice.
 */
public final class Example {

    /**
     * Count of one, so the first removal notice releases main.
     */
    @NotNull private static final CountDownLatch removalNoticed = new CountDownLatch(1);

    static final class Node extends BasicServerObject {
        Node(@NotNull Address address) {
            super(address);
        }

        @Override
        public void onObjectRemoved(@NotNull Address removedObject, @NotNull Server server) {
            System.out.println(server.getName() + ": " + getAddress() + " was told that " + removedObject + " is removed");
            removalNoticed.countDown();
        }
    }

    static final class Say extends Msg {
        @NotNull private final String text;
        private final boolean removeTarget;

        Say(@NotNull Address to, @NotNull String text, boolean removeTarget) {
            super(to);
            this.text = text;
            this.removeTarget = removeTarget;
        }

        @Override
        public void exec(@NotNull ServerObject serverObject, @NotNull Server server) {
            System.out.println(server.getName() + ": " + serverObject.getAddress() + " got \"" + text + "\"");
            if (removeTarget) {
                // This removal is what sends the notice to the subscribed watcher on alpha.
                server.removeServerObject(serverObject.getAddress());
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        Server alpha = new Server(ServerAddress.nextServerAddress(), "alpha");
        Server beta = new Server(ServerAddress.nextServerAddress(), "beta");
        Node watcher = new Node(alpha.nextAddress());
        Node worker = new Node(beta.nextAddress());
        alpha.addServerObject(watcher);
        beta.addServerObject(worker);

        ServerRegistry registry = ServerRegistry.getInstance();
        // The first address is the object watched for removal, the second the subscriber told of
        // it.
        registry.sendMessage(new MsgSubscribeOnRemove(worker.getAddress(), watcher.getAddress()));
        registry.sendMessage(new Say(worker.getAddress(), "hello from alpha", false));
        // Scheduled on beta because beta hosts the worker.
        beta.getTaskScheduler().addDelayedEvent(new Say(worker.getAddress(), "delayed by 100 ms, now remove yourself", true), 100);

        // Messages and the delayed event are queued before the servers start and are handled once
        // their threads run.
        alpha.start();
        beta.start();
        // Returns false after 5 s without a notice; the servers are shut down either way.
        boolean noticed = removalNoticed.await(5, TimeUnit.SECONDS);

        alpha.shutDown();
        beta.shutDown();
        // Shut both down first, then wait for each thread to end.
        alpha.join();
        beta.join();
        System.out.println(noticed ? "both servers shut down" : "no removal notice within 5 s");
    }
}
