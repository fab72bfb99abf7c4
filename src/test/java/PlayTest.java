/*
 * Checks driving on level 0: the car's movement, the choice of road at a junction, routes over the
 * whole map, checkpoints, the countdown and lives. Before each test the level is loaded through
 * states 51 and 62 up to the briefing, 77. Tests then force state 86 and place the player directly
 * on a road with put. HUD checks compare screen pixels with colours read from the turn-prompt
 * sprite sheet, which lays its animations side by side in 24-pixel cells. Hints are off for the
 * class, so the hint panel (79) appears only in the test that turns it on.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Driving (states 77, 74, 81, 86): the mover, the route, the target and the end of a level. */
public class PlayTest {

    @BeforeClass
    public static void boot() throws Exception {
        MicroEmu.start();
        // With hints on, the level would open the hint panel (79) instead of driving (86), as the
        // last test shows.
        GameCanvas.hintsOn = false;
    }

    /** Level 0 (mode 5, four checkpoints) loaded as the progress flow does, up to its briefing. */
    @Before
    public void loadFirstLevel() {
        GameCanvas.chapter = GameCanvas.stage = GameCanvas.wave = 0;
        // The load starts with step 0 at state 51 and stops at resumeState 62. One more frame then
        // moves on to the briefing.
        GameCanvas.resumeState = 62;
        GameCanvas.loadStep = 0;
        GameCanvas.setState(51);
        assertTrue(MicroEmu.until(62, 50));
        MicroEmu.frames(1);
        assertEquals(77, GameCanvas.state);
    }

    private static void drive() {
        // Forcing state 86 plays the intro (81) first. The press with key -1 ends it and returns
        // to 86.
        GameCanvas.setState(86);
        MicroEmu.frames(1);
        assertEquals("intro", 81, GameCanvas.state);
        MicroEmu.press(-1);
        assertEquals(86, GameCanvas.state);
    }

    /** Puts the player on the road on side e of node n, at tile pos. */
    private static Actor put(int n, int e, int pos) {
        Actor p = GameCanvas.player;
        // enter(n, e) places the car at the junction side. Setting position and clearing fraction
        // then puts it exactly at the start of tile pos.
        p.enter(n, e);
        p.position = pos;
        p.fraction = 0;
        return p;
    }

    /** Colour of the turn prompt of turnPromptSprite animation a at x, y of its 24 x 24 picture. */
    private static int teamColour(int a, int x, int y) throws Exception {
        // Animation a starts at column a * 24 of the sheet. For example, a = 6 and x = 19 read
        // column 163.
        return javax.imageio.ImageIO.read(new java.io.File("src/main/resources/1/21.png")).getRGB(a * 24 + x, y) & 0xffffff;
    }

    private static int teamColour(int a) throws Exception {
        return teamColour(a, 12, 12);
    }

    /** Frames out of 10 that show the turn-around arrow (turnPromptSprite animation 6) at 120, 210. */
    private static int wrongWayFrames() throws Exception {
        // The sample pixel is 19, 10 of animation 6. On screen the sprite is centred at 120, 210,
        // so that pixel lands at 127, 208.
        int arrow = teamColour(6, 19, 10);
        int n = 0;
        for (int i = 0; i < 10; i++) {
            MicroEmu.frames(1);
            if (MicroEmu.pixel(120 - 12 + 19, 210 - 12 + 10) == arrow)
                n++;
        }
        return n;
    }

    @Test
    public void briefingObjectiveThenTheCarDrivesAndTheClockRuns() {
        MicroEmu.press(-5);
        assertEquals(74, GameCanvas.state);
        // The loop waits until stateTimer reaches 145, for at most ten frames, before the second
        // confirm.
        for (int i = 0; i < 10 && GameCanvas.stateTimer < 145; i++)
            MicroEmu.frames(1);
        MicroEmu.press(-5);
        assertTrue(MicroEmu.until(86, 20));
        MicroEmu.frames(1);
        assertEquals(81, GameCanvas.state);
        assertTrue("the intro ends by itself", MicroEmu.until(86, 40));
        Actor p = GameCanvas.player;
        assertEquals("first checkpoint", 0, GameCanvas.targetTrack);
        assertEquals(20, GameCanvas.targetSeg);
        int time = GameCanvas.timeLeft;
        int start = p.position;
        MicroEmu.press(-1);
        MicroEmu.press(-1);
        MicroEmu.frames(30);
        assertTrue("moved on", p.position > start + 1);
        // Thirty-two frames ran: one for each of the two presses, plus 30. At 50 ms each, the
        // clock must be 1600 ms lower, give or take 100.
        assertEquals("clock runs", time - 32 * 50, GameCanvas.timeLeft, 100);
    }

    @Test
    public void theMoverTakesTheRoadPickedAtAJunction() throws Exception {
        drive();
        // road 0 ends at junction 1 heading east: road 5 goes north (left), road 1 east (straight)
        Actor p = put(0, 2, 18);
        GameCanvas.targetTrack = 5;
        // Key -3 records the left turn in pickedTurn at once, before any frame runs.
        MicroEmu.press(-3);
        assertEquals(-1, p.pickedTurn);
        MicroEmu.frames(1);
        // A value of 1 in turnArrowFlags marks a left turn on the route. The arrow is sampled over
        // seven frames, since it need not show in every frame.
        assertEquals("the route turns left", 1, GameCanvas.turnArrowFlags);
        assertFalse(GameCanvas.otherTurnPicked);
        int arrow = teamColour(3);
        boolean shown = false;
        for (int i = 0; i < 7; i++) {
            MicroEmu.frames(1);
            shown |= MicroEmu.pixel(120, 210) == arrow;
        }
        assertTrue("left arrow", shown);
        for (int i = 0; i < 3; i++)
            MicroEmu.press(-1);
        // The loop runs at most 100 frames and stops as soon as the car leaves road 0.
        for (int i = 0; i < 100 && p.track == 0; i++)
            MicroEmu.frames(1);
        assertEquals(5, p.track);
        assertFalse(p.mirrored);
        assertEquals(1, p.direction);
        assertEquals(GameCanvas.segmentNodeA[5], GameCanvas.currentNode);
        // The pick is reset to 0 once the junction is passed, so the next junction is not turned
        // by it.
        assertEquals("the turn is used up", 0, p.pickedTurn);
        // From tile 22 with no turn picked, the car carries straight on and arrives near the start
        // of road 1.
        p = put(0, 2, 22);
        for (int i = 0; i < 60 && p.track == 0; i++)
            MicroEmu.frames(1);
        assertEquals("straight on", 1, p.track);
        assertTrue(p.position < 4);
    }

