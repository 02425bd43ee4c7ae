/**
 * Turns one pending key code per call into cursor moves, state changes and dialog actions for the
 * canvas it is bound to. processKeyInput is the single entry point. It handles the exit code
 * first, then sends the key to handleMessageKey whenever MessageBox reports an open box, and
 * otherwise picks a handler from canvas.state and, in state 4, from game.mode. Every handler
 * shares the row and column cursors kept here, indexed by menu level 0 and 1. moveVerticalCursor
 * and moveHorizontalCursor move MessageBox's own cursor instead whenever a box is open. Dialogs
 * opened by the menu handlers carry an id that handleMessageKey later switches on to decide what
 * confirming does.
 */
public final class KeyInputHandler
{
    /**
     * Every handler reaches the game state, loader, text renderers and midlet through this canvas,
     * which is set once in the constructor.
     */
    public CasinoCanvas canvas;
    
    // -256 means that no key is pending
    public int keyCode;
    /**
     * Row cursor per menu level. Index 0 is the top-level list (the category in the command menu)
     * and index 1 the submenu list, so handleCommandMenuKey and handleMessageKey read both to know
     * what was picked.
     */
    public int[] rowCursors;
    /**
     * Column cursor per menu level, moved by moveHorizontalCursor only while no message box is
     * open; resetCursors clears it together with the row cursor.
     */
    public int[] colCursors;
    /**
     * Cleared by processKeyInput for each key that gets past the no-key and exit checks; nothing
     * in this class sets it back to true.
     */
    public boolean frameDrawn;

    public static int KEY_UP = 141;
    public static int KEY_DOWN = 146;

    public static int KEY_LEFT = 142;

    public static int KEY_RIGHT = 145;
    public static int KEY_FIRE = 148;

    public static int KEY_BACKSPACE = 8;

    public static int KEY_LEFT_SOFT = 129;
    public static int KEY_RIGHT_SOFT = 131;
    public int[][] keyTable = new int[][] {
        { -5, -6, -7, -1, -2, -3, -4 },
        { -20, -21, -22, -1, -6, -2, -5 },

        { 20, 21, 22, 1, 6, 2, 5 },
        { -26, -1, -4, -59, -60, -61, -62 },
        
        { -5, -6, -7, -1, -2, -3, -4 },
        { -5, -202, -203, -1, -2, -3, -4 },

    };

    /**
     * Both cursor arrays get exactly two slots, one per menu level, and start at zero.
     */
    public KeyInputHandler(CasinoCanvas canvas)
    {
        this.canvas = canvas;
        rowCursors = new int[2];
        colCursors = new int[2];
    }

    // -1 resets the cursors of every row
    public final void resetCursors(int menu)
    {
        // Any other value must be 0 or 1, the only valid indexes of the cursor arrays; anything
        // else throws ArrayIndexOutOfBoundsException.
        if(menu == -1)
        {
            // The parameter is reused as the loop index, so the return below is needed: falling
            // through with menu equal to 2 would index a third slot.
            for(menu = 0; menu < 2; menu++)
            {
                rowCursors[menu] = 0;
                colCursors[menu] = 0;
            }

            return;
        }

        rowCursors[menu] = 0;
        colCursors[menu] = 0;
    }

    // while a message box is shown, the message box cursor moves instead of the row cursor
    private void moveVerticalCursor(int key, int menu, int count, boolean wrap)
    {
        // Keys -1 and 50 step up (decrement) and -2 and 56 step down; every other key leaves all
        // cursors alone. A count of zero or less also changes nothing, so an empty list keeps the
        // cursor where it is.
        switch(key)
        {
            case -1:
            case 50:
                if (MessageBox.isOpen() && count > 0)
                {
                    MessageBox.cursorRow--;
                    // Stepping above the first row either wraps to the last (count 6 gives row 5)
                    // or stays on row 0.
                    if (MessageBox.cursorRow < 0)
                    {
                        if (wrap)
                        {
                            MessageBox.cursorRow = count - 1;

                            return;
                        }
                        MessageBox.cursorRow = 0;
                        return;
                    }
                    return;
                }
                // The menu argument picks which of the two row cursors moves; the message box path
                // above ignores it.
                if(count > 0)
                {

                    rowCursors[menu]--;
                    if(rowCursors[menu] < 0)
                    {
                        if(wrap)
                        {
                            rowCursors[menu] = count - 1;

                            return;
                        } else
                        {
                            rowCursors[menu] = 0;

                            return;
                        }
                    }
                }
                return;
            case -2:
            case 56:
                if (MessageBox.isOpen() && count > 0) {
                    MessageBox.cursorRow++;
                    // Example with count 4: row 3 stepped down becomes 4, which either wraps to 0
                    // or is clamped back to 3.
                    if (MessageBox.cursorRow > count - 1) {
                        if (wrap) {
                            MessageBox.cursorRow = 0;
                            return;
                        }
                        MessageBox.cursorRow = count - 1;
                        return;
                    }
                    return;
                }
                if (count > 0) {
                    rowCursors[menu]++;
                    if (rowCursors[menu] > count - 1) {
                        if (wrap) {
                            rowCursors[menu] = 0;
                            return;
                        }
                        // Without wrapping, break leaves the switch and the line after it clamps
                        // the cursor to count - 1; every other path returns before that line.
                        break;
                    }
                }
                return;
            default:
                return;
        }

        // Reached only from the non-wrapping step-down case, e.g. count 6 with the cursor at 6
        // gives 5.
        rowCursors[menu] = count - 1;
    }

