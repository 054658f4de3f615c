/*
 * Takes a battle from the city-1 map through the stage intro into fighting, then checks a light
 * hit, the key queue, frame pacing, the arrow special with its miss and its ending, the finale,
 * and the lost and won endings. Every read or change of BattleScreen and GameMain fields goes
 * through Game.on, run, until or key, so it happens on the event thread between game steps. Setup
 * that a game step could undo is done in the same turn as the key it prepares.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

public class BattleTest {
    private GameMain g;

    @Before
    public void cityOne() throws Exception {
        Game.start();
        g = Game.g;
        Game.reset(150); // hero on city 1; rolls fixed so enemies never strike
    }

    /** Select on city 1, wait out the loading and the intro, start fighting. */
    private BattleScreen fight() {
        // 53 is select; it replaces the map with a BattleScreen, so the cast below only holds once
        // the key is taken.
        Game.key(53);
        BattleScreen b = (BattleScreen) Game.screen();
        Game.until("stage intro", () -> b.state == 0 && b.drawStep == 10);
        assertEquals(0, b.battleState);
        Game.key(53);
        Game.until("enemies on the field", () -> b.state == 2 && b.enemyHp[0] > 0);
        return b;
    }

    private BattleScreen lose() {
        BattleScreen b = fight();
        // Zero hp in stats[0], set on the event thread, is what drives the screen to game over,
        // state 10.
        Game.run(() -> g.stats[0] = 0);
        Game.until("game over", () -> b.state == 10);
        return b;
    }

    @Test
    public void introThenFightingWhereALightAttackLands() {
        BattleScreen b = fight();
        // The placement runs in the same turn as key 49, so no game step can move the enemy
        // between the two.
        Game.key(() -> {
            b.enemyX[0] = b.heroX[0] + 15; // an enemy right in front of the hero
            b.enemyY[0] = b.heroY[0];
        }, 49);
        Game.until("the hit", () -> b.enemyHp[0] < 50);
        // Enemy 0 starts at 50, as the wait above expects; 15 / 2 is 7 in integer division, so 50
        // - 7 = 43.
        assertEquals("half of strength 15", 43, b.enemyHp[0]);
        assertEquals("one hit counted", 1, b.enemyHitCount[0]);
    }

    @Test
    public void queuedKeysComeOutInTheOrderPressed() {
        BattleScreen b = fight();
        Game.run(() -> {
            b.clearKeyQueue();
            for (int k : new int[] {30, 70, 0}) b.pushKey(k);
            assertEquals(30, b.popKey());
            assertEquals(70, b.popKey());
            assertEquals(0, b.popKey());
            // An empty queue gives 99, so the 0 pushed above comes out as a real key and not as
            // the empty marker.
            assertEquals(99, b.popKey());
        });
    }

    /** One game loop: each run of it paints one battle frame (not one frame in three). */
    @Test
    public void battleFramesKeepPaceWithTheGameLoop() {
        BattleScreen b = fight();
        int start = Game.on(() -> { g.frameCounter = 0; return b.counter; });
        Game.until("20 frames", () -> b.counter >= start + 20);
        // Under 30 loop runs for 20 battle frames; one battle frame every third run would need
        // about 60.
        assertTrue("runs for 20 frames: " + g.frameCounter, Game.on(() -> g.frameCounter) < 30);
    }

    /** Key codes of the arrows 0 to 3 (up, left, down, right) as phase 11 takes them. */
    private static final int[] ARROW_KEYS = {50, 52, 56, 54};

    /** Presses 0 once the screen takes a key and pred holds (checked in the same event-thread turn). */
    private void specialWhen(BattleScreen b, BooleanSupplier pred) {
        Game.until("0 taken", () -> {
            // redrawPending is the battle screen's input flag, the same one Game's ready() checks
            // before key() presses anything.
            if (!b.redrawPending || !pred.getAsBoolean()) return false;
            g.stats[2] = 120; // a full gauge asks five arrows
            g.keyPressed(48);
            return true;
        });
        assertEquals(5, b.maxSlots);
        // vars[50] to vars[54] hold the asked arrows as 0 to 3, turned into key codes through
        // ARROW_KEYS.
        for (int i = 0; i < 5; i++) Game.key(ARROW_KEYS[g.vars[50 + i]]);
        Game.until("ending combo", () -> b.state == 4);
    }

    @Test
    public void wrongLastArrowCancelsTheSpecial() {
        BattleScreen b = fight();
        Game.until("0 taken", () -> {
            if (!b.redrawPending) return false;
            g.stats[2] = 120;
            g.keyPressed(48);
            return true;
        });
        for (int i = 0; i < 4; i++) Game.key(ARROW_KEYS[g.vars[50 + i]]);
        // (vars[54] + 1) % 4 always differs from the asked arrow; for example, asked 3 gives 0, so
        // the fifth arrow is always wrong.
        Game.key(ARROW_KEYS[(g.vars[54] + 1) % 4]);
        Game.until("last arrow checked", () -> b.state != 11);
        Game.run(() -> {
            assertEquals("back to fighting", 2, b.state);
            // The gauge was set to 120 before the special, and 120 - 40 = 80, with no attack
            // spending more.
            assertEquals("40 for the miss and no attack", 80, g.stats[2]);
        });
    }

    @Test
    public void arrowSpecialOverStaggeredEnemiesPlaysTheEndingOut() {
        BattleScreen b = fight();
        specialWhen(b, () -> true);
        // The ending leaves the enemies it hit staggered; the next special starts before they recover.
        specialWhen(b, () -> b.state == 2 && Arrays.stream(b.enemyMode, 0, 5).anyMatch(m -> m == 2));
        Game.until("back to fighting", () -> b.state == 2);
        int c = Game.on(() -> b.counter);
        Game.frame();
        assertTrue("frames still drawn", Game.on(() -> b.counter) > c);
    }

    @Test
    public void finaleHitsEveryLivingEnemyWheneverTheKeyLands() {
        BattleScreen b = fight();
        // Two rounds: the key lands either before or after the loop's own advance for that frame,
        // and both must hit the same enemies.
        for (final boolean afterAdvance : new boolean[] {false, true}) {
            final int[] before = new int[5];
            Game.until("* taken", () -> {
                if (!b.redrawPending || b.frameDrawn != 0) return false;
                // The loop's own step first, as if the key landed between getNextState and paint.
                if (afterAdvance) b.getNextState();
                // The hp snapshot is taken after any advance and right before the key, so the
                // expected damage leaves out nothing the loop did first.
                System.arraycopy(b.enemyHp, 0, before, 0, 5);
                g.keyPressed(42);
                return true;
            });
            Game.until("finale over", () -> b.state == 2);
            // Living enemies lose 10 plus stats[5]; enemies at 0 or below keep their hp, so the
            // dead are not hit again.
            for (int i = 0; i < 5; i++)
                assertEquals("enemy " + i, before[i] > 0 ? before[i] - 10 - g.stats[5] : before[i], b.enemyHp[i]);
        }
    }

    @Test
    public void lostBattleReloadsTheSaveOrGoesToTheMenu() {
        lose();
        // Offset 42 holds stats[0] as a 32-bit value, so the save made when the battle opened has
        // the full 120 hp.
        assertEquals("saved with full hp", 120, Game.int32(Game.saved(), 42));
        Game.key(-7);
        Game.until("map", () -> Game.screen() instanceof CityScreen);
        Game.run(() -> {
            assertEquals(120, g.stats[0]);
            assertEquals(1, GameMain.city);
        });

        lose();
        Game.key(-6);
        Game.until("main menu", () -> Game.screen() instanceof MainMenuScreen);
        MainMenuScreen m = (MainMenuScreen) Game.screen();
        assertEquals(1, m.state);
        assertEquals("on continue, as a save exists", 1, m.menuIndex);
    }

    @Test
    public void wonBattleCountsDropsItemSavesAndReturns() {
        BattleScreen b = fight();
        Game.run(() -> {
            b.random = Game.fixed(0); // the item roll drops item 0
            g.vars[4] = 15; // all fifteen spawned
            g.vars[5] = 15; // and defeated
            for (int i = 0; i < 5; i++) b.enemyHp[i] = -1;
        });
        Game.until("item shown on the results", () -> b.state == 12 && b.statusPhase == 0);
        assertEquals(0, g.vars[43]);
        assertEquals("15 plus 10 for the item", 25, g.gold);
        Game.key(53);
        assertEquals("item kept in its slot", 0, g.vars[64]);
        Game.key(53); // skips the count
        assertEquals(25, g.shownGold);
        Game.key(53);
        Game.until("back on the map", () -> Game.screen() instanceof CityScreen);
        byte[] r = Game.saved();
        assertEquals(25, Game.int32(r, 33));
        assertEquals(0, r[18]);
        assertEquals(0, g.mode);
    }
}
