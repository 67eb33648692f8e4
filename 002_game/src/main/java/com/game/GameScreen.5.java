package com.game;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
  implements Screen
{
  private static final int[] frameOffsets = {0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, -10, -42, 0, 0, 0, 4, 0, 4, 0, -6};
  private static final int[] bounceOffsets = {-4, -6, -7, -7, -6, -4};
  private static final int[] primarySpriteIds = {-1, 108, 108, 107, 107, 110, 110, 110, 111, 111, 112, 112, 113, 114, -1, -1, -1, -1,
      -1, -1, -1, 126, 127};
  private static final int[] secondarySpriteIds = {-1, 115, 131, 131, 115, 116, 117, 116, 117, 119, 120, 119, 115, 119, 118, 134, 116,
      116, 125, 122, 121, 133, 123, 124};
  private static final byte[] iconIndex = {0, 11, 4, 4, 10, 6, 6, 7, 5, 3, 9, 5, 10, 5, 14, 8, 6, 6, 2, 17, 16, 3, 1, 0};
  private static final int[] spriteGroups = {-1, 1, 1, 2, 2, 3, 3, 3, 4, 4, 5, 5, 0, 6, -1, -1, -1, -1, -1, -1, -1};
  private static final int[] itemCodes = {105, 106, 107, 108, 109, 110, 111, 112, 113, 115, 117, 119, 0, 114, 116, 118, 120};
  private static final int[] eventIntervalTable = {60, 120, 320, 640, 1280, 60, 120, 320, 640, 1280, 68, 136, 272, 544, 1088, 68, 136,
      272, 544, 1088, 52, 104, 208, 416, 832, 80, 120, 320, 640, 1280, 200, 400, 800, 1600, 3200, 5, 10, 20, 40,
      80};
  private boolean loaded;
  private boolean active;
  private int state;
  private Image imageBackground;
  private Image overlayImage;
  private Image panelImage;
  private Border[][] cellGrid2;
  private Border iconSprites;
  private Image barImage;
  private int cursor;
  protected static int columns;
  protected static int mapHeight;
  protected static int cellWidth;
  protected static int cellHeight;
  protected static int gameTickCount;
  protected static int frameCounter;
  private int leftCount;
  private int minRow;
  protected static byte[] cellTypes;
  protected static byte[] cellData;
  protected static byte[][] cellLayers;
  private int originX;
  private int originY;
  private int activeEventCount;
  private int bonusPos;
  private int bonusSide;
  private int altY;
  private int altX;
  private Vector cellList;
  private Vector cards;
  private static short[] tileMap;
  private boolean flagHidden;
  private byte[] bufferA;
  private byte difficultyLevel;
  private int currentLevelIndex;
  private char[] message;

  /**
   * Marks the first tile with that id and returns its position in cellList, or -1.
   */
  private int markSlot(int tileId, boolean marked)
  {
    int count = this.cellList.size();
    for (int j = 0; j < count; j++)
    {
      if (((Tile)this.cellList.elementAt(j)).id == tileId)
      {
        ((Tile)this.cellList.elementAt(j)).marked = marked;
        return j;
      }
    }
    return -1;
  }

  private int findEntity(int type, int column, int row)
  {
    int cellIndex = column + row * columns;
    // keep the high byte of the map word, replace the low byte with the new type
    short word = (short)((tileMap[cellIndex] & 0xFF00) + type);
    // The map word is rewritten even when no tile at that cell is found. type must fit in 8 bits,
    // or it spills into the kept high byte.
    tileMap[cellIndex] = word;
    int count = this.cellList.size();
    for (int k = 0; k < count; k++)
    {
      if ((((Tile)this.cellList.elementAt(k)).column == column) && (((Tile)this.cellList.elementAt(k)).row == row))
      {
        ((Tile)this.cellList.elementAt(k)).type = type;
        ((Tile)this.cellList.elementAt(k)).changed = true;
        ((Tile)this.cellList.elementAt(k)).marked = true;
        applyBonus(type);
        // Returns the tile id, not its position in cellList.
        return ((Tile)this.cellList.elementAt(k)).id;
      }
    }
    return -1;
  }

  private int findCell(int column, int row, int variant, int unused, boolean marked)
  {
    int count = this.cellList.size();
    for (int k = 0; k < count; k++)
    {
      if ((((Tile)this.cellList.elementAt(k)).column == column) && (((Tile)this.cellList.elementAt(k)).row == row)
          && (((Tile)this.cellList.elementAt(k)).type == 21) && (((Tile)this.cellList.elementAt(k)).variant == variant))
      {
        ((Tile)this.cellList.elementAt(k)).marked = marked;
        // Returns the position in cellList, not the id. Only type 21 tiles with the given variant
        // match, and the unused argument is ignored.
        return k;
      }
    }
    return -1;
  }

  private int lookupTile(int type, int tileId)
  {
    int count = this.cellList.size();
    for (int j = 0; j < count; j++)
    {
      if (((Tile)this.cellList.elementAt(j)).id == tileId)
      {
        ((Tile)this.cellList.elementAt(j)).type = type;
        ((Tile)this.cellList.elementAt(j)).changed = true;
        ((Tile)this.cellList.elementAt(j)).marked = true;
        applyBonus(type);
        return ((Tile)this.cellList.elementAt(j)).id;
      }
    }
    return -1;
  }

  private void buildDeck(boolean loadOnly, byte[][] savedCards, byte[] counts, boolean[] alternates)
  {
    byte[] countsCopy = counts;
    byte[][] savedCopy = savedCards;
    int total = 0;
    int extraCount = 0;
    for (int m = 0; m < 5; m++)
      total += countsCopy[m];
    // The steps below must fill every slot. The sum of counts[0..4] has to equal the saved cards
    // plus the kind 8, 10 and 9 cards added here, or a null entry is left for the loop that reads
    // kinds.
    byte[][] deck = new byte[total][];
    int n;
    for (n = 0; n < savedCopy.length; n++)
    {
      // Saved arrays are reused, not copied, so remapping kinds 0 to 11, 3 to 8 and 4 to 7 also
      // changes the caller's savedCards.
      deck[n] = savedCopy[n];
      if (deck[n][0] == 0)
        deck[n][0] = 11;
      if (deck[n][0] == 3)
      {
        deck[n][0] = 8;
        extraCount++;
      }
      if (deck[n][0] == 4)
        deck[n][0] = 7;
    }

    // Saved kind 3 cards count toward counts[3], so only the shortfall is created as new kind 8
    // cards.
    if (extraCount != countsCopy[3])
    {
      for (int m = extraCount; m < countsCopy[3]; m++)
      {
        deck[n] = new byte[5];
        deck[n][0] = 8;
        deck[n][1] = 3;
        n++;
      }
    }

    for (int m = 0; m < countsCopy[1]; m++)
    {
      deck[n] = new byte[5];
      deck[n][0] = 10;
      deck[n][1] = 1;
      n++;
    }

    for (int m = 0; m < countsCopy[2]; m++)
    {
      deck[n] = new byte[5];
      deck[n][0] = 9;
      deck[n][1] = 1;
      n++;
    }

    byte[][] cardList = deck;
    for (int m = 0; m < cardList.length; m++)
    {
      byte kind = cardList[m][0];
      byte cellX = cardList[m][2];
      byte cellY = cardList[m][3];
      int cellIndex = cellX + cellY * columns;
      boolean flag = cardList[m][4] == 1;
      // After remapping, kind must be 7..11, because alternates is indexed by kind - 7.
      boolean alternate = alternates[kind - 7];
      // For example, kind 9 uses itemCodes[9] and score event 7, while an alternate kind 9 uses
      // itemCodes[14] and event 12.
      int itemIndex = kind + (alternate ? 5 : 0);
      int scoreIndex = kind - 7 + 5 + (alternate ? 5 : 0);
      // Each kind cycles through variants 0, 1 and 2. One Border per kind and variant is built on
      // first use and reused after that. bufferA advances even when loadOnly is true.
      byte variant = bufferA[kind];
      if (cellGrid2[kind][variant] == null)
        cellGrid2[kind][variant] = new Border(createSpriteImage(Resources.readRecordBytes(itemCodes[itemIndex], 23), bufferA[kind]), cardList[m][1], 1);
      if (!loadOnly)
      {
        switch (kind)
        {
        case 7:
          regionAt(cellX, cellY);
          // A cellData byte carries two parts, value / 12 and value % 12. For example, 130 gives
          // 10 and 10.
          placeTile((cellData[cellIndex] & 0xFF) / 12, 18, cellX, cellY);
          placeTile((cellData[cellIndex] & 0xFF) / 12, 23, cellX, cellY);
          break;
        case 8:
          int freeCell8;
          // Kinds 8, 9 and 10 move to the cell findFreeOfColor reports. On -1 they stay at the
          // saved position.
          if ((freeCell8 = findFreeOfColor(15)) != -1)
          {
            cellX = (byte)(freeCell8 % columns);
            cellY = (byte)(freeCell8 / columns);
          }
          break;
        case 9:
          int freeCell9;
          if ((freeCell9 = findFreeOfColor(14)) != -1)
          {
            cellX = (byte)(freeCell9 % columns);
            cellY = (byte)(freeCell9 / columns);
          }
          break;
        case 10:
          int freeCell10;
          if ((freeCell10 = findFreeOfColor(16)) != -1)
          {
            cellX = (byte)(freeCell10 % columns);
            cellY = (byte)(freeCell10 / columns);
          }
          break;
        case 11:
          regionAt(cellX, cellY);
          placeTile((cellData[cellIndex] & 0xFF) / 12, 21, cellX, cellY);
          break;
        default:
          break;
        }
        cards.addElement(new Mover(this, kind, alternate, cellX, cellY, flag));
        addScore(scoreIndex);
      }
      bufferA[kind]++;
      bufferA[kind] %= 3;
    }

    if (!loadOnly)
    {
      int cellCount = columns * mapHeight;
      for (int m = 0; m < cellCount; m++)
      {
        // Once all cards are placed, every cell whose low part is 10 gets a type 15 tile.
        int cellKind = (cellData[m] & 0xFF) % 12;
        byte[] cellBytes = cellData;
        if (cellKind == 10)
        {
          int col = m % columns;
          int row = m / columns;
          placeTile((cellData[m] & 0xFF) / 12, 15, col, row);
        }
      }
    }
  }

  private int findCard(byte kind, byte owner, boolean matchOwner)
  {
    int count = this.cards.size();
    for (int k = 0; k < count; k++)
    {
      if (matchOwner)
      {
        // A card is free when it has no task (-1) and is not busy. The first free card is
        // returned.
        if ((((Mover)this.cards.elementAt(k)).kind == kind) && (((Mover)this.cards.elementAt(k)).task == -1)
            && !((Mover)this.cards.elementAt(k)).busy && (((Mover)this.cards.elementAt(k)).owner == owner))
          return k;
      }
      else if ((((Mover)this.cards.elementAt(k)).kind == kind) && (((Mover)this.cards.elementAt(k)).task == -1)
          && !((Mover)this.cards.elementAt(k)).busy)
      {
        return k;
      }
    }
    return -1;
  }

  private int findLinkedCard(int tileId)
  {
    int count = this.cards.size();
    for (int k = 0; k < count; k++)
    {
      if (((Mover)this.cards.elementAt(k)).targetId == tileId && ((Mover)this.cards.elementAt(k)).busy)
        return k;
    }
    return -1;
  }

  private boolean hasHeldCard(int owner)
  {
    int count = this.cards.size();
    for (int k = 0; k < count; k++)
    {
      if (((Mover)this.cards.elementAt(k)).holding && ((Mover)this.cards.elementAt(k)).owner == owner)
        return true;
    }
    return false;
  }

  private boolean findJumpCard(int owner)
  {
    int count = this.cards.size();
    for (int k = 0; k < count; k++)
    {
      if (((Mover)this.cards.elementAt(k)).jumping && ((Mover)this.cards.elementAt(k)).owner == owner)
      {
        // Besides the result, this records whether the first jumping card of that owner is an
        // alternate.
        this.flagHidden = ((Mover)this.cards.elementAt(k)).alternate;
        return true;
      }
    }
    return false;
  }

  private boolean placeEmployee(int x, int y, int tileIndex, int cardIndex)
  {
    int tileType = ((Tile)this.cellList.elementAt(tileIndex)).type;
    int spot;
    // high word: cell index, low word: facing direction
    if ((spot = neighborMatch(x, y, 6)) != -1)
    {
      int direction;
      // The card is flipped only for directions 1 and 2.
      if ((direction = spot & 0xFFFF) != 2 && direction != 1)
        ((Mover)this.cards.elementAt(cardIndex)).flipped = false;
      else
        ((Mover)this.cards.elementAt(cardIndex)).flipped = true;
      // The old cell is released before cellX and cellY are overwritten, because the old
      // coordinates are gone afterwards.
      releaseCell(((Mover)this.cards.elementAt(cardIndex)).cellX, ((Mover)this.cards.elementAt(cardIndex)).cellY);
      ((Mover)this.cards.elementAt(cardIndex)).cellX = (byte)((spot >> 16 & 0xFFFF) % columns);
      ((Mover)this.cards.elementAt(cardIndex)).cellY = (byte)((spot >> 16 & 0xFFFF) / columns);
      ((Mover)this.cards.elementAt(cardIndex)).targetId = ((Tile)this.cellList.elementAt(tileIndex)).id;
      ((Mover)this.cards.elementAt(cardIndex)).task = tileType;
      ((Mover)this.cards.elementAt(cardIndex)).progress = 1000;
      boolean alternate = ((Mover)this.cards.elementAt(cardIndex)).alternate;
      // Each alternate card reads eventWeightTable 15 entries further on than the normal one, e.g.
      // 9 becomes 24 and 0 becomes 15. Types without a case here, such as 2, 14 and 15, keep
      // whatever duration the card already had.
      switch (tileType)
      {
      case 1:
        if (alternate)
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[24]);
        else
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[9]);
        break;
      case 3:
        if (alternate)
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[15]);
        else
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[0]);
        break;
      case 4:
        if (alternate)
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[27]);
        else
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[12]);
        break;
      case 5:
        if (alternate)
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[51]);
        else
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[36]);
        break;
      case 6:
        if (alternate)
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[45]);
        else
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[30]);
        break;
      case 7:
        if (alternate)
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[57]);
        else
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[42]);
        break;
      case 8:
        if (alternate)
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[45]);
        else
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[30]);
        break;
      case 9:
        if (alternate)
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[54]);
        else
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[39]);
        // Types 9 and 10 also charge a score event when the task starts.
        addScore(1);
        break;
      case 10:
        if (alternate)
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[21]);
        else
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[6]);
        addScore(2);
        break;
      case 11:
        if (alternate)
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[48]);
        else
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[33]);
        break;
      case 12:
        if (alternate)
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[27]);
        else
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[12]);
        break;
      case 13:
        if (alternate)
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[48]);
        else
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[33]);
        break;
      case 16:
        if (alternate)
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[54]);
        else
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[39]);
        break;
      case 17:
        if (alternate)
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[54]);
        else
          ((Mover)this.cards.elementAt(cardIndex)).duration = frameDuration(eventWeightTable[39]);
        break;
      default:
        break;
      }

      ((Tile)this.cellList.elementAt(tileIndex)).marked = false;
      return true;
    }
    System.out.println("*************************************************************");
    System.out.println("!! PutEmployeAction()... IMPOSIBLE DE TROUVER UN EMPLACEMENT " + x + "." + y);
    System.out.println("*************************************************************");
    return false;
  }

  private void drawBar(Graphics graphics, int x, int y, int iconType, int value, boolean centered, boolean unflipped)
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
    if (unflipped)
    {
      GameUtil.drawRegion(graphics, barImage, x, top, 0, 0, barWidth, barHeight, 0);
      GameUtil.drawRegion(graphics, barImage, x, top + (barHeight - fill), barWidth, barHeight - fill, barWidth, barHeight, 0);
    }
    else
    {
      GameUtil.drawRegion(graphics, barImage, x, top, 0, 0, barWidth, barHeight, 2);
      GameUtil.drawRegion(graphics, barImage, x, top + (barHeight - fill), barWidth, barHeight - fill, barWidth, barHeight, 2);
    }
    byte icon = iconIndex[iconType];
    // blink the icon
    if ((this.activeEventCount & 0x7) < 4)
      iconSprites.drawFrame(graphics, icon, x + 1, top + 1);
  }

  private void drawMeter(Graphics graphics, int iconType, int value)
  {
    int left = originX - cellWidth / 2;
    int top = originY - frameCounter + cellHeight / 2;
    int right = left + cellWidth / 2;
    int stepX = cellWidth / 2;
    int stepY = cellHeight / 2 + 1;
    int side = 0;
    int pos = 0;
    if (iconType == 14)
    {
      side = bonusSide;
      pos = bonusPos;
    }
    else if ((iconType == 13) || (iconType == 11) || (iconType == 12))
    {
      side = altX;
      pos = altY;
    }
    int cellX;
    int cellY;
    // Side 0 steps right and down from leftCount, and the other side steps left and down from
    // minRow, half a cell per position.
    if (side == 0)
    {
      int offset = pos - leftCount;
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
    int centerX = cellX + (gameTickCount >> 1);
    // This adds half of frameCounter, rounded up; for example, 31 gives 31 - 15 = 16.
    int centerY = cellY + frameCounter - frameCounter * 50 / 100;
    int drawX = centerX - (barWidth >> 1);
    int drawY = centerY - (barHeight >> 1);
    GameUtil.drawClip(graphics, barImage, drawX, drawY, 0, 0, barWidth, barHeight);
    int fill = barHeight * value / 1000;
    GameUtil.drawClip(graphics, barImage, drawX, drawY + (barHeight - fill), barWidth, barHeight - fill, barWidth, barHeight);
    byte icon = iconIndex[iconType];
    // This is the same blink as in drawBar: the icon shows for 4 of every 8 values of
    // activeEventCount.
    if ((this.activeEventCount & 0x7) < 4)
      iconSprites.drawFrame(graphics, icon, drawX + 1, drawY + 1);
  }

  private void addScore(int eventType)
  {
    int index = -1;
    switch (eventType)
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

    // eventDelayTable holds five entries per event type, one per difficulty level, so
    // difficultyLevel must stay in 0..4. The entry is subtracted. eventType must be 0..14, since
    // any other value leaves index at -1.
    int amount = -eventDelayTable[eventType * 5 + difficultyLevel];
    this.currentLevelIndex += amount;
    this.message = LevelLoader.numberText(this.currentLevelIndex);
    GameState.achievements[index] += amount;
  }

  private void addBonus(int eventType, int percent)
  {
    int index;
    if (eventType == 7)
    {
      // Event type 7 uses the percentage as given; every other type is rounded.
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

    // Five entries per event type, one per difficulty level. For example, eventType 1 at
    // difficulty 2 with percent 45 rounds to 60, giving 320 * 60 / 100 = 192.
    int amount = eventIntervalTable[eventType * 5 + difficultyLevel] * percent / 100;
    this.currentLevelIndex += amount;
    this.message = LevelLoader.numberText(this.currentLevelIndex);
    GameState.achievements[index] += amount;
  }

  private static void applyBonus(int type)
  {
    switch (type)
    {
    // Only types 1, 6, 7 and 10 add to statistics; every other type adds nothing.
    case 1:
      GameState.statistics[4] += CostData.costs[13];
      return;
    case 6:
      GameState.statistics[5] += CostData.costs[14];
      return;
    case 7:
      GameState.statistics[6] += CostData.costs[14];
      return;
    case 10:
      GameState.statistics[7] += CostData.costs[14];
      break;
    default:
      break;
    }
  }
}
