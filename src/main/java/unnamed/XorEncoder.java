package unnamed;

public final class XorEncoder {

    /**
     * Key characters repeat cyclically; an empty v throws on the first charAt. Each code is
     * written as at least four decimal digits, e.g. 'A'(65) ^ 'B'(66) = 3 gives "0003".
     */
    public static String encode(String t, String v) {
        int[] encode = new int[t.length()];
        String rt = "";
        String fillStr = "";

        int key = 0;
        int i = 0;

        while (i < t.length()) {
            if (key == v.length()) {
                key = 0;
            }
            encode[i] = t.charAt(i) ^ v.charAt(key);
            ++i;
            ++key;
        }

        for (int j = 0; j < t.length(); ++j) {

            if (encode[j] < 10) {
                fillStr = "000" + encode[j];
            } else if (encode[j] < 100) {
                fillStr = "00" + encode[j];
            } else if (encode[j] < 1000) {
                fillStr = "0" + encode[j];
            } else {
                fillStr = "" + encode[j];
            }

            rt += fillStr;
        }

        return rt;
    }
}
