package com.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Static game progress. Save and load sections are 0 for the score table, 1 to 3 for progress, and
 * 4 and up for the game screen, which setGameScreen must supply first.
 */
public final class GameState
{
	public static int currentSlot;
	public static String saveNames[];
	public static boolean soundOn;
	public static byte slotIds[];
	public static int scores[];
	public static int levels[];
	public static boolean gameOver;
	public static boolean unlocked[];
	public static int score;
	public static int timeLeft;
	public static boolean cleared[];
	public static short levelNumber;
	public static short bonusCount;
	public static byte difficulty;
	public static byte pieceTypes[];
	public static byte prevDifficulty;
	public static byte currentPiece;
	public static byte previousLevel;
	public static byte cellCounts[][];
	public static boolean flags[][];
	private static byte typeRecords[][];
	public static boolean visitedFlags[][];
	public static boolean markedFlags[][];
	public static boolean isFinal;
	protected static boolean hardMode;
	public static int achievements[];
	protected static boolean vibrateOn;
	public static int  statistics[];
	private static GameScreen gameScreen;

	static
	{
		gameOver = false;

		saveNames = new String[3];
		saveNames[0] = "";
		saveNames[1] = "";
		saveNames[2] = "";
		soundOn = false;
		bonusCount = 0;
		difficulty = 0;
		currentSlot = -1;
		slotIds = new byte[10];
		scores = new int[10];
		levels = new int[10];
		unlocked = new boolean[1];
		cleared = new boolean[5];
		pieceTypes = new byte[5];	
		prevDifficulty = 0;

		cellCounts = new byte[5][5];
		previousLevel = 0;
		flags = new boolean[5][];
		typeRecords = new byte[5][];
		visitedFlags = new boolean[5][5];
		markedFlags = new boolean[5][5];
		isFinal = false;
		achievements = new int[11];
		statistics = new int[8];
	}

	public GameState()
	{
	}

	public static void initPersistence()
	{
	}
	/**
	 * A new game starts at score 700 and time 500, with only entry 0 of cleared set.
	 */
	public static void resetState()
	{
		startLevel(0);
		unlocked = new boolean[1];
		hardMode = false;
		achievements = new int[11];
		vibrateOn = false;
		statistics = new int[8];
		score = 700;
		timeLeft = 500;
		cleared[0] = true;
		for(int i = 1; i < 5; i++)
			cleared[i] = false;

		levelNumber = 0;
		gameOver = false;
	}

	public static void resetAll()
	{
		resetState();
	}

	public static void startLevel(int level)
	{
		// The old difficulty is kept before the new level replaces it.
		previousLevel = difficulty;
		prevDifficulty = difficulty = (byte) level;
		bonusCount = 0;
		setupLevel(level, LevelLoader.levelOffsets[level], true);
		markedFlags[level] = new boolean[5];
		isFinal = false;
	}

	public static void setupLevel(int level, int slot, boolean fresh)
	{
		pieceTypes[level] = (byte) slot;


		currentPiece = pieceTypes[level];
		LevelLoader.loadLevel(level, slot);
		// The level header is copied into cellCounts, so it must be at most 5 bytes.
		System.arraycopy(LevelLoader.staffCounts, 0, cellCounts[level], 0, LevelLoader.staffCounts.length);
		if( fresh )
		{
			flags[level] = new boolean[LevelLoader.itemTypes.length];
			typeRecords[level] = new byte[LevelLoader.itemTypes.length];
			System.arraycopy(LevelLoader.itemTypes, 0, typeRecords[level], 0, typeRecords[level].length);
			visitedFlags[level] = new boolean[5];
		} else
		{
			// Keeps each flag whose tile type matches an old entry by value. Each kept flag on
			// type 0, 1 or 2 adds one to cellCounts at type + 1, so type 1 bumps entry 2. An old
			// type listed twice matches twice. The level must have been set up fresh once before.
			boolean newFlags[] = new boolean[LevelLoader.itemTypes.length];
			byte newTypes[] = new byte[LevelLoader.itemTypes.length];
			System.arraycopy(LevelLoader.itemTypes, 0, newTypes, 0, LevelLoader.itemTypes.length);
			for(int j = 0; j < newTypes.length; j++)
				for(int k = 0; k < typeRecords[level].length; k++)
					if(newTypes[j] == typeRecords[level][k])
					{
						newFlags[j] = flags[level][k];
						if(newFlags[j])
							switch(newTypes[j])
							{
							case 0: // '\0'
							case 1: // '\001'
							case 2: // '\002'
								cellCounts[level][newTypes[j] + 1]++;
								break;
							}
					}

			flags[level] = newFlags;
			typeRecords[level] = newTypes;
		}
		for(int l = 0; l < visitedFlags[level].length; l++);
		// isFinal is set only when the loader's base offset is 5.
		isFinal = LevelLoader.extraIndex == 5;
	}


