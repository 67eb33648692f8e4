package com.game;

/**
 * An actor that steps through one 13-byte row of the sequence table, plus static helpers that keep
 * one record per RMS store.
 */
public class Actor
{
    boolean alive;
    byte side;
    boolean turnLeft;
    byte pathStep;
    int tableOffset;
    int tickCounter;
    int turnLength;
    int turnTimer;
    int stepIndex;
    byte lastTile;
    int lastCell;
    byte lastAction;
    byte cellCol;
    byte cellRow;
    byte animFrame;
    int hitCount;
    int missCount;
    boolean attacking;
    boolean charging;
    byte moveCount;
    byte pendingAction;
    boolean fleeing;
    int bonus;
    int cooldown;
    int energy;
    int morale;
    byte cursor;
    int pieceSlot;
    boolean shielded;
    byte targetId;
    boolean stunned;
    boolean guarding;
    byte rank;
    boolean frozen;
    boolean blinded;
    GameScreen screen;

    /**
     * Leaves every field at its default, so alive is false and update does nothing until the actor
     * is set up.
     */
    protected Actor(GameScreen screen)
    {
        this.screen = screen;
    }

    Actor(GameScreen screen, byte side, byte col, byte row, int morale)
    {
        // this initializer seeds an actor with a random sequence row, morale, and cleared status flags
        this.screen = screen;
        alive = true;
        pathStep = 0;
        this.side = side;

        // Each row is 13 bytes: byte 0 is the turn length, and step kinds are read at tableOffset
        // + stepIndex + 1. A random row of 3 gives offset 39.
        tableOffset = GameUtil.randomInt(col - 1, row - 1) * 13;
        turnLength = GameScreen.getMusicData()[tableOffset];

        tickCounter = 0;
        stepIndex = 0;
        lastTile = -1;
        // Starting the timer at the turn length makes the first update read a step at once.
        turnTimer = turnLength;
        lastCell = -1;

        lastAction = -1;
        animFrame = 0;
        pendingAction = -1;
        moveCount = 0;
        hitCount = 0;
        missCount = 0;
        bonus = 0;
        cooldown = 0;
        energy = 8;  // default energy value
        this.morale = morale;
        // The cursor takes the side's current counter. When the incremented counter reaches the
        // side's limit, both wrap to 0.
        cursor = GameScreen.getBufferA(screen)[side];
        GameScreen.getBufferA(screen)[side]++;
        if(GameScreen.getBufferA(screen)[side] >= GameScreen.getBufferB(screen)[side])
        {
            GameScreen.getBufferA(screen)[side] = 0;
            cursor = 0;
        }

        turnLeft = false;
        attacking = false;
        fleeing = false;
        stunned = false;
        guarding = false;
        charging = false;
        shielded = false;
        frozen = false;
        blinded = false;

        targetId = -1;
        pieceSlot = -1;

        // The second increment modulo 3 leaves a non-negative counter in 0..2 after construction.
        GameScreen.getBufferA(screen)[side]++;
        GameScreen.getBufferA(screen)[side] %= 3;
    }

