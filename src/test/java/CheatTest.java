/*
 * Enters a cup before and after typing the cheat code. Digit presets on the cup screen take effect
 * only once cheat mode is on, and each preset records a result and moves matchIndex on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 22: the cheat code on the main menu, then the result presets on the cup screen. */
public class CheatTest extends CupBase {
    @Test
    public void theCheatCodeTurnsOnTheCupScreenPresets() throws Exception {
        phone = Phone.atMainMenu();
        startCup(1, 2, 21, 22, 0);
        // Without the cheat, 1 on the cup screen leaves matchIndex at 0.
        keys(1);
        assertEquals(0, phone.i("matchIndex"));
        phone.key(Phone.RIGHT_SOFT);
        keys(2, 0, 0, 8, 8, 0, 0, 2);
        assertTrue(phone.b("cheatEnabled"));
        to(3);
        select(7);
        to(50);
        select(21);
        // The item below the one reached leads straight to menu 10 for the cup already started.
        to(phone.i("currentItem") + 1);
        select(10);
        int me = me(), rival = ((byte[]) phone.get("cupTeams"))[1];
        keys(3);
        assertArrayEquals(new int[] {1, 0, 0, 1}, new int[] {stats(me)[0], stats(me)[1], stats(me)[2], stats(me)[3]});
        assertEquals(1, stats(rival)[1]);
        keys(0);
        assertEquals(1, stats(me)[2]);
        assertEquals(3, phone.i("matchIndex"));
        keys(1, 1, 1);
        assertEquals(3, stats(me)[1]);
        assertEquals(7, phone.i("matchIndex"));
        keys(1, 0, 3);
        // Once matchIndex has reached 7, further presets leave it there.
        assertEquals(7, phone.i("matchIndex"));
    }
}
