/*
 * Drives a table-driven set of menu screens. The state index picks a row of stateDefs, giving the
 * screen type, title, text or items and soft keys, and a row of nextStates, which turns each
 * result code into the next state. init loads fonts and images and picks the first state.
 * enterState builds a text Panel, a Menu or both for that state, and layout fits them below a
 * header taking a quarter of the height. update feeds the stored key to the widgets, applies the
 * chosen action to GameState (money, purchases, saves), sets nextState and returns non-zero; leave
 * copies nextState into state, which the next enterState reads.
 */
package com.SELVALIA;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance serves every state of the flow; per-state widgets are rebuilt by enterState, while
 * the images loaded in init stay until release.
 */
public final class MenuScreen implements Screen{
    // Target state for each result code, indexed by state
    private int[][] nextStates = {{-1, 8, 121, 1, 2, 42, 4, 5}, {0, 1, 6}, {0, 20, 43, 44, 45, 46}, new int[0], {0, 0},
            {0, 100}, {1, 6, 6, 6, 6, 6}, {8, 8, 8, 8}, {0, 23, 7, 9}, {8, 19, 15}, {0, 8, 8, 8},
            {119, 119, 16, 18, 13, 12, 17}, {11, 22, 48, 49, 50, 51}, {11, 13, 14}, {13, 14, 14, 14, 14, 14}, {9, 9},
            {11, 120}, {11, 0}, {11, 8}, {9, 9}, {2, 2}, {0, 0}, {12, 12}, {8, 24, 24, 24, 24, 24}, {23, 101}, {-1, 26},
            {25, 27}, {-1, 0}, {34, 29}, {34, 30}, {29, 31}, {-1, 23}, {23, 24}, {-1, 23}, {24, 35}, {34, 24}, {34, 24},
            {34, 24}, {-1, 24}, {23, 40}, {39, 41}, {40, 31}, {0, 0}, {2, 2}, {2, 2}, {2, 2}, {2, 2}, {8, 102, 23},
            {12, 12}, {12, 12}, {12, 12}, {12, 12}};
    /**
     * Replaces row 0 of nextStates when Engine.getVariant() returns 0. It lacks the 121 entry,
     * which keeps result codes aligned with stateDefAlt, whose state-0 menu lacks item 6. In both
     * tables menu row k yields code k + 1, so the first row still leads to 8.
     */
    private int[] nextStatesAlt = {-1, 8, 1, 2, 42, 4, 5};
    // Per state: screen type, title id, text id or item count, items, then the two soft keys
    private int[][] stateDefs = {{3, 20, 7, 7, 6, 8, 36, 17, 11, 9, -1, 0}, {3, 8, 2, 52, 12, 3, 0},
            {3, 36, 5, 37, 41, 43, 44, 47, 3, 0}, new int[0], {0, 11, 15, -1, 0}, {1, 10, 55, 1, 0},
            {3, 12, 5, 0, 1, 2, 3, 4, 3, 0}, {3, 21, 3, 26, 27, 28, 3, 0}, {3, 7, 3, 144, 29, 22, 3, 0},
            {3, 22, 2, 23, 24, 3, 0}, {3, 21, 3, 26, 27, 28, 3, 0}, {3, 56, 6, 30, 32, 19, 8, 36, 16, 3, 0}, {-1, 2},
            {-1, 1}, {-1, 6}, {1, 24, 25, 3, 0}, {1, 32, 34, 1, 0}, {1, 20, 54, 1, 0}, {1, 20, 53, 1, 0},
            {5, 22, 2, 23, 24, 3, 0}, {0, 36, 38, -1, 0}, {5, 20, 24, -1, 0}, {-1, 20},
            {3, 57, 5, 58, 59, 60, 61, 62, 1, 0}, {0, 58, 106, 3, 0}, {0, 79, 77, -1, 0}, {0, 80, 78, 3, 0},
            {0, 84, 85, -1, 0}, {0, 101, 104, 1, 0}, {0, 86, 105, 1, 0}, {0, 88, 87, 3, 0}, {0, 89, 90, -1, 0},
            {0, 101, 100, 1, 0}, {0, 101, 99, -1, 0}, {4, 98, 0, 1, 0}, {0, 92, 102, 3, 0}, {0, 93, 94, 3, 0},
            {0, 98, 91, 3, 0}, {0, 86, 105, -1, 0}, {-1, 28}, {-1, 29}, {-1, 30}, {0, 17, 17, -1, 0},
            {0, 41, 42, -1, 0}, {0, 43, 45, -1, 0}, {0, 44, 46, -1, 0}, {0, 47, 48, -1, 0},
            {2, 143, 140, 2, 141, 142, 3, 0}, {-1, 43}, {-1, 44}, {-1, 45}, {-1, 46}};
    /**
     * Replacement for stateDefs row 0 under the same variant: six items instead of seven, so the
     * soft keys sit at index 3 + 6 = 9. A row whose type is -1, such as {-1, 2}, holds in its
     * second entry the state whose row is reused; enterState follows that link once.
     */
    private static int[] stateDefAlt = {3, 20, 6, 7, 8, 36, 17, 11, 9, -1, 0};
    private TextFont font;
    private int fontHeight;
    private Image cursorImage;
    private Image iconStripImage;
    private int key;
    private int width;
    private int halfWidth;
    private int height;
    private int halfHeight;
    private int contentX;
    private int contentOffset;
    private int contentY;
    private int contentWidth;
    private int menuWidth;
    private int contentHeight;
    /**
     * Share of the content height, in percent, given to the text in split (type 2) states; it
     * stays 0 until such a state sets it to 70.
     */
    private int textPercent;
    private int textHeight;
    /**
     * Top of the menu in split states, directly below the text part.
     */
    private int splitMenuY;
    private int splitMenuHeight;
    private int headerHeight;
    private int titleWidth;
    private int titleY;
    /**
     * Index into nextStates, stateDefs and selections; set by init, then by leave.
     */
    private int state;
    /**
     * Row of stateDefs in use; equals state except for type -1 rows, where it is the row they link
     * to.
     */
    private int stateDef;
    /**
     * Chosen by update from nextStates and redirects, applied by leave.
     */
    private int nextState;
    /**
     * 0 and 1 show a text panel, 2 a text panel above a menu, 3 and 4 a menu, and 5 the name
     * editor or splash; enterState, update and paint all branch on it.
     */
    private int stateType;
    private int titleId;
    /**
     * For type 0 and 1 rows this reads the same entry as textId and is not used as a count.
     */
    private int itemCount;
    /**
     * Offset of the first item id in the row: 4 for type 2, 3 for all others.
     */
    private int itemStart;
    private int textId;
    private int leftSoftKey;
    private int rightSoftKey;
    /**
     * Last confirmed menu row per state, restored by setMenu.
     */
    private int[] selections;
    /**
     * Static, so the splash is only offered while it is still set; init clears it when it picks
     * the splash.
     */
    private static boolean firstRun = true;
    /**
     * Static background choice for text panels; a state that sets it keeps colouring later text
     * states until another state, or init, clears it.
     */
    private static boolean highlight;
    private Image statusImage;
    private int statusWidth;
    private int statusHeight;
    /**
     * Money text before the last addMoney, shown in turns with deltaText during the flash.
     */
    private char[] previousMoneyText;
    private char[] deltaText;
    private char[] moneyText;
    /**
     * Ticks left of the money flash; 40 after addMoney, counted down in update.
     */
    private int moneyFlash;
    private Image iconImage;
    private int iconX;
    private int iconY;
    private int iconWidth;
    private int iconHeight;
    private Image titleImage;
    private int titleHeight;
    private Image titleEdgeImage;
    private int titleEdgeWidth;
    private Image tileImage;
    private int tileWidth;
    private int tileHeight;
    /**
     * Set to 8 on each state entry and counted down by update; paint hides the title text on odd
     * values.
     */
    private int titleBlink;
    /**
     * 0 until a choice in state 23 sets it to 58; state 24 adds selectedIndex to get its title.
     */
    private static int textBase;
    private Menu menu;
    private ImageFont iconStrip;
    private int selection;
    private Panel panel;
    private TextArea textBox;
    private int upgradeType;
    private int upgradeIndex;
    /**
     * Maps each row of the state 34 menu to the upgrade index it offers.
     */
    private int[] upgradeMap;
    /**
     * Number of real upgrade rows in the state 34 menu; a row at or past it is the extra.
     */
    private int upgradeCount;
    private String editName;
    /**
     * Index of the char being edited in editName, kept within the name by update.
     */
    private int cursorPos;
    private char[] editChars;
    private Image splashLogo;
    private Image splashTile;

