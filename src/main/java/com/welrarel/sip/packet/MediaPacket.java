/*
 * Parses a packet with a 10-byte big-endian header (32-bit timestamp, type, flags, 16-bit
 * sequence, 16-bit payload length) followed by the payload.
 */
package com.welrarel.sip.packet;

public class MediaPacket {
	public long timestamp;
	public int type;
	public int flags;
	public int sequence;
	public int payloadLength;
	public byte payload[];
	
	public MediaPacket(byte[] pkt) {
		if (pkt == null || pkt.length < 10) {
			throw new IllegalArgumentException();
		}
		
		timestamp = ((long) (pkt[0] & 0xff) * 256 * 256 * 256) + ((pkt[1] & 0xff) * 256 * 256) + ((pkt[2] & 0xff) * 256) + (pkt[3] & 0xff); 
		type = pkt[4];
		flags = pkt[5];
		sequence = ((pkt[6] & 0xff) * 256) + (pkt[7] & 0xff);
		payloadLength = ((pkt[8] & 0xff) * 256) + (pkt[9] & 0xff);
		// Trailing bytes past the declared length are ignored; bytes 0x01,0x40 at offsets 8 and 9
		// give a length of 320, which needs a packet of at least 330 bytes.
		if (payloadLength > pkt.length - 10) {
			throw new IllegalArgumentException();
		}
		
		payload = new byte[payloadLength];
		if (payloadLength> 0)
			System.arraycopy(pkt, 10, payload, 0, payloadLength);
	}
}
