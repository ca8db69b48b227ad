/*
 * Starts the game cold and waits for the sound prompt (appState 5, menu 0), then checks the splash
 * order, that every MIDI track loaded, and that the right soft key turns sound off and no music
 * plays.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SoundOffTest {
    @Test
    public void splashLoadsMenusAndMusicThenRightSoftTurnsSoundOff() throws Exception {
        Phone phone = Phone.start();
        List<Integer> states = new ArrayList<>();
        phone.waitFor("sound prompt", () -> {
            int s = phone.i("appState");
            // Only changes are recorded, so the list gives the order of states rather than one
            // entry per poll.
            if (states.isEmpty() || states.get(states.size() - 1) != s)
                states.add(s);
            return s == 5 && phone.i("menuId") == 0;
        });
        assertTrue(states.toString(), states.indexOf(31) >= 0 && states.indexOf(31) < states.indexOf(9));
        for (byte[] track : (byte[][]) phone.midlet("midiData"))
            assertNotNull(track);
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(1, phone.i("menuId"));
        assertFalse(phone.b("soundOn"));
        phone.digit(7);
        assertEquals(2, phone.i("menuId"));
        phone.key(Phone.FIRE);
        assertEquals(3, phone.i("menuId"));
        assertEquals(-1, phone.midlet("currentMusic"));
    }
}
