/*
 * Static helpers that format bytes and floats for display, and convert ints to and from four
 * big-endian bytes and comma-joined text.
 */
package zff.util.lang;

import java.util.ArrayList;
import java.util.List;

/**
 * 对常用的类型进行转换
 */
public class TypeConvert {

	/**
	 * 将字节数组输出为字符串
	 */
	public static String bytesToHexString(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			// Each byte becomes two lowercase hex digits and a space, with negative bytes shown
			// unsigned; {0x0A, -1} gives "0a ff " with the trailing space included.
			sb.append(String.format("%1$02x ", b[i]));
		}
		return sb.toString();
	}

	/**
	 * 将浮点型转换成字符串表达的形式
	 * 
	 * @param temp
	 *            浮点数
	 * @param retain
	 *            小数点后保留位数
	 * @param name
	 *            对应的单位，例如温度是"℃"等
	 * @return 返回字符串
	 */
	public static String convertFloatToString(float temp, int retain,
			String name) {
		String result = "-";
		// 值为0时显示为"-"
		if (temp != 0) {
			switch (retain) {
			case 0:
				result = String.format("%1.0f", temp);
				break;
			case 1:
				result = String.format("%1.1f", temp);
				break;
			case 2:
				result = String.format("%1.2f", temp);
				break;
			default:
				result = String.format("%1.2f", temp);
				break;
			}
			result = result + " " + name;
		}
		return result;
	}

	/**
	 * int型转化为字节数组
	 * 
	 * @param v
	 * @return
	 */
	public static byte[] intToByteArray(int v) {
		int off = 0;
		byte result[] = new byte[4];
		result[off + 0] = (byte) ((v >> 24) & 0xFF);
		result[off + 1] = (byte) ((v >> 16) & 0xFF);
		result[off + 2] = (byte) ((v >> 8) & 0xFF);
		result[off + 3] = (byte) ((v >> 0) & 0xFF);

		return result;
	}

	/**
	 * 将字节数组转化为int
	 * 
	 * @param b
	 *            : 大端模式，取最后4个字节
	 * @return
	 */
	public static int byteArrayToInt(byte[] b) {
		int result = 0;
		if (b != null) {
			int len = b.length;
			for (int i = 0; i < 4; i++) {
				// Reads the last four bytes, with the last one least significant, so {9,1,2,3,4}
				// gives 0x01020304. Fewer than four bytes throws ArrayIndexOutOfBoundsException,
				// and null returns 0.
				result += (b[--len] & 0xFF) << (8 * i);
			}
		}
		return result;
	}

	/**
	 * 将int数组转换字符串
	 * 
	 * @return
	 */
	public static String intArrayToString(List<Integer> intArray) {
		if (intArray != null) {
			StringBuffer sb = new StringBuffer("");
			for (int i = 0; i < intArray.size(); i++) {
				sb.append(intArray.get(i));
				// Every element gets a trailing comma, so [1, 2] gives "1,2,". stringToIntArray
				// skips the empty piece, so the two methods round-trip.
				sb.append(",");
			}
			return sb.toString();
		} else {
			return "";
		}

	}

	/**
	 * 将字符串转换成int数组
	 * 
	 * @param str
	 *            :数字以","连接
	 * @return
	 */
	public static List<Integer> stringToIntArray(String str) {
		List<Integer> intArray = new ArrayList<Integer>();
		if (str != null) {
			String[] numberArray = str.split(",");
			for (int i = 0; i < numberArray.length; i++) {
				if (!"".equals(numberArray[i])) {
					// A non-numeric or space-padded piece makes Integer.parseInt throw
					// NumberFormatException.
					intArray.add(Integer.parseInt(numberArray[i]));
				}
			}
		}
		return intArray;
	}

}
