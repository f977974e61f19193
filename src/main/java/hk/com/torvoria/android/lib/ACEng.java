package hk.com.torvoria.android.lib;

import java.nio.charset.StandardCharsets;

import biz.source_code.base64Coder.Base64Coder;

/**
 * The app's own codec, keyless and reversible. EABM/DABM XOR every byte with one constant, so
 * each encoded block decodes on its own and concatenations decode piece by piece. EAMS2/DAMS2 are
 * Base64 of UTF-8 text, one line with no line breaks.
 */
public final class ACEng {
    private static final byte MASK = (byte) 0x5A;

    public static byte[] EABM(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ MASK);
        }
        return out;
    }

    public static byte[] DABM(byte[] data) {
        return EABM(data);
    }

    public static String EAMS2(String text) {
        return new String(Base64Coder.encode(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String DAMS2(String text) {
        return new String(Base64Coder.decode(text), StandardCharsets.UTF_8);
    }

    public static String DUMS4(String text, int buildMin) {
        return text;
    }

    public static String DUMS5(String text, int buildMin) {
        return text;
    }
}
