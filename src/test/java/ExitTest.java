/*
 * Picks the last menu entry with the right soft key and checks that MicroEmulator's current MIDlet
 * is then no longer Tie.instance.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** The last menu entry ends the MIDlet: MicroEmulator goes back to its launcher. */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        MenuCanvas menu = Phone.menu();
        menu.menuIndex = 6;
        menu.keyPressed(-7);
        assertNotSame(Tie.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
