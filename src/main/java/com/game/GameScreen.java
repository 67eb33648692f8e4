package com.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game scene: map, sprites and the lists of units and tiles placed on it.
 * Draws an isometric map and tracks which cells are claimed. A cellCodes byte b splits into kind
 * b%12 and group b/12, so 29 gives kind 5 and group 2.
 */
public final class GameScreen implements Screen {

    /**
     * The offset tables are kept as literal data; each value is used as given.
     */
    private static final int[] iconOffsets = {
        4, 0, 0, -37, 0, -37, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 6, 0, 6, 0, 6, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 10, 8, 10, 8,
        0, -37, 0, 0, 0, 0
    };

    private static final int[] pointerOffsets = {
        0, 0, 0, -10, -2, -50, 0, -54, 0, -10,
        0, -72, 0, -72, 0, -72, 0, -72, 0, -62,
        0, -72, 0, 0, 0, 0, 0, 0, -2, -50,
        0, -8, 0, -62, 0, 0, -19, 16, 20, -72,
        20, -72, -2, -50, -19, 16, -19, 16
    };

    /** Per-kind sprite offsets, as (dx, dy) pairs. */
    private static final int[] spriteOffsets = {
        0, 4, 0, 4, 0, 4, 0, 4, 0, 4,
        0, 4, 0, 4, -10, -42, 0, 0, 0, 4,
        0, 4, 0, -6
    };

    /**
     * Symmetric arc of six vertical offsets. Each value is negative, so every frame of the
     * sequence sits above the resting line.
     */
    private static final int[] jumpOffsets = {-4, -6, -7, -7, -6, -4};

    private static final int[] categoryHints = {
        -1, 108, 108, 107, 107, 110, 110, 110, 111, 111,
        112, 112, 113, 114, -1, -1, -1, -1, -1, -1,
        -1, 126, 127
    };

    private static final int[] pieceHints = {
        -1, 115, 131, 131, 115, 116, 117, 116, 117, 119,
        120, 119, 115, 119, 118, 134, 116, 116, 125, 122,
        121, 133, 123, 124
    };

    private static final byte[] categoryFrames = {
        -1, 2, 2, 3, 3, 6, 6, 6, 5, 5,
        4, 4, 7, 8, -1, -1, -1, -1, -1, 1,
        1, 0, 0
    };

    private static final byte[] pieceIcons = {
        0, 11, 4, 4, 10, 6, 6, 7, 5, 3,
        9, 5, 10, 5, 14, 8, 6, 6, 2, 17,
        16, 3, 1, 0
    };

