/*
 * PooledTransport that sends packets by one of three paths chosen from
 * AppSettings.getProtocolForNetwork(). Value 10 masks each packet into a frame for a
 * ConnectionPool. Values of 13 or more wrap it with ByteUtil for a SocketPool. Any other value
 * encrypts it, adds a 2-byte length prefix and writes it to one of socketCount TCP sockets picked
 * round-robin. Each socket gets a TcpReader on the executor, which reads length-prefixed frames
 * and passes each to the listener as a DatagramPacket. sendPacket reads the setting again on every
 * call and uses whatever the constructor set up.
 */
package com.welrarel.tunnel;

import com.welrarel.settings.AppSettings;
import com.welrarel.util.ByteUtil;
import com.welrarel.util.WelrarelLog;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class TcpTransport extends PooledTransport {

    private final String host;
    private Socket[] sockets;
    /**
     * Taken from settings. The reader futures share these indexes in the 32-slot tasks array.
     */
    private int socketCount = 1;
    private ConnectionPool relay;
    private SocketPool tunnel;

    /**
     * Number of sends before moving to the next socket. With 0 the counter never resets, so only
     * the first send advances the index and every send stays on socket 0.
     */
    private int rotateEvery = 0;


    public TcpTransport(PacketListener listener, int mode, int protocolId, int base, int connections, String host, Socket socket) {
        super(listener, mode, protocolId, base, connections);
        this.host = host;
        roundRobinIndex = -1;
        socketCount = AppSettings.getInstance().getTcpMaxSocket();
        rotateEvery = AppSettings.getInstance().getTcpSwitchCount();
        sockets = new Socket[socketCount];
        int startIndex = 1;
        // A connected socket that is passed in takes slot 0 and gets a reader at once, and the
        // other slots start at 1. Without one, every slot from 0 is opened. This happens only on
        // the plain TCP path.
        if (socket != null && socket.isConnected()) {
            sockets[0] = socket;
            tasks[0] = executor.submit(new TcpReader(sockets[0]));
        } else {
            startIndex = 0;
        }
        if (AppSettings.getInstance().getProtocolForNetwork() == 10) {
            relay = new ConnectionPool(listener);
            relay.startAll();
        } else if (AppSettings.getInstance().getProtocolForNetwork() >= 13) {
            tunnel = new SocketPool(listener);
        } else {
            for (int i = startIndex; i < socketCount; i++) {
                openConnection(i, host);
            }
        }
    }

    /**
     * Builds a frame of 4 mask bytes followed by the packet. Before copying, the packet's first
     * two bytes are XOR-ed in place with bytes near the end of its backing array, so the caller's
     * buffer changes. The packet needs at least 4 bytes.
     */
    private void sendFrame(final DatagramPacket packet) {
        byte[] data = new byte[packet.getLength() + 4];
        byte[] buf = packet.getData();
        buf[0] = (byte) (buf[0] ^ buf[buf.length-5]);
        buf[1] = (byte) (buf[1] ^ buf[buf.length-7]);
        System.arraycopy(packet.getData(), 0, data, 4, packet.getLength());
        // Example: protocolId 300 gives 1 and 44, so byte 0 = packet byte 0 ^ 1 and byte 1 =
        // packet byte 1 ^ 44. Bytes 2 and 3 mask mode the same way.
        data[0] = (byte) (data[4] ^ (protocolId / 256));
        data[1] = (byte) (data[5] ^ (protocolId % 256));
        data[2] = (byte) (data[6] ^ (mode / 256));
        data[3] = (byte) (data[7] ^ (mode % 256));
        // The first sequence entry is used for every frame.
        relay.send(host, sequence[0], data);
    }

    private void sendTunneled(final DatagramPacket packet, int speed) {
        byte[] data = ByteUtil.wrapPacket(packet, host, sequence[0], protocolId, this.mode);
        // Without a SocketPool nothing is sent. An IOException is printed and the packet is lost.
        if (tunnel != null) {
            try {
                tunnel.send(data, speed);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendTcp(final DatagramPacket packet, int speed) {
        byte[] data = ByteUtil.encrypt(
                AppSettings.getInstance().getProxyServerKey(),
                packet.getData(), packet.getLength(),
                protocolId,
                this.mode);

        // two byte length prefix
        byte[] packetData = new byte[data.length + 2];
        // Example: 300 bytes give 1 and 44. The prefix holds at most 65535.
        packetData[0] = (byte) (data.length / 256);
        packetData[1] = (byte) (data.length % 256);
        System.arraycopy(data, 0, packetData, 2, data.length);

        // Example with rotateEvery 3 and 2 sockets: sends 1 to 3 use socket 0, sends 4 to 6 use
        // socket 1, and send 7 returns to socket 0.
        if (sendCounter == 0) {
            roundRobinIndex = (roundRobinIndex + 1) % socketCount;
        }
        Socket socket = sockets[roundRobinIndex];
        if (socket != null && !socket.isClosed() && socket.isConnected()) {
            try {
                OutputStream outputStream = socket.getOutputStream();
                WelrarelLog.log("tcp packet send packet: " + packetData.length + " port: " + socket.getPort());
                outputStream.write(packetData, 0, packetData.length);
                outputStream.flush();
                WelrarelLog.log("tcp packet " + ByteUtil.toHex(packetData));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The packet is dropped, but the counter below still advances.
            WelrarelLog.log("send socket is not active");
        }
        // Counted whether or not the write succeeded.
        sendCounter++;
        if (rotateEvery > 0 && sendCounter >= rotateEvery) {
            sendCounter = 0;
        }
    }


    @Override
    public void shutdown() {
        // The executor stops first. Then each open socket is closed and its reader cancelled, and
        // finally the pools are closed.
        super.shutdown();
        for (int i = 0; i < socketCount; i++) {
            if (sockets[i] != null) {
                try {
                    sockets[i].close();
                    sockets[i] = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (tasks[i] != null) {
                        tasks[i].cancel(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (relay != null) {
            relay.closeAll();
        }
        if (tunnel != null) {
            tunnel.closeAll();
        }
    }

    @Override
    protected void openConnection(final int index, final String host) {
        try {
            if (sockets[index] != null) {
                try {
                    sockets[index].close();
                    sockets[index] = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (tasks[index] != null) {
                try {
                    tasks[index].cancel(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Keepalive, 64 KiB buffers and no Nagle delay. A failure is logged, and the slot gets
            // no new reader.
            sockets[index] = new Socket(host, AppSettings.getInstance().getRandomTcpPort());
            sockets[index].setKeepAlive(true);
            sockets[index].setSendBufferSize(65536);
            sockets[index].setReceiveBufferSize(65536);
            sockets[index].setTcpNoDelay(true);
            if (sockets[index] != null) {
                tasks[index] = executor.submit(new TcpReader(sockets[index]));
            }
        } catch (Exception e) {
            e.printStackTrace();
            WelrarelLog.log("Failed to create socket " + e.toString());
        }
    }

    @Override
    public void sendPacket(DatagramPacket packet, int speed) {
        // The same setting test as in the constructor picks the path, so the matching pool or
        // sockets must exist.
        if (AppSettings.getInstance().getProtocolForNetwork() == 10) {
            sendFrame(packet);
        } else if (AppSettings.getInstance().getProtocolForNetwork() >= 13) {
            sendTunneled(packet, speed);
        } else {
            sendTcp(packet, speed);
        }
    }

    /**
     * Reads one socket on the executor until the socket closes or a read fails.
     */
    private class TcpReader implements Callable {
        private Socket socket;
        /**
         * Used only in the closed-socket log.
         */
        private int localPort;

        public TcpReader(Socket socket) {
            this.socket = socket;
            if (socket != null && !socket.isClosed()) {
                localPort = this.socket.getLocalPort();
            }
        }

        private void readLoop() {
            byte[] buffer = new byte[4096];
            DataInputStream inputStream = null;
            try {
                inputStream = new DataInputStream(socket.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            while (true) {
                try {
                    if (socket == null || socket.isClosed()) {
                        break;
                    }
                    try {
                        // each frame starts with a two byte length
                        inputStream.readFully(buffer, 0, 2);
                        // Example: length bytes 0x01 0x2C give 300.
                        int packetLength = ((buffer[0] & 0xFF) * 256) + (buffer[1] & 0xFF);
                        // The buffer grows to fit and stays grown, up to 65535 bytes.
                        if (packetLength > buffer.length) {
                            buffer = new byte[packetLength];
                        }
                        // Zero-length frames carry nothing and are skipped.
                        if (packetLength > 0) {
                            inputStream.readFully(buffer, 0, packetLength);

                            if (listener != null) {
                                // Copied because the buffer is reused for the next frame.
                                byte[] allData = Arrays.copyOfRange(buffer, 0, packetLength);
                                DatagramPacket newPacket = new DatagramPacket(allData, allData.length);
                                WelrarelLog.log("seq: tcp packet received length " + allData.length + " " + socket.getLocalPort() + " <----- " + socket.getPort());
                                listener.onPacket(newPacket);
                            }
                        }
                    } catch (IOException ioException) {
                        // end of stream or a broken connection
                        break;
                    } catch (Exception e) {
                        // Other exceptions, including those from the listener, do not end the
                        // loop. They are logged only when the socket is closed.
                        if (socket != null && !socket.isClosed()) {
                        } else {
                            WelrarelLog.log("seq: ssl socket closed " + localPort);
                        }
                    }
                } catch (Exception e) {
                    break;
                }
            }
        }

        public void run() {
            readLoop();
        }

        public String runAndClose() throws IOException {
            // Closes the socket once the loop ends, so the peer sees the connection end.
            run();
            if (socket != null) {
                socket.close();
            }
            return null;
        }

        @Override
        public Object call() throws IOException {
            // The future's result is always null. An IOException from close() reaches the Future.
            return runAndClose();
        }
    }
}
