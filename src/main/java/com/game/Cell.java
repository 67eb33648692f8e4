/*
 * Stores a grid cell's column, row, key, index and kind; the screen argument is not kept.
 */
package com.game;

final class Cell 
{
	int col;
	int row;
	int key;
	int index;
	int kind;

	Cell(GameScreen screen, int index, int kind, int col, int row, int key )
	{
		this.col = col;
		this.row = row;
		this.key = key;
		this.index = index;
		this.kind = kind;
	}
}
