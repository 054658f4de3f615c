/*
 * Walks the hero over the city map and checks movement, stops at the edges, city detection and the
 * exp lock. It then checks select's save-and-battle step, the pause menu's status entry, and the
 * equipment screen's cursor and detail view. Each test begins from Game.reset(150): a fresh state
 * with no save and the hero on city 1.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class CityTest {
    private GameMain g;

    @Before
    public void cityOne() throws Exception {
        Game.start();
        g = Game.g;
        Game.reset(150); // new game state: hero on city 1 at (17, 194)
    }

    private void onCity(int city) {
        // City -1 means the hero stands on no city.
        Game.until("standing on city " + city, () -> GameMain.city == city);
    }

    private void at(int x, int y) {
        Game.run(() -> {
            assertEquals("x", x, g.mapX);
            assertEquals("y", y, g.mapY);
        });
    }

    @Test
    public void heroMovesStopsAtEdgesAndFindsCities() {
        onCity(1);
        Game.key(54, -4); // right by 6 and the arrow
        at(27, 194);
        onCity(-1);
        Game.key(52); // left by 4
        at(22, 194);
        onCity(1);
        Game.key(50); // up by 2
        at(22, 189);
        onCity(-1);
        Game.key(-2, -3); // down, left
        at(17, 194);
        onCity(1);

        // Each hold sends all its repeats in one turn, with more repeats than the distance to go,
        // so the hero ends on the map's edge.
        Game.hold(-3, 40); // held keys
        at(5, 194);
        Game.hold(-2, 40);
        at(5, 205);
        Game.hold(-4, 60);
        at(165, 205);
        Game.hold(-1, 60);
        at(165, 25);

        // 17 repeats from x 165 to 80 is 5 per repeat: 17 * 5 = 85.
        Game.hold(-3, 17);
        at(80, 25);
        onCity(15);
        Screen map = Game.screen();
        Game.key(53);
        Game.frame();
        assertSame("city 15 is locked below 189 exp", map, Game.screen());
        // Exp is raised in the same turn as the select, so the lock check sees 189.
        Game.key(() -> g.exp = 189, 53);
        assertEquals(3, ((BattleScreen) Game.screen()).difficulty);
    }

    @Test
    public void selectSavesThenOpensTheCitysBattle() {
        // Pairs of a city and the battle difficulty its select opens.
        int[][] cityBattle = {{5, 1}, {6, 2}, {11, 2}, {12, 3}, {14, 3}};
        for (int[] c : cityBattle) {
            Game.run(() -> {
                Game.clearStore();
                GameMain.city = c[0];
                g.exp = 30;
                g.openScreen(150);
            });
            onCity(c[0]);
            Game.key(53);
            BattleScreen b = (BattleScreen) Game.screen();
            assertEquals("battle of city " + c[0], c[1], b.difficulty);
            byte[] r = Game.saved();
            assertEquals("saved city", c[0], r[24]);
            // The record holds exp 30 while g.exp is 31, so the save is written before the battle
            // adds 1.
            assertEquals("saved before the battle counts exp", 30, Game.int32(r, 37));
            assertEquals(31, g.exp);
        }
    }

    @Test
    public void pauseMenuStatusOpensEquipmentAndComesBack() {
        Game.key(-6);
        assertEquals("pause menu", 1, g.mode);
        Game.key(-2, 53); // 状态
        assertTrue(Game.screen() instanceof EquipmentScreen);
        Game.key(-6);
        CityScreen map = (CityScreen) Game.screen();
        assertEquals("back on the map with the pause menu open", 1, g.mode);
        Game.key(53); // 继续游戏
        assertEquals(0, g.mode);
        assertSame(map, Game.screen());
    }

    @Test
    public void equipmentCursorWalksTheSlotGridAndShowsDetail() {
        Game.run(() -> { g.vars[66] = 12; g.openScreen(170); }); // item 12 in slot 2
        EquipmentScreen e = (EquipmentScreen) Game.screen();
        // Pairs of a key and the slot the cursor must be on after it; repeats such as the second
        // -4 from slot 2 show that the cursor stays put at a grid edge.
        int[][] moves = {{-4, 1}, {-4, 2}, {-4, 2}, {-2, 4}, {-3, 3}, {-2, 5}, {-1, 3}, {-1, 0}, {-2, 3},
                {54, 4}, {50, 2}, {52, 1}, {56, 1}, {52, 0}};
        for (int[] m : moves) {
            Game.key(m[0]);
            assertEquals("after key " + m[0], m[1], e.selectedSlot);
        }
        Game.key(-4, -4, 53);
        assertEquals("detail", 1, e.state);
        Game.until("item name shown", () -> g.itemNames[12].equals(g.hint));
        Game.key(53);
        assertEquals("only the right soft key closes it", 1, e.state);
        Game.key(-7);
        assertEquals(0, e.state);
        Game.key(-2, -2, 53); // slot 5 is empty
        assertEquals(1, e.state);
        // Unlike a filled slot, which waits for -7, an empty slot's detail returns to state 0 with
        // no key.
        Game.until("empty slot detail closes by itself", () -> e.state == 0);
    }
}
