/*
 * Decouples event producers from listeners: pushEvent only enqueues into a bounded queue, and one
 * worker thread started in the constructor takes events in FIFO order and hands each one to every
 * registered listener. Listeners may be added or removed from any thread while dispatch runs.
 * shutdown interrupts the worker, which ends the dispatch loop.
 */
package com.quaronia.usergroupmanager;

import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * A simple event bus that pushes events to listeners in one thread.
 */
public class SingleThreadEventBus implements EventBus {

    private final BlockingQueue<UserGroupEvent> eventQueue;
    private final ExecutorService executor;
    private final Set<UserGroupEventListener> listenerSet;

    SingleThreadEventBus(int eventQueueSize) {
        // ArrayBlockingQueue rejects an eventQueueSize below 1 with IllegalArgumentException.
        eventQueue = new ArrayBlockingQueue<UserGroupEvent>(eventQueueSize);
        executor = Executors.newFixedThreadPool(1);
        // The worker iterates over a snapshot of the set, so a listener added during a dispatch
        // receives only later events.
        listenerSet = new CopyOnWriteArraySet<UserGroupEventListener>();
        executor.execute(new EventDispatcher());
    }

    @Override
    public boolean pushEvent(UserGroupEvent event) {
        // Never blocks: when the queue already holds eventQueueSize events, the event is dropped
        // and false is returned.
        return eventQueue.offer(event);
    }

    @Override
    public void addListener(UserGroupEventListener eventListener) {
        listenerSet.add(eventListener);
    }

    @Override
    public void removeListener(UserGroupEventListener eventListener) {
        listenerSet.remove(eventListener);
    }

    private class EventDispatcher implements Runnable {

        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    UserGroupEvent event = eventQueue.take();
                    // Listeners are called one after another on this thread; a failing listener does not stop the others.
                    for (UserGroupEventListener listener : listenerSet) {
                        try {
                            listener.handleEvent(event);
                        } catch (Throwable t) {
                            getLog().error("Error dispatching the event " + event, t);
                        }
                    }
                }
            } catch (InterruptedException exc) {
                getLog().info("EventDispatcher thread has been interrupted.");
            }
        }

        private XLogger getLog() {
            return XLoggerFactory.getXLogger(getClass());
        }
    }

    @Override
    public void shutdown() {
        // The interrupt makes take() throw or fails the loop check, so events still queued are
        // never delivered.
        executor.shutdownNow();
    }
}
