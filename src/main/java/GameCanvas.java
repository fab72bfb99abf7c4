import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/** Shared static state of the game and the static helpers that the screens call. */
abstract class GameCanvas extends Canvas {
    static int wipeAccel;
    static int accuracyBonus;
    static int[] actorCount;
    static Actor[] actors;
    static int lowTimeAlert;
    static boolean otherTurnPicked;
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
    static int modelColor;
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
    static int[] gradientRow;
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
    static int[][] segmentInfo;
    static int command;
    static int unitsSetting;
    static byte[] copyrightText;
    static int[] rewardCountsAlt;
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
    static boolean metricUnits;
    static int clipOverhang;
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
    static int endWidth;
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
    static int edgeXFixed;
    static int widthFixed;
    static short[][] modelRecords;
    static short[] modelRecord;
    static long frameCount;
    static int[] modelRecordCounts;
    static int[] gateModelsFlag10;
    static int[] gateModelsFlag20;
    static int[][] gateModelsByParity;
    static int frameDelta;
    static int checkpointArchModel;
    static int finishArchModel;
    static int recordIndex;
    static int frameScale;
    static int frameStep;
    static boolean freshStart;
    static boolean fromPause;
    static boolean fullRedraw;
    static int gameMode;
    static int gameStage;
    static int wallSet;
    static int[] gateSides;
    static Graphics graphics;
    static int groundColor;
    static int[] groupTargets;
    static int[] guideMenuItems = {118, 43, 49};
    static boolean hasSaveData;
    static boolean headingBack;
    static int healthBonus;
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
    static int valueTextId;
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
    static int[] rewardCounts;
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
    static int[] inGameMenuItems = {35, 36, 37, 8, 38, 41, 43, 254};
    static int[] inGameOptionItems = {49, 50, 51};
    static int speedLineColor;
    static int laneCount;
    static int speedLineEdgeColor;
    static int[][] speedLines;
    static int speedLineShiftX;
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
    static int levelBank;
    static int[] levelDistances;
    static int levelIndex;
    static int[] levelNameTexts;
    static int[] levelTimes;
    static int[] lineBuffer;
    static int lineCount;
    static int[] liveWires;
    static int lives = 3;
    static int loadProgress;
    static int loadStep;
    static int loadSubStep;
    static Image logoImage;
    static int shownGear;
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
    static int[] stagePictures;
    static int[] menuItemsBasic = {1, 2, 16, 17, 8, 4, 254, 5};
    static int[] menuItemsWithBothExtras = {1, 2, 16, 17, 8, 6, 7, 4, 254, 5};
    static int[] menuItemsWithFirstExtra = {1, 2, 16, 17, 8, 6, 4, 254, 5};
    static int[] menuItemsWithSecondExtra = {1, 2, 16, 17, 8, 7, 4, 254, 5};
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
    static boolean unhandledRewardState;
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
    static int extrasMenuMode = 2;
    static int[] extrasItemsNoCredits = {3, 13};
    static int[] extrasItemsWithHelp = {3, 255, 254, 13};
    static int[] extrasItemsWithCredits = {3, 255, 13};
    static int overlayCount;
    static int[] ownedByPlayer;
    static int ownedGadgets;
    static boolean pageLoaded;
    static int[] helpPages = {54, 55, 56, 57, 58};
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
    static boolean unhandledSubMenuState;
    static int racePosition;
    static int rankId;
    static int[] itemCategories;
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
    static int scanY;
    static int[][] sceneImages;
    static long score;
    static int[] scoreTargets;
    static boolean screenChanged;
    static int scrollOffset;
    static int wipeSpeed;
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
    static int clipWidth;
    static int[] slotClipWidth = new int[16];
    static int objectClipBottom;
    static int clipX;
    static int[] slotClipX = new int[16];
    static int spawnIndex;
    static int spinFrame;
    static boolean splashActive;
    static Image splashImage;
    static short[] spriteCounts;
    static int[] spriteHeights;
    static int modelId;
    static int[] spriteIdx;
    static int spriteSetIndex;
    static Actor[][] spriteSets;
    static int spriteSlot;
    static int[] slotX = new int[16];
    static int[] slotY = new int[16];
    static int[] slotDepth = new int[16];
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
    static int startWidth;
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
    static int edgeXStep;
    static int widthStep;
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
    static int turnArrowFlags;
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
    static int levelTextBank;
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
    static int speedLineOffsetY;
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
    static int[] itemTypes;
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
    static int tunnelWallColorEven;
    static int tunnelWallColorOdd;
    static int tunnelHalfWidth;
    static int tunnelHeight;
    static int[] sidewalkWidths;
    static int tunnelRoofColorEven;
    static int tunnelRoofColorOdd;
    static int warnState;
    static int warningTimer;
    static int wave;
    static long waveStartTime;
    static int ownedCars;
    // ---- state ----

    static void setState(int s) {
        // Every state starts at step, sub-state, phase and timer 0, with the whole screen to
        // redraw and the first-entry flags raised.
        state = s;
        stateStep = 0;
        subState = 0;
        phase = 0;
        stateTimer = 0;
        needsRedraw = menuInit = entering = screenChanged = repaintAll = true;
        firstEntry = clearCounters = stateChanged = true;
    }

    static void setState(int via, int next) {
        nextScreen = next;
        // startRun runs before the state changes, because it decides the run from the state the
        // menu is leaving.
        if (next == 51)
            startRun();
        setState(via);
    }

    /**
     * A flow of the menu starts the level load (14, 51) from its state: 35 new game (46 has set
     * the start itself), 45 continue, 47 the chosen episode, 44 a restart (43) or the next chapter.
     * Sets the run up and the first play state: the intro scene of a new episode, else the level.
     */
    private static void startRun() {
        // Only the flow of 44 without restarting continues a run. Every other flow starts one and
        // clears score and penalties.
        boolean newRun = state != 44 || restarting;
        if (state == 35)
            chapter = 0;
        if (state == 35 || restarting)
            stage = wave = 0;
        // Continue (45) reads the saved point back before the level index is taken from stage.
        if (state == 45)
            GameRenderer.persistState(false);
        restarting = false;
        if (newRun) {
            // A new run starts its level index at the stage it begins with.
            levelIndex = stage;
            score = 0;
            penaltyPoints = retryCount = 0;
            retried = chapterEnding = false;
        }
        // Arcade (survival) runs count neither as in game nor as auto-saved.
        inGame = autoSave = !survivalMode;
        // the menu music loops: stop it, or the sound wait of 14 never ends
        ResourceLoader.stopSound(0);
        // The intro scene 67 plays only on the first wave of a story stage that has one (255 means
        // none); otherwise the run goes to 62.
        resumeState = wave == 0 && !survivalMode && stageIntroScenes[stage] < 255 ? 67 : 62;
    }

    static void finishLoading() {
        // Blocks until the loader reports step 4, then enters the state that setState(via, next)
        // stored.
        while (ResourceLoader.loadProgress[0] < 4)
            ResourceLoader.continueLoading();
        setState(nextScreen);
    }

    static void clearKeys() {
        for (int i = 0; i < keyStates.length; i++)
            keyStates[i] = 0;
        keyRepeat = 0;
    }

    // ---- keys ----

    static boolean isKeyPressed(int k) {
        // True on the frame of a press. Also true while the key is held, once 250 ms have passed
        // since the last press of any key.
        return keyStates[k] < 0 || keyStates[k] > 0 && keyRepeat > 250;
    }

    static boolean anyKeyPressed() {
        // Only fresh presses count, not held keys.
        for (int i = 0; i < keyStates.length; i++)
            if (keyStates[i] < 0)
                return true;
        return false;
    }

    // ---- start-up ----

    static void initGame() {
        // The player object is made on the first start only and is reused after that.
        if (player == null)
            player = new Actor();
        modelRecord = new short[11];
        assetStore = new Object[8];
        // 2048 steps make a full turn, scaled by 4096: index 512 (a quarter turn) holds 4096 and
        // index 1024 holds 0.
        for (int i = 0; i < 2048; i++)
            ResourceLoader.sinTable[i] = (int) (Math.sin(i * Math.PI / 1024) * 4096);
        keyPressed = true;
        viewWidth = 240;
        viewHeight = 320;
        GameRenderer.persistState(false);
        metricUnits = unitsSetting != 0; // the units of 58 live in the save byte of unitsSetting, which nothing else reads
        lastTimeUpdate = currentTime;
    }

    /** Boot step 6 with "/1" open: the HUD sheets and the level text bank. */
    static void loadResources() {
        Sprite.hudSprite = new Sprite(20);
        Sprite.turnPromptSprite = new Sprite(21);
        softKeySprite = new Sprite(22);
        trooperAnim = new Sprite(23);
        effectAnim = new Sprite(24);
        animator = new Sprite(25);
        meterIcon = new Sprite(26);
        levelTextBank = 2;
        ResourceLoader.loadTables(27);
        modelRecords = new short[ResourceLoader.table2("frameBlobs").length][];
        modelRecordCounts = new int[modelRecords.length];
        for (int i = 0; i < modelRecords.length; i++) {
            modelRecords[i] = ResourceLoader.shorts(ResourceLoader.table("frameBlobs." + i));
            // Each record is 11 shorts, the size of modelRecord, so a blob of 44 shorts holds 4
            // records.
            modelRecordCounts[i] = modelRecords[i].length / 11;
        }
        gateModelsFlag10 = ResourceLoader.table("frameDataA");
        gateModelsFlag20 = ResourceLoader.table("frameDataB");
        gateModelsByParity = ResourceLoader.table2("frameDataC");
        checkpointArchModel = ResourceLoader.table("frameFlags")[0];
        finishArchModel = ResourceLoader.table("frameFlags")[1];
        projX = ResourceLoader.table("projX");
        spriteIdx = ResourceLoader.table("spriteIdx");
        spriteHeights = ResourceLoader.table("spriteDist");
        jumpTable = ResourceLoader.table2("jumpTable");
        imageOffsets = ResourceLoader.table("imageOffsets");
        // one road strip per row of the picture: row i is the left half of a road 24 + 4i wide
        int[] strips = ResourceLoader.table("roadStrips");
        Image sheet = ResourceLoader.loadImage(strips[0]);
        roadImages = new Image[1][strips[1]];
        // strips[1] rows. Row i is 12 + 2i pixels wide and one high, so row 10 is the 32-pixel
        // left half of a 64-wide road.
        for (int i = 0; i < strips[1]; i++)
            roadImages[0][i] = Image.createImage(sheet, 0, i, 12 + 2 * i, 1, 0);
    }

