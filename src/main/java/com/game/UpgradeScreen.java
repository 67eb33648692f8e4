/*
 * Runs a table-driven set of text, menu, map and title screens, drawn with a bitmap font, a Menu,
 * a Frame and a ScrollText. stateTable gives each screen its type, title, text, options and soft
 * keys, and actionTable gives the screen reached by back (column 0) or by each confirmed option,
 * where codes of 100 and above are handed back to the caller instead. init loads the shared images
 * and picks the first screenId, advance builds the widgets for screenId and ends with layout,
 * handleInput applies one pending key per call and picks nextScreen, and reset frees per-screen
 * objects and makes nextScreen current before the next advance. Confirmed choices change the
 * static GameState fields, mostly followed by GameUtil.saveSlot, and paint redraws the top bar,
 * the animated bars and the current widgets on every frame.
 */
package com.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class UpgradeScreen implements Screen {

    /**
     * Holds the last key passed in, with 0 meaning none. handleInput compares it with -1 to -7 and
     * clears it to 0 when it ends, and advance clears it before building a screen, so each key
     * acts on at most one screen.
     */
    private int pendingKey;

    /**
     * A later call overwrites an earlier one, so only the last key given before handleInput runs
     * takes effect.
     */
    public final void setPendingKey(int key) {
        pendingKey = key;
    }

    /**
     * The argument is ignored: any pending key is dropped, whichever key was released.
     */
    public final void clearPendingKey(int key) {
        pendingKey = 0;
    }

    /**
     * The body is empty, so a suspend keeps every timer, selection and widget of the current
     * screen as it is.
     */
    public final void suspend(int mode) {

    }

    /**
     * Derives every region from the screen size and the image sizes taken in init. For a 240 x 320
     * screen: topBarHeight 80, gap 6, contentY 86, listHeight 228. advance calls this last, after
     * setMenu and showDialog built their widgets with the old sizes; setRegion and setBounds below
     * move them to the current ones.
     */
    public final void layout(int w, int h, int v) {
        screenWidth = w;
        // Shifting right by one halves and rounds down, so a width of 241 gives halfWidth 120.
        halfWidth = screenWidth >> 1;
        screenHeight = h;
        halfHeight = screenHeight >> 1;
        // Integer percent math truncates: heights of 320 and 323 both give a top bar of 80.
        topBarHeight = screenHeight * 25 / 100;
        // The title strip ends flush with the bottom of the top bar.
        titleStripY = topBarHeight - titleStripHeight;
        logoX = halfWidth - logoWidth / 2;
        // Screen 21 draws logoSideImage 4 pixels right of logoImage. The pair is centred by moving
        // back half of logoSideImage's width plus that gap. Other screens centre logoImage at
        // three quarters of the width.
        if (screenId != 21) {
            logoX += halfWidth / 2;
        } else {
            logoX -= (logoSideWidth + 4) / 2;
        }

        if (screenId != 21) {
            // logoY centres the logo between the HUD and the row of edge tiles.
            logoY = hudHeight + (topBarHeight - hudHeight - topBarEdgeHeight - logoHeight) / 2;
        } else {
            // On the title screen the logo sits at 5 percent of the height instead, 16 pixels on a
            // 320 screen, since the top bar is not drawn there.
            logoY = screenHeight * 5 / 100;
        }

        // Truncated to whole pixels: 2 percent of 320 is 6.4, which becomes 6.
        int gap = screenHeight * 2 / 100;
        contentX = GameUtil.borderWidth() / 2;
        // menuX lies half a border width plus 4 pixels right of contentX. If borderWidth()
        // returned 8 on a 240 wide screen, contentX would be 4, menuX 12, listWidth 232 and
        // menuWidth 216, so the list spans 4 to 236 and the menu 12 to 228.
        menuX = GameUtil.borderWidth() + 4;
        listWidth = screenWidth - GameUtil.borderWidth();
        menuWidth = listWidth - menuX - 4;
        // centerX and centerY mark the middle of the list area; screen 23 draws its club sprites
        // and hit tests touches around this point.
        centerX = contentX + listWidth / 2;
        contentY = topBarHeight + gap;
        // The gap is taken twice so that one gap separates the top bar from the list and another
        // is left below it: 320 - 80 - 12 = 228.
        listHeight = screenHeight - topBarHeight - (gap * 2);
        centerY = contentY + listHeight / 2;
        // On type 2 screens splitTextPercent is 70, so the text takes the top 70 percent of the
        // list area and the menu the rest. With listHeight 228 that gives splitTextHeight 159,
        // splitMenuY 245 and splitMenuHeight 69.
        splitTextHeight = listHeight * splitTextPercent / 100;
        splitMenuY = contentY + splitTextHeight;
        splitMenuHeight = listHeight - splitTextHeight;
        // Each of the eight bars is followed by a 2 pixel gap in paint, so eight steps of barWidth
        // + 2 cover the width: 240 gives barWidth 28 and steps of 30.
        barWidth = screenWidth / 8 - 2;
        // barLimit is the upper argument paint passes to randomInt for a new bar height; on a 320
        // screen it is at least 40, and at least one less than the bar image height.
        barLimit = Math.max(barImageHeight - 1, screenHeight / 8);
        // Both regions default to the full list area; only type 2 screens narrow them.
        int regionHeight = listHeight;
        int regionY = contentY;
        // menu is created once by setMenu and reset never clears it, so it is repositioned here
        // even on screens that do not draw it. Before the first setMenu it is still null.
        if (menu != null) {
            if (stateType == 2) {
                regionHeight = splitMenuHeight;
                regionY = splitMenuY;
            }

            // setRegion moves the menu built by setMenu to the sizes just computed, which matters
            // when the screen size has changed since it was built.
            menu.setRegion(menuX, regionY, menuWidth, regionHeight);
        }
        if (panel != null) {
            if (stateType == 2) {
                // On type 2 screens the panel keeps contentY and takes the top splitTextHeight
                // rows, sitting directly above the menu at splitMenuY.
                regionHeight = splitTextHeight;
            } else if (screenId == 23) {
                listWidth = Math.min(listWidth,
                        GameUtil.imageWidth(clubMapImage));
                // regionHeight still holds listHeight here, since it only changes on type 2
                // screens and this branch excludes them.
                regionHeight = Math.min(regionHeight,
                        GameUtil.imageHeight(clubMapImage));
                contentX = centerX - listWidth / 2;
                contentY = centerY - regionHeight / 2;
            }
            // This overwrites the bounds showDialog gave the panel, so the new listWidth, contentX
            // and contentY also apply to the frame.
            panel.setBounds(contentX, contentY, listWidth, regionHeight);
        }
    }

    public final void pointerPressed(int x, int y) {
        // Only the club map screen reads pointerDown and the position, in handleInput; other
        // screens ignore touches.
        pointerDown = true;
        pointerX = x;
        pointerY = y;
    }

    public final void pointerDragged(int x, int y) {
        // A drag is treated like a new press, so the club under the moving touch gets selected.
        pointerDown = true;
        pointerX = x;
        pointerY = y;
    }

    public final void pointerReleased(int x, int y) {
        // Only the flag is cleared; pointerX and pointerY keep the last position but are not read
        // while pointerDown is false.
        pointerDown = false;
    }

    /**
     * previousScreen 29 opens screen 25 and 1 opens 11. Otherwise the first entry in the process
     * opens 21, since firstLaunch is static, and later entries open 0 with selectedOption 1.
     */
    public final void init(int previousScreen) {
        // The font is rebuilt on every init and serves all text, the title width measure and the
        // encoding of HUD strings.
        font = GameUtil.createFont();

        fontHeight = font.getLineHeight();
        // The same icon image gives the font its inline icon characters and later becomes the
        // frames of menuIcons.
        iconImage = GameUtil.loadImage(19, 11);
        font.setCharMap(iconImage, "[01020304050607080910111213141516");
        cursorImage = ResourceReader.loadImage(15, 11);
        font.setBackgroundImage(GameUtil.loadImage(13, 11));
        // With no slot chosen, the three slot names are refilled from strings 26 to 28, so the
        // slot menus show default labels.
        if (GameState.currentSlot == -1) {
            GameState.saveNames[0] = font.getString(26);
            GameState.saveNames[1] = font.getString(27);
            GameState.saveNames[2] = font.getString(28);
        }

        // Each image's width or height is cached right after loading, because layout and paint use
        // these numbers on every call.
        hudImage = GameUtil.loadImage(34, 13);
        hudWidth = GameUtil.imageWidth(hudImage);
        hudHeight = GameUtil.imageHeight(hudImage);
        topBarTile = GameUtil.loadImage(11, 11);
        topBarTileWidth = GameUtil.imageWidth(topBarTile);
        barImage = GameUtil.loadImage(12, 11);
        barImageHeight = GameUtil.imageHeight(barImage);
        logoImage = GameUtil.loadImage(14, 11);
        logoWidth = GameUtil.imageWidth(logoImage);
        logoHeight = GameUtil.imageHeight(logoImage);
        titleStripImage = GameUtil.loadImage(16, 11);
        titleStripHeight = GameUtil.imageHeight(titleStripImage);
        titleCapImage = GameUtil.loadImage(17, 11);
        titleCapWidth = GameUtil.imageWidth(titleCapImage);
        topBarEdgeImage = GameUtil.loadImage(18, 11);
        topBarEdgeWidth = GameUtil.imageWidth(topBarEdgeImage);
        topBarEdgeHeight = GameUtil.imageHeight(topBarEdgeImage);

        // Language 0 swaps row 0 of both tables for a variant with six options instead of seven.
        // Its leftSoftKey is still -1.
        if (GameUtil.getLanguage() == 0) {
            actionTable[0] = shortMainActions;
            stateTable[0] = shortMainState;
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
            selectedOption = 1;
        }
        // One remembered menu index per stateTable row, so each screenId returns to the option
        // picked last. A fresh array on every init forgets all of them.
        savedSelections = new int[stateTable.length];
        // The frame count is taken from the same string as the font's char map: (33 - 1) / 2 gives
        // 16 frames in one row.
        menuIcons = new Track(iconImage, ("[01020304050607080910111213141516".length() - 1) / 2, 1);
        borderSprite = new Track(9, 11, 8, 1);
        // showDialog hands this image to every ScrollText it creates for its scroll arrows.
        scrollArrowImage = GameUtil.loadImage(10, 11);
        // GameState.slotLoaded receives the loadSlot result here and on slot selection. The slot is
        // loaded here only while that result is false.
        if (GameState.currentSlot != -1 && !GameState.slotLoaded) {
            GameState.slotLoaded = GameUtil.loadSlot(GameState.currentSlot + 1);
        }

        // moneyText caches the formatted money for the right side of the HUD; every path that
        // changes money rebuilds it.
        moneyText = LevelLoader.numberText(GameState.money);
        // highlightPanel is static, so it is cleared here to stop a highlight from an earlier
        // instance leaking into the first dialog.
        highlightPanel = false;
    }

    /**
     * Builds the screen named by screenId from its stateTable row, laid out as [type, string id,
     * ...]. Type -1 makes the row an alias: column 1 names the row actually used. screenId still
     * indexes actionTable and savedSelections. Type 2 rows hold the text id, the option count,
     * the options, then leftSoftKey and rightSoftKey. In other rows column 2 is both the text id
     * and the option count; options follow only for type 3 and for row 19, then the two soft
     * keys.
     */
    public final void advance() {
        // Drops a key that arrived before the new screen existed, so it cannot act on the screen
        // that is being built.
        pendingKey = 0;

        // stateIndex starts equal to screenId and differs only for alias rows.
        stateIndex = screenId;
        stateType = stateTable[stateIndex][0];

        // Only one alias step is followed, so a row named by an alias must not itself start with
        // -1. Row 39 {-1, 28} makes screen 39 build from row 28 while actionTable row 39 still
        // decides where its keys lead.
        if (stateType == -1) {
            stateIndex = stateTable[stateIndex][1];
            stateType = stateTable[stateIndex][0];
        }

        // Read after alias resolution, so aliases share the target row's title. Several cases
        // below overwrite it.
        titleId = stateTable[stateIndex][1];
        // Row 47 {2, 143, 140, 2, 141, 142, 3, 0} gives text 140, options 141 and 142, and
        // softKeyColumn 3 + 2 + 1 = 6, so leftSoftKey is 3. Row 1 {3, 8, 2, 52, 12, 3, 0} gives
        // options 52 and 12, softKeyColumn 5 and leftSoftKey 3. Row 4 {0, 11, 15, -1, 0} gives text
        // 15 and leftSoftKey -1.
        int softKeyColumn = 3;
        if (stateType == 2) {
            optionCount = stateTable[stateIndex][3];
            optionOffset = 4;
            textId = stateTable[stateIndex][2];
            softKeyColumn += optionCount + 1;
        } else {
            optionCount = stateTable[stateIndex][2];
            optionOffset = 3;
            textId = stateTable[stateIndex][2];
            if (stateType == 3 || stateIndex == 19) {
                softKeyColumn += optionCount;
            }
        }
        // A leftSoftKey of -1 disables the back key in handleInput for text and menu screens. Every
        // actionTable row whose column 0 is -1 (rows 0, 25, 27, 31, 33 and 38) belongs to such a
        // screen, so that entry is never read.
        leftSoftKey = stateTable[stateIndex][softKeyColumn];
        // The right soft key sits in the column after the left one, and both go to
        // GameUtil.setSoftKeys once the screen is built.
        rightSoftKey = stateTable[stateIndex][softKeyColumn + 1];
        GameUtil.setMode(0);

        // Types 0 and 1 are text pages, 2 is text above a menu, 3 and 4 are menus, and 5 covers
        // the map, title and name editor screens, each drawn by its own code.
        switch (stateType) {
            case 1:
            case 0: {
                // Screens 35 to 37 take their title from the tile picked on screen 34. itemType 0
                // to 2 uses strings 69 to 71, or 74 to 76 once its trainedStaff entry is set.
                // itemType 3 to 6 uses strings 73 to 76 and texts 94 to 97.
                switch (screenId) {
                    case 35: {
                        titleId = 69 + itemType;
                        if (GameState.trainedStaff[GameState.selectedClub][itemType + 1]) {
                            titleId += 5;
                        }
                        break;
                    }
                    case 36: {
                        titleId = 69 + 4 + itemType - 3;
                        textId = 91 + 3 + itemType - 3;
                        break;
                    }
                    case 37: {
                        titleId = 135 + LevelLoader.extraIndex;
                        break;
                    }
                }
                // Screens without a case below show the text of textId unchanged; the others
                // rebuild it, mostly through formatText.
                char[] text = GameController.texts[textId].toCharArray();
                // Slots for formatText's b, e and f codes; unused slots stay 0.
                int[] values = new int[4];
                // String 58 + selectedClub names the selected club and fills the c code for
                // several pages.
                String clubName = font.getString(58 + GameState.selectedClub);
                switch (screenId) {
                    case 4: {
                        // Screen 4 puts the version text and a blank line in front of its body,
                        // and takes the body from BitmapFont.charsOf instead of the text decoded
                        // above.
                        text = GameUtil.concat(
                                font.encode(GameUtil.versionText() + "\n\n"),
                                BitmapFont.charsOf(textId));
                        break;
                    }
                    // clubTitleBase is set only on screen 23, so 23 must have been shown before
                    // this screen.
                    case 24: {
                        highlightPanel = false;
                        titleId = clubTitleBase + GameState.selectedClub;
                        // The level is loaded before its figures are read, so zoneCount,
                        // firstValue and spawnLimit belong to the selected club at its current
                        // level.
                        LevelLoader.loadLevelStats(GameState.selectedClub, GameState.clubLevels[GameState.selectedClub]);
                        LevelLoader.loadLevel(GameState.selectedClub, GameState.clubLevels[GameState.selectedClub]);
                        values[0] = GameState.clubNights;
                        values[1] = LevelLoader.zoneCount;
                        values[2] = LevelLoader.firstValue;
                        values[3] = LevelLoader.spawnLimit;

                        // This page names the club with string 63 + selectedClub, not the 58-based
                        // name used elsewhere.
                        text = formatText(text, values, 0, font.getString(63 + GameState.selectedClub));
                        break;
                    }
                    // The bonus block runs only when the picked club is the current one.
                    // Clearing nightPending and reputationPending makes each step run once, even if
                    // the screen is built again.
                    case 25: {
                        text = formatText(text, GameState.moneyReport, 0, null);
                        if (GameState.selectedClub == GameState.currentClub) {
                            boolean nightOver = GameState.nightPending;
                            if (nightOver) {
                                GameState.clubNights++;
                                GameState.totalNights++;
                                addMoney(GameState.moneyReport[0]);
                                GameState.nightPending = false;
                                // recordScore runs only after the night count and the money have
                                // been updated.
                                GameState.recordScore();
                            }
                            if (GameState.reputationPending) {
                                GameState.reputation = LevelLoader.clampToMax(GameState.reputation,
                                        GameState.reputationReport[0],
                                        0, CostData.maxReputation[GameState.selectedClub]);
                                GameState.reputationPending = false;
                            }
                            // Saving happens only when a night was counted; a reputation change on
                            // its own is not saved in this step.
                            if (nightOver) {
                                GameUtil.saveSlot(GameState.currentSlot + 1);
                            }
                        }

                        break;
                    }
                    case 26: {
                        // The current reputation goes in as amount, so a and g codes show it next
                        // to the report values.
                        text = formatText(text, GameState.reputationReport, GameState.reputation, null);
                        break;
                    }
                    // Screens 28 and 39 load the level and switch to the highlight colour, then
                    // fall through to the formatting shared with 30 and 41.
                    case 28:
                    case 39: {
                        highlightPanel = true;
                        // This uses LevelLoader.levelOffsets for the selected club instead of its
                        // value in GameState.clubLevels, unlike screen 24.
                        LevelLoader.loadLevel(GameState.selectedClub, LevelLoader.levelOffsets[GameState.selectedClub]);
                    }
                    case 30:
                    case 41: {
                        text = formatText(text, null,
                                CostData.costs[GameState.selectedClub], clubName);
                        break;
                    }
                    case 40:
                    case 29: {
                        // After the cost and zone count are formatted, five lines follow, each a
                        // label from texts 68 to 72 and the matching LevelLoader.staffCounts
                        // entry.
                        values[0] = LevelLoader.zoneCount;
                        text = formatText(text, values,
                                CostData.costs[GameState.selectedClub], clubName);

                        for (int i = 0; i < 5; i++) {
                            text = GameUtil.concat(text, font.encode("\n"));
                            text = GameUtil.concat(GameUtil.concat(text, BitmapFont.charsOf(i + 68)),
                                    font.encode(": " + LevelLoader.staffCounts[i]));
                        }

                        break;
                    }
                    case 31: {
                        // The handover bonus and the name both come from previousClub, which
                        // matches the amount added on confirm.
                        text = formatText(text, values,
                                CostData.handoverBonuses[GameState.previousClub], font.getString(58 + GameState.previousClub));
                        break;
                    }
                    case 33: {
                        highlightPanel = true;
                        values[0] = CostData.costs[GameState.selectedClub];
                        // values[1] is the shortfall: a cost of 5000 with 3200 in hand gives 1800.
                        values[1] = CostData.costs[GameState.selectedClub] - GameState.money;

                        text = formatText(text, values, 0, clubName);
                        break;
                    }
                    case 35: {
                        // Picks the same staff name as the title above, so the b to v codes and
                        // the title agree.
                        int nameId = 69 + itemType;
                        if (GameState.trainedStaff[GameState.selectedClub][itemType + 1]) {
                            nameId += 5;
                        }
                        char[] formatted = formatText(text, null, 0,
                                font.getString(nameId));

                        // Price, string 103 and a blank line are put in front of the formatted
                        // body.
                        text = GameUtil.concat(
                                font.encode(LevelLoader.itemPrices[itemIndex] + font.getString(103) + "\n\n"),
                                formatted);
                        break;
                    }
                    case 36: {
                        text = GameUtil.concat(
                                font.encode(LevelLoader.itemPrices[itemIndex] + font.getString(103) + "\n\n"),
                                text);
                        // Text 145 is appended after the body on the training page.
                        text = GameUtil.concat(text, BitmapFont.charsOf(145));
                        break;
                    }
                    case 37: {
                        // The extra improvement's values fill b, e and f in order, with its price
                        // as amount.
                        text = formatText(text, LevelLoader.extraValues, LevelLoader.extraPrice, null);
                        break;
                    }

                    // Lists up to ten scores and skips those of 0 or less. Template text 18 takes
                    // the nights as its first value and the score as its second, labelled with the
                    // name of the slot in slotIds.
                    case 42: {
                        text = new char[0];
                        for (int i = 0; i < 10; i++) {
                            values[1] = GameState.scores[i];
                            if (values[1] > 0) {
                                values[0] = GameState.scoreNights[i];
                                text = GameUtil.concat(text,
                                        formatText(BitmapFont.charsOf(18), values, 0, GameState.saveNames[GameState.slotIds[i]]));
                                text = GameUtil.concat(text, font.encode("\n\n"));
                            }
                        }
                        break;
                    }
                }
                // Each text page ends here with showDialog, which replaces panel and textBox with
                // new ones.
                showDialog(text, highlightPanel);
                break;
            }
            case 2: {
                // splitTextPercent must be set here, before layout runs at the end of advance and
                // splits the list area with it.
                splitTextPercent = 70;
                switch (screenId) {
                    case 47: {
                        // The text box comes first, then setMenu(null) builds the options from row
                        // 47, so both share the split set by splitTextPercent.
                        showDialog(GameController.texts[textId].toCharArray(), false);
                        setMenu(null);
                        break;
                    }
                }
                break;
            }
            case 3:
            case 4:
                switch (screenId) {

                    default: {
                        // Most menus take their options straight from the stateTable row as text
                        // ids.
                        setMenu(null);
                        break;
                    }

                    case 1:
                    case 13: {
                        setMenu(null);
                        // Icon 0 goes on row 0 only, the sound toggle.
                        menu.setIcon(0, menuIcons);
                        // Row 0 of this menu toggles sound. Its icon shows frame 0 when sound is on
                        // and 1 when it is off.
                        if (GameUtil.isSoundOn()) {
                            menu.iconFrames[0] = 0;
                        } else {
                            menu.iconFrames[0] = 1;
                        }
                        break;
                    }

                    case 14:
                    case 6: {
                        setMenu(null);
                        // The row whose index equals the current language gets frame 0 of
                        // menuIcons, marking the language in use.
                        menu.iconFrames[GameUtil.getLanguage()] = 0;
                        menu.setIcon(GameUtil.getLanguage(), menuIcons);
                        break;
                    }
                    case 7:
                    case 10: {
                        // Slot menus show the three saveNames strings instead of table text ids.
                        setMenu(GameState.saveNames);
                        break;
                    }

                    // Lists every unclaimed tile of the level. optionMap maps a menu row back to
                    // its tile index, and itemRowCount counts the tile rows. Unless
                    // GameState.allImprovementsMade, one more row follows them, which handleInput
                    // reads as itemType -1.
                    case 34: {
                        highlightPanel = false;
                        LevelLoader.loadLevel(GameState.currentClub, GameState.clubLevels[GameState.currentClub]);
                        // The row count comes from boughtItems of selectedClub, while item types
                        // and prices come from the level just loaded for currentClub.
                        int len = GameState.boughtItems[GameState.selectedClub].length;
                        optionMap = new int[len + 1];
                        String[] labels = new String[len];
                        int index = 0;
                        itemRowCount = 0;
                        for (int i = 0; i < len; i++) {
                            byte type = LevelLoader.itemTypes[i];
                            if (GameState.boughtItems[GameState.selectedClub][i]) {
                                continue;
                            }
                            switch (type) {
                                default:
                                    break;

                                case 0:
                                case 1:
                                case 2: {
                                    // Staff tiles read "+1 " and the staff name, using the trained
                                    // name 5 strings further on once that staff kind is trained.
                                    int nameId = 69 + type;
                                    if (GameState.trainedStaff[GameState.selectedClub][type + 1]) {
                                        nameId += 5;
                                    }

                                    labels[index] = "+1 " + font.getString(nameId);
                                    break;
                                }
                                case 3:
                                case 4:
                                case 5:
                                case 6: {

                                    labels[index] = font.getString(69 + 4 + type - 3);
                                    break;
                                }
                            }

                            // index counts only the unclaimed tiles, so optionMap[2] = 5 means
                            // menu row 2 stands for tile 5.
                            optionMap[index] = i;
                            itemRowCount++;
                            index++;
                        }
                        String[] rows;
                        // The extra row shows the next improvement, string 135 +
                        // LevelLoader.extraIndex, below the tile rows.
                        if (!GameState.allImprovementsMade) {
                            rows = new String[index + 1];
                            rows[rows.length - 1] = font.getString(135 + LevelLoader.extraIndex);
                        } else {
                            rows = new String[index];
                        }
                        // Copies the used part of labels; rows is shorter than labels whenever
                        // tiles are already bought.
                        for (int i = 0; i < index; i++) {
                            rows[i] = labels[i];
                        }
                        setMenu(rows);
                        break;
                    }
                }

                break;
            case 5: {
                switch (screenId) {
                    case 23: {
                        highlightPanel = false;
                        // The map image, the club sprite frames and the markers are loaded only
                        // when the map screen is built.
                        clubMapImage = GameUtil.loadImage(22, 12);
                        clubSprite = new Track(20, 23, 12);
                        blinkPhase = 0;
                        markerSprite = new Track(21, 24, 12);
                        // The map image fills the frame as its background, and layout later
                        // shrinks the frame to the image size.
                        panel = new Frame();
                        panel.backgroundImage = clubMapImage;
                        panel.tileWidth = GameUtil.imageWidth(panel.backgroundImage);
                        panel.tileHeight = GameUtil.imageHeight(panel.backgroundImage);
                        panel.fillMode = 1;
                        panel.setBorder(borderSprite);
                        // Screen 23 opens with the current club selected. clubTitleBase keeps
                        // the base string id so the title can follow the selection.
                        GameState.selectedClub = GameState.currentClub;
                        clubTitleBase = titleId;
                        titleId = clubTitleBase + GameState.selectedClub;
                        break;
                    }
                    case 21: {
                        // These title images are loaded only for screen 21, and reset drops most
                        // of them when that screen is left.
                        logoSideImage = GameUtil.loadImage(25, 13);
                        logoSideWidth = GameUtil.imageWidth(logoSideImage);
                        sideLogo = GameUtil.loadImage(27, 13);
                        sideBorder = GameUtil.loadImage(26, 13);
                        footerImage = GameUtil.loadImage(30, 13);
                        subtitleImage = GameUtil.loadImage(28, 13);
                        headerImage = GameUtil.loadImage(29, 13);
                        tabImage = GameUtil.loadImage(31, 13);
                        bannerImage = GameUtil.loadImage(32, 13);
                        pyramidTile = GameUtil.loadImage(33, 13);
                        break;
                    }
                    case 19: {
                        // The menu shows the table's options without marking a row as selected,
                        // while the name edit itself is drawn by paint.
                        setMenu(null);
                        menu.markSelected = false;
                        cursorPos = 0;
                        // currentSlot must name a real slot here, since it indexes saveNames; the
                        // edit works on this copy until it is confirmed.
                        editBuffer = GameState.saveNames[GameState.currentSlot];
                        break;
                    }
                }

                break;
            }
        }

        // titleBlink 8 makes the title flicker. It is drawn only on even values: at 8, 6, 4 and
        // 2, then steadily from 0.
        titleWidth = font.measureId(titleId);
        titleBlink = 8;
        // The soft keys are passed on only after the screen's cases have run.
        GameUtil.setSoftKeys(leftSoftKey, rightSoftKey);
        // Screen 11 stops all sound. Other screens start track 0 with argument -1 only when it is
        // not already playing, so moving between screens does not restart the music.
        if (screenId == 11) {
            SoundManager.stop();
        } else if (!SoundManager.isPlaying(0)) {
            SoundManager.play(0, -1);
        }
        layout(GameUtil.layoutWidth(), GameUtil.layoutHeight(), GameUtil.layoutExtra());
    }

    /**
     * Fills the single shared Menu either with strings or, given null, with optionCount text ids
     * copied from the current stateTable row, then restores the row remembered for screenId in
     * savedSelections.
     */
    private void setMenu(String[] items) {
        if (this.menu == null) {
            this.menu = new Menu();
        }
        if (items != null) {
            this.menu.items = items;
            this.menu.textMode = true;
            this.menu.initItems(this.font, items.length, menuX, contentY, menuWidth, listHeight, 4, 1, true, false, 0);
        } else {
            // Row 1 {3, 8, 2, 52, 12, 3, 0} has optionOffset 3 and optionCount 2, giving text ids
            // 52 and 12.
            int[] textIds = new int[optionCount];
            System.arraycopy(stateTable[stateIndex], optionOffset, textIds, 0, optionCount);

            // On type 2 screens the menu takes the lower part of the split list area; elsewhere it
            // takes the whole list area.
            if (stateType == 2) {
                this.menu.init(font, textIds, menuX, splitMenuY,
                        menuWidth, splitMenuHeight, 4, 1, true, false);
            } else {
                this.menu.init(font, textIds, menuX, contentY,
                        menuWidth, listHeight, 4, 1, true, false);
            }
        }
        // Indexed by screenId, not stateIndex, so alias screens remember their own selection.
        this.menu.selectedIndex = savedSelections[screenId];
    }

    /**
     * Replaces panel with a new frame around a scrolling text box. On type 2 screens the box
     * covers only the upper splitTextHeight of the list area.
     */
    private void showDialog(char[] text, boolean highlight) {
        int height = stateType == 2 ? splitTextHeight : listHeight;
        // The box covers the content area at its current size; layout can move the frame
        // afterwards.
        textBox = new ScrollText(font, text,
                contentX, contentY, listWidth, height,
                4);

        int borderWidth = borderSprite.width;
        // The scroll bar width and the arrow offsets follow the border cell: width 8 gives
        // scrollBarWidth 5, upArrowY -2 and downArrowY 2. scrollBarWidth never drops below 3.
        int scrollBarWidth = Math.max(3, borderWidth - 3);
        textBox.setup(true, scrollBarWidth, 1,
                0x5454, 0x69dfdd);
        // The arrows use the image loaded in init and are shown on every dialog.
        textBox.arrowImage = scrollArrowImage;
        textBox.showArrows = true;
        textBox.upArrowX = 0;
        textBox.upArrowY = -(scrollBarWidth / 2);
        textBox.downArrowX = 0;
        textBox.downArrowY = scrollBarWidth / 2;

        // A new Frame replaces the previous panel, so nothing from the last page stays in it.
        panel = new Frame();
        panel.setBounds(contentX, contentY, listWidth, height);
        // The highlight colour marks pages with an offer or a shortfall, set through
        // highlightPanel or by the caller.
        if (highlight) {
            panel.setColor(0x8000ff);
        } else {
            panel.setColor(0x2080);
        }
        panel.setBorder(borderSprite);
        panel.setText(textBox);
    }

    // Replaces the "[x" placeholders of the text with the given values.
    private char[] formatText(char[] text, int[] values, int amount, String name) {
        // Code letters: a is amount, b the next value, c name, e the next value with a plus
        // sign when positive. f is the next value and g is amount, both as hundredths of the
        // club's maximum reputation. m and v are lists built from GameState. Values are consumed
        // in order and extra ones are ignored. values may be null only when the text uses none of
        // b, e and f. A '[' must never end the text, as the character after it is always read.
        // Unknown letters leave the text as it is.
        StringBuffer buffer = new StringBuffer(this.font.decode(text));
        String insert = null;
        StringBuffer list;
        // A single counter is shared by b, e and f, so the template's order of these codes decides
        // which value each one gets.
        int valueIndex = 0;

        for (int i = 0; i < buffer.length(); i++) {
            if (buffer.charAt(i) == '[') {
                // The code letter is the character after '['; anything but the letters below
                // leaves insert null and the text unchanged.
                switch (buffer.charAt(i + 1)) {
                    case 'a': {
                        insert = "" + amount;
                        break;
                    }
                    case 'b': {
                        // Once the values run out, further b codes stay as they are in the text.
                        if (valueIndex < values.length) {
                            insert = "" + values[valueIndex++];
                        }
                        break;
                    }
                    case 'c': {
                        insert = name;
                        break;
                    }
                    case 'e': {
                        if (valueIndex < values.length) {
                            // Zero and negative values print without a sign prefix: 5 gives "+5",
                            // 0 gives "0" and -3 gives "-3".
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
                            // value relative to the club's maximum reputation, in hundredths
                            int scaled = values[valueIndex] * 10000 / CostData.maxReputation[GameState.selectedClub];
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
                                // whole is 0 for values between -1.00 and 0, so the minus sign is
                                // added here: scaled -45 gives "-0.45", while -1230 gives whole
                                // -12 and "-12.30" with its own sign.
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
                    // Same conversion as f, but applied to amount and without consuming a value.
                    case 'g': {
                        int scaled = amount * 10000 / CostData.maxReputation[GameState.selectedClub];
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
                        // Improvement names are strings 135 to 139; one line per improvement made
                        // at the selected club, each ending in a newline.
                        list = new StringBuffer(0xff);
                        for (int j = 0; j < 5; j++) {
                            if (GameState.improvementsMade[GameState.selectedClub][j]) {
                                list.append(font.getString(135 + j) + "\n");
                            }
                        }
                        insert = list.toString();
                        break;
                    }
                    case 'v': {
                        list = new StringBuffer(0xff);
                        int shift = 0;
                        // Trained staff shift the label id by 5, to the expert name. shift is reset
                        // so it applies to that line only.
                        for (int kind = 0; kind < 5; kind++) {
                            if (GameState.staffCounts[GameState.selectedClub][kind] > 0) {
                                if (GameState.trainedStaff[GameState.selectedClub][kind]) {
                                    shift = 5;
                                }
                                list.append(font.getString(68 + kind + shift));
                                list.append(": " + GameState.staffCounts[GameState.selectedClub][kind] + "\n");
                                shift = 0;
                            }
                        }

                        insert = list.toString();
                        break;
                    }
                }

                if (insert != null) {
                    // The token at i is replaced by insert, and i moves to the last inserted
                    // character so the loop's i++ goes past it; inserted text, such as a name with
                    // '[', is never scanned for codes.
                    buffer = GameUtil.replaceToken(buffer, i, insert);
                    i += insert.length() - 1;
                    // Clearing insert keeps a code that found no value from reusing the text of
                    // the one before.
                    insert = null;
                }
            }
        }

        // The buffer is turned back into font characters so callers can concat and draw it.
        return font.encode(buffer.toString());
    }

    /**
     * Applies the pending key to the current screen. Returns 0 to stay, 1 to move to nextScreen,
     * or another value for action codes 100 and above. branch picks the actionTable column: 0 for
     * back, option index + 1 for confirm.
     */
    public final int handleInput() {


        // -1 means no move; 0 is back and n + 1 is confirm on option n.
        int branch = -1;

        switch (stateType) {
            case 1:
            case 0: {
                // Every key is passed to the text scroll first, so the arrow keys scroll long
                // pages.
                panel.updateScroll(pendingKey);

                // Keys -5 and -7 confirm; a text page has a single confirm branch, 1.
                if (pendingKey == -5
                        || pendingKey == -7) {
                    branch = 1;
                    switch (screenId) {
                        case 26: {
                            // The reports are cleared once the reputation report has been read, so
                            // the next night starts from zero.
                            for (int i = 0; i < GameState.moneyReport.length; i++) {
                                GameState.moneyReport[i] = 0;
                            }
                            for (int i = 0; i < GameState.reputationReport.length; i++) {
                                GameState.reputationReport[i] = 0;
                            }
                            break;
                        }

                        case 15: {
                            // Screen 15 resets the whole game state, saves it at once and
                            // refreshes the HUD money.
                            GameState.resetAll();
                            GameUtil.saveSlot(GameState.currentSlot + 1);
                            moneyText = LevelLoader.numberText(GameState.money);
                            break;
                        }

                        case 35: {
                            // The purchase uses itemIndex and itemType set on screen 34; the staff
                            // count index is itemType + 1, as with trainedStaff when names are
                            // picked.
                            addMoney(-LevelLoader.itemPrices[itemIndex]);
                            GameState.boughtItems[GameState.selectedClub][itemIndex] = true;
                            GameState.staffCounts[GameState.selectedClub][LevelLoader.itemTypes[itemIndex] + 1]++;
                            GameUtil.saveSlot(GameState.currentSlot + 1);
                            break;
                        }
                        case 36: {
                            // Training tiles have types 3 to 6, so itemType - 3 maps them to
                            // trainedStaff entries 0 to 3.
                            GameState.trainedStaff[GameState.selectedClub][itemType - 3] = true;
                            addMoney(-LevelLoader.itemPrices[itemIndex]);
                            GameState.boughtItems[GameState.selectedClub][itemIndex] = true;
                            GameUtil.saveSlot(GameState.currentSlot + 1);
                            break;
                        }

                        case 41:
                        case 30: {
                            // The cost is charged, the club is marked owned and started, and the
                            // save follows in that order.
                            addMoney(-CostData.costs[GameState.selectedClub]);
                            GameState.ownedClubs[GameState.selectedClub] = true;
                            GameState.startClub(GameState.selectedClub);
                            GameUtil.saveSlot(GameState.currentSlot + 1);
                            break;
                        }

                        case 37: {
                            addMoney(-LevelLoader.extraPrice);
                            GameState.improvementsMade[GameState.selectedClub][LevelLoader.extraIndex] = true;
                            // The improvement raises the club's level by one and rebuilds it
                            // through setupLevel before saving.
                            GameState.clubLevels[GameState.selectedClub]++;
                            GameState.currentLevel = GameState.clubLevels[GameState.selectedClub];
                            GameState.setupLevel(GameState.selectedClub, GameState.clubLevels[GameState.selectedClub], false);
                            GameUtil.saveSlot(GameState.currentSlot + 1);
                            break;
                        }


                        // Unlike the cases above, handoverBonuses is passed without negation, and
                        // it is indexed by previousClub rather than selectedClub.
                        case 31: {
                            addMoney(CostData.handoverBonuses[GameState.previousClub]);
                            GameUtil.saveSlot(GameState.currentSlot + 1);
                            break;
                        }
                    }

                } else if (pendingKey == -6
                        && leftSoftKey != -1) {
                    // Back is ignored while leftSoftKey is -1, so branch stays -1 and the page
                    // stays.
                    branch = 0;
                }
                break;
            }
            case 2: {
                panel.updateScroll(pendingKey);

                // The menu handles the key itself and selectedIndex is read back after that.
                menu.handleKey(pendingKey);
                selectedOption = menu.selectedIndex;
                if (pendingKey == -5
                        || pendingKey == -7) {
                    branch = selectedOption + 1;
                    // Only row 47 has type 2. Its option 1 resets the game state and saves before
                    // moving, with actionTable row 47 {8, 102, 23} sending it to 23; option 0
                    // leads to code 102.
                    if (selectedOption == 1) {
                        GameState.resetState();
                        GameUtil.saveSlot(GameState.currentSlot + 1);
                        moneyText = LevelLoader.numberText(GameState.money);
                    }
                } else if (pendingKey == -6 && leftSoftKey != -1) {
                    branch = 0;
                }
                break;
            }
            case 3:
            case 4: {
                // The menu moves its selection first, so selectedOption is the row under the
                // cursor when confirm arrives.
                this.menu.handleKey(pendingKey);
                selectedOption = this.menu.selectedIndex;
                if (pendingKey == -5 || pendingKey == -7) {
                    branch = selectedOption + 1;
                    switch (screenId) {

                        case 1:
                        case 13: {
                            // Turning sound off stops it at once; turning it on starts nothing
                            // here, and the next advance plays track 0 again unless that screen is
                            // 11.
                            if (selectedOption == 0) {
                                GameUtil.setSoundOn(!GameUtil.isSoundOn());
                                if (!GameUtil.isSoundOn()) {
                                    SoundManager.stop();
                                }
                            }
                            break;
                        }
                        case 6:
                        case 14: {
                            // The row index is the language index, so the menu order must match
                            // GameUtil's language numbering.
                            GameUtil.setLanguage(selectedOption);
                            break;
                        }
                        case 7:
                        case 10: {
                            // The slot in use is saved before switching, so nothing is lost when
                            // another slot is picked.
                            if (GameState.currentSlot != -1) {
                                GameUtil.saveSlot(GameState.currentSlot + 1);
                            }
                            GameState.currentSlot = selectedOption;
                            // The load result is stored in slotLoaded and tested at once; a slot
                            // that fails to load is reset and saved as a new game.
                            if (!(GameState.slotLoaded = GameUtil.loadSlot(GameState.currentSlot + 1))) {
                                GameState.resetAll();
                                GameUtil.saveSlot(GameState.currentSlot + 1);
                            }
                            moneyText = LevelLoader.numberText(GameState.money);
                            break;
                        }
                        // Rows past the tile entries mean the extra last row. itemType -1 then
                        // turns action 35 into screen 37.
                        case 34: {
                            if (selectedOption < itemRowCount) {
                                itemIndex = optionMap[selectedOption];
                                itemType = LevelLoader.itemTypes[itemIndex];
                                branch = 1;
                            } else {
                                branch = 1;
                                itemType = -1;
                            }
                            break;
                        }
                    }
                    // The confirmed row is remembered for this screen, while back clears it to 0
                    // so the menu reopens at the top.
                    savedSelections[screenId] = selectedOption;
                } else if (pendingKey == -6 && leftSoftKey != -1) {
                    branch = 0;
                    savedSelections[screenId] = 0;
                }
                break;
            }
            case 5: {
                switch (screenId) {

                    // A touch on a club selects it without confirming, and keys are ignored while
                    // it lasts. pointerDown stays set until release, so a held touch keeps the
                    // selection. Key steps wrap the club within 0 to 4.
                    case 23: {
                        boolean hit = false;
                        int i = 0;
                        if (pointerDown) {
                            for (; i < 5; i++) {
                                // touch test against the frame of each club sprite
                                if (clubSprite.frameData != null) {
                                    // Frame entries 4 and 5 offset the club's box from the map
                                    // centre and entries 2 and 3 give its size.
                                    short[] frame = clubSprite.frameData[i];
                                    hit = GameUtil.hitTest(pointerX, pointerY, frame[4] + centerX,
                                            frame[5] + centerY, frame[2], frame[3]);
                                } else {
                                    // Without frameData all five clubs test the same rectangle, so
                                    // club 0 always wins.
                                    hit = GameUtil.hitTest(pointerX, pointerY, centerX, centerY,
                                            clubSprite.width, clubSprite.height);
                                }
                                if (hit) {
                                    break;
                                }
                            }
                        }
                        if (hit) {
                            // i stops at the hit club because the loop breaks as soon as a test
                            // succeeds.
                            GameState.selectedClub = (byte) i;
                        } else {
                            switch (pendingKey) {

                                default:
                                    break;

                                case -7:
                                case -5: {
                                    branch = 1;
                                    // gameStarted lets a later move from screen 8 to 23 go to
                                    // screen 47 instead.
                                    GameState.gameStarted = true;
                                    break;
                                }
                                case -6: {
                                    branch = 0;
                                    break;
                                }
                                case -4:
                                case -2: {
                                    if (++GameState.selectedClub > 4) {
                                        GameState.selectedClub = 0;
                                    }
                                    // Resetting blinkPhase makes the newly selected club visible
                                    // at once.
                                    blinkPhase = 0;
                                    break;
                                }
                                case -3:
                                case -1: {
                                    if (--GameState.selectedClub < 0) {
                                        GameState.selectedClub = 4;
                                    }
                                    blinkPhase = 0;
                                    break;
                                }
                            }
                        }
                        // blinkPhase advances once per call on the map screen, which drives the
                        // blink in paint.
                        blinkPhase++;
                        // The title follows the selection on every call, and its width is measured
                        // again to fit the strip.
                        titleId = clubTitleBase + GameState.selectedClub;
                        titleWidth = font.measureId(titleId);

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
                                // The edited name replaces the slot's name only on confirm; back
                                // leaves the saved name unchanged.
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
                                // The cursor stays within 0 to length - 1. editBuffer must not be
                                // empty, since cycleChar reads the character at the cursor.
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
                                // Key -2 moves the character forward through ASCII_RANGE and -1
                                // moves it back.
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

        // Cleared here so the key acts once, even if handleInput runs again before a new key
        // arrives.
        pendingKey = 0;

        if (titleBlink > 0) {
            --titleBlink;
        }
        // moneyFlashTimer counts handleInput calls, so the money flash set by addMoney lasts 40 of
        // them.
        if (moneyFlashTimer > 0) {
            --moneyFlashTimer;
        }

        if (branch != -1) {
            // branch must fit the row: row 23 {8, 24} sends back to 8 and confirm to 24.
            nextScreen = actionTable[screenId][branch];
        } else {
            return 0;
        }

        // Some targets are redirected by the game state before they are returned.
        switch (nextScreen) {
            case 8: {
                // With no slot chosen yet, going to 8 opens the slot menu 10 first.
                if (GameState.currentSlot == -1) {
                    nextScreen = 10;
                }
                break;
            }
            case 23: {
                if (screenId == 8 && GameState.gameStarted) {
                    nextScreen = 47;
                }
                break;
            }
            case 24: {
                // Picking another club on screen 23 leads to 32 if it is owned, to 39 if the
                // money covers its cost, and to 33 otherwise.
                if (screenId == 23) {
                    if (GameState.selectedClub != GameState.currentClub) {
                        if (GameState.ownedClubs[GameState.selectedClub]) {
                            nextScreen = 32;
                        } else if (GameState.money >= CostData.costs[GameState.selectedClub]) {
                            nextScreen = 39;
                        } else {
                            nextScreen = 33;
                        }
                    }
                }
                break;
            }
            case 26: {
                // The report page 26 is skipped for a club that is not the current one, going back
                // to the map.
                if (GameState.selectedClub != GameState.currentClub) {
                    nextScreen = 23;
                }
                break;
            }
            case 27: {
                // Money below -10000 resets the state and keeps 27. With no club after index 4,
                // nextCost stays 2000000000, so the test fails for any lower amount.
                if (GameState.money >= -10000) {
                    int nextCost = 2000000000;

                    int nextClub = GameState.currentClub + 1;
                    if (nextClub < 5) {
                        nextCost = CostData.costs[nextClub];
                    }

                    if (GameState.money >= nextCost) {
                        // When the next club in order is affordable, the player is offered it on
                        // screen 28 before anything else.
                        GameState.selectedClub = (byte) nextClub;
                        nextScreen = 28;
                    } else {
                        if (canAffordShopItem()) {
                            nextScreen = 34;
                        } else {
                            nextScreen = 23;
                        }
                    }
                } else {
                    GameState.resetState();
                }
                break;
            }
            case 34: {
                // Entering the shop selects the current club, and with nothing affordable the club
                // page 24 opens instead.
                GameState.selectedClub = GameState.currentClub;
                if (!canAffordShopItem()) {
                    nextScreen = 24;
                }
                break;
            }
            // The itemType chosen on screen 34 decides the page: -1 leads to 37, 3 to 6 lead to
            // 36, and 0 to 2 stay on 35.
            case 35: {
                if (itemType == -1) {
                    nextScreen = 37;
                } else if (itemType > 2) {
                    nextScreen = 36;
                }
                break;
            }
            // Codes 100 to 121 return values other than 1 and leave nextScreen holding the code.
            // 102 returns 13 only when nightSaved[0]; otherwise it routes to screen 23.
            case 100: {
                return 27;
            }
            case 101: {
                return 12;
            }
            case 102: {
                if (GameState.nightSaved[0]) {
                    return 13;
                }
                // Without a saved night, code 102 falls through to the return of 1 with screen 23.
                nextScreen = 23;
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
        // 1 tells the caller to move, and reset then copies nextScreen into screenId.
        return 1;
    }

    /**
     * True when the money covers the cheapest unclaimed tile, or LevelLoader.extraPrice unless
     * GameState.allImprovementsMade. With nothing left, the threshold stays 2000000000.
     */
    private static boolean canAffordShopItem() {
        int threshold = 2000000000;

        // Prices come from LevelLoader for the level loaded last. Unbought prices 500 and 300 with
        // extraPrice 800 give threshold 300, so 350 in hand returns true.
        for (int i = 0; i < GameState.boughtItems[GameState.selectedClub].length; i++) {
            if (!GameState.boughtItems[GameState.selectedClub][i]) {
                threshold = Math.min(LevelLoader.itemPrices[i], threshold);
            }
        }

        if (!GameState.allImprovementsMade) {
            threshold = Math.min(LevelLoader.extraPrice, threshold);
        }
        if (GameState.money >= threshold) {
            return true;
        }
        return false;
    }

    /**
     * Steps the character at the cursor through ASCII_RANGE and wraps at both ends: 'Z' + 1 gives
     * 'a', and space - 1 gives '9'. A character not in the range has index -1, so + 1 turns it
     * into a space and - 1 wraps to '9'. The read uses position and the write cursorPos; both
     * callers pass cursorPos.
     */
    private void cycleChar(int position, int delta) {
        int last = ASCII_RANGE.length() - 1;
        int index = ASCII_RANGE.indexOf(editBuffer.charAt(position));
        index += delta;
        if (index < 0) {
            index = last;
        } else if (index > last) {
            index = 0;
        }
        editBuffer = GameUtil.replaceCharAt(editBuffer, this.cursorPos, ASCII_RANGE.charAt(index));
    }

    public final void paint(Graphics graphics) {
        GameUtil.setMode(0);
        GameUtil.beginPaint(graphics, 0);
        // The title screen has no top bar; the others tile it, add the logo and HUD, then the
        // title.
        if (screenId != 21) {
            // Clipping to the top bar keeps tiles and the logo from spilling into the content
            // area.
            GameUtil.setClip(graphics, 0, 0, screenWidth, topBarHeight);

            // Tiles run one step past the width so the last partial tile covers the edge.
            // topBarTileWidth must be positive or the loop never ends.
            for (int x = 0; x < screenWidth + topBarTileWidth; x += topBarTileWidth) {
                GameUtil.drawImage(graphics, topBarTile, x, 0);
            }

            drawLogo(graphics);
            if (GameState.currentSlot != -1) {
                // One HUD image on the left and its mirror on the right frame the slot name and
                // the money.
                GameUtil.drawImage(graphics, hudImage, 0, 0);
                GameUtil.drawImageAnchored(graphics, hudImage, screenWidth, 0, Graphics.RIGHT | Graphics.TOP, Sprite.TRANS_MIRROR);
                // The left HUD shows the name of the slot in use; the HUD is skipped while no slot
                // is chosen.
                font.drawChars(graphics, font.encode(GameState.saveNames[GameState.currentSlot]), 0, 0, hudWidth, hudHeight - 4, 12, false);
                char[] txt = moneyText;
                // While moneyFlashTimer runs, the right HUD alternates every 5 ticks between the
                // old money and the change.
                if (moneyFlashTimer > 0) {
                    if (moneyFlashTimer % 10 < 5) {
                        txt = oldMoneyText;
                    } else {
                        txt = moneyChangeText;
                    }
                }
                font.drawChars(graphics, txt, screenWidth - hudWidth, 0, hudWidth - 2, hudHeight - 4, 10, false);
            }

            if (titleId != -1) {
                // The title is drawn as a left cap, a strip cut to titleWidth and a mirrored right
                // cap, and edge tiles fill the rest of the bar to the right.
                GameUtil.drawImage(graphics, titleCapImage, 0, titleStripY);
                int leftX = titleCapWidth;
                GameUtil.drawRegion(graphics, titleStripImage, leftX, titleStripY, 0, 0, titleWidth, titleStripHeight);
                if ((titleBlink & 1) == 0) {
                    font.drawStringById(graphics, titleId, leftX, titleStripY, titleWidth, titleStripHeight, 4, false);
                }
                int rightX = leftX + titleWidth;
                GameUtil.drawImageAnchored(graphics, titleCapImage, rightX, titleStripY, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_MIRROR);

                // Edge tiles start after the right cap and run one tile past the width, so the
                // last one reaches the edge.
                for (int i = rightX + titleCapWidth; i < screenWidth + topBarEdgeWidth; i += topBarEdgeWidth) {
                    GameUtil.drawImageAnchored(graphics, topBarEdgeImage, i, topBarHeight - topBarEdgeHeight, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_MIRROR);
                }
            }
        }

        // Everything below now clips to the area under the top bar, until the title screen sets a
        // full-screen clip.
        GameUtil.setClip(graphics, 0, topBarHeight, screenWidth, screenHeight);
        if (screenId != 21) {
            int curX = 0;
            for (int i = 0; i < 8; i++) {
                int h = barHeights[i];
                if (h > 0) {
                    // Each bar shows the bottom h rows of barImage, drawn upward from the bottom
                    // of the screen.
                    GameUtil.drawRegion(graphics, barImage, curX, screenHeight - h, 0, barImageHeight - h, barWidth, h);
                }
                curX += barWidth + 2;
                // Heights decay by a quarter plus one, which stops between 4 and 7 where h / 4 is
                // 1: 40 falls to 31, 25, 20, 16, 13, 11, 10, 9, 8 and stays at 7.
                barHeights[i] = Math.max(barHeights[i] - barHeights[i] / 4 + 1, 0);
            }
            // On each paint one random bar jumps to a new height from 3 to barLimit, which keeps
            // the bars moving.
            int index = GameUtil.randomInt(0, 7);
            barHeights[index] = GameUtil.randomInt(3, barLimit);
        }

        switch (stateType) {
            case 1:
            case 0: {
                // Text pages draw only the frame, which holds the text box.
                panel.paint(graphics);

                break;
            }
            case 2: {
                panel.paint(graphics);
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
                        panel.paint(graphics);
                        // The selected club is drawn in phases 0 to 3 of every 8, so it blinks.
                        // Its markers follow the same blink, while owned clubs are always drawn.
                        boolean doDraw = ((blinkPhase & 7) < 4);
                        for (int i = 0; i < 5; i++) {
                            boolean highlighted = GameState.selectedClub == i;
                            if (highlighted) {
                                if (doDraw) {
                                    clubSprite.drawFrame(graphics, i, centerX, centerY);
                                }
                            } else if (GameState.ownedClubs[i]) {
                                clubSprite.drawFrame(graphics, i, centerX, centerY);
                            }

                            // Unowned clubs the money can cover get marker frame i + 5, and the
                            // current club gets frame i.
                            if (!GameState.ownedClubs[i]) {
                                if (GameState.money >= CostData.costs[i]) {
                                    if (!highlighted || doDraw) {
                                        markerSprite.drawFrame(graphics, i + 5, centerX, centerY);
                                    }
                                }
                            }
                            if (GameState.currentClub == i) {
                                if (!highlighted || doDraw) {
                                    markerSprite.drawFrame(graphics, i, centerX, centerY);
                                }
                            }
                        }
                        break;
                    }
                    case 19: {
                        menu.paint(graphics);
                        // The edited name is encoded again on each paint, so every cycleChar shows
                        // at once.
                        editChars = font.encode(editBuffer);
                        int textW = font.measureWidth(editChars);
                        // The name is centred in the list area, and drawHighlight marks the
                        // character at cursorPos with the cursor image.
                        font.drawHighlight(graphics, cursorImage, editChars, halfWidth - textW / 2, contentY + (listHeight - fontHeight) / 2, textW, cursorPos);
                        break;
                    }
                    case 21: {
                        // The title screen draws over the whole screen, so the clip set above is
                        // widened.
                        GameUtil.setClip(graphics, 0, 0, screenWidth, screenHeight);
                        // min with 0 keeps the top of the image at or above the screen top:
                        // halfHeight 160 with a 200 pixel image gives y -40, and with a smaller
                        // image y is 0.
                        int y = Math.min(halfHeight - GameUtil.imageHeight(headerImage), 0);
                        GameUtil.drawImageAnchored(graphics, headerImage, screenWidth, y, Graphics.TOP | Graphics.RIGHT, Sprite.TRANS_NONE);
                        y = Math.min(halfHeight - GameUtil.imageHeight(tabImage), 0);
                        GameUtil.drawImageAnchored(graphics, tabImage, 0, y, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_NONE);
                        // Four rows of 1 to 4 tiles form a pyramid; each start is halfWidth -
                        // xcount * width / 2, so every row is centred, and the rows step down by
                        // an eighth of the distance from the first row to the middle.
                        y = (screenHeight - GameUtil.imageHeight(pyramidTile)) / 4;
                        int stepY = (halfHeight - y) / 8;
                        int xcount = 1;
                        for (int i = 0; i < 4; i++) {
                            int start = halfWidth - GameUtil.imageWidth(pyramidTile) - (xcount - 2) * (GameUtil.imageWidth(pyramidTile) / 2);
                            for (int x = 0; x < xcount; x++) {
                                GameUtil.drawImage(graphics, pyramidTile, start, y);
                                start += GameUtil.imageWidth(pyramidTile);
                            }
                            y += stepY;
                            xcount += 1;

                            // The side logo and border are drawn after the second row, so rows
                            // three and four overlap them.
                            if (i == 1) {
                                GameUtil.drawImageAnchored(graphics, sideLogo, halfWidth, 0, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_NONE);
                                GameUtil.drawImageAnchored(graphics, sideBorder, halfWidth, 0, Graphics.RIGHT | Graphics.TOP, Sprite.TRANS_NONE);
                            }
                        }

                        // The banner is centred horizontally around 60 percent of the height.
                        stepY = (screenHeight * 60 / 100)
                                - GameUtil.imageHeight(bannerImage) / 2;
                        GameUtil.drawImage(graphics, bannerImage,
                                (screenWidth - GameUtil.imageWidth(bannerImage)) / 2,
                                stepY);
                        // The subtitle sits on the bottom edge but never starts above the middle
                        // of the screen.
                        y = Math.max(screenHeight - GameUtil.imageHeight(subtitleImage), halfHeight);
                        GameUtil.drawImageAnchored(graphics, subtitleImage, screenWidth, y,
                                Graphics.TOP | Graphics.RIGHT, Sprite.TRANS_NONE);
                        GameUtil.drawImageAnchored(graphics, footerImage, 0, screenHeight,
                                Graphics.BOTTOM | Graphics.LEFT, Sprite.TRANS_NONE);
                        // Drawn last so logoImage and logoSideImage stay above the artwork.
                        drawLogo(graphics);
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

    /**
     * Draws logoImage at the position from layout; on the title screen logoSideImage follows 4
     * pixels to its right, which matches the centring in layout.
     */
    private void drawLogo(Graphics graphics) {
        GameUtil.drawImage(graphics, logoImage, logoX, logoY);
        if (screenId == 21) {
            GameUtil.drawImage(graphics, logoSideImage, logoX + logoWidth + 4, logoY);
        }
    }

    /**
     * Frees the widgets and the title screen images. nextScreen, set by handleInput, becomes the
     * current screen only here.
     */
    public final void reset() {
        // panel and textBox are rebuilt by the next advance; the menu is kept and refilled.
        panel = null;
        textBox = null;
        switch (screenId) {
            case 21: {
                logoSideImage = null;
                subtitleImage = null;
                headerImage = null;
                footerImage = null;
                tabImage = null;
                bannerImage = null;
                pyramidTile = null;
                break;
            }
        }
        screenId = nextScreen;
    }

    public final void release() {
        // Drops the images and widgets held for the screens and stops sound; init must run again
        // before advance or paint.
        topBarTile = null;
        clubMapImage = null;
        clubSprite = null;
        markerSprite = null;
        logoImage = null;
        titleStripImage = null;
        titleCapImage = null;
        topBarEdgeImage = null;
        menu = null;
        panel = null;
        textBox = null;
        iconImage = null;
        cursorImage = null;
        menuIcons = null;
        SoundManager.stop();
    }

    /**
     * Encoded form of editBuffer, rebuilt by paint on the name screen.
     */
    private char[] editChars;

    private Image iconImage;
    private Image cursorImage;
    private Image scrollArrowImage;
    private Image hudImage;
    private Image topBarTile;
    private Image barImage;
    private Image logoImage;
    private Image titleStripImage;
    private Image titleCapImage;
    private Image topBarEdgeImage;
    private Image clubMapImage;
    private Image pyramidTile;
    private Image logoSideImage;
    private Image sideLogo;
    private Image sideBorder;
    private Image footerImage;
    private Image headerImage;
    private Image tabImage;
    private Image subtitleImage;
    private Image bannerImage;

    private BitmapFont font;

    private char[] oldMoneyText;
    private char[] moneyChangeText;
    private char[] moneyText;
    /**
     * The name being edited on screen 19; written back to saveNames only on confirm.
     */
    private String editBuffer;
    /**
     * Index of the character being edited, kept within the name's length by handleInput.
     */
    private int cursorPos;

    private ScrollText textBox;
    private Menu menu;
    private Track borderSprite;
    private Track menuIcons;
    private Track clubSprite;
    private Track markerSprite;

    private Frame panel;

    private int fontHeight;
    private int hudWidth;
    private int hudHeight;
    private int titleCapWidth;
    private int titleStripHeight;
    private int topBarEdgeWidth;
    private int topBarEdgeHeight;
    private int topBarTileWidth;
    private int barImageHeight;
    private int logoWidth;
    private int logoHeight;
    private int barWidth;
    private int barLimit;
    /**
     * Current height of each of the eight bars; paint decays them and raises one at random each
     * frame.
     */
    private int[] barHeights = new int[8];
    /**
     * The 63 characters a name can use, in cycling order: space, upper case, lower case, then
     * digits.
     */
    private static final String ASCII_RANGE = " ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Keeps the old money and the change for the HUD flash before applying the change; costs are
     * passed negated.
     */
    private void addMoney(int amount) {
        moneyFlashTimer = 40;
        oldMoneyText = LevelLoader.numberText(GameState.money);
        GameState.money += amount;
        moneyChangeText = LevelLoader.numberText(amount);
        moneyText = LevelLoader.numberText(GameState.money);
    }

    private int screenWidth;
    private int screenHeight;
    private int halfWidth;
    private int halfHeight;
    private int logoX;
    private int topBarHeight;
    private int titleStripY;
    private int titleWidth;
    private int logoY;
    private int logoSideWidth;
    private int leftSoftKey;
    private int rightSoftKey;
    /**
     * One row per screenId: column 0 is the back target and column n + 1 the target for option n.
     * Values of 100 and more are codes that handleInput returns; row 11 {119, 119, ...} makes both
     * back and option 0 return 25.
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

    /**
     * Row 0 without its second entry, code 121, matching shortMainState, which drops text id 6
     * from row 0's options.
     */
    private int[] shortMainActions = new int[]{-1, 8, 1, 2, 42, 4, 5,};

    /**
     * One row per screen, read by advance as described there; rows starting with -1 alias the row
     * in column 1.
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
    private static int shortMainState[] = new int[]{3, 20, 6, 7, 8, 36, 17, 11, 9, -1, 0};

    /**
     * Counts handleInput calls on the map screen; paint blinks the selected club by its low three
     * bits.
     */
    private int blinkPhase;
    private boolean pointerDown;
    /**
     * Static, so the map title base survives a new instance; screen 24 relies on it having been
     * set on screen 23.
     */
    private static int clubTitleBase;

    /**
     * The screen being shown; stateIndex is the stateTable row used for it after alias resolution.
     */
    private int screenId;
    private int stateIndex;
    private int titleId;
    private int stateType;
    private int textId;
    private int optionCount;
    private int optionOffset;
    /**
     * The screen handleInput chose, or a code of 100 and above; reset copies it into screenId.
     */
    private int nextScreen;
    /**
     * Counts down once per handleInput call from 8, and the title is drawn only while it is even.
     */
    private int titleBlink;
    /**
     * Set to 40 by addMoney and counted down by handleInput; while above 0 the HUD flashes the
     * change.
     */
    private int moneyFlashTimer;
    private int selectedOption;
    private int pointerX;
    private int pointerY;
    /**
     * Percent of the list area given to the text on type 2 screens; set by advance before layout
     * reads it.
     */
    private int splitTextPercent;
    private int splitTextHeight;
    private int splitMenuHeight;
    private int splitMenuY;

    /**
     * Number of tile rows in the shop menu; rows at or past it mean the extra improvement.
     */
    private int itemRowCount;
    private int itemType;
    private int itemIndex;
    /**
     * Maps shop menu rows to tile indices; filled by advance for screen 34 and read on confirm.
     */
    private int[] optionMap;
    /**
     * Last confirmed menu row for each screenId, restored by setMenu.
     */
    private int[] savedSelections;
    /**
     * Static and set by the text page cases; screen 24 and the map clear it before use.
     */
    private static boolean highlightPanel;
    /**
     * Static, so only the first init in the process opens the title screen.
     */
    private static boolean firstLaunch = true;

    /**
     * The content area below the top bar, set by layout; on screen 23 layout shrinks it to the map
     * image.
     */
    private int contentX;
    private int contentY;
    private int listWidth;
    private int listHeight;
    private int menuWidth;
    private int menuX;
    private int centerX;
    private int centerY;


}
