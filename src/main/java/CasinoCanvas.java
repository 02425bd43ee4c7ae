import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CasinoCanvas extends Canvas implements Runnable {

    /**
     * The Graphics handed to the latest paint call; every draw helper below writes through this
     * field, so they only work while render runs inside paint.
     */
    public Graphics         graphics;
    public SpriteAnimation  logo;
    /**
     * Game model holding the map, units, options, upgrades and current mode; updateGame and
     * updateLoading drive it and the draw helpers read it.
     */
    public GameLogic        game;
    public CasinoKing       midlet;
    public KeyInputHandler  input;
    /**
     * Resource store with numbered text slots, value tables and the raw data of the image steps
     * currently loaded; the image arrays of this class are copied out of it one step at a time.
     */
    public DataLoader   loader;
    /**
     * Two text layout objects: index 0 is also handed to GameLogic and lays out short labels,
     * index 1 lays out popup and scene body text whose line count and scroll position
     * drawScrollBar reads.
     */
    public TextRenderer[]   textRenderers;
    /**
     * Starts and stops sounds; playQueuedSound is the only place here that calls play, so sounds
     * begin at most once per frame.
     */
    public Menu             soundPlayer;
    /**
     * Time in milliseconds of the last frame that ran; run compares the clock against it to space
     * frames.
     */
    public long             lastFrameTime;
    public long             frameTime;
    /**
     * Screen size taken once in initCanvas after full-screen mode is set; static so code without a
     * canvas reference can read it.
     */
    public static int          screenWidth;
    public static int          screenHeight;
    /**
     * Top-level screen: render draws -3 as the language menu, -2 as the sound prompt, 0 as the
     * logo, 1 as the title, 2 as the main menu, 3 as the challenge menu and 4 as the game, while
     * -1 only loads the title images and then moves to 0.
     */
    public int                 state;
    /**
     * Cell size of the font picked by setFontMetrics; drawText spaces lines by fontHeight + 4 and
     * drawScrollingText steps by fontWidth + 1.
     */
    public static int          fontWidth;
    public static int          fontHeight;
    /**
     * Frame counter behind blinking and animation frames; updateGame advances it only while the
     * event queue is empty and wraps it to 0 after 9999, except on the title screen.
     */
    public int                 animTick;
    /**
     * True while updateLoading is pulling resources for the current state; keyPressed drops keys
     * and render shows the loading screen while it holds.
     */
    public static boolean      loading;
    /**
     * Index of the current loading step, counted from 0 up to stepCount, at which point the load
     * finishes.
     */
    public int                 loadStep;
    /**
     * Number of steps of the current load, set again by the matching case of updateLoading on
     * every call.
     */
    public int                 stepCount;
    /**
     * Images fetched so far in the current step; it returns to 0 whenever a step completes.
     */
    public int                 stepProgress;
    /**
     * Image count of the current step, set by the step loader on its first image and compared
     * against stepProgress to detect the end of the step.
     */
    public int                 stepTotal;
    /**
     * Total work reported by loader.loadImages for the current load; the progress bar and the
     * story text paging divide by it.
     */
    public int                 totalWork;
    /**
     * Image counts of finished steps, recorded so the progress bar can add them up; it holds one
     * slot fewer than the step count because the size of the last step is never needed.
     */
    public int[]               stepSizes;
    /**
     * File id of each loading step, passed to loader.loadImages together with imageEntries.
     */
    public int[]               imageFiles;
    /**
     * For each step, the list of entries to take from that step's file.
     */
    public int[][]             imageEntries;
    /**
     * Seven per-state counters cleared by enterState and reused by state: row slide offsets in the
     * main menu, the logo hold timer in slot 1, and in game mode 21 a 0 to 99 cycle in slot 0 that
     * makes the cursor arrow wobble.
     */
    public int[]               counterRow;
    public int                 loopingSound;
    /**
     * Sound to start on the next frame, or -1 for none; queueSound fills it and playQueuedSound
     * empties it.
     */
    public int                 queuedSound;
    public boolean             queuedLoop;
    public Image[]             hudImages;
    public Image[]             tileImages;
    /**
     * Shared table of 27 slots: machine images from slot 0, structure images from slot 6 and
     * object images from slot 17, each written by its own step loader; drawMap indexes it directly
     * by object type.
     */
    public Image[]             objectImages;
    public Image[]             spriteImages;
    public Image[]             machineEffectImages;
    public Image[]             objectEffectImages;
    public Image[]             menuImages;
    public Image[]             titleImages;
    /**
     * Picture shown in an icon popup, loaded on demand by loadPopupIcon and reused while it stays
     * non-null.
     */
    public Image               icon;
    /**
     * Images of the story, victory or game-over scene: slot 0 is the main picture and slot 1 is
     * placed above it, slots 2 to 5 frame the story text box.
     */
    public Image[]             sceneImages;
    /**
     * 0 or 1 after setFontMetrics picked the small or the large bitmap font; other metrics leave
     * it unchanged.
     */
    public static int          fontMode;
    /**
     * Bitmap of each small-font glyph, pixels packed row after row at the glyph's width; drawBytes
     * decodes them.
     */
    public byte[][]            fontGlyphs;
    public int                 fontGlyphCount         = 0;
    public int                 fontLineHeight         = 0;
    /**
     * Width in pixels of each small glyph, static so drawNumber can align digits by their real
     * widths.
     */
    public static byte[]       fontGlyphWidths        = null;
    /**
     * Bitmaps of the large font, laid out like fontGlyphs and indexed the same way.
     */
    public byte[][]            largeFontGlyphs;
    public int                 largeFontHeight        = 0;
    /**
     * Widths of the large glyphs; it has the small font's glyph count because loadLargeFont sizes
     * it from fontGlyphCount.
     */
    public static byte[]       largeGlyphWidths       = null;
    /**
     * Pixel shifts for the scroll arrows, indexed by animTick % 5 only while that is below 4, so
     * all four entries are read.
     */
    public int[]               shakeOffsets           = {0, 0, 4, 4};
    /**
     * Per-frame offsets of the cheater mark, picked by animTick % 6: an x shift, a y shift, and an
     * image offset added to hudImages[73].
     */
    public int[][]             cheaterMarkFrames           = {{-4,1,1},{-4,0,0},{-4,0,0},{-4,1,1},{-6,0,2},{-6,0,2}};
    /**
     * Per-frame offsets of the troublemaker mark, picked by animTick % 4: x shift, y shift and an
     * image offset added to hudImages[106].
     */
    public int[][]             troublemakerMarkFrames           = {{-14,-15,0},{-14,-15,0},{-16,-15,1},{-16,-15,1}};
    /**
     * Eight rows of four x,y pairs for the spark effect around a seat; the first three pairs place
     * three spark images and the fourth places hudImages[100].
     */
    public int[][]             sparkOffsets           = {{-3,-16,4,-13,8,-10,11,-7},{-13,-11,-8,-13,-4,-14,0,-13},
                                                         {-16,-3,-13,-7,-10,-10,-7,-11},{-11,6,-13,4,-14,1,-13,0},
                                                         {-3,10,-7,10,-10,9,-10,8},{7,5,5,10,2,12,0,13},
                                                         {10,-3,10,4,9,8,8,10},{5,-13,10,-8,12,-4,13,0}};
    /**
     * One row per robbery frame: a count n, then n triples of image offset from hudImages[64], x
     * shift and y shift relative to the target tile; drawEventEffect picks row 22 minus the slot
     * counter, and the first row, with count 3, carries nine values after the count.
     */
    public int[][]             robberyFrames          = {{3,1,-6,-31,1,9,-31,7,-12,-45},
                                                         {4,2,-9,-27,2,4,-27,8,-16,-49,6,12,-46},
                                                         {3,7,7,-50,2,-9,-18,2,4,-18},
                                                         {5,8,3,-54,6,-8,-41,0,-4,-24,0,8,-24,3,-5,-1},
                                                         {4,1,-6,-31,1,8,-31,7,-12,-45,3,-5,-1},
                                                         {5,2,-9,-27,2,4,-27,8,-16,-49,6,-11,-46,3,-5,-1},
                                                         {4,7,7,-50,2,-9,-18,2,4,-18,3,-5,-1},
                                                         {5,8,3,-54,6,-8,-41,0,-4,-24,0,8,-24,4,-6,-7},
                                                         {4,1,-6,-31,1,8,-31,7,-12,-45,4,-6,-7},
                                                         {5,2,-9,-27,2,4,-27,8,-16,-49,6,11,-46,4,-6,-7},
                                                         {4,4,-6,-7,2,-9,-18,2,4,-18,7,7,-50},
                                                         {5,0,-4,-24,0,8,-24,6,-8,-41,8,3,-54,5,-8,-14},
                                                         {4,1,-6,-31,1,8,-31,7,-12,-45,5,-8,-14},
                                                         {5,2,-9,-27,2,4,-27,8,-16,-49,6,11,-46,5,-8,-14},
                                                         {4,5,-8,-14,2,-9,-18,2,4,-18,7,7,-50},
                                                         {5,5,-8,-14,0,-4,-24,0,8,-24,6,-8,-41,8,3,-54},
                                                         {4,5,-8,-14,1,-6,-31,1,8,-31,7,-12,-45},
                                                         {5,5,-8,-14,2,-9,-27,2,4,-27,8,-16,-49,6,11,-46},
                                                         {4,5,-8,-14,2,-9,-18,2,4,-18,7,7,-50},
                                                         {5,5,-8,-14,0,-4,-24,0,8,-24,6,-8,-41,8,3,-54},
                                                         {4,5,-8,-14,1,-6,-31,1,8,-31,7,-12,-45},
                                                         {5,5,-8,-14,2,-9,-27,2,4,-27,8,-16,-49,6,11,-46},
                                                         {4,5,-8,-14,2,-9,-18,2,4,-18,7,7,-50}};
    /**
     * Ticker state for drawScrollingText: tickerChar is the first character shown, tickerStep how
     * many characters or cells it moves per frame, and tickerX, tickerY the draw position, with -1
     * meaning take it from the next call.
     */
    public int                 tickerChar;
    public int                 tickerStep;
    public int                 tickerX;
    public int                 tickerY;

    /**
     * Builds the shared objects in dependency order: both text renderers and the loader must exist
     * before GameLogic, which receives the loader and renderer 0, and input must exist before
     * readAppProperties copies rows of its key table; initCanvas then sizes the screen and loads
     * the startup resources.
     */
    public CasinoCanvas(CasinoKing midlet) {
        this.midlet = midlet;
        textRenderers = new TextRenderer[2];
        textRenderers[0] = new TextRenderer();
        textRenderers[1] = new TextRenderer();
        loader = new DataLoader();
        soundPlayer = new Menu();
        game = new GameLogic(loader, textRenderers[0]);
        input = new KeyInputHandler(this);
        readAppProperties();
        initCanvas();
    }

    private void initCanvas() {
        // Full-screen mode is switched on before the size is read, so getWidth and getHeight
        // report the full-screen area rather than the area left beside a title or soft-key bar.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Starting in state -1 with loading set makes the first frames of run load the title
        // images through updateLoading before the logo appears.
        state = -1;
        loading = true;
        stepSizes = null;
        imageFiles = null;
        imageEntries = null;
        loadStep = 0;
        stepCount = 0;
        stepProgress = 0;
        stepTotal = 0;
        totalWork = 0;
        animTick = 0;
        // Seven counters, one for each menu row the main menu can slide; enterState clears them
        // again on every state change.
        counterRow = new int[7];
        fontMode = 0;
        // -1 in both sound fields means nothing queued and nothing looping.
        queuedSound = -1;
        queuedLoop = false;
        loopingSound = -1;
        loader.init(screenWidth, screenHeight, 6, -1000);
        fontGlyphs = null;
        largeFontGlyphs = null;
        hudImages = null;
        tileImages = null;
        // Allocated here because the structure, machine and object step loaders write into fixed
        // slots of this array without creating it.
        objectImages = new Image[27];
        spriteImages = null;
        machineEffectImages = null;
        objectEffectImages = null;
        menuImages = null;
        titleImages = null;
        icon = null;
        sceneImages = null;
        // Startup resources come from value set 0 as three steps and are loaded in one go rather
        // than one image per frame: step 0 holds the small font, step 1 the large font and step 2
        // the logo frames, matching the indexes passed below.
        loadStateData(0, 3);
        loader.loadImages(imageFiles, imageEntries);
        loadFont(0);
        // Must follow loadFont, since the large font is sized by the small font's glyph count.
        loadLargeFont(1);
        loadLogoImages(2);
        // The step lists and text slot 0 are freed once the three steps have been copied out of
        // the loader.
        unloadStateData();
        resetTicker();
    }

    /**
     * Prepares the text and data a game session needs: slot 2 gets the general data text, slot 3
     * the main game text in the chosen language and slot 4 the event text, then game.initGame runs
     * with those texts in place.
     */
    private void loadTexts() {
        // A fresh 27-slot table is needed because releaseAllImages, run when the main menu loads,
        // leaves objectImages null, and the step loaders that fill it never allocate it.
        objectImages = new Image[27];
        loader.allocTextSlot(2, 1000, 20);
        loader.loadText("/txt/data.txt", 2);
        loader.allocTextSlot(3, 7000, 15);
        // The language option picks the file, so options[1] equal to 2 loads
        // "/txt/gameMain_2.txt".
        loader.loadText(new StringBuffer().append("/txt/gameMain_").append(game.options[1]).append(".txt").toString(), 3);
        loader.allocTextSlot(4, 2000, 15);
        loader.loadText("/txt/event.txt", 4);
        game.initGame();
    }

    /**
     * Drops what only the main menu needs, text slot 5 and its images, before a game session
     * loads; System.gc only asks the VM to reclaim the memory.
     */
    private void releaseMenuResources() {
        loader.unload(5);
        menuImages = null;
        System.gc();
    }

    /**
     * Clears every game and menu image reference so the next state's images do not have to fit
     * beside the old ones; titleImages is cleared separately by the main-menu load.
     */
    private void releaseAllImages() {
        hudImages = null;
        tileImages = null;
        objectImages = null;
        spriteImages = null;
        machineEffectImages = null;
        objectEffectImages = null;
        menuImages = null;
        icon = null;
        sceneImages = null;
        System.gc();
    }

    /**
     * Reads the application descriptor once at startup: a cheat switch, a vendor key choosing the
     * device key codes, the version text and an optional forced language. Each property is
     * compared by calling equals on the returned string, so the descriptor must define all of
     * them.
     */
    private void readAppProperties() {
        game.cheatEnabled = midlet.getAppProperty("Default-Cheat").equals("ON");

        // Row 0 of the key table stays in use when the vendor key matches none of the five known
        // values.
        byte vendor = 0;
        if (midlet.getAppProperty("Default-Vendor-Key").equals("MOTO1")) {
            vendor = 1;
        }
        else if (midlet.getAppProperty("Default-Vendor-Key").equals("MOTO2")) {
            vendor = 2;
        }
        else if (midlet.getAppProperty("Default-Vendor-Key").equals("SIEMENS")) {
            vendor = 3;
        }
        else if (midlet.getAppProperty("Default-Vendor-Key").equals("SAGEM")) {
            vendor = 4;
        }
        else if (midlet.getAppProperty("Default-Vendor-Key").equals("LGT")) {
            vendor = 5;
        }

        // Copies the seven codes of the chosen row into KeyInputHandler's static key constants,
        // which mapKeyCode compares every press against.
        KeyInputHandler.KEY_FIRE = input.keyTable[vendor][0];
        KeyInputHandler.KEY_LEFT_SOFT = input.keyTable[vendor][1];
        KeyInputHandler.KEY_RIGHT_SOFT = input.keyTable[vendor][2];
        KeyInputHandler.KEY_UP = input.keyTable[vendor][3];
        KeyInputHandler.KEY_DOWN = input.keyTable[vendor][4];
        KeyInputHandler.KEY_LEFT = input.keyTable[vendor][5];
        KeyInputHandler.KEY_RIGHT = input.keyTable[vendor][6];

        game.versionText = new String[1];
        // The version string is rebuilt from its bytes in the platform's default encoding before
        // being stored.
        game.versionText[0] = new String(midlet.getAppProperty("MIDlet-Version").getBytes());

        // Each recognised language code sets the language index in options[1] from 0 to 5; any
        // other value leaves the option as GameLogic set it, and that index names the text files
        // loaded later.
        if (midlet.getAppProperty("Force-Language").equals("EN")) {
            game.options[1] = 0;
        }
        else if (midlet.getAppProperty("Force-Language").equals("FR")) {
            game.options[1] = 1;
        }
        else if (midlet.getAppProperty("Force-Language").equals("DE")) {
            game.options[1] = 2;
        }
        else if (midlet.getAppProperty("Force-Language").equals("EP")) {
            game.options[1] = 3;
        }
        else if (midlet.getAppProperty("Force-Language").equals("IT")) {
            game.options[1] = 4;
        }
        else if (midlet.getAppProperty("Force-Language").equals("PT")) {
            game.options[1] = 5;
        }
    }

    /**
     * Endless game loop on its own thread. A frame runs only when more than 80 ms have passed
     * since the last one, so there are at most about twelve frames per second and the loop spins
     * between them; any exception thrown in a frame is discarded and the loop carries on with the
     * next tick.
     */
    public final void run() {
        lastFrameTime = System.currentTimeMillis();
        while (true) {
            try {
                frameTime = System.currentTimeMillis();
                if (frameTime - lastFrameTime > 80) {
                    // The timestamp is taken before the frame's work, so slow frames shorten the
                    // wait until the next one rather than adding to it.
                    lastFrameTime = frameTime;
                    // Update and repaint run under the canvas lock, and serviceRepaints blocks
                    // until paint has finished, so each update is drawn before the next update
                    // starts.
                    synchronized (this) {
                        input.processKeyInput();
                        updateLoading();
                        playQueuedSound();
                        updateGame();
                        this.repaint();
                        this.serviceRepaints();
                    }
                    // Gives other threads, such as the one delivering key events, a chance to run
                    // after each frame.
                    Thread.yield();
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Keeps the Graphics for the draw helpers and renders the current state; called by the
     * platform from repaint or serviceRepaints.
     */
    public final void paint(Graphics g) {
        graphics = g;
        render();
    }

    // Translates the device key codes into the game's own soft-key codes.
    private static int mapKeyCode(int keyCode) {
        // Checks run in order, so if two device constants share a code the earlier mapping wins; a
        // code that matches none passes through unchanged, so a digit key keeps its own code.
        if (keyCode == KeyInputHandler.KEY_UP)         return -1;
        if (keyCode == KeyInputHandler.KEY_DOWN)         return -2;
        if (keyCode == KeyInputHandler.KEY_LEFT)         return -3;
        if (keyCode == KeyInputHandler.KEY_RIGHT)         return -4;
        if (keyCode == KeyInputHandler.KEY_FIRE)         return -5;
        if (keyCode == KeyInputHandler.KEY_BACKSPACE)        return -8;
        if (keyCode == KeyInputHandler.KEY_LEFT_SOFT)         return -6;
        else if (keyCode == KeyInputHandler.KEY_RIGHT_SOFT)    return -7;
        return keyCode;
    }

    /**
     * Stores at most one key for the game thread to consume. A press is taken only after a frame
     * has been drawn, while no key is pending (-256 is the empty marker) and while nothing is
     * loading; any other press resets keyCode to -256, which also drops a key still pending.
     */
    public final void keyPressed(int keyCode) {
        if (input.frameDrawn && input.keyCode == -256 && !loading) {
            input.keyCode = mapKeyCode(keyCode);
            return;
        }
        input.keyCode = -256;
    }

    public final void keyReleased(int keyCode) {}

    /**
     * Starts the queued sound, if any, once per frame from run, then empties the queue so it does
     * not play again.
     */
    private void playQueuedSound() {
        if (queuedSound == -1) {
            return;
        }
        soundPlayer.play(queuedSound, queuedLoop);
        queuedSound = -1;
    }

    /**
     * Queues a sound for the next frame. Requests are ignored for -1, when the sound option
     * options[0] is 0, or when a looping sound is queued and the same sound is asked for again; a
     * later request in the same frame replaces an earlier one.
     */
    public final void queueSound(int sound, boolean loop) {
        if (sound == -1 || game.options[0] == 0 || queuedLoop && sound == loopingSound) {
            return;
        }

        queuedSound = sound;
        queuedLoop = loop;
        // Clearing the game's pending sound stops updateGame from queueing the same request on
        // following frames.
        GameLogic.pendingSound = -1;
    }

    /**
     * Stops playback and empties the queue, so nothing queued earlier in the frame starts
     * afterwards.
     */
    public final void stopSound() {
        soundPlayer.stop();
        queuedSound = -1;
        queuedLoop = false;
    }

    /**
     * Switches to a new state and resets everything per-state screens share: the row counters,
     * animTick, menu level, cursors and the open-menu flag. Callers that need a different menu
     * level must set it after this call, as the main-menu load does.
     */
    public final void enterState(int newState, boolean newLoading) {
        state = newState;
        loading = newLoading;
        for (int i = 0; i < 7; i++) {
            counterRow[i] = 0;
        }
        animTick = 0;
        game.menuLevel = 0;
        input.resetCursors(-1);
        game.menuOpen = false;
    }

    /**
     * Reads the step list of a load from numbered value sets: set baseId supplies the file id of
     * each of count steps, and each set baseId + 1 + i supplies a length-prefixed list of entries
     * for step i. For baseId 30 and count 8, set 30 gives eight file ids and sets 31 to 38 give
     * their entry lists.
     */
    private void loadStateData(int baseId, int count) {
        // Text slot 0 receives the loading texts, freed again by unloadStateData.
        loader.allocTextSlot(0, 1100, 15);
        loader.loadText("/txt/loadInfo.txt", 0);

        // Loads value set baseId into table 0; loading another set later overwrites the table, so
        // the file ids are copied out first.
        loader.loadValues(baseId, 0, null);

        imageFiles = new int[count];
        imageEntries = new int[count][];

        // A single-step load gets no stepSizes array, since only steps before the last are ever
        // recorded.
        if (count > 1) {
            stepSizes = new int[count - 1];
        }

        System.arraycopy(loader.tables[0], 0, imageFiles, 0, count);
        for (int i = 0; i < imageFiles.length; i++) {
            loader.loadValues(baseId + 1 + i, 0, null);
            // The first value of each entry set is its length n, followed by the n entries copied
            // into this step's list.
            imageEntries[i] = new int[loader.tables[0][0]];
            System.arraycopy(loader.tables[0], 1, imageEntries[i], 0, loader.tables[0][0]);
        }
    }

    /**
     * Frees text slot 0 and the step lists once their images have been copied out; both happen
     * together after each synchronous or staged load.
     */
    private void unloadStateData() {
        loader.unload(0);
        imageFiles = null;
        imageEntries = null;
    }

    // Loads the resources of the current state step by step, one image per frame.
    private void updateLoading() {
        // Nothing to do unless a load is in progress for the current state.
        if (!loading) {
            return;
        }

        switch (state) {
            // The language menu needs only the system text in the base file 0, and it loads no
            // images; with no step loader called, stepProgress 0 already reaches stepTotal 0 and
            // the load finishes on this call.
            case -3:
                stepCount = 1;
                loader.allocTextSlot(1, 1000, 15);
                loader.loadText("/txt/system_0.txt", 1);
                break;
            case -2:
                // The sound prompt loads the system text of the chosen language, such as
                // "/txt/system_1.txt" for options[1] equal to 1, and also finishes on its first
                // call.
                stepCount = 1;
                loader.allocTextSlot(1, 1000, 15);
                loader.loadText(new StringBuffer().append("/txt/system_").append(game.options[1]).append(".txt").toString(), 1);
                break;
            case -1:
                stepCount = 1;
                // Setup runs only on the very first call of a load, when both counters are still
                // 0; later calls only fetch the next image.
                if (loadStep == 0 && stepProgress == 0) {
                    loadStateData(10, stepCount);
                    totalWork = loader.loadImages(imageFiles, imageEntries);
                }
                loadTitleImages(0);
                break;
            case 2:
                // Main-menu load: drops title, game and image data first so the menu texts and
                // images fit, then reads the menu image steps from value sets 20 onwards.
                stepCount = 1;
                if (loadStep == 0 && stepProgress == 0) {
                    titleImages = null;
                    game.release();
                    releaseAllImages();
                    loader.allocTextSlot(5, 1500, 15);
                    loader.loadText(new StringBuffer().append("/txt/mainMenu_").append(game.options[1]).append(".txt").toString(),  5);
                    loadStateData(20, stepCount);
                    totalWork = loader.loadImages(imageFiles, imageEntries);
                }
                loadMainMenuImages(0);
                break;
            case 4:
                switch (game.mode) {
                    // Entering play, either a new or continued story or a challenge: eight image
                    // steps, loaded after the texts, map and effect catalogues are ready.
                    case 7:
                    case 10:
                        stepCount = 8;
                        if (loadStep == 0 && stepProgress == 0) {
                            releaseMenuResources();
                            loadTexts();
                            // The map is cleared before either restoring a saved game or setting
                            // up a fresh stage, so nothing of a previous session remains.
                            game.map.clear();
                            if (game.continuing) {
                                game.loadGame();
                            }
                            else {
                                if (game.challengeMode) {
                                    game.setupChallenge(game.challenge);
                                }
                                game.map.setStage(game.stage);
                                game.map.refresh();
                                game.map.resetView();
                            }
                            if (game.challengeMode) {
                                game.prepareChallenge();
                            }
                            // Effect catalogues are picked by upgrade level: machine effects
                            // follow upgrades[2] and object effects follow upgrades[1], the same
                            // levels that pick the image files below.
                            game.unitAnimations.load("/data/sprite.cat");
                            game.machineEffects.load(new StringBuffer().append("/data/machineEffect_").append(game.upgrades[2]).append(".cat").toString());
                            game.objectEffects.load(new StringBuffer().append("/data/objectEffect_").append(game.upgrades[1]).append(".cat").toString());
                            game.map.restartObjectAnimations(game.upgrades[1]);
                            loadStateData(30, stepCount);
                            // File ids are shifted by the current upgrade levels so the matching
                            // image variants load: tiles follow upgrades[0], structures and object
                            // effects upgrades[1], machines and machine effects upgrades[2]; with
                            // upgrades[0] at 2, the tile step reads the file two past its base id.
                            imageFiles[2] += game.upgrades[0];
                            imageFiles[3] += game.upgrades[1];
                            imageFiles[4] += game.upgrades[2];
                            imageFiles[6] += game.upgrades[2];
                            imageFiles[7] += game.upgrades[1];
                            totalWork = loader.loadImages(imageFiles, imageEntries);
                        }
                        // Each step loader acts only when its index equals loadStep, so these
                        // eight calls fetch exactly one image per frame, stepping through the
                        // eight image arrays in order.
                        loadHudImages(0);
                        loadSpriteImages(1);
                        loadTileImages(2);
                        loadStructureImages(3);
                        loadMachineImages(4);
                        loadObjectImages(5);
                        loadMachineEffectImages(6);
                        loadObjectEffectImages(7);
                        break;
                    case 11:
                        // After a tile upgrade only the tile step reloads, using the file for the
                        // new level.
                        stepCount = 1;
                        if (loadStep == 0 && stepProgress == 0) {
                            loadStateData(40, stepCount);
                            imageFiles[0] += game.upgrades[0];
                            totalWork = loader.loadImages(imageFiles, imageEntries);
                            // The old tiles are dropped right after the new file is read;
                            // loadTileImages fills a new array from the first image.
                            tileImages = null;
                        }
                        loadTileImages(0);
                        break;
                    case 12:
                        // After an upgrade that changes objects, the object effect catalogue is
                        // reloaded for the new level and the structure and object effect images
                        // follow it.
                        stepCount = 2;
                        if (loadStep == 0 && stepProgress == 0) {
                            game.objectEffects.release();
                            game.objectEffects.load(new StringBuffer().append("/data/objectEffect_").append(game.upgrades[1]).append(".cat").toString());
                            game.map.restartObjectAnimations(game.upgrades[1]);
                            loadStateData(50, stepCount);
                            imageFiles[0] += game.upgrades[1];
                            imageFiles[1] += game.upgrades[1];
                            totalWork = loader.loadImages(imageFiles, imageEntries);
                        }
                        loadStructureImages(0);
                        loadObjectEffectImages(1);
                        break;
                    case 13:
                        // After a machine upgrade, the machine effect catalogue and the machine
                        // and machine effect images are reloaded for upgrades[2].
                        stepCount = 2;
                        if (loadStep == 0 && stepProgress == 0) {
                            game.machineEffects.release();
                            game.machineEffects.load(new StringBuffer().append("/data/machineEffect_").append(game.upgrades[2]).append(".cat").toString());
                            loadStateData(60, stepCount);
                            imageFiles[0] += game.upgrades[2];
                            imageFiles[1] += game.upgrades[2];
                            totalWork = loader.loadImages(imageFiles, imageEntries);
                        }
                        loadMachineImages(0);
                        loadMachineEffectImages(1);
                        break;
                }
                break;
        }

        // A step is complete once stepProgress reaches stepTotal; its size is kept for the
        // progress bar unless it is the last step, and the next step starts at progress 0. With
        // three images, the third call leaves stepProgress at 3 and advances loadStep.
        if (stepProgress >= stepTotal) {
            if (stepSizes != null && loadStep < stepCount - 1) {
                stepSizes[loadStep] = stepProgress;
            }
            loadStep++;
            stepProgress = 0;
        }

        // The load ends when every step is done; the loader's image data and the step lists are
        // released and all counters cleared before the state moves on.
        if (loadStep >= stepCount && stepProgress == 0) {
            loader.releaseImages();
            unloadStateData();
            stepProgress = 0;
            stepTotal = 0;
            totalWork = 0;
            loadStep = 0;
            stepCount = 0;
            switch (state) {
                case -1:
                    enterState(0, false);
                    break;
                case 2:
                    // A main-menu load triggered while message 12 or 13 is showing goes straight
                    // to the challenge menu; menuLevel is set after enterState because enterState
                    // resets it.
                    if (MessageBox.getId() == 12 || MessageBox.getId() == 13) {
                        enterState(3, false);
                        game.menuLevel = 1;
                    }
                    break;
                case 4:
                    switch (game.mode) {
                        // Play starts in run mode 20; a challenge queues its own intro event 41
                        // plus the challenge number, a new story queues event 7 and a continued
                        // game queues none.
                        case 7:
                        case 10:
                            game.tickAnimations();
                            game.setRunMode(20, false);
                            if (game.challengeMode) {
                                game.queueEvent(41 + game.challenge, 0, 0);
                            }
                            else if (!game.continuing) {
                                game.queueEvent(7, 0, 0);
                            }
                            // The story scene was only needed as the backdrop of this loading
                            // screen, so its images are dropped.
                            sceneImages = null;
                            game.continuing = false;
                            break;
                        // After an upgrade reload, play resumes in run mode 21; mode 14 has no
                        // loading case above, so the counters left at zero by the previous load
                        // make it finish on its first call.
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                            game.tickAnimations();
                            game.setRunMode(21, false);
                            break;
                    }
                    break;
            }
            // Cleared last, so keyPressed keeps dropping keys until the new state is fully set up.
            loading = false;
            stepSizes = null;
        }
    }

    /**
     * Loads the story scene in one go from value set 70: every image of the single step is copied
     * into sceneImages, then the loader's image data and the step lists are freed.
     */
    public final void loadStoryImages() {
        loadStateData(70, 1);
        totalWork = loader.loadImages(imageFiles, imageEntries);
        sceneImages = null;
        // The array is sized by the number of images the step actually holds.
        sceneImages = new Image[loader.imageCounts[0]];
        for (int i = 0; i < loader.imageCounts[0]; i++) {
            sceneImages[i] = loader.getImage(0, i);
        }
        loader.releaseImages();
        unloadStateData();
    }

    /**
     * Loads the victory scene from value set 80 the same way, synchronously within the frame that
     * detects the win.
     */
    private void loadVictoryImages() {
        loadStateData(80, 1);
        totalWork = loader.loadImages(imageFiles, imageEntries);
        sceneImages = null;
        sceneImages = new Image[loader.imageCounts[0]];
        for (int i = 0; i < loader.imageCounts[0]; i++) {
            sceneImages[i] = loader.getImage(0, i);
        }
        loader.releaseImages();
        unloadStateData();
    }

    /**
     * Loads the game-over scene from value set 90 the same way, within the frame that detects
     * negative gold.
     */
    private void loadGameOverImages() {
        loadStateData(90, 1);
        totalWork = loader.loadImages(imageFiles, imageEntries);
        sceneImages = null;
        sceneImages = new Image[loader.imageCounts[0]];
        for (int i = 0; i < loader.imageCounts[0]; i++) {
            sceneImages[i] = loader.getImage(0, i);
        }
        loader.releaseImages();
        unloadStateData();
    }

    /**
     * Step loader for tile images: acts only when index is the current step, creates the array and
     * sets stepTotal on the first image, and copies one image per call.
     */
    private void loadTileImages(int index) {
        if (index != loadStep) {
            return;
        }
        if (stepProgress == 0) {
            tileImages = new Image[loader.imageCounts[index]];
            stepTotal = loader.imageCounts[index];
        }
        tileImages[stepProgress] = loader.getImage(index, stepProgress);
        stepProgress++;
    }

    /**
     * Step loader for structure images, written into objectImages from slot 6; the array is never
     * created here, so loadTexts or initCanvas must have allocated it.
     */
    private void loadStructureImages(int index) {
        if (index != loadStep) {
            return;
        }
        if (stepProgress == 0) {
            stepTotal = loader.imageCounts[index];
        }
        // The old image reference is dropped before the replacement is fetched, so a previous
        // upgrade's image need not stay reachable while the new one is created.
        objectImages[6 + stepProgress] = null;
        objectImages[6 + stepProgress] = loader.getImage(index, stepProgress);
        stepProgress++;
    }

    /**
     * Step loader for machine images, written into objectImages from slot 0, dropping each old
     * image first.
     */
    private void loadMachineImages(int index) {
        if (index != loadStep) {
            return;
        }
        if (stepProgress == 0) {
            stepTotal = loader.imageCounts[index];
        }
        objectImages[stepProgress] = null;
        objectImages[stepProgress] = loader.getImage(index, stepProgress);
        stepProgress++;
    }

    /**
     * Step loader for object images, written into objectImages from slot 17.
     */
    private void loadObjectImages(int index) {
        if (index != loadStep) {
            return;
        }
        if (stepProgress == 0) {
            stepTotal = loader.imageCounts[index];
        }
        objectImages[stepProgress + 17] = null;
        objectImages[stepProgress + 17] = loader.getImage(index, stepProgress);
        stepProgress++;
    }

    /**
     * Step loader for unit sprite images, which drawUnit and the decoration lights index.
     */
    private void loadSpriteImages(int index) {
        if (index != loadStep) {
            return;
        }
        if (stepProgress == 0) {
            spriteImages = new Image[loader.imageCounts[index]];
            stepTotal = loader.imageCounts[index];
        }
        spriteImages[stepProgress] = loader.getImage(index, stepProgress);
        stepProgress++;
    }

    /**
     * Step loader for the HUD images that the panels, marks and popups index by fixed numbers.
     */
    private void loadHudImages(int index) {
        if (index != loadStep) {
            return;
        }
        if (stepProgress == 0) {
            hudImages = new Image[loader.imageCounts[index]];
            stepTotal = loader.imageCounts[index];
        }
        hudImages[stepProgress] = loader.getImage(index, stepProgress);
        stepProgress++;
    }

    /**
     * Step loader for machine effect images; the old array is released on the first image so it
     * can be reclaimed before the new one is filled.
     */
    private void loadMachineEffectImages(int index) {
        if (index != loadStep) {
            return;
        }
        if (stepProgress == 0) {
            machineEffectImages = null;
            machineEffectImages = new Image[loader.imageCounts[index]];
            stepTotal = loader.imageCounts[index];
        }
        machineEffectImages[stepProgress] = loader.getImage(index, stepProgress);
        stepProgress++;
    }

    /**
     * Step loader for object effect images, replacing the old array on the first image in the same
     * way.
     */
    private void loadObjectEffectImages(int index) {
        if (index != loadStep) {
            return;
        }
        if (stepProgress == 0) {
            objectEffectImages = null;
            objectEffectImages = new Image[loader.imageCounts[index]];
            stepTotal = loader.imageCounts[index];
        }
        objectEffectImages[stepProgress] = loader.getImage(index, stepProgress);
        stepProgress++;
    }

    /**
     * Parses the small bitmap font from the raw data of step index: the glyph count is a
     * little-endian int at byte 0 and the line height one at byte 8, then one width byte per glyph
     * starts at byte 12, followed by the glyph bitmaps. Bitmap lengths come from
     * imageLengths[index][i + 1].
     */
    private void loadFont(int index) {
        fontGlyphCount = DataLoader.readLittleEndianInt(loader.imageData[index], 0, 4);
        fontLineHeight = DataLoader.readLittleEndianInt(loader.imageData[index], 8, 4);
        fontGlyphWidths = new byte[fontGlyphCount];
        fontGlyphs = new byte[fontGlyphCount][];
        // The bitmaps begin right after the width bytes, so with 96 glyphs the first bitmap starts
        // at byte 108.
        int offset = 12 + fontGlyphCount;
        for (int i = 0; i < fontGlyphCount; i++) {
            fontGlyphWidths[i] = loader.imageData[index][12 + i];
            fontGlyphs[i] = new byte[loader.imageLengths[index][i + 1]];
            System.arraycopy(loader.imageData[index], offset,  fontGlyphs[i], 0, loader.imageLengths[index][i + 1]);
            offset += loader.imageLengths[index][i + 1];
        }
    }

    /**
     * Parses the large font like loadFont, but takes the glyph count from the small font already
     * loaded, so it must run after loadFont and assumes both fonts have the same number of glyphs.
     */
    private void loadLargeFont(int index) {
        largeFontHeight = DataLoader.readLittleEndianInt(loader.imageData[index], 8, 4);
        largeGlyphWidths = new byte[fontGlyphCount];
        largeFontGlyphs = new byte[fontGlyphCount][];
        int offset = 12 + fontGlyphCount;
        for (int i = 0; i < fontGlyphCount; i++) {
            largeGlyphWidths[i] = loader.imageData[index][12 + i];
            largeFontGlyphs[i] = new byte[loader.imageLengths[index][i + 1]];
            System.arraycopy(loader.imageData[index], offset,  largeFontGlyphs[i], 0, loader.imageLengths[index][i + 1]);
            offset += loader.imageLengths[index][i + 1];
        }
    }

    /**
     * Copies every image of step index into a new logo animation in one go, without the per-frame
     * stepping.
     */
    private void loadLogoImages(int index) {
        logo = new SpriteAnimation();
        logo.images = new Image[loader.imageCounts[index]];
        for (int i = 0; i < loader.imageCounts[index]; i++) {
            logo.images[i] = loader.getImage(index, i);
        }
    }

    /**
     * Step loader for the title screen images used by state 1.
     */
    private void loadTitleImages(int index) {
        if (index != loadStep) {
            return;
        }
        if (stepProgress == 0) {
            titleImages = new Image[loader.imageCounts[index]];
            stepTotal = loader.imageCounts[index];
        }
        titleImages[stepProgress] = loader.getImage(index, stepProgress);
        stepProgress++;
    }

    /**
     * Step loader for the main-menu images, also used by menu popups outside the game.
     */
    private void loadMainMenuImages(int index) {
        if (index != loadStep) {
            return;
        }
        if (stepProgress == 0) {
            menuImages = new Image[loader.imageCounts[index]];
            stepTotal = loader.imageCounts[index];
        }
        menuImages[stepProgress] = loader.getImage(index, stepProgress);
        stepProgress++;
    }

    /**
     * Advances the current state by one frame. While loading, a menu or a message box is open,
     * only in-game mode 21 keeps its menu reveal and the 0 to 99 counter running, and animTick
     * stays still.
     */
    private void updateGame() {
        if (loading || game.menuOpen || MessageBox.isOpen()) {
            if (state == 4 && game.mode == 21) {
                game.revealMenuRow();
                counterRow[0]++;
                if (counterRow[0] > 99) {
                    counterRow[0] = 0;
                }
            }
            return;
        }
        int i;
        switch (state) {
            case 2:
                // Main-menu slide: the row under the cursor counts up to 6 while the others count
                // back down to 0; drawMainMenu indents each row by its counter times 5, so a newly
                // selected row moves 30 pixels right over six frames.
                if (game.menuLevel == 0) {
                    i = 0;
                    while (i < 7) {
                        if (i == input.rowCursors[0]) {
                            counterRow[i]++;
                            if (counterRow[i] > 6) {
                                counterRow[i] = 6;
                            }
                        }
                        else if (counterRow[i] != 0) {
                            counterRow[i]--;
                            if (counterRow[i] < 0) {
                                counterRow[i] = 0;
                            }
                        }
                        ++i;
                    }
                }
                break;
            case 0:
                // While the logo animation reports it advanced, counterRow[1] counts frames; after
                // 45 the logo is released and the game goes to the language menu when loadSettings
                // returns false, otherwise to the sound prompt. Any frame where it does not
                // advance resets the count.
                if (logo.advance()) {
                    counterRow[1]++;
                    if (counterRow[1] > 45) {
                        logo.release();
                        if (!game.loadSettings()) {
                            enterState(-3, true);
                        }
                        else {
                            enterState(-2, true);
                        }
                    }
                }
                else {
                    counterRow[1] = 0;
                }
                break;
            case 4:
                switch (game.mode) {
                    case 20:
                        // One game tick, then any sound it requested is queued for the next frame.
                        game.tick();
                        queueSound(GameLogic.pendingSound, false);
                        // In story mode, reaching 500000 gold loads the victory scene, empties the
                        // event queue and switches to scene mode 8.
                        if (!game.challengeMode && game.gold >= 500000) {
                            loadVictoryImages();
                            game.queueTop = -1;
                            game.setRunMode(8, false);
                        }
                        // Negative gold ends the game once no message box is open: the game-over
                        // scene is loaded, the queue emptied and mode 9 set.
                        if (game.gold < 0 && !MessageBox.isOpen()) {
                            loadGameOverImages();
                            game.queueTop = -1;
                            game.setRunMode(9, false);
                        }
                        break;
                }
                break;
        }
        // animTick pauses while an event effect is queued, so map animation freezes during events.
        if (game.queueTop == -1) {
            ++animTick;
        }
        if (animTick > 9999 && state != 1) {
            animTick = 0;
        }
    }

    /**
     * Draws one frame: the loading screen while loading, otherwise the screen for the current
     * state, then at most one overlay, a popup taking priority over an event effect. Setting
     * frameDrawn afterwards lets keyPressed accept the next key.
     */
    private void render() {
        if (loading) {
            drawLoadingScreen();
            input.frameDrawn = true;
            return;
        }
        switch (state) {
            case 4:
                switch (game.mode) {
                    case 20:
                    case 21:
                        drawGameScreen();
                        break;
                    case 8:
                    case 9:
                        drawSceneScreen();
                        break;
                }
                break;
            case 0:
                // Logo timeline by counterRow[1]: the animation for the first 5 counts, then logo
                // image 14 until 25, then image 13.
                if (counterRow[1] < 5) {
                    logo.draw(graphics, screenWidth, screenHeight);
                }
                else if (counterRow[1] < 25) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // Centred on white: the subtraction binds before the shift, so a
                    // 100-pixel-wide image on a 176-pixel screen lands at x 38.
                    graphics.drawImage(logo.images[14], screenWidth - logo.images[14].getWidth() >> 1, screenHeight - logo.images[14].getHeight() >> 1, 20);
                }
                else {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(logo.images[13], screenWidth - logo.images[13].getWidth() >> 1, screenHeight - logo.images[13].getHeight() >> 1, 20);
                }
                break;
            case -3:
                drawLanguageMenu();
                break;
            case -2:
                drawSoundPrompt();
                break;
            case 1:
                drawTitleScreen();
                break;
            case 2:
                drawMainMenu();
                break;
            case 3:
                drawChallengeMenu();
                break;
        }
        if (MessageBox.isOpen()) {
            drawPopup();
        }
        else if (game.queueTop != -1) {
            drawEventEffect();
        }
        input.frameDrawn = true;
    }

    private void drawLanguageMenu() {
        setFontMetrics(0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        loader.loadValues(60, 1, textRenderers[0]);
        textRenderers[0].setText(loader.getText(1, 0, textRenderers[0]), screenWidth, fontHeight + 4, null, null);
        drawText(graphics, textRenderers[0], 0, 0, 30, 16777215, 2, 0);
        int i = 0;
        while (i < 6) {
            textRenderers[0].setText(loader.getText(1, 1 + i, textRenderers[0]), screenWidth, fontHeight + 4, null, null);
            if (i == input.rowCursors[game.menuLevel]) {
                drawText(graphics, textRenderers[0], 0, 0, 50 + i * (fontHeight + 5), 16225308, 2, 0);
            }
            else {
                drawText(graphics, textRenderers[0], 0, 0, 50 + i * (fontHeight + 5), 16777215, 2, 0);
            }
            ++i;
        }
        textRenderers[0].setText(loader.getText(1, 7, textRenderers[0]), screenWidth, fontHeight + 4, null, null);
        drawText(graphics, textRenderers[0], 0, 5, screenHeight - (fontHeight + 4), 16777215, 0, 0);
    }

    private void drawSoundPrompt() {
        setFontMetrics(0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        loader.loadValues(62, 1, textRenderers[0]);
        textRenderers[0].setText(loader.getText(1, 0, textRenderers[0]), screenWidth, (fontHeight + 4) * 5, null, null);
        drawText(graphics, textRenderers[0], 0, 0, (screenHeight >> 1) - 30, 16777215, 2, 0);
        textRenderers[0].setText(loader.getText(1, 1, textRenderers[0]), screenWidth, fontHeight + 4, null, null);
        drawText(graphics, textRenderers[0], 0, 5, screenHeight - (fontHeight + 4), 16777215, 0, 0);
        textRenderers[0].setText(loader.getText(1, 2, textRenderers[0]), screenWidth, fontHeight + 4, null, null);
        drawText(graphics, textRenderers[0], 0, screenWidth - (textRenderers[0].lineWidths[0] + 5), screenHeight - (fontHeight + 4), 16777215, 0, 0);
    }

    /**
     * Progress screen for staged loads; it draws nothing for states -1 and below, so the first
     * loads keep the previous screen contents.
     */
    private void drawLoadingScreen() {
        if (state <= -1) {
            return;
        }
        setFontMetrics(0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int barWidth = 0;
        int done = 0;
        // A 150-pixel bar centred horizontally, 10 pixels below the middle of the screen.
        int barX = (screenWidth - 150 >> 1);
        int barY = (screenHeight >> 1) + 10;
        // While a new story game loads, the story scene is shown and the bar moves to the bottom
        // strip.
        if (!game.challengeMode && !game.continuing && state == 4 && game.mode == 7) {
            barY = screenHeight - 13;
            drawSceneScreen();
        }
        graphics.setColor(5457472);
        graphics.fillRect(barX, barY, 150, 4);
        // The label and the bar fill appear only once the loader has images for this load.
        if (loader.imageCounts != null) {
            setFontMetrics(1);
            loader.loadValues(0, 1, textRenderers[0]);
            textRenderers[0].setText(loader.getText(1, 0, textRenderers[0]), screenWidth, 20, null, null);
            drawText(graphics, textRenderers[0], 0, screenWidth - textRenderers[0].lineWidths[0] >> 1, barY - 18, 16777215, 0, 1);
            if (totalWork > 0) {
                // Progress adds the sizes of finished steps to the current step's count.
                // Single-step loads finish in the same call that advances loadStep, so this loop
                // only reads stepSizes for multi-step loads.
                for (int i = 0; i < loadStep; ++i) {
                    done += stepSizes[i];
                }
                // Percent first, then pixels: with totalWork 200, 50 done and 10 in the current
                // step, 60 * 100 / 200 gives 30 percent and 30 * 150 / 100 gives 45 pixels.
                barWidth = ((stepProgress + done) * 100 / totalWork * 150) / 100;
            }
        }
        graphics.setColor(16225308);
        graphics.fillRect(barX, barY, barWidth, 4);
    }

    /**
     * Title screen: the title image bottom-aligned and centred, with the prompt hidden for the
     * first 15 ticks and then blinking off on every third tick.
     */
    private void drawTitleScreen() {
        graphics.drawImage(titleImages[0], screenWidth - titleImages[0].getWidth() >> 1, screenHeight - titleImages[0].getHeight(), 20);
        setFontMetrics(1);
        loader.loadValues(9, 1, textRenderers[0]);
        textRenderers[0].setText(loader.getText(1, 0, textRenderers[0]), screenWidth, fontHeight, null, null);
        if (animTick > 15 && animTick % 3 != 0) {
            drawText(graphics, textRenderers[0], 0, screenWidth - textRenderers[0].lineWidths[0] >> 1, screenHeight - 52, 16777215, 0, 1);
        }
    }

    /**
     * Main menu from value set 0 in slot 5, whose first table value is the row count; rows sit 19
     * pixels apart from y 48 and slide right by their counter.
     */
    private void drawMainMenu() {
        graphics.drawImage(menuImages[1], screenWidth - menuImages[1].getWidth() >> 1, screenHeight - menuImages[1].getHeight(), 20);
        setFontMetrics(1);
        loader.loadValues(0, 5, textRenderers[0]);
        int i = 0;
        while (i < loader.tables[5][0]) {
            textRenderers[0].setText(loader.getText(5, i, textRenderers[0]), screenWidth, fontHeight, null, null);
            int color = 16777215;
            if (i == input.rowCursors[0]) {
                color = 16752640;
            }
            drawText(graphics, textRenderers[0], 0, 15 + counterRow[i] * 5, 48 + i * 19, color, 0, 1);
            graphics.setColor(color);
            // Each row draws lines above and below itself, except the row just under the cursor,
            // whose top line would cover the cursor row's bottom line in the wrong color; that
            // row's bottom line is drawn by the next row's top line, or here when it is the last
            // row.
            if (i != input.rowCursors[0] + 1) {
                graphics.drawLine(0, 62 + i * 19, 135, 62 + i * 19);
                graphics.drawLine(0, 43 + i * 19, 135, 43 + i * 19);
            }
            else if (i == loader.tables[5][0] - 1) {
                graphics.drawLine(0, 62 + i * 19, 135, 62 + i * 19);
            }
            ++i;
        }
        // The soft key label is hidden while a message box covers the menu.
        if (!MessageBox.isOpen()) {
            loader.loadValues(60, 1, textRenderers[0]);
            textRenderers[0].setText(loader.getText(1, 7, textRenderers[0]), screenWidth, fontHeight + 4, null, null);
            drawText(graphics, textRenderers[0], 0, 5, screenHeight - (fontHeight + 4), 16777215, 0, 1);
        }
    }

    /**
     * Challenge menu: a title and six challenge rows 18 pixels apart from y 75, the cursor row
     * highlighted, unlocked challenges up to lastOpenChallenge in one color and the rest in a
     * dimmer one, plus two soft key labels when no message box is open.
     */
    private void drawChallengeMenu() {
        setFontMetrics(1);
        graphics.drawImage(menuImages[1], screenWidth - menuImages[1].getWidth() >> 1, screenHeight - menuImages[1].getHeight(), 20);
        loader.loadValues(30, 5, textRenderers[0]);
        textRenderers[0].setText(loader.getText(5, 0, textRenderers[0]), screenWidth, fontHeight, null, null);
        drawText(graphics, textRenderers[0], 0, screenWidth - textRenderers[0].lineWidths[0] >> 1, 50, 16777215, 0, 1);
        int i = 0;
        while (i < 6) {
            int color = 8224125;
            // The first row is centred with 2 pixels of padding, the others with 1.
            int padding = 2;
            if (i != 0) {
                padding = 1;
            }
            textRenderers[0].setText(loader.getText(5, 1 + i, textRenderers[0]), screenWidth, fontHeight, null, null);
            if (i == input.rowCursors[1]) {
                color = 16752640;
            }
            else if (i <= game.lastOpenChallenge) {
                color = 16777215;
            }
            drawText(graphics, textRenderers[0], 0, screenWidth - (textRenderers[0].lineWidths[0] + padding) >> 1, 75 + i * 18, color, 0, 1);
            ++i;
        }
        if (!MessageBox.isOpen()) {
            loader.loadValues(60, 1, textRenderers[0]);
            textRenderers[0].setText(loader.getText(1, 7, textRenderers[0]), screenWidth, fontHeight + 4, null, null);
            drawText(graphics, textRenderers[0], 0, 5, screenHeight - (fontHeight + 4), 16777215, 0, 1);
            loader.loadValues(3, 1, textRenderers[0]);
            textRenderers[0].setText(loader.getText(1, 0, textRenderers[0]), screenWidth, fontHeight + 4, null, null);
            drawText(graphics, textRenderers[0], 0, screenWidth - (5 + textRenderers[0].lineWidths[0]), screenHeight - (fontHeight + 4), 16777215, 0, 1);
        }
    }

    /**
     * Draws the scene for game modes 7 to 10: the main picture bottom-aligned above a 39-pixel
     * strip, a rule above the strip, and mode-specific text taken from value set 50 at line mode -
     * 7.
     */
    private void drawSceneScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(sceneImages[0], screenWidth - sceneImages[0].getWidth() >> 1, screenHeight - (39 + sceneImages[0].getHeight()), 20);
        graphics.setColor(14922300);
        graphics.drawLine(0, screenHeight - 37, screenWidth, screenHeight - 37);
        loader.loadValues(50, 1, textRenderers[1]);
        textRenderers[1].setText(loader.getText(1, game.mode - 7, textRenderers[1]), 109, 70, null, null);
        switch (game.mode) {
            case 7: {
                // Story mode 7 frames a 121 by 80 text box with two-tone borders and four corner
                // images.
                graphics.drawImage(sceneImages[1], 10, screenHeight - (39 + sceneImages[0].getHeight() + sceneImages[1].getHeight()), 20);
                graphics.setColor(5457472);
                graphics.fillRect(57, screenHeight - 222, 121, 80);
                graphics.drawLine(59, screenHeight - 223, 176, screenHeight - 223);
                graphics.drawLine(59, screenHeight - 142, 176, screenHeight - 142);
                graphics.drawLine(56, screenHeight - 220, 56, screenHeight - 145);
                graphics.drawLine(178, screenHeight - 220, 178, screenHeight - 145);
                graphics.setColor(11316396);
                graphics.drawLine(59, screenHeight - 224, 176, screenHeight - 224);
                graphics.drawLine(59, screenHeight - 141, 176, screenHeight - 141);
                graphics.drawLine(55, screenHeight - 220, 55, screenHeight - 145);
                graphics.drawLine(179, screenHeight - 220, 179, screenHeight - 145);
                graphics.drawImage(sceneImages[4], 55, screenHeight - 224, 20);
                graphics.drawImage(sceneImages[5], 174, screenHeight - 224, 20);
                graphics.drawImage(sceneImages[2], 50, screenHeight - 146, 20);
                graphics.drawImage(sceneImages[3], 174, screenHeight - 146, 20);
                // Sums the finished steps as drawLoadingScreen does, since this scene only appears
                // while the game is loading.
                int done = 0;
                for (int i = 0; i < loadStep; i++) {
                    done += stepSizes[i];
                }
                // The story text pages along with the loading progress.
                int page = (stepProgress + done) * (textRenderers[1].getMaxScroll(4) + 1) / totalWork;
                // With three pages (maxScroll 2), totalWork 90 and 45 images done, the page is 45
                // * 3 / 90 = 1, so the second page starts at one page's worth of lines.
                drawText(graphics, textRenderers[1], page * textRenderers[1].getVisibleLines(4), 63, screenHeight - 216, 16777215, 0, 0);
                return;
            }
            case 8: {
                // Victory scene: a 164 by 89 frame centred near the top holds the body text in a
                // highlight color and a title from value set 51.
                graphics.drawImage(sceneImages[1], 29, screenHeight - (39 + sceneImages[0].getHeight() + sceneImages[1].getHeight()), 20);
                drawFrame(screenWidth - 164 >> 1, 38, 164, 89, 7496279);
                graphics.drawLine(screenWidth - 164 >> 1, 48, (screenWidth - 164 >> 1) + 163, 48);
                loader.loadValues(50, 1, textRenderers[1]);
                textRenderers[1].setText(loader.getText(1, game.mode - 7, textRenderers[1]), 369, 100, null, null);
                drawText(graphics, textRenderers[1], 0, (screenWidth - 109 >> 1) - 10, 50, 16225308, 0, 0);
                loader.loadValues(51, 1, textRenderers[0]);
                textRenderers[0].setText(loader.getText(1, 0, textRenderers[0]), 214, 77, null, null);
                drawText(graphics, textRenderers[0], 0, (screenWidth - textRenderers[0].lineWidths[0] >> 1) + 5, 41, 16777215, 0, 0);
                return;
            }
            case 9: {
                // Game-over scene: the same frame with the title from value set 52 and the body 5
                // pixels lower.
                graphics.drawImage(sceneImages[1], 39, screenHeight - (39 + sceneImages[0].getHeight() + sceneImages[1].getHeight()), 20);
                drawFrame(screenWidth - 164 >> 1, 38, 164, 89, 7496279);
                graphics.drawLine(screenWidth - 164 >> 1, 48, (screenWidth - 164 >> 1) + 163, 48);
                loader.loadValues(50, 1, textRenderers[1]);
                textRenderers[1].setText(loader.getText(1, game.mode - 7, textRenderers[1]), 369, 100, null, null);
                drawText(graphics, textRenderers[1], 0, (screenWidth - 109 >> 1) - 10, 55, 16225308, 0, 0);
                loader.loadValues(52, 1, textRenderers[0]);
                textRenderers[0].setText(loader.getText(1, 0, textRenderers[0]), 164, 77, null, null);
                drawText(graphics, textRenderers[0], 0, (screenWidth - textRenderers[0].lineWidths[0] >> 1) + 5, 41, 16777215, 0, 0);
                break;
            }
            case 10: {
                graphics.drawImage(sceneImages[1], 0, screenHeight - (39 + sceneImages[0].getHeight() + sceneImages[1].getHeight()), 20);
                return;
            }
        }
    }

    /**
     * Draws the research and income panel at x, y: two headers, then six research cells in two
     * columns on the left and six income cells in three columns on the right, all from map and
     * game counters.
     */
    private void drawStatusPanel(int x, int y) {
        setFontMetrics(0);
        // Per-income-cell icon offsets inside the cell, one pair for each of the six cells.
        int[][] iconOffsets = {
            {4, 16},
            {4, 16},
            {3, 18},
            {1, 18},
            {1, 16},
            {1, 17}
        };

        graphics.setColor(7824981);
        graphics.fillRect(x, y, 123, 9);
        graphics.fillRect(x + 125, y, 113, 9);
        loader.loadValues(20, 3, textRenderers[0]);
        textRenderers[0].setText(loader.getText(3, 0, textRenderers[0]), 123, 9, null, null);
        drawText(graphics, textRenderers[0], 0, x + (123 - textRenderers[0].lineWidths[0] >> 1), y + 2, 16777215, 0, 0);
        loader.loadValues(22, 3, textRenderers[0]);
        textRenderers[0].setText(loader.getText(3, 2, textRenderers[0]), 113, 9, null, null);
        drawText(graphics, textRenderers[0], 0, x + 125 + (113 - textRenderers[0].lineWidths[0] >> 1), y + 2, 16777215, 0, 0);
        int i = 0;
        while (i < 6) {
            // Two columns 62 pixels apart and three rows 29 pixels apart, so cell 3 sits at x +
            // 62, y + 40.
            int researchX = x + i % 2 * 62;
            int researchY = y + 11 + i / 2 * 29;

            drawFrame(researchX, researchY, 61, 22, 7824981);

            graphics.drawLine(researchX + 13, researchY, x + i % 2 * 62 + 13, researchY + 21);

            graphics.drawLine(researchX + 14, researchY + 11, x + i % 2 * 62 + 60, researchY + 11);

            graphics.fillRect(researchX + 15, researchY + 14, 44, 4);
            loader.loadValues(4, 3, textRenderers[0]);
            textRenderers[0].setText(loader.getText(3, i, textRenderers[0]), 45, 17, null, null);
            // A research whose first promotion value is 0 shows the locked icon and a dim label;
            // otherwise it shows its own icon 55 + i and a progress bar.
            if (game.map.promotions[i][0] == 0) {
                graphics.drawImage(hudImages[61], researchX + 1 + (12 - hudImages[61].getWidth() >> 1), researchY + 1 + (20 - hudImages[61].getHeight() >> 1), 20);
                drawText(graphics, textRenderers[0], 0, researchX + 15, researchY + 4, 7496279, 0, 0);
            }
            else {
                graphics.drawImage(hudImages[55 + i], researchX + 1 + (12 - hudImages[55 + i].getWidth() >> 1), researchY + 1 + (20 - hudImages[55 + i].getHeight() >> 1), 20);
                drawText(graphics, textRenderers[0], 0, researchX + 15, researchY + 4, 16225308, 0, 0);
                loader.loadValues(80 + i, 2, null);
                graphics.setColor(9291327);
                // Bar width scales progress against the full amount from value set 80 + i:
                // progress 30 of 60 fills 22 of the 44 pixels.
                graphics.fillRect(researchX + 15, researchY + 14, game.map.promotions[i][1] * 44 / loader.tables[2][1], 4);
            }
            // Income cells are 38 pixels apart in three columns and 50 apart in two rows;
            // drawNumber right-aligns each income at the cell's right edge.
            int incomeX = x + 125 + i % 3 * 38;
            int incomeY = y + 11 + i / 3 * 50;
            drawFrame(incomeX, incomeY, 37, 48, 7824981);
            graphics.drawLine(incomeX, incomeY + 10, incomeX + 36, incomeY + 10);
            drawNumber(game.incomes[i], incomeX + 33, incomeY + 3, 16777215, 0);
            // Unlocked incomes use image 82 + 2i, locked ones the image just before it.
            if (game.map.isUnlocked(i)) {
                graphics.drawImage(hudImages[82 + i * 2], incomeX + iconOffsets[i][0], incomeY + iconOffsets[i][1], 20);
            }
            else {
                graphics.drawImage(hudImages[81 + i * 2], incomeX + iconOffsets[i][0], incomeY + iconOffsets[i][1], 20);
            }
            ++i;
        }
    }

    /**
     * Complaint panel: counts are recounted first, then seven cells are laid out two per row, 31
     * pixels apart across and 12 down, each with its complaint icon and count.
     */
    private void drawComplaintPanel(int x, int y) {
        game.recountComplaints();
        int i = 0;
        while (i < 7) {
            drawFrame(x + i % 2 * 31, y + i / 2 * 12, 30, 13, 7496279);
            graphics.drawLine(x + i % 2 * 31 + 14, y + i / 2 * 12, x + i % 2 * 31 + 14,  y + i / 2 * 12 + 12);
            graphics.drawImage(hudImages[39 + i], x + i % 2 * 31 + 3, y + i / 2 * 12 + 2, 20);
            drawNumber(game.complaintCounts[i], x + i % 2 * 31 + 27, y + i / 2 * 12 + 4, 16777215, 0);
            ++i;
        }
        // Seven cells leave the right half of the fourth row empty, so a blank frame fills it.
        drawFrame(x + 31, y + 36, 30, 13, 7496279);
    }

    /**
     * Draws the command strip: the bottom-left menu button, and in mode 21 the main command list
     * plus, at menu level 1, the submenu of the row under the cursor; deeper levels show only the
     * money and info panels.
     */
    private void drawCommandMenu() {
        drawListFrame(0, screenHeight - 14, 39, 13, 0, 0);
        graphics.setColor(8880573);
        graphics.fillRect(3, screenHeight - 11, 33, 7);
        drawCornerButtons();
        setFontMetrics(0);
        loader.loadValues(0, 3, textRenderers[0]);
        textRenderers[0].setText(loader.getText(3, 0, textRenderers[0]), screenWidth, fontHeight, null, null);
        drawText(graphics, textRenderers[0], 0, 10, screenHeight - 10, 16777215, 0, 0);
        if (game.mode == 21) {
            switch (game.menuLevel) {
                case 0:
                    break;
                case 1: {
                    // The submenu height is the shown row count times 10 plus 4: with a maximum of
                    // 5 and 3 shown, 54 - 20 gives 34. It is raised by the cursor row so it sits
                    // beside the chosen command.
                    int listHeight = game.getMaxCount(1, game.currentMenu) * 10 + 4 - (game.getMaxCount(1, game.currentMenu) - game.menuRowsShown[1]) * 10;
                    int listY = screenHeight - (66 - input.rowCursors[0] * 10) - listHeight;
                    drawListFrame(66, listY, 82, listHeight, game.menuRowsShown[1], 10);
                    loader.loadValues(2 + input.rowCursors[0], 3, textRenderers[0]);
                    int[] levelArg = null;
                    if (input.rowCursors[0] == 3) {
                        levelArg = new int[1];
                    }
                    for (int row = 0; row < game.menuRowsShown[1]; row++) {
                        if (row == input.rowCursors[1]) {
                            graphics.setColor(8880573);
                            graphics.fillRect(69, listY + 3 + row * 10, 76, 7);
                        }
                        if (input.rowCursors[0] == 3) {
                            // Entry 4 shows the stage plus 2; other entries show their upgrade
                            // level plus 2, capped at 3.
                            if (game.getValue(row, game.currentMenu) == 4) {
                                levelArg[0] = game.stage + 2;
                            }
                            else {
                                levelArg[0] = game.upgrades[game.getValue(row, game.currentMenu)] + 2;
                                if (levelArg[0] > 3) {
                                    levelArg[0] = 3;
                                }
                            }
                        }
                        // Entries the game can perform are drawn normally, the cursor entry as a
                        // ticker; entries it cannot perform are drawn dimmed.
                        if (game.canPerform(input.rowCursors[0], game.getValue(row, game.currentMenu))) {
                            if (input.rowCursors[0] == 3) {
                                if (row == input.rowCursors[1]) {
                                    textRenderers[0].setText(loader.getText(3, game.getValue(row, game.currentMenu), textRenderers[0]), screenWidth, 10, null, null);
                                    drawScrollingText(textRenderers[0], 71, listY + 4 + row * 10, 41, 16777215, 0);
                                }
                                else {
                                    textRenderers[0].setText(loader.getText(3, game.getValue(row, game.currentMenu), textRenderers[0]), 49, 10, null, null);
                                    drawText(graphics, textRenderers[0], 0, 71, listY + 4 + row * 10, 16777215, 0, 0);
                                }
                                textRenderers[0].setText(loader.getText(3, 5, textRenderers[0]), screenWidth, 10, levelArg, null);
                                drawText(graphics, textRenderers[0], 0, 120, listY + 4 + row * 10, 16777215, 0, 0);
                            }
                            else if (row == input.rowCursors[1]) {
                                textRenderers[0].setText(loader.getText(3, game.getValue(row, game.currentMenu), textRenderers[0]), screenWidth, 10, null, null);
                                drawScrollingText(textRenderers[0], 71, listY + 4 + row * 10, 65, 16777215, 0);
                            }
                            else {
                                textRenderers[0].setText(loader.getText(3, game.getValue(row, game.currentMenu), textRenderers[0]), 73, 10, null, null);
                                drawText(graphics, textRenderers[0], 0, 71, listY + 4 + row * 10, 16777215, 0, 0);
                            }
                        }
                        else if (input.rowCursors[0] == 3) {
                            textRenderers[0].setText(loader.getText(3, game.getValue(row, game.currentMenu), textRenderers[0]), 49, 10, null, null);
                            drawText(graphics, textRenderers[0], 0, 71, listY + 4 + row * 10, 8224125, 0, 0);
                            textRenderers[0].setText(loader.getText(3, 5, textRenderers[0]), screenWidth, 10, levelArg, null);
                            drawText(graphics, textRenderers[0], 0, 120, listY + 4 + row * 10, 8224125, 0, 0);
                        }
                        else {
                            textRenderers[0].setText(loader.getText(3, game.getValue(row, game.currentMenu), textRenderers[0]), 73, 10, null, null);
                            drawText(graphics, textRenderers[0], 0, 71, listY + 4 + row * 10, 8224125, 0, 0);
                        }
                    }
                    break;
                }
                default:
                    drawMoneyPanel(screenWidth - 62, 1);
                    drawInfoBox(screenWidth - 62, 35, 61, 29);
                    return;
            }
            // The main list is 63 pixels tall when all rows show and 10 pixels shorter for each
            // hidden row, and it sits just above the 13-pixel button strip.
            int listHeight = 63 - (game.getMaxCount(0, game.currentMenu) - game.menuRowsShown[0]) * 10;
            int listY = screenHeight - (13 + listHeight);
            drawListFrame(0, listY, 66, listHeight, game.menuRowsShown[0], 10);
            graphics.setColor(14922300);
            graphics.drawLine(13, listY + 1, 13, listY + listHeight - 2);
            loader.loadValues(1, 3, textRenderers[0]);
            for (int row = 0; row < game.menuRowsShown[0]; row++) {
                graphics.setColor(5457472);
                graphics.fillRect(2, listY + 2 + row * 10, 11, 9);
                graphics.fillRect(54, listY + 2 + row * 10, 10, 9);
                if (row == input.rowCursors[0]) {
                    graphics.setColor(8880573);
                    graphics.fillRect(15, listY + 3 + row * 10, 38, 7);
                    // The cursor arrow shifts left by 0 to 2 pixels as counterRow[0] cycles,
                    // giving a small wobble.
                    graphics.drawImage(hudImages[77], 58 - counterRow[0] % 3, listY + 4 + row * 10, 20);
                }
                graphics.drawImage(hudImages[49 + row], 4, listY + 3 + row * 10, 20);
                // Rows 0 to 3 open submenus 2 to 5; such a row is dimmed when none of its entries
                // can currently be performed.
                if (row <= 3) {
                    int available = 0;
                    int maxCount = game.getMaxCount(1, 2 + row);
                    for (int item = 0; item < maxCount; item++) {
                        if (game.canPerform(row, game.getValue(item, 2 + row))) {
                            available++;
                        }
                    }
                    if (available == 0) {
                        textRenderers[0].setText(loader.getText(3, row, textRenderers[0]), 36, 10, null, null);
                        drawText(graphics, textRenderers[0], 0, 17, listY + 4 + row * 10, 8224125, 0, 0);
                    }
                    else {
                        if (row == input.rowCursors[0]) {
                            textRenderers[0].setText(loader.getText(3, row, textRenderers[0]), screenWidth, 10, null, null);
                            drawScrollingText(textRenderers[0], 17, listY + 4 + row * 10, 36, 16777215, 0);
                            // The ticker has already drawn this row, so the plain label below is
                            // skipped.
                            continue;
                        }
                        textRenderers[0].setText(loader.getText(3, row, textRenderers[0]), 36, 10, null, null);
                        drawText(graphics, textRenderers[0], 0, 17, listY + 4 + row * 10, 16777215, 0, 0);
                    }
                }
                else if (row == input.rowCursors[0]) {
                    textRenderers[0].setText(loader.getText(3, row, textRenderers[0]), screenWidth, 10, null, null);
                    drawScrollingText(textRenderers[0], 17, listY + 4 + row * 10, 36, 16777215, 0);
                }
                else {
                    textRenderers[0].setText(loader.getText(3, row, textRenderers[0]), 36, 10, null, null);
                    drawText(graphics, textRenderers[0], 0, 17, listY + 4 + row * 10, 16777215, 0, 0);
                }
            }
        }
        drawMoneyPanel(screenWidth - 62, 1);
        drawInfoBox(screenWidth - 62, 35, 61, 29);
    }

    /**
     * Info box: the top half shows the chapter's value from set 110 + chapter, or 0 in a
     * challenge, and the bottom half counts down the chapter time.
     */
    private void drawInfoBox(int x, int y, int width, int height) {
        drawFrame(x, y, width, height, 14922300);
        graphics.drawLine(x + 1, y + 14, x + 60, y + 14);
        graphics.setColor(0);
        graphics.fillRect(x + 1, y + 1, 59, 13);
        graphics.setColor(5457472);
        graphics.fillRect(x + 1, y + 15, 59, 13);
        graphics.drawImage(hudImages[32], x + 52, y + 4, 20);
        if (!game.challengeMode) {
            loader.loadValues(110 + game.chapter, 2, null);
            drawNumber(loader.tables[2][0], x + 50, y + 3, 16225308, 1);
        }
        else {
            drawNumber(0, x + 50, y + 3, 16225308, 1);
        }
        graphics.drawImage(hudImages[80], x + 22, y + 17, 20);
        graphics.drawImage(hudImages[93], x + 52, y + 18, 20);
        // Remaining time counts blocks of 64 ticks up from 1: chapterTicks 640 gives 1280 / 64 + 1
        // = 21, and 1920 gives 1.
        drawNumber((1920 - game.chapterTicks) / 64 + 1, x + 50, y + 17, 16225308, 1);
    }

    /**
     * Filled list background with an inner frame and rows - 1 separator lines every rowHeight
     * pixels, so a single-row list has no separators.
     */
    private void drawListFrame(int x, int y, int width, int height, int rows, int rowHeight) {
        graphics.setColor(3485228);
        graphics.fillRect(x, y, width, height);
        drawFrame(x + 1, y + 1, width - 2, height - 2, 14922300);
        for (int j = 1; j < rows; j++) {
            graphics.drawLine(x + 1, y + 1 + j * rowHeight, x - 2 + width, y + 1 + j * rowHeight);
        }
    }

    /**
     * Money panel: gold on top, and below, split at x + 30, the complainer count on the right and
     * the unit count on the left, each right-aligned by drawNumber.
     */
    private void drawMoneyPanel(int x, int y) {
        setFontMetrics(1);
        drawFrame(x, y, 61, 15, 14922300);
        graphics.setColor(5457472);
        graphics.fillRect(x + 1, y + 18, 59, 13);
        drawFrame(x, y + 17, 61, 15, 14922300);
        graphics.drawLine(x + 30, y + 17, x + 30, y + 30);
        graphics.drawImage(hudImages[32], x + 52, y + 4, 20);
        drawNumber(game.gold, x + 49, y + 3, 16777215, 1);
        graphics.drawImage(hudImages[33], x + 52, y + 21, 20);
        drawNumber(game.complainerCount, x + 49, y + 20, 16777215, 1);
        graphics.drawImage(hudImages[34], x + 22, y + 21, 20);
        drawNumber(game.unitCount, x + 20, y + 20, 16777215, 1);
    }

    /**
     * Draws the map first, then blacks out everything below y 208 and right of x 176, which also
     * trims map drawing that spills past that viewport; the HUD panels and menus are drawn over
     * the blacked-out area.
     */
    private void drawGameScreen() {
        drawMap();
        graphics.setColor(0);
        graphics.fillRect(0, 208, screenWidth, screenHeight - 208);
        graphics.setColor(0);
        graphics.fillRect(176, 0, screenWidth - 176, 208);
        drawScrollArrows();
        drawMiniMap(screenWidth - 62, 68);
        drawComplaintPanel(screenWidth - 62, 159);
        drawStatusPanel(1, 210);
        drawCommandMenu();
    }

    /**
     * Draws the visible map in three passes: floor tiles, then objects and units row by row so
     * lower rows overlap upper ones, then the cheater and troublemaker marks gathered during the
     * second pass so they appear on top.
     */
    private void drawMap() {
        int cheaterMarkCount = 0;
        int troublemakerMarkCount = 0;
        game.clearMarks();
        // One extra row and column cover the partial tiles shown when the view is scrolled
        // mid-tile.
        for (int i = 0; i < game.map.viewHeight + 1; ++i) {
            for (int j = 0; j < game.map.viewWidth + 1; ++j) {
                int tile;
                if ((tile = game.map.getTile(j, i)) != -1) {
                    int worldX = game.map.scrollX + j * game.map.tileWidth;
                    int worldY = game.map.scrollY + i * game.map.tileHeight;
                    // Tile 0 animates every three ticks through four frames: frame 0 uses the tile
                    // itself and frames 1 to 3 use tile images 26 to 28, so animTick 7 gives 7 / 3
                    // % 4 = 2 and tile image 27.
                    if (tile == 0 && animTick / 3 % 4 != 0) {
                        graphics.drawImage(tileImages[26 + animTick / 3 % 4 - 1], j * game.map.tileWidth - worldX % game.map.tileWidth, i * game.map.tileHeight - worldY % game.map.tileHeight, 20);
                    }
                    else {
                        // worldX % tileWidth equals the sub-tile part of the scroll, so with
                        // 16-pixel tiles and scrollX 20 every column shifts 4 pixels left.
                        graphics.drawImage(tileImages[tile], j * game.map.tileWidth - worldX % game.map.tileWidth, i * game.map.tileHeight - worldY % game.map.tileHeight, 20);
                    }
                }
            }
        }
        // Objects are drawn from six tiles outside the view so large images that reach into it are
        // not cut off; units are drawn only within three rows of it.
        for (int i = -6; i < game.map.viewHeight + 6; ++i) {
            if (i > -3 && i < game.map.viewHeight + 3) {
                // Units of this row are drawn before the row's objects, covering the regular units
                // and the separate range 320 to 349.
                for (int unit = 0; unit < game.unitCount; ++unit) {
                    if (game.units[unit].active) {
                        drawUnit(unit, i);
                    }
                }
                for (int unit = 320; unit < 350; ++unit) {
                    if (game.units[unit].active) {
                        drawUnit(unit, i);
                    }
                }
            }
            for (int j = -6; j < game.map.viewWidth + 6; ++j) {
                int worldX = game.map.scrollX + j * game.map.tileWidth;
                int worldY = game.map.scrollY + i * game.map.tileHeight;
                int object = game.map.getObject(j, i);
                int cell = game.map.getCell(game.map.toTileX(worldX), game.map.toTileY(worldY));
                int unit;
                // A troublemaker whose seat value is at least 60 is marked whenever the unit
                // stands within the view, independent of whether its object is drawn.
                if ((unit = game.findTroublemaker(object, j + game.map.scrollTileX(), i + game.map.scrollTileY())) != -1 && game.map.seats[game.units[unit].seat][2] >= 60) {
                    int unitX = game.units[unit].getDrawX();
                    int unitY = game.units[unit].getDrawY();
                    if (game.map.toTileX(unitX) >= game.map.scrollTileX() && game.map.toTileX(unitX) <= game.map.scrollTileX() + game.map.viewWidth && game.map.toTileY(unitY) >= game.map.scrollTileY()
                            && game.map.toTileY(unitY) <= game.map.scrollTileY() + game.map.viewHeight) {
                        game.troublemakerMarks[troublemakerMarkCount][0] = game.units[unit].getDrawX() - game.map.scrollX + troublemakerMarkFrames[animTick % 4][0];
                        game.troublemakerMarks[troublemakerMarkCount][1] = game.units[unit].getDrawY() - game.map.scrollY + troublemakerMarkFrames[animTick % 4][1];
                        game.troublemakerMarks[troublemakerMarkCount][2] = troublemakerMarkFrames[animTick % 4][2];
                        ++troublemakerMarkCount;
                    }
                }
                // An object is drawn only when its cell is not a closed facility cell (100 to 106)
                // and, for types 21 and up, when the facility the type belongs to is open.
                if (object != -1 && cell != -1 && (cell < 100 || cell > 106 || game.map.facilities[cell - 100][0] != 0)
                        && (game.map.objects[object][2] < 21 || game.map.facilities[game.map.objects[object][2] - 21 + 1][0] != 0)) {
                    int x = j * game.map.tileWidth - worldX % game.map.tileWidth;
                    int y = i * game.map.tileHeight - worldY % game.map.tileHeight;
                    // Machines of types 0 to 5 on a hidden cell show the placeholder in slot 8,
                    // bottom-aligned to the tile.
                    if (game.map.getVisibility(cell) == 0 && game.map.objects[object][2] >= 0 && game.map.objects[object][2] <= 5) {
                        graphics.drawImage(objectImages[8], x, y - objectImages[8].getHeight() + game.map.tileHeight, 20);
                    }
                    else {
                        x += game.map.objects[object][0];
                        y += game.map.objects[object][1];
                        int animation;
                        // An animation code of -2 suppresses the object's own image.
                        if ((animation = game.getObjectAnimation(game.map.objects[object][2])) != -2) {
                            graphics.drawImage(objectImages[game.map.objects[object][2]], x, y, 20);
                        }
                        // A cheater mark takes precedence over a low-level troublemaker mark and
                        // over the object's effect animation.
                        if (game.hasCheater(object)) {
                            game.cheaterMarks[cheaterMarkCount][0] = x + cheaterMarkFrames[animTick % 6][0];
                            game.cheaterMarks[cheaterMarkCount][1] = y + cheaterMarkFrames[animTick % 6][1];
                            game.cheaterMarks[cheaterMarkCount][2] = cheaterMarkFrames[animTick % 6][2];
                            ++cheaterMarkCount;
                        }
                        else if (unit != -1 && game.map.seats[game.units[unit].seat][2] < 60) {
                            int unitX = game.units[unit].getDrawX();
                            int unitY = game.units[unit].getDrawY();
                            if (game.map.toTileX(unitX) >= game.map.scrollTileX() && game.map.toTileX(unitX) <= game.map.scrollTileX() + game.map.viewWidth && game.map.toTileY(unitY) >= game.map.scrollTileY()
                                    && game.map.toTileY(unitY) <= game.map.scrollTileY() + game.map.viewHeight) {
                                game.troublemakerMarks[troublemakerMarkCount][0] = game.units[unit].getDrawX() - game.map.scrollX + troublemakerMarkFrames[animTick % 4][0];
                                game.troublemakerMarks[troublemakerMarkCount][1] = game.units[unit].getDrawY() - game.map.scrollY + troublemakerMarkFrames[animTick % 4][1];
                                game.troublemakerMarks[troublemakerMarkCount][2] = troublemakerMarkFrames[animTick % 4][2];
                                ++troublemakerMarkCount;
                            }
                        }
                        else if (animation >= 0 && game.map.objects[object][3] > 0) {
                            switch (game.map.objects[object][2]) {
                                case 0:
                                case 1: {
                                    int lastPart = game.machineEffects.getPartCount(animation, game.map.objects[object][3] - 1);
                                    for (int part = 0; part <= lastPart; ++part) {
                                        graphics.drawImage(machineEffectImages[game.machineEffects.getPartImage(animation, game.map.objects[object][3] - 1, part)],
                                                x + game.machineEffects.getPartX(animation, game.map.objects[object][3] - 1, part),
                                                y + game.machineEffects.getPartY(animation, game.map.objects[object][3] - 1, part), 20);
                                    }
                                    break;
                                }
                                default: {
                                    int lastPart = game.objectEffects.getPartCount(animation, game.map.objects[object][3] - 1);
                                    for (int part = 0; part <= lastPart; ++part) {
                                        graphics.drawImage(objectEffectImages[game.objectEffects.getPartImage(animation, game.map.objects[object][3] - 1, part)],
                                                x + game.objectEffects.getPartX(animation, game.map.objects[object][3] - 1, part),
                                                y + game.objectEffects.getPartY(animation, game.map.objects[object][3] - 1, part), 20);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    // Each of the 19 decorations attached to this object draws its light image
                    // when the cell is visible, with the frame index wrapping to 0 past the end of
                    // its light pattern.
                    for (int k = 0; k < 19; ++k) {
                        if (object == game.map.decorations[k][0] && game.map.getVisibility(cell) != 0) {
                            int frame;
                            if ((frame = game.map.decorations[k][2]) >= game.lightPatterns[game.map.decorations[k][1]].length) {
                                frame = 0;
                            }
                            int lightImage = game.lightPatterns[game.map.decorations[k][1]][frame];
                            // The light is lifted 8 pixels above the object top; type 4 lifts it 8
                            // more at machine upgrade 1 or higher and 1 less below that, and type
                            // 5 lifts it 1 more.
                            int lift = 8;
                            if (game.map.objects[object][2] == 4) {
                                if (game.upgrades[2] >= 1) {
                                    lift += 8;
                                }
                                else {
                                    --lift;
                                }
                            }
                            if (game.map.objects[object][2] == 5) {
                                ++lift;
                            }
                            // The light is centred over the object's own image width.
                            graphics.drawImage(spriteImages[132 + lightImage],
                                    x + (objectImages[game.map.objects[object][2]].getWidth() - spriteImages[132 + lightImage].getWidth() >> 1),
                                    y - spriteImages[132 + lightImage].getHeight() + lift, 20);
                        }
                    }
                }
            }
        }
        for (int i = 0; i < cheaterMarkCount; ++i) {
            // Entries set to -1 by game code are skipped.
            if (game.cheaterMarks[i][0] != -1) {
                graphics.drawImage(hudImages[73 + game.cheaterMarks[i][2]], game.cheaterMarks[i][0], game.cheaterMarks[i][1], 20);
            }
        }
        for (int i = 0; i < troublemakerMarkCount; ++i) {
            if (game.troublemakerMarks[i][0] != -1) {
                graphics.drawImage(hudImages[106 + game.troublemakerMarks[i][2]], game.troublemakerMarks[i][0], game.troublemakerMarks[i][1], 20);
            }
        }
    }

    /**
     * Draws one unit when its tile column is inside the view and its tile row is the row being
     * drawn, so each unit appears once at the right depth; the sprite is centred horizontally and
     * its bottom rests on the tile's bottom edge.
     */
    private void drawUnit(int index, int row) {
        if (game.map.toTileX(game.units[index].x) < game.map.scrollTileX() || game.map.toTileX(game.units[index].x) > game.map.scrollTileX() + game.map.viewWidth) {
            return;
        }
        if (game.map.toTileY(game.units[index].y) == game.map.scrollTileY() + row) {
            // The sprite frame comes from the unit's animation and direction in the unit animation
            // catalogue.
            int frame = game.units[index].getFrame(game.unitAnimations.getPartImage(game.units[index].animationIndex(), game.units[index].direction, 0));
            graphics.drawImage(spriteImages[frame], game.units[index].getDrawX() - game.map.scrollX - (spriteImages[frame].getWidth() >> 1), game.units[index].getDrawY() - game.map.scrollY + game.map.tileHeight - spriteImages[frame].getHeight(), 20);
            // A complaining unit shows its complaint icon 10 pixels above the sprite's top.
            if (game.units[index].complaint != -1) {
                graphics.drawImage(hudImages[39 + game.units[index].complaint], game.units[index].getDrawX() - game.map.scrollX - 3 - 1, game.units[index].getDrawY() - game.map.scrollY + game.map.tileHeight - spriteImages[frame].getHeight() - 10, 20);
            }
        }
    }

    /**
     * Draws the two mirrored corner buttons at the bottom of the map view, with the cheater alert
     * icon on the left and the troublemaker alert icon on the right.
     */
    private void drawCornerButtons() {
        graphics.setColor(0);
        graphics.fillRect(0, 194, 28, 13);
        drawFrame(1, 193, 16, 13, 14922300);
        drawFrame(16, 195, 11, 11, 14922300);
        graphics.setColor(0);
        graphics.drawLine(26, 195, 26, 196);
        graphics.setColor(14922300);
        graphics.drawLine(25, 196, 25, 197);
        graphics.drawImage(hudImages[101], 0, 190, 20);
        graphics.setColor(0);
        graphics.fillRect(148, 194, 28, 13);
        drawFrame(159, 193, 16, 13, 14922300);
        drawFrame(149, 195, 11, 11, 14922300);
        graphics.setColor(0);
        graphics.drawLine(149, 195, 149, 196);
        graphics.setColor(14922300);
        graphics.drawLine(150, 196, 150, 197);
        graphics.drawImage(hudImages[101], 157, 190, 20);
        // The cheater icon shows steadily when the first promotion's first value is 1, blinks
        // every other tick when it is 0, and stays hidden for any other value; the troublemaker
        // icon follows promotion 2 the same way.
        if (game.map.cheaters[0][0] != -1 && (game.map.promotions[0][0] == 1 || game.map.promotions[0][0] == 0 && animTick % 2 == 0)) {
            graphics.drawImage(hudImages[104], 2, 193, 20);
        }
        graphics.drawImage(hudImages[102], 17, 198, 20);
        if (game.troublemakers[0][0] != -1 && (game.map.promotions[2][0] == 1 || game.map.promotions[2][0] == 0 && animTick % 2 == 0)) {
            graphics.drawImage(hudImages[105], 161, 193, 20);
        }
        graphics.drawImage(hudImages[103], 151, 197, 20);
    }

    /**
     * Draws an arrow on each side the view can still scroll towards, animated over five ticks by
     * animTick % 5.
     */
    private void drawScrollArrows() {
        int shake = animTick % 5;
        for (int i = 0; i < 4; ++i) {
            switch (i) {
                case 0: {
                    if (game.map.scrollTileX() + game.map.viewWidth >= game.map.columns) {
                        continue;
                    }
                    // The first arrow shows for shake 0 to 2 and the second, 4 pixels further out,
                    // for shake 1 to 3; at 4 neither shows, so the pair appears to move outwards
                    // and vanish.
                    if (shake < 3) {
                        // Vertically centred in the 208-pixel map view, since the subtraction
                        // binds before the shift.
                        graphics.drawImage(hudImages[0], 158 + shakeOffsets[shake], 208 - hudImages[0].getHeight() >> 1, 20);
                    }
                    if (shake <= 0 || shake >= 4) {
                        continue;
                    }
                    graphics.drawImage(hudImages[0], 162 + shakeOffsets[shake], 208 - hudImages[0].getHeight() >> 1, 20);
                    break;
                }
                case 1: {
                    if (game.map.scrollTileY() <= 0) {
                        continue;
                    }
                    if (shake < 3) {
                        graphics.drawImage(hudImages[1], 176 - hudImages[1].getWidth() >> 1, 12 - shakeOffsets[shake], 20);
                    }
                    if (shake <= 0 || shake >= 4) {
                        continue;
                    }
                    graphics.drawImage(hudImages[1], 176 - hudImages[1].getWidth() >> 1, 8 - shakeOffsets[shake], 20);
                    break;
                }
                case 2: {
                    if (game.map.scrollTileY() + game.map.viewHeight >= game.map.rows) {
                        continue;
                    }
                    if (shake < 3) {
                        graphics.drawImage(hudImages[2], 176 - hudImages[1].getWidth() >> 1, 180 + shakeOffsets[shake], 20);
                    }
                    if (shake <= 0 || shake >= 4) {
                        continue;
                    }
                    graphics.drawImage(hudImages[2], 176 - hudImages[1].getWidth() >> 1, 184 + shakeOffsets[shake], 20);
                    break;
                }
                case 3: {
                    if (game.map.scrollTileX() <= 0) {
                        continue;
                    }
                    if (shake < 3) {
                        graphics.drawImage(hudImages[3], 12 - shakeOffsets[shake], 208 - hudImages[3].getHeight() >> 1, 20);
                    }
                    if (shake <= 0 || shake >= 4) {
                        continue;
                    }
                    graphics.drawImage(hudImages[3], 8 - shakeOffsets[shake], 208 - hudImages[3].getHeight() >> 1, 20);
                    break;
                }
            }
        }
    }

    /**
     * Draws the body text of the open message box and, for priced entries, its price. The popup
     * type moves the text and picks the text slot and color; the renderer starts at
     * MessageBox.cursorRow, so the text scrolls with it.
     */
    private void drawPopupText(int textId) {
        if (textId == -1) {
            return;
        }
        int offsetX = 0;
        int offsetY = 0;
        int color = 16225308;
        int slot = 3;
        // Slot 3 holds the game texts; type 1 message 8 and type 2 message 63 use slot 1, and type
        // 2 messages 20, 21, 31 and 32 as well as every type 9 popup use slot 5.
        switch (MessageBox.getType()) {
            case 1: {
                offsetX += 16;
                switch (MessageBox.getId()) {
                    case 8:
                        slot = 1;
                        break;
                }
                break;
            }
            case 2: {
                switch (MessageBox.getId()) {
                    case 20:
                    case 21:
                    case 31:
                    case 32:
                        slot = 5;
                        break;
                    case 63:
                        slot = 1;
                        break;
                }
                break;
            }
            case 3: {
                color = 16777215;
                offsetX += 42;
                break;
            }
            case 7: {
                offsetX += 5;
                offsetY += 26;
                break;
            }
            case 9: {
                slot = 5;
                offsetY = 3;
                break;
            }
        }
        loader.loadValues(textId, slot, textRenderers[1]);
        textRenderers[1].setText(loader.getText(slot, 0, textRenderers[1]), MessageBox.textWidth, MessageBox.textHeight, MessageBox.intArgs, MessageBox.textArgs);
        drawText(graphics, textRenderers[1], MessageBox.cursorRow, MessageBox.x + 13 + offsetX, MessageBox.y + 16 + offsetY, color, 0, 0);
        // The price is a base value from table 3 of the loaded text set, scaled for some messages
        // before it is stored and drawn.
        if (MessageBox.getValueIndex() >= 0) {
            int value = loader.tables[3][MessageBox.getValueIndex()];
            switch (MessageBox.getId()) {
                case 200: {
                    // Message 200 scales only for entries 0 and 1, by the size value of the
                    // machine found for that entry and stage.
                    if (game.getValue(input.rowCursors[1], game.currentMenu) != 0 && game.getValue(input.rowCursors[1], game.currentMenu) != 1) {
                        break;
                    }
                    int machine = game.map.findMachine(game.getValue(input.rowCursors[1], game.currentMenu), game.stage);
                    value *= game.map.machines[machine][3];
                    break;
                }
                case 202:
                case 203:
                    // Messages 202 and 203 scale by stage plus 1, so a base of 100 at stage 2
                    // becomes 300.
                    value *= game.stage + 1;
                    break;
            }
            MessageBox.setPrice(value);
            drawNumber(MessageBox.getPrice(), MessageBox.x + 83, MessageBox.y + 69, 16777215, 0);
        }
    }

    /**
     * Draws the popup buttons from text set `buttons` in slot 1: sets 1 and 3 get one centred
     * button, set 2 gets two with the one not selected by cursorColumn dimmed; other values draw
     * nothing.
     */
    private void drawPopupButtons(int x, int y, int width, int height, int buttons) {
        loader.loadValues(buttons, 1, textRenderers[0]);
        switch (buttons) {
            case 1:
            case 3: {
                drawFrame(x + (width - 38 >> 1), y + height - 16, 38, 11, 16225308);
                textRenderers[0].setText(loader.getText(1, 0, textRenderers[0]), screenWidth, fontHeight, null, null);
                drawText(graphics, textRenderers[0], 0, x + (width - 38 >> 1) + (38 - textRenderers[0].lineWidths[0] >> 1), y + height - 13, 16777215, 0, 0);
                return;
            }
            case 2: {
                int leftFrameColor = 16225308;
                int rightFrameColor = 16225308;
                if (MessageBox.cursorColumn == 0) {
                    rightFrameColor = 8224125;
                }
                else {
                    leftFrameColor = 8224125;
                }
                drawFrame(x + 5, y + height - 16, 38, 11, leftFrameColor);
                drawFrame(x + width - 43, y + height - 16, 38, 11, rightFrameColor);
                int leftTextColor = 16777215;
                int rightTextColor = 16777215;
                if (MessageBox.cursorColumn == 0) {
                    rightTextColor = 8224125;
                }
                else {
                    leftTextColor = 8224125;
                }
                textRenderers[0].setText(loader.getText(1, 0, textRenderers[0]), screenWidth, fontHeight, null, null);
                drawText(graphics, textRenderers[0], 0, x + 6 + (38 - textRenderers[0].lineWidths[0] >> 1), y + height - 13, leftTextColor, 0, 0);
                textRenderers[0].setText(loader.getText(1, 1, textRenderers[0]), screenWidth, fontHeight, null, null);
                drawText(graphics, textRenderers[0], 0, x + width - 42 + (38 - textRenderers[0].lineWidths[0] >> 1), y + height - 13, rightTextColor, 0, 0);
                break;
            }
        }
    }

    /**
     * Draws the scrollbar for renderer 1: a full-height box when the text fits, otherwise a thumb
     * sized and placed by the share of lines. With textHeight 37, 4 visible lines of 10 the thumb
     * is 14 pixels tall, and cursorRow 3 moves it down 11.
     */
    private void drawScrollBar(int x, int y) {
        if (textRenderers[1].lines == null) {
            return;
        }
        int maxScroll = textRenderers[1].getMaxScroll(4);
        int lineCount = textRenderers[1].lineCount;
        if (maxScroll <= 0) {
            drawFrame(x, y, 4, MessageBox.textHeight, 16225308);
            return;
        }
        int visible = textRenderers[1].getVisibleLines(4);
        int barHeight = MessageBox.textHeight * visible / lineCount;
        drawFrame(x, y + MessageBox.cursorRow * MessageBox.textHeight / lineCount, 4, barHeight, 16225308);
    }

    /**
     * Draws the popup frame for its type and sets MessageBox.textWidth and textHeight, which
     * drawPopupText reads afterwards, so the frame must be drawn before the text. Types below 8
     * each return from their own case; types 8 and up get a header line and a title instead.
     */
    private void drawPopupFrame(int x, int y, int width, int height, int type) {
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        drawFrame(x + 1, y + 1, width - 2, height - 2, 14922300);
        if (type < 8) {
            graphics.fillRect(x + 5, y + 4, 2, 2);
            graphics.fillRect(x + width - 7, y + 4, 2, 2);
            switch (type) {
                case 1:
                    // Type 1 shows an icon beside 21 pixels of text, from the HUD images in game
                    // and the menu images elsewhere.
                    MessageBox.textWidth = width - 35;
                    MessageBox.textHeight = 21;
                    drawFrame(x + 5, y + 9, width - 10, 35, 7496279);
                    if (state == 4) {
                        graphics.drawImage(hudImages[46], x + 9, y + 19, 20);
                        return;
                    }
                    graphics.drawImage(menuImages[0], x + 9, y + 19, 20);
                    return;
                case 3:
                    MessageBox.textWidth = width - 76;
                    MessageBox.textHeight = 37;
                    drawFrame(x + 8, y + 9, 37, 48, 7496279);
                    drawFrame(x + 47, y + 9, width - 62, 48, 7496279);
                    graphics.drawImage(hudImages[79], x + width - 11, y + 9, 20);
                    // The down arrow's position follows the text height: 37 puts it 54 pixels
                    // below y.
                    graphics.drawImage(hudImages[78], x + width - 11, y + 9 + MessageBox.textHeight + 14 - 6, 20);
                    graphics.fillRect(x + width - 9, y + 16, 4, MessageBox.textHeight);
                    return;
                case 4:
                case 5:
                case 6:
                    // Types 4 to 6 draw their own contents in drawPopup, so the whole box is their
                    // text area.
                    MessageBox.textWidth = width;
                    MessageBox.textHeight = height;
                    return;
                case 7: {
                    MessageBox.textWidth = width - 44;
                    MessageBox.textHeight = 60;
                    drawFrame(x + 5, y + 8, width - 10, 114, 7496279);
                    graphics.drawLine(x + 5, y + 22, x + 142, y + 22);
                    graphics.fillRect(x + 8, y + 11, width - 16, 9);
                    drawFrame(x + 12, y + 36, width - 34, 74, 7496279);
                    graphics.drawImage(hudImages[79], x + width - 19, y + 36, 20);
                    graphics.drawImage(hudImages[78], x + width - 19, y + 36 + MessageBox.textHeight + 14 - 6, 20);
                    loader.loadValues(8, 3, textRenderers[0]);
                    textRenderers[0].setText(loader.getText(3, 0, textRenderers[0]), width - 16, 9, null, null);
                    drawText(graphics, textRenderers[0], 0, x + 8 + (width - 16 - textRenderers[0].lineWidths[0] >> 1), y + 13, 16777215, -1, 0);
                    return;
                }
                // Other types below 8, including 0 and 2, get a 37-pixel text area with scroll
                // arrows from the HUD or menu images.
                default:
                    MessageBox.textWidth = width - 35;
                    MessageBox.textHeight = 37;
                    drawFrame(x + 5, y + 9, width - 19, 51, 7496279);
                    if (state == 4) {
                        graphics.drawImage(hudImages[79], x + width - 11, y + 9, 20);
                        graphics.drawImage(hudImages[78], x + width - 11, y + 9 + MessageBox.textHeight + 14 - 6, 20);
                    }
                    else {
                        graphics.drawImage(menuImages[6], x + width - 11, y + 9, 20);
                        graphics.drawImage(menuImages[3], x + width - 11, y + 9 + MessageBox.textHeight + 14 - 6, 20);
                    }
                    graphics.fillRect(x + width - 9, y + 16, 4, MessageBox.textHeight);
                    return;
            }
        }
        graphics.drawLine(x + 1, y + 11, x + width - 2, y + 11);
        if (state == 4) {
            loader.loadValues(7, 3, textRenderers[0]);
            textRenderers[0].setText(loader.getText(3, 1, textRenderers[0]), width, 10, null, null);
            drawText(graphics, textRenderers[0], 0, x + (width - textRenderers[0].lineWidths[0] >> 1), y + 4, 16777215, 0, 0);
            return;
        }
        loader.loadValues(0, 5, textRenderers[0]);
        textRenderers[0].setText(loader.getText(5, input.rowCursors[game.menuLevel], textRenderers[0]), width, 10, null, null);
        drawText(graphics, textRenderers[0], 0, x + (width - textRenderers[0].lineWidths[0] >> 1), y + 4, 16777215, 0, 0);
    }

    /**
     * Draws the open message box: the frame, then type-specific contents, then the buttons; types
     * without a case return before the buttons are drawn.
     */
    private void drawPopup() {
        setFontMetrics(0);
        drawPopupFrame(MessageBox.x, MessageBox.y, MessageBox.width, MessageBox.height, MessageBox.getType());
        switch (MessageBox.getType()) {
            case 0:
                // Type 0 adds a price box at the bottom, filled in by drawPopupText.
                graphics.setColor(5457472);
                graphics.fillRect(MessageBox.x + 2, MessageBox.y + 63, MessageBox.width - 4, MessageBox.height - 65);
                drawFrame(MessageBox.x + (MessageBox.width - 64 >> 1), MessageBox.y + 66, 64, 11, 9995893);
                graphics.setColor(0);
                graphics.fillRect(MessageBox.x + (MessageBox.width - 64 >> 1) + 1, MessageBox.y + 67, 62, 9);
                graphics.drawImage(hudImages[32], MessageBox.x + (MessageBox.width - 64 >> 1) + 55, MessageBox.y + 68, 20);
                drawPopupText(MessageBox.getId());
                drawScrollBar(MessageBox.x + MessageBox.width - 9, MessageBox.y + 16);
                break;
            case 1:
                drawPopupText(MessageBox.getId());
                break;
            case 2:
                drawPopupText(MessageBox.getId());
                drawScrollBar(MessageBox.x + MessageBox.width - 9, MessageBox.y + 16);
                break;
            case 3:
                // The icon is loaded the first time and then reused, and is centred in the 35 by
                // 46 area to the left of the text.
                loadPopupIcon(MessageBox.getIconId());
                if (icon != null) {
                    graphics.drawImage(icon, MessageBox.x + 9 + (35 - icon.getWidth() >> 1), MessageBox.y + 10 + (46 - icon.getHeight() >> 1), 20);
                }
                drawPopupText(MessageBox.getId());
                drawScrollBar(MessageBox.x + MessageBox.width - 9, MessageBox.y + 16);
                break;
            // Type 4 is a promotion table: three column headers, then six rows with icon, name,
            // price and a progress bar, locked rows drawn dim with price 0.
            case 4: {
                drawFrame(MessageBox.x + 5, MessageBox.y + 8, MessageBox.width - 10, MessageBox.height - 29, 7496279);
                loader.loadValues(20, 3, textRenderers[0]);
                graphics.setColor(7496279);
                graphics.fillRect(MessageBox.x + 8, MessageBox.y + 11, 62, 9);
                textRenderers[0].setText(loader.getText(3, 0, textRenderers[0]), 60, 9, null, null);
                drawText(graphics, textRenderers[0], 0, MessageBox.x + 8 + (60 - textRenderers[0].lineWidths[0] >> 1), MessageBox.y + 11 + 2, 16777215, 0, 0);
                graphics.setColor(7496279);
                graphics.fillRect(MessageBox.x + 71, MessageBox.y + 11, 35, 9);
                textRenderers[0].setText(loader.getText(3, 1, textRenderers[0]), 34, 9, null, null);
                drawText(graphics, textRenderers[0], 0, MessageBox.x + 72 + (34 - textRenderers[0].lineWidths[0] >> 1), MessageBox.y + 11 + 2, 16777215, 0, 0);
                graphics.setColor(7496279);
                graphics.fillRect(MessageBox.x + 107, MessageBox.y + 11, 49, 9);
                textRenderers[0].setText(loader.getText(3, 2, textRenderers[0]), 50, 9, null, null);
                drawText(graphics, textRenderers[0], 0, MessageBox.x + 107 + (49 - textRenderers[0].lineWidths[0] >> 1), MessageBox.y + 11 + 2, 16777215, 0, 0);
                for (int i = 0; i < 6; i++) {
                    drawFrame(MessageBox.x + 8, MessageBox.y + 21 + i * 20, 62, 19, 7496279);
                    drawFrame(MessageBox.x + 71, MessageBox.y + 21 + i * 20, 35, 19, 7496279);
                    drawFrame(MessageBox.x + 107, MessageBox.y + 21 + i * 20, 49, 19, 7496279);
                    graphics.drawLine(MessageBox.x + 21, MessageBox.y + 21 + i * 20, MessageBox.x + 21, MessageBox.y + 39 + i * 20);
                    graphics.fillRect(MessageBox.x + 110, MessageBox.y + 29 + i * 20, 43, 4);
                    loader.loadValues(4, 3, textRenderers[0]);
                    textRenderers[0].setText(loader.getText(3, i, textRenderers[0]), 45, 17, null, null);
                    if (game.map.promotions[i][0] == 0) {
                        graphics.drawImage(hudImages[61], MessageBox.x + 9 + (12 - hudImages[61].getWidth() >> 1),
                                MessageBox.y + 22 + i * 20 + (17 - hudImages[61].getHeight() >> 1), 20);
                        drawText(graphics, textRenderers[0], 0, MessageBox.x + 23, MessageBox.y + 28 + i * 20, 7496279, 0, 0);
                        drawNumber(0, MessageBox.x + 97, MessageBox.y + 28 + i * 20, 7496279, 0);
                    }
                    else {
                        graphics.drawImage(hudImages[55 + i], MessageBox.x + 9 + (12 - hudImages[55 + i].getWidth() >> 1),
                                MessageBox.y + 22 + i * 20 + (17 - hudImages[55 + i].getHeight() >> 1), 20);
                        drawText(graphics, textRenderers[0], 0, MessageBox.x + 23, MessageBox.y + 28 + i * 20, 16225308, 0, 0);
                        if (i == 0) {
                            loader.loadValues(202, 3, textRenderers[0]);
                            // Row 0 takes its price from value set 202 and the other rows from set
                            // 203 at index i - 1, both scaled by stage plus 1.
                            drawNumber(loader.tables[3][i] * (game.stage + 1), MessageBox.x + 97, MessageBox.y + 28 + i * 20, 16777215, 0);
                        }
                        else {
                            loader.loadValues(203, 3, textRenderers[0]);
                            drawNumber(loader.tables[3][i - 1] * (game.stage + 1), MessageBox.x + 97, MessageBox.y + 28 + i * 20, 16777215, 0);
                        }
                        loader.loadValues(80 + i, 2, null);
                        graphics.setColor(9291327);
                        graphics.fillRect(MessageBox.x + 110, MessageBox.y + 29 + i * 20, game.map.promotions[i][1] * 43 / loader.tables[2][1], 4);
                    }
                }
                break;
            }
            // Type 5 is a statistics sheet: units spawned, a five-star rating and a table of the
            // seven complaint counts with their names.
            case 5: {
                loader.loadValues(21, 3, textRenderers[0]);
                drawFrame(MessageBox.x + 5, MessageBox.y + 8, 132, 37, 7496279);
                graphics.fillRect(MessageBox.x + 8, MessageBox.y + 11, 126, 9);
                drawFrame(MessageBox.x + 8, MessageBox.y + 21, 126, 21, 7496279);
                graphics.drawLine(MessageBox.x + 9, MessageBox.y + 31, MessageBox.x + 133, MessageBox.y + 31);
                graphics.drawLine(MessageBox.x + 80, MessageBox.y + 22, MessageBox.x + 80, MessageBox.y + 41);
                textRenderers[0].setText(loader.getText(3, 0, textRenderers[0]), 126, 9, null, null);
                drawText(graphics, textRenderers[0], 0, MessageBox.x + 8 + (126 - textRenderers[0].lineWidths[0] >> 1), MessageBox.y + 13, 16777215, 0, 0);
                textRenderers[0].setText(loader.getText(3, 1, textRenderers[0]), 70, 9, null, null);
                drawText(graphics, textRenderers[0], 0, MessageBox.x + 9 + (70 - textRenderers[0].lineWidths[0] >> 1), MessageBox.y + 24, 16777215, 0, 0);
                drawNumber(game.spawned, MessageBox.x + 129, MessageBox.y + 24, 16777215, 0);
                textRenderers[0].setText(loader.getText(3, 2, textRenderers[0]), 70, 9, null, null);
                drawText(graphics, textRenderers[0], 0, MessageBox.x + 9 + (70 - textRenderers[0].lineWidths[0] >> 1), MessageBox.y + 34, 16777215, 0, 0);
                int stars = game.getStarCount();
                // Stars are drawn right to left, filled for the first `stars` of them.
                for (int i = 0; i < 5; i++) {
                    if (i < stars) {
                        graphics.drawImage(hudImages[48], MessageBox.x + 117 - i * 7, MessageBox.y + 35, 20);
                    }
                    else {
                        graphics.drawImage(hudImages[47], MessageBox.x + 117 - i * 7, MessageBox.y + 35, 20);
                    }
                }
                drawFrame(MessageBox.x + 5, MessageBox.y + 50, 132, 88, 7496279);
                graphics.fillRect(MessageBox.x + 8, MessageBox.y + 53, 126, 9);
                drawFrame(MessageBox.x + 8, MessageBox.y + 64, 126, 71, 7496279);
                graphics.drawLine(MessageBox.x + 20, MessageBox.y + 65, MessageBox.x + 20, MessageBox.y + 134);
                graphics.drawLine(MessageBox.x + 37, MessageBox.y + 65, MessageBox.x + 37, MessageBox.y + 134);
                textRenderers[0].setText(loader.getText(3, 3, textRenderers[0]), 126, 9, null, null);
                drawText(graphics, textRenderers[0], 0, MessageBox.x + 8 + (126 - textRenderers[0].lineWidths[0] >> 1), MessageBox.y + 55, 16777215, 0, 0);
                for (int i = 0; i < 7; i++) {
                    graphics.setColor(7496279);
                    graphics.drawLine(MessageBox.x + 9, MessageBox.y + 74 + i * 10, MessageBox.x + 133, MessageBox.y + 74 + i * 10);
                    graphics.drawImage(hudImages[39 + i], MessageBox.x + 10, MessageBox.y + 65 + i * 10, 20);
                    drawNumber(game.complaintCounts[i], MessageBox.x + 32, MessageBox.y + 67 + i * 10, 16777215, 0);
                    textRenderers[0].setText(loader.getText(3, 4 + i, textRenderers[0]), 93, 9, null, null);
                    drawText(graphics, textRenderers[0], 0, MessageBox.x + 39, MessageBox.y + 67 + i * 10, 16225308, 0, 0);
                }
                break;
            }
            // Type 6 is an account sheet: the first account on top, five further rows, the chapter
            // fee, a balance and current gold.
            case 6: {
                loader.loadValues(110 + game.chapter, 2, null);
                int fee = loader.tables[2][0];
                loader.loadValues(22, 3, textRenderers[0]);
                drawFrame(MessageBox.x + 5, MessageBox.y + 8, 138, 126, 7496279);
                graphics.drawLine(MessageBox.x + 6, MessageBox.y + 34, MessageBox.x + 142, MessageBox.y + 34);
                graphics.drawLine(MessageBox.x + 6, MessageBox.y + 90, MessageBox.x + 142, MessageBox.y + 90);
                graphics.drawLine(MessageBox.x + 6, MessageBox.y + 106, MessageBox.x + 142, MessageBox.y + 106);
                graphics.fillRect(MessageBox.x + 8, MessageBox.y + 11, 132, 9);
                drawFrame(MessageBox.x + 8, MessageBox.y + 21, 132, 11, 7496279);
                graphics.drawLine(MessageBox.x + 75, MessageBox.y + 22, MessageBox.x + 75, MessageBox.y + 31);
                textRenderers[0].setText(loader.getText(3, 0, textRenderers[0]), 132, 9, null, null);
                drawText(graphics, textRenderers[0], 0, MessageBox.x + 8 + (132 - textRenderers[0].lineWidths[0] >> 1), MessageBox.y + 13, 16777215, 0, 0);
                textRenderers[0].setText(loader.getText(3, 1, textRenderers[0]), 80, 9, null, null);
                drawText(graphics, textRenderers[0], 0, MessageBox.x + 11, MessageBox.y + 24, 16225308, 0, 0);
                drawNumber(game.accounts[0], MessageBox.x + 137, MessageBox.y + 24, 16777215, 0);
                for (int i = 0; i < 5; i++) {
                    drawFrame(MessageBox.x + 8, MessageBox.y + 37, 132, 51, 7496279);
                    graphics.drawLine(MessageBox.x + 9, MessageBox.y + 47 + i * 10, MessageBox.x + 139, MessageBox.y + 47 + i * 10);
                    int width = drawNumber(game.accounts[1 + i], MessageBox.x + 137, MessageBox.y + 40 + i * 10, 16777215, 0);
                    // drawNumber draws only the magnitude, so rows after the first that are not
                    // zero get a minus sign placed 5 pixels left of the digits.
                    if (i != 0 && game.accounts[1 + i] != 0) {
                        drawString("-", MessageBox.x + 137 - (width + 5), MessageBox.y + 40 + i * 10, 0);
                    }
                    textRenderers[0].setText(loader.getText(3, 2 + i, textRenderers[0]), 80, 9, null, null);
                    drawText(graphics, textRenderers[0], 0, MessageBox.x + 11, MessageBox.y + 40 + i * 10, 16225308, 0, 0);
                }
                drawFrame(MessageBox.x + 8, MessageBox.y + 93, 132, 11, 7496279);
                textRenderers[0].setText(loader.getText(3, 9, textRenderers[0]), 80, 9, null, null);
                drawText(graphics, textRenderers[0], 0, MessageBox.x + 11, MessageBox.y + 96, 16225308, 0, 0);
                int width = drawNumber(fee, MessageBox.x + MessageBox.width - 11, MessageBox.y + 96, 16777215, 0);
                drawString("-", MessageBox.x + MessageBox.width - 11 - (width + 5), MessageBox.y + 96, 0);
                drawFrame(MessageBox.x + 8, MessageBox.y + 109, 132, 11, 7496279);
                graphics.drawLine(MessageBox.x + 73, MessageBox.y + 110, MessageBox.x + 73, MessageBox.y + 119);
                textRenderers[0].setText(loader.getText(3, 7, textRenderers[0]), 80, 9, null, null);
                drawText(graphics, textRenderers[0], 0, MessageBox.x + 11, MessageBox.y + 112, 16225308, 0, 0);
                // Balance is the second account minus accounts 2 to 5 and the fee: 500 minus four
                // times 100 minus 50 gives 50, and a minus sign is added only for a negative
                // result.
                int balance = game.accounts[1] - (game.accounts[2] + game.accounts[3] + game.accounts[4] + game.accounts[5] + fee);
                int balanceWidth = drawNumber(balance, MessageBox.x + 137, MessageBox.y + 112, 16777215, 0);
                if (balance < 0) {
                    drawString("-", MessageBox.x + 137 - (balanceWidth + 5), MessageBox.y + 112, 0);
                }
                drawFrame(MessageBox.x + 8, MessageBox.y + 119, 132, 11, 7496279);
                textRenderers[0].setText(loader.getText(3, 8, textRenderers[0]), 80, 9, null, null);
                drawText(graphics, textRenderers[0], 0, MessageBox.x + 11, MessageBox.y + 122, 16225308, 0, 0);
                drawNumber(game.gold, MessageBox.x + 137, MessageBox.y + 122, 16777215, 0);
                break;
            }
            case 7:
                drawPopupText(MessageBox.getId());
                drawScrollBar(MessageBox.x + MessageBox.width - 17, MessageBox.y + 43);
                break;
            // Type 8 is the options popup: two rows showing the sound option from value set 64 and
            // the language from set 61, the cursor row highlighted with left and right arrows.
            case 8: {
                for (int i = 0; i < 2; i++) {
                    int color = 8224125;
                    drawFrame(MessageBox.x + 5, MessageBox.y + 15 + i * 13, 68, 11, 7496279);
                    drawFrame(MessageBox.x + 74, MessageBox.y + 15 + i * 13, 43, 11, 7496279);
                    if (i == MessageBox.cursorRow) {
                        color = 16777215;
                        graphics.setColor(16225308);
                        graphics.fillRect(MessageBox.x + 7, MessageBox.y + 17 + i * 13, 64, 7);
                        if (state == 4) {
                            graphics.drawImage(hudImages[76], MessageBox.x + 77, MessageBox.y + 18 + i * 13, 20);
                            graphics.drawImage(hudImages[77], MessageBox.x + 110, MessageBox.y + 18 + i * 13, 20);
                        }
                        else {
                            graphics.drawImage(menuImages[4], MessageBox.x + 77, MessageBox.y + 18 + i * 13, 20);
                            graphics.drawImage(menuImages[5], MessageBox.x + 110, MessageBox.y + 18 + i * 13, 20);
                        }
                    }
                    loader.loadValues(20, 1, textRenderers[0]);
                    textRenderers[0].setText(loader.getText(1, i, textRenderers[0]), 64, 9, null, null);
                    drawText(graphics, textRenderers[0], 0, MessageBox.x + 7 + (64 - textRenderers[0].lineWidths[0] >> 1), MessageBox.y + 18 + i * 13, color, 0, 0);
                    if (i == 0) {
                        loader.loadValues(64, 1, textRenderers[0]);
                    }
                    else {
                        loader.loadValues(61, 1, textRenderers[0]);
                    }
                    textRenderers[0].setText(loader.getText(1, game.options[i], textRenderers[0]), 41, 9, null, null);
                    drawText(graphics, textRenderers[0], 0, MessageBox.x + 75 + (41 - textRenderers[0].lineWidths[0] >> 1), MessageBox.y + 18 + i * 13, color, 0, 0);
                }
                break;
            }
            case 9:
            case 10:
                drawFrame(MessageBox.x + 4, MessageBox.y + 14, 160, 78, 7496279);
                // Type 10 shows scrollable text from value set 5, centred line by line, with its
                // own arrows and scrollbar.
                if (MessageBox.getType() == 10) {
                    MessageBox.textWidth = MessageBox.width - 10;
                    MessageBox.textHeight = MessageBox.height - 50;
                    graphics.drawImage(menuImages[6], MessageBox.x + MessageBox.width - 11, MessageBox.y + 15, 20);
                    graphics.drawImage(menuImages[3], MessageBox.x + MessageBox.width - 11, MessageBox.y + 15 + MessageBox.textHeight + 14 - 6, 20);
                    graphics.fillRect(MessageBox.x + MessageBox.width - 9, MessageBox.y + 21, 4, MessageBox.textHeight + 2);
                    drawScrollBar(MessageBox.x + MessageBox.width - 9, MessageBox.y + 21);
                    loader.loadValues(5, 5, textRenderers[1]);
                    textRenderers[1].setText(loader.getText(5, 0, textRenderers[1]), MessageBox.textWidth, MessageBox.textHeight - 8 + 14, MessageBox.intArgs, MessageBox.textArgs);
                    drawText(graphics, textRenderers[1], MessageBox.cursorRow, MessageBox.x + 5, MessageBox.y + 22, 16225308, 2, 0);
                    break;
                }
                MessageBox.textWidth = MessageBox.width - 28;
                MessageBox.textHeight = MessageBox.height - 42;
                // Type 9 pages through text; the left arrow is hidden on page 0 and the right
                // arrow on page 3.
                if (MessageBox.cursorColumn != 0) {
                    graphics.drawImage(menuImages[4], MessageBox.x + 6, MessageBox.y + 4, 20);
                }
                if (MessageBox.cursorColumn != 3) {
                    graphics.drawImage(menuImages[5], MessageBox.x + 158, MessageBox.y + 4, 20);
                }
                drawPopupText(MessageBox.getId());
                break;
            default:
                return;
        }
        drawPopupButtons(MessageBox.x, MessageBox.y, MessageBox.width, MessageBox.height, MessageBox.getButtons());
    }

    /**
     * Draws the effect of the event at the head of the game's queue, by its slot type; other types
     * draw nothing.
     */
    private void drawEventEffect() {
        int slot = game.queue[0];
        switch (game.slots[slot].type) {
            case 1: {
                int target;
                // The pointer only appears once the view has scrolled to the target's tile, and it
                // drops 2 pixels per step as data[0] grows: data[0] 4 puts it 12 pixels higher
                // than its final place.
                if (game.map.scrollTileX() == game.map.toTileX(game.targetX) && game.map.scrollTileY() == game.map.toTileY(game.targetY)
                        && (target = game.slots[slot].param) != -1) {
                    if (game.slots[slot].data[1] == 0) {
                        graphics.drawImage(hudImages[31],
                                (game.map.machines[target][4] - game.map.scrollTileX()) * game.map.tileWidth - (hudImages[31].getWidth() >> 1)
                                - (game.map.machines[target][3] >> 1) * game.map.tileWidth,
                                (game.map.machines[target][5] - game.map.scrollTileY()) * game.map.tileHeight - (10 - game.slots[slot].data[0]) * 2, 20);
                        return;
                    }
                    if (game.slots[slot].data[1] == 1) {
                        graphics.drawImage(hudImages[31], (game.map.facilities[target][3] - game.map.scrollTileX()) * game.map.tileWidth - (hudImages[31].getWidth() >> 1),
                                (game.map.facilities[target][4] - game.map.scrollTileY()) * game.map.tileHeight - hudImages[31].getHeight() - (10 - game.slots[slot].data[0]) * 2, 20);
                        return;
                    }
                }
                break;
            }
            case 6:
                if (game.slots[slot].data[3] == 453) {
                    // The screen is blacked out while the counter is 5 or lower, and after that
                    // only on odd counter values, so it flickers.
                    if (game.slots[slot].counter > 5 && (game.slots[slot].counter <= 5 || game.slots[slot].counter % 2 != 1)) {
                        break;
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    return;
                }
                if (game.slots[slot].data[3] == 454) {
                    // Rows are played in reverse order of the counter, starting from the last row
                    // when the counter is 0.
                    int row = 22 - game.slots[slot].counter;
                    for (int j = 0; j < robberyFrames[row][0]; j++) {
                        graphics.drawImage(hudImages[64 + robberyFrames[row][1 + j * 3]], (game.robberyTarget[2] - game.map.scrollTileX()) * game.map.tileWidth + robberyFrames[row][2 + j * 3],
                                (game.robberyTarget[3] - game.map.scrollTileY() + 1) * game.map.tileHeight + robberyFrames[row][3 + j * 3], 20);
                    }
                    return;
                }
                break;
            case 7: {
                // Sparks circle the seat's tile using two rows of sparkOffsets three apart,
                // wrapping past data[1]: data[0] 6 with data[1] 7 gives 9, wrapped to 2.
                int col = game.map.seats[game.slots[slot].counter][0];
                int row = game.map.seats[game.slots[slot].counter][1];
                for (int j = 0; j < 3; j++) {
                    graphics.drawImage(hudImages[94 + j * 2], (col - game.map.scrollTileX()) * game.map.tileWidth + sparkOffsets[game.slots[slot].data[0]][j * 2] + 9 - 2,
                            (row - game.map.scrollTileY()) * game.map.tileHeight + sparkOffsets[game.slots[slot].data[0]][j * 2 + 1], 20);
                }
                graphics.drawImage(hudImages[100], (col - game.map.scrollTileX()) * game.map.tileWidth + sparkOffsets[game.slots[slot].data[0]][6] + 9 - 2,
                        (row - game.map.scrollTileY()) * game.map.tileHeight + sparkOffsets[game.slots[slot].data[0]][7], 20);
                int second;
                if ((second = game.slots[slot].data[0] + 3) > game.slots[slot].data[1]) {
                    second -= game.slots[slot].data[1];
                }
                for (int j = 0; j < 3; j++) {
                    graphics.drawImage(hudImages[95 + j * 2], (col - game.map.scrollTileX()) * game.map.tileWidth + sparkOffsets[second][j * 2] + 9 - 2,
                            (row - game.map.scrollTileY()) * game.map.tileHeight + sparkOffsets[second][j * 2 + 1], 20);
                }
                graphics.drawImage(hudImages[100], (col - game.map.scrollTileX()) * game.map.tileWidth + sparkOffsets[second][6] + 9 - 2,
                        (row - game.map.scrollTileY()) * game.map.tileHeight + sparkOffsets[second][7], 20);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the zone overview: a 3 by 3 grid of 20 by 25 cells for the parts of the map one view
     * wide and tall, with alert zones flashing and the zone in view overlaid.
     */
    private void drawMiniMap(int x, int y) {
        graphics.setColor(7824981);
        graphics.fillRect(x, y, 61, 9);
        graphics.setColor(16777215);
        drawString("CCTV", x + 21, y + 2, 0);
        drawFrame(x, y + 10, 61, 76, 14922300);
        graphics.drawLine(x + 1, y + 35, x + 60, y + 35);
        graphics.drawLine(x + 1, y + 60, x + 60, y + 60);
        graphics.drawLine(x + 20, y + 11, x + 20, y + 85);
        graphics.drawLine(x + 40, y + 11, x + 40, y + 85);
        // The zone in view is its column plus three times its row: scrollTileX 10 with viewWidth
        // 10 and scrollTileY 0 gives zone 1.
        int current = game.map.scrollTileX() / game.map.viewWidth + game.map.scrollTileY() / game.map.viewHeight * 3;
        for (int j = 0; j < 9; j++) {
            // Only zones that fit fully within the map get an image.
            if (j % 3 * game.map.viewWidth + game.map.viewWidth <= game.map.columns && j / 3 * game.map.viewHeight + game.map.viewHeight <= game.map.rows) {
                if (game.zoneAlerts[j] > 0 && animTick % 3 == 0) {
                    graphics.drawImage(hudImages[22 + j], x + 2 + j % 3 * 20, y + 12 + j / 3 * 25, 20);
                }
                else {
                    graphics.drawImage(hudImages[4 + j], x + 2 + j % 3 * 20, y + 12 + j / 3 * 25, 20);
                }
            }
            if (current == j) {
                if (game.zoneAlerts[j] > 0 && animTick % 2 != 0) {
                    graphics.drawImage(hudImages[22 + j], x + 2 + j % 3 * 20, y + 12 + j / 3 * 25, 20);
                }
                else {
                    graphics.drawImage(hudImages[13 + j], x + 2 + j % 3 * 20, y + 12 + j / 3 * 25, 20);
                }
            }
        }
    }

    /**
     * Loads one popup icon, entry iconId of file 20, only while no icon is held; it borrows the
     * step list fields, so unloadStateData then clears them and frees text slot 0.
     */
    private void loadPopupIcon(int iconId) {
        if (iconId >= 0 && icon == null) {
            imageFiles = new int[1];
            imageFiles[0] = 20;
            imageEntries = new int[1][1];
            imageEntries[0][0] = iconId;
            loader.loadImages(imageFiles, imageEntries);
            icon = loader.getImage(0, 0);
            loader.releaseImages();
            unloadStateData();
        }
    }

    /**
     * Sets the metrics drawText and drawScrollingText use: 4 by 5 for the small bitmap font, 14 by
     * 18 for the large one, and for any other mode the platform default font's size, leaving
     * fontMode unchanged.
     */
    private static void setFontMetrics(int mode) {
        if (mode == 0) {
            fontWidth = 4;
            fontHeight = 5;
            fontMode = 0;
            return;
        }
        if (mode == 1) {
            fontWidth = 14;
            fontHeight = 18;
            fontMode = 1;
            return;
        }
        fontWidth = Font.getDefaultFont().stringWidth("A");
        fontHeight = Font.getDefaultFont().getHeight();
    }

    /**
     * Draws up to getVisibleLines(4) lines from `first`, clamped to the line count, each
     * fontHeight + 4 below the last. Renderers in mode 2 draw nothing here. Font -1 uses the
     * platform font; align 2 centres each line within the renderer's maximum width.
     */
    private void drawText(Graphics graphics, TextRenderer renderer, int first, int x, int y, int color, int align, int font) {
        if (color != -1) {
            graphics.setColor(color);
        }
        int last;
        if ((last = first + renderer.getVisibleLines(4)) > renderer.lineCount) {
            last = renderer.lineCount;
        }
        if (renderer.mode != 2) {
            if (first == last) {
                if (font == -1) {
                    graphics.drawString(new String(renderer.lines[0], 0, renderer.lines[0].length), x, y, 20);
                    return;
                }
                drawBytes(renderer.lines[0], x, y, font);
                return;
            }
            for (int i = first; i < last; i++) {
                if (font == -1) {
                    graphics.drawString(new String(renderer.lines[i], 0, renderer.lines[i].length), x, y, 20);
                }
                else {
                    int indent = 0;
                    if (align == 2) {
                        indent = renderer.maxWidth - renderer.lineWidths[i] >> 1;
                    }
                    drawBytes(renderer.lines[i], x + indent, y + (i - first) * (fontHeight + 4), font);
                }
            }
        }
    }

    /**
     * Draws a string with the bitmap font, converting it with the platform's default encoding; an
     * exception while drawing, such as from a byte without a glyph, ends that string without being
     * reported.
     */
    private void drawString(String text, int x, int y, int font) {
        try {
            drawBytes(text.getBytes(), x, y, font);
        }
        catch (Exception ex) {}
    }

    // Plots text with the bitmap fonts, one pixel per set bit of the glyph data.
    private void drawBytes(byte[] text, int x, int y, int font) {
        if (text != null && font != -1) {
            int advance = 0;
            for (int i = 0; i < text.length; ++i) {
                int column = 0;
                int row = 0;
                if (font == 0) {
                    int glyph;
                    // Bytes 32 to 127 map to glyph byte - 32, so 'A' is glyph 33; negative bytes
                    // are taken unsigned minus 64, so byte -23 (233) is glyph 169, and the small
                    // font draws these one pixel higher.
                    if (text[i] < 0) {
                        glyph = text[i] + 256 - 64;
                        row = -1;
                    }
                    else {
                        glyph = text[i] - 32;
                    }
                    for (int j = 0; j < fontGlyphs[glyph].length; ++j) {
                        byte bits = fontGlyphs[glyph][j];
                        // Bits are read from the most significant down and wrap to a new row every
                        // glyph-width pixels, so a 3-pixel glyph fills row 0 with bits 0 to 2 and
                        // row 1 with bits 3 to 5; rows from the line height down are skipped.
                        for (int k = 0; k < 8; ++k) {
                            if (row < fontLineHeight) {
                                if ((bits << k & 0x80) == 128) {
                                    graphics.drawLine(x + advance + column, y + row, x + advance + column, y + row);
                                }
                                column++;
                                if (column >= fontGlyphWidths[glyph]) {
                                    column = 0;
                                    row++;
                                }
                            }
                        }
                    }
                    // Each glyph advances by its width plus one pixel of spacing.
                    advance += fontGlyphWidths[glyph] + 1;
                }
                else {
                    // The large font starts every glyph four rows above y.
                    int smallRow = -4;
                    int glyph;
                    if (text[i] < 0) {
                        glyph = text[i] + 256 - 64;
                    }
                    else {
                        glyph = text[i] - 32;
                    }
                    for (int j = 0; j < largeFontGlyphs[glyph].length; ++j) {
                        byte bits = largeFontGlyphs[glyph][j];
                        for (int k = 0; k < 8; ++k) {
                            if (smallRow < largeFontHeight) {
                                if ((bits << k & 0x80) == 128) {
                                    graphics.drawLine(x + advance + column, y + smallRow, x + advance + column, y + smallRow);
                                }
                                column++;
                                if (column >= largeGlyphWidths[glyph]) {
                                    column = 0;
                                    smallRow++;
                                }
                            }
                        }
                    }
                    advance += largeGlyphWidths[glyph] + 1;
                }
            }
        }
    }

    // Draws a number right-aligned at x and returns the width it took.
    private int drawNumber(int value, int x, int y, int color, int font) {
        // Only the magnitude is drawn; callers that need a sign place a minus with the returned
        // width.
        int shown = GameLogic.absoluteValue(value);
        int digits = digitCount(shown);
        int width = 0;
        graphics.setColor(color);
        for (int i = 0; i < digits; i++) {
            int rest = shown;
            // Digit i counts from the right, taken by dividing i times by 10, and each is drawn to
            // the left of those already drawn.
            for (int j = i; j > 0; j--) {
                rest /= 10;
            }
            int digit = rest % 10;
            int digitWidth;
            if (font == 0) {
                // Digit glyphs start at index 16, which is '0' (48) minus 32 in the glyph mapping.
                digitWidth = fontGlyphWidths[digit + 16];
            }
            else {
                digitWidth = largeGlyphWidths[digit + 16];
            }
            // A 1 takes one extra pixel both in placement and in the returned width: for 10, the 0
            // goes at x minus its width and the 1 one pixel further left than its width alone
            // would give.
            if (digit == 1) {
                ++digitWidth;
            }
            drawString(Integer.toString(digit), x - (digitWidth + width), y, font);
            width += digitWidth + 1;
            if (digit == 1) {
                ++width;
            }
        }
        return width;
    }

    /**
     * Counts decimal digits by repeated division, giving 1 for 0 to 9 and 2 for 10 to 99; values
     * below 10, including negatives, count as one digit.
     */
    private static int digitCount(int value) {
        int digits = 0;
        for (int j = value; j >= 10; j /= 10) {
            ++digits;
        }
        return ++digits;
    }

    /**
     * Restarts the ticker: from the first character, one step per frame, with the position taken
     * from the next drawScrollingText call.
     */
    public final void resetTicker() {
        tickerChar = 0;
        tickerStep = 1;
        tickerX = -1;
        tickerY = -1;
    }

    // Draws the first line as a ticker when it is wider than the given width.
    private void drawScrollingText(TextRenderer textRenderer, int x, int y, int width, int color, int font) {
        graphics.setColor(color);
        setFontMetrics(font);
        // Text that fits is drawn plainly and leaves the ticker state untouched.
        if (textRenderer.lineWidths[0] <= width) {
            drawBytes(textRenderer.lines[0], x, y, font);
            return;
        }
        // After the last character has scrolled out, the text restarts at character 0 one cell
        // from the right edge and slides back in.
        if (tickerChar >= textRenderer.lines[0].length) {
            tickerChar = 0;
            tickerX = x + width - (fontWidth + 1);
            tickerY = y;
        }
        if (tickerX == -1) {
            tickerX = x;
        }

        if (tickerY == -1) {
            tickerY = y;
        }

        // Characters are assumed to be fontWidth + 1 wide: a 36-pixel box with the small font
        // shows seven at the left edge.
        int visible = (width - (tickerX - x)) / (fontWidth + 1);
        if (visible > textRenderer.lines[0].length) {
            visible = textRenderer.lines[0].length;
        }
        if (visible > textRenderer.lines[0].length - tickerChar) {
            visible = textRenderer.lines[0].length - tickerChar;
        }
        byte[] shown = new byte[visible];
        System.arraycopy(textRenderer.lines[0], tickerChar, shown, 0, visible);
        drawBytes(shown, tickerX, tickerY, font);
        // At the left edge the text advances by dropping leading characters; until it gets there
        // it moves left one cell per step.
        if (tickerX == x) {
            tickerChar += tickerStep;
        }
        else {
            tickerX -= tickerStep * (fontWidth + 1);
            if (tickerX <= x) {
                tickerX = x;
            }
        }
    }

    /**
     * drawRect covers width + 1 by height + 1 pixels, so passing width - 1 and height - 1 makes
     * the outline cover exactly width by height.
     */
    private void drawFrame(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.drawRect(x, y, width - 1, height - 1);
    }
}
