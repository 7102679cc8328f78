package unnamed;

public final class XorEncoder {

    /**
     * Key characters repeat cyclically; an empty key throws on the first charAt. Each code is
     * written as at least four decimal digits, e.g. 'A'(65) ^ 'B'(66) = 3 gives "0003".
     */
    public static String encode(String text, String key) {
        int[] codes = new int[text.length()];
        String result = "";
        String padded;

        int keyIndex = 0;
        int i = 0;

        while (i < text.length()) {
            if (keyIndex == key.length()) {
                keyIndex = 0;
            }
            codes[i] = text.charAt(i) ^ key.charAt(keyIndex);
            ++i;
            ++keyIndex;
        }

        for (int j = 0; j < text.length(); ++j) {

            if (codes[j] < 10) {
                padded = "000" + codes[j];
            } else if (codes[j] < 100) {
                padded = "00" + codes[j];
            } else if (codes[j] < 1000) {
                padded = "0" + codes[j];
            } else {
                padded = "" + codes[j];
            }

            result += padded;
        }

        return result;
    }
}