    /**
     * The key is kept until the next update, which acts on it once and clears it; a second setKey
     * before that update overwrites the first.
     */
    public final void setKey(int k) {
        this.key = k;
    }

    /**
     * Clears whatever key is stored, whichever keyCode is passed.
     */
    public final void clearKey(int keyCode) {
        this.key = 0;
    }

    public final void onKey(int keyCode) {
    }

    /**
     * Steps the char at the edit position one place forward (sign 1) or back (sign -1) through a
     * fixed 63-char alphabet, wrapping at both ends: 'Z' + 1 gives 'a', '9' + 1 gives ' ', and ' '
     * - 1 gives '9'. update always passes cursorPos as index, and the new char is written at
     * cursorPos.
     */
    private void changeChar(int index, int sign) {
        String alphabet = " ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

        int max = alphabet.length() - 1;

        // A char outside the alphabet gives indexOf -1, so it becomes ' ' going forward and wraps
        // to '9' going back.
        int i = alphabet.indexOf(this.editName.charAt(index)) + sign;
        if (i < 0)
            i = max;
        else if (i > max) {
            i = 0;
        }

        char ch = alphabet.charAt(i);

        this.editName = Engine.setCharAt(this.editName, this.cursorPos, ch);
    }

    /**
     * Splits the screen into a header and a content area, then fits the current menu and panel
     * into it. Example with h = 320, a soft key bar of 20 and textPercent 70: header 80, gap 6,
     * contentY 86, contentHeight 320 - 80 - 12 - 20 = 208, textHeight 145, menu from 231 with
     * height 63.
     */
    public final void layout(int w, int h, int mode) {
        this.width = w;
        this.halfWidth = this.width >> 1;

        this.height = h;
        this.halfHeight = this.height >> 1;

        this.headerHeight = this.height * 25 / 100;

        // The title bar sits flush on the bottom edge of the header.
        this.titleY = this.headerHeight - this.titleHeight;
        this.iconX = this.halfWidth - this.iconWidth / 2;

        // Outside the splash the icon is moved a quarter width right of centre, into the right
        // half of the header.
        if (this.state != 21) {
            this.iconX += this.halfWidth / 2;
        }

        // Centres the icon vertically in the header space left between the status bar above and
        // the tile row below.
        if (this.state != 21)
            this.iconY = (this.headerHeight - this.statusHeight - this.tileHeight - this.iconHeight) / 2 + this.statusHeight;
        else {
            this.iconY = this.height * 5 / 100;
        }

        // Gap of 2% of the height, used above and below the content.
        int gap = (this.height << 1) / 100;
        this.contentX = 0;
        // Indenting by a quarter and narrowing by half of the scrollbar width leaves a margin of a
        // quarter on each side.
        this.contentX += Engine.getScrollbarWidth() / 4;

        this.contentOffset = 0;
        this.contentWidth = this.width;
        this.contentWidth -= Engine.getScrollbarWidth() / 2;

        this.menuWidth = this.contentWidth;

        this.contentY = this.headerHeight + gap;

        // The gap is taken off twice, above and below, and then the soft key bar.
        this.contentHeight = this.height - this.headerHeight - (gap << 1);
        this.contentHeight -= Engine.getSoftKeyHeight();

        this.textHeight = this.contentHeight * this.textPercent / 100;

        this.splitMenuY = this.contentY + this.textHeight;
        this.splitMenuHeight = this.contentHeight - this.textHeight;
        int areaHeight = this.contentHeight;
        int y = this.contentY;
        // In split states the menu takes the lower part; in all others it takes the whole content
        // area.
        if (this.menu != null) {
            if (this.stateType == 2) {
                areaHeight = this.splitMenuHeight;
                y = this.splitMenuY;
            }

            this.menu.setBounds(0, y, this.menuWidth, areaHeight);
        }

        // areaHeight still holds the full content height unless this is a split state, where the
        // panel takes only the text part.
        if (this.panel != null) {
            if (this.stateType == 2)
                areaHeight = this.textHeight;
            this.panel.setBounds(this.contentX, this.contentY, this.contentWidth, areaHeight);
        }
    }

