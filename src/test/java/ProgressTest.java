import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** The flows from the menu into play, the results and the progression, the trial's end. */
public class ProgressTest {

    @BeforeClass
    public static void boot() throws Exception {
        MicroEmu.start();
        // the driving's talk table (its job) is read by the HUD of the wipe and the reports
        if (GameCanvas.talkIds == null)
            GameCanvas.talkIds = new int[9];
    }

    /** Presses fire until the state leaves s (a scene's pages, the reward items). */
    private static void pressThrough(int s) {
        // At most 20 presses, three frames apart, so a stuck state ends the loop.
        for (int i = 0; i < 20 && GameCanvas.state == s; i++) {
            MicroEmu.frames(3);
            MicroEmu.press(-5);
        }
    }

    /** Starts a flow at its state and plays the intro scene into the level's first panel. */
    private static void startFlow(int flow) {
        // Every flow here starts a new episode: intro scene (67), then load (62), then two frames
        // into the briefing.
        GameCanvas.setState(flow);
        assertTrue("intro of a new episode", MicroEmu.until(67, 200));
        pressThrough(67);
        assertTrue(MicroEmu.until(62, 50));
        MicroEmu.frames(2);
    }

    @Test
    public void stageFinishedInPlayLeadsThroughResultsToTheNextStage() {
        startFlow(46);
        assertEquals(77, GameCanvas.state);
        assertEquals(GameCanvas.stageMissions[0][0], GameCanvas.currentLevel);
        int money = GameCanvas.money;
        // Stage finished (71): two presses start the wipe (64), then outro (68), rewards (66) and
        // the next stage's objective (74).
        GameCanvas.setState(71);
        MicroEmu.frames(2);
        MicroEmu.press(-5);
        MicroEmu.press(-5);
        assertEquals("wipe to the outro", 64, GameCanvas.state);
        assertTrue(MicroEmu.until(68, 40));
        pressThrough(68);
        assertEquals("rewards", 66, GameCanvas.state);
        pressThrough(66);
        assertTrue(MicroEmu.until(74, 60));
        assertEquals(1, GameCanvas.stage);
        assertEquals(0, GameCanvas.wave);
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(GameCanvas.stageMissions[1][0], GameCanvas.currentLevel);
        // The finished stage adds 1000.
        assertEquals("cash reward", money + 1000, GameCanvas.money);
    }

    @Test
    public void failureRetriesTheLevelWithThePenalty() {
        startFlow(46);
        int start = GameCanvas.player.position;
        // The player is moved 6 tiles so that the reload shows the level starting over.
        GameCanvas.player.position += 6;
        GameCanvas.setState(70);
        MicroEmu.frames(2);
        MicroEmu.press(-5);
        assertEquals("briefing again", 77, GameCanvas.state);
        // Retry adds 200 penalty points and counts one retry.
        assertEquals(200, GameCanvas.penaltyPoints);
        assertEquals(1, GameCanvas.retryCount);
        assertEquals("level reloaded", start, GameCanvas.player.position);
    }

    @Test
    public void trialStopsAfterLevelTwoAndSavesNoProgress() throws Exception {
        // Category 0, item 2 makes trial flow 47 begin at level index 2.
        GameCanvas.selectedCategory = 0;
        GameCanvas.selectedItem = 2;
        startFlow(47);
        assertEquals(2, GameCanvas.levelIndex);
        GameCanvas.setState(71);
        MicroEmu.frames(2);
        MicroEmu.press(-5);
        MicroEmu.press(-5);
        // The trial goes to the loading screen (13) and then the main menu (17) instead of the
        // results.
        assertEquals("back to the menu", 13, GameCanvas.state);
        assertEquals(17, GameCanvas.nextScreen);
        RecordStore rs = RecordStore.openRecordStore("Driver", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        // Bytes 8 to 10 of the record stay zero: the trial saved no resume point.
        assertEquals("no resume point", 0, record[8] | record[9] | record[10]);
        GameCanvas.setState(45);
        assertTrue(MicroEmu.until(67, 200));
        assertEquals("continue starts over", 0, GameCanvas.stage);
    }

    /** Rewards (66): a for-sale item after a gadget in one list, and one from a stage's alternate list, priced from it. */
    @Test
    public void rewardsOfBothPanelHeightsAndOfTheAlternateListAreGranted() {
        // The lists are static and shared, so both are put back in the finally block even if an
        // assert fails.
        int[] list = GameCanvas.itemIds[0];
        int[] alternate = GameCanvas.itemIdsAlt[1];
        try {
            GameCanvas.chapter = GameCanvas.stage = GameCanvas.wave = 0;
            GameCanvas.levelIndex = 1;
            // Item 1 gives a gadget (bit 3 of ownedGadgets), item 2 a for-sale item (bit 6 of the
            // slot's owned bits).
            GameCanvas.itemIds[0] = new int[] {1, 2};
            GameCanvas.ownedGadgets = GameCanvas.ownedByPlayer[GameCanvas.currentSlot()] = 0;
            GameCanvas.setState(66);
            pressThrough(66);
            assertEquals("the gadget", 1 << 3, GameCanvas.ownedGadgets);
            assertEquals("then the taller for-sale panel", 1 << 6, GameCanvas.ownedByPlayer[GameCanvas.currentSlot()]);
            // level index 0 has no list: stage 2's alternate list gives the item, charged at its price
            GameCanvas.stage = 2;
            GameCanvas.levelIndex = 0;
            // Stage 2 reads entry 1 of the alternate counts and list.
            GameCanvas.rewardCountsAlt[1] = 1;
            GameCanvas.itemIdsAlt[1] = new int[] {2};
            GameCanvas.money = 1000;
            GameCanvas.ownedByPlayer[GameCanvas.currentSlot()] = 0;
            GameCanvas.setState(66);
            pressThrough(66);
            assertEquals(1 << 6, GameCanvas.ownedByPlayer[GameCanvas.currentSlot()]);
            assertEquals(1000 - GameCanvas.prices[2], GameCanvas.money);
        } finally {
            GameCanvas.itemIds[0] = list;
            GameCanvas.rewardCountsAlt[1] = 0;
            GameCanvas.itemIdsAlt[1] = alternate;
            GameCanvas.stage = GameCanvas.levelIndex = 0;
        }
    }

    /** Chapter 1 begun behind the trial gate (44) loads its own bank "/4" 4 and drives its first level. */
    @Test
    public void theSecondChapterLoadsAndDrivesItsOwnLevel() {
        GameCanvas.chapter = 1;
        GameCanvas.stage = GameCanvas.wave = 0;
        startFlow(44);
        // Put back right after the flow has read it, so later tests start at chapter 0.
        GameCanvas.chapter = 0;
        assertEquals(77, GameCanvas.state);
        // Chapter 1 loads its own bank, 4.
        assertEquals(4, GameCanvas.levelBank);
        MicroEmu.press(-5);
        for (int i = 0; i < 10 && GameCanvas.stateTimer < 145; i++)
            MicroEmu.frames(1);
        MicroEmu.press(-5);
        assertTrue(MicroEmu.until(86, 60));
        assertEquals("the harbor start", 9, GameCanvas.player.track);
        assertEquals("its first checkpoint", 10, GameCanvas.targetTrack);
    }
}
