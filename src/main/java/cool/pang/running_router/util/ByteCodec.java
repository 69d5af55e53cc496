/*
 * Converts bytes to text at two characters per byte, and back.
 */
package cool.pang.running_router.util;

/**
 * 字节数组与十六进制字符串互转（小写输出，解码时大小写均可）。
 */
public class ByteCodec {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String encode(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking after the shift removes sign extension, so byte -1 (0xFF) gives "ff" rather
            // than a negative index.
            out[i * 2] = HEX[(data[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[data[i] & 0x0F];
        }
        return new String(out);
    }

    public static byte[] decode(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Each pair is parsed in base 16, and a non-hex pair throws NumberFormatException.
            out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return out;
    }
}