    /**
     * Loads the shared font and header images, gives the font its icon char map and colours, names
     * empty slots, applies the variant rows and picks the start state. previousState 29 leads to
     * state 25 and 1 to state 11. Otherwise the splash state 21 is used while firstRun is set, and
     * state 0 with row 1 selected after that.
     */
    public final void init(int previousState)
    {
        this.font = Engine.getFont();
        this.fontHeight = this.font.getHeight();

        this.iconStripImage = Engine.loadImage(11, 11);
        // The same string is used below to count the icons of iconStrip, so the two must stay
        // equal.
        this.font.setCharMap(this.iconStripImage, "[01020304050607080910111213141516");
        
        this.cursorImage = ImageLoader.loadImage(7, 11);

        this.font.setColors(0x9a56ba, 0xffa1ff);

        // With no slot chosen yet, the three slot names are filled from font strings 26 to 28.
        if (GameState.slot == -1) {
            GameState.slotNames[0] = this.font.getString(26);
            GameState.slotNames[1] = this.font.getString(27);
            GameState.slotNames[2] = this.font.getString(28);
        }

        this.statusImage = Engine.loadImage(14, 13);
        this.statusWidth = Engine.getImageWidth(this.statusImage);
        this.statusHeight = Engine.getImageHeight(this.statusImage);

        this.iconImage = Engine.loadImage(6, 11);
        this.iconWidth = Engine.getImageWidth(this.iconImage);
        this.iconHeight = Engine.getImageHeight(this.iconImage);

        this.titleImage = Engine.loadImage(8, 11);
        Engine.getImageWidth(this.titleImage);
        this.titleHeight = Engine.getImageHeight(this.titleImage);

        this.titleEdgeImage = Engine.loadImage(9, 11);
        this.titleEdgeWidth = Engine.getImageWidth(this.titleEdgeImage);
        Engine.getImageHeight(this.titleEdgeImage);

        this.tileImage = Engine.loadImage(10, 11);
        this.tileWidth = Engine.getImageWidth(this.tileImage);
        this.tileHeight = Engine.getImageHeight(this.tileImage);

        // Variant 0 swaps row 0 of both tables together, so the state-0 menu and its targets keep
        // matching.
        if (Engine.getVariant() == 0) {
            this.nextStates[0] = this.nextStatesAlt;
            this.stateDefs[0] = stateDefAlt;
        }

        if (previousState == 29) {
            this.state = 25;
        } else if (previousState == 1) {
            this.state = 11;
        } else if (firstRun) {
            this.state = 21;
            firstRun = false;
        } else {
            this.state = 0;
            this.selection = 1;
        }

        // Remembered menu rows start over at 0 on every init; one entry per state row.
        this.selections = new int[this.stateDefs.length];

        // The icon char map is one lead char, then two chars per icon, so (33 - 1) / 2 = 16 icons.
        this.iconStrip = new ImageFont(this.iconStripImage, ("[01020304050607080910111213141516".length() - 1) / 2, 1);

        // A slot is loaded only while loaded is false; Engine slot numbers are one above
        // GameState.slot.
        if ((GameState.slot != -1) && (!GameState.loaded)) {
            GameState.loaded = Engine.loadSlot(GameState.slot + 1);
        }

        this.moneyText = Economy.formatMoney(GameState.money);

        highlight = false;
    }

