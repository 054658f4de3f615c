/*
 * Moves up from the first main-menu row to wrap onto the last and selects it, then checks through
 * MIDletBridge that the MIDlet has no context and is no longer current.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** In a JVM of its own: exiting destroys the MIDlet, after which the game takes no more events. */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Game.start();
        Game.reset(20);
        Game.key(-1); // the last row, 退出
        assertEquals(4, ((MainMenuScreen) Game.screen()).menuIndex);
        Game.key(53);
        assertNull("MIDlet destroyed", MIDletBridge.getMIDletContext(Game.midlet));
        assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