    /**
     * Runs once per update. A dead actor returns at once and stops counting ticks.
     */
    final void update()
    {
        if(!alive)
            return;
        // With no status flag set, morale at or below 0 ends the actor.
        if(!attacking && !fleeing && !stunned && !frozen && !shielded && !guarding && !charging && morale <= 0)
        {
            alive = false;
            return;
        }
        // For actions 2 and 4 the timer is held at 0 while the target still qualifies, so the
        // actor stays on that step.
        if(lastAction == 2)
        {
            if(GameScreen.checkHeldCard(screen, (int)targetId))
                turnTimer = 0;
        } else
        if(lastAction == 4 && GameScreen.isPassableAt(screen, targetId))
            turnTimer = 0;
        if(turnTimer >= turnLength)
        {
            turnTimer = 0;
            byte kind;
            // Step kind 7 ends the sequence and the actor.
            if((kind = GameScreen.getMusicData()[tableOffset + stepIndex + 1]) == 7 || !alive)
            {
                alive = false;
                return;
            }
            boolean flag = true;
            // While a status flag is set, the last kind is repeated and stepIndex does not
            // advance.
            if(attacking || fleeing || guarding || stunned || shielded)
            {
                kind = lastTile;
                flag = false;
            }
            // Kind 5 claims the screen-wide busy flag, so only one actor charges at a time.
            if(kind == 5 && !GameScreen.isGameOver(screen) && !shielded)
            {
                int cell;
                if((cell = GameScreen.resolveIndex(screen, this, side, kind, lastCell)) != -1)
                {
                    moveCount = 1;
                    cellCol = (byte)(cell % GameScreen.columns);
                    cellRow = (byte)(cell / GameScreen.columns);
                    lastCell = cell;
                    lastAction = kind;
                    lastTile = kind;
                    pendingAction = -1;
                    targetId = GameScreen.readRegion(screen, cellCol, cellRow);
                    charging = true;
                    GameScreen.setGameOver(screen, true);
                    // Up to three chances are rolled in turn. The first that succeeds shields the
                    // actor with its own sound and effect id.
                    if(!shielded)
                        if(GameUtil.randomInt(0, 100) < 7)
                        {
                            shielded = true;
                            GameScreen.setX(screen, 13);
                            // The tile code, read unsigned, packs two values: code / 12 goes to
                            // the effect and code % 12 is the tile type. A code of 50 gives 4 and
                            // 2.
                            GameScreen.moveCell(screen, targetId, (GameScreen.cellCodes[cell] & 0xff) / 12, 13, cellCol, cellRow);
                        } else
                        if(GameUtil.randomInt(0, 100) < 7)
                        {
                            shielded = true;
                            GameScreen.setX(screen, 11);
                            GameScreen.moveCell(screen, targetId, (GameScreen.cellCodes[cell] & 0xff) / 12, 11, cellCol, cellRow);
                        } else
                        if(GameUtil.randomInt(0, 100) < 7)
                        {
                            shielded = true;
                            GameScreen.setX(screen, 12);
                            GameScreen.moveCell(screen, targetId, (GameScreen.cellCodes[cell] & 0xff) / 12, 12, cellCol, cellRow);
                        }
                }
            } else
            if(kind == 5 && !charging)
            {
                flag = false;
                turnTimer = 0;
                moveCount++;
                if(!shielded && pendingAction != 0)
                {
                    pendingAction = 5;
                    cooldown = 16;
                    morale = LevelLoader.clampPercent(morale, -5);
                }
            }
            // A new kind starts a fresh target search and restarts moveCount at 1.
            if(kind != lastTile)
            {
                moveCount = 1;
                lastTile = kind;
                int cell1;
                if((cell1 = GameScreen.findCell(screen, this, side, kind, lastCell)) != -1)
                {
                    cellCol = (byte)(cell1 % GameScreen.columns);
                    cellRow = (byte)(cell1 / GameScreen.columns);
                    lastCell = cell1;
                    lastAction = kind;
                    pendingAction = -1;
                    targetId = GameScreen.readRegion(screen, cellCol, cellRow);
                    // Leaving a charge releases the busy flag, except when shielded, which keeps
                    // it held.
                    if(charging && !shielded)
                    {
                        charging = false;
                        GameScreen.setGameOver(screen, false);
                    }
                    // Kind 0 keeps the previous turn direction.
                    if(kind != 0)
                        turnLeft = GameUtil.randomInt(0, 1) == 0;
                    if(kind == 1)
                    {
                        if(GameScreen.activateItem(screen, targetId))
                        {
                            morale = LevelLoader.clampPercent(morale, 20);
                            pendingAction = 6;
                            GameScreen.redrawCell(screen, side, morale);
                        } else
                        {
                            morale = LevelLoader.clampPercent(morale, -20);
                        }
                    } else
                    if(kind == 6)
                    {
                        int cell2;
                        if((GameUtil.randomInt(0, 100) < 12) && ((cell2 = GameScreen.findTile(screen, cellCol, cellRow, 6)) != -1))
                        {
                            pendingAction = 1;
                            cooldown = 16;
                            guarding = true;
                            GameScreen.moveCell(screen, targetId, (GameScreen.cellCodes[cell1] & 0xff) / 12, 10, cellCol, cellRow);
                            morale = LevelLoader.clampPercent(morale, -20);
                        }
                    } else
                    if(kind == 2)
                    {
                        if(GameScreen.checkHeldCard(screen, (int)targetId))
                            morale = LevelLoader.clampPercent(morale, GameScreen.getDirectionTable()[89]);
                    } else
                    if(kind == 4 && GameScreen.isPassableAt(screen, targetId))
                        if(GameScreen.isLocked(screen))
                            morale = LevelLoader.clampPercent(morale, GameScreen.getDirectionTable()[65]);
                        else
                            morale = LevelLoader.clampPercent(morale, GameScreen.getDirectionTable()[62]);
                    int type;

                    // The tile type is the code modulo 12, as in the example above.
                    switch(type = (GameScreen.cellCodes[cell1] & 0xff) % 12)
                    {
                    case 4:
                        if(side == 4)
                        {
                            GameScreen.moveCell(screen, targetId, (GameScreen.cellCodes[cell1] & 0xff) / 12, 8, cellCol, cellRow);
                            animFrame = 5;
                            stunned = true;
                        }
                        break;

                    case 2:
                        // Side 4 always triggers the event; other sides trigger it only on the 20
                        // roll.
                        if(side == 4)
                        {
                            if(GameScreen.tryPush(screen, this))
                                ;
                        } else
                        if(GameUtil.randomInt(0, 100) < 20)
                            GameScreen.tryPush(screen, this);
                        break;

                    case 7:
                        if(GameUtil.randomInt(0, 100) < 11)
                        {
                            animFrame = 7;
                            attacking = true;
                            GameScreen.moveCell(screen, targetId, (GameScreen.cellCodes[cell1] & 0xff) / 12, 5, cellCol, cellRow);
                        }
                        break;
                    }
                } else
                {
                    // With no target of this kind, the actor falls back to a kind 3 target and,
                    // unless shielded, loses 10 morale.
                    turnTimer = 0;
                    lastTile = -1;
                    int cell3;
                    if(!shielded && (cell3 = GameScreen.findCell(screen, this, side, (byte)3, lastCell)) != -1)
                    {
                        cellCol = (byte)(cell3 % GameScreen.columns);
                        cellRow = (byte)(cell3 / GameScreen.columns);
                        lastCell = cell3;
                        lastAction = 3;
                        pendingAction = -1;
                        targetId = GameScreen.readRegion(screen, cellCol, cellRow);
                    }
                    moveCount++;
                    if(!shielded)
                    {
                        if(pendingAction != 0)
                        {
                            pendingAction = 5;
                            cooldown = 16;
                        }
                        morale = LevelLoader.clampPercent(morale, -10);
                    }
                }
            } else
            if(flag && !attacking && !fleeing && !guarding && !stunned && !shielded && stepIndex < 13)
                stepIndex++;
        }
        if(!attacking && !fleeing && !stunned)
            animFrame = (byte)(4 - morale / 21);
        // tickCounter is checked before it is incremented, so turnTimer rises on the 16th update
        // and every 15th after that. turnLength counts these ticks.
        if(tickCounter > 14)
        {
            tickCounter = 0;
            turnTimer++;
            GameScreen.updateUnit(screen, this);
        }
        tickCounter++;
    }

