package com.alcatelonetouchx;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * Stand-in for the handset vendor's game canvas, which no registry serves. It adds nothing to
 * MIDP's GameCanvas but the boolean constructor the game calls.
 */
public abstract class JavaMagicGameCanvas extends GameCanvas {

    protected JavaMagicGameCanvas(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }
}