    /**
     * Builds the current state from its row: follows a type -1 link, reads title, text or items
     * and soft keys, fills texts from game values or builds the menu, then sets music and layout.
     * The stored key is cleared first so a key stored before entry does not act in the new state.
     */
    public final void enterState()
    {
        this.key = 0;
        this.stateDef = this.state;

        // Only one link is followed, so the linked row must carry a real type.
        this.stateType = this.stateDefs[this.stateDef][0];
        if (this.stateType == -1) {
            this.stateDef = this.stateDefs[this.stateDef][1];
            this.stateType = this.stateDefs[this.stateDef][0];
        }

        this.titleId = this.stateDefs[this.stateDef][1];
        // Soft key offset for rows with no item list.
        int softKeyIndex = 3;
        // Type 2 rows are type, title, text id, count, items, keys, so for state 47 ({2, 143, 140,
        // 2, 141, 142, 3, 0}) the keys sit at 3 + 2 + 1 = 6, giving 3 and 0.
        if (this.stateType == 2) {
            this.itemCount = this.stateDefs[this.stateDef][3];
            this.itemStart = 4;
            this.textId = this.stateDefs[this.stateDef][2];

            softKeyIndex = 3 + (this.itemCount + 1);
        } else
        {
            // Other rows keep the count or text id at index 2 and items from 3; for text states
            // both fields read the same entry.
            this.itemCount = this.stateDefs[this.stateDef][2];
            this.itemStart = 3;
            this.textId = this.stateDefs[this.stateDef][2];

            // Menus and the name editor list items before the keys: state 0 has 7 items, so its
            // keys are at index 10, giving -1 and 0. The type 4 row has count 0 and keeps its keys
            // at 3.
            if ((this.stateType == 3) || (this.stateDef == 19))
                softKeyIndex = 3 + this.itemCount;
        }
        this.leftSoftKey = this.stateDefs[this.stateDef][softKeyIndex];
        this.rightSoftKey = this.stateDefs[this.stateDef][softKeyIndex + 1];

        Engine.selectPalette(0);

        switch (this.stateType) {
        case 0:
        case 1:
        {
            int i;
            char[] text;
            String businessName;
            // Some states take their title, and for 36 also the text, from the upgrade or extra
            // picked earlier, before the text is read.
            switch (this.state) {
            case 35:
                // Upgrade types 0 to 2 use names 69 to 71, moved up by 5 once the matching
                // upgraded flag is set.
                this.titleId = 69 + this.upgradeType;
                if (GameState.upgraded[GameState.selectedIndex][this.upgradeType + 1])
                    this.titleId += 5;
                break;
            case 36:
                // Types 3 to 6 map to titles 73 to 76 and texts 94 to 97.
                this.titleId = 73 + this.upgradeType - 3;
                this.textId = 94 + this.upgradeType - 3;
                break;
            case 37:
                this.titleId = 135 + Economy.extraIndex;
                break;
            }

            // Default text; several cases below replace it or fill its tokens.
            text = Texts.lines[this.textId].toCharArray();

            // Filled per state for formatText; unused entries stay 0.
            int[] args = new int[4];
            businessName = this.font.getString(58 + GameState.selectedIndex);

            switch (this.state)
            {
            // Engine info text and a blank line come before the state's own text.
            case 4:
                text = this.font.toChars(Engine.getInfoText() + "\n\n");

                text = Engine.concat(text, TextFont.getChars(this.textId));

                break;
            case 24:
                highlight = false;
                this.titleId = textBase + GameState.selectedIndex;

                // Stats and costs are worked out for the viewed index at its own level before
                // income, expenses and profit are read.
                Economy.computeStats(GameState.selectedIndex, GameState.levels[GameState.selectedIndex]);
                Economy.computeCosts(GameState.selectedIndex, GameState.levels[GameState.selectedIndex]);

                args[0] = GameState.turns;
                args[1] = Economy.income;
                args[2] = Economy.expenses;
                args[3] = Economy.profit;

                text = formatText(text, args, 0, this.font.getString(63 + GameState.selectedIndex));

                break;
            // The report is shown on every entry, but only viewing the current index applies
            // pending results.
            case 25:
                text = formatText(text, GameState.report, 0, null);

                if (GameState.selectedIndex == GameState.currentIndex)
                {
                    // The flag is copied first because it is cleared below and the save at the end
                    // still needs it.
                    boolean turnApplied = GameState.turnPending;
                    if (turnApplied)
                    {
                        GameState.turns += 1;
                        GameState.totalTurns += 1;

                        // report[0] goes through addMoney, so the header shows the change
                        // flashing.
                        addMoney(GameState.report[0]);

                        GameState.turnPending = false;
                        GameState.nextTurn();
                    }

                    if (GameState.incomePending)
                    {
                        GameState.balance = Economy.applyChange(GameState.balance, GameState.changes[0], 0, Prices.baseValues[GameState.selectedIndex]);

                        GameState.incomePending = false;
                    }
                    // Saves only after a turn was applied, not for income alone.
                    if (turnApplied) {
                        Engine.saveSlot(GameState.slot + 1);
                    }
                }
                break;
            case 26:
                text = formatText(text, GameState.changes, GameState.balance, null);

                break;
            // 28 and 39 turn on highlight and price at base level, then fall through to 41 and 30,
            // which share the text with the cost as amount and the name as label.
            case 39:
            case 28:
                highlight = true;
                Economy.computeCosts(GameState.selectedIndex, Economy.baseLevels[GameState.selectedIndex]);
            case 41:
            case 30:
                text = formatText(text, null, Prices.costs[GameState.selectedIndex], businessName);

                break;
            case 40:
            case 29:
                args[0] = Economy.income;

                text = formatText(text, args, Prices.costs[GameState.selectedIndex], businessName);

                // Appends five lines of label and value, labels 68 to 72 with values from
                // Economy.statValues.
                for (i = 0; i < 5; i++) {
                    text = Engine.concat(text, this.font.toChars("\n"));
                    text = Engine.concat(text, TextFont.getChars(i + 68));

                    text = Engine.concat(text, this.font.toChars(": " + Economy.statValues[i]));
                }

                break;
            // An event uses its own amount and name; args is all zero here.
            case 31:
                text = formatText(text, args, Prices.eventAmounts[GameState.eventIndex], this.font.getString(58 + GameState.eventIndex));

                break;
            // Second value is the shortfall: cost 5000 with money 3200 gives 1800.
            case 33:
                highlight = true;
                args[0] = Prices.costs[GameState.selectedIndex];
                args[1] = Prices.costs[GameState.selectedIndex] - GameState.money;
                text = formatText(text, args, 0, businessName);

                break;
            case 35:
            {
                int nameId = 69 + this.upgradeType;
                if (GameState.upgraded[GameState.selectedIndex][this.upgradeType + 1]) {
                    nameId += 5;
                }

                char[] body = formatText(text, null, 0, this.font.getString(nameId));

                // The price, string 103 and a blank line go in front of the body.
                text = Engine.concat(this.font.toChars(Economy.upgradePrices[this.upgradeIndex] + this.font.getString(103) + "\n\n"), body);

                break;
            }
            case 36:
                // Same price line as in 35, then the state's text and string 145 after it.
                text = Engine.concat(this.font.toChars(Economy.upgradePrices[this.upgradeIndex] + this.font.getString(103) + "\n\n"), text);

                text = Engine.concat(text, TextFont.getChars(145));

                break;
            case 37:
                text = formatText(text, Economy.extraAttributes, Economy.extraPrice, null);

                break;
            // Score list: ranks with a score of 0 or less are left out; each other rank gets one
            // entry from text 18 with turns, score and slot name, then a blank line.
            case 42:
                text = new char[0];
                for (int rank = 0; rank < 10; rank++) {
                    args[1] = GameState.scores[rank];

                    if (args[1] <= 0) {
                        continue;
                    }
                    args[0] = GameState.scoreTurns[rank];

                    text = Engine.concat(text, formatText(TextFont.getChars(18), args, 0, GameState.slotNames[GameState.scoreSlots[rank]]));

                    text = Engine.concat(text, this.font.toChars("\n\n"));
                }

                break;
            }

            // All text states end with a text panel in the current highlight colour.
            setTextPanel(text, highlight);
            break;
        }
        case 2:
            // Text takes 70% of the content height and the menu the rest.
            this.textPercent = 70;
            switch (this.state) {
            // State 47 is the only row of type 2; its menu items come from the row because no
            // labels are passed.
            case 47:
                setTextPanel(Texts.lines[this.textId].toCharArray(), false);

                setMenu(null);
                break;
            }
            break;
        case 3:
        case 4:
        {
            String[] items;
            switch (this.state) {
            // Item 0 uses the icon font; its state is 0 with sound on and 1 with sound off.
            case 1:
            case 13:
                setMenu(null);
                this.menu.setItemFont(0, this.iconStrip);

                this.menu.itemStates[0] = (Engine.isSoundOn() ? 0 : 1);

                break;
            case 6:
            case 14:
                setMenu(null);

                // Marks the item at the current setting index with state 0 and the icon font.
                this.menu.itemStates[Engine.getSetting()] = 0;
                this.menu.setItemFont(Engine.getSetting(), this.iconStrip);

                break;
            case 7:
            case 10:
                // One item per save slot, labelled with its name.
                setMenu(GameState.slotNames);

                break;
            // Starts on the current index. Items not owned that cost more than the money get state
            // 1 and the icon font, owned ones other than the current get state 0, and the current
            // and affordable unowned ones keep the default look.
            case 23:
                setMenu(null);
                this.menu.selected = GameState.currentIndex;
                for (int i = 0; i < 5; i++)
                    if (!GameState.owned[i])
                    {
                        if (GameState.money < Prices.costs[i]) {
                            this.menu.setItemFont(i, this.iconStrip);
                            this.menu.itemStates[i] = 1;
                        }
                    }
                    else {
                        if (i == GameState.currentIndex)
                            continue;
                        this.menu.setItemFont(i, this.iconStrip);
                        this.menu.itemStates[i] = 0;
                    }

                break;
            case 34:
                highlight = false;

                // Costs are computed for the current index before the list is built.
                Economy.computeCosts(GameState.currentIndex, GameState.levels[GameState.currentIndex]);

                // One candidate per upgrade slot of the viewed index.
                int typeCount = GameState.purchased[GameState.selectedIndex].length;

                // Purchased upgrades are skipped, so with upgrade 0 bought, menu row 0 maps to
                // upgrade 1.
                this.upgradeMap = new int[typeCount + 1];

                items = new String[typeCount];

                int menuIndex = 0;
                this.upgradeCount = 0;

                for (int i = 0; i < typeCount; i++) {
                    int type = Economy.upgradeTypes[i];

                    if (GameState.purchased[GameState.selectedIndex][i])
                        continue;
                    switch (type) {
                    case 0:
                    case 1:
                    case 2:
                        // Types 0 to 2 add one point and use names 69 to 71, or 74 to 76 once
                        // upgraded.
                        int nameId = type + 69;
                        if (GameState.upgraded[GameState.selectedIndex][type + 1]) {
                            nameId += 5;
                        }

                        items[menuIndex] = "+1 " + this.font.getString(nameId);

                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Types 3 to 6 use names 73 to 76.
                        items[menuIndex] = this.font.getString(type + 73 - 3);
                    }

                    this.upgradeMap[menuIndex] = i;

                    this.upgradeCount += 1;
                    menuIndex++;
                }

                String[] labels;
                // Until all extras are owned, the next extra, name 135 + extraIndex, goes last;
                // update treats any row at or past upgradeCount as that extra.
                if (!GameState.allExtras) {
                    labels = new String[menuIndex + 1];
                    labels[labels.length - 1] = this.font.getString(135 + Economy.extraIndex);
                }
                else {
                    labels = new String[menuIndex];
                }

                // Only the filled part of items is copied, so labels has no empty rows.
                for (int i = 0; i < menuIndex; i++) {
                    labels[i] = items[i];
                }

                setMenu(labels);
                break;
            default:
                setMenu(null);
            }
            break;
        }
        case 5:
            switch (this.state) {
            case 19:
                setMenu(null);
                // The editor shows its menu undecorated and starts at the first char of the
                // current slot's name.
                this.menu.decorated = false;
                this.cursorPos = 0;
                this.editName = GameState.slotNames[GameState.slot];

                break;
            case 21:
                // Splash images are loaded only here and dropped again in leave.
                this.splashLogo = Engine.loadImage(12, 13);
                this.splashTile = Engine.loadImage(13, 13);

                break;
            }
            break;
        }

        // The title bar in paint is drawn exactly this wide.
        this.titleWidth = this.font.stringWidth(this.titleId);

        this.titleBlink = 8;

        Engine.setSoftKeys(this.leftSoftKey, this.rightSoftKey);

        // State 11 plays no music; every other state starts track 0 if it is not already playing.
        if (this.state == 11)
            Music.stop();
        else {
            if (!Music.isPlaying(0)) {
                Music.play(0, -1);
            }
        }
        // Layout runs last, after the menu and panel were built from the previous sizes, and
        // resets their bounds to the current screen.
        layout(Engine.getScreenWidth(), Engine.getScreenHeight(), Engine.getScreenMode());
    }

