/*
 * Holds an Events and a Panels and, on invoke, returns the result of one of six EventsPanelKt
 * functions picked by the selector. All fields are final, so one instance always calls the same
 * function with the same two objects.
 */
package com.zalrezo;

// Callback for the pass and workshop parts of the events panel, chosen by selector.
public final class EventsPanelThunk implements N4.a_2 {
    public final int selector;
    public final Events events;
    public final Panels panels;

    public EventsPanelThunk(Events events, Panels panels, int selector) {
        this.selector = selector;
        this.events = events;
        this.panels = panels;
    }

    /**
     * Stores the same fields as the other constructor with the parameters swapped, so either
     * argument order gives the same behaviour.
     */
    public EventsPanelThunk(Panels panels, Events events, int selector) {
        this.selector = selector;
        this.panels = panels;
        this.events = events;
    }

    @Override
    public Object invoke() {
        switch (selector) {
            case 0: return EventsPanelKt.passSeasonEndsIn(events, panels);
            case 1: return EventsPanelKt.watchWorkshopAd(events, panels);
            case 2: return EventsPanelKt.finishBatchAction(events, panels);
            case 3: return EventsPanelKt.passStateKey(events, panels);
            case 4: return EventsPanelKt.buildPassPanel(events, panels);
            // Selector 5, any larger value and any negative value all reach passEndsIn.
            default: return EventsPanelKt.passEndsIn(events, panels);
        }
    }
}
