/*
 * Reaches the main menu, then checks that message 204 loaded and that the sound prompt left sound
 * on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashLoadsTheMenusAndTheSoundPromptLeadsToTheMainMenu() throws Exception {
        Phone phone = Phone.atMainMenu();
        assertNotNull(((String[]) phone.get("messages"))[204]);
        assertTrue(phone.b("soundOn"));
    }
}
