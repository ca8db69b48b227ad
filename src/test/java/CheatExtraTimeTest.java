/*
 * Drives a friendly through full time and extra time with cheat digits. cheatAfterPlay lets
 * MatchTest.holder play on until the home side has the ball, presses one digit, then waits for the
 * expected gameState, so each step starts from open play.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Cheat mode from the main menu; a drawn friendly (longest length, extra time on) goes to a quarter-length extra period. */
public class CheatExtraTimeTest {
    Phone p;

    void cheatAfterPlay(int d, int gameState) {
        MatchTest.holder(p, true);
        p.digit(d);
        p.waitFor("gameState " + gameState, () -> p.i("gameState") == gameState);
    }

    @Test
    public void cheatJumpsTheClockAndForcesTriesAndADrawPlaysExtraTime() throws Exception {
        p = Phone.atMainMenu();
        for (int d : new int[] {2, 0, 0, 8, 8, 0, 0, 2})
            p.digit(d);
        assertTrue(p.b("cheatEnabled"));
        for (int code : new int[] {Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE})
            p.key(code);
        // RIGHT flips the option, so it is pressed only when extra time starts off.
        if (!p.b("extraTimeOption"))
            p.key(Phone.RIGHT);
        for (int code : new int[] {Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.FIRE})
            p.key(code);
        p.waitFor("match", () -> p.i("appState") == 3);
        cheatAfterPlay(0, 5);
        // 600000 is half the 1200000 timeLimit that match length 3 gives (4 × 300000, as
        // FriendlySetupTest checks).
        assertEquals(600000, p.i("periodElapsed"));
        cheatAfterPlay(0, 6);
        assertTrue(p.b("inExtraTime"));
        assertEquals(300000, p.i("timeLimit"));
        // holder first clears the full-time screen with 0; then 1 and 3 each score 5, so the extra
        // period ends level.
        cheatAfterPlay(1, 4);
        assertEquals(5, p.i("homeScore"));
        cheatAfterPlay(3, 4);
        assertEquals(5, p.i("awayScore"));
        cheatAfterPlay(0, 5);
        cheatAfterPlay(0, 6);
        assertFalse(p.b("inExtraTime"));
        p.digit(0);
        p.waitFor("menus", () -> p.i("appState") == 5 && p.i("menuId") == 2);
    }
}
