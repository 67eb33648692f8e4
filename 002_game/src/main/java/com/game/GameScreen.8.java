package com.game;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Tickable {

	private static final int[] stepOffsets = { 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, -10, -42, 0, 0, 0, 4, 0, 4, 0, -6 };
	private static final int[] jumpOffsets = { -4, -6, -7, -7, -6, -4 };

	private static final int[] eventCodeMapA = { -1, 108, 108, 107, 107, 110, 110, 110, 111, 111, 112, 112, 113, 114, -1, -1, -1, -1, -1, -1, -1, 126, 127 };
	private static final int[] eventCodeMapB = { -1, 115, 131, 131, 115, 116, 117, 116, 117, 119, 120, 119, 115, 119, 118, 134, 116, 116, 125, 122, 121, 133, 123, 124 };
	private static final byte[] tileTypes = { -1, 2, 2, 3, 3, 6, 6, 6, 5, 5, 4, 4, 7, 8, -1, -1, -1, -1, -1, 1, 1, 0, 0 };
    private static final int[] groupOfType = { -1, 1, 1, 2, 2, 3, 3, 3, 4, 4, 5, 5, 0, 6, -1, -1, -1, -1, -1, -1, -1 };
	private static final int[] itemCodes = { 105, 106, 107, 108, 109, 110, 111, 112, 113, 115, 117, 119, 0, 114, 116, 118, 120 };

	private static final int[] initialDelay = { 18 };
	// (dx, dy) pairs for the four neighbouring cells
	private static final int[] dirOffsets = { 0, -1, 0, 1, -1, 0, 1, 0 };
	private static final int[] animSequence = { 1, 0, 2, 0, 1, 0, 2, 0, 1, 1, 2, 1, 1, 1, 2, 1, 1, 1 };
	private static final byte[] lookupTable = { 0, 13, 15, 15, 11, 10, 12, 1, 16, 5, 9, 7, 8, 8, 4, 4, 5, 5, 5, 10, 10, 10, 10, 10 };
	// (weight, action) pairs for the random unit action
	private static final int[] eventWeightTable = { 8, 2, 8, 3, 8, 1, 7, 4, 11, 8, 14, 6, 1000, 0 };

	private int cursorX;
	private int cursorY;
    private boolean paused;
    private boolean finished;
	private Level currentLevel;
    private boolean dirty;
	private Image imageBackground;
	private Image iconsImage;
	private Image hurtImage;
	private Image altImage;
	private Track cellSprite;
	private Track markerSprite;
	private Track cursorLevel;
	private Image barImage;

	private int offsetX;
    protected static short levelNumber;
    protected static int columns;
    protected static int mapHeight;
    protected static byte[] cellData;
    private int[][] cellGrid;

	private char[] messageChars;
    private boolean flagMuted;
    private int comboCount;

	private Vector cellList;
	private Vector units;
    private Vector cards;
    protected static boolean[][] levelSolved;
    private static short[] cellBonus;
    protected static int[] counters;
	private boolean flagHidden;

	static boolean isPassableAt(GameScreen screen, int index) {
		return screen.findJumpCard(index);
	}

	/**
	 * This reports flagMuted, the field setGameOver writes.
	 */
	static boolean isGameOver(GameScreen screen) {
		return screen.flagMuted;
	}

	static int resolveIndex(GameScreen screen, Actor actor, byte kind, byte index, int slot) {
		return screen.findGroupCell(index, slot);
	}

    static boolean setGameOver(GameScreen screen, boolean value) {
        screen.flagMuted = value;
        return value;
    }

	/**
	 * This writes comboCount and returns the value passed in.
	 */
	static int setX(GameScreen screen, int value) {
		screen.comboCount = value;
        return value;
	}

	static int moveCell(GameScreen screen, byte kind, int col, int row, int toCol, int toRow) {
		return screen.placeTile(col, row, toCol, toRow);
	}

    static int findCell(GameScreen screen, Actor actor, byte kind, byte index, int slot) {
        return screen.takeMatch(index, slot);
    }

    static boolean activateItem(GameScreen screen, byte kind) {
        byte target = kind;
        GameScreen game = screen;
        int size = screen.cards.size();
        // Only the first card matching cost, kind 11, not firing and targetIndex -1 is handled;
        // the method returns after it.
        for(int i = 0; i<size; i++) {
            if(((Mover) game.cards.elementAt(i)).cost == target && ((Mover) game.cards.elementAt(i)).kind == 11 && !((Mover) game.cards.elementAt(i)).firing && ((Mover) game.cards.elementAt(i)).targetIndex == -1) {
                // A positive stunTicks is spent one at a time, resetting targetIndex, waitTicks
                // and posX and reporting true. Otherwise the card places tile 14 on its own cell,
                // is marked firing, and false is returned.
                if (((Mover) game.cards.elementAt(i)).stunTicks > 0) {
                    ((Mover) game.cards.elementAt(i)).stunTicks--;
                    ((Mover) game.cards.elementAt(i)).targetIndex = 0;
                    ((Mover) game.cards.elementAt(i)).waitTicks = 0;
                    ((Mover) game.cards.elementAt(i)).posX = 0;
                    return true;
                }
                else if (!((Mover) game.cards.elementAt(i)).firing) {
                    // Mover.rowIndex holds the column and colIndex the row, matching the row-major
                    // index col + row * columns used for cellData.
                    int pos = ((Mover) game.cards.elementAt(i)).rowIndex + ((Mover) game.cards.elementAt(i)).colIndex * columns;
                    // Each cellData byte is read unsigned and split by 12: the quotient is the
                    // cell kind, the remainder its variant. For example, byte -100 reads as 156,
                    // giving kind 13 and variant 0.
                    game.placeTile((cellData[pos] & 0xff) / 12, 14, ((Mover)game.cards.elementAt(i)).rowIndex, ((Mover)game.cards.elementAt(i)).colIndex);
                    ((Mover)game.cards.elementAt(i)).firing = true;
                }
                return false;
            }
        }
        return false;
    }

    static void redrawCell(GameScreen screen, int col, int row) {
        screen.addBonus(col, row);
    }

	static int findTile(GameScreen screen, int col, int row, int unused) {
		return neighborMatch(col, row, 6);
	}

	static int[] getDirectionTable() {
		return directionTable;
	}

	static boolean isLocked(GameScreen screen) {
		return screen.flagHidden;
	}

	static boolean tryPush(GameScreen screen, Actor actor) {
		Actor unit = actor;
		GameScreen game = screen;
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
			byte targetId = unit.targetId;
			int row = nextRow;
			int col = nextCol;
			byte kind = targetId;
			GameScreen copy = game;
			int size = game.cards.size();
			int idx = 0;
			// find the mover on the neighbouring cell that matches the unit's target id
			while(true) {
				if (idx < size) {
					if (((Mover) copy.cards.elementAt(idx)).rowIndex == col && ((Mover) copy.cards.elementAt(idx)).colIndex == row && ((Mover) copy.cards.elementAt(idx)).cost == kind) {
						moverIndex = idx;
						break;
					}
					idx++;
					continue;
				}
				// -1 means no mover on that cell has cost equal to the unit's targetId.
				moverIndex = -1;
				break;
			}
			if (moverIndex != -1) {
				cellIndex = unit.cellCol + unit.cellRow * columns;
				// Mover kinds 9, 10 and 8 place tiles 9, 16 and 17 on the unit's own cell. The
				// mover is paused, keeps placeTile's result in speed, and the unit becomes
				// shielded. Any other kind leaves everything unchanged.
				if (((Mover) game.cards.elementAt(moverIndex)).kind == 9) {
					byte targetKind = unit.targetId;
					newCell = game.placeTile((cellData[cellIndex] & 0xFF) / 12, 9, unit.cellCol, unit.cellRow);
					((Mover) game.cards.elementAt(moverIndex)).paused = true;
					unit.shielded = true;
					((Mover) game.cards.elementAt(moverIndex)).speed = newCell;
					return true;
				} else if (((Mover) game.cards.elementAt(moverIndex)).kind == 10) {
					byte targetKind = unit.targetId;
					newCell = game.placeTile((cellData[cellIndex] & 0xFF) / 12, 16, unit.cellCol, unit.cellRow);
					((Mover) game.cards.elementAt(moverIndex)).paused = true;
					unit.shielded = true;
					((Mover) game.cards.elementAt(moverIndex)).speed = newCell;
					return true;
				} else if (((Mover) game.cards.elementAt(moverIndex)).kind == 8) {
					byte targetKind = unit.targetId;
					newCell = game.placeTile((cellData[cellIndex] & 0xFF) / 12, 17, unit.cellCol, unit.cellRow);
					((Mover) game.cards.elementAt(moverIndex)).paused = true;
					unit.shielded = true;
					((Mover) game.cards.elementAt(moverIndex)).speed = newCell;
					return true;
				}
			}
			return false;
		}
		return false;
	}

	static void updateUnit(GameScreen screen, Actor actor) {
        int cursorCol;
        int cursorRow;
		int entry;
		int entity;
		int removal;
		Actor unit = actor;
		GameScreen game = screen;
		if (unit.alive) {
			int action;
			// Action 0 skips every neighbour and own-cell action below; the later morale and
			// removal checks still run.
			if ((action = Renderer.pickWeighted(1000, eventWeightTable)) != 0) {
				int cellKind = (cellData[unit.cellCol + unit.cellRow * columns] & 255) / 12;
				int cellVariant = (cellData[unit.cellCol + unit.cellRow * columns] & 255) % 12;
				int pair;
				if ((pair = neighborPair(unit.cellCol, unit.cellRow)) != -1) {
					// high byte: neighbour kind, low byte: direction index
					int pairKind = pair >> 8;
					int pairDir = pair & 255;
					// Actions 3 and 2 split on whether the unit's own cell kind is 1 or 2, so at
					// most one of them fires for a neighbour of kind 8.
					if (action == 3 && pairKind == 8 && cellKind != 1 && cellKind != 2) {
						byte targetId = unit.targetId;
						game.placeTile(cellKind, action, unit.cellCol + dirOffsets[pairDir << 1], unit.cellRow + dirOffsets[(pairDir << 1) + 1]);
					}
					else if (action == 2 && pairKind == 8 && (cellKind == 1 || cellKind == 2)) {
						byte targetId = unit.targetId;
						game.placeTile(cellKind, action, unit.cellCol + dirOffsets[pairDir << 1], unit.cellRow + dirOffsets[(pairDir << 1) + 1]);
					}
					else if (action == 4 && pairKind == 3) {
						byte targetId = unit.targetId;
						game.placeTile(cellKind, action, unit.cellCol + dirOffsets[pairDir << 1], unit.cellRow + dirOffsets[(pairDir << 1) + 1]);
					}
					else if (action == 1 && pairKind == 3) {
						byte targetId = unit.targetId;
						game.placeTile(cellKind, action, unit.cellCol + dirOffsets[pairDir << 1], unit.cellRow + dirOffsets[(pairDir << 1) + 1]);
					}
				}
				// Stunning needs own-cell variant 4 and is one-way here; the fleeing step below
				// requires an already stunned unit.
				if (action == 8 && !unit.fleeing && !unit.stunned && cellVariant == 4) {
					byte targetId = unit.targetId;
					game.placeTile(cellKind, action, unit.cellCol, unit.cellRow);
					unit.stunned = true;
					unit.animFrame = 5;
				}
				else if (action == 6 && unit.stunned && !unit.fleeing && (entry = game.neighborEntry(unit.cellCol, unit.cellRow)) != -1 && !((Actor) game.units.elementAt(entry)).fleeing && (entity = game.findEntity(6, unit.cellCol, unit.cellRow)) != -1) {
					unit.fleeing = true;
					unit.animFrame = 6;
					unit.pieceSlot = entity;
					((Actor) game.units.elementAt(entry)).fleeing = true;
					((Actor) game.units.elementAt(entry)).animFrame = 6;
					((Actor) game.units.elementAt(entry)).pieceSlot = entity;

				}
			}
			// moveCount advances only while the unit is stunned, fleeing and not frozen, because
			// the && chain stops earlier otherwise.
			if (unit.stunned && unit.fleeing && !unit.frozen && unit.moveCount++ > 10 && (removal = game.findEntity(7, unit.cellCol, unit.cellRow)) != -1) {
				game.removeEntity(removal);
				unit.blinded = true;
			}
			if (unit.stunned && unit.fleeing && !unit.frozen && unit.moveCount++ > 10 && (removal = game.findEntity(7, unit.cellCol, unit.cellRow)) != -1) {
				game.removeEntity(removal);
				unit.blinded = true;
			}

            int cellAt;
			// Only these neighbour values reset pendingAction to 0; any other value clears it to
			// -1 unless it is 5 or 6 or the unit is guarding.
			if ((cellAt = game.neighborBonus(unit.cellCol, unit.cellRow) & 255) == 4 || cellAt == 1 || cellAt == 5 || cellAt == 6 || cellAt == 7 || cellAt == 8 || cellAt == 3) {
				// pendingAction 5 is never overwritten here, and cooldown 16 applies only when
				// switching from a non-zero action.
				if (unit.pendingAction != 5) {
					if (unit.pendingAction != 0) {
						unit.cooldown = 16;
					}
					unit.pendingAction = 0;
                    cursorCol = game.cursorX;
                    cursorRow = game.cursorY;
                    int col = cursorCol;
                    GameScreen copy = game;
                    int size = game.cellList.size();
                    boolean hit = false;
                    int idx = 0;
                    // look for a visible tile under the cursor
                    while (true) {
                        if(idx < size){
                            // Tiles are compared by slot against the cursor column and by ticks
                            // against the cursor row; hidden tiles never count.
                            if(((Tile) copy.cellList.elementAt(idx)).slot == col && ((Tile) copy.cellList.elementAt(idx)).ticks == cursorRow && ((Tile) copy.cellList.elementAt(idx)).visible){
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
                        // A visible tile under the cursor changes morale by -10 through
                        // LevelLoader.clampPercent.
                        unit.morale = LevelLoader.clampPercent(unit.morale, -10);
                    }

				}
			}
			else if (unit.pendingAction != 6 && unit.pendingAction != 5 && !unit.guarding) {
				unit.pendingAction = -1;
			}
			// A unit whose last action was 3 resumes action 3 next to a chain neighbour, with a +2
			// morale change, unless action 5 is pending.
			if (unit.pendingAction != 5 && unit.lastAction == 3 && (unit.pendingAction == -1 || unit.pendingAction == 3) && game.hasChainNeighbor(unit.cellCol, unit.cellRow)) {
				unit.pendingAction = 3;
				unit.morale = LevelLoader.clampPercent(unit.morale, 2);
			}
		}
	}
}
