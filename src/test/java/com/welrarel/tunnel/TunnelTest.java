/*
 * Robolectric tests for the tunnel transports, the audio path and the jitter buffer. Helpers set
 * up loopback peers: serve accepts TCP on 47400–47402 and queues each length-prefixed frame with
 * its socket in frames, and udp queues datagrams in grams. Everything opened goes into open, so
 * tearDown can close it and reset payload type and settings. Each test drives a transport or
 * AppService, then decrypts or unmasks what arrives to check headers, ordering and payloads.
 */
package com.welrarel.tunnel;

import static com.welrarel.sip.CallSession.CallState.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.os.PowerManager;

import com.welrarel.androiddialer.R;
import com.welrarel.events.SipEventListener;
import com.welrarel.rtp.AudioSession;
import com.welrarel.services.AppService;
import com.welrarel.settings.*;
import com.welrarel.sip.AccountInfo;
import com.welrarel.sip.packet.MediaPacket;
import com.welrarel.util.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.*;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.*;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    /**
     * Like Runnable but may throw, so daemon loops can call blocking socket methods directly.
     */
    interface Task { void run() throws Exception; }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write because accept threads add sockets while tearDown may be iterating.
     */
    final List<Closeable> open = new CopyOnWriteArrayList<>();
    /**
     * Each entry is {socket, frame bytes}, so a test can tell which connection carried a frame.
     */
    final BlockingQueue<Object[]> frames = new LinkedBlockingQueue<>();
    final BlockingQueue<byte[]> grams = new LinkedBlockingQueue<>();
    /**
     * Counts microphone reads from service, so tests can wait for the capture loop to advance.
     */
    final AtomicInteger reads = new AtomicInteger();

    @After
    public void tearDown() throws Exception {
        for (Closeable c : open) c.close();
        ShadowAudioRecord.clearSource();
        // Tests change the payload type and settings; resetting both keeps later tests from
        // inheriting them.
        AudioSession.setPayloadType(18);
        AppSettings.getInstance().load(props());
    }

    Properties props() throws IOException {
        Properties p = new Properties();
        p.load(app.getResources().openRawResource(R.raw.server_settings));
        return p;
    }

    void protocol(String id) throws IOException {
        Properties p = props();
        // Only tunnel_protocol is overridden; every other setting keeps its resource value.
        p.setProperty("tunnel_protocol", id);
        AppSettings.getInstance().load(p);
    }

    void daemon(Task t) {
        // Any exception, such as those from sockets closed in tearDown, ends the thread silently.
        Thread th = new Thread(() -> { try { t.run(); } catch (Exception e) { } });
        th.setDaemon(true);
        th.start();
    }

    static void waitFor(BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!c.getAsBoolean()) {
            // Polls every 5 ms and fails the test once 5 s pass without the condition.
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    <T extends Closeable> T bind(Callable<T> c) throws Exception {
        // Retries for up to 10 s while another test or process still holds the port; each opened
        // resource is registered for tearDown.
        long end = System.currentTimeMillis() + 10000;
        while (true) try { T t = c.call(); open.add(t); return t; } catch (BindException e) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    void serve() throws Exception {
        for (int i = 47400; i <= 47402; i++) {
            int port = i;
            ServerSocket s = bind(() -> new ServerSocket(port, 9, InetAddress.getLoopbackAddress()));
            daemon(() -> { while (true) { Socket c = s.accept(); open.add(c); daemon(() -> {
                DataInputStream in = new DataInputStream(c.getInputStream());
                // Loops until the socket is closed and the read throws.
                while (true) { byte[] f = new byte[in.readUnsignedShort()]; in.readFully(f); frames.add(new Object[]{c, f}); }
            }); } });
        }
    }

    void udp(int from, int to) throws Exception {
        for (int i = from; i <= to; i++) {
            int port = i;
            DatagramSocket s = bind(() -> new DatagramSocket(port, InetAddress.getLoopbackAddress()));
            daemon(() -> { while (true) { DatagramPacket p = new DatagramPacket(new byte[2048], 2048); s.receive(p);
                // Copies just the received length out of the 2048-byte buffer.
                grams.add(Arrays.copyOf(p.getData(), p.getLength())); } });
        }
    }

    /**
     * Decrypts a frame whose 8 IV bytes start at off, zero-padded to a 16-byte IV, with the
     * ciphertext running to the end.
     */
    static byte[] decrypt(byte[] f, int off) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new BigInteger("5d8925676647adfcc9ab893add63e5de", 16).toByteArray(), "AES"),
                new IvParameterSpec(Arrays.copyOf(Arrays.copyOfRange(f, off, off + 8), 16)));
        return c.doFinal(f, off + 8, f.length - off - 8);
    }

    TcpTransport tcp(PooledTransport.PacketListener l, int protocol, Socket s) {
        TcpTransport t = new TcpTransport(l, 258, protocol, 47500, 2, "127.0.0.1", s);
        open.add(t::shutdown);
        return t;
    }

    @Test
    public void workerTakesPushOrderOnSignalAndHalts() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        AtomicReference<Thread> thread = new AtomicReference<>();
        // Waits on its own monitor while nothing is pending (the monitor signal must notify), then
        // drains with poll(0) in push order.
        WorkerThread w = new WorkerThread() {
            public void work() {
                thread.set(Thread.currentThread());
                while (!stopRequested) {
                    synchronized (this) { try { if (pendingCount() == 0) wait(); } catch (InterruptedException e) { } }
                    while (pendingCount() > 0) got.add(new String(poll(0)));
                }
            }
        };
        w.launch();
        // Waiting until the thread is blocked in wait shows that signal, not a race, is what wakes
        // it.
        waitFor(() -> thread.get() != null && thread.get().getState() == Thread.State.WAITING);
        for (String s : new String[]{"a", "b", "c"}) w.push(s.getBytes());
        w.signal();
        waitFor(() -> got.size() == 3);
        assertEquals(Arrays.asList("a", "b", "c"), got);
        // halt must wake the waiting thread as well as stop it, or the thread stays in wait and
        // join gives up after 5 s.
        w.halt();
        thread.get().join(5000);
        assertFalse(thread.get().isAlive());
    }

    @Test
    public void connectSendsEncryptedFramesRotatingSockets() throws Exception {
        serve();
        ReceiveTransport rt = new ReceiveTransport(null, 258, true, new PrefStore(app), tcp(null, 1, null));
        open.add(rt::stop);
        // This payload also starts with m, so a frame from the bad host would be counted below;
        // waiting for the sender's queue to empty settles it before the eight good sends.
        rt.connect("[::1", 5060, "mistyped host".getBytes());
        waitFor(() -> rt.senderWorker.pendingCount() == 0);
        for (int i = 1; i <= 8; i++) rt.connect("127.0.0.1", 5060, ("m" + i).getBytes());
        Map<Object, String> byConnection = new HashMap<>();
        // Frames whose plaintext does not start with m are skipped without counting.
        for (int n = 0; n < 8; ) {
            Object[] f = frames.poll(5, TimeUnit.SECONDS);
            byte[] b = (byte[]) f[1], plain = decrypt(b, 0);
            if (plain[0] != 'm') continue;
            // Bytes 4–7, inside the 8 IV bytes, carry 0, protocol 1, 1, 2.
            assertArrayEquals(new byte[]{0, 1, 1, 2}, Arrays.copyOfRange(b, 4, 8));
            byConnection.merge(f[0], new String(plain), String::concat);
            n++;
        }
        // Expects four sends per connection: m1–m4 on one socket and m5–m8 on another, each in
        // order.
        assertEquals(new HashSet<>(Arrays.asList("m1m2m3m4", "m5m6m7m8")), new HashSet<>(byConnection.values()));
    }

    @Test
    public void frameReadFromConnectionReachesHandlePacket() throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // Overriding handlePacket captures what the TCP reader passes on, with no SIP handling.
        SipTransport st = new SipTransport(null, 0, true, new PrefStore(app), null) {
            public void handlePacket(DatagramPacket p) { got.add(new String(p.getData(), 0, p.getLength())); }
        };
        open.add(st::stop);
        ServerSocket server = bind(() -> new ServerSocket(0));
        Socket client = new Socket("127.0.0.1", server.getLocalPort());
        Socket peer = server.accept();
        open.add(peer);
        TcpTransport t = tcp(st, 1, client);
        // A 5000-byte body behind its length prefix (0x13, 0x88) must be read whole before the
        // 3-byte abc frame right behind it is parsed.
        byte[] big = new byte[5002];
        big[0] = 5000 >> 8;
        big[1] = (byte) 5000;
        peer.getOutputStream().write(big);
        peer.getOutputStream().write(new byte[]{0, 3, 'a', 'b', 'c'});
        assertEquals(5000, got.poll(5, TimeUnit.SECONDS).length());
        assertEquals("abc", got.poll(5, TimeUnit.SECONDS));
        // Linger 0 makes close send a reset, so the reader fails at once and its task must end.
        peer.setSoLinger(true, 0);
        peer.close();
        waitFor(t.tasks[0]::isDone);
    }

    @Test
    public void relayProtocolSendsMaskedDatagramToRelayPort() throws Exception {
        // Protocol 10 sends by UDP to a port in 47501–47510, all of which are bound so any choice
        // is caught.
        protocol("10");
        udp(47501, 47510);
        byte[] data = "relay-payload".getBytes();
        int n = data.length;
        tcp(null, 10, null).sendPacket(new DatagramPacket(data.clone(), n), 146);
        byte[] d = grams.poll(5, TimeUnit.SECONDS), head = new byte[4];
        // The first 4 bytes are XOR-masked with the next 4; unmasking gives 0, protocol 10, 1, 2.
        for (int i = 0; i < 4; i++) head[i] = (byte) (d[i] ^ d[i + 4]);
        assertArrayEquals(new byte[]{0, 10, 1, 2}, head);
        // The body is the payload with byte 0 XORed with byte n-5 and byte 1 with byte n-7; with n
        // = 13 these are bytes 8 and 6.
        data[0] ^= data[n - 5];
        data[1] ^= data[n - 7];
        assertArrayEquals(data, Arrays.copyOfRange(d, 4, d.length));
    }

    @Test
    public void tunnelProtocolSendsWrappedFrameOnTcpPort() throws Exception {
        serve();
        for (int id = 13; id <= 14; id++) {
            protocol("" + id);
            tcp(null, id, null).sendPacket(new DatagramPacket("tunnel".getBytes(), 6), 146);
            byte[] f = (byte[]) frames.poll(5, TimeUnit.SECONDS)[1];
            // Byte 0 gives the length of the host text after it, bytes 10–11 a big-endian port,
            // and the encrypted frame starts at 12 with its 8 IV bytes.
            assertEquals("127.0.0.1", new String(f, 1, f[0]));
            int port = (f[10] & 0xff) << 8 | f[11] & 0xff;
            assertTrue(port > 47500 && port <= 47510);
            // Bytes 16–19, inside that IV, carry 0, the protocol id, 1, 2.
            assertArrayEquals(new byte[]{0, (byte) id, 1, 2}, Arrays.copyOfRange(f, 16, 20));
            assertEquals("tunnel", new String(decrypt(f, 12)));
        }
    }

    @Test
    public void callPingPingsUntilPausedAndPassesPongs() throws Exception {
        serve();
        udp(47600, 47603);
        List<String> calls = new CopyOnWriteArrayList<>();
        SipEventListener l = (SipEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{SipEventListener.class}, (o, m, a) -> calls.add(m.getName() + a[a.length - 1]));
        PrefStore awake = new PrefStore(app);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        CallPingTransport cp = new CallPingTransport(l, 258, true, new ConfigBundle(new ProxyConfig(47600, 4, 10,
                "127.0.0.1"), new AccountInfo("7", "u", "p", "", "")), awake, tcp(null, 1, null));
        open.add(cp::stop);
        cp.start();
        byte[] d = grams.poll(5, TimeUnit.SECONDS);
        // A ping is 38 bytes; byte 0 equals byte 2, and byte 1 equals byte 3 XOR 7.
        assertEquals(38, d.length);
        assertEquals(d[2], d[0]);
        assertEquals(d[3] ^ 7, d[1]);
        cp.pause();
        long end = System.currentTimeMillis() + 5000;
        while (grams.poll(300, TimeUnit.MILLISECONDS) != null) assertTrue(System.currentTimeMillis() < end);
        waitFor(() -> !lock.isHeld());
        // A 10-byte packet is reported as a pong with its length and must not take the wake lock.
        cp.handlePacket(new DatagramPacket(new byte[10], 10));
        assertFalse(lock.isHeld());
        assertEquals(Collections.singletonList("onPong10"), calls);
        ReceiveTransport rt = new ReceiveTransport(l, 258, true, awake, null);
        open.add(rt::stop);
        // Packets of 12 and 40 bytes on either transport are neither reported nor allowed to take
        // the lock, so the only call stays onPong10.
        for (SipTransport t : new SipTransport[]{cp, rt}) {
            for (int n : new int[]{12, 40}) {
                t.handlePacket(new DatagramPacket(new byte[n], n));
                assertFalse(lock.isHeld());
            }
        }
        assertEquals(1, calls.size());
    }

    AppService service() {
        // Each read sleeps 20 ms and fills the buffer with 1s, which paces capture and makes gain
        // visible in the output.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                try { Thread.sleep(20); } catch (InterruptedException e) { }
                reads.incrementAndGet();
                Arrays.fill(b, off, off + len, (byte) 1);
                return len;
            }
        });
        ServiceController<AppService> c = Robolectric.buildService(AppService.class).create();
        open.add(c::destroy);
        return c.get();
    }

    /**
     * Skips frames until one's decrypted type nibble equals type, then returns its body past the
     * 2-byte header; if no frame arrives within 5 s, the test ends with an exception.
     */
    byte[] data(int type) throws Exception {
        while (true) {
            byte[] p = decrypt((byte[]) frames.poll(5, TimeUnit.SECONDS)[1], 0);
            if ((p[0] & 0xf0) == type << 4) return Arrays.copyOfRange(p, 2, p.length);
        }
    }

    @Test
    public void audioSentOnlyConnectedUnmutedWithGainAndDtmf() throws Exception {
        serve();
        AppService s = service();
        // Waits for a type 1 packet, so the service is connected before the call is set up.
        data(1);
        s.setRemoteAddress("127.0.0.1", 4000);
        AppSettings.getInstance().setMicGain(2);
        AudioSession.setPayloadType(97);
        // While muted and connected, the first type 6 frame must be the DTMF digit, with type 101
        // and sequence 0.
        s.setMuted(true);
        s.setCallState(STATE_CONNECTED);
        s.startAudio();
        waitFor(() -> reads.get() > 3);
        s.sendDtmf((byte) '5');
        MediaPacket m = new MediaPacket(data(6));
        assertEquals(101, m.type);
        assertEquals(0, m.sequence);
        assertArrayEquals(new byte[]{'5'}, m.payload);
        s.stopAudio();
        // Restarted while only registered, capture reads advance, yet the next media frame is
        // checked only after the state is connected again.
        s.setCallState(STATE_REGISTERED);
        s.startAudio();
        int r = reads.get();
        waitFor(() -> reads.get() > r + 3);
        s.setCallState(STATE_CONNECTED);
        m = new MediaPacket(data(6));
        assertEquals(97, m.type);
        // Sequence numbers continue past the DTMF frame rather than restarting.
        assertTrue(m.sequence >= 2);
        byte[] pcm = new byte[320];
        // Mic samples of 1 at gain 2 must arrive as 2 in every one of the 320 bytes.
        Arrays.fill(pcm, (byte) 2);
        assertArrayEquals(pcm, m.payload);
    }

    @Test
    public void receivedAudioPlaysThroughJitterWithAmplifier() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener l = (t, d, f) -> played.write(d, 0, d.length);
        ShadowAudioTrack.addAudioDataListener(l);
        open.add(() -> ShadowAudioTrack.removeAudioDataListener(l));
        AppService s = service();
        AppSettings.getInstance().setVoiceAmplify(2f);
        s.startAudio();
        // The 10-byte header ends with length 320 in bytes 8–9 (1, 64), and 160 little-endian
        // samples of 100 follow.
        byte[] pkt = new byte[330];
        pkt[8] = 1;
        pkt[9] = 64;
        for (int i = 10; i < 330; i += 2) pkt[i] = 100;
        for (int i = 0; i < 3; i++) {
            // Nothing plays until three 320-byte packets reach the jitter buffer's 960-byte
            // threshold.
            assertEquals(0, played.size());
            s.receiveMedia(new MediaPacket(pkt.clone()));
        }
        byte[] out = played.toByteArray();
        assertEquals(960, out.length);
        // Each 16-bit little-endian output sample must be 290 for input 100 with amplify 2.
        for (int i = 0; i < 960; i += 2) assertEquals(290, out[i] & 0xff | out[i + 1] << 8);
    }

    @Test
    public void jitterBufferSignalsAt960DropsOverflowAndPullResets() {
        AtomicInteger ready = new AtomicInteger();
        JitterBuffer jb = new JitterBuffer(ready::incrementAndGet);
        // Two 320-byte pushes hold 640 bytes, and the third reaches 960 and signals once.
        jb.push(new byte[320], 0);
        jb.push(new byte[320], 1);
        assertEquals(0, ready.get());
        jb.push(new byte[320], 2);
        assertEquals(1, ready.get());
        assertEquals(960, jb.pull().length);
        // pull hands over everything and leaves the buffer empty.
        assertEquals(0, jb.pull().length);
        // Together these would pass 960: ready fires once across the two pushes and pull returns
        // only the 900, so the 400 bytes are dropped.
        jb.push(new byte[900], 3);
        jb.push(new byte[400], 4);
        assertEquals(2, ready.get());
        assertEquals(900, jb.pull().length);
    }

    @Test
    public void gainClipsAndMediaHeaderParses() {
        byte[] pcm = {0, 0x40, 0, (byte) 0xc0, 16, 0};
        // In little-endian samples 0x4000 clips to 32767 (ff 7f), 0xc000 clips to -32768 (00 80)
        // and 16 becomes 48, so overflow saturates instead of wrapping.
        AudioUtils.applyGain(pcm, 6, 3);
        assertArrayEquals(new byte[]{(byte) 0xff, 0x7f, 0, (byte) 0x80, 48, 0}, pcm);
        // The header is a 4-byte big-endian timestamp, signed type and flag bytes, a 2-byte
        // sequence and a 2-byte payload length; a length of 2 keeps only ab of abc.
        MediaPacket m = new MediaPacket(new byte[]{(byte) 0xf1, 2, 3, 4, (byte) 0xf6, (byte) 0x80, 0x12, 0x34, 0, 2, 'a', 'b', 'c'});
        assertEquals(0xf1020304L, m.timestamp);
        assertEquals(-10, m.type);
        assertEquals(-128, m.flags);
        assertEquals(0x1234, m.sequence);
        assertArrayEquals("ab".getBytes(), m.payload);
        // A declared length of 2 with only 1 byte left must be rejected.
        assertThrows(IllegalArgumentException.class, () -> new MediaPacket(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 1}));
    }
}