    private static final byte[] markerIcons = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 22, 12, 15, 0, 0, 0, 0, 2, 0,
        0, 0, 0, 0
    };
    /**
     * Maps a cell group (b/12) to a match group; -1 means the group never matches. Bytes 252 to
     * 255 give group 21, past the end, and the callers' try blocks catch that.
     */
    private static final int[] stepOfGroup = {
        -1, 1, 1, 2, 2, 3, 3, 3, 4, 4,
        5, 5, 0, 6, -1, -1, -1, -1, -1, -1,
        -1
    };

    private static final int[] unitImageIds = {
        105, 106, 107, 108, 109, 110, 111, 112, 113, 115,
        117, 119, 0, 114, 116, 118, 120
    };

    private static final int[] busyIcon = {18};

    /**
     * Four (dx, dy) pairs read two at a time: (0,-1), (0,1), (-1,0), (1,0).
     */
    private static final int[] dirOffsets = {0, -1, 0, 1, -1, 0, 1, 0};

    private static final int[] dispenseSequence = {0, 1, 2, 2, 1, -1};

    /** (frame, mirrored) pairs cycled through by animated actors. */
    private static final int[] animSequence = {1, 0, 2, 0, 1, 0, 2, 0, 1, 1, 2, 1, 1, 1, 2, 1, 1, 1};

    private static final byte[] kindTags = {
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

    // (weight, action) pairs for the random unit action
    private static final int[] eventWeights = {
        8, 2, 8, 3, 8, 1, 7, 4, 11, 8,
        14, 6, 1000, 0
    };

    private static final int[] taskTimings = {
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
     * Rows of five rewards, eight rows in all. Index as row * 5 + column.
     */
    private static final int[] rewardTable = {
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
     * Rows of five costs, fifteen rows in all, using the same row * 5 + column layout as
     * rewardTable.
     */
    private static final int[] costTable = {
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

    private int lastNeighborCol;
    private int lastNeighborRow;
    private int phase;
    private int nextPhase;
    private boolean resumed;
    private boolean suspended;
    private BitmapFont font;
    private int pendingCommand;
    private int screenWidth;
    private int screenHeight;
    private int viewWidth;
    private int viewHeight;
    private int loadingY;
    private int loadStep;
    private boolean pointerDown;
    private boolean pointerUnhandled;
    private int pointerX;
    private int pointerY;
    private Image tileImage;
    private Image markerImage;
    private Image propImage;
    private Image decorImage;
    private Image propImage2;
    private Image decorImage2;
    private Track[][] unitSprites;
    private Track statusSprite;
    private Track moodSprite;
    private Track pieceSprite;
    private Track buttonSprite;
    private Track iconSprite;
    private Track boxSprite;
    private Track pointerSprite;
    private Image cursorImage;
    private Image barImage;
    private Image loadingFrameImage;
    private Image loadingBarImage;
    private Image alertImage;
    private Image headerImage;
    private int headerWidth;
    private int headerHeight;
    private int statusWidth;
    private int statusHeight;
    private int moodHeight;
    protected static short levelNumber;
    protected static int columns;
    protected static int mapHeight;
    protected static int cellWidth;
    protected static int cellHeight;
    protected static int markerWidth;
    protected static int markerHeight;
    protected static int propCount;
    protected static int decorCount;
    private int minCol;
    private int minRow;
    private int maxCol;
    private int maxRow;
    private int zoneCount;
    protected static byte[] cellTiles;
    protected static byte[] cellCodes;
    protected static byte[] topMarkers;
    protected static byte[] leftMarkers;
    protected static byte[] propData;
    protected static byte[] decorData;
    protected static byte[] propRects;
    protected static byte[] decorRects;
    private int[] sortKeys;
    private int[] drawOrder;
    /**
     * Per zone: bytes 0..3 are the min and max column and row, and bytes 4..5 a signed shift of
     * the view centre.
     */
    protected static byte[][] zoneBounds;
    protected static byte[][] zoneCategories;
    /** Sorted draw list of Cell entries. */
    private static Vector drawItems;
    private int originX;
    private int originY;
    private static byte[] sequenceData;
    private int tickCount;
    private int optionCount;
    /**
     * Each row: 0 type (0 means empty), 1..2 position, 3..4 size, 5 flip flag, 7..10 hit area.
     */
    private int[][] buttons;
    private int stockMarkerPos;
    private int stockMarkerSide;
    private int toiletMarkerPos;
    private int toiletMarkerSide;
    private int djMarkerPos;
    private int djMarkerSide;
    private int eventCooldown;
    private int hintTextId;
    private int panelY;
    private int stepBudget;
    private int clock;
    private int stepsPerTick;
    private char[] messageText;
    private boolean selectionMade;
    private int menuLevel;
    private int selectedIndex;
    private boolean spawnDone;
    private boolean toiletBusy;
    private int markerIcon;
    private boolean doorClosed;
    private int doorState;
    private int currentZone;
    private int elapsedTime;
    private int spawnTick;
    private int spawnClock;
    private int spawnInterval;
    private int waveIndex;
    private int overdueSpawns;
    private Vector tiles;
    private Vector units;
    private Vector staff;
    protected static boolean[][] categoryShown;
    private static byte[] cellFlags;
    private static short[] cellPieces;
    protected static int[] categoryCounts;
    private int spareCounter;
    private int selectedCategory;
    private int selectedPiece;
    private boolean selectedUsable;
    private int doorIconPos;
    private int doorIconSide;
    private boolean zoneBoosted;
    private boolean zoneHasDancer;
    private boolean dancerUpgraded;
    private boolean jingleActive;
    private int jingleTimer;
    private int cursorRow;
    private int cursorDirection;
    private int limitedSpawns;
    private byte[] spriteVariants;
    private byte[] variantCounts;
    private int shownMessageId;
    private int lastMessageId;
    private int scrollPos;
    private int scrollDelay;
    private int animOffset;
    private int messageWidth;
    private int lastSelected;
    private int lastDirection;
    private byte club;
    private int globalLevel;
    private boolean latestClub;
    private byte[] staffCounts;
    private boolean[] trainedStaff;
    private int money;
    private char[] moneyText;
    public static int serialCounter = 0;
    private boolean resumeGame;
    private boolean inGame=false;
    private boolean frozenAll;
    private boolean loaded;
    private boolean active;
    private int reservedValue;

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

    public final void setPendingKey(int subState) {
        this.pendingCommand = subState;
    }

    /**
     * The argument is ignored. Any call clears the pending command.
     */
    public final void clearPendingKey(int unused) {
        pendingCommand = 0;
    }

    /**
     * The third argument is not read. Example: a height of 240 gives loadingY 120.
     */
    public final void layout(int width, int height, int extra) {
        GameUtil.setScreenSize(width, height);
        screenWidth = width;
        screenHeight = height;
        this.viewWidth = width;
        viewHeight = height;
        loadingY = viewHeight / 2;
    }

    /**
     * Only a value of 1 has an effect. Nothing here ever sets suspended back to false.
     */
    public final void suspend(int value) {
        if (value == 1) {
            suspended = true;
        }
    }

    /**
     * pointerDown stays true from here until pointerReleased clears it.
     */
    public final void pointerPressed(int x, int y) {
        pointerDown = true;
        this.pointerX = x;
        pointerY = y;
    }

    public final void pointerDragged(int touchX, int touchY) {
    }

    /**
     * Ends the press and sets pointerUnhandled again.
     */
    public final void pointerReleased(int touchX, int touchY) {
        pointerDown = false;
        pointerUnhandled = true;
    }

    /**
     * Mode 1 only flags the screen as resumed and keeps all existing state. Other modes rebuild the
     * board state.
     */
    public final void init(int mode) {
        GameState.setGameScreen(this);
        resumed = mode == 1;
        suspended = false;
        pointerUnhandled = true;
        if (!resumed) {
            lastSelected = -1;
            lastDirection = -1;
            selectedPiece = -1;
            selectedUsable = false;
            spareCounter = 0;
            tiles = new Vector();
            units = new Vector();
            staff = new Vector();
            // Sized to match spriteVariants/variantCounts: 12 item types, with up to 3 sprite variants
            // each.
            unitSprites = new Track[12][3];
            spriteVariants = new byte[12];
            variantCounts = new byte[12];
            selectionMade = false;
            menuLevel = 0;
            selectedIndex = 0;
            optionCount = 0;
            buttons = new int[10][11];
            font = GameUtil.createFont();
            font.getLineHeight();
            panelY = 23;
            // Everything below is read from the selected club, not the current one.
            // latestClub records whether the two match.
            club = GameState.selectedClub;
            latestClub = GameState.selectedClub == GameState.currentClub;
            globalLevel = GameState.clubLevels[GameState.selectedClub];
            staffCounts = GameState.staffCounts[GameState.selectedClub];
            trainedStaff = new boolean[5];
            // The flags are stored in a different order from GameState's: source slots 0,3,4,1,2
            // go to trainedStaff 4,1,0,3,2. Keep this mapping if either side changes.
            trainedStaff[4] = GameState.trainedStaff[GameState.selectedClub][0];
            trainedStaff[1] = GameState.trainedStaff[GameState.selectedClub][3];
            trainedStaff[0] = GameState.trainedStaff[GameState.selectedClub][4];
            trainedStaff[3] = GameState.trainedStaff[GameState.selectedClub][1];
            trainedStaff[2] = GameState.trainedStaff[GameState.selectedClub][2];
            tickCount = 0;
            // Mode 3 resumes from a saved slot. Mode 0 starts fresh with no money and empty night
            // accounts, so a restarted night drops what the left one booked. Any other mode keeps
            // the current phase and money.
            if (mode == 3) {
                phase = 0;
                resumeGame = true;
            } else if (mode == 0) {
                phase = 0;
                resumeGame = false;
                money = 0;
                GameState.moneyReport = new int[11];
                GameState.reputationReport = new int[8];
            }
            moneyText = LevelLoader.numberText(money);
        }
        // The phase starts out unchanged, whichever branch ran.
        nextPhase = phase;
        SoundManager.play(0, -1);
    }

    public final void advance() {
        GameUtil.setMode(0);
        layout(GameUtil.layoutWidth(), GameUtil.layoutHeight(), GameUtil.layoutExtra());
        GameUtil.setMode(1);
        GameUtil.setRenderMode(2);
        pendingCommand = 0;
        // This runs before the phase-specific loading, for every phase.
        GameUtil.setSoftKeys(2, -1);
        switch (phase) {
            case 0:
                loadingFrameImage = GameUtil.loadImage(99, 21);
                loadingBarImage = GameUtil.loadImage(100, 21);
                // A start rewinds loadStep, so stepLoadPhase begins at its first step; a load left for
                // the pause menu goes on where it stopped, as its earlier steps added tiles and staff.
                if (!resumed) {
                    loadStep = 0;
                }
                return;
            case 1:
                if (latestClub) {
                    GameState.nightSaved[0] = true;
                }
                shownMessageId = 0;
                lastMessageId = -1;
                scrollPos = 0;
                scrollDelay = 14;
                animOffset = 0;
                messageText = null;
                break;
        }
    }

    public final int handleInput() {
        int result = 0;
        // A pending -6 command ends the screen just as suspended does. The sound is stopped before
        // returning.
        if (suspended || pendingCommand == -6) {
            SoundManager.stop();
            suspended = true;
            return 24;
        }
        switch (phase) {
            case 0:
                result = stepLoadPhase();
                break;
            case 1:
                result = runGameTick();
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
                    LevelLoader.loadLevelStats(club, globalLevel);
                    // A failure to read sequenceData is absorbed here. Loading then moves on and
                    // sequenceData keeps whatever it held before.
                    try {
                        sequenceData = ResourceReader.readRecordBytes(LevelLoader.sequenceRecordIds[globalLevel], 15 + club);
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 2:
                    LevelLoader.loadLevel(club, globalLevel);
                    zoneCount = LevelLoader.zoneCount;
                    // Sized from cellCodes, so loadLevel must run first. A resumed game gets fresh,
                    // zeroed arrays too.
                    cellFlags = new byte[cellCodes.length];
                    cellPieces = new short[cellCodes.length];
                    if (!resumeGame) {
                        toiletBusy = false;
                        markerIcon = 0;
                        doorClosed = false;
                        doorState = 0;
                        currentZone = 0;
                        // DOOR_DATA holds four entries per level: the door's column and row, then
                        // the door icon's position along the wall and its wall side. A column or
                        // row of -1 means no door tile is placed.
                        int col = DataTables.DOOR_DATA[globalLevel << 2];
                        int row = DataTables.DOOR_DATA[(globalLevel << 2) + 1];
                        if (col != -1 && row != -1) {
                            // Row-major map index. Example: col 3, row 2 with 10 columns gives 23.
                            int index = col + row * columns;
                            // The map byte is read as unsigned (0..255) before the division.
                            // Example: a byte of -56 becomes 200, and 200 / 12 = 16.
                            placeTile((cellCodes[index] & 0xff) / 12, 19, col, row);
                            doorIconPos = DataTables.DOOR_DATA[(globalLevel << 2) + 2];
                            doorIconSide = DataTables.DOOR_DATA[(globalLevel << 2) + 3];
                        }
                    }
                    break;
                case 3:
                    if (resumeGame) {
                        // The save is loaded only after the map and the solved arrays exist.
                        GameUtil.loadSlot(GameState.currentSlot + 4);
                        moneyText = LevelLoader.numberText(money);
                    }
                    break;
                case 4:
                    tileImage = GameUtil.loadImage(DataTables.TILE_IMAGE_IDS[club], 15 + club);
                    markerImage = GameUtil.loadImage(DataTables.MARKER_IMAGE_IDS[club], 15 + club);
                    break;
                case 6:
                    propImage = GameUtil.loadImage(101, 22);
                    propImage = GameUtil.loadImage(101, 22);
                    decorImage = GameUtil.loadImage(103, 22);
                    propImage2 = GameUtil.loadImage(102, 22);
                    decorImage2 = GameUtil.loadImage(104, 22);
                    break;
                case 8:
                    this.statusSprite = new Track(88, 20, 8, 1);
                    statusWidth = statusSprite.width;
                    statusHeight = statusSprite.height;
                    this.moodSprite = new Track(89, 20, 7, 1);
                    moodHeight = moodSprite.height;
                    break;
                case 10:
                    pieceSprite = new Track(90, 20, 3, 1);
                    buttonSprite = new Track(96, 20, 9, 1);
                    iconSprite = new Track(91, 20, 23, 1);
                    pointerSprite = new Track(94, 20, 2, 1);
                    boxSprite = new Track(92, 20, 1, 1);
                    barImage = GameUtil.loadImage(93, 20);
                    cursorImage = GameUtil.loadImage(95, 20);
                    alertImage = GameUtil.loadImage(97, 20);
                    break;
                case 12:
                    // Every slot's value is first collected as text, then parsed back to an int.
                    // Each parsed value must be below 12 to index spriteVariants, variantCounts and unitSprites.
                    Vector vector = new Vector();
                    for (int idx = 0; idx < LevelLoader.lastWave; idx++) {
                        String text = new StringBuffer().append("").append(LevelLoader.waveData[idx * 5 + 2 + 2]).toString();
                        vector.addElement(new String(text));
                    }
                    int size = vector.size();
                    for (int idx = 0; idx < size; idx++) {
                        int parsed = Integer.parseInt((String) vector.elementAt(idx));
                        // For each type, spriteVariants acts as a round-robin counter over variants 0..2.
                        // A sprite is built only the first time its variant is reached.
                        byte variant = spriteVariants[parsed];
                        if (unitSprites[parsed][variant] == null) {
                            unitSprites[parsed][variant] = new Track(createSpriteImage(ResourceReader.readRecordBytes(unitImageIds[parsed], 23), spriteVariants[parsed]), 3, 1);
                        }
                        spriteVariants[parsed]++;
                        spriteVariants[parsed] %= 3;
                        // variantCounts counts the variants built for each type, capped at 3. Step 18
                        // relies on it to know which variants exist.
                        if (variantCounts[parsed] != 3) {
                            variantCounts[parsed]++;
                        }
                    }
                    break;
                case 14:
                    headerImage = ResourceReader.loadImage(34, 13);
                    headerWidth = GameUtil.imageWidth(headerImage);
                    headerHeight = GameUtil.imageHeight(headerImage);
                    break;
                case 16:
                    placeStaff(resumeGame, LevelLoader.staffPlacements, staffCounts, trainedStaff);
                    break;
                case 18:
                    // NIGHT_TIMINGS holds three entries per club.
                    int base = club * 3;
                    stepBudget = DataTables.NIGHT_TIMINGS[base + 1];
                    // Integer division, truncated twice. Example: a budget of 840 and a divisor of
                    // 3 give 840 / 14 / 3 = 20.
                    stepsPerTick = stepBudget / 14 / DataTables.NIGHT_TIMINGS[base + 2];
                    if (!resumeGame) {
                        payCost(4);
                        for (int row = 0; row < 7; row++) {
                            // spriteVariants is reused here. After step 12 it holds the round-robin
                            // counter; from here it holds the chosen variant for rows 0..6.
                            spriteVariants[row] = (byte) GameUtil.randomInt(0, 2);
                            // Tries at most three variants, starting from the random pick. It
                            // wraps to 0 at the number of variants built, and stops at the first
                            // one whose sprite exists.
                            for (int attempt = 0; attempt < 3; attempt++) {
                                int variant = spriteVariants[row];
                                if (unitSprites[row][variant] != null) {
                                    break;
                                }
                                variant++;
                                if (variant >= variantCounts[row]) {
                                    variant = 0;
                                }
                                spriteVariants[row] = (byte) variant;
                            }
                        }
                        elapsedTime = 0;
                        spawnTick = 0;
                        spawnClock = 0;
                        waveIndex = 0;
                        overdueSpawns = 0;
                        // The level byte is read as unsigned.
                        spawnInterval = LevelLoader.waveData[1] & 0xff;
                        spawnDone = false;
                        hintTextId = -1;
                        limitedSpawns = 0;
                    }
                    // The clock is not saved: it is the opening time plus the time the night has run.
                    clock = (DataTables.NIGHT_TIMINGS[base] + elapsedTime) % 1209600;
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

	// Advances the game by one tick; returns 1 once the step budget is used up.
	private int runGameTick() {
		int result = 0;
		// On a view taller than 200 pixels the option bar row moves from 0 to 23.
		if (viewHeight > 200) {
			panelY = 23;
		} else {
			panelY = 0;
		}
		// An exception anywhere in this block ends the rest of the tick's game work with no trace.
		// The step counter and jingle timer below still advance.
		try {
			// Spawn schedule: five bytes per entry (mode, time, three spawn arguments).
			if (!spawnDone) {
				// Entry k starts at byte k*5+2. For example, waveIndex 3 reads bytes 17 to 21.
				int entry = this.waveIndex * 5 + 2;
				int spawnMode = LevelLoader.waveData[entry] & 0xFF;
				// Spawn times are scaled by spawnInterval. For example, a time byte of 4 with
				// spawnInterval 3 gives 12, so the entry becomes due once spawnClock reaches 12.
				int spawnTime = (LevelLoader.waveData[entry + 1] & 0xFF) * spawnInterval;
				if (spawnClock >= spawnTime) {
					// Mode 1 entries spawn only while spawnLimit is non-zero and fewer than
					// spawnLimit mode-1 spawns have happened. Past that cap, or when spawnLimit
					// is zero, they are skipped without spawning. Entries of any other mode except
					// 0 are skipped too.
					if (LevelLoader.spawnLimit != 0 && spawnMode == 1) {
						if (limitedSpawns < LevelLoader.spawnLimit) {
							// Spawning waits while the marker check fails or doorClosed is set.
							// waveIndex does not advance, so the same entry is tried again next
							// tick rather than dropped.
							if (hasFreeDoorCell((byte) 12) && !doorClosed) {
								this.addGuest(LevelLoader.waveData[entry + 2], LevelLoader.waveData[entry + 3], LevelLoader.waveData[entry + 4], overdueSpawns);
								++limitedSpawns;
								if (this.waveIndex < LevelLoader.lastWave) {
									++this.waveIndex;
								} else {
									spawnDone = true;
								}
							}
						} else if (this.waveIndex < LevelLoader.lastWave) {
							++this.waveIndex;
						} else {
							spawnDone = true;
						}
					} else if (spawnMode == 0) {
						if (hasFreeDoorCell((byte) 12) && !doorClosed) {
							this.addGuest(LevelLoader.waveData[entry + 2], LevelLoader.waveData[entry + 3], LevelLoader.waveData[entry + 4], overdueSpawns);
							if (this.waveIndex < LevelLoader.lastWave) {
								++this.waveIndex;
							} else {
								spawnDone = true;
							}
						}
					} else if (this.waveIndex < LevelLoader.lastWave) {
						++this.waveIndex;
					} else {
						spawnDone = true;
					}
				}
				// spawnTick runs from 1 to 15 and then resets, so spawnClock rises once every
				// 15 ticks while the schedule is open.
				if (spawnTick > 14) {
					spawnTick = 0;
					++spawnClock;
				}
				++spawnTick;
			}
			// Count the scheduled spawns that are already overdue.
			overdueSpawns = 0;
			for (int x = this.waveIndex; x < LevelLoader.lastWave; ++x) {
				// The +1 offset is each entry's time byte. The comparison is strict, so an entry
				// exactly at spawnClock is not counted. The spawn above runs first, so addGuest
				// gets the count from the previous tick.
				if ((LevelLoader.waveData[x * 5 + 2 + 1] & 0xFF) * spawnInterval < spawnClock) {
					++overdueSpawns;
				}
			}
			zoneBoosted = this.hasBoostInZone(currentZone);
			zoneHasDancer = this.hasDancerInZone(currentZone);
			// The size is taken before the loop, so units added during update are not updated
			// until the next tick.
			final int guestCount = units.size();
			for (int y = 0; y < guestCount; ++y) {
				((Actor) units.elementAt(y)).update();
			}
			// Remove the first unit that is gone and book its result.
			for (int x = 0, size = units.size(); x < size; ++x) {
				if (((Actor) units.elementAt(x)).alive) {
					continue;
				}
				int cell;
				if ((cell = ((Actor) units.elementAt(x)).lastCell) != -1) {
					cellFlags[cell] = 0;
					cellPieces[cell] = 0;
				}
				final int morale = ((Actor) units.elementAt(x)).morale;
				final byte guestKind = ((Actor) units.elementAt(x)).guestKind;
				int rewardIndex = -1;
				int kindOffset = 0;
				if (guestKind == 6) {
					kindOffset = 1;
				}
				// Morale bands: above 79 gives reward 5, 60 to 79 gives 7, below 20 gives 9, and
				// 20 to 39 gives 11. Morale from 40 to 59 earns nothing. Guest kind 6 shifts each index
				// up by one.
				if (morale > 79) {
					rewardIndex = 5 + kindOffset;
				} else if (morale > 59) {
					rewardIndex = 7 + kindOffset;
				} else if (morale < 20) {
					rewardIndex = 9 + kindOffset;
				} else if (morale < 40) {
					rewardIndex = 11 + kindOffset;
				}
				if (rewardIndex != -1) {
					int statIndex = 1;
					// Indices 5 and 7 are booked to statistic 1, indices 6 and 8 to statistic 2,
					// and all low-morale indices to statistic 3. For example, morale 85 on guest kind 6
					// gives index 6 and adds costs[6] to statistics[2].
					switch (rewardIndex) {
					case 6:
					case 8:
						statIndex = 2;
						break;
					case 9:
					case 10:
					case 11:
					case 12:
						statIndex = 3;
						break;
					default:
						break;
					}
					GameState.reputationReport[statIndex] += CostData.costs[rewardIndex];
				}
				units.removeElementAt(x);
				units.trimToSize();
				// Only one finished unit is removed per tick. Stopping here also avoids indices
				// that removeElementAt has just shifted. Other finished units are removed on later
				// ticks.
				break;
			}
			final int staffCount = staff.size();
			for (int x = 0; x < staffCount; ++x) {
				final Mover mover = (Mover) staff.elementAt(x);
				if (!mover.active) {
					continue;
				}
				// zone is refreshed from the board every tick, before the kind handlers that
				// compare units' zone against it.
				mover.zone = getZoneAt(mover.screen, mover.col, mover.row);
				switch (mover.kind) {
				case 7: {
					final GameScreen gameScreen = mover.screen;
					if (mover.task == 18) {
						if (mover.progress > 0) {
							mover.progress -= mover.progressRate;
						} else {
							mover.task = -1;
							mover.frame = 0;
							mover.animStep = 0;
							mover.boosting = false;
							mover.coolingDown = true;
						}
					}
					if (mover.coolingDown) {
						if (mover.cooldown > 0) {
							mover.cooldown--;
						} else {
							mover.coolingDown = false;
							final byte djCol = mover.col;
							final byte djRow = mover.row;
							// The cell index is col + row*columns. With 10 columns, col 3
							// and row 2 give cell 23.
							final int djCell = djCol + djRow * GameScreen.columns;
							gameScreen.placeTile((GameScreen.cellCodes[djCell] & 0xFF) / 12, 18, djCol, djRow);
						}
					}
					mover.animTick++;
					if ((mover.animTick & 0x3) == 0x0) {
						// frame toggles between 0 and 1 every fourth tick.
						mover.frame = ((mover.frame == 0) ? 1 : 0);
					}
					break;
				}
				case 8: {
					final GameScreen gameScreen = mover.screen;
					if (mover.task == 15) {
						// animSequence holds pairs of frame and flipped. animIndex stays even and
						// wraps modulo 18, so animIndex+1 never runs past the end.
						final int length = GameScreen.animSequence.length;
						mover.frame = GameScreen.animSequence[mover.animIndex];
						mover.flipped = (GameScreen.animSequence[mover.animIndex + 1] != 0);
						// The test happens before the increment, so the pair advances on the tick
						// where animTick was a multiple of 4.
						if ((mover.animTick++ & 0x3) == 0x0) {
							mover.animIndex += 2;
							mover.animIndex %= length;
						}
						if (mover.progress > 0) {
							mover.progress -= mover.progressRate;
						} else {
							mover.progress = 0;
							mover.task = 2;
							mover.dancing = false;
							int freeCell;
							if ((freeCell = claimFreeCellOfGroup(15)) != -1) {
								releaseCell(mover.col, mover.row);
								// % and / split a free cell back into the same layout used for
								// placeTile.
								mover.col = (byte) (freeCell % GameScreen.columns);
								mover.row = (byte) (freeCell / GameScreen.columns);
							}
						}
					}
					// This is checked after the phase-15 block, so a mover that just finished
					// there starts its returnDelay countdown on the same tick.
					if (mover.task == 2) {
						if (mover.returnDelay > 0) {
							mover.returnDelay--;
							break;
						}
						mover.task = -1;
						// This shows the tile again that was hidden when the dancer (staff kind 8)
						// was sent to it.
						gameScreen.setTileVisible(mover.tileId, true);
						mover.tileId = -1;
					}
					break;
				}
				case 9: {
					final GameScreen gameScreen = mover.screen;
					// Each phase runs progress down by progressRate per tick. With progress 1000 and
					// progressRate 50 that takes 20 ticks, and the result is applied on the 21st.
					if (mover.task != -1) {
						if (mover.progress > 0) {
							mover.progress -= mover.progressRate;
							break;
						}
						// clearTile runs for every finishing phase, including phase 6 before its
						// random outcome.
						final int clearedCell = gameScreen.clearTile(mover.tileId);
						if (mover.task == 5) {
							if (clearedCell != -1) {
								gameScreen.endGuestAt(clearedCell);
							}
						} else if (mover.task == 8) {
							int index;
							if (clearedCell != -1 && (index = gameScreen.unitIndexAtCell(clearedCell)) != -1) {
								((Actor) gameScreen.units.elementAt(index)).excited = false;
							}
						} else if (mover.task == 6) {
							// A value below 15 from randomInt(0, 100) takes the fight branch.
							// Otherwise the tile is force-cleared and every unit linked to that
							// tile loses its status flags.
							if (GameUtil.randomInt(0, 100) < 15) {
								final int serial = mover.tileId;
								final int tileCount = gameScreen.tiles.size();
								int tileIndex = -1;
								for (int k = 0; k < tileCount; ++k) {
									if (((Tile) gameScreen.tiles.elementAt(k)).serial == serial) {
										tileIndex = k;
										break;
									}
								}
								if (tileIndex != -1) {
									final int tileCol = ((Tile) gameScreen.tiles.elementAt(tileIndex)).col;
									final int tileRow = ((Tile) gameScreen.tiles.elementAt(tileIndex)).row;
									gameScreen.convertTileAt(7, tileCol, tileRow);
									gameScreen.startFight(mover.tileId);
									int unitIndex;
									if ((unitIndex = gameScreen.unitIndexAtCell(tileCol + tileRow * GameScreen.columns)) != -1) {
										((Actor) gameScreen.units.elementAt(unitIndex)).fightShown = true;
									}
								}
							} else if (gameScreen.forceClearTile(mover.tileId) != -1) {
								final int tileId = mover.tileId;
								for (int unitTotal = gameScreen.units.size(), k = 0; k < unitTotal; ++k) {
									if (((Actor) gameScreen.units.elementAt(k)).tileId == tileId) {
										((Actor) gameScreen.units.elementAt(k)).fighting = false;
										((Actor) gameScreen.units.elementAt(k)).quarrelling = false;
										((Actor) gameScreen.units.elementAt(k)).excited = false;
										((Actor) gameScreen.units.elementAt(k)).fightShown = false;
									}
								}
							}
						} else if (mover.task == 7) {
							if (gameScreen.forceClearTile(mover.tileId) != -1) {
								final int tileId = mover.tileId;
								for (int unitTotal = gameScreen.units.size(), k = 0; k < unitTotal; ++k) {
									if (((Actor) gameScreen.units.elementAt(k)).tileId == tileId) {
										((Actor) gameScreen.units.elementAt(k)).alive = false;
									}
								}
							}
						} else if (mover.task != 13 && mover.task != 11) {
							if (mover.task == 16) {
								if (clearedCell != -1) {
									if (gameScreen.unitIndexAtCell(clearedCell) != -1) {
										gameScreen.endGuestAt(clearedCell);
									}
									int helperIndex;
									if ((helperIndex = gameScreen.findAssignedStaff(mover.tileId)) != -1) {
										((Mover) gameScreen.staff.elementAt(helperIndex)).tileId = -1;
										((Mover) gameScreen.staff.elementAt(helperIndex)).assigned = false;
									}
								}
							} else if (mover.task == 17 && clearedCell != -1 && gameScreen.unitIndexAtCell(clearedCell) != -1) {
								gameScreen.endGuestAt(clearedCell);
								int helperIndex;
								if ((helperIndex = gameScreen.findAssignedStaff(mover.tileId)) != -1) {
									((Mover) gameScreen.staff.elementAt(helperIndex)).tileId = -1;
									((Mover) gameScreen.staff.elementAt(helperIndex)).assigned = false;
								}
							}
						} else {
							int index;
							if (clearedCell != -1 && (index = gameScreen.unitIndexAtCell(clearedCell)) != -1) {
								((Actor) gameScreen.units.elementAt(index)).blocking = false;
								gameScreen.markerIcon = 0;
							}
						}
						// The reset comes only after the branches above, which still need tileId
						// for lookups. The mover then moves to a free color-14 cell if one exists.
						mover.progress = 0;
						mover.task = -1;
						mover.tileId = -1;
						int freeCell;
						if ((freeCell = claimFreeCellOfGroup(14)) != -1) {
							releaseCell(mover.col, mover.row);
							mover.col = (byte) (freeCell % GameScreen.columns);
							mover.row = (byte) (freeCell / GameScreen.columns);
						}
					}
					break;
				}
				case 10: {
					final GameScreen gameScreen = mover.screen;
					if (mover.task != -1) {
						if (mover.progress > 0) {
							mover.progress -= mover.progressRate;
							break;
						}
						final int clearedCell = gameScreen.clearTile(mover.tileId);
						if (mover.task == 10) {
							int index;
							if (clearedCell != -1 && (index = gameScreen.unitIndexAtCell(clearedCell)) != -1) {
								((Actor) gameScreen.units.elementAt(index)).atCloakroom = false;
							}
						} else if (mover.task == 9) {
							if (clearedCell != -1) {
								int index = gameScreen.unitIndexAtCell(clearedCell);
								if (index != -1) {
									((Actor) gameScreen.units.elementAt(index)).blocking = false;
								}
								if ((index = gameScreen.findAssignedStaff(mover.tileId)) != -1) {
									((Mover) gameScreen.staff.elementAt(index)).tileId = -1;
									((Mover) gameScreen.staff.elementAt(index)).assigned = false;
								}
							}
						} else {
							int index;
							if (mover.task == 12 && clearedCell != -1 && (index = gameScreen.unitIndexAtCell(clearedCell)) != -1) {
								((Actor) gameScreen.units.elementAt(index)).blocking = false;
								gameScreen.markerIcon = 0;
							}
						}
						mover.progress = 0;
						mover.task = -1;
						mover.tileId = -1;
						int freeCell;
						// This is the same wrap-up as kind 9, but the mover goes to a free
						// color-16 cell.
						if ((freeCell = claimFreeCellOfGroup(16)) != -1) {
							releaseCell(mover.col, mover.row);
							mover.col = (byte) (freeCell % GameScreen.columns);
							mover.row = (byte) (freeCell / GameScreen.columns);
						}
					}
					break;
				}
				case 11: {
					final GameScreen gameScreen = mover.screen;
					// depleted makes this placement happen once per stock cycle. Phase 14 clears it
					// again and sets stock to 5.
					if (mover.stock <= 0 && !mover.depleted) {
						final int cell = mover.col + mover.row * GameScreen.columns;
						gameScreen.placeTile((GameScreen.cellCodes[cell] & 0xFF) / 12, 14, mover.col, mover.row);
						mover.depleted = true;
					}
					if (mover.task == 0) {
						// dispenseSequence is walked until its -1 terminator. Each value holds for
						// five ticks, so the whole walk lasts 25 ticks.
						if (GameScreen.dispenseSequence[mover.animStep] != -1) {
							mover.frame = GameScreen.dispenseSequence[mover.animStep];
							mover.animTick++;
							if (mover.animTick > 4) {
								mover.animTick = 0;
								mover.animStep++;
							}
						} else {
							mover.task = -1;
							mover.frame = 0;
							mover.animStep = 0;
						}
					} else if (mover.task == 14) {
						if (mover.progress > 0) {
							mover.progress -= mover.progressRate;
						} else {
							gameScreen.clearTile(mover.tileId);
							mover.progress = 0;
							mover.stock = 5;
							mover.depleted = false;
							mover.task = -1;
						}
					} else if (mover.task == 2) {
						if (mover.progress > 0) {
							mover.progress -= mover.progressRate;
						} else {
							gameScreen.clearTile(mover.tileId);
							mover.progress = 0;
							mover.task = -1;
						}
					} else if (mover.task == 21) {
						if (mover.progress > 0) {
							mover.progress -= mover.progressRate;
						} else {
							mover.task = -1;
							mover.refilling = true;
							gameScreen.clearTile(mover.tileId);
						}
					}
					if (mover.refilling) {
						if (mover.refillTimer > 0) {
							mover.refillTimer--;
						} else {
							mover.refilling = false;
							final byte barCol = mover.col;
							final byte barRow = mover.row;
							final int barCell = barCol + barRow * GameScreen.columns;
							gameScreen.placeTile((GameScreen.cellCodes[barCell] & 0xFF) / 12, 21, barCol, barRow);
						}
					}
					final byte barZone = mover.zone;
					boolean guestAtBar = false;
					for (int unitTotal = gameScreen.units.size(), k = 0; k < unitTotal; ++k) {
						if (barZone == ((Actor) gameScreen.units.elementAt(k)).zone && 1 == ((Actor) gameScreen.units.elementAt(k)).currentStep) {
							guestAtBar = true;
							break;
						}
					}
					// The board cell is set with true only while some unit with currentStep 1
					// targets this zone and stock is still positive.
					if (!guestAtBar) {
						gameScreen.setStockTileVisible(mover.col, mover.row, mover.zone, 21, false);
						break;
					}
					if (mover.stock <= 0) {
						gameScreen.setStockTileVisible(mover.col, mover.row, mover.zone, 21, false);
						break;
					}
					gameScreen.setStockTileVisible(mover.col, mover.row, mover.zone, 21, true);
					break;
				}
				default:
					break;
				}
			}
			// Option bar: builds the selectable slots and handles the pending command.
			selectionMade = false;
			int slotCount = 0;
			optionCount = 0;
			// Slot ids from the previous tick are cleared before the bar is rebuilt.
			for (int x = 0; x < buttons.length; ++x) {
				buttons[x][0] = 0;
			}
			hintTextId = -1;
			if (menuLevel == 0) {
				GameUtil.setSoftKeys(2, -1);
				final int tileCount = tiles.size();
				final int zone = currentZone;
				final int categoryCount = zoneCategories[zone].length;
				categoryCounts[zone] = 0;
				// categoryShown[zone][k] marks which of the zone's categories appear on at least one
				// visible tile. categoryCounts counts each category once, even when several tiles
				// share it.
				for (int t = 0; t < categoryCount; ++t) {
					GameScreen.categoryShown[zone][t] = false;
				}
				for (int t = 0; t < tileCount; ++t) {
					if (((Tile) tiles.elementAt(t)).zone == zone && ((Tile) tiles.elementAt(t)).visible) {
						for (int kk = 0; kk < categoryCount; ++kk) {
							if (((Tile) tiles.elementAt(t)).category == zoneCategories[zone][kk]) {
								if (!GameScreen.categoryShown[zone][kk]) {
									categoryCounts[zone]++;
								}
								GameScreen.categoryShown[zone][kk] = true;
							}
						}
					}
				}
				// routeTable holds four bytes per zone: the left arrow style, the zone the left
				// arrow leads to, the right arrow style, and the zone the right arrow leads to. A
				// negative style leaves that arrow out. A target of -1 makes confirming the arrow
				// do nothing.
				final byte leftArrow = routeTable[globalLevel][currentZone << 2];
				final byte rightArrow = routeTable[globalLevel][(currentZone << 2) + 2];
				final byte leftTarget = routeTable[globalLevel][(currentZone << 2) + 1];
				final byte rightTarget = routeTable[globalLevel][(currentZone << 2) + 3];
				final int width = buttonSprite.width;
				final int buttonHeight = buttonSprite.height;
				if (leftArrow >= 0) {
					this.setButton(0, 21, 0, panelY, width, buttonHeight, 0, 0);
					++slotCount;
				}
				final int categoryTotal = zoneCategories[currentZone].length;
				// This is the gap between type slots, rounded down to even. For example,
				// viewWidth 240, width 20 and three types give (240-40)/4 = 50, so slots start
				// at 20+50-10 = 60, then 110 and 160.
				final int spacing = ((viewWidth - (width << 1)) / (categoryCounts[currentZone] + 1)) & 0xFFFFFE;
				int px = width + spacing - (width >> 1);
				for (int category = 0; category < categoryTotal; ++category) {
					if (GameScreen.categoryShown[currentZone][category]) {
						this.setButton(slotCount, zoneCategories[currentZone][category], px, panelY, width, buttonHeight, 0, 0);
						++slotCount;
						px += spacing;
					}
				}
				if (rightArrow >= 0) {
					this.setButton(slotCount, 22, viewWidth - width, panelY, width, buttonHeight, 1, 0);
					++slotCount;
				}
				optionCount = slotCount;
				// A successful isButtonPressed on the current slot is treated like a confirm press.
				if (this.isButtonPressed(selectedIndex)) {
					pendingCommand = -5;
				}
				selectedIndex = this.findPressedButton(selectedIndex);
				// Right after a zone switch (lastDirection 1 or 2), the selection returns to the
				// first slot once.
				switch (lastDirection) {
				case 1:
					selectedIndex = 0;
					lastDirection = -1;
					break;
				case 2:
					selectedIndex = 0;
					lastDirection = -1;
					break;
				default:
					break;
				}
				if (selectedIndex >= optionCount) {
					selectedIndex = optionCount - 1;
				}
				// With no slots, the clamp above leaves -1, and this brings it back to 0.
				if (selectedIndex < 0) {
					selectedIndex = 0;
				}
				// selectedCategory is read before this tick's move, so the hint shows the slot
				// that was selected when the command arrived.
				selectedCategory = buttons[selectedIndex][0];
				if (pendingCommand == -3) {
					if (selectedIndex > 0) {
						--selectedIndex;
					} else {
						selectedIndex = optionCount - 1;
					}
				} else if (pendingCommand == -4) {
					if (selectedIndex < optionCount - 1) {
						++selectedIndex;
					} else {
						selectedIndex = 0;
					}
				} else if (pendingCommand == -5) {
					lastSelected = selectedIndex;
					lastDirection = -1;
					// Ids 21 and 22 are the arrow slots. Any other id is a tile type, and
					// confirming it opens the second list of matching tiles.
					if (buttons[selectedIndex][0] == 21) {
						if (leftTarget != -1) {
							selectedIndex = 0;
							currentZone = leftTarget;
							lastDirection = 1;
						}
					} else if (buttons[selectedIndex][0] == 22) {
						if (rightTarget != -1) {
							selectedIndex = 0;
							currentZone = rightTarget;
							lastDirection = 2;
						}
					} else {
						selectedCategory = buttons[selectedIndex][0];
						selectedIndex = 0;
						menuLevel = 1;
						selectionMade = true;
					}
				}
				// selectedCategory must stay within 0 to 22, the range of categoryHints. Arrow slots
				// then map style 0, 1 or 2 to frames 126 to 128.
				hintTextId = GameScreen.categoryHints[selectedCategory];
				if (selectedCategory == 21) {
					switch (leftArrow) {
					case 0:
						hintTextId = 126;
						break;
					case 1:
						hintTextId = 127;
						break;
					case 2:
						hintTextId = 128;
						break;
					default:
						break;
					}
				} else if (selectedCategory == 22) {
					switch (rightArrow) {
					case 0:
						hintTextId = 126;
						break;
					case 1:
						hintTextId = 127;
						break;
					case 2:
						hintTextId = 128;
						break;
					default:
						break;
					}
				}
			} else {
				int tileTotal;
				// The second level lists the visible tiles of the chosen category in the current
				// zone. When none remain, the bar falls back to the first level.
				if ((tileTotal = tiles.size()) != 0) {
					for (int kk = 0; kk < tileTotal; ++kk) {
						if (((Tile) tiles.elementAt(kk)).category == selectedCategory && ((Tile) tiles.elementAt(kk)).zone == currentZone
								&& ((Tile) tiles.elementAt(kk)).visible) {
							++optionCount;
						}
					}
				}
				if (optionCount == 0) {
					menuLevel = 0;
					selectedIndex = 0;
					lastDirection = -1;
				} else {
					final int width = buttonSprite.width;
					final int buttonHeight = buttonSprite.height;
					// For example, viewWidth 240 with two tiles gives a gap of 80, and the first
					// slot is centred at 80.
					final int spacing = (viewWidth / (optionCount + 1)) & 0xFFFFFE;
					int px = spacing - (width >> 1);
					int slot = 0;
					for (int t = 0; t < tileTotal; ++t) {
						if (((Tile) tiles.elementAt(t)).category == selectedCategory && ((Tile) tiles.elementAt(t)).zone == currentZone
								&& ((Tile) tiles.elementAt(t)).visible) {
							this.setButton(slot, ((Tile) tiles.elementAt(t)).typeId, px, panelY, width, buttonHeight, 0, 0);
							px += spacing;
							++slot;
						}
					}
					if (this.isButtonPressed(selectedIndex)) {
						pendingCommand = -5;
					}
					selectedIndex = this.findPressedButton(selectedIndex);
					GameUtil.setSoftKeys(2, 3);
					if (selectedIndex > optionCount - 1) {
						selectedIndex = optionCount - 1;
					}
					if (selectedIndex < 0) {
						selectedIndex = 0;
					}
					if (pendingCommand == -3) {
						if (selectedIndex > 0) {
							--selectedIndex;
						} else {
							selectedIndex = optionCount - 1;
						}
					} else if (pendingCommand == -4) {
						if (selectedIndex < optionCount - 1) {
							++selectedIndex;
						} else {
							selectedIndex = 0;
						}
					}
					// -7 leaves the list and restores the slot confirmed at the first level.
					if (pendingCommand == -7) {
						menuLevel = 0;
						selectedIndex = lastSelected;
						selectionMade = true;
						GameUtil.setSoftKeys(2, -1);
					}
					// selectedPiece is an index into tiles, and -1 means no tile is picked.
					if (selectedPiece != -1) {
						final int tileCol = ((Tile) tiles.elementAt(selectedPiece)).col;
						final int tileRow = ((Tile) tiles.elementAt(selectedPiece)).row;
						final byte tileZone = ((Tile) tiles.elementAt(selectedPiece)).zone;
						final byte staffKind = ((Tile) tiles.elementAt(selectedPiece)).staffKind;
						final int tileKind = ((Tile) tiles.elementAt(selectedPiece)).typeId;
						// Only staff kinds 11 and 7 call findFreeStaff with the flag set.
						final boolean matchZone = staffKind == 11 || staffKind == 7;
						hintTextId = GameScreen.pieceHints[tileKind];
						if (pendingCommand == -5) {
							// Types 19 and 20 form a toggle pair that needs no staff. Confirming 19
							// locks spawning and 20 unlocks it, each only when convertTileAt finds
							// the other type at that spot.
							if (tileKind != 19 && tileKind != 20) {
								final int staffIndex = this.findFreeStaff(staffKind, tileZone, matchZone);
								if (staffIndex != -1) {
									if (staffKind == 11) {
										final int piece = selectedPiece;
										final int taskKind = ((Tile) tiles.elementAt(piece)).typeId;
										((Mover) staff.elementAt(staffIndex)).tileId = ((Tile) tiles.elementAt(piece)).serial;
										((Mover) staff.elementAt(staffIndex)).task = ((Tile) tiles.elementAt(piece)).typeId;
										((Mover) staff.elementAt(staffIndex)).progress = 1000;
										// The progress of 1000 is counted down by progressRate in
										// the kind 11 handler. The weight used depends on the tile
										// type and on upgraded.
										final boolean upgraded = ((Mover) staff.elementAt(staffIndex)).upgraded;
										switch (taskKind) {
										case 2:
											if (upgraded) {
												((Mover) staff.elementAt(staffIndex)).progressRate = rateFor(GameScreen.taskTimings[78]);
												break;
											}
											((Mover) staff.elementAt(staffIndex)).progressRate = rateFor(GameScreen.taskTimings[69]);
											break;
										case 14:
											if (upgraded) {
												((Mover) staff.elementAt(staffIndex)).progressRate = rateFor(GameScreen.taskTimings[81]);
												break;
											}
											((Mover) staff.elementAt(staffIndex)).progressRate = rateFor(GameScreen.taskTimings[72]);
											break;
										case 21: {
											if (upgraded) {
												((Mover) staff.elementAt(staffIndex)).progressRate = rateFor(GameScreen.taskTimings[75]);
												((Mover) staff.elementAt(staffIndex)).refillTimer = ticksFor(GameScreen.taskTimings[75]);
											} else {
												((Mover) staff.elementAt(staffIndex)).progressRate = rateFor(GameScreen.taskTimings[66]);
												((Mover) staff.elementAt(staffIndex)).refillTimer = ticksFor(GameScreen.taskTimings[66]);
											}
											final byte barZone = ((Mover) staff.elementAt(staffIndex)).zone;
											boolean exhausted = false;
											final int unitCount = units.size();
											// A barman with no stock is exhausted at once.
											// Otherwise every matching unit has its morale
											// adjusted and uses one unit of stock. Units reached after
											// the stock runs out are still adjusted, but they mark
											// the barman exhausted.
											if (((Mover) staff.elementAt(staffIndex)).stock == 0) {
												exhausted = true;
											} else {
												for (int u = 0; u < unitCount; ++u) {
													if (((Actor) units.elementAt(u)).currentStep == 1 && ((Actor) units.elementAt(u)).zone == barZone) {
														((Actor) units.elementAt(u)).morale = LevelLoader.clampPercent(((Actor) units.elementAt(u)).morale, GameScreen.taskTimings[68]);
														if (((Mover) staff.elementAt(staffIndex)).stock > 0) {
															((Mover) staff.elementAt(staffIndex)).stock--;
														} else {
															exhausted = true;
														}
													}
												}
											}
											// depleted keeps this tile from being placed twice.
											if (exhausted && !((Mover) staff.elementAt(staffIndex)).depleted) {
												final int barCell = ((Mover) staff.elementAt(staffIndex)).col + ((Mover) staff.elementAt(staffIndex)).row * GameScreen.columns;
												this.placeTile((GameScreen.cellCodes[barCell] & 0xFF) / 12, 14, ((Mover) staff.elementAt(staffIndex)).col, ((Mover) staff.elementAt(staffIndex)).row);
												((Mover) staff.elementAt(staffIndex)).depleted = true;
											}
											break;
										}
										default:
											break;
										}
										((Tile) tiles.elementAt(piece)).visible = false;
									} else if (staffKind == 7) {
										final int piece = selectedPiece;
										final int taskKind;
										// Types 22 and 23 only switch boosted, and only when a
										// tile of the other type with the same serial exists.
										if ((taskKind = ((Tile) tiles.elementAt(piece)).typeId) == 22) {
											if (this.convertTile(23, ((Tile) tiles.elementAt(piece)).serial) != -1) {
												((Mover) staff.elementAt(staffIndex)).volumeUp = true;
											}
										} else if (taskKind == 23) {
											if (this.convertTile(22, ((Tile) tiles.elementAt(piece)).serial) != -1) {
												((Mover) staff.elementAt(staffIndex)).volumeUp = false;
											}
										} else {
											((Mover) staff.elementAt(staffIndex)).tileId = ((Tile) tiles.elementAt(piece)).serial;
											((Mover) staff.elementAt(staffIndex)).task = ((Tile) tiles.elementAt(piece)).typeId;
											((Mover) staff.elementAt(staffIndex)).progress = 1000;
											((Mover) staff.elementAt(staffIndex)).progressRate = rateFor(GameScreen.taskTimings[87]);
											((Mover) staff.elementAt(staffIndex)).boosting = true;
											((Mover) staff.elementAt(staffIndex)).coolingDown = false;
											((Mover) staff.elementAt(staffIndex)).cooldown = ticksFor(GameScreen.taskTimings[88]);
											((Mover) staff.elementAt(staffIndex)).task = 18;
											// task ends up as 18, so the kind 7 handler
											// runs the countdown. cooldown is consumed only after
											// progress runs out.
											this.boostGuests(2, ((Mover) staff.elementAt(staffIndex)).zone, GameScreen.taskTimings[89]);
											this.clearTile(((Tile) tiles.elementAt(piece)).serial);
											SoundManager.play(1, -1);
											// jingleTimer counts down once per tick starting this
											// tick, so track 0 plays again on the 183rd call.
											jingleTimer = 182;
											jingleActive = true;
										}
									} else if (staffKind == 8) {
										final int piece = selectedPiece;
										// The old cell is released before the mover takes the
										// tile's col and row as its new position.
										releaseCell(((Mover) staff.elementAt(staffIndex)).col, ((Mover) staff.elementAt(staffIndex)).row);
										((Mover) staff.elementAt(staffIndex)).col = (byte) tileCol;
										((Mover) staff.elementAt(staffIndex)).row = (byte) tileRow;
										((Mover) staff.elementAt(staffIndex)).zone = this.zoneAt(tileCol, tileRow);
										((Mover) staff.elementAt(staffIndex)).tileId = ((Tile) tiles.elementAt(piece)).serial;
										((Mover) staff.elementAt(staffIndex)).task = ((Tile) tiles.elementAt(piece)).typeId;
										((Mover) staff.elementAt(staffIndex)).progress = 1000;
										((Mover) staff.elementAt(staffIndex)).dancing = true;
										((Mover) staff.elementAt(staffIndex)).task = 15;
										// task stays 15 for the kind 8 handler. returnDelay is
										// the wait that follows once that phase ends.
										if (((Mover) staff.elementAt(staffIndex)).upgraded) {
											((Mover) staff.elementAt(staffIndex)).progressRate = rateFor(GameScreen.taskTimings[63]);
											((Mover) staff.elementAt(staffIndex)).returnDelay = ticksFor(GameScreen.taskTimings[64]);
											this.boostGuests(4, ((Mover) staff.elementAt(staffIndex)).zone, GameScreen.taskTimings[65]);
										} else {
											((Mover) staff.elementAt(staffIndex)).progressRate = rateFor(GameScreen.taskTimings[60]);
											((Mover) staff.elementAt(staffIndex)).returnDelay = ticksFor(GameScreen.taskTimings[61]);
											this.boostGuests(4, ((Mover) staff.elementAt(staffIndex)).zone, GameScreen.taskTimings[62]);
										}
										// The tile is hidden here and shown again by the kind 8
										// handler when the mover finishes.
										this.setTileVisible(((Mover) staff.elementAt(staffIndex)).tileId, false);
										this.payCost(0);
									} else {
										this.placeEmployee(tileCol, tileRow, selectedPiece, staffIndex);
									}
								}
							} else {
								final int tileType = ((Tile) tiles.elementAt(selectedPiece)).typeId;
								if (tileType == 19) {
									if (this.convertTileAt(20, tileCol, tileRow) != -1) {
										doorState = 19;
										// Setting doorClosed here holds back the scheduled spawns
										// at the top of this method until a type 20 tile clears
										// it.
										doorClosed = true;
									}
								} else if (this.convertTileAt(19, tileCol, tileRow) != -1) {
									doorState = 20;
									doorClosed = false;
								}
							}
						}
					}
				}
			}
			// Only the first tile marked removed is taken out per tick.
			final int tileTotal = tiles.size();
			for (int x = 0; x < tileTotal; ++x) {
				if (((Tile) tiles.elementAt(x)).removed) {
					tiles.removeElementAt(x);
					break;
				}
			}
		} catch (Exception ignored) {
		}
		++tickCount;
		// Once elapsedTime reaches stepBudget, every later call sets nextPhase to 3 and returns 1.
		if (elapsedTime < stepBudget) {
			elapsedTime += stepsPerTick;
			clock += stepsPerTick;
			// clock restarts at 0 once it passes 1209600.
			if (clock > 1209600) {
				clock = 0;
			}
		} else {
			nextPhase = 3;
			result = 1;
		}
		if (jingleActive) {
			if (jingleTimer > 0) {
				--jingleTimer;
			} else {
				SoundManager.play(0, -1);
				jingleActive = false;
			}
		}
		return result;
	}

	/**
	 * Claims the first free cell walkable for the step, scanning from a random end, and frees
	 * keepIndex so one claim moves to the new cell. Returns -1 if nothing is found or an exception
	 * occurs.
	 */
	private int claimWalkableCell(byte step,int keepIndex)
	{
		int startIndex;
		try
		{
			int total=columns*mapHeight;
			int rnd;
			if((rnd=GameUtil.randomInt(0,1))==0)
			{
				for(int i=0;i<total;i++)
				{
					if(matchesGroup((cellCodes[i]&0xFF)%12,step,(cellCodes[i]&0xFF)/12)&&
							cellFlags[i]==0)
					{
						cellFlags[i]=1;
						if(keepIndex!=-1)
							cellFlags[keepIndex]=0;
						return i;
					}
				}
				return -1;
			}
			else
			{
				startIndex=total-1;
				while(startIndex>=0)
				{
					if(matchesGroup((cellCodes[startIndex]&0xFF)%12,step,(cellCodes[startIndex]&0xFF)/12)&&
							cellFlags[startIndex]==0)
					{
						cellFlags[startIndex]=1;
						if(keepIndex!=-1)
							cellFlags[keepIndex]=0;
						return startIndex;
					}
					startIndex--;
				}
				return -1;
			}
		}
		catch(Exception caught)
			{
			}
		return -1;
	}

	// Returns the direction (0 up, 1 down, 2 left, 3 right) of the first neighbour of the given kind,
	// with that neighbour's cell index in the upper 16 bits; -1 if there is none.
	private static int neighborMatch(int col,int row,int kind)
	{
		int rightIndex;
		try
		{
			if(row-1>=0)
			{
				int index=col+(row-1)*columns;
				int sub;
				if((sub=(cellCodes[index]&0xFF)%12)==kind)
					return 0+(index<<16);
			}
			if(row+1<mapHeight)
			{
				int index=col+(row+1)*columns;
				int sub;
				if((sub=(cellCodes[index]&0xFF)%12)==kind)
					return 1+(index<<16);
			}
			if(col-1>=0)
			{
				int index=col-1+row*columns;
				int sub;
				if((sub=(cellCodes[index]&0xFF)%12)==kind)
					return 2+(index<<16);
			}
			if(col+1<columns)
			{
				rightIndex=col+1+row*columns;
				int sub;
				if((sub=(cellCodes[rightIndex]&0xFF)%12)==kind)
					return 3+(rightIndex<<16);
			}
		}
		catch(Exception caught)
		{
			return -1;
		}
		return -1;
	}

	/**
	 * Claims the first free cell of the given group, scanning forward, or returns -1.
	 */
	private static int claimFreeCellOfGroup(int group)
	{
		int total;
		int i;
		try
		{
			total=columns*mapHeight;
			i=0;
			while(i<total)
			{
				byte flag=cellFlags[i];
				int cellGroup;
				if((cellGroup=(cellCodes[i]&0xFF)/12)==group&&flag==0)
				{
					cellFlags[i]=1;
					return i;
				}
				i++;
			}
		}
		catch(Exception caught)
		{
		}
		return -1;
	}

	private static void releaseCell(int col,int row)
	{
		int index=col+row*columns;
		cellFlags[index]=0;
	}
	private static boolean matchesGroup(	int cellType,byte step,int cellGroup)
	{
		int cellStep;
		if((cellStep=stepOfGroup[cellGroup])==-1||step!=cellStep)
			return false;
	
		// Only cell types 1, 2, 4 and 7 can match, whatever the step.
		if(cellType!=1&&cellType!=7&&cellType!=2&&cellType!=4)
			return false;
		return true;
	}

	/**
	 * Same claim and release as claimWalkableCell, but only for cell type 9 and always scanning
	 * forward.
	 */
	private int claimToiletCell(byte step,int keepIndex)
	{
		int total;
		int i;
		try
		{
			total=columns*mapHeight;
			i=0;
			while(i<total)
			{
				int cellType=(cellCodes[i]&0xFF)%12;
				int cellGroup=(cellCodes[i]&0xFF)/12;
				int cellStep;
				int flag;
	
				// flag is 1 only when the cell's group maps to this step and its type is 9.
				if((flag=(cellStep=stepOfGroup[cellGroup])!=-1&&step==cellStep?cellType==9?1:0:0)!=0&&cellFlags[i]==0)
				{
					cellFlags[i]=1;
					if(keepIndex!=-1)
						cellFlags[keepIndex]=0;
					return i;
				}
				i++;
			}
		}
		catch(Exception caught)
		{
		}
		return -1;
	}
	  private static boolean hasFreeDoorCell(byte ignored)
	  {
		  int total;
		  int i;
		  try
		  {
			  total=columns*mapHeight;
			  i=0;
			  while(i<total)
			  {
				  int cellKind;
				  // True when any free cell has group 12.
				  if((cellKind=(cellCodes[i]&0xFF)/12)==12&&cellFlags[i]==0)
					  return true;
					i++;
				}
			}
			catch(Exception caught)
			{
			}
			return false;
		}

	/**
	 * Checks up, down, left, right and returns the first nonzero cellPieces, or 0. lastNeighborCol and
	 * lastNeighborRow are left on the last neighbour examined, even when 0 is returned.
	 */
	private int neighborPiece(int col,int row)
	{
		try
		{
			if(row-1>=0)
			{
				lastNeighborCol=col;
				lastNeighborRow=row-1;
				short s;
				if((s=cellPieces[col+(row-1)*columns])!=0)
					return s;
			}
			if(row+1<mapHeight)
			{
				lastNeighborCol=col;
				lastNeighborRow=row+1;
				short s;
				if((s=cellPieces[col+(row+1)*columns])!=0)
					return s;
			}
			if(col-1>=0)
			{
				lastNeighborCol=col-1;
				lastNeighborRow=row;
				short s;
				if((s=cellPieces[col-1+row*columns])!=0)
					return s;
			}
			if(col+1<columns)
			{
				lastNeighborCol=col+1;
				lastNeighborRow=row;
				short s;
				if((s=cellPieces[col+1+row*columns])!=0)
					return s;
			}
		}
		catch(Exception caught)
		{
			return 0;
		}
		return 0;
	}
	/**
	 * True if a claimed neighbour holds a unit whose currentStep is 3 and whose moodIcon is -1
	 * or 3.
	 */
	private boolean hasChainNeighbor(int col,int row)
	{
		try
		{
			int upIndex;
			if(row-1>=0&&cellFlags[col+(row-1)*columns]==1)
				if((upIndex=unitIndexAt(col,row-1))!=-1&&((Actor)units.elementAt(upIndex)).currentStep==3&&(((Actor)units.elementAt(upIndex)).moodIcon==-1||((Actor)units.elementAt(upIndex)).moodIcon==3))
					return true;
			int downIndex;
			if(row+1<mapHeight&&cellFlags[col+(row+1)*columns]==1)
				if((downIndex=unitIndexAt(col,row+1))!=-1&&((Actor)units.elementAt(downIndex)).currentStep==3&&(((Actor)units.elementAt(downIndex)).moodIcon==-1||((Actor)units.elementAt(downIndex)).moodIcon==3))
					return true;
			int leftIndex;
			if(col-1>=0&&cellFlags[col-1+row*columns]==1)
				if((leftIndex=unitIndexAt(col-1,row))!=-1&&((Actor)units.elementAt(leftIndex)).currentStep==3&&(((Actor)units.elementAt(leftIndex)).moodIcon==-1||((Actor)units.elementAt(leftIndex)).moodIcon==3))
					return true;
			int rightIndex;
			if(col+1<columns&&cellFlags[col+1+row*columns]==1)
				if((rightIndex=unitIndexAt(col+1,row))!=-1&&((Actor)units.elementAt(rightIndex)).currentStep==3&&(((Actor)units.elementAt(rightIndex)).moodIcon==-1||((Actor)units.elementAt(rightIndex)).moodIcon==3))
					return true;
		}
		catch(Exception caught)
		{
			return false;
		}
		return false;
	}

	/**
	 * Returns the units index of the first claimed neighbour that has a unit, in the order up,
	 * down, left, right.
	 */
	private int neighborUnit(int col,int row)
	{
		try
		{
			int upIndex;
			if(row-1>=0&&cellFlags[col+(row-1)*columns]==1)
				if((upIndex=unitIndexAt(col,row-1))!=-1)
					return upIndex;
			int downIndex;
			if(row+1<mapHeight&&cellFlags[col+(row+1)*columns]==1)
				if((downIndex=unitIndexAt(col,row+1))!=-1)
					return downIndex;
			int leftIndex;
			if(col-1>=0&&cellFlags[col-1+row*columns]==1)
				if((leftIndex=unitIndexAt(col-1,row))!=-1)
					return leftIndex;
			int rightIndex;
			if(col+1<columns&&cellFlags[col+1+row*columns]==1)
				if((rightIndex=unitIndexAt(col+1,row))!=-1)
					return rightIndex;
		}
		catch(Exception caught)
		{
			return -1;
		}
		return -1;
	}

	private int unitIndexAt(int col,int row)
	{
		int count=units.size();
		for(int i=0;i<count;i++)
		{
			if(col==((Actor)units.elementAt(i)).cellCol&&
					row==((Actor)units.elementAt(i)).cellRow)
				return i;
		}
		return -1;
	}

	/**
	 * Splits a flat cell index into column and row. With 10 columns, cell 23 gives column 3 and
	 * row 2.
	 */
	private int unitIndexAtCell(int cell)
	{
		byte col=(byte)(cell%columns);
		byte row=(byte)(cell/columns);
		int count=units.size();
		for(int i=0;i<count;i++)
		{
			if(((Actor)units.elementAt(i)).cellCol==col&&
					((Actor)units.elementAt(i)).cellRow==row)
				return i;
		}
		return -1;
	}

	// Returns the direction (0 up, 1 down, 2 left, 3 right) of the first free neighbour of the same
	// group whose kind is 3 or 8, with that kind in bits 8 and up; -1 if there is none.
	private static int neighborDropSpot(int col,int row)
	{
		int kind;
		try
		{
			int centerGroup=(cellCodes[col+row*columns]&0xFF)/12;
			if(row-1>=0)
			{
				int index=col+(row-1)*columns;
				short bonus=cellPieces[index];
				int group=(cellCodes[index]&0xFF)/12;
				int sub;
				if(((sub=(cellCodes[index]&0xFF)%12)==3||sub==8)&&group==centerGroup&&bonus==0)
					return 0+(sub<<8);
			}
			if(row+1<mapHeight)
			{
				int index=col+(row+1)*columns;
				short bonus=cellPieces[index];
				int group=(cellCodes[index]&0xFF)/12;
				int sub;
				if(((sub=(cellCodes[index]&0xFF)%12)==3||sub==8)&&group==centerGroup&&bonus==0)
					return 1+(sub<<8);
			}
			if(col-1>=0)
			{
				int index=col-1+row*columns;
				short bonus=cellPieces[index];
				int group=(cellCodes[index]&0xFF)/12;
				int sub;
				if(((sub=(cellCodes[index]&0xFF)%12)==3||sub==8)&&group==centerGroup&&bonus==0)
					return 2+(sub<<8);
			}
			if(col+1<columns)
			{
				int index=col+1+row*columns;
				short bonus=cellPieces[index];
	
				int group=(cellCodes[index]&0xFF)/12;
				if((kind=(cellCodes[index]&0xFF)%12)==3||kind==8)
					if(group==centerGroup&&bonus==0)
						return 3+(kind<<8);
			}
		}
		catch(Exception caught)
		{
			return -1;
		}
		return -1;
	}

	/**
	 * zoneBounds rows hold inclusive bounds {x0, y0, x1, y1}. The first of the zoneCount zones
	 * that contains the point wins.
	 */
	private byte zoneAt(int x,int y)
	{
		for(int zone=0;zone<zoneCount;zone++)
		{
			if(x>=zoneBounds[zone][0]&&x<=zoneBounds[zone][2])
				if(y>=zoneBounds[zone][1]&&y<=zoneBounds[zone][3])
					return (byte)zone;
		}
		return -1;
	}

	/**
	 * Each column step moves half a cell right and cellHeight/2+1 down, and each row starts half a
	 * cell further left. With a 32x16 cell that is 16 across and 9 down.
	 */
	private void drawTiles(Graphics graphics)
	{
		try
		{
			int tileCount=GameUtil.imageWidth(tileImage)/cellWidth;
			int x0=originX-cellWidth/2,y0=originY;
			int dx=0,dy=0;
			int halfW=cellWidth/2;
			int rowStep=cellHeight/2+1;
			int idx;
			int tile;
			for(int row=minRow;row<=maxRow;row++)
			{
				dx=0;dy=0;idx=minCol+row*columns;
				for(int col=minCol;col<=maxCol;col++)
				{
					// Tile numbers past the strip width in tileImage are not drawn.
					if((tile=cellTiles[idx++]&0xFF)<tileCount)
					{
						GameUtil.drawRegion(graphics,tileImage,x0+dx,y0+dy,cellWidth*tile,0,
								cellWidth,cellHeight);
					}
					dx+=halfW;
					dy+=rowStep;
				}
				x0-=halfW;y0+=rowStep;
			}
		}
		catch(Exception caught)
		{
		}
	}

	private void drawMarkers(Graphics graphics)
	{
		try
		{
			// Reset on every draw, so drawMarkerIcon only uses markers found in this frame.
			toiletMarkerPos=-1;
			stockMarkerPos=-1;
			djMarkerPos=-1;

			int x0=originX-cellWidth/2,y0=originY-markerHeight+cellHeight/2;
			int halfW=cellWidth/2;
			int cx=x0+halfW,cy=y0;
			int rowStep=cellHeight/2+1;
			int idx=minCol,kind;

			// Edge markers along the top are drawn only when the view starts at row 0, and along
			// the left only when it starts at column 0.
			if(minRow==0)
				for(int col=minCol;col<=maxCol;col++,cx+=halfW,cy+=rowStep)
				{
					if((kind=topMarkers[idx++] &0xFF) ==11)
					{
						stockMarkerPos=idx-1;
						stockMarkerSide=0;
					}
					else if(kind==5)
					{
						toiletMarkerPos=idx-1;
						toiletMarkerSide=0;
					}
					else if(kind==6)
					{
						djMarkerPos=idx-1;
						djMarkerSide=0;
					}
					GameUtil.drawRegion(graphics,markerImage,cx,cy,markerWidth*kind,0,markerWidth,markerHeight,Graphics.TOP|Graphics.LEFT,2);
				}
			if(minCol==0)
			{
				int ix=x0,iy=y0;
				for(int row=minRow,index=row;row<=maxRow;row++,ix-=halfW,iy+=rowStep,index++)
				{
					if((kind=leftMarkers[index])==11)
					{
						stockMarkerPos=index;
						stockMarkerSide=1;
					}
					else if(kind==5)
					{
						toiletMarkerPos=index;
						toiletMarkerSide=1;
					}
					else if(kind==6)
					{
						djMarkerPos=index;
						djMarkerSide=1;
					}
					GameUtil.drawRegion(graphics,markerImage,ix,iy,markerWidth*kind,0,markerWidth,markerHeight);
				}
			}
			if(markerIcon!=0)
				drawMarkerIcon(graphics,markerIcon,70);
			if(doorState==19)
				drawMarkerIcon(graphics,doorState,70);
		}
		catch(Exception caught)
		{
		}
	}

	private void drawMarkerIcon(Graphics graphics,int kind,int value)
	{
		int x0=originX-cellWidth/2,y0=originY-markerHeight+cellHeight/2;
		int cx,cy;
		int halfW=cellWidth/2;
		int rowStep=cellHeight/2+1;
		int side=0;
		int pos=0;
		boolean animated=false;
		// Kinds 11 to 13 use the position of marker kind 5 and blink. Kind 19 uses doorIconPos
		// and doorIconSide.
		if(	kind==13||
				kind==11||
				kind==12)
		{
			if(toiletMarkerPos==-1)
				return;
			side=toiletMarkerSide;
			pos=toiletMarkerPos;
			animated=true;
		}
		if(kind==19)
		{
			if(doorIconPos==-1)
				return;
			side=doorIconSide;
			pos=doorIconPos;
		}
		if(side==0)
		{
			if(minRow==0)
			{
				if(club==4)
				if (minCol!=0)
					return;
				int offset=pos-minCol;
				cx=x0+cellWidth/2+halfW*offset;
				cy=y0+rowStep*offset;
			}
			else
				return;
		}
		else
		{
			int offset=pos-minRow;
			cx=x0-halfW*offset;
			cy=y0+rowStep*offset;
		}
		int frameWidth=iconSprite.width;
		int frameHeight=iconSprite.height;

		int centerX=cx+(markerWidth>>1);
		// Puts the centre 30% of the way down the icon. With markerHeight 20, that is 20 - 14 = 6
		// below cy.
		int centerY=cy+markerHeight-((markerHeight*70)/100);
		int left=centerX-(frameWidth>>1);
		int top=centerY-(frameHeight>>1);
		// iconOffsets holds an x,y offset pair for each kind.
		int tx=left+iconOffsets[kind<<1];
		int ty=top+iconOffsets[(kind<<1)+1];
		iconSprite.drawFrame(graphics,19,tx,ty);

		// Visible for 4 of every 8 values of tickCount.
		if(animated&&(tickCount&7)<4)
		{
			byte frame=markerIcons[kind];
			iconSprite.drawFrame(graphics,frame,
					tx,ty);
		}
	}

	private void drawWallDecor(Graphics graphics)
	{
		try
		{
			int index=0;
			int kind;
			boolean flip;
			// Each entry is 6 bytes: kind, flip, col, row, one skipped byte, value. The skipped
			// increment keeps that stride.
			for(int n=0;n<decorCount;n++)
			{
				kind=decorData[index++]&0xFF;
				flip=(decorData[index++]&0xFF)==1;
				int col=decorData[index++]&0xFF;
				int row=decorData[index++]&0xFF;
				index++;
				int value=decorData[index++]&0xFF;
				// Flipped entries sit on the top edge and need row 0 in view. The others sit on
				// the left edge and need column 0 in view. slot is relative to the visible window.
				if(flip)
				{
					if(col<minCol||col>maxCol)continue;
					if(minRow!=0)
						continue;
					drawDecorPiece(graphics,kind,flip,col-minCol,row,value);
				}
				else
				{
					if(minCol!=0)
						continue;
					if(col<minRow||col>maxRow)continue;
					drawDecorPiece(graphics,kind,flip,col-minRow,row,value);
				}
			}
		}
		catch(Exception caught)
		{
		}
	}

	private void drawDecorPiece(Graphics graphics,int kind,boolean flip,int slot,int row,int divisor)
	{
		// Templates are 7 signed bytes per kind, so values above 127 read as negative.
		int base=kind*7;
		byte type=decorRects[base++];
		byte srcX=decorRects[base++];
		byte srcY=decorRects[base++];
		byte srcW=decorRects[base++];
		byte srcH=decorRects[base++];
		byte offX=decorRects[base++];
		byte lift=decorRects[base];

		int shift=slot*(cellWidth/2)+(markerWidth-srcW)/2;
		// Unflipped entries are mirrored about originX and shifted left by their width.
		if(!flip)shift=-shift;
		int drawX=originX+shift;
		if(!flip)
			drawX-=srcW;
		int left=drawX+offX;

		int yOffset=slot*(cellHeight/2);
		int start=0,end=0,step=0;
		if(!flip)
		{
			end=minRow+slot;
			start=slot;
			// This is scroll*(cellHeight/2). It is divided by scroll+1 when scroll > 1, so
			// cellHeight 16 and minRow 3 give 24/4 = 6.
			step=end*(cellHeight/2)-start*(cellHeight/2);
			if(minRow>1)
				step/=minRow+1;
			yOffset-=step;
		}
		if(flip)
		{
			end=minCol+slot;
			start=slot;
			step=end*(cellHeight/2)-start*(cellHeight/2);
			if(minCol>1)
				step/=minCol+1;
			yOffset-=step;
		}

		// A divisor of 0 is treated as 1 to avoid dividing by zero.
		int rowOffset=row*(markerHeight/(divisor==0?1:divisor));

		int top=yOffset+originY+lift+cellHeight-srcH/2-rowOffset;
		Image img=decorImage;
		// Type 2 draws from decorImage2; every other type uses decorImage.
		if(type==2)img=decorImage2;
		if(flip)
			GameUtil.drawRegion(graphics,img,left,top,
					srcX,srcY,srcW,srcH,Graphics.TOP|Graphics.LEFT,2);
		else
			GameUtil.drawRegion(graphics,img,left,top,
					srcX,srcY,srcW,srcH);
	}


    private void buildDrawList() {
        try {
            drawItems = new Vector();
            int pos = 0;

            // propData holds 4 bytes per entity: sprite index, column, row and a flip flag. Only
            // column and row are read here; drawSortedEntries reads the same record at index << 2.
            for (int n = 0; n < propCount; ++n) {
                ++pos;
                int col = propData[pos++] & 255;
                int row = propData[pos++] & 255;
                ++pos;
                // Draw order key is 256 * (2 * row + col) + kind, so one step down a row counts as
                // two steps right. Kind sits in the low byte and breaks ties, so on the same depth
                // entities come first, then staff, actors and tiles. Example: col 3, row 2, kind 1
                // gives 1024 + 768 + 1 = 1793.
                drawItems.addElement(new Cell(this, n, 0, col, row, (row << 9) + (col << 8)));
            }

            int size = staff.size();

            for (int n = 0; n < size; ++n) {
                // The staff's own column and row, which drawSortedEntries's staff case offsets by minCol
                // and minRow.
                int col = ((Mover) staff.elementAt(n)).col;
                int row = ((Mover) staff.elementAt(n)).row;
                drawItems.addElement(new Cell(this, n, 1, col, row, (row << 9) + (col << 8) + 1));
            }

            size = units.size();

            for (int n = 0; n < size; ++n) {
                // Only actors in the current zone get a draw entry.
                if (((Actor) units.elementAt(n)).zone == currentZone) {
                    int col = ((Actor) units.elementAt(n)).cellCol;
                    int row = ((Actor) units.elementAt(n)).cellRow;
                    drawItems.addElement(new Cell(this, n, 2, col, row, (row << 9) + (col << 8) + 2));
                }
            }

            pos = 0;

            for (int row = 0; row < mapHeight; ++row) {
                for (int col = 0; col < columns; ++col) {
                    if (cellPieces[pos++] != 0) {
                        // pos has already been advanced, so the stored index is one past the grid
                        // cell. The tile case in drawSortedEntries recomputes the cell from col and row
                        // instead.
                        drawItems.addElement(new Cell(this, pos, 3, col, row, (row << 9) + (col << 8) + 3));
                    }
                }
            }

            size = drawItems.size();
            sortKeys = new int[size];
            drawOrder = new int[size];

            // drawOrder starts as the identity order. drawSortedEntries visits drawItems through it, so
            // after sorting it holds the back-to-front draw order.
            for (int n = 0; n < size; ++n) {
                sortKeys[n] = ((Cell) drawItems.elementAt(n)).key;
                drawOrder[n] = n;
            }
            // With an empty list this is called as (0, -1). Any exception leaves drawItems partly
            // filled, since it was already replaced above.
            sortByKey(0, size - 1);
        } catch (Exception ex) {
        }
    }

    private void drawSortedEntries(Graphics g) {
        try {
            int count = drawItems.size();

            // One exception anywhere in this loop is caught outside it and ends the paint, so
            // every item after the failing one is skipped for this frame.
            for (int idx = 0; idx < count; ++idx) {
                int entryIndex = ((Cell) drawItems.elementAt(drawOrder[idx])).index;
                int entryKind = ((Cell) drawItems.elementAt(drawOrder[idx])).kind;
                int entryCol = ((Cell) drawItems.elementAt(drawOrder[idx])).col;
                int entryRow = ((Cell) drawItems.elementAt(drawOrder[idx])).row;
                // Bounds are inclusive on both ends: columns minCol..maxCol and rows
                // minRow..maxRow.
                if (entryCol >= minCol && entryCol <= maxCol && entryRow >= minRow && entryRow <= maxRow) {
                    switch (entryKind) {
                        case 0: {
                            int offset = entryIndex << 2;
                            int spriteIndex = propData[offset] & 255;
                            int propCol = propData[offset + 1] & 255;
                            int propRow = propData[offset + 2] & 255;
                            int mirror = (propData[offset + 3] & 255) == 1 ? 1 : 0;
                            int dCol = propCol - minCol;
                            int dRow = propRow - minRow;
                            try {
                                // propRects holds 7 bytes per sprite: sheet, source x, source y,
                                // width, height, then signed x and y offsets. The offsets are not
                                // masked, so they range -128..127.
                                int j = spriteIndex * 7;
                                int sheet = propRects[j++] & 255;
                                int srcX = propRects[j++] & 255;
                                int srcY = propRects[j++] & 255;
                                int w = propRects[j++] & 255;
                                int h = propRects[j++] & 255;
                                byte dx = propRects[j++];
                                byte dy = propRects[j];
                                // Isometric projection of the cell onto the screen.
                                int drawX = dCol * (cellWidth / 2) - dRow * (cellWidth / 2) + (originX - w / 2) + dx;
                                int drawY = dRow * ((cellHeight + 1) / 2) + dCol * ((cellHeight + 1) / 2) + cellHeight / 2
                                        + originY - h + (cellHeight + 1) / 2 + dy;
                                Image img = propImage;

                                // Only sheet 2 selects propImage2; every other sheet draws from
                                // propImage.
                                if (sheet == 2) {
                                    img = propImage2;
                                }
                                if (mirror != 0) {
                                    // Transform 2 is the mirrored form, the same value used for
                                    // facing sprites below.
                                    GameUtil.drawRegion(g, img, drawX, drawY, srcX, srcY, w, h, Graphics.TOP | Graphics.LEFT, 2);
                                } else {
                                    GameUtil.drawRegion(g, img, drawX, drawY, srcX, srcY, w, h);
                                }
                            } catch (Exception ex) {
                            }
                            break;
                        }
                        case 1: {
                            Mover mover = (Mover) staff.elementAt(entryIndex);
                            GameScreen screen = mover.screen;
                            // Staff with task 11 to 14 draw only a meter, no sprite.
                            switch (mover.task) {
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                    screen.drawMeter(g, mover.task, mover.progress);
                                    break;
                                default: {
                                    int dCol = mover.col - screen.minCol;
                                    int dRow = mover.row - screen.minRow;
                                    if (dCol >= 0 && dRow >= 0) {
                                        int kind = mover.kind;
                                        int frame = mover.frame;
                                        boolean facing = mover.flipped;
                                        int variant = mover.variant;
                                        // spriteOffsets holds a (dx, dy) pair per kind. dx is
                                        // mirrored for staff that are not facing.
                                        int dx = spriteOffsets[kind << 1];
                                        int dy = spriteOffsets[(kind << 1) + 1];
                                        if (!facing) {
                                            dx = -dx;
                                        }
                                        int w = screen.unitSprites[kind][variant].width;
                                        int h = screen.unitSprites[kind][variant].height;
                                        int x = dCol * (cellWidth / 2) - dRow * (cellWidth / 2) + (screen.originX - w / 2) + dx;
                                        int y = dRow * ((cellHeight + 1) / 2) + dCol * ((cellHeight + 1) / 2)
                                                + screen.originY - h + (cellHeight + 1) / 2 + dy;
                                        screen.unitSprites[kind][variant].drawFrameTransformed(g, frame, x, y, Graphics.TOP | Graphics.LEFT, facing ? 2 : 0);
                                        // Target indexes -1, 0 and 2 get no bar. Kinds 7 and 11
                                        // take the vertical bar, placed at the right edge when
                                        // facing and half a width to the left otherwise.
                                        if (mover.task != -1 && mover.task != 0 && mover.task != 2) {
                                            if (mover.kind != 7 && mover.kind != 11) {
                                                screen.drawBar(g, x, y, mover.task, mover.progress, false, facing);
                                            } else if (facing) {
                                                screen.drawBar(g, x + w, y, mover.task, mover.progress, true, facing);
                                            } else {
                                                screen.drawBar(g, x - (w >> 1), y, mover.task, mover.progress, true, facing);
                                            }
                                        }

                                        if (mover.assigned) {
                                            Image imgBar = screen.barImage;
                                            // Only the left half of barImage is drawn, with the
                                            // marker frame one pixel inside its corner.
                                            int halfWidth = GameUtil.imageWidth(imgBar) / 2;
                                            int barHeight = GameUtil.imageHeight(imgBar);
                                            int top = y - barHeight;
                                            GameUtil.drawRegion(g, imgBar, x, top, 0, 0, halfWidth, barHeight);
                                            screen.iconSprite.drawFrame(g, busyIcon[0], x + 1, top + 1);
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: {
                            Actor guest = (Actor) units.elementAt(entryIndex);
                            if (guest.alive) {
                                GameScreen screen = guest.screen;
                                if (!guest.inToilet) {
                                    int dCol = guest.cellCol - screen.minCol;
                                    int dRow = guest.cellRow - screen.minRow;
                                    if (dCol >= 0 && dRow >= 0) {
                                        int side = guest.guestKind;
                                        int variant = guest.variant;
                                        // flip is read before the currentStep blocks below change
                                        // turnLeft, so a new turnLeft shows from the next paint.
                                        boolean flip = guest.turnLeft;
                                        int dx = spriteOffsets[side << 1];
                                        int dy = spriteOffsets[(side << 1) + 1];
                                        int w = screen.unitSprites[side][variant].width;
                                        int h = screen.unitSprites[side][variant].height;
                                        int nx = dCol * (cellWidth / 2) - dRow * (cellWidth / 2) + (screen.originX - w / 2) + dx;
                                        int ny = dRow * ((cellHeight + 1) / 2) + dCol * ((cellHeight + 1) / 2)
                                                + screen.originY - h + (cellHeight + 1) / 2 + dy;
                                        // A fighting actor with fightShown is replaced by
                                        // alertImage, centred on the sprite and bottom-aligned
                                        // with it. It alternates between mirrored and plain every
                                        // 5 paints as animTick counts up. A fighting actor without
                                        // fightShown draws nothing.
                                        if (guest.fighting && guest.fightShown) {
                                            int flashWidth = GameUtil.imageWidth(screen.alertImage);
                                            int flashHeight = GameUtil.imageHeight(screen.alertImage);
                                            // Blink by mirroring every few frames.
                                            if (guest.animTick++ % 10 > 4) {
                                                GameUtil.drawImageAnchored(g, screen.alertImage, nx - (flashWidth >> 1) + (w >> 1),
                                                        ny - (flashHeight - h), Graphics.TOP | Graphics.LEFT, 2);
                                            } else {
                                                GameUtil.drawImage(g, screen.alertImage, nx - (flashWidth >> 1) + (w >> 1),
                                                        ny - (flashHeight - h));
                                            }
                                        } else if (!(guest.fighting && !guest.fightShown)) {
                                            int frame = 0;
                                            if (guest.currentStep == 2) {
                                                int length = animSequence.length;
                                                // animIndex must stay even and below
                                                // animSequence.length - 1, since it reads a (frame,
                                                // mirrored) pair. It steps every second paint with
                                                // zoneBoosted and every fourth otherwise, wrapping
                                                // after 9 pairs.
                                                frame = animSequence[guest.animIndex];
                                                guest.turnLeft = animSequence[guest.animIndex + 1] != 0;
                                                if (screen.zoneBoosted) {
                                                    if ((guest.animTick++ & 1) == 0) {
                                                        guest.animIndex += 2;
                                                        guest.animIndex %= length;
                                                    }
                                                } else if ((guest.animTick++ & 3) == 0) {
                                                    guest.animIndex += 2;
                                                    guest.animIndex %= length;
                                                }
                                            }
                                            // The same cycle runs for currentStep 4 only while
                                            // zoneHasDancer is set, and always at the slower rate.
                                            if (guest.currentStep == 4 && screen.zoneHasDancer) {
                                                int length = animSequence.length;
                                                frame = animSequence[guest.animIndex];
                                                guest.turnLeft = animSequence[guest.animIndex + 1] != 0;
                                                if ((guest.animTick++ & 3) == 0) {
                                                    guest.animIndex += 2;
                                                    guest.animIndex %= length;
                                                }
                                            }
                                            // Skip odd frames while hit, so the sprite blinks.
                                            if ((guest.blinkTimer & 1) == 0) {
                                                screen.unitSprites[side][variant].drawFrameTransformed(g, frame, nx, ny, Graphics.TOP | Graphics.LEFT, flip ? 2 : 0);
                                            }
                                            if (guest.blinkTimer > 0) {
                                                guest.blinkTimer--;
                                            }
                                            if (guest.statusIcon != -1) {
                                                int ox = (w >> 1) - (screen.statusWidth >> 1);
                                                // When a mood icon is also present, the
                                                // statusIcon overlay shifts left by a full
                                                // statusWidth instead of half.
                                                if (guest.moodIcon != -1) {
                                                    ox = (w >> 1) - screen.statusWidth;
                                                }
                                                int oy = -screen.statusHeight;
                                                // statusBlink here and moodBlink below blink their overlays
                                                // the same way blinkTimer does.
                                                if ((guest.statusBlink & 1) == 0) {
                                                    screen.statusSprite.drawFrame(g, guest.statusIcon, nx + ox, ny + oy);
                                                }
                                                if (guest.statusBlink > 0) {
                                                    guest.statusBlink--;
                                                }
                                            }
                                            if (guest.moodIcon != -1) {
                                                int ox = w >> 1;
                                                int oy = -screen.moodHeight;
                                                if ((guest.moodBlink & 1) == 0) {
                                                    screen.moodSprite.drawFrame(g, guest.moodIcon, nx + ox, ny + oy);
                                                }
                                                if (guest.moodBlink > 0) {
                                                    guest.moodBlink--;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 3: {
                            int w = pieceSprite.width;
                            int h = pieceSprite.height;
                            int cellIndex = entryCol + entryRow * columns;
                            // The low byte of cellPieces is the tile kind written by placeTile.
                            // Only kinds 1 to 4 draw a marker, and kinds 2 and 3 share frame 1.
                            int code = cellPieces[cellIndex] & 255;
                            int frame = 0;
                            int step = -1;
                            switch (code) {
                                case 1:
                                    step = 0;
                                    frame = 0;
                                    break;
                                case 2:
                                    step = 1;
                                    frame = 1;
                                    break;
                                case 3:
                                    step = 2;
                                    frame = 1;
                                    break;
                                case 4:
                                    step = 3;
                                    frame = 2;
                                    break;
                                default:
                                    break;
                            }
                            if (step != -1) {
                                int dx = iconOffsets[step << 1];
                                int dy = iconOffsets[(step << 1) + 1];
                                int dCol = entryCol - minCol;
                                int dRow = entryRow - minRow;
                                int nx = dCol * (cellWidth / 2) - dRow * (cellWidth / 2) + (originX - w / 2);
                                int ny = dRow * ((cellHeight + 1) / 2) + dCol * ((cellHeight + 1) / 2) + originY
                                        + (-h >> 1) + (cellHeight + 1) / 2;
                                pieceSprite.drawFrame(g, frame, nx + dx, ny + dy);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Up to 4 overdue spawns give morale 100, 5..8 give 80, 9..12 give 60, and above 12 gives 50.
     */
    private void addGuest(byte guestKind, byte firstRow, byte lastRow, int overdue) {
        int morale = 100;
        if (overdue > 12) {
            morale = 50;
        } else if (overdue > 8) {
            morale = 60;
        } else if (overdue > 4) {
            morale = 80;
        }

        units.addElement(new Actor(this, guestKind, firstRow, lastRow, morale));
        // Every added guest also calls addReward(7, 100).
        addReward(7, 100);
    }
    private void boostGuests(int step, int zone, int percent) {
        int len = units.size();
        for(int i = 0; i < len; ++i) {
            // step is matched against currentStep and zone against the actor's zone. Every
            // matching actor is updated.
            if(((Actor)units.elementAt(i)).currentStep == step && ((Actor)units.elementAt(i)).zone == zone) {
                ((Actor)units.elementAt(i)).morale = LevelLoader.clampPercent(((Actor)units.elementAt(i)).morale, percent);
            }
        }
    }
    private int endGuestAt(int cellIndex) {
        // Grid index to cell: with columns 10, index 23 gives column 3, row 2.
        byte col = (byte)(cellIndex % columns);
        byte row = (byte)(cellIndex / columns);
        int len = units.size();
        for(int idx = 0; idx < len; ++idx) {
            if(((Actor)units.elementAt(idx)).cellCol == col && ((Actor)units.elementAt(idx)).cellRow == row) {
                ((Actor)units.elementAt(idx)).alive = false;
                return idx;
            }
        }
        return -1;
    }
    private void startFight(int tileId) {
        int len = units.size();
        for(int index = 0; index < len; ++index) {
            // Actors are marked fighting, not removed. Unless fightShown, drawSortedEntries then
            // skips drawing them.
            if(((Actor)units.elementAt(index)).tileId == tileId) {
                ((Actor)units.elementAt(index)).fighting = true;
            }
        }
    }
    private int placeTile(int group, int kind, int col, int row) {
        byte zone = zoneAt(col, row);
        // Kind 21 is listed in tiles but never written to the grid, so drawSortedEntries draws no
        // marker for it.
        if(kind != 21) {
            int idx = col + row * columns;
            // Packs group into the high byte and kind into the low byte: group 3, kind 4 gives
            // 772, and drawSortedEntries reads back 4. kind must stay below 256 and the sum must
            // fit in a short.
            cellPieces[idx] = (short)((group << 8) + kind);
        }
        tiles.addElement(new Tile(this, zone, group, kind, col, row));
        // Returns the serial of the tile just added, read back from the end of tiles.
        int serial = ((Tile)tiles.elementAt(tiles.size() - 1)).serial;
        // Kinds 1, 4 and 12 pay cost 1, and kind 14 pays cost 3.
        if(kind == 4 || kind == 1 || kind == 12) {
            payCost(1);
        }
        if(kind == 14) {
            payCost(3);
        }
        countPiece(kind);
        return serial;
    }
    private int clearTile(int tileId) {
        int len = tiles.size();
        for(int idx = 0; idx < len; ++idx) {
            if(((Tile)tiles.elementAt(idx)).serial == tileId && !((Tile)tiles.elementAt(idx)).converted) {
                // col + row * columns is the grid index. A converted tile is skipped. The tile
                // stays in tiles, only marked removed, and its grid cell is zeroed. Returns that
                // grid index, or -1.
                int cell = ((Tile)tiles.elementAt(idx)).col + ((Tile)tiles.elementAt(idx)).row * columns;
                cellPieces[cell] = 0;
                ((Tile)tiles.elementAt(idx)).removed = true;
                return cell;
            }
        }
        return -1;
    }
    private int forceClearTile(int tileId) {
        int len = tiles.size();
        for(int idx = 0; idx < len; ++idx) {
            // Same as clearTile, but a converted tile is cleared too.
            if(((Tile)tiles.elementAt(idx)).serial == tileId) {
                int cell = ((Tile)tiles.elementAt(idx)).col + ((Tile)tiles.elementAt(idx)).row * columns;
                cellPieces[cell] = 0;
                ((Tile)tiles.elementAt(idx)).removed = true;
                return cell;
            }
        }
        return -1;
    }

  /**
   * Sets visible on the first tile with that id and returns its position in tiles, or -1.
   */
  private int setTileVisible(int tileId, boolean visible)
  {
    int count = this.tiles.size();
    for (int j = 0; j < count; j++)
    {
      if (((Tile)this.tiles.elementAt(j)).serial == tileId)
      {
        ((Tile)this.tiles.elementAt(j)).visible = visible;
        return j;
      }
    }
    return -1;
  }

  private int convertTileAt(int type, int column, int row)
  {
    int cellIndex = column + row * columns;
    // keep the high byte of the map word, replace the low byte with the new type
    short word = (short)((cellPieces[cellIndex] & 0xFF00) + type);
    // The map word is rewritten even when no tile at that cell is found. type must fit in 8 bits,
    // or it spills into the kept high byte.
    cellPieces[cellIndex] = word;
    int count = this.tiles.size();
    for (int k = 0; k < count; k++)
    {
      if ((((Tile)this.tiles.elementAt(k)).col == column) && (((Tile)this.tiles.elementAt(k)).row == row))
      {
        ((Tile)this.tiles.elementAt(k)).typeId = type;
        ((Tile)this.tiles.elementAt(k)).converted = true;
        ((Tile)this.tiles.elementAt(k)).visible = true;
        countPiece(type);
        // Returns the tile id, not its position in tiles.
        return ((Tile)this.tiles.elementAt(k)).serial;
      }
    }
    return -1;
  }

  private int setStockTileVisible(int column, int row, int zone, int unused, boolean visible)
  {
    int count = this.tiles.size();
    for (int k = 0; k < count; k++)
    {
      if ((((Tile)this.tiles.elementAt(k)).col == column) && (((Tile)this.tiles.elementAt(k)).row == row)
          && (((Tile)this.tiles.elementAt(k)).typeId == 21) && (((Tile)this.tiles.elementAt(k)).zone == zone))
      {
        ((Tile)this.tiles.elementAt(k)).visible = visible;
        // Returns the position in tiles, not the id. Only type 21 tiles in the given zone match,
        // and the unused argument is ignored.
        return k;
      }
    }
    return -1;
  }

  private int convertTile(int type, int tileId)
  {
    int count = this.tiles.size();
    for (int j = 0; j < count; j++)
    {
      if (((Tile)this.tiles.elementAt(j)).serial == tileId)
      {
        ((Tile)this.tiles.elementAt(j)).typeId = type;
        ((Tile)this.tiles.elementAt(j)).converted = true;
        ((Tile)this.tiles.elementAt(j)).visible = true;
        countPiece(type);
        return ((Tile)this.tiles.elementAt(j)).serial;
      }
    }
    return -1;
  }

  private void placeStaff(boolean loadOnly, byte[][] placements, byte[] counts, boolean[] upgrades)
  {
    int total = 0;
    int extraCount = 0;
    for (int m = 0; m < 5; m++)
      total += counts[m];
    // The steps below must fill every slot. The sum of counts[0..4] has to equal the saved staff
    // plus the kind 8, 10 and 9 staff added here, or a null entry is left for the loop that reads
    // kinds.
    byte[][] rows = new byte[total][];
    int n;
    for (n = 0; n < placements.length; n++)
    {
      // Saved arrays are reused, not copied, so remapping kinds 0 to 11, 3 to 8 and 4 to 7 also
      // changes the caller's placements.
      rows[n] = placements[n];
      if (rows[n][0] == 0)
        rows[n][0] = 11;
      if (rows[n][0] == 3)
      {
        rows[n][0] = 8;
        extraCount++;
      }
      if (rows[n][0] == 4)
        rows[n][0] = 7;
    }

    // Saved kind 3 staff count toward counts[3], so only the shortfall is created as new kind 8
    // staff.
    if (extraCount != counts[3])
    {
      for (int m = extraCount; m < counts[3]; m++)
      {
        rows[n] = new byte[5];
        rows[n][0] = 8;
        rows[n][1] = 3;
        n++;
      }
    }

    for (int m = 0; m < counts[1]; m++)
    {
      rows[n] = new byte[5];
      rows[n][0] = 10;
      rows[n][1] = 1;
      n++;
    }

    for (int m = 0; m < counts[2]; m++)
    {
      rows[n] = new byte[5];
      rows[n][0] = 9;
      rows[n][1] = 1;
      n++;
    }

    for (int m = 0; m < rows.length; m++)
    {
      byte kind = rows[m][0];
      byte cellX = rows[m][2];
      byte cellY = rows[m][3];
      int cellIndex = cellX + cellY * columns;
      boolean flipped = rows[m][4] == 1;
      // After remapping, kind must be 7..11, because upgrades is indexed by kind - 7.
      boolean upgraded = upgrades[kind - 7];
      // For example, kind 9 uses unitImageIds[9] and cost 7, while an upgraded kind 9 uses
      // unitImageIds[14] and cost 12.
      int itemIndex = kind + (upgraded ? 5 : 0);
      int costIndex = kind - 7 + 5 + (upgraded ? 5 : 0);
      // Each kind cycles through variants 0, 1 and 2. One Track per kind and variant is built on
      // first use and reused after that. spriteVariants advances even when loadOnly is true.
      byte variant = spriteVariants[kind];
      if (unitSprites[kind][variant] == null)
        unitSprites[kind][variant] = new Track(createSpriteImage(ResourceReader.readRecordBytes(unitImageIds[itemIndex], 23), spriteVariants[kind]), rows[m][1], 1);
      if (!loadOnly)
      {
        switch (kind)
        {
        case 7:
          zoneAt(cellX, cellY);
          // A cellCodes byte carries two parts, value / 12 and value % 12. For example, 130 gives
          // 10 and 10.
          placeTile((cellCodes[cellIndex] & 0xFF) / 12, 18, cellX, cellY);
          placeTile((cellCodes[cellIndex] & 0xFF) / 12, 23, cellX, cellY);
          break;
        case 8:
          int freeCell8;
          // Kinds 8, 9 and 10 move to the cell claimFreeCellOfGroup reports. On -1 they stay at
          // the saved position.
          if ((freeCell8 = claimFreeCellOfGroup(15)) != -1)
          {
            cellX = (byte)(freeCell8 % columns);
            cellY = (byte)(freeCell8 / columns);
          }
          break;
        case 9:
          int freeCell9;
          if ((freeCell9 = claimFreeCellOfGroup(14)) != -1)
          {
            cellX = (byte)(freeCell9 % columns);
            cellY = (byte)(freeCell9 / columns);
          }
          break;
        case 10:
          int freeCell10;
          if ((freeCell10 = claimFreeCellOfGroup(16)) != -1)
          {
            cellX = (byte)(freeCell10 % columns);
            cellY = (byte)(freeCell10 / columns);
          }
          break;
        case 11:
          zoneAt(cellX, cellY);
          placeTile((cellCodes[cellIndex] & 0xFF) / 12, 21, cellX, cellY);
          break;
        default:
          break;
        }
        staff.addElement(new Mover(this, kind, upgraded, cellX, cellY, flipped));
        payCost(costIndex);
      }
      spriteVariants[kind]++;
      spriteVariants[kind] %= 3;
    }

    if (!loadOnly)
    {
      int cellCount = columns * mapHeight;
      for (int m = 0; m < cellCount; m++)
      {
        // Once all staff are placed, every cell whose low part is 10 gets a type 15 tile.
        int cellKind = (cellCodes[m] & 0xFF) % 12;
        if (cellKind == 10)
        {
          int col = m % columns;
          int row = m / columns;
          placeTile((cellCodes[m] & 0xFF) / 12, 15, col, row);
        }
      }
    }
  }

  private int findFreeStaff(byte kind, byte zone, boolean matchZone)
  {
    int count = this.staff.size();
    for (int k = 0; k < count; k++)
    {
      if (matchZone)
      {
        // A staff member is free when it has no task (-1) and is not assigned. The first free one is
        // returned.
        if ((((Mover)this.staff.elementAt(k)).kind == kind) && (((Mover)this.staff.elementAt(k)).task == -1)
            && !((Mover)this.staff.elementAt(k)).assigned && (((Mover)this.staff.elementAt(k)).zone == zone))
          return k;
      }
      else if ((((Mover)this.staff.elementAt(k)).kind == kind) && (((Mover)this.staff.elementAt(k)).task == -1)
          && !((Mover)this.staff.elementAt(k)).assigned)
      {
        return k;
      }
    }
    return -1;
  }

  private int findAssignedStaff(int tileId)
  {
    int count = this.staff.size();
    for (int k = 0; k < count; k++)
    {
      if (((Mover)this.staff.elementAt(k)).tileId == tileId && ((Mover)this.staff.elementAt(k)).assigned)
        return k;
    }
    return -1;
  }

  private boolean hasBoostInZone(int zone)
  {
    int count = this.staff.size();
    for (int k = 0; k < count; k++)
    {
      if (((Mover)this.staff.elementAt(k)).boosting && ((Mover)this.staff.elementAt(k)).zone == zone)
        return true;
    }
    return false;
  }

  private boolean hasDancerInZone(int zone)
  {
    int count = this.staff.size();
    for (int k = 0; k < count; k++)
    {
      if (((Mover)this.staff.elementAt(k)).dancing && ((Mover)this.staff.elementAt(k)).zone == zone)
      {
        // Besides the result, this records whether the first dancer in that zone is
        // upgraded.
        this.dancerUpgraded = ((Mover)this.staff.elementAt(k)).upgraded;
        return true;
      }
    }
    return false;
  }

  private boolean placeEmployee(int x, int y, int tileIndex, int staffIndex)
  {
    int tileType = ((Tile)this.tiles.elementAt(tileIndex)).typeId;
    int spot;
    // high word: cell index, low word: facing direction
    if ((spot = neighborMatch(x, y, 6)) != -1)
    {
      int direction;
      // The staff member is flipped only for directions 1 and 2.
      if ((direction = spot & 0xFFFF) != 2 && direction != 1)
        ((Mover)this.staff.elementAt(staffIndex)).flipped = false;
      else
        ((Mover)this.staff.elementAt(staffIndex)).flipped = true;
      // The old cell is released before col and row are overwritten, because the old
      // coordinates are gone afterwards.
      releaseCell(((Mover)this.staff.elementAt(staffIndex)).col, ((Mover)this.staff.elementAt(staffIndex)).row);
      ((Mover)this.staff.elementAt(staffIndex)).col = (byte)((spot >> 16 & 0xFFFF) % columns);
      ((Mover)this.staff.elementAt(staffIndex)).row = (byte)((spot >> 16 & 0xFFFF) / columns);
      ((Mover)this.staff.elementAt(staffIndex)).tileId = ((Tile)this.tiles.elementAt(tileIndex)).serial;
      ((Mover)this.staff.elementAt(staffIndex)).task = tileType;
      ((Mover)this.staff.elementAt(staffIndex)).progress = 1000;
      boolean upgraded = ((Mover)this.staff.elementAt(staffIndex)).upgraded;
      // Each upgraded staff member reads taskTimings 15 entries further on than the normal one,
      // e.g. 9 becomes 24 and 0 becomes 15. Types without a case here, such as 2, 14 and 15, keep
      // whatever rate the staff member already had.
      switch (tileType)
      {
      case 1:
        if (upgraded)
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[24]);
        else
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[9]);
        break;
      case 3:
        if (upgraded)
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[15]);
        else
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[0]);
        break;
      case 4:
        if (upgraded)
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[27]);
        else
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[12]);
        break;
      case 5:
        if (upgraded)
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[51]);
        else
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[36]);
        break;
      case 6:
        if (upgraded)
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[45]);
        else
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[30]);
        break;
      case 7:
        if (upgraded)
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[57]);
        else
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[42]);
        break;
      case 8:
        if (upgraded)
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[45]);
        else
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[30]);
        break;
      case 9:
        if (upgraded)
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[54]);
        else
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[39]);
        // Types 9 and 10 also pay a cost when the task starts.
        payCost(1);
        break;
      case 10:
        if (upgraded)
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[21]);
        else
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[6]);
        payCost(2);
        break;
      case 11:
        if (upgraded)
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[48]);
        else
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[33]);
        break;
      case 12:
        if (upgraded)
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[27]);
        else
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[12]);
        break;
      case 13:
        if (upgraded)
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[48]);
        else
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[33]);
        break;
      case 16:
        if (upgraded)
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[54]);
        else
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[39]);
        break;
      case 17:
        if (upgraded)
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[54]);
        else
          ((Mover)this.staff.elementAt(staffIndex)).progressRate = rateFor(taskTimings[39]);
        break;
      default:
        break;
      }

      ((Tile)this.tiles.elementAt(tileIndex)).visible = false;
      return true;
    }
    System.out.println("*************************************************************");
    System.out.println("!! PutEmployeAction()... IMPOSIBLE DE TROUVER UN EMPLACEMENT " + x + "." + y);
    System.out.println("*************************************************************");
    return false;
  }

  private void drawBar(Graphics graphics, int x, int y, int iconType, int value, boolean centered, boolean facing)
  {
    int barWidth = GameUtil.imageWidth(barImage) / 2;
    int barHeight = GameUtil.imageHeight(barImage);
    int top = y - barHeight;
    // With centered set, the bar is centred on y instead of ending at y.
    if (centered)
      top += barHeight >> 1;
    // The fill height scales value against 1000. For example, barHeight 20 and value 350 fill 7
    // pixels from the bottom. The left half of barImage is the empty bar and the right half is the
    // fill.
    int fill = barHeight * value / 1000;
    if (facing)
    {
      GameUtil.drawRegion(graphics, barImage, x, top, 0, 0, barWidth, barHeight, 0);
      GameUtil.drawRegion(graphics, barImage, x, top + (barHeight - fill), barWidth, barHeight - fill, barWidth, barHeight, 0);
    }
    else
    {
      GameUtil.drawRegion(graphics, barImage, x, top, 0, 0, barWidth, barHeight, 2);
      GameUtil.drawRegion(graphics, barImage, x, top + (barHeight - fill), barWidth, barHeight - fill, barWidth, barHeight, 2);
    }
    byte icon = pieceIcons[iconType];
    // blink the icon
    if ((this.tickCount & 0x7) < 4)
      iconSprite.drawFrame(graphics, icon, x + 1, top + 1);
  }

  private void drawMeter(Graphics graphics, int iconType, int value)
  {
    int left = originX - cellWidth / 2;
    int top = originY - markerHeight + cellHeight / 2;
    int right = left + cellWidth / 2;
    int stepX = cellWidth / 2;
    int stepY = cellHeight / 2 + 1;
    int side = 0;
    int pos = 0;
    if (iconType == 14)
    {
      side = stockMarkerSide;
      pos = stockMarkerPos;
    }
    else if ((iconType == 13) || (iconType == 11) || (iconType == 12))
    {
      side = toiletMarkerSide;
      pos = toiletMarkerPos;
    }
    int cellX;
    int cellY;
    // Side 0 steps right and down from minCol, and the other side steps left and down from
    // minRow, half a cell per position.
    if (side == 0)
    {
      int offset = pos - minCol;
      cellX = right + stepX * offset;
      cellY = top + stepY * offset;
    }
    else
    {
      int offset = pos - minRow;
      cellX = left - stepX * offset;
      cellY = top + stepY * offset;
    }
    int barWidth = GameUtil.imageWidth(barImage) / 2;
    int barHeight = GameUtil.imageHeight(barImage);
    int centerX = cellX + (markerWidth >> 1);
    // This adds half of markerHeight, rounded up; for example, 31 gives 31 - 15 = 16.
    int centerY = cellY + markerHeight - markerHeight * 50 / 100;
    int drawX = centerX - (barWidth >> 1);
    int drawY = centerY - (barHeight >> 1);
    GameUtil.drawRegion(graphics, barImage, drawX, drawY, 0, 0, barWidth, barHeight);
    int fill = barHeight * value / 1000;
    GameUtil.drawRegion(graphics, barImage, drawX, drawY + (barHeight - fill), barWidth, barHeight - fill, barWidth, barHeight);
    byte icon = pieceIcons[iconType];
    // This is the same blink as in drawBar: the icon shows for 4 of every 8 values of
    // tickCount.
    if ((this.tickCount & 0x7) < 4)
      iconSprite.drawFrame(graphics, icon, drawX + 1, drawY + 1);
  }

  private void payCost(int costType)
  {
    int index = -1;
    switch (costType)
    {
    case 0:
      index = 10;
      break;
    case 1:
      index = 8;
      break;
    case 2:
      index = 9;
      break;
    case 3:
      index = 6;
      break;
    case 4:
      index = 7;
      break;
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
      index = 5;
      break;
    default:
      break;
    }

    // costTable holds five entries per cost type, one per club, so
    // club must stay in 0..4. The entry is subtracted. costType must be 0..14, since
    // any other value leaves index at -1.
    int amount = -costTable[costType * 5 + club];
    this.money += amount;
    this.moneyText = LevelLoader.numberText(this.money);
    GameState.moneyReport[index] += amount;
  }

  private void addReward(int rewardType, int percent)
  {
    int index;
    if (rewardType == 7)
    {
      // Reward type 7 uses the percentage as given; every other type is rounded.
      index = 3;
    }
    else
    {
      // Exactly 20 rounds to 40, and a value of 80 or more is left unchanged.
      index = 2;
      // round the percentage up to the next step of 20
      if (percent < 20)
        percent = 20;
      else if (percent < 40)
        percent = 40;
      else if (percent < 60)
        percent = 60;
      else if (percent < 80)
        percent = 80;
    }

    // Five entries per reward type, one per club. For example, rewardType 1 at
    // club 2 with percent 45 rounds to 60, giving 320 * 60 / 100 = 192.
    int amount = rewardTable[rewardType * 5 + club] * percent / 100;
    this.money += amount;
    this.moneyText = LevelLoader.numberText(this.money);
    GameState.moneyReport[index] += amount;
  }

  private static void countPiece(int type)
  {
    switch (type)
    {
    // Only types 1, 6, 7 and 10 add to statistics; every other type adds nothing.
    case 1:
      GameState.reputationReport[4] += CostData.costs[13];
      return;
    case 6:
      GameState.reputationReport[5] += CostData.costs[14];
      return;
    case 7:
      GameState.reputationReport[6] += CostData.costs[14];
      return;
    case 10:
      GameState.reputationReport[7] += CostData.costs[14];
      break;
    default:
      break;
    }
  }

    /**
     * Draws the bottom buttons or the selected category's tiles, then the two side columns, then
     * bouncing markers over the board.
     */
    private void drawPanel(Graphics graphics) {
        GameUtil.begin();
        GameUtil.setMode(0);
        // Cleared every paint; it stays -1 when no shown tile matches selectedIndex, which skips
        // the group highlight below.
        selectedPiece = -1;
        selectedUsable = false;
        if (!selectionMade) {
            if (menuLevel == 0) {
                for (int n = 0; n < optionCount; n++) {
                    byte frame = categoryFrames[buttons[n][0]];
                    int x = buttons[n][1];
                    int y = buttons[n][2];
                    boolean flipped = buttons[n][5] == 1;
                    buttonSprite.drawFrameTransformed(graphics, frame, x, y, Graphics.TOP | Graphics.LEFT, flipped ? 2 : 0);
                    // The cursor blinks, showing in 3 of every 8 frames.
                    if (n == selectedIndex && (tickCount & 7) < 3) {
                        GameUtil.drawImage(graphics, cursorImage, x, y);
                    }
                }
            } else {
                int buttonWidth = buttonSprite.width;
                // Rounds the even spacing down to an even number for non-negative widths below
                // 2^24; for example 176 / (4 + 1) = 35 becomes 34.
                int spacing = (viewWidth / (optionCount + 1)) & 0xfffffe;
                // Centres the first slot on the first spacing mark.
                int x = spacing - (buttonWidth >> 1);
                int y = panelY;
                int size = tiles.size();
                int shown = 0;
                if (size != 0) {
                    for (int n = 0; n < size; n++) {
                        Tile tile = (Tile) tiles.elementAt(n);
                        if (tile.category == selectedCategory && tile.zone == currentZone && tile.visible) {
                            byte staffKind = tile.staffKind;
                            int found = findFreeStaff(staffKind, tile.zone, staffKind == 11 || staffKind == 7);
                            boolean usable = true;
                            // A tile is greyed out when findFreeStaff returns -1, except staffKind 13,
                            // which is always usable.
                            if (found == -1) {
                                usable = false;
                            }
                            if (staffKind == 13) {
                                usable = true;
                            }
                            drawTileSlot(graphics, x, y, n, usable);
                            // selectedIndex counts only the tiles shown here, while
                            // selectedPiece keeps their index in tiles.
                            if (shown == selectedIndex) {
                                if ((tickCount & 7) < 3) {
                                    GameUtil.drawImage(graphics, cursorImage, x, y);
                                }
                                selectedPiece = n;
                                selectedUsable = usable;
                            }
                            shown++;
                            x += spacing;
                        }
                    }
                }
            }
        }

        // side columns: tiles of the two groups configured for this level
        byte leftGroup = routeTable[globalLevel][currentZone << 2];
        // Each level has four bytes in its layout row; bytes 0 and 2 name the left and right
        // groups, and a negative value leaves that column empty.
        byte rightGroup = routeTable[globalLevel][(currentZone << 2) + 2];
        int buttonHeight = buttonSprite.height;
        int slotWidth = boxSprite.width;
        int slotHeight = boxSprite.height;
        int rightX = viewWidth - slotWidth;
        int leftY = panelY + buttonHeight;
        int rightY = panelY + buttonHeight;
        int count = tiles.size();
        int leftSlots = 0;
        int rightSlots = 0;
        for (int n = 0; n < count; n++) {
            Tile tile = (Tile) tiles.elementAt(n);
            if (tile.visible) {
                byte group = tile.zone;
                byte staffKind = tile.staffKind;
                boolean matchZone = staffKind == 11 || staffKind == 7;
                int found = findFreeStaff(staffKind, group, matchZone);
                boolean usable = true;
                if (found == -1) {
                    usable = false;
                }
                if (staffKind == 13) {
                    usable = true;
                }
                // Each column holds at most 8 slots; further tiles are not drawn. A tile matching
                // both groups is drawn on both sides.
                if (group == leftGroup && leftGroup >= 0 && leftSlots < 8) {
                    drawTileSlot(graphics, 0, leftY, n, usable);
                    leftY += slotHeight;
                    leftSlots++;
                }
                if (group == rightGroup && rightGroup >= 0 && rightSlots < 8) {
                    drawTileSlot(graphics, rightX, rightY, n, usable);
                    rightY += slotHeight;
                    rightSlots++;
                }
            }
        }

        // markers of the selected category's tiles on the board
        boolean buttonMode = menuLevel == 0;
        boolean selectedIsGroup = false;
        if (selectedPiece != -1) {
            int kind = ((Tile) tiles.elementAt(selectedPiece)).typeId;
            // Selecting any of kinds 23, 22, 18, 14 or 21 highlights every marker of those kinds
            // together.
            selectedIsGroup = kind == 23 || kind == 22 || kind == 18 || kind == 14 || kind == 21;
        }
        int total = tiles.size();
        int shown = 0;
        for (int n = 0; n < total; n++) {
            Tile tile = (Tile) tiles.elementAt(n);
            if (tile.category == selectedCategory && tile.zone == currentZone && tile.visible) {
                boolean highlighted = shown == selectedIndex;
                int kind = tile.typeId;
                boolean groupKind = kind == 23 || kind == 22 || kind == 18 || kind == 14 || kind == 21;
                if (selectedIsGroup && groupKind) {
                    highlighted = true;
                }
                int col = tile.col;
                int row = tile.row;
                int pointerWidth = pointerSprite.width;
                int pointerHeight = pointerSprite.height;
                int pointerDx = pointerOffsets[kind << 1];
                int pointerDy = pointerOffsets[(kind << 1) + 1];
                int dCol = col - this.minCol;
                int dRow = row - minRow;
                // Isometric step: a column moves right and down, a row moves left and down. With
                // cellWidth 32 and cellHeight 15, dCol 2 and dRow 1 give x = 32 - 16 = 16 and y =
                // 16 + 8 = 24, plus the origin terms.
                int colDx = dCol * (cellWidth / 2);
                int rowDy = dRow * ((cellHeight + 1) / 2);
                int colDy = dCol * ((cellHeight + 1) / 2);
                int rowDx = dRow * (cellWidth / 2);
                int x = colDx - rowDx + (originX - pointerWidth / 2);
                int y = rowDy + colDy + originY + (-pointerHeight >> 1) + (cellHeight + 1) / 2;
                // tickCount must stay non-negative; a negative remainder would index outside
                // the table.
                int bob = jumpOffsets[tickCount % jumpOffsets.length];
                int frame = highlighted ? 1 : 0;
                // Button mode never shows a highlighted marker frame.
                if (buttonMode) {
                    frame = 0;
                }
                if ((kind == 19 || kind == 20) && doorIconSide == 1) {
                    pointerDx = 0;
                }
                if (kind == 13 || kind == 11 || kind == 12 || kind == 23 || kind == 22 || kind == 18) {
                    // these kinds sit on a board edge line instead of their own cell
                    int left = originX - cellWidth / 2;
                    int top = originY - markerHeight + cellHeight / 2;
                    int right = left + cellWidth / 2;
                    int stepX = cellWidth / 2;
                    int stepY = cellHeight / 2 + 1;
                    int axis = 0;
                    int line = 0;
                    // Kinds 13, 11 and 12 follow the first line; 23, 22 and 18 follow the second.
                    if (kind != 13 && kind != 11 && kind != 12) {
                        if (kind == 23 || kind == 22 || kind == 18) {
                            axis = djMarkerSide;
                            line = djMarkerPos;
                        }
                    } else {
                        axis = toiletMarkerSide;
                        line = toiletMarkerPos;
                    }
                    int px;
                    int py;
                    // Axis 0 walks down-right from the right point one half-cell per column;
                    // otherwise it walks down-left from the left point per row.
                    if (axis == 0) {
                        int steps = line - this.minCol;
                        px = right + stepX * steps;
                        py = top + stepY * steps;
                    } else {
                        int steps = line - minRow;
                        px = left - stepX * steps;
                        py = top + stepY * steps;
                    }
                    // x in the high 16 bits, y in the low 16 bits
                    int packed = (px + (markerWidth >> 1) - (pointerWidth >> 1) << 16)
                            + (py + markerHeight - markerHeight * 80 / 100 - (pointerHeight >> 1));
                    x = packed >> 16;
                    y = packed & 0xffff;
                    // Markers on the second line mirror their horizontal offset when that line
                    // runs along columns.
                    if ((kind == 23 || kind == 22 || kind == 18) && djMarkerSide == 0) {
                        pointerDx = -pointerDx;
                    }
                }
                pointerSprite.drawFrame(graphics, frame, x + pointerDx, y + pointerDy + bob);
                shown++;
            }
        }
        GameUtil.end();
    }

    private void drawTileSlot(Graphics graphics, int x, int y, int tileIndex, boolean usable) {
        int iconWidth = iconSprite.width;
        int iconHeight = iconSprite.height;
        int slotWidth = boxSprite.width;
        int slotHeight = boxSprite.height;
        // Subtraction binds before the shift, so this centres the icon; slot 24 and icon 16 give
        // 4.
        int dx = slotWidth - iconWidth >> 1;
        int dy = slotHeight - iconHeight >> 1;
        boxSprite.drawFrame(graphics, 0, x, y);
        byte icon = pieceIcons[((Tile) tiles.elementAt(tileIndex)).typeId];
        iconSprite.drawFrame(graphics, icon, x + dx, y + dy);
        if (!usable) {
            // greyed-out overlay
            iconSprite.drawFrame(graphics, 21, x + dx, y + dy);
        }
    }

    // entries 7..10 hold a hit area twice the button's size, centred on it
    private void setButton(int index, int type, int x, int y, int width, int height, int flip, int ignored) {
        buttons[index][0] = type;
        buttons[index][1] = x;
        buttons[index][2] = y;
        buttons[index][3] = width;
        buttons[index][4] = height;
        buttons[index][5] = flip;
        buttons[index][6] = 0;
        // The hit area is twice the button's size and centred on it; width 20 at x 50 gives width
        // 40 at x 40.
        buttons[index][7] = width << 1;
        buttons[index][8] = height << 1;
        buttons[index][9] = x - (buttons[index][7] - width >> 1);
        buttons[index][10] = y - (buttons[index][8] - height >> 1);
    }

    /**
     * Scans every row and skips empty ones; the first hit wins, otherwise fallback is returned.
     * Unlike isButtonPressed, it does not need an unhandled press.
     */
    private int findPressedButton(int fallback) {
        for (int n = 0; n < buttons.length; n++) {
            if (buttons[n][0] != 0 && hitTest(buttons[n])) {
                return n;
            }
        }
        return fallback;
    }

    private boolean isButtonPressed(int index) {
        if (pointerUnhandled) {
            return hitTest(buttons[index]);
        }
        return false;
    }

    private boolean hitTest(int[] button) {
        // A hit consumes the press, so later tests in the same frame fail.
        if (pointerDown && GameUtil.hitTest(pointerX, pointerY, button[9], button[10], button[7], button[8])) {
            pointerUnhandled = false;
            return true;
        }
        return false;
    }

    /**
     * Mode 0 draws the loading bar, mode 1 the board scene; any other mode only clears the view.
     */
    public final void paint(Graphics graphics) {
        GameUtil.setClip(graphics, 0, 0, viewWidth, viewHeight);
        GameUtil.beginPaint(graphics, 0);
        switch (phase) {
            case 0:
                {
                    // loading bar
                    int frameWidth = GameUtil.imageWidth(loadingFrameImage);
                    // Progress runs out of 18; a 120-pixel bar at progress 9 draws 60 pixels,
                    // centred in the frame.
                    int barWidth = GameUtil.imageWidth(loadingBarImage) * loadStep / 18;
                    int left = (screenWidth - frameWidth) / 2;
                    GameUtil.drawImage(graphics, loadingFrameImage, left, loadingY);
                    GameUtil.drawRegion(graphics, loadingBarImage, left + (frameWidth - barWidth) / 2,
                            loadingY + (GameUtil.imageHeight(loadingFrameImage) - GameUtil.imageHeight(loadingBarImage)) / 2,
                            0, 0, barWidth, GameUtil.imageHeight(loadingBarImage));
                    return;
                }
            case 1:
                {
                    // Bounds are read as unsigned 0..255; the shift bytes below stay signed.
                    minCol = zoneBounds[currentZone][0] & 0xff;
                    minRow = zoneBounds[currentZone][1] & 0xff;
                    maxCol = zoneBounds[currentZone][2] & 0xff;
                    maxRow = zoneBounds[currentZone][3] & 0xff;
                    originX = screenWidth >> 1;
                    originY = (screenHeight >> 1) - (cellHeight >> 1);
                    byte shiftCol = zoneBounds[currentZone][4];
                    byte shiftRow = zoneBounds[currentZone][5];
                    // Moves the origin the opposite way along the same projection, so the shifted
                    // cell lands at screen centre.
                    originX -= shiftCol * (cellWidth / 2);
                    originY -= shiftRow * ((cellHeight + 1) / 2);
                    originY -= shiftCol * ((cellHeight + 1) / 2);
                    originX += shiftRow * (cellWidth / 2);
                    drawTiles(graphics);
                    drawMarkers(graphics);
                    drawWallDecor(graphics);
                    buildDrawList();
                    drawSortedEntries(graphics);
                    // The panel is drawn after the scene so it sits on top.
                    drawPanel(graphics);
                    GameUtil.begin();
                    GameUtil.setMode(0);
                    if (viewHeight > 200) {
                        // header strip with title and number
                        int step = headerWidth / 2;
                        // Tiles half the header image across the width, with one extra to cover
                        // the remainder; width 240 and step 50 draw 5 pieces covering 250.
                        int across = viewWidth / step + 1;
                        for (int n = 0; n < across; n++) {
                            GameUtil.drawRegion(graphics, headerImage, n * step, 0, 0, 0, step, headerHeight);
                        }
                        font.drawChars(graphics, moneyText, 0, 0, viewWidth, screenHeight, 2, false);
                        String text = GameUtil.formatTime(clock);
                        font.drawChars(graphics, font.encode(text), 2, 0, screenWidth, screenHeight, 1, false);
                    }
                    if (hintTextId != -1) {
                        int id = hintTextId;
                        // A new message restarts scrolling from the left after a 14-frame pause.
                        if (id != lastMessageId) {
                            scrollPos = 0;
                            shownMessageId = id;
                            lastMessageId = id;
                            messageWidth = font.measureId(id);
                            scrollDelay = 14;
                            messageText = null;
                        }
                        // Message 113 is rebuilt every frame with overdueSpawns appended, so its
                        // width follows value changes. messageText is null only just after a
                        // switch, which restarts the pause.
                        if (id == 113) {
                            if (messageText == null) {
                                scrollPos = 0;
                                scrollDelay = 14;
                            }
                            StringBuffer buffer = new StringBuffer();
                            messageText = font.encode(buffer.append(font.decode(BitmapFont.charsOf(id))).append(" ").append(overdueSpawns).toString());
                            messageWidth = font.measureWidth(messageText);
                        }
                        int maxWidth = font.getBackgroundWidth();
                        int boxHeight = font.getBackgroundHeight();
                        int boxWidth;
                        // 12 pixels of padding on each side, capped at the frame image's width.
                        if ((boxWidth = messageWidth + 12 + 12) > maxWidth) {
                            boxWidth = maxWidth;
                        }
                        int boxX = (viewWidth - boxWidth) / 2;
                        int boxY = viewHeight - boxHeight - 2;
                        // The left half comes from the frame's start and the right half from its
                        // far end, so both edges show at any box width.
                        GameUtil.drawRegion(graphics, font.getBackgroundImage(), boxX, boxY, 0, 0, boxWidth / 2, boxHeight);
                        GameUtil.drawRegion(graphics, font.getBackgroundImage(), boxX + boxWidth / 2, boxY, maxWidth - boxWidth / 2, 0, boxWidth, boxHeight);
                        GameUtil.drawRegion(graphics, font.getBackgroundImage(), boxX, boxY, 0, 0, boxWidth / 2, boxHeight);
                        GameUtil.drawRegion(graphics, font.getBackgroundImage(), boxX + boxWidth / 2, boxY, maxWidth - boxWidth / 2, 0, boxWidth, boxHeight);
                        GameUtil.pushClip(graphics);
                        GameUtil.setClip(graphics, boxX + 12, boxY, boxWidth - 24, boxHeight);
                        // the text is drawn twice so the scrolling ticker wraps around
                        if (shownMessageId == 113) {
                            // scrollPos is fixed point with 8 fraction bits, so >> 8 gives pixels.
                            // The second copy trails the first by the text width plus a 36-pixel
                            // gap.
                            font.drawChars(graphics, messageText, boxX + 12 - (scrollPos >> 8), boxY, viewWidth, viewWidth, 0, false);
                            font.drawChars(graphics, messageText, boxX + 12 + messageWidth + 36 - (scrollPos >> 8), boxY, viewWidth, viewWidth, 0,
                                    false);
                        } else {
                            font.drawStringById(graphics, shownMessageId, boxX + 12 - (scrollPos >> 8), boxY, viewWidth, viewWidth, 0, false);
                            font.drawStringById(graphics, shownMessageId, boxX + 12 + messageWidth + 36 - (scrollPos >> 8), boxY, viewWidth, viewWidth, 0,
                                    false);
                        }
                        GameUtil.popClip(graphics);
                        // Only text wider than the inner box, or message 113, scrolls; shorter
                        // text stays at 0.
                        if (messageWidth > boxWidth - 24 || shownMessageId == 113) {
                            if (scrollDelay > 0) {
                                scrollDelay--;
                            } else {
                                // 400 / 256 is about 1.56 pixels per frame.
                                scrollPos += 400;
                                // Once the first copy has moved one width plus the gap, the second
                                // copy sits where the first began, so resetting to 0 shows no
                                // jump.
                                if (scrollPos >> 8 > messageWidth + 36) {
                                    scrollPos = 0;
                                }
                            }
                        } else {
                            scrollPos = 0;
                        }
                    }
                    GameUtil.end();
                    break;
                }
            default:
                break;
        }
    }

	/**
	 * The progress taken off per tick so that 1000 runs out in that many seconds of 14 ticks:
	 * 5 gives 1000 / 70 = 14. 0 throws ArithmeticException.
	 */
	private static int rateFor(int seconds) {
		return 1000 / (seconds * 14);
	}

	/**
	 * 3 seconds give 42 ticks.
	 */
	private static int ticksFor(int seconds) {
		return seconds * 14;
	}

	/**
	 * Layout: flags, ints, a claim byte and a piece short per cell, then tiles, movers and actors,
	 * each list prefixed by its count. Returns false only if a write outside the per-entry guards
	 * fails.
	 */
	protected final boolean saveState(DataOutputStream stream) {
		try {

			stream.writeBoolean(this.selectionMade);

			stream.writeBoolean(this.spawnDone);
			stream.writeBoolean(this.toiletBusy);
			stream.writeBoolean(this.doorClosed);
			stream.writeBoolean(this.selectedUsable);
			stream.writeBoolean(this.zoneBoosted);
			stream.writeBoolean(this.zoneHasDancer);
			stream.writeBoolean(this.dancerUpgraded);

			stream.writeInt(this.menuLevel);
			stream.writeInt(this.selectedIndex);
			stream.writeInt(this.markerIcon);
			stream.writeInt(this.doorState);
			stream.writeInt(this.currentZone);
			stream.writeInt(this.spawnTick);
			stream.writeInt(this.elapsedTime);
			stream.writeInt(this.spawnClock);
			stream.writeInt(this.spawnInterval);
			stream.writeInt(this.waveIndex);
			stream.writeInt(this.overdueSpawns);
			stream.writeInt(this.money);
			stream.writeInt(this.spareCounter);
			stream.writeInt(this.selectedCategory);
			stream.writeInt(this.selectedPiece);
			stream.writeInt(this.doorIconPos);
			stream.writeInt(this.doorIconSide);
			// This field is static, so it is shared by all screens but still saved and restored
			// with this one.
			stream.writeInt(serialCounter);
			stream.writeInt(this.cursorRow);
			stream.writeInt(this.cursorDirection);
			stream.writeInt(this.limitedSpawns);
			stream.writeInt(this.shownMessageId);
			stream.writeInt(this.lastMessageId);
			stream.writeInt(this.scrollPos);
			stream.writeInt(this.scrollDelay);
			stream.writeInt(this.animOffset);
			stream.writeInt(this.messageWidth);

			int t = columns * mapHeight;
			for (int i = 0; i < t; i++) {
				stream.writeByte(cellFlags[i]);
				stream.writeShort(cellPieces[i]);
			}

			int u = this.tiles.size();
			stream.writeInt(u);
			for (int i = 0; i < u; i++) {
				stream.writeBoolean(((Tile) this.tiles.elementAt(i)).visible);
				stream.writeBoolean(((Tile) this.tiles.elementAt(i)).removed);
				stream.writeBoolean(((Tile) this.tiles.elementAt(i)).converted);
				stream.writeByte(((Tile) this.tiles.elementAt(i)).zone);
				stream.writeByte(((Tile) this.tiles.elementAt(i)).tag);
				stream.writeByte(((Tile) this.tiles.elementAt(i)).staffKind);
				stream.writeInt(((Tile) this.tiles.elementAt(i)).category);
				stream.writeInt(((Tile) this.tiles.elementAt(i)).typeId);
				stream.writeInt(((Tile) this.tiles.elementAt(i)).col);
				stream.writeInt(((Tile) this.tiles.elementAt(i)).row);
				stream.writeInt(((Tile) this.tiles.elementAt(i)).serial);
			}

			int v = this.staff.size();
			stream.writeInt(v);
			for (int i = 0; i < v; i++) {
				Mover mover = (Mover) this.staff.elementAt(i);
				// A failure inside one entry skips its remaining fields, while the count written
				// above still includes it.
				try {
					stream.writeBoolean(mover.active);
					stream.writeBoolean(mover.upgraded);
					stream.writeBoolean(mover.flipped);
					stream.writeBoolean(mover.assigned);
					stream.writeBoolean(mover.depleted);
					stream.writeBoolean(mover.refilling);
					stream.writeBoolean(mover.volumeUp);
					stream.writeBoolean(mover.boosting);
					stream.writeBoolean(mover.coolingDown);
					stream.writeBoolean(mover.dancing);
					stream.writeByte(mover.zone);
					stream.writeByte(mover.kind);
					stream.writeByte(mover.col);
					stream.writeByte(mover.row);
					stream.writeByte(mover.stock);
					stream.writeByte(mover.variant);
					stream.writeInt(mover.task);
					stream.writeInt(mover.animStep);
					stream.writeInt(mover.progress);
					stream.writeInt(mover.progressRate);
					stream.writeInt(mover.frame);
					stream.writeInt(mover.animTick);
					stream.writeInt(mover.animIndex);
					stream.writeInt(mover.tileId);
					stream.writeInt(mover.cooldown);
					stream.writeInt(mover.returnDelay);
					stream.writeInt(mover.refillTimer);
				} catch (Exception ignored) {
				}
			}

			int w = this.units.size();
			stream.writeInt(w);
			for (int i = 0; i < w; i++) {
				Actor actor = (Actor) this.units.elementAt(i);
				try {
					stream.writeBoolean(actor.alive);
					stream.writeBoolean(actor.turnLeft);
					stream.writeBoolean(actor.drunk);
					stream.writeBoolean(actor.excited);
					stream.writeBoolean(actor.quarrelling);
					stream.writeBoolean(actor.atCloakroom);
					stream.writeBoolean(actor.inToilet);
					stream.writeBoolean(actor.blocking);
					stream.writeBoolean(actor.fighting);
					stream.writeBoolean(actor.fightShown);
					stream.writeByte(actor.rank);
					stream.writeByte(actor.zone);
					stream.writeByte(actor.moveCount);
					stream.writeByte(actor.pathStep);
					stream.writeByte(actor.statusIcon);
					stream.writeByte(actor.moodIcon);
					stream.writeByte(actor.guestKind);
					stream.writeByte(actor.cellCol);
					stream.writeByte(actor.cellRow);
					stream.writeByte(actor.currentStep);
					stream.writeByte(actor.previousStep);
					stream.writeByte(actor.variant);
					stream.writeInt(actor.lastCell);
					stream.writeInt(actor.tableOffset);
					stream.writeInt(actor.tickCounter);
					stream.writeInt(actor.turnTimer);
					stream.writeInt(actor.turnLength);
					stream.writeInt(actor.stepIndex);
					stream.writeInt(actor.blinkTimer);
					stream.writeInt(actor.animIndex);
					stream.writeInt(actor.animTick);
					stream.writeInt(actor.statusBlink);
					stream.writeInt(actor.moodBlink);
					stream.writeInt(actor.morale);
					stream.writeInt(actor.tileId);
				} catch (Exception ignored) {
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Must read in exactly the order saveState writes. The stream carries no tags, so a field
	 * added to one method needs the same position in the other.
	 */
	protected final boolean loadState(DataInputStream stream) {
		try {

			this.selectionMade = stream.readBoolean();

			this.spawnDone = stream.readBoolean();
			this.toiletBusy = stream.readBoolean();
			this.doorClosed = stream.readBoolean();
			this.selectedUsable = stream.readBoolean();
			this.zoneBoosted = stream.readBoolean();
			this.zoneHasDancer = stream.readBoolean();
			this.dancerUpgraded = stream.readBoolean();

			this.menuLevel = stream.readInt();
			this.selectedIndex = stream.readInt();
			this.markerIcon = stream.readInt();
			this.doorState = stream.readInt();
			this.currentZone = stream.readInt();
			this.spawnTick = stream.readInt();
			this.elapsedTime = stream.readInt();
			this.spawnClock = stream.readInt();
			this.spawnInterval = stream.readInt();
			this.waveIndex = stream.readInt();
			this.overdueSpawns = stream.readInt();
			this.money = stream.readInt();
			this.spareCounter = stream.readInt();
			this.selectedCategory = stream.readInt();
			this.selectedPiece = stream.readInt();
			this.doorIconPos = stream.readInt();
			this.doorIconSide = stream.readInt();
			serialCounter = stream.readInt();
			this.cursorRow = stream.readInt();
			this.cursorDirection = stream.readInt();
			this.limitedSpawns = stream.readInt();
			this.shownMessageId = stream.readInt();
			this.lastMessageId = stream.readInt();
			this.scrollPos = stream.readInt();
			this.scrollDelay = stream.readInt();
			this.animOffset = stream.readInt();
			this.messageWidth = stream.readInt();

			// The cell count isn't stored, so cellFlags and cellPieces must already be allocated
			// for the same columns and mapHeight as when saved.
			int t = columns * mapHeight;
			for (int i = 0; i < t; i++) {
				cellFlags[i] = stream.readByte();
				cellPieces[i] = stream.readShort();
			}

			int u = stream.readInt();

			// Tiles are replaced, but movers and actors below are appended, so staff and units
			// must be empty before loading.
			this.tiles = new Vector();
			// A read error ends tile loading, and the counts that follow are read from wherever
			// the stream stopped.
			try {
				for (int j = 0; j < u; j++) {
					this.tiles.addElement(new Tile(this));
					((Tile) this.tiles.elementAt(j)).visible = stream.readBoolean();
					((Tile) this.tiles.elementAt(j)).removed = stream.readBoolean();
					((Tile) this.tiles.elementAt(j)).converted = stream.readBoolean();
					((Tile) this.tiles.elementAt(j)).zone = stream.readByte();
					((Tile) this.tiles.elementAt(j)).tag = stream.readByte();
					((Tile) this.tiles.elementAt(j)).staffKind = stream.readByte();
					((Tile) this.tiles.elementAt(j)).category = stream.readInt();
					((Tile) this.tiles.elementAt(j)).typeId = stream.readInt();
					((Tile) this.tiles.elementAt(j)).col = stream.readInt();
					((Tile) this.tiles.elementAt(j)).row = stream.readInt();
					((Tile) this.tiles.elementAt(j)).serial = stream.readInt();
				}
			} catch (Exception ignored) {
			}
			loadStaff(stream, stream.readInt());

			int w = stream.readInt();
			for (int i = 0; i < w; i++) {
				Actor actor = new Actor(this);
				try {
					actor.alive = stream.readBoolean();
					actor.turnLeft = stream.readBoolean();
					actor.drunk = stream.readBoolean();
					actor.excited = stream.readBoolean();
					actor.quarrelling = stream.readBoolean();
					actor.atCloakroom = stream.readBoolean();
					actor.inToilet = stream.readBoolean();
					actor.blocking = stream.readBoolean();
					actor.fighting = stream.readBoolean();
					actor.fightShown = stream.readBoolean();
					actor.rank = stream.readByte();
					actor.zone = stream.readByte();
					actor.moveCount = stream.readByte();
					actor.pathStep = stream.readByte();
					actor.statusIcon = stream.readByte();
					actor.moodIcon = stream.readByte();
					actor.guestKind = stream.readByte();
					actor.cellCol = stream.readByte();
					actor.cellRow = stream.readByte();
					actor.currentStep = stream.readByte();
					actor.previousStep = stream.readByte();
					actor.variant = stream.readByte();
					actor.lastCell = stream.readInt();
					actor.tableOffset = stream.readInt();
					actor.tickCounter = stream.readInt();
					actor.turnTimer = stream.readInt();
					actor.turnLength = stream.readInt();
					actor.stepIndex = stream.readInt();
					actor.blinkTimer = stream.readInt();
					actor.animIndex = stream.readInt();
					actor.animTick = stream.readInt();
					actor.statusBlink = stream.readInt();
					actor.moodBlink = stream.readInt();
					actor.morale = stream.readInt();
					actor.tileId = stream.readInt();
				} catch (Exception e) {
					return false;
				}
				this.units.addElement(actor);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Fields go to elementAt(i) with i counted from 0, so this assumes staff starts empty.
	 * Otherwise they land on older entries. A read error ends the loop without a report.
	 */
	private void loadStaff(DataInputStream stream, int count) {
		try {
			for (int i = 0; i < count; i++) {
				this.staff.addElement(new Mover(this));
				((Mover) this.staff.elementAt(i)).active = stream.readBoolean();
				((Mover) this.staff.elementAt(i)).upgraded = stream.readBoolean();
				((Mover) this.staff.elementAt(i)).flipped = stream.readBoolean();
				((Mover) this.staff.elementAt(i)).assigned = stream.readBoolean();
				((Mover) this.staff.elementAt(i)).depleted = stream.readBoolean();
				((Mover) this.staff.elementAt(i)).refilling = stream.readBoolean();
				((Mover) this.staff.elementAt(i)).volumeUp = stream.readBoolean();
				((Mover) this.staff.elementAt(i)).boosting = stream.readBoolean();
				((Mover) this.staff.elementAt(i)).coolingDown = stream.readBoolean();
				((Mover) this.staff.elementAt(i)).dancing = stream.readBoolean();
				((Mover) this.staff.elementAt(i)).zone = stream.readByte();
				((Mover) this.staff.elementAt(i)).kind = stream.readByte();
				((Mover) this.staff.elementAt(i)).col = stream.readByte();
				((Mover) this.staff.elementAt(i)).row = stream.readByte();
				((Mover) this.staff.elementAt(i)).stock = stream.readByte();
				((Mover) this.staff.elementAt(i)).variant = stream.readByte();
				((Mover) this.staff.elementAt(i)).task = stream.readInt();
				((Mover) this.staff.elementAt(i)).animStep = stream.readInt();
				((Mover) this.staff.elementAt(i)).progress = stream.readInt();
				((Mover) this.staff.elementAt(i)).progressRate = stream.readInt();
				((Mover) this.staff.elementAt(i)).frame = stream.readInt();
				((Mover) this.staff.elementAt(i)).animTick = stream.readInt();
				((Mover) this.staff.elementAt(i)).animIndex = stream.readInt();
				((Mover) this.staff.elementAt(i)).tileId = stream.readInt();
				((Mover) this.staff.elementAt(i)).cooldown = stream.readInt();
				((Mover) this.staff.elementAt(i)).returnDelay = stream.readInt();
				((Mover) this.staff.elementAt(i)).refillTimer = stream.readInt();
			}
			return;
		} catch (Exception ignored) {
		}
	}

	/**
	 * Does the exit work for the current state, then always moves to nextPhase. States other than
	 * 0, 1 and 3 only switch.
	 */
	public final void reset() {
		switch (this.phase) {
			case 0:
				this.loadingFrameImage = null;
				this.loadingBarImage = null;
				break;
			case 1:
				// Only true is copied, so a false latestClub leaves unlocked[0] as it was.
				if (this.latestClub) {
					GameState.nightSaved[0] = this.latestClub;
				}
				if (this.nextPhase != 3) {
					GameUtil.saveSlot(GameState.currentSlot + 1);
					GameUtil.saveSlot(GameState.currentSlot + 4);
				}
				break;
			case 3:
				if (this.latestClub) {
					GameState.nightPending = true;
					GameState.reputationPending = true;
				}
				// moneyReport[1] = [2] + [3]; [4] = [5] + ... + [10]; [0] = [1] + [4]. For
				// example, 2 and 3 with slots 5 to 10 summing to 10 give [1] = 5, [4] = 10, [0] =
				// 15.
				GameState.moneyReport[1] = GameState.moneyReport[2] + GameState.moneyReport[3];
				GameState.moneyReport[4] = 0;
				for (int i = 5; i < 11; i++) {
					GameState.moneyReport[4] += GameState.moneyReport[i];
				}
				GameState.moneyReport[0] = GameState.moneyReport[1] + GameState.moneyReport[4];
				// Unlike the achievement totals, statistics[0] is added to and never reset, so it
				// grows every time this runs.
				for (int i = 1; i < 8; i++) {
					GameState.reputationReport[0] += GameState.reputationReport[i];
				}
				GameState.nightSaved[0] = false;

				GameUtil.saveSlot(GameState.currentSlot + 1);
		}

		this.phase = this.nextPhase;
	}

	public final void release() {
		// The font is dropped unless suspended was set, and the flag is cleared either way.
		if (!this.suspended) {
			this.font = null;
		}
		this.suspended = false;
		GameState.setGameScreen(null);
	}

	// Replaces the PNG palette chunk with palette set 'variant' and recomputes the chunk CRC.
	private static Image createSpriteImage(byte[] bytes, int variant) {
		// Only the first 96 bytes get filled, so palette entries 32 to 255 stay zero and are
		// written back as black.
		byte[] palette = new byte[768];
		try {
			int pos = 0;
			// Bit offset 264 is byte 33, after the 8-byte PNG signature and the 25-byte IHDR
			// chunk; the next four bytes are the big-endian length of the palette chunk.
			int bitPos = 264;
			int dataLen = 0;
			for (int k = 0; k < 4; k++) {
				dataLen = (dataLen << 8) + (bytes[bitPos >> 3] & 0xFF);
				bitPos += 8;
			}
			int p = 0;
			for (int j = 0; j < 32; j++) {
				for (int s = 0; s < 24; s += 8) {
					// The shift binds after the addition, so this is byte 41 + 3*j + s/8. Byte 41
					// is the first data byte after the chunk's length and type, and set 'variant'
					// starts 96 bytes (32 RGB entries) further on.
					pos = 328 + j * 24 + s >> 3;
					palette[(p++)] = bytes[(pos + variant * 96)];
				}
			}
			int[] colors = new int[256];
			for (int j = 0; j < colors.length; j++) {
				colors[j] = ((0xFF & palette[(j * 3)]) << 16);
				colors[j] += ((0xFF & palette[(j * 3 + 1)]) << 8);
				colors[j] += (0xFF & palette[(j * 3 + 2)]);
			}

			// The whole chunk is rewritten from entry 0, so the chosen set lands at its start.
			// More than 256 entries overruns colors and ends in the catch with a null result.
			for (int j = 0; j < dataLen / 3; j++) {
				for (int s = 0; s < 24; s += 8) {
					pos = 328 + j * 24 + s >> 3;
					// s = 0, 8, 16 gives shifts of 16, 8 and 0, so red, green and blue are written
					// in that order.
					bytes[pos] = ((byte) (colors[j] >> 24 - s - 8));
				}
			}

			long crc = 4294967295L;
			// The CRC covers the chunk type (bytes 37 to 40) and the data, but not the length
			// field.
			for (int j = 37; j < dataLen + 41; j++) {
				long msg = crc ^ bytes[j];
				// Masking drops the sign extension of the byte so only its low eight bits enter
				// the step.
				msg &= 255L;
				for (int s = 0; s < 8; s++) {
					if ((msg & 1L) == 1L) {
						// 3988292384 is 0xEDB88320, the reflected CRC-32 polynomial that PNG uses.
						msg = 3988292384L ^ msg >> 1;
					} else {
						msg >>= 1;
					}
				}
				crc = msg ^ crc >> 8;
			}
			int checksum = (int) (crc ^ 0xFFFFFFFFL);

			// pos still points at the last data byte written above, so the CRC lands right after
			// the data, big-endian. This needs dataLen to be a positive multiple of 3.
			for (int s = 0; s < 32; s += 8) {
				pos++;
				bytes[pos] = ((byte) (checksum >> 32 - s - 8));
			}
			return Image.createImage(bytes, 0, bytes.length);
		} catch (Exception ignored) {
		}
		// Any exception, such as an index past the chunk, gives null.
		return null;
	}

	/**
	 * Quicksort of sortKeys over the inclusive range lo..hi. It swaps drawOrder alongside so each
	 * key stays paired with its entry, so both arrays must reach index hi. It is not stable, so
	 * equal keys may change order.
	 */
	private void sortByKey(int lo, int hi) {
		try {
			int i = lo;
			int j = hi;
			// The pivot is the middle element: (lo + hi) >> 1, since + binds before >>.
			int pivot = this.sortKeys[(lo + hi >> 1)];
			for (; ; ) {
				while (this.sortKeys[i] < pivot) {
					i++;
				}
				while (this.sortKeys[j] > pivot) {
					j--;
				}
				if (i <= j) {
					int tmpKey = this.sortKeys[i];
					this.sortKeys[i] = this.sortKeys[j];
					this.sortKeys[j] = tmpKey;

					int tmpSlot = this.drawOrder[i];
					this.drawOrder[i] = this.drawOrder[j];
					this.drawOrder[j] = tmpSlot;

					i++;
					j--;
				}
				if (i > j) {
					break;
				}
			}
			if (lo < j) {
				sortByKey(lo, j);
			}
			if (i < hi) {
				sortByKey(i, hi);
			}
		} catch (Exception e) {
			// Errors are printed and swallowed, leaving the range partly sorted.
			e.printStackTrace();
			System.out.println(new StringBuffer().append("ERREURE quicksort ").append(e.toString()).toString());
		}
	}

	static byte getZoneAt(GameScreen screen, int col, int row) {
		return screen.zoneAt(col, row);
	}

	static byte[] getSpriteVariants(GameScreen screen) {
		return screen.spriteVariants;
	}

	static byte[] getKindTags() {
		return kindTags;
	}

	static byte[] getSequenceData() {
		return sequenceData;
	}

	static byte[] getVariantCounts(GameScreen screen) {
		return screen.variantCounts;
	}

	static boolean isZoneBoosted(GameScreen screen, int zone) {
		return screen.hasBoostInZone(zone);
	}

	static boolean isDancerInZone(GameScreen screen, int zone) {
		return screen.hasDancerInZone(zone);
	}

	/**
	 * This reports toiletBusy, the field setToiletBusy writes.
	 */
	static boolean isToiletBusy(GameScreen screen) {
		return screen.toiletBusy;
	}

	static int findToiletCell(GameScreen screen, Actor actor, byte guestKind, byte step, int lastCell) {
		return screen.claimToiletCell(step, lastCell);
	}

    static boolean setToiletBusy(GameScreen screen, boolean value) {
        screen.toiletBusy = value;
        return value;
    }

	/**
	 * This writes markerIcon and returns the value passed in.
	 */
	static int setMarkerIcon(GameScreen screen, int value) {
		screen.markerIcon = value;
        return value;
	}

	static int addTileFor(GameScreen screen, byte zone, int group, int kind, int col, int row) {
		return screen.placeTile(group, kind, col, row);
	}

    static int findWalkableCell(GameScreen screen, Actor actor, byte guestKind, byte step, int lastCell) {
        return screen.claimWalkableCell(step, lastCell);
    }

    static boolean serveDrink(GameScreen screen, byte zone) {
        int size = screen.staff.size();
        // Only the first staff member matching zone, kind 11, not depleted and task -1 is
        // handled; the method returns after it.
        for(int i = 0; i<size; i++) {
            if(((Mover) screen.staff.elementAt(i)).zone == zone && ((Mover) screen.staff.elementAt(i)).kind == 11 && !((Mover) screen.staff.elementAt(i)).depleted && ((Mover) screen.staff.elementAt(i)).task == -1) {
                // A positive stock is spent one at a time, resetting task, animStep
                // and animTick and reporting true. Otherwise the barman places tile 14 on its own
                // cell, is marked depleted, and false is returned.
                if (((Mover) screen.staff.elementAt(i)).stock > 0) {
                    ((Mover) screen.staff.elementAt(i)).stock--;
                    ((Mover) screen.staff.elementAt(i)).task = 0;
                    ((Mover) screen.staff.elementAt(i)).animStep = 0;
                    ((Mover) screen.staff.elementAt(i)).animTick = 0;
                    return true;
                }
                else if (!((Mover) screen.staff.elementAt(i)).depleted) {
                    // The mover's col and row give the row-major index col + row * columns used for
                    // cellCodes.
                    int pos = ((Mover) screen.staff.elementAt(i)).col + ((Mover) screen.staff.elementAt(i)).row * columns;
                    // Each cellCodes byte is read unsigned and split by 12: the quotient is the
                    // cell kind, the remainder its variant. For example, byte -100 reads as 156,
                    // giving kind 13 and variant 0.
                    screen.placeTile((cellCodes[pos] & 0xff) / 12, 14, ((Mover)screen.staff.elementAt(i)).col, ((Mover)screen.staff.elementAt(i)).row);
                    ((Mover)screen.staff.elementAt(i)).depleted = true;
                }
                return false;
            }
        }
        return false;
    }

    static void grantReward(GameScreen screen, int guestKind, int morale) {
        screen.addReward(guestKind, morale);
    }

	static int findServiceSpot(GameScreen screen, int col, int row, int unused) {
		return neighborMatch(col, row, 6);
	}

	static int[] getTaskTimings() {
		return taskTimings;
	}

	static boolean isDancerUpgraded(GameScreen screen) {
		return screen.dancerUpgraded;
	}

	static boolean blockNearbyStaff(GameScreen game, Actor unit) {
		int dir;
		if ((dir = neighborMatch(unit.cellCol, unit.cellRow, 5)) != -1) {
			int cellIndex;
			int newCell;
			int moverIndex;
			// Only the low 16 bits of the match carry the direction index into dirOffsets.
			int index = dir & 0xFFFF;
			// Direction d reads dirOffsets[2d] and dirOffsets[2d + 1]. For example, d = 2 gives
			// (-1, 0), the cell to the left.
			int nextCol = unit.cellCol + dirOffsets[index << 1];
			int nextRow = unit.cellRow + dirOffsets[(index << 1) + 1];
			int size = game.staff.size();
			int idx = 0;
			// find the mover on the neighbouring cell that matches the unit's zone
			while(true) {
				if (idx < size) {
					if (((Mover) game.staff.elementAt(idx)).col == nextCol && ((Mover) game.staff.elementAt(idx)).row == nextRow && ((Mover) game.staff.elementAt(idx)).zone == unit.zone) {
						moverIndex = idx;
						break;
					}
					idx++;
					continue;
				}
				// -1 means no mover on that cell has zone equal to the unit's zone.
				moverIndex = -1;
				break;
			}
			if (moverIndex != -1) {
				cellIndex = unit.cellCol + unit.cellRow * columns;
				// Mover kinds 9, 10 and 8 place tiles 9, 16 and 17 on the unit's own cell. The
				// mover is assigned, keeps placeTile's result in tileId, and the unit becomes
				// blocking. Any other kind leaves everything unchanged.
				if (((Mover) game.staff.elementAt(moverIndex)).kind == 9) {
					newCell = game.placeTile((cellCodes[cellIndex] & 0xFF) / 12, 9, unit.cellCol, unit.cellRow);
					((Mover) game.staff.elementAt(moverIndex)).assigned = true;
					unit.blocking = true;
					((Mover) game.staff.elementAt(moverIndex)).tileId = newCell;
					return true;
				} else if (((Mover) game.staff.elementAt(moverIndex)).kind == 10) {
					newCell = game.placeTile((cellCodes[cellIndex] & 0xFF) / 12, 16, unit.cellCol, unit.cellRow);
					((Mover) game.staff.elementAt(moverIndex)).assigned = true;
					unit.blocking = true;
					((Mover) game.staff.elementAt(moverIndex)).tileId = newCell;
					return true;
				} else if (((Mover) game.staff.elementAt(moverIndex)).kind == 8) {
					newCell = game.placeTile((cellCodes[cellIndex] & 0xFF) / 12, 17, unit.cellCol, unit.cellRow);
					((Mover) game.staff.elementAt(moverIndex)).assigned = true;
					unit.blocking = true;
					((Mover) game.staff.elementAt(moverIndex)).tileId = newCell;
					return true;
				}
			}
			return false;
		}
		return false;
	}

	static void updateUnit(GameScreen game, Actor unit) {
        int neighborCol;
        int neighborRow;
		int partner;
		int quarrelTile;
		int fightTile;
		if (unit.alive) {
			int action;
			// Action 0 skips every neighbour and own-cell action below; the later morale and
			// fight checks still run.
			if ((action = GameUtil.pickWeighted(1000, eventWeights)) != 0) {
				int cellGroup = (cellCodes[unit.cellCol + unit.cellRow * columns] & 255) / 12;
				int cellType = (cellCodes[unit.cellCol + unit.cellRow * columns] & 255) % 12;
				int dropSpot;
				if ((dropSpot = neighborDropSpot(unit.cellCol, unit.cellRow)) != -1) {
					// high byte: neighbour cell type, low byte: direction index
					int dropType = dropSpot >> 8;
					int dropDir = dropSpot & 255;
					// Actions 3 and 2 split on whether the unit's own cell group is 1 or 2, so at
					// most one of them fires for a neighbour of type 8.
					if (action == 3 && dropType == 8 && cellGroup != 1 && cellGroup != 2) {
						game.placeTile(cellGroup, action, unit.cellCol + dirOffsets[dropDir << 1], unit.cellRow + dirOffsets[(dropDir << 1) + 1]);
					}
					else if (action == 2 && dropType == 8 && (cellGroup == 1 || cellGroup == 2)) {
						game.placeTile(cellGroup, action, unit.cellCol + dirOffsets[dropDir << 1], unit.cellRow + dirOffsets[(dropDir << 1) + 1]);
					}
					else if (action == 4 && dropType == 3) {
						game.placeTile(cellGroup, action, unit.cellCol + dirOffsets[dropDir << 1], unit.cellRow + dirOffsets[(dropDir << 1) + 1]);
					}
					else if (action == 1 && dropType == 3) {
						game.placeTile(cellGroup, action, unit.cellCol + dirOffsets[dropDir << 1], unit.cellRow + dirOffsets[(dropDir << 1) + 1]);
					}
				}
				// Excitement needs own-cell type 4 and is one-way here; the quarrel step below
				// requires an already excited unit.
				if (action == 8 && !unit.quarrelling && !unit.excited && cellType == 4) {
					game.placeTile(cellGroup, action, unit.cellCol, unit.cellRow);
					unit.excited = true;
					unit.statusIcon = 5;
				}
				else if (action == 6 && unit.excited && !unit.quarrelling && (partner = game.neighborUnit(unit.cellCol, unit.cellRow)) != -1 && !((Actor) game.units.elementAt(partner)).quarrelling && (quarrelTile = game.convertTileAt(6, unit.cellCol, unit.cellRow)) != -1) {
					unit.quarrelling = true;
					unit.statusIcon = 6;
					unit.tileId = quarrelTile;
					((Actor) game.units.elementAt(partner)).quarrelling = true;
					((Actor) game.units.elementAt(partner)).statusIcon = 6;
					((Actor) game.units.elementAt(partner)).tileId = quarrelTile;

				}
			}
			// A pair whose linked tile a mover is already working on does not start a fight.
			boolean handled = false;
			if (unit.quarrelling) {
				int size = game.staff.size();
				for (int i = 0; i < size; i++) {
					if (((Mover) game.staff.elementAt(i)).tileId == unit.tileId) {
						handled = true;
						break;
					}
				}
			}
			// moveCount advances only while the unit is excited, quarrelling, not fighting and not handled,
			// because the && chain stops earlier otherwise.
			if (!handled && unit.excited && unit.quarrelling && !unit.fighting && unit.moveCount++ > 10 && (fightTile = game.convertTileAt(7, unit.cellCol, unit.cellRow)) != -1) {
				game.startFight(fightTile);
				unit.fightShown = true;
			}

            int cellAt;
			// Only these neighbour values reset moodIcon to 0; any other value clears it to
			// -1 unless it is 5 or 6 or the unit is atCloakroom.
			if ((cellAt = game.neighborPiece(unit.cellCol, unit.cellRow) & 255) == 4 || cellAt == 1 || cellAt == 5 || cellAt == 6 || cellAt == 7 || cellAt == 8 || cellAt == 3) {
				// moodIcon 5 is never overwritten here, and moodBlink 16 applies only when
				// switching from a non-zero action.
				if (unit.moodIcon != 5) {
					if (unit.moodIcon != 0) {
						unit.moodBlink = 16;
					}
					unit.moodIcon = 0;
                    neighborCol = game.lastNeighborCol;
                    neighborRow = game.lastNeighborRow;
                    int size = game.tiles.size();
                    boolean hit = false;
                    int idx = 0;
                    // look for a visible tile on the last neighbour examined
                    while (true) {
                        if(idx < size){
                            // Tiles are compared by col against the neighbour's column and by row
                            // against its row; hidden tiles never count.
                            if(((Tile) game.tiles.elementAt(idx)).col == neighborCol && ((Tile) game.tiles.elementAt(idx)).row == neighborRow && ((Tile) game.tiles.elementAt(idx)).visible){
                                hit = true;
                                break;
                            }
                            idx++;
                        }
                        else{
                            break;
                        }
                    }
					if(hit){
                        // A visible tile on that neighbour changes morale by -10 through
                        // LevelLoader.clampPercent.
                        unit.morale = LevelLoader.clampPercent(unit.morale, -10);
                    }

				}
			}
			else if (unit.moodIcon != 6 && unit.moodIcon != 5 && !unit.atCloakroom) {
				unit.moodIcon = -1;
			}
			// A unit whose last action was 3 resumes action 3 next to a chain neighbour, with a +2
			// morale change, unless action 5 is pending.
			if (unit.moodIcon != 5 && unit.currentStep == 3 && (unit.moodIcon == -1 || unit.moodIcon == 3) && game.hasChainNeighbor(unit.cellCol, unit.cellRow)) {
				unit.moodIcon = 3;
				unit.morale = LevelLoader.clampPercent(unit.morale, 2);
			}
		}
	}
}
