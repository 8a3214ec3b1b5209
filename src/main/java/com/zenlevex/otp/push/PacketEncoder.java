package com.zenlevex.otp.push;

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

}
