/*
 * Runs one game session as a tick-driven simulation. When the event queue is empty, tick spawns
 * units, walks them between entrances, machine seats and facilities, pays gold while they sit at
 * machines, counts down promotions and triggers hints and timed incidents (cheaters,
 * troublemakers, robbery). When the queue holds an event, only the head event runs and the
 * simulation pauses. Units live in a fixed pool of 350: the first unitCount entries are live
 * visitors, kept contiguous by removeUnit, and entries 320 to 349 are wandering bonus units.
 * initGame must run before tick, and saveGame and loadGame must keep one field order.
 */
import java.util.Random;

public final class GameLogic {
    public GameMap map;
    public DataLoader dataLoader;
    public AnimationSet unitAnimations;
    public AnimationSet machineEffects;
    public AnimationSet objectEffects;
    public TextRenderer textRenderer;
    public Storage storage;
    /**
     * Fixed pool of 350 units. Entries below unitCount are live visitors, which spawnUnit caps at
     * 320. Entries 320 to 349 are reserved for the bonus units that spawnBonusUnits places and
     * updateUnits moves in a separate loop.
     */
    public Unit[] units;
    /**
     * Five event records behind the queue. allocSlot hands out the first one whose type is -1, and
     * freeSlot clears it when its event ends.
     */
    public EventSlot[] slots;
    public int gold;
    public int[] upgrades;
    public int[] hintsShown;
    /**
     * Round ledger. Index 0 holds the balance from the last successful settleRound, and index 1
     * collects every positive amount credited by addGold. Indices 2 to 4 collect machine and
     * facility, upgrade and promotion spending from applyAction. settleRound subtracts indices 2
     * to 5 from index 1 and then zeroes indices 1 to 5.
     */
    public int[] accounts;
    /**
     * Gold earned per machine kind, added alongside addGold while units sit at machines.
     */
    public int[] incomes;
    /**
     * Number of active live units holding each complaint type 0 to 6. The counts are current only
     * right after recountComplaints.
     */
    public int[] complaintCounts;
    /**
     * One row per incident type. Column 0 is its state: 0 idle, 1 armed, and 2 for incidents 1 and
     * 2 after their first successful occurrence. Column 1 counts simulation ticks since the last
     * trigger.
     */
    public int[][] incidentTimers;
    /**
     * Tick thresholds per incident type, with one column per stage, read from tables 100 to 104.
     * stage must stay 0 to 4 to index them.
     */
    public int[][] incidentIntervals;
    /**
     * Per stage, six ascending thresholds on a 1 to 99 roll that assignRoute uses to pick the next
     * destination state.
     */
    public int[][] destinationChances;
    /**
     * Gold paid every eighth tick to a seated unit. Rows are the upgrades[3] level (0 to 2) and
     * columns are the machine kind of the seat.
     */
    public int[][] incomeRates;
    public String[] versionText;
    public int mode;
    public int loadedLanguage;
    public int robberyDelay;
    public int tutorialStep = 0;
    /**
     * Slot indices in arrival order. queue[0] is the event that tick runs, and queueTop is the
     * index of the last entry, -1 when the queue is empty.
     */
    public int[] queue;
    public int queueTop;
    public int lastOpenChallenge;
    public int unitCount;
    public int complainerCount;
    public int spawned;
    public int stage;
    public int currentMenu;
    public int chapter;
    /**
     * Camera scroll target in pixels, with the signed per-tick steps below. setTarget sets them
     * and moveTowardTarget uses them while moving is true.
     */
    public int targetX;
    public int targetY;
    public int stepX;
    public int stepY;
    public boolean challengeMode;
    public boolean continuing;
    public boolean cheatEnabled;
    /**
     * True while a catch event started by sendSecurity or sendBouncers plays. Both refuse to start
     * another catch until the type 7 event clears this flag.
     */
    public boolean catchRunning;
    public boolean moving;
    public boolean menuOpen;
    public boolean hintsOn;
    /**
     * Shared generator behind randomInt. Every instance uses this one static sequence, which the
     * constructor creates and initGame reseeds from the clock.
     */
    public static Random random;
    public int challenge;
    public boolean complaintWarningDue;
    /**
     * Simulated ticks in the current round. From 1920 on, tick shows an end-of-round message
     * instead of simulating.
     */
    public int chapterTicks;
    public int menuLevel;
    public int spawnTimer;
    /**
     * Rows revealed so far for menu levels 0 and 1. revealMenuRow raises them one at a time and
     * setMenuLevel resets them.
     */
    public int[] menuRowsShown;

	/**
	 * Three light cycles for the map decorations. tick only uses the length of each row: a
	 * decoration stays in its pattern until its frame counter reaches that length.
	 */
	public int[][] lightPatterns = {
		{
			0, 1, 1, 1, 0, 2, 2, 2
		},

		{
			0, 3, 3, 4, 4, 3, 3, 4, 4, 3, 3, 4, 4
		},

		{
			0, 5, 5, 6, 6, 7, 7
		}
	};

    /**
     * One row per stage listing the item ids that menu lists 2 to 5 offer. getMaxCount reads the
     * row length and getValue turns a menu row into an item id, so rows must exist for stages 0 to
     * 4.
     */
    public int[][] machineChoices = {{ 0, 1 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3, 4, 5 }, { 0, 1, 2, 3, 4, 5 }};
    public int[][] facilityChoices = {{ 2, 3 }, { 2, 3, 4 }, { 2, 3, 4, 1 }, { 2, 3, 4, 1, 0 }, { 2, 3, 4, 1, 0 }};
    public int[][] campaignChoices = {{ 1 }, { 0, 1, 3, 4 }, { 0, 1, 2, 3, 4, 5 }, { 0, 1, 2, 3, 4, 5 }, { 0, 1, 2, 3, 4, 5 }};
    public int[][] upgradeChoices = {{ 4 }, { 4 }, { 4 }, { 0, 1, 2, 3, 4 }, { 0, 1, 2, 3 }};

    /**
     * Sound request for this frame, -1 for none. moveTowardTarget resets it when it starts, so a
     * request only survives if it is set after that call in the same tick.
     */
    public static int pendingSound;
    public int[] options;
    /**
     * Nine spawn-limit bonuses in three groups of three, one group each for upgrades[0],
     * upgrades[1] and upgrades[2]. spawnUnit reads the entry at group offset 0, 3 or 6 plus the
     * level, so those levels must stay 0 to 2.
     */
    public int[] spawnLimitBonuses;
    /**
     * Spawn delay reductions by upgrade level. tick subtracts eight tenths of the entry for each
     * of the first three upgrades.
     */
    public int[] spawnSpeedups;
    /**
     * Chosen robbery seat: index 0 is its zone, 1 its seat index, and 2 and 3 its tile
     * coordinates.
     */
    public int[] robberyTarget;
    public int[] spawnLimits;
    public int[][] cheaterMarks;
    public int[] spawnIntervals;
    public int[][] troublemakerMarks;
    /**
     * Nine counters, one per screen-sized zone of a 3 by 3 grid, with zone = row * 3 + column.
     * Placing a cheater or troublemaker raises its zone's counter and clearing it lowers the
     * counter.
     */
    public int[] zoneAlerts;
    /**
     * Up to 20 troublemakers, each stored as unit index, zone and seat. Live rows are packed at
     * the front, and the first row with -1 in column 0 ends the list for the scanning methods.
     */
    public int[][] troublemakers;

    /**
     * Builds the subsystems and event slots but not the unit pool, so initGame must run before
     * tick. options start as {1, -1} until loadSettings replaces them.
     */
    public GameLogic(DataLoader loader, TextRenderer textRenderer) {
        this.dataLoader = loader;
        this.textRenderer = textRenderer;
        random = new Random();
        this.map = new GameMap(this.dataLoader);
        this.unitAnimations = new AnimationSet(this.dataLoader);
        this.machineEffects = new AnimationSet(this.dataLoader);
        this.objectEffects = new AnimationSet(this.dataLoader);
        this.storage = new Storage();
        this.units = new Unit[350];
        this.slots = new EventSlot[5];

        // The slots must exist before resetSlots calls clear on each of them.
        for(int i = 0; i < 5; ++i) {
            this.slots[i] = new EventSlot();
        }

        this.options = new int[2];
        this.options[0] = 1;
        this.options[1] = -1;
        this.resetSlots();
        this.continuing = false;
        this.challengeMode = false;
        this.challenge = 0;
        this.lastOpenChallenge = 0;
        this.loadedLanguage = -1;
        this.mode = 10;
    }

    /**
     * Resets all per-game state and copies balance tables out of the DataLoader. Each
     * loadValues(id, 2, null) is followed straight away by reads of dataLoader.tables[2], so the
     * values are copied before the next load.
     */
    public final void initGame() {
        random.setSeed(System.currentTimeMillis());
        this.currentMenu = -1;
        this.menuRowsShown = new int[2];
        this.complaintCounts = new int[7];

        int i;
        // Replaces every pool entry with a fresh Unit, including the 30 bonus entries.
        for(i = 0; i < 350; ++i) {
            this.units[i] = new Unit();
        }

        this.resetSlots();
        this.menuRowsShown[0] = 0;
        this.menuRowsShown[1] = 0;
        pendingSound = -1;
        this.incidentTimers = new int[5][2];
        this.incidentIntervals = new int[5][5];

        for(i = 0; i < 5; ++i) {
            this.incidentTimers[i][0] = 0;
            this.incidentTimers[i][1] = 0;
            // Table 100 + i holds incident i's threshold for each of the five stages.
            this.dataLoader.loadValues(100 + i, 2, null);
            this.incidentIntervals[i][0] = this.dataLoader.tables[2][0];
            this.incidentIntervals[i][1] = this.dataLoader.tables[2][1];
            this.incidentIntervals[i][2] = this.dataLoader.tables[2][2];
            this.incidentIntervals[i][3] = this.dataLoader.tables[2][3];
            this.incidentIntervals[i][4] = this.dataLoader.tables[2][4];
        }

        this.spawnIntervals = new int[5];
        this.dataLoader.loadValues(20, 2, null);

        for(i = 0; i < 5; ++i) {
            this.spawnIntervals[i] = this.dataLoader.tables[2][i];
        }

        this.spawnSpeedups = new int[3];
        this.dataLoader.loadValues(21, 2, null);

        for(i = 0; i < 3; ++i) {
            this.spawnSpeedups[i] = this.dataLoader.tables[2][i];
        }

        this.spawnLimits = new int[5];
        this.dataLoader.loadValues(22, 2, null);

        for(i = 0; i < 5; ++i) {
            this.spawnLimits[i] = this.dataLoader.tables[2][i];
        }

        // Nine entries are three upgrades by three levels, matching spawnUnit's offsets 0, 3 and
        // 6.
        this.spawnLimitBonuses = new int[9];
        this.dataLoader.loadValues(23, 2, null);

        for(i = 0; i < 9; ++i) {
            this.spawnLimitBonuses[i] = this.dataLoader.tables[2][i];
        }

        this.accounts = new int[6];
        this.gold = 0;
        this.complainerCount = 0;
        this.unitCount = 0;
        this.spawned = 0;
        this.spawnTimer = 0;
        this.menuLevel = 0;
        this.chapter = 0;
        this.chapterTicks = 0;
        this.hintsOn = false;
        this.menuOpen = false;
        this.moving = false;
        this.catchRunning = false;
        this.complaintWarningDue = false;
        this.targetX = 0;
        this.targetY = 0;
        this.stepX = 0;
        this.stepY = 0;
        this.stage = 0;
        this.upgrades = new int[4];

        for(i = 0; i < 4; ++i) {
            this.upgrades[i] = 0;
        }

        this.hintsShown = new int[23];

        for(i = 0; i < 23; ++i) {
            this.hintsShown[i] = 0;
        }

        // Table 90 + stage holds the six cumulative destination thresholds for that stage.
        this.destinationChances = new int[5][6];

        for(i = 0; i < 5; ++i) {
            this.dataLoader.loadValues(90 + i, 2, null);
            this.destinationChances[i][0] = this.dataLoader.tables[2][0];
            this.destinationChances[i][1] = this.dataLoader.tables[2][1];
            this.destinationChances[i][2] = this.dataLoader.tables[2][2];
            this.destinationChances[i][3] = this.dataLoader.tables[2][3];
            this.destinationChances[i][4] = this.dataLoader.tables[2][4];
            this.destinationChances[i][5] = this.dataLoader.tables[2][5];
        }

        this.incomeRates = new int[3][6];

        // Tables 10 to 12 give the income per machine kind for upgrades[3] levels 0 to 2.
        for(i = 0; i < 3; ++i) {
            this.dataLoader.loadValues(10 + i, 2, null);
            this.incomeRates[i][0] = this.dataLoader.tables[2][0];
            this.incomeRates[i][1] = this.dataLoader.tables[2][1];
            this.incomeRates[i][2] = this.dataLoader.tables[2][2];
            this.incomeRates[i][3] = this.dataLoader.tables[2][3];
            this.incomeRates[i][4] = this.dataLoader.tables[2][4];
            this.incomeRates[i][5] = this.dataLoader.tables[2][5];
        }

        this.zoneAlerts = new int[9];

        for(i = 0; i < 9; ++i) {
            this.zoneAlerts[i] = 0;
        }

        // -1 in column 0 marks an empty troublemaker row and ends the list.
        this.troublemakers = new int[20][3];

        for(i = 0; i < 20; ++i) {
            this.troublemakers[i][0] = -1;
            this.troublemakers[i][1] = -1;
            this.troublemakers[i][2] = -1;
        }

        // These arrays start zero-filled, and clearMarks sets their rows to -1.
        this.cheaterMarks = new int[10][3];
        this.troublemakerMarks = new int[100][3];
        this.robberyTarget = new int[4];
        this.robberyDelay = 0;
        this.incomes = new int[6];

        for(i = 0; i < 6; ++i) {
            this.incomes[i] = 0;
        }

    }

