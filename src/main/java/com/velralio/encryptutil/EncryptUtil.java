/*
 * Wraps EncryptNative's byte-array encryption and decryption with argument checks, logging and
 * null-on-failure results, and adds UTF-8 text variants on top. encrypt and decrypt screen out
 * null and empty input before delegating, and decryption also rejects lengths that are not a
 * multiple of 16. A NullPointerException, EncryptionFailureException or OutOfMemoryError from the
 * native call is logged and becomes a null return. The three-argument decrypt takes an explicit
 * key and initial vector and, unlike the others, throws on bad key arguments. encryptText and
 * decryptToText convert between strings and bytes with UTF-8 and call the byte methods, so their
 * null results come from the same checks.
 */
package com.velralio.encryptutil;

import java.io.UnsupportedEncodingException;

import timber.log.Timber;

/**
 * Utility class for handling encryption information.<br>
 * <br>
 * EncryptUtilは、暗号化処理の機能を提供します。<br>
 */
public class EncryptUtil {

    //****************************************************************************************************
    // Constants
    //****************************************************************************************************

    //----------------------------------------------------------------------------------------------------
    // Encryption
    //----------------------------------------------------------------------------------------------------
    /**
     * 暗号化文字列の文字コード
     */
    private static final String ENCRYPT_CHARSET = "UTF-8";

    /**
     * 暗号化のアライメント
     */
    private static final int ENCRYPT_ALIGNMENT = 16;


    //****************************************************************************************************
    // Public methods
    //****************************************************************************************************
    /**
     * 引数で指定された暗号化対象データを暗号化します。<br>
     * 
     * @param plain 暗号化対象データ
     * @return 暗号化されたデータ
     * @see EncryptUtil#decrypt(byte[])
     */
    public static byte[] encrypt(byte[] plain) {
        Timber.v("encrypt(byte[]) - start");

        // Stays null unless a branch below assigns it, so null input and every caught failure both
        // reach the caller as a null return.
        byte[] encryption = null;

        if (plain == null) {
            Timber.e("Failed to encrypt. [null]");
        } else if (plain.length == 0) {
            // Empty input is answered with a fresh empty array without calling the native code, so
            // encrypting zero bytes never reaches EncryptNative.
            encryption = new byte[0];
            Timber.v("encrypt() - end [length=0]");
        } else {
            // Each of the three caught failures leaves encryption null; any other exception from
            // the native call propagates to the caller.
            try {
                encryption = EncryptNative.encrypt(plain);
            } catch (NullPointerException e) {
                Timber.e(e, "Failed to encrypt. [NullPointerException]");
            } catch (EncryptionFailureException e) {
                Timber.e(e, "Failed to encrypt. [EncryptionFailureException]");
            } catch (OutOfMemoryError e) {
                Timber.e(e, "Failed to encrypt. [OutOfMemoryError]");
            }

            Timber.v("encrypt(byte[]) - end");
        }

        return encryption;
    }

    /**
     * 引数で指定された暗号化データを復号化します。<br>
     * <p>
     * データが破損している場合やアライメントエラーの場合にはnullを返します。
     * 
     * @param encryption 暗号化データ
     * @return 復号化されたデータ
     * @see EncryptUtil#encrypt(byte[])
     */
    public static byte[] decrypt(byte[] encryption) {
        Timber.v("decrypt() - start");

        byte[] plain = null;

        // The alignment test comes before the empty test, and since 0 % 16 is 0 an empty array
        // passes it and reaches the empty branch; a 20-byte input gives 20 % 16 = 4 and returns
        // null, while 32 bytes goes on to the native call.
        if (encryption == null) {
            Timber.e("Failed to decrypt. [null]");
        } else if (encryption.length % ENCRYPT_ALIGNMENT != 0) {
            Timber.e("Failed to decrypt. [alignment]");
        } else if (encryption.length == 0) {
            // Empty ciphertext decrypts to an empty array without a native call.
            plain = new byte[0];
            Timber.e("decrypt() - end [length=0]");
        } else {
            try {
                plain = EncryptNative.decrypt(encryption);
            } catch (NullPointerException e) {
                Timber.e(e, "Failed to decrypt. [NullPointerException]");
            } catch (EncryptionFailureException e) {
                Timber.e(e, "Failed to decrypt. [EncryptionFailureException]");
            } catch (OutOfMemoryError e) {
                Timber.e(e, "Failed to decrypt. [OutOfMemoryError]");
            }

            Timber.v("decrypt() - end");
        }

        return plain;
    }

