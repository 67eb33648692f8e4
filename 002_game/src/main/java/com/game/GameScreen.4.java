package com.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Game scene: map, sprites and the lists of units and tiles placed on it.
 */
public final class GameScreen implements Tickable {
    /** Per-kind sprite offsets, as (dx, dy) pairs. */
    private static final int[] trackRowSteps = {0, 4, 0, 4, 0, 4, 0, 4, 0, 4,
                                                   0, 4, 0, 4, -10, -42, 0, 0, 0, 4,
                                                   0, 4, 0, -6};
    private static final int[] slotColumnSteps  = {-4, -6, -7, -7, -6, -4};
    private static final int[] eventCodeMapA          = {-1, 108, 108, 107, 107, 110, 110, 110, 111, 111,
                                                   112, 112, 113, 114, -1, -1, -1, -1, -1, -1,
                                                   -1, 126, 127};
    private static final int[] eventCodeMapB          = {-1, 115, 131, 131, 115, 116, 117, 116, 117, 119,
                                                   120, 119, 115, 119, 118, 134, 116, 116, 125, 122,
                                                   121, 133, 123, 124};
    private static final byte[] tileTypes          = {-1, 2, 2, 3, 3, 6, 6, 6, 5, 5,
                                                   4, 4, 7, 8, -1, -1, -1, -1, -1, 1,
                                                   1, 0, 0};
    private static final int[] groupOfType      = {-1, 1, 1, 2, 2, 3, 3, 3, 4, 4,
                                                   5, 5, 0, 6, -1, -1, -1, -1, -1, -1,
                                                   -1};
    private static final int[] itemCodes      = {105, 106, 107, 108, 109, 110, 111, 112, 113, 115,
                                                   117, 119, 0, 114, 116, 118, 120};
    private static final int[] initialDelay         = {18};
    private static final int[] dirOffsets                  = {0, -1, 0, 1, -1, 0, 1, 0};
    /** (frame, mirrored) pairs cycled through by animated actors. */
    private static final int[] animSequence            = {1, 0, 2, 0, 1, 0, 2, 0, 1, 1, 2, 1, 1, 1, 2, 1, 1, 1};
    private int offsetX;
    private boolean paused;
    private boolean dirty;
    private int halfMapHeight;
    private boolean finished;
    private boolean frozenAll;
    private int cursorX;
    private Image imageBackground;
    private Image iconSheetA;
    private Image backgroundImage;
    private Image hurtImage;
    private Image altImage;
    private Track[][] cellGrid2;
    private Track cellSprite;
    private Track frameSprite;
    private Track cursorSprite;
    private Track markerSprite;
    private Track cursorOptions;
    private Image backgroundImage2;
    private Image barImage;
    private Image buttonImageA;
    private Image flashImage;
    private int cursor;
    private int spriteOffsetX;
    private int levelIndex2;
    private int topOffsetY;
    protected static int columns;
    protected static int mapHeight;
    protected static int cellWidth;
    protected static int cellHeight;
    protected static int entityCount;
    protected static int entryCount;
    private int leftCount;
    private int minRow;
    private int endCol;
    private int bonusValue;
    protected static byte[] entityData;
    protected static byte[] mapDataG;
    private int[] sortKeys;
    private int[] rowHeights;
    /** Sorted draw list of Cell entries. */
    private static Vector drawItems;
    private int originX;
    private int originY;
    private int currentLayer;
    private Vector cellList;
    private Vector units;
    private Vector cards;
    private static short[] cellBonus;
    private boolean flagShield;
    private boolean animateAll;

