import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 18: a started cup is in record store "s3", comes back through the hub after a restart, and
 * is overwritten only after the player says yes. Headless gives each Phone.start() a new
 * in-memory record store and a second MIDlet in one JVM does not load, so the restart here wipes
 * the game's cup memory and lets the game load the cup again its own way.
 */
public class SaveTest extends CupBase {
    @Test
    public void aStartedCupIsKeptAcrossARestartAndOverwrittenOnlyAfterYes() throws Exception {
        phone = Phone.atMainMenu();
        keys(2, 0, 0, 8, 8, 0, 0, 2);
        startCup(2, 0, 24, 25, 2);
        keys(1);
        byte[] saved = record(3);
        assertEquals(332, saved.length);
        assertEquals(1, saved[0]);
        assertEquals(1, saved[7]);
        int me = me();
        int[][] table = ((int[][]) phone.get("teamStats")).clone();
        byte[] teams = ((byte[]) phone.get("cupTeams")).clone();
        phone.set("cupStarted", new boolean[5]);
        phone.set("teamStats", new int[26][9]);
        phone.set("cupTeams", null);
        phone.set("matchIndex", 0);
        phone.set("activeCup", 0);
        phone.key(Phone.RIGHT_SOFT);
        to(4);
        select(23);
        select(24);
        to(100);
        select(10);
        assertEquals(1, phone.i("matchIndex"));
        assertEquals(me, me());
        assertArrayEquals(teams, (byte[]) phone.get("cupTeams"));
        assertArrayEquals(table, (int[][]) phone.get("teamStats"));
        phone.key(Phone.RIGHT_SOFT);
        to(4);
        select(23);
        select(24);
        select(29);
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(24, menu());
        assertEquals(1, record(3)[0]);
        select(29);
        phone.key(Phone.LEFT_SOFT);
        assertEquals(25, menu());
        assertEquals(0, record(3)[0]);
    }
}
