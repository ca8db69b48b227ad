/*
 * Plays one friendly on a shared game in test name order, each test starting where the previous
 * one left the match. holder is the common driver, also used by CheatExtraTimeTest and PauseTest:
 * it presses 5 or 0, or waits frames, until the wanted side carries the ball in open play.
 * tryScored and convert build on it, and the tests check kick-off, steering, the ruck meter,
 * scoring, lineouts and the half- and full-time stops.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A friendly match from menu 3's Play: kick-off, open play, ruck, lineout, try, conversion, full time. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
    static Phone p;

    /**
     * The row returned is the game's own array, so writing into it changes the unit in play.
     */
    static int[] unit(Phone p, int i) {
        return ((int[][]) p.get("unitData"))[i];
    }

    /** Plays on (kick-offs, throws, score screens) until one side holds the ball in open play. */
    static int holder(Phone p, boolean ally) {
        // At most 600 steps. Indices below 15 are the home side, so ap < 15 == ally asks for the
        // wanted side; a carrier in a tackle does not count.
        for (int i = 0; i < 600; i++) {
            int gs = p.i("gameState"), ap = p.i("controlledPlayer");
            if (gs == 1 && ap != -1 && ap < 15 == ally && !p.b("inTackle"))
                return ap;
            // && binds before ||, so a conversion (3) gets 5 only when kickerIndex is below 15; an
            // away kick, for example kickerIndex 17, falls to the frames(1) wait. When the home
            // side is wanted, 5 is also pressed while the away side holds the ball or a tackle is
            // on.
            if (gs == 0 || gs == 2 || gs == 3 && p.i("kickerIndex") < 15 || gs == 1 && ally && (ap >= 15 || p.b("inTackle")))
                p.digit(5);
            else if (gs >= 4 && gs <= 6)
                p.digit(0);
            else
                p.frames(1);
        }
        throw new AssertionError("nobody took the ball");
    }

    /** Kicks the conversion as the swinging marker falls past aim + 1 (5 is straight), then waits for the score screen. */
    static void convert(Phone p, int aim) {
        // Test c depends on the result: aim 5 adds 2 points, aim 0 adds none.
        p.waitFor("aim " + aim, () -> p.i("aimAngle") == aim + 1 && p.i("aimDirection") < 0);
        p.digit(5);
        p.waitFor("kick over", () -> p.i("gameState") == 4);
    }

    /** Carries the ball over the try line and grounds it with 5. */
    static void tryScored(Phone p) {
        unit(p, holder(p, true))[0] = 236000;
        p.digit(5);
        // gameState 4 is the score screen that follows.
        p.waitFor("try", () -> p.i("gameState") == 4);
    }

    @BeforeClass
    public static void friendly() throws Exception {
        p = Phone.atMainMenu();
        p.set("matchLengthOption", 3); // the longest match, so half time comes only when the test calls it
        p.key(Phone.FIRE);
        // The second FIRE is Play on menu 3.
        p.key(Phone.FIRE);
        p.waitFor("match", () -> p.i("appState") == 3);
    }

    @Test
    public void a_kickOffWaitsForFiveThenClockBallCameraAndPitchRunOnceAFrame() {
        // Ten frames without a key leave the kick-off waiting.
        p.frames(10);
        assertEquals(0, p.i("gameState"));
        assertEquals(5, p.i("kickoffTaker"));
        assertEquals(0, p.i("periodElapsed"));
        p.digit(5);
        p.waitFor("kicked", () -> p.i("gameState") == 1);
        int clock = p.i("periodElapsed"), x = p.i("ballX");
        String view = p.i("viewX") + "," + p.i("viewY");
        long millis = (Long) p.get("clockMillis");
        // namedPlayer is cleared so the check below shows that frames set it again.
        p.set("namedPlayer", -1);
        p.frames(5);
        int ran = p.i("periodElapsed") - clock;
        // The clock must run, but never further than clockMillis advanced over the same five
        // frames.
        assertTrue(ran > 0 && ran <= (Long) p.get("clockMillis") - millis);
        assertNotEquals(x, p.i("ballX"));
        assertNotEquals(view, p.i("viewX") + "," + p.i("viewY"));
        assertNotEquals(-1, p.i("namedPlayer"));
    }

    @Test
    public void b_carrierRunsAndTurnsAndATackleMakesARuckTheMeterWins() {
        int[] turns = new int[3];
        // ap starts at -2 so the first pass always runs; the loop repeats, at most 5 times, if
        // control moved to another player or a tackle began during the turns.
        for (int i = 0, ap = -2; i < 5 && (ap != p.i("controlledPlayer") || p.b("inTackle")); i++) { // again if tackled meanwhile
            ap = holder(p, true);
            p.digit(4);
            turns[0] = p.i("steerDirection");
            p.key(Phone.UP);
            turns[1] = p.i("steerDirection");
            p.digit(6);
            turns[2] = p.i("steerDirection");
        }
        // 4, UP and 6 set steerDirection to 1, 2 and 3.
        assertArrayEquals(new int[] {1, 2, 3}, turns);
        // holder(p, false) returns only with an away carrier in open play, and 5 is then pressed
        // against it until that carrier is tackled.
        for (int i = 0; i < 300 && !(p.b("inTackle") && p.i("controlledPlayer") >= 15); i++)
            if (holder(p, false) >= 0)
                p.digit(5);
        assertTrue(p.i("tacklerIndex") < 15);
        for (int i = 0; i < 10; i++)
            p.digit(5);
        // Ten presses of 5 push meterLevel past half of meterWidth, and the ruck then frees the
        // ball to the home side.
        assertTrue(p.i("meterLevel") > p.i("meterWidth") / 2);
        p.waitFor("ball out of the ruck", () -> p.i("tackleStage") == 3);
        assertTrue(p.i("controlledPlayer") < 15);
    }

    @Test
    public void c_tryScoresFiveAndAConversionTwoOnlyBetweenThePosts() {
        int home = p.i("homeScore");
        tryScored(p);
        assertEquals(home + 5, p.i("homeScore"));
        // 0 clears the try screen and leads to the conversion, gameState 3.
        p.digit(0);
        assertEquals(3, p.i("gameState"));
        convert(p, 5);
        assertEquals(home + 7, p.i("homeScore"));
        tryScored(p);
        p.digit(0);
        convert(p, 0);
        // The kick at aim 0 adds nothing: 7 + 5 = 12.
        assertEquals(home + 12, p.i("homeScore"));
    }

    @Test
    public void d_ballInTouchGivesALineoutThrownWithChosenLength() {
        // Setting index 1 of the away carrier's row to -3000 is followed by a lineout.
        unit(p, holder(p, false))[1] = -3000;
        p.waitFor("lineout", () -> p.i("gameState") == 2);
        assertEquals(7, p.i("throwerIndex"));
        assertEquals(2, p.i("throwLength"));
        // throwLength runs 1 to 4 and wraps: 4 raises it (2 to 3), 6 lowers it (3 to 2 to 1), and
        // 6 from 1 gives 4.
        p.digit(4);
        assertEquals(3, p.i("throwLength"));
        p.digit(6);
        p.digit(6);
        assertEquals(1, p.i("throwLength"));
        p.digit(6);
        assertEquals(4, p.i("throwLength"));
        p.digit(5);
        p.waitFor("thrown", () -> p.i("gameState") == 1);
        assertTrue(p.i("ballVelY") > 1280);
    }

    @Test
    public void e_halfTimeAtHalfTheClockThenFullTimeLeavesToTheMenus() {
        holder(p, true);
        // Setting the clock to exactly half stops play at gameState 5 without moving the clock
        // past half.
        p.set("periodElapsed", p.i("timeLimit") / 2);
        p.waitFor("half time", () -> p.i("gameState") == 5);
        assertEquals(p.i("timeLimit") / 2, p.i("periodElapsed"));
        p.digit(0);
        assertNotEquals(5, p.i("gameState"));
        assertEquals(1, p.i("clockState"));
        holder(p, true);
        p.set("periodElapsed", p.i("timeLimit"));
        p.waitFor("full time", () -> p.i("gameState") == 6);
        // inExtraTime stays false, so 0 leads back to the main menu.
        assertFalse(p.b("inExtraTime"));
        p.digit(0);
        p.waitFor("menus", () -> p.i("appState") == 5 && p.i("menuId") == 2);
    }
}
