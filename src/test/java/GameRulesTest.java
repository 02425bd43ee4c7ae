/*
 * Tests stage rules straight on GameLogic and GameMap, with texts and animations loaded as for a
 * stage but no phone or screen. Each test gets a fresh map at stage 0 with the view reset and no
 * box open, then checks seating, buying machines, zones opening, the event queue, the accounts, a
 * police raid or the star rating.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules the stage rests on, through the game's own classes and data, without the screen. */
public class GameRulesTest
{
    DataLoader loader;
    GameLogic game;
    GameMap map;

    @Before
    public void newGame()
    {
        // as CasinoCanvas loads a new stage
        loader = new DataLoader();
        // The -1000 passed here matches the row end marker that EventSlot.set stops at.
        loader.init(240, 320, 6, -1000);
        loader.allocTextSlot(2, 1000, 20);
        loader.loadText("/txt/data.txt", 2);
        loader.allocTextSlot(3, 7000, 15);
        loader.loadText("/txt/gameMain_0.txt", 3);
        loader.allocTextSlot(4, 2000, 15);
        loader.loadText("/txt/event.txt", 4);
        game = new GameLogic(loader, new TextRenderer());
        game.initGame();
        map = game.map;
        // Order matters: clear builds machines and seats, refresh reads the stage set just before,
        // and resetView walks the seats clear made.
        map.clear();
        map.setStage(0);
        map.refresh();
        map.resetView();
        game.unitAnimations.load("/data/sprite.cat");
        game.machineEffects.load("/data/machineEffect_0.cat");
        game.objectEffects.load("/data/objectEffect_0.cat");
        // MessageBox is static, so a box left open by another test would still be open here.
        MessageBox.close();
    }

    @Test
    public void customersOnlyGetFreeSeatsOfOwnedMachines()
    {
        // freeSeatCount counts seats whose machine is owned and whose state is 0, so at the start
        // only the machines owned from the start count.
        assertEquals("the three machines the casino starts with", 3, map.freeSeatCount());
        int[] seat = map.findFreeSeat();
        assertEquals(1, map.machines[map.seats[seat[2]][2]][0]);
        assertEquals(map.seats[seat[2]][0], seat[0]);
        assertEquals(map.machines[map.seats[seat[2]][2]][1], seat[3]);
        map.seats[seat[2]][3] = 1;
        assertEquals(2, map.freeSeatCount());
        for(int i = 0; i < map.seats.length; i++)
            map.seats[i][3] = 1;
        // With every seat taken, findFreeSeat's loop finds nothing and returns the row of -1.
        assertEquals(-1, map.findFreeSeat()[0]);
    }

    @Test
    public void machinesAndZonesOpenWithTheStage()
    {
        // findMachine only takes unowned machines whose opening stage is at most the one given;
        // kind 2 has none at stage 0.
        assertEquals(-1, map.findMachine(2, 0));
        assertFalse(map.isWalkable(25, 1));
        int machine = map.findMachine(2, 1);
        assertTrue(machine >= 0);
        map.buyMachine(machine);
        assertTrue(map.hasMachine(2));
        // Once bought, the machine is owned and findMachine skips it.
        assertTrue(map.findMachine(2, 1) != machine);
        map.setStage(3);
        map.refresh();
        // Stage 3 opens zoneColumns[3] = 3 and zoneRows[3] = 3 zones: 11 * 3 = 33 columns and 13 *
        // 3 = 39 rows.
        assertEquals(33, map.columns);
        assertEquals(39, map.rows);
        // At stage 0 only 22 columns are open, so x = 25 (zone column 25 / 11 = 2) lay outside
        // until now.
        assertTrue(map.isWalkable(25, 1));
    }

    @Test
    public void theEventQueueHoldsFiveAndRunsTheFirstWithItsOwnCopyOfTheRow()
    {
        int machine = map.findMachine(0, 0);
        assertTrue(game.queueEvent(4, machine, 0));
        loader.loadValues(12, 4, null);
        for(int i = 0; i < 4; i++)
            assertTrue(game.queueEvent(12, 0, 0));
        // One event plus four fill the five places, so a sixth is refused.
        assertFalse("the queue is full", game.queueEvent(12, 0, 0));
        EventSlot first = game.slots[game.queue[0]];
        assertEquals(1, first.type);
        // Two values means the row had two entries between its kind and the -1000 end marker.
        assertEquals(2, first.data.length);
        assertEquals("the row as it was", 10, first.data[0]);
        // Ticks until queueTop moves off 4, then one more tick runs the next event.
        while(game.queueTop == 4)
            game.tick();
        game.tick();
        assertEquals("the message of the next event", 412, MessageBox.getId());
    }

    @Test
    public void goldPaidInCountsAsIncomeAndTheBillsTakeTheChapterFee()
    {
        game.addGold(1000);
        game.addGold(-200);
        assertEquals(800, game.gold);
        assertEquals(1000, game.accounts[1]);
        game.accounts[2] = 100;
        assertTrue(game.settleRound());
        assertEquals("fee of the first chapter", 500, game.gold);
        // Balance 600 takes off the 100 set in accounts[2] and the 300 that gold lost, from 800 to
        // 500.
        assertEquals(1000 - 100 - 300, game.accounts[0]);
        assertEquals(0, game.accounts[1]);
        game.gold = 100;
        assertFalse("not enough to pay", game.settleRound());
        assertTrue(game.gold < 0);
    }

    @Test
    public void aPoliceRaidSendsEveryCustomerHomeAndFreesTheirSeats()
    {
        for(int i = 0; i < 6; i++)
        {
            game.units[i].reset();
            game.units[i].seat = i;
            map.seats[i][3] = 1;
        }
        game.unitCount = 6;
        // One cheater, at seat 1 in zone 0.
        map.cheaters[0][0] = 1;
        map.cheaters[0][1] = 0;
        assertTrue(game.queueEvent(23, 0, 0));
        game.tick();
        assertEquals(453, MessageBox.getId());
        assertEquals(3, MessageBox.intArgs[0]);
        assertEquals(0, game.unitCount);
        for(int i = 0; i < 6; i++)
            assertEquals(0, map.seats[i][3]);
        assertEquals(-1, map.cheaters[0][0]);
    }

    @Test
    public void fewerComplaintsEarnMoreStars()
    {
        // No complainers give 5 stars, 9 give 4 and 40 give none.
        assertEquals(5, game.getStarCount());
        game.complainerCount = 9;
        assertEquals(4, game.getStarCount());
        game.complainerCount = 40;
        assertEquals(0, game.getStarCount());
    }
}
