/*
 * Checks a first and a second start over one home folder: the logo, then the language and sound
 * questions answered with French and sound on, then the French menu text, and finally that a
 * restart skips the language question because the choice was stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest
{
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void firstStartAsksLanguageAndSoundThenTitleAndMenuAndSecondStartSkipsLanguage() throws Exception
    {
        Phone phone = Phone.start(home.getRoot(), "OFF");
        phone.waitUntil("the logo plays", () -> phone.canvas.logo.frame > 10);
        assertEquals(0, phone.canvas.state);
        phone.waitState(-3);
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitState(-2);
        assertEquals("French chosen", 1, phone.game.options[1]);
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(1);
        assertEquals("sound on", 1, phone.game.options[0]);
        phone.waitUntil("the title is ready", () -> phone.canvas.animTick > 15);
        phone.press('5');
        phone.waitState(2);
        // Loads menu table 5, so its item count and first text can be read back in the chosen
        // language.
        phone.canvas.loader.loadValues(0, 5, null);
        assertEquals("seven menu items", 7, phone.canvas.loader.tables[5][0]);
        assertEquals("Continuer", new String(phone.canvas.loader.getText(5, 0, null), "ISO-8859-1"));

        Phone again = Phone.start(home.getRoot(), "OFF");
        again.waitUntil("the logo is over", () -> again.canvas.state < 0);
        again.waitState(-2);
        assertEquals("language kept in record store op", 1, again.game.options[1]);
        assertTrue(again.canvas.loader.loadValues(62, 1, null) >= 0);
    }
}
