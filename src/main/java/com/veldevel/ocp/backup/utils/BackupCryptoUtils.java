package com.veldevel.ocp.backup.utils;

import com.veldevel.ocp.backup.entity.OcpBackupConfigMetaEntity;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObjectStorageAccessKey;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Encrypts and decrypts the secrets the backup services store: object storage access key
 * secrets and the password items of agent configs. AES-GCM with a random IV per value; the key is
 * the SHA-256 digest of the setting {@code ocp.backup.crypto.secret-key}. A cipher text is the
 * Base64 of the IV followed by the encrypted bytes. The methods are static; Spring sets the key
 * from the setting when it creates this component.
 */
@Slf4j
@Component
public class BackupCryptoUtils {

    private static final String DEFAULT_SECRET_KEY = "ocp-backup-default-secret-key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static volatile SecretKeySpec secretKey = toKey(DEFAULT_SECRET_KEY);

    @Value("${ocp.backup.crypto.secret-key:" + DEFAULT_SECRET_KEY + "}")
    public void setSecretKey(String secret) {
        Validate.notBlank(secret, "ocp.backup.crypto.secret-key must not be blank");
        secretKey = toKey(secret);
    }

    /**
     * Encrypts a plain text. Null and empty strings are returned unchanged.
     */
    public static String encrypt(String plainText) {
        if (StringUtils.isEmpty(plainText)) {
            return plainText;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    /**
     * Decrypts a text made by {@link #encrypt(String)}. Null and empty strings are returned
     * unchanged.
     */
    public static String decrypt(String cipherText) {
        return decrypt(cipherText, "value");
    }

    /**
     * Same as {@link #decrypt(String)}; name says which secret this is and appears in the error
     * when the text cannot be decrypted.
     */
    public static String decrypt(String cipherText, String name) {
        if (StringUtils.isEmpty(cipherText)) {
            return cipherText;
        }
        try {
            byte[] data = Base64.getDecoder().decode(cipherText);
            Validate.isTrue(data.length > IV_LENGTH, "cipher text too short");
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("decrypt " + name + " failed", e);
        }
    }

    /**
     * A copy of the access key with its secret encrypted; null stays null.
     */
    public static ObjectStorageAccessKey encrypt(ObjectStorageAccessKey accessKey) {
        return accessKey == null ? null : accessKey.withAccessKeySecret(encrypt(accessKey.getAccessKeySecret()));
    }

    /**
     * A copy of the access key with its secret decrypted; null stays null.
     */
    public static ObjectStorageAccessKey decrypt(ObjectStorageAccessKey accessKey) {
        return accessKey == null ? null
                : accessKey.withAccessKeySecret(decrypt(accessKey.getAccessKeySecret(), "accessKeySecret"));
    }

    /**
     * A copy of the config with the access key secrets of its data and log storages encrypted;
     * null stays null.
     */
    public static ObBackupStorageConfig encrypt(ObBackupStorageConfig storageConfig) {
        if (storageConfig == null) {
            return null;
        }
        ObBackupStorageConfig copy = new ObBackupStorageConfig(storageConfig);
        setStorageKey(copy.getObBackupStorageBaseInfo(), true);
        setStorageKey(copy.getLogBackupStorageBaseInfo(), true);
        return copy;
    }

    /**
     * A copy of the config with what {@link #encrypt(ObBackupStorageConfig)} encrypted decrypted;
     * null stays null.
     */
    public static ObBackupStorageConfig decrypt(ObBackupStorageConfig storageConfig) {
        if (storageConfig == null) {
            return null;
        }
        ObBackupStorageConfig copy = new ObBackupStorageConfig(storageConfig);
        setStorageKey(copy.getObBackupStorageBaseInfo(), false);
        setStorageKey(copy.getLogBackupStorageBaseInfo(), false);
        return copy;
    }

    /**
     * Encrypts, in place, the values of the password items of agent config rows.
     */
    public static void encrypt(List<OcpBackupConfigMetaEntity> configMetaList) {
        if (configMetaList == null) {
            return;
        }
        configMetaList.stream().filter(BackupCryptoUtils::isSecretItem)
                .forEach(meta -> meta.setConfigValue(encrypt(meta.getConfigValue())));
    }

    /**
     * Decrypts, in place, the values of the password items of agent config rows.
     */
    public static void decrypt(List<OcpBackupConfigMetaEntity> configMetaList) {
        if (configMetaList == null) {
            return;
        }
        configMetaList.stream().filter(BackupCryptoUtils::isSecretItem)
                .forEach(meta -> meta.setConfigValue(
                        decrypt(meta.getConfigValue(), meta.getConfigName() + "_" + meta.getConfigItem())));
    }

    /**
     * Items whose name holds "passwd" or "password" are stored encrypted; all others, including
     * the object storage keys of the agent config, are stored as they are.
     */
    private static boolean isSecretItem(OcpBackupConfigMetaEntity meta) {
        String item = StringUtils.lowerCase(meta.getConfigItem());
        return StringUtils.contains(item, "passwd") || StringUtils.contains(item, "password");
    }

    private static void setStorageKey(ObBackupStorageBaseInfo storage, boolean encrypt) {
        if (storage == null || storage.getObjectStorageAccessKey() == null) {
            return;
        }
        ObjectStorageAccessKey key = storage.getObjectStorageAccessKey();
        storage.setObjectStorageAccessKey(encrypt ? encrypt(key) : decrypt(key));
    }

    private static SecretKeySpec toKey(String secret) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
