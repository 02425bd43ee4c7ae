/*
 * Plays challenge 1 through an emulated phone: it opens the challenge, checks the objective
 * message and that saving is refused, ends it with the right soft key, then starts a second phone
 * on the same home folder to find challenge 2 open. Sharing home.getRoot() between both phones is
 * what carries the cleared challenge across the restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChallengeTest
{
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void aChallengePlaysWithItsObjectiveAndClearingItUnlocksTheNextAcrossRestarts() throws Exception
    {
        Phone phone = Phone.toMainMenu(home.getRoot(), "ON");
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitState(3);
        phone.press(Phone.FIRE);
        assertEquals("start challenge 1?", 31, MessageBox.getId());
        phone.press(Phone.FIRE);
        // Polled, since the objective box only appears once the game reaches mode 20.
        Phone.waitUntil("the challenge's objective", () -> phone.game.mode == 20 && MessageBox.isOpen() && MessageBox.getId() == 510);
        assertTrue(phone.game.challengeMode);
        phone.closeBoxes();
        // This command is expected to be refused with box 14 while in a challenge.
        phone.command(5, 0);
        assertEquals("no saving in a challenge", 14, MessageBox.getId());
        phone.closeBoxes();
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("challenge complete", 12, MessageBox.getId());
        phone.press(Phone.FIRE);
        phone.waitState(3);
        assertEquals("back on the challenges, the next one open", 1, phone.game.lastOpenChallenge);

        // A second Phone on the same folder stands for a restart; only what was stored there can
        // make challenge 2 selectable.
        Phone again = Phone.toMainMenu(home.getRoot(), "ON");
        again.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        again.waitState(3);
        again.press(Phone.DOWN, Phone.FIRE);
        assertEquals("challenge 2 is open", 31, MessageBox.getId());
        assertEquals(2, MessageBox.intArgs[0]);
    }
}
