/*
 * Opens a fixed number of TCP connections to the server when constructed and spreads outgoing
 * frames across them in turn. Each connection gets a daemon reader that reads a two-byte unsigned
 * length and then that many bytes, passing each frame to the listener as a DatagramPacket with no
 * address. A connection that fails to open leaves a null slot that send skips, and send throws
 * only when every slot is null or closed. The constructor blocks while it connects, so it must not
 * run on the main thread.
 */
package com.welrarel.tunnel;

import com.welrarel.settings.AppSettings;
import com.welrarel.util.WelrarelLog;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Socket;

/**
 * The TCP connections of tunnel protocol 13, used in turn. Each frame is length-prefixed both ways;
 * what they receive goes to the listener.
 */
public class SocketPool {
    private final PooledTransport.PacketListener listener;
    private final Socket[] sockets;
    private int next;

    public SocketPool(PooledTransport.PacketListener listener) {
        this.listener = listener;
        AppSettings settings = AppSettings.getInstance();
        sockets = new Socket[settings.getTcpMaxSocket()];
        for (int i = 0; i < sockets.length; i++) {
            try {
                // Each connection picks its own port from getRandomTcpPort.
                sockets[i] = new Socket(settings.getServerHost(), settings.getRandomTcpPort());
                sockets[i].setTcpNoDelay(true);
                startReader(sockets[i]);
            } catch (IOException e) {
                WelrarelLog.log("tunnel socket failed: " + e);
            }
        }
    }

    private void startReader(final Socket socket) {
        Thread reader = new Thread("tunnel reader") {
            @Override
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        // A frame length runs from 0 to 65535; end of stream or any error ends
                        // this reader for good and is logged.
                        byte[] data = new byte[in.readUnsignedShort()];
                        in.readFully(data);
                        listener.onPacket(new DatagramPacket(data, data.length));
                    }
                } catch (Exception e) {
                    WelrarelLog.log("tunnel reader closed: " + e);
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * data is a whole frame, as ByteUtil.wrapPacket makes it; speed is not used by this pool.
     */
    public synchronized void send(byte[] data, int speed) throws IOException {
        // Tries each slot at most once, starting from next. Example: with 3 slots and next at 1,
        // the order is 1, 2, 0.
        for (int i = 0; i < sockets.length; i++) {
            Socket socket = sockets[next];
            next = (next + 1) % sockets.length;
            if (socket != null && !socket.isClosed()) {
                // A write failure is thrown to the caller without trying another socket, and next
                // has already moved past this one.
                socket.getOutputStream().write(data);
                socket.getOutputStream().flush();
                return;
            }
        }
        throw new IOException("no tunnel connection");
    }

    public void closeAll() {
        for (Socket socket : sockets) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
