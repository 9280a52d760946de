/*
 * Pairs a list of byte arrays, guarded by its own lock, with one background thread that runs the
 * subclass's work(). Producers push and signal. halt sets stopRequested and interrupts, and the
 * work loop must check the flag to end.
 */
package com.welrarel.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A queue of packets served by one daemon thread. Subclasses write work(), which loops until
 * stopRequested is set, taking packets with poll(). A worker waiting on itself is woken by signal(),
 * one sleeping by interruptWorker().
 */
public abstract class WorkerThread {
    protected volatile boolean stopRequested = false;
    private final List<byte[]> queue = new ArrayList<byte[]>();
    private Thread thread;

    public abstract void work();

    public void launch() {
        // Cleared first so a halted worker can be launched again. Each launch makes a new thread,
        // and interruptWorker reaches only the newest.
        stopRequested = false;
        thread = new Thread() {
            @Override
            public void run() {
                work();
            }
        };
        // A daemon thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    public void halt() {
        stopRequested = true;
        interruptWorker();
    }

    public void interruptWorker() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Wakes a worker waiting on this object. The interrupt also covers a signal that comes between
     * the worker's empty-queue check and its wait(), which then returns at once.
     */
    public void signal() {
        synchronized (this) {
            notifyAll();
        }
        interruptWorker();
    }

    public void push(byte[] data) {
        // The queue has its own lock, separate from the monitor signal() notifies, so pushing
        // never holds the worker's wait monitor.
        synchronized (queue) {
            queue.add(data);
        }
    }

    public byte[] poll(int index) {
        synchronized (queue) {
            // Throws IndexOutOfBoundsException when index is not below pendingCount().
            return queue.remove(index);
        }
    }

    public int pendingCount() {
        synchronized (queue) {
            return queue.size();
        }
    }
}