    public Actor()
    {
    }
    /**
     * A size of 0 is rejected. Only a store with at least one record counts as existing, so an
     * empty store gets a zeroed record appended.
     */
    public static int createRecord(String s, int i)
    {
        // add a zeroed record of the given size to a new RMS store; returns 1=created, 0=exists, -1=error
        if(i == 0)
            return -1;
        if(storeExists(s))
            return 0;
        byte data[] = new byte[i];
        javax.microedition.rms.RecordStore recordstore = null;
        try
        {
            (recordstore = javax.microedition.rms.RecordStore.openRecordStore(s, true)).addRecord(data, 0, i);
            recordstore.closeRecordStore();
            return 1;
        }
        catch(Exception recordstoreexception)
        {
            closeStore(recordstore);
            return -1;
        }
    }
    /**
     * Opening with create set to false throws when the store is missing, which reports false.
     */
    public static boolean storeExists(String s)
    {
        // returns true if the named RMS store already has at least one record
        boolean flag = true;
        try
        {
            javax.microedition.rms.RecordStore recordstore;
            if((recordstore = javax.microedition.rms.RecordStore.openRecordStore(s, false)).getNumRecords() == 0)
                flag = false;
            recordstore.closeRecordStore();
        }
        catch(Exception recordstoreexception)
        {
            return false;
        }
        if(flag == false)
            return false;
        else
            return true;
    }
    /**
     * Replaces record 1, the first id RMS hands out, and the new data may differ in length. A null
     * array also returns false.
     */
    public static boolean writeRecord(String s, byte data[])
    {
        // update the first record in the named RMS store with the given bytes
        if(!storeExists(s))
            return false;
        javax.microedition.rms.RecordStore recordstore = null;
        try
        {
            (recordstore = javax.microedition.rms.RecordStore.openRecordStore(s, false)).setRecord(1, data, 0, data.length);
            recordstore.closeRecordStore();
            return true;
        }
        catch(Exception e)
        {
            closeStore(recordstore);
            return false;
        }
    }
    /**
     * Returns null when the store is missing or empty, or when the read fails.
     */
    public static byte[] readRecord(String s)
    {
        // return the first record bytes from the named RMS store
        if(!storeExists(s))
            return null;
        byte data[] = null;
        javax.microedition.rms.RecordStore recordstore = null;
        try
        {
            data = (recordstore = javax.microedition.rms.RecordStore.openRecordStore(s, false)).getRecord(1);
            recordstore.closeRecordStore();
            return data;
        }
        catch(Exception e)
        {
            closeStore(recordstore);
            return null;
        }
    }
    /**
     * Closes a store that a failed read or write left open; null, or a store already closed, is
     * left as it is.
     */
    private static void closeStore(javax.microedition.rms.RecordStore recordstore)
    {
        try
        {
            recordstore.closeRecordStore();
        }
        catch(Exception e)
        {
        }
    }
}
