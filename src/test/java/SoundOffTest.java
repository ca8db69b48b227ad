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
            int s = phone.i("cellPixels");
            if (states.isEmpty() || states.get(states.size() - 1) != s)
                states.add(s);
            return s == 5 && phone.i("levelId") == 0;
        });
        assertTrue(states.toString(), states.indexOf(31) >= 0 && states.indexOf(31) < states.indexOf(9));
        for (byte[] track : (byte[][]) phone.midlet("midiData"))
            assertNotNull(track);
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(1, phone.i("levelId"));
        assertFalse(phone.b("flag2"));
        phone.digit(7);
        assertEquals(2, phone.i("levelId"));
        phone.key(Phone.FIRE);
        assertEquals(3, phone.i("levelId"));
        assertEquals(-1, phone.midlet("currentMusic"));
    }
}
