/*
 * Checks the main menu by sending key presses into the running canvas and reading the state it
 * reaches and the bytes it writes to record 1 of the "Driver" store. Before each test, mainMenu
 * puts the canvas back on state 17 with the cursor on row 0, so the row counts in pick start from
 * the top. pick and back pair each key with enough frames for the state to change. GameCanvas
 * fields are static and shared with the other test classes, so a test that sets flags for a save
 * clears them again at its end.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's items and screens, through keys into the running canvas, and the saved record. */
public class MenusTest {

    @BeforeClass
    public static void boot() throws Exception {
        // start returns at once when the game is already running, so every test class can call it
        // and the game boots only once.
        MicroEmu.start();
    }

    @Before
    public void mainMenu() {
        // The level and cursor are reset before the state is set, so a cursor left on another row
        // by an earlier test cannot shift the rows that pick counts.
        GameCanvas.menuLevel = 0;
        GameCanvas.menuCursor[0] = 0;
        GameCanvas.setState(17);
        MicroEmu.frames(3);
    }

    /** Moves the cursor down n rows and confirms; the main menu blinks the row before it opens it. */
    static void pick(int n) {
        for (int i = 0; i < n; i++)
            MicroEmu.press(-2);
        MicroEmu.press(-5);
        // Eight frames are enough for the blink to finish and the next screen to open. With n of
        // 0, the current row is confirmed without moving.
        MicroEmu.frames(8);
    }

    static void back(int expected) {
        MicroEmu.press(-7);
        MicroEmu.frames(2);
        assertEquals(expected, GameCanvas.state);
    }

