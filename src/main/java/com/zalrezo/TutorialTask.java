/*
 * Waits to run one Tutorial step or point lookup until invoke(). Every branch passes only the
 * stored tutorial.
 */
package com.zalrezo;

// Calls one of the Tutorial callbacks, chosen by selector.
public final class TutorialTask implements N4.a_2 {

    public final Tutorial tutorial;
    public final int selector;

    public TutorialTask(Tutorial tutorial, int i) {
        this.selector = i;
        this.tutorial = tutorial;
    }

    @Override
    public final Object invoke() {
        // Values 0 to 6 each pick one target. 7 and any other value, including negatives, fall
        // through to shopButtonPoint, so an out-of-range selector returns that point instead of
        // failing.
        switch (this.selector) {
            case 0:
                return Tutorial.advanceToOrder(this.tutorial);
            case 1:
                return Tutorial.advanceToHouses(this.tutorial);
            case 2:
                return Tutorial.shopButtonAnchor(this.tutorial);
            case 3:
                return Tutorial.finishTutorial(this.tutorial);
            case 4:
                return Tutorial.advanceToHarvest(this.tutorial);
            case 5:
                return Tutorial.ripeFieldPoint(this.tutorial);
            case 6:
                return Tutorial.advanceToPlacing(this.tutorial);
            default:
                return Tutorial.shopButtonPoint(this.tutorial);
        }
    }
}
