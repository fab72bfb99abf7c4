import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/** Shared static state of the game and the static helpers that the screens call. */
abstract class GameCanvas extends Canvas {
    static int accel;
    static int accuracyBonus;
    static int[] actorCount;
    static Actor[] actors;
    static int alertCount;
    static boolean altTeam;
    static int altitude;
    static int animFrame;
    static Sprite animator;
    static int arrowFrame;
    static Object[] assetStore;
    static boolean autoSave;
    static byte awardFifth;
    static byte awardFirst;
    static byte[] awardFlags = new byte[3];
    static byte awardFourth;
    static byte awardSecond;
    static byte awardThird;
    static Object backgroundData;
    static int backgroundFrame;
    static Image backgroundImage;
    static Object backgroundTiles;
    static int backgroundX;
    static int backgroundY;
    static int bannerColor;
    static int bannerHeight;
    static int bannerRise;
    static int bannerWidth;
    static int baseDepth;
    static Actor[] baseEffects;
    static int bgColor;
    static int blinkCounter;
    static int blinkFrame;
    static int blinkFrameCount;
    static int[] blinkIcons;
    static int blinkTimer;
    static boolean bonusAchieved;
    static int bonusAmount;
    static int bonusFlags;
    static int bonusTimer;
    static boolean bonusUnlocked;
    static int bookIndex;
    static int bookMask = 1;
    static int[] bookMenuItems = {243, 244};
    static int bullets;
    static int[] cache;
    static int cameraAngle;
    static int cameraBias;
    static int cameraCos;
    static int cameraHeight;
    static int cameraSin;
    static int cameraX;
    static int cameraY;
    static int cameraZ;
    static int chapter;
    static boolean chapterEnding;
    static int chapterFlags;
    static int[][] checkpointPositions;
    static int[][] checkpointRoads;
    static int clampedStep;
    static boolean clearCounters;
    static boolean clearScreen;
    static int clipBottom;
    static boolean closing;
    static int[] columnClip = new int[16];
    static int[] columnScale = new int[16];
    static int[] columnWidths = new int[16];
    static int[] columnX = new int[16];
    static int[] columnY = new int[16];
    static int comboBonus;
    static int[][] comboTable;
    static int command;
    static int controlMode;
    static byte[] copyrightText;
    static int[] costsAlt;
    static boolean creditsSequence;
    static int currentLevel;
    static int currentNode;
    static int currentTask;
    static int currentTile;
    static long currentTime;
    static Actor cursor;
    static int cursorX;
    static int cursorY;
    static int curveX;
    static int curveY;
    static int damagePenalty;
    static boolean dayMode;
    static int delta;
    static int dialAngle;
    static boolean directStart;
    static int dirtyAreas;
    static boolean dirtyFlag;
    static int distanceCallout;
    static long distanceDriven;
    static boolean drawFlag;
    static int drawSeg;
    static int drawX;
    static int drawY;
    static int edgeTileSplit;
    static int[][] edgeTiles;
    static Sprite effectAnim;
    static int[] effectAnimPeriod;
    static int[] effectAnimTime;
    static boolean[] effectAnimated;
    static boolean[] effectBounces;
    static int effectCount;
    static int effectCursor;
    static int effectFrame;
    static int[] effectGravity;
    static int[] effectGrowth;
    static int[] effectLife;
    static int[] effectReserved;
    static int[] effectRoads;
    static int[] effectScale;
    static int[] effectSegments;
    static int[] effectSprite;
    static int[] effectVelX;
    static int[] effectVelY;
    static int[] effectVelZ;
    static int[] effectX;
    static int[] effectY;
    static int[] effectZ;
    static boolean effectsEnabled = true;
    static int elapsedTime;
    static int endDepth;
    static int endX;
    static int endY;
    static int[] endingScenes;
    static boolean entering;
    static int[] eventCounters;
    static int extraBonus;
    static Object extraData;
    static boolean extraUnlocked;
    static boolean failShown;
    static boolean failed;
    static int farBase;
    static int farDepth;
    static int farLeft;
    static int farRight;
    static int farTop;
    static int fillColor;
    static boolean firstBadgeCleared = true;
    static boolean firstBadgeVisible;
    static int firstBadgeX;
    static int firstBadgeY;
    static boolean firstEntry;
    static int flag;
    static int flagsMask;
    static boolean flatWalls;
    static boolean flipX;
    static int floorColor;
    static int focalLength;
    static int focusX;
    static int focusY;
    static int fogColor;
    static int fogEnd;
    static Image fogImage;
    static int fogStart;
    static Image footerImage;
    static Object foregroundData;
    static int fracA;
    static int fracB;
    static short[][] frameBlobs;
    static short[] frameBuf;
    static long frameCount;
    static int[] frameCounts;
    static int[] frameDataA;
    static int[] frameDataB;
    static int[][] frameDataC;
    static int frameDelta;
    static int frameFlagA;
    static int frameFlagB;
    static int frameIndex;
    static int frameScale;
    static int frameStep;
    static boolean freshStart;
    static boolean fromPause;
    static boolean fullRedraw;
    static int gameMode;
    static int gameStage;
    static int gateIndex;
    static int[] gateSides;
    static Graphics graphics;
    static int groundColor;
    static int[] groupTargets;
    static int[] guideMenuItems = {118, 43, 49};
    static boolean hasSaveData;
    static boolean headingBack;
    static int healthBonus;
    static Actor hero;
    static boolean highWarning;
    static boolean hintsOn;
    static int hitPenalty;
    static int hits;
    static int hitsTaken;
    static int holdCount;
    static long holdTime;
    static int horizonY;
    static boolean hudEnabled;
    static boolean hudVisible;
    static int iconId;
    static int imageIndex;
    static int[] imageOffsets;
    static boolean inGame;
    static boolean inGameMenu;
    static boolean inGuide;
    static boolean infoEmpty;
    static boolean inputEnabled;
    static boolean introDone;
    static boolean introSeen;
    static boolean invalidScreen;
    static boolean invalidState;
    static int[] itemCosts;
    static byte itemCount;
    static int[][] itemIds;
    static int[][] itemIdsAlt;
    static int itemIndex;
    static int[] itemIndexReset;
    static int[] itemLevels;
    static int itemMask;
    static int[] itemOffsets = new int[16];
    static int itemX;
    static int itemY;
    static int[][] jumpTable;
    static boolean keyPressed;
    static int keyRepeat;
    static int[] keyStates = new int[20];
    static int killBonus;
    static int killCount;
    static int kind;
    static int[] labelsA = {35, 36, 37, 8, 38, 41};
    static int[] labelsB = {49, 50, 51};
    static int laneColor;
    static int laneCount;
    static int laneEdgeColor;
    static int[][] laneLines;
    static int laneShiftX;
    static int langIndex;
    static int langMask = 1;
    static int language;
    static int lastBlinkTime;
    static int[] lastChoice;
    static int lastScrollX;
    static int lastScrollY;
    static int lastSlot;
    static long lastTalkTime;
    static long lastTimeUpdate;
    static int lastX;
    static int lastY;
    static int[] layerWidth;
    static int[] layerX;
    static int[][] leftEdgeColors;
    static int[][] leftWallColors;
    static Actor level;
    static int levelBank;
    static int[] levelDistances;
    static int levelIndex;
    static int[] levelNameTexts;
    static int[] levelTimes;
    static int[] lineBuffer;
    static int lineCount;
    static int[] liveWires;
    static int lives;
    static int loadProgress;
    static int loadStep;
    static int loadSubStep;
    static Image logoImage;
    static int lookLevel;
    static int loopIndex;
    static boolean lowMemory;
    static boolean lowWarning;
    static int mapClipHeight;
    static int mapClipWidth;
    static boolean mapDirty;
    static boolean mapHidden;
    static Image mapImage;
    static int mapScrollX;
    static int mapScrollY;
    static boolean mapShown;
    static int maskHeight;
    static int[] maskPixels;
    static int maskWidth;
    static Image menuBackground;
    static int[] menuCursor = new int[8];
    static int menuCursorX;
    static int menuCursorY;
    static boolean[] menuDirty = new boolean[8];
    static Image menuImage;
    static boolean menuInit;
    static int[] menuItems;
    static int[] menuItemsBasic = {1, 2, 16, 17, 8, 4, 9, 5};
    static int[] menuItemsWithBothExtras = {1, 2, 16, 17, 8, 6, 7, 4, 9, 5};
    static int[] menuItemsWithFirstExtra = {1, 2, 16, 17, 8, 6, 4, 9, 5};
    static int[] menuItemsWithSecondExtra = {1, 2, 16, 17, 8, 7, 4, 9, 5};
    static int menuLayout;
    static int menuLevel;
    static Image menuOverlay;
    static boolean menuShown;
    static int[][] menuTables = new int[32][];
    static int messageTimer;
    static Sprite meterIcon;
    static int meterLevel;
    static int meterValue;
    static boolean mirrorLocked;
    static boolean mirrored;
    static int[] missionBriefingFlags;
    static int[] missionNameIds;
    static int[] missionTipCounts;
    static int[][] missionTipIds;
    static int mode;
    static int money;
    static byte musicIndex;
    static int musicMask = 5;
    static int[] musicMenuItems = {19, 18};
    static int musicOption;
    static int nearBase;
    static int nearDepth;
    static int nearLeft;
    static int nearRight;
    static int nearTop;
    static boolean needsRedraw;
    static boolean needsRepaint;
    static int nextScreen;
    static int[] nextTrack;
    static int[] noGuideMenuItems = {43, 49};
    static int nodeCount;
    static int[] nodeLength;
    static int[][] nodeLinks;
    static short[] nodeMapX;
    static short[] nodeMapY;
    static int nodeSpan;
    static byte[] nodeVisited;
    static byte[] numberBuffer;
    static int numberEnd;
    static int numberStart;
    static boolean objectiveMet;
    static int[] objectiveProgress;
    static int[] objectiveTargets;
    static int objectiveType;
    static int offsetX;
    static int offsetZ;
    static int[] optionItemIds = {49, 50, 52, 53};
    static int optionMode = 2;
    static int[] optionsA = {3, 13};
    static int[] optionsB = {3, 10, 9, 13};
    static int[] optionsC = {3, 10, 13};
    static int overlayCount;
    static int[] ownedByPlayer;
    static int ownedMask;
    static boolean pageLoaded;
    static int[] pages = {54, 55, 56, 57, 58};
    static boolean pathHidden;
    static int[] pathNodes;
    static boolean pauseRequested;
    static boolean paused;
    static int penaltyPoints;
    static boolean pendingFlag;
    static int pendingFlags;
    static boolean pendingLoad;
    static int phase;
    static int[] pixelBuffer;
    static long playTimeSeconds;
    static Actor player;
    static boolean playing;
    static int pointX;
    static int pointY;
    static int popupX;
    static int popupY;
    static boolean postMenuReset;
    static int pressCount;
    static int prevDialAngle;
    static int[] prevTrack;
    static int previousCursor;
    static int[] prices;
    static int[] progress;
    static int progressPercent;
    static int[] progressTarget;
    static boolean progressValid;
    static int[] projX;
    static boolean quitRequested;
    static int racePosition;
    static int rankId;
    static int[] rawTypes;
    static boolean redrawAll;
    static boolean refreshWheel;
    static boolean reloadPending;
    static boolean repaintAll;
    static boolean resetRequested;
    static boolean restarting;
    static int resultTimer;
    static int resumeCar;
    static int resumeCheckpoint;
    static int resumeLap;
    static int resumeState;
    static boolean resuming;
    static boolean retried;
    static int retryCount;
    static boolean returnToMain;
    static byte[] revealedCells = new byte[72];
    static int[][] rightEdgeColors;
    static int[][] rightWallColors;
    static Actor rival;
    static boolean rivalShown;
    static Image[][] roadImages;
    static int routeBaseDistance;
    static int routeDistance;
    static boolean routeEndsReversed;
    static int routeLength;
    static int[] routeNodes;
    static int routePoints;
    static int routeSegmentCount;
    static byte[] savedSelections = new byte[4];
    static int savedTime;
    static boolean saving;
    static int scale;
    static int scaleFactor;
    static Image[][] scaledFrames;
    static byte[][] scaledOffsets;
    static int scaledStep;
    static int scanX;
    static int[][] sceneImages;
    static long score;
    static int[] scoreTargets;
    static boolean screenChanged;
    static int scrollOffset;
    static int scrollSpeed;
    static int scrollY;
    static boolean secondBadgeCleared = true;
    static boolean secondBadgeVisible;
    static int secondBadgeX;
    static int secondBadgeY;
    static int[] segCurveX;
    static int[] segCurveY;
    static int segFlags;
    static int segX;
    static int segY;
    static int[][] segmentFlags;
    static boolean[] segmentFlipped;
    static byte[] segmentNodeA;
    static byte[] segmentNodeB;
    static short[] segmentScratch;
    static int[] segmentSpan;
    static int segmentStep;
    static byte[] segmentTraced;
    static int selectBlinkTimer;
    static boolean selectable;
    static int selectedCar;
    static int selectedCategory;
    static int selectedItem;
    static boolean settingsChanged;
    static int shakeX;
    static int shakeY;
    static int shots;
    static boolean showHint;
    static boolean showSelection;
    static int sideColor;
    static boolean skipIntro;
    static boolean skipPress;
    static boolean skipRequested;
    static int skyColor;
    static int[] slotDepthSlope;
    static boolean slotDrawn;
    static int slotEnd;
    static int[][] slotIds;
    static int[] slotLevels;
    static int[] slotSegment = new int[16];
    static int slotStart;
    static int[] slotXSlope;
    static int[] slotYSlope;
    static Sprite softKeySprite;
    static boolean soundOn;
    static boolean soundStarted;
    static int soundVolume;
    static int spanHeight;
    static int[] spanHeights = new int[16];
    static int spanX;
    static int spanY;
    static int[] spanYs = new int[16];
    static int spawnIndex;
    static int spinFrame;
    static boolean splashActive;
    static Image splashImage;
    static short[] spriteCounts;
    static int[] spriteDist;
    static int spriteId;
    static int[] spriteIdx;
    static int spriteSetIndex;
    static Actor[][] spriteSets;
    static int spriteSlot;
    static int[] spriteX = new int[16];
    static int[] spriteY = new int[16];
    static int[] spriteZ = new int[16];
    static Sprite[] sprites = new Sprite[32];
    static int stage;
    static Image stageBackground;
    static int[] stageCheckpoints;
    static int stageCount;
    static int[] stageImageIds;
    static Image[] stageImages;
    static int[] stageIntroScenes;
    static int[][] stageMissions;
    static int[] stageOutroScenes;
    static long stageScore;
    static Image stageTiles;
    static int[] stageWaveCounts;
    static int startDepth;
    static int startX;
    static int startY;
    static boolean startupDone;
    static int statCrashes;
    static int statPodiums;
    static int statRaces;
    static long statScore;
    static int statWins;
    static int state;
    static boolean stateChanged;
    static int stateStep;
    static int stateTimer;
    static int stepA;
    static int stepB;
    static int[] streakCoords;
    static int[][] streakIndices;
    static int subPercent;
    static int subState;
    static int subTimer;
    static int summaryTimer;
    static boolean survivalMode;
    static int sx;
    static int sy;
    static int sz;
    static boolean talkFlag;
    static int[] talkIds;
    static int targetFraction;
    static int targetOffset;
    static int targetSeg;
    static int targetTrack;
    static Actor[] taskItems;
    static int[] taskTargets;
    static int taskType;
    static int teamFlags;
    static int textOffset;
    static int textY;
    static int[] tileFlags;
    static int timeBonus;
    static int timeLeft;
    static int[] timeLimits;
    static boolean timeUp;
    static int timer;
    static boolean timerForced;
    static boolean timerRunning;
    static boolean timerVisible;
    static boolean tipClosing;
    static int tipIndex;
    static int titleFont;
    static byte[] titleText;
    static int tmpA;
    static int tmpB;
    static int tmpC;
    static int trackCount;
    static int[] trackFirstSeg;
    static int[] trackGroup;
    static int[] trackLength;
    static byte[] trackMapDir;
    static byte[] trackMapLength;
    static short[][] trackMapX;
    static short[][] trackMapY;
    static int trackMargin;
    static int trackOffsetY;
    static int trackSeg;
    static boolean trialVersion = true;
    static int trimEnd;
    static int trimStart;
    static Sprite trooperAnim;
    static int turnAngle;
    static boolean tutorialDone;
    static int tutorialStep;
    static int tx;
    static int ty;
    static int[] typeValues;
    static int tz;
    static boolean unhandledState;
    static int[] unlockLevels;
    static int unlockMask;
    static boolean unlocked;
    static byte[] unlockedEpisodes = new byte[4];
    static int upgradeMask;
    static byte[] versionBytes;
    static boolean vibrationOn;
    static int viewBottom;
    static int viewHeight;
    static int viewOverride;
    static int viewWidth;
    static int[] villains;
    static int visitedNodeCount;
    static int vx;
    static int vy;
    static int vz;
    static int wallColorEven;
    static int wallColorOdd;
    static int wallHalfWidth;
    static int wallHeight;
    static int[] wallOffsets;
    static int wallSideColorEven;
    static int wallSideColorOdd;
    static int warnState;
    static int warningTimer;
    static int wave;
    static long waveStartTime;
    static int weaponMask;
    static Sprite[] buttons = sprites;
    static int[] columnHeight = spanHeights;
    static int[] columnTiles = slotSegment;
    static Sprite[] fonts = sprites;
    static int[] keyState = keyStates;
    static int[] loadCounters = menuCursor;
    static int[] menuSelect = menuCursor;
    static int[] menuSelection = menuCursor;
    static int[] objectives = keyStates;
    static boolean[] selectedFlags = menuDirty;
    static int[] selection = menuCursor;
    static int[] slotX = spriteX;
    static int[] softKeys = keyStates;
    static int[] spanXs = columnClip;
    static int[] vertDepth = columnWidths;
    static int[] vertX = columnX;
    static int[] vertY = columnY;
    // ---- state ----

