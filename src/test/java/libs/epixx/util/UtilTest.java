/*
 * Checks the timestamp-based ids of Identifier and the hex hashes of SecureHash. 5000 ids in a row
 * must all have 19 digits, none may repeat, and they must not sort before the minute the test
 * started. Hashes must be lowercase hex; the two-argument form equals hashing the joined text, and
 * a null second argument gives null.
 */
package libs.epixx.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class UtilTest {
    @Test
    void uniqueIdsAreNineteenDigitsOfTimeAndNeverRepeat() {
        Set<String> ids = new HashSet<>();
        // Minute precision, so any id made afterwards compares as equal or greater on its leading
        // digits.
        String before = new java.text.SimpleDateFormat("yyyyMMddHHmm").format(new java.util.Date());
        for (int i = 0; i < 5000; i++) {
            String id = Identifier.createUniqueID();
            assertTrue(id.matches("[0-9]{19}"), id);
            assertTrue(ids.add(id), id);
        }
        assertTrue(ids.iterator().next().compareTo(before) >= 0);
        assertEquals("01", Identifier.formatValue(1, 2));
        // Values shorter than the width are padded with zeros, and longer ones are kept whole
        // rather than cut.
        assertEquals("2012", Identifier.formatValue(2012, 2));
    }

    @Test
    void secureHashIsLowerCaseSha256Hex() {
        String hash = SecureHash.createHash("abc");
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hash);
        assertEquals(SecureHash.createHash(hash + "123"), SecureHash.createHash(hash, "123"));
        assertNull(SecureHash.createHash(hash, null));
        assertTrue(SecureHash.isSecureHash(hash));
        assertFalse(SecureHash.isSecureHash(hash.toUpperCase()));
        assertFalse(SecureHash.isSecureHash(hash.substring(1)));
        // The right length of 64 but with a character that is not hex is rejected.
        assertFalse(SecureHash.isSecureHash(hash.substring(1) + "\""));
        assertFalse(SecureHash.isSecureHash(null));
    }
}