    /**
     * Creates the menu once and reuses it across states. With labels it shows those strings; with
     * null it shows the item ids from the row, from itemStart on, in the split area for type 2 and
     * the full content area otherwise. The remembered row for this state is restored last.
     */
    private void setMenu(String[] labels)
    {
        if (this.menu == null) {
            this.menu = new Menu();
        }

        if (labels != null) {
            this.menu.labels = labels;
            this.menu.useLabels = true;
            this.menu.setup(this.font, labels.length, 0, this.contentY, this.menuWidth, this.contentHeight, 4, 1, true, false, 0);
        }
        else
        {
            int[] items = new int[this.itemCount];

            // Copies itemCount ids, so the row must hold that many after itemStart.
            System.arraycopy(this.stateDefs[this.stateDef], this.itemStart, items, 0, this.itemCount);

            if (this.stateType == 2)
                this.menu.setupItems(this.font, items, 0, this.splitMenuY, this.menuWidth, this.splitMenuHeight, 4, 1, true, false);
            else {
                this.menu.setupItems(this.font, items, 0, this.contentY, this.menuWidth, this.contentHeight, 4, 1, true, false);
            }
        }

        // Indexed by state, not stateDef, so states sharing a row keep separate positions.
        this.menu.selected = this.selections[this.state];
    }

    /**
     * Builds a new TextArea and Panel on every call, sized to the full content area or, in split
     * states, to the text part; highlighted picks the panel background.
     */
    private void setTextPanel(char[] text, boolean highlighted)
    {
        int dialogHeight = this.contentHeight;

        if (this.stateType == 2)
            dialogHeight = this.textHeight;
        this.textBox = new TextArea(this.font, text, this.contentX, this.contentY, this.contentWidth, dialogHeight, 4);

        this.textBox.setScrollbar(true, 4, 2, 0x5454, 0x69dfdd);

        this.panel = new Panel();

        this.panel.setBounds(this.contentX, this.contentY, this.contentWidth, dialogHeight);

        if (highlighted)
            this.panel.setBackground(0x8000ff);
        else {
            this.panel.setBackground(0x2080);
        }

        this.panel.setBorderColor(0x681668);

        this.panel.setContent(this.textBox);
    }

    // Replaces "[x" tokens in the text with numbers, names and lists
    private char[] formatText(char[] unformatted, int[] values, int amount, String label)
    {
        // Works on a String copy and turns it back into font chars at the end.
        StringBuffer str = new StringBuffer(this.font.charsToString(unformatted));

        String replace = null;
        // Position in values for the next f, e or b token.
        int valueIndex = 0;

        // Tokens are '[' plus one letter. f, e and b take the next entry of values in turn, so
        // values may be null only when the text has none of them; a, g and c take none. An unknown
        // letter leaves the text as is. A '[' must not end the text, since the char after it is
        // read.
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch != '[') {
                continue;
            }

