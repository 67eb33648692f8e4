/*
 * MIDlet entry point that creates one GameController and forwards start, pause and destroy to it.
 */
package com.game;

import javax.microedition.midlet.MIDlet;

public final class NCM extends MIDlet {
	private GameController controller;

	protected final void startApp() {
		// Created only once; a startApp after a pause resumes the same controller.
		if (controller == null) {
			controller = new GameController(this);
		} else {
			controller.resume();
		}
		controller.start();
	}

	/**
	 * Reports the pause to the platform only once a controller exists.
	 */
	protected final void pauseApp() {
		if (controller != null) {
			controller.pause();
			notifyPaused();
		}
	}

	/**
	 * Only an unconditional destroy shuts the game down and drops the controller; conditional
	 * requests change nothing.
	 */
	protected final void destroyApp(boolean unconditional) {
		if (unconditional) {
			if (controller != null) {
				GameController.shutdown();
			}
			controller = null;
		}
	}

	/**
	 * notifyDestroyed does not call destroyApp, so the cleanup runs here first.
	 */
	public final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
