package com.bs.flt.payment;

/**
 * Base64Util 是一个 utility包，它提供了基于 BASE64的编放码方法 。此类主要用于需要以文本形式发送二进制数据的场合。
 * <p>
 * 该类不维护任何状态信息，也不需要同步。可以按如下例子使用 <code>Base64Util.decode()</code>和
 * <code>Base64Util.encode()</code>方法来转换和复原二进制字节 ：
 * 
 * <pre>
 * byte[] value;
 * ...
 * String encoded = Base64Util.encode(value); //code
 * ...
 * value = Base64Util.decode(encoded); //decode
 * ...
 * </pre>
 * 
 * </p>
 * 
 */

public final class Base64Util {
	private static final int BASE64_ALPHABET_SIZE = 64;
	private static final int ASCII_LIMIT = 128;
	private static final int SIGN_BIT_MASK = 0xFFFFFF80;

	private static final int BITS_PER_BYTE = 8;
	private static final int BITS_PER_NIBBLE = 4;

	/**
	 * 两个字节的位数
	 */
	private static final int BITS_PER_SHORT = 16;

	/**
	 * 三个字节（一个编码块）的位数
	 */
	private static final int BITS_PER_TRIPLET = BITS_PER_SHORT
			+ BITS_PER_BYTE;

	/**
	 * pad 字散的值
	 */
	private static char PAD_CHAR = '=';

	/**
	 * 编码的 lookup table
	 */
	private static char[] ENCODE_TABLE = new char[BASE64_ALPHABET_SIZE];

	/**
	 * 解码的 lookup table
	 */
	private static byte[] DECODE_TABLE = new byte[ASCII_LIMIT];

	// 装载解码和编码的 lookup tables
	static {
		// set decoding table to -1
		for (int i = 0; i < ASCII_LIMIT; i++) {
			DECODE_TABLE[i] = (byte) -1;
		}

		// load encoding and decoding tables
		for (int i = 'Z'; i >= 'A'; i--) {
			DECODE_TABLE[i] = (byte) (i - 'A');
		}

		for (int i = 'z'; i >= 'a'; i--) {
			DECODE_TABLE[i] = (byte) (i - 'a' + 26);
		}

		for (int i = '9'; i >= '0'; i--) {
			DECODE_TABLE[i] = (byte) (i - '0' + 52);
		}

		DECODE_TABLE['+'] = 62;
		DECODE_TABLE['/'] = 63;

		for (int i = 0; i <= 25; i++) {
			ENCODE_TABLE[i] = (char) ('A' + i);
		}

		for (int i = 26, k = 0; i <= 51; i++, k++) {
			ENCODE_TABLE[i] = (char) ('a' + k);
		}

		for (int i = 52, k = 0; i <= 61; i++, k++) {
			ENCODE_TABLE[i] = (char) ('0' + k);
		}

		ENCODE_TABLE[62] = '+';
		ENCODE_TABLE[63] = '/';
	}

	/**
	 * 如果字符是一个换行，tab，return或者空格返回true，否则返回false 。
	 * 
	 * @param ch
	 *            被检查的字符
	 * @return 字符是换行、tab、return或空格时为true
	 */
	private static boolean isWhitespace(char ch) {
		return ((ch == ' ') || (ch == '\r') || (ch == '\n') || (ch == '\t'));
	}

	/**
	 * 如果字符是 pad字符返回true ，否则返回false 。
	 * 
	 * @param ch
	 *            被检查的字符
	 * @return if the character is the base64Util pad character
	 *         <code>false</code> otherwise.
	 */
	private static boolean isPadChar(char ch) {
		return (ch == PAD_CHAR);
	}

	/**
	 * 判断字符是不是Base64Util 字符，如果是就返回true ，否则返回false 。
	 * 
	 * @param ch
	 *            被检查的字符
	 * @return 字符是base64字符时为true
	 */
	private static boolean isBase64Char(char ch) {
		if (ch >= ASCII_LIMIT) {
			return false;
		}

		if (DECODE_TABLE[ch] == (byte) -1) {
			return false;
		}
		return true;
	}