    private void buildDrawList() {
        try {
            drawItems = new Vector();
            int pos = 0;

            // entityData holds 4 bytes per entity: sprite index, column, row and a flip flag. Only
            // column and row are read here; paintHud reads the same record at index << 2.
            for (int n = 0; n < entityCount; ++n) {
                ++pos;
                int col = entityData[pos++] & 255;
                int row = entityData[pos++] & 255;
                ++pos;
                // Draw order key is 256 * (2 * row + col) + kind, so one step down a row counts as
                // two steps right. Kind sits in the low byte and breaks ties, so on the same depth
                // entities come first, then cards, actors and tiles. Example: col 3, row 2, kind 1
                // gives 1024 + 768 + 1 = 1793.
                drawItems.addElement(new Cell(this, n, 0, col, row, (row << 9) + (col << 8)));
            }

            int size = cards.size();

            for (int n = 0; n < size; ++n) {
                // rowIndex is taken as the column and colIndex as the row, the same way paintHud's
                // card case offsets them by leftCount and minRow.
                int col = ((Mover) cards.elementAt(n)).rowIndex;
                int row = ((Mover) cards.elementAt(n)).colIndex;
                drawItems.addElement(new Cell(this, n, 1, col, row, (row << 9) + (col << 8) + 1));
            }

            size = units.size();

            for (int n = 0; n < size; ++n) {
                // Only actors on the current layer get a draw entry.
                if (((Actor) units.elementAt(n)).targetId == currentLayer) {
                    int col = ((Actor) units.elementAt(n)).cellCol;
                    int row = ((Actor) units.elementAt(n)).cellRow;
                    drawItems.addElement(new Cell(this, n, 2, col, row, (row << 9) + (col << 8) + 2));
                }
            }

            pos = 0;

            for (int row = 0; row < mapHeight; ++row) {
                for (int col = 0; col < columns; ++col) {
                    if (cellBonus[pos++] != 0) {
                        // pos has already been advanced, so the stored index is one past the grid
                        // cell. The tile case in paintHud recomputes the cell from col and row
                        // instead.
                        drawItems.addElement(new Cell(this, pos, 3, col, row, (row << 9) + (col << 8) + 3));
                    }
                }
            }

            size = drawItems.size();
            sortKeys = new int[size];
            rowHeights = new int[size];

            // rowHeights starts as the identity order. paintHud visits drawItems through it, so
            // after sorting it holds the back-to-front draw order.
            for (int n = 0; n < size; ++n) {
                sortKeys[n] = ((Cell) drawItems.elementAt(n)).dirIndex;
                rowHeights[n] = n;
            }
            // With an empty list this is called as (0, -1). Any exception leaves drawItems partly
            // filled, since it was already replaced above.
            sortByKey(0, size - 1);
        } catch (Exception ex) {
        }
    }

