import java.util.Random;

/** An entity on the road graph: the player's car, the other cars and the effect emitters. */
final class Actor {
    static int animationMode;
    static boolean blinkEnabled;
    static int markerSize;
    int track, position, fraction, direction, node, kind, mapX, mapY, routeState, checkpointsPassed;
    int bank, bonusCount, crashTimer, energy, facing, foundCount, frame, layer, offsetX, offsetY, pickedTurn;
    int posX, posY, posZ, gear, stage;
    /** Bits of the items bought for this car in the reward shop. */
    int upgrades;
    boolean mirrored, active, done;
    short[] checkpoints;
    /** Speed in 1/1024 tile a second; the road and tile an other car heads for (-1: it roams). */
    int speed, destTrack = -1, destSeg;

    /** Speeds of the player's gears 0..4 (1/1024 tile a second). */
    private static final int[] GEARS = {0, 1100, 2000, 3000, 4200};
    private static final Random random = new Random();

    /**
     * The mover: the player's keys (up/down gear, left/right steer and pick the turn), or the
     * other car's cruise; then the car advances along its track, through the junction at its end
     * (nodeLength tiles past the track) and onto the road it picks there.
     */
    void update() {
        int want;
        if (this == GameCanvas.player) {
            want = drive();
        } else {
            // Inactive cars neither move nor change speed.
            if (!active)
                return;
            // the car tailed in mode 1 stops at its destination
            if (this == GameCanvas.rival && GameCanvas.gameMode == 1 && track == destTrack
                    && position < GameCanvas.trackLength[track] && Math.abs(forward() - (destSeg << 10)) < 1024)
                done = true;
            // A rival that is done aims at speed 0. Kind 3 cruises at 2600, the other cars at
            // 1800.
            want = done ? 0 : kind == 3 ? 2600 : 1800;
        }
        int dt = GameCanvas.frameDelta;
        // Speed rises by up to 2000 and falls by up to 3000 (1/1024 tile a second) per second, and
        // never passes want. A 55 ms frame changes it by at most 110 up or 165 down.
        if (speed < want)
            speed = Math.min(want, speed + 2000 * dt / 1000);
        else
            speed = Math.max(want, speed - 3000 * dt / 1000);
        // Along position in 1/1024 tile. At speed 2000, a 55 ms frame adds 110.
        int along = (position << 10) + fraction + speed * dt / 1000;
        // The addition binds before the shift, so track and junction are scaled together: 20 road
        // tiles and a 3-tile junction end at 23552.
        int end = GameCanvas.trackLength[track] + GameCanvas.nodeLength[node] << 10;
        if (along >= end) {
            // The overshoot carries into the new road, so no distance is lost at the change.
            along -= end;
            int arrive = sideOf(node, track);
            // arrive + 2 & 3 is the side straight across from the side the car came in by; it is
            // the heading exitSide starts from.
            enter(node, exitSide(node, arrive, arrive + 2 & 3));
        }
        position = along >> 10;
        fraction = along & 1023;
    }

    /**
     * Bits are OR'ed in, so unlocking an item twice changes nothing.
     */
    void unlock(int mask) {
        upgrades |= mask;
    }

    /**
     * Emitter (the cursor of state 81): a puff at x (across the road), y (height), z (along the
     * track, 1/1024 tile) every fourth call; frame sets its life in tenths of a second.
     */
    void emit(int x, int y, int z, int frame, boolean loop) {
        // Without loop, only the call made while the field frame is 0 emits, so a one-shot puff
        // fires once. With loop, every fourth call emits. The parameter frame hides the field.
        if (!loop && this.frame > 0 || (this.frame++ & 3) != 0)
            return;
        GameRenderer.addEffect(GameCanvas.player.track, z >> 10, x, z & 1023, Math.max(0, y), random.nextInt(16000) - 8000, 0, 40000,
                frame * 100, GameCanvas.SMOKE, 0, frame * 100, 0, 1, false);
    }

    int getHealth() {
        return energy;
    }

