/*
 * Pins down EncryptUtil's edge behaviour. Null input gives null, empty input gives an empty array
 * or string, and data that is not whole 16-byte blocks or has broken padding gives null. A bad key
 * or vector argument throws before the data is looked at, unless the cipher itself refuses the
 * key, which also gives null. The last test checks that UTF-8 text survives a round trip and that
 * its ciphertext is block-aligned.
 */
package com.velralio.encryptutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class EncryptUtilTest {

    private static final byte[] KEY = new byte[16];

    @Test
    public void nullEmptyAndMisalignedDataAreTold() {
        assertNull(EncryptUtil.encrypt(null));
        assertArrayEquals(new byte[0], EncryptUtil.encrypt(new byte[0]));
        assertNull(EncryptUtil.decrypt(null));
        assertArrayEquals(new byte[0], EncryptUtil.decrypt(new byte[0]));
        assertNull(EncryptUtil.decrypt(new byte[17]));
        // a whole block that does not decrypt to a valid padding
        byte[] broken = EncryptUtil.encrypt(new byte[] {1, 2, 3});
        // Flipping bits in the last byte garbles the final decrypted block, so its padding is
        // expected not to check and decrypt must report null.
        broken[broken.length - 1] ^= 0x55;
        assertNull(EncryptUtil.decrypt(broken));
        assertNull(EncryptUtil.decryptToText(null));
        assertEquals("", EncryptUtil.decryptToText(new byte[0]));
    }

    @Test
    public void keyAndVectorAreCheckedBeforeTheData() {
        try {
            EncryptUtil.decrypt(null, null, KEY);
            // fail() is reached only if no exception is thrown; the empty catch is the passing
            // path.
            fail();
        } catch (NullPointerException expected) {
        }
        try {
            EncryptUtil.decryptToText(new byte[16], new byte[16], new byte[8]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // With usable key and vector arguments the data rules apply. Null gives null, 15 bytes
        // (less than one block) gives null, and empty gives empty.
        assertNull(EncryptUtil.decrypt(null, KEY, KEY));
        assertNull(EncryptUtil.decrypt(new byte[15], KEY, KEY));
        assertArrayEquals(new byte[0], EncryptUtil.decrypt(new byte[0], KEY, KEY));
        // a key the cipher refuses comes back as null, not as an exception
        assertNull(EncryptUtil.decrypt(new byte[16], new byte[5], new byte[5]));
    }

    @Test
    public void textRoundTripsThroughUtf8() {
        String text = "http://127.0.0.1:8080/あいう?q=✓";
        byte[] encryption = EncryptUtil.encryptText(text);

        // The mixed text has ASCII characters of one UTF-8 byte and Japanese characters and a
        // check mark of three bytes each, yet the ciphertext is still a whole number of blocks.
        assertEquals(0, encryption.length % 16);
        assertEquals(text, EncryptUtil.decryptToText(encryption));
        assertNull(EncryptUtil.encryptText(null));
    }
}