    @Test
    public void routesOnTheShippedMapReachTheirTargets() {
        // The route buffer holds 64 entries. routeLength gives how many were used, and the target
        // sits at index n - 2.
        int[] route = new int[64];
        for (int t = 0; t < GameCanvas.trackCount; t++)
            for (int back = 0; back < 2; back++) {
                // Every road is tried leaving each of its two ends, towards every road as the
                // target.
                int node = back == 0 ? GameCanvas.segmentNodeB[t] : GameCanvas.segmentNodeA[t];
                int heading = Actor.sideOf(node, t);
                for (int target = 0; target < GameCanvas.trackCount; target++) {
                    String what = "road " + t + (back == 0 ? "" : " backwards") + " to road " + target;
                    assertTrue(what, GameScreen.findRoute(t, 3, heading, target, 5, -1, route));
                    int n = GameCanvas.routeLength;
                    assertEquals(what, target, route[n - 2]);
                    // each road of the route starts at the junction where the one before ends
                    int at = back == 0 ? GameCanvas.segmentNodeA[t] : GameCanvas.segmentNodeB[t];
                    for (int k = 2; k < n - 1; k++) {
                        int r = route[k];
                        assertTrue(what + " via " + r, GameCanvas.segmentNodeA[r] == at || GameCanvas.segmentNodeB[r] == at);
                        at = GameCanvas.segmentNodeA[r] == at ? GameCanvas.segmentNodeB[r] : GameCanvas.segmentNodeA[r];
                    }
                }
            }
    }

    @Test
    public void theLastCheckpointEndsTheWaveAndItsDistanceCountsDown() throws Exception {
        drive();
        // With three checkpoints already passed, road 10 tile 22 is the fourth and last. The car
        // starts on road 5, about 50 units of distance away (within 5).
        Actor p = put(5, 1, 12);
        p.checkpointsPassed = 3;
        GameCanvas.targetTrack = 10;
        GameCanvas.targetSeg = 22;
        MicroEmu.frames(1);
        assertFalse(GameCanvas.headingBack);
        assertEquals(5 * 10, GameScreen.distanceTo(p), 5);
        assertEquals("no wrong-way arrow", 0, wrongWayFrames());
        // Turning around keeps the distance the same but sets headingBack, and the wrong-way arrow
        // must then show in some of the frames.
        p.turnAround();
        MicroEmu.frames(1);
        assertTrue(GameCanvas.headingBack);
        assertEquals("the same place seen backwards", 5 * 10, GameScreen.distanceTo(p), 5);
        assertTrue("wrong-way arrow", wrongWayFrames() > 0);
        p.turnAround();
        MicroEmu.press(-1);
        MicroEmu.press(-1);
        assertTrue(MicroEmu.until(73, 200));
        MicroEmu.frames(1);
        assertEquals("the wave report brings the next wave", 1, GameCanvas.wave);
        assertEquals(4, p.checkpointsPassed);
    }

    @Test
    public void runningOutOfTimeFailsAndTheLastLifeEndsTheGame() {
        drive();
        GameCanvas.lives = 3;
        // 300 ms is six frames of 50 ms. Losing a life leads to state 70, and the last life leads
        // to 72.
        GameCanvas.timeLeft = 300;
        assertTrue(MicroEmu.until(70, 80));
        assertEquals(2, GameCanvas.lives);
        // Calling the @Before method again reloads the level before the second run.
        loadFirstLevel();
        drive();
        GameCanvas.lives = 1;
        GameCanvas.timeLeft = 300;
        assertTrue("game over", MicroEmu.until(72, 80));
    }

    /** With hints on, level 0 opens the hint panel (79): a text of its own, closed by two presses. */
    @Test
    public void theHintPanelOpensOnTheFirstLevelAndTwoPressesCloseIt() {
        // Hints are on only while the level loads, so the panel is chosen at load time. They are
        // turned off again so later tests are not affected.
        GameCanvas.hintsOn = true;
        loadFirstLevel();
        GameCanvas.hintsOn = false;
        drive();
        MicroEmu.frames(1);
        assertEquals(79, GameCanvas.state);
        // No label on these menu items may share the text of id 9, the panel's title.
        for (int id : GameCanvas.menuItemsWithBothExtras)
            assertFalse("title is menu label " + id, java.util.Arrays.equals(ResourceLoader.getText(id), ResourceLoader.getText(9)));
        for (int i = 0; i < 10 && GameCanvas.stateTimer < 145; i++)
            MicroEmu.frames(1);
        // The first confirm after the timer leaves the panel open. The second closes it, and
        // driving resumes within 20 frames.
        MicroEmu.press(-5);
        assertEquals(79, GameCanvas.state);
        MicroEmu.press(-5);
        assertTrue(MicroEmu.until(86, 20));
    }
}
