package com.SELVALIA;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScreen implements Screen {
    /**
     * Pairs of x and y pixel shifts read at index icon << 1 and (icon << 1) + 1, so the table
     * holds 23 pairs. drawMarkerIcon indexes it by wall icon 11 to 13 or 19, and the tile-piece
     * case of drawSortedEntries uses pairs 0 to 3 for piece kinds 1 to 4. For example, icon 19
     * reads entries 38 and 39, a shift of 6, 0, and piece kind 2 reads pair 1, a shift of 0, -27.
     */
    private static final int[] ICON_OFFSETS = {4, 0, 0, -27, 0, -27, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 6, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Pointer shifts per piece kind, read as a pair at kind << 1, which gives 24 pairs for kinds 0
     * to 23. drawMenu zeroes the x part for the gate kinds 19 and 20 when gateSide is 1. It
     * negates the x part for kinds 18, 22 and 23 when marker 5 sits on the top wall. Kind 19, for
     * example, reads 13, -62.
     */
    private static final int[] POINTER_OFFSETS = {0, 0, 0, -6, 0, -33, 0, -24, 0, -6, 0, -42, 0, -42, 0, -42, 0, -42,
            0, -42, 0, -42, 0, 0, 0, 0, 0, 0, 0, -33, 0, -8, 0, -42, 0, -42, -16, 14, 13, -62, 13, -62, 0, -33, -16, 14,
            -16, 14};
    /**
     * Sprite shifts per unit sprite type, as pairs at type << 1 for types 0 to 11. Monsters add
     * the pair as it is. Towers negate the x part unless flipped, so type 7 (entries 14 and 15, -8
     * and -32) moves 8 pixels right when not flipped.
     */
    private static final int[] UNIT_OFFSETS = {0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, -8, -32, 0, 0, 0, 4, 0, 4, 0,
            -6};
    /**
     * Vertical bob for the menu pointers, picked by frameCounter % 6, so each pointer cycles
     * through these six heights.
     */
    private static final int[] BOB_OFFSETS = {-4, -6, -7, -7, -6, -4};
    /**
     * Hint text id per menu category 0 to 22, where -1 means no hint. runGameTick reads it for the
     * highlighted main-menu item. For the arrow categories 21 and 22, the value is then replaced
     * by 126, 127 or 128, chosen from the link byte of that side.
     */
    private static final int[] CATEGORY_HINTS = {-1, 108, 108, 107, 107, 110, 110, 110, 111, 111, 112, 112, 113, 114,
            -1, -1, -1, -1, -1, -1, -1, 126, 127};
    /**
     * Indexed by piece kind 0 to 23, like PIECE_ICONS, MARKER_ICONS, KIND_SPRITES and
     * KIND_TOWER_TYPES.
     */
    private static final int[] PIECE_HINTS = {-1, 115, 131, 131, 115, 116, 117, 116, 117, 119, 120, 119, 115, 119, 118,
            134, 116, 116, 125, 122, 121, 133, 123, 124};
    /**
     * menuSprite frame drawn for each main-menu category, indexed like CATEGORY_HINTS. The arrow
     * categories 21 and 22 both use frame 0, and drawMenu mirrors the right one through the item's
     * mirrored column.
     */
    private static final byte[] CATEGORY_FRAMES = {-1, 2, 2, 3, 3, 6, 6, 6, 5, 5, 4, 4, 7, 8, -1, -1, -1, -1, -1, 1, 1,
            0, 0};
    /**
     * iconSprite frame per piece kind. drawPieceBox indexes it by the piece's kind, while
     * drawProgress and drawMarkerProgress index it by the tower's task. That task holds the kind
     * of the piece taken, or 18 for a running type-7 tower, which shows frame 2.
     */
    private static final byte[] PIECE_ICONS = {0, 11, 4, 4, 10, 6, 6, 7, 5, 3, 9, 5, 10, 5, 14, 8, 6, 6, 2, 17, 16, 3,
            1, 0};
    /**
     * Blinking overlay frame per icon for drawMarkerIcon. Only icons 11 to 13 reach the blink
     * branch, and they draw frames 22, 12 and 15 over the base icon.
     */
    private static final byte[] MARKER_ICONS = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 22, 12, 15, 0, 0, 0, 0, 2, 0, 0, 0, 0,
            0};
    /**
     * Maps a tile code (tileCodes value / 12) to a group for isWalkable and findRestTile; codes
     * mapped to -1 belong to no group. The 21 entries cover codes 0 to 20. For example, a tile
     * value of 63 has code 5, which is group 3.
     */
    private static final int[] ZONE_GROUPS = {-1, 1, 1, 2, 2, 3, 3, 3, 4, 4, 5, 5, 0, 6, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Image id per sprite index, loaded with GraphicsUtil.loadImage in group 23. Wave kinds index
     * it directly. placeUnits adds 5 for an upgraded unit, so type 8 reads entry 8 normally and
     * entry 13 when upgraded.
     */
    private static final int[] UNIT_IMAGE_IDS = {82, 83, 84, 85, 86, 87, 88, 89, 90, 92, 94, 96, 0, 91, 93, 95, 97};
    /**
     * Icon frame drawn on the small bar above a tower whose assigned flag is set.
     */
    private static final int[] BUSY_ICON = {18};
    /**
     * Tile step per direction code as an x, y pair at direction << 1: 0 is y - 1, 1 is y + 1, 2 is
     * x - 1 and 3 is x + 1. This is the same order in which findNeighborTile, findFreeNeighbor and
     * neighborPieceAt test neighbours, so their direction codes index straight into it.
     */
    private static final int[] DIRECTION_OFFSETS = {0, -1, 0, 1, -1, 0, 1, 0};
    /**
     * Frame sequence for the type-11 task 100 animation. runGameTick holds each frame for five
     * ticks, and the -1 at the end finishes the task.
     */
    private static final int[] STOCK_ANIM = {0, 1, 2, 2, 1, -1};
    /**
     * Nine pairs of frame and flip flag. animIndex steps by 2 and wraps at 18, so entry animIndex
     * + 1 is always the flip flag of the frame at animIndex.
     */
    private static final int[] WALK_ANIM = {1, 0, 2, 0, 1, 0, 2, 0, 1, 1, 2, 1, 1, 1, 2, 1, 1, 1};
    /**
     * Per-kind sprite table handed out through getKindSprites; nothing in this class reads it
     * directly.
     */
    private static final byte[] KIND_SPRITES = {0, 13, 15, 15, 11, 10, 12, 1, 16, 5, 9, 7, 8, 8, 4, 4, 5, 5, 5, 10, 10,
            10, 10, 10};
    /**
     * Tower type per piece kind, handed out through getKindTowerTypes. Its values are the tower
     * types updated in runGameTick (7 to 11), plus 13 for kinds 19 and 20; drawMenu treats tower
     * type 13 as always usable.
     */
    private static final byte[] KIND_TOWER_TYPES = {-1, 10, 11, 10, 10, 9, 9, 9, 9, 10, 10, 9, 10, 9, 11, 8, 9, 9, 7,
            13, 13, 11, 7, 7};
    /**
     * One row per map, with four bytes per zone at zone << 2: left link, left zone, right link,
     * right zone, where -1 means no neighbour on that side. runGameTick switches currentZone to
     * the zone byte and picks hint 126 to 128 from the link byte. drawMenu lists pieces whose zone
     * equals the link byte in the side columns. For example, the row {-1, -1, 1, 1, 0, 0, -1, -1}
     * gives zone 0 a right neighbour 1 and zone 1 a left neighbour 0.
     */
    private static final byte[][] ZONE_LINKS = {{-1, -1, -1, -1}, {-1, -1, 1, 1, 0, 0, -1, -1},
            {-1, -1, 1, 1, 0, 0, -1, -1}, {-1, -1, 1, 1, 0, 0, -1, -1}, {1, 1, -1, -1, -1, -1, 0, 0},
            {1, 1, -1, -1, -1, -1, 0, 0}, {1, 1, -1, -1, -1, -1, 0, 0}, {1, 1, -1, -1, -1, -1, 0, 0},
            {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0}, {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0},
            {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0}, {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0}, {-1, -1, 1, 1, 0, 0, -1, -1},
            {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0}, {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0},
            {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0}, {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0},
            {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0}, {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0},
            {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0}, {2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0}};
    /**
     * Weights passed together with 1000 to GraphicsUtil.pickWeighted. updateMonster treats a
     * result of 0 as no event and reacts to events 1, 2, 3, 4, 6 and 8.
     */
    private static final int[] EVENT_WEIGHTS = {8, 2, 8, 3, 8, 1, 7, 4, 11, 8, 14, 6, 1000, 0};
    /**
     * Task durations in seconds, either turned into a per-tick rate by rateFor or multiplied by 14
     * into tick timers, plus some happiness deltas. For dispatched kinds, the upgraded duration
     * sits 15 entries after the normal one (kind 1 uses 9 or 24). Entries 60 to 65 are the
     * traveler's rate, return delay and happiness, normal then upgraded; 66 to 81 belong to the
     * stock tower and 87 to 89 to the type-7 tower. For example, TASK_TIMINGS[9] is 7, so rateFor
     * gives 1000 / 98 = 10 and the task lasts about 100 ticks.
     */
    private static final int[] TASK_TIMINGS = {6, 0, 0, 7, 0, 0, 7, 0, 0, 7, 0, 0, 9, 0, 0, 5, 0, 0, 5, 0, 0, 7, 0, 0,
            5, 0, 0, 7, 0, 0, 6, 0, 0, 6, 0, 0, 7, 0, 0, 7, 0, 0, 9, 0, 0, 4, 0, 0, 4, 0, 0, 5, 0, 0, 5, 0, 0, 7, 0, 0,
            10, 10, 30, 12, 5, 50, 8, 10, 30, 7, 0, 0, 6, 0, 0, 5, 3, 30, 5, 0, 0, 4, 0, 0, 0, 0, -20, 12, 10, 30};
    /**
     * Reward base amounts, five per item, indexed item * 5 + levelIndex, which gives 8 items for
     * levels 0 to 4. For example, reward(7, 100) on level 0 reads index 35 and adds 5.
     */
    private static final int[] REWARDS = {60, 120, 320, 640, 1280, 60, 120, 320, 640, 1280, 68, 136, 272, 544, 1088,
            68, 136, 272, 544, 1088, 52, 104, 208, 416, 832, 80, 120, 320, 640, 1280, 200, 400, 800, 1600, 3200, 5, 10,
            20, 40, 80};
    /**
     * Cost per item and level at item * 5 + levelIndex, which gives 15 items for levels 0 to 4.
     * pay subtracts the value, so pay(4) on level 0 reads index 20 and removes 50.
     */
    private static final int[] COSTS = {0, 10, 20, 40, 80, 3, 5, 10, 20, 40, 3, 5, 10, 40, 80, 10, 20, 40, 60, 100, 50,
            100, 110, 160, 200, 20, 60, 120, 240, 480, 10, 40, 80, 160, 320, 15, 50, 100, 200, 400, 20, 60, 120, 240,
            480, 20, 60, 120, 240, 480, 40, 100, 200, 400, 800, 30, 80, 160, 320, 640, 40, 80, 160, 320, 640, 40, 100,
            200, 400, 800, 0, 20, 0, 0, 0};
    /**
     * Written by neighborPieceAt before each neighbour test. When that call returns a piece, these
     * name the piece's tile, and updateMonster reads them right after the call.
     */
    private int lastTileX;
    private int lastTileY;
    /**
     * Current phase: 0 is loading, 1 is playing and 3 is finished. Apart from init resetting it to
     * 0, it changes only in onExit, which copies nextState; the per-tick code writes only
     * nextState.
     */
    private int state;
    private int nextState;
    private boolean resumed;
    /**
     * Set by suspend(1) and by the command -6 path in nextCommand. While it is set, nextCommand
     * only stops sound and returns 24, and dispose keeps the loaded sprites.
     */
    private boolean paused;
    private TextRenderer textRenderer;
    private int lineHeight;
    /**
     * Latest key code from keyPressed. runGameTick reads -3, -4, -5 and -7 and nextCommand handles
     * -6. It is cleared after every nextCommand call, so a held key acts on one tick only.
     */
    private int command;
    private int screenWidth;
    private int screenHeight;
    private int viewWidth;
    private int viewHeight;
    private int halfViewHeight;
    /**
     * Index of the next runLoadStep case, from 0 to 18. paint fills loadStep / 18 of the loading
     * bar. The index advances only when a step finishes without an exception.
     */
    private int loadStep;
    private Image tileImage;
    private Image markerImage;
    private Image propImage;
    private Image wallDecorImage;
    private Sprite[][] unitSprites;
    private Sprite statusSprite;
    private Sprite moodSprite;
    private Sprite pieceSprite;
    private Sprite menuSprite;
    private Sprite iconSprite;
    private Sprite boxSprite;
    private Sprite pointerSprite;
    private Image cursorImage;
    private Image progressBarImage;
    private Image loadingFrame;
    private Image loadingBar;
    private Image alertImage;
    private Image headerImage;
    private int headerWidth;
    private int headerHeight;
    /**
     * Set in paint to 146 plus the header height. The header and clock are drawn, and panelTop is
     * 15, only while viewHeight is above this value; otherwise panelTop is 0.
     */
    private int headerThreshold;
    private int statusWidth;
    private int statusHeight;
    private int moodHeight;
    protected static short unusedShort;
    /**
     * Map size in tiles. A tile index is x + y * mapWidth, and it splits back as x = index %
     * mapWidth and y = index / mapWidth; the per-tile arrays use this layout.
     */
    protected static int mapWidth;
    protected static int mapHeight;
    protected static int tileWidth;
    protected static int tileHeight;
    protected static int markerWidth;
    protected static int markerHeight;
    protected static int propCount;
    protected static int wallDecorCount;
    private int tileMinX;
    private int tileMinY;
    private int tileMaxX;
    private int tileMaxY;
    private int zoneCount;
    /**
     * Picture column in the tile strip for each tile; only drawTiles reads it.
     */
    protected static byte[] tileTypes;
    /**
     * Logic byte per tile, read unsigned: value / 12 is the tile code and value % 12 the tile
     * type, so 185 is code 15, type 5. Code 12 is what hasFreeEntrance scans for, and codes 14, 15
     * and 16 are the home tiles that towers of types 9, 8 and 10 return to.
     */
    protected static byte[] tileCodes;
    /**
     * Wall marker frame per column along the top wall (X) and per row along the left wall (Y).
     * drawGridMarkers draws them and records where frames 4, 5 and 8 appear.
     */
    protected static byte[] gridMarkersX;
    protected static byte[] gridMarkersY;
    /**
     * Props as four-byte records: rect index, x, y and mirrored flag. propRects and wallDecorRects
     * hold seven-byte records whose first byte is skipped, followed by srcX, srcY, width, height
     * and signed x and y offsets.
     */
    protected static byte[] propData;
    /**
     * Wall decor as six-byte records: rect index, top-wall flag, position along the wall, level, a
     * skipped byte, and level count.
     */
    protected static byte[] wallDecorData;
    protected static byte[] propRects;
    protected static byte[] wallDecorRects;
    /**
     * Parallel arrays rebuilt on every paint by buildDrawOrder. sortKeys holds the depth keys and
     * sortIndex the matching drawOrder positions; sortDrawOrder swaps both together, so sortIndex
     * ends in key order.
     */
    private int[] sortKeys;
    private int[] sortIndex;
    /**
     * Per zone: min x, min y, max x, max y, then the centre tile x and y, which paint uses to
     * place the view origin.
     */
    protected static byte[][] zoneBounds;
    /**
     * Per zone, the menu categories that can appear in its main menu, in display order. slotFilled
     * and slotCount record which of them have an available piece in that zone this tick.
     */
    protected static byte[][] slotIds;
    /**
     * SortEntry list rebuilt on every paint. Each entry names a prop, tower, monster or piece
     * tile, with its layer in kind.
     */
    private static Vector drawOrder;
    /**
     * Screen x of the horizontal centre and y of the top of the first visible tile (tileMinX,
     * tileMinY), computed in paint. Every isometric position is an offset from this point.
     */
    private int originX;
    private int originY;
    /**
     * Bytes read in load step 1 and handed to other classes through getBehaviorTable. If the read
     * fails, the previous table stays.
     */
    private static byte[] behaviorTable;
    /**
     * Incremented once per tick. Blinking tests frameCounter & 7 against 3 or 4, and the pointer
     * bob uses frameCounter % 6.
     */
    private int frameCounter;
    private int menuItemCount;
    /**
     * Ten rows of eleven ints filled by setMenuItem. Category 0 in column 0 marks a row as unused
     * after runGameTick resets the menu.
     */
    private int[][] menuItems;
    /**
     * Wall index and side (0 for the top wall, 1 for the left wall) of the last visible marker
     * with frame 8, 4 or 5. drawGridMarkers finds them on every paint and resets them to -1 first.
     * Task bars and pointers of marker-bound kinds are placed at these positions later in the same
     * paint.
     */
    private int marker8Index;
    private int marker8Side;
    private int marker4Index;
    private int marker4Side;
    private int marker5Index;
    private int marker5Side;
    /**
     * Text id for the hint box, chosen each tick by runGameTick, where -1 means none. paint copies
     * it to hintShownId when it changes.
     */
    private int hintTextId;
    /**
     * Y position of the menu row: 15 when the header is shown, 0 otherwise.
     */
    private int panelTop;
    /**
     * Level length and the on-screen clock. Each tick adds timeStep to elapsed and clockTime until
     * elapsed reaches levelDuration, and then the level ends. clockTime restarts from 0 after
     * passing 1209600.
     */
    private int levelDuration;
    private int clockTime;
    private int timeStep;
    private char[] hintChars;
    private boolean selectionMade;
    /**
     * 0 shows the zone's categories and arrows; 1 lists the available pieces of selectedCategory
     * in currentZone.
     */
    private int menuLevel;
    private int menuIndex;
    /**
     * Set once the wave table has been run through; from then on the spawn block is skipped.
     */
    private boolean spawnDone;
    private boolean restroomOccupied;
    /**
     * Icon drawn at wall marker 4 while it is nonzero. It is set through setMarkerIcon and cleared
     * when a type-9 or type-10 tower finishes task 11, 12 or 13 on a monster's tile.
     */
    private int markerIcon;
    /**
     * True while the gate piece is kind 20, and spawning waits while it is set. gateState 19 makes
     * drawGridMarkers draw the gate icon.
     */
    private boolean gateClosed;
    private int gateState;
    private int currentZone;
    private int elapsed;
    /**
     * Counts ticks; spawnClock advances each time spawnTick passes 14. Wave entries fall due
     * against spawnClock.
     */
    private int spawnTick;
    private int spawnClock;
    private int spawnInterval;
    private int waveIndex;
    /**
     * Number of wave entries from waveIndex onward whose due time is already below spawnClock. It
     * lowers a new monster's starting happiness and is appended to hint 113.
     */
    private int pendingSpawns;
    private Vector pieces;
    private Vector monsters;
    private Vector towers;
    protected static boolean[][] slotFilled;
    /**
     * 1 where a monster or tower has claimed a tile, 0 where the tile is free. It is sized in load
     * step 2 from tileCodes.length.
     */
    private static byte[] tileOccupied;
    /**
     * Per tile, (group << 8) + kind of the piece drawn there, or 0 for none. addPiece does not
     * write kind 21 here.
     */
    private static short[] tilePieces;
    protected static int[] slotCount;
    private int spareCounter;
    private int selectedCategory;
    /**
     * Index in pieces of the highlighted submenu entry, or -1. drawMenu writes it on every paint
     * and the next runGameTick reads it.
     */
    private int selectedPiece;
    private boolean selectedUsable;
    /**
     * Wall index and side of the gate icon, taken from TileData.entrances in load step 2.
     * drawMarkerIcon and drawMenu use them.
     */
    private int gateTile;
    private int gateSide;
    /**
     * Refreshed each tick for currentZone. A working tower speeds up the walk animation of
     * behavior-2 monsters, and a traveling tower lets behavior-4 monsters animate at all.
     */
    private boolean zoneHasWorker;
    private boolean zoneHasTraveler;
    private boolean travelerUpgraded;
    /**
     * While set, jingleTimer counts down once per tick, and sound 0 restarts when it reaches 0. A
     * type-7 task starts it with 182 ticks.
     */
    private boolean jingleActive;
    private int jingleTimer;
    private int savedIntA;
    private int savedIntB;
    /**
     * Number of mode-1 wave spawns so far, capped by LevelTable.limitedSpawnCount.
     */
    private int limitedSpawns;
    /**
     * Per sprite type, a variant number from 0 to 2 cycled as units and wave kinds are loaded.
     * variantCounts counts the loads of each type, up to 3. Other classes reach both through the
     * static getters.
     */
    private byte[] spriteVariants;
    private byte[] variantCounts;
    private int hintShownId;
    private int hintLastId;
    /**
     * hintScroll is measured in 1/256 pixel. hintDelay is the number of frames to wait before
     * scrolling starts, and hintWidth is the pixel width of the shown text. hintPad is only saved
     * and loaded.
     */
    private int hintScroll;
    private int hintDelay;
    private int hintPad;
    private int hintWidth;
    /**
     * Main-menu index at the last select, restored when command -7 leaves the submenu.
     */
    private int savedMenuIndex;
    /**
     * Set to 1 or 2 after moving to the left or right zone. The next tick resets menuIndex to 0
     * and sets this back to -1.
     */
    private int zoneSwitch;
    /**
     * Level number 0 to 4, used as the column in COSTS and REWARDS and in the TileData lookups.
     */
    private byte levelIndex;
    private int mapIndex;
    private boolean latestLevel;
    /**
     * Five unit totals for this level from GameData, read by placeUnits.
     */
    private byte[] unitCounts;
    /**
     * Upgrade flag per unit, indexed by tower type minus 7.
     */
    private boolean[] unitUpgrades;
    private int money;
    private char[] moneyText;
    /**
     * Public and static, so it is shared by every instance; saveState and loadState write and read
     * it.
     */
    public static int lastPieceId = 0;
    /**
     * Set by init mode 3. The load steps then restore from the save slot instead of creating a
     * fresh gate, units and spawn state.
     */
    private boolean loadingSaved;

    public final void keyPressed(int command) {
        this.command = command;
    }

    /**
     * Any key release clears the command, whichever key it was.
     */
    public final void keyReleased(int key) {
        command = 0;
    }

    /**
     * Uses the whole screen as the view; halfViewHeight is the y at which paint places the loading
     * frame.
     */
    @Override
    public final void sizeChanged(int screenWidth, int screenHeight, int mode) {
        GraphicsUtil.setScreenSize(screenWidth, screenHeight);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.viewWidth = screenWidth;
        viewHeight = screenHeight;
        halfViewHeight = viewHeight / 2;
    }

    /**
     * Only mode 1 pauses; other modes leave paused unchanged.
     */
    public final void suspend(int mode) {
        if (mode == 1) {
            paused = true;
        }
    }

    /**
     * Mode 1 resumes and leaves every level field untouched. Any other mode rebuilds the lists,
     * sprite tables and menu state and reads this level's data from GameData. Mode 3 restarts
     * loading from a save, and mode 0 starts a fresh level with money 0. Other modes keep the
     * earlier values of state and loadingSaved.
     */
    public final void init(int mode) {
        GameData.setActiveScreen(this);
        resumed = mode == 1;
        paused = false;
        if (!resumed) {
            savedMenuIndex = -1;
            zoneSwitch = -1;
            selectedPiece = -1;
            selectedUsable = false;
            spareCounter = 0;
            pieces = new Vector();
            monsters = new Vector();
            towers = new Vector();
            unitSprites = new Sprite[12][3];
            spriteVariants = new byte[12];
            variantCounts = new byte[12];
            selectionMade = false;
            menuLevel = 0;
            menuIndex = 0;
            menuItemCount = 0;
            menuItems = new int[10][11];
            textRenderer = GraphicsUtil.getTextRenderer();
            lineHeight = textRenderer.getLineHeight();
            panelTop = 15;
            levelIndex = GameData.currentLevel;
            latestLevel = GameData.currentLevel == GameData.latestLevel;
            mapIndex = GameData.levelMaps[GameData.currentLevel];
            unitCounts = GameData.unitCounts[GameData.currentLevel];
            // Index c of unitUpgrades is tower type 7 + c. So type 11 takes GameData column 0,
            // type 10 column 1, type 9 column 2, type 8 column 3 and type 7 column 4.
            unitUpgrades = new boolean[5];
            unitUpgrades[4] = GameData.upgrades[GameData.currentLevel][0];
            unitUpgrades[1] = GameData.upgrades[GameData.currentLevel][3];
            unitUpgrades[0] = GameData.upgrades[GameData.currentLevel][4];
            unitUpgrades[3] = GameData.upgrades[GameData.currentLevel][1];
            unitUpgrades[2] = GameData.upgrades[GameData.currentLevel][2];
            frameCounter = 0;
            if (mode == 3) {
                state = 0;
                loadingSaved = true;
            } else if (mode == 0) {
                state = 0;
                loadingSaved = false;
                money = 0;
            }
            moneyText = LevelTable.formatMoney(money);
        }
        // nextState starts equal to state, so onExit keeps the same phase unless a step or tick
        // asks for a change.
        nextState = state;
        SoundPlayer.play(0, -1);
    }

    /**
     * Resets fonts and the view size, then prepares the current phase: loading images and step 0
     * for state 0, or an empty hint box for state 1.
     */
    public final void onEnter() {
        GraphicsUtil.setFont(0);
        sizeChanged(GraphicsUtil.getScreenWidth(), GraphicsUtil.getScreenHeight(), GraphicsUtil.getScreenMode());
        GraphicsUtil.setFont(1);
        GraphicsUtil.setMode(2);
        command = 0;
        GraphicsUtil.setSoftKeys(2, -1);
        switch (state) {
            case 0:
                loadingFrame = GraphicsUtil.loadImage(78, 21);
                loadingBar = GraphicsUtil.loadImage(79, 21);
                loadStep = 0;
                return;
            case 1:
                if (latestLevel) {
                    GameData.progressFlags[0] = true;
                }
                hintShownId = 0;
                hintLastId = -1;
                hintScroll = 0;
                hintDelay = 14;
                hintPad = 0;
                hintChars = null;
                break;
            default:
                break;
        }
    }

    /**
     * Runs one step of the current phase and returns its result: 1 from runLoadStep or runGameTick
     * when nextState was set, 29 in state 3 and 0 otherwise. When paused, or when command is -6,
     * it stops the sound, sets paused and returns 24 without running a step.
     */
    public final int nextCommand() {
        int result = 0;
        if (!paused && command != -6) {
            switch (state) {
                case 0:
                    result = runLoadStep();
                    break;
                case 1:
                    result = runGameTick();
                    break;
                case 3:
                    result = 29;
                    break;
                default:
                    break;
            }
            // Clearing here limits each key press to one tick.
            command = 0;
            return result;
        }
        SoundPlayer.stop();
        paused = true;
        return 24;
    }

    /**
     * Does the work of case loadStep and then advances it, so one call performs one step. Steps 1
     * to 4, 6, 8, 10, 12, 14, 16 and 18 do work and the others only advance, which spreads loading
     * over 19 calls. Step 18 sets nextState to 1 and returns 1. If a step throws, the outer catch
     * skips loadStep++, so the same step runs again on the next call.
     */
    private int runLoadStep() {
        int result = 0;
        try {
            switch (loadStep) {
                case 1:
                    // loadLevel runs one step before loadMap. A failure reading the behavior table
                    // is ignored, so step 1 still advances.
                    LevelTable.loadLevel(levelIndex, mapIndex);
                    try {
                        behaviorTable = ImageLoader.loadBytes(LevelTable.mapResources[mapIndex], 15 + levelIndex);
                    } catch (Exception ex) {
                    }
                    break;
                case 2:
                    LevelTable.loadMap(levelIndex, mapIndex);
                    zoneCount = LevelTable.zoneCount;
                    // Both arrays match tileCodes in length. They must exist before step 3
                    // restores a save into them and before any piece is added.
                    tileOccupied = new byte[tileCodes.length];
                    tilePieces = new short[tileCodes.length];
                    if (!loadingSaved) {
                        restroomOccupied = false;
                        markerIcon = 0;
                        gateClosed = false;
                        gateState = 0;
                        currentZone = 0;
                        // TileData.entrances holds four values per map: gate x, gate y, the gate's
                        // wall index and its wall side. A -1 in x or y skips the gate piece and
                        // leaves gateTile and gateSide unchanged.
                        int gateX = TileData.entrances[mapIndex << 2];
                        int gateY = TileData.entrances[(mapIndex << 2) + 1];
                        if (gateX != -1 && gateY != -1) {
                            int tile = gateX + gateY * mapWidth;
                            // The gate starts as piece kind 19 in the group of its tile; choosing
                            // it in the menu toggles it to 20 and back.
                            addPiece((tileCodes[tile] & 0xff) / 12, 19, gateX, gateY);
                            gateTile = TileData.entrances[(mapIndex << 2) + 2];
                            gateSide = TileData.entrances[(mapIndex << 2) + 3];
                        }
                    }
                    break;
                case 3:
                    if (loadingSaved) {
                        // The save is read here, after step 2 has allocated tileOccupied and
                        // tilePieces and before step 16 places units with restoring set.
                        GraphicsUtil.loadSlot(GameData.currentSlot + 4);
                    }
                    break;
                case 4:
                    tileImage = GraphicsUtil.loadImage(TileData.tileImageIds[levelIndex], 15 + levelIndex);
                    markerImage = GraphicsUtil.loadImage(TileData.markerImageIds[levelIndex], 15 + levelIndex);
                    break;
                case 6:
                    propImage = GraphicsUtil.loadImage(80, 22);
                    propImage = GraphicsUtil.loadImage(80, 22);
                    wallDecorImage = GraphicsUtil.loadImage(81, 22);
                    break;
                case 8:
                    // The frame sizes are cached for placing the status and mood icons above
                    // monsters in drawSortedEntries.
                    statusSprite = new Sprite(68, 20, 8, 1);
                    statusWidth = statusSprite.frameWidth;
                    statusHeight = statusSprite.frameHeight;
                    moodSprite = new Sprite(69, 20, 7, 1);
                    moodHeight = moodSprite.frameHeight;
                    break;
                case 10:
                    pieceSprite = new Sprite(70, 20, 3, 1);
                    menuSprite = new Sprite(76, 20, 9, 1);
                    iconSprite = new Sprite(71, 20, 23, 1);
                    pointerSprite = new Sprite(74, 20, 2, 1);
                    boxSprite = new Sprite(72, 20, 1, 1);
                    progressBarImage = GraphicsUtil.loadImage(73, 20);
                    cursorImage = GraphicsUtil.loadImage(75, 20);
                    alertImage = GraphicsUtil.loadImage(77, 20);
                    break;
                case 12: {
                    // Loads a sprite for each wave entry's kind (byte 2 of the entry), using the
                    // kind as the sprite type. A kind that appears several times is loaded again
                    // and advances its variant counter each time. All three variant slots share
                    // one sprite.
                    Vector spriteIds = new Vector();
                    for (int i = 0; i < LevelTable.waveLength; i++) {
                        String id = "" + LevelTable.waveData[i * 5 + 2 + 2];
                        spriteIds.addElement(id);
                    }
                    int size = spriteIds.size();
                    for (int i = 0; i < size; i++) {
                        int type = Integer.parseInt((String) spriteIds.elementAt(i));
                        unitSprites[type][0] = new Sprite(GraphicsUtil.loadImage(UNIT_IMAGE_IDS[type], 23), 3, 1);
                        for (int j = 1; j < unitSprites[type].length; j++) {
                            unitSprites[type][j] = unitSprites[type][0];
                        }
                        spriteVariants[type]++;
                        spriteVariants[type] %= 3;
                        if (variantCounts[type] != 3) {
                            variantCounts[type]++;
                        }
                    }
                    break;
                }
                case 14:
                    headerImage = ImageLoader.loadImage(14, 13);
                    headerWidth = GraphicsUtil.getWidth(headerImage);
                    headerHeight = GraphicsUtil.getHeight(headerImage);
                    break;
                case 16:
                    placeUnits(loadingSaved, LevelTable.unitPlacements, unitCounts, unitUpgrades);
                    break;
                case 18: {
                    // TileData.levelTimings holds three values per level: the starting clockTime,
                    // the level duration and a divisor. timeStep is duration / 14 / divisor, so
                    // from elapsed 0 the level lasts about 14 * divisor ticks. For example, with a
                    // duration of 50400 and a divisor of 60, timeStep is 60 and the level ends
                    // after 840 ticks.
                    int timing = levelIndex * 3;
                    levelDuration = TileData.levelTimings[timing + 1];
                    timeStep = levelDuration / 14 / TileData.levelTimings[timing + 2];
                    if (!loadingSaved) {
                        // A fresh level pays item 4 once.
                        pay(4);
                        for (int type = 0; type < 7; type++) {
                            // Picks a random variant for types 0 to 6. It moves on to the next
                            // slot up to three times, wrapping at variantCounts, until a loaded
                            // sprite is found. Because loading fills all three slots of a type, a
                            // loaded type keeps its first pick.
                            spriteVariants[type] = (byte) GraphicsUtil.random(0, 2);
                            for (int attempt = 0; attempt < 3; attempt++) {
                                int variant = spriteVariants[type];
                                if (unitSprites[type][variant] != null) {
                                    break;
                                }
                                variant++;
                                if (variant >= variantCounts[type]) {
                                    variant = 0;
                                }
                                spriteVariants[type] = (byte) variant;
                            }
                            clockTime = TileData.levelTimings[timing];
                        }
                        spawnTick = 0;
                        spawnClock = 0;
                        waveIndex = 0;
                        pendingSpawns = 0;
                        // Byte 1 of the wave data sets how many spawnClock steps one due
                        // multiplier is worth.
                        spawnInterval = LevelTable.waveData[1] & 0xff;
                        spawnDone = false;
                        hintTextId = -1;
                        limitedSpawns = 0;
                    }
                    nextState = 1;
                    result = 1;
                    break;
                }
                default:
                    break;
            }
            loadStep++;
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * One simulation tick, in order: spawn a due wave entry, recount the overdue backlog, update
     * monsters and drop one dead monster with its score, advance every active tower's task,
     * rebuild the menu and apply the key, then drop one removed piece. An exception ends this work
     * early, but the clock still advances. When elapsed reaches levelDuration, it sets nextState
     * to 3 and returns 1.
     */
    private int runGameTick() {
        int result = 0;
        // headerThreshold is set only by paint, so the panel position follows the last painted
        // frame.
        if (viewHeight > headerThreshold) {
            panelTop = 15;
        } else {
            panelTop = 0;
        }
        try {
            if (!spawnDone) {
                // Wave data layout: byte 1 is the spawn interval. From byte 2, each entry takes
                // five bytes: mode, due multiplier, kind, and the first and last behavior rows the
                // monster picks from. An entry is due once spawnClock reaches multiplier *
                // spawnInterval; with interval 4 and multiplier 3 that is clock 12.
                int entry = waveIndex * 5 + 2;
                int mode = LevelTable.waveData[entry] & 0xff;
                int due = (LevelTable.waveData[entry + 1] & 0xff) * spawnInterval;
                if (spawnClock >= due) {
                    // Mode 1 entries count against LevelTable.limitedSpawnCount. They spawn while
                    // the count allows it, an entrance tile is free and the gate is open, and they
                    // are skipped once the limit is reached. Mode 0 entries wait until they can
                    // spawn. Any other mode, and mode 1 when the limit is 0, is skipped as soon as
                    // it falls due.
                    if (LevelTable.limitedSpawnCount != 0 && mode == 1) {
                        if (limitedSpawns < LevelTable.limitedSpawnCount) {
                            if (hasFreeEntrance((byte) 12) && !gateClosed) {
                                // pendingSpawns here still holds last tick's backlog, because it
                                // is recounted only after this block.
                                spawnMonster(LevelTable.waveData[entry + 2], LevelTable.waveData[entry + 3],
                                        LevelTable.waveData[entry + 4], pendingSpawns);
                                limitedSpawns++;
                                // waveIndex stops at waveLength; spawnDone is set when a due entry
                                // is handled with waveIndex already there.
                                if (waveIndex < LevelTable.waveLength) {
                                    waveIndex++;
                                } else {
                                    spawnDone = true;
                                }
                            }
                        } else if (waveIndex < LevelTable.waveLength) {
                            waveIndex++;
                        } else {
                            spawnDone = true;
                        }
                    } else if (mode == 0) {
                        if (hasFreeEntrance((byte) 12) && !gateClosed) {
                            spawnMonster(LevelTable.waveData[entry + 2], LevelTable.waveData[entry + 3],
                                    LevelTable.waveData[entry + 4], pendingSpawns);
                            if (waveIndex < LevelTable.waveLength) {
                                waveIndex++;
                            } else {
                                spawnDone = true;
                            }
                        }
                    } else if (waveIndex < LevelTable.waveLength) {
                        waveIndex++;
                    } else {
                        spawnDone = true;
                    }
                }
                // spawnTick runs from 0 up to 15. spawnClock therefore first advances after 16
                // ticks and then every 15.
                if (spawnTick > 14) {
                    spawnTick = 0;
                    spawnClock++;
                }
                spawnTick++;
            }
            // Counts entries at or after waveIndex whose due clock (multiplier * spawnInterval) is
            // strictly below spawnClock, so an entry due exactly now is not counted yet.
            pendingSpawns = 0;
            for (int i = waveIndex; i < LevelTable.waveLength; i++) {
                if ((LevelTable.waveData[i * 5 + 2 + 1] & 0xff) * spawnInterval < spawnClock) {
                    pendingSpawns++;
                }
            }
            // Both flags describe currentZone only; drawSortedEntries uses them for the walk
            // animations of visible monsters.
            zoneHasWorker = hasWorkingTower(currentZone);
            zoneHasTraveler = hasTravelingTower(currentZone);
            int monsterCount = monsters.size();
            for (int i = 0; i < monsterCount; i++) {
                ((Monster) monsters.elementAt(i)).update();
            }
            // remove the first monster that is no longer alive and score it
            monsterCount = monsters.size();
            for (int i = 0; i < monsterCount; i++) {
                Monster monster = (Monster) monsters.elementAt(i);
                if (monster.alive) {
                    continue;
                }
                // The dead monster's claimed tile is freed, and any piece value recorded on that
                // tile is cleared too.
                int occupiedTile = monster.occupiedTile;
                if (occupiedTile != -1) {
                    tileOccupied[occupiedTile] = 0;
                    tilePieces[occupiedTile] = 0;
                }
                // Happiness above 79 scores index 5, above 59 index 7, below 20 index 9 and below
                // 40 index 11; 40 to 59 scores nothing. Sprite type 6 adds 1 to the index. Indices
                // 5 and 7 go to score stat 1, 6 and 8 to stat 2, 9 and 11 to stat 3, and 10 and 12
                // to stat 4. For example, a type-6 monster leaving at happiness 85 uses index 6
                // and adds scoreValues[6] to scoreStats[2].
                int happiness = monster.happiness;
                byte spriteType = monster.spriteType;
                int scoreIndex = -1;
                int bonus = 0;
                if (spriteType == 6) {
                    bonus = 1;
                }
                if (happiness > 79) {
                    scoreIndex = bonus + 5;
                } else if (happiness > 59) {
                    scoreIndex = bonus + 7;
                } else if (happiness < 20) {
                    scoreIndex = bonus + 9;
                } else if (happiness < 40) {
                    scoreIndex = bonus + 11;
                }
                if (scoreIndex != -1) {
                    int statIndex = 1;
                    switch (scoreIndex) {
                        case 6:
                        case 8:
                            statIndex = 2;
                            break;
                        case 9:
                        case 11:
                            statIndex = 3;
                            break;
                        case 10:
                        case 12:
                            statIndex = 4;
                            break;
                        default:
                            break;
                    }
                    GameData.scoreStats[statIndex] += TileData.scoreValues[scoreIndex];
                }
                monsters.removeElementAt(i);
                monsters.trimToSize();
                break;
            }
            int towerCount = towers.size();
            for (int t = 0; t < towerCount; t++) {
                Tower tower = (Tower) towers.elementAt(t);
                if (tower.active) {
                    // A tower's zone is recomputed from its tile every tick, because tasks move
                    // towers between tiles.
                    tower.zone = zoneAt(tower.tileX, tower.tileY);
                    switch (tower.type) {
                        // Type 7 counts task 18 down. When it ends, the tower cools for cooldown
                        // ticks and then offers a new kind-18 piece on its own tile, so it cannot
                        // be started again before that.
                        case 7:
                            if (tower.task == 18) {
                                if (tower.progress > 0) {
                                    tower.progress -= tower.progressRate;
                                } else {
                                    tower.progress = 0;
                                    tower.task = -1;
                                    tower.frame = 0;
                                    tower.animStep = 0;
                                    tower.working = false;
                                    tower.cooling = true;
                                }
                            }
                            if (tower.cooling) {
                                if (tower.cooldown > 0) {
                                    tower.cooldown--;
                                } else {
                                    tower.cooling = false;
                                    int tile = tower.tileX + tower.tileY * mapWidth;
                                    addPiece((tileCodes[tile] & 0xff) / 12, 18, tower.tileX, tower.tileY);
                                }
                            }
                            // The frame alternates every four ticks, whatever the task.
                            tower.tick++;
                            if ((tower.tick & 3) == 0) {
                                tower.frame = tower.frame == 0 ? 1 : 0;
                            }
                            break;
                        case 8:
                            // During task 15 the traveler sits on the piece's tile. When progress
                            // runs out it switches to task 102 and moves to the first free home
                            // tile of code 15, keeping its position if none is free.
                            if (tower.task == 15) {
                                tower.frame = WALK_ANIM[tower.animIndex];
                                tower.flipped = WALK_ANIM[tower.animIndex + 1] != 0;
                                if ((tower.tick++ & 3) == 0) {
                                    tower.animIndex += 2;
                                    tower.animIndex %= WALK_ANIM.length;
                                }
                                if (tower.progress > 0) {
                                    tower.progress -= tower.progressRate;
                                } else {
                                    tower.progress = 0;
                                    tower.task = 102;
                                    tower.traveling = false;
                                    int home;
                                    if ((home = claimTileOfCode(15)) != -1) {
                                        releaseTile(tower.tileX, tower.tileY);
                                        tower.tileX = (byte) (home % mapWidth);
                                        tower.tileY = (byte) (home / mapWidth);
                                    }
                                }
                            }
                            // Task 102 waits returnDelay ticks before making the piece available
                            // again, so the same piece can be chosen once the wait is over.
                            if (tower.task == 102) {
                                if (tower.returnDelay > 0) {
                                    tower.returnDelay--;
                                    break;
                                }
                                tower.task = -1;
                                setPieceAvailable(tower.pieceId, true);
                                tower.pieceId = -1;
                            }
                            break;
                        case 9:
                            // Type 9 applies its outcome once progress runs out. removePiece skips
                            // converted pieces, so tile is -1 for a piece made by conversion, and
                            // tasks 6 and 7 look their piece up again by id.
                            if (tower.task != -1) {
                                if (tower.progress > 0) {
                                    tower.progress -= tower.progressRate;
                                    break;
                                }
                                int tile = removePiece(tower.pieceId);
                                if (tower.task == 5) {
                                    if (tile != -1) {
                                        killMonsterAt(tile);
                                    }
                                } else if (tower.task == 8) {
                                    int monsterIndex;
                                    if (tile != -1 && (monsterIndex = monsterAtTile(tile)) != -1) {
                                        ((Monster) monsters.elementAt(monsterIndex)).afflicted = false;
                                    }
                                } else if (tower.task == 6) {
                                    // When random(0, 100) is below 15, the pairing piece turns
                                    // into kind 7: its linked monsters are captured and the
                                    // monster standing on it is marked. Otherwise the piece is
                                    // removed, and every linked monster loses its captured,
                                    // paired, afflicted and marked flags.
                                    if (GraphicsUtil.random(0, 100) < 15) {
                                        int pieceId = tower.pieceId;
                                        int pieceCount = pieces.size();
                                        int found = -1;
                                        for (int i = 0; i < pieceCount; i++) {
                                            if (((Piece) pieces.elementAt(i)).id == pieceId) {
                                                found = i;
                                                break;
                                            }
                                        }
                                        if (found != -1) {
                                            int pieceX = ((Piece) pieces.elementAt(found)).tileX;
                                            int pieceY = ((Piece) pieces.elementAt(found)).tileY;
                                            convertPieceAt(7, pieceX, pieceY);
                                            captureLinked(tower.pieceId);
                                            int monsterIndex;
                                            if ((monsterIndex = monsterAtTile(pieceX + pieceY * mapWidth)) != -1) {
                                                ((Monster) monsters.elementAt(monsterIndex)).marked = true;
                                            }
                                        }
                                    } else {
                                        if (forceRemovePiece(tower.pieceId) != -1) {
                                            int pieceId = tower.pieceId;
                                            int count = monsters.size();
                                            for (int i = 0; i < count; i++) {
                                                Monster monster = (Monster) monsters.elementAt(i);
                                                if (monster.linkedPieceId == pieceId) {
                                                    monster.captured = false;
                                                    monster.paired = false;
                                                    monster.afflicted = false;
                                                    monster.marked = false;
                                                }
                                            }
                                        }
                                    }
                                } else if (tower.task == 7) {
                                    // Task 7 removes the piece and clears alive on every monster
                                    // linked to it, so they leave through the dead-monster step on
                                    // later ticks.
                                    if (forceRemovePiece(tower.pieceId) != -1) {
                                        int pieceId = tower.pieceId;
                                        int count = monsters.size();
                                        for (int i = 0; i < count; i++) {
                                            if (((Monster) monsters.elementAt(i)).linkedPieceId == pieceId) {
                                                ((Monster) monsters.elementAt(i)).alive = false;
                                            }
                                        }
                                    }
                                } else if (tower.task != 13 && tower.task != 11) {
                                    // Tasks 16 and 17 finish a job that assignHelper created: the
                                    // monster on the tile is removed, and the helper tower marked
                                    // assigned for this piece id is freed. Task 16 frees the
                                    // helper whenever the tile is known; task 17 does so only if a
                                    // monster was there.
                                    if (tower.task == 16) {
                                        if (tile != -1) {
                                            if (monsterAtTile(tile) != -1) {
                                                killMonsterAt(tile);
                                            }
                                            int helper;
                                            if ((helper = findAssignedTower(tower.pieceId)) != -1) {
                                                ((Tower) towers.elementAt(helper)).pieceId = -1;
                                                ((Tower) towers.elementAt(helper)).assigned = false;
                                            }
                                        }
                                    } else {
                                        if (tower.task == 17 && tile != -1 && monsterAtTile(tile) != -1) {
                                            killMonsterAt(tile);
                                            int helper;
                                            if ((helper = findAssignedTower(tower.pieceId)) != -1) {
                                                ((Tower) towers.elementAt(helper)).pieceId = -1;
                                                ((Tower) towers.elementAt(helper)).assigned = false;
                                            }
                                        }
                                    }
                                } else {
                                    // Tasks 13 and 11 clear the targeted flag of the monster on
                                    // the tile and the wall icon.
                                    int monsterIndex;
                                    if (tile != -1 && (monsterIndex = monsterAtTile(tile)) != -1) {
                                        ((Monster) monsters.elementAt(monsterIndex)).targeted = false;
                                        markerIcon = 0;
                                    }
                                }
                                // Every finished type-9 task returns the tower to the first free
                                // home tile of code 14.
                                tower.progress = 0;
                                tower.task = -1;
                                tower.pieceId = -1;
                                int home;
                                if ((home = claimTileOfCode(14)) != -1) {
                                    releaseTile(tower.tileX, tower.tileY);
                                    tower.tileX = (byte) (home % mapWidth);
                                    tower.tileY = (byte) (home / mapWidth);
                                }
                            }
                            break;
                        case 10:
                            // Type 10 follows the same pattern with home code 16. Task 10 ends the
                            // monster's engagement, task 9 clears targeting and frees the helper,
                            // and task 12 clears targeting and the wall icon.
                            if (tower.task != -1) {
                                if (tower.progress > 0) {
                                    tower.progress -= tower.progressRate;
                                    break;
                                }
                                int tile = removePiece(tower.pieceId);
                                if (tower.task == 10) {
                                    int monsterIndex;
                                    if (tile != -1 && (monsterIndex = monsterAtTile(tile)) != -1) {
                                        ((Monster) monsters.elementAt(monsterIndex)).engaged = false;
                                    }
                                } else if (tower.task == 9) {
                                    if (tile != -1) {
                                        int monsterIndex;
                                        if ((monsterIndex = monsterAtTile(tile)) != -1) {
                                            ((Monster) monsters.elementAt(monsterIndex)).targeted = false;
                                        }
                                        int helper;
                                        if ((helper = findAssignedTower(tower.pieceId)) != -1) {
                                            ((Tower) towers.elementAt(helper)).pieceId = -1;
                                            ((Tower) towers.elementAt(helper)).assigned = false;
                                        }
                                    }
                                } else {
                                    int monsterIndex;
                                    if (tower.task == 12 && tile != -1 && (monsterIndex = monsterAtTile(tile)) != -1) {
                                        ((Monster) monsters.elementAt(monsterIndex)).targeted = false;
                                        markerIcon = 0;
                                    }
                                }
                                tower.progress = 0;
                                tower.task = -1;
                                tower.pieceId = -1;
                                int home;
                                if ((home = claimTileOfCode(16)) != -1) {
                                    releaseTile(tower.tileX, tower.tileY);
                                    tower.tileX = (byte) (home % mapWidth);
                                    tower.tileY = (byte) (home / mapWidth);
                                }
                            }
                            break;
                        case 11: {
                            // An empty stock offers a kind-14 restock piece on the tower tile
                            // once. depleted stops a second offer until task 14 refills the stock
                            // to 5.
                            if (tower.stock <= 0 && !tower.depleted) {
                                int tile = tower.tileX + tower.tileY * mapWidth;
                                addPiece((tileCodes[tile] & 0xff) / 12, 14, tower.tileX, tower.tileY);
                                tower.depleted = true;
                            }
                            // Task 100 plays STOCK_ANIM; useStock starts it when a unit of stock
                            // is used.
                            if (tower.task == 100) {
                                if (STOCK_ANIM[tower.animStep] != -1) {
                                    tower.frame = STOCK_ANIM[tower.animStep];
                                    tower.tick++;
                                    if (tower.tick > 4) {
                                        tower.tick = 0;
                                        tower.animStep++;
                                    }
                                } else {
                                    tower.task = -1;
                                    tower.frame = 0;
                                    tower.animStep = 0;
                                }
                            } else if (tower.task == 14) {
                                if (tower.progress > 0) {
                                    tower.progress -= tower.progressRate;
                                } else {
                                    removePiece(tower.pieceId);
                                    tower.progress = 0;
                                    tower.stock = 5;
                                    tower.depleted = false;
                                    tower.task = -1;
                                }
                            } else if (tower.task == 2) {
                                if (tower.progress > 0) {
                                    tower.progress -= tower.progressRate;
                                } else {
                                    removePiece(tower.pieceId);
                                    tower.progress = 0;
                                    tower.task = -1;
                                }
                            } else if (tower.task == 21) {
                                if (tower.progress > 0) {
                                    tower.progress -= tower.progressRate;
                                } else {
                                    tower.task = -1;
                                    tower.progress = 0;
                                    tower.refilling = true;
                                    removePiece(tower.pieceId);
                                }
                            }
                            if (tower.refilling) {
                                if (tower.refillTimer > 0) {
                                    tower.refillTimer--;
                                } else {
                                    tower.refilling = false;
                                    int tile = tower.tileX + tower.tileY * mapWidth;
                                    addPiece((tileCodes[tile] & 0xff) / 12, 21, tower.tileX, tower.tileY);
                                }
                            }
                            // the stock piece is offered only while a waiting monster is in the same zone
                            byte zone = tower.zone;
                            int count = monsters.size();
                            boolean waiting = false;
                            for (int i = 0; i < count; i++) {
                                if (zone == ((Monster) monsters.elementAt(i)).zone
                                        && 1 == ((Monster) monsters.elementAt(i)).behavior) {
                                    waiting = true;
                                    break;
                                }
                            }
                            if (!waiting) {
                                setStockPieceAvailable(tower.tileX, tower.tileY, tower.zone, 21, false);
                                break;
                            }
                            if (tower.stock <= 0) {
                                setStockPieceAvailable(tower.tileX, tower.tileY, tower.zone, 21, false);
                                break;
                            }
                            setStockPieceAvailable(tower.tileX, tower.tileY, tower.zone, 21, true);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            // The menu is rebuilt from scratch each tick, and hintTextId is reset so that only
            // this tick's choice sets a hint.
            selectionMade = false;
            int count = 0;
            menuItemCount = 0;
            for (int i = 0; i < menuItems.length; i++) {
                menuItems[i][0] = 0;
            }
            hintTextId = -1;
            if (menuLevel == 0) {
                GraphicsUtil.setSoftKeys(2, -1);
                int pieceCount = pieces.size();
                int zone = currentZone;
                int length = slotIds[zone].length;
                // Recounts which of this zone's slot categories have at least one available piece.
                // Several pieces of one category fill its slot only once.
                slotCount[zone] = 0;
                for (int i = 0; i < length; i++) {
                    slotFilled[zone][i] = false;
                }
                for (int i = 0; i < pieceCount; i++) {
                    Piece piece = (Piece) pieces.elementAt(i);
                    if (piece.zone == zone && piece.available) {
                        for (int j = 0; j < length; j++) {
                            if (piece.category == slotIds[zone][j]) {
                                if (!slotFilled[zone][j]) {
                                    slotCount[zone]++;
                                }
                                slotFilled[zone][j] = true;
                            }
                        }
                    }
                }
                byte leftLink = ZONE_LINKS[mapIndex][currentZone << 2];
                byte rightLink = ZONE_LINKS[mapIndex][(currentZone << 2) + 2];
                byte leftZone = ZONE_LINKS[mapIndex][(currentZone << 2) + 1];
                byte rightZone = ZONE_LINKS[mapIndex][(currentZone << 2) + 3];
                int itemWidth = menuSprite.frameWidth;
                int itemHeight = menuSprite.frameHeight;
                // The left arrow takes item 0 when this zone has a left link. Arrows always carry
                // categories 21 and 22.
                if (leftLink >= 0) {
                    setMenuItem(0, 21, 0, panelTop, itemWidth, itemHeight, 0, 0);
                    count++;
                }
                int slots = slotIds[currentZone].length;
                // Spreads the filled slots evenly between the two arrow positions; & 0xfffffe
                // keeps the step even. For example, with viewWidth 240, itemWidth 24 and three
                // slots, the step is 48 and the items start at 60, 108 and 156.
                int step = (viewWidth - (itemWidth << 1)) / (slotCount[currentZone] + 1) & 0xfffffe;
                int x = itemWidth + step - (itemWidth >> 1);
                for (int i = 0; i < slots; i++) {
                    if (slotFilled[currentZone][i]) {
                        setMenuItem(count, slotIds[currentZone][i], x, panelTop, itemWidth, itemHeight, 0, 0);
                        count++;
                        x += step;
                    }
                }
                if (rightLink >= 0) {
                    setMenuItem(count, 22, viewWidth - itemWidth, panelTop, itemWidth, itemHeight, 1, 0);
                    count++;
                }
                menuItemCount = count;
                switch (zoneSwitch) {
                    case 1:
                        menuIndex = 0;
                        zoneSwitch = -1;
                        break;
                    case 2:
                        menuIndex = 0;
                        zoneSwitch = -1;
                        break;
                    default:
                        break;
                }
                // Clamping handles a menu that shrank since the last tick. With no items the index
                // ends at 0, and row 0 then holds category 0, which has no hint.
                if (menuIndex >= menuItemCount) {
                    menuIndex = menuItemCount - 1;
                }
                if (menuIndex < 0) {
                    menuIndex = 0;
                }
                // The hint follows the item that was highlighted before this tick's key is
                // applied.
                selectedCategory = menuItems[menuIndex][0];
                if (command == -3) {
                    if (menuIndex > 0) {
                        menuIndex--;
                    } else {
                        menuIndex = menuItemCount - 1;
                    }
                } else if (command == -4) {
                    if (menuIndex < menuItemCount - 1) {
                        menuIndex++;
                    } else {
                        menuIndex = 0;
                    }
                } else if (command == -5) {
                    // On select, the current index is saved for -7. An arrow then moves to the
                    // neighbouring zone if that side has one, and any other item opens the submenu
                    // for its category.
                    savedMenuIndex = menuIndex;
                    zoneSwitch = -1;
                    if (menuItems[menuIndex][0] == 21) {
                        if (leftZone != -1) {
                            menuIndex = 0;
                            currentZone = leftZone;
                            zoneSwitch = 1;
                        }
                    } else if (menuItems[menuIndex][0] == 22) {
                        if (rightZone != -1) {
                            menuIndex = 0;
                            currentZone = rightZone;
                            zoneSwitch = 2;
                        }
                    } else {
                        selectedCategory = menuItems[menuIndex][0];
                        menuIndex = 0;
                        menuLevel = 1;
                        selectionMade = true;
                    }
                }
                // For arrows, the hint is picked by the link byte of that side; other link values
                // keep the table hint.
                hintTextId = CATEGORY_HINTS[selectedCategory];
                if (selectedCategory == 21) {
                    switch (leftLink) {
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
                    switch (rightLink) {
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
                // Counts the entries drawMenu will list. If the selected category has none left,
                // the menu falls back to the main level.
                int pieceCount;
                if ((pieceCount = pieces.size()) != 0) {
                    for (int i = 0; i < pieceCount; i++) {
                        Piece piece = (Piece) pieces.elementAt(i);
                        if (piece.category == selectedCategory && piece.zone == currentZone && piece.available) {
                            menuItemCount++;
                        }
                    }
                }
                if (menuItemCount == 0) {
                    menuLevel = 0;
                    menuIndex = 0;
                    zoneSwitch = -1;
                } else {
                    GraphicsUtil.setSoftKeys(2, 3);
                    if (menuIndex > menuItemCount - 1) {
                        menuIndex = menuItemCount - 1;
                    }
                    if (menuIndex < 0) {
                        menuIndex = 0;
                    }
                    if (command == -3) {
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = menuItemCount - 1;
                        }
                    } else if (command == -4) {
                        if (menuIndex < menuItemCount - 1) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                    }
                    // -7 returns to the main menu at the index saved when the submenu was opened.
                    if (command == -7) {
                        menuLevel = 0;
                        menuIndex = savedMenuIndex;
                        selectionMade = true;
                        GraphicsUtil.setSoftKeys(2, -1);
                    }
                    // selectedPiece was set by drawMenu during the last paint, so a select acts on
                    // the entry that was highlighted on screen.
                    if (selectedPiece != -1) {
                        Piece piece = (Piece) pieces.elementAt(selectedPiece);
                        int pieceX = piece.tileX;
                        int pieceY = piece.tileY;
                        byte zone = piece.zone;
                        byte towerType = piece.towerType;
                        int kind = piece.kind;
                        // Stock (type 11) and type-7 towers only serve pieces in their own zone;
                        // other types take pieces from any zone.
                        boolean sameZone = towerType == 11 || towerType == 7;
                        hintTextId = PIECE_HINTS[kind];
                        if (command == -5) {
                            // Kinds 19 and 20 are the gate and need no tower. Any other kind does
                            // nothing until an idle tower of its type exists.
                            if (kind != 19 && kind != 20) {
                                int towerIndex;
                                if ((towerIndex = findIdleTower(towerType, zone, sameZone)) != -1) {
                                    // The stock tower works its own pieces in place: it records
                                    // the piece as its task and picks the duration by kind and
                                    // upgrade. For example, for kind 21 when not upgraded,
                                    // rateFor(8) gives 1000 / 112 = 8 and refillTimer is 112
                                    // ticks.
                                    if (towerType == 11) {
                                        Tower tower = (Tower) towers.elementAt(towerIndex);
                                        int pieceKind = piece.kind;
                                        tower.pieceId = piece.id;
                                        tower.task = piece.kind;
                                        tower.progress = 1000;
                                        boolean upgraded = tower.upgraded;
                                        switch (pieceKind) {
                                            case 2:
                                                if (upgraded) {
                                                    tower.progressRate = rateFor(TASK_TIMINGS[78]);
                                                    break;
                                                }
                                                tower.progressRate = rateFor(TASK_TIMINGS[69]);
                                                break;
                                            case 14:
                                                if (upgraded) {
                                                    tower.progressRate = rateFor(TASK_TIMINGS[81]);
                                                    break;
                                                }
                                                tower.progressRate = rateFor(TASK_TIMINGS[72]);
                                                break;
                                            case 21: {
                                                if (upgraded) {
                                                    tower.progressRate = rateFor(TASK_TIMINGS[75]);
                                                    tower.refillTimer = TASK_TIMINGS[75] * 14;
                                                } else {
                                                    tower.progressRate = rateFor(TASK_TIMINGS[66]);
                                                    tower.refillTimer = TASK_TIMINGS[66] * 14;
                                                }
                                                byte towerZone = tower.zone;
                                                boolean emptied = false;
                                                int monsterTotal = monsters.size();
                                                // Kind 21 also gives every waiting monster (behavior
                                                // 1) in the tower's zone 30 happiness (entry 68),
                                                // using one unit of stock per monster while any is
                                                // left. Running out, or starting at 0, offers a
                                                // kind-14 restock piece once.
                                                if (tower.stock == 0) {
                                                    emptied = true;
                                                } else {
                                                    for (int i = 0; i < monsterTotal; i++) {
                                                        Monster monster = (Monster) monsters.elementAt(i);
                                                        if (monster.behavior == 1 && monster.zone == towerZone) {
                                                            monster.happiness = LevelTable.addClamped(monster.happiness,
                                                                    TASK_TIMINGS[68]);
                                                            if (tower.stock > 0) {
                                                                tower.stock--;
                                                            } else {
                                                                emptied = true;
                                                            }
                                                        }
                                                    }
                                                }
                                                if (emptied && !tower.depleted) {
                                                    int tile = tower.tileX + tower.tileY * mapWidth;
                                                    addPiece((tileCodes[tile] & 0xff) / 12, 14, tower.tileX,
                                                            tower.tileY);
                                                    tower.depleted = true;
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        // The piece stays in the list but leaves the menu until
                                        // the task ends.
                                        piece.available = false;
                                    } else if (towerType == 7) {
                                        Tower tower = (Tower) towers.elementAt(towerIndex);
                                        int pieceKind;
                                        if ((pieceKind = piece.kind) == 22) {
                                            if (convertPiece(23, piece.id) != -1) {
                                                tower.switchedOn = true;
                                            }
                                        } else if (pieceKind == 23) {
                                            if (convertPiece(22, piece.id) != -1) {
                                                tower.switchedOn = false;
                                            }
                                        } else {
                                            // task briefly holds the piece kind and is then set to
                                            // 18, the only task the type-7 update handles.
                                            tower.pieceId = piece.id;
                                            tower.task = piece.kind;
                                            tower.progress = 1000;
                                            tower.progressRate = rateFor(TASK_TIMINGS[87]);
                                            tower.working = true;
                                            tower.cooling = false;
                                            tower.cooldown = TASK_TIMINGS[88] * 14;
                                            tower.task = 18;
                                            adjustHappiness(2, tower.zone, TASK_TIMINGS[89]);
                                            removePiece(piece.id);
                                            SoundPlayer.play(1, -1);
                                            jingleTimer = 182;
                                            jingleActive = true;
                                        }
                                    } else if (towerType == 8) {
                                        Tower tower = (Tower) towers.elementAt(towerIndex);
                                        releaseTile(tower.tileX, tower.tileY);
                                        tower.tileX = (byte) pieceX;
                                        tower.tileY = (byte) pieceY;
                                        tower.zone = zoneAt(pieceX, pieceY);
                                        tower.pieceId = piece.id;
                                        tower.task = piece.kind;
                                        tower.progress = 1000;
                                        tower.traveling = true;
                                        tower.task = 15;
                                        if (tower.upgraded) {
                                            tower.progressRate = rateFor(TASK_TIMINGS[63]);
                                            tower.returnDelay = TASK_TIMINGS[64] * 14;
                                            adjustHappiness(4, tower.zone, TASK_TIMINGS[65]);
                                        } else {
                                            tower.progressRate = rateFor(TASK_TIMINGS[60]);
                                            tower.returnDelay = TASK_TIMINGS[61] * 14;
                                            adjustHappiness(4, tower.zone, TASK_TIMINGS[62]);
                                        }
                                        setPieceAvailable(tower.pieceId, false);
                                        pay(0);
                                    } else {
                                        // Other types walk to a type-6 tile next to the piece. If
                                        // there is none, nothing changes and the piece stays
                                        // available.
                                        dispatchTower(pieceX, pieceY, selectedPiece, towerIndex);
                                    }
                                }
                            } else {
                                // Choosing kind 19 turns it into 20, sets gateState 19 and closes
                                // the gate, which blocks spawning. Choosing kind 20 turns it back
                                // into 19 and opens the gate.
                                if (piece.kind == 19) {
                                    if (convertPieceAt(20, pieceX, pieceY) != -1) {
                                        gateState = 19;
                                        gateClosed = true;
                                    }
                                } else {
                                    if (convertPieceAt(19, pieceX, pieceY) != -1) {
                                        gateState = 20;
                                        gateClosed = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Pieces flagged removed leave the list one per tick, after the tick's logic, so
            // indices taken earlier in the tick stay valid until then.
            int pieceCount = pieces.size();
            for (int i = 0; i < pieceCount; i++) {
                if (((Piece) pieces.elementAt(i)).removed) {
                    pieces.removeElementAt(i);
                    break;
                }
            }
        } catch (Exception ex) {
        }
        // This part is outside the try, so time keeps running even when the tick's logic throws.
        frameCounter++;
        if (elapsed < levelDuration) {
            elapsed += timeStep;
            clockTime += timeStep;
            if (clockTime > 1209600) {
                clockTime = 0;
            }
        } else {
            nextState = 3;
            result = 1;
        }
        if (jingleActive) {
            if (jingleTimer > 0) {
                jingleTimer--;
            } else {
                SoundPlayer.play(0, -1);
                jingleActive = false;
            }
        }
        return result;
    }

    /**
     * Claims a free tile in the given group whose type is 1, 2, 4 or 7, and frees previousTile. A
     * coin flip chooses a forward or backward scan, so the result is the first or the last
     * matching free tile. It returns -1 when none is free, and previousTile then stays claimed.
     */
    private int findWalkableTile(byte group, int previousTile) {
        try {
            int total = mapWidth * mapHeight;
            if (GraphicsUtil.random(0, 1) == 0) {
                for (int i = 0; i < total; i++) {
                    if (isWalkable((tileCodes[i] & 0xff) % 12, group, (tileCodes[i] & 0xff) / 12)
                            && tileOccupied[i] == 0) {
                        tileOccupied[i] = 1;
                        if (previousTile != -1) {
                            tileOccupied[previousTile] = 0;
                        }
                        return i;
                    }
                }
                return -1;
            }
            for (int i = total - 1; i >= 0; i--) {
                if (isWalkable((tileCodes[i] & 0xff) % 12, group, (tileCodes[i] & 0xff) / 12)
                        && tileOccupied[i] == 0) {
                    tileOccupied[i] = 1;
                    if (previousTile != -1) {
                        tileOccupied[previousTile] = 0;
                    }
                    return i;
                }
            }
        } catch (Exception ex) {
            return -1;
        }
        return -1;
    }

    /**
     * Tests the up, down, left and right neighbours in that order and returns the first whose tile
     * type matches, packed as direction + (tile index << 16), or -1. For example, at x 3, y 2 on a
     * map 10 wide, a match above is tile 13, returned as 13 << 16 = 851968. Callers read & 0xffff
     * for direction 0 and >> 16 for the tile.
     */
    private static int findNeighborTile(int x, int y, int tileType) {
        int tile;
        try {
            if (y - 1 >= 0) {
                int neighbor = x + (y - 1) * mapWidth;
                if ((tileCodes[neighbor] & 0xff) % 12 == tileType) {
                    return 0 + (neighbor << 16);
                }
            }
            if (y + 1 < mapHeight) {
                int neighbor = x + (y + 1) * mapWidth;
                if ((tileCodes[neighbor] & 0xff) % 12 == tileType) {
                    return 1 + (neighbor << 16);
                }
            }
            if (x - 1 >= 0) {
                int neighbor = x - 1 + y * mapWidth;
                if ((tileCodes[neighbor] & 0xff) % 12 == tileType) {
                    return 2 + (neighbor << 16);
                }
            }
            if (x + 1 >= mapWidth) {
                return -1;
            }
            tile = x + 1 + y * mapWidth;
            if ((tileCodes[tile] & 0xff) % 12 != tileType) {
                return -1;
            }
        } catch (Exception ex) {
            return -1;
        }
        return 3 + (tile << 16);
    }

    /**
     * Marks and returns the first free tile whose code is code, scanning from tile 0, or -1 when
     * every such tile is taken. Callers move a tower there and release its old tile themselves.
     */
    private static int claimTileOfCode(int code) {
        try {
            int total = mapWidth * mapHeight;
            for (int i = 0; i < total; i++) {
                byte occupied = tileOccupied[i];
                if ((tileCodes[i] & 0xff) / 12 == code && occupied == 0) {
                    tileOccupied[i] = 1;
                    return i;
                }
            }
        } catch (Exception ex) {
            return -1;
        }
        return -1;
    }

    /**
     * Frees the tile without checking who claimed it.
     */
    private static void releaseTile(int x, int y) {
        int tile = x + y * mapWidth;
        tileOccupied[tile] = 0;
    }

    /**
     * True only for tile types 1, 2, 4 and 7 whose code maps through ZONE_GROUPS to group; codes
     * mapped to -1 never match.
     */
    private static boolean isWalkable(int tileType, byte group, int code) {
        int zoneGroup;
        if ((zoneGroup = ZONE_GROUPS[code]) != -1 && group == zoneGroup) {
            if (tileType != 1 && tileType != 7 && tileType != 2 && tileType != 4) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Works like findWalkableTile but always scans forward and accepts only tile type 9 in the
     * group. It claims the tile and frees previousTile.
     */
    private int findRestTile(byte group, int previousTile) {
        try {
            int total = mapWidth * mapHeight;
            for (int i = 0; i < total; i++) {
                int tileType = (tileCodes[i] & 0xff) % 12;
                int code = (tileCodes[i] & 0xff) / 12;
                int zoneGroup = ZONE_GROUPS[code];
                boolean matches = zoneGroup != -1 && group == zoneGroup && tileType == 9;
                if (matches && tileOccupied[i] == 0) {
                    tileOccupied[i] = 1;
                    if (previousTile != -1) {
                        tileOccupied[previousTile] = 0;
                    }
                    return i;
                }
            }
        } catch (Exception ex) {
            return -1;
        }
        return -1;
    }

    /**
     * True when some tile of code 12 is unclaimed; spawning waits while this is false.
     */
    private static boolean hasFreeEntrance(byte code) {
        try {
            int total = mapWidth * mapHeight;
            for (int i = 0; i < total; i++) {
                if ((tileCodes[i] & 0xff) / 12 == 12 && tileOccupied[i] == 0) {
                    return true;
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    /**
     * Returns the tilePieces value of the first non-empty neighbour in the order up, down, left,
     * right, or 0. lastTileX and lastTileY are written before each test, so after a hit they name
     * the neighbour that held the piece.
     */
    private int neighborPieceAt(int x, int y) {
        try {
            if (y - 1 >= 0) {
                this.lastTileX = x;
                this.lastTileY = y - 1;
                short value;
                if ((value = tilePieces[x + (y - 1) * mapWidth]) != 0) {
                    return value;
                }
            }
            if (y + 1 < mapHeight) {
                this.lastTileX = x;
                this.lastTileY = y + 1;
                short value;
                if ((value = tilePieces[x + (y + 1) * mapWidth]) != 0) {
                    return value;
                }
            }
            if (x - 1 >= 0) {
                this.lastTileX = x - 1;
                this.lastTileY = y;
                short value;
                if ((value = tilePieces[x - 1 + y * mapWidth]) != 0) {
                    return value;
                }
            }
            if (x + 1 >= mapWidth) {
                return 0;
            }
            this.lastTileX = x + 1;
            this.lastTileY = y;
            short value;
            if ((value = tilePieces[x + 1 + y * mapWidth]) == 0) {
                return 0;
            }
            return value;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * True when an orthogonal neighbour is occupied and the monster standing there has behavior 3
     * (chatting) with mood icon -1 or 3.
     */
    private boolean hasChattingNeighbor(int x, int y) {
        // Each neighbour needs a claimed tile and a monster actually standing there; the tests run
        // in the order up, down, left, right.
        try {
            int index;
            if (y - 1 >= 0 && tileOccupied[x + (y - 1) * mapWidth] == 1 && (index = monsterAt(x, y - 1)) != -1
                    && ((Monster) monsters.elementAt(index)).behavior == 3
                    && (((Monster) monsters.elementAt(index)).moodIcon == -1
                            || ((Monster) monsters.elementAt(index)).moodIcon == 3)) {
                return true;
            }
            if (y + 1 < mapHeight && tileOccupied[x + (y + 1) * mapWidth] == 1 && (index = monsterAt(x, y + 1)) != -1
                    && ((Monster) monsters.elementAt(index)).behavior == 3
                    && (((Monster) monsters.elementAt(index)).moodIcon == -1
                            || ((Monster) monsters.elementAt(index)).moodIcon == 3)) {
                return true;
            }
            if (x - 1 >= 0 && tileOccupied[x - 1 + y * mapWidth] == 1 && (index = monsterAt(x - 1, y)) != -1
                    && ((Monster) monsters.elementAt(index)).behavior == 3
                    && (((Monster) monsters.elementAt(index)).moodIcon == -1
                            || ((Monster) monsters.elementAt(index)).moodIcon == 3)) {
                return true;
            }
            // The right neighbour is written as the negation of the same test, so any failing
            // condition returns false.
            if (x + 1 >= mapWidth || tileOccupied[x + 1 + y * mapWidth] != 1 || (index = monsterAt(x + 1, y)) == -1
                    || ((Monster) monsters.elementAt(index)).behavior != 3
                    || ((Monster) monsters.elementAt(index)).moodIcon != -1
                            && ((Monster) monsters.elementAt(index)).moodIcon != 3) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Index in monsters of the monster on the first claimed neighbour tile, testing up, down,
     * left, right, or -1 if there is none.
     */
    private int adjacentMonster(int x, int y) {
        try {
            int index;
            if (y - 1 >= 0 && tileOccupied[x + (y - 1) * mapWidth] == 1 && (index = monsterAt(x, y - 1)) != -1) {
                return index;
            }
            if (y + 1 < mapHeight && tileOccupied[x + (y + 1) * mapWidth] == 1 && (index = monsterAt(x, y + 1)) != -1) {
                return index;
            }
            if (x - 1 >= 0 && tileOccupied[x - 1 + y * mapWidth] == 1 && (index = monsterAt(x - 1, y)) != -1) {
                return index;
            }
            if (x + 1 >= mapWidth || tileOccupied[x + 1 + y * mapWidth] != 1 || (index = monsterAt(x + 1, y)) == -1) {
                return -1;
            }
            return index;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Returns the first monster standing on x, y according to its tile fields; when several share
     * a tile, the lowest index wins.
     */
    private int monsterAt(int x, int y) {
        int size = monsters.size();
        for (int i = 0; i < size; i++) {
            if (x == ((Monster) monsters.elementAt(i)).tileX && y == ((Monster) monsters.elementAt(i)).tileY) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same lookup from a tile index, split with % and / mapWidth and narrowed to byte to match the
     * monster's coordinate fields.
     */
    private int monsterAtTile(int tile) {
        byte x = (byte) (tile % mapWidth);
        byte y = (byte) (tile / mapWidth);
        int size = monsters.size();
        for (int i = 0; i < size; i++) {
            if (((Monster) monsters.elementAt(i)).tileX == x && ((Monster) monsters.elementAt(i)).tileY == y) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the first neighbour (up, down, left, right) of tile type 3 or 8 that has the same code
     * as x, y and no piece, and returns direction + (type << 8). For example, a free type-8 tile
     * to the left gives 2 + 2048 = 2050, which updateMonster splits with >> 8 and & 0xff.
     */
    private static int findFreeNeighbor(int x, int y) {
        int tileType;
        try {
            int code = (tileCodes[x + y * mapWidth] & 0xff) / 12;
            if (y - 1 >= 0) {
                int tile = x + (y - 1) * mapWidth;
                short piece = tilePieces[tile];
                int neighborCode = (tileCodes[tile] & 0xff) / 12;
                int type;
                if (((type = (tileCodes[tile] & 0xff) % 12) == 3 || type == 8) && neighborCode == code && piece == 0) {
                    return 0 + (type << 8);
                }
            }
            if (y + 1 < mapHeight) {
                int tile = x + (y + 1) * mapWidth;
                short piece = tilePieces[tile];
                int neighborCode = (tileCodes[tile] & 0xff) / 12;
                int type;
                if (((type = (tileCodes[tile] & 0xff) % 12) == 3 || type == 8) && neighborCode == code && piece == 0) {
                    return 1 + (type << 8);
                }
            }
            if (x - 1 >= 0) {
                int tile = x - 1 + y * mapWidth;
                short piece = tilePieces[tile];
                int neighborCode = (tileCodes[tile] & 0xff) / 12;
                int type;
                if (((type = (tileCodes[tile] & 0xff) % 12) == 3 || type == 8) && neighborCode == code && piece == 0) {
                    return 2 + (type << 8);
                }
            }
            if (x + 1 >= mapWidth) {
                return -1;
            }
            int tile = x + 1 + y * mapWidth;
            short piece = tilePieces[tile];
            int neighborCode = (tileCodes[tile] & 0xff) / 12;
            if ((tileType = (tileCodes[tile] & 0xff) % 12) != 3 && tileType != 8 || neighborCode != code
                    || piece != 0) {
                return -1;
            }
        } catch (Exception ex) {
            return -1;
        }
        return 3 + (tileType << 8);
    }

    /**
     * Returns the first zone whose inclusive bounds contain x, y, or -1 when the point is outside
     * every zone.
     */
    private byte zoneAt(int x, int y) {
        for (int i = 0; i < zoneCount; i++) {
            if (x >= zoneBounds[i][0] && x <= zoneBounds[i][2] && y >= zoneBounds[i][1] && y <= zoneBounds[i][3]) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Draws the visible rectangle in isometric steps: each column moves half a tile right and
     * stepY down, and each row starts half a tile left and stepY down of the previous one. With
     * tileWidth 32 and tileHeight 16, stepX is 16 and stepY is 9. Tile types at or beyond the
     * number of pictures in the strip are left blank.
     */
    private void drawTiles(Graphics graphics) {
        try {
            int tileKinds = GraphicsUtil.getWidth(tileImage) / tileWidth;
            int rowX = originX - tileWidth / 2;
            int rowY = originY;
            int stepX = tileWidth / 2;
            int stepY = tileHeight / 2 + 1;
            for (int row = tileMinY; row <= tileMaxY; row++) {
                int offsetX = 0;
                int offsetY = 0;
                int tile = tileMinX + row * mapWidth;
                for (int col = tileMinX; col <= tileMaxX; col++) {
                    int type;
                    if ((type = tileTypes[tile++] & 0xff) < tileKinds) {
                        GraphicsUtil.drawRegion(graphics, tileImage, rowX + offsetX, rowY + offsetY, tileWidth * type,
                                0, tileWidth, tileHeight);
                    }
                    offsetX += stepX;
                    offsetY += stepY;
                }
                rowX -= stepX;
                rowY += stepY;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the top wall along x only when the view starts at row 0, and the left wall along y
     * only when it starts at column 0. While drawing, it records where markers 8, 4 and 5 are,
     * after first resetting them to -1. drawMarkerIcon, drawMarkerProgress and drawMenu use these
     * later in the same paint.
     */
    private void drawGridMarkers(Graphics graphics) {
        try {
            marker4Index = -1;
            marker8Index = -1;
            marker5Index = -1;
            int leftX = originX - tileWidth / 2;
            int topY = originY - markerHeight + tileHeight / 2;
            int x = leftX + tileWidth / 2;
            int y = topY;
            int stepX = tileWidth / 2;
            int stepY = tileHeight / 2 + 1;
            int index = tileMinX;
            if (tileMinY == 0) {
                for (int col = tileMinX; col <= tileMaxX; col++) {
                    int marker;
                    if ((marker = gridMarkersX[index++] & 0xff) == 8) {
                        marker8Index = index - 1;
                        marker8Side = 0;
                    } else if (marker == 4) {
                        marker4Index = index - 1;
                        marker4Side = 0;
                    } else if (marker == 5) {
                        marker5Index = index - 1;
                        marker5Side = 0;
                    }
                    // Top-wall markers are drawn mirrored with transform 2; left-wall markers are
                    // drawn as stored.
                    GraphicsUtil.drawRegion(graphics, markerImage, x, y, markerWidth * marker, 0, markerWidth,
                            markerHeight, Graphics.TOP | Graphics.LEFT, 2);
                    x += stepX;
                    y += stepY;
                }
            }
            if (tileMinX == 0) {
                int sideX = leftX;
                int sideY = topY;
                int sideIndex = tileMinY;
                for (int row = tileMinY; row <= tileMaxY; row++) {
                    byte marker;
                    if ((marker = gridMarkersY[sideIndex++]) == 8) {
                        marker8Index = sideIndex - 1;
                        marker8Side = 1;
                    } else if (marker == 4) {
                        marker4Index = sideIndex - 1;
                        marker4Side = 1;
                    } else if (marker == 5) {
                        marker5Index = sideIndex - 1;
                        marker5Side = 1;
                    }
                    GraphicsUtil.drawRegion(graphics, markerImage, sideX, sideY, markerWidth * marker, 0, markerWidth,
                            markerHeight);
                    sideX -= stepX;
                    sideY += stepY;
                }
            }
            if (markerIcon != 0) {
                drawMarkerIcon(graphics, markerIcon, 70);
            }
            if (gateState == 19) {
                drawMarkerIcon(graphics, gateState, 70);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws frame 19 of the icon strip at a wall marker, shifted by the ICON_OFFSETS pair for
     * the icon. For icons 11 to 13 it also blinks MARKER_ICONS[icon] over it on 4 of every 8
     * frames. Icons 11 to 13 sit on marker 4 and icon 19 on the gate.
     */
    private void drawMarkerIcon(Graphics graphics, int icon, int percent) {
        // Marker positions follow drawGridMarkers. On the top wall, index i sits i - tileMinX
        // half-tile steps right and down of the corner; on the left wall, i - tileMinY steps left
        // and down.
        int leftX = originX - tileWidth / 2;
        int topY = originY - markerHeight + tileHeight / 2;
        int topX = leftX + tileWidth / 2;
        int stepX = tileWidth / 2;
        int stepY = tileHeight / 2 + 1;
        int side = 0;
        int index = 0;
        boolean blink = false;
        if (icon == 13 || icon == 11 || icon == 12) {
            if (marker4Index == -1) {
                return;
            }
            side = marker4Side;
            index = marker4Index;
            blink = true;
        }
        if (icon == 19) {
            if (gateTile == -1) {
                return;
            }
            int gateRow;
            // The gate icon is skipped while the gate's row is outside the visible rows.
            if ((gateRow = TileData.entrances[(mapIndex << 2) + 1]) < tileMinY || gateRow > tileMaxY) {
                return;
            }
            side = gateSide;
            index = gateTile;
        }
        int x;
        int y;
        if (side == 0) {
            if (tileMinY != 0) {
                return;
            }
            // On levelIndex 4, top-wall icons are drawn only when the view starts at column 0.
            if (levelIndex == 4 && tileMinX != 0) {
                return;
            }
            int offset = index - tileMinX;
            x = topX + stepX * offset;
            y = topY + stepY * offset;
        } else {
            int offset = index - tileMinY;
            x = leftX - stepX * offset;
            y = topY + stepY * offset;
        }
        int iconWidth = iconSprite.frameWidth;
        int iconHeight = iconSprite.frameHeight;
        int centerX = x + (markerWidth >> 1);
        // Centres the icon 30 percent of the marker height below the marker top; with markerHeight
        // 40 that is 12 pixels.
        int centerY = y + markerHeight - markerHeight * 70 / 100;
        int drawX = centerX - (iconWidth >> 1) + ICON_OFFSETS[icon << 1];
        int drawY = centerY - (iconHeight >> 1) + ICON_OFFSETS[(icon << 1) + 1];
        iconSprite.draw(graphics, 19, drawX, drawY);
        if (blink && (frameCounter & 7) < 4) {
            byte frame = MARKER_ICONS[icon];
            iconSprite.draw(graphics, frame, drawX, drawY);
        }
    }

    /**
     * Walks the six-byte decor records and draws each one whose wall is in view and whose position
     * lies within the visible columns (top wall) or rows (left wall).
     */
    private void drawDecor(Graphics graphics) {
        try {
            int index = 0;
            for (int i = 0; i < wallDecorCount; i++) {
                int rect = wallDecorData[index++] & 0xff;
                boolean top = (wallDecorData[index++] & 0xff) == 1;
                int position = wallDecorData[index++] & 0xff;
                byte level = wallDecorData[index++];
                index++;
                int levels = wallDecorData[index++] & 0xff;
                if (top) {
                    if (position >= tileMinX && position <= tileMaxX && tileMinY == 0) {
                        drawWallDecor(graphics, rect, top, position, level, levels);
                    }
                } else if (tileMinX == 0 && position >= tileMinY && position <= tileMaxY) {
                    drawWallDecor(graphics, rect, top, position, level, levels);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Places a decor image along a wall. The position gives half-tile steps along the wall, and
     * level lifts it by markerHeight / levels per level, with levels 0 treated as 1. The result is
     * shifted back by the first visible column or row. For example, with markerHeight 40, levels 4
     * and level 1, the image rises 10 pixels. Left-wall decor is mirrored in x about originX and
     * drawn unflipped; top-wall decor is drawn with transform 2.
     */
    private void drawWallDecor(Graphics graphics, int rect, boolean top, int position, int level, int levels) {
        int index = rect * 7;
        index++;
        int srcX = wallDecorRects[index++] & 0xff;
        int srcY = wallDecorRects[index++] & 0xff;
        int width = wallDecorRects[index++] & 0xff;
        int height = wallDecorRects[index++] & 0xff;
        byte offsetX = wallDecorRects[index++];
        byte offsetY = wallDecorRects[index];
        int shiftX = position * (tileWidth / 2) + (markerWidth - width) / 2;
        if (!top) {
            shiftX = -shiftX;
        }
        int x = originX + shiftX;
        if (!top) {
            x -= width;
        }
        x += offsetX;
        int shiftY = position * (tileHeight / 2);
        int levelOffset = level * (markerHeight / (levels == 0 ? 1 : levels));
        int y = shiftY + originY + offsetY + tileHeight - height / 2 - levelOffset;
        int drawX;
        int drawY;
        if (!top) {
            drawX = x + tileMinY * (tileWidth / 2);
            drawY = y - tileMinY * (tileHeight / 2 + 1);
        } else {
            drawX = x - tileMinX * (tileWidth / 2);
            drawY = y - tileMinX * (tileHeight / 2 + 1);
        }
        if (top) {
            GraphicsUtil.drawRegion(graphics, wallDecorImage, drawX, drawY, srcX, srcY, width, height,
                    Graphics.TOP | Graphics.LEFT, 2);
            return;
        }
        GraphicsUtil.drawRegion(graphics, wallDecorImage, drawX, drawY, srcX, srcY, width, height);
    }

    /**
     * Collects every prop, every tower, each monster in currentZone and each tile holding a piece,
     * with key (y << 9) + (x << 8) + layer, where layers 0 to 3 follow that order. The key orders
     * by 2y + x and then by layer. For example, a tower at (3, 2) gets 1024 + 768 + 1 = 1793 and
     * is drawn after a prop on the same tile. Off-screen entries are kept here and filtered out
     * while drawing.
     */
    private void buildDrawOrder() {
        try {
            drawOrder = new Vector();
            int index = 0;
            for (int i = 0; i < propCount; i++) {
                index++;
                int x = propData[index++] & 0xff;
                int y = propData[index++] & 0xff;
                index++;
                drawOrder.addElement(new SortEntry(this, i, 0, x, y, (y << 9) + (x << 8)));
            }
            int towerCount = towers.size();
            for (int i = 0; i < towerCount; i++) {
                byte x = ((Tower) towers.elementAt(i)).tileX;
                byte y = ((Tower) towers.elementAt(i)).tileY;
                drawOrder.addElement(new SortEntry(this, i, 1, x, y, (y << 9) + (x << 8) + 1));
            }
            int monsterCount = monsters.size();
            for (int i = 0; i < monsterCount; i++) {
                if (((Monster) monsters.elementAt(i)).zone == currentZone) {
                    byte x = ((Monster) monsters.elementAt(i)).tileX;
                    byte y = ((Monster) monsters.elementAt(i)).tileY;
                    drawOrder.addElement(new SortEntry(this, i, 2, x, y, (y << 9) + (x << 8) + 2));
                }
            }
            int tile = 0;
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    if (tilePieces[tile++] != 0) {
                        drawOrder.addElement(new SortEntry(this, tile, 3, x, y, (y << 9) + (x << 8) + 3));
                    }
                }
            }
            int size = drawOrder.size();
            sortKeys = new int[size];
            sortIndex = new int[size];
            for (int i = 0; i < size; i++) {
                sortKeys[i] = ((SortEntry) drawOrder.elementAt(i)).key;
                sortIndex[i] = i;
            }
            sortDrawOrder(0, size - 1);
        } catch (Exception ex) {
        }
    }

    /**
     * Draws entries in sortIndex order, skipping those outside the visible tile rectangle. Sprites
     * stand on their tile: x = (col - row) * tileWidth / 2 + originX - width / 2, and y steps by
     * (tileHeight + 1) / 2 per column and row with the sprite's height subtracted. For example,
     * with 32 by 16 tiles, col 2 and row 1, a prop's y is originY + 40 - height plus its offset.
     */
    private void drawSortedEntries(Graphics graphics) {
        try {
            int size = drawOrder.size();
            for (int n = 0; n < size; n++) {
                SortEntry entry = (SortEntry) drawOrder.elementAt(sortIndex[n]);
                int index = entry.index;
                int kind = entry.kind;
                int tileX = entry.tileX;
                int tileY = entry.tileY;
                if (tileX >= tileMinX && tileX <= tileMaxX && tileY >= tileMinY && tileY <= tileMaxY) {
                    switch (kind) {
                        case 0: {
                            int base = index << 2;
                            int rect = propData[base] & 0xff;
                            int propX = propData[base + 1] & 0xff;
                            int propY = propData[base + 2] & 0xff;
                            boolean mirrored = (propData[base + 3] & 0xff) == 1;
                            int col = propX - tileMinX;
                            int row = propY - tileMinY;
                            try {
                                int rectIndex = rect * 7;
                                rectIndex++;
                                int srcX = propRects[rectIndex++] & 0xff;
                                int srcY = propRects[rectIndex++] & 0xff;
                                int width = propRects[rectIndex++] & 0xff;
                                int height = propRects[rectIndex++] & 0xff;
                                byte offsetX = propRects[rectIndex++];
                                byte offsetY = propRects[rectIndex];
                                int x = col * (tileWidth / 2) - row * (tileWidth / 2) + originX - width / 2 + offsetX;
                                int y = row * ((tileHeight + 1) / 2) + col * ((tileHeight + 1) / 2) + tileHeight / 2
                                        + originY - height + (tileHeight + 1) / 2 + offsetY;
                                if (mirrored) {
                                    GraphicsUtil.drawRegion(graphics, propImage, x, y, srcX, srcY, width, height,
                                            Graphics.TOP | Graphics.LEFT, 2);
                                    break;
                                }
                                GraphicsUtil.drawRegion(graphics, propImage, x, y, srcX, srcY, width, height);
                                break;
                            } catch (Exception ex) {
                                break;
                            }
                        }
                        case 1: {
                            Tower tower = (Tower) towers.elementAt(index);
                            // Tasks 14, 11, 12 and 13 belong to wall markers. The tower sprite is
                            // not drawn, only a bar at the marker.
                            if (tower.task == 14) {
                                drawMarkerProgress(graphics, tower.task, tower.progress);
                                break;
                            }
                            if (tower.task != 13 && tower.task != 11 && tower.task != 12) {
                                int col = tower.tileX - tileMinX;
                                int row = tower.tileY - tileMinY;
                                if (col >= 0 && row >= 0) {
                                    byte type = tower.type;
                                    int frame = tower.frame;
                                    boolean flipped = tower.flipped;
                                    byte variant = tower.spriteVariant;
                                    int offsetX = UNIT_OFFSETS[type << 1];
                                    int offsetY = UNIT_OFFSETS[(type << 1) + 1];
                                    if (!flipped) {
                                        offsetX = -offsetX;
                                    }
                                    int width = unitSprites[type][variant].frameWidth;
                                    int height = unitSprites[type][variant].frameHeight;
                                    int x = col * (tileWidth / 2) - row * (tileWidth / 2) + originX - width / 2
                                            + offsetX;
                                    int y = row * ((tileHeight + 1) / 2) + col * ((tileHeight + 1) / 2) + originY
                                            - height + (tileHeight + 1) / 2 + offsetY;
                                    unitSprites[type][variant].draw(graphics, frame, x, y, Graphics.TOP | Graphics.LEFT,
                                            flipped ? 2 : 0);
                                    // Idle (-1), stock animation (100) and return wait (102) show
                                    // no bar. Types 7 and 11 get a centred bar beside the sprite,
                                    // on the right when flipped.
                                    if (tower.task != -1 && tower.task != 100 && tower.task != 102) {
                                        if (tower.type != 7 && tower.type != 11) {
                                            drawProgress(graphics, x, y, tower.task, tower.progress, false, flipped);
                                        } else if (flipped) {
                                            drawProgress(graphics, x + width, y, tower.task, tower.progress, true,
                                                    flipped);
                                        } else {
                                            drawProgress(graphics, x - (width >> 1), y, tower.task, tower.progress,
                                                    true, flipped);
                                        }
                                    }
                                    if (tower.assigned) {
                                        int barWidth = GraphicsUtil.getWidth(progressBarImage) / 2;
                                        int barHeight = GraphicsUtil.getHeight(progressBarImage);
                                        int barY = y - barHeight;
                                        GraphicsUtil.drawRegion(graphics, progressBarImage, x, barY, 0, 0, barWidth,
                                                barHeight);
                                        iconSprite.draw(graphics, BUSY_ICON[0], x + 2, barY + 2);
                                    }
                                }
                                break;
                            }
                            drawMarkerProgress(graphics, tower.task, tower.progress);
                            break;
                        }
                        case 2: {
                            Monster monster = (Monster) monsters.elementAt(index);
                            if (monster.alive && !monster.hidden) {
                                int col = monster.tileX - tileMinX;
                                int row = monster.tileY - tileMinY;
                                if (col >= 0 && row >= 0) {
                                    byte type = monster.spriteType;
                                    byte variant = monster.spriteVariant;
                                    boolean flipped = monster.flipped;
                                    int offsetX = UNIT_OFFSETS[type << 1];
                                    int offsetY = UNIT_OFFSETS[(type << 1) + 1];
                                    int width = unitSprites[type][variant].frameWidth;
                                    int height = unitSprites[type][variant].frameHeight;
                                    int x = col * (tileWidth / 2) - row * (tileWidth / 2) + originX - width / 2
                                            + offsetX;
                                    int y = row * ((tileHeight + 1) / 2) + col * ((tileHeight + 1) / 2) + originY
                                            - height + (tileHeight + 1) / 2 + offsetY;
                                    // A captured and marked monster is shown only as the alert
                                    // image, mirrored on 5 of every 10 frames; a captured monster
                                    // that is not marked is not drawn.
                                    if (monster.captured && monster.marked) {
                                        int alertWidth = GraphicsUtil.getWidth(alertImage);
                                        int alertHeight = GraphicsUtil.getHeight(alertImage);
                                        if (monster.animTick++ % 10 > 4) {
                                            GraphicsUtil.drawImage(graphics, alertImage,
                                                    x - (alertWidth >> 1) + (width >> 1), y - (alertHeight - height),
                                                    Graphics.TOP | Graphics.LEFT, 2);
                                            break;
                                        }
                                        GraphicsUtil.drawImage(graphics, alertImage,
                                                x - (alertWidth >> 1) + (width >> 1), y - (alertHeight - height));
                                        break;
                                    }
                                    if (monster.captured && !monster.marked) {
                                        break;
                                    }
                                    int frame = 0;
                                    // Walking monsters (behavior 2) step their animation every
                                    // second frame when a working tower is in the zone, and every
                                    // fourth frame otherwise. Behavior-4 monsters animate only
                                    // while a traveler is in the zone.
                                    if (monster.behavior == 2) {
                                        frame = WALK_ANIM[monster.animIndex];
                                        monster.flipped = WALK_ANIM[monster.animIndex + 1] != 0;
                                        if (zoneHasWorker) {
                                            if ((monster.animTick++ & 1) == 0) {
                                                monster.animIndex += 2;
                                                monster.animIndex %= WALK_ANIM.length;
                                            }
                                        } else if ((monster.animTick++ & 3) == 0) {
                                            monster.animIndex += 2;
                                            monster.animIndex %= WALK_ANIM.length;
                                        }
                                    }
                                    if (monster.behavior == 4 && zoneHasTraveler) {
                                        frame = WALK_ANIM[monster.animIndex];
                                        monster.flipped = WALK_ANIM[monster.animIndex + 1] != 0;
                                        if ((monster.animTick++ & 3) == 0) {
                                            monster.animIndex += 2;
                                            monster.animIndex %= WALK_ANIM.length;
                                        }
                                    }
                                    // blinkTimer makes the sprite flash: it is drawn only on even
                                    // values while the timer counts down to 0.
                                    if ((monster.blinkTimer & 1) == 0) {
                                        unitSprites[type][variant].draw(graphics, frame, x, y,
                                                Graphics.TOP | Graphics.LEFT, flipped ? 2 : 0);
                                    }
                                    if (monster.blinkTimer > 0) {
                                        monster.blinkTimer--;
                                    }
                                    // The status icon moves left of centre when a mood icon also
                                    // needs room; each icon flashes through its own blink counter.
                                    if (monster.statusIcon != -1) {
                                        int iconX = (width >> 1) - (statusWidth >> 1);
                                        if (monster.moodIcon != -1) {
                                            iconX = (width >> 1) - statusWidth;
                                        }
                                        int iconY = -statusHeight;
                                        if ((monster.statusBlink & 1) == 0) {
                                            statusSprite.draw(graphics, monster.statusIcon, x + iconX, y + iconY);
                                        }
                                        if (monster.statusBlink > 0) {
                                            monster.statusBlink--;
                                        }
                                    }
                                    if (monster.moodIcon != -1) {
                                        int iconX = width >> 1;
                                        int iconY = -moodHeight;
                                        if ((monster.moodBlink & 1) == 0) {
                                            moodSprite.draw(graphics, monster.moodIcon, x + iconX, y + iconY);
                                        }
                                        if (monster.moodBlink > 0) {
                                            monster.moodBlink--;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 3: {
                            // Only piece kinds 1 to 4 are drawn on tiles, using pieceSprite frames
                            // 0, 1, 1 and 2 and the first four ICON_OFFSETS pairs. Other kinds
                            // draw nothing here.
                            int width = pieceSprite.frameWidth;
                            int height = pieceSprite.frameHeight;
                            int tile = tileX + tileY * mapWidth;
                            int pieceKind = tilePieces[tile] & 0xff;
                            int frame = 0;
                            int offsetIndex = -1;
                            switch (pieceKind) {
                                case 1:
                                    offsetIndex = 0;
                                    frame = 0;
                                    break;
                                case 2:
                                    offsetIndex = 1;
                                    frame = 1;
                                    break;
                                case 3:
                                    offsetIndex = 2;
                                    frame = 1;
                                    break;
                                case 4:
                                    offsetIndex = 3;
                                    frame = 2;
                                    break;
                                default:
                                    break;
                            }
                            if (offsetIndex != -1) {
                                int offsetX = ICON_OFFSETS[offsetIndex << 1];
                                int offsetY = ICON_OFFSETS[(offsetIndex << 1) + 1];
                                int col = tileX - tileMinX;
                                int row = tileY - tileMinY;
                                int x = col * (tileWidth / 2) - row * (tileWidth / 2) + originX - width / 2;
                                int y = row * ((tileHeight + 1) / 2) + col * ((tileHeight + 1) / 2) + originY
                                        + (-height >> 1) + (tileHeight + 1) / 2;
                                pieceSprite.draw(graphics, frame, x + offsetX, y + offsetY);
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
     * waiting is the backlog of overdue entries, and a longer backlog gives the new monster a
     * lower starting happiness: more than 12 gives 50, more than 8 gives 60, more than 4 gives 80,
     * otherwise 100. Every spawn also pays reward item 7 at 100 percent.
     */
    private void spawnMonster(byte kind, byte firstBehaviorRow, byte lastBehaviorRow, int waiting) {
        int happiness = 100;
        if (waiting > 12) {
            happiness = 50;
        } else if (waiting > 8) {
            happiness = 60;
        } else if (waiting > 4) {
            happiness = 80;
        }
        monsters.addElement(new Monster(this, kind, firstBehaviorRow, lastBehaviorRow, happiness));
        reward(7, 100);
    }

    /**
     * Adds delta through LevelTable.addClamped to every monster with that behavior in that zone.
     */
    private void adjustHappiness(int behavior, int zone, int delta) {
        int size = monsters.size();
        for (int i = 0; i < size; i++) {
            if (((Monster) monsters.elementAt(i)).behavior == behavior
                    && ((Monster) monsters.elementAt(i)).zone == zone) {
                ((Monster) monsters.elementAt(i)).happiness = LevelTable
                        .addClamped(((Monster) monsters.elementAt(i)).happiness, delta);
            }
        }
    }

    /**
     * Flags the first monster on the tile as not alive and returns its index; runGameTick later
     * removes it and scores its happiness.
     */
    private int killMonsterAt(int tile) {
        byte x = (byte) (tile % mapWidth);
        byte y = (byte) (tile / mapWidth);
        int size = monsters.size();
        for (int i = 0; i < size; i++) {
            if (((Monster) monsters.elementAt(i)).tileX == x && ((Monster) monsters.elementAt(i)).tileY == y) {
                ((Monster) monsters.elementAt(i)).alive = false;
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets captured on every monster whose linkedPieceId matches, so all monsters paired on one
     * piece are captured together.
     */
    private void captureLinked(int pieceId) {
        int size = monsters.size();
        for (int i = 0; i < size; i++) {
            if (((Monster) monsters.elementAt(i)).linkedPieceId == pieceId) {
                ((Monster) monsters.elementAt(i)).captured = true;
            }
        }
    }

    /**
     * Creates a piece and records (group << 8) + kind on its tile unless kind is 21; group 2 and
     * kind 5, for example, store 517. Kinds 1, 4 and 12 pay item 1 and kind 14 pays item 3.
     * Returns the new piece's id.
     */
    private int addPiece(int group, int kind, int x, int y) {
        byte zone = zoneAt(x, y);
        if (kind != 21) {
            int tile = x + y * mapWidth;
            tilePieces[tile] = (short) ((group << 8) + kind);
        }
        pieces.addElement(new Piece(this, zone, group, kind, x, y));
        int id = ((Piece) pieces.elementAt(pieces.size() - 1)).id;
        if (kind == 4 || kind == 1 || kind == 12) {
            pay(1);
        }
        if (kind == 14) {
            pay(3);
        }
        countPiece(kind);
        return id;
    }

    /**
     * Clears the tile and flags the piece removed, but only for a piece that was never converted;
     * returns its tile or -1. runGameTick drops the list entry later.
     */
    private int removePiece(int id) {
        int size = pieces.size();
        for (int i = 0; i < size; i++) {
            if (((Piece) pieces.elementAt(i)).id == id && !((Piece) pieces.elementAt(i)).converted) {
                int tile = ((Piece) pieces.elementAt(i)).tileX + ((Piece) pieces.elementAt(i)).tileY * mapWidth;
                tilePieces[tile] = 0;
                ((Piece) pieces.elementAt(i)).removed = true;
                return tile;
            }
        }
        return -1;
    }

    /**
     * Same as removePiece but also accepts converted pieces; tasks 6 and 7 need this because their
     * pieces come from convertPieceAt.
     */
    private int forceRemovePiece(int id) {
        int size = pieces.size();
        for (int i = 0; i < size; i++) {
            if (((Piece) pieces.elementAt(i)).id == id) {
                int tile = ((Piece) pieces.elementAt(i)).tileX + ((Piece) pieces.elementAt(i)).tileY * mapWidth;
                tilePieces[tile] = 0;
                ((Piece) pieces.elementAt(i)).removed = true;
                return tile;
            }
        }
        return -1;
    }

    /**
     * Returns the list index of the piece whose flag was changed, or -1.
     */
    private int setPieceAvailable(int id, boolean available) {
        int size = pieces.size();
        for (int i = 0; i < size; i++) {
            if (((Piece) pieces.elementAt(i)).id == id) {
                ((Piece) pieces.elementAt(i)).available = available;
                return i;
            }
        }
        return -1;
    }

    /**
     * Changes the kind on a tile, keeping the group byte of tilePieces, and updates the first
     * listed piece at that tile: it becomes converted and available and is counted for score.
     * Returns that piece's id, or -1 when no piece lies there.
     */
    private int convertPieceAt(int kind, int x, int y) {
        int tile = x + y * mapWidth;
        tilePieces[tile] = (short) ((tilePieces[tile] & 0xff00) + kind);
        int size = pieces.size();
        for (int i = 0; i < size; i++) {
            if (((Piece) pieces.elementAt(i)).tileX == x && ((Piece) pieces.elementAt(i)).tileY == y) {
                ((Piece) pieces.elementAt(i)).kind = kind;
                ((Piece) pieces.elementAt(i)).converted = true;
                ((Piece) pieces.elementAt(i)).available = true;
                countPiece(kind);
                return ((Piece) pieces.elementAt(i)).id;
            }
        }
        return -1;
    }

    /**
     * Matches only a kind-21 piece at x, y in the given zone; runGameTick uses it to show the
     * stock piece while it can be used.
     */
    private int setStockPieceAvailable(int x, int y, int zone, int kind, boolean available) {
        int size = pieces.size();
        for (int i = 0; i < size; i++) {
            if (((Piece) pieces.elementAt(i)).tileX == x && ((Piece) pieces.elementAt(i)).tileY == y
                    && ((Piece) pieces.elementAt(i)).kind == 21 && ((Piece) pieces.elementAt(i)).zone == zone) {
                ((Piece) pieces.elementAt(i)).available = available;
                return i;
            }
        }
        return -1;
    }

    /**
     * Same change as convertPieceAt but found by id, and tilePieces is left untouched.
     */
    private int convertPiece(int kind, int id) {
        int size = pieces.size();
        for (int i = 0; i < size; i++) {
            if (((Piece) pieces.elementAt(i)).id == id) {
                ((Piece) pieces.elementAt(i)).kind = kind;
                ((Piece) pieces.elementAt(i)).converted = true;
                ((Piece) pieces.elementAt(i)).available = true;
                countPiece(kind);
                return ((Piece) pieces.elementAt(i)).id;
            }
        }
        return -1;
    }

    /**
     * counts holds five unit totals, and each row of placements is [type, sprite parameter, x, y,
     * flipped flag]. Placement rows are rewritten in place, so the caller's table changes: type 0
     * becomes 11, 3 becomes 8 and 4 becomes 7. New rows are then created at 0, 0 for the remaining
     * type-8 units (counts[3] minus those placed), for counts[1] type-10 units and for counts[2]
     * type-9 units, and those are moved onto claimed home tiles. Count index c ends up as tower
     * type 11 - c.
     */
    private void placeUnits(boolean restoring, byte[][] placements, byte[] counts, boolean[] upgrades) {
        // units has one row per counted unit, and placement rows fill it first, so placements must
        // not outnumber the total of the five counts.
        int total = 0;
        int travelers = 0;
        for (int i = 0; i < 5; i++) {
            total += counts[i];
        }
        byte[][] units = new byte[total][];
        int index;
        for (index = 0; index < placements.length; index++) {
            units[index] = placements[index];
            if (units[index][0] == 0) {
                units[index][0] = 11;
            }
            if (units[index][0] == 3) {
                units[index][0] = 8;
                travelers++;
            }
            if (units[index][0] == 4) {
                units[index][0] = 7;
            }
        }
        if (travelers != counts[3]) {
            for (int i = travelers; i < counts[3]; i++) {
                units[index] = new byte[5];
                units[index][0] = 8;
                units[index][1] = 3;
                index++;
            }
        }
        for (int i = 0; i < counts[1]; i++) {
            units[index] = new byte[5];
            units[index][0] = 10;
            units[index][1] = 1;
            index++;
        }
        for (int i = 0; i < counts[2]; i++) {
            units[index] = new byte[5];
            units[index][0] = 9;
            units[index][1] = 1;
            index++;
        }
        for (int i = 0; i < units.length; i++) {
            byte type = units[i][0];
            byte x = units[i][2];
            byte y = units[i][3];
            int tile = x + y * mapWidth;
            boolean flipped = units[i][4] == 1;
            // Tower types 7 to 11 index upgrades 0 to 4. An upgraded unit uses the sprite five
            // entries later in UNIT_IMAGE_IDS and pays item type - 7 + 10 instead of type - 7 + 5.
            // For example, a normal type 9 pays item 7 and an upgraded one item 12.
            boolean upgraded = upgrades[type - 7];
            int imageIndex = type + (upgraded ? 5 : 0);
            int costIndex = type - 7 + 5 + (upgraded ? 5 : 0);
            // All three variant slots of the type share the one loaded sprite.
            unitSprites[type][0] = new Sprite(GraphicsUtil.loadImage(UNIT_IMAGE_IDS[imageIndex], 23), units[i][1], 1);
            for (int j = 1; j < unitSprites[type].length; j++) {
                unitSprites[type][j] = unitSprites[type][0];
            }
            // A restore only reloads sprites; towers and pieces come from the save.
            if (!restoring) {
                switch (type) {
                    // Type 7 gets pieces 18 and 23 on its tile and type 11 a kind-21 piece. Types
                    // 8, 9 and 10 move to the first free home tile of code 15, 14 or 16, or stay
                    // where they were if none is free.
                    case 7:
                        addPiece((tileCodes[tile] & 0xff) / 12, 18, x, y);
                        addPiece((tileCodes[tile] & 0xff) / 12, 23, x, y);
                        break;
                    case 8: {
                        int home;
                        if ((home = claimTileOfCode(15)) != -1) {
                            x = (byte) (home % mapWidth);
                            y = (byte) (home / mapWidth);
                        }
                        break;
                    }
                    case 9: {
                        int home;
                        if ((home = claimTileOfCode(14)) != -1) {
                            x = (byte) (home % mapWidth);
                            y = (byte) (home / mapWidth);
                        }
                        break;
                    }
                    case 10: {
                        int home;
                        if ((home = claimTileOfCode(16)) != -1) {
                            x = (byte) (home % mapWidth);
                            y = (byte) (home / mapWidth);
                        }
                        break;
                    }
                    case 11:
                        addPiece((tileCodes[tile] & 0xff) / 12, 21, x, y);
                        break;
                    default:
                        break;
                }
                towers.addElement(new Tower(this, type, upgraded, x, y, flipped));
                pay(costIndex);
            }
            spriteVariants[type]++;
            spriteVariants[type] %= 3;
        }
        // Every tile of type 10 gets a kind-15 piece.
        if (!restoring) {
            int tiles = mapWidth * mapHeight;
            for (int i = 0; i < tiles; i++) {
                int tileType = (tileCodes[i] & 0xff) % 12;
                if (tileType == 10) {
                    int x = i % mapWidth;
                    int y = i / mapWidth;
                    addPiece((tileCodes[i] & 0xff) / 12, 15, x, y);
                }
            }
        }
    }

    /**
     * Returns the first tower of the type with no task and no helper assignment, limited to zone
     * when sameZone is true, or -1.
     */
    private int findIdleTower(byte type, byte zone, boolean sameZone) {
        int size = towers.size();
        for (int i = 0; i < size; i++) {
            Tower tower = (Tower) towers.elementAt(i);
            if (sameZone) {
                if (tower.type == type && tower.task == -1 && !tower.assigned && tower.zone == zone) {
                    return i;
                }
            } else if (tower.type == type && tower.task == -1 && !tower.assigned) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the helper tower that assignHelper tied to this piece, so the tower finishing the
     * piece can free it.
     */
    private int findAssignedTower(int pieceId) {
        int size = towers.size();
        for (int i = 0; i < size; i++) {
            if (((Tower) towers.elementAt(i)).pieceId == pieceId && ((Tower) towers.elementAt(i)).assigned) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when any tower in the zone has working set, which a type-7 tower does while task 18
     * runs.
     */
    private boolean hasWorkingTower(int zone) {
        int size = towers.size();
        for (int i = 0; i < size; i++) {
            if (((Tower) towers.elementAt(i)).working && ((Tower) towers.elementAt(i)).zone == zone) {
                return true;
            }
        }
        return false;
    }

    /**
     * Also copies the found tower's upgraded flag into travelerUpgraded; when none is found the
     * flag keeps its old value.
     */
    private boolean hasTravelingTower(int zone) {
        int size = towers.size();
        for (int i = 0; i < size; i++) {
            if (((Tower) towers.elementAt(i)).traveling && ((Tower) towers.elementAt(i)).zone == zone) {
                travelerUpgraded = ((Tower) towers.elementAt(i)).upgraded;
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the tower onto the first type-6 tile next to the piece and starts the piece's task
     * there. The tower is flipped when that tile is below or to the left (directions 1 and 2).
     * Durations come from TASK_TIMINGS, with the upgraded value 15 entries later, and kinds 9 and
     * 10 also pay items 1 and 2. Returns false, changing nothing, when the piece has no type-6
     * neighbour.
     */
    private boolean dispatchTower(int x, int y, int pieceIndex, int towerIndex) {
        int kind = ((Piece) pieces.elementAt(pieceIndex)).kind;
        int target;
        if ((target = findNeighborTile(x, y, 6)) != -1) {
            Tower tower = (Tower) towers.elementAt(towerIndex);
            int direction;
            if ((direction = target & 0xffff) != 2 && direction != 1) {
                tower.flipped = false;
            } else {
                tower.flipped = true;
            }
            releaseTile(tower.tileX, tower.tileY);
            tower.tileX = (byte) ((target >> 16 & 0xffff) % mapWidth);
            tower.tileY = (byte) ((target >> 16 & 0xffff) / mapWidth);
            tower.pieceId = ((Piece) pieces.elementAt(pieceIndex)).id;
            tower.task = kind;
            tower.progress = 1000;
            boolean upgraded = tower.upgraded;
            switch (kind) {
                case 1:
                    if (upgraded) {
                        tower.progressRate = rateFor(TASK_TIMINGS[24]);
                        break;
                    }
                    tower.progressRate = rateFor(TASK_TIMINGS[9]);
                    break;
                case 3:
                    if (upgraded) {
                        tower.progressRate = rateFor(TASK_TIMINGS[15]);
                        break;
                    }
                    tower.progressRate = rateFor(TASK_TIMINGS[0]);
                    break;
                case 4:
                    if (upgraded) {
                        tower.progressRate = rateFor(TASK_TIMINGS[27]);
                        break;
                    }
                    tower.progressRate = rateFor(TASK_TIMINGS[12]);
                    break;
                case 5:
                    if (upgraded) {
                        tower.progressRate = rateFor(TASK_TIMINGS[51]);
                        break;
                    }
                    tower.progressRate = rateFor(TASK_TIMINGS[36]);
                    break;
                case 6:
                    if (upgraded) {
                        tower.progressRate = rateFor(TASK_TIMINGS[45]);
                        break;
                    }
                    tower.progressRate = rateFor(TASK_TIMINGS[30]);
                    break;
                case 7:
                    if (upgraded) {
                        tower.progressRate = rateFor(TASK_TIMINGS[57]);
                        break;
                    }
                    tower.progressRate = rateFor(TASK_TIMINGS[42]);
                    break;
                case 8:
                    if (upgraded) {
                        tower.progressRate = rateFor(TASK_TIMINGS[45]);
                        break;
                    }
                    tower.progressRate = rateFor(TASK_TIMINGS[30]);
                    break;
                case 9:
                    if (upgraded) {
                        tower.progressRate = rateFor(TASK_TIMINGS[54]);
                    } else {
                        tower.progressRate = rateFor(TASK_TIMINGS[39]);
                    }
                    pay(1);
                    break;
                case 10:
                    if (upgraded) {
                        tower.progressRate = rateFor(TASK_TIMINGS[21]);
                    } else {
                        tower.progressRate = rateFor(TASK_TIMINGS[6]);
                    }
                    pay(2);
                    break;
                case 11:
                    if (upgraded) {
                        tower.progressRate = rateFor(TASK_TIMINGS[48]);
                        break;
                    }
                    tower.progressRate = rateFor(TASK_TIMINGS[33]);
                    break;
                case 12:
                    if (upgraded) {
                        tower.progressRate = rateFor(TASK_TIMINGS[27]);
                        break;
                    }
                    tower.progressRate = rateFor(TASK_TIMINGS[12]);
                    break;
                case 13:
                    if (upgraded) {
                        tower.progressRate = rateFor(TASK_TIMINGS[48]);
                        break;
                    }
                    tower.progressRate = rateFor(TASK_TIMINGS[33]);
                    break;
                case 16:
                    if (upgraded) {
                        tower.progressRate = rateFor(TASK_TIMINGS[54]);
                        break;
                    }
                    tower.progressRate = rateFor(TASK_TIMINGS[39]);
                    break;
                case 17:
                    if (upgraded) {
                        tower.progressRate = rateFor(TASK_TIMINGS[54]);
                        break;
                    }
                    tower.progressRate = rateFor(TASK_TIMINGS[39]);
                    break;
                default:
                    break;
            }
            ((Piece) pieces.elementAt(pieceIndex)).available = false;
            return true;
        }
        return false;
    }

    /**
     * progressBarImage holds two frames side by side: the empty bar on the left and the full bar
     * on the right. The full part shows height * progress / 1000 pixels from the bottom, at least
     * 1, so it shrinks as progress counts down; with height 20 and progress 500 it is 10. The
     * task's icon blinks on 4 of every 8 frames.
     */
    private void drawProgress(Graphics graphics, int x, int y, int task, int progress, boolean centered,
            boolean flipped) {
        int width = GraphicsUtil.getWidth(progressBarImage) / 2;
        int height = GraphicsUtil.getHeight(progressBarImage);
        int top = y - height;
        // A centred bar is moved down by half its height so it sits level with the sprite instead
        // of above it.
        if (centered) {
            top += height >> 1;
        }
        int filled;
        if ((filled = height * progress / 1000) == 0) {
            filled = 1;
        }
        // Flipped towers draw the bar as stored; other towers draw it mirrored.
        if (flipped) {
            GraphicsUtil.drawRegion(graphics, progressBarImage, x, top, 0, 0, width, height, 0);
            GraphicsUtil.drawRegion(graphics, progressBarImage, x, top + (height - filled), width, height - filled,
                    width, height, 0);
        } else {
            GraphicsUtil.drawRegion(graphics, progressBarImage, x, top, 0, 0, width, height, 2);
            GraphicsUtil.drawRegion(graphics, progressBarImage, x, top + (height - filled), width, height - filled,
                    width, height, 2);
        }
        byte icon = PIECE_ICONS[task];
        if ((frameCounter & 7) < 4) {
            iconSprite.draw(graphics, icon, x + 2, top + 2);
        }
    }

    /**
     * Draws the same bar centred on wall marker 8 for task 14, or on marker 4 for tasks 11 to 13,
     * at half the marker height.
     */
    private void drawMarkerProgress(Graphics graphics, int task, int progress) {
        int leftX = originX - tileWidth / 2;
        int topY = originY - markerHeight + tileHeight / 2;
        int topX = leftX + tileWidth / 2;
        int stepX = tileWidth / 2;
        int stepY = tileHeight / 2 + 1;
        int side = 0;
        int index = 0;
        if (task == 14) {
            side = marker8Side;
            index = marker8Index;
        } else if (task == 13 || task == 11 || task == 12) {
            side = marker4Side;
            index = marker4Index;
        }
        int x;
        int y;
        if (side == 0) {
            int offset = index - tileMinX;
            x = topX + stepX * offset;
            y = topY + stepY * offset;
        } else {
            int offset = index - tileMinY;
            x = leftX - stepX * offset;
            y = topY + stepY * offset;
        }
        int width = GraphicsUtil.getWidth(progressBarImage) / 2;
        int height = GraphicsUtil.getHeight(progressBarImage);
        int centerX = x + (markerWidth >> 1);
        int centerY = y + markerHeight - markerHeight * 50 / 100;
        int barX = centerX - (width >> 1);
        int barY = centerY - (height >> 1);
        GraphicsUtil.drawRegion(graphics, progressBarImage, barX, barY, 0, 0, width, height);
        int filled;
        if ((filled = height * progress / 1000) == 0) {
            filled = 1;
        }
        GraphicsUtil.drawRegion(graphics, progressBarImage, barX, barY + (height - filled), width, height - filled,
                width, height);
        byte icon = PIECE_ICONS[task];
        if ((frameCounter & 7) < 4) {
            iconSprite.draw(graphics, icon, barX + 2, barY + 2);
        }
    }

    /**
     * Subtracts COSTS[item * 5 + levelIndex] from money and books the negative amount in a money
     * stat: item 0 to stat 10, 1 to 8, 2 to 9, 3 to 6, 4 to 7, and items 5 to 14 to stat 5. For
     * example, on level 2, pay(0) removes 20 and adds -20 to moneyStats[10].
     */
    private void pay(int item) {
        int statIndex = -1;
        switch (item) {
            case 0:
                statIndex = 10;
                break;
            case 1:
                statIndex = 8;
                break;
            case 2:
                statIndex = 9;
                break;
            case 3:
                statIndex = 6;
                break;
            case 4:
                statIndex = 7;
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
                statIndex = 5;
                break;
            default:
                break;
        }
        int cost = -COSTS[item * 5 + levelIndex];
        money += cost;
        moneyText = LevelTable.formatMoney(money);
        GameData.moneyStats[statIndex] += cost;
    }

    /**
     * Adds REWARDS[item * 5 + levelIndex] scaled by percent. Item 7 is booked to stat 3 at the
     * exact percent. Other items are booked to stat 2, with the percent raised to the next of 20,
     * 40, 60 or 80, so 35 becomes 40 while 80 or more stays. For example, item 0 at 35 percent on
     * level 1 pays 120 * 40 / 100 = 48.
     */
    private void reward(int item, int percent) {
        int statIndex;
        if (item == 7) {
            statIndex = 3;
        } else {
            statIndex = 2;
            if (percent < 20) {
                percent = 20;
            } else if (percent < 40) {
                percent = 40;
            } else if (percent < 60) {
                percent = 60;
            } else if (percent < 80) {
                percent = 80;
            }
        }
        int amount = REWARDS[item * 5 + levelIndex] * percent / 100;
        money += amount;
        moneyText = LevelTable.formatMoney(money);
        GameData.moneyStats[statIndex] += amount;
    }

    /**
     * Only kinds 1, 6, 7 and 10 score: kind 1 adds scoreValues[13] to stat 5, and the others add
     * scoreValues[14] to stats 6, 7 and 8.
     */
    private static void countPiece(int kind) {
        switch (kind) {
            case 1:
                GameData.scoreStats[5] += TileData.scoreValues[13];
                return;
            case 6:
                GameData.scoreStats[6] += TileData.scoreValues[14];
                return;
            case 7:
                GameData.scoreStats[7] += TileData.scoreValues[14];
                return;
            case 10:
                GameData.scoreStats[8] += TileData.scoreValues[14];
                break;
            default:
                break;
        }
    }

    /**
     * Draws the menu overlay and, as a side effect, sets selectedPiece and selectedUsable for the
     * next runGameTick. It draws the main-menu items or the submenu boxes, then boxes for
     * available pieces in the linked left and right zones (up to eight per side), then bobbing
     * pointers over every piece of selectedCategory in currentZone.
     */
    private void drawMenu(Graphics graphics) {
        GraphicsUtil.beginOverlay();
        GraphicsUtil.setFont(0);
        selectedPiece = -1;
        selectedUsable = false;
        // On a tick that just changed the menu level, the row is left undrawn for that frame.
        if (!selectionMade) {
            if (menuLevel == 0) {
                for (int i = 0; i < menuItemCount; i++) {
                    byte frame = CATEGORY_FRAMES[menuItems[i][0]];
                    int x = menuItems[i][1];
                    int y = menuItems[i][2];
                    boolean mirrored = menuItems[i][5] == 1;
                    menuSprite.draw(graphics, frame, x, y, Graphics.TOP | Graphics.LEFT, mirrored ? 2 : 0);
                    if (i == menuIndex && (frameCounter & 7) < 3) {
                        GraphicsUtil.drawImage(graphics, cursorImage, x, y);
                    }
                }
            } else {
                int itemWidth = menuSprite.frameWidth;
                // Submenu boxes are spread over the full width; for example, four entries on 240
                // pixels give a step of 48, starting 48 minus half an item from the left.
                int step = viewWidth / (menuItemCount + 1) & 0xfffffe;
                int x = step - (itemWidth >> 1);
                int y = panelTop;
                int size = pieces.size();
                int shown = 0;
                if (size != 0) {
                    for (int i = 0; i < size; i++) {
                        Piece piece = (Piece) pieces.elementAt(i);
                        if (piece.category == selectedCategory && piece.zone == currentZone && piece.available) {
                            byte towerType = piece.towerType;
                            // A piece is usable when a matching idle tower exists, and gate pieces
                            // (tower type 13) always are. drawPieceBox adds overlay frame 21 to
                            // unusable ones.
                            int towerIndex = findIdleTower(towerType, piece.zone, towerType == 11 || towerType == 7);
                            boolean usable = true;
                            if (towerIndex == -1) {
                                usable = false;
                            }
                            if (towerType == 13) {
                                usable = true;
                            }
                            drawPieceBox(graphics, x, y, i, usable);
                            if (shown == menuIndex) {
                                if ((frameCounter & 7) < 3) {
                                    GraphicsUtil.drawImage(graphics, cursorImage, x, y);
                                }
                                selectedPiece = i;
                                selectedUsable = usable;
                            }
                            shown++;
                            x += step;
                        }
                    }
                }
            }
        }
        byte leftLink = ZONE_LINKS[mapIndex][currentZone << 2];
        byte rightLink = ZONE_LINKS[mapIndex][(currentZone << 2) + 2];
        int itemHeight = menuSprite.frameHeight;
        int boxWidth = boxSprite.frameWidth;
        int boxHeight = boxSprite.frameHeight;
        int rightX = viewWidth - boxWidth;
        int leftY = panelTop + itemHeight;
        int rightY = panelTop + itemHeight;
        int size = pieces.size();
        int leftShown = 0;
        int rightShown = 0;
        for (int i = 0; i < size; i++) {
            Piece piece = (Piece) pieces.elementAt(i);
            if (piece.available) {
                byte zone = piece.zone;
                byte towerType = piece.towerType;
                boolean sameZone = towerType == 11 || towerType == 7;
                int towerIndex = findIdleTower(towerType, zone, sameZone);
                boolean usable = true;
                if (towerIndex == -1) {
                    usable = false;
                }
                if (towerType == 13) {
                    usable = true;
                }
                // Side columns list available pieces from the zone whose number equals the left or
                // right link byte, stacking boxes under the menu row.
                if (zone == leftLink && leftLink >= 0 && leftShown < 8) {
                    drawPieceBox(graphics, 0, leftY, i, usable);
                    leftY += boxHeight;
                    leftShown++;
                }
                if (zone == rightLink && rightLink >= 0 && rightShown < 8) {
                    drawPieceBox(graphics, rightX, rightY, i, usable);
                    rightY += boxHeight;
                    rightShown++;
                }
            }
        }
        boolean mainMenu = menuLevel == 0;
        boolean selectedIsMarker = false;
        if (selectedPiece != -1) {
            int kind = ((Piece) pieces.elementAt(selectedPiece)).kind;
            // The marker-bound kinds 14, 18, 21, 22 and 23 are treated as one group for pointer
            // highlighting.
            selectedIsMarker = kind == 23 || kind == 22 || kind == 18 || kind == 14 || kind == 21;
        }
        int pieceCount = pieces.size();
        int shown = 0;
        for (int i = 0; i < pieceCount; i++) {
            Piece piece = (Piece) pieces.elementAt(i);
            if (piece.category == selectedCategory && piece.zone == currentZone && piece.available) {
                // In the submenu the highlighted entry's pointer uses frame 1, and if that entry
                // is marker-bound every marker-bound pointer lights up with it. The main menu
                // always uses frame 0.
                boolean highlighted = shown == menuIndex;
                int kind = piece.kind;
                boolean isMarker = kind == 23 || kind == 22 || kind == 18 || kind == 14 || kind == 21;
                if (selectedIsMarker && isMarker) {
                    highlighted = true;
                }
                int pieceX = piece.tileX;
                int pieceY = piece.tileY;
                int pointerWidth = pointerSprite.frameWidth;
                int pointerHeight = pointerSprite.frameHeight;
                int offsetX = POINTER_OFFSETS[kind << 1];
                int offsetY = POINTER_OFFSETS[(kind << 1) + 1];
                int col = pieceX - tileMinX;
                int row = pieceY - tileMinY;
                int x = col * (tileWidth / 2) - row * (tileWidth / 2) + originX - pointerWidth / 2;
                int y = row * ((tileHeight + 1) / 2) + col * ((tileHeight + 1) / 2) + originY + (-pointerHeight >> 1)
                        + (tileHeight + 1) / 2;
                int bob = BOB_OFFSETS[frameCounter % BOB_OFFSETS.length];
                int frame = highlighted ? 1 : 0;
                if (mainMenu) {
                    frame = 0;
                }
                if ((kind == 19 || kind == 20) && gateSide == 1) {
                    offsetX = 0;
                }
                // Kinds bound to wall markers point at marker 4 (kinds 11 to 13) or marker 5
                // (kinds 18, 22 and 23) instead of their tile, 20 percent of the marker height
                // below the marker top.
                if (kind == 13 || kind == 11 || kind == 12 || kind == 23 || kind == 22 || kind == 18) {
                    int leftX = originX - tileWidth / 2;
                    int topY = originY - markerHeight + tileHeight / 2;
                    int topX = leftX + tileWidth / 2;
                    int stepX = tileWidth / 2;
                    int stepY = tileHeight / 2 + 1;
                    int side = 0;
                    int index = 0;
                    if (kind != 13 && kind != 11 && kind != 12) {
                        if (kind == 23 || kind == 22 || kind == 18) {
                            side = marker5Side;
                            index = marker5Index;
                        }
                    } else {
                        side = marker4Side;
                        index = marker4Index;
                    }
                    int markerX;
                    int markerY;
                    if (side == 0) {
                        int offset = index - tileMinX;
                        markerX = topX + stepX * offset;
                        markerY = topY + stepY * offset;
                    } else {
                        int offset = index - tileMinY;
                        markerX = leftX - stepX * offset;
                        markerY = topY + stepY * offset;
                    }
                    // + binds tighter than <<, so the whole x sum is shifted. x and y are split
                    // again below, with y taken from the low 16 bits.
                    int packed = (markerX + (markerWidth >> 1) - (pointerWidth >> 1) << 16)
                            + (markerY + markerHeight - markerHeight * 80 / 100 - (pointerHeight >> 1));
                    x = packed >> 16;
                    y = packed & 0xffff;
                    if ((kind == 23 || kind == 22 || kind == 18) && marker5Side == 0) {
                        offsetX = -offsetX;
                    }
                }
                pointerSprite.draw(graphics, frame, x + offsetX, y + offsetY + bob);
                shown++;
            }
        }
        GraphicsUtil.endOverlay();
    }

    /**
     * Centres the piece's icon in the box; boxWidth - iconWidth >> 1 means (boxWidth - iconWidth)
     * >> 1 because - binds tighter than >>.
     */
    private void drawPieceBox(Graphics graphics, int x, int y, int pieceIndex, boolean usable) {
        int iconWidth = iconSprite.frameWidth;
        int iconHeight = iconSprite.frameHeight;
        int boxWidth = boxSprite.frameWidth;
        int boxHeight = boxSprite.frameHeight;
        int insetX = boxWidth - iconWidth >> 1;
        int insetY = boxHeight - iconHeight >> 1;
        boxSprite.draw(graphics, 0, x, y);
        byte icon = PIECE_ICONS[((Piece) pieces.elementAt(pieceIndex)).kind];
        iconSprite.draw(graphics, icon, x + insetX, y + insetY);
        if (!usable) {
            iconSprite.draw(graphics, 21, x + insetX, y + insetY);
        }
    }

    /**
     * Columns 7 and 8 double the size and columns 9 and 10 centre that doubled box on the item.
     * For example, for x 60 and width 24 the doubled box is 48 wide and starts at 48.
     */
    private void setMenuItem(int index, int category, int x, int y, int width, int height, int mirrored, int unused) {
        menuItems[index][0] = category;
        menuItems[index][1] = x;
        menuItems[index][2] = y;
        menuItems[index][3] = width;
        menuItems[index][4] = height;
        menuItems[index][5] = mirrored;
        menuItems[index][6] = 0;
        menuItems[index][7] = width << 1;
        menuItems[index][8] = height << 1;
        menuItems[index][9] = x - (menuItems[index][7] - width >> 1);
        menuItems[index][10] = y - (menuItems[index][8] - height >> 1);
    }

    /**
     * State 0 shows the loading bar; state 1 draws the zone, the sprites, the menu, the header and
     * the hint box.
     */
    @Override
    public final void paint(Graphics graphics) {
        GraphicsUtil.setClip(graphics, 0, 0, viewWidth, viewHeight);
        GraphicsUtil.clearScreen(graphics, 0);
        switch (state) {
            case 0: {
                int frameWidth = GraphicsUtil.getWidth(loadingFrame);
                // The bar shows loadStep out of 18 steps of its width, centred in the frame.
                int barWidth = GraphicsUtil.getWidth(loadingBar) * loadStep / 18;
                int x = (screenWidth - frameWidth) / 2;
                GraphicsUtil.drawImage(graphics, loadingFrame, x, halfViewHeight);
                GraphicsUtil.drawRegion(graphics, loadingBar, x + (frameWidth - barWidth) / 2,
                        halfViewHeight + (GraphicsUtil.getHeight(loadingFrame) - GraphicsUtil.getHeight(loadingBar)) / 2,
                        0, 0, barWidth, GraphicsUtil.getHeight(loadingBar));
                return;
            }
            case 1: {
                // The visible tiles are the current zone's bounds, and the origin is shifted so
                // that the zone's centre tile lands at the screen centre.
                headerThreshold = 146 + headerHeight;
                tileMinX = zoneBounds[currentZone][0] & 0xff;
                tileMinY = zoneBounds[currentZone][1] & 0xff;
                tileMaxX = zoneBounds[currentZone][2] & 0xff;
                tileMaxY = zoneBounds[currentZone][3] & 0xff;
                // For example, with a 240 by 320 screen, 32 by 16 tiles and centre tile (5, 3):
                // originX = 120 - 5 * 16 + 3 * 16 = 88 and originY = 160 - 8 - 3 * 8 - 5 * 8 = 88.
                originX = screenWidth >> 1;
                originY = (screenHeight >> 1) - (tileHeight >> 1);
                byte centerX = zoneBounds[currentZone][4];
                byte centerY = zoneBounds[currentZone][5];
                originX -= centerX * (tileWidth / 2);
                originY -= centerY * ((tileHeight + 1) / 2);
                originY -= centerX * ((tileHeight + 1) / 2);
                originX += centerY * (tileWidth / 2);
                // drawGridMarkers must run before drawSortedEntries and drawMenu, which use the
                // marker positions it records. The menu and header come last, so they are drawn
                // over the map.
                drawTiles(graphics);
                drawGridMarkers(graphics);
                drawDecor(graphics);
                buildDrawOrder();
                drawSortedEntries(graphics);
                drawMenu(graphics);
                GraphicsUtil.beginOverlay();
                GraphicsUtil.setFont(0);
                if (viewHeight > headerThreshold) {
                    // The left half of headerImage is repeated across the width.
                    int tileStep = headerWidth / 2;
                    int repeats = viewWidth / tileStep + 1;
                    for (int i = 0; i < repeats; i++) {
                        GraphicsUtil.drawRegion(graphics, headerImage, i * tileStep, 0, 0, 0, tileStep, headerHeight);
                    }
                    textRenderer.drawText(graphics, moneyText, 0, -2, viewWidth, screenHeight, 2, false);
                    String time = GraphicsUtil.formatTime(clockTime);
                    textRenderer.drawText(graphics, textRenderer.toChars(time), 2, -2, screenWidth, screenHeight, 1,
                            false);
                }
                // A new text id resets the scroll, the 14-frame delay and the measured width.
                if (hintTextId != -1) {
                    int textId = hintTextId;
                    if (textId != hintLastId) {
                        hintScroll = 0;
                        hintShownId = textId;
                        hintLastId = textId;
                        hintWidth = textRenderer.textWidth(textId);
                        hintDelay = 14;
                        hintChars = null;
                    }
                    // Hint 113 is rebuilt every frame with the current pendingSpawns appended, so
                    // its width is measured again each time, and it always scrolls.
                    if (textId == 113) {
                        if (hintChars == null) {
                            hintScroll = 0;
                            hintDelay = 14;
                        }
                        hintChars = textRenderer.toChars(new StringBuffer()
                                .append(textRenderer.toChars(TextRenderer.getString(textId))).append(" ")
                                .append(pendingSpawns).toString());
                        hintWidth = textRenderer.textWidth(hintChars);
                    }
                    int maxWidth = viewWidth - GraphicsUtil.getCharWidth() * 3;
                    int boxHeight = lineHeight + 1;
                    int boxWidth;
                    // The box is the text width plus 12 pixels of padding per side, capped at the
                    // view width minus three character widths.
                    if ((boxWidth = hintWidth + 12 + 12) > maxWidth) {
                        boxWidth = maxWidth;
                    }
                    int boxX = (viewWidth - boxWidth) / 2;
                    int boxY = viewHeight - boxHeight - 2;
                    GraphicsUtil.fillRect(graphics, boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2, 10114746);
                    GraphicsUtil.drawRect(graphics, boxX, boxY, boxWidth - 1, boxHeight - 1, 16753151);
                    GraphicsUtil.saveClip(graphics);
                    GraphicsUtil.setClip(graphics, boxX + 12, boxY, boxWidth - 24, boxHeight);
                    // The text is drawn twice, the second copy 36 pixels after the end of the
                    // first, so a scrolling line wraps around without a gap.
                    if (hintShownId == 113) {
                        textRenderer.drawText(graphics, hintChars, boxX + 12 - (hintScroll >> 8), boxY, viewWidth,
                                viewWidth, 0, false);
                        textRenderer.drawText(graphics, hintChars, boxX + 12 + hintWidth + 36 - (hintScroll >> 8), boxY,
                                viewWidth, viewWidth, 0, false);
                    } else {
                        textRenderer.drawText(graphics, hintShownId, boxX + 12 - (hintScroll >> 8), boxY, viewWidth,
                                viewWidth, 0, false);
                        textRenderer.drawText(graphics, hintShownId, boxX + 12 + hintWidth + 36 - (hintScroll >> 8),
                                boxY, viewWidth, viewWidth, 0, false);
                    }
                    GraphicsUtil.restoreClip(graphics);
                    // Scrolling starts after hintDelay frames and moves 384 / 256 = 1.5 pixels per
                    // frame. It restarts once it has moved past the text plus the 36-pixel gap,
                    // and text that fits stays still.
                    if (hintWidth > boxWidth - 24 || hintShownId == 113) {
                        if (hintDelay > 0) {
                            hintDelay--;
                        } else {
                            hintScroll += 384;
                            if (hintScroll >> 8 > hintWidth + 36) {
                                hintScroll = 0;
                            }
                        }
                    } else {
                        hintScroll = 0;
                    }
                }
                GraphicsUtil.endOverlay();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Writes flags, counters and both per-tile arrays, then pieces, towers and monsters, each list
     * preceded by its count. loadState reads the same order, so both must change together. A
     * failure inside one tower or monster record is swallowed and writing continues; false comes
     * only from a failure outside those records.
     */
    protected final boolean saveState(DataOutputStream stream) {
        try {
            stream.writeBoolean(selectionMade);
            stream.writeBoolean(spawnDone);
            stream.writeBoolean(restroomOccupied);
            stream.writeBoolean(gateClosed);
            stream.writeBoolean(selectedUsable);
            stream.writeBoolean(zoneHasWorker);
            stream.writeBoolean(zoneHasTraveler);
            stream.writeBoolean(travelerUpgraded);
            stream.writeInt(menuLevel);
            stream.writeInt(menuIndex);
            stream.writeInt(markerIcon);
            stream.writeInt(gateState);
            stream.writeInt(currentZone);
            stream.writeInt(spawnTick);
            stream.writeInt(elapsed);
            stream.writeInt(spawnClock);
            stream.writeInt(spawnInterval);
            stream.writeInt(waveIndex);
            stream.writeInt(pendingSpawns);
            stream.writeInt(money);
            stream.writeInt(spareCounter);
            stream.writeInt(selectedCategory);
            stream.writeInt(selectedPiece);
            stream.writeInt(gateTile);
            stream.writeInt(gateSide);
            stream.writeInt(lastPieceId);
            stream.writeInt(savedIntA);
            stream.writeInt(savedIntB);
            stream.writeInt(limitedSpawns);
            stream.writeInt(hintShownId);
            stream.writeInt(hintLastId);
            stream.writeInt(hintScroll);
            stream.writeInt(hintDelay);
            stream.writeInt(hintPad);
            stream.writeInt(hintWidth);
            // One occupancy byte and one piece short per tile, for mapWidth * mapHeight tiles.
            int tiles = mapWidth * mapHeight;
            for (int i = 0; i < tiles; i++) {
                stream.writeByte(tileOccupied[i]);
                stream.writeShort(tilePieces[i]);
            }
            int pieceCount = pieces.size();
            stream.writeInt(pieceCount);
            for (int i = 0; i < pieceCount; i++) {
                Piece piece = (Piece) pieces.elementAt(i);
                stream.writeBoolean(piece.available);
                stream.writeBoolean(piece.removed);
                stream.writeBoolean(piece.converted);
                stream.writeByte(piece.zone);
                stream.writeByte(piece.tag);
                stream.writeByte(piece.towerType);
                stream.writeInt(piece.category);
                stream.writeInt(piece.kind);
                stream.writeInt(piece.tileX);
                stream.writeInt(piece.tileY);
                stream.writeInt(piece.id);
            }
            int towerCount = towers.size();
            stream.writeInt(towerCount);
            for (int i = 0; i < towerCount; i++) {
                Tower tower = (Tower) towers.elementAt(i);
                try {
                    stream.writeBoolean(tower.active);
                    stream.writeBoolean(tower.upgraded);
                    stream.writeBoolean(tower.flipped);
                    stream.writeBoolean(tower.assigned);
                    stream.writeBoolean(tower.depleted);
                    stream.writeBoolean(tower.refilling);
                    stream.writeBoolean(tower.switchedOn);
                    stream.writeBoolean(tower.working);
                    stream.writeBoolean(tower.cooling);
                    stream.writeBoolean(tower.traveling);
                    stream.writeByte(tower.zone);
                    stream.writeByte(tower.type);
                    stream.writeByte(tower.tileX);
                    stream.writeByte(tower.tileY);
                    stream.writeByte(tower.stock);
                    stream.writeByte(tower.spriteVariant);
                    stream.writeInt(tower.task);
                    stream.writeInt(tower.animStep);
                    stream.writeInt(tower.progress);
                    stream.writeInt(tower.progressRate);
                    stream.writeInt(tower.frame);
                    stream.writeInt(tower.tick);
                    stream.writeInt(tower.animIndex);
                    stream.writeInt(tower.pieceId);
                    stream.writeInt(tower.cooldown);
                    stream.writeInt(tower.returnDelay);
                    stream.writeInt(tower.refillTimer);
                } catch (Exception ex) {
                }
            }
            int monsterCount = monsters.size();
            stream.writeInt(monsterCount);
            for (int i = 0; i < monsterCount; i++) {
                Monster monster = (Monster) monsters.elementAt(i);
                try {
                    stream.writeBoolean(monster.alive);
                    stream.writeBoolean(monster.flipped);
                    stream.writeBoolean(monster.drunk);
                    stream.writeBoolean(monster.afflicted);
                    stream.writeBoolean(monster.paired);
                    stream.writeBoolean(monster.engaged);
                    stream.writeBoolean(monster.hidden);
                    stream.writeBoolean(monster.targeted);
                    stream.writeBoolean(monster.captured);
                    stream.writeBoolean(monster.marked);
                    stream.writeByte(monster.kind);
                    stream.writeByte(monster.zone);
                    stream.writeByte(monster.pairTimer);
                    stream.writeByte(monster.variant);
                    stream.writeByte(monster.statusIcon);
                    stream.writeByte(monster.moodIcon);
                    stream.writeByte(monster.spriteType);
                    stream.writeByte(monster.tileX);
                    stream.writeByte(monster.tileY);
                    stream.writeByte(monster.behavior);
                    stream.writeByte(monster.lastStepKind);
                    stream.writeByte(monster.spriteVariant);
                    stream.writeInt(monster.occupiedTile);
                    stream.writeInt(monster.behaviorOffset);
                    stream.writeInt(monster.tickCounter);
                    stream.writeInt(monster.turnTimer);
                    stream.writeInt(monster.turnLength);
                    stream.writeInt(monster.stepIndex);
                    stream.writeInt(monster.animTick);
                    stream.writeInt(monster.animIndex);
                    stream.writeInt(monster.blinkTimer);
                    stream.writeInt(monster.statusBlink);
                    stream.writeInt(monster.moodBlink);
                    stream.writeInt(monster.happiness);
                    stream.writeInt(monster.linkedPieceId);
                } catch (Exception ex) {
                }
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reads back what saveState wrote, into tile arrays that load step 2 allocated. Pieces replace
     * the list, while towers and monsters are appended to the lists created in init. It returns
     * false if a monster record or an outer read fails.
     */
    protected final boolean loadState(DataInputStream stream) {
        try {
            selectionMade = stream.readBoolean();
            spawnDone = stream.readBoolean();
            restroomOccupied = stream.readBoolean();
            gateClosed = stream.readBoolean();
            selectedUsable = stream.readBoolean();
            zoneHasWorker = stream.readBoolean();
            zoneHasTraveler = stream.readBoolean();
            travelerUpgraded = stream.readBoolean();
            menuLevel = stream.readInt();
            menuIndex = stream.readInt();
            markerIcon = stream.readInt();
            gateState = stream.readInt();
            currentZone = stream.readInt();
            spawnTick = stream.readInt();
            elapsed = stream.readInt();
            spawnClock = stream.readInt();
            spawnInterval = stream.readInt();
            waveIndex = stream.readInt();
            pendingSpawns = stream.readInt();
            money = stream.readInt();
            spareCounter = stream.readInt();
            selectedCategory = stream.readInt();
            selectedPiece = stream.readInt();
            gateTile = stream.readInt();
            gateSide = stream.readInt();
            lastPieceId = stream.readInt();
            savedIntA = stream.readInt();
            savedIntB = stream.readInt();
            limitedSpawns = stream.readInt();
            hintShownId = stream.readInt();
            hintLastId = stream.readInt();
            hintScroll = stream.readInt();
            hintDelay = stream.readInt();
            hintPad = stream.readInt();
            hintWidth = stream.readInt();
            int tiles = mapWidth * mapHeight;
            for (int i = 0; i < tiles; i++) {
                tileOccupied[i] = stream.readByte();
                tilePieces[i] = stream.readShort();
            }
            // A read error inside the piece records keeps the pieces read so far and continues
            // with the tower count.
            int pieceCount = stream.readInt();
            pieces = new Vector();
            try {
                for (int i = 0; i < pieceCount; i++) {
                    pieces.addElement(new Piece(this));
                    Piece piece = (Piece) pieces.elementAt(i);
                    piece.available = stream.readBoolean();
                    piece.removed = stream.readBoolean();
                    piece.converted = stream.readBoolean();
                    piece.zone = stream.readByte();
                    piece.tag = stream.readByte();
                    piece.towerType = stream.readByte();
                    piece.category = stream.readInt();
                    piece.kind = stream.readInt();
                    piece.tileX = stream.readInt();
                    piece.tileY = stream.readInt();
                    piece.id = stream.readInt();
                }
            } catch (Exception ex) {
            }
            loadTowers(stream, stream.readInt());
            int monsterCount = stream.readInt();
            for (int i = 0; i < monsterCount; i++) {
                Monster monster = new Monster(this);
                try {
                    monster.alive = stream.readBoolean();
                    monster.flipped = stream.readBoolean();
                    monster.drunk = stream.readBoolean();
                    monster.afflicted = stream.readBoolean();
                    monster.paired = stream.readBoolean();
                    monster.engaged = stream.readBoolean();
                    monster.hidden = stream.readBoolean();
                    monster.targeted = stream.readBoolean();
                    monster.captured = stream.readBoolean();
                    monster.marked = stream.readBoolean();
                    monster.kind = stream.readByte();
                    monster.zone = stream.readByte();
                    monster.pairTimer = stream.readByte();
                    monster.variant = stream.readByte();
                    monster.statusIcon = stream.readByte();
                    monster.moodIcon = stream.readByte();
                    monster.spriteType = stream.readByte();
                    monster.tileX = stream.readByte();
                    monster.tileY = stream.readByte();
                    monster.behavior = stream.readByte();
                    monster.lastStepKind = stream.readByte();
                    monster.spriteVariant = stream.readByte();
                    monster.occupiedTile = stream.readInt();
                    monster.behaviorOffset = stream.readInt();
                    monster.tickCounter = stream.readInt();
                    monster.turnTimer = stream.readInt();
                    monster.turnLength = stream.readInt();
                    monster.stepIndex = stream.readInt();
                    monster.animTick = stream.readInt();
                    monster.animIndex = stream.readInt();
                    monster.blinkTimer = stream.readInt();
                    monster.statusBlink = stream.readInt();
                    monster.moodBlink = stream.readInt();
                    monster.happiness = stream.readInt();
                    monster.linkedPieceId = stream.readInt();
                } catch (Exception ex) {
                    return false;
                }
                monsters.addElement(monster);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Appends count towers, read field by field; a read error stops quietly and leaves the last
     * tower partly filled.
     */
    private void loadTowers(DataInputStream stream, int count) {
        try {
            for (int i = 0; i < count; i++) {
                towers.addElement(new Tower(this));
                Tower tower = (Tower) towers.elementAt(i);
                tower.active = stream.readBoolean();
                tower.upgraded = stream.readBoolean();
                tower.flipped = stream.readBoolean();
                tower.assigned = stream.readBoolean();
                tower.depleted = stream.readBoolean();
                tower.refilling = stream.readBoolean();
                tower.switchedOn = stream.readBoolean();
                tower.working = stream.readBoolean();
                tower.cooling = stream.readBoolean();
                tower.traveling = stream.readBoolean();
                tower.zone = stream.readByte();
                tower.type = stream.readByte();
                tower.tileX = stream.readByte();
                tower.tileY = stream.readByte();
                tower.stock = stream.readByte();
                tower.spriteVariant = stream.readByte();
                tower.task = stream.readInt();
                tower.animStep = stream.readInt();
                tower.progress = stream.readInt();
                tower.progressRate = stream.readInt();
                tower.frame = stream.readInt();
                tower.tick = stream.readInt();
                tower.animIndex = stream.readInt();
                tower.pieceId = stream.readInt();
                tower.cooldown = stream.readInt();
                tower.returnDelay = stream.readInt();
                tower.refillTimer = stream.readInt();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Finishes the current state, then switches to nextState.
     */
    public final void onExit() {
        switch (state) {
            case 0:
                loadingFrame = null;
                loadingBar = null;
                break;
            case 1:
                if (latestLevel) {
                    GameData.progressFlags[0] = latestLevel;
                }
                // The game is saved here only when leaving for a state other than 3.
                if (nextState != 3) {
                    GraphicsUtil.saveSlot(GameData.currentSlot + 1);
                    GraphicsUtil.saveSlot(GameData.currentSlot + 4);
                }
                break;
            case 3:
                if (latestLevel) {
                    GameData.levelCleared = true;
                    GameData.unlockNext = true;
                }
                // Totals for the level: stat 1 is the rewards (stats 2 and 3), stat 4 the payments
                // (stats 5 to 10, all booked negative), and stat 0 the net of both. Score stat 0
                // accumulates stats 1 to 7.
                GameData.moneyStats[1] = GameData.moneyStats[2] + GameData.moneyStats[3];
                GameData.moneyStats[4] = 0;
                for (int i = 5; i < 11; i++) {
                    GameData.moneyStats[4] += GameData.moneyStats[i];
                }
                GameData.moneyStats[0] = GameData.moneyStats[1] + GameData.moneyStats[4];
                for (int i = 1; i < 8; i++) {
                    GameData.scoreStats[0] += GameData.scoreStats[i];
                }
                GameData.progressFlags[0] = false;
                GraphicsUtil.saveSlot(GameData.currentSlot + 1);
                break;
            default:
                break;
        }
        state = nextState;
    }

    /**
     * When not paused, drops the unit sprites and the text renderer; a paused screen keeps them.
     * paused is cleared either way.
     */
    public final void dispose() {
        if (!paused) {
            for (int i = 0; i < unitSprites.length; i++) {
                for (int j = 0; j < unitSprites[i].length; j++) {
                    unitSprites[i][j] = null;
                }
            }
            textRenderer = null;
        }
        paused = false;
        GameData.setActiveScreen(null);
    }

    /**
     * Quicksort on sortKeys that swaps sortIndex alongside, splitting around the middle key; low +
     * high >> 1 means (low + high) >> 1. Entries with equal keys may end in any order.
     */
    private void sortDrawOrder(int low, int high) {
        try {
            int left = low;
            int right = high;
            int pivot = sortKeys[low + high >> 1];
            while (true) {
                if (sortKeys[left] < pivot) {
                    left++;
                    continue;
                }
                for (; sortKeys[right] > pivot; right--) {
                }
                if (left <= right) {
                    int key = sortKeys[left];
                    sortKeys[left] = sortKeys[right];
                    sortKeys[right] = key;
                    int index = sortIndex[left];
                    sortIndex[left] = sortIndex[right];
                    sortIndex[right] = index;
                    left++;
                    right--;
                }
                if (left > right) {
                    if (low < right) {
                        sortDrawOrder(low, right);
                    }
                    if (left < high) {
                        sortDrawOrder(left, high);
                    }
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Progress drop per tick that takes 1000 down to 0 in about seconds * 14 ticks. Integer
     * division makes it coarse: for example, 12 seconds gives 1000 / 168 = 5, which takes 200
     * ticks instead of 168.
     */
    private static int rateFor(int seconds) {
        return 1000 / (seconds * 14);
    }

    /**
     * The static methods from here on give other classes access to this screen's private state and
     * helpers.
     */
    static byte getZoneAt(LevelScreen screen, int x, int y) {
        return screen.zoneAt(x, y);
    }

    static byte[] getSpriteVariants(LevelScreen screen) {
        return screen.spriteVariants;
    }

    static byte[] getKindSprites() {
        return KIND_SPRITES;
    }

    static byte[] getKindTowerTypes() {
        return KIND_TOWER_TYPES;
    }

    static byte[] getBehaviorTable() {
        return behaviorTable;
    }

    static byte[] getVariantCounts(LevelScreen screen) {
        return screen.variantCounts;
    }

    static boolean zoneHasWorker(LevelScreen screen, int zone) {
        return screen.hasWorkingTower(zone);
    }

    static boolean zoneHasTraveler(LevelScreen screen, int zone) {
        return screen.hasTravelingTower(zone);
    }

    static boolean isRestroomOccupied(LevelScreen screen) {
        return screen.restroomOccupied;
    }

    /**
     * Forwards group and previousTile to findRestTile.
     */
    static int findRestTileFor(LevelScreen screen, Monster monster, byte kind, byte group, int previousTile) {
        return screen.findRestTile(group, previousTile);
    }

    static boolean setRestroomOccupied(LevelScreen screen, boolean restroomOccupied) {
        screen.restroomOccupied = restroomOccupied;
        return restroomOccupied;
    }

    static int setMarkerIcon(LevelScreen screen, int icon) {
        screen.markerIcon = icon;
        return icon;
    }

    static int addPieceFor(LevelScreen screen, byte zone, int group, int kind, int x, int y) {
        return screen.addPiece(group, kind, x, y);
    }

    static int findWalkableTileFor(LevelScreen screen, Monster monster, byte kind, byte group, int previousTile) {
        return screen.findWalkableTile(group, previousTile);
    }

    /**
     * Uses one unit of stock from the first idle, non-depleted stock tower in the zone: it starts
     * task 100 and returns true. If that tower has no stock left, it offers a kind-14 restock
     * piece, marks itself depleted and returns false.
     */
    static boolean useStock(LevelScreen screen, byte zone) {
        int size = screen.towers.size();
        for (int i = 0; i < size; i++) {
            Tower tower = (Tower) screen.towers.elementAt(i);
            if (tower.zone == zone && tower.type == 11 && !tower.depleted && tower.task == -1) {
                if (tower.stock > 0) {
                    tower.stock--;
                    tower.task = 100;
                    tower.animStep = 0;
                    tower.tick = 0;
                    return true;
                }
                if (!tower.depleted) {
                    int tile = tower.tileX + tower.tileY * mapWidth;
                    screen.addPiece((tileCodes[tile] & 0xff) / 12, 14, tower.tileX, tower.tileY);
                    tower.depleted = true;
                }
                return false;
            }
        }
        return false;
    }

    static void grantReward(LevelScreen screen, int item, int percent) {
        screen.reward(item, percent);
    }

    /**
     * Searches for a type-6 neighbour, the same tile type dispatchTower moves towers onto.
     */
    static int findTaskTileNear(LevelScreen screen, int x, int y, int tileType) {
        return findNeighborTile(x, y, 6);
    }

    static int[] getTaskTimings() {
        return TASK_TIMINGS;
    }

    static boolean isTravelerUpgraded(LevelScreen screen) {
        return screen.travelerUpgraded;
    }

    /**
     * Finds the first type-5 tile next to the monster and a tower in the monster's zone standing
     * on that tile. A tower of type 9, 10 or 8 is marked assigned, and a piece of kind 9, 16 or 17
     * goes on the monster's tile; the monster becomes targeted and the helper keeps the piece id.
     * For example, for a monster at (4, 6) with the type-5 tile on its left (direction 2), the
     * helper must stand at (3, 6).
     */
    static boolean assignHelper(LevelScreen screen, Monster monster) {
        int target;
        if ((target = findNeighborTile(monster.tileX, monster.tileY, 5)) != -1) {
            int direction = target & 0xffff;
            int helperX = monster.tileX + DIRECTION_OFFSETS[direction << 1];
            int helperY = monster.tileY + DIRECTION_OFFSETS[(direction << 1) + 1];
            byte zone = monster.zone;
            int size = screen.towers.size();
            int found = -1;
            for (int i = 0; i < size; i++) {
                Tower tower = (Tower) screen.towers.elementAt(i);
                if (tower.tileX == helperX && tower.tileY == helperY && tower.zone == zone) {
                    found = i;
                    break;
                }
            }
            if (found != -1) {
                int tile = monster.tileX + monster.tileY * mapWidth;
                Tower helper = (Tower) screen.towers.elementAt(found);
                if (helper.type == 9) {
                    int id = screen.addPiece((tileCodes[tile] & 0xff) / 12, 9, monster.tileX, monster.tileY);
                    helper.assigned = true;
                    monster.targeted = true;
                    helper.pieceId = id;
                    return true;
                }
                if (helper.type == 10) {
                    int id = screen.addPiece((tileCodes[tile] & 0xff) / 12, 16, monster.tileX, monster.tileY);
                    helper.assigned = true;
                    monster.targeted = true;
                    helper.pieceId = id;
                    return true;
                }
                if (helper.type == 8) {
                    int id = screen.addPiece((tileCodes[tile] & 0xff) / 12, 17, monster.tileX, monster.tileY);
                    helper.assigned = true;
                    monster.targeted = true;
                    helper.pieceId = id;
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Per-monster rules for a living monster. A weighted random event may place a piece next to it
     * or on it. Pairing leads to capture after a timer, a piece on a neighbouring tile sets its
     * mood and costs happiness, and a chatting neighbour adds happiness.
     */
    static void updateMonster(LevelScreen screen, Monster monster) {
        if (monster.alive) {
            int event;
            if ((event = GraphicsUtil.pickWeighted(1000, EVENT_WEIGHTS)) != 0) {
                int code = (tileCodes[monster.tileX + monster.tileY * mapWidth] & 0xff) / 12;
                int tileType = (tileCodes[monster.tileX + monster.tileY * mapWidth] & 0xff) % 12;
                int neighbor;
                if ((neighbor = findFreeNeighbor(monster.tileX, monster.tileY)) != -1) {
                    // Placement events need a free neighbour of the same code. Event 3 needs a
                    // type-8 tile outside codes 1 and 2, event 2 a type-8 tile inside them, and
                    // events 4 and 1 a type-3 tile; the piece goes on that neighbour.
                    int neighborType = neighbor >> 8;
                    int direction = neighbor & 0xff;
                    if (event == 3 && neighborType == 8 && code != 1 && code != 2) {
                        screen.addPiece(code, event, monster.tileX + DIRECTION_OFFSETS[direction << 1],
                                monster.tileY + DIRECTION_OFFSETS[(direction << 1) + 1]);
                    } else if (event == 2 && neighborType == 8 && (code == 1 || code == 2)) {
                        screen.addPiece(code, event, monster.tileX + DIRECTION_OFFSETS[direction << 1],
                                monster.tileY + DIRECTION_OFFSETS[(direction << 1) + 1]);
                    } else if (event == 4 && neighborType == 3) {
                        screen.addPiece(code, event, monster.tileX + DIRECTION_OFFSETS[direction << 1],
                                monster.tileY + DIRECTION_OFFSETS[(direction << 1) + 1]);
                    } else if (event == 1 && neighborType == 3) {
                        screen.addPiece(code, event, monster.tileX + DIRECTION_OFFSETS[direction << 1],
                                monster.tileY + DIRECTION_OFFSETS[(direction << 1) + 1]);
                    }
                }
                // Event 8 on a tile of type 4 puts a kind-8 piece on the monster's own tile and
                // marks it afflicted, with status icon 5.
                if (event == 8 && !monster.paired && !monster.afflicted && tileType == 4) {
                    screen.addPiece(code, event, monster.tileX, monster.tileY);
                    monster.afflicted = true;
                    monster.statusIcon = 5;
                } else {
                    int other;
                    int pieceId;
                    // Event 6 pairs an afflicted monster with an unpaired neighbour by converting
                    // the piece on its tile to kind 6. Both monsters get status icon 6 and link to
                    // that piece.
                    if (event == 6 && monster.afflicted && !monster.paired
                            && (other = screen.adjacentMonster(monster.tileX, monster.tileY)) != -1
                            && !((Monster) screen.monsters.elementAt(other)).paired
                            && (pieceId = screen.convertPieceAt(6, monster.tileX, monster.tileY)) != -1) {
                        monster.paired = true;
                        monster.statusIcon = 6;
                        monster.linkedPieceId = pieceId;
                        ((Monster) screen.monsters.elementAt(other)).paired = true;
                        ((Monster) screen.monsters.elementAt(other)).statusIcon = 6;
                        ((Monster) screen.monsters.elementAt(other)).linkedPieceId = pieceId;
                    }
                }
            }
            boolean handled = false;
            // A pairing is left alone while any tower holds the linked piece.
            if (monster.paired) {
                int linkedId = monster.linkedPieceId;
                int size = screen.towers.size();
                for (int i = 0; i < size; i++) {
                    if (((Tower) screen.towers.elementAt(i)).pieceId == linkedId) {
                        handled = true;
                        break;
                    }
                }
            }
            int pieceId;
            // pairTimer counts only while the earlier conditions hold, and passes 10 on its
            // twelfth count. The piece on the tile then becomes kind 7, its linked monsters are
            // captured and this one is marked.
            if (!handled && monster.afflicted && monster.paired && !monster.captured && monster.pairTimer++ > 10
                    && (pieceId = screen.convertPieceAt(7, monster.tileX, monster.tileY)) != -1) {
                screen.captureLinked(pieceId);
                monster.marked = true;
            }
            int nearby;
            // Only the low byte (the kind) of the neighbour's piece value is tested. Kinds 1 and 3
            // to 8 next to the monster set mood 0, blinking for 16 frames when the mood changes;
            // otherwise the mood clears unless it is 5 or 6 or the monster is engaged.
            if ((nearby = screen.neighborPieceAt(monster.tileX, monster.tileY) & 0xff) != 4 && nearby != 1
                    && nearby != 5 && nearby != 6 && nearby != 7 && nearby != 8 && nearby != 3) {
                if (monster.moodIcon != 6 && monster.moodIcon != 5 && !monster.engaged) {
                    monster.moodIcon = -1;
                }
            } else if (monster.moodIcon != 5) {
                if (monster.moodIcon != 0) {
                    monster.moodBlink = 16;
                }
                monster.moodIcon = 0;
                int nearX = screen.lastTileX;
                int nearY = screen.lastTileY;
                int size = screen.pieces.size();
                for (int i = 0; i < size; i++) {
                    Piece piece = (Piece) screen.pieces.elementAt(i);
                    if (piece.tileX == nearX && piece.tileY == nearY && piece.available) {
                        // Happiness drops by 10 on every tick that an available piece sits on that
                        // neighbour tile.
                        monster.happiness = LevelTable.addClamped(monster.happiness, -10);
                        break;
                    }
                }
            }
            // A behavior-3 monster with no mood or mood 3 next to another such monster gets mood 3
            // and 2 happiness per tick.
            if (monster.moodIcon != 5 && monster.behavior == 3 && (monster.moodIcon == -1 || monster.moodIcon == 3)
                    && screen.hasChattingNeighbor(monster.tileX, monster.tileY)) {
                monster.moodIcon = 3;
                monster.happiness = LevelTable.addClamped(monster.happiness, 2);
            }
        }
    }
}