	/**
	 * 从字节数组中获取 base64Util string 。
	 * 
	 * @param data
	 *            为一个字节数组。
	 * @return 指定的数据用base64Util 编码。
	 */
	public static String encode(byte[] data) {
		// check for empty data
		if (data == null) {
			return null;
		}

		// get length of input data in bits
		int bits = data.length * BITS_PER_BYTE;

		// check for empty data
		if (bits == 0) {
			return "";
		}

		/**
		 * 因为编码数据要分为 6 bits一断，检查有没有剩余的bit.如果有则需要padding，
		 * 最后的6位块需要用0补齐。
		 */
		int excessBits = (bits) % (BITS_PER_TRIPLET);

		/**
		 * 计算需要编码的块数，每个块为24位（3个字节），编码后为 4 个char 。
		 */
		int bitsOfTriplets = bits / BITS_PER_TRIPLET;
		char[] chars = new char[(excessBits == 0) ? (bitsOfTriplets) * 4
				: (bitsOfTriplets + 1) * 4];

		int charsUsed = 0;

		// octet的索引
		int octetsProcessed = 0;

		for (int i = 0; i < bitsOfTriplets; i++) {
			// read out a triplet.

			byte tempOctet1 = data[octetsProcessed++];
			byte tempOctet2 = data[octetsProcessed++];
			byte tempOctet3 = data[octetsProcessed++];
			byte shiftedOctet2 = (byte) (tempOctet2 & 0x0F);
			byte shiftedOctet1 = (byte) (tempOctet1 & 0x03);

			// translate the octet into 6 bit quanties
			// by shifting them into the sign 'bit' a triplet at a time .
			if ((tempOctet1 & SIGN_BIT_MASK) == 0) {
				tempOctet1 = (byte) (tempOctet1 >> 2);
			} else {
				tempOctet1 = (byte) ((tempOctet1 >> 2) ^ 0xC0);
			}

			if ((tempOctet2 & SIGN_BIT_MASK) == 0) {
				tempOctet2 = (byte) (tempOctet2 >> 4);
			} else {
				tempOctet2 = (byte) ((tempOctet2 >> 4) ^ 0xF0);
			}

			if ((tempOctet3 & SIGN_BIT_MASK) == 0) {
				tempOctet3 = (byte) (tempOctet3 >> 6);
			} else {
				tempOctet3 = (byte) ((tempOctet3 >> 6) ^ 0xFC);
			}

			chars[charsUsed++] = ENCODE_TABLE[tempOctet1];
			chars[charsUsed++] = ENCODE_TABLE[tempOctet2
					| (shiftedOctet1 << 4)];
			chars[charsUsed++] = ENCODE_TABLE[tempOctet3
					| (shiftedOctet2 << 2)];
			chars[charsUsed++] = ENCODE_TABLE[data[octetsProcessed - 1] & 0x3F];
		}

		// 处理剩余字节并添加填充字符
		if (excessBits == BITS_PER_BYTE) {
			byte b1 = data[octetsProcessed];
			byte b2 = (byte) ((b1) & (byte) 0x03);
			if ((b1 & SIGN_BIT_MASK) == 0) {
				b1 = (byte) (b1 >> 2);
			} else {
				b1 = (byte) ((b1 >> 2) ^ 0xC0);
			}
			chars[charsUsed++] = ENCODE_TABLE[b1];
			chars[charsUsed++] = ENCODE_TABLE[b2 << 4];

			// 添加填充字符
			chars[charsUsed++] = PAD_CHAR;
			chars[charsUsed++] = PAD_CHAR;

		} else if (excessBits == BITS_PER_SHORT) {
			// 取剩余的两个octet并且切割
			byte b1 = data[octetsProcessed];
			byte b2 = data[octetsProcessed + 1];
			byte c1 = (byte) (b2 & (byte) 0x0F);
			byte c2 = (byte) (b1 & (byte) 0x03);

			if ((b1 & SIGN_BIT_MASK) == 0) {
				b1 = (byte) (b1 >> 2);
			} else {
				b1 = (byte) ((b1 >> 2) ^ 0xC0);
			}

			if ((b2 & SIGN_BIT_MASK) == 0) {
				b2 = (byte) (b2 >> 4);
			} else {
				b2 = (byte) ((b2 >> 4) ^ 0xF0);
			}
			chars[charsUsed++] = ENCODE_TABLE[b1];
			chars[charsUsed++] = ENCODE_TABLE[b2 | (c2 << 4)];
			chars[charsUsed++] = ENCODE_TABLE[c1 << 2];
			// 添加填充字符
			chars[charsUsed++] = PAD_CHAR;

		}

		return new String(chars);

	}

