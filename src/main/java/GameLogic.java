import java.util.Random;

public final class GameLogic {
    public GameMap saveStore;
    public DataLoader dataLoader;
    public AnimationSet mapStateA;
    public AnimationSet mapStateB;
    public AnimationSet mapStateC;
    public TextRenderer screen;
    public Storage textBuffer;
    public Unit[] units;
    public EventSlot[] slots;
    public int gold;
    public int[] upgrades;
    public int[] events;
    public int[] scores;
    public int[] incomes;
    public int[] roleCounts;
    public int[][] cooldowns;
    public int[][] durations;
    public int[][] spawnChances;
    public int[][] incomeRates;
    public String[] labels;
    public int mode;
    public int level;
    public int bonusDelay;
    public int tutorialStep = 0;
    public int[] queue;
    public int queueTop;
    public int volume;
    public int unitCount;
    public int aliveCount;
    public int spawned;
    public int stage;
    public int phase;
    public int chapter;
    public int targetX;
    public int targetY;
    public int stepX;
    public int stepY;
    public boolean bonusRound;
    public boolean started;
    public boolean active;
    public boolean moved;
    public boolean moving;
    public boolean autoPlay;
    public boolean hintsOn;
    public static Random random;
    public int state;
    public boolean alarm;
    public int idleTicks;
    public int phaseIndex;
    public int spawnTimer;
    public int[] waitTimers;

