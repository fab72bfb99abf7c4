/** An entity on the road graph: the player's car, the other cars and the effect emitters. */
final class Actor {
    static int animationMode;
    static boolean blinkEnabled;
    static int markerSize;
    int track, position, fraction, direction, node, kind, mapX, mapY, routeState, checkpointsPassed;
    int bank, bonusCount, effectTimer, energy, facing, foundCount, frame, layer, offsetX, offsetY, pendingAction;
    int posX, posY, posZ, powerLevel, stage;
    /** Bits of the items bought for this car in the reward shop. */
    int upgrades;
    boolean mirrored, active, done;
    short[] checkpoints;

    void update() {
    }

    void unlock(int mask) {
        upgrades |= mask;
    }

    void emit(int x, int y, int z, int frame, boolean loop) {
    }

    int getHealth() {
        return energy;
    }

    /** True when the two tracks meet at a node: one node links both. */
    static boolean isLinked(int track, int other) {
        if (track < 0 || track >= GameCanvas.trackCount)
            return false;
        for (int n = 0; n < GameCanvas.nodeCount; n++) {
            boolean a = false, b = false;
            for (int side = 0; side < 4; side++) {
                int l = GameCanvas.nodeLinks[n][side];
                if (l == 255)
                    continue;
                if (l > 128)
                    l = 254 - l;
                a |= l == track;
                b |= l == other;
            }
            if (a && b)
                return true;
        }
        return false;
    }
}
