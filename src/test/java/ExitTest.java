/*
 * Checks the exit item of the main menu: UP then FIRE opens box 8, RIGHT then FIRE answers no and
 * leaves the canvas in state 2, and choosing exit again and answering yes makes the emulator drop
 * this MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void exitAsksFirstAndYesEndsTheMidlet() throws Exception
    {
        final Phone phone = Phone.toMainMenu(home.getRoot(), "OFF");
        phone.press(Phone.UP, Phone.FIRE);
        assertEquals(8, MessageBox.getId());
        phone.press(Phone.RIGHT, Phone.FIRE);
        assertFalse("no closes the box", MessageBox.isOpen());
        assertEquals(2, phone.canvas.state);
        phone.press(Phone.FIRE, Phone.FIRE);
        // Polled, since the MIDlet goes away after the key press returns.
        Phone.waitUntil("the MIDlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }
}
