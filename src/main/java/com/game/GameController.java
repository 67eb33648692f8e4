package com.game;

import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Starts the game and drives the ScreenRouter: it loads the texts and the shared font, the track
 * table and save section 0, queues input so that every event reaches the screens on the timer
 * thread, and draws the soft-key labels the screens set.
 */
public final class GameController extends ScreenManager {
    /** Font mode set by GameUtil.setMode. */
    public static int fontMode;
    /** Every text as glyph indices of the shared font; line n of /res/texts.txt is text n. */
    public static String[] texts;
    /** Sound setting: PlayThread plays nothing while it is false. */
    public static boolean soundOn = true;
    static GameController controller;
    private static NCM midlet;
    private static ScreenRouter router;
    private final Vector events = new Vector();
    private int width, height;

    public GameController(NCM owner) {
        super(owner);
        midlet = owner;
        controller = this;
    }

    /**
     * The first call builds the router and its first screen, which a paint waits for; every call
     * restarts the ticks.
     */
    public final synchronized void start() {
        if (router == null) {
            loadTexts();
            ScreenRouter.initScreens();
            GameUtil.loadSlot(0);
            reset();
            router = new ScreenRouter();
            router.init(0);
            router.advance();
        }
        canvas.start();
    }

    private static void loadTexts() {
        BitmapFont font = GameUtil.createFont();
        Vector lines = new Vector();
        try {
            InputStreamReader in = new InputStreamReader(ResourceReader.openResource("/res/texts.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(new String(font.encode(line.toString())));
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            in.close();
            if (line.length() > 0) {
                lines.addElement(new String(font.encode(line.toString())));
            }
        } catch (Exception e) {
        }
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    public final void pause() {
        onHide();
    }

    public final void resume() {
        onShow();
    }

    public static void shutdown() {
        canvas.stop();
        SoundManager.stop();
        if (router != null) {
            router.release();
            router = null; // a paint that comes after draws nothing
        }
    }

    private void event(int type, int a, int b) {
        events.addElement(new int[] { type, a, b });
    }

    public final void onKeyPressed(int keyCode) {
        event(0, keyCode, 0);
    }

    public final void onKeyReleased(int keyCode) {
        event(1, keyCode, 0);
    }

    public final void onPointerPressed(int x, int y) {
        event(2, x, y);
    }

    public final void onPointerDragged(int x, int y) {
        event(3, x, y);
    }

    public final void onPointerReleased(int x, int y) {
        event(4, x, y);
    }

    public final void onShow() {
        SoundManager.resume();
    }

    /** The music halts and the screen is told (suspend(1)); the game screen then pauses. */
    public final void onHide() {
        SoundManager.halt();
        event(5, 1, 0);
    }

    /**
     * One step of the router, run by GameEngine on each tick. Queued events are delivered up to
     * and including the first press, so a press and its release never fall into one step. A paint
     * waits for the step, so it never draws a screen that is half built.
     */
    public final synchronized void update() {
        while (!events.isEmpty()) {
            int[] e = (int[]) events.elementAt(0);
            events.removeElementAt(0);
            switch (e[0]) {
            case 0:
                router.setPendingKey(e[1]);
                break;
            case 1:
                router.clearPendingKey(e[1]);
                break;
            case 2:
                router.pointerPressed(e[1], e[2]);
                break;
            case 3:
                router.pointerDragged(e[1], e[2]);
                break;
            case 4:
                router.pointerReleased(e[1], e[2]);
                break;
            default:
                router.suspend(e[1]);
            }
            if (e[0] == 0 || e[0] == 2) {
                break;
            }
        }
        int result = router.handleInput();
        if (result == 1) {
            router.reset();
            router.advance();
        } else if (result == 10 || result == 4) {
            router.reset();
            router = null;
            midlet.quit();
        }
    }

    /** Takes the canvas size as the screen size and hands it to the current screen. */
    public final void reset() {
        width = canvas.getWidth();
        height = canvas.getHeight();
        GameUtil.setScreenSize(width, height);
        if (router != null) {
            router.layout(width, height, GameUtil.layoutExtra());
        }
    }

    public final synchronized void paint(Graphics g) {
        if (router != null) {
            router.paint(g);
            g.setClip(0, 0, width, height);
            BitmapFont font = GameUtil.createFont();
            int y = height - font.getLineHeight() - 2;
            if (GameUtil.leftSoftKey >= 0) {
                font.drawStringById(g, 146 + GameUtil.leftSoftKey, 4, y, width / 2, 0, 0, true);
            }
            if (GameUtil.rightSoftKey >= 0) {
                font.drawStringById(g, 146 + GameUtil.rightSoftKey, width / 2 - 4, y, width / 2, 0, 2, true);
            }
        }
    }

    /** Called on every tick; a new canvas size is passed on. */
    public final void onSizeChanged() {
        if (canvas.getWidth() != width || canvas.getHeight() != height) {
            reset();
        }
    }
}
