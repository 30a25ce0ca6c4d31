/*
 * Starts the game and keeps it running across lifecycle changes. The constructor registers the
 * MIDlet statically, shows the canvas and runs it on its own thread. startApp and pauseApp both
 * set a new screen when none is current and reset the canvas timers. Pausing also flags the canvas
 * and empties any buffered key history.
 */
package app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameScreen;
import unnamed.MatchCanvas;

public class GameMidlet extends MIDlet {

    public static GameMidlet instance;
    public MatchCanvas canvas;

    public GameMidlet() {
        instance = this;
        canvas = new MatchCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        canvas = null;
    }

    public void pauseApp() {
        canvas.paused = true;
        if (MatchCanvas.keyHistory != null) {
            MatchCanvas.keyHistory.clear();
        }
        if (MatchCanvas.currentScreen == null) {
            canvas.setScreen(new GameScreen((byte) 4), false);
        }
        MatchCanvas.resetTimers();
    }

    public void startApp() throws MIDletStateChangeException {
        if (MatchCanvas.currentScreen == null) {
            canvas.setScreen(new GameScreen((byte) 4), false);
        }
        MatchCanvas.resetTimers();
    }
}