    static void setState(int s) {
        state = s;
        stateStep = 0;
        subState = 0;
        phase = 0;
        stateTimer = 0;
        needsRedraw = menuInit = entering = screenChanged = repaintAll = true;
        firstEntry = clearCounters = stateChanged = true;
    }

    static void setScreen(int s) { setState(s); }
    static void changeState(int s) { setState(s); }

    static void drawTransition(int via, int next) {
        nextScreen = next;
        setState(via);
    }

    static void showBanner(int via, int next) { drawTransition(via, next); }
    static void showMessage(int via, int next) { drawTransition(via, next); }
    static void openScreen(int via, int next) { drawTransition(via, next); }

    static void finishLoading() {
        while (ResourceLoader.loadProgress[0] < 4)
            ResourceLoader.continueLoading();
        setState(nextScreen);
    }

    static void resetFrame() {
        for (int i = 0; i < keyStates.length; i++)
            keyStates[i] = 0;
        keyRepeat = 0;
    }

    // ---- keys ----

    static boolean isKeyPressed(int k) {
        return keyStates[k] < 0 || keyStates[k] > 0 && keyRepeat > 250;
    }

    static boolean isKeyDown(int k) { return isKeyPressed(k); }
    static boolean hasItem(int k) { return isKeyPressed(k); }

