import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts CasinoKing in MicroEmulator, in this JVM, and plays it with key codes as a player would. */
public final class Phone
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    public final CasinoKing midlet;
    public final CasinoCanvas canvas;
    public final GameLogic game;

    private Phone(CasinoKing midlet)
    {
        this.midlet = midlet;
        canvas = midlet.canvas;
        game = canvas.game;
    }

    /** The record stores live under home/.microemulator; the descriptor's properties come from a JAD written there. */
    public static Phone start(File home, String cheat) throws Exception
    {
        // Set before the emulator starts, so the record stores land in the test's folder.
        System.setProperty("user.home", home.getPath());
        File jad = new File(home, "CasinoKing.jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Casino King,,CasinoKing\nMIDlet-Name: Casino King\nMIDlet-Vendor: Casino King developers\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + "Default-Cheat: " + cheat + "\nDefault-Vendor-Key: NONE\nForce-Language: NONE\n");
        out.close();
        // a phone runs one MIDlet at a time, with its classes fresh: end the game loop of the one before
        for(Thread thread : Thread.getAllStackTraces().keySet())
            for(StackTraceElement frame : thread.getStackTrace())
                if(frame.getClassName().equals("CasinoCanvas") && frame.getMethodName().equals("run"))
                {
                    thread.stop();
                    // Waits for the old loop to end, so it cannot touch MessageBox after it is
                    // reset below.
                    thread.join();
                }
        // MessageBox is static and outlives the MIDlet before, so its box and id are cleared.
        MessageBox.close();
        MessageBox.setId(0);
        // Remembered so the wait below sees a new MIDlet, not the one still registered.
        final Object before = MIDletBridge.getCurrentMIDlet();
        // The system class loader lets the test cast the MIDlet to CasinoKing and read its fields;
        // with another loader the instanceof check would never hold.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320",
                "--propertiesjad", jad.getPath(), "CasinoKing" });
        waitUntil("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet() instanceof CasinoKing && ((CasinoKing) MIDletBridge.getCurrentMIDlet()).canvas != null);
        return new Phone((CasinoKing) MIDletBridge.getCurrentMIDlet());
    }

    /** Starts and goes to the main menu: English on a first start, sound off, the title. */
    public static Phone toMainMenu(File home, String cheat) throws Exception
    {
        Phone phone = start(home, cheat);
        // State -3, the language question, comes only on a first start; later starts go to -2.
        waitUntil("the language or sound question", () -> (phone.canvas.state == -3 || phone.canvas.state == -2) && !CasinoCanvas.loading);
        if(phone.canvas.state == -3)
            phone.press(FIRE);
        phone.waitState(-2);
        phone.press(RIGHT_SOFT);
        phone.waitState(1);
        // Waits for the title animation to reach tick 16 before the key that leaves it.
        phone.waitUntil("the title is ready", () -> phone.canvas.animTick > 15);
        phone.press('5');
        phone.waitState(2);
        return phone;
    }

    /** Answers every box that comes up until the casino map is quiet: no box, no event, no command menu. */
    public void closeBoxes() throws InterruptedException
    {
        // Quiet must hold for ten checks in a row, about 300 ms, within 90 seconds.
        long end = System.currentTimeMillis() + 90000;
        int quiet = 0;
        while(quiet < 10)
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("the map never got quiet");
            boolean open = MessageBox.isOpen();
            if(open && !CasinoCanvas.loading)
                press(FIRE);
            else if(game.mode == 21 && !CasinoCanvas.loading)
                press(CLEAR);
            // Any box, event in the queue, other mode or loading starts the count again.
            quiet = !open && game.mode == 20 && game.queueTop == -1 && !CasinoCanvas.loading ? quiet + 1 : 0;
            Thread.sleep(30);
        }
    }

    /** Plays on, answering the boxes that come up, until the condition holds. */
    public void playUntil(String what, BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 120000;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out playing until " + what);
            if(MessageBox.isOpen() && !CasinoCanvas.loading)
                press(FIRE);
            Thread.sleep(30);
        }
    }

    /** Opens the command menu on the quiet map and chooses an item of one of its lists. */
    public void command(int list, int item) throws InterruptedException
    {
        closeBoxes();
        press(LEFT_SOFT);
        // Waits until every row of the opening menu is shown before moving the cursor.
        waitUntil("the command menu opens", () -> game.mode == 21 && game.menuRowsShown[0] == game.getMaxCount(0, game.currentMenu));
        while(canvas.input.rowCursors[0] != list)
            press(DOWN);
        press(RIGHT);
        // Same for the list: cursor moves only once all its rows are shown.
        waitUntil("the list opens", () -> game.menuLevel == 1 && game.menuRowsShown[1] == game.getMaxCount(1, game.currentMenu));
        while(canvas.input.rowCursors[1] != item)
            press(DOWN);
        press(FIRE);
    }

    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException
    {
        // Gives up after 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting until " + what);
            Thread.sleep(10);
        }
    }

    public void waitState(int state) throws InterruptedException
    {
        try
        {
            waitUntil("state " + state, () -> canvas.state == state && !CasinoCanvas.loading);
        }
        catch(AssertionError error)
        {
            throw new AssertionError(error.getMessage() + ", still in state " + canvas.state + (CasinoCanvas.loading ? ", loading" : ""));
        }
    }

    /** Presses each key once the game takes keys, and waits until its frame has handled it. */
    public void press(int... keys) throws InterruptedException
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        for(int key : keys)
        {
            boolean taken = false;
            while(!taken)
            {
                // keyCode -256 means no key is pending; a new key is sent only then and after a
                // drawn frame.
                waitUntil("the game takes keys", () -> canvas.input.frameDrawn && canvas.input.keyCode == -256 && !CasinoCanvas.loading);
                // the game loop runs under the canvas lock: holding it, the key is seen before a frame handles it
                synchronized(canvas)
                {
                    display.keyPressed(key);
                    // A key not seen within a second is released and sent again.
                    long end = System.currentTimeMillis() + 1000;
                    while(!taken && System.currentTimeMillis() < end)
                    {
                        taken = canvas.input.keyCode != -256;
                        Thread.sleep(2);
                    }
                }
                // Released outside the lock, so the game loop can run meanwhile.
                display.keyReleased(key);
            }
            // handled again once the frame that took the key is drawn, unless the key ended the MIDlet
            waitUntil("key " + key + " is handled", () -> canvas.input.keyCode == -256
                    && (canvas.input.frameDrawn || MIDletBridge.getCurrentMIDlet() != midlet));
        }
    }
}
