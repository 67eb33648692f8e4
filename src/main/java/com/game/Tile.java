/*
 * Describes one placed tile: zone, category, type id, grid position and display flags. The full
 * constructor takes the next serial from GameScreen's shared counter, reads its tag from the kind
 * tag table at typeId, and maps typeId onto a staffKind value. The protected constructor ignores
 * the screen and leaves every field at its default.
 */
package com.game;

final class Tile 
{
	byte  zone;
	int category;
	boolean visible;
	int typeId;
	byte  tag ;
	boolean removed;
	int  col ;
	byte  staffKind;
	boolean converted;
	int row;
	int serial;

	protected Tile(GameScreen screen)
	{
	}

	Tile(GameScreen screen, byte zone, int category, int typeId, int col, int row)
	{
		this.zone = zone;
		this.category = category;
		this.typeId = typeId;
		this.col = col;
		this.row = row;
		this.serial = ++GameScreen.serialCounter;
		this.tag = GameScreen.getKindTags()[this.typeId];
		this.visible = true;
		this.removed = false;
		this.converted = false;
		// Ids not listed, including 0, get staffKind -1. typeId also indexes the tag table.
		switch( this.typeId )
		{
			default:
				this.staffKind = -1;
				break;
			case 1:
			case 3:
			case 9:
			case 10:
			case 12:
			case 4:
				this.staffKind = 10;
				break;
			case 14:
			case 21:
			case 2:
				this.staffKind = 11;
				break;
			case 16:
			case 17:
			case 5:
			case 7:
			case 11:
			case 13:
			case 6:
			case 8:
				this.staffKind = 9;
				break;
			case 15:
				this.staffKind = 8;
				break;
			case 18:
			case 22:
			case 23:
				this.staffKind = 7;
				break;
			case 19:
			case 20:
				this.staffKind = 13;
				break;
		}
	}
}
