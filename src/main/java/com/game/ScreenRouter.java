/*
 * Acts as a Screen that forwards input, layout, suspend, paint and release calls to the current
 * screen, and switches screens by numeric state id. handleInput keeps the id the current screen
 * returns and maps it to a result for the caller. reset then releases screens as that id requires
 * and makes it the next state. advance builds, pushes or restores a screen for that state and
 * advances it. init must run before the first advance, because it sets the state that builds the
 * first UpgradeScreen.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

public final class ScreenRouter implements Screen
{
    private static int trackIds[] = {
        1, 2
    };
    private Screen current;
    private int stateId;
    private int lastState;
    private Screen previous;

    public static final void initScreens()
    {
        SoundManager.load(trackIds);
    }

    public ScreenRouter()
    {
    }

    public final void setPendingKey(int key)
    {
        if(current != null)
            current.setPendingKey(key);
    }

    public final void clearPendingKey(int key)
    {
        if(current != null)
            current.clearPendingKey(key);
    }

    public final void suspend(int mode)
    {
        if(current != null)
            current.suspend(mode);
    }

    public final void layout(int w, int h, int v)
    {
        if(current != null)
            current.layout(w, h, v);
    }

    public final void pointerPressed(int x, int y)
    {
        if(current != null)
            current.pointerPressed(x, y);
    }

    public final void pointerDragged(int x, int y)
    {
        if(current != null)
            current.pointerDragged(x, y);
    }

    public final void pointerReleased(int x, int y)
    {
        if(current != null)
            current.pointerReleased(x, y);
    }

    public final void init(int mode)
    {
        GameUtil.mix(GameUtil.mix(35, 13), 4);
        stateId = 11;
    }

    public final void advance()
    {
        switch(stateId)
        {
	        default:
	        break;

	        case 12:
	            current = new GameScreen();
	            current.init(0);
	            break;

	        case 13:
	            current = new GameScreen();
	            current.init(3);
	            break;

	        case 11:
	            current = new UpgradeScreen();
	            current.init(0);
	            break;

	        // States 24 and 29 keep the current screen in previous under a new UpgradeScreen; 25
	        // and 26 bring it back and re-init it with 1 or 0.
	        case 24:
	            previous = current;
	            current = new UpgradeScreen();
	            current.init(1);
	            break;

	        case 25:
	            current = previous;
	            previous = null;
	            current.init(1);
	            break;

	        case 26:
	            current = previous;
	            previous = null;
	            current.init(0);
	            break;

	        case 29:
	            previous = current;
	            current = new UpgradeScreen();
	            current.init(29);
	            break;
        }
        // current must be set by now; an unknown state keeps the screen already shown.
        current.advance();
    }

    public final int handleInput()
    {
        int result = 1;
        if(current != null)
        {
            lastState = current.handleInput();
            // A returned 0 becomes -1, 27 becomes 10, 28 becomes 4 and every other code becomes 1.
            switch(lastState)
            {
            case 0:
                result = -1;
                break;

            case 27:
            	result = 10;
            	break;
            case 28:
            	result = 4;
            	break;
            case 11:
            case 12:
            case 13:
            case 24:
            case 25:
            case 26:
                result = 1;
                break;

            }
        }
        return result;
    }

    public final void paint(Graphics g)
    {
        current.paint(g);
    }

    public final void reset()
    {
        current.reset();
        // For state ids of 10 and up, the current screen is released. previous is released unless
        // the id is 25, and dropped unless the id is 25 or 26.
        if(lastState >= 10)
        {
            current.release();
            if(previous != null)
            {
                if(lastState != 25)
                    previous.release();
                if(lastState != 25 && lastState != 26)
                    previous = null;
            }
        }
        stateId = lastState;
    }

    public final void release()
    {
        current.release();
    }
}
