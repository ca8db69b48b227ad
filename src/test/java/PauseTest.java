/*
 * Runs one friendly on a shared game, in test name order, to check the pause menu. Each test
 * reaches open play with MatchTest.holder or starts from the match left by the test before it, and
 * assertPaused checks the four fields that mark the pause menu with a stopped clock. setMidlet
 * writes the MIDlet's static fields, so test b can set the musicEnded flag before showNotify runs.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu (left soft key in play), an interruption (hideNotify/showNotify), quit and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static Phone p;

    static void setMidlet(String name, Object value) throws Exception {
        Phone.field(p.midletClass, name).set(null, value);
    }

    static void assertPaused() {
        assertEquals(5, p.i("appState"));
        assertEquals(15, p.i("menuId"));
        assertTrue(p.b("pauseMenuOpen"));
        assertEquals(0, p.i("clockState"));
    }

    @BeforeClass
    public static void friendly() throws Exception {
        p = Phone.atMainMenu();
        p.key(Phone.FIRE);
        p.key(Phone.FIRE);
        p.waitFor("match", () -> p.i("appState") == 3);
    }

    @Test
    public void a_pauseStopsTheClockResumeRestartsItAndSoundAndHelpWork() {
        MatchTest.holder(p, true);
        p.key(Phone.LEFT_SOFT);
        assertPaused();
        int clock = p.i("periodElapsed");
        p.frames(5);
        // Five frames pass with periodElapsed unchanged.
        assertEquals(clock, p.i("periodElapsed"));
        // FIRE on the first item resumes play and restarts the clock (clockState 1).
        p.key(Phone.FIRE);
        assertEquals(3, p.i("appState"));
        assertEquals(1, p.i("clockState"));
        p.key(Phone.LEFT_SOFT);
        p.key(Phone.DOWN);
        // The sound item toggles with each FIRE.
        p.key(Phone.FIRE);
        assertFalse(p.b("soundOn"));
        p.key(Phone.FIRE);
        assertTrue(p.b("soundOn"));
        p.key(Phone.DOWN);
        p.key(Phone.FIRE);
        assertEquals(16, p.i("menuId"));
        p.key(Phone.RIGHT);
        assertEquals(1, p.i("pageIndex"));
        p.key(Phone.RIGHT_SOFT);
        assertEquals(15, p.i("menuId"));
        // RIGHT_SOFT from the pause menu returns to play.
        p.key(Phone.RIGHT_SOFT);
        assertEquals(3, p.i("appState"));
    }

    @Test
    public void b_interruptionStopsClockAndMusicAndComesBackInThePauseMenu() throws Exception {
        MatchTest.holder(p, true);
        // With musicEnded false, showNotify restarts the remembered track; in the second round it
        // is true and no music comes back.
        setMidlet("musicEnded", false);
        Object midlet = p.midlet("instance");
        // setMusic(0, 2) is called on the MIDlet so that track 2 is playing before the
        // interruption.
        midlet.getClass().getMethod("setMusic", int.class, int.class).invoke(midlet, 0, 2);
        p.call("hideNotify");
        // hideNotify keeps track 2 in lastMusic, stops the music and stops the clock.
        assertEquals(2, p.midlet("lastMusic"));
        assertEquals(-1, p.midlet("currentMusic"));
        assertEquals(0, p.i("clockState"));
        p.call("showNotify");
        assertEquals(2, p.midlet("currentMusic"));
        assertPaused();
        p.call("hideNotify");
        setMidlet("musicEnded", true);
        p.call("showNotify");
        assertEquals(-1, p.midlet("currentMusic"));
        assertPaused();
        p.key(Phone.RIGHT_SOFT);
        assertEquals(3, p.i("appState"));
    }

    @Test
    public void c_quitAsksYesOrNoAndExitEndsTheApp() {
        p.key(Phone.LEFT_SOFT);
        p.key(Phone.UP);
        p.key(Phone.UP);
        p.key(Phone.FIRE);
        assertEquals(17, p.i("menuId"));
        p.key(Phone.RIGHT_SOFT);
        assertPaused();
        // With the cursor still on the quit item, FIRE and then LEFT_SOFT leave the match for the
        // main menu.
        p.key(Phone.FIRE);
        p.key(Phone.LEFT_SOFT);
        p.waitFor("menus", () -> p.i("appState") == 5 && p.i("menuId") == 2);
        // A second friendly is started to reach the exit item.
        p.key(Phone.FIRE);
        p.key(Phone.FIRE);
        p.waitFor("match", () -> p.i("appState") == 3);
        p.key(Phone.LEFT_SOFT);
        p.key(Phone.UP);
        p.key(Phone.FIRE);
        // One UP reaches exit (menu 18), where two reached quit (menu 17).
        assertEquals(18, p.i("menuId"));
        // keyPressed is called directly, since Phone.key would wait for a frame after the app has
        // ended.
        p.call("keyPressed", Phone.LEFT_SOFT);
        p.waitFor("app ended", () -> p.midlet("instance") == null);
    }
}
