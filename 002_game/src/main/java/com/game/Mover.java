package com.game;

final class Mover 
{
	final GameScreen screen;
	boolean active;
	boolean mirrored;
	byte kind;
	byte rowIndex;
	byte colIndex;
	boolean hasTarget;
	int  targetIndex;
	int  waitTicks ;
	int  health ;
	int  fireCooldown ;
	int  ammo ;
	boolean firing;
	int posX;
	boolean invulnerable;
	byte  stunTicks;
	int posY;
	boolean  visible;
	int speed;
	boolean dying;
	int  age ;
	byte cost;
	boolean looping;
	int score;
	byte level;
	boolean  grounded ;
	boolean paused;
	int combo;

	/**
	 * Only the screen is set, and active stays false.
	 */
	protected Mover(GameScreen screen)
	{
		this.screen = screen;
	}

	protected Mover(GameScreen screen, byte kind, boolean mirrored, byte rowIndex, byte colIndex, boolean hasTarget)
	{
		this.screen = screen;

		this.active = true;
		this.mirrored = mirrored;
		this.firing = false;
		this.invulnerable = false;
		this.paused = false;
		this.kind = kind;
		this.rowIndex = rowIndex;
		this.colIndex = colIndex;
		this.hasTarget = hasTarget;
		this.targetIndex = -1;
		this.waitTicks = 0;
		this.health = 1000;

		this.fireCooldown = 0;
		this.ammo = 0;
		this.posX = 0;
		this.posY = 0;
		this.visible = true;
		this.dying = false;
		this.looping = false;
		this.score = 0;
		this.grounded = false;
		this.combo = 0;
		this.age = 0;
		this.cost = GameScreen.readRegion(this.screen, this.rowIndex, this.colIndex);

		// kind indexes the screen's counters, so it must lie within that array.
		this.level = GameScreen.getBufferA(this.screen)[this.kind];
		this.stunTicks = 0;
		// Kind 11 starts with 5 stun ticks; every other kind starts with 0.
		if( this.kind == 11)
		{
			this.stunTicks = 5;
		}
	}
}
