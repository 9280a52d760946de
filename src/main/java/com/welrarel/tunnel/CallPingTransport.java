/*
 * Adds a call-time keepalive to SipTransport. The constructor picks a random remote port inside
 * the configured range, builds a 38-byte random ping payload that carries the account code in its
 * first two bytes, and replaces the inherited sender worker with one that sends queued data to
 * currentPort. start() runs a ping thread that, once per interval, sends the payload twice to the
 * ping host through altSocket; pause() and stop() end that thread. Incoming packets reach
 * handlePacket: short ones go to onPong, and longer ones are decrypted and routed by their header
 * type. The ping thread holds the wake lock for as long as it runs.
 */
package com.welrarel.tunnel;

import com.welrarel.events.SipEventListener;
import com.welrarel.settings.ConfigBundle;
import com.welrarel.settings.ProxyConfig;
import com.welrarel.util.AudioUtils;
import com.welrarel.util.PrefStore;
import com.welrarel.util.WelrarelLog;
import com.welrarel.util.WorkerThread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Random;

public class CallPingTransport extends SipTransport {

    /**
     * Supplies the port range, the ping factor and the ping host used by the constructor and the
     * ping thread.
     */
    private ProxyConfig config;
    private Random random;
    /**
     * portBase is the lowest usable port and portEnd is one past the highest, so the valid ports
     * are portBase to portEnd - 1.
     */
    private int portBase;
    private int portEnd;
    private int currentPort;
    /**
     * Holds the port of the last received packet. The ping thread resets it to currentPort when it
     * starts and compares the two to decide whether to ping.
     */
    private int lastPort;
    private Thread pingThread;
    /**
     * Loop flag read by the ping thread. start() and pause() set it before interrupting the
     * thread.
     */
    private boolean pingStopped = false;
    /**
     * Overwritten in the constructor from the ping factor.
     */
    private int pingIntervalMs = 240;
    private byte[] pingPayload;
    /**
     * Starts at 0, so the ping thread's first interval check always passes.
     */
    private long lastPingMs;
    private int retryLimit = 2;
    private int sentCount = 0;
    private int recvCount = 0;
    private int maxPacketCount;
    private int timeoutMs;
    private int peerCode;
    private boolean started = false;