    static boolean anyKeyPressed() {
        for (int i = 0; i < keyStates.length; i++)
            if (keyStates[i] < 0)
                return true;
        return false;
    }

    // ---- start-up ----

    static void initGame() {
        if (player == null)
            player = new Actor();
        level = hero = player;
        frameBuf = new short[11];
        assetStore = new Object[8];
        for (int i = 0; i < 2048; i++)
            ResourceLoader.sinTable[i] = (int) (Math.sin(i * Math.PI / 1024) * 4096);
        keyPressed = true;
        viewWidth = 240;
        viewHeight = 320;
        GameRenderer.persistState(false);
        lastTimeUpdate = currentTime;
    }

    /** Boot step 6 with "/1" open: the HUD sheets and the level text bank. */
    static void loadResources() {
        Sprite.hudSprite = new Sprite(20);
        Sprite.teamSprite = new Sprite(21);
        softKeySprite = new Sprite(22);
        trooperAnim = new Sprite(23);
        effectAnim = new Sprite(24);
        animator = new Sprite(25);
        meterIcon = new Sprite(26);
        titleFont = 2;
    }

    /** The progress tables of "/4" entry 2. */
    static void loadProgressTables() {
        stageMissions = ResourceLoader.table2("stageMissions");
        stageCount = stageMissions.length;
        stageWaveCounts = ResourceLoader.table("stageWaveCounts");
        stageIntroScenes = ResourceLoader.table("stageIntroScenes");
        stageOutroScenes = ResourceLoader.table("stageOutroScenes");
        endingScenes = ResourceLoader.table("endingScenes");
        stageImageIds = ResourceLoader.table("stageImageIds");
        missionBriefingFlags = ResourceLoader.table("missionBriefingFlags");
        missionNameIds = ResourceLoader.table("missionNameIds");
        missionTipCounts = ResourceLoader.table("missionTipCounts");
        missionTipIds = ResourceLoader.table2("missionTipIds");
        levelNameTexts = ResourceLoader.table("levelNameTexts");
        unlockLevels = ResourceLoader.table("unlockLevels");
    }

