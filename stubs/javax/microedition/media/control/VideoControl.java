/*
 * Stand-in for the JSR-135 (Mobile Media API) interface javax.microedition.media.control.VideoControl,
 * which no served package provides. Only the members MidiPlayer calls are declared. MidiPlayer's
 * video branch never runs (videoIndex stays -1), so nothing implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    int getSourceWidth();

    int getSourceHeight();

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);
}
