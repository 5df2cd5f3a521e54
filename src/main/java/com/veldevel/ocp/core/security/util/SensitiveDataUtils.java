package com.veldevel.ocp.core.security.util;

import com.veldevel.ocp.core.util.BeanUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;
import org.springframework.security.crypto.encrypt.Encryptors;

/**
 * Secrets that clients send encrypted. An encrypted value is written {@code ENC(<hex>)}, where hex is the
 * AES-GCM ciphertext of Spring Security's {@code Encryptors.delux(password, salt)} under the settings
 * ocp.security.sensitive-data.password and ocp.security.sensitive-data.salt (hex).
 */
public final class SensitiveDataUtils {

    private static final String PREFIX = "ENC(";
    private static final String SUFFIX = ")";

    private SensitiveDataUtils() {}

    /**
     * The plain value of an encrypted value; any other value (null included) as it is.
     *
     * @throws IllegalStateException when the value is encrypted and the settings are missing
     */
    public static String decryptIfNeeded(String value) {
        if (value == null || !value.startsWith(PREFIX) || !value.endsWith(SUFFIX)) {
            return value;
        }
        Environment environment = BeanUtils.getBean(Environment.class);
        String password = environment.getProperty("ocp.security.sensitive-data.password");
        String salt = environment.getProperty("ocp.security.sensitive-data.salt");
        if (StringUtils.isAnyBlank(password, salt)) {
            throw new IllegalStateException("an encrypted value was sent, but ocp.security.sensitive-data.password"
                    + " and ocp.security.sensitive-data.salt are not set");
        }
        String cipherText = value.substring(PREFIX.length(), value.length() - SUFFIX.length());
        return Encryptors.delux(password, salt).decrypt(cipherText);
    }
}
