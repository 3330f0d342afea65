/*
 * Boots the game: the first startApp makes one full-screen GameCanvas, shows it and runs it on its
 * own thread, and later calls leave it alone.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start the host calls: the first startApp shows the game full-screen and starts its thread.
 */
public class CMIDlet extends MIDlet {
    public static CMIDlet midlet;
    GameCanvas canvas;

    protected void startApp() {
        // The null check keeps a resume after pauseApp from building a second canvas and starting
        // a second game thread.
        if (canvas == null) {
            midlet = this;
            canvas = new GameCanvas();
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    /**
     * GameCanvas.run calls this when the player quits.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
