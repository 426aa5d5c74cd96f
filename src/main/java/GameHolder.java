import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the program's start. It creates the game canvas and shows it.
 */
public class GameHolder extends MIDlet {
    static Display display;
    static MainGameCanvas canvas;
    private static GameHolder running;

    protected void startApp() {
        // A resumed MIDlet keeps its canvas; a new one starts a new game.
        if (running != this) {
            running = this;
            display = Display.getDisplay(this);
            canvas = new MainGameCanvas();
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void exit() {
        running.notifyDestroyed();
    }
}
