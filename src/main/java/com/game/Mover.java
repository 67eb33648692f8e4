/*
 * Holds one staff unit placed on the grid: its kind, upgrade state, cell and facing, plus counters
 * for its task, progress, animation, stock, refill and cooldown. The full constructor marks it
 * active with no task and progress 1000, and looks up its zone from the screen at its cell. It
 * takes its sprite variant from the screen's per-kind counter without advancing that counter. The
 * one-argument constructor keeps only the screen.
 */
package com.game;

final class Mover 
{
	final GameScreen screen;
	boolean active;
	boolean upgraded;
	byte kind;
	byte col;
	byte row;
	boolean flipped;
	int  task;
	int  animStep ;
	int  progress ;
	int  progressRate ;
	int  frame ;
	boolean depleted;
	int animTick;
	boolean refilling;
	byte  stock;
	int animIndex;
	boolean  volumeUp;
	int tileId;
	boolean boosting;
	int  refillTimer ;
	byte zone;
	boolean coolingDown;
	int cooldown;
	byte variant;
	boolean  dancing ;
	boolean assigned;
	int returnDelay;

	protected Mover(GameScreen screen)
	{
		this.screen = screen;
	}

	protected Mover(GameScreen screen, byte kind, boolean upgraded, byte col, byte row, boolean flipped)
	{
		this.screen = screen;

		this.active = true;
		this.upgraded = upgraded;
		this.depleted = false;
		this.refilling = false;
		this.assigned = false;
		this.kind = kind;
		this.col = col;
		this.row = row;
		this.flipped = flipped;
		this.task = -1;
		this.animStep = 0;
		this.progress = 1000;

		this.progressRate = 0;
		this.frame = 0;
		this.animTick = 0;
		this.animIndex = 0;
		this.volumeUp = true;
		this.boosting = false;
		this.coolingDown = false;
		this.cooldown = 0;
		this.dancing = false;
		this.returnDelay = 0;
		this.refillTimer = 0;
		this.zone = GameScreen.getZoneAt(this.screen, this.col, this.row);

		// kind indexes the screen's sprite variants, so it must lie within that array.
		this.variant = GameScreen.getSpriteVariants(this.screen)[this.kind];
		this.stock = 0;
		// Kind 11, the barman, starts with a stock of 5; every other kind starts with 0.
		if( this.kind == 11)
		{
			this.stock = 5;
		}
	}
}
