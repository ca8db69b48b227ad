import static org.junit.Assert.*;

import org.microemu.MIDletBridge;

/** Shared steps of the cup tests. */
abstract class CupBase {
    static Phone phone;

    static void keys(int... digits) {
        for (int d : digits)
            phone.key('0' + d);
    }

    static int menu() {
        return phone.i("menuId");
    }

    /** Selects the current item and expects the given menu. */
    static void select(int nextMenu) {
        phone.key(Phone.FIRE);
        assertEquals(nextMenu, menu());
    }

    /** Moves the cursor down to the item (an itemTable row). */
    static void to(int item) {
        while (phone.i("currentItem") != item)
            phone.key(Phone.DOWN);
    }

    /** From the main menu: competitions (item 1 cups, 2 leagues), the down-th one, NEW, team, settings. */
    static void startCup(int mainItem, int down, int hub, int grid, int team) {
        to(2 + mainItem);
        select(mainItem == 1 ? 7 : 23);
        to((mainItem == 1 ? 48 : 97) + down);
        select(hub);
        select(grid);
        for (int i = 0; i < team; i++)
            phone.key(Phone.RIGHT);
        select(6);
        select(10);
    }

    /** Plays the next cup match as a player; '0' (cheat mode) runs the clock on. */
    static void playMatch() {
        select(10);
        phone.waitFor("match", () -> phone.i("appState") == 3);
        for (int i = 0; i < 2000 && phone.i("appState") == 3; i++) {
            int state = phone.i("gameState");
            phone.key(state == 0 || state == 2 || state == 3 ? '5' : '0'); // 5 kicks off, throws in, converts
        }
        phone.waitFor("menus", () -> phone.i("appState") == 5);
    }

    static int me() {
        return ((int[]) phone.get("selectedTeams"))[0];
    }

    static int[] stats(int team) {
        return ((int[][]) phone.get("teamStats"))[team];
    }

    static byte[] record(int cup) throws Exception {
        return MIDletBridge.getRecordStoreManager().openRecordStore("s" + cup, false).getRecord(1);
    }
}
