/*
 * Creates an AES key in the Android key store under a caller-chosen name, and later opens an
 * encrypting cipher with that key. initCipher only reads the key back by name, so generateKey must
 * have run for that name first.
 */
package com.dorrelor.explorer.helper;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Keeps an AES key under a name in the Android key store, usable only after the user
 * authenticated, and opens ciphers with it for fingerprint authentication.
 */
public class KeystoreHelper {

    private static final String KEY_STORE = "AndroidKeyStore";
    /**
     * The block mode and padding must match those allowed when the key is generated, or the key
     * store rejects the cipher.
     */
    private static final String TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7;

    public void generateKey(String name) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(name, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
                .build());
        generator.generateKey();
    }

    public Cipher initCipher(String name) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // The Android key store must be loaded before entries are read, and it takes no input
        // stream, hence null.
        keyStore.load(null);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Key store entries here have no password. With user authentication required, operations
        // on this cipher succeed only after the user has authenticated.
        cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(name, null));
        return cipher;
    }
}
