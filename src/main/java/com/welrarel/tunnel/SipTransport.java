/*
 * Base SIP transport between the pooled connection layer and a SipEventListener. As a
 * PacketListener it receives packets through onPacket and passes them to handlePacket, which
 * subclasses override to decode. The constructor launches three workers: sipWorker parses queued
 * bytes into SipMessage and dispatches them, rtpWorker passes queued audio to onRtpData, and
 * senderWorker sends data queued by connect() to remoteHost:remotePort through the pooled
 * transport. decrypt uses the key from setKey, and stop() halts all three workers and closes the
 * sockets.
 */
package com.welrarel.tunnel;

import com.welrarel.dialer.AudioInterface;
import com.welrarel.events.SipEventListener;
import com.welrarel.util.PrefStore;
import com.welrarel.util.SipMessage;
import com.welrarel.util.WelrarelLog;
import com.welrarel.util.WorkerThread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.conn.util.InetAddressUtils;

public class SipTransport implements PooledTransport.PacketListener {
    protected DatagramSocket socket = null;
    /**
     * Datagram socket that openSocket creates when enabled is true.
     */
    protected DatagramSocket altSocket = null;
    protected String localAddress;
    /**
     * Chosen by openSocket, either randomly or from its argument.
     */
    protected int sessionId;

    protected String remoteHost;
    protected int remotePort;
    protected Key key;
    protected byte[] keyBytes;
    protected boolean stopped = false;
    protected Thread receiverThread = null;
    protected int mode = 0;
    /**
     * -1 makes startReceiver call openSocket first.
     */
    protected int boundPort = -1;
    protected SipEventListener listener;
    protected AudioInterface audio;
    protected boolean enabled;
    protected PrefStore wakeLock;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes. An idle worker sleeps this long unless
     * it is interrupted.
     */
    protected final long idleWaitMs = 30 * 60 * 1000;

    protected WorkerThread sipWorker = new WorkerThread() {
        @Override
        public void work() {
            Thread.currentThread().setName("Sip Worker");
            while (!this.stopRequested) {
                if (pendingCount() <= 0) {
                    try {
                        // Only an interrupt or the end of the 30-minute sleep makes the loop look
                        // at the queue again.
                        Thread.sleep(idleWaitMs);
                    } catch (InterruptedException e) {
                    }
                }
                if (pendingCount() > 0) {
                    byte[] packetData = poll(0);
                    WelrarelLog.logTagged("", "SIP -> DialerDEC\n" + new String(packetData, 0, packetData.length));

                    SipMessage message = new SipMessage(packetData, packetData.length);
                    if (message != null && listener != null) {
                        if (message.isRequest()) {
                            listener.onRequest(message);
                        } else if (message.isResponse()) {
                            listener.onResponse(message);
                        } else {
                            // Bytes that parse as neither a request nor a response are passed on
                            // as a string in the default charset.
                            listener.onUnknownMessage(new String(packetData));
                        }
                    }
                }
            }

        }
    };

    protected WorkerThread rtpWorker = new WorkerThread() {
        @Override
        public void work() {
            Thread.currentThread().setName("rtp Worker");
            while (!this.stopRequested) {
                if (pendingCount() <= 0) {
                    try {
                        Thread.sleep(idleWaitMs);
                    } catch (InterruptedException e) {
                    }
                }
                if (pendingCount() > 0) {
                    byte[] packetData = poll(0);
                    // A null entry from the queue is skipped instead of being delivered.
                    if (listener != null && packetData != null) {
                        listener.onRtpData(packetData, packetData.length);
                    }
                }
            }

        }
    };

    protected WorkerThread senderWorker = new WorkerThread() {
        @Override
        public void work() {
            Thread.currentThread().setName("sip sender Worker");
            while (!this.stopRequested) {
                if (pendingCount() <= 0) {
                    synchronized (this) {
                        try {
                            // Waits on the worker's monitor until a wakeup, which connect()
                            // triggers through signal().
                            wait();
                        } catch (Exception e) {
                        }
                    }
                }
                if (pendingCount() > 0) {
                    byte[] packetData = poll(0);
                    InetAddress address = null;
                    try {
                        address = InetAddress.getByName(remoteHost);
                    } catch (Exception e) {
                        // A failed name lookup drops the packet that was already polled.
                        continue;
                    }
                    DatagramPacket newPacket = new DatagramPacket(packetData, packetData.length, address, remotePort);
                    WelrarelLog.logTagged("Connection index early", "" + (packetData[0] * 256 + packetData[1]));
                    try {
                        if (enabled && newPacket != null) {
                            // Send failures are swallowed, so the worker keeps running.
                            transport.sendPacket(newPacket, 146);
                        }
                    } catch (Exception e) {
                    }
                }

            }
        }
    };

    /**
     * Assigned only after the workers are launched. senderWorker reads it only once data is
     * queued, so connect() must run after construction.
     */
    protected PooledTransport transport;

