/*
 * Stores an input processor, a touch point and a selector when it is built. A later invoke()
 * replays one touch step on Director with those three values and returns whatever that call
 * returns.
 */
package com.zalrezo;

import com.badlogic.gdx.InputProcessor;

// Calls one of the Director touch callbacks, chosen by selector.
public final class DirectorTask implements N4.a_2 {

    public final InputProcessor processor;
    public final int x;
    public final int y;
    public final int selector;

    public DirectorTask(InputProcessor inputProcessor, int x, int y, int i) {
        this.selector = i;
        this.processor = inputProcessor;
        this.x = x;
        this.y = y;
    }

    @Override
    public final Object invoke() {
        // Selectors 0 to 3 pick press at, drag, release and press. 4 and any other value,
        // including negatives, fall through to releaseTouchAt.
        switch (this.selector) {
            case 0:
                return Director.pressTouchAt(this.processor, this.x, this.y);
            case 1:
                return Director.dragTouch(this.processor, this.x, this.y);
            case 2:
                return Director.releaseTouch(this.processor, this.x, this.y);
            case 3:
                return Director.pressTouch(this.processor, this.x, this.y);
            default:
                return Director.releaseTouchAt(this.processor, this.x, this.y);
        }
    }
}