	public static void setGameScreen(GameScreen gameController)
	{
		gameScreen = gameController;
	}

	/**
	 * Inserts the score into the descending top ten. Strict > puts ties below existing entries. A
	 * score that beats none is not recorded, and shifting from 8 drops entry 9.
	 */
	public static void recordScore()
	{
		int i = -1;

		for(int j = 0; j < 10; j++)
			if(score > scores[j])
			{
				i = j;
				break;
			}

		if(i != -1)
		{
			for(int l = 8; l >= i; l--) //step back thru
			{
				slotIds[l + 1] = slotIds[l];
				scores[l + 1] = scores[l];
				levels[l + 1] = levels[l];
			}

			slotIds[i] = (byte) currentSlot;
			scores[i] = score;
			levels[i] = levelNumber;
		}
	}

	public static boolean save(DataOutputStream stream, int section)
	{
		if(section == 0)
			return saveScores(stream);
		if(section < 4)
			return saveProgress(stream);
		else
			return gameScreen.saveState(stream);
	}

	/**
	 * Field order must match loadScores: slot, three names, then ten triples of score, level and
	 * slot id.
	 */
	private static boolean saveScores(DataOutputStream stream)
	{
		try
		{
			stream.writeInt(currentSlot);
			for(int i = 0; i < 3; i++)
				stream.writeUTF(saveNames[i]);

			for(int k = 0; k < 10; k++)
			{
				stream.writeInt(scores[k]);
				stream.writeInt(levels[k]);
				stream.writeByte(slotIds[k]);
			}
			return true;
		}
		catch(Exception exception)
		{

			return false;
		}
	}

	private static boolean saveProgress(DataOutputStream stream)
	{
		try
		{
			// With no slot selected nothing is written, yet true is returned.
			if(currentSlot != -1)
			{
				stream.writeBoolean(gameOver);
				stream.writeInt(score);
				stream.writeInt(timeLeft);
				for(int j = 0; j < 5; j++)
					stream.writeBoolean(cleared[j]);
				stream.writeShort(levelNumber);
				stream.writeShort(bonusCount);
				stream.writeByte(difficulty);

				for(int k = 0; k < 5; k++)
					stream.writeByte(pieceTypes[k]);
				stream.writeByte(prevDifficulty);
				stream.writeByte(currentPiece);
				stream.writeByte(previousLevel);
				for(int l = 0; l < 5; l++)
				{
					for(int j1 = 0; j1 < 5; j1++)
					{
						stream.writeByte(cellCounts[l][j1]);
					}

					// A missing flag array is written as count 0. Each entry is a flag followed by
					// its tile type.
					if(flags[l] == null)
					{
						stream.writeByte(0);
					} else
					{
						stream.writeByte(flags[l].length);
						for(int k1 = 0; k1 < flags[l].length; k1++)
						{
							stream.writeBoolean(flags[l][k1]);
							stream.writeByte(typeRecords[l][k1]);
						}
					}

					for(int l1 = 0; l1 < 5; l1++)
					{
						stream.writeBoolean(visitedFlags[l][l1]);
					}

					for(int i2 = 0; i2 < 5; i2++)
					{
						stream.writeBoolean(markedFlags[l][i2]);
					}

					// Written once per level; load keeps the value from the last level.
					stream.writeBoolean(isFinal);
				}

				stream.writeBoolean(hardMode);
				for(int i1 = 0; i1 < 11; i1++)
					stream.writeInt(achievements[i1]);
				stream.writeBoolean(vibrateOn);
				for(int j2 = 0; j2 < 8; j2++)
					stream.writeInt(statistics[j2]);
				for(int k2 = 0; k2 < 1; k2++)
					stream.writeBoolean(unlocked[k2]);
			}
			return true;
		}
		catch(Exception exception)
		{
			return false;
		}
	}

