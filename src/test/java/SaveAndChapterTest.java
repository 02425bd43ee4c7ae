/*
 * Drives one game through saving, restarting, chapter ends, winning and losing, with one Phone
 * shared by all tests, so each test starts where the one before stopped and they must run in name
 * order. The first test saves a game that has a bought machine, an expansion and a seated cheater,
 * then quits. The second starts the MIDlet again over the same home folder, continues the game and
 * checks that those values came back. Later tests move the chapter clock under the canvas lock to
 * bring up the bills, pile up cheat gold to win, start a new game over the save, and drop gold to
 * lose.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/** Saving, quitting, continuing after a restart, paying the bills, winning and losing; in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveAndChapterTest
{
    /**
     * One home folder for the whole class, so the record stores written by the first test are
     * still there when the second test restarts the MIDlet.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();
    static Phone phone;
    /**
     * These are set in a_ and checked in b_ after the restart, so they only hold values when the
     * tests run in name order.
     */
    static int savedGold;
    static int savedMachine;
    static int savedSpending;

    @BeforeClass
    public static void start() throws Exception
    {
        phone = Phone.toMainMenu(home.getRoot(), "ON");
    }

    static void newGame() throws InterruptedException
    {
        phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitUntil("the casino map", () -> phone.game.mode == 20 && !CasinoCanvas.loading);
        phone.closeBoxes();
    }

    @Test
    public void a_saveWritesTheGameAndQuitGoesBackToTheMenu() throws Exception
    {
        newGame();
        // With the cheat on, the right soft key adds gold on the map, so the purchases below can
        // be paid.
        phone.press(Phone.RIGHT_SOFT);
        // Looked up before buying: b_ expects this slot to hold 1 after the restart, and e_
        // expects 0 after a new game.
        savedMachine = phone.game.map.findMachine(1, 0);
        phone.command(0, 1);
        phone.press(Phone.FIRE, Phone.FIRE);
        phone.command(3, 0);
        phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals("expanded: cheaters come", 1, phone.game.stage);
        // The game loop runs a frame while holding the canvas lock, so these writes land between
        // frames and not in the middle of one.
        synchronized(phone.canvas)
        {
            // Primes incident 1 so that its cheater comes soon, instead of after a whole interval
            // of play.
            phone.game.incidentTimers[1][0] = 1;
            phone.game.incidentTimers[1][1] = phone.game.incidentIntervals[1][1];
        }
        phone.playUntil("a cheater sits at a machine", () -> phone.game.map.cheaters[0][0] != -1);
        savedSpending = phone.game.accounts[2];
        phone.command(5, 0);
        assertEquals("save the game?", 63, MessageBox.getId());
        phone.press(Phone.FIRE);
        assertEquals("saved", 11, MessageBox.getId());
        // Read after the saved box comes up, so this is the gold that the record store holds.
        savedGold = phone.game.gold;
        phone.press(Phone.FIRE);

        phone.command(5, 2);
        assertEquals("quit to the menu?", 10, MessageBox.getId());
        phone.press(Phone.FIRE);
        phone.waitState(2);
        // Quitting also frees the stage's units and HUD images; reaching the main menu state alone
        // would not show this.
        assertNull("the stage is freed", phone.game.units[0]);
        assertNull(phone.canvas.hudImages);
    }

    @Test
    public void b_continueAfterARestartBringsTheSavedGameBack() throws Exception
    {
        // A second start over the same home: Phone.start ends the earlier game loop first, so this
        // phone reads the stores that a_ wrote.
        phone = Phone.toMainMenu(home.getRoot(), "ON");
        // FIRE on the first menu item continues the saved game, whereas newGame presses DOWN
        // first.
        phone.press(Phone.FIRE);
        Phone.waitUntil("the saved casino", () -> phone.game.mode == 20 && !CasinoCanvas.loading);
        assertEquals(savedGold, phone.game.gold);
        assertEquals(1, phone.game.map.machines[savedMachine][0]);
        assertEquals("accounts kept", savedSpending, phone.game.accounts[2]);
        assertEquals("the cheater's seat stays taken", 3, phone.game.map.seats[phone.game.map.cheaters[0][0]][3]);
        assertFalse("no welcome again", MessageBox.isOpen() && MessageBox.getId() == 400);
    }

    @Test
    public void c_billsTakeTheFeeAndTheNextChapterStarts() throws Exception
    {
        phone.closeBoxes();
        synchronized(phone.canvas)
        {
            // Moves the chapter clock forward, so the bills come up without playing the whole
            // chapter through.
            phone.game.chapterTicks = 1919;
        }
        Phone.waitUntil("the bills", () -> MessageBox.isOpen() && MessageBox.getId() == 273);
        phone.press(Phone.FIRE);
        assertEquals("the accounts", 6, MessageBox.getType());
        int gold = phone.game.gold;
        phone.press(Phone.FIRE);
        assertEquals(1, phone.game.chapter);
        // The fee taken here is 300, and the next objective's box then asks for 600.
        assertEquals(gold - 300, phone.game.gold);
        Phone.waitUntil("the next objective", () -> MessageBox.isOpen() && MessageBox.getId() == 435);
        assertEquals(600, MessageBox.intArgs[0]);
        phone.press(Phone.FIRE);
    }

    @Test
    public void d_goldReaching500000Wins() throws Exception
    {
        // Each pass waits for a quiet map before pressing, so the soft key reaches the map and not
        // an open box.
        while(phone.game.gold < 500000)
        {
            phone.closeBoxes();
            phone.press(Phone.RIGHT_SOFT);
        }
        Phone.waitUntil("the winning scene", () -> phone.game.mode == 8);
        phone.press(Phone.FIRE);
        phone.waitState(2);
    }

    @Test
    public void e_newGameOverASaveAsksAndDeletesIt() throws Exception
    {
        // The save from a_ is still in the store, so New game asks before deleting it.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("the saved game will be lost", 21, MessageBox.getId());
        phone.press(Phone.FIRE);
        Phone.waitUntil("the new casino", () -> phone.game.mode == 20 && !CasinoCanvas.loading);
        assertFalse(phone.game.storage.open("dd", false));
        assertEquals(0, phone.game.map.machines[savedMachine][0]);
    }

    @Test
    public void f_goldBelowZeroLoses() throws Exception
    {
        phone.closeBoxes();
        synchronized(phone.canvas)
        {
            // Ten gold cannot pay the bills, so the chapter end leaves gold below zero.
            phone.game.gold = 10;
            phone.game.chapterTicks = 1919;
        }
        Phone.waitUntil("the bills that can't be paid", () -> MessageBox.isOpen() && MessageBox.getId() == 274);
        phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitUntil("the losing scene", () -> phone.game.mode == 9);
        assertTrue(phone.game.gold < 0);
        phone.press(Phone.FIRE);
        phone.waitState(2);
    }
}
