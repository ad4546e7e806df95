package net.evvotec.twofactor.core.codec;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

// RFC 4648 Base32 decoding (padding and whitespace ignored, case-insensitive).
public class Base32Decoder {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    public static byte[] decode(String encoded) {
        String text = encoded.replaceAll("[=\\s]", "").toUpperCase(Locale.ROOT);
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 5 / 8);
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < text.length(); i++) {
            int value = ALPHABET.indexOf(text.charAt(i));
            if (value < 0) {
                throw new IllegalArgumentException("Invalid Base32 character: " + text.charAt(i));
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xff);
                buffer &= (1 << bits) - 1;
            }
        }
        return out.toByteArray();
    }
}
