/*
 * Plays one game from New game onwards with a shared Phone and GameLogic, checking each feature
 * the way a player reaches it. It covers the loading and the tour, zone scrolling, customers, the
 * command menu, expansions and upgrades, the info boxes, security and bouncers, and a robbery.
 * Each test goes on from the map state that the test before it left, so the tests run in name
 * order and an early failure usually breaks the ones after it. Where waiting would take too long,
 * timers are set under the canvas lock, which the game loop holds while it runs a frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/** Playing a stage from New game on, each job as a player does it; the tests go on with one game, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest
{
    /**
     * A fresh home folder for this class, so the game starts with empty record stores.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();
    static Phone phone;
    static GameLogic game;

    @BeforeClass
    public static void start() throws Exception
    {
        phone = Phone.toMainMenu(home.getRoot(), "ON");
        game = phone.game;
    }

    @Test
    public void a_newGameLoadsTheStageWhileTheStoryPagesTurn() throws Exception
    {
        phone.press(Phone.DOWN, Phone.FIRE);
        // Waits for a point in the middle of loading, so the story text can be checked while its
        // pages still turn.
        Phone.waitUntil("the stage loads", () -> CasinoCanvas.loading && game.mode == 7 && phone.canvas.loadStep >= 4);
        assertTrue("the story has pages", phone.canvas.textRenderers[1].getMaxScroll(4) > 0);
        Phone.waitUntil("the casino map", () -> !CasinoCanvas.loading && game.mode == 20);
        assertEquals(108, phone.canvas.hudImages.length);
        assertEquals(140, phone.canvas.spriteImages.length);
        for(int i = 0; i < 27; i++)
            assertNotNull(phone.canvas.objectImages[i]);
        assertEquals("welcome", 400, MessageBox.getId());
        phone.press(Phone.FIRE);
        Phone.waitUntil("the hints question", () -> MessageBox.isOpen() && MessageBox.getId() == 402);
        // RIGHT moves to the second answer before FIRE, and that answer turns hints off.
        phone.press(Phone.RIGHT, Phone.FIRE);
        assertFalse(game.hintsOn);
        // A zone is 176 pixels across: the tour scrolls one zone to the right and then returns to
        // 0 with its queue empty.
        Phone.waitUntil("the tour goes to the next zone", () -> game.map.scrollX == 176);
        Phone.waitUntil("and back", () -> game.map.scrollX == 0 && game.queueTop == -1);
    }

    @Test
    public void b_arrowsMoveOneZoneAndDigitsJumpToAZone() throws Exception
    {
        phone.closeBoxes();
        phone.press(Phone.RIGHT);
        Phone.waitUntil("one zone right", () -> game.map.scrollX == 176 && !game.moving);
        phone.press(Phone.DOWN);
        // A fixed pause, because a refused move gives no change to wait for.
        Thread.sleep(500);
        assertEquals("no zone below on the first stage", 0, game.map.scrollY);
        // Digit keys choose zones counted from 1: '1' is zone index 0 and '2' is index 1, at 176
        // pixels.
        phone.press('1');
        Phone.waitUntil("zone 1", () -> game.map.scrollX == 0 && !game.moving);
        phone.press('2');
        Phone.waitUntil("zone 2", () -> game.map.scrollX == 176 && !game.moving);
        phone.press(Phone.LEFT);
        Phone.waitUntil("one zone left", () -> game.map.scrollX == 0 && !game.moving);
    }

    @Test
    public void c_customersComeInTakeSeatsPlayPayGoldAndLeave() throws Exception
    {
        int gold = game.gold;
        phone.playUntil("a customer plays", () -> {
            for(int i = 0; i < game.unitCount; i++)
                if(game.units[i].state == 10)
                    return true;
            return false;
        });
        phone.playUntil("the casino earns", () -> game.gold > gold);
        phone.playUntil("a customer gets up", () -> {
            for(int i = 0; i < game.unitCount; i++)
                if(game.units[i].state == 9)
                    return true;
            return false;
        });
        // spawned counts every customer who came in, so it goes past unitCount once one of them
        // has left.
        phone.playUntil("a customer leaves", () -> game.spawned > game.unitCount);
    }

    @Test
    public void d_commandMenuRefusesWithoutGoldOrWithNothingAndBuysWithGold() throws Exception
    {
        phone.closeBoxes();
        // Fifty gold is below the 100 that a slot machine costs, so the purchase is refused.
        game.gold = 50;
        phone.command(0, 0);
        assertEquals("price of a slot machine", 100, MessageBox.getPrice());
        phone.press(Phone.FIRE);
        assertEquals("not enough gold", 271, MessageBox.getId());
        // FIRE closes the refusal box, and the two CLEARs back out of the list and then out of the
        // command menu.
        phone.press(Phone.FIRE, Phone.CLEAR, Phone.CLEAR);
        phone.command(2, 0);
        assertEquals("no research on the first stage", 272, MessageBox.getId());
        phone.press(Phone.FIRE, Phone.CLEAR, Phone.CLEAR);

        phone.closeBoxes();
        int gold = game.gold;
        phone.press(Phone.RIGHT_SOFT);
        // Compared with >= because customers can also pay gold while the key is being handled.
        assertTrue("the cheat adds 50000", game.gold >= gold + 50000);
        goToZone(0);
        phone.press('5');
        assertEquals("no middle zone on the first stage", 0, game.map.scrollX);
        // Looked up before buying: the new machine goes into this slot, which then holds 1.
        int machine = game.map.findMachine(0, 0);
        phone.command(0, 0);
        phone.press(Phone.FIRE);
        assertEquals(250, MessageBox.getId());
        assertEquals("paid", 100, game.accounts[2]);
        assertEquals(1, game.map.machines[machine][0]);
        phone.press(Phone.FIRE);
        assertEquals("back on the map, which goes to the machine", 20, game.mode);
        Phone.waitUntil("the view is at the machine in this zone", () -> game.queueTop == -1);
    }

    @Test
    public void e_expansionOpensZonesAndUpgradesReloadTheirPictures() throws Exception
    {
        // Three expansions in a row, each with a confirm box and a result box; stage goes 1, 2, 3.
        for(int stage = 1; stage <= 3; stage++)
        {
            phone.command(3, 0);
            phone.press(Phone.FIRE, Phone.FIRE);
            assertEquals(stage, game.stage);
        }
        // 33 by 39 tiles is three zones of 11 by 13 tiles each way, which is the whole grid that
        // keys 1 to 9 reach.
        assertEquals(33, game.map.columns);
        assertEquals(39, game.map.rows);
        phone.closeBoxes();
        phone.press('9');
        // Key '9' is zone index 8: tile x is 8 % 3 * 11 = 22 and tile y is 8 / 3 * 13 = 26, which
        // at 16 pixels a tile gives 352 and 416.
        Phone.waitUntil("the last zone", () -> game.map.scrollX == 352 && game.map.scrollY == 416);

        // Kept so the test can show that the upgrade loads a new tile image array instead of
        // keeping the old one.
        Object floor = phone.canvas.tileImages;
        phone.command(3, 0);
        assertEquals("interior upgrade", 220, MessageBox.getId());
        phone.press(Phone.FIRE);
        // When loading ends the game is back in mode 21, the command menu, where the result box
        // waits.
        Phone.waitUntil("the new floor is loaded", () -> game.mode == 21 && !CasinoCanvas.loading);
        assertEquals(1, game.upgrades[0]);
        assertNotSame(floor, phone.canvas.tileImages);
        phone.press(Phone.FIRE);
    }

    @Test
    public void f_infoShowsResearchStatisticsAccountsAndObjective() throws Exception
    {
        // Item n of the info list opens a box of type types[n]; FIRE closes it, and the two CLEARs
        // back out to the map.
        int[] types = { 4, 5, 6, 7 };
        for(int item = 0; item < 4; item++)
        {
            phone.command(4, item);
            assertEquals(types[item], MessageBox.getType());
            phone.press(Phone.FIRE);
            assertFalse(MessageBox.isOpen());
            phone.press(Phone.CLEAR, Phone.CLEAR);
        }
    }

    /**
     * Counts the rows in use (column 0 is not -1) whose given column equals value; the tests use
     * it to count the cheaters or troublemakers of one zone.
     */
    static int count(int[][] table, int column, int value)
    {
        int n = 0;
        for(int i = 0; i < table.length; i++)
            if(table[i][0] != -1 && table[i][column] == value)
                n++;
        return n;
    }

    static void goToZone(int zone) throws InterruptedException
    {
        phone.closeBoxes();
        phone.press('1' + zone);
        // Zones run 0 to 8 from left to right and top to bottom, and the key is '1' + zone; for
        // example zone 4 presses '5' and waits for tile 11, 13.
        Phone.waitUntil("zone " + zone, () -> game.map.scrollTileX() == zone % 3 * 11 && game.map.scrollTileY() == zone / 3 * 13 && !game.moving);
    }

    @Test
    public void g_hashSendsSecurityAtCheatersAndStarBouncersAtTroublemakersOfTheZone() throws Exception
    {
        phone.closeBoxes();
        phone.press(Phone.RIGHT_SOFT);
        phone.command(2, 0);
        assertEquals(202, MessageBox.getId());
        // The price is read from the open box, so the research account can be checked once it is
        // paid.
        int research = game.accounts[4] + MessageBox.getPrice();
        phone.press(Phone.FIRE);
        assertEquals("security campaign started", 252, MessageBox.getId());
        assertEquals("the accounts take what was paid", research, game.accounts[4]);
        phone.command(2, 2);
        phone.press(Phone.FIRE);
        assertEquals(1, game.map.promotions[0][0]);
        assertEquals(1, game.map.promotions[2][0]);

        // Six more slot machines give a cheater more machines to sit at.
        for(int machine = 0; machine < 6; machine++)
        {
            phone.command(0, 0);
            phone.press(Phone.FIRE, Phone.FIRE);
        }
        phone.playUntil("a cheater sits at a machine", () -> game.map.cheaters[0][0] != -1);
        // Column 1 of a cheater row holds its zone, the same column that count reads.
        int zone = game.map.cheaters[0][1];
        int cheaters = count(game.map.cheaters, 1, zone);
        goToZone(zone);
        // '#' sends security, which must remove exactly one cheater of the zone in view.
        phone.press('#');
        assertEquals("security takes one cheater of the zone", cheaters - 1, count(game.map.cheaters, 1, zone));

        phone.playUntil("troublemakers start", () -> game.troublemakers[0][0] != -1);
        zone = game.troublemakers[0][1];
        int troublemakers = count(game.troublemakers, 1, zone);
        goToZone(zone);
        phone.press('*');
        assertEquals("bouncers take one of the zone", troublemakers - 1, count(game.troublemakers, 1, zone));
    }

    @Test
    public void h_aRobberyTakesATenthOfTheGold() throws Exception
    {
        phone.closeBoxes();
        synchronized(phone.canvas)
        {
            game.incidentTimers[4][0] = 1;
            // Set past the interval so the robbery is due soon; the condition below also stops
            // once the timer is back at 0 with nothing queued, so the test does not wait out its
            // full time.
            game.incidentTimers[4][1] = game.incidentIntervals[4][game.stage] + 480;
        }
        phone.playUntil("the robbery", () -> MessageBox.isOpen() && MessageBox.getId() == 454 || game.incidentTimers[4][0] == 0 && game.queueTop == -1);
        assertEquals(454, MessageBox.getId());
        int gold = game.gold;
        phone.press(Phone.FIRE);
        // With 100000 gold, 10000 goes to accounts[5]; the check on gold only asks that more than
        // a twentieth was taken.
        assertEquals("a tenth goes to the losses", gold / 10, game.accounts[5]);
        assertTrue(game.gold < gold - gold / 20);
    }
}