    /** True when the two tracks meet at a node: one node links both. */
    static boolean isLinked(int track, int other) {
        if (track < 0 || track >= GameCanvas.trackCount)
            return false;
        for (int n = 0; n < GameCanvas.nodeCount; n++) {
            boolean hasTrack = false, hasOther = false;
            for (int side = 0; side < 4; side++) {
                int link = GameCanvas.nodeLinks[n][side];
                if (link == 255)
                    continue;
                // A link above 128 is a track reached from its far end, and 254 - link gives the
                // track (250 is track 4). 255 marks an empty side.
                if (link > 128)
                    link = 254 - link;
                hasTrack |= link == track;
                hasOther |= link == other;
            }
            if (hasTrack && hasOther)
                return true;
        }
        return false;
    }

    /** The player's keys; returns the speed of the gear. */
    private int drive() {
        facing = 0;
        if (GameCanvas.state != 86 || GameCanvas.failed || stage >= 3) {
            gear = 0;
            return 0;
        }
        int[] k = GameCanvas.keyStates;
        // keyStates is negative only on the frame of the press, so each press moves one gear; a
        // held key does not repeat.
        if ((k[1] < 0 || k[8] < 0) && gear < 4)
            gear++;
        // Turning round needs gear 0, speed under 300, and the car on its track rather than inside
        // the junction.
        if (k[2] < 0 || k[14] < 0) {
            if (gear > 0)
                gear--;
            else if (speed < 300 && position < GameCanvas.trackLength[track])
                turnAround();
        }
        // in the last 8 tiles before a junction left/right also pick the turn
        if (position >= GameCanvas.trackLength[track] - 8) {
            if (k[3] < 0 || k[10] < 0)
                pickedTurn = Math.max(-1, pickedTurn - 1);
            if (k[4] < 0 || k[12] < 0)
                pickedTurn = Math.min(1, pickedTurn + 1);
        }
        // facing follows keys held (any non-zero state), not only new presses.
        if (k[3] != 0 || k[10] != 0)
            facing = -1;
        else if (k[4] != 0 || k[12] != 0)
            facing = 1;
        // Steering moves posX at 260 a second, only while moving, and keeps it within -130..130.
        if (speed > 0)
            posX = Math.max(-130, Math.min(130, posX + facing * 260 * GameCanvas.frameDelta / 1000));
        return GEARS[gear];
    }

    /** Along position in the track's own direction (1/1024 tile). */
    int forward() {
        int along = (position << 10) + fraction;
        return mirrored ? (GameCanvas.trackLength[track] << 10) - along : along;
    }

    /** Turns round on the spot: the other way along the same track. */
    void turnAround() {
        // Measured from the other end. The -1 keeps along under trackLength << 10, so position
        // stays a tile of the track.
        int along = (GameCanvas.trackLength[track] << 10) - 1 - ((position << 10) + fraction);
        int from = node;
        // The flip comes before node is chosen, so node is the end now ahead.
        mirrored = !mirrored;
        node = mirrored ? GameCanvas.segmentNodeB[track] : GameCanvas.segmentNodeA[track];
        // The old node is now behind; direction is the side the car leaves it by.
        direction = sideOf(from, track);
        position = along >> 10;
        fraction = along & 1023;
        entered();
        pickedTurn = 0;
    }

    /** The side of node n where track t ends. */
    static int sideOf(int n, int t) {
        for (int side = 0; side < 4; side++) {
            int link = GameCanvas.nodeLinks[n][side];
            if (link != 255 && (link > 128 ? 254 - link : link) == t)
                return side;
        }
        // Returns 0 when track t does not end at node n.
        return 0;
    }

