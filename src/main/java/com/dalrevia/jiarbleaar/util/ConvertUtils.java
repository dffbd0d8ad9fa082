package com.dalrevia.jiarbleaar.util;

/**
 * 16进制转化工具类
 */
public class ConvertUtils {

	/**
	 * Builds a 17-byte command: the first two input bytes are copied, byte 2 is 0xF0, and bytes 3
	 * to 16 hold a 112-bit map in which each input byte from index 2 on sets one bit.
	 */
	public static byte[] getOpenByte(byte[] data) {
		// 开门放行指令
		byte byteCmd[] = new byte[17];
		try {
			// bit字节数据表先拓展为112位0
			StringBuffer szbit = new StringBuffer();
			while (szbit.length() < 112) {
				szbit.append("0");
			}
			// 获取数据区的有效数据位
			for (int i = 2; i < data.length; i++) {
				// The low 7 bits give a position, and a set high bit adds 56; e.g. 0x85 gives 5 +
				// 56 = 61, setting character index 60, while 0 sets nothing. A position above 112
				// throws, and the catch returns the array still all zero.
				int temp = data[i] & 0x7F;
				if ((data[i] & (0x01 << 7)) == (0x01 << 7)) {
					temp += 56;
				}
				if (temp >= 1) {
					szbit.replace(temp-1, temp, "1");
				}
			}
			// 前两字节沿用原数据，第三字节固定为0xF0
			for (int i = 0; i < 3; i++) {
				if (i == 2) {
					byteCmd[i] = (byte) 0xF0;
					break;
				}
				byteCmd[i] = data[i];
			}
			// bit字节数据表每8为一个单位
			for (int i = 0; i < szbit.length(); i+=8) {
				String tempbit = szbit.substring(i, i + 8);
				// 把bit字节数据表添加到指令数组的3-16字节中
				byteCmd[3 + i / 8] = (byte) Integer.parseInt(tempbit, 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return byteCmd;
	}
}
