/*
 * Base for transports that carry datagrams over a pool of connections. It holds the state
 * subclasses use to send: mode, protocol id, a 100-entry increasing sequence table, a round-robin
 * index and a send counter. It also owns a 64-thread daemon pool on which subclasses run their
 * readers. Subclasses implement openConnection and sendPacket and pass received data to the
 * PacketListener, and shutdown() stops the pool.
 */
package com.welrarel.tunnel;

import com.welrarel.handshake.ConfigStore;

import java.net.DatagramPacket;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public abstract class PooledTransport {
    protected int mode;
    protected ExecutorService executor;
    protected Random random;
    protected int protocolId;
    protected int base;
    protected int sendCounter;

    protected int roundRobinIndex = 0;
    /**
     * Holds reader futures by connection index. The array has 32 slots, so subclass indexes must
     * stay below 32.
     */
    protected Future<?>[] tasks;
    /**
     * Sized from the static sequenceLength when the instance is created.
     */
    protected int[] sequence = new int[sequenceLength];

    protected ConfigStore helper;

    protected PacketListener listener;
    /**
     * Static and shared, so a change affects only instances created afterwards.
     */
    protected static int sequenceLength = 100;
    protected static int blockSize = 16;

    protected abstract void openConnection(int index, String host);

    public PooledTransport(PacketListener listener, int mode, int protocolId, int base, int connections) {
        this.listener = listener;
        this.mode = mode;
        this.protocolId = protocolId;
        // -1 so that the first round-robin step, (index + 1) % count, yields 0.
        this.roundRobinIndex = -1;
        sendCounter = 0;
        this.base = base;
        random = new Random();
        tasks = new Future[32];
        for (int i = 0; i < sequence.length; i++) {
            // The assignment updates the parameter, which shadows the field, so the field keeps
            // the original base. Each entry adds 1 to 10 to the last one, so the table strictly
            // increases. Example: base 100 with draws 3 and 7 gives 104, then 112.
            sequence[i] = base += (random.nextInt(10) + 1);
        }
        // Daemon threads so that the pool does not keep the process alive.
        executor = Executors.newFixedThreadPool(64, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = Executors.defaultThreadFactory().newThread(r);
                thread.setDaemon(true);
                return thread;
            }
        });
        helper = ConfigStore.getInstance();
    }

    public abstract void sendPacket(DatagramPacket packet, int speed);

    public void shutdown() {
        if (executor != null) {
            // shutdownNow interrupts running readers. Clearing the field makes a second call do
            // nothing.
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Receives each packet that a connection reader produces.
     */
    public interface PacketListener {
        void onPacket(DatagramPacket packet);
    }
}
