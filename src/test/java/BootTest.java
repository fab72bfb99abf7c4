/*
 * Checks start-up from the MIDlet to the main menu, the resets done by setState, the state
 * dispatcher and per-frame key timing. All tests share one game started in boot and its static
 * GameCanvas state, so some tests put state 17 or menuLevel back before returning.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up from the MIDlet to the main menu, the dispatcher, setState and the keys. */
public class BootTest {

    @BeforeClass
    public static void boot() throws Exception {
        MicroEmu.start();
    }

    @Test
    public void startsAndReachesTheMainMenu() {
        // The first eight states visited after start, in order, end at the main menu 17.
        assertEquals("[1, 2, 3, 4, 13, 15, 16, 17]", MicroEmu.visited.subList(0, 8).toString());
        GameCanvas.setState(17);
        GameCanvas.menuCursor[0] = 0;
        MicroEmu.frames(3);
        // Key -2 moves the cursor down one row and -1 back up; the frames between let the loop
        // read each press.
        MicroEmu.press(-2);
        MicroEmu.frames(2);
        assertEquals(1, GameCanvas.menuCursor[0]);
        MicroEmu.press(-1);
        MicroEmu.frames(2);
        assertEquals(0, GameCanvas.menuCursor[0]);
    }

    @Test
    public void setStateZeroesTheStepsAndKeepsTheMenuAndLoadState() {
        GameCanvas.stateStep = 5;
        GameCanvas.subState = 3;
        GameCanvas.phase = 2;
        GameCanvas.stateTimer = 7;
        GameCanvas.loadStep = 4;
        GameCanvas.menuLevel = 1;
        GameCanvas.needsRedraw = GameCanvas.firstEntry = false;
        // The two-argument form also sets nextScreen. It zeroes the four step counters, leaves
        // loadStep and menuLevel alone, and raises needsRedraw and firstEntry.
        GameCanvas.setState(13, 15);
        assertEquals(13, GameCanvas.state);
        assertEquals(15, GameCanvas.nextScreen);
        assertEquals(0, GameCanvas.stateStep + GameCanvas.subState + GameCanvas.phase + GameCanvas.stateTimer);
        assertEquals(4, GameCanvas.loadStep);
        assertEquals(1, GameCanvas.menuLevel);
        assertTrue(GameCanvas.needsRedraw && GameCanvas.firstEntry);
        GameCanvas.menuLevel = 0;
    }

    @Test
    public void theDispatcherStopsAtThePieceThatHandlesTheState() throws Exception {
        // State 49 should set invalidState and unhandledSubMenuState but not invalidScreen.
        GameCanvas.setState(49);
        Game.updateFrame();
        assertTrue(GameCanvas.invalidState && GameCanvas.unhandledSubMenuState);
        assertFalse(GameCanvas.invalidScreen);
        assertFalse("first-frame flags are cleared", GameCanvas.firstEntry);
        GameCanvas.setState(17);
        MicroEmu.frames(3);
    }

    @Test
    public void aKeyIsNewForOneFrameEvenWhenReleasedBeforeIt() {
        // Pressed and released within one frame, key 13 still reads negative (new) until the next
        // frame, then 0.
        GloftDRIV.game.keyPressed('7');
        GloftDRIV.game.keyReleased('7');
        assertTrue(GameCanvas.keyStates[13] < 0);
        assertTrue(GameCanvas.anyKeyPressed());
        MicroEmu.frames(1);
        assertEquals(0, GameCanvas.keyStates[13]);
        GloftDRIV.game.keyPressed(-3);
        MicroEmu.frames(1);
        // After one frame, -3 is held (positive) but not new. Six more frames make isKeyPressed
        // true again by auto-repeat, and it stops after release.
        assertTrue("held", GameCanvas.keyStates[3] > 0 && !GameCanvas.isKeyPressed(3));
        MicroEmu.frames(6);
        assertTrue("auto-repeat", GameCanvas.isKeyPressed(3));
        GloftDRIV.game.keyReleased(-3);
        MicroEmu.frames(1);
        assertFalse(GameCanvas.isKeyPressed(3));
    }
}
