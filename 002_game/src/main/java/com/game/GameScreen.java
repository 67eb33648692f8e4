package com.game;

import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Tickable {

    /**
     * Step tables are kept as literal data; each value is used as given.
     */
    private static final int[] trackRowSteps = {
        4, 0, 0, -37, 0, -37, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 6, 0, 6, 0, 6, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 10, 8, 10, 8,
        0, -37, 0, 0, 0, 0
    };

    private static final int[] slotColumnSteps = {
        0, 0, 0, -10, -2, -50, 0, -54, 0, -10,
        0, -72, 0, -72, 0, -72, 0, -72, 0, -62,
        0, -72, 0, 0, 0, 0, 0, 0, -2, -50,
        0, -8, 0, -62, 0, 0, -19, 16, 20, -72,
        20, -72, -2, -50, -19, 16, -19, 16
    };

    private static final int[] stepOffsets = {
        0, 4, 0, 4, 0, 4, 0, 4, 0, 4,
        0, 4, 0, 4, -10, -42, 0, 0, 0, 4,
        0, 4, 0, -6
    };

    /**
     * Symmetric arc of six vertical offsets. Each value is negative, so every frame of the
     * sequence sits above the resting line.
     */
    private static final int[] jumpOffsets = {-4, -6, -7, -7, -6, -4};

    private static final int[] eventCodeMapA = {
        -1, 108, 108, 107, 107, 110, 110, 110, 111, 111,
        112, 112, 113, 114, -1, -1, -1, -1, -1, -1,
        -1, 126, 127
    };

    private static final int[] eventCodeMapB = {
        -1, 115, 131, 131, 115, 116, 117, 116, 117, 119,
        120, 119, 115, 119, 118, 134, 116, 116, 125, 122,
        121, 133, 123, 124
    };

    private static final byte[] tileTypes = {
        -1, 2, 2, 3, 3, 6, 6, 6, 5, 5,
        4, 4, 7, 8, -1, -1, -1, -1, -1, 1,
        1, 0, 0
    };

    private static final byte[] iconIndex = {
        0, 11, 4, 4, 10, 6, 6, 7, 5, 3,
        9, 5, 10, 5, 14, 8, 6, 6, 2, 17,
        16, 3, 1, 0
    };

    private static final byte[] animCounts = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 22, 12, 15, 0, 0, 0, 0, 2, 0,
        0, 0, 0, 0
    };
    private static final int[] groupOfType = {
        -1, 1, 1, 2, 2, 3, 3, 3, 4, 4,
        5, 5, 0, 6, -1, -1, -1, -1, -1, -1,
        -1
    };

    private static final int[] itemCodes = {
        105, 106, 107, 108, 109, 110, 111, 112, 113, 115,
        117, 119, 0, 114, 116, 118, 120
    };

    private static final int[] initialDelay = {18};

    /**
     * Four (dx, dy) pairs read two at a time: (0,-1), (0,1), (-1,0), (1,0).
     */
    private static final int[] dirOffsets = {0, -1, 0, 1, -1, 0, 1, 0};

    private static final int[] directionDelta = {0, 1, 2, 2, 1, -1};

    private static final int[] animSequence = {1, 0, 2, 0, 1, 0, 2, 0, 1, 1, 2, 1, 1, 1, 2, 1, 1, 1};

    private static final byte[] lookupTable = {
        0, 13, 15, 15, 11, 10, 12, 1, 16, 5,
        9, 7, 8, 8, 4, 4, 5, 5, 5, 10,
        10, 10, 10, 10
    };

    private static final byte[][] routeTable = {
        {-1, -1, -1, -1},
        {-1, -1, 1, 1, 0, 0, -1, -1},
        {-1, -1, 1, 1, 0, 0, -1, -1},
        {-1, -1, 1, 1, 0, 0, -1, -1},
        {1, 1, -1, -1, -1, -1, 0, 0},
        {1, 1, -1, -1, -1, -1, 0, 0},
        {1, 1, -1, -1, -1, -1, 0, 0},
        {1, 1, -1, -1, -1, -1, 0, 0},
        {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0},
        {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0},
        {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0},
        {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0},
        {-1, -1, 1, 1, 0, 0, -1, -1},
        {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0},
        {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0},
        {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0},
        {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0},
        {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0},
        {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0},
        {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0},
        {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0}
    };

    private static final int[] timerDurations = {
        8, 2, 8, 3, 8, 1, 7, 4, 11, 8,
        14, 6, 1000, 0
    };

    private static final int[] eventWeightTable = {
        6, 0, 0, 7, 0, 0, 7, 0, 0, 7,
        0, 0, 9, 0, 0, 5, 0, 0, 5, 0,
        0, 7, 0, 0, 5, 0, 0, 7, 0, 0,
        6, 0, 0, 6, 0, 0, 7, 0, 0, 7,
        0, 0, 9, 0, 0, 4, 0, 0, 4, 0,
        0, 5, 0, 0, 5, 0, 0, 7, 0, 0,
        10, 10, 30, 12, 5, 50, 8, 10, 30, 7,
        0, 0, 6, 0, 0, 5, 3, 30, 5, 0,
        0, 4, 0, 0, 0, 0, -20, 12, 10, 30
    };

    /**
     * Rows of five intervals, eight rows in all. Index as row * 5 + column.
     */
    private static final int[] eventIntervalTable = {
        60, 120, 320, 640, 1280,
        60, 120, 320, 640, 1280,
        68, 136, 272, 544, 1088,
        68, 136, 272, 544, 1088,
        52, 104, 208, 416, 832,
        80, 120, 320, 640, 1280,
        200, 400, 800, 1600, 3200,
        5, 10, 20, 40, 80
    };

    /**
     * Rows of five delays, fifteen rows in all, using the same row * 5 + column layout as
     * eventIntervalTable.
     */
    private static final int[] eventDelayTable = {
        0, 10, 20, 40, 80,
        3, 5, 10, 20, 40,
        3, 5, 10, 40, 80,
        10, 20, 40, 60, 100,
        50, 100, 110, 160, 200,
        20, 60, 120, 240, 480,
        10, 40, 80, 160, 320,
        15, 50, 100, 200, 400,
        20, 60, 120, 240, 480,
        20, 60, 120, 240, 480,
        40, 100, 200, 400, 800,
        30, 80, 160, 320, 640,
        40, 80, 160, 320, 640,
        40, 100, 200, 400, 800,
        0, 20, 0, 0, 0
    };

    private int cursorX;
    private int cursorY;
    private int phase;
    private int nextPhase;
    private boolean paused;
    private boolean finished;
    private Level level;
    private int pendingCommand;
    private int originX;
    private int originY;
    private int replaceTrailingChar;
    private int elapsedTicks;
    private int halfHeight;
    private int loadStep;
    private boolean paused2;
    private boolean dirty;
    private int dragOriginX;
    private int cursor;
    private Image imageBackground;
    private Image iconsImage;
    private Image iconSheetA;
    private Image backgroundImage;
    private Image hurtImage;
    private Image altImage;
    private Track[][] cellGrid2;
    private Track cellSprite;
    private Track frameSprite;
    private Track cursorSprite;
    private Track boardView;
    private Track markerSprite;
    private Track cursorLevel;
    private Track cursorOptions;
    private Image backgroundImage2;
    private Image barImage;
    private Image buttonImageA;
    private Image buttonImageB;
    private Image flashImage;
    private Image fontImage;
    private int fontCharWidth;
    private int offsetX;
    private int spriteOffsetX;
    private int levelIndex2;
    private int topOffsetY;
    protected static short levelNumber;
    protected static int columns;
    protected static int mapHeight;
    protected static int cellWidth;
    protected static int cellHeight;
    protected static int scrollX;
    protected static int scrollY;
    protected static int viewWidth;
    protected static int viewHeight;
    private int gameTickCount;
    private int frameCounter;
    private int frameDelay;
    private int frameIndex;
    private int entryCount;
    protected static byte[] tileData;
    protected static byte[] mapData;
    protected static byte[] collisionData;
    protected static byte[] objectData;
    protected static byte[] flagData;
    protected static byte[] decorData;
    protected static byte[] pathData;
    protected static byte[] zoneData;
    private int[] sortKeys;
    private int[] rowHeights;
    protected static byte[][] frameTables;
    protected static byte[][] animTables;
    private static Vector drawItems;
    private int originXCopy;
    private int originYCopy;
    private static byte[] sfxData;
    private int moveCount;
    private int turnCount;
    private int[][] cellGrid;
    private int bonusPos;
    private int bonusSide;
    private int altY;
    private int eventTimerE;
    private int eventTimerF;
    private int eventCooldown;
    private int cursorFrame;
    private int maxRows;
    private int stepBudget;
    private int messageIndex;
    private int stepsPerTick;
    private char[] messageChars;
    private boolean flagSaved;
    private int scrollIndex;
    private int selectedIndex;
    private boolean boardDone;
    private boolean comboActive;
    private int comboCount;
    private boolean bonusActive;
    private int bonusTimer;
    private int currentLayer;
    private int drinkCount;
    private int dancerCount;
    private int barmanCount;
    private int doorCount;
    private int angleValue;
    private int ammoValue;
    private Vector cellList;
    private Vector units;
    private Vector cards;
    protected static boolean[][] tileFlags;
    private static byte[] levelSolved;
    private static short[] levelSolvedDir;
    protected static int[] layerOffsets;
    private int healthValueCopy;
    private int energyValue;
    private int bonusValue2Copy;
    private boolean forceFullRedraw;
    private int exitCol;
    private int exitRow;
    private boolean hintShown;
    private boolean menuOpen;
    private boolean levelWon;
    private boolean levelLost;
    private int cameraMinX;
    private int cameraMaxX;
    private int cameraY;
    private int cameraX;
    private byte[] bufferA;
    private byte[] bufferB;
    private int animFrameCopy;
    private int animTargetCopy;
    private int animDelayCopy;
    private int animSpeedCopy;
    private int animOffsetCopy;
    private int animPhaseCopy;
    private int lastSelectedCopy;
    private int lastDirectionCopy;
    private byte difficulty;
    private int pieceType;
    private boolean sameDifficulty;
    private byte[] cellCounts;
    private boolean[] visited;
    private int currentLevelIndexCopy;
    private char[] message;
    public static int instanceCounter = 0;
    private boolean resumeGame;

    public GameScreen() {
        String[] levelKeys = {"level.1.0", "level.1.1", "level.1.2", "level.1.3", "level.2.0", "level.2.1", "level.2.2", "level.2.3", "level.3.0", "level.3.1", "level.3.2", "level.3.3", "level.4.0", "level.4.1", "level.4.2", "level.4.3", "level.5.0", "level.5.1", "level.5.2", "level.5.3", "level.5.4"};
        String[][] screenNames = {{"ecran 1"}, {"ecran 1", "ecran 2"}, {"ecran 1", "ecran 2", "ecran 3"},
                {"ecran 1", "ecran 2", "ecran 3", "ecran 4"}, {"ecran 1", "ecran 2", "ecran 3", "ecran 4", "ecran 5"}};
        String[] characterTypes = {"CLUBBEUSE", "CLUBBEUR", "SALOPE", "COINCE", "CHERCHEURE DE MERDE", "PLAYBOY", "VIP_H"};
        String[] trackNames = {"TRACK_ENTRE", "TRACK_BAR", "TRACK_DANCE", "TRACK_BLABLA", "TRACK_PODIUM", "TRACK_TOILETTES",
                "TRACK_VESTIAIRE", "TRACK_PART"};
        String[] slotNames = {"SLOT_RIEN", "SLOT_BAR1", "SLOT_BAR2", "SLOT_DANCE_FLOOR1", "SLOT_DANCE_FLOOR2",
                "SLOT_ZONE_BLABLA1", "SLOT_ZONE_BLABLA2", "SLOT_ZONE_BLABLA3", "SLOT_PODIUM1", "SLOT_PODIUM2",
                "SLOT_TOILETTES1", "SLOT_TOILETTES2", "SLOT_PORTE", "SLOT_VESTIAIRE", "SLOT_REPOS_VIDEUR",
                "SLOT_REPOS_DANSEUSE", "SLOT_REPOS_SERVEUSE", "SLOT_BARMAN", "SLOT_EMPLOYE", "SLOT_DJ1", "SLOT_DJ2"};
        String[] eventNames = {"[0]  EVENEMENT_FREE", "[1]  EVENEMENT_BOUTEILLE_CASSE", "[2]  EVENEMENT_BOUTEILLE_VIDE_BAR",
                "[3]  EVENEMENT_BOUTEILLE_VIDE_TABLE", "[4]  EVENEMENT_VOMI", "[5]  EVENEMENT_ALCOOLISE",
                "[6]  EVENEMENT_EMBROUILLE", "[7]  EVENEMENT_BAGARRE", "[8]  EVENEMENT_EXCITE",
                "[9]  EVENEMENT_EMPLOYE_BLOQUE_VIDEUR", "[10] EVENEMENT_VESTIAIRE",
                "[11] EVENEMENT_TOILETTES_BLOQUE_AMOUREUX", "[12] EVENEMENT_TOILETTES_BLOQUE_VOMI",
                "[13] EVENEMENT_TOILETTES_BLOQUE", "[14] EVENEMENT_BARASEC", "[15] EVENEMENT_DANSEUSE",
                "[16] EVENEMENT_EMPLOYE_BLOQUE_SERVEUSE", "[17] EVENEMENT_EMPLOYE_BLOQUE_DANSEUSE",
                "[18] EVENEMENT_DJ_BOOST", "[19] EVENEMENT_PORTE_FERME", "[20] EVENEMENT_PORTE_OUVERTE",
                "[21] EVENEMENT_BARMAN_OFFRIR", "[22] EVENEMENT_DJ_VOLUME_PLUS", "[23] EVENEMENT_DJ_VOLUME_MOINS"};
    }

    public final void setSubState(int subState) {
        this.pendingCommand = subState;
    }

    /**
     * The argument is ignored. Any call clears the pending command.
     */
    public final void resetSubState(int unused) {
        pendingCommand = 0;
    }

    /**
     * The third argument is not read. Example: a height of 240 gives halfHeight 120.
     */
    public final void setViewport(int width, int height, int extra) {
        Renderer.setScreenSize(width, height);
        originX = width;
        originY = height;
        this.replaceTrailingChar = width;
        int boardHeight = this.replaceTrailingChar;
        elapsedTicks = height;
        halfHeight = elapsedTicks / 2;
    }

    /**
     * Only a value of 1 has an effect. Nothing here ever sets finished back to false.
     */
    public final void setPaused(int value) {
        if (value == 1) {
            finished = true;
        }
    }

    /**
     * paused2 stays true from here until onTouchReleased clears it.
     */
    public final void setOrigin(int dragX, int newCursor) {
        paused2 = true;
        this.dragOriginX = dragX;
        cursor = newCursor;
    }

    public final void onTouchMoved(int touchX, int touchY) {
    }

    /**
     * Marks the screen dirty so the next frame redraws after the drag ends.
     */
    public final void onTouchReleased(int touchX, int touchY) {
        paused2 = false;
        dirty = true;
    }

    /**
     * Mode 1 only flags the screen as paused and keeps all existing state. Other modes rebuild the
     * board state.
     */
    public final void startLevel(int mode) {
        GameState.setGameScreen(this);
        paused = mode == 1;
        finished = false;
        dirty = true;
        if (!paused) {
            GameScreen screen = this;
            lastSelectedCopy = -1;
            screen.lastDirectionCopy = -1;
            screen.bonusValue2Copy = -1;
            screen.forceFullRedraw = false;
            screen.healthValueCopy = 0;
            screen.cellList = new Vector();
            screen.units = new Vector();
            screen.cards = new Vector();
            // Sized to match bufferA/bufferB: 12 item types, with up to 3 sprite variants each.
            screen.cellGrid2 = new Track[12][3];
            screen.bufferA = new byte[12];
            screen.bufferB = new byte[12];
            screen.flagSaved = false;
            screen.scrollIndex = 0;
            screen.selectedIndex = 0;
            screen.turnCount = 0;
            screen.cellGrid = new int[10][11];
            screen.level = Renderer.createLevel();
            screen.level.init();
            screen.maxRows = 23;
            // Everything below is read from the previous difficulty, not the current one.
            // sameDifficulty records whether the two match.
            screen.difficulty = GameState.prevDifficulty;
            screen.sameDifficulty = GameState.prevDifficulty == GameState.difficulty;
            screen.pieceType = GameState.pieceTypes[GameState.prevDifficulty];
            screen.cellCounts = GameState.cellCounts[GameState.prevDifficulty];
            screen.visited = new boolean[5];
            // The flags are stored in a different order from GameState's: source slots 0,3,4,1,2
            // go to visited 4,1,0,3,2. Keep this mapping if either side changes.
            screen.visited[4] = GameState.visitedFlags[GameState.prevDifficulty][0];
            screen.visited[1] = GameState.visitedFlags[GameState.prevDifficulty][3];
            screen.visited[0] = GameState.visitedFlags[GameState.prevDifficulty][4];
            screen.visited[3] = GameState.visitedFlags[GameState.prevDifficulty][1];
            screen.visited[2] = GameState.visitedFlags[GameState.prevDifficulty][2];
            screen.moveCount = 0;
            // Mode 3 resumes from a saved slot. Mode 0 starts fresh and rewinds to message 0. Any
            // other mode keeps the current phase and message index.
            if (mode == 3) {
                phase = 0;
                resumeGame = true;
            } else if (mode == 0) {
                phase = 0;
                resumeGame = false;
                currentLevelIndexCopy = 0;
            }
            message = TextLoader.loadMessage(currentLevelIndexCopy);
        }
        // The phase starts out unchanged, whichever branch ran.
        nextPhase = phase;
        SoundManager.play(0, -1);
    }

    public final void loadStage() {
        Renderer.setDisplayMode(0);
        setViewport(Renderer.getWidth(), Renderer.getHeight(), Renderer.getScreenType());
        Renderer.setDisplayMode(1);
        Renderer.setRenderMode(2);
        pendingCommand = 0;
        // This runs before the phase-specific loading, for every phase.
        Renderer.setLayer(2, -1);
        switch (phase) {
            case 0:
                buttonImageA = Renderer.loadImage(99, 21);
                buttonImageB = Renderer.loadImage(100, 21);
                // Rewinding loadStep makes stepLoadPhase start again from its first step.
                loadStep = 0;
                return;
            case 1:
                if (sameDifficulty) {
                    GameState.unlocked[0] = true;
                }
                GameScreen screen = this;
                animFrameCopy = 0;
                screen.animTargetCopy = -1;
                screen.animDelayCopy = 0;
                screen.animSpeedCopy = 14;
                screen.animOffsetCopy = 0;
                screen.messageChars = null;
                break;
        }
    }

    public final int updateFrame() {
        int result = 0;
        // A pending -6 command ends the screen just as finished does. The sound is stopped before
        // returning.
        if (finished || pendingCommand == -6) {
            SoundManager.stop();
            finished = true;
            return 24;
        }
        switch (phase) {
            case 0:
                result = stepLoadPhase();
                break;
            case 1:
                result = updateFrame2();
                break;
            // Phase 2 and any unknown phase return 0 and do nothing.
            default:
                break;
            case 3:
                result = 29;
                break;
        }
        // Commands last for a single frame and are cleared whether or not the phase used them.
        pendingCommand = 0;
        return result;
    }

    // Loads one chunk of level resources per call; returns 1 once loading is complete.
    private int stepLoadPhase() {
        // An exception skips the loadStep++ at the end of the try block. The same step then runs
        // again on the next call. Steps with no case only advance the counter, which spreads
        // loading over more frames.
        int result = 0;
        try {
            switch (loadStep) {
                case 1:
                    TextLoader.loadLevel(difficulty, pieceType);
                    // A failure to read sfxData is absorbed here. Loading then moves on and
                    // sfxData keeps whatever it held before.
                    try {
                        sfxData = ResourceLoader.readRecordBytes(TextLoader.musicIds[pieceType], 15 + difficulty);
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 2:
                    TextLoader.loadMap(difficulty, pieceType);
                    entryCount = TextLoader.itemCount;
                    // Sized from mapData, so loadMap must run first. A resumed game gets fresh,
                    // zeroed arrays too.
                    levelSolved = new byte[mapData.length];
                    levelSolvedDir = new short[mapData.length];
                    if (!resumeGame) {
                        GameScreen screen = this;
                        comboActive = false;
                        screen.comboCount = 0;
                        screen.bonusActive = false;
                        screen.bonusTimer = 0;
                        screen.currentLayer = 0;
                        // PIECE_DATA holds four entries per piece type: start column, start row,
                        // exit column and exit row. A start column or row of -1 means no tile is
                        // placed.
                        int col = DataTables.PIECE_DATA[screen.pieceType << 2];
                        int row = DataTables.PIECE_DATA[(screen.pieceType << 2) + 1];
                        if (col != -1 && row != -1) {
                            // Row-major map index. Example: col 3, row 2 with 10 columns gives 23.
                            int index = col + row * columns;
                            // The map byte is read as unsigned (0..255) before the division.
                            // Example: a byte of -56 becomes 200, and 200 / 12 = 16.
                            screen.placeTile((mapData[index] & 0xff) / 12, 19, col, row);
                            screen.exitCol = DataTables.PIECE_DATA[(screen.pieceType << 2) + 2];
                            screen.exitRow = DataTables.PIECE_DATA[(screen.pieceType << 2) + 3];
                        }
                    }
                    break;
                case 3:
                    if (resumeGame) {
                        // The save is loaded only after the map and the solved arrays exist.
                        Renderer.loadGame(GameState.currentSlot + 4);
                    }
                    break;
                case 4:
                    imageBackground = Renderer.loadImage(DataTables.LEVEL_POINTERS_E[difficulty], 15 + difficulty);
                    iconsImage = Renderer.loadImage(DataTables.LEVEL_POINTERS_F[difficulty], 15 + difficulty);
                    break;
                case 6:
                    iconSheetA = Renderer.loadImage(101, 22);
                    iconSheetA = Renderer.loadImage(101, 22);
                    backgroundImage = Renderer.loadImage(103, 22);
                    hurtImage = Renderer.loadImage(102, 22);
                    altImage = Renderer.loadImage(104, 22);
                    break;
                case 8:
                    this.cellSprite = new Track(88, 20, 8, 1);
                    Track sprite;
                    sprite = this.cellSprite;
                    spriteOffsetX = sprite.width;
                    Track spriteB;
                    spriteB = this.cellSprite;
                    levelIndex2 = spriteB.height;
                    this.frameSprite = new Track(89, 20, 7, 1);
                    Track frameA;
                    frameA = this.frameSprite;
                    int frameWidth = frameA.width;
                    Track frameB;
                    frameB = this.frameSprite;
                    topOffsetY = frameB.height;
                    break;
                case 10:
                    cursorSprite = new Track(90, 20, 3, 1);
                    boardView = new Track(96, 20, 9, 1);
                    markerSprite = new Track(91, 20, 23, 1);
                    cursorOptions = new Track(94, 20, 2, 1);
                    cursorLevel = new Track(92, 20, 1, 1);
                    barImage = Renderer.loadImage(93, 20);
                    backgroundImage2 = Renderer.loadImage(95, 20);
                    flashImage = Renderer.loadImage(97, 20);
                    break;
                case 12:
                    // Every slot's value is first collected as text, then parsed back to an int.
                    // Each parsed value must be below 12 to index bufferA, bufferB and cellGrid2.
                    Vector vector = new Vector();
                    for (int idx = 0; idx < TextLoader.slotCount; idx++) {
                        String text = new StringBuffer().append("").append(TextLoader.levelData[idx * 5 + 2 + 2]).toString();
                        vector.addElement(new String(text));
                    }
                    int size = vector.size();
                    for (int idx = 0; idx < size; idx++) {
                        int parsed = Integer.parseInt((String) vector.elementAt(idx));
                        // For each type, bufferA acts as a round-robin counter over variants 0..2.
                        // A sprite is built only the first time its variant is reached.
                        byte variant = bufferA[parsed];
                        if (cellGrid2[parsed][variant] == null) {
                            cellGrid2[parsed][variant] = new Track(createSpriteImage(ResourceLoader.readRecordBytes(itemCodes[parsed], 23), bufferA[parsed]), 3, 1);
                        }
                        bufferA[parsed]++;
                        bufferA[parsed] %= 3;
                        // bufferB counts the variants built for each type, capped at 3. Step 18
                        // relies on it to know which variants exist.
                        if (bufferB[parsed] != 3) {
                            bufferB[parsed]++;
                        }
                    }
                    break;
                case 14:
                    fontImage = ResourceLoader.loadImage(34, 13);
                    fontCharWidth = Renderer.getImageWidth(fontImage);
                    offsetX = Renderer.getImageHeight(fontImage);
                    break;
                case 16:
                    buildDeck(resumeGame, TextLoader.placements, cellCounts, visited);
                    break;
                case 18:
                    // LEVEL_POINTERS_C holds three entries per difficulty.
                    int i2 = difficulty * 3;
                    stepBudget = DataTables.LEVEL_POINTERS_C[i2 + 1];
                    // Integer division, truncated twice. Example: a budget of 840 and a divisor of
                    // 3 give 840 / 14 / 3 = 20.
                    stepsPerTick = stepBudget / 14 / DataTables.LEVEL_POINTERS_C[i2 + 2];
                    if (!resumeGame) {
                        addScore(4);
                        for (int row = 0; row < 7; row++) {
                            // bufferA is reused here. After step 12 it holds the round-robin
                            // counter; from here it holds the chosen variant for rows 0..6.
                            bufferA[row] = (byte) Renderer.randomInt(0, 2);
                            // Tries at most three variants, starting from the random pick. It
                            // wraps to 0 at the number of variants built, and stops at the first
                            // one whose sprite exists.
                            for (int attempt = 0; attempt < 3; attempt++) {
                                int variant = bufferA[row];
                                if (cellGrid2[row][variant] != null) {
                                    break;
                                }
                                variant++;
                                if (variant >= bufferB[row]) {
                                    variant = 0;
                                }
                                bufferA[row] = (byte) variant;
                            }
                            messageIndex = DataTables.LEVEL_POINTERS_C[i2];
                        }
                        dancerCount = 0;
                        barmanCount = 0;
                        angleValue = 0;
                        ammoValue = 0;
                        // The level byte is read as unsigned.
                        doorCount = TextLoader.levelData[1] & 0xff;
                        boardDone = false;
                        cursorFrame = -1;
                        cameraX = 0;
                    }
                    // This is the only step that reports completion. It also queues phase 1 as the
                    // next phase.
                    nextPhase = 1;
                    result = 1;
                    break;
            }
            loadStep++;
        } catch (Exception e) {
        }
        return result;
    }
}
