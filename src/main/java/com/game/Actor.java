/*
 * Simulates one guest that works through a row of a shared sequence table, plus static helpers
 * that keep one byte record in a named MIDP record store. Each update call counts ticks, and
 * roughly every 15 calls it raises turnTimer and lets the screen refresh the unit. When turnTimer
 * reaches turnLength, the actor reads its next step kind, asks GameScreen for a cell of that kind,
 * moves there and changes its morale, icons and status flags. A status flag freezes the sequence,
 * and morale at or below 0 with no flag set ends the actor. writeRecord and readRecord address
 * record 1 of a store, and each of the record helpers closes the store on failure through
 * closeStore.
 */
package com.game;

public class Actor
{
    boolean alive;
    byte guestKind;
    boolean turnLeft;
    byte pathStep;
    /**
     * Start of this actor's 13-entry row in GameScreen's sequence data. Entry 0 holds the turn
     * length, and step kinds are read at tableOffset + stepIndex + 1.
     */
    int tableOffset;
    /**
     * Counts update calls. Each time it passes 14 it restarts and turnTimer gains one.
     */
    int tickCounter;
    int turnLength;
    /**
     * Turns spent on the current step. A new step is read once this reaches turnLength, and
     * setting it to 0 holds the actor for another full turn length.
     */
    int turnTimer;
    int stepIndex;
    /**
     * Kind of the last step taken, or -1 for none. A read kind equal to it means stay, so setting
     * it to -1 forces the next read to search for a cell again.
     */
    byte previousStep;
    /**
     * Cell index of the current position, -1 before the first move. It is passed to the cell
     * finders.
     */
    int lastCell;
    byte currentStep;
    byte cellCol;
    byte cellRow;
    byte statusIcon;
    int blinkTimer;
    int animIndex;
    boolean drunk;
    boolean inToilet;
    byte moveCount;
    byte moodIcon;
    boolean quarrelling;
    int statusBlink;
    int moodBlink;
    int animTick;
    int morale;
    byte variant;
    int tileId;
    boolean blocking;
    byte zone;
    boolean excited;
    boolean atCloakroom;
    byte rank;
    boolean fighting;
    boolean fightShown;
    GameScreen screen;

    protected Actor(GameScreen screen)
    {
        this.screen = screen;
    }

    Actor(GameScreen screen, byte guestKind, byte firstRow, byte lastRow, int morale)
    {
        // this initializer seeds an actor with a random sequence row, morale, and cleared status flags
        this.screen = screen;
        alive = true;
        pathStep = 0;
        this.guestKind = guestKind;

        // Picks a random row between firstRow and lastRow, counted from 1, and scales it by the
        // 13-entry row width, so choosing the third row gives offset 26.
        tableOffset = GameUtil.randomInt(firstRow - 1, lastRow - 1) * 13;
        turnLength = GameScreen.getSequenceData()[tableOffset];

        tickCounter = 0;
        stepIndex = 0;
        previousStep = -1;
        // Starting turnTimer at turnLength makes the first update read a step at once.
        turnTimer = turnLength;
        lastCell = -1;

        currentStep = -1;
        statusIcon = 0;
        moodIcon = -1;
        moveCount = 0;
        blinkTimer = 0;
        animIndex = 0;
        statusBlink = 0;
        moodBlink = 0;
        animTick = 8;  // starting animation tick
        this.morale = morale;
        // The variant takes the guest kind's current counter. When the incremented counter reaches
        // the kind's limit, both wrap to 0.
        variant = GameScreen.getSpriteVariants(screen)[guestKind];
        GameScreen.getSpriteVariants(screen)[guestKind]++;
        if(GameScreen.getSpriteVariants(screen)[guestKind] >= GameScreen.getVariantCounts(screen)[guestKind])
        {
            GameScreen.getSpriteVariants(screen)[guestKind] = 0;
            variant = 0;
        }

        turnLeft = false;
        drunk = false;
        quarrelling = false;
        excited = false;
        atCloakroom = false;
        inToilet = false;
        blocking = false;
        fighting = false;
        fightShown = false;

        zone = -1;
        tileId = -1;

        // The counter is bumped again and reduced modulo 3, so it stays between 0 and 2 whatever
        // the limit. A counter of 1 with limit 4 gives variant 1 and leaves the counter at 0.
        GameScreen.getSpriteVariants(screen)[guestKind]++;
        GameScreen.getSpriteVariants(screen)[guestKind] %= 3;
    }