    /**
     * Writes -1 into every column of the first ten cheater-mark rows and the first twenty
     * troublemaker-mark rows.
     */
    public final void clearMarks() {
        int i;
        for(i = 0; i < 10; ++i) {
            this.cheaterMarks[i][0] = -1;
            this.cheaterMarks[i][1] = -1;
            this.cheaterMarks[i][2] = -1;
        }

        for(i = 0; i < 20; ++i) {
            this.troublemakerMarks[i][0] = -1;
            this.troublemakerMarks[i][1] = -1;
            this.troublemakerMarks[i][2] = -1;
        }

    }

    /**
     * Empties the queue by giving it a fresh five-entry array with queueTop -1, then clears every
     * slot so allocSlot sees them as free.
     */
    private void resetSlots() {
        this.queue = null;
        this.queue = new int[5];
        this.queueTop = -1;

        for(int i = 0; i < 5; ++i) {
            this.slots[i].clear();
        }

    }

    /**
     * Drops the unit pool and the arrays initGame allocated, clears the map and unloads DataLoader
     * tables 2, 3 and 4, which this class reads. initGame must run again before the next tick.
     * Options, slots and the per-stage choice tables are kept.
     */
    public final void release() {
        for(int i = 0; i < 350; ++i) {
            this.units[i] = null;
        }

        this.queueTop = -1;
        this.troublemakers = null;
        this.zoneAlerts = null;
        this.spawnSpeedups = null;
        this.spawnIntervals = null;
        this.incomeRates = null;
        this.menuRowsShown = null;
        this.complaintCounts = null;
        this.upgrades = null;
        this.destinationChances = null;
        this.hintsShown = null;
        this.accounts = null;
        this.incidentTimers = null;
        this.incidentIntervals = null;
        this.cheaterMarks = null;
        this.troublemakerMarks = null;
        this.robberyTarget = null;
        this.incomes = null;
        this.map.clear();
        this.unitAnimations.release();
        this.dataLoader.unload(2);
        this.dataLoader.unload(3);
        this.dataLoader.unload(4);
        this.challengeMode = false;
    }

    /**
     * Reserves a free slot, appends it to the queue and returns its index, or returns -1 when five
     * events are already queued. For example, with queueTop at 1 the new slot lands in queue[2]
     * and queueTop becomes 2.
     */
    private int allocSlot() {
        if (this.queueTop + 1 >= 5) {
            return -1;
        } else {
            int slot = -1;

            for(int i = 0; i < 5; ++i) {
                if (this.slots[i].type == -1) {
                    slot = i;
                    break;
                }
            }

            ++this.queueTop;
            this.queue[this.queueTop] = slot;
            return slot;
        }
    }

    /**
     * Removes the head event first in, first out, clears its slot and shifts queue entries 1 to 4
     * down by one. Returns the freed slot, or -1 when the queue is empty. Stale entries beyond
     * queueTop after the shift are never read, because readers stop at queueTop.
     */
    private int freeSlot() {
        if (this.queueTop < 0) {
            return -1;
        } else {
            int slot = this.queue[0];
            this.slots[slot].clear();
            --this.queueTop;

            for(int i = 0; i < 4; ++i) {
                this.queue[i] = this.queue[i + 1];
            }

            return slot;
        }
    }

    /**
     * Raises one zone counter. A negative zone is ignored, so empty cheater rows holding zone -1
     * pass through without effect.
     */
    private void addZoneAlert(int zone) {
        if (zone < 0) {
            return;
        }

        ++this.zoneAlerts[zone];
    }

    /**
     * Stores the mode and the loading flag. Mode 21 opens menu 1 and mode 20 closes the menu;
     * canPerform and getMaxCount check this through currentMenu.
     */
    public final void setRunMode(int newMode, boolean loading) {
        this.mode = newMode;
        CasinoCanvas.loading = loading;
        if (loading) {
            // Requests a garbage collection while the loading screen is shown.
            System.gc();
        }

        if (this.mode == 21) {
            this.currentMenu = 1;
            this.menuOpen = true;
        } else if (this.mode == 20) {
            this.currentMenu = -1;
            this.menuOpen = false;
        }

    }

    /**
     * Moving to the same or a deeper level restarts that level's row reveal from zero. Moving back
     * keeps the parent's count, so the parent menu stays fully shown.
     */
    public final void setMenuLevel(int index) {
        if (this.menuLevel <= index) {
            this.menuRowsShown[index] = 0;
        }

        this.menuLevel = index;
    }

    /**
     * Appends one live unit at index unitCount and returns true. Returns false without spawning
     * when the hard cap of 320 or the stage limit plus upgrade bonuses is reached.
     */
    private boolean spawnUnit() {
        if (this.unitCount >= 320) {
            return false;
        } else {
            // Example: upgrades {1, 0, 2} pick entries 1, 3 and 8. If those hold 5, 0 and 10 and
            // spawnLimits[stage] is 40, spawning stops at 55 units.
            int bonus = this.spawnLimitBonuses[this.upgrades[0]] + this.spawnLimitBonuses[3 + this.upgrades[1]] + this.spawnLimitBonuses[6 + this.upgrades[2]];
            if (this.unitCount >= this.spawnLimits[this.stage] + bonus) {
                return false;
            } else {
                // Reuses the Unit object at the end of the live range; reset prepares it for a new
                // visit.
                this.units[this.unitCount].reset();
                ++this.unitCount;
                ++this.spawned;
                return true;
            }
        }
    }

    /**
     * Removes a live unit by shifting the later units down one place, which keeps the live range
     * contiguous. Indexes 320 and above, the bonus range, are ignored.
     */
    private void removeUnit(int index) {
        if (index >= 320) {
            return;
        }

        // Clearing the complaint first keeps complainerCount matched to the units that still
        // exist.
        this.setComplaint(index, -1);
        if (index < 319) {
            for(int i = index; i < 319; ++i) {
                this.units[i] = this.units[i + 1];

                // Troublemaker rows store unit indexes, so each stored index above the removed one
                // moves down with its unit. Example: removing unit 5 turns a stored 9 into 8.
                // Because i rises, an entry already moved to i is not matched again.
                for(int j = 0; j < 20; ++j) {
                    if (this.troublemakers[j][0] == i + 1) {
                        --this.troublemakers[j][0];
                    }
                }
            }
        }

        // After the shift, units[318] and units[319] point at the same object, so the last entry
        // gets a new Unit to keep them distinct.
        this.units[319] = null;
        this.units[319] = new Unit();
        --this.unitCount;
    }

    /**
     * True when gold is already negative, or would go negative after this chapter's cost (entry 0
     * of table 110 + chapter). Example: gold 300 and cost 500 give 300 - 500 < 0, so it returns
     * true.
     */
    private boolean lacksGold() {
        if (this.gold < 0) {
            return true;
        } else {
            this.dataLoader.loadValues(110 + this.chapter, 2, null);
            int cost = this.dataLoader.tables[2][0];
            return this.gold - cost < 0;
        }
    }

    /**
     * Charges the chapter cost. If gold stays non-negative, it stores the round balance in
     * accounts[0], zeroes the round totals and returns true. If gold goes negative, the deduction
     * stays, the ledger is left as it was, and it returns false.
     */
    public final boolean settleRound() {
        this.dataLoader.loadValues(110 + this.chapter, 2, null);
        int cost = this.dataLoader.tables[2][0];
        this.gold -= cost;
        // Example: income 2000, spending 300 + 0 + 500 + 0 and cost 400 give a balance of 2000 -
        // 1200 = 800.
        int balance = this.accounts[1] - (this.accounts[2] + this.accounts[3] + this.accounts[4] + this.accounts[5] + cost);
        if (this.gold < 0) {
            return false;
        } else {
            this.accounts[0] = balance;
            this.accounts[1] = 0;
            this.accounts[2] = 0;
            this.accounts[3] = 0;
            this.accounts[4] = 0;
            this.accounts[5] = 0;
            return true;
        }
    }

    /**
     * Counts owned facilities of a kind from column 0 of the facility rows. Kind 0 starts at 1
     * because row 0 counts without a check. Kind 2 covers rows 3 and 4, and kinds 1, 3 and 4 map
     * to rows 2, 5 and 6. Unknown kinds return 0.
     */
    private int countOwned(int kind) {
        int count = 0;
        switch(kind) {
            case 0:
                count = 1;
                if (this.map.facilities[1][0] == 1) {
                    ++count;
                }
                break;
            case 1:
                if (this.map.facilities[2][0] == 1) {
                    ++count;
                }
                break;
            case 2:
                if (this.map.facilities[3][0] == 1) {
                    ++count;
                }

                if (this.map.facilities[4][0] == 1) {
                    ++count;
                }
                break;
            case 3:
                if (this.map.facilities[5][0] == 1) {
                    ++count;
                }
                break;
            case 4:
                if (this.map.facilities[6][0] == 1) {
                    ++count;
                }
                break;
            default:
                break;
        }

        return count;
    }

