/*
 * Waits to make a Tutorial query about one placed object until invoke(), passing the tutorial and
 * the placed object to every target.
 */
package com.zalrezo;

// Calls one of the Tutorial callbacks for a placed object, chosen by selector.
public final class TutorialPlacedTask implements N4.a_2 {

    public final Tutorial tutorial;
    public final Placed placed;
    public final int selector;

    public TutorialPlacedTask(Tutorial tutorial, Placed placed, int i) {
        this.selector = i;
        this.tutorial = tutorial;
        this.placed = placed;
    }

    @Override
    public final Object invoke() {
        // 0 to 4 each pick a named target. 5 and any other value, including negatives, reach
        // placedPoint200. Case 3 is the only one that calls fieldPointClosed120.
        switch (this.selector) {
            case 0:
                return Tutorial.placedPoint80(this.tutorial, this.placed);
            case 1:
                return Tutorial.placedPoint160(this.tutorial, this.placed);
            case 2:
                return Tutorial.placedPointOpen120(this.tutorial, this.placed);
            case 3:
                return Tutorial.fieldPointClosed120(this.tutorial, this.placed);
            case 4:
                return Tutorial.placedPoint120(this.tutorial, this.placed);
            default:
                return Tutorial.placedPoint200(this.tutorial, this.placed);
        }
    }
}
