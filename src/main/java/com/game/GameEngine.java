package com.game;

/**
 * The per-tick step that ScreenRefreshTask runs before each repaint.
 */
final class GameEngine {
    static void update() {
        GameController.controller.update();
    }
}
