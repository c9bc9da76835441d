package garsazo;

public class StringUtil {
    /**
     * The bytes as two-digit upper-case hex, joined by separator: {0x0A, 0xFF} with ':' gives "0A:FF".
     */
    public static String Bin_to_hex(final byte[] bytes, final char separator) {
        StringBuilder hex = new StringBuilder();

        for (int i = 0; i < bytes.length; i++) {
            if (i != 0) {
                hex.append(separator);
            }
            hex.append(String.format("%02X", bytes[i] & 0xFF));
        }

        return hex.toString();
    }
}