    public SipTransport(SipEventListener listener, int mode, boolean enabled, PrefStore wakeLock, PooledTransport transport) {
        this.listener = listener;
        this.mode = mode;
        localAddress = SipTransport.findLocalAddress(true);
        this.enabled = enabled;
        // All three workers start here, so every instance has running threads until stop().
        sipWorker.launch();
        rtpWorker.launch();
        senderWorker.launch();
        audio = new AudioInterface();
        this.wakeLock = wakeLock;
        this.transport = transport;
    }

    /**
     * Returns the first non-loopback address of the requested family, in interface enumeration
     * order and upper-cased. IPv6 results lose their zone suffix, so FE80::1%WLAN0 becomes
     * FE80::1.
     */
    public static String findLocalAddress(boolean useIpv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        if (useIpv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        // Empty string when no matching address exists or enumeration throws.
        return ("");
    }

    public void start() {
    }

    public void pause() { }


    public void stop() {

        // Only the workers and sockets are stopped here. The pooled transport is left running.
        sipWorker.halt();
        rtpWorker.halt();
        senderWorker.halt();

        try {
            stopped = true;
            receiverThread = null;
            if (socket != null)
                socket.close();
            socket = null;
        } catch (Exception e) {
        }
        // altSocket is closed only when enabled is true, matching openSocket.
        if (enabled) {
            try {
                if (altSocket != null)
                    altSocket.close();
                altSocket = null;
            } catch (Exception e) {
            }

        }
    }

    protected void openSocket(int sock) {
        try {
            WelrarelLog.log("Creating sip socket " + sock);
            // 0 picks a random id from 2 to 10001, since nextInt(10000) + 2 spans 2 to 10001. Any
            // other value is used as it is.
            sessionId = sock == 0 ? new Random().nextInt(10000) + 2 : sock;
            if (enabled) {
                // A SocketException is ignored, leaving altSocket unset.
                altSocket = new DatagramSocket();
            }
        } catch (SocketException e) {
        }
    }

    @Deprecated
    public void startReceiver() {
        // A running receiver triggers a full stop(), which also halts the three workers.
        if (receiverThread != null) {
            stop();
        }
        if (boundPort == -1) {
            openSocket(mode);
        }
        receiverThread = new Thread() {
            @Override
            public void run() {
                Thread.currentThread().setName("SipReceiverThread");
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                while (!stopped) {
                    try {
                        // no receive path remains, so the buffer is never filled
                        byte[] buf = null;
                        WelrarelLog.logTagged("", "SIP -> Dialer\n" + new String(buf, 0, buf.length));

                        SipMessage message = new SipMessage(buf, buf.length);

                        if (message.isRequest()) {
                            listener.onRequest(message);
                        } else if (message.isResponse()) {
                            listener.onResponse(message);
                        } else {
                            listener.onUnknownMessage(new String(buf, 0, buf.length));
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        };
        receiverThread.start();
    }


    /**
     * decrypt uses the key object built here.
     */
    public void setKey(byte[] key) {
        this.keyBytes = key;
        this.key = new SecretKeySpec(keyBytes, new String(new char[]{}));
    }

    /**
     * Decrypts bytes 8 to len - 1 in one doFinal call and returns the plaintext. Example: a
     * 40-byte packet yields a 16-byte IV made of 8 packet bytes plus 8 zeros, and 32 ciphertext
     * bytes.
     */
    byte[] decrypt(byte[] rawBytes, int len) {
        byte[] res = null;
        Cipher cipher = null;
        // no IV: nothing to decrypt
        if (len < 8) {
            return null;
        }
        try {
            // the first 8 bytes of the packet, zero padded, form the IV
            byte[] ivb = new byte[16];
            Arrays.fill(ivb, (byte) 0);
            System.arraycopy(rawBytes, 0, ivb, 0, 8);
            IvParameterSpec iv = new IvParameterSpec(ivb);
            cipher = Cipher.getInstance(new String(new char[]{}));
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            return null;
        } catch (NoSuchPaddingException e1) {
            e1.printStackTrace();
            return null;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return null;
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return null;
        }
        // len is trusted to be no larger than rawBytes.length.
        int decryptLen = len - 8;
        try {
            res = cipher.doFinal(rawBytes, 8, decryptLen);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        // Null when doFinal rejected the block size or padding.
        return res;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public int getSessionId() {
        return sessionId;
    }

    /**
     * The destination is stored before queueing because the sender worker reads remoteHost and
     * remotePort only when it sends. signal() follows the push so the waiting worker re-checks its
     * queue.
     */
    public void connect(String host, int port, byte[] data) {
        this.remoteHost = host;
        this.remotePort = port;
        senderWorker.push(data);
        senderWorker.signal();
    }

    /**
     * Empty by default. Subclasses override it to decode packets.
     */
    public void handlePacket(DatagramPacket p) {

    }

    @Override
    public void onPacket(DatagramPacket packet) {
        handlePacket(packet);
    }

}
