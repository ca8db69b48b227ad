/*
 * Walks the friendly setup screens on one shared game, with tests run in name order so b starts on
 * the main menu where a leaves it. toOpponentGrid picks team 1 on both grids, a backs out screen
 * by screen, and b changes the three settings, overwrites them in memory, reloads them, then
 * starts the match.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Friendly setup: menu 3 -> team grid 4 -> opponent grid 5 -> match settings 6 -> the match. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendlySetupTest {
    static Phone p;

    /**
     * selectedTeams holds the home pick at index 0 and the opponent at index 1.
     */
    static int[] bounds() {
        return (int[]) p.get("selectedTeams");
    }

    /** From the main menu through Teams to the opponent grid, picking team 1 for both sides. */
    static void toOpponentGrid() {
        p.key(Phone.FIRE);
        assertEquals(3, p.i("menuId"));
        p.key(Phone.DOWN);
        p.key(Phone.FIRE);
        assertEquals(4, p.i("menuId"));
        p.key(Phone.RIGHT);
        assertEquals(1, bounds()[0]);
        p.key(Phone.FIRE);
        assertEquals(5, p.i("menuId"));
        p.key(Phone.RIGHT);
        assertEquals(1, bounds()[1]);
    }

    @BeforeClass
    public static void start() throws Exception {
        p = Phone.atMainMenu();
    }

    @Test
    public void a_teamsAreChosenOnTwoGridsAndBackWalksToTheMainMenu() {
        toOpponentGrid();
        p.key(Phone.FIRE);
        assertEquals(6, p.i("menuId"));
        for (int menu : new int[] {5, 4, 3, 2}) {
            p.key(Phone.RIGHT_SOFT);
            assertEquals(menu, p.i("menuId"));
        }
        // Backing out keeps the home pick.
        assertEquals(1, bounds()[0]);
    }

    @Test
    public void b_settingsCycleWithLeftRightAndAreSavedThenSelectPlaysWithClashingKits() {
        toOpponentGrid();
        p.key(Phone.FIRE);
        // The starting extra-time value is read, since RIGHT only flips it.
        boolean extra = p.b("extraTimeOption");
        p.key(Phone.RIGHT);
        p.key(Phone.DOWN);
        p.key(Phone.LEFT);
        p.key(Phone.DOWN);
        p.key(Phone.LEFT);
        assertEquals(!extra, p.b("extraTimeOption"));
        assertEquals(1, p.i("difficultyOption"));
        assertEquals(3, p.i("matchLengthOption"));
        // Other values go into memory so loadSettings can show the chosen ones came from storage.
        p.set("extraTimeOption", extra);
        p.set("difficultyOption", 4);
        p.set("matchLengthOption", 0);
        p.call("loadSettings");
        assertEquals(!extra, p.b("extraTimeOption"));
        assertEquals(1, p.i("difficultyOption"));
        assertEquals(3, p.i("matchLengthOption"));
        p.key(Phone.FIRE);
        p.waitFor("match", () -> p.i("appState") == 3);
        // Both sides are team 1, yet the kits differ.
        assertEquals(2, p.i("homeKit"));
        assertEquals(3, p.i("awayKit"));
        assertEquals(1, p.i("matchDifficulty"));
        assertEquals(!extra, p.b("extraTimeAllowed"));
        // Match length 3 gives four times 300000.
        assertEquals(4 * 300000, p.i("timeLimit"));
    }
}
