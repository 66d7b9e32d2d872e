/*
 * Stand-in for the maker's native cipher library, which can't be had here. It is AES/CBC with
 * PKCS#5 padding from javax.crypto, with a key and IV of its own for the one-argument forms, so
 * that EncryptUtil and the tag format run; it is not the panel's own cipher.
 */
package com.velralio.encryptutil;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptNative {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final byte[] KEY = "SDC-stand-in-key".getBytes();

    private static final byte[] IV = "SDC-stand-in-iv.".getBytes();

    public static byte[] encrypt(byte[] plain) throws EncryptionFailureException {
        return run(Cipher.ENCRYPT_MODE, plain, KEY, IV);
    }

    public static byte[] decrypt(byte[] encryption) throws EncryptionFailureException {
        return run(Cipher.DECRYPT_MODE, encryption, KEY, IV);
    }

    public static byte[] decrypt(byte[] encryption, byte[] key, byte[] iv) throws EncryptionFailureException {
        return run(Cipher.DECRYPT_MODE, encryption, key, iv);
    }

    private static byte[] run(int mode, byte[] data, byte[] key, byte[] iv) throws EncryptionFailureException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new IllegalArgumentException(e);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            throw new EncryptionFailureException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