    /** The progress tables of "/4" entry 2. */
    static void loadProgressTables() {
        stageMissions = ResourceLoader.table2("stageMissions");
        // One stage per row of stageMissions; each row lists the level of every wave.
        stageCount = stageMissions.length;
        stageWaveCounts = ResourceLoader.table("stageWaveCounts");
        stageIntroScenes = ResourceLoader.table("stageIntroScenes");
        stageOutroScenes = ResourceLoader.table("stageOutroScenes");
        endingScenes = ResourceLoader.table("endingScenes");
        stageImageIds = ResourceLoader.table("stageImageIds");
        stageImages = new Image[stageImageIds.length];
        missionBriefingFlags = ResourceLoader.table("missionBriefingFlags");
        missionNameIds = ResourceLoader.table("missionNameIds");
        missionTipCounts = ResourceLoader.table("missionTipCounts");
        missionTipIds = ResourceLoader.table2("missionTipIds");
        levelNameTexts = ResourceLoader.table("levelNameTexts");
        unlockLevels = ResourceLoader.table("unlockLevels");
        // the reward screen 66: item lists per finished level (or per stage), the items, the shop
        stagePictures = ResourceLoader.table("menuItems");
        rewardCounts = ResourceLoader.table("itemCosts");
        itemIds = ResourceLoader.table2("itemIds");
        rewardCountsAlt = ResourceLoader.table("costsAlt");
        itemIdsAlt = ResourceLoader.table2("itemIdsAlt");
        itemLevels = ResourceLoader.table("itemLevels");
        itemCategories = ResourceLoader.table("rawTypes");
        itemTypes = ResourceLoader.table("typeValues");
        prices = ResourceLoader.table("prices");
        slotIds = ResourceLoader.table2("slotIds");
        slotLevels = ResourceLoader.table("slotLevels");
        messageTexts = ResourceLoader.table("messageTexts");
        // results, scenes and the wipe
        scoreTargets = ResourceLoader.table("scoreTargets");
        objectiveTypes = ResourceLoader.table("objectiveTypes");
        scenePages = ResourceLoader.table2("scenePages");
        int[] v = ResourceLoader.table("wipe");
        wipeSpeed = v[0];
        wipeAccel = v[1];
        // These arrays have one entry more than there are stages.
        lastChoice = new int[stageCount + 1];
        stageCheckpoints = new int[stageCount + 1];
        objectiveTargets = new int[stageCount + 1];
        objectiveProgress = new int[stageCount + 1];
        ownedByPlayer = new int[16];
        // the cars of the intros already seen (the save keeps the episodes reached)
        for (int s = 0; s < unlockedEpisodes[0] && s < stageCount; s++)
            if (unlockLevels[s] < 255)
                unlockMask |= 1 << unlockLevels[s];
        // unlocked is set only when both car bits, 0 and 1, are in unlockMask.
        unlocked = unlockMask == 3;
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

    /** State 51 waits on it: the loaded level bank holds the level of the chosen stage and wave. */
    static boolean isLoadFinished() {
        // The level bank holds the stage's level once its playerStart table has any entries.
        return ResourceLoader.table("playerStart." + stageMissions[stage][wave]).length > 0;
    }

    // ---- sound and vibration ----

    static void applySoundSetting() {
        if (soundOn)
            ResourceLoader.playSound(0, 0, -1);
        else
            ResourceLoader.stopSound(0);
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

    static void drawText(byte[] t, int font, int x, int y, int anchor) {
        if (t == null)
            return;
        Sprite f = sprites[font];
        int lineHeight = f.metrics[1] + f.metrics[2];
        // A negative textStart or textEnd means the start or the end of the text. playScene uses
        // textEnd to type a page out.
        int start = Sprite.textStart < 0 ? 0 : Sprite.textStart;
        int end = Sprite.textEnd < 0 ? t.length : Sprite.textEnd;
        // Byte 10 starts a new line; a text without one is a single line.
        int lines = 1;
        for (int i = start; i < end; i++)
            if (t[i] == 10)
                lines++;
        // y is the top of the first line. VCENTER moves it up by half the block height, BOTTOM by
        // all of it.
        if ((anchor & Graphics.VCENTER) != 0)
            y -= lines * lineHeight >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= lines * lineHeight;
        int widest = 0;
        int lineStart = start;
        // The loop runs to end inclusive, so the last line (with no newline after it) is drawn
        // too. An empty text draws one empty line.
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
        // Callers read the widest line of the text just drawn from lastWidth.
        Sprite.lastWidth = widest;
    }

    static void drawString(String s, int font, int x, int y, int anchor) {
        drawText(s.getBytes(), font, x, y, anchor);
    }

    static byte[] wrapText(byte[] t, int font, int width) {
        // Twice the input is the worst case: a break after every byte adds one newline per byte.
        byte[] out = new byte[t.length * 2];
        int n = 0;
        int pos = 0;
        while (pos < t.length) {
            int br = GameRenderer.wrapText(t, font, pos, width);
            // At least one byte is taken per line, so a word wider than width is split and the
            // loop always ends.
            if (br <= pos)
                br = pos + 1;
            if (br > t.length)
                br = t.length;
            System.arraycopy(t, pos, out, n, br - pos);
            n += br - pos;
            pos = br;
            if (pos < t.length) {
                out[n++] = 10;
                // The space or newline at the break is dropped, so the next line does not start
                // with it.
                if (t[pos] == ' ' || t[pos] == 10)
                    pos++;
            }
        }
        // Trimmed to the bytes actually written.
        byte[] r = new byte[n];
        System.arraycopy(out, 0, r, 0, n);
        return r;
    }

    static int measureLines(byte[] t) {
        int n = 1;
        for (int i = 0; i < t.length; i++)
            if (t[i] == 10)
                n++;
        return n;
    }

    static byte[] concatText(byte[] a, byte[] b) {
        if (a == null)
            a = new byte[0];
        if (b == null)
            b = new byte[0];
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static int getTextWidth(byte[] t, int font, int start) {
        sprites[font].measureText(t, start, t.length);
        return Sprite.lastWidth;
    }

    static String formatInt(int v) {
        // Digits are grouped by three from the right with spaces: 1234567 gives "1 234 567" and
        // -1500 gives "-1 500".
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
        // Rank 3 and above share text 229.
        return ResourceLoader.getText(226 + (rank < 3 ? rank : 3));
    }

    // ---- sprites and images ----

    static void loadAsset(int id, boolean cacheAll) {
        sprites[id] = new Sprite(id);
        if (cacheAll)
            sprites[id].build();
    }

    static void loadSprite(int res, int slot) {
        sprites[slot] = new Sprite(res);
    }

    static void unloadAsset(int id) {
        sprites[id] = null;
    }

    // ---- drawing helpers ----

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static void resetClip() {
        setClip(0, 0, 240, 320);
    }

    static void setOrigin(int x, int y) {
        // translate is relative to the current origin, so the old origin is subtracted to set an
        // absolute one.
        graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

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
        // A total of 0 draws an empty bar. Otherwise the fill is 120 * cur / total pixels, which
        // is 60 at half.
        graphics.fillRect(x - 60, y, total > 0 ? 120 * cur / total : 0, 3);
        // The prompt shows in the first half of each 512 ms of frameCount.
        if (state == 13 && (frameCount & 0x1ff) <= 0xff)
            drawText(79, 1, 120, y + 8, Graphics.HCENTER | Graphics.TOP);
    }

    static void drawGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, boolean vertical) {
        int n = vertical ? w : h;
        for (int i = 0; i < n; i++) {
            // Step i of n blends from c1 at the first row or column towards c2. With n = 21, row
            // 10 takes 121/256 of c2.
            g.setColor(blendColor(c2, c1, 256 * i / n));
            if (vertical)
                g.fillRect(x + i, y, 1, h);
            else
                g.fillRect(x, y + i, w, 1);
        }
    }

    static int blendColor(int fog, int c, int t) {
        // t is clamped to 0..256: 0 gives c, 256 gives fog, and 128 an even mix.
        t = t < 0 ? 0 : t > 256 ? 256 : t;
        int r = ((c >> 16 & 0xff) * (256 - t) + (fog >> 16 & 0xff) * t) >> 8;
        int gr = ((c >> 8 & 0xff) * (256 - t) + (fog >> 8 & 0xff) * t) >> 8;
        int b = ((c & 0xff) * (256 - t) + (fog & 0xff) * t) >> 8;
        // The channels are mixed one by one on the low 24 bits, so the result carries no alpha
        // byte.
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
        // Built once and kept.
        if (gradientRow == null) {
            gradientRow = new int[50];
            for (int i = 0; i < 50; i++)
                gradientRow[i] = 591412295;
        }
        resetClip();
        // The title screen shows the picture as it is; other menus use the backdrop GameRenderer
        // draws.
        if (title)
            graphics.drawImage(menuImage, 0, 0, 0);
        else
            GameRenderer.drawBackdrop(graphics, menuImage);
    }

    private static int softKeyLeft = -1;
    private static int softKeyRight = -1;

    /** The soft-key bar of a menu: left "Select", right "Back". Entering a menu also updates the values it shows. */
    static void refreshCanvas(boolean left, boolean right) {
        updateMenuValues();
        // 117 and 119 are the label texts; -1 hides that side.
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
        // Percent of 2 * stageCount stages reached beyond the first: 5 reached of 8 stages gives 4
        // * 100 / 16 = 25. Fewer than 2 reached gives 0.
        progressPercent = reached > 1 && stageCount > 0 ? Math.min(100, (reached - 1) * 100 / (2 * stageCount)) : 0;
        // One rank per 25 percent, capped at 3.
        rankId = Math.min(3, progressPercent / 25);
        // A point to continue from exists once chapter, stage or wave is past 0.
        hasSaveData = chapter != 0 || stage != 0 || wave != 0;
    }

    static void drawSoftKeys() {
        if (softKeyLeft >= 0)
            GameRenderer.drawSoftKey(softKeyLeft, false);
        if (softKeyRight >= 0)
            GameRenderer.drawSoftKey(softKeyRight, true);
    }

    static void placeMenuCursor(int x, int y) {
        menuCursorX = x;
        menuCursorY = y;
    }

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
    static void clearMenuRow(int y) {
        // The row covers y - 9 to y + 9, clamped to the band 128..292.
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
        // The cursor column is the 18 pixels at the left of the band.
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
        // A hidden arrow is cleared over the bounds its frame would cover.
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
            // Colour 2 is the grey of a value ruled out; 1 marks the chosen row.
            sprites[0].colorIndex = !enabled[i] ? 2 : i == row ? 1 : 0;
            drawText(ids[i], 0, 120, y, Graphics.HCENTER | Graphics.VCENTER);
            // Row 3 is OK, which has no value to change.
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
            // The row index maps to a code through menuTables[18]; the code, not the row, picks
            // the screen.
            switch (menuTables[18][i]) {
            case 17:
                // With a saved point, new game asks first (18); without one it goes straight to
                // 46.
                openMenu(hasSaveData ? 18 : 46, 1);
                break;
            case 10:
                // Continue without a saved point starts as a new game (46).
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
                // State 0 is the exit.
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
            // Help opens at depth 1, the other extras at depth 2.
            openMenu(i == 0 ? 48 : i == 1 ? 23 : i == 2 ? 22 : 49, i == 2 ? 1 : 2);
            break;
        case 33:
        case 34:
            openMenu(36, 1);
            break;
        case 36:
            // arcade: 0 set up and start, 1 district (33), 2 music (34)
            survivalMode = i == 0;
            // Only the set-up row (0) marks the run as survival.
            openMenu(i == 0 ? 37 : i == 1 ? 33 : 34, i == 0 ? 2 : 1);
            break;
        }
    }

    /** Enters a menu screen at depth level, its cursor on the first row. */
    private static void openMenu(int s, int level) {
        menuLevel = level;
        // Each entry starts on the first row and forgets the row it came from.
        menuCursor[level] = previousCursor = 0;
        setState(s);
    }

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
        // The menu returned to starts on the row its level held.
        previousCursor = menuCursor[menuLevel];
    }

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
            // The store is created when missing. With no record yet, nothing is written.
            RecordStore rs = RecordStore.openRecordStore("Driver", true);
            if (rs.getNumRecords() > 0) {
                byte[] r = rs.getRecord(1);
                // Bytes 8-13 hold the resume point; the rest of record 1 is written back
                // unchanged.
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

    /**
     * The info panel of 74 and 79 (drawUnitInfo writes into it): opens downwards from y 86 as
     * stateTimer goes 0..145; flash blinks its edges, buttons marks that another page follows.
     */
    static void drawPanel(boolean flash, boolean buttons) {
        // The panel is 4 pixels high at timer 0 and 149 at timer 145.
        int h = 4 + stateTimer;
        resetClip();
        graphics.setColor(0);
        graphics.fillRect(0, 86, 240, h);
        // While flash is set, the edges swap colour every 512 ms of frameCount.
        graphics.setColor(flash && (frameCount & 0x200) != 0 ? 0xffef61 : 0xfcb244);
        graphics.drawLine(0, 86, 240, 86);
        graphics.drawLine(0, 86 + h, 240, 86 + h);
        // The page mark shows only once the panel is fully open.
        if (buttons && stateTimer >= 145)
            graphics.fillTriangle(224, 220, 236, 220, 230, 226);
    }

    static void drawTextWithIcon(int id, int font, int x, int y, int anchor, Graphics g, Sprite icon, int frame, int iconY) {
        drawText(id, font, x, y, anchor);
        // The icon goes 12 pixels left of the centred text's left edge, which is found from
        // lastWidth.
        icon.drawFrame(g, frame, x - (Sprite.lastWidth >> 1) - 12, iconY, 0);
    }

    static void drawIcon(int frame, int x, int y) {
        Sprite.hudSprite.drawFrame(graphics, frame, x, y, 0);
    }

    // ---- world ----

    /** Road half width, camera distance behind the player (level style "view"), chapter of the traced map. */
    private static int roadHalfWidth, cameraBack, sceneChapter = -1;
    /** Nearest depth drawn: the first segment and the 3-D polygons are cut there. */
    private static final int NEAR = 128;
    /**
     * Scratch space of fillTriangle3d: three points of three values each, and up to four projected
     * corners.
     */
    private static int[] corners = new int[9], cornerX = new int[4], cornerY = new int[4];

    /**
     * The camera behind the player on its track and the slots ahead: slot i is the near edge of tile
     * currentTile + i, in camera space (slotX, slotY, slotDepth: road centre, road height, depth) and on screen
     * (columnX left road edge, columnY row, columnWidths road width, columnScale).
     */
    static void updateView() {
        int t = player.track;
        int len = trackLength[t];
        viewOverride = -1;
        turnAngle = 0;
        mirrorLocked = false;
        // Angle 512 of a 2048-step turn gives cameraCos = sinTable[0] = 0 and cameraSin =
        // sinTable[512] = 4096.
        cameraAngle = 512;
        cameraCos = ResourceLoader.sinTable[512 - cameraAngle & 0x7ff];
        cameraSin = ResourceLoader.sinTable[cameraAngle & 0x7ff];
        nodeSpan = nodeLength[currentNode];
        // The camera sits cameraBack (1/1024 tile) behind the player.
        int cam = (player.position << 10) + player.fraction - cameraBack;
        // Slot 0 is the first tile edge ahead of the camera. A camera at 5300 is in tile 5, so
        // currentTile is 6, scrollOffset 180 and the first depth 844.
        currentTile = (cam >> 10) + 1;
        scrollOffset = cam & 1023;
        slotStart = 0;
        slotEnd = 7;
        if (slotXSlope == null) {
            slotXSlope = new int[16];
            slotYSlope = new int[16];
            slotDepthSlope = new int[16];
        }
        // the curves bend the road from the camera on: x'' = segCurveX per tile (y likewise)
        int depth = 1024 - scrollOffset;
        // The curve of the camera's own tile bends the road up to the first edge.
        int cx = curve(segCurveX, t, currentTile - 1);
        int cy = curve(segCurveY, t, currentTile - 1);
        // x = c d² / 2 and slope = c d, with d in tiles: cx 100 at depth 512 gives slope 50 and x
        // 12.
        int x = (cx * depth >> 10) * depth >> 11;
        int y = (cy * depth >> 10) * depth >> 11;
        int dx = cx * depth >> 10;
        int dy = cy * depth >> 10;
        // Trims start at 3 and only go down, to the smallest lane value among the first seven
        // tiles.
        trimStart = trimEnd = 3;
        for (int i = 0; i < 11; i++) {
            int tile = currentTile + i;
            slotSegment[i] = tile;
            slotX[i] = x;
            slotY[i] = y - cameraHeight;
            slotDepth[i] = depth;
            cx = curve(segCurveX, t, tile);
            cy = curve(segCurveY, t, tile);
            // Per tile, the offset grows by the slope plus half the curve, and the slope grows by
            // the whole curve, which keeps the second difference constant.
            x += dx + (cx >> 1);
            y += dy + (cy >> 1);
            dx += cx;
            dy += cy;
            depth += 1024;
            // Only tiles of the track count; slots in the junction leave the trims as they are.
            if (i < 7 && tile >= 0 && tile < len) {
                int f = tileFlags[trackFirstSeg[t] + tile];
                trimStart = Math.min(trimStart, f >> 2 & 3);
                trimEnd = Math.min(trimEnd, f >> 4 & 3);
            }
        }
        for (int i = 0; i < 11; i++) {
            // Difference from slot i to slot i + 1, times 4.
            slotXSlope[i] = slotX[i + 1] - slotX[i] << 2;
            slotYSlope[i] = slotY[i + 1] - slotY[i] << 2;
            slotDepthSlope[i] = slotDepth[i + 1] - slotDepth[i] << 2;
            int px = slotX[i];
            int py = slotY[i];
            int pz = slotDepth[i];
            // An edge nearer than NEAR is moved along the edge towards the next slot until it lies
            // at NEAR: depth 64 with the next slot at 1088 moves 64/1024 of the way.
            if (pz < NEAR) {
                px += (slotX[i + 1] - px) * (NEAR - pz) / (slotDepth[i + 1] - pz);
                py += (slotY[i + 1] - py) * (NEAR - pz) / (slotDepth[i + 1] - pz);
                pz = NEAR;
            }
            // Scale in 1/4096: focalLength 200 at depth 1024 gives 800.
            columnScale[i] = (focalLength << 12) / pz;
            // Screen x 120 is the centre; columnX is the left road edge.
            columnX[i] = 120 + ((px - roadHalfWidth) * columnScale[i] >> 12);
            columnY[i] = horizonY - (py * columnScale[i] >> 12);
            // A roadHalfWidth of 300 at scale 800 is 117 pixels wide on screen.
            columnWidths[i] = 2 * roadHalfWidth * columnScale[i] >> 12;
        }
        // the same camera for projectPoint past the track end (no turn: angle 512)
        cameraX = -slotX[0];
        // The subtraction binds before the shift: one tile before currentTile, measured from the
        // track end, in 1/1024 tile.
        cameraY = currentTile - 1 - len << 10;
        cameraZ = -slotY[0];
    }

    private static int curve(int[] curves, int track, int tile) {
        // Tiles outside the track (the junctions) are straight and flat.
        return tile >= 0 && tile < trackLength[track] ? curves[trackFirstSeg[track] + tile] : 0;
    }

    /** Unpacks the level of stageMissions[stage][wave] from the level banks loaded by state 51. */
    static void loadStage(int stage) {
        // The level is the one for the current wave of the given stage.
        currentLevel = stageMissions[stage][wave];
        int lv = currentLevel;
        // the road graph of the chapter
        trackLength = ResourceLoader.table("trackLength");
        trackCount = trackLength.length;
        nodeLength = ResourceLoader.table("nodeLength");
        nodeCount = nodeLength.length;
        nodeLinks = ResourceLoader.table2("nodeLinks");
        segmentNodeA = ResourceLoader.bytes(ResourceLoader.table("segmentNodeA"));
        segmentNodeB = ResourceLoader.bytes(ResourceLoader.table("segmentNodeB"));
        // New tile data is in its stored orientation; Actor.entered reverses it when the player
        // drives the other way.
        segmentFlipped = new boolean[trackCount];
        nextTrack = ResourceLoader.table("nextTrack");
        prevTrack = ResourceLoader.table("prevTrack");
        trackGroup = ResourceLoader.table("trackGroup");
        segmentFlags = ResourceLoader.table2("segmentFlags");
        segmentInfo = ResourceLoader.table2("comboTable");
        edgeTiles = ResourceLoader.table2("edgeTiles");
        trackFirstSeg = new int[trackCount];
        // The tiles of all tracks are packed into one array: lengths 10, 6 and 12 start at 0, 10
        // and 16, for 28 tiles in all.
        int tiles = 0;
        for (int t = 0; t < trackCount; t++) {
            trackFirstSeg[t] = tiles;
            tiles += trackLength[t];
        }
        tileFlags = new int[tiles];
        segCurveX = new int[tiles];
        segCurveY = new int[tiles];
        for (int t = 0; t < trackCount; t++) {
            // Each track's tables fill exactly its trackLength tiles from its first index.
            System.arraycopy(ResourceLoader.table("tileFlags." + t), 0, tileFlags, trackFirstSeg[t], trackLength[t]);
            System.arraycopy(ResourceLoader.table("segCurveX." + t), 0, segCurveX, trackFirstSeg[t], trackLength[t]);
            System.arraycopy(ResourceLoader.table("segCurveY." + t), 0, segCurveY, trackFirstSeg[t], trackLength[t]);
        }
        // the road style
        int[] v = ResourceLoader.table("view");
        horizonY = v[0];
        focalLength = v[1];
        cameraHeight = v[2];
        roadHalfWidth = v[3];
        cameraBack = v[4];
        laneCount = ResourceLoader.table("laneCount")[0];
        trackMargin = ResourceLoader.table("trackMargin")[0];
        flatWalls = ResourceLoader.table("flatWalls")[0] != 0;
        edgeTileSplit = ResourceLoader.table("edgeTileSplit")[0];
        tunnelHalfWidth = ResourceLoader.table("wallHalfWidth")[0];
        tunnelHeight = ResourceLoader.table("wallHeight")[0];
        v = ResourceLoader.table("wallColors");
        tunnelWallColorEven = v[0];
        tunnelWallColorOdd = v[1];
        tunnelRoofColorEven = v[2];
        tunnelRoofColorOdd = v[3];
        v = ResourceLoader.table("banner");
        bannerColor = v[0];
        bannerWidth = v[1];
        bannerRise = v[2];
        sidewalkWidths = ResourceLoader.table("wallOffsets");
        gateSides = ResourceLoader.table("gateSides");
        leftWallColors = ResourceLoader.table2("leftWallColors");
        leftEdgeColors = ResourceLoader.table2("leftEdgeColors");
        rightWallColors = ResourceLoader.table2("rightWallColors");
        rightEdgeColors = ResourceLoader.table2("rightEdgeColors");
        v = ResourceLoader.table("fog");
        fogStart = v[0];
        fogEnd = v[1];
        fogColor = v[2];
        // the backdrop
        v = ResourceLoader.table("backdrop");
        backgroundX = v[1];
        backgroundY = v[2];
        skyColor = v[3];
        groundColor = v[4];
        floorColor = v[5];
        viewBottom = v[6];
        layerX = ResourceLoader.table("layerX");
        layerWidth = ResourceLoader.table("layerWidth");
        speedLines = new int[5][];
        int[] lines = ResourceLoader.table("laneLines");
        // Each speed line takes a pair of values from laneLines.
        for (int i = 0; i < 5; i++)
            speedLines[i] = new int[] {lines[2 * i], lines[2 * i + 1]};
        speedLineColor = ResourceLoader.table("laneColor")[0];
        speedLineEdgeColor = ResourceLoader.table("laneEdgeColor")[0];
        streakCoords = ResourceLoader.table("streakCoords");
        streakIndices = ResourceLoader.table2("streakIndices");
        speedLineOffsetY = ResourceLoader.table("trackOffsetY")[0];
        speedLineShiftX = ResourceLoader.table("laneShiftX")[0];
        sceneImages = ResourceLoader.table2("sceneImages");
        ResourceLoader.openArchive("/3");
        // v still holds the backdrop table here; v[0] is the image in "/3".
        backgroundImage = ResourceLoader.loadImage(v[0]);
        ResourceLoader.closeArchive();
        // the level
        gameMode = ResourceLoader.table("gameModes")[lv];
        currentTask = 0;
        checkpointRoads = ResourceLoader.table2("checkpointRoads");
        checkpointPositions = ResourceLoader.table2("checkpointPositions");
        groupTargets = ResourceLoader.table("groupTargets." + lv);
        timeLimits = ResourceLoader.table("timeLimits." + lv);
        eventCounters = ResourceLoader.table("eventCounters." + lv);
        levelTimes = ResourceLoader.table("levelTimes");
        levelDistances = ResourceLoader.table("levelDistances");
        targetTrack = 255;
        // the cars: player, rival, the others (spriteSets[0] holds rival and others)
        place(player, ResourceLoader.table("playerStart." + lv), 0);
        currentNode = player.node;
        nodeSpan = nodeLength[currentNode];
        rival = new Actor();
        place(rival, ResourceLoader.table("rivalStart." + lv), 0);
        rival.kind = 3;
        int[] actorTable = ResourceLoader.table("actors." + lv);
        // Sized by the number of levels; only this level's entry is set.
        actorCount = new int[ResourceLoader.table("gameModes").length];
        actorCount[lv] = actorTable.length / 4;
        actors = new Actor[actorCount[lv]];
        spriteSets = new Actor[13][];
        spriteCounts = new short[13];
        for (int i = 1; i < 13; i++)
            spriteSets[i] = new Actor[0];
        // Slot 0 is the rival, then the other cars. Sets 1..12 are empty, so loops over them find
        // nothing.
        spriteSets[0] = new Actor[actors.length + 1];
        spriteSets[0][0] = rival;
        for (int i = 0; i < actors.length; i++) {
            actors[i] = spriteSets[0][i + 1] = new Actor();
            place(actors[i], actorTable, 4 * i);
            actors[i].kind = actorTable[4 * i + 3];
        }
        spriteCounts[0] = (short) spriteSets[0].length;
        spriteSetIndex = 0;
        if (liveWires == null) {
            liveWires = new int[2];
            villains = new int[4];
            baseEffects = new Actor[3];
        }
        // the roadside pictures, scaled once: slot 22 + picture
        if (pixelBuffer == null)
            pixelBuffer = new int[13860];
        scaledFrames = new Image[32][];
        scaledOffsets = new byte[32][];
        ResourceLoader.openArchive("/6");
        loadAsset(27, false);
        ResourceLoader.closeArchive();
        // The roadside pictures go to sprite slots 22 and on; sheet 27 is freed once they are
        // scaled.
        for (int i = 0; i < spriteHeights.length; i++)
            GameRenderer.buildSpriteFrames(22 + i, 27, i, -1, 0, 8);
        unloadAsset(27);
        GameRenderer.allocEffectArrays();
        // The attempt counters are reset before startDrive reads the level start.
        startAttempt();
        // the minimap roads, traced from the mask once per chapter
        if (sceneChapter != chapter || trackMapX == null) {
            GameScreen.loadSceneImages();
            // sceneChapter starts at -1, so the first level always traces the map.
            sceneChapter = chapter;
            mapClipWidth = mapImage.getWidth();
            mapClipHeight = mapImage.getHeight();
        }
        startDrive();
    }

    /** Puts a at track, tile, reversed of s[at..]; node ahead, and direction = side it left its node by. */
    private static void place(Actor a, int[] s, int at) {
        a.track = s[at];
        a.position = s[at + 1];
        a.fraction = 0;
        a.mirrored = s[at + 2] != 0;
        a.active = true;
        // from is the node behind the car. The side of it that holds the track becomes direction,
        // as if the car had left that node.
        int from = a.mirrored ? segmentNodeA[a.track] : segmentNodeB[a.track];
        a.node = a.mirrored ? segmentNodeB[a.track] : segmentNodeA[a.track];
        for (int side = 0; side < 4; side++) {
            // If the track is linked at more than one side, the last side wins; if it is linked at
            // none, direction is left unchanged.
            int link = nodeLinks[from][side];
            if (link != 255 && (link > 128 ? 254 - link : link) == a.track)
                a.direction = side;
        }
    }

    /** Retry (70, the in-game menu) or the next wave (73): the level of the current wave again. */
    static void reloadStage(int stage) {
        loadStage(stage);
    }

    /** A level starts or starts again: the counters its results are worked out from. */
    private static void startAttempt() {
        // a retry keeps its penalty for the results; anything else starts without one
        if (retried)
            retried = false;
        else
            penaltyPoints = retryCount = 0;
        // The level's own score and hit count start at 0 on every attempt.
        stageScore = 0;
        hitsTaken = 0;
        bonusAchieved = objectiveMet = false;
        objectiveType = objectiveTypes[currentLevel];
        // The target count is the number of checkpoints in the level.
        objectiveTargets[levelIndex] = checkpointRoads[currentLevel].length;
        objectiveProgress[levelIndex] = 0;
        // Counted for every start, retries included.
        statRaces++;
    }

    /**
     * The junction in the slot of a tile past either end of the track (tile folded into the node).
     * Ground pass (from drawHorizon, the rows startY..endY of the column): the crossing street across
     * the view and a stop line. Object pass (from drawSegments, slot spriteSlot): with ends, the two
     * corner columns at the near edge of the crossing.
     */
    static void drawJunction(int tile, boolean ground, boolean ends, boolean last) {
        // A tile past the end is folded into the junction ahead (len 20, tile 22 gives 2). A
        // negative tile is in the junction behind (nodeSpan 4, tile -1 gives 3).
        int nodeTile = tile >= trackLength[player.track] ? tile - trackLength[player.track] : nodeSpan + tile;
        if (ground) {
            // The last junction tile is left to the road beyond.
            if (nodeTile < nodeSpan - 1) {
                graphics.setColor(0x505055);
                graphics.fillRect(-shakeX, endY, 240, startY - endY + 1);
                if (nodeTile == 0) {
                    graphics.setColor(0xdddddd);
                    // On the first junction tile, the stop line takes an eighth of the row's
                    // height at its near side.
                    graphics.fillRect(startX, startY - (startY - endY >> 3), startWidth, (startY - endY >> 3) + 1);
                }
            }
            // The clip is set back to the view band 32..239 for the rest of the frame.
            graphics.setClip(0, 32, 240, 208);
            return;
        }
        // In the object pass, the columns stand only at the first junction tile.
        if (!ends || nodeTile != 0)
            return;
        // The columns use the depth and height of the slot's near edge.
        int d = slotDepth[spriteSlot];
        int h = slotY[spriteSlot];
        for (int side = -1; side <= 1; side += 2) {
            // A post stands 70 beyond each road edge, 24 wide and 340 high, with a 40-wide yellow
            // sign from height 300 to 360.
            int x = slotX[spriteSlot] + side * (roadHalfWidth + 70);
            fillTriangle3d(x - 12, d, h, x + 12, d, h, x + 12, d, h + 340, 0x3c3c44, 0, true);
            fillTriangle3d(x - 12, d, h, x + 12, d, h + 340, x - 12, d, h + 340, 0x3c3c44, 0, true);
            fillTriangle3d(x - 20, d, h + 300, x + 20, d, h + 300, x + 20, d, h + 360, 0xe8c040, 0, true);
            fillTriangle3d(x - 20, d, h + 300, x + 20, d, h + 360, x - 20, d, h + 360, 0xe8c040, 0, true);
        }
    }

    /**
     * Fills the triangle of three camera-space points (x, depth, height) projected like projectPoint,
     * cut at the near depth and fogged by its nearest depth; mode 4 draws the line of the first two.
     */
    static void fillTriangle3d(int x1, int d1, int h1, int x2, int d2, int h2, int x3, int d3, int h3, int rgb, int mode, boolean clip) {
        int[] p = corners;
        p[0] = x1;
        p[1] = d1;
        p[2] = h1;
        p[3] = x2;
        p[4] = d2;
        p[5] = h2;
        p[6] = x3;
        p[7] = d3;
        p[8] = h3;
        int[] sx = cornerX;
        int[] sy = cornerY;
        int n = 0;
        // A triangle takes the fog of its nearest corner.
        int nearest = Math.min(d1, Math.min(d2, d3));
        for (int i = 0; i < 3; i++) {
            int a = i * 3;
            // Edges run a to b, and the last one runs back to the first.
            int b = (i + 1) % 3 * 3;
            // A corner at or beyond NEAR is projected as it is.
            if (p[a + 1] >= NEAR) {
                sx[n] = 120 + p[a] * focalLength / p[a + 1];
                sy[n++] = horizonY - p[a + 2] * focalLength / p[a + 1];
            }
            // An edge crossing NEAR adds its cut point. A triangle cut by NEAR yields at most four
            // corners, the size of cornerX.
            if (p[a + 1] >= NEAR != p[b + 1] >= NEAR) {
                // The divisor is never 0 here, because the two depths lie on opposite sides of
                // NEAR.
                int x = p[a] + (p[b] - p[a]) * (NEAR - p[a + 1]) / (p[b + 1] - p[a + 1]);
                int h = p[a + 2] + (p[b + 2] - p[a + 2]) * (NEAR - p[a + 1]) / (p[b + 1] - p[a + 1]);
                sx[n] = 120 + x * focalLength / NEAR;
                sy[n++] = horizonY - h * focalLength / NEAR;
            }
        }
        // Fewer than two corners means all are behind NEAR, so there is nothing to draw.
        if (n < 2)
            return;
        // Past fogStart the colour mixes towards fogColor: with fogStart 4000 and fogEnd 8000,
        // depth 6000 mixes half. Past fogEnd, blendColor clamps to full fog.
        graphics.setColor(nearest > fogStart ? blendColor(fogColor, rgb, (nearest - fogStart << 8) / (fogEnd - fogStart)) : rgb);
        // Mode 4 draws only the edge between the first two corners.
        if (mode == 4) {
            graphics.drawLine(sx[0], sy[0], sx[1], sy[1]);
            return;
        }
        // The corners are filled as a fan from the first one.
        for (int i = 2; i < n; i++)
            graphics.fillTriangle(sx[0], sy[0], sx[i - 1], sy[i - 1], sx[i], sy[i]);
    }

    /** True when a point (x, along + offsetZ, height) lies past the track end plus trackMargin. */
    static boolean isClipped(int x1, int d1, int h1, int x2, int d2, int h2, int x3, int d3, int h3) {
        // Driving mirrored, the test looks at negative depths, otherwise at positive ones; any one
        // of the three decides.
        if (player.mirrored)
            return d1 < 0 || d2 < 0 || d3 < 0;
        return d1 > 0 || d2 > 0 || d3 > 0;
    }

    static int cameraQuadrant() {
        // Maps angle 0..2047 to quadrant 0..3; the fixed 512 gives 1.
        return (cameraAngle >> 9) & 3;
    }

    // ---- play ----

    /**
     * Play state of the level: ms left to show its end before the result state, the talk on
     * screen, the track and direction the route was found from, the player's last along position
     * (1/1024 tile, in the track's own direction), the clock's last tick, a scratch route. The
     * route is found again when the track, the direction or the target changes.
     */
    private static int endTimer, talkTimer, talkId, routeTrack = -1, routeDirection, routeTarget, lastAlong;
    private static long clockTime;
    private static int[] scratchRoute = new int[64];

    /** Scaled sprite slots of the cars and the smoke puff (sheet 28 of "/6"). */
    static final int PLAYER_CAR = 25, CAR_REAR = 26, CAR_FRONT = 27, RIVAL_CAR = 28, SMOKE = 29;

    /** Level start (from loadStage): the cars, the first target and its route, the clock, the HUD. */
    private static void startDrive() {
        int lv = currentLevel;
        // in play the soft-key bar has no menu labels: the in-game screens draw their own
        softKeyLeft = softKeyRight = -1;
        // The car pictures of sheet 28 are scaled into slots 25..29 (PLAYER_CAR to SMOKE), then
        // the sheet is freed.
        ResourceLoader.openArchive("/6");
        loadAsset(28, false);
        ResourceLoader.closeArchive();
        for (int i = 0; i < 5; i++)
            GameRenderer.buildSpriteFrames(PLAYER_CAR + i, 28, i, -1, 0, 8);
        unloadAsset(28);
        if (cursor == null)
            cursor = new Actor();
        if (numberBuffer == null)
            numberBuffer = new byte[24];
        Actor p = player;
        p.energy = 100;
        // Every attempt starts at full energy, standing, in gear 0, with no turn picked.
        p.speed = p.gear = p.stage = p.checkpointsPassed = p.pickedTurn = p.crashTimer = p.bonusCount = 0;
        p.posX = 80;
        p.routeState = 1;
        p.entered();
        Actor[] cars = spriteSets[0];
        for (int i = 0; i < cars.length; i++) {
            cars[i].posX = 80;
            cars[i].speed = 0;
            cars[i].done = false;
            cars[i].destTrack = -1;
            // Only mode 5 races: its kind-3 cars head for the target, while the rest cruise.
            cars[i].routeState = gameMode == 5 && cars[i].kind == 3 ? 1 : 0;
        }
        // The rival is shown only in modes 1 and 5.
        rivalShown = gameMode == 1 || gameMode == 5;
        taskItems = new Actor[] {rival};
        taskTargets = new int[2];
        progress = new int[10];
        progressTarget = new int[10];
        talkIds = new int[10];
        // Indexed by level; only the current level's entry is set, to one of 44..46.
        talkIds[lv] = 44 + lv % 3;
        int[] counts = eventCounters;
        // The array the loader returned is never decremented, so a retry starts again from its
        // counts.
        eventCounters = new int[counts.length];
        System.arraycopy(counts, 0, eventCounters, 0, counts.length);
        // Mode 1 fails once the player is 50 tiles behind; the rival drives to checkpoint 0.
        if (gameMode == 1) {
            progressTarget[0] = 50;
            rival.routeState = 1;
            rival.destTrack = checkpointRoads[lv][0];
            rival.destSeg = checkpointPositions[lv][0];
        }
        blinkIcons = new int[] {-1, 31};
        blinkFrameCount = 2;
        blinkFrame = lowTimeAlert = 0;
        Actor.blinkEnabled = true;
        Actor.markerSize = 4;
        hudEnabled = hudVisible = true;
        bannerHeight = 0;
        bgColor = 0x202028;
        mapHidden = false;
        // Modes 1 and 2 hide the route.
        pathHidden = gameMode == 1 || gameMode == 2;
        failed = timeUp = failShown = timerForced = false;
        currentTask = 0;
        // The clock starts with the limit of task 0.
        startClock();
        elapsedTime = 0;
        warnState = 2;
        lastTalkTime = currentTime;
        talkTimer = endTimer = messageTimer = 0;
        talkFlag = introDone = false;
        showHint = hintsOn && GameRenderer.canShowHint();
        racePosition = 1;
        pathNodes = new int[64];
        routeNodes = new int[64];
        routeSegmentCount = routeLength = 0;
        shownGear = 0;
        Sprite.lookTimer = 0;
        Sprite.checkpoint = 1;
        effectCount = effectFrame = 0;
        chooseTarget();
        // Sets the base for the checkpoint crossing test on the first frame.
        lastAlong = player.forward();
        refreshHud();
    }

    /** The clock of the current task: timeLimits seconds, 0xFFFF when it has none. */
    private static void startClock() {
        int seconds = currentTask < timeLimits.length ? timeLimits[currentTask] : 0;
        // No limit is marked 0xFFFF. A real limit is a multiple of 1000 ms, so it never equals
        // that mark.
        timeLeft = seconds > 0 ? seconds * 1000 : 0xFFFF;
        lastBlinkTime = timeLeft;
        timerVisible = timerRunning = true;
        // The clock's base is set now, so the first tick charges no time from before.
        clockTime = frameCount;
    }

    /**
     * The target of the mode: the next checkpoint (mode 5, and the places of the other modes, in
     * order), the nearest road of the group groupTargets[currentTask] (mode 4), the destination
     * of the car to tail (mode 1); then its route.
     */
    private static void chooseTarget() {
        int lv = currentLevel;
        int cp = player.checkpointsPassed;
        if (gameMode == 4) {
            int best = 0x7fffffff;
            int road = 0;
            // Each road of the group is tried with its middle tile as the target, and the shortest
            // route wins.
            for (int t = 0; t < trackCount; t++) {
                if (trackGroup[t] != groupTargets[currentTask])
                    continue;
                targetTrack = t;
                targetSeg = trackLength[t] >> 1;
                // findPath overwrites the route globals; the final findPath below builds the route
                // to the road chosen.
                findPath();
                int distance = GameScreen.distanceTo(player);
                if (distance < best) {
                    best = distance;
                    road = t;
                }
            }
            targetTrack = road;
            targetSeg = trackLength[road] >> 1;
        } else {
            // Mode 1 always aims at checkpoint 0. Past the last checkpoint, the count wraps to 0.
            if (gameMode == 1 || cp >= checkpointRoads[lv].length)
                cp = 0;
            targetTrack = checkpointRoads[lv][cp];
            targetSeg = checkpointPositions[lv][cp];
        }
        // The middle of the target tile.
        targetFraction = 512;
        targetOffset = 0;
        distanceCallout = 4;
        findPath();
    }

    /**
     * The route from the player to the target, ahead or (headingBack) behind: pathNodes and its
     * length routeSegmentCount, and routeBaseDistance, the tiles from the end of the player's road.
     */
    private static void findPath() {
        Actor p = player;
        routeTrack = p.track;
        routeDirection = p.direction;
        routeTarget = targetTrack;
        // With no target (finish sets -1), the route is empty.
        if (targetTrack < 0 || targetTrack >= trackCount) {
            routeSegmentCount = 0;
            return;
        }
        int len = trackLength[p.track];
        // The side straight behind the player's direction.
        int back = p.direction + 2 & 3;
        if (p.track == targetTrack) {
            int ahead = (targetSeg << 10) + targetFraction - p.forward();
            // On the target's own road: headingBack is set when the target lies behind the car in
            // the way it faces, and mirrored flips the sign.
            headingBack = p.mirrored ? ahead > 0 : ahead < 0;
        } else {
            // Compares the road left ahead plus the route from its end with the road behind plus
            // the route from the other end.
            int ahead = len - p.position + tilesTo(p.track, p.direction, targetTrack, targetSeg, scratchRoute);
            int behind = p.position + tilesTo(p.track, back, targetTrack, targetSeg, scratchRoute);
            // Turning back needs a saving of more than 8 tiles, with the car still on its road
            // rather than in the junction.
            headingBack = behind + 8 < ahead && p.position < len;
        }
        // The route kept is the one written to pathNodes.
        routeBaseDistance = tilesTo(p.track, headingBack ? back : p.direction, targetTrack, targetSeg, pathNodes);
        routeSegmentCount = routeLength;
        // Mode 4 keeps a second copy in routeNodes.
        if (gameMode == 4)
            System.arraycopy(pathNodes, 0, routeNodes, 0, routeLength);
    }

    /**
     * Tiles from the end of track t, left heading h, to tile seg of track target along the route
     * that findRoute writes to route; a large number when there is none.
     */
    private static int tilesTo(int t, int h, int target, int seg, int[] route) {
        if (!GameScreen.findRoute(t, t == target ? 0 : player.position, h, target, seg, -1, route))
            return 0x3ffffff;
        int length = routeLength;
        // Three entries or fewer means the target is reached without crossing another road.
        if (length <= 3)
            return 0;
        // The (length - 3) junctions between roads are each counted at the length of the player's
        // node ahead.
        int tiles = (length - 3) * nodeLength[player.node];
        for (int k = 2; k < length - 2; k++)
            tiles += trackLength[route[k]];
        int side = route[length - 1];
        // Sides 1 and 2 enter the target road at its start, leaving seg tiles; the other sides
        // come in from the far end.
        return tiles + (side == 1 || side == 2 ? seg : trackLength[target] - seg);
    }

    /**
     * Length in tiles of the best route from node n, left by side e, to tile seg of track
     * target, for the other cars' choice of road; the player's route totals are kept.
     */
    static int routeCost(int n, int e, int target, int seg) {
        int link = nodeLinks[n][e];
        int t = link > 128 ? 254 - link : link;
        if (t == target)
            return link > 128 ? trackLength[t] - seg : seg;
        return trackLength[t] + quietTilesTo(t, e, target, seg);
    }

    /** tilesTo into the scratch route, keeping the totals of the player's route. */
    private static int quietTilesTo(int t, int h, int target, int seg) {
        int length = routeLength;
        int points = routePoints;
        int distance = routeDistance;
        boolean reversed = routeEndsReversed;
        // findRoute, called through tilesTo, overwrites these totals; they are restored so the
        // player's route stays as it was.
        int tiles = tilesTo(t, h, target, seg, scratchRoute);
        routeLength = length;
        routePoints = points;
        routeDistance = distance;
        routeEndsReversed = reversed;
        return tiles;
    }

    /**
     * The rules of driving, after the frame of state 86 is drawn: clock, route, targets and
     * checkpoints, race position, collisions, the end of the level (71, 73) or its failure (70,
     * 72); the talk on screen. State 81 (intro): the car waits, then 86.
     */
    static void updateDriving(int s) {
        Actor p = player;
        if (s == 81) {
            GameRenderer.updateEffects(frameDelta);
            stateTimer += frameDelta;
            // The intro lasts 1.5 s, or until the gear-up key (UP or key 2) is pressed.
            if (stateTimer > 1500 || keyStates[1] < 0 || keyStates[8] < 0)
                setState(86);
            return;
        }
        // The first play frame of each attempt goes to the intro 81, once.
        if (!introDone) {
            introDone = true;
            setState(81);
            return;
        }
        // A pending hint opens 79 before the rules run.
        if (showHint) {
            setState(79);
            return;
        }
        updateClock();
        // Distance moved this frame in 1/1024 tile, counted as both score and distance.
        int moved = p.speed * frameDelta / 1000;
        score += moved;
        distanceDriven += moved;
        if (p.bonusCount > 0)
            p.bonusCount -= frameDelta;
        // The alarm shows under 10 s of a real limit, and not after a failure.
        lowTimeAlert = timeLeft != 0xFFFF && timeLeft < 10000 && !failed ? 1 : 0;
        shownGear = p.gear;
        // The route is found again after a change of road, direction or target, and the crossing
        // base is reset with it.
        if (p.track != routeTrack || p.direction != routeDirection || targetTrack != routeTarget) {
            findPath();
            lastAlong = p.forward();
        }
        // the turn-around lesson of level 2 is learnt once the car heads for its target
        if (currentLevel == 2 && !headingBack)
            tutorialDone = true;
        // Inside the junction, position is at or past the track length.
        boolean onRoad = p.position < trackLength[p.track];
        if (!failed && p.stage < 3) {
            if (gameMode == 4) {
                if (onRoad && trackGroup[p.track] == groupTargets[currentTask]) {
                    // The last group finishes the level; otherwise the next group gets its own
                    // clock and target.
                    if (currentTask + 1 >= groupTargets.length) {
                        finish();
                    } else {
                        currentTask++;
                        startClock();
                        chooseTarget();
                    }
                }
            } else if (gameMode == 1) {
                progress[0] = gapToRival();
                // Falling too far behind fails; the rival stopping at its destination wins.
                if (progress[0] >= progressTarget[0]) {
                    failed = failShown = true;
                    endTimer = 2500;
                } else if (rival.done) {
                    finish();
                }
            } else if (onRoad && p.track == targetTrack) {
                int targetAlong = (targetSeg << 10) + targetFraction;
                int along = p.forward();
                // Passed when the along position crossed the target since the last frame: the two
                // differences have opposite signs, so their XOR is negative. With target 5632,
                // last 5500 and now 5700, the differences are -132 and 68.
                if ((lastAlong - targetAlong ^ along - targetAlong) < 0 || along == targetAlong)
                    passCheckpoint();
            }
            // The clock running out fails the level, and the end shows for 2.5 s.
            if (timerRunning && timeLeft <= 0) {
                failed = timeUp = true;
                timerRunning = false;
                endTimer = 2500;
            }
            if (p.energy <= 0) {
                failed = failShown = true;
                endTimer = 2500;
            }
        }
        // Updated every frame, including frames with a pass.
        lastAlong = p.forward();
        // the racers and the tailed car head for the target; race position
        int ahead = 0;
        // The race position counts the racers nearer the target than the player.
        int mine = GameScreen.distanceTo(p);
        Actor[] cars = spriteSets[0];
        for (int i = 0; i < cars.length; i++) {
            Actor car = cars[i];
            if (car.routeState != 1)
                continue;
            // In mode 5 the racers take the player's target as their own.
            if (gameMode == 5) {
                car.destTrack = targetTrack;
                car.destSeg = targetSeg;
                if (GameScreen.distanceTo(car) < mine)
                    ahead++;
            }
        }
        racePosition = ahead + 1;
        collide();
        turnArrows();
        // After a failure or a finish, endTimer counts down before the result state.
        if (failed || p.stage >= 3) {
            endTimer -= frameDelta;
            if (endTimer <= 0) {
                if (failed) {
                    // With a spare life the level is retried (70). The last life ends the run (72)
                    // and refills lives for the next run.
                    if (lives > 1) {
                        lives--;
                        setState(70);
                    } else {
                        lives = 3;
                        setState(72);
                    }
                } else if (wave + 1 < stageWaveCounts[stage]) {
                    setState(73);
                } else {
                    setState(71);
                }
                return;
            }
        }
        // The talk panel is drawn after the frame of 86, over the view.
        if (talkTimer > 0) {
            talkTimer -= frameDelta;
            talkFlag = talkTimer > 0;
            resetClip();
            graphics.setColor(0x101018);
            graphics.fillRect(0, 88, 240, 22);
            drawText(talkId, 1, 120, 92, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** A checkpoint (or place) passed: the next one, or the end of the level. */
    private static void passCheckpoint() {
        Actor p = player;
        p.checkpointsPassed++;
        messageTimer = 2000;
        // The counter of the current task never goes below 0.
        if (eventCounters[currentTask] > 0)
            eventCounters[currentTask]--;
        // Mode 5 with a limit grants 10 s per checkpoint and starts a 2 s bonus.
        if (gameMode == 5 && timeLeft != 0xFFFF) {
            timeLeft += 10000;
            p.bonusCount = 2000;
        }
        playVoice(33, true);
        // The last checkpoint ends the level.
        if (p.checkpointsPassed >= checkpointRoads[currentLevel].length)
            finish();
        else
            chooseTarget();
    }

    /** The level is done: the car rolls out, the clock stops, the result state follows. */
    private static void finish() {
        // Stage 3 makes drive() stop the player's car.
        player.stage = 3;
        timerRunning = false;
        endTimer = 2000;
        // targetTrack -1 makes the next findPath empty the route.
        targetTrack = -1;
        routeSegmentCount = 0;
    }

    /** Mode 1: tiles between the player and the car it tails, along the roads. */
    private static int gapToRival() {
        Actor p = player;
        Actor r = rival;
        // On the same road, the gap is the tile difference between the along positions.
        if (r.track == p.track)
            return Math.abs(r.forward() - p.forward()) >> 10;
        int rivalTile = r.forward() >> 10;
        // Otherwise it is the shorter way round, ahead or back, to the rival's tile.
        int ahead = trackLength[p.track] - p.position + quietTilesTo(p.track, p.direction, r.track, rivalTile);
        int behind = p.position + quietTilesTo(p.track, p.direction + 2 & 3, r.track, rivalTile);
        return Math.min(ahead, behind);
    }

    /** The player's car hits a car on its tile and lane: energy, speed, smoke and shake. */
    private static void collide() {
        Actor p = player;
        // There are no hits for 900 ms after a crash, while standing, or inside a junction.
        if (p.crashTimer > 0 || p.speed == 0 || p.position >= trackLength[p.track])
            return;
        Actor[] cars = spriteSets[0];
        for (int i = 0; i < cars.length; i++) {
            Actor car = cars[i];
            if (!car.active || car.track != p.track || car.position >= trackLength[car.track])
                continue;
            // The gap is measured in the player's travel direction. Hits count from 300 behind to
            // 700 ahead (1/1024 tile).
            int gap = car.forward() - p.forward();
            if (p.mirrored)
                gap = -gap;
            // A car driving the other way has its posX mirrored into the player's frame.
            int x = car.mirrored == p.mirrored ? car.posX : -car.posX;
            if (gap > -300 && gap < 700 && Math.abs(x - p.posX) < 90) {
                // Damage grows with speed: at 4200 (top gear) it is 10 + 21 = 31.
                p.energy -= 10 + p.speed / 200;
                // Speed drops to a quarter and the gear to at most 1.
                p.speed >>= 2;
                p.gear = Math.min(p.gear, 1);
                p.crashTimer = 900;
                vibrate(200);
                return;
            }
        }
    }

    /**
     * Junction arrows of the HUD: turnArrowFlags 1 left, 2 straight, 4 right from the route's next
     * turn; otherTurnPicked when the turn the player picked is another one.
     */
    private static void turnArrows() {
        Actor p = player;
        turnArrowFlags = 0;
        // the arrows show in the last 8 tiles before the junction
        if (p.position < trackLength[p.track] - 8 || p.position >= trackLength[p.track])
            dirtyAreas &= ~0x800;
        else
            dirtyAreas |= 0x800;
        // The arrows need the next road of the route (pathNodes[2]), so at least 4 entries, and a
        // car heading on along its road.
        if (routeSegmentCount < 4 || headingBack || p.position >= trackLength[p.track])
            return;
        int n = p.node;
        // h is straight across from the side by which the player's road enters the node.
        int h = Actor.sideOf(n, p.track) + 2 & 3;
        int e = Actor.sideOf(n, pathNodes[2]);
        // h + 3 is left (-1), matching Actor.exitSide, which turns a pickedTurn of -1 into h + 3.
        int turn = e == h ? 0 : e == (h + 3 & 3) ? -1 : 1;
        turnArrowFlags = turn < 0 ? 1 : turn == 0 ? 2 : 4;
        // Compared with the player's pickedTurn, so a turn picked away from the route can be
        // shown.
        otherTurnPicked = turn != p.pickedTurn;
    }

    /** Screen shake after a crash. */
    static void updateShake() {
        int t = player == null ? 0 : player.crashTimer;
        // The sign changes every frame and the size falls with the timer: crashTimer 900 gives 4
        // across and 3 down.
        shakeX = t > 0 ? ((animFrame & 1) == 0 ? 1 : -1) * t / 200 : 0;
        shakeY = t > 0 ? ((animFrame & 2) == 0 ? 1 : -1) * t / 300 : 0;
    }

    /** Like GameRenderer.drawSprite; a puff grows over its period t. */
    static void drawAnimatedSprite(int slot, int scale, int x, int y, int flip, int t, int period) {
        // The scale grows linearly to double over period; a period of 0 keeps it as it is.
        GameRenderer.drawSprite(slot, period > 0 ? scale + scale * t / period : scale, x, y, flip);
    }

    /** Smoke from the player's car while crashTimer runs (after a crash). */
    static void updateEffect() {
        Actor p = player;
        // A puff is added on every other frame while the timer runs.
        p.crashTimer -= frameDelta;
        if ((animFrame & 1) == 0)
            GameRenderer.addEffect(p.track, p.posZ >> 10, p.posX, p.posZ & 1023, 40, 0, 0, 40000, 700, SMOKE, 0, 700, 0, 1, false);
    }

    /**
     * The hero layer: drawn before the road, so only its place is set here (posZ: along position
     * of the picture, offsetX/Y: screen offset); finishSlot draws the car in front of the road.
     */
    static void placeHero(Actor a) {
        a.posY = 0;
        // The picture sits 760 (about three quarters of a tile) ahead of the car.
        a.posZ = (a.position << 10) + a.fraction + 760;
        // The car is drawn at two thirds of its road offset.
        a.offsetX = a.posX * 2 / 3;
        // A one-pixel bob while moving.
        a.offsetY = a.speed > 0 && (animFrame & 2) != 0 ? 1 : 0;
    }

    /** A driving level has no villains, live wires or bullets: their slots hold 0, drawn as nothing. */
    static void drawVillain(int v) {
        if (v > 0)
            effectAnim.drawFrame(graphics, 0, v % 4, 120, horizonY, 0);
    }

    static void drawLiveWire(int v) {
        if (v > 0)
            effectAnim.drawFrame(graphics, 1, v % 4, 120, 40, 0);
    }

    static void drawBaseEffect(Actor a) {
        if (a.active)
            effectAnim.drawFrame(graphics, 2, a.frame % 4, a.offsetX, a.offsetY, 0);
    }

    static void drawBullets(int v) {
        for (int i = 0; i < v; i++)
            effectAnim.drawFrame(graphics, 3, 0, 20 + i * 10, 48, 0);
    }

    /** Wave report 73: the level of the new wave is set up (once; later calls change nothing). */
    static void spawnWave(int stage, int wave) {
        // The level is loaded only when the wave's level differs from the one loaded, so repeated
        // calls do nothing.
        if (currentLevel != stageMissions[stage][wave])
            loadStage(stage);
    }

    /** Tiles to metres (5 a tile) or feet (16 a tile). */
    static int toDisplayDistance(int d) {
        return d * (metricUnits ? 5 : 16);
    }

    /** The clock of the task runs down by the time since its last tick (at most one frame). */
    static void updateClock() {
        // At most one frame is charged, so time during which the clock was not ticked is not
        // counted.
        int dt = (int) Math.min(frameCount - clockTime, frameDelta);
        clockTime = frameCount;
        if (timerRunning && timeLeft != 0xFFFF) {
            timeLeft = Math.max(0, timeLeft - dt);
            elapsedTime += dt;
        }
    }

    /** Distance callouts: the callout cue (sound 6). */
    static void playVoice(int id, boolean force) {
        // A forced cue restarts the sound; otherwise a cue already playing is left alone.
        if (force || !ResourceLoader.isSoundPlaying(6))
            ResourceLoader.playSound(6, 0, 1);
    }

    /** Banner bars: the mission name in the top bar. */
    static void drawBanner() {
        // The mission names are in the level bank; bank 1 is restored afterwards.
        ResourceLoader.setTextBank(levelTextBank);
        drawText(missionNameIds[currentLevel], 1, 120, 2, Graphics.HCENTER | Graphics.TOP);
        ResourceLoader.setTextBank(1);
    }

    /** The car's energy, top left. */
    static void drawEnergy() {
        int energy = Math.max(0, Math.min(100, player.energy));
        graphics.setColor(0x000000);
        graphics.fillRect(4, 10, 62, 10);
        graphics.setColor(energy > 30 ? 0x30c050 : 0xe03030);
        graphics.fillRect(5, 11, 60 * energy / 100, 8);
    }

    /** The last wave of the stage: a blinking red light in the status slot. */
    static void drawAlarm() {
        graphics.setColor((frameCount & 256) != 0 ? 0xff2020 : 0x601010);
        graphics.fillRect(96, 55, 49, 6);
    }

    /** Mode 1: how close the tailed car is, in the status slot. */
    static void drawTailGauge() {
        // The fill is 49 pixels times progress over target, capped at full.
        int w = progressTarget[0] > 0 ? 49 * Math.min(progress[0], progressTarget[0]) / progressTarget[0] : 0;
        graphics.setColor(0x3c3c3c);
        graphics.fillRect(96, 55, 49, 6);
        // Red when within a fifth of either end of the range.
        graphics.setColor(progress[0] < progressTarget[0] / 5 || progress[0] > progressTarget[0] * 4 / 5 ? 0xff4040 : 0x40c0ff);
        graphics.fillRect(96, 55, w, 6);
    }

    /** The HUD's own background (top bar, bottom panel) inside the current clip; the view stays. */
    static void drawBackground() {
        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, 240, 32);
        graphics.setColor(0);
        graphics.fillRect(0, 220, 240, 100);
    }

    /** A talk line for three seconds; a forced one replaces the one on screen. */
    static void showTalk(int id, boolean force) {
        // A talk already on screen stays unless the new one is forced.
        if (!force && talkFlag)
            return;
        talkId = id;
        talkTimer = 3000;
        talkFlag = true;
    }

    /** Team effect: sound id (when it is not playing) and a frame of colour rgb, size px wide. */
    static void playEffect(int id, int volume, int rgb, int size, Object target, boolean loop) {
        if (id < 32 && !ResourceLoader.isSoundPlaying(id))
            ResourceLoader.playSound(id, 0, loop ? -1 : 1);
        graphics.setColor(rgb);
        // Draws size nested one-pixel frames inside the view band 32..219.
        for (int i = 0; i < size; i++)
            graphics.drawRect(i, 32 + i, 239 - 2 * i, 187 - 2 * i);
    }

    /** Redraw the whole HUD on the next paintFrame. */
    static void refreshHud() {
        repaintAll = mapDirty = true;
        // Marks every HUD area for repaint; bit 0x800 is left to turnArrows.
        dirtyAreas |= 0x1f0f8;
    }

    // ---- progress ----

    /** Text of each reward message code (setMessage), the objective of each level, the pages of each scene. */
    private static int[] messageTexts, objectiveTypes;
    private static int[][] scenePages;

    /**
     * First frame of 70, 71 and 73: the tally timer starts. 71 and 73 work out the bonuses of the
     * level just played (the states add them to score and money); 73 also moves on to the next
     * wave of the stage, whose level it loads when the report is closed.
     */
    static void resetTimer() {
        summaryTimer = 0;
        // A retry (70) works out no bonuses.
        if (state == 70)
            return;
        // 50 per checkpoint, 250 when no hit was taken, and one per 100 ms left: 3 checkpoints and
        // 12345 ms left give 150 and 123.
        killBonus = player.checkpointsPassed * 50;
        accuracyBonus = hitsTaken == 0 ? 250 : 0;
        timeBonus = timeLeft > 0 && timeLeft != 0xFFFF ? timeLeft / 100 : 0;
        // 2 per point of energy left; negative energy counts as 0.
        healthBonus = Math.max(0, player.getHealth()) * 2;
        comboBonus = player.bonusCount * 100;
        extraBonus = bonusAchieved ? 500 : 0;
        damagePenalty = hitsTaken * 20;
        // Only the checkpoint, time and extra bonuses go into the stage score.
        stageScore += killBonus + timeBonus + extraBonus;
        if (bonusAchieved)
            bonusFlags |= 1 << levelIndex;
        if (state == 71) {
            statWins++;
            // The last stage of a chapter marks that chapter as done.
            if (stage + 1 == stageCount)
                chapterFlags |= 1 << chapter;
        } else if (wave + 1 < stageWaveCounts[stage]) {
            // 73 moves on to the next wave; its level is loaded when the report is closed.
            wave++;
            reloadPending = true;
        }
    }

    /** The run ends (game over, the end of the trial, of a chapter or of the game): stats and cash are kept. */
    static void finishRun() {
        inGame = false;
        penaltyPoints = retryCount = 0;
        retried = false;
        GameRenderer.persistState(true);
    }

    /** The resume point after a stage (71); the trial keeps no progress. */
    static void saveProgress(int chapter, int stage, int wave) {
        // Neither the trial nor an arcade run saves a point.
        if (trialVersion || survivalMode)
            return;
        GameCanvas.chapter = chapter;
        GameCanvas.stage = stage;
        GameCanvas.wave = wave;
        progressValid = inGame = true;
        GameRenderer.persistState(true);
    }

    /**
     * Intro (67) or outro (68) scene: its pages of text (bank levelTextBank) typed out over the stage
     * picture, a key for each page, the right soft key skips; true when it is over. The end of an
     * intro unlocks the car of its stage (unlockLevels).
     */
    static boolean playScene(int scene, boolean unused) {
        // A scene outside scenePages has no pages and ends at once.
        int[] pages = scene >= 0 && scene < scenePages.length ? scenePages[scene] : new int[0];
        // Ends after the last page, or on the right soft key (index 19).
        if (stateStep >= pages.length || keyStates[19] < 0) {
            // Only an intro (67) unlocks its stage's car; 255 means there is none.
            if (state == 67 && unlockLevels[stage] < 255) {
                unlockMask |= 1 << unlockLevels[stage];
                unlocked = unlockMask == 3;
            }
            return true;
        }
        ResourceLoader.setTextBank(levelTextBank);
        // Wrapped to 220 pixels on every frame, in the level text bank.
        byte[] text = wrapText(ResourceLoader.getText(pages[stateStep]), 1, 220);
        ResourceLoader.setTextBank(1);
        // Typing shows one byte every 25 ms.
        int shown = stateTimer / 25;
        stateTimer += frameDelta;
        resetClip();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        sprites[0].colorIndex = 1;
        drawText(243 + chapter, 0, 120, 12, Graphics.TOP | Graphics.HCENTER);
        sprites[0].colorIndex = 0;
        if (sprites[stagePictures[stage]] == null) {
            ResourceLoader.openArchive("/6");
            loadAsset(stagePictures[stage], false);
            ResourceLoader.closeArchive();
        }
        sprites[stagePictures[stage]].drawFrame(graphics, 0, 120, 40, 0);
        // textEnd cuts the text at the bytes typed so far, and is -1 once all are shown.
        Sprite.textEnd = shown < text.length ? shown : -1;
        drawText(text, 1, 120, 150, Graphics.TOP | Graphics.HCENTER);
        // Reset so that other texts are drawn whole.
        Sprite.textEnd = -1;
        if ((frameCount & 511) <= 255)
            drawText(79, 0, 120, 270, Graphics.TOP | Graphics.HCENTER);
        GameRenderer.drawSoftKey(122, true);
        // A key finishes the page being typed. Once the page is shown, the next key moves on to
        // the next page.
        if (keyStates[5] < 0 || keyStates[11] < 0 || keyStates[18] < 0) {
            if (shown < text.length) {
                stateTimer = text.length * 25;
            } else {
                stateStep++;
                stateTimer = 0;
            }
        }
        return false;
    }

    /** Results 71 of a scored stage: each bonus of the level, then the score and the cash. */
    static void drawScoreSummary(int y, int lh) {
        drawResults(y);
        y += 50;
        tallyRow(0, 81, killBonus, y, lh);
        tallyRow(1, 82, accuracyBonus, y, lh);
        tallyRow(2, 83, timeBonus, y, lh);
        tallyRow(3, 84, healthBonus, y, lh);
        tallyRow(4, 85, comboBonus, y, lh);
        tallyRow(5, 86, extraBonus, y, lh);
        tallyRow(6, 87, -damagePenalty, y, lh);
        tallyRow(7, 88, -penaltyPoints, y, lh);
        tallyRow(9, 89, (int) score, y, lh);
        tallyRow(10, 90, money, y, lh);
    }

    /** Results 71 of the first stages and of survival: the stage score and the score. */
    static void drawPlainSummary(int y, int lh) {
        drawResults(y);
        tallyRow(0, 80, (int) stageScore, y + 50, lh);
        tallyRow(1, 89, (int) score, y + 50, lh);
    }

    /** Wave report 73 of the first stages, over the road: the wave's score. */
    static void drawPlainReport(int y, int lh) {
        drawPanelFrame(113, y, y + 70);
        tallyRow(0, 80, (int) stageScore, y + 44, lh);
        drawReportPrompt(y + 70, 1500);
    }

    /** Wave report 73 of a scored stage, over the road: the wave's bonuses, the score and the cash. */
    static void drawScoreReport(int y, int lh) {
        drawPanelFrame(64, y, y + 230);
        y += 44;
        tallyRow(0, 81, killBonus, y, lh);
        tallyRow(1, 82, accuracyBonus, y, lh);
        tallyRow(2, 83, timeBonus, y, lh);
        tallyRow(3, 84, healthBonus, y, lh);
        tallyRow(4, 85, comboBonus, y, lh);
        tallyRow(5, 87, -damagePenalty - hitPenalty, y, lh);
        tallyRow(6, 88, -penaltyPoints, y, lh);
        tallyRow(8, 89, (int) score, y, lh);
        tallyRow(9, 90, money, y, lh);
        drawReportPrompt(y + 186, 7500);
    }

    /** Game over 72: the level that was lost, the score and the cash of the run. */
    static void drawGameOver(int y) {
        resetClip();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawPanelFrame(91, y - 40, y + 90);
        tallyRow(0, 89, (int) score, y + 20, 15);
        tallyRow(1, 90, money, y + 20, 15);
        tallyRow(2, 197, statWins, y + 20, 15);
    }

    /** The results screen of 71: the menu picture when loaded, the title band, the level's name. */
    private static void drawResults(int y) {
        resetClip();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (menuImage != null)
            graphics.drawImage(menuImage, 0, 0, 0);
        drawPanelFrame(64, y, 320);
    }

    /** A black panel from y - 6 to bottom with the title band at y and the level's mission name. */
    private static void drawPanelFrame(int title, int y, int bottom) {
        resetClip();
        graphics.setColor(0);
        graphics.fillRect(0, y - 6, 240, bottom - y + 6);
        drawGradient(graphics, 0, y - 3, 240, 21, 0xff9861, 0xffef61, true);
        graphics.setColor(0xfcb244);
        graphics.drawLine(0, y - 4, 240, y - 4);
        graphics.drawLine(0, y + 18, 240, y + 18);
        drawText(title, 0, 120, y, Graphics.TOP | Graphics.HCENTER);
        ResourceLoader.setTextBank(levelTextBank);
        sprites[0].colorIndex = 1;
        drawText(missionNameIds[currentLevel], 0, 120, y + 22, Graphics.TOP | Graphics.HCENTER);
        sprites[0].colorIndex = 0;
        ResourceLoader.setTextBank(1);
    }

    /** Row of a tally, shown once the tally timer has reached it: label left, value right. */
    private static void tallyRow(int row, int label, int value, int y, int lh) {
        // Row r appears 300 * (r + 1) ms into the tally, so the rows come in one by one.
        if (summaryTimer < 300 * (row + 1))
            return;
        // Rows are lh + 3 pixels apart.
        y += row * (lh + 3);
        drawText(label, 1, 14, y, Graphics.TOP | Graphics.LEFT);
        // Label 90 is cash and takes a dollar sign.
        drawString((label == 90 ? "$" : "") + formatInt(value), 1, 226, y, Graphics.TOP | Graphics.RIGHT);
    }

    /** The blinking prompt of a wave report once it may be closed. */
    private static void drawReportPrompt(int y, int after) {
        // The prompt appears after the given ms and blinks every 256 ms of frameCount.
        if (summaryTimer >= after && (frameCount & 511) <= 255)
            drawText(79, 1, 120, y - 18, Graphics.TOP | Graphics.HCENTER);
    }

    /** Reward 66, a gadget: its picture (the info pictures) between its name and its description. */
    static void drawGadgetPicture(int type) {
        if (sprites[26] != null)
            sprites[26].drawFrame(graphics, type % 5, 88, 130, 0);
    }

    /**
     * Reward 66, an item for sale (step counts the frames since the purchase): the offer (phase 2
     * yes, 3 no) or, once bought, the receipt; true when the receipt has been on screen.
     */
    static boolean tryPurchase(int type, int step, int slot) {
        int price = prices[rewardItemId(slot)];
        // Items cost money only from wave 3 of stage 1 of the first chapter on, and never in
        // arcade.
        boolean charged = (chapter == 0 && (stage > 1 || stage == 1 && wave >= 3) || chapter > 0) && !survivalMode;
        if (sprites[26] != null)
            sprites[26].drawFrame(graphics, type % 5, 88, 76, 0);
        drawText(218 + type, 0, 120, 128, Graphics.TOP | Graphics.HCENTER);
        sprites[0].colorIndex = 1;
        // The price is shown when the item is charged and either affordable or already bought;
        // otherwise text 95 is shown.
        if (charged && (phase >= 5 || money >= price))
            drawString("$" + formatInt(price), 0, 120, 150, Graphics.TOP | Graphics.HCENTER);
        else
            drawText(95, 0, 120, 150, Graphics.TOP | Graphics.HCENTER);
        sprites[0].colorIndex = 0;
        drawText(191, 1, 14, 176, Graphics.TOP | Graphics.LEFT);
        drawString("$" + formatInt(money), 1, 226, 176, Graphics.TOP | Graphics.RIGHT);
        // Phase 5 and up means bought; the receipt counts as seen once step passes 0.
        if (phase >= 5) {
            drawText(94, 0, 120, 210, Graphics.TOP | Graphics.HCENTER);
            return step > 0;
        }
        drawText(93, 1, 120, 198, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < 2; i++) {
            sprites[0].colorIndex = phase == 2 + i ? 1 : 2;
            drawText(112 - i, 0, 120, 216 + 20 * i, Graphics.TOP | Graphics.HCENTER);
        }
        sprites[0].colorIndex = 0;
        return false;
    }

    /** The id of reward itemIndex: from the slot's list, or from the stage's alternate list when the slot's is empty (66). */
    static int rewardItemId(int slot) {
        // Slot 0, or a slot whose count is 0, uses the stage's alternate list (row stage - 1).
        return slot > 0 && rewardCounts[slot - 1] > 0 ? itemIds[slot - 1][itemIndex] : itemIdsAlt[stage - 1][itemIndex];
    }

    /** A note for a reward (message code, messageTexts) on the line under the reward panel. */
    static void setMessage(int id) {
        resetClip();
        graphics.setColor(0);
        graphics.fillRect(0, 268, 240, 20);
        // Codes past the table, or mapped to 0, leave the line blank.
        if (id < messageTexts.length && messageTexts[id] > 0)
            drawText(messageTexts[id], 1, 120, 270, Graphics.TOP | Graphics.HCENTER);
    }

    /** The player's car: the slot of ownedByPlayer that its bought items go to. */
    static int currentSlot() {
        return selectedCar;
    }
}
