package com.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Tickable {
	private int cursorX;
	private int currentState;
	private int nextPhase;

	private boolean paused;
	private boolean finished;
	private Level currentLevel;
	private boolean paused2;
	private boolean dirty;

	private Image imageBackground;
	private Image iconsImage;
	private Image backgroundImage;
	private Image hurtImage;
	private Image altImage;

	private Track markerSprite;
	private Track cursorLevel;
	private Track cursorOptions;
	private Image backgroundImage2;
	private Image barImage;
	private Image buttonImageA;
	private Image buttonImageB;

	private int offsetX;

	protected static int columns;
	protected static int mapHeight;
	protected static int entryCount;
	protected static byte[] cellTypes;
	private int[] sortKeys;
	private int[] rowHeights;
	protected static byte[][] levelTypes;
	private static Vector drawItems;
	private static byte[] musicData;

	private boolean flagSaved;
	private int guestCount;
	private int selectedIndex;

	private boolean boardDone;
	private boolean flagMuted;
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
	private static byte[] cellFlags;
	private static short[] cellBonus;

	private int healthValue;
	private int energyValue;
	private int bonusValue2;

	private boolean flagBoss;
	private int deathCount;
	private int bonusState;
	private boolean flagShield;
	private boolean animateAll;
	private boolean flagHidden;

	private int cursorRow;
	private int cursorDirection;
	private int cameraX;

	private byte[] bufferA;
	private byte[] bufferB;
	private int animFrame;
	private int animTarget;
	private int animDelay;
	private int animSpeed;
	private int animOffset;
	private int animPhase;

	private boolean flagReset;
	private int currentLevelIndex;
	private static final int[] stepOffsets = {
			0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4,
			-10, -42, 0, 0, 0, 4, 0, 4, 0, -6
	};
	private static final int[] jumpOffsets = {
			-4, -6, -7, -7, -6, -4
	};
	private static final int[] eventCodeMapA = {
			-1, 108, 108, 107, 107, 110, 110, 110, 111,
			111, 112, 112, 113, 114, -1, -1, -1, -1,
			-1, -1, -1, 126, 127
	};
	private static final int[] eventCodeMapB = {
			-1, 115, 131, 131, 115, 116, 117, 116, 117,
			119, 120, 119, 115, 119, 118, 134, 116, 116,
			125, 122, 121, 133, 123, 124
	};
	private static final byte[] tileTypes = {
			-1, 2, 2, 3, 3, 6, 6, 6, 5, 5, 4, 4,
			7, 8, -1, -1, -1, -1, -1, 1, 1, 0, 0
	};
	private static final byte[] animCounts = {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 22,
			12, 15, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0
	};
	private static final int[] groupOfType = {
			-1, 1, 1, 2, 2, 3, 3, 3, 4, 4, 5, 5,
			0, 6, -1, -1, -1, -1, -1, -1, -1
	};
	private static final int[] itemCodes = {
			105, 106, 107, 108, 109, 110, 111, 112,
			113, 115, 117, 119, 0, 114, 116, 118, 120
	};
	private static final int[] initialDelay = {
			18
	};
	private static final int[] dirOffsets = {
			0, -1, 0, 1, -1, 0, 1, 0
	};
	private static final int[] animSequence = {
			1, 0, 2, 0, 1, 0, 2, 0, 1, 1,
			2, 1, 1, 1, 2, 1, 1, 1
	};
	private static final byte[] lookupTable = {
			0, 13, 15, 15, 11, 10, 12, 1, 16, 5,
			9, 7, 8, 8, 4, 4, 5, 5, 5, 10,
			10, 10, 10, 10
	};

	public static int persistentCounter = 0;

	/**
	 * Frame 5 gives 1000 / 70 = 14. Frame 0 throws ArithmeticException.
	 */
	private static int frameDuration(int frame) {
		return 1000 / (frame * 14);
	}

	/**
	 * Row 3 gives 42.
	 */
	private static int rowOffset(int row) {
		return row * 14;
	}

	/**
	 * Layout: flags, ints, a flag byte and a bonus short per cell, then tiles, movers and actors,
	 * each list prefixed by its count. Returns false only if a write outside the per-entry guards
	 * fails.
	 */
	protected final boolean saveState(DataOutputStream stream) {
		try {

			stream.writeBoolean(this.flagSaved);

			stream.writeBoolean(this.boardDone);
			stream.writeBoolean(this.flagMuted);
			stream.writeBoolean(this.flagLocked);
			stream.writeBoolean(this.flagBoss);
			stream.writeBoolean(this.flagShield);
			stream.writeBoolean(this.animateAll);
			stream.writeBoolean(this.flagHidden);

			stream.writeInt(this.guestCount);
			stream.writeInt(this.selectedIndex);
			stream.writeInt(this.comboCount);
			stream.writeInt(this.bonusTimer);
			stream.writeInt(this.currentLayer);
			stream.writeInt(this.dancerCount);
			stream.writeInt(this.drinkCount);
			stream.writeInt(this.barmanCount);
			stream.writeInt(this.doorCount);
			stream.writeInt(this.angleValue);
			stream.writeInt(this.ammoValue);
			stream.writeInt(this.currentLevelIndex);
			stream.writeInt(this.healthValue);
			stream.writeInt(this.energyValue);
			stream.writeInt(this.bonusValue2);
			stream.writeInt(this.deathCount);
			stream.writeInt(this.bonusState);
			// This field is static, so it is shared by all screens but still saved and restored
			// with this one.
			stream.writeInt(persistentCounter);
			stream.writeInt(this.cursorRow);
			stream.writeInt(this.cursorDirection);
			stream.writeInt(this.cameraX);
			stream.writeInt(this.animFrame);
			stream.writeInt(this.animTarget);
			stream.writeInt(this.animDelay);
			stream.writeInt(this.animSpeed);
			stream.writeInt(this.animOffset);
			stream.writeInt(this.animPhase);

			int t = columns * mapHeight;
			for (int i = 0; i < t; i++) {
				stream.writeByte(cellFlags[i]);
				stream.writeShort(cellBonus[i]);
			}

			int u = this.cellList.size();
			stream.writeInt(u);
			for (int i = 0; i < u; i++) {
				stream.writeBoolean(((Tile) this.cellList.elementAt(i)).visible);
				stream.writeBoolean(((Tile) this.cellList.elementAt(i)).selected);
				stream.writeBoolean(((Tile) this.cellList.elementAt(i)).locked);
				stream.writeByte(((Tile) this.cellList.elementAt(i)).kind);
				stream.writeByte(((Tile) this.cellList.elementAt(i)).color);
				stream.writeByte(((Tile) this.cellList.elementAt(i)).priority);
				stream.writeInt(((Tile) this.cellList.elementAt(i)).index);
				stream.writeInt(((Tile) this.cellList.elementAt(i)).typeId);
				stream.writeInt(((Tile) this.cellList.elementAt(i)).slot);
				stream.writeInt(((Tile) this.cellList.elementAt(i)).ticks);
				stream.writeInt(((Tile) this.cellList.elementAt(i)).serial);
			}

			int v = this.cards.size();
			stream.writeInt(v);
			for (int i = 0; i < v; i++) {
				Mover mover = (Mover) this.cards.elementAt(i);
				// A failure inside one entry skips its remaining fields, while the count written
				// above still includes it.
				try {
					stream.writeBoolean(mover.active);
					stream.writeBoolean(mover.mirrored);
					stream.writeBoolean(mover.hasTarget);
					stream.writeBoolean(mover.paused);
					stream.writeBoolean(mover.firing);
					stream.writeBoolean(mover.invulnerable);
					stream.writeBoolean(mover.visible);
					stream.writeBoolean(mover.dying);
					stream.writeBoolean(mover.looping);
					stream.writeBoolean(mover.grounded);
					stream.writeByte(mover.cost);
					stream.writeByte(mover.kind);
					stream.writeByte(mover.rowIndex);
					stream.writeByte(mover.colIndex);
					stream.writeByte(mover.stunTicks);
					stream.writeByte(mover.level);
					stream.writeInt(mover.targetIndex);
					stream.writeInt(mover.waitTicks);
					stream.writeInt(mover.health);
					stream.writeInt(mover.fireCooldown);
					stream.writeInt(mover.ammo);
					stream.writeInt(mover.posX);
					stream.writeInt(mover.posY);
					stream.writeInt(mover.speed);
					stream.writeInt(mover.score);
					stream.writeInt(mover.combo);
					stream.writeInt(mover.age);
				} catch (Exception ignored) {
				}
			}

			int w = this.units.size();
			stream.writeInt(w);
			for (int i = 0; i < w; i++) {
				Actor actor = (Actor) this.units.elementAt(i);
				try {
					stream.writeBoolean(actor.alive);
					stream.writeBoolean(actor.turnLeft);
					stream.writeBoolean(actor.attacking);
					stream.writeBoolean(actor.stunned);
					stream.writeBoolean(actor.fleeing);
					stream.writeBoolean(actor.guarding);
					stream.writeBoolean(actor.charging);
					stream.writeBoolean(actor.shielded);
					stream.writeBoolean(actor.frozen);
					stream.writeBoolean(actor.blinded);
					stream.writeByte(actor.rank);
					stream.writeByte(actor.targetId);
					stream.writeByte(actor.moveCount);
					stream.writeByte(actor.pathStep);
					stream.writeByte(actor.animFrame);
					stream.writeByte(actor.pendingAction);
					stream.writeByte(actor.side);
					stream.writeByte(actor.cellCol);
					stream.writeByte(actor.cellRow);
					stream.writeByte(actor.lastAction);
					stream.writeByte(actor.lastTile);
					stream.writeByte(actor.cursor);
					stream.writeInt(actor.lastCell);
					stream.writeInt(actor.tableOffset);
					stream.writeInt(actor.tickCounter);
					stream.writeInt(actor.turnTimer);
					stream.writeInt(actor.turnLength);
					stream.writeInt(actor.stepIndex);
					stream.writeInt(actor.hitCount);
					stream.writeInt(actor.missCount);
					stream.writeInt(actor.energy);
					stream.writeInt(actor.bonus);
					stream.writeInt(actor.cooldown);
					stream.writeInt(actor.morale);
					stream.writeInt(actor.pieceSlot);
				} catch (Exception ignored) {
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Must read in exactly the order saveState writes. The stream carries no tags, so a field
	 * added to one method needs the same position in the other.
	 */
	protected final boolean loadState(DataInputStream stream) {
		try {

			this.flagSaved = stream.readBoolean();

			this.boardDone = stream.readBoolean();
			this.flagMuted = stream.readBoolean();
			this.flagLocked = stream.readBoolean();
			this.flagBoss = stream.readBoolean();
			this.flagShield = stream.readBoolean();
			this.animateAll = stream.readBoolean();
			this.flagHidden = stream.readBoolean();

			this.guestCount = stream.readInt();
			this.selectedIndex = stream.readInt();
			this.comboCount = stream.readInt();
			this.bonusTimer = stream.readInt();
			this.currentLayer = stream.readInt();
			this.dancerCount = stream.readInt();
			this.drinkCount = stream.readInt();
			this.barmanCount = stream.readInt();
			this.doorCount = stream.readInt();
			this.angleValue = stream.readInt();
			this.ammoValue = stream.readInt();
			this.currentLevelIndex = stream.readInt();
			this.healthValue = stream.readInt();
			this.energyValue = stream.readInt();
			this.bonusValue2 = stream.readInt();
			this.deathCount = stream.readInt();
			this.bonusState = stream.readInt();
			persistentCounter = stream.readInt();
			this.cursorRow = stream.readInt();
			this.cursorDirection = stream.readInt();
			this.cameraX = stream.readInt();
			this.animFrame = stream.readInt();
			this.animTarget = stream.readInt();
			this.animDelay = stream.readInt();
			this.animSpeed = stream.readInt();
			this.animOffset = stream.readInt();
			this.animPhase = stream.readInt();

			// The cell count isn't stored, so cellFlags and cellBonus must already be allocated
			// for the same columns and mapHeight as when saved.
			int t = columns * mapHeight;
			for (int i = 0; i < t; i++) {
				cellFlags[i] = stream.readByte();
				cellBonus[i] = stream.readShort();
			}

			int u = stream.readInt();

			// Tiles are replaced, but movers and actors below are appended, so cards and units
			// must be empty before loading.
			this.cellList = new Vector();
			// A read error ends tile loading, and the counts that follow are read from wherever
			// the stream stopped.
			try {
				for (int j = 0; j < u; j++) {
					this.cellList.addElement(new Tile(this));
					((Tile) this.cellList.elementAt(j)).visible = stream.readBoolean();
					((Tile) this.cellList.elementAt(j)).selected = stream.readBoolean();
					((Tile) this.cellList.elementAt(j)).locked = stream.readBoolean();
					((Tile) this.cellList.elementAt(j)).kind = stream.readByte();
					((Tile) this.cellList.elementAt(j)).color = stream.readByte();
					((Tile) this.cellList.elementAt(j)).priority = stream.readByte();
					((Tile) this.cellList.elementAt(j)).index = stream.readInt();
					((Tile) this.cellList.elementAt(j)).typeId = stream.readInt();
					((Tile) this.cellList.elementAt(j)).slot = stream.readInt();
					((Tile) this.cellList.elementAt(j)).ticks = stream.readInt();
					((Tile) this.cellList.elementAt(j)).serial = stream.readInt();
				}
			} catch (Exception ignored) {
			}
			loadSpriteList(stream, stream.readInt());

			int w = stream.readInt();
			for (int i = 0; i < w; i++) {
				Actor actor = new Actor(this);
				try {
					actor.alive = stream.readBoolean();
					actor.turnLeft = stream.readBoolean();
					actor.attacking = stream.readBoolean();
					actor.stunned = stream.readBoolean();
					actor.fleeing = stream.readBoolean();
					actor.guarding = stream.readBoolean();
					actor.charging = stream.readBoolean();
					actor.shielded = stream.readBoolean();
					actor.frozen = stream.readBoolean();
					actor.blinded = stream.readBoolean();
					actor.rank = stream.readByte();
					actor.targetId = stream.readByte();
					actor.moveCount = stream.readByte();
					actor.pathStep = stream.readByte();
					actor.animFrame = stream.readByte();
					actor.pendingAction = stream.readByte();
					actor.side = stream.readByte();
					actor.cellCol = stream.readByte();
					actor.cellRow = stream.readByte();
					actor.lastAction = stream.readByte();
					actor.lastTile = stream.readByte();
					actor.cursor = stream.readByte();
					actor.lastCell = stream.readInt();
					actor.tableOffset = stream.readInt();
					actor.tickCounter = stream.readInt();
					actor.turnTimer = stream.readInt();
					actor.turnLength = stream.readInt();
					actor.stepIndex = stream.readInt();
					actor.hitCount = stream.readInt();
					actor.missCount = stream.readInt();
					actor.energy = stream.readInt();
					actor.bonus = stream.readInt();
					actor.cooldown = stream.readInt();
					actor.morale = stream.readInt();
					actor.pieceSlot = stream.readInt();
				} catch (Exception ignored) {
				}
				// The actor is kept even if its fields were only partly read.
				this.units.addElement(actor);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Fields go to elementAt(i) with i counted from 0, so this assumes cards starts empty.
	 * Otherwise they land on older entries. A read error ends the loop without a report.
	 */
	private void loadSpriteList(DataInputStream stream, int count) {
		try {
			for (int i = 0; i < count; i++) {
				this.cards.addElement(new Mover(this));
				((Mover) this.cards.elementAt(i)).active = stream.readBoolean();
				((Mover) this.cards.elementAt(i)).mirrored = stream.readBoolean();
				((Mover) this.cards.elementAt(i)).hasTarget = stream.readBoolean();
				((Mover) this.cards.elementAt(i)).paused = stream.readBoolean();
				((Mover) this.cards.elementAt(i)).firing = stream.readBoolean();
				((Mover) this.cards.elementAt(i)).invulnerable = stream.readBoolean();
				((Mover) this.cards.elementAt(i)).visible = stream.readBoolean();
				((Mover) this.cards.elementAt(i)).dying = stream.readBoolean();
				((Mover) this.cards.elementAt(i)).looping = stream.readBoolean();
				((Mover) this.cards.elementAt(i)).grounded = stream.readBoolean();
				((Mover) this.cards.elementAt(i)).cost = stream.readByte();
				((Mover) this.cards.elementAt(i)).kind = stream.readByte();
				((Mover) this.cards.elementAt(i)).rowIndex = stream.readByte();
				((Mover) this.cards.elementAt(i)).colIndex = stream.readByte();
				((Mover) this.cards.elementAt(i)).stunTicks = stream.readByte();
				((Mover) this.cards.elementAt(i)).level = stream.readByte();
				((Mover) this.cards.elementAt(i)).targetIndex = stream.readInt();
				((Mover) this.cards.elementAt(i)).waitTicks = stream.readInt();
				((Mover) this.cards.elementAt(i)).health = stream.readInt();
				((Mover) this.cards.elementAt(i)).fireCooldown = stream.readInt();
				((Mover) this.cards.elementAt(i)).ammo = stream.readInt();
				((Mover) this.cards.elementAt(i)).posX = stream.readInt();
				((Mover) this.cards.elementAt(i)).posY = stream.readInt();
				((Mover) this.cards.elementAt(i)).speed = stream.readInt();
				((Mover) this.cards.elementAt(i)).score = stream.readInt();
				((Mover) this.cards.elementAt(i)).combo = stream.readInt();
				((Mover) this.cards.elementAt(i)).age = stream.readInt();
			}
			return;
		} catch (Exception ignored) {
		}
	}

	/**
	 * Does the exit work for the current state, then always moves to nextPhase. States other than
	 * 0, 1 and 3 only switch.
	 */
	public final void applyState() {
		switch (this.currentState) {
			case 0:
				this.buttonImageA = null;
				this.buttonImageB = null;
				break;
			case 1:
				// Only true is copied, so a false flagReset leaves unlocked[0] as it was.
				if (this.flagReset) {
					GameConfig.unlocked[0] = this.flagReset;
				}
				if (this.nextPhase != 3) {
					Renderer.playTrack(GameConfig.currentSlot + 1);
					Renderer.playTrack(GameConfig.currentSlot + 4);
				}
				break;
			case 3:
				if (this.flagReset) {
					GameConfig.hardMode = true;
					GameConfig.vibrateOn = true;
				}
				// achievements[1] = [2] + [3]; [4] = [5] + ... + [10]; [0] = [1] + [4]. For
				// example, 2 and 3 with slots 5 to 10 summing to 10 give [1] = 5, [4] = 10, [0] =
				// 15.
				GameConfig.achievements[1] = GameConfig.achievements[2] + GameConfig.achievements[3];
				GameConfig.achievements[4] = 0;
				for (int i = 5; i < 11; i++) {
					GameConfig.achievements[4] += GameConfig.achievements[i];
				}
				GameConfig.achievements[0] = GameConfig.achievements[1] + GameConfig.achievements[4];
				// Unlike the achievement totals, statistics[0] is added to and never reset, so it
				// grows every time this runs.
				for (int i = 1; i < 8; i++) {
					GameConfig.statistics[0] += GameConfig.statistics[i];
				}
				GameConfig.unlocked[0] = false;

				Renderer.playTrack(GameConfig.currentSlot + 1);
		}

		this.currentState = this.nextPhase;
	}

	public final void release() {
		// The level is dropped unless finished was set, and the flag is cleared either way.
		if (!this.finished) {
			this.currentLevel = null;
		}
		this.finished = false;
		GameConfig.setGameScreen(null);
	}

	// Replaces the PNG palette chunk with palette set 'index' and recomputes the chunk CRC.
	private static Image createSpriteImage(byte[] bytes, int index) {
		// Only the first 96 bytes get filled, so palette entries 32 to 255 stay zero and are
		// written back as black.
		byte[] palette = new byte[768];
		try {
			int pos = 0;
			// Bit offset 264 is byte 33, after the 8-byte PNG signature and the 25-byte IHDR
			// chunk; the next four bytes are the big-endian length of the palette chunk.
			int bitPos = 264;
			int dataLen = 0;
			for (int k = 0; k < 4; k++) {
				dataLen = (dataLen << 8) + (bytes[bitPos >> 3] & 0xFF);
				bitPos += 8;
			}
			int p = 0;
			for (int j = 0; j < 32; j++) {
				for (int s = 0; s < 24; s += 8) {
					// The shift binds after the addition, so this is byte 41 + 3*j + s/8. Byte 41
					// is the first data byte after the chunk's length and type, and set 'index'
					// starts 96 bytes (32 RGB entries) further on.
					pos = 328 + j * 24 + s >> 3;
					palette[(p++)] = bytes[(pos + index * 96)];
				}
			}
			int[] colors = new int[256];
			for (int j = 0; j < colors.length; j++) {
				colors[j] = ((0xFF & palette[(j * 3)]) << 16);
				colors[j] += ((0xFF & palette[(j * 3 + 1)]) << 8);
				colors[j] += (0xFF & palette[(j * 3 + 2)]);
			}

			// The whole chunk is rewritten from entry 0, so the chosen set lands at its start.
			// More than 256 entries overruns colors and ends in the catch with a null result.
			for (int j = 0; j < dataLen / 3; j++) {
				for (int s = 0; s < 24; s += 8) {
					pos = 328 + j * 24 + s >> 3;
					// s = 0, 8, 16 gives shifts of 16, 8 and 0, so red, green and blue are written
					// in that order.
					bytes[pos] = ((byte) (colors[j] >> 24 - s - 8));
				}
			}

			long crc = 4294967295L;
			// The CRC covers the chunk type (bytes 37 to 40) and the data, but not the length
			// field.
			for (int j = 37; j < dataLen + 41; j++) {
				long msg = crc ^ bytes[j];
				// Masking drops the sign extension of the byte so only its low eight bits enter
				// the step.
				msg &= 255L;
				for (int s = 0; s < 8; s++) {
					if ((msg & 1L) == 1L) {
						// 3988292384 is 0xEDB88320, the reflected CRC-32 polynomial that PNG uses.
						msg = 3988292384L ^ msg >> 1;
					} else {
						msg >>= 1;
					}
				}
				crc = msg ^ crc >> 8;
			}
			int checksum = (int) (crc ^ 0xFFFFFFFFL);

			// pos still points at the last data byte written above, so the CRC lands right after
			// the data, big-endian. This needs dataLen to be a positive multiple of 3.
			for (int s = 0; s < 32; s += 8) {
				pos++;
				bytes[pos] = ((byte) (checksum >> 32 - s - 8));
			}
			return Image.createImage(bytes, 0, bytes.length);
		} catch (Exception ignored) {
		}
		// Any exception, such as an index past the chunk, gives null.
		return null;
	}

	/**
	 * Quicksort of sortKeys over the inclusive range lo..hi. It swaps rowHeights alongside so each
	 * key stays paired with its height, so both arrays must reach index hi. It is not stable, so
	 * equal keys may change order.
	 */
	private void sortByKey(int lo, int hi) {
		try {
			int i = lo;
			int j = hi;
			// The pivot is the middle element: (lo + hi) >> 1, since + binds before >>.
			int pivot = this.sortKeys[(lo + hi >> 1)];
			for (; ; ) {
				while (this.sortKeys[i] < pivot) {
					i++;
				}
				while (this.sortKeys[j] > pivot) {
					j--;
				}
				if (i <= j) {
					int tmpKey = this.sortKeys[i];
					this.sortKeys[i] = this.sortKeys[j];
					this.sortKeys[j] = tmpKey;

					int tmpSlot = this.rowHeights[i];
					this.rowHeights[i] = this.rowHeights[j];
					this.rowHeights[j] = tmpSlot;

					i++;
					j--;
				}
				if (i > j) {
					break;
				}
			}
			if (lo < j) {
				sortByKey(lo, j);
			}
			if (i < hi) {
				sortByKey(i, hi);
			}
		} catch (Exception e) {
			// Errors are printed and swallowed, leaving the range partly sorted.
			e.printStackTrace();
			System.out.println(new StringBuffer().append("ERREURE quicksort ").append(e.toString()).toString());
		}
	}

	static byte readRegion(GameScreen screen, int col, int row) {
		return screen.regionAt(col, row);
	}

	static byte[] getBufferA(GameScreen screen) {
		return screen.bufferA;
	}

	static byte[] getLookupTable() {
		return lookupTable;
	}

	static byte[] getMusicData() {
		return musicData;
	}

	static byte[] getBufferB(GameScreen screen) {
		return screen.bufferB;
	}

	static boolean checkHeldCard(GameScreen screen, int slot) {
		return screen.hasHeldCard(slot);
	}
}
