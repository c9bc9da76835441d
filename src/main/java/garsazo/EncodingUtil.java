package garsazo;

import java.io.UnsupportedEncodingException;

public class EncodingUtil {
    /**
     * 重新以UTF-8编码该字符串。
     * @param latin_string 要编码的字符串，假设它以Latin编码。
     * @return 编码后的字符串。
     */
    public static String reDecodeAsUtf8(final String latin_string) {
        return EncodingUtil.reDecodeAs(latin_string, "UTF-8");
    }

    /**
     * 重新以GBK编码该字符串。
     * @param latin_string 要编码的字符串，假设它以Latin编码。
     * @return 编码后的字符串。
     */
    public static String reDecodeAsGbk(final String latin_string) {
        return EncodingUtil.reDecodeAs(latin_string, "GBK");
    } 

    /**
     * 重新以指定方式解码该字符串。
     * @param latin_string 要编码的字符串，假设它以Latin编码。
     * @param decoding 解码方式。
     * @return 编码后的字符串。
     */
    public static String reDecodeAs(final String latin_string, final String decoding) {
        // ISO-8859-1 maps each char from 0 to 255 to one byte, so getBytes gets back the original
        // bytes before they are decoded again.
        return EncodingUtil.reDecode(latin_string, "ISO-8859-1", decoding);
    }

    /**
     * 基础的重新编码方法。
     * @param s 要重新解码的字符串。
     * @param encoding 取得字节时使用的编码。
     * @param decoding 重新解码时使用的编码。
     * @return 解码后的字符串；s为null或编码不受支持时为null。
     */
    public static String reDecode(final String s, final String encoding, final String decoding) {
        // Stays null when s is null or a charset name is unsupported; the exception is only
        // printed.
        String r = null;

        if (s != null) {
            try {
                r = new String(s.getBytes(encoding), decoding);
            } catch(UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return r;
    }
}
