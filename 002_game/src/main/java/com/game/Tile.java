package com.game;

final class Tile 
{
	byte  kind;
	int index;
	boolean visible;
	int typeId;
	byte  color ;
	boolean selected;
	int  slot ;
	byte  priority;
	boolean locked;
	int ticks;
	int serial;

	protected Tile(GameScreen screen)
	{
	}

	Tile(GameScreen screen, byte kind, int index, int typeId, int slot, int ticks)
	{
		this.kind = kind;
		this.index = index;
		this.typeId = typeId;
		this.slot = slot;
		this.ticks = ticks;
		// The shared counter is pre-incremented, so each tile gets the next serial, and a counter
		// at 0 gives the first tile serial 1.
		this.serial = ++GameScreen.serialCounter;
		this.color = GameScreen.getLookupTable()[this.typeId];
		this.visible = true;
		this.selected = false;
		this.locked = false;
		// Ids not listed, including 0, get priority -1. typeId also indexes the color table.
		switch( this.typeId )
		{
			default:
				this.priority = -1;
				break;
			case 1:
			case 3:
			case 9:
			case 10:
			case 12:
			case 4:
				this.priority = (byte) 10;
				break;
			case 14:
			case 21:
			case 2:
				this.priority = (byte) 11;
				break;
			case 16:
			case 17:
			case 5:
			case 7:
			case 11:
			case 13:
			case 6:
			case 8:
				this.priority = (byte) 9;
				break;
			case 15:
				this.priority = 8;
				break;
			case 18:
			case 22:
			case 23:
				this.priority = 7;
				break;
			case 19:
			case 20:
				this.priority = (byte) 13;
				break;
		}
	}
}