    /** The side to leave node n by, heading h after arriving on side arrive. */
    private int exitSide(int n, int arrive, int h) {
        int[] links = GameCanvas.nodeLinks[n];
        int want = h;
        if (this == GameCanvas.player) {
            // pickedTurn (-1, 0 or 1) is added to the straight heading; -1 gives h + 3, the side
            // turnArrows calls left.
            want = h + pickedTurn & 3;
        } else if (destTrack >= 0) {
            int best = 0x7fffffff;
            for (int side = 0; side < 4; side++) {
                // The way back and empty sides are not candidates. With none left, want stays h.
                if (side == arrive || links[side] == 255)
                    continue;
                int cost = GameCanvas.routeCost(n, side, destTrack, destSeg);
                if (cost < best) {
                    best = cost;
                    want = side;
                }
            }
        } else {
            // Adding 3, 4 or 5 and then & 3 gives h - 1, h or h + 1 at random.
            want = h + random.nextInt(3) + 3 & 3;
        }
        // When the chosen side is empty or the way back, the order is straight, then h + 1, then h
        // + 3. A dead end sends the car back through arrive.
        if (want != arrive && links[want] != 255)
            return want;
        int[] order = {h, h + 1 & 3, h + 3 & 3};
        for (int i = 0; i < 3; i++)
            if (links[order[i]] != 255)
                return order[i];
        return arrive;
    }

    /** Enters the road on side e of node n. */
    void enter(int n, int e) {
        int link = GameCanvas.nodeLinks[n][e];
        mirrored = link > 128;
        track = mirrored ? 254 - link : link;
        // A mirrored car drives the track from its end, so the node ahead is segmentNodeB.
        node = mirrored ? GameCanvas.segmentNodeB[track] : GameCanvas.segmentNodeA[track];
        direction = e;
        entered();
        pickedTurn = 0;
    }

    /**
     * After a change of track or direction: the player's road data is read in the travel
     * direction, so a track driven backwards is reversed (segmentFlipped); the node ahead.
     */
    void entered() {
        // Other cars read no road data, so nothing is changed for them.
        if (this != GameCanvas.player)
            return;
        // The per-tile arrays hold one orientation at a time. They are reversed only when it
        // differs from the travel direction, and a second reversal restores them.
        if (GameCanvas.segmentFlipped[track] != mirrored)
            reverse(track);
        GameCanvas.currentNode = node;
        GameCanvas.nodeSpan = GameCanvas.nodeLength[node];
        if (checkpoints == null)
            checkpoints = new short[2];
        // checkpoints[1] holds the length of the road just entered.
        checkpoints[1] = (short) GameCanvas.trackLength[track];
    }

    /** Reverses the per-tile data of track t: tile order, sides of objects, lanes and curves. */
    private static void reverse(int t) {
        int len = GameCanvas.trackLength[t];
        int first = GameCanvas.trackFirstSeg[t];
        int[] flags = new int[len];
        int[] objects = new int[len];
        for (int i = 0; i < len; i++) {
            flags[i] = GameCanvas.segmentFlags[t][len - 1 - i];
            int object = GameCanvas.segmentInfo[t][len - 1 - i];
            // 0x800 is the side bit of a roadside object; 0 (no object) stays 0.
            objects[i] = object != 0 ? object ^ 0x800 : 0;
        }
        GameCanvas.segmentFlags[t] = flags;
        GameCanvas.segmentInfo[t] = objects;
        // Pairs are taken from both ends, and the loop stops before the middle.
        for (int i = 0; i < len - 1 - i; i++)
            swap(first + i, first + len - 1 - i);
        // With an odd length the middle tile is swapped with itself, which still flips its lanes
        // and its curve.
        if ((len & 1) != 0)
            swap(first + len / 2, first + len / 2);
        GameCanvas.segmentFlipped[t] = !GameCanvas.segmentFlipped[t];
    }

    private static void swap(int a, int b) {
        int[] f = GameCanvas.tileFlags;
        int fa = f[a];
        int fb = f[b];
        // lanes cut left (bits 2-3) and right (bits 4-5) change sides
        f[a] = fb & ~0x3c | (fb >> 2 & 0xc) | (fb << 2 & 0x30);
        f[b] = fa & ~0x3c | (fa >> 2 & 0xc) | (fa << 2 & 0x30);
        int x = GameCanvas.segCurveX[a];
        // Driven the other way, a bend to one side bends to the other, so x curves change sign; y
        // curves keep theirs.
        GameCanvas.segCurveX[a] = -GameCanvas.segCurveX[b];
        GameCanvas.segCurveX[b] = -x;
        int y = GameCanvas.segCurveY[a];
        GameCanvas.segCurveY[a] = GameCanvas.segCurveY[b];
        GameCanvas.segCurveY[b] = y;
    }
}
