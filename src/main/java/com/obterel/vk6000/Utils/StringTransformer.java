package com.obterel.vk6000.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Hex text codecs of the box protocols: 2 hex digits per byte (UTF-8 text) and 4 hex digits per
 * UTF-16 big-endian code unit ("0056" is "V").
 */
public class StringTransformer {
	private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

	/**
	 * Groups of 4 hex digits as UTF-16 code units. Throws NumberFormatException on bad input.
	 */
	public String hexToStringUnicode(String hex) {
		StringBuilder sb = new StringBuilder(hex.length() / 4);
		for (int i = 0; i + 4 <= hex.length(); i += 4)
			sb.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
		return sb.toString();
	}

	public static String stringToHexUnicode(String text) {
		StringBuilder sb = new StringBuilder(text.length() * 4);
		for (int i = 0; i < text.length(); i++)
			sb.append(String.format("%04X", (int) text.charAt(i)));
		return sb.toString();
	}

	/**
	 * Decodes an address written by stringToHexUnicode; a dotted address is returned as it is.
	 */
	public String convertAddressFromHexIp(String hexIp) {
		if (hexIp.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
			return hexIp;
		return hexToStringUnicode(hexIp);
	}

	/**
	 * 2 hex digits per byte, read as UTF-8. Zero bytes (the padding of fixed-size fields) are
	 * dropped from the end.
	 */
	public String hexToString(String hex) {
		byte[] bytes = hexStringToByteArray(hex);
		int len = bytes.length;
		while (len > 0 && bytes[len - 1] == 0)
			len--;
		return new String(bytes, 0, len, StandardCharsets.UTF_8);
	}

	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * An odd last digit is ignored.
	 */
	public byte[] hexStringToByteArray(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i + 1 < hex.length(); i += 2)
			data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
		return data;
	}

	/**
	 * Each character as its 2-digit ASCII code in hex: "12" gives "3132".
	 */
	public String convertIntToAsciiHexString(String value) {
		StringBuilder sb = new StringBuilder(value.length() * 2);
		for (int i = 0; i < value.length(); i++)
			sb.append(String.format("%02x", value.charAt(i) & 0xFF));
		return sb.toString();
	}

	/**
	 * Left-pads value with '0' to length (-1: no padding). Hex text is also kept to whole bytes.
	 */
	public String paddingZeroString(String value, int length, boolean hex) {
		StringBuilder sb = new StringBuilder(value);
		while (length > 0 && sb.length() < length)
			sb.insert(0, '0');
		if (hex && sb.length() % 2 != 0)
			sb.insert(0, '0');
		return sb.toString();
	}

	/**
	 * XOR of the first 4 hex digits of both texts, as 4 hex digits. Missing or non-hex digits
	 * count as 0.
	 */
	public String xorTwoHexStringFirstFourDigits(String first, String second) {
		return String.format("%04x", firstFourDigits(first) ^ firstFourDigits(second));
	}

	private static int firstFourDigits(String hex) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int digit = (hex != null && i < hex.length()) ? Character.digit(hex.charAt(i), 16) : 0;
			value = (value << 4) | (digit < 0 ? 0 : digit);
		}
		return value;
	}

	/**
	 * Error message of a box (data type 12): the first byte is the alert level, the rest the
	 * message as UTF-16 hex. Fills out with [level, message] and returns true when the level is
	 * above 0, i.e. the message is an error worth logging. Bad content leaves out empty.
	 */
	public boolean convertErrorString(String content, ArrayList<String> out) {
		if (content == null || content.length() < 2)
			return false;
		int level;
		String message;
		try {
			level = Integer.parseInt(content.substring(0, 2), 16);
			message = hexToStringUnicode(content.substring(2));
		} catch (NumberFormatException e) {
			return false;
		}
		out.add(String.valueOf(level));
		out.add(message);
		return level > 0;
	}

	/**
	 * Leading zeros of each number of a dotted address: "010.001.2.3" gives "10.1.2.3".
	 */
	public String trimZeroInIp(String ip) {
		String[] parts = ip.split("\\.", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				sb.append('.');
			String part = parts[i];
			if (part.matches("\\d+"))
				part = part.replaceFirst("^0+(?=\\d)", "");
			sb.append(part);
		}
		return sb.toString();
	}
}
