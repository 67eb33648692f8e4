package com.game;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas. It owns the Timer that runs ScreenRefreshTask and hands every event to
 * its ScreenManager; the device's keys come as the codes the screens test (-1 up, -2 down, -3 left,
 * -4 right, -5 fire, -6 left soft, -7 right soft).
 */
public final class GameCanvas extends Canvas {
    public static int videoX, videoY, videoWidth, videoHeight;
    private static long lastTick;
    private final ScreenManager owner;
    private boolean running;
    private boolean suspended;
    private int state;
    private long frameTime = 1000 / 14;
    /**
     * Made with the canvas: MicroEmulator's Timer can miss a task scheduled while its thread is
     * starting, so its thread is already waiting when start() schedules the ticks.
     */
    private final Timer timer = new Timer();

    public GameCanvas(ScreenManager owner) {
        this.owner = owner;
        setFullScreenMode(true);
    }

    static boolean isRunning(GameCanvas c) {
        return c.running;
    }

    static int getState(GameCanvas c) {
        return c.state;
    }

    static long getFrameTime(GameCanvas c) {
        return c.frameTime;
    }

    static ScreenManager getOwner(GameCanvas c) {
        return c.owner;
    }

    static boolean isSuspended(GameCanvas c) {
        return c.suspended;
    }

    static void setLastTick(long time) {
        lastTick = time;
    }

    /** Starts the ticks unless they run; state 4 drops ticks that start a frame late. */
    final synchronized void start() {
        if (!running) {
            state = 4;
            running = true;
            timer.scheduleAtFixedRate(new ScreenRefreshTask(this), 0, frameTime);
        }
    }

    final synchronized void stop() {
        running = false;
        timer.cancel();
    }

    protected final void keyPressed(int keyCode) {
        owner.onKeyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        owner.onKeyReleased(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        owner.onPointerPressed(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        owner.onPointerDragged(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        owner.onPointerReleased(x, y);
    }

    protected final void showNotify() {
        suspended = false;
        owner.onShow();
    }

    protected final void hideNotify() {
        suspended = true;
        owner.onHide();
    }

    protected final void sizeChanged(int w, int h) {
        owner.onSizeChanged();
    }

    protected final void paint(Graphics g) {
        owner.paint(g);
    }
}
