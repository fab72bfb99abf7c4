/** An entity on the road graph: the player's car, the other cars and the effect emitters. */
final class Actor {
    static int animationMode;
    static boolean blinkEnabled;
    static int markerSize;
    int track, position, fraction, direction, node, kind, mapX, mapY, routeState, checkpointsPassed;
    int bank, bonusCount, effectTimer, energy, facing, foundCount, frame, layer, offsetX, offsetY, pendingAction;
    int posX, posY, posZ, powerLevel, stage;
    boolean mirrored, active, done;
    short[] checkpoints;

    void update() {
    }

    void unlock(int mask) {
    }

    void emit(int x, int y, int z, int frame, boolean loop) {
    }

    int getHealth() {
        return energy;
    }

    static boolean isLinked(int track, int other) {
        return false;
    }
}