    /**
     * 引数で指定された暗号化データを指定した復号鍵と初期ベクターを使って復号化します。<br>
     * <p>
     * アライメントエラーの場合にはnullを返します。
     * 
     * @param encryption 暗号化データ
     * @param decryptionKey 復号鍵
     * @param initVector 初期ベクター
     * @return 復号化されたデータ
     * @see EncryptUtil#encrypt(byte[])
     */
    public static byte[] decrypt(byte[] encryption, byte[] decryptionKey, byte[] initVector) {
        Timber.v("decrypt(byte[], byte[], byte[]) - start");

        byte[] plain = null;

        // Key and initial vector are checked first and throw rather than return null, so a bad key
        // pair fails even when encryption is null; for example a 32-byte key with a 16-byte vector
        // throws IllegalArgumentException, while 16 and 16 passes on to the data checks.
        if (decryptionKey == null || initVector == null) {
            throw new NullPointerException();
        } else if (decryptionKey.length != initVector.length) {
            throw new IllegalArgumentException("decryptionKey length must equal initVector length.");
        } else if (encryption == null) {
            // From here the null, alignment and empty rules match decrypt(byte[]), with less
            // logging.
            Timber.e("Failed to decrypt."); // null does not output
        } else if (encryption.length % ENCRYPT_ALIGNMENT != 0) {
            Timber.e("Failed to decrypt."); // alignment does not output
        } else if (encryption.length == 0) {
            plain = new byte[0];
            // length==0 does not output
        } else {
            try {
                plain = EncryptNative.decrypt(encryption, decryptionKey, initVector);
            } catch (NullPointerException e) {
                Timber.e(e, "Failed to decrypt. [NullPointerException]");
            } catch (EncryptionFailureException e) {
                Timber.e(e, "Failed to decrypt. [EncryptionFailureException]");
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException raised inside the native call is caught here and
                // yields null, unlike the one thrown above for mismatched lengths.
                Timber.e(e, "Failed to decrypt. [IllegalArgumentException]");
            } catch (OutOfMemoryError e) {
                Timber.e(e, "Failed to decrypt. [OutOfMemoryError]");
            }

            Timber.v("decrypt(byte[], byte[], byte[]) - end");
        }

        return plain;
    }

    /**
     * 引数で指定された暗号化する文字列を暗号化します。<br>
     * <br>
     * UTF-8でバイト配列に変換して暗号化します。
     * 
     * @param text 暗号化したい文字列
     * @return 暗号化したデータ
     * @see EncryptUtil#decryptToText(byte[])
     */
    public static byte[] encryptText(String text) {
        Timber.v("encryptText(String) - start");

        byte[] encryption = null;
        // A null string returns null without calling encrypt; an empty string becomes zero bytes,
        // which encrypt answers with an empty array.
        if (text != null) {
            try {
                // The charset is fixed by ENCRYPT_CHARSET, the same one both decryptToText methods
                // use to decode.
                byte[] plain = text.getBytes(ENCRYPT_CHARSET);
                encryption = encrypt(plain);
            } catch (UnsupportedEncodingException e) {
                Timber.e(e, "Failed to encrypt. [UnsupportedEncodingException]");
            }
        }

        Timber.v("encryptText(String) - end");
        return encryption;
    }

    /**
     * 引数で指定された暗号化されたデータを復号化し、テキストとして取得します。<br>
     * <p>
     * データが破損している場合やアライメントエラーの場合には、nullを返します。
     * 
     * @param encryption 暗号化データ
     * @return テキスト
     * @see EncryptUtil#encryptText(String)
     */
    public static String decryptToText(byte[] encryption) {
        Timber.v("decryptToText(byte[]) - start");

        String plain = null;
        // All null, alignment and native-failure cases are decided inside decrypt; a null result
        // skips decoding and is returned as is, while an empty result decodes to an empty string.
        byte[] plainBytes = decrypt(encryption);
        if (plainBytes != null) {
            try {
                plain = new String(plainBytes, ENCRYPT_CHARSET);
            } catch (UnsupportedEncodingException e) {
                Timber.e(e, "Failed to decrypt. [UnsupportedEncodingException]");
            }
        }

        Timber.v("decryptToText(byte[]) - end");
        return plain;
    }

    /**
     * 引数で指定された暗号化データを指定した復号鍵と初期ベクターを使って復号化し、テキストとして取得します。<br>
     * <p>
     * アライメントエラーの場合には、nullを返します。
     * 
     * @param encryption 暗号化データ
     * @param decryptionKey 復号鍵
     * @param initVector 初期ベクター
     * @return テキスト
     * @see EncryptUtil#encryptText(String)
     */
    public static String decryptToText(byte[] encryption, byte[] decryptionKey, byte[] initVector) {
        Timber.v("decryptToText(byte[], byte[], byte[]) - start");

        String plain = null;
        // The NullPointerException and IllegalArgumentException that decrypt throws for a null or
        // mismatched key and vector are not caught here and reach the caller.
        byte[] plainBytes = decrypt(encryption, decryptionKey, initVector);
        if (plainBytes != null) {
            try {
                plain = new String(plainBytes, ENCRYPT_CHARSET);
            } catch (UnsupportedEncodingException e) {
                Timber.e(e, "Failed to decrypt. [UnsupportedEncodingException]");
            }
        }

        Timber.v("decryptToText(byte[], byte[], byte[]) - end");
        return plain;
    }
}
