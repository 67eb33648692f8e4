package com.game;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that ScreenRouter holds: key and pointer input, layout, and the init, advance,
 * handleInput, paint, reset and release steps of its life cycle.
 */
public interface Screen {
    void setPendingKey(int key);

    void clearPendingKey(int key);

    void suspend(int mode);

    void layout(int w, int h, int v);

    void pointerPressed(int x, int y);

    void pointerDragged(int x, int y);

    void pointerReleased(int x, int y);

    void init(int mode);

    void advance();

    int handleInput();

    void paint(Graphics g);

    void reset();

    void release();
}
