/*
 * MIDlet entry that keeps one static canvas: the first startApp builds and initializes it, later
 * calls resume and repaint it, and each call makes it the current display; pauseApp raises the
 * canvas's static paused flag before reporting the pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftAMAR extends MIDlet
{
    public static GloftAMAR instance;
    public static GameCanvas canvas;

    public GloftAMAR()
    {
        instance = this;
    }

    public final void startApp()
    {
        if (canvas == null)
        {
            canvas = new GameCanvas();
            canvas.init();
        }
        else
        {
            // The host may resume without showNotify; the loop stopped while paused, so restart it.
            canvas.showNotify();
            canvas.repaint();
        }

        Display display = Display.getDisplay(this);
        // setCurrent runs only when the canvas is not already shown.
        if (display.getCurrent() != canvas)
        {
            display.setCurrent(canvas);
        }
    }

    public final void pauseApp()
    {
        GameCanvas.paused = true;
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
