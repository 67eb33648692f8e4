/*
 * Holds the whole saved game as static state: money, reputation, owned clubs, per-club staff
 * counts, bought items with their tile types, training and improvement flags, report arrays and a
 * top-ten score table. startClub and setupLevel fill a club's arrays from LevelLoader after it
 * loads a level, and recordScore inserts the current money into the table. save and load route
 * section 0 to the score writer and reader and sections below 4 to the progress pair. Any higher
 * section goes to the GameScreen given to setGameScreen. Each writer and its reader must keep the
 * same field order.
 */
package com.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameState
{
	public static int currentSlot;
	public static String saveNames[];
	public static boolean slotLoaded;
	/**
	 * These three are parallel top-ten arrays, best first: the slot, money and night count of each
	 * entry.
	 */
	public static byte slotIds[];
	public static int scores[];
	public static int scoreNights[];
	public static boolean gameStarted;
	public static boolean nightSaved[];
	public static int money;
	public static int reputation;
	public static boolean ownedClubs[];
	public static short totalNights;
	public static short clubNights;
	public static byte currentClub;
	public static byte clubLevels[];
	public static byte selectedClub;
	public static byte currentLevel;
	public static byte previousClub;
	/**
	 * Per club, five counts copied from the level header. setupLevel adds one at index type + 1
	 * for each kept bought item of type 0 to 2.
	 */
	public static byte staffCounts[][];
	/**
	 * Per club and parallel to itemTypes: whether the item at each position was bought. Rows stay
	 * null until the club is set up fresh.
	 */
	public static boolean boughtItems[][];
	private static byte itemTypes[][];
	public static boolean trainedStaff[][];
	public static boolean improvementsMade[][];
	public static boolean allImprovementsMade;
	protected static boolean nightPending;
	public static int moneyReport[];
	protected static boolean reputationPending;
	public static int  reputationReport[];
	private static GameScreen gameScreen;

	static
	{
		gameStarted = false;

		saveNames = new String[3];
		saveNames[0] = "";
		saveNames[1] = "";
		saveNames[2] = "";
		slotLoaded = false;
		clubNights = 0;
		currentClub = 0;
		currentSlot = -1;
		slotIds = new byte[10];
		scores = new int[10];
		scoreNights = new int[10];
		nightSaved = new boolean[1];
		ownedClubs = new boolean[5];
		clubLevels = new byte[5];	
		selectedClub = 0;

		staffCounts = new byte[5][5];
		previousClub = 0;
		boughtItems = new boolean[5][];
		itemTypes = new byte[5][];
		trainedStaff = new boolean[5][5];
		improvementsMade = new boolean[5][5];
		allImprovementsMade = false;
		moneyReport = new int[11];
		reputationReport = new int[8];
	}

	public GameState()
	{
	}

	public static void initPersistence()
	{
	}
	/**
	 * A new game starts with money 700 and reputation 500, owning only club 0.
	 */
	public static void resetState()
	{
		// startClub runs first, so club 0's level is loaded and its arrays rebuilt before money
		// and ownership are reset.
		startClub(0);
		nightSaved = new boolean[1];
		nightPending = false;
		moneyReport = new int[11];
		reputationPending = false;
		reputationReport = new int[8];
		money = 700;
		reputation = 500;
		ownedClubs[0] = true;
		for(int i = 1; i < 5; i++)
			ownedClubs[i] = false;

		totalNights = 0;
		gameStarted = false;
	}

	public static void resetAll()
	{
		resetState();
	}

	public static void startClub(int club)
	{
		// The current club is kept as previousClub before the new club replaces it.
		previousClub = currentClub;
		selectedClub = currentClub = (byte) club;
		clubNights = 0;
		// Each new club starts at its base level from levelOffsets, with bought items and training
		// cleared.
		setupLevel(club, LevelLoader.levelOffsets[club], true);
		improvementsMade[club] = new boolean[5];
		allImprovementsMade = false;
	}

	public static void setupLevel(int club, int level, boolean fresh)
	{
		// The level is recorded both per club and as currentLevel before LevelLoader fills its
		// static arrays, which the copies below read.
		clubLevels[club] = (byte) level;


		currentLevel = clubLevels[club];
		LevelLoader.loadLevel(club, level);
		// The level header is copied into staffCounts, so it must be at most 5 bytes.
		System.arraycopy(LevelLoader.staffCounts, 0, staffCounts[club], 0, LevelLoader.staffCounts.length);
		if( fresh )
		{
			// A fresh setup starts with nothing bought and no staff trained.
			boughtItems[club] = new boolean[LevelLoader.itemTypes.length];
			itemTypes[club] = new byte[LevelLoader.itemTypes.length];
			System.arraycopy(LevelLoader.itemTypes, 0, itemTypes[club], 0, itemTypes[club].length);
			trainedStaff[club] = new boolean[5];
		} else
		{
			// Keeps each flag whose tile type matches an old entry by value. Each kept flag on
			// type 0, 1 or 2 adds one to staffCounts at type + 1, so type 1 bumps entry 2. An old
			// type listed twice matches twice. The club must have been set up fresh once before.
			boolean newFlags[] = new boolean[LevelLoader.itemTypes.length];
			byte newTypes[] = new byte[LevelLoader.itemTypes.length];
			System.arraycopy(LevelLoader.itemTypes, 0, newTypes, 0, LevelLoader.itemTypes.length);
			// Old types [0, 3] bought [true, false] and new types [3, 0, 1] give flags [false,
			// true, false], and the kept type 0 item raises staffCounts[club][1]. Old items whose
			// type no longer appears are dropped.
			for(int j = 0; j < newTypes.length; j++)
				for(int k = 0; k < itemTypes[club].length; k++)
					if(newTypes[j] == itemTypes[club][k])
					{
						newFlags[j] = boughtItems[club][k];
						if(newFlags[j])
							switch(newTypes[j])
							{
							case 0:
							case 1:
							case 2:
								staffCounts[club][newTypes[j] + 1]++;
								break;
							}
					}

			boughtItems[club] = newFlags;
			itemTypes[club] = newTypes;
		}
		// allImprovementsMade is set only when the loader's base offset is 5.
		allImprovementsMade = LevelLoader.extraIndex == 5;
	}


	public static void setGameScreen(GameScreen screen)
	{
		gameScreen = screen;
	}

	/**
	 * Inserts the money into the descending top ten. Strict > puts ties below existing entries. An
	 * amount that beats none is not recorded, and shifting from 8 drops entry 9.
	 */
	public static void recordScore()
	{
		int i = -1;

		// With scores 900, 500, 300 and money 600, the scan stops at 1. Entries 1 to 8 then move
		// down one place and 600 goes in at 1.
		for(int j = 0; j < 10; j++)
			if(money > scores[j])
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
				scoreNights[l + 1] = scoreNights[l];
			}

			slotIds[i] = (byte) currentSlot;
			scores[i] = money;
			scoreNights[i] = totalNights;
		}
	}

	public static boolean save(DataOutputStream stream, int section)
	{
		// Sections 1 to 3, and any negative section, all write the same progress block.
		if(section == 0)
			return saveScores(stream);
		if(section < 4)
			return saveProgress(stream);
		else
			return gameScreen.saveState(stream);
	}

	/**
	 * Field order must match loadScores: slot, three names, then ten triples of score, nights and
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
				stream.writeInt(scoreNights[k]);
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
			// With no slot chosen nothing is written, yet the call still returns true.
			if(currentSlot != -1)
			{
				stream.writeBoolean(gameStarted);
				stream.writeInt(money);
				stream.writeInt(reputation);
				for(int j = 0; j < 5; j++)
					stream.writeBoolean(ownedClubs[j]);
				stream.writeShort(totalNights);
				stream.writeShort(clubNights);
				stream.writeByte(currentClub);

				for(int k = 0; k < 5; k++)
					stream.writeByte(clubLevels[k]);
				stream.writeByte(selectedClub);
				stream.writeByte(currentLevel);
				stream.writeByte(previousClub);
				for(int l = 0; l < 5; l++)
				{
					for(int j1 = 0; j1 < 5; j1++)
					{
						stream.writeByte(staffCounts[l][j1]);
					}

					// A club never set up writes a count of 0, which loadProgress reads as no
					// items.
					if(boughtItems[l] == null)
					{
						stream.writeByte(0);
					} else
					{
						// The count is one byte, so only lists of 1 to 127 items come back as
						// written.
						stream.writeByte(boughtItems[l].length);
						for(int k1 = 0; k1 < boughtItems[l].length; k1++)
						{
							stream.writeBoolean(boughtItems[l][k1]);
							stream.writeByte(itemTypes[l][k1]);
						}
					}

					for(int l1 = 0; l1 < 5; l1++)
					{
						stream.writeBoolean(trainedStaff[l][l1]);
					}

					for(int i2 = 0; i2 < 5; i2++)
					{
						stream.writeBoolean(improvementsMade[l][i2]);
					}

					// This single flag is written once per club; loading reads all five copies and
					// keeps the last.
					stream.writeBoolean(allImprovementsMade);
				}

				stream.writeBoolean(nightPending);
				for(int i1 = 0; i1 < 11; i1++)
					stream.writeInt(moneyReport[i1]);
				stream.writeBoolean(reputationPending);
				for(int j2 = 0; j2 < 8; j2++)
					stream.writeInt(reputationReport[j2]);
				for(int k2 = 0; k2 < 1; k2++)
					stream.writeBoolean(nightSaved[k2]);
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
					scoreNights[i1] = stream.readInt();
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

	private static boolean loadProgress(DataInputStream stream)
	{
		try
		{
			gameStarted = stream.readBoolean();
			money = stream.readInt();
			reputation = stream.readInt();
			// Several arrays are reallocated while loading, so references taken to the old arrays
			// do not see the loaded data.
			ownedClubs = new boolean[5];
			for(int j = 0; j < 5; j++)
				ownedClubs[j] = stream.readBoolean();
			totalNights = stream.readShort();
			clubNights = stream.readShort();
			currentClub = stream.readByte();

			for(int k = 0; k < 5; k++)
				clubLevels[k] = stream.readByte();
			selectedClub = stream.readByte();
			currentLevel = stream.readByte();
			previousClub = stream.readByte();

			for(int l = 0; l < 5; l++)
			{
				staffCounts[l] = new byte[5];
				for(int j1 = 0; j1 < 5; j1++)
					staffCounts[l][j1] = stream.readByte();

				byte count;

				// A count of 0 or less leaves that club's item arrays as they were before loading.
				if((count = stream.readByte()) > 0)
				{
					boughtItems[l] = new boolean[count];
					itemTypes[l] = new byte[count];
					for(int k1 = 0; k1 < boughtItems[l].length; k1++)
					{
						boughtItems[l][k1] = stream.readBoolean();
						itemTypes[l][k1] = stream.readByte();					}
				}

				trainedStaff[l] = new boolean[5];
				for(int l1 = 0; l1 < 5; l1++)
					trainedStaff[l][l1] = stream.readBoolean();

				improvementsMade[l] = new boolean[5];
				for(int i2 = 0; i2 < 5; i2++)
					improvementsMade[l][i2] = stream.readBoolean();

				allImprovementsMade = stream.readBoolean();
			}

			nightPending = stream.readBoolean();
			moneyReport = new int[11];
			for(int i1 = 0; i1 < 11; i1++)
				moneyReport[i1] = stream.readInt();
			reputationPending = stream.readBoolean();
			reputationReport = new int[8];
			for(int j2 = 0; j2 < 8; j2++)
				reputationReport[j2] = stream.readInt();
			// currentSlot here is the one set by loadScores, so section 0 must load first for
			// nightSaved to be read.
			if(currentSlot != -1)
			{
				for(int k2 = 0; k2 < 1; k2++)
					nightSaved[k2] = stream.readBoolean();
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
