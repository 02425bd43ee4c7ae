/*
 * Goes through each main-menu item with key presses on one emulated phone, started once for the
 * whole class. The phone, its record stores and the static MessageBox all carry from test to test,
 * so each test has to close its box and end back on the main menu. choose moves the menu cursor
 * and text reads a line from a loaded text slot.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The main menu's items, each as a player uses it; every test starts and ends on the main menu. */
public class MainMenuTest
{
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception
    {
        phone = Phone.toMainMenu(home.getRoot(), "OFF");
    }

    /**
     * Presses DOWN until row cursor 0 shows the item, so it waits on the menu moving the cursor
     * one step per press.
     */
    static void choose(int item) throws InterruptedException
    {
        while(phone.canvas.input.rowCursors[0] != item)
            phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
    }

    /**
     * Loads the tag into the slot, then decodes the line as ISO-8859-1 so each byte becomes one
     * character.
     */
    static String text(int slot, int tag, int line) throws Exception
    {
        phone.canvas.loader.loadValues(tag, slot, null);
        return new String(phone.canvas.loader.getText(slot, line, null), "ISO-8859-1");
    }

    @Test
    public void continueWithoutSavedGameSaysThereIsNone() throws Exception
    {
        // Continue with no saved game is expected to show box 20.
        choose(0);
        assertTrue(MessageBox.isOpen());
        assertEquals(20, MessageBox.getId());
        phone.press(Phone.FIRE);
        assertFalse(MessageBox.isOpen());
        assertEquals(2, phone.canvas.state);
    }

    @Test
    public void optionsChangeSoundAndLanguageSaveThemAndReloadTheTexts() throws Exception
    {
        choose(3);
        assertEquals(8, MessageBox.getType());
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.game.options[0]);
        // From 1, one LEFT gives 0 and the next is expected to turn over to 3.
        phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals("below 0 the level turns to 3", 3, phone.game.options[0]);
        phone.press(Phone.DOWN, Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, phone.game.options[1]);
        phone.press(Phone.FIRE);
        assertFalse(MessageBox.isOpen());
        // The texts in slots 5 and 1 must now read German, so changing the language has to reload
        // them.
        assertEquals("Weiter", text(5, 0, 0));
        assertEquals("Laden...", text(1, 0, 0));
        // Spoils the level, so loadSettings can only pass by reading it back from the store.
        phone.game.options[0] = -1;
        assertTrue(phone.game.loadSettings());
        assertArrayEquals("kept in record store op", new int[] { 3, 2 }, phone.game.options);

        choose(3);
        // Three LEFTs take sound from 3 to 0, and four RIGHTs are expected to bring the language
        // from 2 back to 0.
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertArrayEquals("sound off, English again", new int[] { 0, 0 }, phone.game.options);
        assertEquals("Continue", text(5, 0, 0));
    }

    @Test
    public void helpHasFourPagesTurnedWithLeftAndRight() throws Exception
    {
        choose(4);
        assertEquals(9, MessageBox.getType());
        String first = text(5, MessageBox.getId(), 0);
        // Four RIGHTs from page 1 stop at 4, so the pages do not wrap.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals("the last page stays", 4, MessageBox.getId());
        String last = text(5, MessageBox.getId(), 0);
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals(1, MessageBox.getId());
        assertFalse(first.equals(last));
        phone.press(Phone.FIRE);
        assertFalse(MessageBox.isOpen());
    }

    @Test
    public void aboutShowsTheVersionAndScrolls() throws Exception
    {
        choose(5);
        assertEquals(10, MessageBox.getType());
        assertEquals("1.0.0", MessageBox.textArgs[0]);
        phone.press(Phone.DOWN, Phone.DOWN);
        // In the about box cursorRow is the first visible line, moved one line per press.
        assertEquals(2, MessageBox.cursorRow);
        phone.press(Phone.UP);
        assertEquals(1, MessageBox.cursorRow);
        phone.press(Phone.FIRE);
        assertFalse(MessageBox.isOpen());
    }

    @Test
    public void challengesAreLockedUntilTheOneBeforeIsCleared() throws Exception
    {
        choose(2);
        phone.waitState(3);
        phone.press(Phone.DOWN, Phone.FIRE);
        // Challenge 2 is locked with box 32; FIRE closes that box and UP goes back to challenge 1.
        assertEquals("locked", 32, MessageBox.getId());
        phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals("start it?", 31, MessageBox.getId());
        assertEquals(1, MessageBox.intArgs[0]);
        // RIGHT then FIRE answers no, so the canvas stays on the challenge list, state 3.
        phone.press(Phone.RIGHT, Phone.FIRE);
        assertFalse(MessageBox.isOpen());
        assertEquals(3, phone.canvas.state);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(2);
    }

    @Test
    public void soundCuesAreQueuedOnlyWithSoundOnAndEachHasItsSound() throws Exception
    {
        // Holds the canvas lock while options[0] is set and restored, so code that locks the
        // canvas never sees these levels.
        synchronized(phone.canvas)
        {
            int level = phone.game.options[0];
            phone.game.options[0] = 0;
            phone.canvas.queueSound(3, false);
            // Level 0 is sound off: nothing is queued and queuedSound stays -1.
            assertEquals(-1, phone.canvas.queuedSound);
            phone.game.options[0] = 2;
            phone.canvas.queueSound(3, false);
            assertEquals(3, phone.canvas.queuedSound);
            phone.canvas.stopSound();
            phone.game.options[0] = level;
        }
        // Cues 0 to 6 each need a readable WAV file under /snd.
        for(int cue = 0; cue <= 6; cue++)
            assertNotNull(javax.sound.sampled.AudioSystem.getAudioInputStream(new java.io.BufferedInputStream(
                    getClass().getResourceAsStream("/snd/" + cue + ".wav"))));
    }
}
