package com.game;

import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Tickable {
	private int nextPhase;
	private boolean paused;
	private boolean finished;
	private Level currentLevel;
	private int pendingCommand;
	private int boardHeight;
	private int elapsedTicks;
	private boolean paused2;
	private boolean dirty;
	private static final int[] stepOffsets;
	private static final int[] jumpOffsets;
	private static final int[] eventCodeMapA;
	private static final int[] eventCodeMapB;
	private static final byte[] tileTypes;
	private static final byte[] animCounts;
	protected static boolean[][] levelSolved;
	private Image imageBackground;
	private Image iconsImage;
	private Image iconSheetA;
	private Image backgroundImage;
	private Image hurtImage;
	private Image altImage;
	private Track[][] cellGrid2;
	private Track frameSprite;
	private Track cursorSprite;
	private Track boardView;
	private Track markerSprite;
	private Track cursorLevel;
	private Track cursorOptions;
	private Image barImage;
	private int offsetX;
	private static final int[] groupOfType;
	private static final int[] itemCodes;
	private int levelIndex2;
	protected static int columns;
	protected static int mapHeight;
	protected static byte[] cellTypes;
	protected static byte[] cellData;
	protected static byte[][] levelData;
	protected static byte[][] levelTypes;
	private int activeEventCount;
	private int optionCount;
	private int[][] cellGrid;
	private int cursorFrame;
	private int rowY;
	private int stepBudget;
	private int messageIndex;
	private int stepsPerTick;
	private boolean flagSaved;
	private int guestCount;
	private int selectedIndex;
	private static final int[] initialDelay;
	private static final int[] directionDelta;
	private boolean boardDone;
	private static final int[] animSequence;
	private int comboCount;
	private boolean flagLocked;
	private int bonusTimer;
	private int currentLayer;
	private int drinkCount;
	private int dancerCount;
	private int barmanCount;
	private int doorCount;
	private int angleValue;
	private int ammoValue;
	private Vector cellList;
	private Vector units;
	private Vector cards;
	protected static int[] counters;
	private int energyValue;
	private int bonusValue2;
	private boolean flagShield;
	private boolean jumpAvailable;
	private boolean effectPending;
	private int cursorCol;
	private int cameraX;
	private int lastSelected;
	private int lastDirection;
	private static final byte[] typeFrameIndex;
	private static byte[] cellFlags;
	private static short[] cellBonus;
	private int difficultyIndex;
	static {
		stepOffsets = new int[] { 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, -10, -42, 0, 0, 0, 4, 0, 4, 0, -6 };
		jumpOffsets = new int[] { -4, -6, -7, -7, -6, -4 };
		eventCodeMapA = new int[] { -1, 108, 108, 107, 107, 110, 110, 110, 111, 111, 112, 112, 113, 114, -1, -1, -1, -1, -1, -1, -1, 126, 127 };
		eventCodeMapB = new int[] { -1, 115, 131, 131, 115, 116, 117, 116, 117, 119, 120, 119, 115, 119, 118, 134, 116, 116, 125, 122, 121, 133, 123, 124 };
		tileTypes = new byte[] { -1, 2, 2, 3, 3, 6, 6, 6, 5, 5, 4, 4, 7, 8, -1, -1, -1, -1, -1, 1, 1, 0, 0 };
		animCounts = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 22, 12, 15, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0 };
		groupOfType = new int[] { -1, 1, 1, 2, 2, 3, 3, 3, 4, 4, 5, 5, 0, 6, -1, -1, -1, -1, -1, -1, -1 };
		itemCodes = new int[] { 105, 106, 107, 108, 109, 110, 111, 112, 113, 115, 117, 119, 0, 114, 116, 118, 120 };
		initialDelay = new int[] { 18 };
		directionDelta = new int[] { 0, 1, 2, 2, 1, -1 };
		animSequence = new int[] { 1, 0, 2, 0, 1, 0, 2, 0, 1, 1, 2, 1, 1, 1, 2, 1, 1, 1 };
		typeFrameIndex = new byte[] { 0, 13, 15, 15, 11, 10, 12, 1, 16, 5, 9, 7, 8, 8, 4, 4, 5, 5, 5, 10, 10, 10, 10, 10 };
	}

	// Advances the game by one tick; returns 1 once the step budget is used up.
	private int difficultyIndex2() {
		int result = 0;
		// After 200 elapsed ticks the option bar row moves from 0 to 23.
		if (elapsedTicks > 200) {
			rowY = 23;
		} else {
			rowY = 0;
		}
		// An exception anywhere in this block ends the rest of the tick's game work with no trace.
		// The step counter and effect timer below still advance.
		try {
			// Spawn schedule: five bytes per entry (mode, time, three spawn arguments).
			if (!boardDone) {
				// Entry k starts at byte k*5+2. For example, angleValue 3 reads bytes 17 to 21.
				int entry = this.angleValue * 5 + 2;
				int spawnMode = LevelLoader.levelBytes[entry] & 0xFF;
				// Spawn times are scaled by doorCount. For example, a time byte of 4 with
				// doorCount 3 gives 12, so the entry becomes due once barmanCount reaches 12.
				int spawnTime = (LevelLoader.levelBytes[entry + 1] & 0xFF) * doorCount;
				if (barmanCount >= spawnTime) {
					// Mode 1 entries spawn only while scaledCount is non-zero and fewer than
					// scaledCount mode-1 spawns have happened. Past that cap, or when scaledCount
					// is zero, they are skipped without spawning. Entries of any other mode except
					// 0 are skipped too.
					if (LevelLoader.scaledCount != 0 && spawnMode == 1) {
						if (cameraX < LevelLoader.scaledCount) {
							// Spawning waits while the marker check fails or flagLocked is set.
							// angleValue does not advance, so the same entry is tried again next
							// tick rather than dropped.
							if (hasPendingMarker((byte) 12) && !flagLocked) {
								this.addMonster(LevelLoader.levelBytes[entry + 2], LevelLoader.levelBytes[entry + 3], LevelLoader.levelBytes[entry + 4], ammoValue);
								++cameraX;
								if (this.angleValue < LevelLoader.totalCount) {
									++this.angleValue;
								} else {
									boardDone = true;
								}
							}
						} else if (this.angleValue < LevelLoader.totalCount) {
							++this.angleValue;
						} else {
							boardDone = true;
						}
					} else if (spawnMode == 0) {
						if (hasPendingMarker((byte) 12) && !flagLocked) {
							this.addMonster(LevelLoader.levelBytes[entry + 2], LevelLoader.levelBytes[entry + 3], LevelLoader.levelBytes[entry + 4], ammoValue);
							if (this.angleValue < LevelLoader.totalCount) {
								++this.angleValue;
							} else {
								boardDone = true;
							}
						}
					} else if (this.angleValue < LevelLoader.totalCount) {
						++this.angleValue;
					} else {
						boardDone = true;
					}
				}
				// dancerCount runs from 1 to 15 and then resets, so barmanCount rises once every
				// 15 ticks while the schedule is open.
				if (dancerCount > 14) {
					dancerCount = 0;
					++barmanCount;
				}
				++dancerCount;
			}
			// Count the scheduled spawns that are already overdue.
			ammoValue = 0;
			for (int x = this.angleValue; x < LevelLoader.totalCount; ++x) {
				// The +1 offset is each entry's time byte. The comparison is strict, so an entry
				// exactly at barmanCount is not counted. The spawn above runs first, so addMonster
				// gets the count from the previous tick.
				if ((LevelLoader.levelBytes[x * 5 + 2 + 1] & 0xFF) * doorCount < barmanCount) {
					++ammoValue;
				}
			}
			flagShield = this.hasHeldCard(currentLayer);
			jumpAvailable = this.findJumpCard(currentLayer);
			// The size is taken before the loop, so units added during update are not updated
			// until the next tick.
			final int monsterCount = units.size();
			for (int y = 0; y < monsterCount; ++y) {
				((Actor) units.elementAt(y)).update();
			}
			// Remove the first unit that is gone and book its result.
			for (int x = 0, size = units.size(); x < size; ++x) {
				if (((Actor) units.elementAt(x)).alive) {
					continue;
				}
				int cell;
				if ((cell = ((Actor) units.elementAt(x)).lastCell) != -1) {
					cellFlags[cell] = 0;
					cellBonus[cell] = 0;
				}
				final int morale = ((Actor) units.elementAt(x)).morale;
				final byte side = ((Actor) units.elementAt(x)).side;
				int rewardIndex = -1;
				int sideOffset = 0;
				if (side == 6) {
					sideOffset = 1;
				}
				// Morale bands: above 79 gives reward 5, 60 to 79 gives 7, below 20 gives 9, and
				// 20 to 39 gives 11. Morale from 40 to 59 earns nothing. Side 6 shifts each index
				// up by one.
				if (morale > 79) {
					rewardIndex = 5 + sideOffset;
				} else if (morale > 59) {
					rewardIndex = 7 + sideOffset;
				} else if (morale < 20) {
					rewardIndex = 9 + sideOffset;
				} else if (morale < 40) {
					rewardIndex = 11 + sideOffset;
				}
				if (rewardIndex != -1) {
					int statIndex = 1;
					// Indices 5 and 7 are booked to statistic 1, indices 6 and 8 to statistic 2,
					// and all low-morale indices to statistic 3. For example, morale 85 on side 6
					// gives index 6 and adds costs[6] to statistics[2].
					switch (rewardIndex) {
					case 6:
					case 8:
						statIndex = 2;
						break;
					case 9:
					case 10:
					case 11:
					case 12:
						statIndex = 3;
						break;
					default:
						break;
					}
					GameState.statistics[statIndex] += CostData.costs[rewardIndex];
				}
				units.removeElementAt(x);
				units.trimToSize();
				// Only one finished unit is removed per tick. Stopping here also avoids indices
				// that removeElementAt has just shifted. Other finished units are removed on later
				// ticks.
				break;
			}
			final int cardCount = cards.size();
			for (int x = 0; x < cardCount; ++x) {
				final Mover card = (Mover) cards.elementAt(x);
				if (!card.active) {
					continue;
				}
				// cost is refreshed from the board every tick, before the kind handlers that
				// compare units' targetId against it.
				card.cost = this.readCell(card.screen, card.rowIndex, card.colIndex);
				switch (card.kind) {
				case 7: {
					final Mover mover = card;
					final GameScreen gameScreen = mover.screen;
					if (mover.targetIndex == 18) {
						if (mover.health > 0) {
							mover.health -= mover.fireCooldown;
						} else {
							mover.targetIndex = -1;
							mover.ammo = 0;
							mover.waitTicks = 0;
							mover.dying = false;
							mover.looping = true;
						}
					}
					if (mover.looping) {
						if (mover.score > 0) {
							mover.score--;
						} else {
							mover.looping = false;
							final byte moverRow = mover.rowIndex;
							final byte moverCol = mover.colIndex;
							// The cell index is rowIndex + colIndex*columns, so rowIndex is the
							// position inside a board row. With 10 columns, rowIndex 3 and
							// colIndex 2 give cell 23.
							final int n = moverRow + moverCol * GameScreen.columns;
							gameScreen.placeTile((GameScreen.cellData[n] & 0xFF) / 12, 18, moverRow, moverCol);
						}
					}
					mover.posX++;
					if ((mover.posX & 0x3) == 0x0) {
						// ammo toggles between 0 and 1 every fourth tick.
						mover.ammo = ((mover.ammo == 0) ? 1 : 0);
					}
					break;
				}
				case 8: {
					final Mover mover = card;
					final GameScreen gameScreen = mover.screen;
					if (mover.targetIndex == 15) {
						// animSequence holds pairs of ammo and hasTarget. posY stays even and
						// wraps modulo 18, so posY+1 never runs past the end.
						final int length = GameScreen.animSequence.length;
						mover.ammo = GameScreen.animSequence[mover.posY];
						mover.hasTarget = (GameScreen.animSequence[mover.posY + 1] != 0);
						// The test happens before the increment, so the pair advances on the tick
						// where posX was a multiple of 4.
						if ((mover.posX++ & 0x3) == 0x0) {
							mover.posY += 2;
							mover.posY %= length;
						}
						if (mover.health > 0) {
							mover.health -= mover.fireCooldown;
						} else {
							mover.health = 0;
							mover.targetIndex = 2;
							mover.grounded = false;
							int freeCell;
							if ((freeCell = findFreeOfColor(15)) != -1) {
								releaseCell(mover.rowIndex, mover.colIndex);
								// % and / split a free cell back into the same layout used for
								// placeTile.
								mover.rowIndex = (byte) (freeCell % GameScreen.columns);
								mover.colIndex = (byte) (freeCell / GameScreen.columns);
							}
						}
					}
					// This is checked after the phase-15 block, so a mover that just finished
					// there starts its combo countdown on the same tick.
					if (mover.targetIndex == 2) {
						if (mover.combo > 0) {
							mover.combo--;
							break;
						}
						mover.targetIndex = -1;
						// This releases the slot that was marked false when the mover was placed
						// by a type 8 card.
						gameScreen.markSlot(mover.speed, true);
						mover.speed = -1;
					}
					break;
				}
				case 9: {
					final Mover mover = card;
					final GameScreen gameScreen = mover.screen;
					// Each phase runs health down by fireCooldown per tick. With health 1000 and
					// fireCooldown 50 that takes 20 ticks, and the result is applied on the 21st.
					if (mover.targetIndex != -1) {
						if (mover.health > 0) {
							mover.health -= mover.fireCooldown;
							break;
						}
						// clearHazard runs for every finishing phase, including phase 6 before its
						// random outcome.
						final int targetId = gameScreen.clearHazard(mover.speed);
						if (mover.targetIndex == 5) {
							if (targetId != -1) {
								gameScreen.findMonsterAt(targetId);
							}
						} else if (mover.targetIndex == 8) {
							int xx;
							if (targetId != -1 && (xx = gameScreen.indexOfCell(targetId)) != -1) {
								((Actor) gameScreen.units.elementAt(xx)).stunned = false;
							}
						} else if (mover.targetIndex == 6) {
							// A value below 15 from randomInt(0, 100) takes the blinding branch.
							// Otherwise the hazard is force-cleared and every unit on that piece
							// slot loses its status flags.
							if (Renderer.randomInt(0, 100) < 15) {
								final int serial = mover.speed;
								final int tileCount = gameScreen.cellList.size();
								int dd = -1;
								for (int k = 0; k < tileCount; ++k) {
									if (((Tile) gameScreen.cellList.elementAt(k)).serial == serial) {
										dd = k;
										break;
									}
								}
								if (dd != -1) {
									final int unitType = ((Tile) gameScreen.cellList.elementAt(dd)).slot;
									final int unitTicks = ((Tile) gameScreen.cellList.elementAt(dd)).ticks;
									gameScreen.findEntity(7, unitType, unitTicks);
									gameScreen.removeEntity(mover.speed);
									int a;
									if ((a = gameScreen.indexOfCell(unitType + unitTicks * GameScreen.columns)) != -1) {
										((Actor) gameScreen.units.elementAt(a)).blinded = true;
									}
								}
							} else if (gameScreen.forceClearHazard(mover.speed) != -1) {
								final int xx = mover.speed;
								for (int zz2 = gameScreen.units.size(), k = 0; k < zz2; ++k) {
									if (((Actor) gameScreen.units.elementAt(k)).pieceSlot == xx) {
										((Actor) gameScreen.units.elementAt(k)).frozen = false;
										((Actor) gameScreen.units.elementAt(k)).fleeing = false;
										((Actor) gameScreen.units.elementAt(k)).stunned = false;
										((Actor) gameScreen.units.elementAt(k)).blinded = false;
									}
								}
							}
						} else if (mover.targetIndex == 7) {
							if (gameScreen.forceClearHazard(mover.speed) != -1) {
								final int xx = mover.speed;
								for (int zz2 = gameScreen.units.size(), k = 0; k < zz2; ++k) {
									if (((Actor) gameScreen.units.elementAt(k)).pieceSlot == xx) {
										((Actor) gameScreen.units.elementAt(k)).alive = false;
									}
								}
							}
						} else if (mover.targetIndex != 13 && mover.targetIndex != 11) {
							if (mover.targetIndex == 16) {
								if (targetId != -1) {
									if (gameScreen.indexOfCell(targetId) != -1) {
										gameScreen.findMonsterAt(targetId);
									}
									int xx2;
									if ((xx2 = gameScreen.findLinkedCard(mover.speed)) != -1) {
										((Mover) gameScreen.cards.elementAt(xx2)).speed = -1;
										((Mover) gameScreen.cards.elementAt(xx2)).paused = false;
									}
								}
							} else if (mover.targetIndex == 17 && targetId != -1 && gameScreen.indexOfCell(targetId) != -1) {
								gameScreen.findMonsterAt(targetId);
								int xx2;
								if ((xx2 = gameScreen.findLinkedCard(mover.speed)) != -1) {
									((Mover) gameScreen.cards.elementAt(xx2)).speed = -1;
									((Mover) gameScreen.cards.elementAt(xx2)).paused = false;
								}
							}
						} else {
							int xx;
							if (targetId != -1 && (xx = gameScreen.indexOfCell(targetId)) != -1) {
								((Actor) gameScreen.units.elementAt(xx)).shielded = false;
								gameScreen.comboCount = 0;
							}
						}
						// The reset comes only after the branches above, which still need speed
						// for lookups. The mover then moves to a free color-14 cell if one exists.
						mover.health = 0;
						mover.targetIndex = -1;
						mover.speed = -1;
						int freeCell;
						if ((freeCell = findFreeOfColor(14)) != -1) {
							releaseCell(mover.rowIndex, mover.colIndex);
							mover.rowIndex = (byte) (freeCell % GameScreen.columns);
							mover.colIndex = (byte) (freeCell / GameScreen.columns);
						}
					}
					break;
				}
				case 10: {
					final Mover mover = card;
					final GameScreen gameScreen = mover.screen;
					if (mover.targetIndex != -1) {
						if (mover.health > 0) {
							mover.health -= mover.fireCooldown;
							break;
						}
						final int targetId = gameScreen.clearHazard(mover.speed);
						if (mover.targetIndex == 10) {
							int xx;
							if (targetId != -1 && (xx = gameScreen.indexOfCell(targetId)) != -1) {
								((Actor) gameScreen.units.elementAt(xx)).guarding = false;
							}
						} else if (mover.targetIndex == 9) {
							if (targetId != -1) {
								int xx = gameScreen.indexOfCell(targetId);
								if (xx != -1) {
									((Actor) gameScreen.units.elementAt(xx)).shielded = false;
								}
								if ((xx = gameScreen.findLinkedCard(mover.speed)) != -1) {
									((Mover) gameScreen.cards.elementAt(xx)).speed = -1;
									((Mover) gameScreen.cards.elementAt(xx)).paused = false;
								}
							}
						} else {
							int xx;
							if (mover.targetIndex == 12 && targetId != -1 && (xx = gameScreen.indexOfCell(targetId)) != -1) {
								((Actor) gameScreen.units.elementAt(xx)).shielded = false;
								gameScreen.comboCount = 0;
							}
						}
						mover.health = 0;
						mover.targetIndex = -1;
						mover.speed = -1;
						int freeCell;
						// This is the same wrap-up as kind 9, but the mover goes to a free
						// color-16 cell.
						if ((freeCell = findFreeOfColor(16)) != -1) {
							releaseCell(mover.rowIndex, mover.colIndex);
							mover.rowIndex = (byte) (freeCell % GameScreen.columns);
							mover.colIndex = (byte) (freeCell / GameScreen.columns);
						}
					}
					break;
				}
				case 11: {
					final Mover mover3 = card;
					final GameScreen gameScreen3 = mover3.screen;
					// firing makes this placement happen once per stun cycle. Phase 14 clears it
					// again and sets stunTicks to 5.
					if (mover3.stunTicks <= 0 && !mover3.firing) {
						final int dd2 = mover3.rowIndex + mover3.colIndex * GameScreen.columns;
						gameScreen3.placeTile((GameScreen.cellData[dd2] & 0xFF) / 12, 14, mover3.rowIndex, mover3.colIndex);
						mover3.firing = true;
					}
					if (mover3.targetIndex == 0) {
						// directionDelta is walked until its -1 terminator. Each value holds for
						// five ticks, so the whole walk lasts 25 ticks.
						if (GameScreen.directionDelta[mover3.waitTicks] != -1) {
							mover3.ammo = GameScreen.directionDelta[mover3.waitTicks];
							mover3.posX++;
							if (mover3.posX > 4) {
								mover3.posX = 0;
								mover3.waitTicks++;
							}
						} else {
							mover3.targetIndex = -1;
							mover3.ammo = 0;
							mover3.waitTicks = 0;
						}
					} else if (mover3.targetIndex == 14) {
						if (mover3.health > 0) {
							mover3.health -= mover3.fireCooldown;
						} else {
							gameScreen3.clearHazard(mover3.speed);
							mover3.health = 0;
							mover3.stunTicks = 5;
							mover3.firing = false;
							mover3.targetIndex = -1;
						}
					} else if (mover3.targetIndex == 2) {
						if (mover3.health > 0) {
							mover3.health -= mover3.fireCooldown;
						} else {
							gameScreen3.clearHazard(mover3.speed);
							mover3.health = 0;
							mover3.targetIndex = -1;
						}
					} else if (mover3.targetIndex == 21) {
						if (mover3.health > 0) {
							mover3.health -= mover3.fireCooldown;
						} else {
							mover3.targetIndex = -1;
							mover3.invulnerable = true;
							gameScreen3.clearHazard(mover3.speed);
						}
					}
					if (mover3.invulnerable) {
						if (mover3.age > 0) {
							mover3.age--;
						} else {
							mover3.invulnerable = false;
							final byte moverRow3 = mover3.rowIndex;
							final byte moverCol3 = mover3.colIndex;
							final int n2 = moverRow3 + moverCol3 * GameScreen.columns;
							gameScreen3.placeTile((GameScreen.cellData[n2] & 0xFF) / 12, 21, moverRow3, moverCol3);
						}
					}
					final byte monsterTarget2 = mover3.cost;
					boolean isMonsterAlive = false;
					for (int zz3 = gameScreen3.units.size(), k = 0; k < zz3; ++k) {
						if (monsterTarget2 == ((Actor) gameScreen3.units.elementAt(k)).targetId && 1 == ((Actor) gameScreen3.units.elementAt(k)).lastAction) {
							isMonsterAlive = true;
							break;
						}
					}
					// The board cell is set with true only while some unit with lastAction 1
					// targets this cost and stunTicks is still positive.
					if (!isMonsterAlive) {
						gameScreen3.findCell(mover3.rowIndex, mover3.colIndex, mover3.cost, 21, false);
						break;
					}
					if (mover3.stunTicks <= 0) {
						gameScreen3.findCell(mover3.rowIndex, mover3.colIndex, mover3.cost, 21, false);
						break;
					}
					gameScreen3.findCell(mover3.rowIndex, mover3.colIndex, mover3.cost, 21, true);
					break;
				}
				default:
					break;
				}
			}
			// Option bar: builds the selectable slots and handles the pending command.
			flagSaved = false;
			int slotCount = 0;
			optionCount = 0;
			// Slot ids from the previous tick are cleared before the bar is rebuilt.
			for (int x = 0; x < 10; ++x) {
				cellGrid[x][0] = 0;
			}
			cursorFrame = -1;
			if (guestCount == 0) {
				Renderer.setLayer(2, -1);
				final int tileCount = cellList.size();
				final int aa = currentLayer;
				final int dd2 = levelTypes[aa].length;
				counters[aa] = 0;
				// levelSolved[layer][k] marks which of the layer's types appear on at least one
				// visible tile. counters counts each type once, even when several tiles share it.
				for (int x2 = 0; x2 < dd2; ++x2) {
					GameScreen.levelSolved[aa][x2] = false;
				}
				for (int x2 = 0; x2 < tileCount; ++x2) {
					if (((Tile) cellList.elementAt(x2)).kind == aa && ((Tile) cellList.elementAt(x2)).visible) {
						for (int kk = 0; kk < dd2; ++kk) {
							if (((Tile) cellList.elementAt(x2)).index == levelTypes[aa][kk]) {
								if (!GameScreen.levelSolved[aa][kk]) {
									counters[aa]++;
								}
								GameScreen.levelSolved[aa][kk] = true;
							}
						}
					}
				}
				// routeTable holds four bytes per layer: the left arrow style, the layer the left
				// arrow leads to, the right arrow style, and the layer the right arrow leads to. A
				// negative style leaves that arrow out. A target of -1 makes confirming the arrow
				// do nothing.
				final byte dd3 = routeTable[difficultyIndex][currentLayer << 2];
				final byte h2 = routeTable[difficultyIndex][(currentLayer << 2) + 2];
				final byte ee = routeTable[difficultyIndex][(currentLayer << 2) + 1];
				final byte ff = routeTable[difficultyIndex][(currentLayer << 2) + 3];
				final int width = boardView.width();
				final int s3 = boardView.height();
				if (dd3 >= 0) {
					this.setPieceSlot(0, 21, 0, rowY, width, s3, 0, 0);
					++slotCount;
				}
				final int o2 = levelTypes[currentLayer].length;
				// This is the gap between type slots, rounded down to even. For example,
				// boardHeight 240, width 20 and three types give (240-40)/4 = 50, so slots start
				// at 20+50-10 = 60, then 110 and 160.
				final int p2 = ((boardHeight - (width << 1)) / (counters[currentLayer] + 1)) & 0xFFFFFE;
				int px = width + p2 - (width >> 1);
				for (int ll = 0; ll < o2; ++ll) {
					if (GameScreen.levelSolved[currentLayer][ll]) {
						this.setPieceSlot(slotCount, levelTypes[currentLayer][ll], px, rowY, width, s3, 0, 0);
						++slotCount;
						px += p2;
					}
				}
				if (h2 >= 0) {
					this.setPieceSlot(slotCount, 22, boardHeight - width, rowY, width, s3, 1, 0);
					++slotCount;
				}
				optionCount = slotCount;
				// A successful tryPlaceSlot on the current slot is treated like a confirm press.
				if (this.tryPlaceSlot(selectedIndex)) {
					pendingCommand = -5;
				}
				selectedIndex = this.findFreeSlot(selectedIndex);
				// Right after a layer switch (lastDirection 1 or 2), the selection returns to the
				// first slot once.
				switch (lastDirection) {
				case 1:
					selectedIndex = 0;
					lastDirection = -1;
					break;
				case 2:
					selectedIndex = 0;
					lastDirection = -1;
					break;
				default:
					break;
				}
				if (selectedIndex > optionCount) {
					selectedIndex = optionCount - 1;
				}
				// With no slots, the clamp above leaves -1, and this brings it back to 0.
				if (selectedIndex < 0) {
					selectedIndex = 0;
				}
				// energyValue is read before this tick's move, so the cursor frame shows the slot
				// that was selected when the command arrived.
				energyValue = cellGrid[selectedIndex][0];
				if (pendingCommand == -3) {
					if (selectedIndex > 0) {
						--selectedIndex;
					} else {
						selectedIndex = optionCount - 1;
					}
				} else if (pendingCommand == -4) {
					if (selectedIndex < optionCount - 1) {
						++selectedIndex;
					} else {
						selectedIndex = 0;
					}
				} else if (pendingCommand == -5) {
					lastSelected = selectedIndex;
					lastDirection = -1;
					// Ids 21 and 22 are the arrow slots. Any other id is a tile type, and
					// confirming it opens the second list of matching tiles.
					if (cellGrid[selectedIndex][0] == 21) {
						if (ee != -1) {
							selectedIndex = 0;
							currentLayer = ee;
							lastDirection = 1;
						}
					} else if (cellGrid[selectedIndex][0] == 22) {
						if (ff != -1) {
							selectedIndex = 0;
							currentLayer = ff;
							lastDirection = 2;
						}
					} else {
						energyValue = cellGrid[selectedIndex][0];
						selectedIndex = 0;
						guestCount = 1;
						flagSaved = true;
					}
				}
				// energyValue must stay within 0 to 22, the range of eventCodeMapA. Arrow slots
				// then map style 0, 1 or 2 to frames 126 to 128.
				cursorFrame = GameScreen.eventCodeMapA[energyValue];
				if (energyValue == 21) {
					switch (dd3) {
					case 0:
						cursorFrame = 126;
						break;
					case 1:
						cursorFrame = 127;
						break;
					case 2:
						cursorFrame = 128;
						break;
					default:
						break;
					}
				} else if (energyValue == 22) {
					switch (h2) {
					case 0:
						cursorFrame = 126;
						break;
					case 1:
						cursorFrame = 127;
						break;
					case 2:
						cursorFrame = 128;
						break;
					default:
						break;
					}
				}
			} else {
				int m2;
				// The second level lists the visible tiles of the chosen type on the current
				// layer. When none remain, the bar falls back to the first level.
				if ((m2 = cellList.size()) != 0) {
					for (int kk = 0; kk < m2; ++kk) {
						if (((Tile) cellList.elementAt(kk)).index == energyValue && ((Tile) cellList.elementAt(kk)).kind == currentLayer
								&& ((Tile) cellList.elementAt(kk)).visible) {
							++optionCount;
						}
					}
				}
				if (optionCount == 0) {
					guestCount = 0;
					selectedIndex = 0;
					lastDirection = -1;
				} else {
					final int width = boardView.width();
					final int s3 = boardView.height();
					// For example, boardHeight 240 with two tiles gives a gap of 80, and the first
					// slot is centred at 80.
					final int p2 = (boardHeight / (optionCount + 1)) & 0xFFFFFE;
					int px = p2 - (width >> 1);
					int xx = 0;
					for (int k2 = 0; k2 < m2; ++k2) {
						if (((Tile) cellList.elementAt(k2)).index == energyValue && ((Tile) cellList.elementAt(k2)).kind == currentLayer
								&& ((Tile) cellList.elementAt(k2)).visible) {
							this.setPieceSlot(xx, ((Tile) cellList.elementAt(k2)).typeId, px, rowY, width, s3, 0, 0);
							px += p2;
							++xx;
						}
					}
					if (this.tryPlaceSlot(selectedIndex)) {
						pendingCommand = -5;
					}
					selectedIndex = this.findFreeSlot(selectedIndex);
					Renderer.setLayer(2, 3);
					if (selectedIndex > optionCount - 1) {
						selectedIndex = optionCount - 1;
					}
					if (selectedIndex < 0) {
						selectedIndex = 0;
					}
					if (pendingCommand == -3) {
						if (selectedIndex > 0) {
							--selectedIndex;
						} else {
							selectedIndex = optionCount - 1;
						}
					} else if (pendingCommand == -4) {
						if (selectedIndex < optionCount - 1) {
							++selectedIndex;
						} else {
							selectedIndex = 0;
						}
					}
					// -7 leaves the list and restores the slot confirmed at the first level.
					if (pendingCommand == -7) {
						guestCount = 0;
						selectedIndex = lastSelected;
						flagSaved = true;
						Renderer.setLayer(2, -1);
					}
					// bonusValue2 is an index into cellList, and -1 means no tile is picked.
					if (bonusValue2 != -1) {
						final int unitType = ((Tile) cellList.elementAt(bonusValue2)).slot;
						final int unitTicks = ((Tile) cellList.elementAt(bonusValue2)).ticks;
						final byte mode = ((Tile) cellList.elementAt(bonusValue2)).kind;
						final byte cardType = ((Tile) cellList.elementAt(bonusValue2)).priority;
						final int d = ((Tile) cellList.elementAt(bonusValue2)).typeId;
						// Only card types 11 and 7 call findCard with the flag set.
						final boolean bb = cardType == 11 || cardType == 7;
						cursorFrame = GameScreen.eventCodeMapB[d];
						if (pendingCommand == -5) {
							// Types 19 and 20 form a toggle pair that needs no card. Confirming 19
							// locks spawning and 20 unlocks it, each only when findEntity finds
							// the other type at that spot.
							if (d != 19 && d != 20) {
								final int a = this.findCard(cardType, mode, bb);
								if (a != -1) {
									if (cardType == 11) {
										final int a2 = bonusValue2;
										final int c = a;
										final int data5 = ((Tile) cellList.elementAt(a2)).typeId;
										((Mover) cards.elementAt(c)).speed = ((Tile) cellList.elementAt(a2)).serial;
										((Mover) cards.elementAt(c)).targetIndex = ((Tile) cellList.elementAt(a2)).typeId;
										((Mover) cards.elementAt(c)).health = 1000;
										// The health of 1000 is counted down by fireCooldown in
										// the kind 11 handler. The weight used depends on the tile
										// type and on mirrored.
										final boolean mir = ((Mover) cards.elementAt(c)).mirrored;
										switch (data5) {
										case 2:
											if (mir) {
												((Mover) cards.elementAt(c)).fireCooldown = frameDuration(GameScreen.eventWeightTable[78]);
												break;
											}
											((Mover) cards.elementAt(c)).fireCooldown = frameDuration(GameScreen.eventWeightTable[69]);
											break;
										case 14:
											if (mir) {
												((Mover) cards.elementAt(c)).fireCooldown = frameDuration(GameScreen.eventWeightTable[81]);
												break;
											}
											((Mover) cards.elementAt(c)).fireCooldown = frameDuration(GameScreen.eventWeightTable[72]);
											break;
										case 21: {
											if (mir) {
												((Mover) cards.elementAt(c)).fireCooldown = frameDuration(GameScreen.eventWeightTable[75]);
												((Mover) cards.elementAt(c)).age = rowOffset(GameScreen.eventWeightTable[75]);
											} else {
												((Mover) cards.elementAt(c)).fireCooldown = frameDuration(GameScreen.eventWeightTable[66]);
												((Mover) cards.elementAt(c)).age = rowOffset(GameScreen.eventWeightTable[66]);
											}
											final byte monsterTarget4 = ((Mover) cards.elementAt(c)).cost;
											boolean exhausted = false;
											final int unitCount = units.size();
											// A card with no stunTicks is exhausted at once.
											// Otherwise every matching unit has its morale
											// adjusted and uses one stunTick. Units reached after
											// the ticks run out are still adjusted, but they mark
											// the card exhausted.
											if (((Mover) cards.elementAt(c)).stunTicks == 0) {
												exhausted = true;
											} else {
												for (int u = 0; u < unitCount; ++u) {
													if (((Actor) units.elementAt(u)).lastAction == 1 && ((Actor) units.elementAt(u)).targetId == monsterTarget4) {
														((Actor) units.elementAt(u)).morale = LevelLoader.clampPercent(((Actor) units.elementAt(u)).morale, GameScreen.eventWeightTable[68]);
														if (((Mover) cards.elementAt(c)).stunTicks > 0) {
															((Mover) cards.elementAt(c)).stunTicks--;
														} else {
															exhausted = true;
														}
													}
												}
											}
											// firing keeps this tile from being placed twice.
											if (exhausted && !((Mover) cards.elementAt(c)).firing) {
												final int n3 = ((Mover) cards.elementAt(c)).rowIndex + ((Mover) cards.elementAt(c)).colIndex * GameScreen.columns;
												this.placeTile((GameScreen.cellData[n3] & 0xFF) / 12, 14, ((Mover) cards.elementAt(c)).rowIndex, ((Mover) cards.elementAt(c)).colIndex);
												((Mover) cards.elementAt(c)).firing = true;
											}
											break;
										}
										default:
											break;
										}
										((Tile) cellList.elementAt(a2)).visible = false;
									} else if (cardType == 7) {
										final int r2 = bonusValue2;
										final int s4 = a;
										final int data6;
										// Types 22 and 23 only switch boosted, and only when a
										// tile of the other type with the same serial exists.
										if ((data6 = ((Tile) cellList.elementAt(r2)).typeId) == 22) {
											if (this.lookupTile(23, ((Tile) cellList.elementAt(r2)).serial) != -1) {
												((Mover) cards.elementAt(s4)).boosted = true;
											}
										} else if (data6 == 23) {
											if (this.lookupTile(22, ((Tile) cellList.elementAt(r2)).serial) != -1) {
												((Mover) cards.elementAt(s4)).boosted = false;
											}
										} else {
											((Mover) cards.elementAt(s4)).speed = ((Tile) cellList.elementAt(r2)).serial;
											((Mover) cards.elementAt(s4)).targetIndex = ((Tile) cellList.elementAt(r2)).typeId;
											((Mover) cards.elementAt(s4)).health = 1000;
											((Mover) cards.elementAt(s4)).fireCooldown = frameDuration(GameScreen.eventWeightTable[87]);
											((Mover) cards.elementAt(s4)).dying = true;
											((Mover) cards.elementAt(s4)).looping = false;
											((Mover) cards.elementAt(s4)).score = rowOffset(GameScreen.eventWeightTable[88]);
											((Mover) cards.elementAt(s4)).targetIndex = 18;
											// targetIndex ends up as 18, so the kind 7 handler
											// runs the countdown. score is consumed only after
											// health runs out.
											this.boostMonsters(2, ((Mover) cards.elementAt(s4)).cost, GameScreen.eventWeightTable[89]);
											this.clearHazard(((Tile) cellList.elementAt(r2)).serial);
											Engine.playEffect(1, -1);
											// cursorCol counts down once per tick starting this
											// tick, so the second effect plays on the 183rd call.
											cursorCol = 182;
											effectPending = true;
										}
									} else if (cardType == 8) {
										final int r3 = bonusValue2;
										final int u2 = a;
										final int t2 = unitType;
										final int s5 = unitTicks;
										// The old cell is released before the mover takes the
										// tile's slot and ticks as its new position.
										releaseCell(((Mover) cards.elementAt(u2)).rowIndex, ((Mover) cards.elementAt(u2)).colIndex);
										((Mover) cards.elementAt(u2)).rowIndex = (byte) t2;
										((Mover) cards.elementAt(u2)).colIndex = (byte) s5;
										((Mover) cards.elementAt(u2)).cost = this.regionAt(t2, s5);
										((Mover) cards.elementAt(u2)).speed = ((Tile) cellList.elementAt(r3)).serial;
										((Mover) cards.elementAt(u2)).targetIndex = ((Tile) cellList.elementAt(r3)).typeId;
										((Mover) cards.elementAt(u2)).health = 1000;
										((Mover) cards.elementAt(u2)).grounded = true;
										((Mover) cards.elementAt(u2)).targetIndex = 15;
										// targetIndex stays 15 for the kind 8 handler. combo is
										// the wait that follows once that phase ends.
										if (((Mover) cards.elementAt(u2)).mirrored) {
											((Mover) cards.elementAt(u2)).fireCooldown = frameDuration(GameScreen.eventWeightTable[63]);
											((Mover) cards.elementAt(u2)).combo = rowOffset(GameScreen.eventWeightTable[64]);
											this.boostMonsters(4, ((Mover) cards.elementAt(u2)).cost, GameScreen.eventWeightTable[65]);
										} else {
											((Mover) cards.elementAt(u2)).fireCooldown = frameDuration(GameScreen.eventWeightTable[60]);
											((Mover) cards.elementAt(u2)).combo = rowOffset(GameScreen.eventWeightTable[61]);
											this.boostMonsters(4, ((Mover) cards.elementAt(u2)).cost, GameScreen.eventWeightTable[62]);
										}
										// The slot is marked false here and set true again by the
										// kind 8 handler when the mover finishes.
										this.markSlot(((Mover) cards.elementAt(u2)).speed, false);
										this.addScore(0);
									} else {
										this.placeEmployee(unitType, unitTicks, bonusValue2, a);
									}
								}
							} else {
								final int tileType = ((Tile) cellList.elementAt(bonusValue2)).typeId;
								if (tileType == 19) {
									if (this.findEntity(20, unitType, unitTicks) != -1) {
										bonusTimer = 19;
										// Setting flagLocked here holds back the scheduled spawns
										// at the top of this method until a type 20 tile clears
										// it.
										flagLocked = true;
									}
								} else if (this.findEntity(19, unitType, unitTicks) != -1) {
									bonusTimer = 20;
									flagLocked = false;
								}
							}
						}
					}
				}
			}
			// Only the first selected tile is removed per tick.
			final int g3 = cellList.size();
			for (int x = 0; x < g3; ++x) {
				if (((Tile) cellList.elementAt(x)).selected) {
					cellList.removeElementAt(x);
					break;
				}
			}
		} catch (Exception ignored) {
		}
		++activeEventCount;
		// Once drinkCount reaches stepBudget, every later call sets nextPhase to 3 and returns 1.
		if (drinkCount < stepBudget) {
			drinkCount += stepsPerTick;
			messageIndex += stepsPerTick;
			// messageIndex restarts at 0 once it passes 1209600.
			if (messageIndex > 1209600) {
				messageIndex = 0;
			}
		} else {
			nextPhase = 3;
			result = 1;
		}
		if (effectPending) {
			if (cursorCol > 0) {
				--cursorCol;
			} else {
				Engine.playEffect(0, -1);
				effectPending = false;
			}
		}
		return result;
	}
}