    public CallPingTransport(SipEventListener listener, int mode, boolean enabled, ConfigBundle info, PrefStore wakeLock, PooledTransport transport) {
        super(listener, mode, enabled, wakeLock, transport);
        // The super constructor has already launched the inherited sender worker. Halting it
        // leaves only the replacement built below to drain the queue that connect() fills.
        if (senderWorker != null)
            senderWorker.halt();
        this.listener = listener;
        this.mode  = mode;
        if (info != null)
            config = info.getProxyConfig();
        random = new Random();
        localAddress = SipTransport.findLocalAddress(true);
        this.enabled = enabled;
        portBase = config.getPortBase();
        portEnd = portBase + config.getPortCount();
        WelrarelLog.log("end port: " + portEnd);
        // Example: portBase 5000 and a port count of 10 give nextInt(10) values 0 to 9, so ports
        // 5000 to 5009, and portEnd is 5010.
        currentPort = random.nextInt(config.getPortCount()) + portBase;
        lastPort = currentPort;
        maxPacketCount = 2;
        timeoutMs = 300;
        if (timeoutMs == 0)
            timeoutMs = 350;
        // Example: a ping factor of 300 gives 300 * 2 * 2 = 1200 ms. A factor of 600 would give
        // 2400 ms, which is capped to 2000 ms.
        pingIntervalMs = (config.getPingFactor() * maxPacketCount) * 2;
        if (pingIntervalMs > 2000) {
            pingIntervalMs = 2000;
        }

        WelrarelLog.log("max packet count: " + maxPacketCount);
        // Every byte starts random. Bytes 2 and 3 then also serve as the mask for bytes 0 and 1.
        pingPayload = new byte[38];
        for (int i = 0; i < pingPayload.length; i++) {
            pingPayload[i] = (byte) random.nextInt(256);
        }
        if (info != null) {
            // the peer code is stored in the first two bytes, masked with bytes 2 and 3
            peerCode = info.getAccount().getCode();
            // Example: code 1000 gives 1000 / 256 = 3 and 1000 % 256 = 232, so byte 0 = byte 2 ^ 3
            // and byte 1 = byte 3 ^ 232. XOR-ing with bytes 2 and 3 again recovers 3 and 232. The
            // byte cast keeps only the low 8 bits of each part.
            pingPayload[0] = (byte) (pingPayload[2] ^ (info.getAccount().getCode() / 256));
            pingPayload[1] = (byte) (pingPayload[3] ^ (info.getAccount().getCode() % 256));
        }

        // Same loop as the inherited sender, except that it addresses currentPort instead of
        // remotePort.
        senderWorker = new WorkerThread() {
            private int packetIndex = 0;

            @Override
            public void work() {
                Thread.currentThread().setName("sip sender Worker");
                while (!this.stopRequested) {
                    // With an empty queue the worker waits on its own monitor. connect() calls
                    // signal() after pushing, so the loop can re-check the queue.
                    if (pendingCount() <= 0) {
                        synchronized (this) {
                            try {
                                wait();
                            } catch (Exception e) {
                            }
                        }
                    }
                    if (pendingCount() > 0) {
                        byte[] packetData = poll(0);
                        InetAddress address = null;
                        try {
                            // The host is resolved again for every packet. A failed lookup drops
                            // the packet that was already polled, and the loop goes on.
                            address = InetAddress.getByName(remoteHost);
                        } catch (Exception e) {
                            continue;
                        }
                        DatagramPacket newPacket = new DatagramPacket(packetData, packetData.length, address, currentPort);
                        try {
                            if (enabled && newPacket != null) {
                                // Exceptions from the pooled transport are swallowed, so one
                                // failed send does not end the worker.
                                transport.sendPacket(newPacket, 146);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        };
        senderWorker.launch();
    }

    @Override
    public void stop() {
        // Unlike the base stop(), this also calls pause(), so the ping thread ends and releases
        // its wake lock.
        sipWorker.halt();
        rtpWorker.halt();
        senderWorker.halt();
        pause();
        try {
            stopped = true;
            receiverThread = null;
            if (socket != null)
                socket.close();
            socket = null;
        } catch (Exception e) {
        }
        // altSocket, which sendPing also creates on demand, is closed here only when enabled is
        // true.
        if (enabled) {
            try {
                if (altSocket != null)
                    altSocket.close();
                altSocket = null;
            } catch (Exception e) {
            }

        }
    }

    @Override
    public void handlePacket(DatagramPacket p) {
        // released once the packet is handled, unless the ping thread holds the wake lock
        wakeLock.acquire();
        byte[] buf = p.getData();
        // The backing array can be longer than the received data, so it is trimmed to getLength().
        buf = Arrays.copyOfRange(buf, 0, p.getLength());
        // Recorded for the ping thread's port-distance check.
        lastPort = p.getPort();
        // short packets are pong replies
        if (buf.length <= 10) {
            listener.onPong(buf, buf.length);
            if (pingThread == null) wakeLock.release();
            return;
        }
        // Drops trailing bytes past a multiple of 16. Example: 45 bytes become 45 / 16 * 16 = 32.
        buf = Arrays.copyOfRange(buf, 0, buf.length / 16 * 16);
        byte[] finalBuffer = decrypt(buf, buf.length);
        // Null means decrypt saw fewer than 8 bytes, could not set up the cipher, or rejected the
        // block size or padding.
        if (finalBuffer == null) {
            if (pingThread == null) wakeLock.release();
            return;
        }
        // header: upper 4 bits packet type, lower 12 bits payload length
        int length = ((finalBuffer[0] & 0xFF) * 256) + (finalBuffer[1] & 0xFF);
        // Example: header bytes 0x10 0x2A give 0x102A, so the type is 1 and the length is 0x02A =
        // 42, and the payload is bytes 2 to 43.
        int type = (length & 0xF000) >> 12;
        length = length & 0xFFF;

        switch (type) {
            case 6:
                WelrarelLog.log("rtpx received");
                byte[] audioBuffer = AudioUtils.copyRange(finalBuffer, 2, length + 2);
                // interruptWorker follows the push because the rtp worker re-checks its queue only
                // when its idleWaitMs sleep ends or is interrupted.
                rtpWorker.push(audioBuffer);
                rtpWorker.interruptWorker();
                break;
            case 1:
                byte[] sipPayload = AudioUtils.copyRange(finalBuffer, 2, length + 2);
                // SIP payloads go straight to the listener here instead of through sipWorker.
                listener.onSipData(sipPayload);
                WelrarelLog.log("sip received");
                break;
            case 8:
                WelrarelLog.log("balance received");
                byte[] balanceBuffer = AudioUtils.copyRange(finalBuffer, 2, length + 2);
                listener.onBalance(balanceBuffer, balanceBuffer.length);
                // Decoded with the platform default charset, only for the log.
                WelrarelLog.log("Balance response: " + new String(balanceBuffer, 0, balanceBuffer.length));
                break;
        }
        // Packets of any other type are ignored, and the wake lock follows the same release rule.
        if (pingThread == null) wakeLock.release();
    }


    /**
     * Sends one datagram to host at currentPort through altSocket, creating it on first use. Any
     * lookup, socket or send failure is logged and swallowed, with a stack trace only when
     * logStackTrace is true.
     */
    public void sendPing(final byte[] payload, final String host, boolean logStackTrace) {
        try {
            if (altSocket == null)
                altSocket = new DatagramSocket();
            altSocket.send(new DatagramPacket(payload, payload.length, InetAddress.getByName(host), currentPort));
        } catch (Exception e) {
            if (logStackTrace)
                e.printStackTrace();
            WelrarelLog.log("ping failed: " + e);
        }
    }


    @Override
    public void start() {
        // Signals and interrupts any earlier ping thread before its reference is replaced.
        if (pingThread != null) {
            pingStopped = true;
            pingThread.interrupt();
            pingThread = null;
        }
        pingThread = new Thread() {
            public void run() {
                WelrarelLog.logTagged("", "Start call ping " + pingIntervalMs);
                // Acquired once for the whole run and released after the loop ends.
                wakeLock.acquire();
                // Starts the distance at 0, so the first round sends pings.
                lastPort = currentPort;
                while (!pingStopped) {
                    if (System.currentTimeMillis() - lastPingMs >= pingIntervalMs) {
                        lastPingMs = System.currentTimeMillis();
                        int portDiff = 0;
                        // Example with ports 5000 to 5009: lastPort 5008 and currentPort 5002 wrap
                        // to (5010 - 5008) + (5002 - 5000) = 4.
                        if (currentPort >= lastPort) {
                            portDiff = (currentPort - lastPort);
                        } else {
                            portDiff = (portEnd - lastPort) + (currentPort - portBase);
                        }
                        WelrarelLog.log("Port diff: " + portDiff);
                        // Each round sends the same payload twice, but only while the wrapped
                        // distance is 8 or less.
                        if (portDiff <= 8) {
                            sendPing(pingPayload, config.getPingHost(), false);
                            sendPing(pingPayload, config.getPingHost(), false);
                            WelrarelLog.logTagged("PROXY", "Send vproxy ping from call ping thread to " + currentPort);
                        }
                    }
                    try {
                        // Sleeping one full interval means each pass usually meets the time check.
                        // An interrupt from pause() ends the sleep early, so the flag is seen.
                        Thread.sleep(pingIntervalMs);
                    } catch (Exception e) {
                    }
                }
                wakeLock.release();
            }
        };
        // Cleared after any old thread was signalled and before the new one starts, so the new
        // loop runs.
        pingStopped = false;
        pingThread.start();
    }


    @Override
    public void pause() {
        if (pingThread != null) {
            pingStopped = true;
            pingThread.interrupt();
            pingThread = null;
        }
    }

}
