/*
 * Opens training from the main menu and passes each drill's title with '5', checking that drill 4
 * starts with no elapsed period time and that finishing drill 10 returns to menu 2 with activeMode
 * -1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Training (main menu action 16): drills with titles, '5' starts each, the last one returns to the menus. */
public class TrainingTest {
    Phone p;

    /**
     * Waits until the given drill shows its title (gameState 7), then checks that '5' moves play
     * to gameState 1.
     */
    void title(int drill) {
        p.waitFor("drill " + drill, () -> p.i("gameState") == 7 && p.i("activeMode") == drill);
        p.digit(5);
        assertEquals(1, p.i("gameState"));
    }

    @Test
    public void drillsFollowOneAnotherWithoutTheClockAndTheLastLeadsBackToTheMenus() throws Exception {
        p = Phone.atMainMenu();
        for (int code : new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE})
            p.key(code);
        p.waitFor("training", () -> p.i("appState") == 3);
        assertEquals(1, p.i("activeMode"));
        assertEquals(0, p.i("gameState"));
        p.digit(5);
        title(2);
        p.digit(4);
        title(3);
        p.digit(6);
        p.waitFor("drill 4", () -> p.i("activeMode") == 4);
        assertEquals(0, p.i("periodElapsed"));
        p.set("activeMode", 9);
        p.digit(5);
        assertEquals(3, p.i("gameState"));
        // Waits for aimAngle 6 with a negative aimDirection, so '5' is pressed at a known point of
        // the aim.
        p.waitFor("aim", () -> p.i("aimAngle") == 6 && p.i("aimDirection") < 0);
        p.digit(5);
        title(10);
        p.waitFor("menus", () -> p.i("appState") == 5 && p.i("menuId") == 2);
        assertEquals(-1, p.i("activeMode"));
    }
}