    /**
     * Follows the same stepping rules as moveVerticalCursor but on columns. Keys -3 and 52 step
     * left and -4 and 54 step right, moving MessageBox.cursorColumn while a box is open and
     * colCursors otherwise.
     */
    private void moveHorizontalCursor(int key, int menu, int count, boolean wrap)
    {
        switch(key) {
            case -3:
            case 52:
                if (MessageBox.isOpen() && count > 0) {
                    MessageBox.cursorColumn--;
                    if (MessageBox.cursorColumn < 0) {
                        if (wrap) {
                            MessageBox.cursorColumn = count - 1;

                            return;
                        }
                        MessageBox.cursorColumn = 0;
                        return;
                    }
                    return;
                }
                if (count > 0) {

                    colCursors[menu]--;
                    if (colCursors[menu] < 0) {
                        if (wrap) {
                            colCursors[menu] = count - 1;

                            return;
                        } else {
                            colCursors[menu] = 0;

                            return;
                        }
                    }
                }
                return;
            case -4:
            case 54:
                if (MessageBox.isOpen() && count > 0) {
                    MessageBox.cursorColumn++;
                    if (MessageBox.cursorColumn > count - 1) {
                        if (wrap) {
                            MessageBox.cursorColumn = 0;
                            return;
                        }
                        MessageBox.cursorColumn = count - 1;
                        return;
                    }
                    return;
                }
                if (count > 0) {
                    colCursors[menu]++;
                    if (colCursors[menu] > count - 1) {
                        if (wrap) {
                            colCursors[menu] = 0;
                            return;
                        }
                        // As in the vertical case, a non-wrapping overrun breaks out so the
                        // trailing line clamps the column to count - 1.
                        break;
                    }
                }
                return;
            default:
                return;
        }

        colCursors[menu] = count - 1;
    }

    /**
     * Handles the pending key, then clears keyCode to -256 at the end so a later call without a
     * new key does nothing. Only the no-key and exit paths return before that reset.
     */
    public final void processKeyInput()
    {
        if(keyCode == -256)
        {
            return;
        }

        // Code -11 shuts the application down before any dialog or state sees the key.
        if(keyCode == -11)
        {
            canvas.midlet.destroyApp(false);
            canvas.midlet.notifyDestroyed();
            return;
        }

        frameDrawn = false;
        // An open message box takes all input, whatever canvas.state is.
        if(MessageBox.isOpen())
        {
            handleMessageKey();
        }
        else
        {
            switch(canvas.state)
            {
            default:
                break;

            // State -3 lists six rows without wrapping. Confirming with -6 or -5 stores the chosen
            // row in options[1], the index later used to build the /txt file names, then saves
            // settings and moves to state -2.
            case -3:
                moveVerticalCursor(keyCode, canvas.game.menuLevel, 6, false);

                switch(keyCode)
                {
                case -6:
                case -5:
                    {
                        canvas.game.options[1] = rowCursors[canvas.game.menuLevel];
                        canvas.game.saveSettings();
                        canvas.enterState(-2, true);

                        break;
                    }

                }
                break;
            // State -2 offers two choices. Key -7 sets volume 0; key -6 sets volume 1 and queues
            // sound 0. Either copies the volume into options[0] and enters state 1, and other keys
            // are ignored.
            case -2:
                switch(keyCode)
                {
                case -7:
                    {
                        SoundSettings.volume = 0;

                        canvas.game.options[0] = SoundSettings.volume;
                        canvas.enterState(1, true);

                        break;
                    }
                case -6:
                    {
                        SoundSettings.volume = 1;

                        canvas.game.options[0] = SoundSettings.volume;


                        canvas.enterState(1, true);
                        canvas.queueSound(0, false);

                        break;
                    }

                }
                break;
            case 1:
                // Key 53 counts only once animTick has passed 15, so a press during the first
                // ticks of state 1 is dropped.
                if(keyCode == 53 && canvas.animTick > 15)
                {
                    canvas.stopSound();
                    canvas.enterState(2, true);
                }
                break;
            case 2:
                handleMainMenuKey();
                break;
            case 3:
                handleChallengeMenuKey();
                break;
            case 4:
                // In state 4 the game mode decides: 20 is the map, 21 the command menu, and in 8
                // or 9 any key goes back to state 2.
                if(canvas.game.mode == 20)
                {
                    // Map keys are taken only while queueTop is -1; otherwise the key is
                    // discarded. Here -6 opens the command menu at level 0 with fresh level-0
                    // cursors and a reset ticker.
                    if(canvas.game.queueTop == -1 && keyCode == -6)
                    {
                        canvas.game.setRunMode(21, false);
                        canvas.game.setMenuLevel(0);
                        resetCursors(0);
                        canvas.resetTicker();
                        break;
                    }

                    if(canvas.game.queueTop == -1)
                    {
                        handleMapKey();
                    }
                }
                else
                if(canvas.game.mode == 21)
                {
                    handleCommandMenuKey();
                }
                else
                if(canvas.game.mode == 8 || canvas.game.mode == 9)
                {
                    canvas.enterState(2, true);
                }
                break;
            }
        }

        // Reached after every handler, including those that return early, because their returns
        // leave only their own method.
        keyCode = -256;
    }
    
