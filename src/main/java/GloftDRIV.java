/*
 * Binds the MIDlet lifecycle to the one Game canvas. The first startApp builds it, sets state 1,
 * shows it and starts it. pauseApp only raises a pause flag. destroyApp stops the loop and sound
 * 0, and saves unless the run is a trial or survival game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the one canvas and starts its frame loop. */
public final class GloftDRIV extends MIDlet {

    static GloftDRIV instance;
    static Game game;

    public GloftDRIV() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again on resume after pauseApp, so the canvas is built only once.
        if (game == null) {
            game = new Game();
            GameCanvas.setState(1);
            Display.getDisplay(this).setCurrent(game);
            game.start();
        } else {
            Display.getDisplay(this).setCurrent(game);
        }
    }

    protected void pauseApp() {
        GameCanvas.fromPause = true;
    }

    protected void destroyApp(boolean unconditional) {
        Game.running = false;
        ResourceLoader.stopSound(0);
        if (!GameCanvas.trialVersion && !GameCanvas.survivalMode)
            GameRenderer.persistState(true);
    }
}
