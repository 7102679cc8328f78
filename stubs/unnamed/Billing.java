// Stand-in for the SMS payment service that GameCanvas.requestCharge calls. That service cannot
// be had here, so this class sends nothing and answers every charge as unpaid.
package unnamed;

import game.Main;

/**
 * Plain stand-in for the SMS billing service: charge returns false (unpaid) at once. Only a
 * test may make it answer paid, by setting answerForTests through reflection; no game code,
 * start option, system property or setting reads or writes that field.
 */
public final class Billing {
    /** Answer given to every charge; false unless a test sets it. */
    static boolean answerForTests = false;

    private Billing() {
    }

    /**
     * Answers the charge request for pay item code at once, without sending anything.
     *
     * @param game        the MIDlet
     * @param canvas      the calling canvas
     * @param description what the player pays for (GameStrings.paidDescriptions)
     * @param a           fixed service argument ("240" at the call site)
     * @param b           fixed service argument ("07")
     * @param code        pay item id as two digits, e.g. "04"
     * @param c           fixed service argument ("01")
     * @param price       price argument of the pay item
     * @return true only when a test has set answerForTests; false (unpaid) otherwise
     */
    public static boolean charge(Main game, GameCanvas canvas, String description, String a, String b,
            String code, String c, int price) {
        return answerForTests;
    }
}
