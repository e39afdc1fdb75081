/*
 * Ties the MIDlet lifecycle to GameCanvas: the first start builds the canvas, shows it and queues
 * its run on the display. Later starts only resume after a pause, and destroyApp clears
 * gameThread, which Phone.quit polls for.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCCUN extends MIDlet {

    private boolean paused;

    public final void startApp() {
        if (GameCanvas.instance == null) {
            GameCanvas.midlet = this;
            GameCanvas canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            GameCanvas.gameThread = new Thread(canvas);
            GameCanvas.display.callSerially(canvas);
        } else if (paused) {
            paused = false;
            GameCanvas.runState(GameCanvas.stateTop, 7);
        }
    }

    public final void pauseApp() {
        // The paused flag lets each pause reach the game once, and lets startApp tell a resume
        // from the first start.
        if (GameCanvas.instance != null && !paused) {
            paused = true;
            GameCanvas.runState(GameCanvas.stateTop, 6);
        }
    }

    public final void destroyApp(boolean unconditional) {
        GameCanvas.gameThread = null;
        notifyDestroyed();
    }
}
