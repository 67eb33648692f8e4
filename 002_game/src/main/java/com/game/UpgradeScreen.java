package com.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UpgradeScreen implements Screen {

    private int pendingKey;

    public final void setPendingKey(int key) {
        pendingKey = key;
    }

    public final void clearPendingKey(int key) {
        pendingKey = 0;
    }

    public final void onIdle(int ticks) {

    }

    /**
     * Derives every region from the screen size and the image sizes taken in init. For a 240 x 320
     * screen: topBarHeight 80, g 6, contentY 86, listHeight 228. advance calls this last, after
     * setMenu and showDialog built their widgets with the old sizes; setRegion and setBounds below
     * move them to the current ones.
     */
    public final void layout(int w, int h, int v) {
        screenWidth = w;
        halfWidth = screenWidth >> 1;
        screenHeight = h;
        halfHeight = screenHeight >> 1;
        topBarHeight = screenHeight * 25 / 100;
        // leftArrowWidth holds leftArrow's height, so the message strip ends flush with the bottom
        // of the top bar.
        topBarY = topBarHeight - leftArrowWidth;
        topBarX = halfWidth - topLeftWidth / 2;
        // Screen 21 draws priceImage 4 pixels right of topLeftImage. The pair is centred by moving
        // back half of priceImage's width plus that gap. Other screens centre topLeftImage at
        // three quarters of the width.
        if (screenId != 21) {
            topBarX += halfWidth / 2;
        } else {
            topBarX -= (titleWidth + 4) / 2;
        }

        if (screenId != 21) {
            // topRightWidth holds topLeftImage's height. titleY centres that image between the HUD
            // and the strip of right arrows.
            titleY = hudHeight + (topBarHeight - hudHeight - rightArrowHeight - topRightWidth) / 2;
        } else {
            titleY = screenHeight * 5 / 100;
        }

        int g = screenHeight * 2 / 100;
        contentX = GameUtil.borderWidth() / 2;
        contentWidth = GameUtil.borderWidth() + 4;
        listWidth = screenWidth - GameUtil.borderWidth();
        listInnerWidth = listWidth - contentWidth - 4;
        centerX = contentX + listWidth / 2;
        contentY = topBarHeight + g;
        listHeight = screenHeight - topBarHeight - (g * 2);
        centerY = contentY + listHeight / 2;
        // On type 2 screens dialogY is 70, so the text takes the top 70 percent of the list area
        // and the menu the rest. With listHeight 228 that gives panelWidth 159, panelRight 245 and
        // panelRemainder 69.
        panelWidth = listHeight * dialogY / 100;
        panelRight = contentY + panelWidth;
        panelRemainder = listHeight - panelWidth;
        // Eight bars on a step of width / 8 fill the width: 240 gives bars 28 wide on a 30 pixel
        // step.
        barCellWidth = screenWidth / 8 - 2;
        barLimit = Math.max(barMaxWidth - 1, screenHeight / 8);
        int kp = listHeight;
        int np = contentY;
        if (menu != null) {
            if (stateType == 2) {
                kp = panelRemainder;
                np = panelRight;
            }

            menu.setRegion(contentWidth, np, listInnerWidth, kp);
        }
        if (commandBar != null) {
            if (stateType == 2) {
                kp = panelWidth;
            } else if (screenId == 23) {
                listWidth = Math.min(listWidth,
                        GameUtil.imageWidth(itemImage));
                kp = Math.min(kp,
                        GameUtil.imageHeight(itemImage));
                contentX = centerX - listWidth / 2;
                contentY = centerY - kp / 2;
            }
            commandBar.setBounds(contentX, contentY, listWidth, kp);
        }
    }

    public final void pointerPressed(int x, int y) {
        pointerDown = true;
        pointerX = x;
        pointerY = y;
    }

    public final void pointerDragged(int x, int y) {
        pointerDown = true;
        pointerX = x;
        pointerY = y;
    }

    public final void pointerReleased(int x, int y) {
        pointerDown = false;
    }

    /**
     * previousScreen 29 opens screen 25 and 1 opens 11. Otherwise the first entry in the process
     * opens 21, since firstLaunch is static, and later entries open 0 with lastResult 1.
     */
    public final void init(int previousScreen) {
        font = GameUtil.createFont();

        fontHeight = font.getLineHeight();
        titleImage = GameUtil.loadImage(19, 11);
        font.setCharMap(titleImage, "[01020304050607080910111213141516");
        cursorImage = ResourceReader.loadImage(15, 11);
        font.setBackgroundImage(GameUtil.loadImage(13, 11));
        // currentSlot -1 means no save slot is selected; the slot names then come from font
        // strings.
        if (GameState.currentSlot == -1) {
            GameState.saveNames[0] = font.getString(26);
            GameState.saveNames[1] = font.getString(27);
            GameState.saveNames[2] = font.getString(28);
        }

        hudImage = GameUtil.loadImage(34, 13);
        hudLeftWidth = GameUtil.imageWidth(hudImage);
        hudHeight = GameUtil.imageHeight(hudImage);
        gridTile = GameUtil.loadImage(11, 11);
        gridStep = GameUtil.imageWidth(gridTile);
        GameUtil.imageHeight(gridTile);
        barImage = GameUtil.loadImage(12, 11);
        GameUtil.imageWidth(barImage);
        barMaxWidth = GameUtil.imageHeight(barImage);
        topLeftImage = GameUtil.loadImage(14, 11);
        topLeftWidth = GameUtil.imageWidth(topLeftImage);
        topRightWidth = GameUtil.imageHeight(topLeftImage);
        leftArrow = GameUtil.loadImage(16, 11);
        GameUtil.imageWidth(leftArrow);
        leftArrowWidth = GameUtil.imageHeight(leftArrow);
        arrowTile = GameUtil.loadImage(17, 11);
        arrowTileWidth = GameUtil.imageWidth(arrowTile);
        GameUtil.imageHeight(arrowTile);
        rightArrow = GameUtil.loadImage(18, 11);
        rightArrowWidth = GameUtil.imageWidth(rightArrow);
        rightArrowHeight = GameUtil.imageHeight(rightArrow);

        // Language 0 swaps row 0 of both tables for a variant with six options instead of seven.
        // Its pendingArg is still -1.
        if (GameUtil.getLanguage() == 0) {
            actionTable[0] = defaultActions;
            stateTable[0] = defaultState;
        }
        if (previousScreen == 29) {
            screenId = 25;
        } else if (previousScreen == 1) {
            screenId = 11;
        } else if (firstLaunch) {
            screenId = 21;
            firstLaunch = false;
        } else {
            screenId = 0;
            lastResult = 1;
        }
        // Holds one remembered menu row per screen id, restored by setMenu.
        selectionCounters = new int[stateTable.length];
        menuHighlight = new Track(titleImage, ("[01020304050607080910111213141516".length() - 1) / 2, 1);
        cursorSprite = new Track(9, 11, 8, 1);
        bgImage = GameUtil.loadImage(10, 11);
        // GameState.soundOn receives the loadSlot result here and on slot selection. The slot is
        // loaded here only while that result is false.
        if (GameState.currentSlot != -1 && !GameState.soundOn) {
            GameState.soundOn = GameUtil.loadSlot(GameState.currentSlot + 1);
        }

        currentText = LevelLoader.numberText(GameState.score);
        useMarkup = false;
    }

    /**
     * Builds the screen named by screenId from its stateTable row, laid out as [type, string id,
     * ...]. Type -1 makes the row an alias: column 1 names the row actually used. screenId still
     * indexes actionTable and selectionCounters. Type 2 rows hold the text id, the option count,
     * the options, then pendingArg and pendingArg2. In other rows column 2 is both the text id and
     * the option count; options follow only for type 3 and for row 19, then the two args.
     */
    public final void advance() {
        pendingKey = 0;

        stateIndex = screenId;
        stateType = stateTable[stateIndex][0];

        // The alias is followed one level only, as in row 12 {-1, 2}, which uses row 2. An alias
        // must not point at another alias, because the type is read again only once.
        if (stateType == -1) {
            stateIndex = stateTable[stateIndex][1];
            stateType = stateTable[stateIndex][0];
        }

        stringIndex = stateTable[stateIndex][1];
        // Row 47 {2, 143, 140, 2, 141, 142, 3, 0} gives text 140, options 141 and 142, and
        // stateOffset 3 + 2 + 1 = 6, so pendingArg is 3. Row 1 {3, 8, 2, 52, 12, 3, 0} gives
        // options 52 and 12, stateOffset 5 and pendingArg 3. Row 4 {0, 11, 15, -1, 0} gives text
        // 15 and pendingArg -1.
        int stateOffset = 3;
        if (stateType == 2) {
            optionCount = stateTable[stateIndex][3];
            optionOffset = 4;
            textIndex = stateTable[stateIndex][2];
            stateOffset += optionCount + 1;
        } else {
            optionCount = stateTable[stateIndex][2];
            optionOffset = 3;
            textIndex = stateTable[stateIndex][2];
            if (stateType == 3 || stateIndex == 19) {
                stateOffset += optionCount;
            }
        }
        // A pendingArg of -1 disables the back key in handleInput for text and menu screens. Every
        // actionTable row whose column 0 is -1 (rows 0, 25, 27, 31, 33 and 38) belongs to such a
        // screen, so that entry is never read.
        pendingArg = stateTable[stateIndex][stateOffset];
        pendingArg2 = stateTable[stateIndex][stateOffset + 1];
        GameUtil.setMode(0);

        switch (stateType) {
            case 1:
            case 0: {
                // Screens 35 to 37 take their title from the tile picked on screen 34. subIndex 0
                // to 2 uses strings 69 to 71, or 74 to 76 once its visitedFlags entry is set.
                // subIndex 3 to 6 uses strings 73 to 76 and texts 94 to 97.
                switch (screenId) {
                    case 35: {
                        stringIndex = 69 + subIndex;
                        if (GameState.visitedFlags[GameState.prevDifficulty][subIndex + 1]) {
                            stringIndex += 5;
                        }
                        break;
                    }
                    case 36: {
                        stringIndex = 69 + 4 + subIndex - 3;
                        textIndex = 91 + 3 + subIndex - 3;
                        break;
                    }
                    case 37: {
                        stringIndex = 135 + LevelLoader.extraIndex;
                        break;
                    }
                }
                char[] cp = GameController.texts[textIndex].toCharArray();
                int[] vals = new int[4];
                String label = font.getString(58 + GameState.prevDifficulty);
                switch (screenId) {
                    case 4: {
                        cp = GameUtil.concat(
                                font.encode(GameUtil.playerName() + "\n\n"),
                                BitmapFont.charsOf(textIndex));
                        break;
                    }
                    // globalIndex is set only on screen 23, so 23 must have been shown before this
                    // screen.
                    case 24: {
                        useMarkup = false;
                        stringIndex = globalIndex + GameState.prevDifficulty;
                        LevelLoader.loadLevelStats(GameState.prevDifficulty, GameState.pieceTypes[GameState.prevDifficulty]);
                        LevelLoader.loadLevel(GameState.prevDifficulty, GameState.pieceTypes[GameState.prevDifficulty]);
                        vals[0] = GameState.bonusCount;
                        vals[1] = LevelLoader.zoneCount;
                        vals[2] = LevelLoader.firstValue;
                        vals[3] = LevelLoader.spawnLimit;

                        cp = formatText(cp, vals, 0, font.getString(63 + GameState.prevDifficulty));
                        break;
                    }
                    // The bonus block runs only when the picked difficulty is the current one.
                    // Clearing hardMode and vibrateOn makes each step run once, even if the screen
                    // is built again.
                    case 25: {
                        cp = formatText(cp, GameState.achievements, 0, null);
                        if (GameState.prevDifficulty == GameState.difficulty) {
                            boolean nightOver = GameState.hardMode;
                            if (nightOver) {
                                GameState.bonusCount++;
                                GameState.levelNumber++;
                                saveScore(GameState.achievements[0]);
                                GameState.hardMode = false;
                                GameState.recordScore();
                            }
                            if (GameState.vibrateOn) {
                                GameState.timeLeft = LevelLoader.clampToMax(GameState.timeLeft,
                                        GameState.statistics[0],
                                        0, CostData.maxValues[GameState.prevDifficulty]);
                                GameState.vibrateOn = false;
                            }
                            if (nightOver) {
                                GameUtil.saveSlot(GameState.currentSlot + 1);
                            }
                        }

                        break;
                    }
                    case 26: {
                        cp = formatText(cp, GameState.statistics, GameState.timeLeft, null);
                        break;
                    }
                    // Screens 28 and 39 load the level and switch to markup colours, then fall
                    // through to the formatting shared with 30 and 41.
                    case 28:
                    case 39: {
                        useMarkup = true;
                        LevelLoader.loadLevel(GameState.prevDifficulty, LevelLoader.levelOffsets[GameState.prevDifficulty]);
                    }
                    case 30:
                    case 41: {
                        cp = formatText(cp, null,
                                CostData.costs[GameState.prevDifficulty], label);
                        break;
                    }
                    case 40:
                    case 29: {
                        vals[0] = LevelLoader.zoneCount;
                        cp = formatText(cp, vals,
                                CostData.costs[GameState.prevDifficulty], label);

                        for (int i = 0; i < 5; i++) {
                            cp = GameUtil.concat(cp, font.encode("\n"));
                            cp = GameUtil.concat(GameUtil.concat(cp, BitmapFont.charsOf(i + 68)),
                                    font.encode(": " + LevelLoader.staffCounts[i]));
                        }

                        break;
                    }
                    case 31: {
                        cp = formatText(cp, vals,
                                CostData.bonusCosts[GameState.previousLevel], font.getString(58 + GameState.previousLevel));
                        break;
                    }
                    case 33: {
                        useMarkup = true;
                        vals[0] = CostData.costs[GameState.prevDifficulty];
                        vals[1] = CostData.costs[GameState.prevDifficulty] - GameState.score;

                        cp = formatText(cp, vals, 0, label);
                        break;
                    }
                    case 35: {
                        int index = 69 + subIndex;
                        if (GameState.visitedFlags[GameState.prevDifficulty][subIndex + 1]) {
                            index += 5;
                        }
                        char[] label2 = formatText(cp, null, 0,
                                font.getString(index));

                        cp = GameUtil.concat(
                                font.encode(LevelLoader.itemPrices[subOffset] + font.getString(103) + "\n\n"),
                                label2);
                        break;
                    }
                    case 36: {
                        cp = GameUtil.concat(
                                font.encode(LevelLoader.itemPrices[subOffset] + font.getString(103) + "\n\n"),
                                cp);
                        cp = GameUtil.concat(cp, BitmapFont.charsOf(145));
                        break;
                    }
                    case 37: {
                        cp = formatText(cp, LevelLoader.extraValues, LevelLoader.extraPrice, null);
                        break;
                    }

                    // Lists up to ten scores and skips those of 0 or less. Template text 18 takes
                    // the level as its first value and the score as its second, labelled with the
                    // name of the slot in slotIds.
                    case 42: {
                        cp = new char[0];
                        for (int i = 0; i < 10; i++) {
                            vals[1] = GameState.scores[i];
                            if (vals[1] > 0) {
                                vals[0] = GameState.levels[i];
                                cp = GameUtil.concat(cp,
                                        formatText(BitmapFont.charsOf(18), vals, 0, GameState.saveNames[GameState.slotIds[i]]));
                                cp = GameUtil.concat(cp, font.encode("\n\n"));
                            }
                        }
                        break;
                    }
                }
                showDialog(cp, useMarkup);
                break;
            }
            case 2: {
                // dialogY must be set here, before layout runs at the end of advance and splits
                // the list area with it.
                dialogY = 70;
                switch (screenId) {
                    case 47: {
                        showDialog(GameController.texts[textIndex].toCharArray(), false);
                        setMenu((String[]) null);
                        break;
                    }
                }
                break;
            }
            case 3:
            case 4:
                switch (screenId) {

                    default: {
                        setMenu((String[]) null);
                        break;
                    }

                    case 1:
                    case 13: {
                        setMenu((String[]) null);
                        menu.setHighlight(0, menuHighlight);
                        // Row 0 of this menu toggles sound. Its selection shows 0 when sound is on
                        // and 1 when it is off.
                        if (GameUtil.isSoundOn()) {
                            menu.selections[0] = 0;
                        } else {
                            menu.selections[0] = 1;
                        }
                        break;
                    }

                    case 14:
                    case 6: {
                        setMenu((String[]) null);
                        menu.selections[GameUtil.cursorIndex()] = 0;
                        menu.setHighlight(GameUtil.cursorIndex(), menuHighlight);
                        break;
                    }
                    case 7:
                    case 10: {
                        setMenu(GameState.saveNames);
                        break;
                    }

                    // Lists every unclaimed tile of the level. optionMap maps a menu row back to
                    // its tile index, and blankCount counts the tile rows. Unless
                    // GameState.isFinal, one more row follows them, which handleInput reads as
                    // subIndex -1.
                    case 34: {
                        useMarkup = false;
                        LevelLoader.loadLevel(GameState.difficulty, GameState.pieceTypes[GameState.difficulty]);
                        int len = GameState.flags[GameState.prevDifficulty].length;
                        optionMap = new int[len + 1];
                        String[] func = new String[len];
                        int index = 0;
                        blankCount = 0;
                        for (int i = 0; i < len; i++) {
                            byte type = LevelLoader.itemTypes[i];
                            if (GameState.flags[GameState.prevDifficulty][i]) {
                                continue;
                            }
                            switch (type) {
                                default:
                                    break;

                                case 0:
                                case 1:
                                case 2: {
                                    // Uses the same string ids as the title of screen 35 for this
                                    // tile type.
                                    int color = 69 + type;
                                    if (GameState.visitedFlags[GameState.prevDifficulty][type + 1]) {
                                        color += 5;
                                    }

                                    func[index] = "+1 " + font.getString(color);
                                    break;
                                }
                                case 3:
                                case 4:
                                case 5:
                                case 6: {

                                    // Types 3 to 6 give string ids 73 to 76, as on screen 36.
                                    func[index] = font.getString(69 + 4 + type - 3);
                                    break;
                                }
                            }

                            optionMap[index] = i;
                            blankCount++;
                            index++;
                        }
                        String[] selected;
                        if (!GameState.isFinal) {
                            selected = new String[index + 1];
                            selected[selected.length - 1] = font.getString(135 + LevelLoader.extraIndex);
                        } else {
                            selected = new String[index];
                        }
                        for (int i = 0; i < index; i++) {
                            selected[i] = func[i];
                        }
                        setMenu(selected);
                        break;
                    }
                }

                break;
            case 5: {
                switch (screenId) {
                    case 23: {
                        useMarkup = false;
                        itemImage = GameUtil.loadImage(22, 12);
                        itemSprite = new Track(20, 23, 12);
                        blinkPhase = 0;
                        markerSprite = new Track(21, 24, 12);
                        commandBar = new Frame();
                        commandBar.backgroundImage = itemImage;
                        commandBar.tileWidth = GameUtil.imageWidth(commandBar.backgroundImage);
                        commandBar.tileHeight = GameUtil.imageHeight(commandBar.backgroundImage);
                        commandBar.fillMode = 1;
                        commandBar.setBorder(cursorSprite);
                        // Screen 23 opens with the current difficulty selected. globalIndex keeps
                        // the base string id so the title can follow the selection.
                        GameState.prevDifficulty = GameState.difficulty;
                        globalIndex = stringIndex;
                        stringIndex = globalIndex + GameState.prevDifficulty;
                        break;
                    }
                    case 21: {
                        priceImage = GameUtil.loadImage(25, 13);
                        titleWidth = GameUtil.imageWidth(priceImage);
                        GameUtil.imageHeight(priceImage);
                        sideLogo = GameUtil.loadImage(27, 13);
                        sideBorder = GameUtil.loadImage(26, 13);
                        footerImage = GameUtil.loadImage(30, 13);
                        subtitleImage = GameUtil.loadImage(28, 13);
                        headerImage = GameUtil.loadImage(29, 13);
                        tabImage = GameUtil.loadImage(31, 13);
                        bannerImage = GameUtil.loadImage(32, 13);
                        slotImage = GameUtil.loadImage(33, 13);
                        break;
                    }
                    case 19: {
                        setMenu((String[]) null);
                        menu.editing = false;
                        cursorPos = 0;
                        editBuffer = GameState.saveNames[GameState.currentSlot];
                        break;
                    }
                }

                break;
            }
        }

        // cursorBlink 8 makes the title flicker. It is drawn only on even values: at 8, 6, 4 and
        // 2, then steadily from 0.
        messageWidth = font.measureId(stringIndex);
        cursorBlink = 8;
        GameUtil.setPending(pendingArg, pendingArg2);
        // Screen 11 silences the music. All other screens start track 0 unless it is already
        // playing, so moving between screens does not restart it.
        if (screenId == 11) {
            SoundManager.stop();
        } else if (!SoundManager.isPlaying(0)) {
            SoundManager.play(0, -1);
        }
        layout(GameUtil.layoutWidth(), GameUtil.layoutHeight(), GameUtil.layoutExtra());
    }

    /**
     * One Menu is reused across screens. With null items the options come from the state row
     * starting at optionOffset; otherwise the strings are shown as text. The remembered row is
     * restored last, so a screen reopens on the row last confirmed.
     */
    private void setMenu(String[] items) {
        if (this.menu == null) {
            this.menu = new Menu();
        }
        if (items != null) {
            this.menu.items = items;
            this.menu.textMode = true;
            this.menu.initItems(this.font, items.length, contentWidth, contentY, listInnerWidth, listHeight, 4, 1, true, false, 0);
        } else {
            int[] selected = new int[optionCount];
            System.arraycopy(stateTable[stateIndex], optionOffset, selected, 0, optionCount);

            if (stateType == 2) {
                this.menu.init(font, selected, contentWidth, panelRight,
                        listInnerWidth, panelRemainder, 4, 1, true, false);
            } else {
                this.menu.init(font, selected, contentWidth, contentY,
                        listInnerWidth, listHeight, 4, 1, true, false);
            }
        }
        this.menu.selectedIndex = selectionCounters[screenId];
    }

    /**
     * Replaces commandBar with a new frame around a scrolling text box. On type 2 screens the box
     * covers only the upper panelWidth of the list area.
     */
    private void showDialog(char[] text, boolean markup) {
        int height = stateType == 2 ? panelWidth : listHeight;
        textBox = new ScrollText(font, text,
                contentX, contentY, listWidth, height,
                4);

        int borderWidth = cursorSprite.width;
        // The scroll bar width and the arrow offsets follow the border cell: width 8 gives arg 5,
        // upArrowY -2 and downArrowY 2. arg never drops below 3.
        int arg = Math.max(3, borderWidth - 3);
        textBox.setup(true, arg, 1,
                0x5454, 0x69dfdd);
        textBox.arrowImage = bgImage;
        textBox.showArrows = true;
        textBox.upArrowX = 0;
        textBox.upArrowY = -(arg / 2);
        textBox.downArrowX = 0;
        textBox.downArrowY = arg / 2;

        commandBar = new Frame();
        commandBar.setBounds(contentX, contentY, listWidth, height);
        if (markup) {
            commandBar.setColor(0x8000ff);
        } else {
            commandBar.setColor(0x2080);
        }
        commandBar.setBorder(cursorSprite);
        commandBar.setText(textBox);
    }

    // Replaces the "[x" placeholders of the text with the given values.
    private char[] formatText(char[] text, int[] values, int maxValue, String bonusLabel) {
        // Code letters: a is maxValue, b the next value, c bonusLabel, e the next value with a
        // plus sign when positive. f is the next value and g is maxValue, both as hundredths of
        // the level maximum. m and v are lists built from GameState. Values are consumed in order
        // and extra ones are ignored. values may be null only when the text uses none of b, e and
        // f. A '[' must never end the text, as the character after it is always read. Unknown
        // letters leave the text as it is.
        StringBuffer buffer = new StringBuffer(this.font.decode(text));
        String insert = null;
        StringBuffer verified;
        int valueIndex = 0;

        for (int i = 0; i < buffer.length(); i++) {
            if (buffer.charAt(i) == '[') {
                switch (buffer.charAt(i + 1)) {
                    case 'a': {
                        insert = "" + maxValue;
                        break;
                    }
                    case 'b': {
                        if (valueIndex < values.length) {
                            insert = "" + values[valueIndex++];
                        }
                        break;
                    }
                    case 'c': {
                        insert = bonusLabel;
                        break;
                    }
                    case 'e': {
                        if (valueIndex < values.length) {
                            if (values[valueIndex] > 0) {
                                insert = "+" + values[valueIndex];
                            } else {
                                insert = "" + values[valueIndex];
                            }
                            valueIndex++;
                        }
                        break;
                    }
                    case 'f': {
                        if (valueIndex < values.length) {
                            // value relative to the level maximum, in hundredths
                            int scaled = values[valueIndex] * 10000 / CostData.maxValues[GameState.prevDifficulty];
                            // A value of 123 with maximum 1000 gives 1230, printed "+12.30". The
                            // fraction has two digits, so 2505 prints "+25.05". Values beyond
                            // plus or minus 214748 overflow the multiplication by 10000, and the
                            // maximum must not be 0.
                            int whole = scaled / 100;
                            int fraction = scaled % 100;
                            if (fraction < 0) {
                                fraction = -fraction;
                            }
                            if (scaled == 0) {
                                insert = "0.00";
                            } else if (scaled < 0) {
                                // A whole part of 0 carries no sign, so one is added: -30 prints
                                // "-0.30". From -100 down the sign comes from whole, so -1250
                                // prints "-12.50".
                                if (whole == 0) {
                                    insert = "-" + whole + "." + (fraction < 10 ? "0" : "") + fraction;
                                } else {
                                    insert = whole + "." + (fraction < 10 ? "0" : "") + fraction;
                                }
                            } else if (scaled > 0) {
                                insert = "+" + whole + "." + (fraction < 10 ? "0" : "") + fraction;
                            }
                            valueIndex++;
                        }
                        break;
                    }
                    // Same conversion as f, but applied to maxValue and without consuming a value.
                    case 'g': {
                        int scaled = maxValue * 10000 / CostData.maxValues[GameState.prevDifficulty];
                        int whole = scaled / 100;
                        int fraction = scaled % 100;
                        if (fraction < 0) {
                            fraction = -fraction;
                        }
                        if (scaled == 0) {
                            insert = "0.00";
                        } else if (scaled < 0) {
                            if (whole == 0) {
                                insert = "-" + whole + "." + (fraction < 10 ? "0" : "") + fraction;
                            } else {
                                insert = whole + "." + (fraction < 10 ? "0" : "") + fraction;
                            }
                        } else if (scaled > 0) {
                            insert = "+" + whole + "." + (fraction < 10 ? "0" : "") + fraction;
                        }
                        break;
                    }

                    case 'm': {
                        verified = new StringBuffer(0xff);
                        for (int j = 0; j < 5; j++) {
                            if (GameState.markedFlags[GameState.prevDifficulty][j]) {
                                verified.append(font.getString(135 + j) + "\n");
                            }
                        }
                        insert = verified.toString();
                        break;
                    }
                    case 'v': {
                        verified = new StringBuffer(0xff);
                        int j = 0;
                        // A visited cell shifts the label id by 5. j is reset so the shift applies
                        // to that line only.
                        for (int sn = 0; sn < 5; sn++) {
                            if (GameState.cellCounts[GameState.prevDifficulty][sn] > 0) {
                                if (GameState.visitedFlags[GameState.prevDifficulty][sn]) {
                                    j = 5;
                                }
                                verified.append(font.getString(68 + sn + j));
                                verified.append(": " + GameState.cellCounts[GameState.prevDifficulty][sn] + "\n");
                                j = 0;
                            }
                        }

                        insert = verified.toString();
                        break;
                    }
                }

                // Scanning resumes after the inserted text, so a '[' inside a value or label is
                // not expanded.
                if (insert != null) {
                    buffer = GameUtil.insertAt(buffer, i, insert);
                    i += insert.length() - 1;
                    insert = null;
                }
            }
        }

        return font.encode(buffer.toString());
    }

    /**
     * Applies the pending key to the current screen. Returns 0 to stay, 1 to move to returnScreen,
     * or another value for action codes 100 and above. branch picks the actionTable column: 0 for
     * back, option index + 1 for confirm.
     */
    public final int handleInput() {


        int branch = -1;

        switch (stateType) {
            case 1:
            case 0: {
                // Text scrolls on every key, before the key is tested as confirm or back.
                commandBar.updateScroll(pendingKey);

                // Throughout this method -5 and -7 both confirm and -6 goes back.
                if (pendingKey == -5
                        || pendingKey == -7) {
                    branch = 1;
                    switch (screenId) {
                        case 26: {
                            for (int i = 0; i < 11; i++) {
                                GameState.achievements[i] = 0;
                            }
                            for (int i = 0; i < 8; i++) {
                                GameState.statistics[i] = 0;
                            }
                            break;
                        }

                        case 15: {
                            GameState.resetAll();
                            GameUtil.saveSlot(GameState.currentSlot + 1);
                            currentText = LevelLoader.numberText(GameState.score);
                            break;
                        }

                        // Claiming a tile pays its value, marks it taken and counts it by type.
                        // The slot is saved at once; storage slots are numbered currentSlot + 1.
                        case 35: {
                            int removed = -LevelLoader.itemPrices[subOffset];
                            saveScore(removed);
                            GameState.flags[GameState.prevDifficulty][subOffset] = true;
                            GameState.cellCounts[GameState.prevDifficulty][LevelLoader.itemTypes[subOffset] + 1]++;
                            GameUtil.saveSlot(GameState.currentSlot + 1);
                            break;
                        }
                        case 36: {
                            GameState.visitedFlags[GameState.prevDifficulty][subIndex - 3] = true;
                            int removed = -LevelLoader.itemPrices[subOffset];
                            saveScore(removed);
                            GameState.flags[GameState.prevDifficulty][subOffset] = true;
                            GameUtil.saveSlot(GameState.currentSlot + 1);
                            break;
                        }

                        case 41:
                        case 30: {
                            int removed = -CostData.costs[GameState.prevDifficulty];
                            saveScore(removed);
                            GameState.cleared[GameState.prevDifficulty] = true;
                            GameState.startLevel(GameState.prevDifficulty);
                            GameUtil.saveSlot(GameState.currentSlot + 1);
                            break;
                        }

                        case 37: {
                            int removed = -LevelLoader.extraPrice;
                            saveScore(removed);
                            GameState.markedFlags[GameState.prevDifficulty][LevelLoader.extraIndex] = true;
                            GameState.pieceTypes[GameState.prevDifficulty]++;
                            GameState.currentPiece = GameState.pieceTypes[GameState.prevDifficulty];
                            GameState.setupLevel(GameState.prevDifficulty, GameState.pieceTypes[GameState.prevDifficulty], false);
                            GameUtil.saveSlot(GameState.currentSlot + 1);
                            break;
                        }


                        // Unlike the cases above, bonusCosts is passed without negation, and it is
                        // indexed by previousLevel rather than prevDifficulty.
                        case 31: {
                            int offset = CostData.bonusCosts[GameState.previousLevel];
                            saveScore(offset);
                            GameUtil.saveSlot(GameState.currentSlot + 1);
                            break;
                        }
                    }

                } else if (pendingKey == -6
                        && pendingArg != -1) {
                    branch = 0;
                }
                break;
            }
            case 2: {
                commandBar.updateScroll(pendingKey);

                menu.handleKey(pendingKey);
                lastResult = menu.selectedIndex;
                if (pendingKey == -5
                        || pendingKey == -7) {
                    branch = lastResult + 1;
                    if (lastResult == 1) {
                        GameState.resetState();
                        GameUtil.saveSlot(GameState.currentSlot + 1);
                        currentText = LevelLoader.numberText(GameState.score);
                    }
                } else if (pendingKey == -6 && pendingArg != -1) {
                    branch = 0;
                }
                break;
            }
            case 3:
            case 4: {
                this.menu.handleKey(pendingKey);
                lastResult = this.menu.selectedIndex;
                if (pendingKey == -5 || pendingKey == -7) {
                    branch = lastResult + 1;
                    switch (screenId) {

                        case 1:
                        case 13: {
                            if (lastResult == 0) {
                                GameUtil.setSoundOn(!GameUtil.isSoundOn());
                                if (!GameUtil.isSoundOn()) {
                                    SoundManager.stop();
                                }
                            }
                            break;
                        }
                        case 6:
                        case 14: {
                            GameUtil.setOption(lastResult);
                            break;
                        }
                        // Saves the slot being left before loading the chosen one. A slot that
                        // fails to load is reset and saved fresh.
                        case 7:
                        case 10: {
                            if (GameState.currentSlot != -1) {
                                GameUtil.saveSlot(GameState.currentSlot + 1);
                            }
                            GameState.currentSlot = lastResult;
                            if (!(GameState.soundOn = GameUtil.loadSlot(GameState.currentSlot + 1))) {
                                GameState.resetAll();
                                GameUtil.saveSlot(GameState.currentSlot + 1);
                            }
                            currentText = LevelLoader.numberText(GameState.score);
                            break;
                        }
                        // Rows past the tile entries mean the extra last row. subIndex -1 then
                        // turns action 35 into screen 37.
                        case 34: {
                            if (lastResult < blankCount) {
                                subOffset = optionMap[lastResult];
                                subIndex = LevelLoader.itemTypes[subOffset];
                                branch = 1;
                            } else {
                                branch = 1;
                                subIndex = -1;
                            }
                            break;
                        }
                    }
                    // Remembered so setMenu reopens this screen on the confirmed row; back resets
                    // it to 0.
                    selectionCounters[screenId] = lastResult;
                } else if (pendingKey == -6 && pendingArg != -1) {
                    branch = 0;
                    selectionCounters[screenId] = 0;
                }
                break;
            }
            case 5: {
                switch (screenId) {

                    // A touch on an item selects it without confirming, and keys are ignored while
                    // it lasts. pointerDown stays set until release, so a held touch keeps the
                    // selection. Key steps wrap the difficulty within 0 to 4.
                    case 23: {
                        boolean state = false;
                        int i = 0;
                        if (pointerDown) {
                            for (; i < 5; i++) {
                                // touch test against the frame of each item sprite
                                if (itemSprite.frameData != null) {
                                    // Entries 2 and 3 are the width and height, and 4 and 5 the
                                    // offsets from the centre.
                                    short[] frame = itemSprite.frameData[i];
                                    state = GameUtil.hitTest(pointerX, pointerY, frame[4] + centerX,
                                            frame[5] + centerY, frame[2], frame[3]);
                                } else {
                                    // Without frameData all five items test the same rectangle, so
                                    // item 0 always wins.
                                    state = GameUtil.hitTest(pointerX, pointerY, centerX, centerY,
                                            itemSprite.width, itemSprite.height);
                                }
                                if (state) {
                                    break;
                                }
                            }
                        }
                        if (state) {
                            GameState.prevDifficulty = (byte) i;
                        } else {
                            switch (pendingKey) {

                                default:
                                    break;

                                case -7:
                                case -5: {
                                    branch = 1;
                                    GameState.gameOver = true;
                                    break;
                                }
                                case -6: {
                                    branch = 0;
                                    break;
                                }
                                case -4:
                                case -2: {
                                    if (++GameState.prevDifficulty > 4) {
                                        GameState.prevDifficulty = 0;
                                    }
                                    // Resetting blinkPhase makes the newly selected item visible
                                    // at once.
                                    blinkPhase = 0;
                                    break;
                                }
                                case -3:
                                case -1: {
                                    if (--GameState.prevDifficulty < 0) {
                                        GameState.prevDifficulty = 4;
                                    }
                                    blinkPhase = 0;
                                    break;
                                }
                            }
                        }
                        blinkPhase++;
                        stringIndex = globalIndex + GameState.prevDifficulty;
                        messageWidth = font.measureId(stringIndex);

                        break;
                    }

                    case 21: {
                        if (pendingKey == -5 || pendingKey == -7) {
                            branch = 1;
                        }
                        break;
                    }

                    case 19: {
                        switch (pendingKey) {

                            default:
                                break;

                            case -7:
                            case -5: {
                                // The name changes only on confirm; back discards the edits.
                                GameState.saveNames[GameState.currentSlot] = editBuffer;
                                GameUtil.saveSlot(0);
                                branch = 1;
                                break;
                            }
                            case -6: {
                                branch = 0;
                                break;
                            }
                            case -4: {
                                // The cursor stays on existing characters, so editing never
                                // changes the name's length.
                                if (cursorPos < editBuffer.length() - 1) {
                                    cursorPos++;
                                }
                                break;
                            }
                            case -3: {
                                if (cursorPos > 0) {
                                    cursorPos--;
                                }
                                break;
                            }
                            case -2: {
                                cycleChar(cursorPos, 1);
                                break;
                            }
                            case -1: {
                                cycleChar(cursorPos, -1);
                                break;
                            }
                        }
                        break;
                    }

                }

                break;
            }

        }

        // Cleared even when no branch was taken, so each key acts only once.
        pendingKey = 0;

        if (cursorBlink > 0) {
            --cursorBlink;
        }
        // scrollTimer counts handleInput calls, so the score flash set by saveScore lasts 40 of
        // them.
        if (scrollTimer > 0) {
            --scrollTimer;
        }

        // Row 8 {0, 23, 7, 9} goes back to 0, and options 0, 1 and 2 lead to 23, 7 and 9. Targets
        // 100 and above are codes handled below, never screen ids.
        if (branch != -1) {
            returnScreen = actionTable[screenId][branch];
        } else {
            return 0;
        }

        switch (returnScreen) {
            case 8: {
                // Without a selected slot, screen 10 opens instead so one can be chosen.
                if (GameState.currentSlot == -1) {
                    returnScreen = 10;
                }
                break;
            }
            case 23: {
                if (screenId == 8 && GameState.gameOver) {
                    returnScreen = 47;
                }
                break;
            }
            case 24: {
                // Picking another difficulty on screen 23 leads to 32 if it is cleared, to 39 if
                // the score covers its cost, and to 33 otherwise.
                if (screenId == 23) {
                    if (GameState.prevDifficulty != GameState.difficulty) {
                        if (GameState.cleared[GameState.prevDifficulty]) {
                            returnScreen = 32;
                        } else if (GameState.score >= CostData.costs[GameState.prevDifficulty]) {
                            returnScreen = 39;
                        } else {
                            returnScreen = 33;
                        }
                    }
                }
                break;
            }
            case 26: {
                if (GameState.prevDifficulty != GameState.difficulty) {
                    returnScreen = 23;
                }
                break;
            }
            case 27: {
                // A score below -10000 resets the state and keeps 27. With no difficulty after
                // index 4, nextCost stays 2000000000, so the test fails for any lower score.
                if (GameState.score >= -10000) {
                    int nextCost = 2000000000;

                    int levelIndex = GameState.difficulty + 1;
                    if (levelIndex < 5) {
                        nextCost = CostData.costs[levelIndex];
                    }

                    if (GameState.score >= nextCost) {
                        GameState.prevDifficulty = (byte) levelIndex;
                        returnScreen = 28;
                    } else {
                        if (canAffordNext()) {
                            returnScreen = 34;
                        } else {
                            returnScreen = 23;
                        }
                    }
                } else {
                    GameState.resetState();
                }
                break;
            }
            case 34: {
                GameState.prevDifficulty = GameState.difficulty;
                if (!canAffordNext()) {
                    returnScreen = 24;
                }
                break;
            }
            // The subIndex chosen on screen 34 decides the page: -1 leads to 37, 3 to 6 lead to
            // 36, and 0 to 2 stay on 35.
            case 35: {
                if (subIndex == -1) {
                    returnScreen = 37;
                } else if (subIndex > 2) {
                    returnScreen = 36;
                }
                break;
            }
            // Codes 100 to 121 return values other than 1 and leave returnScreen holding the code.
            // 102 returns 13 only when unlocked[0]; otherwise it routes to screen 23.
            case 100: {
                return 27;
            }
            case 101: {
                return 12;
            }
            case 102: {
                if (GameState.unlocked[0]) {
                    return 13;
                }
                returnScreen = 23;
                break;
            }
            case 119: {
                return 25;
            }
            case 120: {
                return 26;
            }
            case 121: {
                return 28;
            }
        }
        return 1;
    }

    /**
     * True when the score covers the cheapest unclaimed tile, or LevelLoader.extraPrice unless
     * GameState.isFinal. With nothing left, the threshold stays 2000000000.
     */
    private static boolean canAffordNext() {
        int threshold = 2000000000;

        for (int i = 0; i < GameState.flags[GameState.prevDifficulty].length; i++) {
            if (!GameState.flags[GameState.prevDifficulty][i]) {
                threshold = Math.min(LevelLoader.itemPrices[i], threshold);
            }
        }

        if (!GameState.isFinal) {
            threshold = Math.min(LevelLoader.extraPrice, threshold);
        }
        if (GameState.score >= threshold) {
            return true;
        }
        return false;
    }

    /**
     * Steps the character through ASCII_RANGE with wrap-around. A character outside the range has
     * index -1, so +1 gives the first entry and -1 gives the last.
     */
    private void cycleChar(int cursorPos, int delta) {
        int max = ASCII_RANGE.length() - 1;
        int id = ASCII_RANGE.indexOf(editBuffer.charAt(cursorPos));
        id += delta;
        if (id < 0) {
            id = max;
        } else if (id > max) {
            id = 0;
        }
        editBuffer = GameUtil.replaceCharAt(editBuffer, this.cursorPos, ASCII_RANGE.charAt(id));
    }

    /**
     * Draws the top bar, the animated bars and then the screen body. Screen 21 skips the first two
     * and draws over the full screen.
     */
    public final void paint(Graphics graphics) {
        GameUtil.setMode(0);
        GameUtil.beginPaint(graphics, 0);
        if (screenId != 21) {
            GameUtil.setClip(graphics, 0, 0, screenWidth, topBarHeight);

            // Tiles run one step past the width so the last partial tile covers the edge. gridStep
            // must be positive or the loop never ends.
            for (int x = 0; x < screenWidth + gridStep; x += gridStep) {
                GameUtil.drawImage(graphics, gridTile, x, 0);
            }

            drawTopBar(graphics);
            if (GameState.currentSlot != -1) {
                GameUtil.drawImage(graphics, hudImage, 0, 0);
                GameUtil.drawImageAnchored(graphics, hudImage, screenWidth, 0, Graphics.RIGHT | Graphics.TOP, 2);
                font.drawChars(graphics, font.encode(GameState.saveNames[GameState.currentSlot]), 0, 0, hudLeftWidth, hudHeight - 4, 12, false);
                char[] txt = currentText;
                // While scrollTimer runs, the right HUD alternates every 5 ticks between the old
                // score and the change.
                if (scrollTimer > 0) {
                    if (scrollTimer % 10 < 5) {
                        txt = scrollTextA;
                    } else {
                        txt = scrollTextB;
                    }
                }
                font.drawChars(graphics, txt, screenWidth - hudLeftWidth, 0, hudLeftWidth - 2, hudHeight - 4, 10, false);
            }

            if (stringIndex != -1) {
                GameUtil.drawImage(graphics, arrowTile, 0, topBarY);
                int leftX = 0 + arrowTileWidth;
                GameUtil.drawRegion(graphics, leftArrow, leftX, topBarY, 0, 0, messageWidth, leftArrowWidth);
                if ((cursorBlink & 1) == 0) {
                    font.drawStringById(graphics, stringIndex, leftX, topBarY, messageWidth, leftArrowWidth, 4, false);
                }
                int rightX = leftX + messageWidth;
                GameUtil.drawImageAnchored(graphics, arrowTile, rightX, topBarY, Graphics.TOP | Graphics.LEFT, 2);

                for (int i = rightX + arrowTileWidth; i < screenWidth + rightArrowWidth; i += rightArrowWidth) {
                    GameUtil.drawImageAnchored(graphics, rightArrow, i, topBarHeight - rightArrowHeight, Graphics.TOP | Graphics.LEFT, 2);
                }
            }
        }

        GameUtil.setClip(graphics, 0, topBarHeight, screenWidth, screenHeight);
        if (screenId != 21) {
            int curX = 0;
            for (int i = 0; i < 8; i++) {
                int h = barValues[i];
                if (h > 0) {
                    GameUtil.drawRegion(graphics, barImage, curX, screenHeight - h, 0, barMaxWidth - h, barCellWidth, h);
                }
                curX += barCellWidth + 2;
                // Each frame v becomes v - v / 4 + 1, so 20 goes 16, 13, 11, 10, 9, 8, 7 and then
                // holds. Values 4 to 7 are fixed points and smaller ones climb to 4, so the bars
                // never empty. One random bar is then pushed up again.
                barValues[i] = Math.max(barValues[i] - barValues[i] / 4 + 1, 0);
            }
            int index = GameUtil.randomInt(0, 7);
            barValues[index] = GameUtil.randomInt(3, barLimit);
        }

        switch (stateType) {
            case 1:
            case 0: {
                commandBar.paint(graphics);

                break;
            }
            case 2: {
                commandBar.paint(graphics);
                menu.paint(graphics);
                break;
            }
            case 3:
            case 4: {
                menu.paint(graphics);
                break;
            }
            case 5: {
                switch (screenId) {
                    case 23: {
                        commandBar.paint(graphics);
                        // The selected item is drawn in phases 0 to 3 of every 8, so it blinks.
                        // Its markers follow the same blink, while cleared items are always drawn.
                        boolean doDraw = ((blinkPhase & 7) < 4);
                        for (int i = 0; i < 5; i++) {
                            boolean highlighted = GameState.prevDifficulty == i;
                            if (highlighted) {
                                if (doDraw) {
                                    itemSprite.drawFrame(graphics, i, centerX, centerY);
                                }
                            } else if (GameState.cleared[i]) {
                                itemSprite.drawFrame(graphics, i, centerX, centerY);
                            }

                            if (!GameState.cleared[i]) {
                                if (GameState.score >= CostData.costs[i]) {
                                    if (!highlighted || doDraw) {
                                        markerSprite.drawFrame(graphics, i + 5, centerX, centerY);
                                    }
                                }
                            }
                            if (GameState.difficulty == i) {
                                if (!highlighted || doDraw) {
                                    markerSprite.drawFrame(graphics, i, centerX, centerY);
                                }
                            }
                        }
                        break;
                    }
                    case 19: {
                        menu.paint(graphics);
                        wrappedText = font.encode(editBuffer);
                        int textW = font.measureWidth(wrappedText);
                        font.drawHighlight(graphics, cursorImage, wrappedText, halfWidth - textW / 2, contentY + (listHeight - fontHeight) / 2, textW, cursorPos);
                        break;
                    }
                    case 21: {
                        GameUtil.setClip(graphics, 0, 0, screenWidth, screenHeight);
                        int y = Math.min(halfHeight - GameUtil.imageHeight(headerImage), 0);
                        GameUtil.drawImageAnchored(graphics, headerImage, screenWidth, y, Graphics.TOP | Graphics.RIGHT, 0);
                        y = Math.min(halfHeight - GameUtil.imageHeight(tabImage), 0);
                        GameUtil.drawImageAnchored(graphics, tabImage, 0, y, Graphics.TOP | Graphics.LEFT, 0);
                        y = (screenHeight - GameUtil.imageHeight(slotImage)) / 4;
                        int stepY = (halfHeight - y) / 8;
                        int xcount = 1;
                        for (int i = 0; i < 4; i++) {
                            // Row k holds k images centred on halfWidth. With image width 40 and
                            // halfWidth 120, the row of three starts at 120 - 40 - 20 = 60 and
                            // ends at 180.
                            int start = halfWidth - GameUtil.imageWidth(slotImage) - (xcount - 2) * (GameUtil.imageWidth(slotImage) / 2);
                            for (int x = 0; x < xcount; x++) {
                                GameUtil.drawImage(graphics, slotImage, start, y);
                                start += GameUtil.imageWidth(slotImage);
                            }
                            y += stepY;
                            xcount += 1;

                            if (i == 1) {
                                GameUtil.drawImageAnchored(graphics, sideLogo, halfWidth, 0, Graphics.TOP | Graphics.LEFT, 0);
                                GameUtil.drawImageAnchored(graphics, sideBorder, halfWidth, 0, Graphics.RIGHT | Graphics.TOP, 0);
                            }
                        }

                        stepY = (screenHeight * 60 / 100)
                                - GameUtil.imageHeight(bannerImage) / 2;
                        GameUtil.drawImage(graphics, bannerImage,
                                (screenWidth - GameUtil.imageWidth(bannerImage)) / 2,
                                stepY);
                        y = Math.max(screenHeight - GameUtil.imageHeight(subtitleImage), halfHeight);
                        GameUtil.drawImageAnchored(graphics, subtitleImage, screenWidth, y,
                                Graphics.TOP | Graphics.RIGHT, 0);
                        GameUtil.drawImageAnchored(graphics, footerImage, 0, screenHeight,
                                Graphics.BOTTOM | Graphics.LEFT, 0);
                        // Drawn last so topLeftImage and priceImage stay above the artwork.
                        drawTopBar(graphics);
                        break;
                    }


                    default: {
                        break;
                    }
                }

                break;
            }
        }

    }

    private void drawTopBar(Graphics graphics) {
        GameUtil.drawImage(graphics, topLeftImage, topBarX, titleY);
        if (screenId == 21) {
            GameUtil.drawImage(graphics, priceImage, topBarX + topLeftWidth + 4, titleY);
        }
    }

    /**
     * Frees the widgets and the title screen images. returnScreen, set by handleInput, becomes the
     * current screen only here.
     */
    public final void reset() {
        commandBar = null;
        textBox = null;
        switch (screenId) {
            case 21: {
                priceImage = null;
                subtitleImage = null;
                headerImage = null;
                footerImage = null;
                tabImage = null;
                bannerImage = null;
                slotImage = null;
                break;
            }
        }
        screenId = returnScreen;
    }

    public final void release() {
        gridTile = null;
        itemImage = null;
        itemSprite = null;
        markerSprite = null;
        topLeftImage = null;
        leftArrow = null;
        arrowTile = null;
        rightArrow = null;
        menu = null;
        commandBar = null;
        textBox = null;
        titleImage = null;
        cursorImage = null;
        menuHighlight = null;
        SoundManager.stop();
    }

    private char[] wrappedText;

    private Image titleImage;
    private Image cursorImage;
    private Image bgImage;
    private Image hudImage;
    private Image gridTile;
    private Image barImage;
    private Image topLeftImage;
    private Image leftArrow;
    private Image arrowTile;
    private Image rightArrow;
    private Image itemImage;
    private Image slotImage;
    private Image priceImage;
    private Image sideLogo;
    private Image sideBorder;
    private Image footerImage;
    private Image headerImage;
    private Image tabImage;
    private Image subtitleImage;
    private Image bannerImage;

    private BitmapFont font;

    private char[] scrollTextA;
    private char[] scrollTextB;
    private char[] currentText;
    private String editBuffer;
    private int cursorPos;

    private ScrollText textBox;
    private Menu menu;
    private Track cursorSprite;
    private Track menuHighlight;
    private Track itemSprite;
    private Track markerSprite;

    private Frame commandBar;

    private int fontHeight;
    private int hudLeftWidth;
    private int hudHeight;
    private int arrowTileWidth;
    private int leftArrowWidth;
    private int rightArrowWidth;
    private int rightArrowHeight;
    private int gridStep;
    private int barMaxWidth;
    private int topLeftWidth;
    private int topRightWidth;
    private int barCellWidth;
    private int barLimit;
    private int[] barValues = new int[8];
    /**
     * The characters available when editing a name, in cycle order.
     */
    private static final String ASCII_RANGE = " ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Keeps the old score and the change for the HUD flash before applying the change; costs are
     * passed negated.
     */
    private void saveScore(int score) {
        scrollTimer = 40;
        scrollTextA = LevelLoader.numberText(GameState.score);
        GameState.score += score;
        scrollTextB = LevelLoader.numberText(score);
        currentText = LevelLoader.numberText(GameState.score);
    }

    private int screenWidth;
    private int screenHeight;
    private int halfWidth;
    private int halfHeight;
    private int topBarX;
    private int topBarHeight;
    private int topBarY;
    private int messageWidth;
    private int titleY;
    private int titleWidth;
    private int pendingArg;
    private int pendingArg2;
    /**
     * One row per screen id. Column 0 is the back target and column k + 1 the target after
     * confirming option k; text screens use column 1 for confirm.
     */
    private int[][] actionTable = new int[][]{
            {-1, 8, 121, 1, 2, 42, 4, 5},//0
            {0, 1, 6},//1
            {0, 20, 43, 44, 45, 46},//2
            {},//3
            {0, 0},//4
            {0, 100},//5
            {1, 6, 6, 6, 6, 6},//6
            {8, 8, 8, 8},//7
            {0, 23, 7, 9},//8
            {8, 19, 15},//9
            {0, 8, 8, 8},//10
            {119, 119, 16, 18, 13, 12, 17},//11
            {11, 22, 48, 49, 50, 51},//12
            {11, 13, 14},//13
            {13, 14, 14, 14, 14, 14},//14
            {9, 9},//15
            {11, 120},//16
            {11, 0},//17
            {11, 8},//18
            {9, 9},//19
            {2, 2},//20
            {0, 0},//21
            {12, 12},//22
            {8, 24},//23
            {23, 101},//24
            {-1, 26},//25
            {25, 27},//26
            {-1, 0},//27
            {34, 29},//28
            {34, 30},//29
            {29, 31},//30
            {-1, 23},//31
            {23, 24},//32
            {-1, 23},//33
            {24, 35},//34
            {34, 24},//35
            {34, 24},//36
            {34, 24},//37
            {-1, 24},//38
            {23, 40},//39
            {39, 41},//40
            {40, 31},//41
            {0, 0},//42
            {2, 2},//43
            {2, 2},//44
            {2, 2},//45
            {2, 2},//46
            {8, 102, 23},//47
            {12, 12},//48
            {12, 12},//49
            {12, 12},//50
            {12, 12},//51
    };

    private int[] defaultActions = new int[]{-1, 8, 1, 2, 42, 4, 5,};

    /**
     * One row per screen id, read by advance, which describes the layout. Rows starting with -1
     * alias another row.
     */
    private int[][] stateTable = {
            {3, 20, 7, 7, 6, 8, 36, 17, 11, 9, -1, 0},
            {3, 8, 2, 52, 12, 3, 0},
            {3, 36, 5, 37, 41, 43, 44, 47, 3, 0},
            {},
            {0, 11, 15, -1, 0},
            {1, 10, 55, 1, 0},
            {3, 12, 5, 0, 1, 2, 3, 4, 3, 0},
            {3, 21, 3, 26, 27, 28, 3, 0},
            {3, 7, 3, 144, 29, 22, 3, 0},
            {3, 22, 2, 23, 24, 3, 0},
            {3, 21, 3, 26, 27, 28, 3, 0},
            {3, 56, 6, 30, 32, 19, 8, 36, 16, 3, 0},
            {-1, 2},
            {-1, 1},
            {-1, 6},
            {1, 24, 25, 3, 0},
            {1, 32, 34, 1, 0},
            {1, 20, 54, 1, 0},
            {1, 20, 53, 1, 0},
            {5, 22, 2, 23, 24, 3, 0},
            {0, 36, 38, -1, 0},
            {5, 20, 24, -1, 0},
            {-1, 20},
            {5, 58, 58, 3, 0},
            {0, 58, 106, 3, 0},
            {0, 79, 77, -1, 0},
            {0, 80, 78, 3, 0},
            {0, 84, 85, -1, 0},
            {0, 101, 104, 1, 0},
            {0, 86, 105, 1, 0},
            {0, 88, 87, 3, 0},
            {0, 89, 90, -1, 0},
            {0, 101, 100, 1, 0},
            {0, 101, 99, -1, 0},
            {4, 98, 0, 1, 0},
            {0, 92, 102, 3, 0},
            {0, 93, 94, 3, 0},
            {0, 98, 91, 3, 0},
            {0, 86, 105, -1, 0},
            {-1, 28},
            {-1, 29},
            {-1, 30},
            {0, 17, 17, -1, 0},
            {0, 41, 42, -1, 0},
            {0, 43, 45, -1, 0},
            {0, 44, 46, -1, 0},
            {0, 47, 48, -1, 0},
            {2, 143, 140, 2, 141, 142, 3, 0},
            {-1, 43},
            {-1, 44},
            {-1, 45},
            {-1, 46},
    };
    /**
     * Used as row 0 for language 0.
     */
    private static int defaultState[] = new int[]{3, 20, 6, 7, 8, 36, 17, 11, 9, -1, 0};

    private int blinkPhase;
    private boolean pointerDown;
    private static int globalIndex;

    private int screenId;
    private int stateIndex;
    private int stringIndex;
    private int stateType;
    private int textIndex;
    private int optionCount;
    private int optionOffset;
    private int returnScreen;
    private int cursorBlink;
    private int scrollTimer;
    private int lastResult;
    private int pointerX;
    private int pointerY;
    private int dialogY;
    private int panelWidth;
    private int panelRemainder;
    private int panelRight;

    private int blankCount;
    private int subIndex;
    private int subOffset;
    private int[] optionMap;
    private int[] selectionCounters;
    private static boolean useMarkup;
    private static boolean firstLaunch = true;

    private int contentX;
    private int contentY;
    private int listWidth;
    private int listHeight;
    private int listInnerWidth;
    private int contentWidth;
    private int centerX;
    private int centerY;


}
