/*
 * One loopback server per port 47400–47402 accepts connections, and each accepted socket gets its
 * own daemon reader that decrypts frames with AES-CBC and records every plaintext. Type 1 packets
 * that contain the user's SIP URI are queued under this object's monitor; add notifies and next
 * waits, so a test can block until the app sends a given request. Readers and the test share
 * packets through a copy-on-write list and sip through the monitor. close shuts servers and
 * accepted sockets, and the loops then end through the exceptions this raises.
 */
package com.welrarel.testsupport;

import com.welrarel.util.SipMessage;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The operator's switch on the app's tunnel ports: decrypts the frames the app sends, keeps every packet
 * ([2 bytes: type << 12 | length][payload], as ISO-8859-1 text) and the SIP texts naming the user.
 */
public class SwitchPeer implements AutoCloseable {
    /**
     * Copy-on-write so the test can read it while reader threads append.
     */
    public final List<String> packets = new CopyOnWriteArrayList<>();
    private static final byte[] KEY = HexFormat.of().parseHex("5d41402abc4b2a76b9719d911017c592");
    /**
     * Holds both servers and accepted sockets so close ends every thread.
     */
    private final List<java.io.Closeable> open = new ArrayList<>();
    private final List<String> sip = new ArrayList<>();
    private final String user;

    /** Keeps the SIP messages naming user, so apps of other processes sharing the ports do not interfere. */
    public SwitchPeer(String user) throws IOException, InterruptedException {
        // Matches the URI as it opens in a header, e.g. user 42 gives <sip:42@, so a text naming
        // 142 or 420 does not match.
        this.user = "<sip:" + user + "@";
        for (int port = 47400; port <= 47402; port++) {
            ServerSocket server = bind(port);
            open.add(server);
            daemon(() -> {
                try {
                    while (true) {
                        // Blocks until a client connects; closing the server makes it throw, which
                        // ends this loop.
                        Socket client = server.accept();
                        // Synchronized because close walks open from another thread.
                        synchronized (open) {
                            open.add(client);
                        }
                        daemon(() -> read(client));
                    }
                } catch (IOException e) {
                    // closed
                }
            });
        }
    }

    /** Waits up to 20 s for a port another process holds. */
    private static ServerSocket bind(int port) throws IOException, InterruptedException {
        // Retries every 50 ms; once past the deadline the BindException is rethrown, while other
        // IOExceptions propagate at once.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(50)) {
            try {
                return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "switch peer");
        thread.setDaemon(true);
        thread.start();
    }

    private void read(Socket client) {
        try (DataInputStream in = new DataInputStream(client.getInputStream())) {
            while (true) {
                // Each frame is a 2-byte unsigned big-endian length followed by that many bytes: 8
                // IV bytes, zero-padded to a 16-byte IV, then the ciphertext.
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                        new IvParameterSpec(Arrays.copyOf(Arrays.copyOf(frame, 8), 16)));
                // A short frame or bad padding throws here, ending this connection's reader.
                byte[] p = cipher.doFinal(frame, 8, frame.length - 8);
                packets.add(new String(p, StandardCharsets.ISO_8859_1));
                // The header packs the type into the top 4 bits of byte 0 and a 12-bit length into
                // the rest, e.g. bytes 0x10 0x2A mean type 1 with 42 bytes of text from offset 2.
                String text = new String(p, 2, (p[0] & 0xf) << 8 | p[1] & 0xff);
                if ((p[0] & 0xf0) == 0x10 && text.contains(user)) {
                    add(text);
                }
            }
        } catch (Exception e) {
            // connection closed
        }
    }

    private synchronized void add(String message) {
        sip.add(message);
        // Wakes next if it is waiting for a new message.
        notifyAll();
    }

    /** Takes the first SIP message received whose start line begins with prefix, waiting up to 5 s. */
    public synchronized SipMessage next(String prefix) throws InterruptedException {
        // Each pass scans all queued messages; wait releases the monitor so add can queue more,
        // and the time left is recomputed after every wake-up.
        long end = System.currentTimeMillis() + 5000;
        for (long left = 5000; left > 0; left = end - System.currentTimeMillis()) {
            for (Iterator<String> i = sip.iterator(); i.hasNext(); ) {
                byte[] m = i.next().getBytes();
                if (new String(m).startsWith(prefix)) {
                    // Removed so a later call with the same prefix gets the next message.
                    i.remove();
                    return new SipMessage(m, m.length);
                }
            }
            wait(left);
        }
        throw new AssertionError("no " + prefix + " from the app, got " + sip);
    }

    @Override
    public void close() throws IOException {
        // Closing makes blocked accept and read calls throw, which ends their daemon threads.
        synchronized (open) {
            for (java.io.Closeable c : open) {
                c.close();
            }
        }
    }
}
