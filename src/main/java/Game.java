/*
 * MIDlet entry point that builds the GameCanvas engine on the current Display, shows it on start,
 * pauses it on pause, and on exit clears the screen and drops the engine.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Game extends MIDlet {

    Display display;
    GameCanvas engine = null;

    public Game() {
        display = Display.getDisplay(this);
        engine = new GameCanvas(this, display);
    }

    public void startApp() throws MIDletStateChangeException {
        // Start brings the canvas forward only while engineRunning is set.
        if (engine.engineRunning) {
            engine.show();
        }
    }

    public void pauseApp() {
        engine.pauseGame();
        notifyPaused();
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        engine = null;
    }
}
