/*
 * Checks that Md5.md5 gives the lowercase hex MD5 of a string, matching the JDK digest of the same
 * bytes.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class Md5Test {
    @Test
    void md5IsTheStandardDigestOfAllTheStringsBytes() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5.md5("abc")); // RFC 1321
        byte[] digest = MessageDigest.getInstance("MD5").digest("公主".getBytes());
        // Signum 1 reads the digest as positive, and %032x restores leading zeros that BigInteger
        // drops.
        assertEquals(String.format("%032x", new BigInteger(1, digest)), Md5.md5("公主"), "non-ASCII text");
    }
}
