package com.game;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Tickable {
    private static final int[] OFFSET_TABLE = { 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, -10, -42, 0, 0, 0, 4, 0, 4, 0, -6 };

    // vertical bobbing of markers on the board, indexed by the frame counter
    private static final int[] BOUNCE_OFFSETS = { -4, -6, -7, -7, -6, -4 };

    private static final int[] ID_TABLE2 = {
            -1, 108, 108, 107, 107, 110, 110, 110, 111, 111, 112, 112, 113, 114, -1, -1, -1, -1,
            -1, -1, -1, 126, 127
    };
    private static final byte[] ICON_TABLE = {-1, 2, 2, 3, 3, 6, 6, 6, 5, 5, 4, 4, 7, 8, -1, -1, -1, -1, -1, 1, 1, 0, 0};
    private static final byte[] ICON_TABLE2 = {
            0, 11, 4, 4, 10, 6, 6, 7, 5, 3, 9, 5, 10, 5, 14, 8, 6, 6,
            2, 17, 16, 3, 1, 0
    };

    private static final int[] flagValues2 = { -1, 1, 1, 2, 2, 3, 3, 3, 4, 4, 5, 5, 0, 6, -1, -1, -1, -1, -1, -1, -1 };

    private int mode;
    private Font font;
    private int screenWidth;
    private int screenHeight;
    private int viewWidth;
    private int viewHeight;
    private int loadingY;
    private int loadProgress;
    private boolean pointerDown;
    private boolean pointerUnhandled;
    private int pointerX;
    private int pointerY;
    private Image backgroundImage;
    private SpriteSheet[][] sheetGrid;
    private SpriteSheet tileSheet;
    private SpriteSheet wallSheet;
    private SpriteSheet objectSheet;
    private SpriteSheet buttonSheet;
    private SpriteSheet iconSheet;
    private SpriteSheet slotSheet;
    private SpriteSheet markerSheet;
    private Image cursorImage;
    private Image loadingFrameImage;
    private Image loadingBarImage;
    private Image headerImage;
    private int headerImageWidth;
    private int headerImageHeight;
    private int reservedValue;
    protected static int baseTileWidth;
    protected static int cellWidth;
    protected static int cellHeight;
    protected static int objectWidth;
    protected static int objectHeight;
    private int minCol;
    private int minRow;
    private int maxCol;
    private int maxRow;
    /**
     * Per level: bytes 0..3 are the min and max column and row, and bytes 4..5 a signed shift of
     * the view centre.
     */
    protected static byte[][] map;
    private int originX;
    private int originY;
    private int frameCounter;
    private int buttonCount;
    /**
     * Each row: 0 type (0 means empty), 1..2 position, 3..4 size, 5 flip flag, 7..10 hit area.
     */
    private int[][] buttons;
    private int firstLine;
    private int firstAxis;
    private int secondLine;
    private int secondAxis;
    private int messageId;
    private int panelY;
    private int headerNumber;
    private char[] messageText;
    private boolean panelHidden;
    private int panelMode;
    private int selectedIndex;
    private int level;
    private int messageValue;
    private Vector tiles;
    private int activeHolder;
    private int selectedTileIndex;
    private boolean selectedUsable;
    private int switchState;
    private int shownMessageId;
    private int lastMessageId;
    private int scrollPos;
    private int scrollDelay;
    private int messageWidth;
    private int layoutIndex;
    private char[] headerText;

    /**
     * Draws the bottom buttons or the active holder's tiles, then the two side columns, then
     * bouncing markers over the board.
     */
    private void drawPanel(Graphics graphics) {
        GraphicsUtil.begin();
        GraphicsUtil.setMode(0);
        // Cleared every paint; it stays -1 when no shown tile matches selectedIndex, which skips
        // the group highlight below.
        selectedTileIndex = -1;
        selectedUsable = false;
        if (!panelHidden) {
            if (panelMode == 0) {
                for (int n = 0; n < buttonCount; n++) {
                    byte frame = ICON_TABLE[buttons[n][0]];
                    int x = buttons[n][1];
                    int y = buttons[n][2];
                    boolean flipped = buttons[n][5] == 1;
                    buttonSheet.drawTransformed(graphics, frame, x, y, 20, flipped ? 2 : 0);
                    // The cursor blinks, showing in 3 of every 8 frames.
                    if (n == selectedIndex && (frameCounter & 7) < 3) {
                        GraphicsUtil.drawImage(graphics, cursorImage, x, y);
                    }
                }
            } else {
                int buttonWidth = buttonSheet.width;
                // Rounds the even spacing down to an even number for non-negative widths below
                // 2^24; for example 176 / (4 + 1) = 35 becomes 34.
                int spacing = (viewWidth / (buttonCount + 1)) & 0xfffffe;
                // Centres the first slot on the first spacing mark.
                int x = spacing - (buttonWidth >> 1);
                int y = panelY;
                int size = tiles.size();
                int shown = 0;
                if (size != 0) {
                    for (int n = 0; n < size; n++) {
                        Tile tile = (Tile) tiles.elementAt(n);
                        if (tile.holder == activeHolder && tile.group == level && tile.visible) {
                            byte category = tile.category;
                            int found = findCard(category, tile.group, category == 11 || category == 7);
                            boolean usable = true;
                            // A tile is greyed out when findCard returns -1, except category 13,
                            // which is always usable.
                            if (found == -1) {
                                usable = false;
                            }
                            if (category == 13) {
                                usable = true;
                            }
                            drawTileSlot(graphics, x, y, n, usable);
                            // selectedIndex counts only the tiles shown here, while
                            // selectedTileIndex keeps their index in tiles.
                            if (shown == selectedIndex) {
                                if ((frameCounter & 7) < 3) {
                                    GraphicsUtil.drawImage(graphics, cursorImage, x, y);
                                }
                                selectedTileIndex = n;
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
        byte leftGroup = SIDE_GROUPS[layoutIndex][level << 2];
        // Each level has four bytes in its layout row; bytes 0 and 2 name the left and right
        // groups, and a negative value leaves that column empty.
        byte rightGroup = SIDE_GROUPS[layoutIndex][(level << 2) + 2];
        int buttonHeight = buttonSheet.height;
        int slotWidth = slotSheet.width;
        int slotHeight = slotSheet.height;
        int rightX = viewWidth - slotWidth;
        int leftY = panelY + buttonHeight;
        int rightY = panelY + buttonHeight;
        int count = tiles.size();
        int leftCount = 0;
        int rightCount = 0;
        for (int n = 0; n < count; n++) {
            Tile tile = (Tile) tiles.elementAt(n);
            if (tile.visible) {
                byte group = tile.group;
                byte category = tile.category;
                boolean candidatesOnly = category == 11 || category == 7;
                int found = findCard(category, group, candidatesOnly);
                boolean usable = true;
                if (found == -1) {
                    usable = false;
                }
                if (category == 13) {
                    usable = true;
                }
                // Each column holds at most 8 slots; further tiles are not drawn. A tile matching
                // both groups is drawn on both sides.
                if (group == leftGroup && leftGroup >= 0 && leftCount < 8) {
                    drawTileSlot(graphics, 0, leftY, n, usable);
                    leftY += slotHeight;
                    leftCount++;
                }
                if (group == rightGroup && rightGroup >= 0 && rightCount < 8) {
                    drawTileSlot(graphics, rightX, rightY, n, usable);
                    rightY += slotHeight;
                    rightCount++;
                }
            }
        }

        // markers of the active holder's tiles on the board
        boolean buttonMode = panelMode == 0;
        boolean selectedIsGroup = false;
        if (selectedTileIndex != -1) {
            int kind = ((Tile) tiles.elementAt(selectedTileIndex)).kind;
            // Selecting any of kinds 23, 22, 18, 14 or 21 highlights every marker of those kinds
            // together.
            selectedIsGroup = kind == 23 || kind == 22 || kind == 18 || kind == 14 || kind == 21;
        }
        int total = tiles.size();
        int shown = 0;
        for (int n = 0; n < total; n++) {
            Tile tile = (Tile) tiles.elementAt(n);
            if (tile.holder == activeHolder && tile.visible) {
                boolean highlighted = shown == selectedIndex;
                int kind = tile.kind;
                boolean groupKind = kind == 23 || kind == 22 || kind == 18 || kind == 14 || kind == 21;
                if (selectedIsGroup && groupKind) {
                    highlighted = true;
                }
                int col = tile.col;
                int row = tile.row;
                int markerWidth = markerSheet.width;
                int markerHeight = markerSheet.height;
                int offsetX = KIND_OFFSETS[kind << 1];
                int offsetY = KIND_OFFSETS[(kind << 1) + 1];
                int dCol = col - minCol;
                int dRow = row - minRow;
                // Isometric step: a column moves right and down, a row moves left and down. With
                // cellWidth 32 and cellHeight 15, dCol 2 and dRow 1 give x = 32 - 16 = 16 and y =
                // 16 + 8 = 24, plus the origin terms.
                int colX = dCol * (cellWidth / 2);
                int rowY = dRow * ((cellHeight + 1) / 2);
                int colY = dCol * ((cellHeight + 1) / 2);
                int rowX = dRow * (cellWidth / 2);
                int x = colX - rowX + (originX - markerWidth / 2);
                int y = rowY + colY + originY + (-markerHeight >> 1) + (cellHeight + 1) / 2;
                // frameCounter must stay non-negative; a negative remainder would index outside
                // the table.
                int bob = BOUNCE_OFFSETS[frameCounter % BOUNCE_OFFSETS.length];
                int frame = highlighted ? 1 : 0;
                // Button mode never shows a highlighted marker frame.
                if (buttonMode) {
                    frame = 0;
                }
                if ((kind == 19 || kind == 20) && switchState == 1) {
                    offsetX = 0;
                }
                if (kind == 13 || kind == 11 || kind == 12 || kind == 23 || kind == 22 || kind == 18) {
                    // these kinds sit on a board edge line instead of their own cell
                    int left = originX - cellWidth / 2;
                    int top = originY - objectHeight + cellHeight / 2;
                    int right = left + cellWidth / 2;
                    int stepX = cellWidth / 2;
                    int stepY = cellHeight / 2 + 1;
                    int axis = 0;
                    int line = 0;
                    // Kinds 13, 11 and 12 follow the first line; 23, 22 and 18 follow the second.
                    if (kind != 13 && kind != 11 && kind != 12) {
                        if (kind == 23 || kind == 22 || kind == 18) {
                            axis = secondAxis;
                            line = secondLine;
                        }
                    } else {
                        axis = firstAxis;
                        line = firstLine;
                    }
                    int px;
                    int py;
                    // Axis 0 walks down-right from the right point one half-cell per column;
                    // otherwise it walks down-left from the left point per row.
                    if (axis == 0) {
                        int steps = line - minCol;
                        px = right + stepX * steps;
                        py = top + stepY * steps;
                    } else {
                        int steps = line - minRow;
                        px = left - stepX * steps;
                        py = top + stepY * steps;
                    }
                    // x in the high 16 bits, y in the low 16 bits
                    int packed = (px + (objectWidth >> 1) - (markerWidth >> 1) << 16)
                            + (py + objectHeight - objectHeight * 80 / 100 - (markerHeight >> 1));
                    x = packed >> 16;
                    y = packed & 0xffff;
                    // Markers on the second line mirror their horizontal offset when that line
                    // runs along columns.
                    if ((kind == 23 || kind == 22 || kind == 18) && secondAxis == 0) {
                        offsetX = -offsetX;
                    }
                }
                markerSheet.draw(graphics, frame, x + offsetX, y + offsetY + bob);
                shown++;
            }
        }
        GraphicsUtil.end();
    }

    private void drawTileSlot(Graphics graphics, int x, int y, int tileIndex, boolean usable) {
        int iconWidth = iconSheet.width;
        int iconHeight = iconSheet.height;
        int slotWidth = slotSheet.width;
        int slotHeight = slotSheet.height;
        // Subtraction binds before the shift, so this centres the icon; slot 24 and icon 16 give
        // 4.
        int dx = slotWidth - iconWidth >> 1;
        int dy = slotHeight - iconHeight >> 1;
        slotSheet.draw(graphics, 0, x, y);
        byte icon = ICON_TABLE2[((Tile) tiles.elementAt(tileIndex)).kind];
        iconSheet.draw(graphics, icon, x + dx, y + dy);
        if (!usable) {
            // greyed-out overlay
            iconSheet.draw(graphics, 21, x + dx, y + dy);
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
     * Scans only the first 10 rows and skips empty ones; the first hit wins, otherwise fallback is
     * returned. Unlike isButtonPressed, it does not need an unhandled press.
     */
    private int findPressedButton(int fallback) {
        int row = 0;
        for (int n = 0; n < 10; n++) {
            if (buttons[row][0] != 0 && hitTest(buttons[row])) {
                return n;
            }
            row++;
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
        if (pointerDown && GraphicsUtil.contains(pointerX, pointerY, button[9], button[10], button[7], button[8])) {
            pointerUnhandled = false;
            return true;
        }
        return false;
    }

    /**
     * Mode 0 draws the loading bar, mode 1 the board scene; any other mode only clears the view.
     */
    public final void paint(Graphics graphics) {
        GraphicsUtil.setClip(graphics, 0, 0, viewWidth, viewHeight);
        GraphicsUtil.clear(graphics, 0);
        switch (mode) {
            case 0:
                {
                    // loading bar
                    int frameWidth = GraphicsUtil.getWidth(loadingFrameImage);
                    // Progress runs out of 18; a 120-pixel bar at progress 9 draws 60 pixels,
                    // centred in the frame.
                    int barWidth = GraphicsUtil.getWidth(loadingBarImage) * loadProgress / 18;
                    int left = (screenWidth - frameWidth) / 2;
                    GraphicsUtil.drawImage(graphics, loadingFrameImage, left, loadingY);
                    GraphicsUtil.drawRegion(graphics, loadingBarImage, left + (frameWidth - barWidth) / 2,
                            loadingY + (GraphicsUtil.getHeight(loadingFrameImage) - GraphicsUtil.getHeight(loadingBarImage)) / 2,
                            0, 0, barWidth, GraphicsUtil.getHeight(loadingBarImage));
                    return;
                }
            case 1:
                {
                    // Bounds are read as unsigned 0..255; the shift bytes below stay signed.
                    minCol = map[level][0] & 0xff;
                    minRow = map[level][1] & 0xff;
                    maxCol = map[level][2] & 0xff;
                    maxRow = map[level][3] & 0xff;
                    originX = screenWidth >> 1;
                    originY = (screenHeight >> 1) - (cellHeight >> 1);
                    byte shiftCol = map[level][4];
                    byte shiftRow = map[level][5];
                    // Moves the origin the opposite way along the same projection, so the shifted
                    // cell lands at screen centre.
                    originX -= shiftCol * (cellWidth / 2);
                    originY -= shiftRow * ((cellHeight + 1) / 2);
                    originY -= shiftCol * ((cellHeight + 1) / 2);
                    originX += shiftRow * (cellWidth / 2);
                    drawBackground(graphics);
                    drawBoard(graphics);
                    drawObjects(graphics);
                    updateScene();
                    drawForeground(graphics);
                    // The panel is drawn after the scene so it sits on top.
                    drawPanel(graphics);
                    GraphicsUtil.begin();
                    GraphicsUtil.setMode(0);
                    if (viewHeight > 200) {
                        // header strip with title and number
                        int step = headerImageWidth / 2;
                        // Tiles half the header image across the width, with one extra to cover
                        // the remainder; width 240 and step 50 draw 5 pieces covering 250.
                        int across = viewWidth / step + 1;
                        for (int n = 0; n < across; n++) {
                            GraphicsUtil.drawRegion(graphics, headerImage, n * step, 0, 0, 0, step, headerImageHeight);
                        }
                        font.drawChars(graphics, headerText, 0, 0, viewWidth, screenHeight, 2, false);
                        String text = GraphicsUtil.formatNumber(headerNumber);
                        font.drawChars(graphics, font.toChars(text), 2, 0, screenWidth, screenHeight, 1, false);
                    }
                    if (messageId != -1) {
                        int id = messageId;
                        // A new message restarts scrolling from the left after a 14-frame pause.
                        if (id != lastMessageId) {
                            scrollPos = 0;
                            shownMessageId = id;
                            lastMessageId = id;
                            messageWidth = font.getTextWidth(id);
                            scrollDelay = 14;
                            messageText = null;
                        }
                        // Message 113 is rebuilt every frame with messageValue appended, so its
                        // width follows value changes. messageText is null only just after a
                        // switch, which restarts the pause.
                        if (id == 113) {
                            if (messageText == null) {
                                scrollPos = 0;
                                scrollDelay = 14;
                            }
                            StringBuffer buffer = new StringBuffer();
                            messageText = font.toChars(buffer.append(font.toChars(Font.getText(id))).append(" ").append(messageValue).toString());
                            messageWidth = font.getCharsWidth(messageText);
                        }
                        int maxWidth = font.getFrameWidth();
                        int boxHeight = font.getFrameHeight();
                        int boxWidth;
                        // 12 pixels of padding on each side, capped at the frame image's width.
                        if ((boxWidth = messageWidth + 12 + 12) > maxWidth) {
                            boxWidth = maxWidth;
                        }
                        int boxX = (viewWidth - boxWidth) / 2;
                        int boxY = viewHeight - boxHeight - 2;
                        // The left half comes from the frame's start and the right half from its
                        // far end, so both edges show at any box width.
                        GraphicsUtil.drawRegion(graphics, font.getFrameImage(), boxX, boxY, 0, 0, boxWidth / 2, boxHeight);
                        GraphicsUtil.drawRegion(graphics, font.getFrameImage(), boxX + boxWidth / 2, boxY, maxWidth - boxWidth / 2, 0, boxWidth, boxHeight);
                        GraphicsUtil.drawRegion(graphics, font.getFrameImage(), boxX, boxY, 0, 0, boxWidth / 2, boxHeight);
                        GraphicsUtil.drawRegion(graphics, font.getFrameImage(), boxX + boxWidth / 2, boxY, maxWidth - boxWidth / 2, 0, boxWidth, boxHeight);
                        GraphicsUtil.saveClip(graphics);
                        GraphicsUtil.setClip(graphics, boxX + 12, boxY, boxWidth - 24, boxHeight);
                        // the text is drawn twice so the scrolling ticker wraps around
                        if (shownMessageId == 113) {
                            // scrollPos is fixed point with 8 fraction bits, so >> 8 gives pixels.
                            // The second copy trails the first by the text width plus a 36-pixel
                            // gap.
                            font.drawChars(graphics, messageText, boxX + 12 - (scrollPos >> 8), boxY, viewWidth, viewWidth, 0, false);
                            font.drawChars(graphics, messageText, boxX + 12 + messageWidth + 36 - (scrollPos >> 8), boxY, viewWidth, viewWidth, 0,
                                    false);
                        } else {
                            font.drawTextId(graphics, shownMessageId, boxX + 12 - (scrollPos >> 8), boxY, viewWidth, viewWidth, 0, false);
                            font.drawTextId(graphics, shownMessageId, boxX + 12 + messageWidth + 36 - (scrollPos >> 8), boxY, viewWidth, viewWidth, 0,
                                    false);
                        }
                        GraphicsUtil.restoreClip(graphics);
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
                    GraphicsUtil.end();
                    break;
                }
            default:
                break;
        }
    }
}
