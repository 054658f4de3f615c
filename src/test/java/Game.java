/*
 * Boots the emulator headless with an in-memory record store and drives the game from test
 * threads. on() is the core: it queues a callable on the event thread, waits for it and rethrows
 * any failure, and run, until, key, touch and saved are all built on it. The waiting helpers
 * repeat such calls with short sleeps until a condition holds or a time limit passes. The current
 * screen is read through reflection and the save through RecordStore.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the MIDlet in the emulator once per JVM and drives it. Everything that reads or changes
 * the game runs on the emulator's event thread (Display.callSerially), between the game's own
 * run() and paint() calls, so nothing races with the game loop.
 */
final class Game {
    static Jangbi midlet;
    static GameMain g;
    static Display display;
    /** States seen while booting: splash1..3 (GameMain.screenState), then menu0 / menu1 (title, menu). */
    static final List<String> boot = new ArrayList<String>();
    /**
     * Reflective handle on GameMain's private currentScreen, made accessible once in start().
     */
    private static Field current;

    static synchronized void start() throws Exception {
        // Second and later calls return at once, so the boot list and the MIDlet come from
        // whichever test class ran first.
        if (g != null) return;
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                "--device", "org/microemu/device/large/device.xml", "Jangbi"});
        midlet = (Jangbi) MIDletBridge.getCurrentMIDlet();
        g = midlet.gameCanvas;
        display = Display.getDisplay(midlet);
        current = GameMain.class.getDeclaredField("currentScreen");
        current.setAccessible(true);
        // Polls every 2 ms for up to 20 s and adds a state only when it differs from the last one,
        // so each phase appears once however long it lasts.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            Screen s = screen();
            String now = g.screenState != 0 ? "splash" + g.screenState : "menu" + s.state;
            if (boot.isEmpty() || !boot.get(boot.size() - 1).equals(now)) boot.add(now);
            if (now.equals("menu1")) return;
        }
        throw new AssertionError("no main menu after boot: " + boot);
    }

    /** Clears the save, makes rolls fixed, resets the game's state and opens a screen. */
    static void reset(final int screenId) {
        run(() -> {
            clearStore();
            g.random = fixed(100);
            g.resetState();
            // Clears the pause and menu state, so a menu left open by an earlier test cannot take
            // the first key.
            g.mode = g.menuDepth = g.pendingAction = 0;
            g.openScreen(screenId);
        });
    }

    /** A Random whose every roll is value: fixed(100) makes chance(p) false for every p up to 100. */
    static Random fixed(final int value) {
        // Only the no-argument nextInt() is overridden; Random's bounded nextInt(int) and its
        // other methods draw from next(bits) and ignore value.
        return new Random() {
            public int nextInt() { return value; }
        };
    }

    static <T> T on(final Callable<T> c) {
        // Slot 0 carries the result and slot 1 a throwable, since the lambda can only write
        // through a final reference.
        final Object[] out = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> {
            try { out[0] = c.call(); } catch (Throwable t) { out[1] = t; }
            done.countDown();
        });
        try {
            // A task not run within 10 s fails the test instead of blocking it.
            if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("event thread stuck");
        } catch (InterruptedException e) { throw new AssertionError(e); }
        // Failures inside the task, assertion errors included, reach the test thread wrapped in an
        // AssertionError.
        if (out[1] != null) throw new AssertionError(out[1]);
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    static void run(final Runnable r) {
        on(() -> { r.run(); return null; });
    }

    /** The screen in place (call from the event thread, or after on/run/until/key). */
    static Screen screen() {
        try {
            return (Screen) current.get(g);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void until(String what, BooleanSupplier cond) {
        // The condition itself runs on the event thread each round, 5 ms apart, for up to 15 s.
        for (long end = System.currentTimeMillis() + 15000; !on(cond::getAsBoolean); sleep(5))
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
    }

    /** Returns once the game has run and painted at least one more frame. */
    static void frame() {
        for (int i = 0; i < 3; i++) run(() -> { });
    }

    /** The screen takes a key: its one-key-per-paint flag is armed (and the menu rows are live). */
    private static boolean ready(Screen s) {
        if (s instanceof CityScreen) return ((CityScreen) s).inputReady;
        if (s instanceof EquipmentScreen) return ((EquipmentScreen) s).inputReady == 1;
        if (s instanceof BattleScreen) return ((BattleScreen) s).redrawPending;
        // Other screens take keys unless they are in state 1, where menuActive must also be set.
        return s.state != 1 || g.menuActive;
    }

    /** Presses each key as soon as the screen takes one, running before first (may be null). */
    static void key(final Runnable before, int... codes) {
        for (final int code : codes)
            for (long end = System.currentTimeMillis() + 15000; !on(() -> {
                if (!ready(screen())) return false;
                // before runs in the same turn as the key and only after ready, so no game step
                // can undo its setup first.
                if (before != null) before.run();
                g.keyPressed(code);
                return true;
            }); sleep(5))
                if (System.currentTimeMillis() > end) throw new AssertionError("key " + code + " not taken");
    }

    static void key(int... codes) {
        key(null, codes);
    }

    /** A key held down: the emulator's repeats, all in one go. */
    static void hold(final int code, final int repeats) {
        // keyRepeated is called repeats times in one turn, so no frame runs between the repeats.
        run(() -> { for (int i = 0; i < repeats; i++) g.keyRepeated(code); });
    }

    static void touch(final int x, final int y) {
        for (long end = System.currentTimeMillis() + 15000; !on(() -> {
            if (!ready(screen())) return false;
            g.pointerPressed(x, y);
            return true;
        }); sleep(5))
            if (System.currentTimeMillis() > end) throw new AssertionError("touch not taken");
    }

    /** The saved record (RecordStore "store", record 1), or null; call on the event thread. */
    static byte[] record() throws Exception {
        RecordStore rs;
        try {
            // Passing false keeps a missing store from being created, so a game never saved reads
            // as null.
            rs = RecordStore.openRecordStore("store", false);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
        byte[] r = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        rs.closeRecordStore();
        return r;
    }

    static byte[] saved() {
        return on(Game::record);
    }

    static void clearStore() {
        try {
            RecordStore.deleteRecordStore("store");
        } catch (RecordStoreNotFoundException e) {
            // nothing saved
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Little-endian 32-bit value at offset o of a record. */
    static int int32(byte[] r, int o) {
        // The top byte is left unmasked because its sign extension is shifted out past bit 31, so
        // 0xFE in that byte still gives the bits 0xFE000000.
        return (r[o] & 255) | (r[o + 1] & 255) << 8 | (r[o + 2] & 255) << 16 | r[o + 3] << 24;
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
}
