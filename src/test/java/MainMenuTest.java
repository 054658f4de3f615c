/*
 * Checks the main menu: the boot sequence, and moving the highlight by keys, by touched rows and
 * by the on-screen keypad. It also covers new game with its intro and overwrite question, continue
 * with and without a save, the help pages, the about view, and which four names the menu draws.
 * Each menu test reopens screen 20 through Game.reset, so there is no save and the highlight
 * starts on the first row. Menu fields are read through Game.on, so they are taken on the event
 * thread.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MainMenuTest {
    private GameMain g;

    @Before
    public void boot() throws Exception {
        Game.start();
        g = Game.g;
    }

    private MainMenuScreen menu() {
        Game.reset(20);
        return (MainMenuScreen) Game.screen();
    }

    private int index(MainMenuScreen m) {
        return Game.on(() -> m.menuIndex);
    }

    private int state(MainMenuScreen m) {
        return Game.on(() -> m.state);
    }

    @Test
    public void startShowsSplashTitleThenMenu() {
        // Game.boot is filled only by the first start() in the JVM, so this holds whichever test
        // class runs first.
        assertEquals(Arrays.asList("splash1", "splash2", "splash3", "menu0", "menu1"), Game.boot);
    }

    @Test
    public void navigationWithKeysMenuRowsAndKeypad() {
        MainMenuScreen m = menu();
        assertEquals(0, index(m));
        Game.key(-2);
        assertEquals(1, index(m));
        // From row 1, two ups pass row 0 and wrap to row 4.
        Game.key(-1, -1);
        assertEquals("up from the first row wraps to the last", 4, index(m));
        Game.key(-2);
        assertEquals("down from the last row wraps to the first", 0, index(m));
        Game.touch(120, 110); // rows above the highlighted one
        assertEquals(4, index(m));
        Game.touch(120, 160); // rows below it
        assertEquals(0, index(m));
        Game.touch(115, 304); // keypad down
        Game.touch(115, 304);
        Game.touch(115, 248); // keypad up
        Game.touch(115, 304);
        // Down, down, up, down from row 0 ends on row 2.
        assertEquals(2, index(m));
        Game.touch(120, 142); // the highlighted row selects: help
        assertEquals(2, state(m));
        Game.touch(12, 219); // left soft key: back
        assertEquals(1, state(m));
        Game.touch(37, 256); // keypad 5 selects
        assertEquals(2, state(m));
    }

    @Test
    public void newGamePlaysIntroThenCityAndAsksFirstWhenSaved() {
        MainMenuScreen m = menu();
        // These are values a new game must overwrite, so the checks below show that the reset
        // really ran.
        Game.run(() -> { g.gold = 999; g.stats[5] = 9; GameMain.city = 5; });
        Game.key(53);
        assertEquals("intro", 7, state(m));
        Game.until("intro ends by itself", () -> Game.screen() instanceof CityScreen);
        Game.run(() -> {
            assertEquals(0, g.gold);
            assertEquals(1, g.stats[5]);
            assertEquals(120, g.stats[0]);
            assertEquals(0, g.exp);
            assertEquals(1, GameMain.city);
            assertEquals(17, g.mapX); // hero on city 1
            assertEquals(194, g.mapY);
        });

        Game.run(g::saveGame);
        Game.run(() -> g.openScreen(20));
        MainMenuScreen s = (MainMenuScreen) Game.screen();
        assertEquals("a save puts the menu on continue", 1, index(s));
        // Up from continue reaches new game, which asks first when a save exists instead of
        // starting.
        Game.key(-1, 53);
        assertEquals("asks first", 8, state(s));
        Game.key(53); // 否
        assertEquals(1, state(s));
        assertEquals(1, index(s));
        Game.key(-1, 53, -4); // ask again, move to 是
        assertEquals(1, (int) Game.on(() -> s.choice));
        Game.key(53);
        assertEquals(7, state(s));
        Game.key(53); // a key skips the intro
        Game.until("city after skipped intro", () -> Game.screen() instanceof CityScreen);
    }

    @Test
    public void continueOpensSavedGameOnlyWhenSaved() {
        MainMenuScreen m = menu();
        Game.key(-2, 53);
        // One frame lets the game act on the select before the screen is compared.
        Game.frame();
        assertSame("nothing to continue", m, Game.screen());
        assertEquals(1, state(m));

        Game.run(() -> {
            GameMain.city = 3;
            g.gold = 77;
            g.exp = 40;
            // Saved on city 3 and then reset, so the values below can only come back through the
            // load.
            g.saveGame();
            g.resetState();
            g.openScreen(20);
        });
        assertEquals(1, index((MainMenuScreen) Game.screen()));
        Game.key(53);
        Game.until("city", () -> Game.screen() instanceof CityScreen);
        Game.run(() -> {
            assertEquals(77, g.gold);
            assertEquals(40, g.exp);
            assertEquals(153, g.mapX); // hero on city 3
            assertEquals(190, g.mapY);
        });
    }

    @Test
    public void helpHasTwoPages() {
        MainMenuScreen m = menu();
        Game.key(-2, -2, 53);
        assertEquals(2, state(m));
        assertEquals(0, (int) Game.on(() -> m.helpPage));
        Game.key(-7);
        assertEquals(1, (int) Game.on(() -> m.helpPage));
        // Key 13 also turns the page, wrapping from the last page back to the first.
        Game.key(13);
        assertEquals("next after the last page is the first", 0, (int) Game.on(() -> m.helpPage));
        // -7 turns to page 1 first, so the 0 seen after -6 shows that leaving help resets the
        // page.
        Game.key(-7, -6);
        assertEquals(1, state(m));
        assertEquals(0, (int) Game.on(() -> m.helpPage));
    }

    @Test
    public void aboutShowsAndGoesBack() {
        MainMenuScreen m = menu();
        Game.key(-1, -1);
        assertEquals(3, index(m));
        Game.key(53);
        assertEquals(5, state(m));
        // Select inside about is ignored; only -6 leaves it.
        Game.key(53);
        assertEquals(5, state(m));
        Game.key(-6);
        assertEquals(1, state(m));
    }

    /** Rule: the four rows drawn roll around the highlighted entry, wrapping over the five. */
    @Test
    public void menuRowsWrapAroundHighlightedEntry() {
        final MainMenuScreen m = menu();
        String[] n = GameMain.mainMenuNames;
        // For index i the rows start at name (i + 3) % 5; for example, index 0 gives 3, 4, 0, 1.
        List<List<String>> expected = Arrays.asList(
                Arrays.asList(n[3], n[4], n[0], n[1]), Arrays.asList(n[4], n[0], n[1], n[2]),
                Arrays.asList(n[0], n[1], n[2], n[3]), Arrays.asList(n[1], n[2], n[3], n[4]),
                Arrays.asList(n[2], n[3], n[4], n[0]));
        for (int i = 0; i < 5; i++) {
            final int at = i;
            List<String> rows = Game.on(() -> {
                final List<String> out = new ArrayList<String>();
                // menuIndex is set and paint is called in one turn, so no game step changes the
                // index in between.
                m.menuIndex = at;
                // A stub Graphics that draws nothing and records only drawString calls.
                m.paint(new Graphics() {
                    public void setColor(int rgb) { }
                    public void setColor(int r, int gr, int b) { }
                    public void setFont(Font f) { }
                    public void fillRect(int x, int y, int w, int h) { }
                    public void drawRect(int x, int y, int w, int h) { }
                    public void drawImage(Image img, int x, int y, int a) { }
                    public void drawString(String s, int x, int y, int a) {
                        // Only strings at the menu column's x and below centerY - 27 count, which
                        // keeps other text out of the list.
                        if (x == GameMain.centerX - 32 && y > GameMain.centerY - 27) out.add(s);
                    }
                });
                return out;
            });
            assertEquals("menu index " + i, expected.get(i), rows);
        }
    }
}
