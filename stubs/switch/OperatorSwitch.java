/*
 * Stand-in for the operator's proxy and switch, which cannot be had here. JDK only; run from the
 * project's top folder with
 *
 *     java stubs/switch/OperatorSwitch.java [settings file]
 *
 * It reads the app's settings (src/main/res/raw/server_settings.properties unless named), listens on
 * 127.0.0.1 at the tunnel's TCP ports (and the relay's UDP ports for protocol 10, the ping proxy's
 * UDP ports when a ping host is set), takes the tunnel framing of the configured protocol apart,
 * decrypts with the configured key and prints each SIP message and media packet it receives. A ping
 * datagram is answered with a 4-byte pong on the client's latest tunnel connection. It sends no SIP
 * back: the app cannot decrypt what it receives.
 */

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OperatorSwitch {
    private static final InetAddress HOST = InetAddress.getLoopbackAddress();
    private static byte[] key;
    private static int protocol;
    private static volatile Socket latestClient;

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "src/main/res/raw/server_settings.properties")) {
            settings.load(in);
        }
        String hex = settings.getProperty("tunnel_key");
        key = new byte[hex.length() / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        protocol = Integer.parseInt(settings.getProperty("tunnel_protocol"));
        for (String port : settings.getProperty("tcp_ports").split(",")) {
            ServerSocket server = new ServerSocket(Integer.parseInt(port.trim()), 50, HOST);
            start(() -> accept(server));
        }
        if (protocol == 10) {
            int base = Integer.parseInt(settings.getProperty("relay_port_base"));
            for (int port = base + 1; port <= base + 10; port++) {
                DatagramSocket socket = new DatagramSocket(port, HOST);
                start(() -> receiveDatagrams(socket, false));
            }
        }
        if (!settings.getProperty("ping_host", "").trim().isEmpty()) {
            int base = Integer.parseInt(settings.getProperty("ping_port_base"));
            int count = Integer.parseInt(settings.getProperty("ping_port_count"));
            for (int port = base; port < base + count; port++) {
                DatagramSocket socket = new DatagramSocket(port, HOST);
                start(() -> receiveDatagrams(socket, true));
            }
        }
        System.out.println("operator switch stand-in listening on " + HOST.getHostAddress() + ", tunnel protocol " + protocol);
        Thread.currentThread().join();
    }

    private static void start(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private static void accept(ServerSocket server) {
        while (true) {
            try {
                Socket client = server.accept();
                latestClient = client;
                System.out.println("tunnel connection on port " + server.getLocalPort());
                start(() -> readTunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** TCP frames: a 2-byte length, then (protocol 13) host and port, then the encrypted packet. */
    private static void readTunnel(Socket client) {
        try (DataInputStream in = new DataInputStream(client.getInputStream())) {
            while (true) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                int offset = protocol >= 13 ? 1 + (frame[0] & 0xff) + 2 : 0;
                show(decrypt(Arrays.copyOfRange(frame, offset, frame.length)));
            }
        } catch (Exception e) {
            System.out.println("tunnel connection closed");
        }
    }

    private static void receiveDatagrams(DatagramSocket socket, boolean ping) {
        byte[] buffer = new byte[4096];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                byte[] data = Arrays.copyOf(buffer, packet.getLength());
                if (ping) {
                    System.out.println("ping of " + data.length + " bytes on port " + socket.getLocalPort());
                    pong();
                } else {
                    show(unmaskRelay(data));
                }
            } catch (Exception e) {
                System.out.println("bad datagram: " + e);
            }
        }
    }

    private static void pong() throws IOException {
        Socket client = latestClient;
        if (client != null) {
            OutputStream out = client.getOutputStream();
            out.write(new byte[]{0, 4, 'P', 'O', 'N', 'G'});
            out.flush();
        }
    }

    /** Relay datagrams: a 4-byte header, then the packet with its first two bytes masked by later ones. */
    private static byte[] unmaskRelay(byte[] data) {
        byte[] packet = Arrays.copyOfRange(data, 4, data.length);
        packet[0] ^= packet[packet.length - 5];
        packet[1] ^= packet[packet.length - 7];
        return packet;
    }

    /** An 8-byte prefix, zero-padded to the 16-byte IV, then AES/CBC ciphertext. */
    private static byte[] decrypt(byte[] data) throws Exception {
        byte[] iv = Arrays.copyOf(Arrays.copyOf(data, 8), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data, 8, data.length - 8);
    }

    /** A packet: [2 bytes: type << 12 | length][payload]; 1 SIP, 6 media, 8 balance. */
    private static void show(byte[] packet) {
        int header = ((packet[0] & 0xff) << 8) | (packet[1] & 0xff);
        int type = header >> 12;
        byte[] payload = Arrays.copyOfRange(packet, 2, 2 + (header & 0xfff));
        if (type == 1) {
            String text = new String(payload);
            String callId = text.replaceAll("(?s).*\r\nCall-ID: ([^\r]*).*", "$1");
            System.out.println("SIP " + text.substring(0, text.indexOf("\r\n")) + "  [Call-ID " + callId + "]");
        } else if (type == 6 && payload.length >= 10) {
            int mediaType = payload[4];
            int sequence = ((payload[6] & 0xff) << 8) | (payload[7] & 0xff);
            int length = ((payload[8] & 0xff) << 8) | (payload[9] & 0xff);
            if (mediaType == 101) {
                System.out.println("DTMF " + (char) payload[10]);
            } else {
                System.out.println("media type " + mediaType + ", packet " + sequence + ", " + length + " bytes");
            }
        } else {
            System.out.println("packet type " + type + ", " + payload.length + " bytes");
        }
    }
}
