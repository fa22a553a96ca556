/*
 * Keeps panels, a festival, a list and events. On invoke it passes them, always in that order, to
 * one of two EventsPanelKt functions.
 */
package com.zalrezo;

import java.util.List;

// Callback for the festival part of the events panel; the constructor used picks the handler.
public final class FestivalEventsThunk implements N4.a_2 {
    public final int selector;
    public final Panels panels;
    public final Festival festival;
    public final List items;
    public final Events events;

    /**
     * The panels-first parameter order sets selector 1, which builds the festival panel.
     */
    public FestivalEventsThunk(Panels panels, Festival festival, List items, Events events) {
        this.selector = 1;
        this.panels = panels;
        this.festival = festival;
        this.items = items;
        this.events = events;
    }

    /**
     * The list-first parameter order sets selector 0, which asks for the festival state key. The
     * stored fields are the same with either constructor; only the selector differs.
     */
    public FestivalEventsThunk(List items, Panels panels, Festival festival, Events events) {
        this.selector = 0;
        this.items = items;
        this.panels = panels;
        this.festival = festival;
        this.events = events;
    }

    @Override
    public Object invoke() {
        switch (selector) {
            case 0: return EventsPanelKt.festivalStateKey(panels, festival, items, events);
            default: return EventsPanelKt.buildFestivalPanel(panels, festival, items, events);
        }
    }
}