            char token = str.charAt(i + 1);
            // Buffer for the v and m lists.
            StringBuffer b = new StringBuffer(255);
            switch (token)
            {
            // Lists each stat of the viewed index above 0 as name and value, one per line; names
            // are 68 + a, or 73 + a when that upgraded flag is set.
            case 'v':
                int scaled;
                int labelShift = 0;

                for (int a = 0; a < 5; a++) {
                    if (GameState.stats[GameState.selectedIndex][a] <= 0) {
                        continue;
                    }
                    if (GameState.upgraded[GameState.selectedIndex][a]) {
                        labelShift = 5;
                    }

                    b.append(this.font.getString(a + 68 + labelShift));

                    b.append(": " + GameState.stats[GameState.selectedIndex][a] + "\n");

                    // Reset so the next stat starts from the plain name.
                    labelShift = 0;
                }

                replace = b.toString();

                break;
            case 'm':
                // Lists the name of each extra owned by the viewed index, 135 + a, one per line.
                for (int a = 0; a < 5; a++) {
                    if (GameState.extras[GameState.selectedIndex][a]) {
                        b.append(this.font.getString(a + 135) + "\n");
                    }
                }

                replace = b.toString();

                break;
            case 'g':
                // Percent of the base value, in hundredths: amount 123 against base 1000 gives
                // 1230, shown "+12.30". The product must fit an int, so |amount| can be at most
                // 214748, and the base must not be 0.
                scaled = amount * 10000 / Prices.baseValues[GameState.selectedIndex];

                int whole = scaled / 100;
                int fraction = scaled % 100;

                // The remainder carries the sign of scaled, so it is made positive for printing:
                // -1234 gives whole -12 and fraction 34.
                if (fraction < 0) fraction = -fraction;

                if (scaled == 0)
                    replace = "0.00";
                else if (scaled < 0)
                {
                    // whole is 0 for results from -0.99 to -0.01, which drops the sign, so it is
                    // added back: -3 against base 1000 gives -30, shown "-0.30". Otherwise whole
                    // already carries the minus.
                    if (whole == 0)
                        replace = "-" + whole + "." + (fraction < 10 ? "0" : "") + fraction;
                    else
                        replace = whole + "." + (fraction < 10 ? "0" : "") + fraction;
                }
                else if (scaled > 0) replace = "+" + whole + "." + (fraction < 10 ? "0" : "") + fraction;

                break;
            case 'f':
                if (valueIndex < values.length) {
                    // Same scaling and layout as g, but on the next value: 50 against base 1000
                    // gives 500, shown "+5.00".
                    scaled = values[valueIndex] * 10000 / Prices.baseValues[GameState.selectedIndex];

                    whole = scaled / 100;
                    fraction = scaled % 100;

                    if (fraction < 0) fraction = -fraction;

                    if (scaled == 0)
                    {
                        replace = "0.00";
                    }
                    else if (scaled < 0)
                    {
                        if (whole == 0)
                            replace = "-" + whole + "." + (fraction < 10 ? "0" : "") + fraction;
                        else {
                            replace = whole + "." + (fraction < 10 ? "0" : "") + fraction;
                        }

                    }
                    else if (scaled > 0)
                    {
                        replace = "+" + whole + "." + (fraction < 10 ? "0" : "") + fraction;
                    }

                    valueIndex++;
                }break;
            case 'e':
                if (valueIndex < values.length) {
                    // Positive values get a '+'; zero shows "0" and negatives keep their own
                    // minus, so 5 gives "+5" and -5 gives "-5".
                    if (values[valueIndex] > 0) {
                        replace = "+" + values[valueIndex];
                    }
                    else
                    {
                        replace = "" + values[valueIndex];
                    }
                    valueIndex++;
                }

                break;
            case 'c':
                // With label null, replace stays null and the token is left in place.
                replace = label;

                break;
            case 'b':
                if (valueIndex < values.length) {
                    replace = "" + values[valueIndex];
                    valueIndex++;
                }

                break;
            case 'a':
                // Prints amount with no sign or scaling.
                replace = "" + amount;
            }