	public int[][] wavePatterns = {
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

    public int[][] techOptions = {{ 0, 1 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3, 4, 5 }, { 0, 1, 2, 3, 4, 5 }};
    public int[][] techTargets = {{ 2, 3 }, { 2, 3, 4 }, { 2, 3, 4, 1 }, { 2, 3, 4, 1, 0 }, { 2, 3, 4, 1, 0 }};
    public int[][] techRanges = {{ 1 }, { 0, 1, 3, 4 }, { 0, 1, 2, 3, 4, 5 }, { 0, 1, 2, 3, 4, 5 }, { 0, 1, 2, 3, 4, 5 }};
    public int[][] techLimits = {{ 4 }, { 4 }, { 4 }, { 0, 1, 2, 3, 4 }, { 0, 1, 2, 3 }};

    public static int pendingEvent;
    public int[] opt;
    public int[] unitLimits;
    public int[] reserveCaps;
    public int[] lastTarget;
    public int[] spawnLimits;
    public int[][] spawnTable;
    public int[] waitLimits;
    public int[][] reserve;
    public int[] occupancy;
    public int[][] trackers;

    public GameLogic(DataLoader loader, TextRenderer textLayout) {
        this.dataLoader = loader;
        this.screen = textLayout;
        random = new Random();
        this.saveStore = new GameMap(this.dataLoader);
        this.mapStateA = new AnimationSet(this.dataLoader);
        this.mapStateB = new AnimationSet(this.dataLoader);
        this.mapStateC = new AnimationSet(this.dataLoader);
        this.textBuffer = new Storage();
        this.units = new Unit[350];
        this.slots = new EventSlot[5];

        for(int i = 0; i < 5; ++i) {
            this.slots[i] = new EventSlot();
        }

        this.opt = new int[2];
        this.opt[0] = 1;
        this.opt[1] = -1;
        this.resetSlots();
        this.started = false;
        this.bonusRound = false;
        this.state = 0;
        this.volume = 0;
        this.level = -1;
        this.mode = 10;
    }

    public final void initGame() {
        random.setSeed(System.currentTimeMillis());
        this.phase = -1;
        this.waitTimers = new int[2];
        this.roleCounts = new int[7];

        int i;
        for(i = 0; i < 350; ++i) {
            this.units[i] = new Unit();
        }

        this.resetSlots();
        this.waitTimers[0] = 0;
        this.waitTimers[1] = 0;
        pendingEvent = -1;
        this.cooldowns = new int[5][2];
        this.durations = new int[5][5];

        for(i = 0; i < 5; ++i) {
            this.cooldowns[i][0] = 0;
            this.cooldowns[i][1] = 0;
            this.dataLoader.loadValues(100 + i, 2, null);
            this.durations[i][0] = this.dataLoader.tables[2][0];
            this.durations[i][1] = this.dataLoader.tables[2][1];
            this.durations[i][2] = this.dataLoader.tables[2][2];
            this.durations[i][3] = this.dataLoader.tables[2][3];
            this.durations[i][4] = this.dataLoader.tables[2][4];
        }

        this.waitLimits = new int[5];
        this.dataLoader.loadValues(20, 2, null);

        for(i = 0; i < 5; ++i) {
            this.waitLimits[i] = this.dataLoader.tables[2][i];
        }

        this.reserveCaps = new int[3];
        this.dataLoader.loadValues(21, 2, null);

        for(i = 0; i < 3; ++i) {
            this.reserveCaps[i] = this.dataLoader.tables[2][i];
        }

        this.spawnLimits = new int[5];
        this.dataLoader.loadValues(22, 2, null);

        for(i = 0; i < 5; ++i) {
            this.spawnLimits[i] = this.dataLoader.tables[2][i];
        }

        this.unitLimits = new int[9];
        this.dataLoader.loadValues(23, 2, null);

        for(i = 0; i < 9; ++i) {
            this.unitLimits[i] = this.dataLoader.tables[2][i];
        }

        this.scores = new int[6];
        this.gold = 0;
        this.aliveCount = 0;
        this.unitCount = 0;
        this.spawned = 0;
        this.spawnTimer = 0;
        this.phaseIndex = 0;
        this.chapter = 0;
        this.idleTicks = 0;
        this.hintsOn = false;
        this.autoPlay = false;
        this.moving = false;
        this.moved = false;
        this.alarm = false;
        this.targetX = 0;
        this.targetY = 0;
        this.stepX = 0;
        this.stepY = 0;
        this.stage = 0;
        this.upgrades = new int[4];

        for(i = 0; i < 4; ++i) {
            this.upgrades[i] = 0;
        }

        this.events = new int[23];

        for(i = 0; i < 23; ++i) {
            this.events[i] = 0;
        }

        this.spawnChances = new int[5][6];

        for(i = 0; i < 5; ++i) {
            this.dataLoader.loadValues(90 + i, 2, null);
            this.spawnChances[i][0] = this.dataLoader.tables[2][0];
            this.spawnChances[i][1] = this.dataLoader.tables[2][1];
            this.spawnChances[i][2] = this.dataLoader.tables[2][2];
            this.spawnChances[i][3] = this.dataLoader.tables[2][3];
            this.spawnChances[i][4] = this.dataLoader.tables[2][4];
            this.spawnChances[i][5] = this.dataLoader.tables[2][5];
        }

        this.incomeRates = new int[3][6];

        for(i = 0; i < 3; ++i) {
            this.dataLoader.loadValues(10 + i, 2, null);
            this.incomeRates[i][0] = this.dataLoader.tables[2][0];
            this.incomeRates[i][1] = this.dataLoader.tables[2][1];
            this.incomeRates[i][2] = this.dataLoader.tables[2][2];
            this.incomeRates[i][3] = this.dataLoader.tables[2][3];
            this.incomeRates[i][4] = this.dataLoader.tables[2][4];
            this.incomeRates[i][5] = this.dataLoader.tables[2][5];
        }

        this.occupancy = new int[9];

        for(i = 0; i < 9; ++i) {
            this.occupancy[i] = 0;
        }

        this.trackers = new int[20][3];

        for(i = 0; i < 20; ++i) {
            this.trackers[i][0] = -1;
            this.trackers[i][1] = -1;
            this.trackers[i][2] = -1;
        }

        this.spawnTable = new int[10][3];
        this.reserve = new int[100][3];
        this.lastTarget = new int[4];
        this.bonusDelay = 0;
        this.incomes = new int[6];

        for(i = 0; i < 6; ++i) {
            this.incomes[i] = 0;
        }

    }

    public final void clearTables() {
        int i;
        for(i = 0; i < 10; ++i) {
            this.spawnTable[i][0] = -1;
            this.spawnTable[i][1] = -1;
            this.spawnTable[i][2] = -1;
        }

        for(i = 0; i < 20; ++i) {
            this.reserve[i][0] = -1;
            this.reserve[i][1] = -1;
            this.reserve[i][2] = -1;
        }

    }

    private void resetSlots() {
        this.queue = null;
        this.queue = new int[5];
        this.queueTop = -1;

        for(int i = 0; i < 5; ++i) {
            this.slots[i].clear();
        }

    }

    public final void release() {
        for(int i = 0; i < 350; ++i) {
            this.units[i] = null;
        }

        this.queueTop = -1;
        this.trackers = null;
        this.occupancy = null;
        this.reserveCaps = null;
        this.waitLimits = null;
        this.incomeRates = null;
        this.waitTimers = null;
        this.roleCounts = null;
        this.upgrades = null;
        this.spawnChances = null;
        this.events = null;
        this.scores = null;
        this.cooldowns = null;
        this.durations = null;
        this.spawnTable = null;
        this.reserve = null;
        this.lastTarget = null;
        this.incomes = null;
        this.saveStore.clear();
        this.mapStateA.release();
        this.dataLoader.unload(2);
        this.dataLoader.unload(3);
        this.dataLoader.unload(4);
        this.bonusRound = false;
    }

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

    private void incrementOccupancy(int zone) {
        if (zone < 0) {
            return;
        }

        ++this.occupancy[zone];
    }

    public final void setRunMode(int newMode, boolean loading) {
        this.mode = newMode;
        CasinoCanvas.loading = loading;
        if (loading) {
            System.gc();
        }

        if (this.mode == 21) {
            this.phase = 1;
            this.autoPlay = true;
        } else if (this.mode == 20) {
            this.phase = -1;
            this.autoPlay = false;
        }

    }

    public final void setPhase(int index) {
        if (this.phaseIndex <= index) {
            this.waitTimers[index] = 0;
        }

        this.phaseIndex = index;
    }

    private boolean spawnUnit() {
        if (this.unitCount >= 320) {
            return false;
        } else {
            int bonus = this.unitLimits[this.upgrades[0]] + this.unitLimits[3 + this.upgrades[1]] + this.unitLimits[6 + this.upgrades[2]];
            if (this.unitCount >= this.spawnLimits[this.stage] + bonus) {
                return false;
            } else {
                int index = this.unitCount;
                this.units[index].reset();
                ++this.unitCount;
                ++this.spawned;
                return true;
            }
        }
    }

    private void removeUnit(int index) {
        if (index >= 320) {
            return;
        }

        this.setUnitRole(index, -1);
        if (index < 319) {
            for(int i = index; i < 319; ++i) {
                this.units[i] = this.units[i + 1];

                for(int j = 0; j < 20; ++j) {
                    if (this.trackers[j][0] == i + 1) {
                        --this.trackers[j][0];
                    }
                }
            }
        }

        this.units[319] = null;
        this.units[319] = new Unit();
        --this.unitCount;
    }

    private boolean lacksGold() {
        if (this.gold < 0) {
            return true;
        } else {
            this.dataLoader.loadValues(110 + this.chapter, 2, null);
            int cost = this.dataLoader.tables[2][0];
            return this.gold - cost < 0;
        }
    }

    public final boolean settleRound() {
        this.dataLoader.loadValues(110 + this.chapter, 2, null);
        int cost = this.dataLoader.tables[2][0];
        this.gold -= cost;
        int balance = this.scores[1] - (this.scores[2] + this.scores[3] + this.scores[4] + this.scores[5] + cost);
        if (this.gold < 0) {
            return false;
        } else {
            this.scores[0] = balance;
            this.scores[1] = 0;
            this.scores[2] = 0;
            this.scores[3] = 0;
            this.scores[4] = 0;
            this.scores[5] = 0;
            return true;
        }
    }

    private int countOwned(int kind) {
        int count = 0;
        switch(kind) {
            case 0:
                count = 1;
                if (this.saveStore.facilities[1][0] == 1) {
                    ++count;
                }
                break;
            case 1:
                if (this.saveStore.facilities[2][0] == 1) {
                    ++count;
                }
                break;
            case 2:
                if (this.saveStore.facilities[3][0] == 1) {
                    ++count;
                }

                if (this.saveStore.facilities[4][0] == 1) {
                    ++count;
                }
                break;
            case 3:
                if (this.saveStore.facilities[5][0] == 1) {
                    ++count;
                }
                break;
            case 4:
                if (this.saveStore.facilities[6][0] == 1) {
                    ++count;
                }
                break;
            default:
                break;
        }

        return count;
    }

    private boolean tryUpgrade(int kind) {
        switch(kind) {
            case 0:
                if (this.countOwned(kind) == 1 && this.saveStore.facilities[0][2] < 20) {
                    ++this.saveStore.facilities[0][2];
                    return true;
                }

                if (this.countOwned(kind) == 2 && this.saveStore.facilities[0][2] < 150) {
                    ++this.saveStore.facilities[0][2];
                    return true;
                }
                break;
            case 1:
                if (this.saveStore.facilities[2][2] < 20) {
                    ++this.saveStore.facilities[2][2];
                    return true;
                }
                break;
            case 2:
                if (this.countOwned(kind) == 1 && this.saveStore.facilities[3][2] < 20) {
                    ++this.saveStore.facilities[3][2];
                    return true;
                }

                if (this.countOwned(kind) == 2 && this.saveStore.facilities[3][2] < 150) {
                    ++this.saveStore.facilities[3][2];
                    return true;
                }
                break;
            case 3:
                if (this.saveStore.facilities[5][2] < 20) {
                    ++this.saveStore.facilities[5][2];
                    return true;
                }
                break;
            case 4:
                if (this.saveStore.facilities[6][2] < 200) {
                    ++this.saveStore.facilities[6][2];
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    private void markOwned(int kind) {
        switch(kind) {
            case 0:
                this.saveStore.facilities[1][0] = 1;
                break;
            case 1:
                this.saveStore.facilities[2][0] = 1;
                break;
            case 2:
                if (this.saveStore.facilities[3][0] == 1) {
                    this.saveStore.facilities[4][0] = 1;
                } else {
                    this.saveStore.facilities[3][0] = 1;
                }
                break;
            case 3:
                this.saveStore.facilities[5][0] = 1;
                break;
            case 4:
                this.saveStore.facilities[6][0] = 1;
                break;
            default:
                break;
        }

    }

    public final int findUnlockable(int kind) {
        switch(kind) {
            case 0:
                if (this.saveStore.facilities[1][0] == 0 && this.stage >= 4) {
                    return 1;
                }
                break;
            case 1:
                if (this.saveStore.facilities[2][0] == 0 && this.stage >= 3) {
                    return 2;
                }
                break;
            case 2:
                if (this.saveStore.facilities[3][0] == 0) {
                    return 3;
                }

                if (this.saveStore.facilities[4][0] == 0 && this.stage >= 4) {
                    return 4;
                }
                break;
            case 3:
                if (this.saveStore.facilities[5][0] == 0 && this.stage >= 1) {
                    return 5;
                }
                break;
            case 4:
                if (this.saveStore.facilities[6][0] == 0 && this.stage >= 2) {
                    return 6;
                }
                break;
            default:
                break;
        }

        return -1;
    }

    public final boolean canResearch(int promotion) {
        switch(promotion) {
            case 0:
                if (this.saveStore.promotions[0][0] == 0 && this.stage >= 1) {
                    return true;
                }
                break;
            case 1:
                if (this.saveStore.promotions[1][0] == 0 && (this.saveStore.facilities[3][0] == 1 || this.saveStore.facilities[4][0] == 1)) {
                    return true;
                }
                break;
            case 2:
                if (this.saveStore.promotions[2][0] == 0 && this.stage >= 2) {
                    return true;
                }
                break;
            case 3:
                if (this.saveStore.promotions[3][0] == 0 && this.saveStore.facilities[5][0] == 1) {
                    return true;
                }
                break;
            case 4:
                if (this.saveStore.promotions[4][0] == 0 && this.saveStore.facilities[5][0] == 1) {
                    return true;
                }
                break;
            case 5:
                if (this.saveStore.promotions[5][0] == 0 && this.saveStore.facilities[6][0] == 1) {
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    public final boolean canPerform(int menu, int item) {
        if (this.phase == -1) {
            return false;
        } else {
            switch(menu) {
                case 0:
                    if (this.saveStore.findMachine(item, this.stage) == -1) {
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

    public final void spawnBonusUnits() {
        if (this.saveStore.promotions[4][0] == 0) {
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
                int pick = randomInt(0, this.saveStore.entranceOrder.length);
                this.units[320 + i].x = this.saveStore.entrances[this.saveStore.entranceOrder[pick]][0] * 16;
                this.units[320 + i].y = this.saveStore.entrances[this.saveStore.entranceOrder[pick]][1] * 16;
            }

        }
    }

    private void clearBonusFlags() {
        for(int i = 0; i < 30; ++i) {
            this.units[320 + i].active = false;
        }

    }

    public final int getMaxCount(int menu, int list) {
        if (this.phase == -1) {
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
                            count = this.techOptions[this.stage].length;
                            break;
                        case 3:
                            count = this.techTargets[this.stage].length;
                            break;
                        case 4:
                            count = this.techRanges[this.stage].length;
                            break;
                        case 5:
                            count = this.techLimits[this.stage].length;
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

    public final int getValue(int index, int list) {
        int value = 0;
        switch(list) {
            case 2:
                value = this.techOptions[this.stage][index];
                break;
            case 3:
                value = this.techTargets[this.stage][index];
                break;
            case 4:
                value = this.techRanges[this.stage][index];
                break;
            case 5:
                value = this.techLimits[this.stage][index];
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
                this.scores[1] += amount;
            }

            return true;
        }
    }

    public final void recountRoles() {
        int i;
        for(i = 0; i < 7; ++i) {
            this.roleCounts[i] = 0;
        }

        for(i = 0; i < this.unitCount; ++i) {
            if (this.units[i].active && this.units[i].role != -1) {
                ++this.roleCounts[this.units[i].role];
            }
        }

    }

    public final int getDifficultyTier() {
        int tier = 0;
        if (this.aliveCount == 0) {
            tier = 5;
        } else if (this.aliveCount < 10) {
            tier = 4;
        } else if (this.aliveCount < 20) {
            tier = 3;
        } else if (this.aliveCount < 30) {
            tier = 2;
        } else if (this.aliveCount < 40) {
            tier = 1;
        }

        return tier;
    }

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

    public final void tick() {
        if (this.queueTop == -1) {
            ++this.idleTicks;
            if (this.idleTicks >= 1920) {
                if (this.bonusRound) {
                    if (this.isObjectiveMet()) {
                        MessageBox.show(2, 1, 12, CasinoCanvas.screenWidth - 133 >> 1, CasinoCanvas.screenHeight - 91 >> 1, 133, 91);
                    } else {
                        MessageBox.show(2, 1, 13, CasinoCanvas.screenWidth - 133 >> 1, CasinoCanvas.screenHeight - 91 >> 1, 133, 91);
                    }
                } else if (this.lacksGold()) {
                    MessageBox.show(2, 1, 274, CasinoCanvas.screenWidth - 133 >> 1, CasinoCanvas.screenHeight - 91 >> 1, 133, 91);
                } else {
                    pendingEvent = 2;
                    MessageBox.show(2, 1, 273, CasinoCanvas.screenWidth - 133 >> 1, CasinoCanvas.screenHeight - 91 >> 1, 133, 91);
                }
            } else {
                --this.spawnTimer;
                if (this.spawnTimer < 0) {
                    this.spawnUnit();
                    this.spawnTimer = this.waitLimits[this.stage] * 8;

                    for(int i = 0; i < 3; ++i) {
                        this.spawnTimer -= this.reserveCaps[this.upgrades[0 + i]] * 8 / 10;
                    }
                }

                if (this.tutorialStep == 1 && this.units[0].active) {
                    this.setTarget(this.saveStore.toTileX(this.units[0].x) - (this.saveStore.viewWidth >> 1), this.saveStore.toTileY(this.units[0].y) - (this.saveStore.viewHeight >> 1), this.units[0].speed);
                }
                this.moveTowardTarget();
                this.updateUnits();
                this.updateSlotTimers();
                this.tickAnimations();

                for(int i = 0; i < 19; ++i) {
                    ++this.saveStore.decorations[i][2];
                    if (this.saveStore.decorations[i][2] >= this.wavePatterns[this.saveStore.decorations[i][1]].length && randomInt(0, 100) < 10) {
                        this.saveStore.decorations[i][2] = 0;
                        ++this.saveStore.decorations[i][1];
                        if (this.saveStore.decorations[i][1] > 2) {
                            this.saveStore.decorations[i][1] = 0;
                        }
                    }
                }

                this.checkMilestones();
            }
        } else {
            this.runCurrentEvent();
        }
    }

    private void checkMilestones() {
        int i;
        for(i = 0; i < 23; ++i) {
            if (this.events[i] != 1 && !this.bonusRound) {
                switch(i) {
                    case 0:
                        if (this.gold >= 100) {
                            this.dataLoader.loadValues(200, 3, null);
                            int base = this.dataLoader.tables[3][1];
                            int machine = this.saveStore.findMachine(this.techOptions[this.stage][1], this.stage);
                            this.queueEvent(11, base * this.saveStore.machines[machine][3], 0);
                            this.events[i] = 1;
                        }
                        break;
                    case 1: {
                        this.dataLoader.loadValues(200, 3, null);
                        int base = this.dataLoader.tables[3][1];
                        int machine = this.saveStore.findMachine(this.techOptions[this.stage][1], this.stage);
                        int price = base * this.saveStore.machines[machine][3];
                        if (this.gold >= price) {
                            this.queueEvent(12, 0, 0);
                            this.events[i] = 1;
                        }
                        break;
                    }
                    case 2:
                        this.dataLoader.loadValues(201, 3, null);
                        if (this.gold >= this.dataLoader.tables[3][2] && this.findUnlockable(2) != -1) {
                            this.queueEvent(13, 0, 0);
                            this.events[i] = 1;
                        }
                        break;
                    case 3:
                        this.dataLoader.loadValues(202, 3, null);
                        if (this.gold >= this.dataLoader.tables[3][0] && this.canResearch(0)) {
                            this.queueEvent(14, 0, 0);
                            this.events[i] = 1;
                        }
                        break;
                    case 4:
                        if (this.gold >= 5000) {
                            this.queueEvent(15, 0, 0);
                            this.events[i] = 1;
                        }
                        break;
                    case 5:
                        if (this.gold >= 5000 && this.stage >= 4) {
                            this.queueEvent(16, 0, 0);
                            this.events[i] = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        if (this.saveStore.facilities[3][0] == 1 && this.saveStore.promotions[1][0] == 0 && this.cooldowns[0][0] == 0) {
            this.cooldowns[0][0] = 1;
            this.cooldowns[0][1] = 0;
        }

        if (this.stage >= 2 && this.cooldowns[2][0] == 0) {
            this.cooldowns[2][0] = 1;
            this.cooldowns[2][1] = 0;
        }

        if (this.stage >= 1 && this.cooldowns[1][0] == 0) {
            this.cooldowns[1][0] = 1;
            this.cooldowns[1][1] = 0;
        }

        if (this.stage >= 1 && this.saveStore.reservations[4][0] != -1 && this.cooldowns[3][0] == 0) {
            this.cooldowns[3][0] = 1;
            this.cooldowns[3][1] = 0;
        }

        if (this.stage >= 1 && this.saveStore.reservations[2][0] != -1 && this.saveStore.reservations[4][0] == -1 && this.cooldowns[3][0] == 0 && this.hintsOn && !this.bonusRound && this.events[22] == 0) {
            this.queueEvent(39, 0, 0);
            this.events[22] = 1;
        }

        if (this.gold >= 10000 && this.stage >= 3 && this.cooldowns[4][0] == 0) {
            this.cooldowns[4][0] = 1;
            this.cooldowns[4][1] = 0;
            this.bonusDelay = randomInt(0, 480);
        }

        for(i = 0; i < 5; ++i) {
            if (this.cooldowns[i][0] >= 1) {
                ++this.cooldowns[i][1];
                if (this.cooldowns[i][1] >= this.durations[i][this.stage]) {
                    switch(i) {
                        case 1:
                            if (this.cooldowns[i][0] == 1) {
                                if (this.spawnSlotTarget(1)) {
                                    this.queueEvent(20 + i, 0, 10);
                                    this.cooldowns[i][0] = 2;
                                }
                            } else if (this.cooldowns[i][0] == 2) {
                                this.spawnSlotTarget(1);
                            }

                            this.cooldowns[i][1] = 0;
                            break;
                        case 2:
                            if (this.cooldowns[i][0] == 1) {
                                if (this.sendSpawners(1)) {
                                    this.queueEvent(20 + i, 0, 10);
                                    this.cooldowns[i][0] = 2;
                                }
                            } else if (this.cooldowns[i][0] == 2) {
                                this.sendSpawners(1);
                            }

                            this.cooldowns[i][1] = 0;
                            break;
                        case 4:
                            if (!this.moving && this.cooldowns[i][1] >= this.durations[i][this.stage] + this.bonusDelay) {
                                if (this.findTargetCell()) {
                                    this.queueEvent(4, -1, 0);
                                }

                                this.cooldowns[4][0] = 0;
                                this.cooldowns[4][1] = 0;
                            }
                            break;
                        default:
                            this.queueEvent(20 + i, 0, 10);
                            this.cooldowns[i][1] = 0;
                            break;
                    }
                }
            }
        }

    }

    public final void tickAnimations() {
        for(int i = 0; i < this.saveStore.objectCount; ++i) {
            int animation;
            if ((animation = this.mapUpgrade(this.saveStore.objects[i][2])) >= 0) {
                ++this.saveStore.objects[i][3];
                switch(this.saveStore.objects[i][2]) {
                    case 0:
                    case 1:
                        if (this.hasLinkedUnit(i) && this.saveStore.objects[i][3] > 3) {
                            this.saveStore.objects[i][3] = 0;
                        } else if (this.saveStore.objects[i][3] > this.mapStateB.frames[animation][0]) {
                            this.saveStore.objects[i][3] = 0;
                        }
                        break;
                    default:
                        if (this.saveStore.objects[i][3] > this.mapStateC.frames[animation][0]) {
                            this.saveStore.objects[i][3] = 0;
                        }
                        break;
                }
            }
        }

    }

    public final void tickWait() {
        if (this.phase > -1) {
            ++this.waitTimers[this.phaseIndex];
            if (this.waitTimers[this.phaseIndex] > this.getMaxCount(this.phaseIndex, this.phase)) {
                this.waitTimers[this.phaseIndex] = this.getMaxCount(this.phaseIndex, this.phase);
            }

        }
    }

    private void runCurrentEvent() {
        int slot = this.queue[0];
        switch(this.slots[slot].type) {
            case 0:
                if (this.slots[slot].param == 0 && this.saveStore.scrollX == this.targetX && this.saveStore.scrollY == this.targetY) {
                    this.setTarget(this.slots[slot].data[this.slots[slot].param] % 3 * this.saveStore.viewWidth, this.slots[slot].data[this.slots[slot].param] / 3 * this.saveStore.viewHeight, 32);
                }

                this.moveTowardTarget();
                if (this.saveStore.scrollTileX() == this.saveStore.toTileX(this.targetX) && this.saveStore.scrollTileY() == this.saveStore.toTileX(this.targetY)) {
                    if (this.slots[slot].param >= this.slots[slot].data.length - 1) {
                        if (this.hintsOn && !this.bonusRound && this.events[8] == 0) {
                            this.queueEvent(19, 0, 0);
                            this.events[8] = 1;
                        }

                        pendingEvent = 3;
                        this.freeSlot();
                    } else {
                        ++this.slots[slot].param;
                        this.setTarget(this.slots[slot].data[this.slots[slot].param] % 3 * this.saveStore.viewWidth, this.slots[slot].data[this.slots[slot].param] / 3 * this.saveStore.viewHeight, 32);
                    }
                }
                break;
            case 1:
                if (this.slots[slot].counter == 0) {
                    if (this.slots[slot].data[1] == 0) {
                        if (this.slots[slot].param == -1) {
                            this.setTarget(this.lastTarget[0] % 3 * this.saveStore.viewWidth, this.lastTarget[0] / 3 * this.saveStore.viewHeight, 32);
                        } else {
                            this.setTarget(this.saveStore.machines[this.slots[slot].param][2] % 3 * this.saveStore.viewWidth, this.saveStore.machines[this.slots[slot].param][2] / 3 * this.saveStore.viewHeight, 32);
                        }
                    } else if (this.slots[slot].data[1] == 1) {
                        this.setTarget(this.saveStore.facilities[this.slots[slot].param][5] % 3 * this.saveStore.viewWidth, this.saveStore.facilities[this.slots[slot].param][5] / 3 * this.saveStore.viewHeight, 32);
                    }
                }

                this.moveTowardTarget();
                ++this.slots[slot].counter;
                if (this.saveStore.scrollTileX() == this.saveStore.toTileX(this.targetX) && this.saveStore.scrollTileY() == this.saveStore.toTileX(this.targetY)) {
                    if (this.slots[slot].data[0] == 9) {
                        if (this.slots[slot].data[1] == 1) {
                            pendingEvent = 6;
                        } else {
                            pendingEvent = 4;
                        }
                    }

                    --this.slots[slot].data[0];
                    if (this.slots[slot].param == -1) {
                        pendingEvent = 2;
                        this.queueEvent(24, 0, 22);
                        this.freeSlot();
                    } else if (this.slots[slot].data[0] < 0) {
                        if (this.slots[slot].data[1] == 1) {
                            if (this.slots[slot].param == 3 && this.events[16] == 0) {
                                this.queueEvent(33, 0, 0);
                                this.events[16] = 1;
                            }

                            if (this.slots[slot].param == 5 && this.events[20] == 0) {
                                this.queueEvent(37, 0, 0);
                                this.events[20] = 1;
                            }

                            if (this.slots[slot].param == 6 && this.events[21] == 0) {
                                this.queueEvent(38, 0, 0);
                                this.events[21] = 1;
                            }
                        }

                        this.freeSlot();
                    }
                }
                break;
            case 2:
                if (this.slots[slot].data[2] != 500) {
                    MessageBox.show(this.slots[slot].data[0], this.slots[slot].data[1], this.slots[slot].data[2], CasinoCanvas.screenWidth - 133 >> 1, CasinoCanvas.screenHeight - 67 >> 1, 133, 67);
                    if (this.slots[slot].data[3] != -1) {
                        this.dataLoader.loadValues(this.slots[slot].data[3], 3, this.screen);
                        this.screen.setText(this.dataLoader.getText(3, this.slots[slot].param, this.screen), 100, 40, null, null);
                        String[] lines;
                        (lines = new String[1])[0] = new String(this.screen.lines[0]);
                        MessageBox.setContent(null, lines, -1);
                    }
                }

                this.saveStore.promotions[this.slots[slot].param][0] = 0;
                if (this.slots[slot].param == 4) {
                    this.clearBonusFlags();
                }

                this.freeSlot();
                break;
            case 3:
                MessageBox.show(this.slots[slot].data[1], this.slots[slot].data[2], this.slots[slot].data[3], CasinoCanvas.screenWidth - 133 >> 1, CasinoCanvas.screenHeight - 91 >> 1, 133, 91);
                if (this.slots[slot].data[0] >= 0) {
                    this.queueEvent(this.slots[slot].data[0], 0, 0);
                }

                this.freeSlot();
                break;
            case 4:
            case 5:
                MessageBox.show(this.slots[slot].data[1], this.slots[slot].data[2], this.slots[slot].data[3], CasinoCanvas.screenWidth - 133 >> 1, CasinoCanvas.screenHeight - 91 >> 1, 133, 91);
                if (this.slots[slot].param != 0) {
                    int[] values;
                    (values = new int[1])[0] = this.slots[slot].param;
                    MessageBox.setContent(values, null, -1);
                }

                this.freeSlot();
                break;
            case 6:
                if (this.slots[slot].data[3] != 453 && this.slots[slot].data[3] != 454 || this.slots[slot].counter <= 0) {
                    int[] values = null;
                    MessageBox.show(this.slots[slot].data[1], this.slots[slot].data[2], this.slots[slot].data[3], CasinoCanvas.screenWidth - 153 >> 1, CasinoCanvas.screenHeight - 82 >> 1, 153, 82);
                    if (this.slots[slot].data[3] == 453) {
                        (values = new int[1])[0] = this.unitCount >> 1;
                        this.releaseSpawns();

                        for(int i = 0; i < 5 && this.saveStore.reservations[0][0] != -1; ++i) {
                            this.saveStore.seats[this.saveStore.reservations[0][0]][3] = 0;
                            this.saveStore.reservations[0][0] = -1;
                            this.saveStore.reservations[0][1] = -1;

                            for(int j = 0; j < this.saveStore.reservations.length - 1; ++j) {
                                this.saveStore.reservations[j][0] = this.saveStore.reservations[j + 1][0];
                                this.saveStore.reservations[j][1] = this.saveStore.reservations[j + 1][1];
                            }

                            this.events[22] = 0;
                        }

                        this.cooldowns[3][0] = 0;
                    }

                    MessageBox.setContent(values, null, this.slots[slot].data[0]);
                    this.freeSlot();
                } else {
                    --this.slots[slot].counter;
                }
                break;
            case 7:
                if (this.slots[slot].data[0] == 0) {
                    pendingEvent = 5;
                }

                if (this.slots[slot].data[0] < this.slots[slot].data[1]) {
                    ++this.slots[slot].data[0];
                } else {
                    this.moved = false;
                    this.freeSlot();
                }
                break;
            case 8:
                MessageBox.show(this.slots[slot].data[0], this.slots[slot].data[1], this.slots[slot].data[2], CasinoCanvas.screenWidth - 148 >> 1, CasinoCanvas.screenHeight - 140 >> 1, 148, 140);
                if (!this.bonusRound) {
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

    private void updateUnits() {
        int i;
        for(i = 0; i < this.unitCount; ++i) {
            if (!this.units[i].active) {
                if (this.units[i].state == 11) {
                    ++this.units[i].timer;
                    --this.units[i].patience;
                    if (this.units[i].timer > 40) {
                        this.units[i].timer = 0;
                        this.units[i].active = true;
                        switch(this.units[i].facility) {
                            case 2:
                                --this.saveStore.facilities[0][2];
                                this.units[i].setState(-1);
                                break;
                            case 3:
                                if (randomInt(0, 100) < 50) {
                                    this.units[i].setState(13);
                                } else {
                                    this.units[i].setState(-1);
                                }

                                --this.saveStore.facilities[3][2];
                                break;
                            case 4:
                                if (!this.canResearch(4)) {
                                    this.units[i].patience -= 200;
                                }

                                --this.saveStore.facilities[5][2];
                                this.units[i].setState(-1);
                                break;
                            case 5:
                                --this.saveStore.facilities[6][2];
                                this.units[i].setState(-1);
                                break;
                            case 6:
                                --this.saveStore.facilities[2][2];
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
                        this.assignRoute(i);
                        break;
                    case 0:
                        if (this.moveUnit(i)) {
                            this.units[i].setState(-1);
                        }
                        break;
                    case 1:
                        if (this.moveUnit(i)) {
                            if (this.saveStore.seats[this.units[i].seat][3] != 1 && this.saveStore.seats[this.units[i].seat][3] != 3) {
                                this.saveStore.seats[this.units[i].seat][3] = 1;
                                this.units[i].x = this.saveStore.toTileX(this.units[i].x) * this.saveStore.tileWidth;
                                this.units[i].direction = 1;
                                this.units[i].setState(8);
                            } else {
                                if (this.saveStore.freeSeatCount() == 0) {
                                    this.setUnitRole(i, 5);
                                }

                                this.units[i].setState(-1);
                            }
                        }
                        break;
                    case 2:
                        if (this.moveUnit(i)) {
                            if (this.tryUpgrade(0)) {
                                this.units[i].active = false;
                                this.units[i].setState(11);
                            } else {
                                this.retireUnits(this.unitCount / 10, 0);
                                this.setUnitRole(i, 0);
                                this.units[i].setState(-1);
                            }
                        }
                        break;
                    case 3:
                        if (this.moveUnit(i)) {
                            if (!this.canResearch(1) && this.tryUpgrade(2)) {
                                this.units[i].active = false;
                                this.units[i].setState(11);
                            } else {
                                this.retireUnits(this.unitCount / 10, 1);
                                this.setUnitRole(i, 1);
                                this.units[i].setState(-1);
                            }
                        }
                        break;
                    case 4:
                        if (this.moveUnit(i)) {
                            if (!this.canResearch(3) && this.tryUpgrade(3)) {
                                this.units[i].active = false;
                                this.units[i].setState(11);
                            } else {
                                this.retireUnits(this.unitCount / 10, 4);
                                this.setUnitRole(i, 4);
                                this.units[i].setState(-1);
                            }
                        }
                        break;
                    case 5:
                        if (this.moveUnit(i)) {
                            if (!this.canResearch(5) && this.tryUpgrade(4)) {
                                this.units[i].active = false;
                                this.units[i].setState(11);
                            } else {
                                this.retireUnits(this.unitCount / 10, 3);
                                this.setUnitRole(i, 3);
                                this.units[i].setState(-1);
                            }
                        }
                        break;
                    case 6:
                        if (this.moveUnit(i)) {
                            if (this.tryUpgrade(1)) {
                                this.units[i].active = false;
                                this.units[i].setState(11);
                            } else {
                                this.retireUnits(this.unitCount / 10, 6);
                                this.setUnitRole(i, 6);
                                this.units[i].setState(-1);
                            }
                        }
                        break;
                    case 8:
                        this.units[i].y -= this.units[i].speed;
                        if (this.units[i].y % 16 == 0) {
                            this.units[i].setState(10);
                            randomInt(0, 100);
                        }
                        break;
                    case 9:
                        this.units[i].y += this.units[i].speed;
                        if (this.units[i].y % 16 == 0) {
                            this.units[i].turnX = this.units[i].x;
                            this.units[i].turnY = this.units[i].y;
                            this.units[i].direction = this.units[i].homeDirection;
                            this.saveStore.seats[this.units[i].seat][3] = 0;
                            this.units[i].setState(-1);
                        }
                        break;
                    case 10:
                        ++this.units[i].timer;
                        if (this.units[i].lingerMode == 0 && this.units[i].timer > 280) {
                            this.units[i].timer = 0;
                            this.units[i].direction = 2;
                            this.units[i].setState(9);
                        }

                        if (this.units[i].timer % 8 == 0) {
                            this.addGold(this.incomeRates[this.upgrades[3]][this.units[i].incomeZone]);
                            this.incomes[this.units[i].incomeZone] += this.incomeRates[this.upgrades[3]][this.units[i].incomeZone];
                        }
                        break;
                    case 12:
                        ++this.units[i].timer;
                        if (this.units[i].timer == 80) {
                            this.retireUnits(this.unitCount / 10, -1);
                        }
                        break;
                    case 13:
                        if (this.moveUnit(i)) {
                            this.removeUnit(i--);
                            continue;
                        }
                        break;
                    default:
                        break;
                }

                this.units[i].updateAnimation(this.mapStateA.frames[this.units[i].animationIndex()][0]);
            }
        }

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

            this.units[i].updateAnimation(this.mapStateA.frames[this.units[i].animationIndex()][0]);
        }

    }

    private void assignRoute(int index) {
        int roll = randomInt(1, 100);
        int newState = 0;
        if (this.units[index].kind != 0) {
            if (this.units[index].patience < 0) {
                this.units[index].setState(13);
                return;
            }

            this.setUnitRole(index, -1);

            for(int i = 0; i < 6; ++i) {
                if (roll <= this.spawnChances[this.stage][i]) {
                    newState = 1 + i;
                    break;
                }
            }
        }

        this.units[index].setState(newState);
        switch(this.units[index].state) {
            case 0: {
                int pick = randomInt(0, this.saveStore.entranceOrder.length);
                this.units[index].targetX = this.saveStore.entrances[this.saveStore.entranceOrder[pick]][0] * 16;
                this.units[index].targetY = this.saveStore.entrances[this.saveStore.entranceOrder[pick]][1] * 16;
                break;
            }
            case 1: {
                int[] seat;
                if ((seat = this.saveStore.findFreeSeat())[0] != -1 && seat[1] != -1) {
                    ++seat[1];
                    this.units[index].seat = seat[2];
                    this.units[index].incomeZone = seat[3];
                } else {
                    this.units[index].setState(0);
                    int pick = randomInt(0, this.saveStore.entranceOrder.length);
                    seat[0] = this.saveStore.entrances[this.saveStore.entranceOrder[pick]][0];
                    seat[1] = this.saveStore.entrances[this.saveStore.entranceOrder[pick]][1];
                    if (this.saveStore.freeSeatCount() == 0) {
                        this.setUnitRole(index, 5);
                    }
                }

                this.units[index].targetX = seat[0] * 16;
                this.units[index].targetY = seat[1] * 16;
                break;
            }
            case 2: {
                int pick = randomInt(0, this.countOwned(0));
                this.units[index].targetX = this.saveStore.facilities[pick][3] * 16;
                this.units[index].targetY = this.saveStore.facilities[pick][4] * 16;
                break;
            }
            case 3: {
                int owned;
                if ((owned = this.countOwned(2)) == 0) {
                    this.units[index].setState(0);
                    int pick = randomInt(0, this.saveStore.entranceOrder.length);
                    this.units[index].targetX = this.saveStore.entrances[this.saveStore.entranceOrder[pick]][0] * 16;
                    this.units[index].targetY = this.saveStore.entrances[this.saveStore.entranceOrder[pick]][1] * 16;
                    this.retireUnits(this.unitCount / 10, 1);
                } else {
                    int pick = randomInt(0, owned);
                    this.units[index].targetX = this.saveStore.facilities[3 + pick][3] * 16;
                    this.units[index].targetY = this.saveStore.facilities[3 + pick][4] * 16;
                }
                break;
            }
            case 4: {
                if (this.countOwned(3) == 0) {
                    this.units[index].setState(0);
                    int pick = randomInt(0, this.saveStore.entranceOrder.length);
                    this.units[index].targetX = this.saveStore.entrances[this.saveStore.entranceOrder[pick]][0] * 16;
                    this.units[index].targetY = this.saveStore.entrances[this.saveStore.entranceOrder[pick]][1] * 16;
                    this.retireUnits(this.unitCount / 10, 4);
                } else {
                    this.units[index].targetX = this.saveStore.facilities[5][3] * 16;
                    this.units[index].targetY = this.saveStore.facilities[5][4] * 16;
                }
                break;
            }
            case 5: {
                if (this.countOwned(4) == 0) {
                    this.units[index].setState(0);
                    int pick = randomInt(0, this.saveStore.entranceOrder.length);
                    this.units[index].targetX = this.saveStore.entrances[this.saveStore.entranceOrder[pick]][0] * 16;
                    this.units[index].targetY = this.saveStore.entrances[this.saveStore.entranceOrder[pick]][1] * 16;
                    this.retireUnits(this.unitCount / 10, 3);
                } else {
                    this.units[index].targetX = this.saveStore.facilities[6][3] * 16;
                    this.units[index].targetY = this.saveStore.facilities[6][4] * 16;
                }
                break;
            }
            case 6: {
                if (this.countOwned(1) == 0) {
                    this.units[index].setState(0);
                    int pick = randomInt(0, this.saveStore.entranceOrder.length);
                    this.units[index].targetX = this.saveStore.entrances[this.saveStore.entranceOrder[pick]][0] * 16;
                    this.units[index].targetY = this.saveStore.entrances[this.saveStore.entranceOrder[pick]][1] * 16;
                    this.retireUnits(this.unitCount / 10, 6);
                } else {
                    this.units[index].targetX = this.saveStore.facilities[2][3] * 16;
                    this.units[index].targetY = this.saveStore.facilities[2][4] * 16;
                }
                break;
            }
            default:
                break;
        }

    }

    private void retireUnits(int count, int role) {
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
                if (role != -1) {
                    this.setUnitRole(index, role);
                }

                --remaining;
            }

            ++tries;
            ++index;
        }

    }

    private void releaseSpawns() {
        int i;
        for(i = this.unitCount - 1; i >= 0; --i) {
            this.units[i].patience = -1;
            this.units[i].timer = 0;
            this.units[i].halt();
            this.saveStore.seats[this.units[i].seat][3] = 0;
            this.units[i].setState(13);
            this.removeUnit(i);
        }

        for(i = 0; i < 20; ++i) {
            this.trackers[i][0] = -1;
            this.trackers[i][1] = -1;
            this.trackers[i][2] = -1;
        }

        for(i = 0; i < 7; ++i) {
            this.saveStore.facilities[i][2] = 0;
        }

        for(i = 0; i < 9; ++i) {
            this.occupancy[i] = 0;
        }

        this.aliveCount = 0;
        this.unitCount = 0;
    }

    private void setUnitRole(int index, int role) {
        if (role == -1) {
            if (this.units[index].role != -1) {
                --this.aliveCount;
            }
        } else {
            if (this.units[index].role == -1) {
                ++this.aliveCount;
                if (this.bonusRound && this.state == 5) {
                    MessageBox.show(2, 1, 13, CasinoCanvas.screenWidth - 133 >> 1, CasinoCanvas.screenHeight - 91 >> 1, 133, 91);
                } else {
                    for(int i = 0; i < 7; ++i) {
                        if (this.hintsOn && !this.bonusRound && this.events[9 + i] == 0 && role == i) {
                            this.queueEvent(25 + i, 0, 0);
                            this.events[9 + i] = 1;
                        }
                    }
                }
            }

            this.units[index].patience -= 200;
        }

        this.units[index].role = role;
    }

    private void updateSlotTimers() {
        for(int i = 0; i < 6; ++i) {
            if (this.saveStore.promotions[i][0] != 0) {
                --this.saveStore.promotions[i][1];
                if (this.saveStore.promotions[i][1] < 0) {
                    if (this.hintsOn && !this.bonusRound) {
                        this.queueEvent(6, i, 0);
                        this.alarm = true;
                    } else {
                        this.saveStore.promotions[i][0] = 0;
                    }
                }
            }
        }

        if (this.aliveCount >= 20 && this.alarm) {
            this.alarm = false;
            this.queueEvent(47, 0, 0);
        }

    }

    private boolean moveUnit(int index) {
        int blocked = 1;
        int fallback = 0;
        if (this.units[index].x % 16 != 0 || this.units[index].y % 16 != 0) {
            if (this.units[index].x % 16 != 0) {
                if (this.units[index].direction == 0) {
                    this.units[index].x += this.units[index].speed;
                    blocked = 0;
                } else if (this.units[index].direction == 3) {
                    this.units[index].x -= this.units[index].speed;
                    blocked = 0;
                }
            }

            if (this.units[index].y % 16 != 0) {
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
                    if (this.units[index].targetY - this.units[index].turnY == 0) {
                        if (this.units[index].direction == 0 && this.saveStore.isWalkable(this.saveStore.toTileX(this.units[index].x + this.saveStore.tileWidth), this.saveStore.toTileY(this.units[index].y))) {
                            this.units[index].x += this.units[index].speed;
                            blocked = 0;
                        } else if (this.units[index].direction == 3 && this.saveStore.isWalkable(this.saveStore.toTileX(this.units[index].x - this.saveStore.tileWidth), this.saveStore.toTileY(this.units[index].y))) {
                            this.units[index].x -= this.units[index].speed;
                            blocked = 0;
                        }
                    }

                    if (blocked != 0 && this.units[index].targetY - this.units[index].turnY >= 0) {
                        if (this.saveStore.isWalkable(this.saveStore.toTileX(this.units[index].x), this.saveStore.toTileY(this.units[index].y + this.saveStore.tileHeight))) {
                            this.units[index].y += this.units[index].speed;
                            this.units[index].direction = 2;
                            this.units[index].turnX = this.units[index].x;
                            this.units[index].turnY = this.units[index].y;
                            blocked = 0;
                        } else {
                            fallback = 1;
                        }
                    } else if (blocked != 0 && this.units[index].targetY - this.units[index].turnY < 0) {
                        if (this.saveStore.isWalkable(this.saveStore.toTileX(this.units[index].x), this.saveStore.toTileY(this.units[index].y - this.saveStore.tileHeight))) {
                            this.units[index].y -= this.units[index].speed;
                            this.units[index].direction = 1;
                            this.units[index].turnX = this.units[index].x;
                            this.units[index].turnY = this.units[index].y;
                            blocked = 0;
                        } else {
                            fallback = 2;
                        }
                    }

                    if (blocked != 0) {
                        if (this.units[index].direction == 0) {
                            if (this.saveStore.isWalkable(this.saveStore.toTileX(this.units[index].x + this.saveStore.tileWidth), this.saveStore.toTileY(this.units[index].y))) {
                                this.units[index].x += this.units[index].speed;
                                this.units[index].direction = 0;
                            } else {
                                this.units[index].direction = fallback;
                            }
                        } else if (this.units[index].direction == 3) {
                            if (this.saveStore.isWalkable(this.saveStore.toTileX(this.units[index].x - this.saveStore.tileWidth), this.saveStore.toTileY(this.units[index].y))) {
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
                    if (this.units[index].targetX - this.units[index].turnX == 0) {
                        if (this.units[index].direction == 2 && this.saveStore.isWalkable(this.saveStore.toTileX(this.units[index].x), this.saveStore.toTileY(this.units[index].y + this.saveStore.tileHeight))) {
                            this.units[index].y += this.units[index].speed;
                            blocked = 0;
                        } else if (this.units[index].direction == 1 && this.saveStore.isWalkable(this.saveStore.toTileX(this.units[index].x), this.saveStore.toTileY(this.units[index].y - this.saveStore.tileHeight))) {
                            this.units[index].y -= this.units[index].speed;
                            blocked = 0;
                        }
                    }

                    if (blocked != 0 && this.units[index].targetX - this.units[index].turnX >= 0) {
                        if (this.saveStore.isWalkable(this.saveStore.toTileX(this.units[index].x + this.saveStore.tileWidth), this.saveStore.toTileY(this.units[index].y))) {
                            this.units[index].x += this.units[index].speed;
                            this.units[index].direction = 0;
                            this.units[index].turnX = this.units[index].x;
                            this.units[index].turnY = this.units[index].y;
                            blocked = 0;
                        } else {
                            fallback = 3;
                        }
                    } else if (blocked != 0 && this.units[index].targetX - this.units[index].turnX < 0) {
                        if (this.saveStore.isWalkable(this.saveStore.toTileX(this.units[index].x - this.saveStore.tileWidth), this.saveStore.toTileY(this.units[index].y))) {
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
                            if (this.saveStore.isWalkable(this.saveStore.toTileX(this.units[index].x), this.saveStore.toTileY(this.units[index].y + this.saveStore.tileHeight))) {
                                this.units[index].y += this.units[index].speed;
                                this.units[index].direction = 2;
                            } else {
                                this.units[index].direction = fallback;
                            }
                        } else if (this.units[index].direction == 1) {
                            if (this.saveStore.isWalkable(this.saveStore.toTileX(this.units[index].x), this.saveStore.toTileY(this.units[index].y - this.saveStore.tileHeight))) {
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

        if (this.units[index].hasArrived(this.saveStore.tileWidth, this.saveStore.tileHeight)) {
            return true;
        } else {
            return false;
        }
    }

    public final void setTarget(int tileX, int tileY, int speed) {
        if (!this.moving) {
            if (tileX != this.saveStore.scrollTileX() || tileY != this.saveStore.scrollTileY()) {
                if (tileX >= 0 && tileY >= 0) {
                    this.moving = true;
                    this.targetX = tileX * this.saveStore.tileWidth;
                    this.targetY = tileY * this.saveStore.tileHeight;
                    int step = absoluteValue(speed);
                    if (this.targetX - this.saveStore.scrollX > 0) {
                        this.stepX = step;
                    } else {
                        this.stepX = -step;
                    }

                    if (this.targetY - this.saveStore.scrollY > 0) {
                        this.stepY = step;
                    } else {
                        this.stepY = -step;
                    }

                    if (this.targetX > (this.saveStore.columns - 1) * this.saveStore.tileWidth) {
                        this.targetX = this.saveStore.scrollX;
                    }

                    if (this.targetY > (this.saveStore.rows - 1) * this.saveStore.tileHeight) {
                        this.targetY = this.saveStore.scrollY;
                    }

                    if (this.targetX < 0) {
                        this.targetX = 0;
                    }

                    if (this.targetY < 0) {
                        this.targetY = 0;
                    }

                    if (tileX != this.saveStore.toTileX(this.targetX) || tileY != this.saveStore.toTileX(this.targetY)) {
                        this.moving = false;
                        this.targetX = this.saveStore.scrollX;
                        this.targetY = this.saveStore.scrollY;
                    }

                }
            }
        }
    }

    private void moveTowardTarget() {
        pendingEvent = -1;
        if (this.moving) {
            int next;
            if (this.saveStore.scrollX != this.targetX) {
                next = this.saveStore.scrollX + this.stepX;
                if (this.stepX > 0 && next > this.targetX || this.stepX < 0 && next < this.targetX) {
                    next = this.targetX;
                }

                this.saveStore.scrollX = next;
            }

            if (this.saveStore.scrollY != this.targetY) {
                next = this.saveStore.scrollY + this.stepY;
                if (this.stepY > 0 && next > this.targetY || this.stepY < 0 && next < this.targetY) {
                    next = this.targetY;
                }

                this.saveStore.scrollY = next;
            }

            if (this.saveStore.scrollX == this.targetX && this.saveStore.scrollY == this.targetY) {
                this.moving = false;
                if (this.queueTop == -1) {
                    pendingEvent = 1;
                }
            }
        }

    }

    public final void applyAction(int index) {
        switch(this.phase) {
            case 2: {
                int machine = this.saveStore.findMachine(this.getValue(index, this.phase), this.stage);
                this.saveStore.buyMachine(machine);
                this.scores[2] += MessageBox.getPrice();
                this.queueEvent(4, machine, 0);
                break;
            }
            case 3:
                this.scores[2] += MessageBox.getPrice();
                this.queueEvent(5, this.findUnlockable(this.getValue(index, this.phase)), 0);
                this.markOwned(this.getValue(index, this.phase));
                break;
            case 4: {
                this.scores[4] += MessageBox.getPrice();
                int promotion = this.getValue(index, this.phase);
                this.saveStore.promotions[promotion][0] = 1;
                this.dataLoader.loadValues(80 + promotion, 2, null);
                this.saveStore.promotions[promotion][1] = randomInt(this.dataLoader.tables[2][1] / 2, this.dataLoader.tables[2][1]);
                if (promotion == 1) {
                    this.cooldowns[0][0] = 0;
                    if (this.events[17] == 0) {
                        this.queueEvent(34, 0, 0);
                        this.events[17] = 1;
                    }
                } else if (promotion == 0) {
                    if (this.events[18] == 0) {
                        this.queueEvent(35, 0, 0);
                        this.events[18] = 1;
                    }
                } else if (promotion == 2 && this.events[19] == 0) {
                    this.queueEvent(36, 0, 0);
                    this.events[19] = 1;
                }
                break;
            }
            case 5:
                switch(this.getValue(index, this.phase)) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        this.scores[3] += MessageBox.getPrice();
                        ++this.upgrades[index];
                        this.setRunMode(11 + index, true);
                        break;
                    case 4:
                        this.releaseSlotBonuses();
                        this.clearReservations();
                        this.scores[3] += MessageBox.getPrice();
                        ++this.stage;
                        this.saveStore.setStage(this.stage);
                        this.saveStore.refresh();
                        this.queueEvent(0 + (this.stage - 1), 0, 0);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

    }

    public final int mapUpgrade(int objectType) {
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

    private boolean findTargetCell() {
        int remaining = this.saveStore.seatOrder.length;
        int pick = randomInt(0, remaining);

        while(remaining > 0) {
            if (this.saveStore.seatKind(this.saveStore.seats[this.saveStore.seatOrder[pick]][2]) == 1 && this.saveStore.seats[this.saveStore.seatOrder[pick]][3] == 1 && this.saveStore.seats[this.saveStore.seatOrder[pick]][2] < 60) {
                this.lastTarget[1] = this.saveStore.seatOrder[pick];
                this.lastTarget[2] = this.saveStore.seats[this.saveStore.seatOrder[pick]][0];
                this.lastTarget[3] = this.saveStore.seats[this.saveStore.seatOrder[pick]][1];
                this.lastTarget[0] = this.lastTarget[3] / this.saveStore.viewHeight * 3 + this.lastTarget[2] / this.saveStore.viewWidth;
                return true;
            }

            ++pick;
            --remaining;
            if (pick >= this.saveStore.seatOrder.length) {
                pick = 0;
            }
        }

        return false;
    }

    private boolean spawnSlotTarget(int count) {
        int left = count;
        int remaining = this.saveStore.seatOrder.length;
        int pick = randomInt(0, remaining);
        int searching = 1;

        while(searching != 0 && remaining > 0) {
            if (this.saveStore.seatKind(this.saveStore.seats[this.saveStore.seatOrder[pick]][2]) == 1 && this.saveStore.seats[this.saveStore.seatOrder[pick]][3] == 0 && this.saveStore.seats[this.saveStore.seatOrder[pick]][2] != 30 && this.saveStore.seats[this.saveStore.seatOrder[pick]][2] < 60) {
                this.saveStore.seats[this.saveStore.seatOrder[pick]][3] = 3;
                this.placeUnit(this.saveStore.seatOrder[pick], this.saveStore.seats[this.saveStore.seatOrder[pick]][0], this.saveStore.seats[this.saveStore.seatOrder[pick]][1]);
                if (--left <= 0) {
                    searching = 0;
                }
                continue;
            }

            ++pick;
            --remaining;
            if (pick >= this.saveStore.seatOrder.length) {
                pick = 0;
            }
        }

        if (left == count) {
            return false;
        } else {
            return true;
        }
    }

    private void placeUnit(int seat, int seatX, int seatY) {
        int searching = 1;

        for(int i = 0; searching != 0 && i < this.saveStore.reservations.length; ++i) {
            if (this.saveStore.reservations[i][0] == -1) {
                this.saveStore.reservations[i][0] = seat;
                this.saveStore.reservations[i][1] = seatY / this.saveStore.viewHeight * 3 + seatX / this.saveStore.viewWidth;
                this.incrementOccupancy(this.saveStore.reservations[i][1]);
                searching = 0;
            }
        }

    }

    public final boolean hasLinkedUnit(int tile) {
        for(int i = 0; i < this.saveStore.reservations.length; ++i) {
            if (this.saveStore.reservations[i][0] == -1) {
                return false;
            }

            if (this.saveStore.tiles[this.saveStore.seats[this.saveStore.reservations[i][0]][0]][this.saveStore.seats[this.saveStore.reservations[i][0]][1]] == tile) {
                return true;
            }
        }

        return false;
    }

    private void releaseSlotBonuses() {
        for(int i = 0; i < this.saveStore.reservations.length; ++i) {
            if (this.saveStore.reservations[i][0] != -1) {
                this.saveStore.seats[this.saveStore.reservations[i][0]][3] = 0;
                --this.occupancy[this.saveStore.reservations[i][1]];
                this.saveStore.reservations[i][0] = -1;
                this.saveStore.reservations[i][1] = -1;
            }
        }

    }

    public final void fireAt(int count, int zone) {
        if (!this.moved && !this.moving && this.saveStore.promotions[0][0] != 0) {
            boolean searching = true;
            int remaining = count;

            for(int i = 0; searching && remaining > 0 && i < this.saveStore.reservations.length; ++i) {
                if (this.saveStore.reservations[i][0] == -1) {
                    searching = false;
                } else if (this.saveStore.reservations[i][1] == zone && this.queueEvent(32, 0, this.saveStore.reservations[i][0])) {
                    this.saveStore.seats[this.saveStore.reservations[i][0]][3] = 0;
                    --this.occupancy[this.saveStore.reservations[i][1]];
                    --remaining;
                    this.moved = true;

                    for(int j = i; j < this.saveStore.reservations.length - 1; ++j) {
                        this.saveStore.reservations[j][0] = this.saveStore.reservations[j + 1][0];
                        this.saveStore.reservations[j][1] = this.saveStore.reservations[j + 1][1];
                    }

                    this.saveStore.reservations[this.saveStore.reservations.length - 1][0] = -1;
                    this.saveStore.reservations[this.saveStore.reservations.length - 1][1] = -1;
                }
            }

        }
    }

    private boolean sendSpawners(int count) {
        boolean searching = true;
        int index = randomInt(0, this.unitCount);
        int sent = 0;
        int tries = 0;

        while(searching && sent < count && tries < this.unitCount) {
            if (index >= this.unitCount) {
                index = 0;
            }

            if (this.units[index].active && this.units[index].state == 10) {
                int tileX = this.saveStore.toTileX(this.units[index].x);
                if (!this.reserveTile(index, this.saveStore.toTileY(this.units[index].y) / this.saveStore.viewHeight * 3 + tileX / this.saveStore.viewWidth)) {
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

        if (sent == 0) {
            return false;
        } else {
            return true;
        }
    }

    private boolean reserveTile(int index, int zone) {
        for(int i = 0; i < 20; ++i) {
            if (this.trackers[i][0] == -1) {
                this.trackers[i][0] = index;
                this.trackers[i][1] = zone;
                this.trackers[i][2] = this.units[index].seat;
                this.incrementOccupancy(this.trackers[i][1]);
                return true;
            }
        }

        return false;
    }

    public final int findReservation(int tile, int tileX, int tileY) {
        if (this.trackers == null) {
            return -1;
        } else {
            for(int i = 0; i < this.trackers.length; ++i) {
                if (this.trackers[i][0] == -1) {
                    return -1;
                }

                if (tile != -1 && this.saveStore.tiles[this.saveStore.seats[this.trackers[i][2]][0]][this.saveStore.seats[this.trackers[i][2]][1]] == tile) {
                    return this.trackers[i][0];
                }

                if (tileX == this.saveStore.toTileX(this.units[this.trackers[i][0]].x) && tileY == this.saveStore.toTileY(this.units[this.trackers[i][0]].y)) {
                    return this.trackers[i][0];
                }
            }

            return -1;
        }
    }

    private void clearReservations() {
        for(int i = 0; i < 20; ++i) {
            if (this.trackers[i][0] != -1) {
                this.units[this.trackers[i][0]].patience = -1;
                this.units[this.trackers[i][0]].timer = 0;
                this.units[this.trackers[i][0]].direction = 2;
                this.units[this.trackers[i][0]].setState(9);
                --this.occupancy[this.trackers[i][1]];
                this.trackers[i][0] = -1;
                this.trackers[i][1] = -1;
                this.trackers[i][2] = -1;
            }
        }

    }

    public final void fireAtSpawner(int count, int zone) {
        if (!this.moved && !this.moving && this.saveStore.promotions[2][0] != 0) {
            boolean searching = true;
            int remaining = count;
            int i = 0;

            while(searching && remaining > 0 && i < this.trackers.length) {
                if (this.trackers[i][0] == -1 && i < this.trackers.length - 1) {
                    searching = false;
                } else if (this.trackers[i][1] == zone && this.queueEvent(32, 1, this.trackers[i][2])) {
                    this.units[this.trackers[i][0]].patience = -1;
                    this.units[this.trackers[i][0]].timer = 0;
                    this.units[this.trackers[i][0]].direction = 2;
                    this.units[this.trackers[i][0]].setState(9);
                    --remaining;
                    this.moved = true;
                    --this.occupancy[this.trackers[i][1]];

                    for(int j = i; j < this.trackers.length - 1; ++j) {
                        this.trackers[j][0] = this.trackers[j + 1][0];
                        this.trackers[j][1] = this.trackers[j + 1][1];
                        this.trackers[j][2] = this.trackers[j + 1][2];
                    }

                    this.trackers[this.trackers.length - 1][0] = -1;
                    this.trackers[this.trackers.length - 1][1] = -1;
                    this.trackers[this.trackers.length - 1][2] = -1;
                }

                ++i;
            }

        }
    }

    public final void resetForRetry() {
        if (this.bonusRound && this.state >= 2) {
            int i;
            for(i = 0; i < 6; ++i) {
                if (this.findUnlockable(i) != -1) {
                    this.markOwned(i);
                }

                if (this.canResearch(i)) {
                    this.saveStore.promotions[i][0] = 1;
                    this.dataLoader.loadValues(80 + i, 2, null);
                    this.saveStore.promotions[i][1] = this.dataLoader.tables[2][1] / 10;
                }
            }

            for(i = 0; i < 6; ++i) {
                for(int machine = this.saveStore.findMachine(i, this.stage); machine != -1; machine = this.saveStore.findMachine(i, this.stage)) {
                    this.saveStore.buyMachine(machine);
                }
            }

            for(i = 0; i < this.unitCount; ++i) {
                this.units[i].reset();
                int pick = randomInt(0, this.saveStore.entranceOrder.length);
                this.units[i].x = this.saveStore.entrances[this.saveStore.entranceOrder[pick]][0] * this.saveStore.tileWidth;
                this.units[i].y = this.saveStore.entrances[this.saveStore.entranceOrder[pick]][1] * this.saveStore.tileHeight;
            }

        }
    }

    public final void startChapter(int chapterIndex) {
        if (chapterIndex >= 0 && chapterIndex <= 5) {
            switch(chapterIndex) {
                case 0:
                    return;
                case 1: {
                    int machine = this.saveStore.findMachine(this.getValue(1, 2), this.stage);
                    this.saveStore.buyMachine(machine);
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
                    this.durations[1][this.stage] /= 5;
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

    private boolean isObjectiveMet() {
        if (!this.bonusRound) {
            return false;
        } else {
            switch(this.state) {
                case 0:
                    if (this.stage == 2) {
                        return true;
                    }
                    break;
                case 1:
                    for(int i = 0; i < 6; ++i) {
                        if (this.saveStore.promotions[i][0] != 1) {
                            return false;
                        }
                    }

                    return true;
                case 2:
                    if (this.saveStore.hasMachine(4) && this.saveStore.hasMachine(5)) {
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
                    if (this.aliveCount == 0) {
                        return true;
                    }
                    break;
                default:
                    break;
            }

            return false;
        }
    }

    public final boolean saveSettings() {
        if (!this.textBuffer.open("op", true)) {
            return false;
        } else {
            byte[] data = new byte[3];

            for(int i = 0; i < 2; ++i) {
                data[i] = (byte)this.opt[i];
            }

            data[2] = (byte)this.volume;
            this.textBuffer.writeBytes(data);
            return this.textBuffer.close();
        }
    }

    public final boolean loadSettings() {
        if (!this.textBuffer.open("op", false)) {
            return false;
        } else {
            byte[] data = new byte[3];
            this.textBuffer.readBytes(data);

            for(int i = 0; i < 2; ++i) {
                this.opt[i] = DataLoader.toInt(data[i]);
            }

            this.volume = DataLoader.toInt(data[2]);
            this.level = this.opt[1];
            this.textBuffer.close();
            return true;
        }
    }

    public final boolean saveGame() {
        if (!this.textBuffer.open("dd", true)) {
            return false;
        } else {
            int pos = 0;
            int workingCount = 0;
            // fixed part: header, queued events, flags, upgrades, events, cooldowns, reservations, facilities, promotions
            int size = 0 + (5 + (this.queueTop + 1) * 4 + 4 + 23 + 10 + this.saveStore.reservations.length * 2 + 6 + 7);

            for(int i = 0; i < this.unitCount; ++i) {
                if (this.units[i].state == 10) {
                    ++workingCount;
                }
            }

            size += workingCount * 11;
            int ownedMachines = 0;

            for(int i = 0; i < this.saveStore.machines.length; ++i) {
                if (this.saveStore.machines[i][0] == 1) {
                    ++ownedMachines;
                }
            }

            int length;
            byte[] data = new byte[length = size + ownedMachines];
            this.textBuffer.writeInt(length);
            this.textBuffer.writeInt(this.gold);
            this.textBuffer.writeInt(workingCount);
            this.textBuffer.writeInt(ownedMachines);
            this.textBuffer.writeInt(this.idleTicks);
            this.textBuffer.writeInt(this.scores[0]);
            this.textBuffer.writeInt(this.scores[1]);
            this.textBuffer.writeInt(this.scores[2]);
            this.textBuffer.writeInt(this.scores[3]);
            this.textBuffer.writeInt(this.scores[4]);
            this.textBuffer.writeInt(this.scores[5]);
            this.textBuffer.writeInt(this.incomes[0]);
            this.textBuffer.writeInt(this.incomes[1]);
            this.textBuffer.writeInt(this.incomes[2]);
            this.textBuffer.writeInt(this.incomes[3]);
            this.textBuffer.writeInt(this.incomes[4]);
            this.textBuffer.writeInt(this.incomes[5]);
            this.textBuffer.writeInt(this.spawnTimer);
            this.textBuffer.writeInt(this.unitCount);
            this.textBuffer.writeInt(this.spawned);
            this.textBuffer.writeInt(this.aliveCount);
            data[pos++] = (byte)this.phaseIndex;
            data[pos++] = (byte)this.stage;
            data[pos++] = (byte)this.queueTop;

            int i;
            for(i = 0; i < 5; ++i) {
                if (i < this.queueTop + 1) {
                    data[pos++] = (byte)this.queue[i];
                    data[pos++] = (byte)this.slots[this.queue[i]].id;
                    data[pos++] = (byte)this.slots[this.queue[i]].param;
                    data[pos++] = (byte)this.slots[this.queue[i]].counter;
                }
            }

            int hintsFlag;
            if (this.hintsOn) {
                hintsFlag = 1;
            } else {
                hintsFlag = 0;
            }

            data[pos++] = (byte)hintsFlag;
            data[pos++] = (byte)this.chapter;

            for(i = 0; i < 4; ++i) {
                data[pos++] = (byte)this.upgrades[i];
            }

            for(i = 0; i < 23; ++i) {
                data[pos++] = (byte)this.events[i];
            }

            for(i = 0; i < 5; ++i) {
                data[pos++] = (byte)this.cooldowns[i][0];
                data[pos++] = (byte)this.cooldowns[i][1];
            }

            for(i = 0; i < this.saveStore.reservations.length; ++i) {
                data[pos++] = (byte)this.saveStore.reservations[i][0];
                data[pos++] = (byte)this.saveStore.reservations[i][1];
            }

            for(i = 0; i < 7; ++i) {
                data[pos++] = (byte)this.saveStore.facilities[i][0];
            }

            for(i = 0; i < 6; ++i) {
                data[pos++] = (byte)this.saveStore.promotions[i][0];
            }

            for(i = 0; i < this.saveStore.machines.length; ++i) {
                if (this.saveStore.machines[i][0] == 1) {
                    data[pos++] = (byte)i;
                }
            }

            for(i = 0; i < this.unitCount; ++i) {
                if (this.units[i].state == 10) {
                    data[pos++] = (byte)i;
                    data[pos++] = (byte)this.units[i].state;
                    data[pos++] = (byte)this.units[i].kind;
                    data[pos++] = (byte)this.saveStore.toTileX(this.units[i].x);
                    data[pos++] = (byte)this.saveStore.toTileY(this.units[i].y);
                    data[pos++] = (byte)this.units[i].direction;
                    data[pos++] = (byte)this.units[i].homeDirection;
                    data[pos++] = (byte)this.units[i].seat;
                    data[pos++] = (byte)this.units[i].facility;
                    data[pos++] = -1;
                    data[pos++] = (byte)this.units[i].incomeZone;
                }
            }

            this.textBuffer.writeBytes(data);

            for(i = 0; i < 6; ++i) {
                this.textBuffer.writeInt(this.saveStore.promotions[i][1]);
            }

            return this.textBuffer.close();
        }
    }

    public final boolean loadGame() {
        if (!this.textBuffer.open("dd", false)) {
            return false;
        }

        int pos = 0;
        int length;
        byte[] data = new byte[length = this.textBuffer.readInt()];
        this.gold = this.textBuffer.readInt();
        int workingCount = this.textBuffer.readInt();
        int ownedMachines = this.textBuffer.readInt();
        this.idleTicks = this.textBuffer.readInt();
        this.scores[0] = this.textBuffer.readInt();
        this.scores[1] = this.textBuffer.readInt();
        this.scores[2] = this.textBuffer.readInt();
        this.scores[3] = this.textBuffer.readInt();
        this.scores[4] = this.textBuffer.readInt();
        this.scores[5] = this.textBuffer.readInt();
        this.incomes[0] = this.textBuffer.readInt();
        this.incomes[1] = this.textBuffer.readInt();
        this.incomes[2] = this.textBuffer.readInt();
        this.incomes[3] = this.textBuffer.readInt();
        this.incomes[4] = this.textBuffer.readInt();
        this.incomes[5] = this.textBuffer.readInt();
        this.spawnTimer = this.textBuffer.readInt();
        this.unitCount = this.textBuffer.readInt();
        this.spawned = this.textBuffer.readInt();
        this.aliveCount = this.textBuffer.readInt();
        this.aliveCount = 0;
        this.textBuffer.readBytes(data);
        this.phaseIndex = DataLoader.toInt(data[pos++]);
        this.stage = DataLoader.toInt(data[pos++]);
        this.saveStore.setStage(this.stage);
        this.saveStore.refresh();
        this.saveStore.rebuild();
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

        int hintsFlag = DataLoader.toInt(data[pos++]);
        this.hintsOn = false;
        if (hintsFlag == 1) {
            this.hintsOn = true;
        }

        this.chapter = DataLoader.toInt(data[pos++]);

        for(i = 0; i < 4; ++i) {
            this.upgrades[i] = DataLoader.toInt(data[pos++]);
        }

        for(i = 0; i < 23; ++i) {
            this.events[i] = DataLoader.toInt(data[pos++]);
        }

        for(i = 0; i < 5; ++i) {
            this.cooldowns[i][0] = DataLoader.toInt(data[pos++]);
            this.cooldowns[i][1] = DataLoader.toInt(data[pos++]);
        }

        for(i = 0; i < this.saveStore.reservations.length; ++i) {
            this.saveStore.reservations[i][0] = DataLoader.toInt(data[pos++]);
            this.saveStore.reservations[i][1] = DataLoader.toInt(data[pos++]);
            this.incrementOccupancy(this.saveStore.reservations[i][1]);
            if (this.saveStore.reservations[i][0] != -1) {
                this.saveStore.seats[this.saveStore.reservations[i][0]][3] = 3;
            }
        }

        for(i = 0; i < 7; ++i) {
            this.saveStore.facilities[i][0] = DataLoader.toInt(data[pos++]);
        }

        for(i = 0; i < 6; ++i) {
            this.saveStore.promotions[i][0] = DataLoader.toInt(data[pos++]);
        }

        for(i = 0; i < ownedMachines; ++i) {
            this.saveStore.machines[DataLoader.toInt(data[pos++])][0] = 1;
        }

        for(i = 0; i < this.unitCount; ++i) {
            this.units[i].reset();
            int pick = randomInt(0, this.saveStore.entranceOrder.length);
            this.units[i].x = this.saveStore.entrances[this.saveStore.entranceOrder[pick]][0] * this.saveStore.tileWidth;
            this.units[i].y = this.saveStore.entrances[this.saveStore.entranceOrder[pick]][1] * this.saveStore.tileHeight;
        }

        for(i = 0; i < workingCount; ++i) {
            int index;
            if ((index = DataLoader.toInt(data[pos++])) < 0) {
                index += 256;
            }

            this.units[index].setState(DataLoader.toInt(data[pos++]));
            this.units[index].kind = DataLoader.toInt(data[pos++]);
            if (this.units[index].kind != 0 && this.units[index].kind != 3) {
                this.units[index].speed = 4;
            } else {
                this.units[index].speed = 2;
            }

            this.units[index].x = DataLoader.toInt(data[pos++]) * this.saveStore.tileWidth;
            this.units[index].y = DataLoader.toInt(data[pos++]) * this.saveStore.tileHeight;
            this.units[index].direction = DataLoader.toInt(data[pos++]);
            this.units[index].homeDirection = DataLoader.toInt(data[pos++]);
            this.units[index].seat = DataLoader.toInt(data[pos++]);
            if (this.units[index].seat < 0) {
                this.units[index].seat += 256;
            }

            this.units[index].facility = DataLoader.toInt(data[pos++]);
            this.units[index].role = DataLoader.toInt(data[pos++]);
            this.units[index].incomeZone = DataLoader.toInt(data[pos++]);
            this.units[index].active = true;
            this.saveStore.seats[this.units[index].seat][3] = 1;
            randomInt(0, 100);
        }

        for(i = 0; i < 6; ++i) {
            this.saveStore.promotions[i][1] = this.textBuffer.readInt();
        }

        this.spawnBonusUnits();
        this.textBuffer.close();
        return true;
    }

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
