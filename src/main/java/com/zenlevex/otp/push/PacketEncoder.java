package com.zenlevex.otp.push;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class PacketEncoder {

	public static void encodePacket(String message , byte[] data) {

		int length = message.length();
		short sendLength = (short) length;

		byte[] sendByte = new byte[length + 6];
		byte[] tempBuff = message.getBytes();

		// format the packet
		sendByte[0] = (byte) 0x55;
		sendByte[1] = (byte) 0x66;
		sendByte[2] = (byte) (sendLength >> 8);
		sendByte[3] = (byte) (sendLength & 0xff);

		System.arraycopy(tempBuff, 0, sendByte, 4, length);

		sendByte[length + 4] = (byte) 0x66;
		sendByte[length + 5] = (byte) 0x55;

		System.arraycopy(sendByte, 0, data, 0, length + 6);

	}

	/**
	 * Reads one whole packet, however the stream splits or joins packets: 0x55 0x66, the 2-byte
	 * length, the payload and 0x66 0x55. A closed stream throws EOFException.
	 */
	public static byte[] readPacket(InputStream in) throws IOException {
		DataInputStream input = new DataInputStream(in);
		byte[] packet = new byte[4];
		input.readFully(packet);
		packet = Arrays.copyOf(packet, (((packet[2] & 0xff) << 8) | (packet[3] & 0xff)) + 6);
		input.readFully(packet, 4, packet.length - 4);
		return packet;
	}

}