    static void reloadScene() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        menuImage = null;
        logoImage = null;
        System.gc();
    }

    static void resetGame() {
        GameRenderer.freeEffectArrays();
        System.gc();
    }

    static void releaseResources() { resetGame(); }

    static boolean isLoadFinished() {
        return true;
    }

    // ---- sound and vibration ----

    static void applySoundSetting() {
        if (soundOn)
            ResourceLoader.playSound(0, 0, -1);
        else
            ResourceLoader.initSlot(0);
    }

    static void refreshAudio() {
        if (soundOn)
            applySoundSetting();
    }

    static void playMusic(int id) {
        if (soundOn)
            ResourceLoader.playSound(id, 0, -1);
    }

    static void playEffect(int id) {
        if (effectsEnabled)
            ResourceLoader.playSound(id, 0, 1);
    }

    static void vibrate(int ms) {
        if (vibrationOn)
            Display.getDisplay(GloftDRIV.instance).vibrate(ms);
    }

    // ---- text ----

    static void drawText(int id, int font, int x, int y, int anchor) {
        drawText(ResourceLoader.getText(id), font, x, y, anchor);
    }

    static void drawLabel(int id, int font, int x, int y, int anchor) { drawText(id, font, x, y, anchor); }
    static void drawSpriteFrame(int id, int font, int x, int y, int anchor) { drawText(id, font, x, y, anchor); }
    static void drawTextId(int id, int font, int x, int y, int anchor) { drawText(id, font, x, y, anchor); }
    static void drawIcon(int id, int font, int x, int y, int anchor) { drawText(id, font, x, y, anchor); }

    static void drawText(byte[] t, int font, int x, int y, int anchor) {
        if (t == null)
            return;
        Sprite f = sprites[font];
        int lineHeight = f.metrics[1] + f.metrics[2];
        int start = Sprite.textStart < 0 ? 0 : Sprite.textStart;
        int end = Sprite.textEnd < 0 ? t.length : Sprite.textEnd;
        int lines = 1;
        for (int i = start; i < end; i++)
            if (t[i] == 10)
                lines++;
        if ((anchor & Graphics.VCENTER) != 0)
            y -= lines * lineHeight >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= lines * lineHeight;
        int widest = 0;
        int lineStart = start;
        for (int i = start; i <= end; i++) {
            if (i < end && t[i] != 10)
                continue;
            int w = f.measureText(t, lineStart, i);
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0)
                lx -= w >> 1;
            else if ((anchor & Graphics.RIGHT) != 0)
                lx -= w;
            f.drawText(graphics, t, lineStart, i, lx, y);
            if (w > widest)
                widest = w;
            y += lineHeight;
            lineStart = i + 1;
        }
        Sprite.lastWidth = widest;
    }

    static void drawRows(byte[] t, int font, int x, int y, int anchor) { drawText(t, font, x, y, anchor); }
    static void drawWrappedText(byte[] t, int font, int x, int y, int anchor) { drawText(t, font, x, y, anchor); }
    static void drawString(byte[] t, int font, int x, int y, int anchor) { drawText(t, font, x, y, anchor); }
    static void drawWrapped(byte[] t, int font, int x, int y, int anchor) { drawText(t, font, x, y, anchor); }
    static void drawTextBytes(byte[] t, int font, int x, int y, int anchor) { drawText(t, font, x, y, anchor); }
    static void drawBytes(byte[] t, int font, int x, int y, int anchor) { drawText(t, font, x, y, anchor); }

    static void drawString(String s, int font, int x, int y, int anchor) {
        drawText(s.getBytes(), font, x, y, anchor);
    }

    static byte[] extractBytes(byte[] t, int font, int width) {
        byte[] out = new byte[t.length * 2];
        int n = 0;
        int pos = 0;
        while (pos < t.length) {
            int br = GameRenderer.wrapText(t, font, pos, width);
            if (br <= pos)
                br = pos + 1;
            if (br > t.length)
                br = t.length;
            System.arraycopy(t, pos, out, n, br - pos);
            n += br - pos;
            pos = br;
            if (pos < t.length) {
                out[n++] = 10;
                if (t[pos] == ' ' || t[pos] == 10)
                    pos++;
            }
        }
        byte[] r = new byte[n];
        System.arraycopy(out, 0, r, 0, n);
        return r;
    }

    static byte[] wrapText(byte[] t, int font, int width) { return extractBytes(t, font, width); }
    static byte[] wrapBytes(byte[] t, int font, int width) { return extractBytes(t, font, width); }

    static int measureLines(byte[] t) {
        int n = 1;
        for (int i = 0; i < t.length; i++)
            if (t[i] == 10)
                n++;
        return n;
    }

    static int measureText(byte[] t) { return measureLines(t); }

    static byte[] decodeText(byte[] a, byte[] b) {
        if (a == null)
            a = new byte[0];
        if (b == null)
            b = new byte[0];
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static byte[] composeText(byte[] a, byte[] b) { return decodeText(a, b); }
    static byte[] concat(byte[] a, byte[] b) { return decodeText(a, b); }
    static byte[] concatText(byte[] a, byte[] b) { return decodeText(a, b); }

    static int getTextWidth(byte[] t, int font, int start) {
        sprites[font].measureText(t, start, t.length);
        return Sprite.lastWidth;
    }

    static String formatInt(int v) {
        String s = String.valueOf(v < 0 ? -v : v);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && (s.length() - i) % 3 == 0)
                b.append(' ');
            b.append(s.charAt(i));
        }
        return (v < 0 ? "-" : "") + b.toString();
    }

    /** Rank title of the statistics page (texts 226-229). */
    static byte[] getRankName(int rank) {
        return ResourceLoader.getText(226 + (rank < 3 ? rank : 3));
    }

    // ---- sprites and images ----

    static void loadAsset(int id, boolean cacheAll) {
        sprites[id] = new Sprite(id);
        if (cacheAll)
            sprites[id].build();
    }

    static void openScreen(int id, boolean cacheAll) { loadAsset(id, cacheAll); }
    static void loadSprite(int id, boolean cacheAll) { loadAsset(id, cacheAll); }
    static void loadImageGroup(int id, boolean cacheAll) { loadAsset(id, cacheAll); }

    static void loadSprite(int res, int slot) {
        sprites[slot] = new Sprite(res);
    }

    static void unloadAsset(int id) {
        sprites[id] = null;
    }

    static void unloadSprite(int id) { unloadAsset(id); }

    // ---- drawing helpers ----

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static void clearRect(int x, int y, int w, int h) { setClip(x, y, w, h); }
    static void repaintArea(int x, int y, int w, int h) { setClip(x, y, w, h); }
    static void clearArea(int x, int y, int w, int h) { setClip(x, y, w, h); }

    static void resetClip() {
        setClip(0, 0, 240, 320);
    }

    static void setOrigin(int x, int y) {
        graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void fillArea(int x, int y, int w, int h) { fillRect(x, y, w, h); }
    static void fillBackground(int x, int y, int w, int h) { fillRect(x, y, w, h); }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void drawImageSpan(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    static void copyPixels(Image img, int[] buf, int off, int scan, int x, int y, int w, int h) {
        img.getRGB(buf, off, scan, x, y, w, h);
    }

    static void copyBytes(short[] src, short[] dst, int srcOff, int dstOff, int n) {
        System.arraycopy(src, srcOff, dst, dstOff, n);
    }

    static void drawLoadingBar(int x, int y, int cur, int total) {
        graphics.setColor(0x404040);
        graphics.fillRect(x - 60, y, 120, 3);
        graphics.setColor(0xfffeb121);
        graphics.fillRect(x - 60, y, total > 0 ? 120 * cur / total : 0, 3);
        if (state == 13 && (frameCount & 0x1ff) <= 0xff)
            drawText(79, 1, 120, y + 8, Graphics.HCENTER | Graphics.TOP);
    }

    static void drawProgressBar(int x, int y, int cur, int total) { drawLoadingBar(x, y, cur, total); }
    static void drawIndicator(int x, int y, int cur, int total) { drawLoadingBar(x, y, cur, total); }

    static void drawGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, boolean vertical) {
        int n = vertical ? w : h;
        for (int i = 0; i < n; i++) {
            g.setColor(blendColor(c2, c1, 256 * i / n));
            if (vertical)
                g.fillRect(x + i, y, 1, h);
            else
                g.fillRect(x, y + i, w, 1);
        }
    }

    static int blendColor(int fog, int c, int t) {
        int r = ((c >> 16 & 0xff) * (256 - t) + (fog >> 16 & 0xff) * t) >> 8;
        int gr = ((c >> 8 & 0xff) * (256 - t) + (fog >> 8 & 0xff) * t) >> 8;
        int b = ((c & 0xff) * (256 - t) + (fog & 0xff) * t) >> 8;
        return r << 16 | gr << 8 | b;
    }

    // ---- menus ----

    /** The menu backdrop: "/5" entry 4, with the black band of the menu rows unless title. */
    static void drawMenuBackground(boolean title) {
        if (menuImage == null) {
            ResourceLoader.openArchive("/5");
            menuImage = ResourceLoader.loadImage(4);
            ResourceLoader.closeArchive();
        }
        if (cache == null) {
            cache = new int[50];
            for (int i = 0; i < 50; i++)
                cache[i] = 591412295;
        }
        resetClip();
        if (title)
            graphics.drawImage(menuImage, 0, 0, 0);
        else
            GameRenderer.drawBackdrop(graphics, menuImage);
    }

    static void setBackdrop(boolean title) { drawMenuBackground(title); }
    static void drawMenuScreen(boolean title) { drawMenuBackground(title); }

    private static int softKeyLeft = -1;
    private static int softKeyRight = -1;

    /** The soft-key bar of a menu: left "Select", right "Back". Entering a menu also updates the values it shows. */
    static void refreshCanvas(boolean left, boolean right) {
        updateMenuValues();
        softKeyLeft = left ? 117 : -1;
        softKeyRight = right ? 119 : -1;
        graphics.setColor(0);
        graphics.fillRect(0, 300, 240, 20);
        drawSoftKeys();
    }

    /** Progress of the two chapters, the rank that goes with it and whether there is a point to continue from. */
    private static void updateMenuValues() {
        int reached = 0;
        for (int i = 0; i < unlockedEpisodes.length; i++)
            reached += unlockedEpisodes[i];
        progressPercent = reached > 1 && stageCount > 0 ? Math.min(100, (reached - 1) * 100 / (2 * stageCount)) : 0;
        rankId = Math.min(3, progressPercent / 25);
        hasSaveData = chapter != 0 || stage != 0 || wave != 0;
    }

    static void drawMenuFrame(boolean left, boolean right) { refreshCanvas(left, right); }

    static void drawSoftKey(int textId, boolean right) { GameRenderer.showStatusBar(textId, right); }
    static void drawPrompt(int textId, boolean right) { GameRenderer.showStatusBar(textId, right); }

    static void drawSoftKeys() {
        if (softKeyLeft >= 0)
            GameRenderer.showStatusBar(softKeyLeft, false);
        if (softKeyRight >= 0)
            GameRenderer.showStatusBar(softKeyRight, true);
    }

    static void placeMenuCursor(int x, int y) {
        menuCursorX = x;
        menuCursorY = y;
    }

    static void setCursorPosition(int x, int y) { placeMenuCursor(x, y); }
    static void drawLabel(int x, int y) { placeMenuCursor(x, y); }

    static void moveMenuCursor(int x, int y) {
        menuCursorX = x;
        menuCursorY = y;
    }

    static void drawMenuCursor(int x, int y, boolean visible, int frame) {
        if (!visible)
            return;
        graphics.setColor(0xfffeb121);
        graphics.fillTriangle(x - 12, y - 5, x - 12, y + 5, x - 5, y);
    }

    static void drawCursor(int x, int y) {
        moveMenuCursor(x, y);
        drawMenuCursor(menuCursorX, menuCursorY, true, 0);
    }

    /** Clears the menu row centred on y (cursor, label and value) before it is drawn again; only inside the band. */
    static void drawHighlight(int y) {
        int top = Math.max(y - 9, 128);
        graphics.setColor(0);
        graphics.fillRect(0, top, 240, Math.min(y + 10, 292) - top);
    }

    /** No animated tiles in this build (backgroundTiles stays null): the backdrop is the still menuImage. */
    static void drawBackground(Object tiles, int frame, boolean loop, int off) {
    }

    /** Redraws the band under the menu cursor column, so that an old cursor disappears. */
    static void drawBackgroundFrame(int frame) {
        graphics.setColor(0);
        graphics.fillRect(0, 128, 18, 164);
    }

    /** The "new" mark right of a main-menu label: a small orange tag. */
    static void drawNewBadge(int x, int y) {
        graphics.setColor(0xfffeb121);
        graphics.fillRect(x, y - 4, 12, 8);
    }

    /** Page arrow of sprites[25]: dir 1 left (frame 17), 0 right (frame 13); not visible clears its place. */
    static void drawArrowButton(int x, int y, boolean visible, int dir) {
        int frame = dir == 1 ? 17 : 13;
        if (visible) {
            sprites[25].drawFrame(graphics, frame, x, y, 0);
            return;
        }
        int[] r = new int[4];
        sprites[25].getFrameBounds(r, frame, x, y, 0);
        graphics.setColor(0);
        graphics.fillRect(r[0], r[1], r[2] - r[0], r[3] - r[1]);
    }

    /** The set-up screen (37): three values, grey where their mask rules them out, then OK; arrows on the chosen row. */
    static void drawOptionRows(int a, boolean enabledA, int b, boolean enabledB, int c, boolean enabledC) {
        int row = menuCursor[menuLevel];
        drawMenuBackground(false);
        if (sprites[26] != null)
            sprites[26].drawFrame(graphics, langIndex & 3, 88, 60, 0);
        int[] ids = {a, b, c, 23};
        boolean[] enabled = {enabledA, enabledB, enabledC, true};
        for (int i = 0; i < 4; i++) {
            int y = 160 + i * 30;
            sprites[0].colorIndex = !enabled[i] ? 2 : i == row ? 1 : 0;
            drawText(ids[i], 0, 120, y, Graphics.HCENTER | Graphics.VCENTER);
            if (i == row && i < 3) {
                drawArrowButton(30, y, true, 1);
                drawArrowButton(210, y, true, 0);
            }
        }
        sprites[0].colorIndex = 0;
        refreshCanvas(true, true);
    }

    /**
     * Runs item i of the current menu. The main menu (17) looks the row up in menuTables[18]: 17 new
     * game, 10 continue, 117 select mission, 1 arcade, 20 options, 4 extras, 5 help, 6 (and the unused
     * ninth code 7) exit, 19 and 22 the two badge rows. Menus at depth 1 read menuCursor[1]; 19, 37, 48,
     * 49 and 50 read depth 2.
     */
    static void selectMenuItem(int i) {
        switch (state) {
        case 17:
            // an arcade run starts only from its set-up (37), also after one has ended
            survivalMode = false;
            switch (menuTables[18][i]) {
            case 17:
                openMenu(hasSaveData ? 18 : 46, 1);
                break;
            case 10:
                openMenu(hasSaveData ? 45 : 46, 0);
                break;
            case 117:
            case 19:
                openMenu(19, 2);
                break;
            case 1:
                openMenu(36, 1);
                break;
            case 20:
                openMenu(20, 1);
                break;
            case 4:
                openMenu(21, 1);
                break;
            case 5:
            case 22:
                openMenu(22, 1);
                break;
            case 6:
            case 7:
                setState(0);
                break;
            }
            break;
        case 18:
            openMenu(46, 0);
            break;
        case 19:
            openMenu(50, 2);
            break;
        case 21:
            // extras: 0 garage, 1 credits, 2 help, 3 statistics
            if (i == 1)
                creditsSequence = false;
            openMenu(i == 0 ? 48 : i == 1 ? 23 : i == 2 ? 22 : 49, i == 2 ? 1 : 2);
            break;
        case 33:
        case 34:
            openMenu(36, 1);
            break;
        case 36:
            // arcade: 0 set up and start, 1 district (33), 2 music (34)
            survivalMode = i == 0;
            openMenu(i == 0 ? 37 : i == 1 ? 33 : 34, i == 0 ? 2 : 1);
            break;
        }
    }

    /** Enters a menu screen at depth level, its cursor on the first row. */
    private static void openMenu(int s, int level) {
        menuLevel = level;
        menuCursor[level] = previousCursor = 0;
        setState(s);
    }

    static void applyOption(int i) { selectMenuItem(i); }

    /** Back one menu: the arcade sub-screens to the arcade list (36), the credits to the extras, the rest to the main menu. */
    static void returnToMenu() {
        if (state == 33 || state == 34 || state == 37) {
            menuLevel = 1;
            setState(36);
        } else if (state == 23) {
            menuLevel = 1;
            setState(21);
        } else {
            menuLevel = 0;
            survivalMode = false;
            setState(17);
        }
        previousCursor = menuCursor[menuLevel];
    }

    static void goBack() { returnToMenu(); }

    /** Loading screen before the first mission, when there is no topic to show yet: the plain backdrop. */
    static void drawEmptyInfo(Graphics g) {
        drawMenuBackground(false);
    }

    /** Picture of the arcade run for the info screen: the district chosen in 33 (0 = none). */
    static int getTopicIndex() {
        return bookIndex;
    }

    static void setPaused(boolean p) {
        paused = p;
    }

    static void setTimer(int t) {
        timer = t;
    }

    /** Reset in the options (39): progress, money, cars, awards and the map are cleared; the settings stay. */
    static void resetProgress() {
        chapter = stage = wave = 0;
        resumeCar = resumeLap = resumeCheckpoint = 0;
        inGame = progressValid = false;
        selectedCar = 0;
        bonusUnlocked = extraUnlocked = unlocked = false;
        unlockMask = 0;
        statScore = 0;
        money = 0;
        hits = shots = altitude = 0;
        awardFirst = awardSecond = awardThird = awardFourth = awardFifth = 0;
        for (int i = 0; i < awardFlags.length; i++)
            awardFlags[i] = 0;
        for (int i = 0; i < unlockedEpisodes.length; i++)
            unlockedEpisodes[i] = 0;
        for (int i = 0; i < revealedCells.length; i++)
            revealedCells[i] = 0;
        updateMenuValues();
    }

    /**
     * Writes the resume point (record bytes 8-13), which persistState keeps from the old record when
     * no game is running. Its one caller is the reset (39), so the saved point is cleared too.
     */
    static void saveRecords() {
        try {
            RecordStore rs = RecordStore.openRecordStore("Driver", true);
            if (rs.getNumRecords() > 0) {
                byte[] r = rs.getRecord(1);
                r[8] = (byte) chapter;
                r[9] = (byte) stage;
                r[10] = (byte) wave;
                r[11] = (byte) resumeCar;
                r[12] = (byte) resumeLap;
                r[13] = (byte) resumeCheckpoint;
                rs.setRecord(1, r, 0, r.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static void drawPanel(boolean flash, boolean buttons) {
    }

    static void drawTextWithIcon(int id, int font, int x, int y, int anchor, Graphics g, Sprite icon, int frame, int iconY) {
        drawText(id, font, x, y, anchor);
        icon.drawFrame(g, frame, x - (Sprite.lastWidth >> 1) - 12, iconY, 0);
    }

    static void drawIcon(int frame, int x, int y) {
        Sprite.hudSprite.drawFrame(graphics, frame, x, y, 0);
    }

    // ---- world ----

    static void updateView() {
    }

    static void loadStage(int stage) {
    }

    static void reloadStage(int stage) {
    }

    static void drawJunction(int tile, boolean fromTrack, boolean ends, boolean last) {
    }

    static void fillTriangle3d(int x1, int d1, int h1, int x2, int d2, int h2, int x3, int d3, int h3, int rgb, int mode, boolean clip) {
    }

    static void drawTriangle(int x1, int d1, int h1, int x2, int d2, int h2, int x3, int d3, int h3, int rgb, int mode, boolean clip) {
        fillTriangle3d(x1, d1, h1, x2, d2, h2, x3, d3, h3, rgb, mode, clip);
    }

    static boolean isClipped(int x1, int d1, int h1, int x2, int d2, int h2, int x3, int d3, int h3) {
        return false;
    }

    static int cameraQuadrant() {
        return (cameraAngle >> 9) & 3;
    }

    static void paintBackground(Graphics g) { GameRenderer.drawBackdrop(g, menuImage); }

    // ---- play ----

    static void updateScroll() {
    }

    static void drawAnimatedSprite(int slot, int scale, int x, int y, int flip, int t, int period) {
        GameRenderer.drawSprite(slot, scale, x, y, flip);
    }

    static void updateEffect() {
    }

    static void drawHero(Actor a) {
    }

    static void drawVillain(int v) {
    }

    static void drawLiveWire(int v) {
    }

    static void drawBaseEffect(Actor a) {
    }

    static void drawBullets(int v) {
    }

    static void spawnWave(int stage, int wave) {
    }

    static int toDisplayDistance(int d) {
        return d;
    }

    static void updateClock() {
    }

    static void playVoice(int id, boolean force) {
    }

    static void drawBanner() {
    }

    static void drawEnergy() {
    }

    static void drawAlarm() {
    }

    static void drawStickTips() {
    }

    static void drawBackground() {
    }

    static void showTalk(int id, boolean force) {
    }

    static void playEffect(int id, int x, int y, int z, Object target, boolean loop) {
    }

    static void refreshHud() {
    }

    static void enterScreen(int s) {
    }

    // ---- progress ----

    static void resetTimer() {
        summaryTimer = 0;
    }

    static void finishRun() {
    }

    static void resetMenu() { finishRun(); }

    static void saveProgress(int chapter, int stage, int wave) {
    }

    static boolean playScene(int scene, boolean outro) {
        return true;
    }

    static void drawScoreSummary(int a, int b) {
    }

    static void drawPlainSummary(int a, int b) {
    }

    static void drawPlainReport(int a, int b) {
    }

    static void drawScoreReport(int a, int b) {
    }

    static void showMessage(int id) {
    }

    static void selectItem(int i) {
    }

    static boolean tryPurchase(int kind, int item, int cost) {
        return false;
    }

    static void setMessage(int id) {
    }

    static int currentSlot() {
        return 0;
    }
}