    /**
     * Admits one visitor by raising the occupancy in column 2 and returns true, or returns false
     * when full. Kinds 0 and 2 count all visitors on rows 0 and 3, and owning a second facility of
     * the kind raises the cap from 20 to 150. Kinds 1 and 3 cap at 20 and kind 4 at 200.
     * updateUnits lowers the same row when the visitor leaves.
     */
    private boolean tryEnterFacility(int kind) {
        switch(kind) {
            case 0:
                if (this.countOwned(kind) == 1 && this.map.facilities[0][2] < 20) {
                    ++this.map.facilities[0][2];
                    return true;
                }

                if (this.countOwned(kind) == 2 && this.map.facilities[0][2] < 150) {
                    ++this.map.facilities[0][2];
                    return true;
                }
                break;
            case 1:
                if (this.map.facilities[2][2] < 20) {
                    ++this.map.facilities[2][2];
                    return true;
                }
                break;
            case 2:
                if (this.countOwned(kind) == 1 && this.map.facilities[3][2] < 20) {
                    ++this.map.facilities[3][2];
                    return true;
                }

                if (this.countOwned(kind) == 2 && this.map.facilities[3][2] < 150) {
                    ++this.map.facilities[3][2];
                    return true;
                }
                break;
            case 3:
                if (this.map.facilities[5][2] < 20) {
                    ++this.map.facilities[5][2];
                    return true;
                }
                break;
            case 4:
                if (this.map.facilities[6][2] < 200) {
                    ++this.map.facilities[6][2];
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Sets the ownership flag for a kind. Kind 2 fills row 3 first and fills row 4 only once row 3
     * is owned.
     */
    private void markOwned(int kind) {
        switch(kind) {
            case 0:
                this.map.facilities[1][0] = 1;
                break;
            case 1:
                this.map.facilities[2][0] = 1;
                break;
            case 2:
                if (this.map.facilities[3][0] == 1) {
                    this.map.facilities[4][0] = 1;
                } else {
                    this.map.facilities[3][0] = 1;
                }
                break;
            case 3:
                this.map.facilities[5][0] = 1;
                break;
            case 4:
                this.map.facilities[6][0] = 1;
                break;
            default:
                break;
        }

    }

    /**
     * Returns the facility row that can be bought next for a kind, or -1. Every row except row 3
     * needs a minimum stage, and kind 2 offers row 4 only after row 3 is owned.
     */
    public final int findUnlockable(int kind) {
        switch(kind) {
            case 0:
                if (this.map.facilities[1][0] == 0 && this.stage >= 4) {
                    return 1;
                }
                break;
            case 1:
                if (this.map.facilities[2][0] == 0 && this.stage >= 3) {
                    return 2;
                }
                break;
            case 2:
                if (this.map.facilities[3][0] == 0) {
                    return 3;
                }

                if (this.map.facilities[4][0] == 0 && this.stage >= 4) {
                    return 4;
                }
                break;
            case 3:
                if (this.map.facilities[5][0] == 0 && this.stage >= 1) {
                    return 5;
                }
                break;
            case 4:
                if (this.map.facilities[6][0] == 0 && this.stage >= 2) {
                    return 6;
                }
                break;
            default:
                break;
        }

        return -1;
    }

    /**
     * True when the promotion is not running (column 0 is 0) and its prerequisite holds.
     * Promotions 0 and 2 need a minimum stage, 1 needs facility row 3 or 4, 3 and 4 need row 5,
     * and 5 needs row 6. Once the facility is owned, a false result here means the promotion is
     * running.
     */
    public final boolean canResearch(int promotion) {
        switch(promotion) {
            case 0:
                if (this.map.promotions[0][0] == 0 && this.stage >= 1) {
                    return true;
                }
                break;
            case 1:
                if (this.map.promotions[1][0] == 0 && (this.map.facilities[3][0] == 1 || this.map.facilities[4][0] == 1)) {
                    return true;
                }
                break;
            case 2:
                if (this.map.promotions[2][0] == 0 && this.stage >= 2) {
                    return true;
                }
                break;
            case 3:
                if (this.map.promotions[3][0] == 0 && this.map.facilities[5][0] == 1) {
                    return true;
                }
                break;
            case 4:
                if (this.map.promotions[4][0] == 0 && this.map.facilities[5][0] == 1) {
                    return true;
                }
                break;
            case 5:
                if (this.map.promotions[5][0] == 0 && this.map.facilities[6][0] == 1) {
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Whether a menu item can be used now: menu 0 needs an available machine, 1 an unlockable
     * facility, 2 a startable promotion and 3 an upgrade with room. Other menus always pass, and
     * nothing passes while no menu is open.
     */
    public final boolean canPerform(int menu, int item) {
        if (this.currentMenu == -1) {
            return false;
        } else {
            switch(menu) {
                case 0:
                    if (this.map.findMachine(item, this.stage) == -1) {
                        return false;
                    }
                    break;
                case 1:
                    if (this.findUnlockable(item) == -1) {
                        return false;
                    }
                    break;
                case 2:
                    if (!this.canResearch(item)) {
                        return false;
                    }
                    break;
                case 3:
                    if (!this.hasUpgradeRoom(item)) {
                        return false;
                    }
                    break;
                default:
                    break;
            }

            return true;
        }
    }

    /**
     * While promotion 4 runs, places 6, 12, 18 or 27 bonus units for stages 1 to 4, and none at
     * stage 0, in the reserved range from 320. The largest count, 27, fits the 30 reserved
     * entries. Kind 0 makes assignRoute send them only between entrances.
     */
    public final void spawnBonusUnits() {
        if (this.map.promotions[4][0] == 0) {
            return;
        } else {
            int count = 0;
            switch(this.stage) {
                case 1:
                    count = 6;
                    break;
                case 2:
                    count = 12;
                    break;
                case 3:
                    count = 18;
                    break;
                case 4:
                    count = 27;
                    break;
                default:
                    break;
            }

            for(int i = 0; i < count; ++i) {
                this.units[320 + i].reset();
                this.units[320 + i].kind = 0;
                int pick = randomInt(0, this.map.entranceOrder.length);
                this.units[320 + i].x = this.map.entrances[this.map.entranceOrder[pick]][0] * this.map.tileWidth;
                this.units[320 + i].y = this.map.entrances[this.map.entranceOrder[pick]][1] * this.map.tileHeight;
            }

        }
    }

    /**
     * Deactivates all 30 reserved bonus entries.
     */
    private void clearBonusUnits() {
        for(int i = 0; i < 30; ++i) {
            this.units[320 + i].active = false;
        }

    }

    /**
     * Number of rows for a menu level and list. Level 0 always has 6. Level 1 takes lists 2 to 5
     * from the current stage's choice row, and fixes lists 6 and 7 at 4 and 3. Example: stage 1,
     * list 3 gives facilityChoices[1].length, which is 3.
     */
    public final int getMaxCount(int menu, int list) {
        if (this.currentMenu == -1) {
            return 0;
        } else {
            int count = 0;
            switch(menu) {
                case 0:
                    count = 6;
                    break;
                case 1:
                    switch(list) {
                        case 2:
                            count = this.machineChoices[this.stage].length;
                            break;
                        case 3:
                            count = this.facilityChoices[this.stage].length;
                            break;
                        case 4:
                            count = this.campaignChoices[this.stage].length;
                            break;
                        case 5:
                            count = this.upgradeChoices[this.stage].length;
                            break;
                        case 6:
                            count = 4;
                            break;
                        case 7:
                            count = 3;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            return count;
        }
    }

    /**
     * Maps a visible row to an item id; lists 6 and 7 use the row number itself. Example: stage 2,
     * list 3, row 3 gives facilityChoices[2][3], which is 1. index must be below getMaxCount for
     * the same list.
     */
    public final int getValue(int index, int list) {
        int value = 0;
        switch(list) {
            case 2:
                value = this.machineChoices[this.stage][index];
                break;
            case 3:
                value = this.facilityChoices[this.stage][index];
                break;
            case 4:
                value = this.campaignChoices[this.stage][index];
                break;
            case 5:
                value = this.upgradeChoices[this.stage][index];
                break;
            case 6:
            case 7:
                value = index;
                break;
            default:
                break;
        }

        return value;
    }

    /**
     * Table 50 + upgrade, indexed by stage, gives the cap. Upgrades 0 to 3 compare their level
     * with it. Upgrade 4, the stage advance that applyAction performs, compares the current stage
     * instead. Example: upgrades[2] at 1 with a stage cap of 2 leaves room.
     */
    public final boolean hasUpgradeRoom(int upgrade) {
        boolean room = false;
        this.dataLoader.loadValues(50 + upgrade, 2, null);
        switch(upgrade) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (this.upgrades[upgrade] < this.dataLoader.tables[2][this.stage]) {
                    room = true;
                }
                break;
            case 4:
                if (this.stage < this.dataLoader.tables[2][this.stage]) {
                    room = true;
                }
                break;
            default:
                break;
        }

        return room;
    }

    /**
     * Adds an amount and clamps the total at 100000000 once it would pass 99999999. Returns false,
     * without undoing the change, when the result is negative. Only a positive amount with a
     * non-negative result is booked as income in accounts[1]. Example: gold 99999990 plus 20 is
     * stored as 100000000.
     */
    public final boolean addGold(int amount) {
        if (this.gold + amount > 99999999) {
            this.gold = 100000000;
        } else {
            this.gold += amount;
        }

        if (this.gold < 0) {
            return false;
        } else {
            if (amount > 0) {
                this.accounts[1] += amount;
            }

            return true;
        }
    }

    /**
     * Rebuilds complaintCounts from zero. Only active live units are counted, so units inside a
     * facility, which are inactive, are left out.
     */
    public final void recountComplaints() {
        int i;
        for(i = 0; i < 7; ++i) {
            this.complaintCounts[i] = 0;
        }

        for(i = 0; i < this.unitCount; ++i) {
            if (this.units[i].active && this.units[i].complaint != -1) {
                ++this.complaintCounts[this.units[i].complaint];
            }
        }

    }

    /**
     * Rating from the number of complainers: 5 at zero, 4 below 10, 3 below 20, 2 below 30, 1
     * below 40, otherwise 0. Example: 15 complainers give 3.
     */
    public final int getStarCount() {
        int tier = 0;
        if (this.complainerCount == 0) {
            tier = 5;
        } else if (this.complainerCount < 10) {
            tier = 4;
        } else if (this.complainerCount < 20) {
            tier = 3;
        } else if (this.complainerCount < 30) {
            tier = 2;
        } else if (this.complainerCount < 40) {
            tier = 1;
        }

        return tier;
    }

    /**
     * Loads the event definition into table 4, then reserves a slot and hands it the event id,
     * definition, param and counter. When the queue is full it returns false and the event is
     * dropped.
     */
    public final boolean queueEvent(int event, int param, int counter) {
        this.dataLoader.loadValues(event, 4, null);
        int slot;
        if ((slot = this.allocSlot()) == -1) {
            return false;
        } else {
            this.slots[slot].set(event, this.dataLoader.tables[4], param, counter);
            return true;
        }
    }

    /**
     * Advances one frame. While any event is queued, only the head event runs, so spawning, unit
     * movement and chapterTicks stay paused until the queue drains.
     */
    public final void tick() {
        if (this.queueTop == -1) {
            ++this.chapterTicks;
            // From tick 1920 on, each tick shows the end-of-round message instead of simulating.
            // Challenge mode shows the result of isObjectiveMet; otherwise lacksGold chooses
            // between two messages.
            if (this.chapterTicks >= 1920) {
                if (this.challengeMode) {
                    if (this.isObjectiveMet()) {
                        // (screenWidth - 133) >> 1 centres a 133 by 91 box, because subtraction
                        // binds tighter than the shift. On a 240 pixel wide screen the box starts
                        // at x 53.
                        MessageBox.show(2, 1, 12, CasinoCanvas.screenWidth - 133 >> 1, CasinoCanvas.screenHeight - 91 >> 1, 133, 91);
                    } else {
                        MessageBox.show(2, 1, 13, CasinoCanvas.screenWidth - 133 >> 1, CasinoCanvas.screenHeight - 91 >> 1, 133, 91);
                    }
                } else if (this.lacksGold()) {
                    MessageBox.show(2, 1, 274, CasinoCanvas.screenWidth - 133 >> 1, CasinoCanvas.screenHeight - 91 >> 1, 133, 91);
                } else {
                    pendingSound = 2;
                    MessageBox.show(2, 1, 273, CasinoCanvas.screenWidth - 133 >> 1, CasinoCanvas.screenHeight - 91 >> 1, 133, 91);
                }
            } else {
                // Counts down one per tick. Below zero, a spawn is attempted and the delay
                // restarts even when the unit cap blocked the spawn.
                --this.spawnTimer;
                if (this.spawnTimer < 0) {
                    this.spawnUnit();
                    // The new delay is the stage interval times 8 minus eight tenths of each
                    // upgrade's speedup. Example: interval 10 and speedups 5, 5 and 0 give 80 - 4
                    // - 4 - 0 = 72 ticks.
                    this.spawnTimer = this.spawnIntervals[this.stage] * 8;

                    for(int i = 0; i < 3; ++i) {
                        this.spawnTimer -= this.spawnSpeedups[this.upgrades[i]] * 8 / 10;
                    }
                }

                // In tutorial step 1 the camera follows the first unit, centring it in the view.
                // setTarget ignores the request while a scroll is still under way.
                if (this.tutorialStep == 1 && this.units[0].active) {
                    this.setTarget(this.map.toTileX(this.units[0].x) - (this.map.viewWidth >> 1), this.map.toTileY(this.units[0].y) - (this.map.viewHeight >> 1), this.units[0].speed);
                }
                this.moveTowardTarget();
                this.updateUnits();
                this.updateCampaigns();
                this.tickAnimations();

                // Decoration rows hold a pattern index in column 1 and a frame counter in column
                // 2. Past the end of its pattern, a decoration has a 10 percent chance each tick
                // to restart in the next pattern, wrapping from 2 back to 0.
                for(int i = 0; i < 19; ++i) {
                    ++this.map.decorations[i][2];
                    if (this.map.decorations[i][2] >= this.lightPatterns[this.map.decorations[i][1]].length && randomInt(0, 100) < 10) {
                        this.map.decorations[i][2] = 0;
                        ++this.map.decorations[i][1];
                        if (this.map.decorations[i][1] > 2) {
                            this.map.decorations[i][1] = 0;
                        }
                    }
                }

                this.checkMilestones();
            }
        } else {
            this.runCurrentEvent();
        }
    }

    /**
     * Fires one-off hints and arms or triggers the timed incidents. Hints 0 to 5 are only queued
     * outside challenge mode. Each is marked in hintsShown even if queueEvent fails, so it is
     * tried once.
     */
    private void checkMilestones() {
        int i;
        for(i = 0; i < 23; ++i) {
            if (this.hintsShown[i] != 1 && !this.challengeMode) {
                switch(i) {
                    case 0:
                        if (this.gold >= 100) {
                            this.dataLoader.loadValues(200, 3, null);
                            // The hint's param is a machine price: entry 1 of table 200 times
                            // column 3 of the machine that this stage's second machine choice maps
                            // to. Hint 1 below fires once gold reaches that same price.
                            int base = this.dataLoader.tables[3][1];
                            int machine = this.map.findMachine(this.machineChoices[this.stage][1], this.stage);
                            this.queueEvent(11, base * this.map.machines[machine][3], 0);
                            this.hintsShown[i] = 1;
                        }
                        break;
                    case 1: {
                        this.dataLoader.loadValues(200, 3, null);
                        int base = this.dataLoader.tables[3][1];
                        int machine = this.map.findMachine(this.machineChoices[this.stage][1], this.stage);
                        int price = base * this.map.machines[machine][3];
                        if (this.gold >= price) {
                            this.queueEvent(12, 0, 0);
                            this.hintsShown[i] = 1;
                        }
                        break;
                    }
                    // Hints 2 and 3 wait until gold covers a table 201 or 202 price and the
                    // matching facility or promotion is available. Hints 4 and 5 need 5000 gold,
                    // and hint 5 also needs stage 4.
                    case 2:
                        this.dataLoader.loadValues(201, 3, null);
                        if (this.gold >= this.dataLoader.tables[3][2] && this.findUnlockable(2) != -1) {
                            this.queueEvent(13, 0, 0);
                            this.hintsShown[i] = 1;
                        }
                        break;
                    case 3:
                        this.dataLoader.loadValues(202, 3, null);
                        if (this.gold >= this.dataLoader.tables[3][0] && this.canResearch(0)) {
                            this.queueEvent(14, 0, 0);
                            this.hintsShown[i] = 1;
                        }
                        break;
                    case 4:
                        if (this.gold >= 5000) {
                            this.queueEvent(15, 0, 0);
                            this.hintsShown[i] = 1;
                        }
                        break;
                    case 5:
                        if (this.gold >= 5000 && this.stage >= 4) {
                            this.queueEvent(16, 0, 0);
                            this.hintsShown[i] = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // Incident 0 is armed while facility row 3 is owned and promotion 1 is not running.
        // applyAction disarms it when promotion 1 starts.
        if (this.map.facilities[3][0] == 1 && this.map.promotions[1][0] == 0 && this.incidentTimers[0][0] == 0) {
            this.incidentTimers[0][0] = 1;
            this.incidentTimers[0][1] = 0;
        }

        if (this.stage >= 2 && this.incidentTimers[2][0] == 0) {
            this.incidentTimers[2][0] = 1;
            this.incidentTimers[2][1] = 0;
        }

        if (this.stage >= 1 && this.incidentTimers[1][0] == 0) {
            this.incidentTimers[1][0] = 1;
            this.incidentTimers[1][1] = 0;
        }

        // Incident 3 needs the fifth cheater row filled, which means at least five cheaters, since
        // live rows are packed from the front.
        if (this.stage >= 1 && this.map.cheaters[4][0] != -1 && this.incidentTimers[3][0] == 0) {
            this.incidentTimers[3][0] = 1;
            this.incidentTimers[3][1] = 0;
        }

        // Hint 22 fires when the third cheater row is filled but not the fifth. The type 6 event
        // that removes cheaters resets it to 0, so it can fire again.
        if (this.stage >= 1 && this.map.cheaters[2][0] != -1 && this.map.cheaters[4][0] == -1 && this.incidentTimers[3][0] == 0 && this.hintsOn && !this.challengeMode && this.hintsShown[22] == 0) {
            this.queueEvent(39, 0, 0);
            this.hintsShown[22] = 1;
        }

        // Robbery needs 10000 gold at stage 3 or above. An extra random delay of 0 to 479 ticks is
        // added on top of the stage interval.
        if (this.gold >= 10000 && this.stage >= 3 && this.incidentTimers[4][0] == 0) {
            this.incidentTimers[4][0] = 1;
            this.incidentTimers[4][1] = 0;
            this.robberyDelay = randomInt(0, 480);
        }

        // Armed incidents count ticks up to their stage threshold. There, incidents 0 and 3 queue
        // event 20 + i, incidents 1 and 2 place a cheater or troublemaker, and incident 4 attempts
        // a robbery. Example: incident 1 announces itself with event 21.
        for(i = 0; i < 5; ++i) {
            if (this.incidentTimers[i][0] >= 1) {
                ++this.incidentTimers[i][1];
                if (this.incidentTimers[i][1] >= this.incidentIntervals[i][this.stage]) {
                    switch(i) {
                        case 1:
                            // The announcement only follows the first placement that succeeds. In
                            // state 2 the incident keeps adding one per interval without a
                            // message.
                            if (this.incidentTimers[i][0] == 1) {
                                if (this.makeCheaters(1)) {
                                    this.queueEvent(20 + i, 0, 10);
                                    this.incidentTimers[i][0] = 2;
                                }
                            } else if (this.incidentTimers[i][0] == 2) {
                                this.makeCheaters(1);
                            }

                            this.incidentTimers[i][1] = 0;
                            break;
                        case 2:
                            if (this.incidentTimers[i][0] == 1) {
                                if (this.makeTroublemakers(1)) {
                                    this.queueEvent(20 + i, 0, 10);
                                    this.incidentTimers[i][0] = 2;
                                }
                            } else if (this.incidentTimers[i][0] == 2) {
                                this.makeTroublemakers(1);
                            }

                            this.incidentTimers[i][1] = 0;
                            break;
                        case 4:
                            // The robbery also waits for robberyDelay extra ticks and a still
                            // camera, and the counter keeps rising until both hold. It then
                            // disarms whether or not a target was found, so the gold condition can
                            // re-arm it with a new delay.
                            if (!this.moving && this.incidentTimers[i][1] >= this.incidentIntervals[i][this.stage] + this.robberyDelay) {
                                if (this.pickRobberyTarget()) {
                                    // param -1 tells the type 1 event to fly to robberyTarget
                                    // instead of to a machine.
                                    this.queueEvent(4, -1, 0);
                                }

                                this.incidentTimers[4][0] = 0;
                                this.incidentTimers[4][1] = 0;
                            }
                            break;
                        default:
                            this.queueEvent(20 + i, 0, 10);
                            this.incidentTimers[i][1] = 0;
                            break;
                    }
                }
            }
        }

    }

    /**
     * Advances each animated map object's frame counter in column 3 and wraps it at its effect's
     * frame count. Objects whose type maps to no animation (-1) are skipped.
     */
    public final void tickAnimations() {
        for(int i = 0; i < this.map.objectCount; ++i) {
            int animation;
            if ((animation = this.getObjectAnimation(this.map.objects[i][2])) >= 0) {
                ++this.map.objects[i][3];
                switch(this.map.objects[i][2]) {
                    case 0:
                    case 1:
                        // A machine with a cheater at one of its seats loops only frames 0 to 3.
                        if (this.hasCheater(i) && this.map.objects[i][3] > 3) {
                            this.map.objects[i][3] = 0;
                        } else if (this.map.objects[i][3] > this.machineEffects.frames[animation][0]) {
                            this.map.objects[i][3] = 0;
                        }
                        break;
                    default:
                        if (this.map.objects[i][3] > this.objectEffects.frames[animation][0]) {
                            this.map.objects[i][3] = 0;
                        }
                        break;
                }
            }
        }

    }

    /**
     * Reveals one more row, clamped to the row count. getMaxCount receives the level as its menu
     * and currentMenu as its list.
     */
    public final void revealMenuRow() {
        if (this.currentMenu > -1) {
            ++this.menuRowsShown[this.menuLevel];
            if (this.menuRowsShown[this.menuLevel] > this.getMaxCount(this.menuLevel, this.currentMenu)) {
                this.menuRowsShown[this.menuLevel] = this.getMaxCount(this.menuLevel, this.currentMenu);
            }

        }
    }

    /**
     * Runs the head event according to its slot type. A branch calls freeSlot when its event is
     * finished; otherwise the same event runs again next tick.
     */
    private void runCurrentEvent() {
        int slot = this.queue[0];
        switch(this.slots[slot].type) {
            case 0:
                // Type 0 tours the zones listed in data, and param is the index of the current
                // entry. Zone z maps to view column z % 3 and row z / 3, in view-sized tile steps,
                // so zone 5 targets tile (2 * viewWidth, viewHeight). The first leg only starts
                // once the camera rests on its old target.
                if (this.slots[slot].param == 0 && this.map.scrollX == this.targetX && this.map.scrollY == this.targetY) {
                    this.setTarget(this.slots[slot].data[this.slots[slot].param] % 3 * this.map.viewWidth, this.slots[slot].data[this.slots[slot].param] / 3 * this.map.viewHeight, 32);
                }

                this.moveTowardTarget();
                // Arrival is compared in tiles rather than pixels.
                if (this.map.scrollTileX() == this.map.toTileX(this.targetX) && this.map.scrollTileY() == this.map.toTileY(this.targetY)) {
                    // After the last entry, hint 8 may be queued behind this event, and the tour
                    // ends.
                    if (this.slots[slot].param >= this.slots[slot].data.length - 1) {
                        if (this.hintsOn && !this.challengeMode && this.hintsShown[8] == 0) {
                            this.queueEvent(19, 0, 0);
                            this.hintsShown[8] = 1;
                        }

                        pendingSound = 3;
                        this.freeSlot();
                    } else {
                        ++this.slots[slot].param;
                        this.setTarget(this.slots[slot].data[this.slots[slot].param] % 3 * this.map.viewWidth, this.slots[slot].data[this.slots[slot].param] / 3 * this.map.viewHeight, 32);
                    }
                }
                break;
            case 1:
                // Type 1 flies the camera to a zone. With data[1] 0, param is a machine index;
                // with data[1] 1, param is a facility row; param -1 means the robbery zone.
                // counter 0 marks the first tick, when the target is set.
                if (this.slots[slot].counter == 0) {
                    if (this.slots[slot].data[1] == 0) {
                        if (this.slots[slot].param == -1) {
                            this.setTarget(this.robberyTarget[0] % 3 * this.map.viewWidth, this.robberyTarget[0] / 3 * this.map.viewHeight, 32);
                        } else {
                            this.setTarget(this.map.machines[this.slots[slot].param][2] % 3 * this.map.viewWidth, this.map.machines[this.slots[slot].param][2] / 3 * this.map.viewHeight, 32);
                        }
                    } else if (this.slots[slot].data[1] == 1) {
                        this.setTarget(this.map.facilities[this.slots[slot].param][5] % 3 * this.map.viewWidth, this.map.facilities[this.slots[slot].param][5] / 3 * this.map.viewHeight, 32);
                    }
                }

                this.moveTowardTarget();
                ++this.slots[slot].counter;
                // Once there, data[0] counts down each tick, so the view is held for data[0] + 1
                // arrival ticks. The machine or facility sound is chosen on the arrival tick where
                // data[0] is still 9.
                if (this.map.scrollTileX() == this.map.toTileX(this.targetX) && this.map.scrollTileY() == this.map.toTileY(this.targetY)) {
                    if (this.slots[slot].data[0] == 9) {
                        if (this.slots[slot].data[1] == 1) {
                            pendingSound = 6;
                        } else {
                            pendingSound = 4;
                        }
                    }

                    --this.slots[slot].data[0];
                    // The robbery flight ends at once and queues event 24, with counter 22, behind
                    // it.
                    if (this.slots[slot].param == -1) {
                        pendingSound = 2;
                        this.queueEvent(24, 0, 22);
                        this.freeSlot();
                    } else if (this.slots[slot].data[0] < 0) {
                        // The first facility flight to row 3, 5 or 6 queues that facility's hint
                        // once.
                        if (this.slots[slot].data[1] == 1) {
                            if (this.slots[slot].param == 3 && this.hintsShown[16] == 0) {
                                this.queueEvent(33, 0, 0);
                                this.hintsShown[16] = 1;
                            }

                            if (this.slots[slot].param == 5 && this.hintsShown[20] == 0) {
                                this.queueEvent(37, 0, 0);
                                this.hintsShown[20] = 1;
                            }

                            if (this.slots[slot].param == 6 && this.hintsShown[21] == 0) {
                                this.queueEvent(38, 0, 0);
                                this.hintsShown[21] = 1;
                            }
                        }

                        this.freeSlot();
                    }
                }
                break;
            case 2:
                // Type 2 ends promotion param. Unless data[2] is 500, it shows a message, with
                // line param of text table data[3] as content when data[3] is not -1. It then
                // clears the running flag, and ending promotion 4 also deactivates the bonus
                // units.
                if (this.slots[slot].data[2] != 500) {
                    MessageBox.show(this.slots[slot].data[0], this.slots[slot].data[1], this.slots[slot].data[2], CasinoCanvas.screenWidth - 133 >> 1, CasinoCanvas.screenHeight - 67 >> 1, 133, 67);
                    if (this.slots[slot].data[3] != -1) {
                        this.dataLoader.loadValues(this.slots[slot].data[3], 3, this.textRenderer);
                        this.textRenderer.setText(this.dataLoader.getText(3, this.slots[slot].param, this.textRenderer), 100, 40, null, null);
                        String[] lines = { new String(this.textRenderer.lines[0]) };
                        MessageBox.setContent(null, lines, -1);
                    }
                }

                this.map.promotions[this.slots[slot].param][0] = 0;
                if (this.slots[slot].param == 4) {
                    this.clearBonusUnits();
                }

                this.freeSlot();
                break;
            case 3:
                // Type 3 shows a message and can chain another event whose id is in data[0]; a
                // negative id chains nothing.
                MessageBox.show(this.slots[slot].data[1], this.slots[slot].data[2], this.slots[slot].data[3], CasinoCanvas.screenWidth - 133 >> 1, CasinoCanvas.screenHeight - 91 >> 1, 133, 91);
                if (this.slots[slot].data[0] >= 0) {
                    this.queueEvent(this.slots[slot].data[0], 0, 0);
                }

                this.freeSlot();
                break;
            case 4:
            case 5:
                // Types 4 and 5 show a message and attach param as a number when it is non-zero.
                MessageBox.show(this.slots[slot].data[1], this.slots[slot].data[2], this.slots[slot].data[3], CasinoCanvas.screenWidth - 133 >> 1, CasinoCanvas.screenHeight - 91 >> 1, 133, 91);
                if (this.slots[slot].param != 0) {
                    int[] values = { this.slots[slot].param };
                    MessageBox.setContent(values, null, -1);
                }

                this.freeSlot();
                break;
            case 6:
                // Messages 453 and 454 wait counter ticks before showing; every other type 6
                // message shows at once.
                if (this.slots[slot].data[3] != 453 && this.slots[slot].data[3] != 454 || this.slots[slot].counter <= 0) {
                    int[] values = null;
                    MessageBox.show(this.slots[slot].data[1], this.slots[slot].data[2], this.slots[slot].data[3], CasinoCanvas.screenWidth - 153 >> 1, CasinoCanvas.screenHeight - 82 >> 1, 153, 82);
                    if (this.slots[slot].data[3] == 453) {
                        // The number shown is half the unit count, taken before all units are
                        // removed. Up to five cheaters are then removed from the front of the
                        // packed list, freeing their seats, and incident 3 is disarmed.
                        values = new int[] { this.unitCount >> 1 };
                        this.removeAllUnits();

                        for(int i = 0; i < 5 && this.map.cheaters[0][0] != -1; ++i) {
                            this.map.seats[this.map.cheaters[0][0]][3] = 0;
                            this.map.cheaters[0][0] = -1;
                            this.map.cheaters[0][1] = -1;

                            for(int j = 0; j < this.map.cheaters.length - 1; ++j) {
                                this.map.cheaters[j][0] = this.map.cheaters[j + 1][0];
                                this.map.cheaters[j][1] = this.map.cheaters[j + 1][1];
                            }

                            this.hintsShown[22] = 0;
                        }

                        this.incidentTimers[3][0] = 0;
                    }

                    MessageBox.setContent(values, null, this.slots[slot].data[0]);
                    this.freeSlot();
                } else {
                    --this.slots[slot].counter;
                }
                break;
            case 7:
                // Type 7 counts data[0] up to data[1], one step per tick, with a sound on the
                // first step. When it finishes, catchRunning is cleared so another catch can
                // start.
                if (this.slots[slot].data[0] == 0) {
                    pendingSound = 5;
                }

                if (this.slots[slot].data[0] < this.slots[slot].data[1]) {
                    ++this.slots[slot].data[0];
                } else {
                    this.catchRunning = false;
                    this.freeSlot();
                }
                break;
            case 8:
                // Type 8 shows a 148 by 140 message. Outside challenge mode it attaches entries 0
                // and 1 of table 110 + chapter; entry 0 is the cost that settleRound charges.
                MessageBox.show(this.slots[slot].data[0], this.slots[slot].data[1], this.slots[slot].data[2], CasinoCanvas.screenWidth - 148 >> 1, CasinoCanvas.screenHeight - 140 >> 1, 148, 140);
                if (!this.challengeMode) {
                    int[] values = new int[2];
                    this.dataLoader.loadValues(110 + this.chapter, 2, null);
                    values[0] = this.dataLoader.tables[2][0];
                    values[1] = this.dataLoader.tables[2][1];
                    MessageBox.setContent(values, null, -1);
                }

                this.freeSlot();
                break;
            default:
                break;
        }

    }

    /**
     * Steps every live unit through its state machine, then the bonus units. Inactive units in
     * state 11 are inside a facility. Active units lose one patience per tick and act according to
     * their state.
     */
    private void updateUnits() {
        int i;
        for(i = 0; i < this.unitCount; ++i) {
            if (!this.units[i].active) {
                if (this.units[i].state == 11) {
                    // A visitor stays inside until its timer passes 40, still losing patience. It
                    // then becomes active again and frees a place in the facility row matching the
                    // state that sent it in: state 2 row 0, 3 row 3, 4 row 5, 5 row 6, 6 row 2.
                    ++this.units[i].timer;
                    --this.units[i].patience;
                    if (this.units[i].timer > 40) {
                        this.units[i].timer = 0;
                        this.units[i].active = true;
                        switch(this.units[i].previousState) {
                            case 2:
                                --this.map.facilities[0][2];
                                this.units[i].setState(-1);
                                break;
                            case 3:
                                // Half of the visitors leaving facility row 3 head straight for
                                // the exit (state 13).
                                if (randomInt(0, 100) < 50) {
                                    this.units[i].setState(13);
                                } else {
                                    this.units[i].setState(-1);
                                }

                                --this.map.facilities[3][2];
                                break;
                            case 4:
                                // Leaving facility row 5 costs 200 patience whenever
                                // canResearch(4) is false.
                                if (!this.canResearch(4)) {
                                    this.units[i].patience -= 200;
                                }

                                --this.map.facilities[5][2];
                                this.units[i].setState(-1);
                                break;
                            case 5:
                                --this.map.facilities[6][2];
                                this.units[i].setState(-1);
                                break;
                            case 6:
                                --this.map.facilities[2][2];
                                this.units[i].setState(-1);
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else {
                --this.units[i].patience;
                switch(this.units[i].state) {
                    case -1:
                        // State -1 means the unit needs a new destination.
                        this.assignRoute(i);
                        break;
                    case 0:
                        if (this.moveUnit(i)) {
                            this.units[i].setState(-1);
                        }
                        break;
                    case 1:
                        if (this.moveUnit(i)) {
                            // Seat column 3 is 1 while a unit sits there and 3 while a cheater
                            // holds it. Any other value lets the unit sit: it is snapped to its
                            // tile column and faces up (direction 1).
                            if (this.map.seats[this.units[i].seat][3] != 1 && this.map.seats[this.units[i].seat][3] != 3) {
                                this.map.seats[this.units[i].seat][3] = 1;
                                this.units[i].x = this.map.toTileX(this.units[i].x) * this.map.tileWidth;
                                this.units[i].direction = 1;
                                this.units[i].setState(8);
                            } else {
                                // Complaint 5 is recorded only when no seat is free anywhere;
                                // otherwise the unit just picks a new route.
                                if (this.map.freeSeatCount() == 0) {
                                    this.setComplaint(i, 5);
                                }

                                this.units[i].setState(-1);
                            }
                        }
                        break;
                    case 2:
                        if (this.moveUnit(i)) {
                            if (this.tryEnterFacility(0)) {
                                this.units[i].active = false;
                                this.units[i].setState(11);
                            } else {
                                // A refused visit pushes a tenth of the crowd toward the exit with
                                // the same complaint type; 57 units give 5. The visitor then
                                // complains and picks a new route.
                                this.retireUnits(this.unitCount / 10, 0);
                                this.setComplaint(i, 0);
                                this.units[i].setState(-1);
                            }
                        }
                        break;
                    case 3:
                        if (this.moveUnit(i)) {
                            // States 3, 4 and 5 are also refused while canResearch for promotion
                            // 1, 3 or 5 returns false.
                            if (!this.canResearch(1) && this.tryEnterFacility(2)) {
                                this.units[i].active = false;
                                this.units[i].setState(11);
                            } else {
                                this.retireUnits(this.unitCount / 10, 1);
                                this.setComplaint(i, 1);
                                this.units[i].setState(-1);
                            }
                        }
                        break;
                    case 4:
                        if (this.moveUnit(i)) {
                            if (!this.canResearch(3) && this.tryEnterFacility(3)) {
                                this.units[i].active = false;
                                this.units[i].setState(11);
                            } else {
                                this.retireUnits(this.unitCount / 10, 4);
                                this.setComplaint(i, 4);
                                this.units[i].setState(-1);
                            }
                        }
                        break;
                    case 5:
                        if (this.moveUnit(i)) {
                            if (!this.canResearch(5) && this.tryEnterFacility(4)) {
                                this.units[i].active = false;
                                this.units[i].setState(11);
                            } else {
                                this.retireUnits(this.unitCount / 10, 3);
                                this.setComplaint(i, 3);
                                this.units[i].setState(-1);
                            }
                        }
                        break;
                    case 6:
                        if (this.moveUnit(i)) {
                            if (this.tryEnterFacility(1)) {
                                this.units[i].active = false;
                                this.units[i].setState(11);
                            } else {
                                this.retireUnits(this.unitCount / 10, 6);
                                this.setComplaint(i, 6);
                                this.units[i].setState(-1);
                            }
                        }
                        break;
                    case 8:
                        // State 8 climbs from the tile below into the seat. Sitting (state 10)
                        // starts once y lands on a tile edge, which requires the speed to divide
                        // the tile height.
                        this.units[i].y -= this.units[i].speed;
                        if (this.units[i].y % this.map.tileHeight == 0) {
                            this.units[i].setState(10);
                            // The discarded draw only advances the shared random sequence.
                            randomInt(0, 100);
                        }
                        break;
                    case 9:
                        // State 9 climbs back down and records this point as the last turn, so
                        // moveUnit routes from here. It restores the facing from before the unit
                        // sat and frees the seat.
                        this.units[i].y += this.units[i].speed;
                        if (this.units[i].y % this.map.tileHeight == 0) {
                            this.units[i].turnX = this.units[i].x;
                            this.units[i].turnY = this.units[i].y;
                            this.units[i].direction = this.units[i].homeDirection;
                            this.map.seats[this.units[i].seat][3] = 0;
                            this.units[i].setState(-1);
                        }
                        break;
                    case 10:
                        ++this.units[i].timer;
                        // Units with lingerMode 0 stand up once their timer passes 280 ticks.
                        if (this.units[i].lingerMode == 0 && this.units[i].timer > 280) {
                            this.units[i].timer = 0;
                            this.units[i].direction = 2;
                            this.units[i].setState(9);
                        }

                        // Every eighth tick pays the machine kind's rate. From a timer of 0 that
                        // gives payouts at 8, 16 and so on up to 280, 35 in all, plus one on the
                        // tick the timer resets to 0. At a rate of 3 a full visit earns 108 gold.
                        if (this.units[i].timer % 8 == 0) {
                            this.addGold(this.incomeRates[this.upgrades[3]][this.units[i].machineKind]);
                            this.incomes[this.units[i].machineKind] += this.incomeRates[this.upgrades[3]][this.units[i].machineKind];
                        }
                        break;
                    case 12:
                        ++this.units[i].timer;
                        // A troublemaker (state 12) pushes a tenth of the crowd toward the exit,
                        // without a complaint, when its timer reaches 80.
                        if (this.units[i].timer == 80) {
                            this.retireUnits(this.unitCount / 10, -1);
                        }
                        break;
                    case 13:
                        if (this.moveUnit(i)) {
                            // removeUnit shifts the next unit into index i, so i steps back to
                            // process that unit this tick. continue skips the animation update for
                            // the removed entry.
                            this.removeUnit(i--);
                            continue;
                        }
                        break;
                    default:
                        break;
                }

                this.units[i].updateAnimation(this.unitAnimations.frames[this.units[i].animationIndex()][0]);
            }
        }

        // Bonus units only use states -1 and 0, walking from entrance to entrance.
        for(i = 320; i < 350; ++i) {
            switch(this.units[i].state) {
                case -1:
                    this.assignRoute(i);
                    break;
                case 0:
                    if (this.moveUnit(i)) {
                        this.units[i].setState(-1);
                    }
                    break;
                default:
                    break;
            }

            this.units[i].updateAnimation(this.unitAnimations.frames[this.units[i].animationIndex()][0]);
        }

    }

    /**
     * Chooses the next destination and sets the walking target in pixels. Kind 0 units always walk
     * to a random entrance. Other units leave for good (state 13) once patience is negative;
     * otherwise they roll 1 to 99 against the stage's cumulative thresholds.
     */
    private void assignRoute(int index) {
        int roll = randomInt(1, 100);
        int newState = 0;
        if (this.units[index].kind != 0) {
            if (this.units[index].patience < 0) {
                this.units[index].setState(13);
                return;
            }

            this.setComplaint(index, -1);

            for(int i = 0; i < 6; ++i) {
                // The first threshold at or above the roll picks state 1 + i, and a roll above all
                // six keeps state 0. Example: thresholds 50, 60, 70, 80, 90 and 95 with a roll of
                // 65 give i = 2, so state 3.
                if (roll <= this.destinationChances[this.stage][i]) {
                    newState = 1 + i;
                    break;
                }
            }
        }

        this.units[index].setState(newState);
        switch(this.units[index].state) {
            case 0: {
                int pick = randomInt(0, this.map.entranceOrder.length);
                this.units[index].targetX = this.map.entrances[this.map.entranceOrder[pick]][0] * this.map.tileWidth;
                this.units[index].targetY = this.map.entrances[this.map.entranceOrder[pick]][1] * this.map.tileHeight;
                break;
            }
            case 1: {
                int[] seat;
                // findFreeSeat's result holds tile x, tile y, seat index and machine kind. The
                // target is the tile below the seat, because state 8 climbs the last tile.
                if ((seat = this.map.findFreeSeat())[0] != -1 && seat[1] != -1) {
                    ++seat[1];
                    this.units[index].seat = seat[2];
                    this.units[index].machineKind = seat[3];
                } else {
                    this.units[index].setState(0);
                    int pick = randomInt(0, this.map.entranceOrder.length);
                    seat[0] = this.map.entrances[this.map.entranceOrder[pick]][0];
                    seat[1] = this.map.entrances[this.map.entranceOrder[pick]][1];
                    if (this.map.freeSeatCount() == 0) {
                        this.setComplaint(index, 5);
                    }
                }

                this.units[index].targetX = seat[0] * this.map.tileWidth;
                this.units[index].targetY = seat[1] * this.map.tileHeight;
                break;
            }
            case 2: {
                // Picks facility row 0, or row 1 as well when it is owned. Columns 3 and 4 hold
                // the facility's entry tile.
                int pick = randomInt(0, this.countOwned(0));
                this.units[index].targetX = this.map.facilities[pick][3] * this.map.tileWidth;
                this.units[index].targetY = this.map.facilities[pick][4] * this.map.tileHeight;
                break;
            }
            case 3: {
                int owned;
                // With no facility of this kind, the unit walks to an entrance and a tenth of the
                // crowd is pushed out with that kind's complaint.
                if ((owned = this.countOwned(2)) == 0) {
                    this.units[index].setState(0);
                    int pick = randomInt(0, this.map.entranceOrder.length);
                    this.units[index].targetX = this.map.entrances[this.map.entranceOrder[pick]][0] * this.map.tileWidth;
                    this.units[index].targetY = this.map.entrances[this.map.entranceOrder[pick]][1] * this.map.tileHeight;
                    this.retireUnits(this.unitCount / 10, 1);
                } else {
                    int pick = randomInt(0, owned);
                    this.units[index].targetX = this.map.facilities[3 + pick][3] * this.map.tileWidth;
                    this.units[index].targetY = this.map.facilities[3 + pick][4] * this.map.tileHeight;
                }
                break;
            }
            case 4: {
                if (this.countOwned(3) == 0) {
                    this.units[index].setState(0);
                    int pick = randomInt(0, this.map.entranceOrder.length);
                    this.units[index].targetX = this.map.entrances[this.map.entranceOrder[pick]][0] * this.map.tileWidth;
                    this.units[index].targetY = this.map.entrances[this.map.entranceOrder[pick]][1] * this.map.tileHeight;
                    this.retireUnits(this.unitCount / 10, 4);
                } else {
                    this.units[index].targetX = this.map.facilities[5][3] * this.map.tileWidth;
                    this.units[index].targetY = this.map.facilities[5][4] * this.map.tileHeight;
                }
                break;
            }
            case 5: {
                if (this.countOwned(4) == 0) {
                    this.units[index].setState(0);
                    int pick = randomInt(0, this.map.entranceOrder.length);
                    this.units[index].targetX = this.map.entrances[this.map.entranceOrder[pick]][0] * this.map.tileWidth;
                    this.units[index].targetY = this.map.entrances[this.map.entranceOrder[pick]][1] * this.map.tileHeight;
                    this.retireUnits(this.unitCount / 10, 3);
                } else {
                    this.units[index].targetX = this.map.facilities[6][3] * this.map.tileWidth;
                    this.units[index].targetY = this.map.facilities[6][4] * this.map.tileHeight;
                }
                break;
            }
            case 6: {
                if (this.countOwned(1) == 0) {
                    this.units[index].setState(0);
                    int pick = randomInt(0, this.map.entranceOrder.length);
                    this.units[index].targetX = this.map.entrances[this.map.entranceOrder[pick]][0] * this.map.tileWidth;
                    this.units[index].targetY = this.map.entrances[this.map.entranceOrder[pick]][1] * this.map.tileHeight;
                    this.retireUnits(this.unitCount / 10, 6);
                } else {
                    this.units[index].targetX = this.map.facilities[2][3] * this.map.tileWidth;
                    this.units[index].targetY = this.map.facilities[2][4] * this.map.tileHeight;
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Marks up to count units that are active and in a walking state (7 or below) with patience
     * -1, so assignRoute sends them out on their next route; a complaint is also recorded unless
     * it is -1. The scan starts at a random index, wraps, and stops after unitCount checks.
     * Example: 30 units with count 3, starting at 28, checks 28, 29, 0 and on until three are
     * marked.
     */
    private void retireUnits(int count, int complaint) {
        if (this.unitCount < count) {
            return;
        }

        int tries = 0;
        int remaining = count;
        int index = randomInt(0, this.unitCount);

        while(remaining > 0 && tries < this.unitCount) {
            if (index >= this.unitCount) {
                index = 0;
            }

            if (this.units[index].active && this.units[index].state <= 7) {
                this.units[index].patience = -1;
                this.units[index].timer = 200;
                if (complaint != -1) {
                    this.setComplaint(index, complaint);
                }

                --remaining;
            }

            ++tries;
            ++index;
        }

    }

    /**
     * Removes live units from the last one down, so removeUnit's shift never moves a unit that has
     * not been visited yet. It also frees their seats and resets troublemakers, facility
     * occupancy, zone alerts and the complaint total.
     */
    private void removeAllUnits() {
        int i;
        for(i = this.unitCount - 1; i >= 0; --i) {
            this.units[i].patience = -1;
            this.units[i].timer = 0;
            this.units[i].halt();
            this.map.seats[this.units[i].seat][3] = 0;
            this.units[i].setState(13);
            this.removeUnit(i);
        }

        for(i = 0; i < 20; ++i) {
            this.troublemakers[i][0] = -1;
            this.troublemakers[i][1] = -1;
            this.troublemakers[i][2] = -1;
        }

        for(i = 0; i < 7; ++i) {
            this.map.facilities[i][2] = 0;
        }

        for(i = 0; i < 9; ++i) {
            this.zoneAlerts[i] = 0;
        }

        this.complainerCount = 0;
        this.unitCount = 0;
    }

    /**
     * Sets a unit's complaint, -1 for none, and keeps complainerCount equal to the number of live
     * units holding one. Any new complaint costs 200 patience, even when it only replaces another
     * type.
     */
    private void setComplaint(int index, int complaint) {
        if (complaint == -1) {
            if (this.units[index].complaint != -1) {
                --this.complainerCount;
            }
        } else {
            if (this.units[index].complaint == -1) {
                ++this.complainerCount;
                // In challenge 5, a unit's first complaint shows the same message tick uses when a
                // challenge objective is not met. Otherwise, with hints on, each complaint type's
                // hint 25 + type is queued once.
                if (this.challengeMode && this.challenge == 5) {
                    MessageBox.show(2, 1, 13, CasinoCanvas.screenWidth - 133 >> 1, CasinoCanvas.screenHeight - 91 >> 1, 133, 91);
                } else {
                    for(int i = 0; i < 7; ++i) {
                        if (this.hintsOn && !this.challengeMode && this.hintsShown[9 + i] == 0 && complaint == i) {
                            this.queueEvent(25 + i, 0, 0);
                            this.hintsShown[9 + i] = 1;
                        }
                    }
                }
            }

            this.units[index].patience -= 200;
        }

        this.units[index].complaint = complaint;
    }

    /**
     * Counts down each running promotion's remaining ticks in column 1. When the count drops below
     * zero with hints on outside challenge mode, event 6 is queued with the promotion as param and
     * a complaint warning is armed. Otherwise the promotion simply stops.
     */
    private void updateCampaigns() {
        for(int i = 0; i < 6; ++i) {
            if (this.map.promotions[i][0] != 0) {
                --this.map.promotions[i][1];
                if (this.map.promotions[i][1] < 0) {
                    if (this.hintsOn && !this.challengeMode) {
                        this.queueEvent(6, i, 0);
                        this.complaintWarningDue = true;
                    } else {
                        this.map.promotions[i][0] = 0;
                    }
                }
            }
        }

        // The warning, event 47, is queued once per arming, as soon as 20 units complain.
        if (this.complainerCount >= 20 && this.complaintWarningDue) {
            this.complaintWarningDue = false;
            this.queueEvent(47, 0, 0);
        }

    }

    /**
     * Moves a unit one step on the tile grid and returns whether it has arrived. Directions are 0
     * right, 3 left, 1 up and 2 down. Between tile edges the unit keeps its direction. At an edge
     * it decides from the target and the turn point (turnX, turnY) where it last turned.
     */
    private boolean moveUnit(int index) {
        int blocked = 1;
        int fallback = 0;
        if (this.units[index].x % this.map.tileWidth != 0 || this.units[index].y % this.map.tileHeight != 0) {
            if (this.units[index].x % this.map.tileWidth != 0) {
                if (this.units[index].direction == 0) {
                    this.units[index].x += this.units[index].speed;
                    blocked = 0;
                } else if (this.units[index].direction == 3) {
                    this.units[index].x -= this.units[index].speed;
                    blocked = 0;
                }
            }

            if (this.units[index].y % this.map.tileHeight != 0) {
                if (this.units[index].direction == 1) {
                    this.units[index].y -= this.units[index].speed;
                    blocked = 0;
                }

                if (this.units[index].direction == 2) {
                    this.units[index].y += this.units[index].speed;
                    blocked = 0;
                }
            }
        }

        if (blocked != 0) {
            switch(this.units[index].direction) {
                case 0:
                case 3:
                    // Moving sideways on the target's row, the unit keeps going straight while the
                    // next tile is walkable.
                    if (this.units[index].targetY - this.units[index].turnY == 0) {
                        if (this.units[index].direction == 0 && this.map.isWalkable(this.map.toTileX(this.units[index].x + this.map.tileWidth), this.map.toTileY(this.units[index].y))) {
                            this.units[index].x += this.units[index].speed;
                            blocked = 0;
                        } else if (this.units[index].direction == 3 && this.map.isWalkable(this.map.toTileX(this.units[index].x - this.map.tileWidth), this.map.toTileY(this.units[index].y))) {
                            this.units[index].x -= this.units[index].speed;
                            blocked = 0;
                        }
                    }

                    // Otherwise it turns down or up toward the target row and records the turn
                    // point. If that tile is blocked, fallback holds the opposite vertical
                    // direction: 1 (up) when the target is below, 2 (down) when it is above.
                    if (blocked != 0 && this.units[index].targetY - this.units[index].turnY >= 0) {
                        if (this.map.isWalkable(this.map.toTileX(this.units[index].x), this.map.toTileY(this.units[index].y + this.map.tileHeight))) {
                            this.units[index].y += this.units[index].speed;
                            this.units[index].direction = 2;
                            this.units[index].turnX = this.units[index].x;
                            this.units[index].turnY = this.units[index].y;
                            blocked = 0;
                        } else {
                            fallback = 1;
                        }
                    } else if (blocked != 0 && this.units[index].targetY - this.units[index].turnY < 0) {
                        if (this.map.isWalkable(this.map.toTileX(this.units[index].x), this.map.toTileY(this.units[index].y - this.map.tileHeight))) {
                            this.units[index].y -= this.units[index].speed;
                            this.units[index].direction = 1;
                            this.units[index].turnX = this.units[index].x;
                            this.units[index].turnY = this.units[index].y;
                            blocked = 0;
                        } else {
                            fallback = 2;
                        }
                    }

                    // If still blocked, the unit continues straight when it can. Otherwise it
                    // takes the fallback direction and tries again on the next call.
                    if (blocked != 0) {
                        if (this.units[index].direction == 0) {
                            if (this.map.isWalkable(this.map.toTileX(this.units[index].x + this.map.tileWidth), this.map.toTileY(this.units[index].y))) {
                                this.units[index].x += this.units[index].speed;
                                this.units[index].direction = 0;
                            } else {
                                this.units[index].direction = fallback;
                            }
                        } else if (this.units[index].direction == 3) {
                            if (this.map.isWalkable(this.map.toTileX(this.units[index].x - this.map.tileWidth), this.map.toTileY(this.units[index].y))) {
                                this.units[index].x -= this.units[index].speed;
                                this.units[index].direction = 3;
                            } else {
                                this.units[index].direction = fallback;
                            }
                        }
                    }
                    break;
                case 1:
                case 2:
                    // Vertical movement mirrors the horizontal case. On the target column the unit
                    // keeps going; otherwise it turns toward the column, falling back to left (3)
                    // when blocked going right and to right (0) when blocked going left.
                    if (this.units[index].targetX - this.units[index].turnX == 0) {
                        if (this.units[index].direction == 2 && this.map.isWalkable(this.map.toTileX(this.units[index].x), this.map.toTileY(this.units[index].y + this.map.tileHeight))) {
                            this.units[index].y += this.units[index].speed;
                            blocked = 0;
                        } else if (this.units[index].direction == 1 && this.map.isWalkable(this.map.toTileX(this.units[index].x), this.map.toTileY(this.units[index].y - this.map.tileHeight))) {
                            this.units[index].y -= this.units[index].speed;
                            blocked = 0;
                        }
                    }

                    if (blocked != 0 && this.units[index].targetX - this.units[index].turnX >= 0) {
                        if (this.map.isWalkable(this.map.toTileX(this.units[index].x + this.map.tileWidth), this.map.toTileY(this.units[index].y))) {
                            this.units[index].x += this.units[index].speed;
                            this.units[index].direction = 0;
                            this.units[index].turnX = this.units[index].x;
                            this.units[index].turnY = this.units[index].y;
                            blocked = 0;
                        } else {
                            fallback = 3;
                        }
                    } else if (blocked != 0 && this.units[index].targetX - this.units[index].turnX < 0) {
                        if (this.map.isWalkable(this.map.toTileX(this.units[index].x - this.map.tileWidth), this.map.toTileY(this.units[index].y))) {
                            this.units[index].x -= this.units[index].speed;
                            this.units[index].direction = 3;
                            this.units[index].turnX = this.units[index].x;
                            this.units[index].turnY = this.units[index].y;
                            blocked = 0;
                        } else {
                            fallback = 0;
                        }
                    }

                    if (blocked != 0) {
                        if (this.units[index].direction == 2) {
                            if (this.map.isWalkable(this.map.toTileX(this.units[index].x), this.map.toTileY(this.units[index].y + this.map.tileHeight))) {
                                this.units[index].y += this.units[index].speed;
                                this.units[index].direction = 2;
                            } else {
                                this.units[index].direction = fallback;
                            }
                        } else if (this.units[index].direction == 1) {
                            if (this.map.isWalkable(this.map.toTileX(this.units[index].x), this.map.toTileY(this.units[index].y - this.map.tileHeight))) {
                                this.units[index].y -= this.units[index].speed;
                                this.units[index].direction = 1;
                            } else {
                                this.units[index].direction = fallback;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        return this.units[index].hasArrived(this.map.tileWidth, this.map.tileHeight);
    }

    /**
     * Starts a camera scroll to a tile position at the given speed in pixels per tick. It does
     * nothing while a scroll runs, when the camera already sits on that tile, or for negative
     * tiles.
     */
    public final void setTarget(int tileX, int tileY, int speed) {
        if (!this.moving) {
            if (tileX != this.map.scrollTileX() || tileY != this.map.scrollTileY()) {
                if (tileX >= 0 && tileY >= 0) {
                    this.moving = true;
                    this.targetX = tileX * this.map.tileWidth;
                    this.targetY = tileY * this.map.tileHeight;
                    int step = absoluteValue(speed);
                    if (this.targetX - this.map.scrollX > 0) {
                        this.stepX = step;
                    } else {
                        this.stepX = -step;
                    }

                    if (this.targetY - this.map.scrollY > 0) {
                        this.stepY = step;
                    } else {
                        this.stepY = -step;
                    }

                    // A target beyond the last column or row keeps the current scroll on that
                    // axis. The check below then cancels the move if the stored target no longer
                    // maps to the requested tile.
                    if (this.targetX > (this.map.columns - 1) * this.map.tileWidth) {
                        this.targetX = this.map.scrollX;
                    }

                    if (this.targetY > (this.map.rows - 1) * this.map.tileHeight) {
                        this.targetY = this.map.scrollY;
                    }

                    if (this.targetX < 0) {
                        this.targetX = 0;
                    }

                    if (this.targetY < 0) {
                        this.targetY = 0;
                    }

                    if (tileX != this.map.toTileX(this.targetX) || tileY != this.map.toTileY(this.targetY)) {
                        this.moving = false;
                        this.targetX = this.map.scrollX;
                        this.targetY = this.map.scrollY;
                    }

                }
            }
        }
    }

    /**
     * Moves the scroll by stepX and stepY toward the target, landing exactly on it instead of
     * overshooting, and stops once both axes match. The arrival sound is only requested when no
     * event is queued.
     */
    private void moveTowardTarget() {
        // Clearing the sound here means any sound set before this call in the same tick is lost.
        pendingSound = -1;
        if (this.moving) {
            int next;
            if (this.map.scrollX != this.targetX) {
                next = this.map.scrollX + this.stepX;
                if (this.stepX > 0 && next > this.targetX || this.stepX < 0 && next < this.targetX) {
                    next = this.targetX;
                }

                this.map.scrollX = next;
            }

            if (this.map.scrollY != this.targetY) {
                next = this.map.scrollY + this.stepY;
                if (this.stepY > 0 && next > this.targetY || this.stepY < 0 && next < this.targetY) {
                    next = this.targetY;
                }

                this.map.scrollY = next;
            }

            if (this.map.scrollX == this.targetX && this.map.scrollY == this.targetY) {
                this.moving = false;
                if (this.queueTop == -1) {
                    pendingSound = 1;
                }
            }
        }

    }

    /**
     * Performs the chosen row of the open menu. The price comes from MessageBox.getPrice and is
     * booked to accounts[2] for machines and facilities, accounts[4] for promotions and
     * accounts[3] for upgrades.
     */
    public final void applyAction(int index) {
        switch(this.currentMenu) {
            case 2: {
                int machine = this.map.findMachine(this.getValue(index, this.currentMenu), this.stage);
                this.map.buyMachine(machine);
                this.accounts[2] += MessageBox.getPrice();
                this.queueEvent(4, machine, 0);
                break;
            }
            case 3:
                this.accounts[2] += MessageBox.getPrice();
                // findUnlockable must run before markOwned, since marking changes which row
                // findUnlockable returns. The event receives the row being bought.
                this.queueEvent(5, this.findUnlockable(this.getValue(index, this.currentMenu)), 0);
                this.markOwned(this.getValue(index, this.currentMenu));
                break;
            case 4: {
                this.accounts[4] += MessageBox.getPrice();
                int promotion = this.getValue(index, this.currentMenu);
                this.map.promotions[promotion][0] = 1;
                this.dataLoader.loadValues(80 + promotion, 2, null);
                // A promotion lasts a random number of ticks, from half of entry 1 of table 80 +
                // promotion up to one less than the full value.
                this.map.promotions[promotion][1] = randomInt(this.dataLoader.tables[2][1] / 2, this.dataLoader.tables[2][1]);
                if (promotion == 1) {
                    // Starting promotion 1 disarms incident 0, and checkMilestones will not re-arm
                    // it while the promotion runs.
                    this.incidentTimers[0][0] = 0;
                    if (this.hintsShown[17] == 0) {
                        this.queueEvent(34, 0, 0);
                        this.hintsShown[17] = 1;
                    }
                } else if (promotion == 0) {
                    if (this.hintsShown[18] == 0) {
                        this.queueEvent(35, 0, 0);
                        this.hintsShown[18] = 1;
                    }
                } else if (promotion == 2 && this.hintsShown[19] == 0) {
                    this.queueEvent(36, 0, 0);
                    this.hintsShown[19] = 1;
                }
                break;
            }
            case 5:
                switch(this.getValue(index, this.currentMenu)) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        this.accounts[3] += MessageBox.getPrice();
                        // The row index doubles as the upgrade number. This matches because every
                        // upgradeChoices row that offers upgrades lists 0 to 3 in order.
                        ++this.upgrades[index];
                        // Upgrades 0 to 3 switch to run modes 11 to 14, with loading on.
                        this.setRunMode(11 + index, true);
                        break;
                    case 4:
                        // Cheaters and troublemakers are cleared before the stage changes; then
                        // the map is rebuilt and event stage - 1 is queued for the new stage.
                        // Example: moving from stage 2 to 3 queues event 2.
                        this.clearCheaters();
                        this.clearTroublemakers();
                        this.accounts[3] += MessageBox.getPrice();
                        ++this.stage;
                        this.map.setStage(this.stage);
                        this.map.refresh();
                        this.queueEvent(this.stage - 1, 0, 0);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Maps an object type to an effect index, or -1 for none. Types 0 and 1 map to 0 and 1, and so
     * do 6 and 7. Types 13 to 16 depend on the upgrades[1] level: 13 shows from level 2, 14 up to
     * level 1, and 15 and 16 from level 1.
     */
    public final int getObjectAnimation(int objectType) {
        int animation = -1;
        switch(objectType) {
            case 0:
            case 1:
                animation = objectType;
                break;
            case 6:
            case 7:
                animation = objectType - 6;
                break;
            case 13:
                if (this.upgrades[1] >= 2) {
                    animation = 2;
                }
                break;
            case 14:
                if (this.upgrades[1] <= 1) {
                    animation = 2;
                }
                break;
            case 15:
                if (this.upgrades[1] >= 1) {
                    animation = 3;
                }
                break;
            case 16:
                if (this.upgrades[1] >= 1) {
                    animation = 4;
                }
                break;
            default:
                break;
        }

        return animation;
    }

    /**
     * Scans seats in seatOrder from a random start, wrapping, for the first taken seat (column 3
     * is 1) whose column 2 value is below 60 and for which map.getOwned returns 1. Returns false
     * when every seat was checked without a match.
     */
    private boolean pickRobberyTarget() {
        int remaining = this.map.seatOrder.length;
        int pick = randomInt(0, remaining);

        while(remaining > 0) {
            if (this.map.getOwned(this.map.seats[this.map.seatOrder[pick]][2]) == 1 && this.map.seats[this.map.seatOrder[pick]][3] == 1 && this.map.seats[this.map.seatOrder[pick]][2] < 60) {
                this.robberyTarget[1] = this.map.seatOrder[pick];
                this.robberyTarget[2] = this.map.seats[this.map.seatOrder[pick]][0];
                this.robberyTarget[3] = this.map.seats[this.map.seatOrder[pick]][1];
                // The zone comes from the seat's tile. With an 8 by 6 tile view, seat (14, 9)
                // gives 9 / 6 * 3 + 14 / 8 = 3 + 1 = 4.
                this.robberyTarget[0] = this.robberyTarget[3] / this.map.viewHeight * 3 + this.robberyTarget[2] / this.map.viewWidth;
                return true;
            }

            ++pick;
            --remaining;
            if (pick >= this.map.seatOrder.length) {
                pick = 0;
            }
        }

        return false;
    }

    /**
     * Turns up to count free seats (column 3 is 0) into cheater seats by setting column 3 to 3. It
     * needs map.getOwned to return 1 and skips column 2 values of 30 and of 60 or more. After a
     * match the same seat is checked again and skipped, since it is now marked. Returns whether
     * any cheater was placed.
     */
    private boolean makeCheaters(int count) {
        int left = count;
        int remaining = this.map.seatOrder.length;
        int pick = randomInt(0, remaining);
        int searching = 1;

        while(searching != 0 && remaining > 0) {
            if (this.map.getOwned(this.map.seats[this.map.seatOrder[pick]][2]) == 1 && this.map.seats[this.map.seatOrder[pick]][3] == 0 && this.map.seats[this.map.seatOrder[pick]][2] != 30 && this.map.seats[this.map.seatOrder[pick]][2] < 60) {
                this.map.seats[this.map.seatOrder[pick]][3] = 3;
                this.addCheater(this.map.seatOrder[pick], this.map.seats[this.map.seatOrder[pick]][0], this.map.seats[this.map.seatOrder[pick]][1]);
                if (--left <= 0) {
                    searching = 0;
                }
                continue;
            }

            ++pick;
            --remaining;
            if (pick >= this.map.seatOrder.length) {
                pick = 0;
            }
        }

        return left != count;
    }

    /**
     * Stores the seat and its zone in the first empty cheater row and raises that zone's alert.
     * Nothing is stored when all rows are taken.
     */
    private void addCheater(int seat, int seatX, int seatY) {
        int searching = 1;

        for(int i = 0; searching != 0 && i < this.map.cheaters.length; ++i) {
            if (this.map.cheaters[i][0] == -1) {
                this.map.cheaters[i][0] = seat;
                this.map.cheaters[i][1] = seatY / this.map.viewHeight * 3 + seatX / this.map.viewWidth;
                this.addZoneAlert(this.map.cheaters[i][1]);
                searching = 0;
            }
        }

    }

    /**
     * Whether any listed cheater's seat tile holds this object in objectGrid. The scan stops at
     * the first empty row because the list is packed.
     */
    public final boolean hasCheater(int object) {
        for(int i = 0; i < this.map.cheaters.length; ++i) {
            if (this.map.cheaters[i][0] == -1) {
                return false;
            }

            if (this.map.objectGrid[this.map.seats[this.map.cheaters[i][0]][0]][this.map.seats[this.map.cheaters[i][0]][1]] == object) {
                return true;
            }
        }

        return false;
    }

    /**
     * Frees every cheater seat, lowers each cheater's zone alert and empties all rows.
     */
    private void clearCheaters() {
        for(int i = 0; i < this.map.cheaters.length; ++i) {
            if (this.map.cheaters[i][0] != -1) {
                this.map.seats[this.map.cheaters[i][0]][3] = 0;
                --this.zoneAlerts[this.map.cheaters[i][1]];
                this.map.cheaters[i][0] = -1;
                this.map.cheaters[i][1] = -1;
            }
        }

    }

    /**
     * Needs promotion 0 running, no catch in progress and a still camera. It then queues a catch
     * event (32, param 0, the seat as counter) for up to count cheaters in the zone. Each caught
     * cheater frees its seat and zone alert and is removed by shifting the rest of the list up. A
     * full queue leaves the cheater in place.
     */
    public final void sendSecurity(int count, int zone) {
        if (!this.catchRunning && !this.moving && this.map.promotions[0][0] != 0) {
            boolean searching = true;
            int remaining = count;

            for(int i = 0; searching && remaining > 0 && i < this.map.cheaters.length; ++i) {
                if (this.map.cheaters[i][0] == -1) {
                    searching = false;
                } else if (this.map.cheaters[i][1] == zone && this.queueEvent(32, 0, this.map.cheaters[i][0])) {
                    this.map.seats[this.map.cheaters[i][0]][3] = 0;
                    --this.zoneAlerts[this.map.cheaters[i][1]];
                    --remaining;
                    this.catchRunning = true;

                    for(int j = i; j < this.map.cheaters.length - 1; ++j) {
                        this.map.cheaters[j][0] = this.map.cheaters[j + 1][0];
                        this.map.cheaters[j][1] = this.map.cheaters[j + 1][1];
                    }

                    this.map.cheaters[this.map.cheaters.length - 1][0] = -1;
                    this.map.cheaters[this.map.cheaters.length - 1][1] = -1;
                }
            }

        }
    }

    /**
     * From a random start, wrapping, turns up to count sitting units (state 10) into troublemakers
     * (state 12, timer 0) and records them with their zone. It stops when the table of 20 is full
     * or after unitCount checks, and returns whether any were made.
     */
    private boolean makeTroublemakers(int count) {
        boolean searching = true;
        int index = randomInt(0, this.unitCount);
        int sent = 0;
        int tries = 0;

        while(searching && sent < count && tries < this.unitCount) {
            if (index >= this.unitCount) {
                index = 0;
            }

            if (this.units[index].active && this.units[index].state == 10) {
                int tileX = this.map.toTileX(this.units[index].x);
                if (!this.addTroublemaker(index, this.map.toTileY(this.units[index].y) / this.map.viewHeight * 3 + tileX / this.map.viewWidth)) {
                    searching = false;
                } else {
                    this.units[index].timer = 0;
                    this.units[index].setState(12);
                    ++sent;
                }
            }

            ++index;
            ++tries;
            if (sent >= this.unitCount) {
                searching = false;
            }
        }

        return sent != 0;
    }

    /**
     * Fills the first empty row with the unit, its zone and its seat, and raises the zone alert.
     * Returns false when all 20 rows are taken.
     */
    private boolean addTroublemaker(int index, int zone) {
        for(int i = 0; i < 20; ++i) {
            if (this.troublemakers[i][0] == -1) {
                this.troublemakers[i][0] = index;
                this.troublemakers[i][1] = zone;
                this.troublemakers[i][2] = this.units[index].seat;
                this.addZoneAlert(this.troublemakers[i][1]);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the unit index of a troublemaker whose seat holds the object, or who stands on the
     * given tile; object -1 skips the seat test. Returns -1 when none matches, and also before
     * initGame or after release.
     */
    public final int findTroublemaker(int object, int tileX, int tileY) {
        if (this.troublemakers == null) {
            return -1;
        } else {
            for(int i = 0; i < this.troublemakers.length; ++i) {
                if (this.troublemakers[i][0] == -1) {
                    return -1;
                }

                if (object != -1 && this.map.objectGrid[this.map.seats[this.troublemakers[i][2]][0]][this.map.seats[this.troublemakers[i][2]][1]] == object) {
                    return this.troublemakers[i][0];
                }

                if (tileX == this.map.toTileX(this.units[this.troublemakers[i][0]].x) && tileY == this.map.toTileY(this.units[this.troublemakers[i][0]].y)) {
                    return this.troublemakers[i][0];
                }
            }

            return -1;
        }
    }

    /**
     * Sends each troublemaker down out of its seat (state 9) with patience -1, so its next route
     * leads out. It also lowers the zone alert and empties the table.
     */
    private void clearTroublemakers() {
        for(int i = 0; i < 20; ++i) {
            if (this.troublemakers[i][0] != -1) {
                this.units[this.troublemakers[i][0]].patience = -1;
                this.units[this.troublemakers[i][0]].timer = 0;
                this.units[this.troublemakers[i][0]].direction = 2;
                this.units[this.troublemakers[i][0]].setState(9);
                --this.zoneAlerts[this.troublemakers[i][1]];
                this.troublemakers[i][0] = -1;
                this.troublemakers[i][1] = -1;
                this.troublemakers[i][2] = -1;
            }
        }

    }

    /**
     * Works like sendSecurity, but for troublemakers and promotion 2. It queues event 32 with
     * param 1 and the seat, makes the unit stand up and leave, and removes it from the table.
     */
    public final void sendBouncers(int count, int zone) {
        if (!this.catchRunning && !this.moving && this.map.promotions[2][0] != 0) {
            boolean searching = true;
            int remaining = count;
            int i = 0;

            while(searching && remaining > 0 && i < this.troublemakers.length) {
                if (this.troublemakers[i][0] == -1 && i < this.troublemakers.length - 1) {
                    searching = false;
                } else if (this.troublemakers[i][1] == zone && this.queueEvent(32, 1, this.troublemakers[i][2])) {
                    this.units[this.troublemakers[i][0]].patience = -1;
                    this.units[this.troublemakers[i][0]].timer = 0;
                    this.units[this.troublemakers[i][0]].direction = 2;
                    this.units[this.troublemakers[i][0]].setState(9);
                    --remaining;
                    this.catchRunning = true;
                    --this.zoneAlerts[this.troublemakers[i][1]];

                    for(int j = i; j < this.troublemakers.length - 1; ++j) {
                        this.troublemakers[j][0] = this.troublemakers[j + 1][0];
                        this.troublemakers[j][1] = this.troublemakers[j + 1][1];
                        this.troublemakers[j][2] = this.troublemakers[j + 1][2];
                    }

                    this.troublemakers[this.troublemakers.length - 1][0] = -1;
                    this.troublemakers[this.troublemakers.length - 1][1] = -1;
                    this.troublemakers[this.troublemakers.length - 1][2] = -1;
                }

                ++i;
            }

        }
    }

    /**
     * Runs for challenges 2 and above. It owns the facility findUnlockable offers for each kind
     * and starts every promotion canResearch allows, with a tenth of its full duration. It then
     * buys every machine findMachine offers at this stage and places all live units at random
     * entrances.
     */
    public final void prepareChallenge() {
        if (this.challengeMode && this.challenge >= 2) {
            int i;
            for(i = 0; i < 6; ++i) {
                if (this.findUnlockable(i) != -1) {
                    this.markOwned(i);
                }

                if (this.canResearch(i)) {
                    this.map.promotions[i][0] = 1;
                    this.dataLoader.loadValues(80 + i, 2, null);
                    this.map.promotions[i][1] = this.dataLoader.tables[2][1] / 10;
                }
            }

            for(i = 0; i < 6; ++i) {
                // findMachine is asked again after each purchase until it returns -1, so
                // buyMachine must stop each bought machine from being offered.
                for(int machine = this.map.findMachine(i, this.stage); machine != -1; machine = this.map.findMachine(i, this.stage)) {
                    this.map.buyMachine(machine);
                }
            }

            for(i = 0; i < this.unitCount; ++i) {
                this.units[i].reset();
                int pick = randomInt(0, this.map.entranceOrder.length);
                this.units[i].x = this.map.entrances[this.map.entranceOrder[pick]][0] * this.map.tileWidth;
                this.units[i].y = this.map.entrances[this.map.entranceOrder[pick]][1] * this.map.tileHeight;
            }

        }
    }

    /**
     * Sets the starting stage, gold and crowd size for challenges 1 to 5. Challenge 0 keeps the
     * defaults, and challenge 1 buys this stage's second machine choice. unitCount only sets how
     * many pool entries count as live; prepareChallenge then resets and places them.
     */
    public final void setupChallenge(int index) {
        if (index >= 0 && index <= 5) {
            switch(index) {
                case 0:
                    return;
                case 1: {
                    int machine = this.map.findMachine(this.getValue(1, 2), this.stage);
                    this.map.buyMachine(machine);
                    this.gold = 15000;
                    break;
                }
                case 2:
                    this.stage = 3;
                    this.gold = 5000;
                    this.unitCount = randomInt(40, 50);
                    break;
                case 3:
                    this.stage = 4;
                    this.gold = 100;
                    this.unitCount = 100;
                    // Challenge 3 makes cheaters appear five times as often at stage 4; an
                    // interval of 500 becomes 100.
                    this.incidentIntervals[1][this.stage] /= 5;
                    break;
                case 4:
                    this.stage = 3;
                    this.gold = 15000;
                    this.unitCount = randomInt(130, 140);
                    break;
                case 5:
                    this.stage = 2;
                    this.gold = 5000;
                    this.unitCount = randomInt(20, 30);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Objectives per challenge: 0 reaching stage 2, 1 all six promotions running, 2 map.hasMachine
     * true for both 4 and 5. Challenge 3 always passes, 4 needs upgrades[1] at level 2, and 5
     * needs no complaints. Outside challenge mode it returns false.
     */
    private boolean isObjectiveMet() {
        if (!this.challengeMode) {
            return false;
        } else {
            switch(this.challenge) {
                case 0:
                    if (this.stage == 2) {
                        return true;
                    }
                    break;
                case 1:
                    for(int i = 0; i < 6; ++i) {
                        if (this.map.promotions[i][0] != 1) {
                            return false;
                        }
                    }

                    return true;
                case 2:
                    if (this.map.hasMachine(4) && this.map.hasMachine(5)) {
                        return true;
                    }
                    break;
                case 3:
                    return true;
                case 4:
                    if (this.upgrades[1] == 2) {
                        return true;
                    }
                    break;
                case 5:
                    if (this.complainerCount == 0) {
                        return true;
                    }
                    break;
                default:
                    break;
            }

            return false;
        }
    }

    /**
     * Writes three bytes to the record "op": both options and lastOpenChallenge, each cut to a
     * single byte.
     */
    public final boolean saveSettings() {
        if (!this.storage.open("op", true)) {
            return false;
        } else {
            byte[] data = new byte[3];

            for(int i = 0; i < 2; ++i) {
                data[i] = (byte)this.options[i];
            }

            data[2] = (byte)this.lastOpenChallenge;
            this.storage.writeBytes(data);
            return this.storage.close();
        }
    }

    /**
     * Reads the same three bytes back in the same order and copies options[1] into loadedLanguage.
     */
    public final boolean loadSettings() {
        if (!this.storage.open("op", false)) {
            return false;
        } else {
            byte[] data = new byte[3];
            this.storage.readBytes(data);

            for(int i = 0; i < 2; ++i) {
                this.options[i] = DataLoader.toInt(data[i]);
            }

            this.lastOpenChallenge = DataLoader.toInt(data[2]);
            this.loadedLanguage = this.options[1];
            this.storage.close();
            return true;
        }
    }

    /**
     * The record "dd" holds 21 ints, then a byte block, then six ints of promotion time left. The
     * ints are the block length, gold, the seated unit and owned machine counts, chapterTicks, six
     * accounts, six incomes, spawnTimer, unitCount, spawned and complainerCount. loadGame reads
     * them in this exact order.
     */
    public final boolean saveGame() {
        if (!this.storage.open("dd", true)) {
            return false;
        } else {
            int pos = 0;
            int workingCount = 0;
            // fixed part: header, queued events, flags, upgrades, hints shown, incident timers, cheaters, facilities, promotions
            int size = 5 + (this.queueTop + 1) * 4 + 4 + 23 + 10 + this.map.cheaters.length * 2 + 6 + 7;

            // Only units sitting at machines (state 10) are saved, 11 bytes each; every other live
            // unit restarts at an entrance on load.
            for(int i = 0; i < this.unitCount; ++i) {
                if (this.units[i].state == 10) {
                    ++workingCount;
                }
            }

            size += workingCount * 11;
            int ownedMachines = 0;

            for(int i = 0; i < this.map.machines.length; ++i) {
                if (this.map.machines[i][0] == 1) {
                    ++ownedMachines;
                }
            }

            int length = size + ownedMachines;
            byte[] data = new byte[length];
            this.storage.writeInt(length);
            this.storage.writeInt(this.gold);
            this.storage.writeInt(workingCount);
            this.storage.writeInt(ownedMachines);
            this.storage.writeInt(this.chapterTicks);
            this.storage.writeInt(this.accounts[0]);
            this.storage.writeInt(this.accounts[1]);
            this.storage.writeInt(this.accounts[2]);
            this.storage.writeInt(this.accounts[3]);
            this.storage.writeInt(this.accounts[4]);
            this.storage.writeInt(this.accounts[5]);
            this.storage.writeInt(this.incomes[0]);
            this.storage.writeInt(this.incomes[1]);
            this.storage.writeInt(this.incomes[2]);
            this.storage.writeInt(this.incomes[3]);
            this.storage.writeInt(this.incomes[4]);
            this.storage.writeInt(this.incomes[5]);
            this.storage.writeInt(this.spawnTimer);
            this.storage.writeInt(this.unitCount);
            this.storage.writeInt(this.spawned);
            this.storage.writeInt(this.complainerCount);
            data[pos++] = (byte)this.menuLevel;
            data[pos++] = (byte)this.stage;
            data[pos++] = (byte)this.queueTop;

            int i;
            for(i = 0; i < 5; ++i) {
                if (i < this.queueTop + 1) {
                    data[pos++] = (byte)this.queue[i];
                    // Each queued event stores its slot, event id, param and counter as single
                    // bytes, so the values must fit in a byte to come back unchanged.
                    data[pos++] = (byte)this.slots[this.queue[i]].id;
                    data[pos++] = (byte)this.slots[this.queue[i]].param;
                    data[pos++] = (byte)this.slots[this.queue[i]].counter;
                }
            }

            data[pos++] = (byte)(this.hintsOn ? 1 : 0);
            data[pos++] = (byte)this.chapter;

            for(i = 0; i < 4; ++i) {
                data[pos++] = (byte)this.upgrades[i];
            }

            for(i = 0; i < 23; ++i) {
                data[pos++] = (byte)this.hintsShown[i];
            }

            for(i = 0; i < 5; ++i) {
                data[pos++] = (byte)this.incidentTimers[i][0];
                data[pos++] = (byte)this.incidentTimers[i][1];
            }

            for(i = 0; i < this.map.cheaters.length; ++i) {
                data[pos++] = (byte)this.map.cheaters[i][0];
                data[pos++] = (byte)this.map.cheaters[i][1];
            }

            for(i = 0; i < 7; ++i) {
                data[pos++] = (byte)this.map.facilities[i][0];
            }

            for(i = 0; i < 6; ++i) {
                data[pos++] = (byte)this.map.promotions[i][0];
            }

            for(i = 0; i < this.map.machines.length; ++i) {
                if (this.map.machines[i][0] == 1) {
                    data[pos++] = (byte)i;
                }
            }

            for(i = 0; i < this.unitCount; ++i) {
                if (this.units[i].state == 10) {
                    // Unit and seat indexes above 127 become negative bytes here, and loadGame
                    // adds 256 to restore them. The complaint byte is always written as -1.
                    data[pos++] = (byte)i;
                    data[pos++] = (byte)this.units[i].state;
                    data[pos++] = (byte)this.units[i].kind;
                    data[pos++] = (byte)this.map.toTileX(this.units[i].x);
                    data[pos++] = (byte)this.map.toTileY(this.units[i].y);
                    data[pos++] = (byte)this.units[i].direction;
                    data[pos++] = (byte)this.units[i].homeDirection;
                    data[pos++] = (byte)this.units[i].seat;
                    data[pos++] = (byte)this.units[i].previousState;
                    data[pos++] = -1;
                    data[pos++] = (byte)this.units[i].machineKind;
                }
            }

            this.storage.writeBytes(data);

            for(i = 0; i < 6; ++i) {
                this.storage.writeInt(this.map.promotions[i][1]);
            }

            return this.storage.close();
        }
    }

    /**
     * Reads the record "dd" in saveGame's order. The map is set to the saved stage before
     * facilities, promotions, machines and seats are restored on it. Queued events are rebuilt
     * from their ids through table 4.
     */
    public final boolean loadGame() {
        if (!this.storage.open("dd", false)) {
            return false;
        }

        int pos = 0;
        byte[] data = new byte[this.storage.readInt()];
        this.gold = this.storage.readInt();
        int workingCount = this.storage.readInt();
        int ownedMachines = this.storage.readInt();
        this.chapterTicks = this.storage.readInt();
        this.accounts[0] = this.storage.readInt();
        this.accounts[1] = this.storage.readInt();
        this.accounts[2] = this.storage.readInt();
        this.accounts[3] = this.storage.readInt();
        this.accounts[4] = this.storage.readInt();
        this.accounts[5] = this.storage.readInt();
        this.incomes[0] = this.storage.readInt();
        this.incomes[1] = this.storage.readInt();
        this.incomes[2] = this.storage.readInt();
        this.incomes[3] = this.storage.readInt();
        this.incomes[4] = this.storage.readInt();
        this.incomes[5] = this.storage.readInt();
        this.spawnTimer = this.storage.readInt();
        this.unitCount = this.storage.readInt();
        this.spawned = this.storage.readInt();
        this.complainerCount = this.storage.readInt();
        this.complainerCount = 0;
        this.storage.readBytes(data);
        this.menuLevel = DataLoader.toInt(data[pos++]);
        this.stage = DataLoader.toInt(data[pos++]);
        this.map.setStage(this.stage);
        this.map.refresh();
        this.map.resetView();
        this.queueTop = DataLoader.toInt(data[pos++]);

        int i;
        for(i = 0; i < 5; ++i) {
            if (i < this.queueTop + 1) {
                this.queue[i] = DataLoader.toInt(data[pos++]);
                int event = DataLoader.toInt(data[pos++]);
                int param = DataLoader.toInt(data[pos++]);
                int counter = DataLoader.toInt(data[pos++]);
                this.dataLoader.loadValues(event, 4, null);
                this.slots[this.queue[i]].set(event, this.dataLoader.tables[4], param, counter);
            }
        }

        this.hintsOn = DataLoader.toInt(data[pos++]) == 1;

        this.chapter = DataLoader.toInt(data[pos++]);

        for(i = 0; i < 4; ++i) {
            this.upgrades[i] = DataLoader.toInt(data[pos++]);
        }

        for(i = 0; i < 23; ++i) {
            this.hintsShown[i] = DataLoader.toInt(data[pos++]);
        }

        for(i = 0; i < 5; ++i) {
            this.incidentTimers[i][0] = DataLoader.toInt(data[pos++]);
            this.incidentTimers[i][1] = DataLoader.toInt(data[pos++]);
        }

        // Cheater seats are marked as held by a cheater again and zone alerts are rebuilt. Rows
        // whose zone reads back negative are skipped by addZoneAlert.
        for(i = 0; i < this.map.cheaters.length; ++i) {
            this.map.cheaters[i][0] = DataLoader.toInt(data[pos++]);
            this.map.cheaters[i][1] = DataLoader.toInt(data[pos++]);
            this.addZoneAlert(this.map.cheaters[i][1]);
            if (this.map.cheaters[i][0] != -1) {
                this.map.seats[this.map.cheaters[i][0]][3] = 3;
            }
        }

        for(i = 0; i < 7; ++i) {
            this.map.facilities[i][0] = DataLoader.toInt(data[pos++]);
        }

        for(i = 0; i < 6; ++i) {
            this.map.promotions[i][0] = DataLoader.toInt(data[pos++]);
        }

        for(i = 0; i < ownedMachines; ++i) {
            this.map.machines[DataLoader.toInt(data[pos++])][0] = 1;
        }

        // All live units first restart at entrances. The seated ones are then overwritten with
        // their saved tile, facing and seat, and their seats are marked taken.
        for(i = 0; i < this.unitCount; ++i) {
            this.units[i].reset();
            int pick = randomInt(0, this.map.entranceOrder.length);
            this.units[i].x = this.map.entrances[this.map.entranceOrder[pick]][0] * this.map.tileWidth;
            this.units[i].y = this.map.entrances[this.map.entranceOrder[pick]][1] * this.map.tileHeight;
        }

        for(i = 0; i < workingCount; ++i) {
            int index;
            if ((index = DataLoader.toInt(data[pos++])) < 0) {
                index += 256;
            }

            this.units[index].setState(DataLoader.toInt(data[pos++]));
            this.units[index].kind = DataLoader.toInt(data[pos++]);
            // Kinds 0 and 3 walk at 2 pixels per tick, all other kinds at 4.
            if (this.units[index].kind != 0 && this.units[index].kind != 3) {
                this.units[index].speed = 4;
            } else {
                this.units[index].speed = 2;
            }

            this.units[index].x = DataLoader.toInt(data[pos++]) * this.map.tileWidth;
            this.units[index].y = DataLoader.toInt(data[pos++]) * this.map.tileHeight;
            this.units[index].direction = DataLoader.toInt(data[pos++]);
            this.units[index].homeDirection = DataLoader.toInt(data[pos++]);
            this.units[index].seat = DataLoader.toInt(data[pos++]);
            if (this.units[index].seat < 0) {
                this.units[index].seat += 256;
            }

            this.units[index].previousState = DataLoader.toInt(data[pos++]);
            this.units[index].complaint = DataLoader.toInt(data[pos++]);
            this.units[index].machineKind = DataLoader.toInt(data[pos++]);
            this.units[index].active = true;
            this.map.seats[this.units[index].seat][3] = 1;
            randomInt(0, 100);
        }

        for(i = 0; i < 6; ++i) {
            this.map.promotions[i][1] = this.storage.readInt();
        }

        // Bonus units are placed again if promotion 4 was running.
        this.spawnBonusUnits();
        this.storage.close();
        return true;
    }

    /**
     * Returns a value from min up to max - 1, or min when both are equal. Example: randomInt(40,
     * 50) gives 40 to 49.
     */
    public static int randomInt(int min, int max) {
        if (min == max) {
            return min;
        } else {
            int value;
            if ((value = random.nextInt()) < 0) {
                value = -value;
            }

            return value % (max - min) + min;
        }
    }

    public static int absoluteValue(int value) {
        int result = value;
        if (value < 0) {
            result = value * -1;
        }

        return result;
    }
}
