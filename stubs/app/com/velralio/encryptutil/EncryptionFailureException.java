/*
 * Part of the stand-in for the maker's native cipher library (see EncryptNative): thrown when
 * data can't be encrypted or decrypted, for example after a bad padding.
 */
package com.velralio.encryptutil;

public class EncryptionFailureException extends Exception {

    public EncryptionFailureException(Throwable cause) {
        super(cause);
    }
}
