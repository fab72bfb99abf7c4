/*
 * Loads level 0 once for the class and checks what the load builds. This covers the minimap line
 * traced for each road, which must meet its two junctions. It also covers the road columns that
 * updateView projects from the player's place, and the colours drawn for asphalt, walls and sky at
 * those columns. All tests share the one loaded level and the player actor.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level load (states 51, 62), the minimap roads traced from the mask, and the 3-D road. */
public class WorldTest {

    @BeforeClass
    public static void loadFirstLevel() throws Exception {
        MicroEmu.start();
        GameCanvas.chapter = GameCanvas.stage = GameCanvas.wave = 0;
        GameCanvas.resumeState = 62;
        GameCanvas.loadStep = 0;
        GameCanvas.setState(51);
        assertTrue("level banks loaded", MicroEmu.until(62, 50));
        MicroEmu.frames(1);
        assertEquals("briefing of level 0", 77, GameCanvas.state);
    }

    private static boolean touches(int x, int y, int node) {
        // A point touches a junction when it lies within one map pixel of it in both x and y, a 3
        // x 3 square.
        return Math.abs(x - GameCanvas.nodeMapX[node]) <= 1 && Math.abs(y - GameCanvas.nodeMapY[node]) <= 1;
    }

    @Test
    public void tracedRoadsJoinTheirJunctions() {
        // Tracing must have reached every junction in the level.
        assertEquals(GameCanvas.nodeCount, GameCanvas.visitedNodeCount);
        for (int t = 0; t < GameCanvas.trackCount; t++) {
            int n = GameCanvas.trackMapLength[t];
            assertTrue("road " + t, n > 0 && GameCanvas.trackMapX[t] != null);
            // traced from its start junction B when it left it north or east (1, 2), else from A
            boolean fromB = GameCanvas.trackMapDir[t] == 1 || GameCanvas.trackMapDir[t] == 2;
            int first = fromB ? GameCanvas.segmentNodeB[t] : GameCanvas.segmentNodeA[t];
            int last = fromB ? GameCanvas.segmentNodeA[t] : GameCanvas.segmentNodeB[t];
            // The first point of the line must touch the junction it started from, and the last
            // point the other junction.
            assertTrue("road " + t + " start", touches(GameCanvas.trackMapX[t][0], GameCanvas.trackMapY[t][0], first));
            assertTrue("road " + t + " end", touches(GameCanvas.trackMapX[t][n - 1], GameCanvas.trackMapY[t][n - 1], last));
        }
    }

    private static void putPlayer(int track, int position) {
        GameCanvas.player.track = track;
        GameCanvas.player.position = position;
        GameCanvas.player.fraction = 0;
        GameCanvas.player.mirrored = false;
        // currentNode is set to the road's A end to match an unmirrored car. updateView then
        // recomputes the column arrays from these fields.
        GameCanvas.currentNode = GameCanvas.segmentNodeA[track];
        GameCanvas.updateView();
    }

    @Test
    public void straightRoadNarrowsWithDistance() {
        putPlayer(0, 5);
        // Each of slots 1 to 6 is compared with the next slot, so the checks reach slot 7.
        for (int i = 1; i < 7; i++) {
            assertTrue("narrower at slot " + i, GameCanvas.columnWidths[i] > GameCanvas.columnWidths[i + 1]);
            assertTrue("higher at slot " + i, GameCanvas.columnY[i] > GameCanvas.columnY[i + 1]);
            assertTrue(GameCanvas.columnY[i] < 240 && GameCanvas.columnY[i + 1] > GameCanvas.horizonY);
            assertTrue(GameCanvas.columnX[i] >= 0 && GameCanvas.columnX[i] + GameCanvas.columnWidths[i] <= 240);
            // On a straight road, the centre of each column stays at x 120, within one pixel.
            assertEquals(120, GameCanvas.columnX[i] + GameCanvas.columnWidths[i] / 2, 1);
        }
        assertTrue("far road still wide enough for a road strip", GameCanvas.columnWidths[7] >= 22);
    }

    @Test
    public void roadAndWallsAreDrawnWhereProjected() {
        GameCanvas.setState(86);
        putPlayer(0, 8);
        MicroEmu.frames(1);
        // The sample row is midway between slots 1 and 2. The left edge and width are interpolated
        // halfway too, and the sample point is three eighths of the way across.
        int y = (GameCanvas.columnY[1] + GameCanvas.columnY[2]) / 2;
        int left = GameCanvas.columnX[1] + (GameCanvas.columnX[2] - GameCanvas.columnX[1]) / 2;
        int width = GameCanvas.columnWidths[1] + (GameCanvas.columnWidths[2] - GameCanvas.columnWidths[1]) / 2;
        assertEquals("asphalt", 0x505055, MicroEmu.pixel(left + width * 3 / 8, y));
        int tile = GameCanvas.currentTile + 1;
        // The low four bits of the tile's flags select the wall colour set. tile & 1 ^ 1 evaluates
        // as (tile & 1) ^ 1, so an even tile uses face 1.
        int set = GameCanvas.segmentFlags[0][tile] & 0xf;
        int face = tile & 1 ^ 1;
        // Fog is 0 up to fogStart, then grows linearly to 256 at fogEnd. For example, with
        // fogStart 100, fogEnd 300 and depth 200, the weight is (100 << 8) / 200 = 128, a half
        // blend.
        int fog = GameCanvas.slotDepth[1] > GameCanvas.fogStart ? (GameCanvas.slotDepth[1] - GameCanvas.fogStart << 8) / (GameCanvas.fogEnd - GameCanvas.fogStart) : 0;
        assertEquals("left wall", GameCanvas.blendColor(GameCanvas.fogColor, GameCanvas.leftWallColors[set][face], fog), MicroEmu.pixel(2, y));
        assertEquals("right wall", GameCanvas.blendColor(GameCanvas.fogColor, GameCanvas.rightWallColors[set][face], fog), MicroEmu.pixel(237, y));
        assertEquals("sky", GameCanvas.skyColor, MicroEmu.pixel(120, 40));
    }
}
