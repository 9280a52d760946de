/*
 * Encodes bytes for the tunnel. toHex renders them as text, and encrypt seals a buffer with
 * AES/CBC behind an 8-byte prefix that carries the IV. wrapPacket runs a datagram's bytes through
 * encrypt with the proxy key from AppSettings and frames the result with its destination. The only
 * shared state is one SecureRandom.
 */
package com.welrarel.util;

import java.net.DatagramPacket;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.welrarel.settings.AppSettings;

public class ByteUtil {
    private static final SecureRandom random = new SecureRandom();

    public static String toHex(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Each byte becomes two lowercase digits, high nibble first. Masking after the shift
            // undoes sign extension, so byte 0xA3 (-93) gives (-6 & 0xf) = a, then 3, for "a3". An
            // empty array gives "".
            builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }

    /**
     * Packet time in milliseconds of one audio frame.
     */
    public static int getPtime() {
        return 20;
    }

    /**
     * The tunnel's encoding: an 8-byte prefix, then the first len bytes of data encrypted with
     * AES/CBC under key. The prefix is four random bytes, the protocol id and the mode (two bytes
     * each, big-endian); zero-padded to 16 bytes it is the IV.
     */
    public static byte[] encrypt(byte[] key, byte[] data, int len, int protocolId, int mode) {
        byte[] iv = new byte[16];
        // All 16 bytes are drawn, then bytes 4 to 15 are overwritten, so only the first four stay
        // random and the whole IV can be rebuilt from the 8-byte prefix.
        random.nextBytes(iv);
        iv[4] = (byte) (protocolId >> 8);
        iv[5] = (byte) protocolId;
        iv[6] = (byte) (mode >> 8);
        iv[7] = (byte) mode;
        for (int i = 8; i < iv.length; i++) {
            iv[i] = 0;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // PKCS5 padding always adds 1 to 16 bytes: len 20 gives 32 bytes of ciphertext and a
            // 40-byte result, and len 0 gives 16 and 24. A key that is not an AES length fails in
            // init and comes out as IllegalStateException.
            byte[] encrypted = cipher.doFinal(data, 0, len);
            byte[] out = new byte[8 + encrypted.length];
            System.arraycopy(iv, 0, out, 0, 8);
            System.arraycopy(encrypted, 0, out, 8, encrypted.length);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The framing of tunnel protocol 13: a 2-byte length of what follows, the destination host
     * (1-byte length, then its text), its 2-byte port, then the packet in the tunnel's encoding.
     */
    public static byte[] wrapPacket(DatagramPacket packet, String host, int port, int protocolId, int mode) {
        byte[] encrypted = encrypt(AppSettings.getInstance().getProxyServerKey(), packet.getData(),
                packet.getLength(), protocolId, mode);
        byte[] hostBytes = host.getBytes();
        // The length counts everything after its own two bytes. A 3-byte host and a 20-byte packet
        // give 1 + 3 + 2 + 40 = 46, in a 48-byte array. Only the first getLength() bytes from
        // index 0 of the buffer are encrypted, and the two length fields keep just their low 16
        // and 8 bits.
        int length = 1 + hostBytes.length + 2 + encrypted.length;
        byte[] out = new byte[2 + length];
        out[0] = (byte) (length >> 8);
        out[1] = (byte) length;
        out[2] = (byte) hostBytes.length;
        System.arraycopy(hostBytes, 0, out, 3, hostBytes.length);
        out[3 + hostBytes.length] = (byte) (port >> 8);
        out[4 + hostBytes.length] = (byte) port;
        System.arraycopy(encrypted, 0, out, 5 + hostBytes.length, encrypted.length);
        return out;
    }
}
