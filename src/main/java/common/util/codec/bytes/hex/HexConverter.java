package common.util.codec.bytes.hex;

/**
 * Byte to hex text: two uppercase digits a byte, no separators (the firmware header check
 * compares with "686F68656D").
 */
public class HexConverter {

    public static String byteToHex(byte b) {
        return String.format("%02X", b);
    }

    public static String bytesToHex(byte[] data) {
        return rangeToHex(data, 0, data.length);
    }

    public static String rangeToHex(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            sb.append(byteToHex(data[i]));
        }
        return sb.toString();
    }
}