            // Without a replacement the "[x" stays and the scan moves on by one char.
            if (replace != null) {
                str = Engine.replaceToken(str, i, replace);

                // Moves i past the inserted text so its chars are not scanned again.
                i += replace.length() - 1;

                // Cleared so a later token with no replacement does not reuse this one.
                replace = null;
            }

        }

        return this.font.toChars(str.toString());
    }

    /**
     * Handles the stored key for the current state type and applies the action tied to the choice.
     * A result code picks nextStates[state][code], and some targets are redirected by game values.
     * Returns 0 when no code came up and 1 for an ordinary move; targets 100 to 121 map to other
     * return values, except 102 without flags[0], which moves to 23.
     */
    public final int update()
    {
        int code = -1;
        switch (this.stateType)
        {
        case 0:
        case 1:
            // The panel gets every key; only -5 or -7 runs the actions below, -6 gives code 0 when
            // the left soft key is set, and any other key leaves code at -1.
            this.panel.keyPressed(this.key);
            if ((this.key != -5) && (this.key != -7))
            {
                if ((this.key == -6) && (this.leftSoftKey != -1))
                    code = 0; break; }
            // Text states have one forward result, code 1.
            code = 1;
            switch (this.state)
            {
            case 15:
                GameState.reset();
                this.moneyText = Economy.formatMoney(GameState.money);

                break;
            case 26:
                // Clears all 11 report and 8 change entries when this page is confirmed.
                for (int i = 0; i < 11; i++) {
                    GameState.report[i] = 0;
                }
                for (int i = 0; i < 8; i++) {
                    GameState.changes[i] = 0;
                }

                break;
            case 30:
            case 41:
                // Pays the cost, marks the item owned, registers it with GameState.buy and saves.
                addMoney(-Prices.costs[GameState.selectedIndex]);
                GameState.owned[GameState.selectedIndex] = true;
                GameState.buy(GameState.selectedIndex);
                Engine.saveSlot(GameState.slot + 1);

                break;
            case 31:
                addMoney(Prices.eventAmounts[GameState.eventIndex]);

                break;
            case 35:
                addMoney(-Economy.upgradePrices[this.upgradeIndex]);
                GameState.purchased[GameState.selectedIndex][this.upgradeIndex] = true;
                // Raises the stat one above the upgrade type, the same offset enterState uses for
                // the upgraded flag.
                GameState.stats[GameState.selectedIndex][Economy.upgradeTypes[this.upgradeIndex] + 1]++;
                Engine.saveSlot(GameState.slot + 1);

                break;
            case 36:
                // Types 3 to 6 set upgraded flags 0 to 3.
                GameState.upgraded[GameState.selectedIndex][this.upgradeType - 3] = true;
                addMoney(-Economy.upgradePrices[this.upgradeIndex]);
                GameState.purchased[GameState.selectedIndex][this.upgradeIndex] = true;
                Engine.saveSlot(GameState.slot + 1);

                break;
            case 37:
                addMoney(-Economy.extraPrice);
                GameState.extras[GameState.selectedIndex][Economy.extraIndex] = true;
                // An extra raises the level by one and hands the new level to setLevel.
                GameState.levels[GameState.selectedIndex]++;
                GameState.lastLevel = GameState.levels[GameState.selectedIndex];
                GameState.setLevel(GameState.selectedIndex, GameState.levels[GameState.selectedIndex], false);
                Engine.saveSlot(GameState.slot + 1);

                break;
            }

            break;
        case 2:
            // Both widgets get the key; the menu row picks the code, row 0 giving 1 and row 1
            // giving 2.
            this.panel.keyPressed(this.key);
            this.menu.keyPressed(this.key);

            this.selection = this.menu.selected;

            if ((this.key != -5) && (this.key != -7))
            {
                if ((this.key == -6) && (this.leftSoftKey != -1))
                    code = 0; break; }
            code = this.selection + 1;

            // Row 1 restarts the game, saves and refreshes the money text before moving on.
            if (this.selection == 1) {
                GameState.restart();
                Engine.saveSlot(GameState.slot + 1);

                this.moneyText = Economy.formatMoney(GameState.money);
            }

            break;
        case 3:
        case 4:
            this.menu.keyPressed(this.key);

            this.selection = this.menu.selected;

            // -5 or -7 gives code selection + 1, runs the state's action and remembers the row.
            if ((this.key == -5) || (this.key == -7)) {
                code = this.selection + 1;
                switch (this.state) {
                default:
                    break;
                case 1:
                case 13:
                    // Only row 0 toggles sound; turning it off stops the music at once.
                    if (this.selection == 0)
                    {
                        Engine.setSound(!Engine.isSoundOn());

                        if (!Engine.isSoundOn()) {
                            Music.stop();
                        }
                    }
                    break;
                case 6:
                case 14:
                    // The chosen row index becomes the setting.
                    Engine.setSetting(this.selection);

                    break;
                case 7:
                case 10:
                    // The slot in use is saved before switching; a slot that fails to load is
                    // reset and saved right away.
                    if (GameState.slot != -1) {
                        Engine.saveSlot(GameState.slot + 1);
                    }

                    GameState.loaded = Engine.loadSlot((GameState.slot = this.selection) + 1);

                    if (!GameState.loaded) {
                        GameState.reset();

                        Engine.saveSlot(GameState.slot + 1);
                    }
                    this.moneyText = Economy.formatMoney(GameState.money);

                    break;
                case 23:
                    // textBase is set so state 24 titles start at 58.
                    GameState.selectedIndex = (byte) this.selection;
                    GameState.started = true;

                    textBase = 58;

                    break;
                case 34:
                    // Rows below upgradeCount are upgrades found through upgradeMap; the row after
                    // them is the extra, marked by upgradeType -1. Both give code 1, which leads
                    // to 35, where the redirect below picks 35, 36 or 37.
                    if (this.selection < this.upgradeCount) {
                        this.upgradeIndex = this.upgradeMap[this.selection];

                        this.upgradeType = Economy.upgradeTypes[this.upgradeIndex];
                        code = 1;
                    }
                    else {
                        code = 1;
                        this.upgradeType = -1;
                    }
                }

                // Remembered so setMenu restores the row when this state is built again.
                this.selections[this.state] = this.selection;
            }
            else if ((this.key == -6) && (this.leftSoftKey != -1))
            {
                code = 0;
                // Going back forgets the row, so the menu opens on row 0 next time.
                this.selections[this.state] = 0;
            }break;
        case 5:
            switch (this.state) {
            case 19:
                // The editor reads keys itself: -5 or -7 stores the name with code 1, -6 gives
                // code 0 whatever the soft keys, -4 and -3 move the cursor within the name, -2 and
                // -1 step the char under it.
                switch (this.key) {
                case -7:
                case -5:
                    GameState.slotNames[GameState.slot] = this.editName;
                    code = 1;

                    break;
                case -6:
                    code = 0;
                    break;
                case -4:
                    if (this.cursorPos < this.editName.length() - 1) this.cursorPos += 1;
                    break;
                case -3:
                    if (this.cursorPos > 0) this.cursorPos -= 1;
                    break;
                case -2:
                    changeChar(this.cursorPos, 1);

                    break;
                case -1:
                    changeChar(this.cursorPos, -1);
                }
                break;
            // The splash waits for -5 or -7.
            case 21:
                if ((this.key == -5) || (this.key == -7)) {
                    code = 1;
                }
            }

        }

        // Each stored key is handled by one update only; the blink and flash counters count down
        // to 0 here.
        this.key = 0;
        if (this.titleBlink > 0) {
            this.titleBlink -= 1;
        }
        if (this.moneyFlash > 0) {
            this.moneyFlash -= 1;
        }

        if (code != -1)
        {
            // code is 0, 1 or selection + 1, so the state's row must have an entry at that index.
            this.nextState = this.nextStates[this.state][code];

            switch (this.nextState) {
            case 8:
                // With no slot chosen, going to 8 goes to slot choice 10 instead.
                if (GameState.slot == -1)
                    this.nextState = 10;
                return 1;
            case 23:
                // Coming from 8 once started goes to 47 instead of 23.
                if ((this.state == 8) && (GameState.started))
                    this.nextState = 47;
                return 1;
            case 24:
                // From menu 23, an index other than the current one leads to 32 when owned, 39
                // when affordable and 33 otherwise; the current one keeps 24.
                if ((this.state == 23) && (GameState.selectedIndex != GameState.currentIndex)) {
                    if (GameState.owned[GameState.selectedIndex])
                        this.nextState = 32;
                    else if (GameState.money >= Prices.costs[GameState.selectedIndex])
                        this.nextState = 39;
                    else
                        this.nextState = 33;
                }
                return 1;
            case 26:
                // When the viewed index is not the current one, goes back to 23.
                if (GameState.selectedIndex != GameState.currentIndex)
                    this.nextState = 23;
                return 1;
            case 27:
                // With money of -10000 or more, the next index is offered if affordable (28), else
                // the upgrade menu if anything there is affordable (34), else menu 23. Past the
                // fifth index nextCost stays 2000000000, so that test fails unless money reaches
                // it.
                if (GameState.money >= -10000) {
                    int nextCost = 2000000000;
                    int next = GameState.currentIndex + 1;

                    if (next < 5) {
                        nextCost = Prices.costs[next];
                    }

                    if (GameState.money >= nextCost)
                    {
                        GameState.selectedIndex = (byte) next;
                        this.nextState = 28;
                    }
                    else if (canAffordUpgrade()) {
                        this.nextState = 34;
                    }
                    else {
                        this.nextState = 23;
                    }
                } else {
                    // Below -10000 the game restarts; nextState keeps 27.
                    GameState.restart();
                }
                return 1;
            case 34:
                // Upgrades are for the current index; with nothing affordable the upgrade menu is
                // skipped for 24.
                GameState.selectedIndex = GameState.currentIndex;

                if (!canAffordUpgrade())
                    this.nextState = 24;
                return 1;
            case 35:
                // upgradeType -1 is the extra (37), types 3 to 6 the flag upgrades (36), and types
                // 0 to 2 stay on 35.
                if (this.upgradeType == -1)
                    this.nextState = 37;
                else if (this.upgradeType > 2) {
                    this.nextState = 36;
                }
                return 1;
            // Targets 100 and above have no row in the tables; they become other return values
            // while nextState keeps the target.
            case 100:
                return 27;
            case 101:
                return 12;
            case 102:
                // 102 returns 13 when flags[0] is set and otherwise moves on to 23.
                if (GameState.flags[0]) {
                    return 13;
                }
                this.nextState = 23;
                return 1;
            case 119:
                return 25;
            case 120:
                return 26;
            case 121:
                return 28;
            default:
                return 1;
            }

        }

        return 0;
    }

    /**
     * True when money covers the cheapest upgrade of the viewed index not yet purchased, or the
     * extra while not all extras are owned. Example: open prices 500 and 800 with money 600 gives
     * true. With nothing left, min stays 2000000000 and the result is false unless money reaches
     * that.
     */
    private static boolean canAffordUpgrade() {
        int min = 2000000000;
        for (int a = 0; a < GameState.purchased[GameState.selectedIndex].length; a++) {
            if (!GameState.purchased[GameState.selectedIndex][a]) {
                min = Math.min(Economy.upgradePrices[a], min);
            }
        }
        if (!GameState.allExtras) {
            min = Math.min(Economy.extraPrice, min);
        }
        if (GameState.money >= min)
            return true;
        return false;
    }

    /**
     * Draws the header, unless on the splash, then the content of the state type below it, each
     * under its own clip.
     */
    public final void paint(Graphics g)
    {
        Engine.selectPalette(0);
        Engine.fillBackground(g, 0);

        if (this.state != 21)
        {
            Engine.setClip(g, 0, 0, this.width, this.headerHeight);

            Engine.drawRect(g, 0, 0, this.width - 1, this.headerHeight - 1, 0x681668);

            paintIcon(g);

            // Status boxes appear once a slot is chosen: the slot name at the left, the money at
            // the right.
            if (GameState.slot != -1) {
                Engine.drawImage(g, this.statusImage, 0, 0);
                Engine.drawImageAnchored(g, this.statusImage, this.width, 0, Graphics.TOP | Graphics.RIGHT, 2);

                this.font.drawChars(g, this.font.toChars(GameState.slotNames[GameState.slot]), 0, 0, this.statusWidth, this.statusHeight - 4, 12, false);

                char[] changingtext = this.moneyText;
                if (this.moneyFlash > 0) {
                    // While moneyFlash runs, the money box changes every five ticks: moneyFlash %
                    // 10 from 9 to 5 shows the change, 4 to 0 the old amount.
                    changingtext = this.moneyFlash % 10 < 5 ? this.previousMoneyText : this.deltaText;
                }
                this.font.drawChars(g, changingtext, this.width - this.statusWidth, 0, this.statusWidth - 2, this.statusHeight - 4, 10, false);
            }

            // A title id of -1 hides the whole title bar and tile row.
            if (this.titleId != -1) {
                Engine.drawImage(g, this.titleEdgeImage, 0, this.titleY);
                int x = this.titleEdgeWidth;

                // Only titleWidth of the title image is drawn, behind the text.
                Engine.drawRegion(g, this.titleImage, x, this.titleY, 0, 0, this.titleWidth, this.titleHeight);

                // Text is hidden on odd titleBlink values, so it blinks while the count runs down
                // from 8 and stays shown at 0.
                if ((this.titleBlink & 0x1) == 0) {
                    this.font.drawString(g, this.titleId, x, this.titleY, this.titleWidth, this.titleHeight, 4, false);
                }
                x += this.titleWidth;

                // The right edge reuses the left edge image.
                Engine.drawImageAnchored(g, this.titleEdgeImage, x, this.titleY, Graphics.TOP | Graphics.LEFT, 2);
                x += this.titleEdgeWidth;

                // Tiles run along the header bottom from the title's right edge past the screen
                // width; the clip cuts what lies beyond.
                for (int i = x; i < this.width + this.tileWidth; i += this.tileWidth)
                    Engine.drawImageAnchored(g, this.tileImage, i, this.headerHeight - this.tileHeight, Graphics.TOP | Graphics.LEFT, 2);
            }
        }
        // Content is clipped to the area below the header.
        Engine.setClip(g, 0, this.headerHeight, this.width, this.height);
        switch (this.stateType)
        {
        case 0:
        case 1:
            this.panel.paint(g);
            break;
        case 2:
            this.panel.paint(g);

            this.menu.paint(g);

            break;
        case 3:
        case 4:
            this.menu.paint(g);

            break;
        case 5:
            switch (this.state) {
            case 21:
                // The splash draws over the full screen.
                Engine.setClip(g, 0, 0, this.width, this.height);

                // Rows start at (height - tile height) / 4 and step by an eighth of the distance
                // from there to the middle.
                int rowY = (this.height - Engine.getImageHeight(this.splashTile)) / 4;

                int rowStep = (this.halfHeight - rowY) / 8;

                // Pyramid of tiles, one more per row
                int i = 1;
                for (int a = 0; a < 4; a++) {
                    // Centres each row: with tiles 20 wide and halfWidth 120, row 1 starts at 110
                    // and row 2 at 100, both centred on 120.
                    int x0 = this.halfWidth - Engine.getImageWidth(this.splashTile) - (i - 2) * (Engine.getImageWidth(this.splashTile) / 2);

                    for (int b = 0; b < i; b++) {
                        Engine.drawImage(g, this.splashTile, x0, rowY);
                        x0 += Engine.getImageWidth(this.splashTile);
                    }
                    rowY += rowStep;
                    i++;
                }
                // Logo centred across, with its middle at 60% of the height.
                int logoY = this.height * 60 / 100 - Engine.getImageHeight(this.splashLogo) / 2;

                Engine.drawImage(g, this.splashLogo, (this.width - Engine.getImageWidth(this.splashLogo)) / 2, logoY);

                // The icon sits at 5% of the height here, as layout sets for state 21.
                paintIcon(g);

                break;
            case 19:
                this.menu.paint(g);

                this.editChars = this.font.toChars(this.editName);

                int textWidth = this.font.charsWidth(this.editChars);

                // The name is centred across and in the middle of the content area, with the
                // cursor image at cursorPos.
                this.font.drawWithCursor(g, this.cursorImage, this.editChars, this.halfWidth - textWidth / 2, this.contentY + (this.contentHeight - this.fontHeight) / 2, textWidth, this.cursorPos);
            }

        }
    }

    private void paintIcon(Graphics g)
    {
        Engine.drawImage(g, this.iconImage, this.iconX, this.iconY);
    }

    /**
     * Drops the text widgets and, after the splash, its images, then moves to the state chosen by
     * update; the menu is kept for setMenu to reuse.
     */
    public final void leave()
    {
        this.panel = null;
        this.textBox = null;

        switch (this.state) {
        case 21:
            this.splashLogo = null;
            this.splashTile = null;
        }

        this.state = this.nextState;
    }

    /**
     * Drops the images and widgets this screen holds and stops the music.
     */
    public final void release()
    {
        this.iconImage = null;
        this.titleImage = null;
        this.titleEdgeImage = null;
        this.tileImage = null;
        this.menu = null;
        this.panel = null;
        this.textBox = null;
        this.iconStripImage = null;
        this.cursorImage = null;
        this.iconStrip = null;

        Music.stop();
    }

    /**
     * Changes money and starts a 40-tick flash, keeping the texts paint uses: the amount before,
     * the change, and the new amount shown once the flash ends.
     */
    private void addMoney(int amount) {
        this.moneyFlash = 40;
        this.previousMoneyText = Economy.formatMoney(GameState.money);
        GameState.money += amount;
        this.deltaText = Economy.formatMoney(amount);
        this.moneyText = Economy.formatMoney(GameState.money);
    }
}
