/*
 * Plays cup 0 as team 1 with cheat mode on, mixing digit presets and cheat-run matches. The player
 * is followed from the group into bracket row 0 and up to row 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 17: a cup from the menus through its group, its knockout bracket and its result screen. */
public class CupTest extends CupBase {
    @Test
    public void aNewCupRunsFromTheMenusToTheResultScreen() throws Exception {
        phone = Phone.atMainMenu();
        keys(2, 0, 0, 8, 8, 0, 0, 2);
        startCup(1, 0, 8, 9, 1);
        int me = me();
        assertEquals(1, me);
        assertEquals(1, record(0)[0]);
        keys(1, 1);
        assertEquals(2, phone.i("matchIndex"));
        phone.key(Phone.DOWN);
        assertEquals(1, phone.i("focusIndex"));
        playMatch();
        assertEquals(10, menu());
        assertEquals(3, phone.i("matchIndex"));
        byte[][] bracket = (byte[][]) phone.get("knockoutBracket");
        assertEquals(me, bracket[0][0]);
        // A preset win, then a draw; the drawn knockout match still takes the player to row 2.
        keys(1, 0);
        assertEquals(me, bracket[2][0]);
        playMatch();
        assertEquals(28, menu());
        assertEquals(me, bracket[3][0]);
        assertEquals(65, ((short[][]) phone.get("itemTable"))[123][8]);
    }
}
