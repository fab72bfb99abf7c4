/*
 * Runs the game's one screen: every frame is drawn into a 240x320 off-screen image that paint
 * copies to the display, on a thread that calls frame about every 55 ms. Key events map device
 * codes to keyStates slots, where -1 marks a press no frame has seen yet; frame turns it into 1
 * and then counts the frames it is held. frame updates the shared clocks, runs the state handlers
 * through updateFrame, then ages the keys.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The one canvas: the off-screen picture, key events, the frame loop and the state dispatcher. */
final class Game extends GameCanvas implements Runnable {

    static boolean running;
    private final Image backBuffer;
    /**
     * Marks a key let go before any frame saw its press, so the press still counts for one frame
     * and is cleared afterwards.
     */
    private static final boolean[] released = new boolean[20];
    private long lastFrame;
    private static boolean hidden;

    Game() {
        setFullScreenMode(true);
        backBuffer = Image.createImage(240, 320);
        graphics = backBuffer.getGraphics();
    }

    protected void paint(Graphics g) {
        g.drawImage(backBuffer, 0, 0, 20);
    }

    /** Key code to keyStates index, or 0 for keys the game does not use. */
    private int keyIndex(int code) {
        // Digits go to slots 6..15; for example '3' gives 9.
        if (code >= '0' && code <= '9')
            return 6 + code - '0';
        switch (code) {
        case '*': return 16;
        case '#': return 17;
        case -6: return 18;
        case -7: return 19;
        }
        int action = 0;
        // getGameAction throws IllegalArgumentException for a code that is not a valid key code,
        // so such keys are ignored.
        try {
            action = getGameAction(code);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
        case UP: return 1;
        case DOWN: return 2;
        case LEFT: return 3;
        case RIGHT: return 4;
        case FIRE: return 5;
        }
        return 0;
    }

    protected void keyPressed(int code) {
        int key = keyIndex(code);
        if (key > 0) {
            keyStates[key] = -1;
            released[key] = false;
            // Restarts the 250 ms hold delay of isKeyPressed from this press.
            keyRepeat = 0;
        }
    }

    protected void keyReleased(int code) {
        int key = keyIndex(code);
        if (key > 0) {
            // Still -1 means no frame has seen the press yet, so clearing it now would lose it.
            if (keyStates[key] < 0)
                released[key] = true;
            else
                keyStates[key] = 0;
        }
    }

    /** The app was interrupted: fixed frame step, play goes to the in-game menu, loads restart. */
    protected void hideNotify() {
        fromPause = true;
        hidden = true;
        ResourceLoader.stopSound(0);
    }

    protected void showNotify() {
        hidden = false;
        needsRedraw = menuInit = entering = screenChanged = repaintAll = true;
    }

    /** Starts the frame loop in its own thread. */
    void start() {
        running = true;
        lastFrame = System.currentTimeMillis();
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            frame(start);
            repaint();
            serviceRepaints();
            // Paces frames to 55 ms with at least a 5 ms sleep; a frame that took 52 ms still
            // sleeps 5.
            long wait = 55 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
        // State -1 stops the loop (frame clears running), and the app then ends.
        if (state == -1)
            GloftDRIV.instance.notifyDestroyed();
    }

    /** One frame: clocks, the state handlers, then key ageing. */
    void frame(long now) {
        currentTime = now;
        frameDelta = (int) (now - lastFrame);
        // The cap keeps a long stall from moving the game in one jump: a 1 s gap counts as 200 ms.
        if (frameDelta > 200)
            frameDelta = 200;
        lastFrame = now;
        frameCount += frameDelta;
        animFrame++;
        keyRepeat += frameDelta;
        // Read before the handlers so that fromPause stays set for one whole frame after the app
        // is shown again.
        boolean resumed = fromPause && !hidden;
        try {
            updateFrame();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (resumed)
            fromPause = false;
        if (state == -1)
            running = false;
        for (int i = 0; i < keyStates.length; i++) {
            if (released[i]) {
                keyStates[i] = 0;
                released[i] = false;
            } else if (keyStates[i] != 0)
                keyStates[i] = keyStates[i] < 0 ? 1 : keyStates[i] + 1;
        }
    }

    /** The dispatcher: each state handler runs in turn until one has handled the state. */
    static void updateFrame() throws Exception {
        boolean first = firstEntry;
        // Each handler sets its flag when it does not handle the state, which passes control to
        // the next one.
        invalidState = unhandledSubMenuState = invalidScreen = unhandledRewardState = unhandledState = false;
        GameScreen.update();
        if (invalidState) {
            GameScreen.updateSubMenuState();
            if (unhandledSubMenuState) {
                GameScreen.updateLoadingState();
                if (invalidScreen) {
                    // The same flag is reused by the next handler, so it is cleared first.
                    invalidScreen = false;
                    GameScreen.updateInGameMenuState();
                    if (invalidScreen) {
                        GameScreen.updateRewardState();
                        // State 66 stops the chain here even when the reward handler leaves it
                        // unhandled.
                        if (unhandledRewardState && state != 66) {
                            GameScreen.updateStageState();
                            if (unhandledState) {
                                unhandledState = false;
                                GameScreen.updateTipPanelState();
                                if (unhandledState)
                                    GameScreen.updateGameplay();
                            }
                        }
                    }
                }
            }
        }
        // Read at the start of the frame, so the handlers see these flags during the whole first
        // frame of a state.
        if (first) {
            firstEntry = clearCounters = stateChanged = false;
        }
    }
}