    /**
     * Seven rows with wrap-around. -6 or -5 acts on the row under the cursor. Up and down clear
     * counterRow at the newly selected row, because the cursor has already moved before the switch
     * runs.
     */
    private void handleMainMenuKey()
    {
        moveVerticalCursor(keyCode, canvas.game.menuLevel, 7, true);

        switch(keyCode)
        {
            case -6:
            case -5:
                { 

                    switch(rowCursors[canvas.game.menuLevel])
                    {
                        case 0:
                            {
                                // Row 0 continues only when storage.open("dd", false) succeeds. It
                                // then enters state 4 in run mode 10 with continuing set and
                                // closes the store again; a failed open shows a one-button box
                                // with id 20.
                                if(canvas.game.storage.open("dd", false))
                                {
                                    canvas.game.setRunMode(10, false);
                                    canvas.enterState(4, true);
                                    canvas.game.continuing = true;
                                    canvas.game.storage.close();
                                }
                                else
                                {
                                    // Dialogs are centered. For example, on a 240-pixel-wide
                                    // screen the 133-wide box gets x = (240 - 133) >> 1 = 53.
                                    MessageBox.show(
                                            2,
                                            1,
                                            20,
                                            (CasinoCanvas.screenWidth - 133) >> 1,
                                            (CasinoCanvas.screenHeight - 91) >> 1,
                                            133,
                                            91);  
                                }

                                break;
                            }
                        case 1:
                            {
                                // Row 1 starts a new game. When "dd" opens, a two-button box with
                                // id 21 asks first, and confirming it deletes "dd" before
                                // starting. When it does not open, run mode 7 and the story images
                                // start directly.
                                if(canvas.game.storage.open("dd", false))
                                {
                                    MessageBox.show(
                                            2,
                                            2,
                                            21,
                                            (CasinoCanvas.screenWidth - 133) >> 1,
                                            (CasinoCanvas.screenHeight - 91) >> 1,
                                            133,
                                            91);

                                    canvas.game.storage.close();
                                }
                                else
                                {
                                    canvas.game.setRunMode(7, false);
                                    canvas.enterState(4, true);
                                    canvas.loadStoryImages();
                                }

                                break;
                            }
                        case 2:
                            // Row 2 opens the challenge list and sets menuLevel to 1 directly, so
                            // that list uses rowCursors[1].
                            canvas.enterState(3, false);

                            canvas.game.menuLevel = 1;
                            break;
                        case 3:
                            {
                                // Row 3 opens the type 8 box, which handleMessageKey treats as the
                                // volume and text-set settings.
                                MessageBox.show(
                                        8,
                                        1,
                                        -1,
                                        (CasinoCanvas.screenWidth - 122) >> 1,
                                        (CasinoCanvas.screenHeight - 59) >> 1,
                                        122,
                                        59);

                                break;
                            }
                        case 4:
                            {
                                // Row 4 opens type 9 with id 1; left and right in that box later
                                // set the id to 1 + column, paging from 1 to 4.
                                MessageBox.show(
                                        9,
                                        1,
                                        1,
                                        (CasinoCanvas.screenWidth - 168) >> 1,
                                        (CasinoCanvas.screenHeight - 112) >> 1,
                                        168,
                                        112);

                                break;
                            }
                        case 5:
                            {
                                // Row 5 shows type 10 with versionText as its text argument and
                                // restarts animTick.
                                MessageBox.show(
                                        10,
                                        1,
                                        5,
                                        (CasinoCanvas.screenWidth - 168) >> 1,
                                        (CasinoCanvas.screenHeight - 112) >> 1,
                                        168,
                                        112);
                                MessageBox.setContent(null, canvas.game.versionText, -1);
                                canvas.animTick = 0;
                                break;
                            }
                        case 6:
                            // Row 6 asks with two buttons under id 8; confirming it in
                            // handleMessageKey ends the application.
                            MessageBox.show(
                                    1,
                                    2,
                                    8,
                                    (CasinoCanvas.screenWidth - 133) >> 1,
                                    (CasinoCanvas.screenHeight - 67) >> 1,
                                    133,
                                    67);
                            break;
                    }
                    break;
                }
            case -2:
            case -1:
                // Runs after moveVerticalCursor, so the counter of the row just moved to is the
                // one cleared.
                canvas.counterRow[rowCursors[canvas.game.menuLevel]] = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Six rows with wrap-around at the current menu level. -7 returns to state 2, and every key
     * other than -6 or -5 stops after moving the cursor.
     */
    private void handleChallengeMenuKey()
    {
        moveVerticalCursor(keyCode, canvas.game.menuLevel, 6, true);

        if((keyCode != -6 && keyCode != -5))
        {
            if(keyCode == -7)
            {
                canvas.enterState(2, false);
            }

            return;
        }

        // Rows up to lastOpenChallenge are playable. With lastOpenChallenge 2, rows 0 to 2 get the
        // two-button id 31 box and row 3 gets the one-button id 32 box.
        if(rowCursors[canvas.game.menuLevel] <= canvas.game.lastOpenChallenge)
        {
            MessageBox.show(
                    2,
                    2,
                    31,
                    (CasinoCanvas.screenWidth - 133) >> 1,
                    (CasinoCanvas.screenHeight - 91) >> 1,
                    133,
                    91);

            // The box shows the challenge number counted from 1, so row 0 displays 1; confirming
            // id 31 later stores the 0-based row as game.challenge.
            MessageBox.setContent(new int[] { rowCursors[canvas.game.menuLevel] + 1 }, null, -1);
        }
        else
        {
            MessageBox.show(
                    2,
                    1,
                    32,
                    (CasinoCanvas.screenWidth - 133) >> 1,
                    (CasinoCanvas.screenHeight - 91) >> 1,
                    133,
                    91);
        }
    }

    /**
     * Keys either move the map target or act on the cell in view; keys not listed do nothing.
     */
    private void handleMapKey()
    {
        switch(keyCode)
        {
            default:
                break;

            case -7:
                // When cheatEnabled is set, -7 adds 50000 gold. In challenge mode it also opens id
                // 12, whose confirmation may open the next challenge before returning to state 2.
                if(canvas.game.cheatEnabled)
                {
                    canvas.game.addGold(50000);

                    if(canvas.game.challengeMode)
                    {
                        MessageBox.show(
                                2,
                                1,
                                12,
                                (CasinoCanvas.screenWidth - 133) >> 1,
                                (CasinoCanvas.screenHeight - 91) >> 1,
                                133,
                                91);
                    }
                }

                break;
            // the map is a 3x3 grid of cells
            case 35:
                // The cell index is row * 3 + column of the current scroll. With viewWidth 10,
                // viewHeight 8 and scroll (20, 8) it is (8 / 8) * 3 + 20 / 10 = 5.
                canvas.game.sendSecurity(1, (canvas.game.map.scrollTileY() / canvas.game.map.viewHeight) * 3 + (canvas.game.map.scrollTileX() / canvas.game.map.viewWidth));
                break;
            case 42:
                canvas.game.sendBouncers(1, (canvas.game.map.scrollTileY() / canvas.game.map.viewHeight) * 3 + (canvas.game.map.scrollTileX() / canvas.game.map.viewWidth));
                break;
            case 49:
                // Codes 49 to 57 pick the nine cells in reading order by targeting each cell's
                // top-left corner. They pass 32 as the third argument, where the arrow keys below
                // pass 16.
                canvas.game.setTarget(0, 0, 32);
                break;
            case 50:
                canvas.game.setTarget(canvas.game.map.viewWidth, 0, 32);
                break;
            case 51:
                canvas.game.setTarget(canvas.game.map.viewWidth << 1, 0, 32);
                break;
            case 52:
                canvas.game.setTarget(0, canvas.game.map.viewHeight, 32);
                break;
            case 53:
                canvas.game.setTarget(canvas.game.map.viewWidth, canvas.game.map.viewHeight, 32);
                break;
            case 54:
                canvas.game.setTarget(canvas.game.map.viewWidth << 1, canvas.game.map.viewHeight, 32);
                break;
            case 55:
                canvas.game.setTarget(0, canvas.game.map.viewHeight << 1, 32);
                break;
            case 56:
                canvas.game.setTarget(canvas.game.map.viewWidth, canvas.game.map.viewHeight << 1, 32);
                break;
            case 57:
                canvas.game.setTarget(canvas.game.map.viewWidth << 1, canvas.game.map.viewHeight << 1, 32);
                break;
            case -6:
                {
                    canvas.game.setRunMode(21, false);
                    canvas.game.setMenuLevel(0);
                    resetCursors(0);
                    return;
                }
            // Arrow keys shift the target by one whole view from the current scroll position; left
            // from x 20 with viewWidth 10 targets x 10.
            case -3:
                canvas.game.setTarget(
                        canvas.game.map.scrollTileX() - canvas.game.map.viewWidth,
                        canvas.game.map.scrollTileY(),
                        16);
                break;
            case -4:
                canvas.game.setTarget(
                        canvas.game.map.scrollTileX() + canvas.game.map.viewWidth,
                        canvas.game.map.scrollTileY(),
                        16);
                break;
            case -1:
                canvas.game.setTarget(
                        canvas.game.map.scrollTileX(),
                        canvas.game.map.scrollTileY() - canvas.game.map.viewHeight,
                        16);
                break;
            case -2:
                canvas.game.setTarget(
                        canvas.game.map.scrollTileX(),
                        canvas.game.map.scrollTileY() + canvas.game.map.viewHeight,
                        16);
                break;
        }
    }

    /**
     * Drives the in-game command menu: level 0 lists categories, level 1 lists the entries of
     * currentMenu, and confirming at level 1 builds and opens the matching dialog.
     */
    private void handleCommandMenuKey()
    {
        // Keys are ignored until menuRowsShown for this level equals the row count from
        // getMaxCount.
        if(canvas.game.menuRowsShown[canvas.game.menuLevel] != canvas.game.getMaxCount(canvas.game.menuLevel, canvas.game.currentMenu))
        {
            return;
        }

        moveVerticalCursor(keyCode, canvas.game.menuLevel, canvas.game.getMaxCount(canvas.game.menuLevel, canvas.game.currentMenu), true);

        if(keyCode == -1 || keyCode == -2)
        {
            canvas.resetTicker();
        }

        switch(keyCode)
        {
        default:
            return;

        case -4:
            if(canvas.game.menuLevel >= 1)
            {
                return;
            }

            // Entering a category selects submenu 2 + row, so category row 3 opens currentMenu 5.
            // The level-1 cursors are then cleared so the submenu starts at its first entry.
            canvas.game.currentMenu = 2 + rowCursors[canvas.game.menuLevel];
            canvas.game.setMenuLevel(canvas.game.menuLevel + 1);

            resetCursors(canvas.game.menuLevel);
            canvas.resetTicker();
            return;

        // Going back keeps rowCursors[0], so the category chosen before stays selected.
        case -3:
            if(canvas.game.menuLevel == 0)
            {
                return;
            }

            canvas.game.setMenuLevel(canvas.game.menuLevel - 1);
            canvas.resetTicker();
            return;

        // At level 1, -8 goes back like -3; at level 0 it returns to map mode 20.
        case -8:
            if(canvas.game.menuLevel == 0)
            {
                canvas.game.setRunMode(20, false);
                return;
            }

            canvas.game.setMenuLevel(canvas.game.menuLevel - 1);
            canvas.resetTicker();
            return;

        // Confirming at level 0 also just returns to the map; only -6 or -5 at level 1 reach the
        // dialog code below.
        case -6:
        case -5:

            if(canvas.game.menuLevel == 0)
            {
                canvas.game.setRunMode(20, false);
                return;
            }

            break;
        }

        // The defaults describe no dialog, so any path that leaves dialogType at -1 shows nothing.
        // Width and height are used only to center the box.
        int[] intArgs = null;
        String[] textArgs = null;
        int dialogType = -1;
        int buttons = -1;
        int messageCode = -1;
        int priceIndex = -1;
        int dialogWidth = 133;
        int dialogHeight = 97;
        // Value of the selected submenu entry, passed to the category's lookup (findMachine,
        // findUnlockable, canResearch or hasUpgradeRoom) and often used as priceIndex.
        int item = canvas.game.getValue(rowCursors[1], canvas.game.currentMenu);
        
        switch(rowCursors[0])
        {

        case 0:
            // Category 0: if findMachine finds a slot for this item and stage, a two-button type 0
            // box (message 200) offers it with its name and priceIndex = item. Otherwise a
            // one-button message 272 appears in a 133 x 67 box.
            if(canvas.game.map.findMachine(item, canvas.game.stage) != -1)
            {
                dialogType = 0;
                buttons = 2;
                messageCode = 200;
                canvas.loader.loadValues(2, 3, canvas.textRenderers[0]);
                // The name passed to the box is lines[0] of textRenderers[0] after setText, so
                // only its first line is shown.
                canvas.textRenderers[0].setText(canvas.loader.getText(3, item, canvas.textRenderers[0]), 100, 40, null, null);
                textArgs = new String[] { new String(canvas.textRenderers[0].lines[0]) };
                priceIndex = item;
            } 
            else
            {
                dialogType = 1;
                buttons = 1;
                messageCode = 272;
                dialogWidth = 133;
                dialogHeight = 67;
            }

            break;

        case 1:
            // Category 1 follows the same pattern using findUnlockable, message 201 and names from
            // loadValues(3, ...).
            if(canvas.game.findUnlockable(item) != -1)
            {
                dialogType = 0;
                buttons = 2;
                messageCode = 201;
                canvas.loader.loadValues(3, 3, canvas.textRenderers[0]);
                canvas.textRenderers[0].setText(canvas.loader.getText(3, item, canvas.textRenderers[0]), 100, 40, null, null);
                textArgs = new String[] {new String(canvas.textRenderers[0].lines[0])};
                priceIndex = item;
            }
            else
            {
                dialogType = 1;
                buttons = 1;
                messageCode = 272;
                dialogWidth = 133;
                dialogHeight = 67;
            }

            break;

        case 2:
            if(canvas.game.canResearch(item))
            {
                dialogType = 0;
                buttons = 2;

                // Research item 0 uses message 202 with priceIndex 0 and no name. Any other item
                // uses 203 with priceIndex item - 1, so item 3 is priced at index 2.
                if(item == 0)
                {
                    messageCode = 202;
                    priceIndex = 0;
                }
                else
                {
                    messageCode = 203;
                    priceIndex = item - 1;
                    canvas.loader.loadValues(4, 3, canvas.textRenderers[0]);
                    canvas.textRenderers[0].setText(canvas.loader.getText(3, item, canvas.textRenderers[0]), 100, 40, null, null);
                    textArgs = new String[] { new String(canvas.textRenderers[0].lines[0])};
                }
            }
            else
            {
                dialogType = 1;
                buttons = 1;
                messageCode = 272;
                dialogWidth = 133;
                dialogHeight = 67;
            }

            break;

        case 3:
            if(canvas.game.hasUpgradeRoom(item))
            {
                dialogType = 0;
                buttons = 2;
                // Upgrade messages are 220 + item. priceIndex is the item's current upgrades level
                // for items 0 to 3, the stage for item 4, and 0 otherwise. For example, item 2
                // with upgrades[2] = 1 gives message 222 and priceIndex 1.
                messageCode = 220 + item;
                dialogWidth = 133;
                dialogHeight = 97;
                priceIndex = 0;

                switch(item)
                {

                default:
                    break;

                case 0:
                case 1:
                case 2:
                case 3:
                    priceIndex = canvas.game.upgrades[item];
                    break;
                case 4:
                    priceIndex = canvas.game.stage;
                    break;
                }
            }
            else
            {
                dialogType = 1;
                buttons = 1;
                messageCode = 272;
                dialogWidth = 133;
                dialogHeight = 67;
            }
            break;

        case 4:
            // Category 4 opens display boxes chosen by the submenu row; a row past 3 leaves
            // dialogType at -1.
            switch(rowCursors[1])
            {
            case 0:
                dialogType = 4;
                buttons = 1;
                messageCode = -1;
                dialogWidth = 164;
                dialogHeight = 164;
                break;

            case 1:
                dialogType = 5;
                buttons = 1;
                messageCode = -1;
                dialogWidth = 142;
                dialogHeight = 157;
                canvas.game.recountComplaints();
                break;

            case 2:
                dialogType = 6;
                buttons = 1;
                messageCode = -1;
                dialogWidth = 148;
                dialogHeight = 153;
                break;

            case 3:
                dialogType = 7;
                buttons = 1;
                messageCode = 435;
                dialogWidth = 148;
                dialogHeight = 140;

                // Outside challenge mode, two numbers from table 2 after loadValues(110 + chapter,
                // ...) are passed as int arguments with message 435. In challenge mode, message
                // 510 + challenge replaces them.
                if(!canvas.game.challengeMode)
                {
                    intArgs = new int[2];
                    canvas.loader.loadValues(110 + canvas.game.chapter, 2, null);
                    intArgs[0] = canvas.loader.tables[2][0];
                    intArgs[1] = canvas.loader.tables[2][1];
                }
                else
                {
                    messageCode = 510 + canvas.game.challenge;
                }

                break;
            }

            break;

        case 5:
            switch(rowCursors[1])
            {
            case 0:
                // Submenu row 0 shows only a one-button message 14 in challenge mode. Otherwise it
                // opens the two-button id 63 box, which saves the game when confirmed.
                if(canvas.game.challengeMode)
                {
                    dialogType = 1;
                    buttons = 1;
                    messageCode = 14;
                    dialogWidth = 133;
                    dialogHeight = 67;
                }
                else
                {
                    dialogType = 2;
                    buttons = 2;
                    messageCode = 63;
                    dialogWidth = 133;
                    dialogHeight = 91;
                }
                break;

            case 1:
                dialogType = 8;
                buttons = 1;
                messageCode = -1;
                dialogWidth = 122;
                dialogHeight = 59;
                break;

            case 2:
                // Row 2 asks with two buttons under id 10; confirming it returns to state 2.
                dialogType = 1;
                buttons = 2;
                messageCode = 10;
                dialogWidth = 133;
                dialogHeight = 67;
                break;
            }
            break;
        }

        // Content and price index are set after show. All seven counterRow entries are cleared
        // whenever a box opens.
        if(dialogType != -1)
        {
            MessageBox.show(
                    dialogType,
                    buttons,
                    messageCode,
                    (CasinoCanvas.screenWidth - dialogWidth) >> 1,
                    (CasinoCanvas.screenHeight - dialogHeight) >> 1,
                    dialogWidth,
                    dialogHeight);

            MessageBox.setContent(intArgs, textArgs, -1);
            MessageBox.setValueIndex(priceIndex);
            for(int i = 0; i < 7; i++)
            {
                canvas.counterRow[i] = 0;
            }
        }
               
    }

    /**
     * Dispatches the key by MessageBox type. Confirm keys are -6, -5 and 53. For types 0 to 3 on a
     * two-button box, they confirm only with column 0 selected, while column 1 with a confirm key,
     * or -8 in any column, closes the box.
     */
    private void handleMessageKey()
    {
        // two-option boxes select with left/right
        if(MessageBox.getButtons() == 2)
        {
            moveHorizontalCursor(keyCode, 0, 2, false);
        }

        switch(MessageBox.getType())
        {
        case 0:

            if((MessageBox.getButtons() == 2 &&
                    MessageBox.cursorColumn == 0 && (keyCode == -6 || keyCode == -5 || keyCode == 53)) ||
                    (MessageBox.getButtons() != 2 && (keyCode == -6
                        || keyCode == -5
                        || keyCode == 53)))
            {
                // The price is checked before paying. With 300 gold, a price of 500 opens message
                // 271 and changes nothing, while a price of 300 leaves 0 and succeeds.
                if(canvas.game.gold - MessageBox.getPrice() >= 0)
                {
                    canvas.game.addGold(-MessageBox.getPrice());

                    // The action uses the submenu row still held in rowCursors[1] from the command
                    // menu.
                    canvas.game.applyAction(rowCursors[1]);

                    String[] textArgs = null;
                    int iconId;

                    // The result id is 250 + category. Research (category 2) gets 252 in a wider
                    // type 3 box with the item's name and icon 0; other categories get a plain
                    // type 1 box with no icon.
                    if(rowCursors[0] == 2)
                    {
                        canvas.loader.loadValues(4, 3, canvas.textRenderers[0]);
                        canvas.textRenderers[0].setText(canvas.loader.getText(3, canvas.game.getValue(rowCursors[1], canvas.game.currentMenu), canvas.textRenderers[0]), 100, 40, null, null);
                        textArgs = new String[] {new String(canvas.textRenderers[0].lines[0])};
                        iconId = 0;
                        MessageBox.show(
                                3,
                                1,
                                250 + rowCursors[0],
                                (CasinoCanvas.screenWidth - 153) >> 1,
                                (CasinoCanvas.screenHeight - 82) >> 1,
                                153,
                                82);

                    }
                    else
                    {
                        MessageBox.show(
                                1,
                                1,
                                250 + rowCursors[0],
                                (CasinoCanvas.screenWidth - 133) >> 1,
                                (CasinoCanvas.screenHeight - 67) >> 1,
                                133,
                                67);

                        iconId = -1;
                    }

                    MessageBox.setContent(null, textArgs, iconId);
                }
                else
                {
                    MessageBox.show(
                            1,
                            1,
                            271,
                            (CasinoCanvas.screenWidth - 133) >> 1,
                            (CasinoCanvas.screenHeight - 67) >> 1,
                            133,
                            67);
                }
            }

            if(MessageBox.cursorColumn == 1 && (keyCode == -6
                                                || keyCode == -5
                                                || keyCode == 53)
                    || keyCode == -8)
            {
                MessageBox.close();
                return;
            }

            break;

        // Types 1 and 3 scroll their text with the row cursor, taking the row count from
        // textRenderers[1].getScrollPositions(4).
        case 1:
        case 3:
            moveVerticalCursor(keyCode, 0, canvas.textRenderers[1].getScrollPositions(4), false);

            if((MessageBox.getButtons() == 2
                    && MessageBox.cursorColumn == 0 && (keyCode == -6 || keyCode == -5 || keyCode == 53)) || (MessageBox.getButtons() != 2 && (keyCode == -6
                        || keyCode == -5
                        || keyCode == 53)))
            {
                MessageBox.close();

                // The follow-up runs after close and depends on the id of the box being confirmed;
                // some cases open another box at once.
                switch(MessageBox.getId())
                {
                case 8:
                    canvas.midlet.destroyApp(false);
                    canvas.midlet.notifyDestroyed();
                    break;

                case 10:
                    canvas.enterState(2, true);
                    break;

                // Results for categories 0, 1 and 3 go back to the map.
                case 250:
                case 251:
                case 253:
                    canvas.game.setRunMode(20, false);
                    break;

                case 252:
                    // A research result whose value is 4 also sets pendingSound to 6 and spawns
                    // bonus units before going back to the map.
                    if(canvas.game.getValue(rowCursors[1], canvas.game.currentMenu) == 4)
                    {
                        GameLogic.pendingSound = 6;
                        canvas.game.spawnBonusUnits();
                    }

                    canvas.game.setRunMode(20, false);
                    break;

                case 453:
                    // Id 453 leads on only in challenge 3: it clears the icon and shows id 13,
                    // whose confirmation returns to state 2.
                    if(canvas.game.challengeMode && canvas.game.challenge == 3)
                    {
                        canvas.icon = null;
                        MessageBox.show(
                                2,
                                1,
                                13,
                                (CasinoCanvas.screenWidth - 133) >> 1,
                                (CasinoCanvas.screenHeight - 91) >> 1,
                                133,
                                91);
                    }
                    break;

                case 454:
                    {
                        // Integer division moves a tenth of the gold, rounded down, into
                        // accounts[5]; 1234 gold moves 123 and leaves 1111.
                        int stolen = canvas.game.gold / 10;
                        canvas.game.accounts[5] += stolen;
                        canvas.game.addGold(stolen * -1);
                        break;
                    }
                }

                // Type 3 boxes carry an icon, so the canvas icon is dropped once one is confirmed.
                if(MessageBox.getType() == 3)
                {
                    canvas.icon = null;
                }
            }

            if(MessageBox.cursorColumn == 1 && (keyCode == -6
                                                || keyCode == -5
                                                || keyCode == 53)
                    || keyCode == -8)
            {
                // A cancelled type 3 box also drops the icon, and the method ends there.
                MessageBox.close();

                if(MessageBox.getType() == 3)
                {
                    canvas.icon = null;
                    return;
                }
            }

            break;

        // Type 2 boxes are confirmations; confirming runs the action tied to the id.
        case 2:
            moveVerticalCursor(keyCode, 0, canvas.textRenderers[1].getScrollPositions(4), false);

            if((MessageBox.getButtons() == 2 && MessageBox.cursorColumn == 0 && (keyCode == -6
                                                                                                || keyCode == -5
                                                                                                || keyCode == 53)) || (MessageBox.getButtons() != 2 && (keyCode == -6
                    || keyCode == -5
                    || keyCode == 53)))
            {
                MessageBox.close();

                switch(MessageBox.getId())
                {
                case 12:
                    // Finishing the last open challenge opens the next one, up to index 5, and
                    // saves; replaying an older challenge changes nothing.
                    if(canvas.game.challenge == canvas.game.lastOpenChallenge && canvas.game.lastOpenChallenge < 5)
                    {
                        canvas.game.lastOpenChallenge++;
                        canvas.game.saveSettings();
                    }
                    canvas.enterState(2, true);
                    break;

                case 13:
                    canvas.enterState(2, true);
                    break;

                case 21:
                    // Confirming a new game over existing data deletes "dd" first, then starts
                    // like a fresh game.
                    Storage.delete("dd");
                    canvas.game.setRunMode(7, false);
                    canvas.enterState(4, true);
                    canvas.loadStoryImages();
                    break;

                case 31:
                    {
                        canvas.game.challengeMode = true;
                        // menuLevel is still 1 from the challenge list, so this reads the row that
                        // was confirmed.
                        canvas.game.challenge = rowCursors[canvas.game.menuLevel];
                        canvas.game.setRunMode(10, false);

                        canvas.enterState(4, true);
                        break;
                    }
                case 63:
                    {
                        // Saves at once and replaces the box with the one-button message 11.
                        canvas.game.saveGame();
                        MessageBox.show(
                                1,
                                1,
                                11,
                                (CasinoCanvas.screenWidth - 133) >> 1,
                                (CasinoCanvas.screenHeight - 67) >> 1,
                                133,
                                67);
                        break;
                    }
                case 273:
                case 274:
                    // Ids 273 and 274 lead to a type 6 box, the type that can settle a round
                    // below.
                    MessageBox.show(
                            6,
                            1,
                            -1,
                            (CasinoCanvas.screenWidth - 148) >> 1,
                            (CasinoCanvas.screenHeight - 153) >> 1,
                            148,
                            153);

                    break;

                case 402:
                    canvas.game.hintsOn = true;
                    break;
                }
            }

            // Column 1 with a confirm key, or -8, cancels without running the id's action.
            if(MessageBox.cursorColumn == 1 && (keyCode == -6
                                                || keyCode == -5
                                                || keyCode == 53)
                    || keyCode == -8)
            {
                MessageBox.close();
                return;
            }

            break;

        case 4:
        case 5:
        case 6:
            // pendingSound is set to 6 for every key in these boxes, before the confirm check.
            GameLogic.pendingSound = 6;

            if(keyCode != -6 && keyCode != -5 && keyCode != 53)
            {
                break;
            }

            MessageBox.close();

            // Closing a type 6 box while on the map restarts chapterTicks. If settleRound returns
            // true, the chapter advances and event 40 is queued.
            if(MessageBox.getType() == 6 && canvas.game.mode == 20)
            {
                canvas.game.chapterTicks = 0;

                if(canvas.game.settleRound())
                {
                    canvas.game.chapter++;
                    canvas.game.queueEvent(40, 0, 0);
                    return;
                }
            }
            break;

        // Type 7 scrolls like a text box and closes on any confirm key.
        case 7:
            moveVerticalCursor(keyCode, 0, canvas.textRenderers[1].getScrollPositions(4), false);

            if(keyCode != -6 && keyCode != -5 && keyCode != 53)
            {
                break;
            }

            MessageBox.close();
            return;

        // Type 8 has two rows: row 0 is the volume and the other row is the text-set index in
        // options[1]. Moving between rows copies options[1] into the column cursor, so the column
        // shows the stored index.
        case 8:
            moveVerticalCursor(keyCode, 0, 2, true);
            if(keyCode == -1 || keyCode == -2)
            {
                MessageBox.cursorColumn = canvas.game.options[1];
            }

            switch(keyCode)
            {
            default:
                return;

            case -6:
            case -5:
            case 53:
                {
                    canvas.game.saveSettings();
                    // Text files reload only when the index has changed since the last load. Each
                    // slot is reallocated and filled from a file whose name ends with the index,
                    // e.g. /txt/system_2.txt for index 2.
                    if(canvas.game.loadedLanguage != canvas.game.options[1])
                    {
                        canvas.game.loadedLanguage = canvas.game.options[1];
                        canvas.loader.allocTextSlot(3, 7000, 15);
                        canvas.loader.loadText("/txt/gameMain_" + canvas.game.options[1] + ".txt", 3);

                        canvas.loader.allocTextSlot(1, 1000, 15);
                        canvas.loader.loadText("/txt/system_" + canvas.game.options[1] + ".txt", 1);

                        canvas.loader.allocTextSlot(5, 1500, 15);
                        canvas.loader.loadText("/txt/mainMenu_" + canvas.game.options[1] + ".txt", 5);
                    }

                    // Volume 0 stops any sound still playing once settings are saved.
                    if(canvas.game.options[0] == 0)
                    {
                        canvas.stopSound();
                    }

                    MessageBox.close(); 
                    return;
                }

                case -4:
                    if(MessageBox.cursorRow == 0)
                    {
                        // Volume cycles from 0 to 3: right from 3 gives 0, and left from 0 gives 3
                        // in the branch below.
                        SoundSettings.volume++;

                        if(SoundSettings.volume > 3)
                        {
                            SoundSettings.volume = 0;
                        }

                        System.out.println("sound_volume1 = " + SoundSettings.volume);
                        canvas.game.options[0] = SoundSettings.volume;
                        System.out.println("SOUND 1==" + canvas.game.options[0]);
                        return;
                    }

                    // On the other row, the six columns wrap and the chosen column becomes
                    // options[1] at once; texts load only on confirm.
                    moveHorizontalCursor(keyCode, 0, 6, true);
                    canvas.game.options[1] = MessageBox.cursorColumn;
                    break;
                case -3:
                    if(MessageBox.cursorRow == 0)
                    {
                        SoundSettings.volume--;

                        if(SoundSettings.volume < 0)
                        {
                            SoundSettings.volume = 3;
                        }

                        System.out.println("sound_volume = " + SoundSettings.volume);
                        canvas.game.options[0] = SoundSettings.volume;
                        System.out.println("SOUND 1==" + canvas.game.options[0]);
                        return;
                    }

                    moveHorizontalCursor(keyCode, 0, 6, true);
                    canvas.game.options[1] = MessageBox.cursorColumn;
                    return;
            }

            return;

        // Type 9 pages across four columns without wrapping. Its id follows the column as 1 +
        // column, so column 3 gives id 4.
        case 9:
            moveHorizontalCursor(keyCode, 0, 4, false);
            switch(keyCode)
            {
            default:
                return;

            case -6:
            case -5:
            case 53:
                {
                    MessageBox.close();
                    return;
                }

            case -4:
            case -3:
                {
                    MessageBox.setId(1 + MessageBox.cursorColumn);
                    break;
                }
            }

            return;

        // Type 10 scrolls its text and closes on any confirm key.
        case 10:
            moveVerticalCursor(keyCode, 0, canvas.textRenderers[1].getScrollPositions(4), false);

            if(keyCode != -6 && keyCode != -5 && keyCode != 53)
            {
                break;
            }

            MessageBox.close();
            break;

        default:
            break;
        }
    }
}
