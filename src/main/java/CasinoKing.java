/*
 * MIDlet entry point that, on the first startApp only, builds one CasinoCanvas, runs it on its own
 * thread, then shows it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CasinoKing extends MIDlet
{
    public CasinoCanvas canvas;

    public void startApp()
    {
        // startApp runs again on resume, so this check keeps a single canvas and thread.
        if(canvas == null)
        {
            canvas = new CasinoCanvas(this);
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }
}
