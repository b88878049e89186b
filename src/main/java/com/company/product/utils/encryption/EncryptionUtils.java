/*
 * Decrypts bytes with an AES key derived from a password and salt, so a caller can check a stored
 * encrypted value against a password it holds. Key derivation and decryption both run in one call,
 * and any JCA failure comes out as EncryptionException.
 */
package com.company.product.utils.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptionUtils {
    private static final int KEY_ITERATIONS = 65536;
    private static final int KEY_LENGTH = 256;
    private static final int IV_LENGTH = 16;

    private EncryptionUtils() {
    }

    /**
     * AES/CBC/PKCS5Padding with a key derived by PBKDF2WithHmacSHA256 from the password over the
     * salt, and the first 16 bytes of iv as the IV.
     */
    public static byte[] decrypt(byte[] data, String salt, String iv, String password) throws EncryptionException {
        try {
            // 1. Derive the key
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), KEY_ITERATIONS, KEY_LENGTH);
            // The key comes from 65536 iterations and 256 bits. Whoever encrypts must use the same
            // numbers and salt, or the derived key differs.
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();

            // 2. Decrypt
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Arrays.copyOf pads a shorter IV with zero bytes and cuts a longer one, so AES always
            // gets the 16 bytes it needs.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(Arrays.copyOf(iv.getBytes(StandardCharsets.UTF_8), IV_LENGTH)));
            // A wrong key normally fails the padding check and throws, which reaches the caller as
            // EncryptionException.
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException(e);
        }
    }
}