    /**
     * The store is opened without creating it, so the game must already have saved once. Callers
     * index its bytes: 4 and 5 for the two toggles, and 8 onward for progress.
     */
    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("Driver", false);
        byte[] r = rs.getRecord(1);
        rs.closeRecordStore();
        return r;
    }

    @Test
    public void everyItemOpensItsScreenAndComesBack() {
        // Each pair is the number of rows down from the top and the state that row must open. For
        // example, {3, 36} means three down presses, a confirm, then state 36, and back must
        // return to 17.
        int[][] rows = {{3, 36}, {4, 20}, {5, 21}, {6, 22}};
        for (int i = 0; i < rows.length; i++) {
            mainMenu();
            pick(rows[i][0]);
            assertEquals(rows[i][1], GameCanvas.state);
            back(17);
        }
        // These are rows 0, 1 and 2 of the screen that row 5 opens (state 21). Each row's screen
        // must lead back to 21, not to the main menu.
        int[] extras = {48, 23, 49};
        for (int i = 0; i < extras.length; i++) {
            mainMenu();
            pick(5);
            pick(i);
            assertEquals(extras[i], GameCanvas.state);
            back(21);
        }
        mainMenu();
        // bookIndex is cleared so that the 2 checked below can only come from picking row 1 of the
        // district list.
        GameCanvas.bookIndex = 0;
        pick(3);
        pick(0);
        assertEquals("district list", 33, GameCanvas.state);
        pick(1);
        assertEquals(2, GameCanvas.bookIndex);
        assertEquals(36, GameCanvas.state);
        pick(0);
        assertEquals("set-up, offered once a district is chosen", 37, GameCanvas.state);
        // Two backs unwind two levels: set-up 37 to 36, then 36 to the main menu.
        back(36);
        back(17);
    }

    @Test
    public void aToggleInTheOptionsIsSavedAtOnce() throws Exception {
        pick(4);
        boolean sound = GameCanvas.soundOn;
        // The options screen opens with the cursor on the sound row, so one confirm toggles the
        // setting.
        MicroEmu.press(-5);
        assertEquals(!sound, GameCanvas.soundOn);
        // The byte holds the new value: if sound was on before the press, it is now off and byte 4
        // must read 0.
        assertEquals(sound ? 0 : 1, record()[4]);
        MicroEmu.press(-2);
        MicroEmu.press(-5);
        // The check compares against the field and not a fixed value, because earlier tests may
        // have left vibration either way.
        assertEquals(GameCanvas.vibrationOn ? 1 : 0, record()[5]);
        back(17);
    }

    @Test
    public void yesInTheResetQuestionClearsProgressAndStats() throws Exception {
        GameCanvas.money = 1234;
        GameCanvas.statWins = 5;
        GameCanvas.distanceDriven = 10240;
        GameCanvas.statScore = 999;
        GameCanvas.chapter = 1;
        GameCanvas.unlockedEpisodes[1] = 2;
        // This saves the made-up progress first, so that there is something for the reset to
        // clear.
        GameRenderer.persistState(true);
        RecordStore rs = RecordStore.openRecordStore("Driver", false);
        byte[] r = rs.getRecord(1);
        // Byte 8 is forced to 1 in the stored copy, so the reset must also clear bytes the save
        // itself may not have set.
        r[8] = 1;
        rs.setRecord(1, r, 0, r.length);
        rs.closeRecordStore();
        pick(4);
        // Three rows down, the fourth row of the options opens the question, state 39.
        for (int i = 0; i < 3; i++)
            MicroEmu.press(-2);
        MicroEmu.press(-5);
        assertEquals(39, GameCanvas.state);
        // One row down selects yes. Confirming it clears the progress and returns to the options
        // screen, state 20.
        MicroEmu.press(-2);
        MicroEmu.press(-5);
        assertEquals(20, GameCanvas.state);
        assertEquals(0, GameCanvas.money + GameCanvas.statWins + GameCanvas.statScore + GameCanvas.distanceDriven);
        assertEquals(0, GameCanvas.chapter + GameCanvas.unlockedEpisodes[1]);
        r = record();
        // Every byte from 8 through 36 must be zero after the reset.
        for (int i = 8; i < 37; i++)
            assertEquals("record byte " + i, 0, r[i]);
        back(17);
    }

    @Test
    public void persistStateRoundTripRestoresEveryField() throws Exception {
        // This save runs before chapter, stage and wave are changed, so bytes 8 to 13 hold the
        // resume point as it stood.
        GameRenderer.persistState(true);
        byte[] resume = new byte[6];
        System.arraycopy(record(), 8, resume, 0, 6);
        GameCanvas.language = 1;
        GameCanvas.soundVolume = 3;
        GameCanvas.unitsSetting = 2;
        GameCanvas.hintsOn = GameCanvas.soundOn = GameCanvas.vibrationOn = GameCanvas.introSeen = true;
        GameCanvas.bonusUnlocked = GameCanvas.extraUnlocked = true;
        GameCanvas.selectedCar = 1;
        GameCanvas.statScore = 123456;
        GameCanvas.money = 7890;
        GameCanvas.statWins = 12;
        GameCanvas.statRaces = 34;
        GameCanvas.distanceDriven = 1024 * 500;
        GameCanvas.playTimeSeconds = 3600;
        GameCanvas.lastTimeUpdate = GameCanvas.currentTime;
        GameCanvas.unlockedEpisodes[0] = 2;
        GameCanvas.awardThird = 7;
        GameCanvas.awardFlags[2] = 1;
        GameCanvas.revealedCells[71] = 5;
        GameCanvas.inGame = GameCanvas.progressValid = true;
        GameCanvas.chapter = GameCanvas.stage = GameCanvas.wave = 1;
        // persistState(true) writes the record. The zeroing that follows makes sure each value
        // checked later can only have come back from the load.
        assertTrue(GameRenderer.persistState(true));
        GameCanvas.language = GameCanvas.soundVolume = GameCanvas.unitsSetting = GameCanvas.selectedCar = 0;
        GameCanvas.hintsOn = GameCanvas.soundOn = GameCanvas.vibrationOn = GameCanvas.introSeen = false;
        GameCanvas.bonusUnlocked = GameCanvas.extraUnlocked = false;
        GameCanvas.statScore = GameCanvas.distanceDriven = GameCanvas.playTimeSeconds = 0;
        GameCanvas.money = GameCanvas.statWins = GameCanvas.statRaces = 0;
        GameCanvas.unlockedEpisodes[0] = GameCanvas.awardThird = GameCanvas.awardFlags[2] = GameCanvas.revealedCells[71] = 0;
        // persistState(false) reads the record back into the fields.
        assertTrue(GameRenderer.persistState(false));
        assertEquals(1, GameCanvas.language);
        assertEquals(3, GameCanvas.soundVolume);
        assertEquals(2, GameCanvas.unitsSetting);
        assertTrue(GameCanvas.hintsOn && GameCanvas.soundOn && GameCanvas.vibrationOn && GameCanvas.introSeen);
        assertTrue(GameCanvas.bonusUnlocked && GameCanvas.extraUnlocked);
        assertEquals(1, GameCanvas.selectedCar);
        assertEquals(123456, GameCanvas.statScore);
        assertEquals(7890, GameCanvas.money);
        assertEquals(12, GameCanvas.statWins);
        assertEquals(34, GameCanvas.statRaces);
        assertEquals(1024 * 500, GameCanvas.distanceDriven);
        assertEquals(3600, GameCanvas.playTimeSeconds);
        assertEquals(2, GameCanvas.unlockedEpisodes[0]);
        assertEquals(7, GameCanvas.awardThird);
        assertEquals(1, GameCanvas.awardFlags[2]);
        assertEquals(5, GameCanvas.revealedCells[71]);
        // Chapter, stage and wave come back as the bytes saved at the start of the test, not as
        // the 1 set before the second save.
        assertEquals("the trial never saves the resume point", resume[0], GameCanvas.chapter);
        assertEquals(resume[1], GameCanvas.stage);
        assertEquals(resume[2], GameCanvas.wave);
        // These flags are cleared so later tests do not start as if a game were under way.
        GameCanvas.inGame = GameCanvas.progressValid = false;
    }

    @Test
    public void helpPagesTurnAndStopAtTheEnds() {
        pick(6);
        assertEquals(22, GameCanvas.state);
        // last is the index of the final help page, and menuCursor[1] holds the current page.
        int last = GameCanvas.helpPages.length - 1;
        MicroEmu.press(-3);
        MicroEmu.frames(1);
        assertEquals(0, GameCanvas.menuCursor[1]);
        // A black pixel at 8, 202 means the left arrow is not drawn. The right arrow at 226, 202
        // must still be drawn.
        assertEquals("no left arrow on the first page", 0, MicroEmu.pixel(8, 202));
        assertNotEquals(0, MicroEmu.pixel(226, 202));
        // Two presses more than needed check that the page number stops at last and does not run
        // past it.
        for (int i = 0; i < last + 2; i++)
            MicroEmu.press(-4);
        MicroEmu.frames(1);
        assertEquals(last, GameCanvas.menuCursor[1]);
        assertEquals("no right arrow on the last page", 0, MicroEmu.pixel(226, 202));
        assertNotEquals(0, MicroEmu.pixel(8, 202));
        back(17);
    }
}
