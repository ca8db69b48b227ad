/*
 * Exercises the menus on one shared game. No test order is fixed, so each test first returns to
 * the main menu with onMainMenu, which backs out with RIGHT_SOFT and then takes the shorter way
 * round to the wanted item. The options test overwrites settings in memory and reloads the menus
 * through appState 9 to read them back. The more-games test switches Settings.fullVersion on the
 * game's own class and restores it in finally.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Main menu, cheat code, options, help, credits and more games, on one game at its main menu. */
public class MenusTest {
    static Phone phone;
    static int titleTrack;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.atMainMenu();
        // Read before any test touches the music.
        titleTrack = (Integer) phone.midlet("currentMusic");
    }

    /** Back to the main menu, then UP or DOWN (the shorter way round) to item. */
    static void onMainMenu(int item) {
        // Stops as soon as menuId is 2, the main menu.
        for (int i = 0; i < 3 && phone.i("menuId") != 2; i++)
            phone.key(Phone.RIGHT_SOFT);
        int from = phone.i("currentItem");
        // DOWN when the item is ahead and near, or behind and far so that the cursor wraps; for
        // example, from 9 to 2 the gap is 7, more than 4, so DOWN wraps round.
        int way = (item > from) == (Math.abs(item - from) <= 4) ? Phone.DOWN : Phone.UP;
        // Nine presses cover the whole loop, so a missed item fails the assert instead of looping
        // forever.
        for (int i = 0; i < 9 && phone.i("currentItem") != item; i++)
            phone.key(way);
        assertEquals(item, phone.i("currentItem"));
    }

    @Test
    public void soundOnAtThePromptPlaysTitleTrack0() {
        assertEquals(0, titleTrack);
    }

    @Test
    public void mainMenuMovesWithArrowsAndDigitsAndStepsOverItem6() {
        onMainMenu(2);
        phone.key(Phone.UP);
        // UP from the first item wraps to the last.
        assertEquals(10, phone.i("currentItem"));
        onMainMenu(5);
        phone.key(Phone.DOWN);
        // Item 6 is passed over both ways, and 8 and 2 move the cursor as DOWN and UP do.
        assertEquals(7, phone.i("currentItem"));
        phone.key(Phone.UP);
        assertEquals(5, phone.i("currentItem"));
        phone.key('8');
        assertEquals(7, phone.i("currentItem"));
        phone.key('2');
        assertEquals(5, phone.i("currentItem"));
    }

    @Test
    public void cheatCodeOnTheMainMenuTogglesCheatMode() {
        onMainMenu(7);
        boolean before = phone.b("cheatEnabled");
        for (int d : new int[] {2, 0, 0, 8, 8, 0, 0, 2})
            phone.key('0' + d);
        assertEquals(!before, phone.b("cheatEnabled"));
        // currentItem ends back on 7 after the cheat digits.
        assertEquals(7, phone.i("currentItem"));
    }

    @Test
    public void optionsChangeSoundAndDifficultyAndLoadingReadsThemBack() {
        onMainMenu(7);
        phone.key(Phone.FIRE);
        assertEquals(11, phone.i("menuId"));
        phone.key(Phone.LEFT);
        assertFalse(phone.b("soundOn"));
        phone.key(Phone.DOWN);
        // The modulo expects a wrap, for example 4 to 0.
        int difficulty = (phone.i("difficultyOption") + 1) % 5;
        // Set before RIGHT, so the save that follows the change carries these values too.
        phone.set("extraTimeOption", true);
        phone.set("matchLengthOption", 3);
        phone.key(Phone.RIGHT);
        assertEquals(difficulty, phone.i("difficultyOption"));
        // Forget them in memory, then load the menus again as the game does (state 9 reads "s5").
        phone.set("difficultyOption", 9);
        phone.set("extraTimeOption", false);
        phone.set("matchLengthOption", 0);
        phone.set("appState", 9);
        phone.waitFor("menus loaded", () -> phone.i("appState") == 5);
        assertEquals(difficulty, phone.i("difficultyOption"));
        // optionBits[1] holds the same difficulty after loading.
        assertEquals(difficulty, ((byte[]) phone.get("optionBits"))[1]);
        assertTrue(phone.b("extraTimeOption"));
        assertEquals(3, phone.i("matchLengthOption"));
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(2, phone.i("menuId"));
        // Leaving the options keeps the cursor on item 7.
        assertEquals(7, phone.i("currentItem"));
    }

    @Test
    public void helpTurnsThreePagesAndGoesBack() {
        onMainMenu(8);
        phone.key(Phone.FIRE);
        assertEquals(12, phone.i("menuId"));
        int[] keys = {Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT}, pages = new int[5];
        for (int i = 0; i < keys.length; i++) {
            phone.key(keys[i]);
            pages[i] = phone.i("pageIndex");
        }
        // Pages stop at 0 and 2 instead of wrapping.
        assertArrayEquals(new int[] {0, 1, 2, 2, 1}, pages);
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(2, phone.i("menuId"));
        assertEquals(8, phone.i("currentItem"));
    }

    @Test
    public void creditsPageOnSelectUpToTheLastAndBackResets() {
        onMainMenu(9);
        phone.key(Phone.LEFT_SOFT);
        assertEquals(13, phone.i("menuId"));
        assertEquals(0, phone.i("pageIndex"));
        phone.key(Phone.FIRE);
        assertEquals(1, phone.i("pageIndex"));
        phone.set("pageIndex", 25); // skip pages 3 to 25
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        // FIRE on the last page, 26, leaves it there, and the left soft label is set to -1.
        assertEquals(26, phone.i("pageIndex"));
        assertEquals(-1, phone.i("leftSoftLabel"));
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(2, phone.i("menuId"));
        // Leaving resets pageIndex to -1.
        assertEquals(-1, phone.i("pageIndex"));
    }

    @Test
    public void moreGamesShowsThePromotionAndItsLeaveKeyReturnsToTheMenu() throws Exception {
        // Settings is loaded through the game's loader, so the flag set is the one the game reads.
        ClassLoader loader = phone.canvasClass.getClassLoader();
        Class<?> settings = loader.loadClass("Settings");
        Phone.field(settings, "fullVersion").set(null, true);
        try {
            onMainMenu(5);
            phone.key(Phone.DOWN);
            assertEquals(6, phone.i("currentItem"));
            phone.key(Phone.FIRE);
            // With fullVersion on, DOWN from 5 stops on item 6, and FIRE there enters appState 34.
            assertEquals(34, phone.i("appState"));
            byte[] saved = new byte[4];
            // Record 5 has been written, with 1 in its first byte.
            assertEquals(true, phone.call("readRecord", saved, 5));
            assertEquals(1, saved[0]);
            assertEquals(((String[]) phone.get("messages"))[4],
                    Phone.field(loader.loadClass("LanguageScreen"), "languageName").get(null));
            phone.key(Phone.FIRE);
            assertEquals(5, phone.i("appState"));
            assertEquals(2, phone.i("menuId"));
        } finally {
            // Restored so the other tests still see item 6 passed over.
            Phone.field(settings, "fullVersion").set(null, false);
        }
    }
}
