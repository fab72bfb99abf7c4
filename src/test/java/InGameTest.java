/*
 * Before each test a new game is driven from state 46 into play (86). Tests then cover the pause
 * screen 55, the rows of the in-game menu 56 and the units option, including its saved record. Key
 * -6 opens the menu, -7 pauses or backs out, -2 moves down a row and -5 confirms.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Pause 55, the in-game menu 56 and its screens (53, 54, 57, 58, 61, the map 80), from play. */
public class InGameTest {

    @BeforeClass
    public static void boot() throws Exception {
        MicroEmu.start();
        GameCanvas.hintsOn = false;
    }

    /** A new game as the main menu starts it, driven up to play (86). */
    @Before
    public void drive() {
        GameCanvas.setState(46);
        assertTrue(MicroEmu.until(67, 200));
        // Screen 67 is confirmed up to 20 times, three frames apart, until the game leaves it.
        for (int i = 0; i < 20 && GameCanvas.state == 67; i++) {
            MicroEmu.frames(3);
            MicroEmu.press(-5);
        }
        assertTrue(MicroEmu.until(77, 50));
        // Once 77 is reached, play is entered directly; the -1 press that follows must not leave
        // 86.
        GameCanvas.setState(86);
        MicroEmu.frames(1);
        MicroEmu.press(-1);
        MicroEmu.frames(3);
        assertEquals(86, GameCanvas.state);
    }

    /** Right soft key in the menu: back to play (53 -> 86). */
    private static void resume() {
        MicroEmu.press(-7);
        assertTrue(MicroEmu.until(86, 3));
    }

    /** Opens the in-game menu and confirms row n. */
    private static void menuRow(int n) {
        MicroEmu.press(-6);
        assertEquals(56, GameCanvas.state);
        for (int i = 0; i < n; i++)
            MicroEmu.press(-2);
        MicroEmu.press(-5);
    }

    private static int[] distanceText() {
        // Samples an 80×14 block at (96,275), where the distance text appears; pixel i is at
        // column i%80, row i/80.
        int[] px = new int[80 * 14];
        for (int i = 0; i < px.length; i++)
            px[i] = MicroEmu.pixel(96 + i % 80, 275 + i / 80);
        return px;
    }

    @Test
    public void pauseThenResumeReturnsToPlayAsItWas() {
        Actor p = GameCanvas.player;
        // Saved so that pausing and resuming can be shown to leave the player and the clock
        // untouched.
        int track = p.track, pos = p.position, fraction = p.fraction, time = GameCanvas.timeLeft;
        MicroEmu.press(-7);
        assertEquals(55, GameCanvas.state);
        MicroEmu.frames(20);
        MicroEmu.press(-7);
        assertTrue(MicroEmu.until(86, 3));
        assertEquals(track, p.track);
        assertEquals(pos, p.position);
        assertEquals(fraction, p.fraction);
        assertEquals("the clock stood still", time, GameCanvas.timeLeft);
        menuRow(0);
        assertTrue("resume row", MicroEmu.until(86, 3));
        assertEquals(pos, p.position);
        // Hiding the canvas during play should bring up the in-game menu, and showing it again
        // clears fromPause.
        GloftDRIV.game.hideNotify();
        MicroEmu.frames(3);
        assertEquals("hidden by the phone: the in-game menu", 56, GameCanvas.state);
        GloftDRIV.game.showNotify();
        MicroEmu.frames(1);
        assertFalse(GameCanvas.fromPause);
        resume();
    }

    @Test
    public void everyMenuRowOpensItsScreenAndComesBack() {
        menuRow(1);
        MicroEmu.frames(1);
        // Row 1 shows pause 55 with inGameMenu set; -6 returns to the menu and clears it.
        assertEquals("info page kept by the pause", 55, GameCanvas.state);
        assertTrue(GameCanvas.inGameMenu);
        MicroEmu.press(-6);
        assertEquals(56, GameCanvas.state);
        assertFalse(GameCanvas.inGameMenu);
        // Rows 2, 4 and 5 each ask for confirmation (57); -5 there answers no and returns to 56.
        int[] rows = {2, 4, 5};
        for (int i = 0; i < rows.length; i++) {
            resume();
            menuRow(rows[i]);
            assertEquals("confirm", 57, GameCanvas.state);
            MicroEmu.press(-5);
            assertEquals("no", 56, GameCanvas.state);
        }
        resume();
        menuRow(6);
        assertEquals("map", 80, GameCanvas.state);
        MicroEmu.frames(3);
        assertEquals(80, GameCanvas.state);
        MicroEmu.press(-5);
        assertEquals(56, GameCanvas.state);
        resume();
        menuRow(7);
        assertEquals("help", 61, GameCanvas.state);
        // In help, -5 turns a page, -7 goes back to the first page, and a second -7 leaves for the
        // menu.
        MicroEmu.press(-5);
        MicroEmu.press(-7);
        assertEquals("back to the first page", 61, GameCanvas.state);
        MicroEmu.press(-7);
        assertEquals(56, GameCanvas.state);
    }

    @Test
    public void unitsSwitchedInTheOptionsChangeTheDistanceAndAreSaved() throws Exception {
        boolean metric = GameCanvas.metricUnits;
        int[] before = distanceText();
        menuRow(3);
        assertEquals(58, GameCanvas.state);
        // Two moves down and a confirm flip the units. The option is saved at once: byte 6 of
        // record 1 in "Driver" is 1 when metric is on, so a metric start reads 0 after the flip.
        MicroEmu.press(-2);
        MicroEmu.press(-2);
        MicroEmu.press(-5);
        assertEquals(!metric, GameCanvas.metricUnits);
        RecordStore rs = RecordStore.openRecordStore("Driver", false);
        byte[] r = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(metric ? 0 : 1, r[6]);
        MicroEmu.press(-7);
        resume();
        MicroEmu.frames(2);
        assertFalse("the distance shows the other unit", java.util.Arrays.equals(before, distanceText()));
        // Restores and saves the original setting; unitsSetting is expected to still hold the
        // flipped value.
        GameCanvas.metricUnits = metric;
        GameRenderer.persistState(false);
        assertEquals("read back at start-up", !metric, GameCanvas.unitsSetting != 0);
    }
}
