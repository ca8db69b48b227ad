/*
 * Confirms the main menu's exit prompt and checks that the MIDlet is destroyed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitYesEndsTheLoopAndDestroysTheMidlet() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        assertEquals(14, phone.i("menuId"));
        phone.key(Phone.FIRE);
        assertEquals(14, phone.i("menuId"));
        // keyPressed is called directly, since Phone.key would wait for frames after the loop has
        // ended.
        phone.call("keyPressed", Phone.LEFT_SOFT);
        phone.waitFor("MIDlet destroyed", () -> phone.midlet("instance") == null);
        assertEquals(-1, phone.i("runState"));
    }
}
