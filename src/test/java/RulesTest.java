/*
 * Round-trips a save through GameMain.saveGame and loadGame, pins the 53-byte record layout, and
 * checks the item-level sums of updateCounts and the bounds of chance. Every test starts on the
 * main menu with no save and with fixed rolls, and all game calls run on the event thread through
 * Game.run.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The save round trip, then rules the screens rely on without showing them. */
public class RulesTest {
    private GameMain g;

    @Before
    public void menu() throws Exception {
        Game.start();
        g = Game.g;
        Game.reset(20);
    }

    @Test
    public void saveThenLoadRestoresTheGame() {
        Game.run(() -> {
            // Each stat gets i + 20, a value unique to its index, so a field read back into the
            // wrong stat shows up.
            for (int i = 1; i < 18; i++) if (i != 15) g.stats[i] = i + 20; // stats[15] stays 500
            g.stats[0] = 700;
            g.stats[6] = 900;
            g.stats[9] = 123456;
            g.stats[13] = 4000;
            int[] slots = {2, 99, 14, 15, 99, 29};
            for (int i = 0; i < 6; i++) g.vars[64 + i] = slots[i];
            GameMain.city = 9;
            g.gold = 2000000;
            g.exp = 300;
            g.storyStep = 12;
            GameMain.soundOn = 0;
            GameMain.lightOn = 1;
            GameMain.vibrateOn = 0;
            g.saveGame();

            g.resetState();
            GameMain.soundOn = GameMain.vibrateOn = 1;
            GameMain.lightOn = 0;
            assertEquals(1, g.loadGame());
            // Skipped: 6, 9 and 13 were overwritten above, 10 is derived on load, and 15 is
            // checked on its own.
            for (int i = 1; i < 18; i++)
                if (i != 6 && i != 9 && i != 10 && i != 13 && i != 15) assertEquals("stats " + i, i + 20, g.stats[i]);
            assertEquals("500 does not fit its byte and is not read back", 500, g.stats[15]);
            assertEquals(700, g.stats[0]);
            assertEquals(900, g.stats[6]);
            assertEquals(123456, g.stats[9]);
            assertEquals(4000, g.stats[13]);
            // 25 * 3 * 125 / 2 is 9375 / 2, which integer division makes 4687.
            assertEquals("next level from level 25", 25 * 3 * 125 / 2, g.stats[10]);
            for (int i = 0; i < 6; i++) assertEquals(slots[i], g.vars[64 + i]);
            assertEquals(9, GameMain.city);
            assertEquals(2000000, g.gold);
            assertEquals(300, g.exp);
            assertEquals(12, g.storyStep);
            assertEquals(0, GameMain.soundOn);
            assertEquals(1, GameMain.lightOn);
            assertEquals(0, GameMain.vibrateOn);

            // Loading over changed values shows that loadGame replaces them and does not keep the
            // live game.
            g.gold = 5;
            g.exp = 6;
            g.loadGame();
            assertEquals("loaded over a game in play", 2000000, g.gold);
            assertEquals(300, g.exp);
        });
    }

    @Test
    public void recordIs53BytesWith32BitFieldsAndSignedBytes() throws Exception {
        Game.run(() -> {
            g.stats[9] = 0x01020304;
            g.stats[13] = -2;
            g.gold = 0x89ABCDEF;
            g.exp = 70000;
            g.stats[0] = 0x7F00FF01;
            g.stats[6] = 256;
            g.stats[3] = 130;
            GameMain.city = -1;
            g.saveGame();
        });
        byte[] r = Game.saved();
        assertEquals(53, r.length);
        // Pairs of offset and value: stats[9], stats[13], gold, exp, stats[0] and stats[6] are the
        // 32-bit fields.
        int[][] fields = {{25, 0x01020304}, {29, -2}, {33, 0x89ABCDEF}, {37, 70000}, {42, 0x7F00FF01}, {46, 256}};
        for (int[] f : fields) assertEquals("32-bit field at " + f[0], f[1], Game.int32(r, f[0]));
        // The byte slots at the indices of the 32-bit stats stay 0, because those values live in
        // the 32-bit fields.
        for (int i : new int[] {0, 6, 9, 13}) assertEquals("byte " + i, 0, r[i]);
        assertEquals(-1, r[24]);

        Game.run(() -> {
            g.resetState();
            g.loadGame();
            assertEquals("negative 32-bit values survive", -2, g.stats[13]);
            assertEquals(0x89ABCDEF, g.gold);
            assertEquals("no city stays no city", -1, GameMain.city);
            // 130 written to one byte reads back as 130 - 256 = -126.
            assertEquals("one-byte fields come back signed", -126, g.stats[3]);
        });
    }

    @Test
    public void updateCountsSumsItemLevelsByKind() {
        Game.run(() -> {
            g.vars[72] = g.vars[73] = 50;
            g.updateCounts();
            // The 50 planted in vars[72] and vars[73] is cleared, so the sums start from zero on
            // each call.
            assertEquals("all six slots empty", 0, g.vars[72]);
            assertEquals(0, g.vars[73]);

            int[] slots = {2, 99, 14, 15, 21, 29};
            for (int i = 0; i < 6; i++) g.vars[64 + i] = slots[i];
            g.updateCounts();
            // 3 + 5 + 1 = 9 and 2 + 5 = 7; the slot value 99 adds to neither sum.
            assertEquals("strength: ids 2, 14, 15 at levels 3, 5, 1", 9, g.vars[72]);
            assertEquals("accuracy: ids 21, 29 at levels 2, 5", 7, g.vars[73]);
            assertEquals("last decoded id", 29, g.vars[75]);
            assertEquals(4, g.vars[76]);
            assertEquals(5, g.vars[77]);
        });
    }

    @Test
    public void chanceAtItsBounds() {
        Game.run(() -> {
            g.random = Game.fixed(0); // lowest roll, 0
            // Roll 0 fails chance(0) but passes chance(1), so chance holds when the roll is below
            // p.
            assertFalse(g.chance(0));
            assertTrue(g.chance(1));
            g.random = Game.fixed(100); // highest roll, 100
            // Roll 100 passes only from 101 up, so chance(100) is not a sure success when the roll
            // is 100.
            assertFalse(g.chance(100));
            assertTrue(g.chance(101));
            g.random = Game.fixed(-101); // a negative draw rolls 101 % 101 = 0
            assertTrue(g.chance(1));
        });
    }
}
