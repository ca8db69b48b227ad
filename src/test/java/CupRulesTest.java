/*
 * Checks the cup rules without playing a match. Each test picks the player's team and calls
 * initSlot through newCup, sets scores and calls advanceTournament or resolveMatch directly, then
 * reads cupTeams, knockoutBracket and teamStats back by name. Rank is forced by writing index 0 of
 * a team's stats row, and setting matchIndex to the last group match reaches the knockout at once.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the cups rest on, through the game's own methods on an idle game. */
public class CupRulesTest extends CupBase {
    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.atMainMenu();
    }

    static byte[] ids() {
        return (byte[]) phone.get("cupTeams");
    }

    static byte[][] bracket() {
        return (byte[][]) phone.get("knockoutBracket");
    }

    /**
     * The player's team goes in selectedTeams[0] before initSlot builds the cup around it.
     */
    static void newCup(int cup, int team) {
        ((int[]) phone.get("selectedTeams"))[0] = team;
        phone.call("initSlot", cup);
    }

    /** Ends the match just played (homeScore - awayScore) as advanceTournament does after full time. */
    static void result(int home, int away) {
        phone.set("homeScore", home);
        phone.set("awayScore", away);
        // The caller sets matchIndex first; advanceTournament then applies these two scores.
        phone.call("advanceTournament");
    }

    @Test
    public void eachCupStartsInItsFormatWithThePlayerFirst() {
        // Columns follow the order checked below: cupTeamCount, tableSize, qualifierCount,
        // legCount, knockoutSize, getGroupMatchCount.
        int[][] formats = {{16, 4, 2, 1, 8, 3}, {6, 6, 1, 1, 0, 5}, {3, 3, 1, 3, 0, 9}, {10, 10, 8, 2, 8, 18},
            {10, 10, 8, 2, 8, 18}};
        byte[][] teams = (byte[][]) phone.get("cupTeamLists");
        for (int cup = 0; cup < 5; cup++) {
            // The last team in each list is chosen, so finding it at ids[0] shows that initSlot
            // moves the player first.
            byte team = teams[cup][teams[cup].length - 1];
            newCup(cup, team);
            assertArrayEquals(formats[cup], new int[] {phone.i("cupTeamCount"), phone.i("tableSize"), phone.i("qualifierCount"),
                phone.i("legCount"), phone.i("knockoutSize"), (Integer) phone.call("getGroupMatchCount")});
            byte[] ids = ids().clone(), all = teams[cup].clone();
            assertEquals(team, ids[0]);
            // Sorted copies compare the cup's teams with its list as sets, whatever their order.
            Arrays.sort(ids);
            Arrays.sort(all);
            assertArrayEquals(all, ids);
            assertEquals(formats[cup][1], ((byte[]) phone.get("standings")).length);
            // Each bracket row is one round, so knockoutSize 8 gives 4 rows and 0 gives none.
            assertEquals(formats[cup][4] / 2, bracket().length);
        }
    }

    @Test
    public void theTableOrdersTeamsByPointsAfterEachResult() {
        newCup(2, 7);
        byte[] t = ids();
        phone.set("homeScore", 0);
        phone.set("awayScore", 7);
        phone.call("resolveMatch", 2, 0);
        // After 0-7 t[1] leads, with 4 at index 0 of its row against 1 for t[0].
        assertArrayEquals(new byte[] {t[1], t[0], t[2]}, (byte[]) phone.call("rankTeams"));
        assertArrayEquals(new int[] {1, 0, 0, 1}, Arrays.copyOf(stats(t[0]), 4));
        assertArrayEquals(new int[] {4, 1, 0, 0, 1}, Arrays.copyOf(stats(t[1]), 5));
        phone.set("homeScore", 3);
        phone.set("awayScore", 3);
        phone.call("resolveMatch", 2, 1);
        // After the 3-3 draw t[0] has 1 + 2 = 3 at index 0, still below t[1]'s 4, so the order
        // holds.
        assertArrayEquals(new byte[] {t[1], t[0], t[2]}, (byte[]) phone.call("rankTeams"));
        assertEquals(1, stats(t[0])[2]);
        assertArrayEquals(new int[] {2, 0, 1, 0}, Arrays.copyOf(stats(t[2]), 4));
        phone.set("homeScore", 7);
        phone.set("awayScore", 0);
        phone.call("resolveMatch", 2, 3);
        assertArrayEquals(new byte[] {t[0], t[1], t[2]}, (byte[]) phone.call("rankTeams"));
    }

    @Test
    public void theKnockoutTakesTheWinnerOrOnADrawThePlayerAndEveryCupEndsOnTheResultScreen() {
        newCup(0, 5);
        byte[] t = ids();
        // 20 at index 0 puts t[1] top of the group.
        stats(t[1])[0] = 20;
        // 2 is the last of cup 0's three group matches.
        phone.set("matchIndex", 2);
        result(7, 0);
        assertEquals(3, phone.i("matchIndex"));
        assertEquals(0, phone.i("cupOutcome"));
        assertArrayEquals(new byte[] {5, t[1]}, new byte[] {bracket()[0][0], bracket()[0][2]});
        // Slots not yet reached hold -1.
        assertEquals(-1, bracket()[3][7]);
        // Each round-1 slot b then holds one of the teams from round-0 slots 2b and 2b+1.
        result(7, 0);
        for (int b = 0; b < 4; b++)
            assertTrue(bracket()[1][b] == bracket()[0][2 * b] || bracket()[1][b] == bracket()[0][2 * b + 1]);
        assertEquals(5, bracket()[1][0]);
        // A 0-0 draw in the knockout still takes the player on.
        result(0, 0);
        assertEquals(5, bracket()[2][0]);
        assertEquals(0, phone.i("cupOutcome"));
        // Losing the final puts the opponent at [3][0] and sets cupOutcome 2.
        result(0, 7);
        assertEquals(bracket()[2][1], bracket()[3][0]);
        assertEquals(2, phone.i("cupOutcome"));
        assertEquals(6, phone.i("matchIndex"));
        // showCupScreen writes itemTable[123][8] by ending: 64 here, 63 when knocked out in the
        // group, 65 when the player wins.
        phone.call("showCupScreen");
        assertEquals(64, ((short[][]) phone.get("itemTable"))[123][8]);

        newCup(0, 5);
        // With two teams forced above, the player misses the two qualifying places and cupOutcome
        // becomes 1.
        stats(ids()[1])[0] = stats(ids()[2])[0] = 20;
        phone.set("matchIndex", 2);
        result(0, 7);
        assertEquals(1, phone.i("cupOutcome"));
        phone.call("showCupScreen");
        assertEquals(28, menu());
        assertEquals(63, ((short[][]) phone.get("itemTable"))[123][8]);

        // Cup 1 has no knockout; 20 at index 0 keeps the player top even after losing its last
        // group match 0-7.
        newCup(1, 6);
        stats(6)[0] = 20;
        phone.set("matchIndex", 4);
        result(0, 7);
        // 5 is one past cup 1's five group matches.
        assertEquals(5, phone.i("matchIndex"));
        phone.call("showCupScreen");
        assertEquals(65, ((short[][]) phone.get("itemTable"))[123][8]);
        // RIGHT_SOFT leaves the result screen for the main menu.
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(2, menu());
    }

    @Test
    public void aSavedCupReadsBackWhole() throws Exception {
        // The values set below differ from what initSlot gives, so each one must come back from
        // the record.
        newCup(4, 20);
        phone.set("matchIndex", 19);
        phone.set("cupDifficulty", 3);
        phone.set("cupMatchLength", 2);
        phone.set("cupExtraTime", true);
        phone.set("cupOutcome", 2);
        stats(20)[5] = 300;
        stats(17)[0] = 45;
        bracket()[1][3] = 22;
        phone.call("saveGame");
        // A saved cup 4 record is 332 bytes.
        assertEquals(332, record(4).length);
        int[][] table = ((int[][]) phone.get("teamStats")).clone();
        byte[] teams = ids();
        byte[][] rounds = bracket();
        // newCup(0, 3) replaces the cup in memory and cupStarted[4] is cleared, so what follows
        // can only come from the record.
        newCup(0, 3);
        ((boolean[]) phone.get("cupStarted"))[4] = false;
        phone.call("loadGame", 4);
        assertTrue(((boolean[]) phone.get("cupStarted"))[4]);
        // 10, 8, 2 and 8 are cup 4's format, restored over the 4, 2, 1 and 8 that cup 0 had left.
        assertArrayEquals(new int[] {4, 20, 19, 2, 3, 2, 10, 8, 2, 8}, new int[] {phone.i("activeCup"), me(),
            phone.i("matchIndex"), phone.i("cupOutcome"), phone.i("cupDifficulty"), phone.i("cupMatchLength"), phone.i("tableSize"),
            phone.i("qualifierCount"), phone.i("legCount"), phone.i("knockoutSize")});
        assertTrue(phone.b("cupExtraTime"));
        assertArrayEquals(table, (int[][]) phone.get("teamStats"));
        assertArrayEquals(teams, ids());
        assertArrayEquals(rounds, bracket());
        // After clearSave, loading cup 4 leaves cupStarted[4] false, and loading cup 3 does the
        // same for index 3.
        phone.call("clearSave", 4);
        phone.call("loadGame", 4);
        phone.call("loadGame", 3);
        boolean[] started = (boolean[]) phone.get("cupStarted");
        assertFalse(started[4] || started[3]);
    }
}