	public static boolean load(DataInputStream stream, int section)
	{
		if(section == 0)
			return loadScores(stream);
		if(section < 4)
			return loadProgress(stream);
		else
			return gameScreen.loadState(stream);
	}

	private static boolean loadScores(DataInputStream stream)
	{
		try
		{
			currentSlot = stream.readInt();
			for(int i = 0; i < 3; i++)
				saveNames[i] = stream.readUTF();
			for(int l = 0; l < 1; l++)
			{
				for(int i1 = 0; i1 < 10; i1++)
				{
					scores[i1] = stream.readInt();
					levels[i1] = stream.readInt();
					slotIds[i1] = stream.readByte();
				}
			}
			return true;
		}
		catch(Exception exception)
		{
			return false;
		}
	}

	/**
	 * Reads in saveProgress order. On failure it returns false, and the fields read so far stay
	 * replaced.
	 */
	private static boolean loadProgress(DataInputStream stream)
	{
		try
		{
			gameOver = stream.readBoolean();
			score = stream.readInt();
			timeLeft = stream.readInt();
			cleared = new boolean[5];
			for(int j = 0; j < 5; j++)
				cleared[j] = stream.readBoolean();
			levelNumber = stream.readShort();
			bonusCount = stream.readShort();
			difficulty = stream.readByte();

			for(int k = 0; k < 5; k++)
				pieceTypes[k] = stream.readByte();
			prevDifficulty = stream.readByte();
			currentPiece = stream.readByte();
			previousLevel = stream.readByte();

			for(int l = 0; l < 5; l++)
			{
				cellCounts[l] = new byte[5];
				for(int j1 = 0; j1 < 5; j1++)
					cellCounts[l][j1] = stream.readByte();

				byte count;

				// A count of 0 leaves that level's existing arrays in place.
				if((count = stream.readByte()) > 0)
				{
					flags[l] = new boolean[count];
					typeRecords[l] = new byte[count];
					for(int k1 = 0; k1 < flags[l].length; k1++)
					{
						flags[l][k1] = stream.readBoolean();
						typeRecords[l][k1] = stream.readByte();					}
				}

				visitedFlags[l] = new boolean[5];
				for(int l1 = 0; l1 < 5; l1++)
					visitedFlags[l][l1] = stream.readBoolean();

				markedFlags[l] = new boolean[5];
				for(int i2 = 0; i2 < 5; i2++)
					markedFlags[l][i2] = stream.readBoolean();

				isFinal = stream.readBoolean();
			}

			hardMode = stream.readBoolean();
			achievements = new int[11];
			for(int i1 = 0; i1 < 11; i1++)
				achievements[i1] = stream.readInt();
			vibrateOn = stream.readBoolean();
			statistics = new int[8];
			for(int j2 = 0; j2 < 8; j2++)
				statistics[j2] = stream.readInt();
			// currentSlot here is the one set by loadScores, so section 0 must load first for
			// unlocked to be read.
			if(currentSlot != -1)
			{
				for(int k2 = 0; k2 < 1; k2++)
					unlocked[k2] = stream.readBoolean();
			}
			return true;
		}
		catch(Exception exception)
		{
			return false;
		}
	}

	public static void clearCache()
	{
	}
}