    private void paintHud(Graphics g) {
        try {
            int count = drawItems.size();

            // One exception anywhere in this loop is caught outside it and ends the paint, so
            // every item after the failing one is skipped for this frame.
            for (int idx = 0; idx < count; ++idx) {
                int sub = ((Cell) drawItems.elementAt(rowHeights[idx])).index;
                int typ = ((Cell) drawItems.elementAt(rowHeights[idx])).kind;
                int gx = ((Cell) drawItems.elementAt(rowHeights[idx])).col;
                int gy = ((Cell) drawItems.elementAt(rowHeights[idx])).row;
                // Bounds are inclusive on both ends: columns leftCount..endCol and rows
                // minRow..bonusValue.
                if (gx >= leftCount && gx <= endCol && gy >= minRow && gy <= bonusValue) {
                    switch (typ) {
                        case 0: {
                            int offset = sub << 2;
                            int spriteIndex = entityData[offset] & 255;
                            int dnr = entityData[offset + 1] & 255;
                            int dnc = entityData[offset + 2] & 255;
                            int flash = (entityData[offset + 3] & 255) == 1 ? 1 : 0;
                            int col = dnr - leftCount;
                            int rw = dnc - minRow;
                            try {
                                // mapDataG holds 7 bytes per sprite: sheet, source x, source y,
                                // width, height, then signed x and y offsets. The offsets are not
                                // masked, so they range -128..127.
                                int j = spriteIndex * 7;
                                int sheet = mapDataG[j++] & 255;
                                int srcX = mapDataG[j++] & 255;
                                int srcY = mapDataG[j++] & 255;
                                int w = mapDataG[j++] & 255;
                                int h = mapDataG[j++] & 255;
                                byte dx = mapDataG[j++];
                                byte dy = mapDataG[j];
                                // Isometric projection of the cell onto the screen.
                                int drawX = col * (cellWidth / 2) - rw * (cellWidth / 2) + (originX - w / 2) + dx;
                                int drawY = rw * ((cellHeight + 1) / 2) + col * ((cellHeight + 1) / 2) + cellHeight / 2
                                        + originY - h + (cellHeight + 1) / 2 + dy;
                                Image img = iconSheetA;

                                // Only sheet 2 selects hurtImage; every other sheet draws from
                                // iconSheetA.
                                if (sheet != 3 && sheet == 2) {
                                    img = hurtImage;
                                }
                                if (flash != 0) {
                                    // Anchor 20 is Graphics.TOP | Graphics.LEFT. Transform 2 is
                                    // the mirrored form, the same value used for facing sprites
                                    // below.
                                    Renderer.drawRegionTransformed(g, img, drawX, drawY, srcX, srcY, w, h, 20, 2);
                                } else {
                                    Renderer.drawRegion(g, img, drawX, drawY, srcX, srcY, w, h);
                                }
                            } catch (Exception ex) {
                            }
                            break;
                        }
                        case 1: {
                            Mover card = (Mover) cards.elementAt(sub);
                            GameScreen screen = card.screen;
                            // Cards with targetIndex 11 to 14 draw only a meter, no sprite.
                            switch (card.targetIndex) {
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                    screen.drawMeter(g, card.targetIndex, card.health);
                                    break;
                                default: {
                                    int arow = card.rowIndex - screen.leftCount;
                                    int acol = card.colIndex - screen.minRow;
                                    if (arow >= 0 && acol >= 0) {
                                        int kind = card.kind;
                                        int frame = card.frame;
                                        boolean facing = card.hasTarget;
                                        int variant = card.variant;
                                        // trackRowSteps holds a (dx, dy) pair per kind. dx is
                                        // mirrored for cards that are not facing.
                                        int dx = trackRowSteps[kind << 1];
                                        int dy = trackRowSteps[(kind << 1) + 1];
                                        if (!facing) {
                                            dx = -dx;
                                        }
                                        int w = screen.cellGrid2[kind][variant].frameWidth;
                                        int h = screen.cellGrid2[kind][variant].frameHeight;
                                        int x = arow * (cellWidth / 2) - acol * (cellWidth / 2) + (screen.originX - w / 2) + dx;
                                        int y = acol * ((cellHeight + 1) / 2) + arow * ((cellHeight + 1) / 2)
                                                + screen.originY - h + (cellHeight + 1) / 2 + dy;
                                        screen.cellGrid2[kind][variant].drawFrameTransformed(g, frame, x, y, 20, facing ? 2 : 0);
                                        // Target indexes -1, 0 and 2 get no bar. Kinds 7 and 11
                                        // take the vertical bar, placed at the right edge when
                                        // facing and half a width to the left otherwise.
                                        if (card.targetIndex != -1 && card.targetIndex != 0 && card.targetIndex != 2) {
                                            if (card.kind != 7 && card.kind != 11) {
                                                screen.drawBar(g, x, y, card.targetIndex, card.health, false, facing);
                                            } else if (facing) {
                                                screen.drawBar(g, x + w, y, card.targetIndex, card.health, true, facing);
                                            } else {
                                                screen.drawBar(g, x - (w >> 1), y, card.targetIndex, card.health, true, facing);
                                            }
                                        }

                                        if (card.paused) {
                                            Image imgBar = screen.barImage;
                                            // Only the left half of barImage is drawn, with the
                                            // marker frame one pixel inside its corner.
                                            int halfWidth = Renderer.imageWidth(imgBar) / 2;
                                            int barHeight = Renderer.imageHeight(imgBar);
                                            int top = y - barHeight;
                                            Renderer.drawRegion(g, imgBar, x, top, 0, 0, halfWidth, barHeight);
                                            screen.markerSprite.drawFrame(g, initialDelay[0], x + 1, top + 1);
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: {
                            Actor mon = (Actor) units.elementAt(sub);
                            if (mon.alive) {
                                GameScreen screen = mon.screen;
                                if (!mon.charging) {
                                    int ncol = mon.cellCol - screen.leftCount;
                                    int nrow = mon.cellRow - screen.minRow;
                                    if (ncol >= 0 && nrow >= 0) {
                                        int side = mon.side;
                                        int pose = mon.cursor;
                                        // flip is read before the lastAction blocks below change
                                        // turnLeft, so a new turnLeft shows from the next paint.
                                        boolean flip = mon.turnLeft;
                                        int dx = trackRowSteps[side << 1];
                                        int dy = trackRowSteps[(side << 1) + 1];
                                        int w = screen.cellGrid2[side][pose].frameWidth;
                                        int h = screen.cellGrid2[side][pose].frameHeight;
                                        int nx = ncol * (cellWidth / 2) - nrow * (cellWidth / 2) + (screen.originX - w / 2) + dx;
                                        int ny = nrow * ((cellHeight + 1) / 2) + ncol * ((cellHeight + 1) / 2)
                                                + screen.originY - h + (cellHeight + 1) / 2 + dy;
                                        // A frozen, blinded actor is replaced by flashImage,
                                        // centred on the sprite and bottom-aligned with it. It
                                        // alternates between mirrored and plain every 5 paints as
                                        // energy counts up. A frozen actor that is not blinded
                                        // draws nothing.
                                        if (mon.frozen && mon.blinded) {
                                            int flashWidth = Renderer.imageWidth(screen.flashImage);
                                            int flashHeight = Renderer.imageHeight(screen.flashImage);
                                            // Blink by mirroring every few frames.
                                            if (mon.energy++ % 10 > 4) {
                                                Renderer.drawImageTransformed(g, screen.flashImage, nx - (flashWidth >> 1) + (w >> 1),
                                                        ny - (flashHeight - h), 20, 2);
                                            } else {
                                                Renderer.drawImage(g, screen.flashImage, nx - (flashWidth >> 1) + (w >> 1),
                                                        ny - (flashHeight - h));
                                            }
                                        } else if (!(mon.frozen && !mon.blinded)) {
                                            int frame = 0;
                                            if (mon.lastAction == 2) {
                                                int length = animSequence.length;
                                                // missCount must stay even and below
                                                // animSequence.length - 1, since it reads a (frame,
                                                // mirrored) pair. It steps every second paint with
                                                // flagShield and every fourth otherwise, wrapping
                                                // after 9 pairs.
                                                frame = animSequence[mon.missCount];
                                                mon.turnLeft = animSequence[mon.missCount + 1] != 0;
                                                if (screen.flagShield) {
                                                    if ((mon.energy++ & 1) == 0) {
                                                        mon.missCount += 2;
                                                        mon.missCount %= length;
                                                    }
                                                } else if ((mon.energy++ & 3) == 0) {
                                                    mon.missCount += 2;
                                                    mon.missCount %= length;
                                                }
                                            }
                                            // The same cycle runs for lastAction 4 only while
                                            // animateAll is set, and always at the slower rate.
                                            if (mon.lastAction == 4 && screen.animateAll) {
                                                int length = animSequence.length;
                                                frame = animSequence[mon.missCount];
                                                mon.turnLeft = animSequence[mon.missCount + 1] != 0;
                                                if ((mon.energy++ & 3) == 0) {
                                                    mon.missCount += 2;
                                                    mon.missCount %= length;
                                                }
                                            }
                                            // Skip odd frames while hit, so the sprite blinks.
                                            if ((mon.hitCount & 1) == 0) {
                                                screen.cellGrid2[side][pose].drawFrameTransformed(g, frame, nx, ny, 20, flip ? 2 : 0);
                                            }
                                            if (mon.hitCount > 0) {
                                                mon.hitCount--;
                                            }
                                            if (mon.animFrame != -1) {
                                                int ox = (w >> 1) - (screen.spriteOffsetX >> 1);
                                                // When a pendingAction icon is also present, the
                                                // animFrame overlay shifts left by a full
                                                // spriteOffsetX instead of half.
                                                if (mon.pendingAction != -1) {
                                                    ox = (w >> 1) - screen.spriteOffsetX;
                                                }
                                                int oy = -screen.levelIndex2;
                                                // bonus here and cooldown below blink their overlays
                                                // the same way hitCount does.
                                                if ((mon.bonus & 1) == 0) {
                                                    screen.cellSprite.drawFrame(g, mon.animFrame, nx + ox, ny + oy);
                                                }
                                                if (mon.bonus > 0) {
                                                    mon.bonus--;
                                                }
                                            }
                                            if (mon.pendingAction != -1) {
                                                int ox = w >> 1;
                                                int oy = -screen.topOffsetY;
                                                if ((mon.cooldown & 1) == 0) {
                                                    screen.frameSprite.drawFrame(g, mon.pendingAction, nx + ox, ny + oy);
                                                }
                                                if (mon.cooldown > 0) {
                                                    mon.cooldown--;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 3: {
                            int tileRow = gy;
                            int tileCol = gx;
                            int w = cursorSprite.frameWidth;
                            int h = cursorSprite.frameHeight;
                            int cellIndex = tileCol + tileRow * columns;
                            // The low byte of cellBonus is the tile kind written by placeTile.
                            // Only kinds 1 to 4 draw a marker, and kinds 2 and 3 share frame 1.
                            int code = cellBonus[cellIndex] & 255;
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
                                int dx = tileMarkerSteps[step << 1];
                                int dy = tileMarkerSteps[(step << 1) + 1];
                                int col = tileCol - leftCount;
                                int rw = tileRow - minRow;
                                int nx = col * (cellWidth / 2) - rw * (cellWidth / 2) + (originX - w / 2);
                                int ny = rw * ((cellHeight + 1) / 2) + col * ((cellHeight + 1) / 2) + originY
                                        + (-h >> 1) + (cellHeight + 1) / 2;
                                cursorSprite.drawFrame(g, frame, nx + dx, ny + dy);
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
     * Levels 1..4 give strength 100, 5..8 give 80, 9..12 give 60, and above 12 gives 50.
     */
    private void addMonster(byte type, byte targetIndex, byte health, int level) {
        int strength = 100;
        if (level > 12) {
            strength = 50;
        } else if (level > 8) {
            strength = 60;
        } else if (level > 4) {
            strength = 80;
        }

        units.addElement(new Actor(this, type, targetIndex, health, strength));
        // Every added monster also calls addBonus(7, 100).
        addBonus(7, 100);
    }
    private void boostMonsters(int targetValue, int minValue, int boostPercentage) {
        int len = units.size();
        for(int i = 0; i < len; ++i) {
            // targetValue is matched against lastAction and minValue against targetId. Every
            // matching actor is updated.
            if(((Actor)units.elementAt(i)).lastAction == targetValue && ((Actor)units.elementAt(i)).targetId == minValue) {
                ((Actor)units.elementAt(i)).morale = LevelLoader.clampPercent(((Actor)units.elementAt(i)).morale, boostPercentage);
            }
        }
    }
    private int findMonsterAt(int cellIndex) {
        // Grid index to cell: with columns 10, index 23 gives column 3, row 2.
        byte cellCol0 = (byte)(cellIndex % columns);
        byte cellRow0 = (byte)(cellIndex / columns);
        int len = units.size();
        for(int idx = 0; idx < len; ++idx) {
            if(((Actor)units.elementAt(idx)).cellCol == cellCol0 && ((Actor)units.elementAt(idx)).cellRow == cellRow0) {
                ((Actor)units.elementAt(idx)).alive = false;
                return idx;
            }
        }
        return -1;
    }
    private void removeEntity(int idx) {
        int len = units.size();
        for(int index = 0; index < len; ++index) {
            // Actors are frozen, not removed. Unless blinded, paintHud then skips drawing them.
            if(((Actor)units.elementAt(index)).pieceSlot == idx) {
                ((Actor)units.elementAt(index)).frozen = true;
            }
        }
    }
    private int placeTile(int value, int kind, int col, int row) {
        byte index = regionAt(col, row);
        // Kind 21 is listed in cellList but never written to the grid, so paintHud draws no marker
        // for it.
        if(kind != 21) {
            int idx = col + row * columns;
            // Packs value into the high byte and kind into the low byte: value 3, kind 4 gives
            // 772, and paintHud reads back 4. kind must stay below 256 and the sum must fit in a
            // short.
            cellBonus[idx] = (short)((value << 8) + kind);
        }
        cellList.addElement(new Tile(this, index, value, kind, col, row));
        // Returns the serial of the tile just added, read back from the end of cellList.
        int tmpID = ((Tile)cellList.elementAt(cellList.size() - 1)).serial;
        // Kinds 1, 4 and 12 score 1, and kind 14 scores 3.
        if(kind == 4 || kind == 1 || kind == 12) {
            addScore(1);
        }
        if(kind == 14) {
            addScore(3);
        }
        applyBonus(kind);
        return tmpID;
    }
    private int clearHazard(int gcID) {
        int len = cellList.size();
        for(int idx = 0; idx < len; ++idx) {
            if(((Tile)cellList.elementAt(idx)).serial == gcID && !((Tile)cellList.elementAt(idx)).locked) {
                // slot + ticks * columns is the grid index, so slot acts as column and ticks as
                // row. A locked tile is skipped. The tile stays in cellList, only marked selected,
                // and its grid cell is zeroed. Returns that grid index, or -1.
                int aa = ((Tile)cellList.elementAt(idx)).slot + ((Tile)cellList.elementAt(idx)).ticks * columns;
                cellBonus[aa] = 0;
                ((Tile)cellList.elementAt(idx)).selected = true;
                return aa;
            }
        }
        return -1;
    }
    private int forceClearHazard(int gcID) {
        int len = cellList.size();
        for(int idx = 0; idx < len; ++idx) {
            // Same as clearHazard, but a locked tile is cleared too.
            if(((Tile)cellList.elementAt(idx)).serial == gcID) {
                int aa = ((Tile)cellList.elementAt(idx)).slot + ((Tile)cellList.elementAt(idx)).ticks * columns;
                cellBonus[aa] = 0;
                ((Tile)cellList.elementAt(idx)).selected = true;
                return aa;
            }
        }
        return -1;
    }
}
