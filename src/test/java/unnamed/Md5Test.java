package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class Md5Test {
    @Test
    void md5OfAbcIsTheRfc1321Digest() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5.md5("abc"));
    }
}
