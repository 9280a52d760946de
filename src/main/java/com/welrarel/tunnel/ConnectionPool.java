/*
 * Sends tunnel frames over a ring of UDP sockets and hands every datagram they receive to one
 * PacketListener. startAll must run before send; until then the array is empty and send drops the
 * data. Each socket has a daemon reader thread that loops until its socket is closed, so closeAll
 * also ends the readers. send is synchronized, so concurrent callers advance the shared index in
 * turn.
 */
package com.welrarel.tunnel;

import com.welrarel.settings.AppSettings;
import com.welrarel.util.WelrarelLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * The relay of protocol 10: UDP sockets used in turn. What they receive goes to the listener.
 */
public class ConnectionPool {
    private final PooledTransport.PacketListener listener;
    private DatagramSocket[] sockets = new DatagramSocket[0];
    private int next;

    public ConnectionPool(PooledTransport.PacketListener listener) {
        this.listener = listener;
    }

    public void startAll() {
        // The socket count comes from the TCP socket setting; a socket that fails to open leaves a
        // null slot.
        sockets = new DatagramSocket[AppSettings.getInstance().getTcpMaxSocket()];
        for (int i = 0; i < sockets.length; i++) {
            try {
                final DatagramSocket socket = new DatagramSocket();
                sockets[i] = socket;
                Thread reader = new Thread("relay reader " + i) {
                    @Override
                    public void run() {
                        // Each reader reuses one buffer, so every datagram is copied to its exact
                        // length before the listener gets it; a datagram longer than 4096 bytes is
                        // cut to that size.
                        byte[] buffer = new byte[4096];
                        while (!socket.isClosed()) {
                            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                            try {
                                socket.receive(packet);
                                byte[] data = Arrays.copyOf(buffer, packet.getLength());
                                listener.onPacket(new DatagramPacket(data, data.length, packet.getAddress(), packet.getPort()));
                            } catch (Exception e) {
                                // Receive errors are logged and the loop tries again; once the
                                // socket is closed, the isClosed check ends it.
                                WelrarelLog.log("relay reader: " + e);
                            }
                        }
                    }
                };
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                WelrarelLog.log("relay socket failed: " + e);
            }
        }
    }

    public synchronized void send(String host, int port, byte[] data) {
        if (sockets.length == 0) {
            return;
        }
        // If this slot is null because its socket failed to open, the NullPointerException is
        // caught below and only logged.
        DatagramSocket socket = sockets[next];
        // Example: with 3 sockets the index runs 0, 1, 2, 0.
        next = (next + 1) % sockets.length;
        try {
            // The host is resolved on every send, which can block on a DNS lookup.
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
        } catch (Exception e) {
            WelrarelLog.log("relay send failed: " + e);
        }
    }

    public void closeAll() {
        for (DatagramSocket socket : sockets) {
            if (socket != null) {
                socket.close();
            }
        }
    }
}
