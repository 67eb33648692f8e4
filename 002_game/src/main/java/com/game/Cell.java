package com.game;

/**
 * Plain value holder; the screen argument is not kept.
 */
final class Cell 
{
	int col;
	int row;
	int dirIndex;
	int lifetime;
	int damage;

	Cell(GameScreen screen, int lifetime, int damage, int col, int row, int dirIndex )
	{
		this.col = col;
		this.row = row;
		this.dirIndex = dirIndex;
		this.lifetime = lifetime;
		this.damage = damage;
	}
}
