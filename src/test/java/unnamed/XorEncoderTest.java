package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class XorEncoderTest {
    /**
     * Codes are padded to at least four digits but never cut, so the output cannot be split into
     * fixed groups of four.
     */
    @Test
    void encodeXorsWithTheCyclicKeyAsFourDigitCodes() {
        // 'H'(72)^'k'(107)=35, 'i'(105)^'a'(97)=8, '!'(33)^'k'(107)=74 (the key starts over)
        assertEquals("003500080074", XorEncoder.encode("Hi!", "ka"));
        // codes of 1000 or more are written whole: 'Ж'(1046)^'k'=1149, '公'(20844)^'e'=20745,
        // '主'(20027)^'y'=20034
        assertEquals("11492074520034", XorEncoder.encode("Ж公主", "key"));
    }
}