    final void update()
    {
        if(!alive)
            return;
        // An actor with no status flag and morale at or below 0 dies here, before any movement.
        if(!drunk && !quarrelling && !excited && !fighting && !blocking && !atCloakroom && !inToilet && morale <= 0)
        {
            alive = false;
            return;
        }
        // While a step 2 actor's zone is boosted, or a step 4 actor has a dancer in its zone,
        // turnTimer is held at 0 so the actor stays on that step.
        if(currentStep == 2)
        {
            if(GameScreen.isZoneBoosted(screen, zone))
                turnTimer = 0;
        } else
        if(currentStep == 4 && GameScreen.isDancerInZone(screen, zone))
            turnTimer = 0;
        if(turnTimer >= turnLength)
        {
            turnTimer = 0;
            byte kind;
            // Kind 7 ends the sequence and removes the actor.
            if((kind = GameScreen.getSequenceData()[tableOffset + stepIndex + 1]) == 7 || !alive)
            {
                alive = false;
                return;
            }
            boolean advance = true;
            // Any of these flags replaces the read kind with the last one, so the change check
            // below sees no change and the sequence does not advance.
            if(drunk || quarrelling || atCloakroom || excited || blocking)
            {
                kind = previousStep;
                advance = false;
            }
            // Kind 5 claims the screen-wide busy flag, so only one actor is in the toilet at a time.
            if(kind == 5 && !GameScreen.isToiletBusy(screen) && !blocking)
            {
                int cell;
                if((cell = GameScreen.findToiletCell(screen, this, guestKind, kind, lastCell)) != -1)
                {
                    moveCount = 1;
                    // Cell indexes are row-major: with 10 columns, cell 37 is column 7, row 3.
                    cellCol = (byte)(cell % GameScreen.columns);
                    cellRow = (byte)(cell / GameScreen.columns);
                    lastCell = cell;
                    currentStep = kind;
                    // Setting previousStep to 5 here makes the kind-change branch below skip this
                    // turn, so the toilet cell is not replaced by a walkable-cell search.
                    previousStep = kind;
                    moodIcon = -1;
                    zone = GameScreen.getZoneAt(screen, cellCol, cellRow);
                    inToilet = true;
                    GameScreen.setToiletBusy(screen, true);
                    // Up to three chances are rolled in turn. The first that succeeds makes the
                    // actor block the toilet, with its own marker icon and tile kind.
                    if(!blocking)
                        if(GameUtil.randomInt(0, 100) < 7)
                        {
                            blocking = true;
                            GameScreen.setMarkerIcon(screen, 13);
                            // The cell code, read unsigned, packs two values: code / 12 is the
                            // group given to the new tile and code % 12 is the cell type. A code
                            // of 50 gives 4 and 2.
                            GameScreen.addTileFor(screen, zone, (GameScreen.cellCodes[cell] & 0xff) / 12, 13, cellCol, cellRow);
                        } else
                        if(GameUtil.randomInt(0, 100) < 7)
                        {
                            blocking = true;
                            GameScreen.setMarkerIcon(screen, 11);
                            GameScreen.addTileFor(screen, zone, (GameScreen.cellCodes[cell] & 0xff) / 12, 11, cellCol, cellRow);
                        } else
                        if(GameUtil.randomInt(0, 100) < 7)
                        {
                            blocking = true;
                            GameScreen.setMarkerIcon(screen, 12);
                            GameScreen.addTileFor(screen, zone, (GameScreen.cellCodes[cell] & 0xff) / 12, 12, cellCol, cellRow);
                        }
                }
            } else
            if(kind == 5 && !inToilet)
            {
                // When the toilet cannot be taken, the actor waits a full turn. Unless it is
                // blocking or its mood icon is 0, it also shows icon 5 and loses 5 morale.
                advance = false;
                turnTimer = 0;
                moveCount++;
                if(!blocking && moodIcon != 0)
                {
                    moodIcon = 5;
                    moodBlink = 16;
                    morale = LevelLoader.clampPercent(morale, -5);
                }
            }
            // The walkable-cell search runs only when the kind changes, so a sequence entry
            // normally takes two turns. For example, stepIndex 0 holding kind 1 with previousStep
            // -1 moves the actor; the next turn reads kind 1 again, matches, and steps on to entry
            // 1.
            if(kind != previousStep)
            {
                moveCount = 1;
                previousStep = kind;
                int stepCell;
                if((stepCell = GameScreen.findWalkableCell(screen, this, guestKind, kind, lastCell)) != -1)
                {
                    cellCol = (byte)(stepCell % GameScreen.columns);
                    cellRow = (byte)(stepCell / GameScreen.columns);
                    lastCell = stepCell;
                    currentStep = kind;
                    moodIcon = -1;
                    zone = GameScreen.getZoneAt(screen, cellCol, cellRow);
                    // Leaving the toilet releases the busy flag, except when blocking, which keeps
                    // it held.
                    if(inToilet && !blocking)
                    {
                        inToilet = false;
                        GameScreen.setToiletBusy(screen, false);
                    }
                    // Kind 0 keeps the current facing; any other kind flips a coin for turnLeft.
                    if(kind != 0)
                        turnLeft = GameUtil.randomInt(0, 1) == 0;
                    if(kind == 1)
                    {
                        // A served drink adds 20 morale, shows icon 6 and passes the new morale to
                        // grantReward; no drink costs 20.
                        if(GameScreen.serveDrink(screen, zone))
                        {
                            morale = LevelLoader.clampPercent(morale, 20);
                            moodIcon = 6;
                            GameScreen.grantReward(screen, guestKind, morale);
                        } else
                        {
                            morale = LevelLoader.clampPercent(morale, -20);
                        }
                    } else
                    if(kind == 6)
                    {
                        int spot;
                        // About 12 in 100 visits that find a service spot nearby send the actor to
                        // the cloakroom, adding a type 10 tile and costing 20 morale.
                        if((GameUtil.randomInt(0, 100) < 12) && ((spot = GameScreen.findServiceSpot(screen, cellCol, cellRow, 6)) != -1))
                        {
                            moodIcon = 1;
                            moodBlink = 16;
                            atCloakroom = true;
                            GameScreen.addTileFor(screen, zone, (GameScreen.cellCodes[stepCell] & 0xff) / 12, 10, cellCol, cellRow);
                            morale = LevelLoader.clampPercent(morale, -20);
                        }
                    } else
                    if(kind == 2)
                    {
                        if(GameScreen.isZoneBoosted(screen, zone))
                            morale = LevelLoader.clampPercent(morale, GameScreen.getTaskTimings()[89]);
                    } else
                    if(kind == 4 && GameScreen.isDancerInZone(screen, zone))
                        if(GameScreen.isDancerUpgraded(screen))
                            morale = LevelLoader.clampPercent(morale, GameScreen.getTaskTimings()[65]);
                        else
                            morale = LevelLoader.clampPercent(morale, GameScreen.getTaskTimings()[62]);
                    int type;

                    // The cell type, the unsigned cell code mod 12, can add a status. Type 4
                    // excites guests of kind 4. Type 2 blocks nearby staff, always for kind 4 and
                    // about 1 in 5 times otherwise. Type 7 makes about 11 in 100 guests drunk.
                    switch(type = (GameScreen.cellCodes[stepCell] & 0xff) % 12)
                    {
                    case 4:
                        if(guestKind == 4)
                        {
                            GameScreen.addTileFor(screen, zone, (GameScreen.cellCodes[stepCell] & 0xff) / 12, 8, cellCol, cellRow);
                            statusIcon = 5;
                            excited = true;
                        }
                        break;

                    case 2:
                        if(guestKind == 4)
                        {
                            GameScreen.blockNearbyStaff(screen, this);
                        } else
                        if(GameUtil.randomInt(0, 100) < 20)
                            GameScreen.blockNearbyStaff(screen, this);
                        break;

                    case 7:
                        if(GameUtil.randomInt(0, 100) < 11)
                        {
                            statusIcon = 7;
                            drunk = true;
                            GameScreen.addTileFor(screen, zone, (GameScreen.cellCodes[stepCell] & 0xff) / 12, 5, cellCol, cellRow);
                        }
                        break;
                    }
                } else
                {
                    // With no target of this kind, the actor falls back to a kind 3 target and,
                    // unless blocking, loses 10 morale.
                    turnTimer = 0;
                    // A previousStep of -1 makes the next read count as a new kind, so the search
                    // is retried after a full turn.
                    previousStep = -1;
                    int talkCell;
                    if(!blocking && (talkCell = GameScreen.findWalkableCell(screen, this, guestKind, (byte)3, lastCell)) != -1)
                    {
                        cellCol = (byte)(talkCell % GameScreen.columns);
                        cellRow = (byte)(talkCell / GameScreen.columns);
                        lastCell = talkCell;
                        currentStep = 3;
                        moodIcon = -1;
                        zone = GameScreen.getZoneAt(screen, cellCol, cellRow);
                    }
                    moveCount++;
                    if(!blocking)
                    {
                        if(moodIcon != 0)
                        {
                            moodIcon = 5;
                            moodBlink = 16;
                        }
                        morale = LevelLoader.clampPercent(morale, -10);
                    }
                }
            } else
            if(advance && !drunk && !quarrelling && !atCloakroom && !excited && !blocking && stepIndex < 13)
                stepIndex++;
        }
        // Unless a flag has set the status icon, the icon follows morale in bands of 21: morale
        // 100 gives 0, 50 gives 2 and 20 gives 4.
        if(!drunk && !quarrelling && !excited)
            statusIcon = (byte)(4 - morale / 21);
        // The first refresh comes after 16 calls and then one every 15, since the counter restarts
        // at 0 and is incremented right after.
        if(tickCounter > 14)
        {
            tickCounter = 0;
            turnTimer++;
            GameScreen.updateUnit(screen, this);
        }
        tickCounter++;
    }

    /**
     * alive stays false here, so update returns at once for such an actor.
     */
    public Actor()
    {
    }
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
    public static boolean storeExists(String s)
    {
        // returns true if the named RMS store already has at least one record
        boolean flag = true;
        try
        {
            javax.microedition.rms.RecordStore recordstore;
            // Opening without create throws when the store is missing, and the catch turns that
            // into false.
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
    public static byte[] readRecord(String s)
    {
        // return the first record bytes from the named RMS store
        if(!storeExists(s))
            return null;
        byte data[] = null;
        javax.microedition.rms.RecordStore recordstore = null;
        try
        {
            // Null is returned both when the store is missing or empty and when reading fails, so
            // callers can't tell these cases apart.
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
