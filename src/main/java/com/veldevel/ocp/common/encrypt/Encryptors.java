package com.veldevel.ocp.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.security.crypto.encrypt.TextEncryptor;

/**
 * Text encryptors for secrets kept in settings.
 */
public final class Encryptors {

    private static final int CAESAR_SHIFT = 3;

    private Encryptors() {}

    /**
     * The caesar-base64 format of a configured secret: each ASCII letter and digit of the text is shifted
     * forward by three places within its own range (wrapping around), and the result is Base64-encoded
     * as UTF-8. It keeps a secret from being read at a glance; it is not strong encryption. Null stays
     * null.
     */
    public static TextEncryptor caesarBase64() {
        return new TextEncryptor() {
            @Override
            public String encrypt(String text) {
                return text == null ? null
                        : Base64.getEncoder().encodeToString(shift(text, CAESAR_SHIFT).getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public String decrypt(String encryptedText) {
                if (encryptedText == null) {
                    return null;
                }
                String shifted = new String(Base64.getDecoder().decode(encryptedText.trim()), StandardCharsets.UTF_8);
                return shift(shifted, -CAESAR_SHIFT);
            }
        };
    }

    private static String shift(String text, int shift) {
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c >= 'a' && c <= 'z') {
                result.append((char) ('a' + Math.floorMod(c - 'a' + shift, 26)));
            } else if (c >= 'A' && c <= 'Z') {
                result.append((char) ('A' + Math.floorMod(c - 'A' + shift, 26)));
            } else if (c >= '0' && c <= '9') {
                result.append((char) ('0' + Math.floorMod(c - '0' + shift, 10)));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