	/**
	 * 从编码的字符串创建数据 。
	 * 
	 * @param encoded
	 *            为编码的字符串。
	 * @return 被译码的数据。
	 */
	public static byte[] decode(String encoded) {
		if (encoded == null) {
			return null;
		}

		char[] base64Data = encoded.toCharArray();
		// 移除回车符，换行符
		int len = removeWhitespace(base64Data);

		if (len % 4 != 0) {
			return null;// 不是4的整数倍，返回null
		}

		// 得到块总数，每个块表示3个octet。并分配所需的数据空间。
		int numberTriplets = len / 4;

		if (numberTriplets == 0) {
			return new byte[0];
		}

		byte[] decodedData = new byte[numberTriplets * 3];

		char d1, d2, d3 = 'A', d4 = 'A';

		int j = 0;
		int i = 0;

		for (i = 0; i < numberTriplets - 1; i++) {
			d1 = base64Data[j++];

			if (!isBase64Char(d1))
				return null;
			d2 = base64Data[j++];
			if (!isBase64Char(d2))
				return null;
			d3 = base64Data[j++];
			if (!isBase64Char(d3))
				return null;
			d4 = base64Data[j++];
			if (!isBase64Char(d4))
				return null;

			byte a1 = DECODE_TABLE[d1];
			byte a2 = DECODE_TABLE[d2];
			byte a3 = DECODE_TABLE[d3];
			byte a4 = DECODE_TABLE[d4];
			decodedData[(i * 3)] = (byte) ((a1 << 2) | (a2 >> 4));

			decodedData[(i * 3) + 1] = (byte) (((a2 & 0x0F) << 4) | ((a3 >> 2) & 0x0F));

			decodedData[(i * 3) + 2] = (byte) ((a3 << 6) | a4);
		}

		d1 = base64Data[j++];

		if (!isBase64Char(d1))
			return null;
		d2 = base64Data[j++];
		if (!isBase64Char(d2))
			return null;
		// 检查最后d3,d4的最后几个填充字符，并且取回剩余几个字节。
		if ((isBase64Char(base64Data[j]))
				&& (isBase64Char(base64Data[j + 1]))) {

			d3 = base64Data[j++];
			d4 = base64Data[j++];

			byte b1 = DECODE_TABLE[d1];
			byte b2 = DECODE_TABLE[d2];
			byte b3 = DECODE_TABLE[d3];
			byte b4 = DECODE_TABLE[d4];

			decodedData[(i * 3)] = (byte) ((b1 << 2) | (b2 >> 4));
			decodedData[(i * 3) + 1] = (byte) (((b2 & 0x0F) << 4) | ((b3 >> 2) & 0x0F));
			decodedData[(i * 3) + 2] = (byte) ((b3 << 6) | b4);

		} else if ((isPadChar(base64Data[j]))
				&& (isPadChar(base64Data[j + 1]))) {

			byte b1 = DECODE_TABLE[d1];
			byte b2 = DECODE_TABLE[d2];

			if ((b2 & 0x0F) != 0) {
				return null; // the last 4 bits must be zeros
			} else {
				byte[] tmp = new byte[i * 3 + 1];

				System.arraycopy(decodedData, 0, tmp, 0, i * 3);
				tmp[i * 3] = (byte) ((b1 << 2) | (b2 >> 4));

				return tmp;
			}

		} else if ((isPadChar(base64Data[j + 1]))) {
			d3 = base64Data[j++];

			byte b1 = DECODE_TABLE[d1];
			byte b2 = DECODE_TABLE[d2];
			byte b3 = DECODE_TABLE[d3];

			if ((b3 & 0x03) != 0) {
				return null; // 最后2位必须为0
			} else {
				byte[] tmp = new byte[i * 3 + 2];

				System.arraycopy(decodedData, 0, tmp, 0, i * 3);
				tmp[i * 3] = (byte) ((b1 << 2) | (b2 >> 4));
				tmp[i * 3 + 1] = (byte) (((b2 & 0x0F) << 4) | ((b3 >> 2) & 0x0F));

				return tmp;
			}
		} else {
			return null;
		}

		return decodedData;
	}

	/**
	 * 移除列表的所有空格，换行符，tab和return 。
	 * 
	 * @param characters
	 *            为字符数组。
	 * @return number of non-whitespace characters in the first
	 *         <code>length</code> characters of the returned array.
	 */
	private static int removeWhitespace(char[] characters) {
		if (characters == null) {
			return 0;
		}
		int newSize = 0;
		int len = characters.length;

		for (int i = 0; i < len; i++) {
			if (!isWhitespace(characters[i])) {
				characters[newSize++] = characters[i];
			}
		}
		return newSize;
	}
}
